/*
 * Decides whether a group-moving combat entity can stand at a block position and turns a commanded
 * destination into a reachable one. The checks stack in a fixed order: world border and loaded
 * chunks, then block headroom over a square footprint, then open trapdoors, gates and ground
 * clearance, then floor support from blocks, climbables or fluid. The command-target resolver
 * first tries the exact target and the block above it, then hands off to a bounded neighbourhood
 * search that it drives to completion. Finished block lists are wrapped as navigation paths whose
 * nodes all share one node type.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.navigation.FenceGatePathingHelper;
import minelio.hundred_years_war.main.entity.navigation.OpenTrapdoorCollision;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;
import minelio.hundred_years_war.main.entity.navigation.TrapdoorPathingHelper;
import minelio.hundred_years_war.main.entity.navigation.VerticalTraversalHelper;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    /**
     * Every node built by buildNavigationPath is tagged with this type, so whatever reads node
     * types sees the same value along the whole group path.
     */
    private static final PathType GROUP_PATH_NODE_TYPE = PathType.WALKABLE_DOOR;
    /**
     * Order matters: climbables pass before collision is checked, and cobweb is rejected before
     * the door and fence-gate exemptions. Any other block counts as blocking only when its
     * collision shape at this position is non-empty, so a null or air state never blocks.
     */
    private static boolean isBlockingState(ServerLevel level, BlockPos pos, BlockState state) {
        if (state == null || level == null || pos == null || state.isAir()) {
            return false;
        }
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return false;
        }
        if (state.is(Blocks.COBWEB)) {
            return true;
        }
        if (isDoorUsableForNavigation(state) || FenceGatePathingHelper.isUsableFenceGate(state)) {
            return false;
        }
        return !state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * A closed door still counts as usable when its type can be opened by hand, so only doors that
     * cannot be hand-opened and are shut fall through to the collision check.
     */
    private static boolean isDoorUsableForNavigation(BlockState state) {
        if (state.getBlock() instanceof DoorBlock doorBlock) {
            return state.getValue(DoorBlock.OPEN) || doorBlock.type().canOpenByHand();
        }
        return false;
    }

    /**
     * Checks that a width-by-width column, height blocks tall, is free above the base block. Width
     * and height below 1 are raised to 1, and any unloaded chunk in range makes the answer false.
     */
    private static boolean hasClearance(ServerLevel level, int baseX, int baseY, int baseZ, int clearanceWidth, int clearanceHeight) {
        if (level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        int height = Math.max(1, clearanceHeight);

        // The chunk scan reaches one block outside the footprint on every side. For baseX 15 and
        // width 2 it covers x 14 to 17, so chunk columns 0 and 1 must both be loaded.
        for (int x = (baseX - 1) >> 4; x <= (baseX + width) >> 4; x++) {
            for (int z = (baseZ - 1) >> 4; z <= (baseZ + width) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }

        int worldMin = level.getMinBuildHeight();
        int worldMax = level.getMaxBuildHeight() - 1;
        if (baseY < worldMin || baseY > worldMax) {
            return false;
        }

        // A raised floor inside the base block needs one extra block of headroom.
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, new BlockPos(baseX, baseY, baseZ), width);
        // For example, a half-slab floor at baseY + 0.5 with height 2 makes the loop below test
        // three layers, and the top layer must still fit under the build limit.
        if (floor > baseY + 0.0001) {
            height++;
        }
        int topY = baseY + height - 1;
        if (topY > worldMax) {
            return false;
        }

        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < height; dy++) {
            int y = baseY + dy;
            for (int dx = 0; dx < width; dx++) {
                int x = baseX + dx;
                for (int dz = 0; dz < width; dz++) {
                    int z = baseZ + dz;
                    mutable.set(x, y, z);
                    BlockState state = level.getBlockState(mutable);
                    // Only the bottom layer may hold a partial floor block; the same block higher
                    // up is treated as an obstacle.
                    if (dy == 0 && isPartialFloorSupport(level, mutable)) {
                        continue;
                    }
                    if (TrapdoorPathingHelper.isTrapdoorOpen(state)) {
                        continue;
                    }
                    if (isBlockingState(level, mutable, state)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private static boolean hasClearance(ServerLevel level, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (pos == null) {
            return false;
        }
        return hasClearance(level, pos.getX(), pos.getY(), pos.getZ(), clearanceWidth, clearanceHeight);
    }

    private static boolean isPartialFloorSupport(ServerLevel level, BlockPos pos) {
        return PathSurfaceSupport.hasPartialCenterSupport(level, pos);
    }

    /**
     * Keeps the base low enough for the whole clearance column to fit in the world. With a max
     * build height of 320 and clearance height 2, a y of 400 becomes 318; the outer Math.max keeps
     * the range valid when the clearance is taller than the world.
     */
    private static int clampTargetBaseY(ServerLevel level, int y, int clearanceHeight) {
        if (level == null) {
            return y;
        }
        int worldMin = level.getMinBuildHeight();
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        return Mth.clamp(y, worldMin, Math.max(worldMin, worldMaxBase));
    }

    /**
     * Same as the six-argument form with gate breaching turned off.
     */
    static boolean isLoadedStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return isLoadedStandable(level, entity, pos, width, height, false);
    }

    /**
     * Terrain checks run first, so gate and ground-clearance checks only run for positions that
     * already have loaded, clear and supported terrain.
     */
    static boolean isLoadedStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height, boolean allowGateBreach) {
        return isLoadedTerrainStandable(level, entity, pos, width, height)
                && hasGateClearance(level, entity, pos, width, height, allowGateBreach);
    }

    /**
     * Combines the cached headroom check, the open-trapdoor check and floor support; each later
     * check runs only if the earlier one passed.
     */
    static boolean isLoadedTerrainStandable(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return isLoadedClearance(level, pos, width, height)
                && hasOpenTrapdoorClearance(level, entity, pos, width, height)
                && isPathTargetSupported(level, entity, pos, width, height);
    }

    /**
     * Builds a body box centred on the footprint at its floor level and asks whether an open
     * trapdoor intersects it. A null entity always fails.
     */
    private static boolean hasOpenTrapdoorClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        if (entity == null) {
            return false;
        }
        Entity body = resolveClearanceTarget(entity);
        if (body == null) {
            body = entity;
        }
        // When the requested width is larger than the entity's own clearance width, the box takes
        // the larger of that width and the real body width. For clearance width 1, body width 0.6
        // and width 2, the span is 2.0; otherwise the real body width is used.
        double span = width > resolveClearanceWidth(entity)
                ? Math.max(width, body.getBbWidth())
                : body.getBbWidth();
        double bodyHeight = height > resolveClearanceHeight(entity)
                ? Math.max(height, body.getBbHeight())
                : body.getBbHeight();
        Vec3 feet = new Vec3(
                pos.getX() + width * 0.5,
                PathNodeSurfaceHelper.getFloorLevel(level, pos, width),
                pos.getZ() + width * 0.5);
        return !OpenTrapdoorCollision.blocksPosition(level, feet, span, bodyHeight);
    }

    private static boolean hasGateClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height) {
        return hasGateClearance(level, entity, pos, width, height, false);
    }

    /**
     * Repeats the open-trapdoor check, then requires that no gate blocks the body box and that
     * ground clearance holds at the footprint centre. Both ends of the ground check are the same
     * point, so it tests standing still rather than moving.
     */
    private static boolean hasGateClearance(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width, int height, boolean allowGateBreach) {
        if (!hasOpenTrapdoorClearance(level, entity, pos, width, height)) {
            return false;
        }
        Entity body = resolveClearanceTarget(entity);
        if (body == null) {
            body = entity;
        }
        // Unlike the trapdoor check, a wider request uses the requested width as it is, not the
        // maximum with the body width.
        double span = width > resolveClearanceWidth(entity) ? (double) width : body.getBbWidth();
        double bodyHeight = height > resolveClearanceHeight(entity) ? (double) height : body.getBbHeight();
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, pos, width);
        double x = pos.getX() + width * 0.5;
        double z = pos.getZ() + width * 0.5;
        return !GateIndex.blocksPosition(entity,
                new net.minecraft.world.phys.AABB(
                        x - span * 0.5,
                        floor,
                        z - span * 0.5,
                        x + span * 0.5,
                        floor + bodyHeight,
                        z + span * 0.5),
                allowGateBreach)
                && NavyGroundClearance.clear(
                        body,
                        new Vec3(x, floor, z),
                        new Vec3(x, floor, z),
                        span,
                        bodyHeight,
                        false);
    }

    /**
     * Both opposite corners of the footprint must lie inside the world border, and the chunks
     * under the exact footprint must be loaded before the shared cache is consulted.
     */
    static boolean isLoadedClearance(ServerLevel level, BlockPos pos, int width, int height) {
        if (pos == null
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getWorldBorder().isWithinBounds(pos.offset(width - 1, 0, width - 1))) {
            return false;
        }

        for (int x = pos.getX() >> 4; x <= (pos.getX() + width - 1) >> 4; x++) {
            for (int z = pos.getZ() >> 4; z <= (pos.getZ() + width - 1) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }

        // The supplied check runs the full headroom test, including its wider one-block chunk
        // margin, only when the cache asks for it.
        return SharedPathTerrainCache.clearance(level, pos, width, height, () ->
                hasClearance(level, pos, width, height));
    }

    /**
     * Unlike isLoadedStandable, this uses the uncached headroom check and does not check the world
     * border.
     */
    static boolean isPathTargetValid(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        return hasClearance(level, pos, clearanceWidth, clearanceHeight)
                && hasGateClearance(level, entity, pos, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, pos, clearanceWidth, clearanceHeight);
    }

    /**
     * A one-block footprint uses the single-node rules. Wider footprints accept the first kind of
     * support found, in this order: a climbable block in the base layer, usable fluid, a collision
     * just below the body, then a surface-support test over the whole footprint.
     */
    static boolean isPathTargetSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceWidth, int clearanceHeight) {
        if (entity == null || pos == null || level == null) {
            return false;
        }
        int width = Math.max(1, clearanceWidth);
        if (width == 1) {
            return isSingleNodeSupported(level, entity, pos, clearanceHeight);
        }
        if (hasFootprintClimbableSupport(level, pos, width)) {
            return true;
        }
        if (hasFootprintFluidSupport(level, entity, pos, width)) {
            return true;
        }
        return hasFootprintGroundSupport(level, entity, pos, width)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, width);
    }

    /**
     * Climbables, ladder entries and standable landings are accepted first. Unwaterlogged fluid in
     * the position, or directly below it, then decides the answer by itself through
     * canUseFluidSupport, even if there is solid ground further down.
     */
    private static boolean isSingleNodeSupported(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int clearanceHeight) {
        BlockState state = level.getBlockState(pos);
        if (VerticalTraversalHelper.isPathfindingClimbable(state)) {
            return true;
        }
        int height = Math.max(1, clearanceHeight);
        if (VerticalTraversalHelper.isPassableLadderEntry(level, pos, height)
                || VerticalTraversalHelper.isStandableLanding(level, pos, height)) {
            return true;
        }
        FluidState fluidState = state.getFluidState();
        // Waterlogged blocks are skipped here, so they are judged as ground by the checks further
        // down rather than as fluid.
        if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
            return canUseFluidSupport(entity, fluidState);
        }
        BlockPos belowPos = pos.below();
        BlockState belowState = level.getBlockState(belowPos);
        FluidState belowFluid = belowState.getFluidState();
        if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
            return canUseFluidSupport(entity, belowFluid);
        }
        return belowState.isFaceSturdy(level, belowPos, Direction.UP)
                || PathSurfaceSupport.hasFootprintSupport(level, pos, 1)
                || hasFootprintGroundSupport(level, entity, pos, 1);
    }

    private static boolean hasFootprintClimbableSupport(ServerLevel level, BlockPos pos, int width) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                if (VerticalTraversalHelper.isPathfindingClimbable(level.getBlockState(mutable))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cells are scanned row by row, and the first cell with unwaterlogged fluid in it or below it
     * decides the result. A later cell with dry ground cannot override a rejected fluid cell.
     */
    private static boolean hasFootprintFluidSupport(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width) {
        if (entity == null) {
            return false;
        }
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < width; dx++) {
            int x = pos.getX() + dx;
            for (int dz = 0; dz < width; dz++) {
                int z = pos.getZ() + dz;
                mutable.set(x, pos.getY(), z);
                BlockState state = level.getBlockState(mutable);
                FluidState fluidState = state.getFluidState();
                if (!fluidState.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(state)) {
                    return canUseFluidSupport(entity, fluidState);
                }
                BlockPos below = mutable.below();
                BlockState belowState = level.getBlockState(below);
                FluidState belowFluid = belowState.getFluidState();
                if (!belowFluid.isEmpty() && !WaterloggedPathingHelper.isWaterlogged(belowState)) {
                    return canUseFluidSupport(entity, belowFluid);
                }
            }
        }
        return false;
    }

    /**
     * Water can be used in three ways: the entity can stand on the fluid, its navigation can
     * float, or its clearance target is already in water. Any non-water fluid the entity cannot
     * stand on is refused.
     */
    private static boolean canUseFluidSupport(BaseCombatEntity entity, FluidState fluidState) {
        if (entity == null || fluidState.isEmpty()) {
            return false;
        }
        if (entity.canStandOnFluid(fluidState)) {
            return true;
        }
        if (fluidState.is(FluidTags.WATER)
                && entity.getNavigation() != null
                && entity.getNavigation().canFloat()) {
            return true;
        }
        if (!fluidState.is(FluidTags.WATER)) {
            return false;
        }
        Entity sizeTarget = resolveClearanceTarget(entity);
        return sizeTarget != null && sizeTarget.isInWater();
    }

    /**
     * Places a box of the clearance target's real size at the footprint centre, moves it 0.05 down
     * and reports support if that box collides with anything. For pos (10,64,10), width 2 and a
     * 0.6-by-1.8 body, the tested box spans x and z 10.7 to 11.3 and y 63.95 to 65.75.
     */
    private static boolean hasFootprintGroundSupport(ServerLevel level, BaseCombatEntity entity, BlockPos pos, int width) {
        Entity sizeTarget = resolveClearanceTarget(entity);
        Entity collisionEntity = sizeTarget == null ? entity : sizeTarget;
        if (collisionEntity == null) {
            return false;
        }
        // Dimensions are floored at 0.1, so a zero-sized entity still produces a box that can
        // collide.
        double bbWidth = Math.max(0.1, collisionEntity.getBbWidth());
        double bbHeight = Math.max(0.1, collisionEntity.getBbHeight());
        double centerX = pos.getX() + width * 0.5;
        double centerZ = pos.getZ() + width * 0.5;
        AABB aabb = new AABB(
                centerX - bbWidth * 0.5,
                pos.getY(),
                centerZ - bbWidth * 0.5,
                centerX + bbWidth * 0.5,
                pos.getY() + bbHeight,
                centerZ + bbWidth * 0.5);
        AABB below = aabb.move(0.0, -0.05, 0.0);
        return !level.noCollision(collisionEntity, below);
    }

    /**
     * Searches strictly above the clamped start and returns Integer.MIN_VALUE as the not-found
     * value. For start 64, maxRaise 6 and a high build limit, it tests y 65 to 70; a negative
     * maxRaise tests nothing.
     */
    private static int findFirstClearYAtOrAbove(ServerLevel level, BlockPos origin, int clearanceWidth, int clearanceHeight, int maxRaise) {
        if (level == null || origin == null) {
            return Integer.MIN_VALUE;
        }
        int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
        int worldMaxBase = level.getMaxBuildHeight() - Math.max(1, clearanceHeight);
        int limit = Math.min(worldMaxBase, startY + Math.max(0, maxRaise));
        for (int y = startY + 1; y <= limit; y++) {
            if (hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Scans down from the clamped start as far as the world's bottom, taking the first base with
     * headroom, gate clearance and support. It returns null when no such base exists.
     */
    private static BlockPos findSupportedTargetAtOrBelow(ServerLevel level, BaseCombatEntity entity, BlockPos origin, int clearanceWidth, int clearanceHeight) {
        if (level == null || entity == null || origin == null) {
            return null;
        }
        int startY = clampTargetBaseY(level, origin.getY(), clearanceHeight);
        int worldMin = level.getMinBuildHeight();
        for (int y = startY; y >= worldMin; y--) {
            if (!hasClearance(level, origin.getX(), y, origin.getZ(), clearanceWidth, clearanceHeight)) {
                continue;
            }
            BlockPos candidate = new BlockPos(origin.getX(), y, origin.getZ());
            if (hasGateClearance(level, entity, candidate, clearanceWidth, clearanceHeight)
                    && isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Within one column it lifts the origin to free air when lifting is allowed, accepts that
     * point if it is supported and gate-clear, and otherwise drops down to the nearest supported
     * base at or below it.
     */
    private static BlockPos resolveAdjustedTargetForColumn(ServerLevel level, BaseCombatEntity entity, BlockPos origin, int clearanceWidth, int clearanceHeight, boolean allowLift, int maxRaise) {
        if (level == null || entity == null || origin == null) {
            return null;
        }
        BlockPos candidate = origin;
        if (!hasClearance(level, candidate, clearanceWidth, clearanceHeight)) {
            if (!allowLift) {
                return null;
            }
            int liftedY = findFirstClearYAtOrAbove(level, candidate, clearanceWidth, clearanceHeight, maxRaise);
            if (liftedY == Integer.MIN_VALUE) {
                return null;
            }
            candidate = candidate.atY(liftedY);
        }
        if (hasGateClearance(level, entity, candidate, clearanceWidth, clearanceHeight)
                && isPathTargetSupported(level, entity, candidate, clearanceWidth, clearanceHeight)) {
            return candidate;
        }
        return findSupportedTargetAtOrBelow(level, entity, candidate, clearanceWidth, clearanceHeight);
    }

    /**
     * Clamps the padding to the range 4 to 12, then widens it to the clearance width. Padding 8
     * with width 3 gives 8, padding 20 gives 12, and width 14 gives 14.
     */
    private static int resolveTargetAdjustHorizontalRadius(int searchPadding, int clearanceWidth) {
        int radius = Math.max(4, searchPadding);
        radius = Math.min(12, radius);
        return Math.max(radius, clearanceWidth);
    }

    /**
     * At least clearance height plus 4, at most 16. With height 2 and padding 8, the result is
     * max(6, 8) = 8.
     */
    private static int resolveTargetAdjustUpwardLimit(int searchPadding, int clearanceHeight) {
        int desired = Math.max(4, clearanceHeight + 4);
        return Math.min(16, Math.max(desired, searchPadding));
    }

    /**
     * Doubles the base step budget, with a floor of 12, before passing it on to the shared
     * per-tick step resolver.
     */
    private static int resolveTargetAdjustStepsPerTick(int baseSteps, BaseCombatEntity entity, int clearanceWidth, int clearanceHeight) {
        int adjustedBase = Math.max(12, baseSteps * 2);
        return resolveStepsPerTick(adjustedBase, entity, clearanceWidth, clearanceHeight);
    }

    /**
     * Ship navigation resolves its own targets, and targets outside long-distance pathing are
     * returned unchanged. Any runtime or linkage error during the adjustment is logged and the
     * original target is returned, so callers always get a position back.
     */
    public static BlockPos resolveAdjustedCommandTarget(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (entity != null && entity.getNavigation() instanceof SurfaceShipNavigation navigation) {
            return navigation.resolveCommandTarget(targetPos);
        }
        if (!SableEntityRotationCompat.shouldUseLongDistancePathing(entity, targetPos)) {
            return targetPos;
        }
        try {
            return resolveAdjustedCommandTargetUnsafe(level, entity, targetPos);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.warn("GroupPath | failed to adjust command target entity={} target={}",
                    entity == null ? null : entity.getUUID(),
                    targetPos,
                    e);
            return targetPos;
        }
    }

    /**
     * Null arguments return the target unchanged. The exact target and the block above it are
     * tried first, each clamped to the world's height range, before the more costly neighbourhood
     * search runs.
     */
    private static BlockPos resolveAdjustedCommandTargetUnsafe(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos) {
        if (level == null || entity == null || targetPos == null) {
            return targetPos;
        }
        int clearanceWidth = resolveClearanceWidth(entity);
        int clearanceHeight = resolveClearanceHeight(entity);
        int targetY = clampTargetBaseY(level, targetPos.getY(), clearanceHeight);
        BlockPos clampedTarget = new BlockPos(targetPos.getX(), targetY, targetPos.getZ());
        if (isPathTargetValid(level, entity, clampedTarget, clearanceWidth, clearanceHeight)) {
            return clampedTarget;
        }

        BlockPos standingAboveTarget = new BlockPos(targetPos.getX(), clampTargetBaseY(level, targetPos.getY() + 1, clearanceHeight), targetPos.getZ());
        if (isPathTargetValid(level, entity, standingAboveTarget, clearanceWidth, clearanceHeight)) {
            return standingAboveTarget;
        }

        // Configured padding below 8 is raised to 8, which also means the upward limit below is
        // never less than 8.
        int searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
        TargetAdjustmentSearch targetAdjustment = new TargetAdjustmentSearch(
                level,
                entity,
                targetPos,
                clearanceWidth,
                clearanceHeight,
                resolveTargetAdjustHorizontalRadius(searchPadding, clearanceWidth),
                resolveTargetAdjustUpwardLimit(searchPadding, clearanceHeight));
        // Run the whole search synchronously until it reports completion.
        while (!targetAdjustment.advance(Integer.MAX_VALUE)) {
        }
        // If the search finds nothing, the original unclamped target is returned rather than the
        // clamped one.
        BlockPos resolvedTarget = targetAdjustment.getResolvedTarget();
        return resolvedTarget == null ? targetPos : resolvedTarget;
    }

    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex) {
        return buildNavigationPath(nodes, startIndex, true);
    }

    /**
     * Nodes before startIndex are skipped, and the last list entry is always the path's target
     * even when reachesTarget is false. For five positions and startIndex 2, the path holds three
     * nodes. An empty or null list, or a startIndex past the end, gives null.
     */
    public static Path buildNavigationPath(List<BlockPos> nodes, int startIndex, boolean reachesTarget) {
        if (nodes == null || nodes.isEmpty() || startIndex >= nodes.size()) {
            return null;
        }
        int count = nodes.size() - startIndex;
        List<Node> pathNodes = new ArrayList<>(count);
        for (int i = startIndex; i < nodes.size(); i++) {
            BlockPos pos = nodes.get(i);
            Node node = new Node(pos.getX(), pos.getY(), pos.getZ());
            node.type = GROUP_PATH_NODE_TYPE;
            pathNodes.add(node);
        }
        return new GroupPath(pathNodes, nodes.get(nodes.size() - 1), reachesTarget);
    }

    // The entity whose position and size stand in for this one during pathing, or the entity itself.
    private static Entity resolveClearanceTarget(BaseCombatEntity entity) {
        if (entity == null) {
            return null;
        }
        Entity target = entity.getPathingPositionTarget();
        return target == null ? entity : target;
    }

    private static Vec3 getEntityPathingPosition(BaseCombatEntity entity) {
        return SableEntityRotationCompat.getLongDistancePathingPosition(resolveClearanceTarget(entity));
    }

}
