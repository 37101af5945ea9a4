/*
 * Stops entities from boarding or leaving galleys against galley rules. On the server, startRiding
 * is refused when the target galley will not take this entity. It is also refused when the entity
 * rides a galley that prevents dismount and the target is a different vehicle. In that same case
 * removeVehicle is cancelled outright, so the passenger stays attached.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

@Mixin(Entity.class)
public abstract class EntityGalleyDismountMixin {

    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;Z)Z", at = @At("HEAD"), cancellable = true)
    private void hyw$rejectUnsafeTransfer(
            Entity target, boolean force, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Clients skip the acceptance check and go straight to the dismount check below.
        if (!self.level().isClientSide
                && target instanceof AbstractGalleyEntity galley
                && !galley.canStartPassenger(self)) {
            cir.setReturnValue(false);
            return;
        }

        if (self.getVehicle() instanceof AbstractGalleyEntity vehicle &&
                target != vehicle && vehicle.shouldPreventDismount(self)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "removeVehicle()V", at = @At("HEAD"), cancellable = true)
    private void hyw$keepPassengerUntilSafeExit(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self.getVehicle() instanceof AbstractGalleyEntity galley &&
                galley.shouldPreventDismount(self)) {
            // Cancelling at HEAD leaves the vehicle link untouched. Any caller that goes through
            // removeVehicle to dismount, including the vanilla stopRiding path, is blocked while
            // the galley prevents it.
            ci.cancel();
        }
    }
}
