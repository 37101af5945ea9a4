/*
 * Changes vanilla FloatGoal so that a BaseCombatEntity riding a horse makes the horse float
 * instead of itself. The goal is also refused for units that WaterTraversalHelper treats as
 * swimmers. getTargetMob picks the mob to act on at each call and turns on the horse's floating
 * navigation. canUse and tick both rely on it, so behaviour follows the current vehicle rather
 * than the one at construction.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.WaterTraversalHelper;

@Mixin(FloatGoal.class)
public class FloatGoalMixin {

    @Shadow @Final private Mob mob;

    @Inject(method = "<init>(Lnet/minecraft/world/entity/Mob;)V", at = @At("TAIL"))
    private void onInit(Mob mob, CallbackInfo ci) {
        // Only covers a unit that is already mounted when the goal is built; later mounts are
        // caught by getTargetMob.
        if (mob instanceof BaseCombatEntity) {
            if (mob.getVehicle() instanceof AbstractHorse horse) {
                horse.getNavigation().setCanFloat(true);
                return;
            }
        }
    }

    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        Mob targetMob = getTargetMob();
        // Checked against the chosen target, so a swimming horse or rider returns false before any
        // vanilla logic runs.
        if (targetMob.isInWater()) {
            if (WaterTraversalHelper.isUnitSwimmer(targetMob)) {
                cir.setReturnValue(false);
                return;
            }
        }

        // When the target is the mob itself, no return value is set and vanilla canUse decides.
        if (targetMob != mob) {
            // Mirrors the vanilla float condition, but measures the horse's fluid height against
            // the horse's own jump threshold.
            boolean shouldFloat = targetMob.isInWater() && targetMob.getFluidHeight(FluidTags.WATER) > targetMob.getFluidJumpThreshold() || targetMob.isInLava();
            cir.setReturnValue(shouldFloat);
        }
    }

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void onTick(CallbackInfo ci) {
        Mob targetMob = getTargetMob();
        if (targetMob != mob) {
            // The horse jumps on about 80% of ticks while the goal runs.
            if (targetMob.getRandom().nextFloat() < 0.8f) {
                targetMob.getJumpControl().jump();
            }
            // Cancelling skips vanilla tick, which would otherwise make the rider jump instead of
            // the horse.
            ci.cancel();
        }
    }

    /**
     * For combat units riding a horse, the horse does the floating instead of the rider.
     */
    private Mob getTargetMob() {
        Mob targetMob = mob;
        if (mob instanceof BaseCombatEntity) {
            if (mob.getVehicle() instanceof AbstractHorse horse) {
                horse.getNavigation().setCanFloat(true);
                targetMob = horse;
            }
        }
        return targetMob;
    }
}
