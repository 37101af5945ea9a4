/*
 * Damps flowing-water current for the mod's combat entities, its horses, and any horse whose first
 * passenger is a combat entity. Before updateFluidHeightAndDoFluidPushing runs, the velocity is
 * saved and a flag is set. After it returns, whatever change that method made to the velocity is
 * scaled down and added back onto the saved value. The flag and snapshot are per-entity fields,
 * cleared on every skip and after every use, so one update never applies another update's
 * snapshot.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywHorseEntity;
import minelio.hundred_years_war.main.utils.FluidFlowHelper;

@Mixin(Entity.class)
public abstract class EntityFluidPushMixin {

    @Unique
    private static final double HYW_FLUID_PUSH_SCALE = 0.05D;

    @Unique
    private Vec3 hyw$preFluidPushDelta;

    @Unique
    private boolean hyw$fluidPushScalingActive;

    @Unique
    private boolean hyw$shouldScaleFluidPush(Entity self) {
        if (self instanceof BaseCombatEntity) {
            return true;
        }
        if (self instanceof HywHorseEntity) {
            return true;
        }
        return self instanceof AbstractHorse horse
                && horse.getFirstPassenger() instanceof BaseCombatEntity;
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("HEAD"), remap = false)
    private void hyw$capturePreFluidPush(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Entities that do not qualify, or that are not in flowing water, also get their state
        // cleared, so a stale snapshot is never applied later.
        if (!hyw$shouldScaleFluidPush(self) || !FluidFlowHelper.hasFlowingWater(self)) {
            hyw$fluidPushScalingActive = false;
            hyw$preFluidPushDelta = null;
            return;
        }
        hyw$fluidPushScalingActive = true;
        hyw$preFluidPushDelta = self.getDeltaMovement();
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("RETURN"), remap = false)
    private void hyw$scaleFluidPushAfterUpdate(CallbackInfo ci) {
        if (!hyw$fluidPushScalingActive || hyw$preFluidPushDelta == null) {
            return;
        }

        Entity self = (Entity) (Object) this;
        Vec3 pre = hyw$preFluidPushDelta;
        Vec3 post = self.getDeltaMovement();
        // The scaled part is the whole velocity change made during the method, not a separately
        // measured current push.
        Vec3 added = post.subtract(pre);
        // When nothing was added, the velocity is left exactly as vanilla set it.
        if (added.lengthSqr() > 0.0D) {
            self.setDeltaMovement(pre.add(added.scale(HYW_FLUID_PUSH_SCALE)));
        }

        hyw$fluidPushScalingActive = false;
        hyw$preFluidPushDelta = null;
    }
}
