/*
 * Adds gate occlusion to LivingEntity.hasLineOfSight by turning a true vanilla answer into false
 * when GateIndex.blocksSight reports a gate between the observer's eye position and the target's
 * eye position.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;

@Mixin(LivingEntity.class)
public abstract class CastleGateVisibilityMixin {

    @Inject(
            method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hyw$occludeGateSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
        // A false result is left alone, so the gate test runs only when vanilla already sees the
        // target, and it can only remove sight, never grant it.
        if (!cir.getReturnValueZ()) {
            return;
        }
        LivingEntity observer = (LivingEntity) (Object) this;
        if (GateIndex.blocksSight(
                observer.level(), observer.getEyePosition(),
                target.getEyePosition()
        )) {
            cir.setReturnValue(false);
        }
    }
}
