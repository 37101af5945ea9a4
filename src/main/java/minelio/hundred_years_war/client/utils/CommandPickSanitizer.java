/*
 * Filters block picks used for unit commands on the client. sanitizeCommandHitResult rebuilds the
 * camera ray and passes it to sanitizeBlockHitResult. That method may swap the hit for a
 * water-surface hit when a galley can be commanded. It then returns null if the hit lies too far
 * from the ray start. Distances are checked against the raw world position and, as a fallback,
 * against the position SableEntityRotationCompat projects it to for display, so hits on displaced
 * rendered geometry can still pass.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.client.freecam.selection.SelectionHandler;
import minelio.hundred_years_war.client.item.CommandStaffHandler;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBlockCollisionQuery;
import minelio.hundred_years_war.main.item.CommandStaffItem;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class CommandPickSanitizer {
    /**
     * Extra blocks allowed beyond the requested reach before a hit or position counts as too far;
     * with maxDistance 64 the limit is 68 blocks.
     */
    private static final double DISTANCE_TOLERANCE = 4.0;

    private CommandPickSanitizer() {}

    /**
     * Non-block hits, and calls made before a level and player exist, are returned unchanged; only
     * block hits are reworked, and the result may be null when the hit is rejected.
     */
    public static HitResult sanitizeCommandHitResult(HitResult hitResult, double maxDistance) {
        if (!(hitResult instanceof BlockHitResult blockHitResult)) {
            return hitResult;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return hitResult;
        }

        Vec3 start = minecraft.gameRenderer.getMainCamera().getPosition();
        Vec3 direction = Vec3.directionFromRotation(
                minecraft.gameRenderer.getMainCamera().getXRot(),
                minecraft.gameRenderer.getMainCamera().getYRot()
        );
        // The direction from rotation is a unit vector, so the ray is exactly maxDistance long and
        // sanitizeBlockHitResult recovers the same reach from start.distanceTo(end).
        Vec3 end = start.add(direction.scale(maxDistance));

        return sanitizeBlockHitResult(
                minecraft.level,
                minecraft.player,
                start,
                end,
                blockHitResult
        );
    }

    /**
     * Returns null, not a MISS result, for a rejected hit, so callers must null-check; a MISS
     * passes through because isImplausibleHit never rejects it.
     */
    public static BlockHitResult sanitizeBlockHitResult(
            Level level,
            Entity pickingEntity,
            Vec3 start,
            Vec3 end,
            BlockHitResult blockHitResult) {
        BlockHitResult result = preferSailingWaterHit(
                level,
                pickingEntity,
                start,
                end,
                blockHitResult
        );

        return isImplausibleHit(level, start, result, start.distanceTo(end))
                ? null
                : result;
    }

    /**
     * Keeps the normal hit when no ship actor exists or when it already lands on sailable water;
     * otherwise it clips again with fluids included.
     */
    private static BlockHitResult preferSailingWaterHit(
            Level level,
            Entity pickingEntity,
            Vec3 start,
            Vec3 end,
            BlockHitResult normalHit) {
        if (level == null || pickingEntity == null || !hasShipCommandActor()) {
            return normalHit;
        }

        if (isSailingWaterHit(level, start, normalHit)) {
            return normalHit;
        }

        // When a ship can be commanded, resolve across fluids first, then rank
        // the water hit against both the true world-space hit and its rendered
        // projection. The water surface wins unless the normal hit is nearer.
        BlockHitResult waterHit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                pickingEntity
        ));

        // If even the fluid-aware clip does not end on a sailable surface, there is no water
        // target to prefer.
        if (!isSailingWaterHit(level, start, waterHit)) {
            return normalHit;
        }

        // A MISS normal hit always loses to the water hit, since there is no land distance to
        // compare.
        if (normalHit.getType() != HitResult.Type.MISS) {
            Vec3 land = normalHit.getLocation();
            Vec3 pose = SableEntityRotationCompat.projectToWorld(
                    level,
                    land,
                    SableEntityRotationCompat.getClientPartialTick()
            );
            // Squared distances are compared, using the nearer of the raw and projected land
            // point. Example: land at 20 blocks (400) projecting to 18 (324), water at 19 (361):
            // 361 exceeds 324 plus the epsilon, so the land hit is kept.
            double landDistance = Math.min(start.distanceToSqr(land), start.distanceToSqr(pose));
            if (start.distanceToSqr(waterHit.getLocation()) > landDistance + 1.0E-6) {
                return normalHit;
            }
        }

        return waterHit;
    }

    /**
     * Counts as sailable only if all of these hold: the hit is on the top face of a water block,
     * the camera is at or above it (within 1e-4), the navy query reports open water, and the block
     * above is air.
     */
    private static boolean isSailingWaterHit(Level level, Vec3 start, BlockHitResult hit) {
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection() == Direction.UP
                && start.y >= hit.getLocation().y - 1.0E-4
                && level.getFluidState(hit.getBlockPos()).is(FluidTags.WATER)
                && NavyBlockCollisionQuery.isOpenWater(level.getBlockState(hit.getBlockPos()))
                && level.getBlockState(hit.getBlockPos().above()).isAir();
    }

    /**
     * True when a galley is in the freecam selection, or when the player holds a command staff and
     * the staff's team entities include a galley.
     */
    private static boolean hasShipCommandActor() {
        if (SelectionHandler.getInstance().getSelectedEntities().stream()
                .anyMatch(entity -> entity instanceof AbstractGalleyEntity)) {
            return true;
        }

        LocalPlayer player = Minecraft.getInstance().player;
        return player != null
                && player.getMainHandItem().getItem() instanceof CommandStaffItem
                && CommandStaffHandler.getInstance().getTeamEntities().stream()
                        .anyMatch(entity -> entity instanceof AbstractGalleyEntity);
    }

    /**
     * Null positions and calls without a level or player count as valid; non-finite coordinates
     * never do. Otherwise the position must lie within maxDistance plus the tolerance of the
     * camera, either directly or through its display projection.
     */
    public static boolean isCommandPositionValid(Vec3 position, double maxDistance) {
        if (position == null) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return true;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        if (!isFinite(position)) {
            return false;
        }

        double allowed = maxDistance + DISTANCE_TOLERANCE;
        if (camera.distanceToSqr(position) <= allowed * allowed) {
            return true;
        }

        Vec3 displayed = SableEntityRotationCompat.projectToWorld(
                minecraft.level,
                position,
                SableEntityRotationCompat.getClientPartialTick()
        );
        // A projection that returns the very same reference counts as no projection; since the raw
        // position already failed, it is rejected.
        return displayed != position
                && camera.distanceToSqr(displayed) <= allowed * allowed;
    }

    /**
     * Rejects non-finite locations, and hits beyond the allowed radius both raw and projected. It
     * then also checks the hit block's centre, with two more blocks of slack than the hit point
     * itself.
     */
    private static boolean isImplausibleHit(
            Level level,
            Vec3 start,
            BlockHitResult blockHitResult,
            double maxDistance) {
        if (blockHitResult.getType() == HitResult.Type.MISS) {
            return false;
        }

        Vec3 location = blockHitResult.getLocation();
        if (!isFinite(location)) {
            return true;
        }

        double allowed = maxDistance + DISTANCE_TOLERANCE;
        if (start.distanceToSqr(location) > allowed * allowed) {
            Vec3 displayed = SableEntityRotationCompat.projectToWorld(
                    level,
                    location,
                    SableEntityRotationCompat.getClientPartialTick()
            );
            if (displayed == location
                    || start.distanceToSqr(displayed) > allowed * allowed) {
                return true;
            }
        }

        Vec3 blockCenter = Vec3.atCenterOf(blockHitResult.getBlockPos());
        // With maxDistance 64, the centre test allows 70 blocks, which is 4900 squared.
        if (start.distanceToSqr(blockCenter) <= (allowed + 2.0) * (allowed + 2.0)) {
            return false;
        }

        Vec3 displayedCenter = SableEntityRotationCompat.projectToWorld(
                level,
                blockCenter,
                SableEntityRotationCompat.getClientPartialTick()
        );
        return displayedCenter == blockCenter
                || start.distanceToSqr(displayedCenter) > (allowed + 2.0) * (allowed + 2.0);
    }

    private static boolean isFinite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }
}
