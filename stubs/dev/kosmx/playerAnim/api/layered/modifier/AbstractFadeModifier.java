// Stand-in for dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier (PlayerAnimator): a timed cross-fade between two animations.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

/**
 * Unlike PlayerAnimator's version, this stub never blends by getAlpha: the wrapped animation
 * passes through unchanged.
 */
public abstract class AbstractFadeModifier extends AbstractModifier {
    protected int time;
    protected final int length;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(float progress) {
                return ease.invoke(progress);
            }
        };
    }

    @Override
    public boolean isActive() {
        return time <= length;
    }

    @Override
    public void tick() {
        super.tick();
        time++;
    }

    protected abstract float getAlpha(float progress);
}
