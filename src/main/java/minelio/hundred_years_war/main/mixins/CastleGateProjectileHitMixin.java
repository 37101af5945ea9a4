/*
 * Both ProjectileUtil.getEntityHitResult overloads are hooked at return, only for real Projectile
 * entities, and the vanilla hit is replaced by the closest of three candidates. The first is a
 * castle-gate hit from GateIndex.clip, the second a galley hit from NavyProjectileHit for
 * cannonballs only, and the third the vanilla hit. A vanilla hit on a CastleGateEntity is first
 * normalized to either the gate-index hit or the point where the segment enters the gate's
 * bounding box, or dropped. The galley hit wins only if strictly closer, while the gate hit also
 * wins ties. The moving-projectile overload has no distance cap and measures the vanilla hit at
 * its entry point.
 */
package minelio.hundred_years_war.main.mixins;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyProjectileHit;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;

@Mixin(ProjectileUtil.class)
public abstract class CastleGateProjectileHitMixin {

    @Inject(
            method = "getEntityHitResult(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void hyw$clipGateForProjectile(
            Entity projectile,
            Vec3 start,
            Vec3 end,
            AABB searchBox,
            Predicate<Entity> filter,
            double distanceSq,
            CallbackInfoReturnable<EntityHitResult> cir
    ) {
        // Only actual Projectile entities take part in gate clipping; other raycasts are left alone
        if (!(projectile instanceof Projectile)) return;
        // The vanilla result may be null, meaning nothing was hit.
        EntityHitResult result = cir.getReturnValue();
        EntityHitResult gateResult = GateIndex.clip(projectile.level(), start, end);
        // Both sides are squared distances: with distanceSq 100, a gate hit 12 blocks away gives
        // 144 and is discarded.
        if (gateResult != null && start.distanceToSqr(gateResult.getLocation()) > distanceSq) {
            gateResult = null;
        }
        // A vanilla hit on a gate is replaced by the precise gate hit or its box surface, or
        // removed if neither lies within range.
        result = hyw$normalizeGateHit(result, gateResult, start, end, distanceSq);

        // Galley hits are only looked up for cannonballs; for any other projectile boatHit is null
        // and this step is skipped.
        EntityHitResult boatHit = projectile instanceof CannonballEntity cannonball
                ? NavyProjectileHit.clip(projectile.level(), cannonball, start, end, filter, distanceSq) : null;
        if (boatHit != null && (result == null
                || start.distanceToSqr(boatHit.getLocation()) < start.distanceToSqr(result.getLocation()))) {
            result = boatHit;
        }
        // The comparison is <=, so at equal distance the gate hit takes precedence over both the
        // galley and the vanilla hit.
        if (gateResult != null && (result == null
                || start.distanceToSqr(gateResult.getLocation()) <= start.distanceToSqr(result.getLocation()))) {
            result = gateResult;
        }
        // The return value is only replaced when the chosen object differs by identity from the
        // vanilla one.
        if (result != cir.getReturnValue()) cir.setReturnValue(result);
    }

    @Inject(
            method = "getEntityHitResult(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;F)Lnet/minecraft/world/phys/EntityHitResult;",
            at = @At("RETURN"),
            cancellable = true
    )
    private static void hyw$clipGateForMovingProjectile(
            net.minecraft.world.level.Level level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            AABB searchBox,
            Predicate<Entity> filter,
            float inflate,
            CallbackInfoReturnable<EntityHitResult> cir
    ) {
        // Same guard: only actual Projectile entities participate in gate clipping
        if (!(projectile instanceof Projectile)) return;
        EntityHitResult result = cir.getReturnValue();
        EntityHitResult gateResult = GateIndex.clip(level, start, end);
        // Double.MAX_VALUE turns off every range check, so on this path only the distances between
        // candidates decide.
        result = hyw$normalizeGateHit(result, gateResult, start, end, Double.MAX_VALUE);
        EntityHitResult boatHit = projectile instanceof CannonballEntity cannonball
                ? NavyProjectileHit.clip(level, cannonball, start, end, filter, Double.MAX_VALUE) : null;
        // The current hit is measured at its entry point from hyw$entry, not at its stored
        // location; galley comparisons always use precise mode, while gate comparisons use it only
        // for cannonballs.
        if (boatHit != null && (result == null || start.distanceToSqr(boatHit.getLocation())
                < start.distanceToSqr(hyw$entry(result, start, end, inflate, true)))) result = boatHit;
        if (gateResult != null && (result == null || start.distanceToSqr(gateResult.getLocation())
                <= start.distanceToSqr(hyw$entry(result, start, end, inflate, projectile instanceof CannonballEntity)))) {
            result = gateResult;
        }
        if (result != cir.getReturnValue()) cir.setReturnValue(result);
    }

    @Unique
    private static EntityHitResult hyw$normalizeGateHit(
            EntityHitResult original, EntityHitResult gateResult, Vec3 start, Vec3 end, double distanceSq
    ) {
        // Hits on anything that is not a castle gate pass through unchanged.
        if (original == null || !(original.getEntity() instanceof minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity)) {
            return original;
        }
        // gateSurface is where the segment meets the gate's bounding box, or null if the segment
        // misses that box.
        Vec3 gateSurface = original.getEntity().getBoundingBox().clip(start, end).orElse(null);
        // The gate-index hit is preferred when it is within range and no farther than the box
        // surface, or when the segment misses the box.
        if (gateResult != null && start.distanceToSqr(gateResult.getLocation()) <= distanceSq
                && (gateSurface == null || start.distanceToSqr(gateResult.getLocation()) <= start.distanceToSqr(gateSurface))) {
            return gateResult;
        }
        // Otherwise the box surface becomes the hit point on the same gate entity, provided it is
        // within range.
        if (gateSurface != null && start.distanceToSqr(gateSurface) <= distanceSq) {
            return new EntityHitResult(original.getEntity(), gateSurface);
        }
        // If neither point lies within range the vanilla gate hit is dropped, so the projectile
        // passes the gate here.
        return null;
    }

    @Unique
    private static Vec3 hyw$entry(EntityHitResult hit, Vec3 start, Vec3 end, float inflate, boolean precise) {
        // Gate hits, and in precise mode galley hits, already carry exact locations and are
        // returned as they are.
        if (hit.getEntity() instanceof CastleGateEntity
                || (precise && hit.getEntity() instanceof AbstractGalleyEntity)) return hit.getLocation();
        AABB box = hit.getEntity().getBoundingBox();
        // Pavise bounds supply their own raycast box; any other box grows by inflate on every
        // side, so an inflate of 0.3 widens each axis by 0.6.
        box = box instanceof PaviseBounds bounds ? bounds.raycastBox() : box.inflate(inflate);
        // If the start lies inside the box the distance is 0, so a gate or galley can win only
        // through a tie on the gate's <= check; if the segment misses the box, the stored hit
        // location is used.
        return box.contains(start) ? start : box.clip(start, end).orElse(hit.getLocation());
    }
}
