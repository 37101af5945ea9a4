// Stand-in for dev.kosmx.playerAnim.core.util.Ease (PlayerAnimator): easing curves over 0..1.
package dev.kosmx.playerAnim.core.util;

/**
 * Holds only two of PlayerAnimator's many curves.
 */
public enum Ease {
    LINEAR {
        @Override
        public float invoke(float f) {
            return f;
        }
    },
    INOUTSINE {
        @Override
        public float invoke(float f) {
            return (float) (-(Math.cos(Math.PI * f) - 1.0) / 2.0);
        }
    };

    public abstract float invoke(float f);
}
