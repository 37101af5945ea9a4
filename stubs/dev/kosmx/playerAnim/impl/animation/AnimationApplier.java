// Stand-in for dev.kosmx.playerAnim.impl.animation.AnimationApplier: the host type the mod compiles and runs against.
package dev.kosmx.playerAnim.impl.animation;

public class AnimationApplier {
}
