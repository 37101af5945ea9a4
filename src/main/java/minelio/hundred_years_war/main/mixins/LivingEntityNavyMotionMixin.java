/*
 * Drives living entities standing on ships in the ship's local frame. Each tick begins with
 * NavyPlatformService.observe and then NavyEntityMotion.beginTick, and ends with endTick. While
 * interpolatesLocally holds, world-space interpolation is suppressed: lerpSteps is zeroed and the
 * lerpTo and lerpHeadTo calls are cancelled. The stride values and the walk animation come from
 * relativeMovement. An entity carried by a moving deck therefore animates by its motion across the
 * deck, not by its world speed.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyEntityMotion;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;

/** 船上实体每 tick 从当前甲板观察点推进局部坐标。 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityNavyMotionMixin {

    /**
     * Zeroing this before aiStep stops vanilla from applying any remaining steps toward an earlier
     * world-space target.
     */
    @Shadow protected int lerpSteps;

    @Shadow protected abstract void updateWalkAnimation(float partialTicks);

    @Inject(method = "tick", at = @At("HEAD"))
    private void hyw$beginLocalMotion(CallbackInfo callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        // These run before any vanilla tick code, in this order: observe first, then beginTick.
        NavyPlatformService.observe(self);
        NavyEntityMotion.beginTick(self);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void hyw$finishLocalMotion(CallbackInfo callback) {
        NavyEntityMotion.endTick((LivingEntity) (Object) this);
    }

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void hyw$onlyLocalInterpolation(CallbackInfo callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (NavyEntityMotion.interpolatesLocally(self)) {
            lerpSteps = 0;
        }
    }

    /**
     * Incoming position targets are in world coordinates, so they are dropped while the entity
     * moves locally.
     */
    @Inject(method = "lerpTo(DDDFFI)V", at = @At("HEAD"), cancellable = true)
    private void hyw$ignoreStaleWorldInterpolation(CallbackInfo callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (NavyEntityMotion.interpolatesLocally(self)) callback.cancel();
    }

    @Inject(method = "lerpHeadTo(FI)V", at = @At("HEAD"), cancellable = true)
    private void hyw$ignoreWorldHeadInterpolation(CallbackInfo callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (NavyEntityMotion.interpolatesLocally(self)) callback.cancel();
    }

    /**
     * Ordinal 0 and 1 are the first and second double locals that tick stores, which in vanilla
     * are the x and z stride deltas. A null relativeMovement keeps the vanilla value.
     */
    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 0)
    private double hyw$localStrideX(double original) {
        LivingEntity self = (LivingEntity) (Object) this;
        Vec3 local = NavyEntityMotion.relativeMovement(self);
        return local == null ? original : local.x;
    }

    @ModifyVariable(method = "tick", at = @At("STORE"), ordinal = 1)
    private double hyw$localStrideZ(double original) {
        LivingEntity self = (LivingEntity) (Object) this;
        Vec3 local = NavyEntityMotion.relativeMovement(self);
        return local == null ? original : local.z;
    }

    @Inject(method = "calculateEntityAnimation", at = @At("HEAD"), cancellable = true)
    private void hyw$walkRelativeToDeck(boolean flying, CallbackInfo callback) {
        LivingEntity self = (LivingEntity) (Object) this;
        Vec3 local = NavyEntityMotion.relativeMovement(self);
        if (local == null) return;
        // Vertical motion counts only when flying. For example, local (0.3, 0.5, 0.4) gives 0.5 on
        // foot and about 0.71 when flying.
        updateWalkAnimation((float) Mth.length(local.x, flying ? local.y : 0.0, local.z));
        callback.cancel();
    }
}
