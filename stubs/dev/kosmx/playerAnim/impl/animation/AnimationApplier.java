// Stand-in for dev.kosmx.playerAnim.impl.animation.AnimationApplier (PlayerAnimator): applies an animation to model parts.
package dev.kosmx.playerAnim.impl.animation;

public class AnimationApplier {
}
