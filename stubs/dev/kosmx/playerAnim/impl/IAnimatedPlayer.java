// Stand-in for dev.kosmx.playerAnim.impl.IAnimatedPlayer (PlayerAnimator): an entity that carries an animation stack and named animation layers.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.resources.ResourceLocation;

public interface IAnimatedPlayer {
    AnimationStack getAnimationStack();

    IAnimation playerAnimator_getAnimation(ResourceLocation id);
}
