/*
 * Turns a projectile's hit result into the point where it met the target's surface. Block hits,
 * castle gates and cannonballs striking galleys keep the hit result's own location; other entity
 * hits cast a short ray along the projectile's motion against the target's box, then a reversed
 * ray, then snap to the nearest face, and finally fall back to the projectile's position.
 */
package minelio.hundred_years_war.main.utils;

import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.projectile.CannonballEntity;

public class ProjectileHitUtils {

    public static Vec3 getPreciseHitLocation(HitResult hitResult, Projectile projectile) {
        if (hitResult instanceof EntityHitResult entityHitResult) {
            if (entityHitResult.getEntity() instanceof CastleGateEntity) {
                return hitResult.getLocation();
            }
            if (projectile instanceof CannonballEntity && entityHitResult.getEntity() instanceof AbstractGalleyEntity) {
                return hitResult.getLocation();
            }
            return calculatePreciseEntityHitLocation(entityHitResult, projectile);
        }
        return hitResult.getLocation();
    }

    private static Vec3 calculatePreciseEntityHitLocation(EntityHitResult entityHitResult, Projectile projectile) {
        Entity hitEntity = entityHitResult.getEntity();
        Vec3 projectilePos = projectile.position();
        Vec3 projectileMotion = projectile.getDeltaMovement();

        // Below a squared speed of 1e-7 the motion has no reliable direction to normalize, so the
        // projectile's own position is used.
        if (projectileMotion.lengthSqr() < 1e-7) {
            return projectilePos;
        }

        AABB entityBounds = hitEntity.getBoundingBox();
        if (entityBounds instanceof PaviseBounds pavise) {
            // Pavise bounds supply a separate box for ray casts.
            entityBounds = pavise.raycastBox();
        }

        // Starting 0.1 behind the projectile lets the ray still meet the near face when the
        // projectile already touches or sits just inside it.
        Vec3 rayStart = projectilePos.subtract(projectileMotion.normalize().scale(0.1));
        // The ray spans twice the per-tick distance but at least 5 blocks: a speed of 1.5 gives 5,
        // a speed of 4 gives 8.
        double rayLength = Math.max(projectileMotion.length() * 2.0, 5.0);
        Vec3 rayEnd = projectilePos.add(projectileMotion.normalize().scale(rayLength));

        Optional<Vec3> clipResult = entityBounds.clip(rayStart, rayEnd);
        if (clipResult.isPresent()) {
            return clipResult.get();
        }

        // Fall back to casting backwards along the motion
        Vec3 reverseRayStart = projectilePos.add(projectileMotion.normalize().scale(0.5));
        Vec3 reverseRayEnd = projectilePos.subtract(projectileMotion.normalize().scale(rayLength));

        // Tried when the forward ray meets nothing; it runs from 0.5 ahead of the projectile back
        // by rayLength, so it can reach a box lying behind the projectile.
        Optional<Vec3> reverseClipResult = entityBounds.clip(reverseRayStart, reverseRayEnd);
        if (reverseClipResult.isPresent()) {
            return reverseClipResult.get();
        }

        // Reached only when neither ray meets the box; a projectile inside it is moved to the
        // nearest face.
        if (entityBounds.contains(projectilePos)) {
            return getClosestPointOnAABB(entityBounds, projectilePos);
        }

        return projectilePos;
    }

    private static Vec3 getClosestPointOnAABB(AABB aabb, Vec3 point) {
        // Clamping each axis gives the nearest box point for a point outside; for a point inside
        // it leaves all three coordinates unchanged.
        double clampedX = Math.max(aabb.minX, Math.min(point.x, aabb.maxX));
        double clampedY = Math.max(aabb.minY, Math.min(point.y, aabb.maxY));
        double clampedZ = Math.max(aabb.minZ, Math.min(point.z, aabb.maxZ));

        // Point is inside the box: snap it to the nearest face
        if (clampedX == point.x && clampedY == point.y && clampedZ == point.z) {
            double distToMinX = point.x - aabb.minX;
            double distToMaxX = aabb.maxX - point.x;
            double distToMinY = point.y - aabb.minY;
            double distToMaxY = aabb.maxY - point.y;
            double distToMinZ = point.z - aabb.minZ;
            double distToMaxZ = aabb.maxZ - point.z;

            double minDist = Math.min(Math.min(Math.min(distToMinX, distToMaxX),
                                            Math.min(distToMinY, distToMaxY)),
                                    Math.min(distToMinZ, distToMaxZ));

            // Ties go to the first match in X, Y, Z, min-before-max order. Example: box 0..2 on
            // each axis and point (0.5, 1, 1.8) give distances 0.5, 1.5, 1, 1, 1.8, 0.2, so Z
            // snaps to maxZ and the result is (0.5, 1, 2).
            if (minDist == distToMinX) clampedX = aabb.minX;
            else if (minDist == distToMaxX) clampedX = aabb.maxX;
            else if (minDist == distToMinY) clampedY = aabb.minY;
            else if (minDist == distToMaxY) clampedY = aabb.maxY;
            else if (minDist == distToMinZ) clampedZ = aabb.minZ;
            else if (minDist == distToMaxZ) clampedZ = aabb.maxZ;
        }

        return new Vec3(clampedX, clampedY, clampedZ);
    }
}
