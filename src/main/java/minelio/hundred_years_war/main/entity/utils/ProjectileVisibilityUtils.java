/*
 * Line-of-sight tests for ranged attacks. A lob is allowed only when both entities are open to the
 * sky and no castle gate lies between their eyes. Sky exposure needs two things: the world must
 * report open sky above the entity's top, and no ship part may cross a vertical ray from that top.
 * Ship blocking is tested by navyBlocksSegment, which checks indexed ships near a segment and then
 * their individual part bounds.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class ProjectileVisibilityUtils {
    private ProjectileVisibilityUtils() {
    }

    public static boolean canUseLobTrajectory(LivingEntity attacker, LivingEntity target) {
        return isEntitySkyExposedForLob(attacker)
                && isEntitySkyExposedForLob(target)
                && !isCastleGateObstructed(attacker, target);
    }

    public static boolean isCastleGateObstructed(LivingEntity attacker, LivingEntity target) {
        return attacker != null && target != null
                && attacker.level() == target.level()
                && GateIndex.blocksSight(
                        attacker.level(), attacker.getEyePosition(), target.getEyePosition());
    }

    public static boolean isNavyObstructed(LivingEntity attacker, LivingEntity target) {
        return attacker != null && target != null
                && attacker.level() == target.level()
                && navyBlocksSegment(attacker, target, attacker.getEyePosition(),
                        target.getEyePosition());
    }

    private static boolean navyBlocksSegment(Entity observer, @Nullable Entity target, Vec3 from, Vec3 to) {
        // The tiny inflation gives a vertical or axis-aligned segment a box with volume, so the
        // ship index query still finds overlaps.
        AABB region = new AABB(from, to).inflate(1.0e-7);
        double blockedDistanceSqr = from.distanceToSqr(to);
        for (AbstractGalleyEntity ship : NavyIndex.query(observer.level(), region)) {
            // Ships that are the observer or the target never block their own line.
            if (ship == observer || ship == target)
                continue;
            for (ShipPart part : NavyCollision.preciseBounds(ship).queryParts(region)) {
                Vec3 hit = part.clipRay(from, to);
                // A hit counts only if it is strictly nearer than the far endpoint, so a part
                // touched exactly at the target's eye does not block.
                if (hit != null && from.distanceToSqr(hit) < blockedDistanceSqr - 1.0e-7)
                    return true;
            }
        }
        return false;
    }

    public static boolean isEntitySkyExposedForLob(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (!entity.level().canSeeSky(getEntityTopSkyCheckPos(entity)))
            return false;
        Vec3 top = new Vec3(entity.getX(), entity.getBoundingBox().maxY,
                entity.getZ());
        // The ray runs from the top of the bounding box up to the build limit, or one block up
        // when the top is already at or above it; a top at 320 with a limit of 320 ends at 321.
        return !navyBlocksSegment(entity, null, top,
                new Vec3(top.x, Math.max(top.y + 1.0, entity.level().getMaxBuildHeight()), top.z));
    }

    private static BlockPos getEntityTopSkyCheckPos(LivingEntity entity) {
        Vec3 topCenter = new Vec3(entity.getX(), entity.getBoundingBox().maxY,
                entity.getZ());
        // Inside a Sable sub-level, the point is converted with getPositionInEntitySubLevel before
        // the sky check.
        Vec3 checkPos = SableEntityRotationCompat.isInSableSubLevel(entity)
                ? SableEntityRotationCompat.getPositionInEntitySubLevel(entity,
                        topCenter)
                : topCenter;
        // Rounding Y up checks the block above a partial top: maxY 64.2 becomes block Y 65, while
        // maxY 64.0 stays 64.
        return BlockPos.containing(checkPos.x, Math.ceil(checkPos.y), checkPos.z);
    }
}
