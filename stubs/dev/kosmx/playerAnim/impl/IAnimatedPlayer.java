// Stand-in for dev.kosmx.playerAnim.impl.IAnimatedPlayer (PlayerAnimator): an entity that carries named animation layers.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.resources.ResourceLocation;

public interface IAnimatedPlayer {
    IAnimation playerAnimator_getAnimation(ResourceLocation id);
}
