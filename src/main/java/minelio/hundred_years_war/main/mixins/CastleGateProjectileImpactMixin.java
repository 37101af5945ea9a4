/*
 * Ends a projectile at the struck surface when it hits a castle gate, before vanilla hit handling
 * runs. The projectile is moved to the impact point, stopped and has any arrow pierce level
 * cleared. A wood-hit sound plays only on the server, and then the projectile is discarded.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;

@Mixin(Projectile.class)
public abstract class CastleGateProjectileImpactMixin {

    @Inject(method = "onHit(Lnet/minecraft/world/phys/HitResult;)V", at = @At("HEAD"), cancellable = true)
    private void hyw$stopAtGateSurface(HitResult hit, CallbackInfo ci) {
        // Block hits and hits on any other entity fall through to the vanilla onHit unchanged.
        if (!(hit instanceof EntityHitResult entityHit)
                || !(entityHit.getEntity() instanceof CastleGateEntity)) {
            return;
        }
        Projectile projectile = (Projectile) (Object) this;
        projectile.setPos(hit.getLocation());
        projectile.setDeltaMovement(Vec3.ZERO);
        if (projectile instanceof AbstractArrow arrow) {
            ((AbstractArrowAccessor) arrow).hyw$setPierceLevel((byte) 0);
        }
        if (!projectile.level().isClientSide) {
            // Playing the sound only on the server means clients hear it once, through the
            // server's sound broadcast, and do not also play a local copy.
            projectile.playSound(SoundEvents.WOOD_HIT, 0.7F, 1.0F);
        }
        projectile.discard();
        // Because this runs at HEAD, cancelling means vanilla onHit never runs for gate hits, so
        // no vanilla damage or entity-hit reaction happens.
        ci.cancel();
    }
}
