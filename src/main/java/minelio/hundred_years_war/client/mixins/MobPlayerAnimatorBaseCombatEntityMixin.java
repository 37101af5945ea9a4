/*
 * At the start of PlayerAnimatorHelper.getAnimation, this forces a null result for any
 * BaseCombatEntity and leaves every other entity to the helper's own logic. @Pseudo lets the mixin
 * target a class that may be missing at runtime, and remap=false keeps the target and method names
 * from being remapped.
 */
package minelio.hundred_years_war.client.mixins;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Keep BaseCombatEntity off MobPlayerAnimator's external NPC animation path.
 */
@Pseudo
@Mixin(targets = "me/Thelnfamous1/mobplayeranimator/api/PlayerAnimatorHelper", remap = false)
public abstract class MobPlayerAnimatorBaseCombatEntityMixin {

    @Inject(method = "getAnimation", at = @At("HEAD"), cancellable = true, remap = false)
    private static void hyw$skipExternalMobPlayerAnimator(LivingEntity entity, CallbackInfoReturnable<AnimationApplier> cir) {
        // Setting a return value on the cancellable callback ends getAnimation immediately with
        // null.
        if (entity instanceof BaseCombatEntity) {
            cir.setReturnValue(null);
        }
    }
}
