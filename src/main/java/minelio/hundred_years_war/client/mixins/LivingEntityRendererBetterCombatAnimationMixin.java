/*
 * Before a unit is rendered, hands the frame's partial tick to its PlayerAnimator animation stack
 * (the Better Combat attack layer and the spell cast layer), as PlayerAnimator does for the
 * player, so animations played at another speed take the time between ticks into account before
 * the model is posed.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererBetterCombatAnimationMixin {
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"))
    private void hyw$setupAnimationStack(LivingEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        if (entity instanceof BaseCombatEntity && entity instanceof IAnimatedPlayer animated) {
            animated.getAnimationStack().setupAnim(partialTick);
        }
    }
}
