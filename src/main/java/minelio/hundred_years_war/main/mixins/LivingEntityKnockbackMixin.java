/*
 * Changes LivingEntity.knockback for combat units and for players riding puppets. At the head, a
 * BaseCombatSupport entity whose immunity counter is above 10 ignores the knockback. A player
 * riding an IPuppet that is a LivingEntity hands the knockback to the puppet instead of taking it.
 * At the return, a positive knockback on a combat unit marks a pending hurt sound and, when the
 * counter is 10 or less, restarts it at 20.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.KnockbackImmunityTracker;

/**
 * 重定向击退到傀儡并启动短暂的免疫
 */
@Mixin(net.minecraft.world.entity.LivingEntity.class)
public class LivingEntityKnockbackMixin {

    // 在击退方法开始处注入，重定向击退到傀儡
    @Inject(method = "knockback", at = @At("HEAD"), cancellable = true)
    private void redirectKnockbackToPuppet(double strength, double x, double z, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;

   // The counter starts at 20 and LivingEntityHurtMixin lowers it by 1 each tick. That gives about
   // ten ticks, values 20 down to 11, in which further knockback is dropped.
   if (self instanceof BaseCombatSupport && self instanceof KnockbackImmunityTracker immunityTracker) {
    if (immunityTracker.hyw$getKnockbackImmunityTicks() > 10) {
        ci.cancel();
        return;
    }
  }

        // 检查玩家是否正在骑乘傀儡
        if (self instanceof net.minecraft.world.entity.player.Player player) {
            if (player.isPassenger() && player.getVehicle() instanceof IPuppet) {
                Entity vehicle = (Entity) player.getVehicle();

                // 将击退效果应用到骑乘的实体（傀儡）身上，并取消玩家自身的击退效果
                if (vehicle instanceof net.minecraft.world.entity.LivingEntity livingVehicle) {
                    livingVehicle.knockback(strength, x, z);
                    ci.cancel();
                }
                // If the vehicle is not a LivingEntity, the player's own knockback is not
                // cancelled and goes ahead normally.
                return;
            }
        }
    }

    @Inject(method = "knockback", at = @At("RETURN"))
    private void startKnockbackImmunity(double strength, double x, double z, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof BaseCombatSupport && self instanceof KnockbackImmunityTracker immunityTracker)) {
            return;
        }
        // Zero or negative strength neither flags the sound nor starts immunity.
        if (strength <= 0.0D) {
            return;
        }

        immunityTracker.hyw$setPendingKnockbackHurtSound(true);

        // A counter above 10 is left alone, so a window that is still blocking is not extended.
        if (immunityTracker.hyw$getKnockbackImmunityTicks() <= 10) {
            immunityTracker.hyw$setKnockbackImmunityTicks(10 * 2);
        }
    }

}
