/*
 * Measures where an entity can stand on a block by probing the top of its collision shape at
 * points in the block's local horizontal plane, with NaN meaning nothing supports that point.
 * findSupportingTop is the core probe, and the centre, partial and four-point sampled checks build
 * on it. The footprint and floor queries go through SharedPathTerrainCache when the level is a
 * ServerLevel and compute directly otherwise. A top strictly between 0 and 1 counts as a floor
 * inside the block itself; otherwise the floor is taken from the block below.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PathSurfaceSupport {

    /**
     * Local sample coordinates: the block centre, and points a quarter block in from each edge, at
     * 0.25 and 0.75.
     */
    private static final double CENTER = 0.5;
    private static final double SAMPLE_RADIUS = 0.25;
    /**
     * Tolerance for heights and edges, so a box face lying exactly on a sample point does not
     * count as covering it.
     */
    private static final double EPSILON = 0.0001;

    private PathSurfaceSupport() {
    }

    public static boolean hasCenterSupport(BlockGetter level, BlockPos supportPos) {
        return !Double.isNaN(findSupportingTop(level, supportPos, CENTER, CENTER));
    }

    /**
     * Partial means the top lies inside the block, e.g. a bottom slab with top 0.5; a full top of
     * 1.0 or a zero-height top is excluded.
     */
    public static boolean hasPartialCenterSupport(BlockGetter level, BlockPos supportPos) {
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        return !Double.isNaN(top) && top > EPSILON && top < 1.0 - EPSILON;
    }

    public static double getCenterSupportFloorLevel(BlockGetter level, BlockPos supportPos) {
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        return Double.isNaN(top) ? Double.NaN : supportPos.getY() + top;
    }

    public static double getNearestSupportFloorLevel(BlockGetter level, BlockPos pos, double entityY) {
        if (level == null || pos == null) {
            return Double.NaN;
        }

        double currentFloor = getCenterSupportFloorLevel(level, pos);
        double belowFloor = getCenterSupportFloorLevel(level, pos.below());
        if (Double.isNaN(currentFloor)) {
            return belowFloor;
        }
        if (Double.isNaN(belowFloor)) {
            return currentFloor;
        }
        // Chooses the floor nearer to entityY, and ties go to the current block. Example: a slab
        // at y 64 gives 64.5 and a full block at y 63 gives 64.0; with entityY 64.4 the distances
        // are 0.1 and 0.4, so 64.5 is returned.
        return Math.abs(entityY - currentFloor) <= Math.abs(entityY - belowFloor) ? currentFloor : belowFloor;
    }

    /**
     * The cache key uses the width clamped to at least 1, matching the clamp in the computation.
     */
    public static boolean hasFootprintSupport(BlockGetter level, BlockPos nodePos, int width) {
        if (level instanceof ServerLevel server && nodePos != null) {
            return SharedPathTerrainCache.support(
                server,
                nodePos,
                Math.max(1, width),
                () -> computeFootprintSupport(level, nodePos, width)
            );
        }
        return computeFootprintSupport(level, nodePos, width);
    }

    private static boolean computeFootprintSupport(BlockGetter level, BlockPos nodePos, int width) {
        if (level == null || nodePos == null) {
            return false;
        }

        int footprintWidth = Math.max(1, width);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The footprint spreads in +x and +z from nodePos; width 2 checks four cells, and width 0
        // or less checks one.
        for (int dx = 0; dx < footprintWidth; dx++) {
            for (int dz = 0; dz < footprintWidth; dz++) {
                // Each cell needs partial support in its own block or sampled support in the block below.
                mutable.set(nodePos.getX() + dx, nodePos.getY(), nodePos.getZ() + dz);
                if (hasPartialSampledSupport(level, mutable)) {
                    continue;
                }
                if (hasSampledSupport(level, mutable.below())) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    public static double getSupportedFloorLevel(BlockGetter level, BlockPos nodePos) {
        if (level instanceof ServerLevel server && nodePos != null) {
            return SharedPathTerrainCache.floor(server, nodePos, () -> computeSupportedFloorLevel(level, nodePos));
        }
        return computeSupportedFloorLevel(level, nodePos);
    }

    private static double computeSupportedFloorLevel(BlockGetter level, BlockPos nodePos) {
        if (level == null || nodePos == null) {
            return Double.NaN;
        }
        double currentTop = findSupportingTop(level, nodePos, CENTER, CENTER);
        // A full-height block in the node position is not taken as its floor. Example: node at y
        // 64 holding a bottom slab gives 64.5; holding air over a full block at 63 gives 63 + 1.0
        // = 64.0.
        if (!Double.isNaN(currentTop) && currentTop > EPSILON && currentTop < 1.0 - EPSILON) {
            return nodePos.getY() + currentTop;
        }
        BlockPos supportPos = nodePos.below();
        double top = findSupportingTop(level, supportPos, CENTER, CENTER);
        return Double.isNaN(top) ? Double.NaN : supportPos.getY() + top;
    }

    public static boolean sameSurface(BlockPos first, BlockPos second, ToDoubleFunction<BlockPos> floor) {
        // Only positions in one column at most one block apart can share a surface; the long cast
        // keeps the subtraction from overflowing.
        if (first.getX() != second.getX() || first.getZ() != second.getZ() || Math.abs((long) first.getY() - second.getY()) > 1) {
            return false;
        }
        double a = floor.applyAsDouble(first);
        double b = floor.applyAsDouble(second);
        // Example: a slab at y 64 read from node 64 gives 64.5, and read from node 65 via the
        // block below also gives 64.5, so both nodes are the same surface.
        return Double.isFinite(a) && Double.isFinite(b) && Math.abs(a - b) <= EPSILON;
    }

    public static boolean sameSurface(BlockGetter level, BlockPos first, BlockPos second, int width, int depth) {
        if (first.getX() != second.getX() || first.getZ() != second.getZ() || Math.abs((long) first.getY() - second.getY()) > 1) {
            return false;
        }
        // Each column of the width by depth area, offset in +x and +z, must match; a zero width or
        // depth returns true.
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            if (!sameSurface(first.offset(x, 0, z), second.offset(x, 0, z),
                pos -> getSupportedFloorLevel(level, pos)
            )) return false;
        }
        return true;
    }

    /**
     * Partial support is needed at the centre and all four quarter points, so the whole sampled
     * top must sit inside the block.
     */
    private static boolean hasPartialSampledSupport(BlockGetter level, BlockPos supportPos) {
        return hasPartialCenterSupport(level, supportPos)
            && isPartialSupport(level, supportPos, SAMPLE_RADIUS, SAMPLE_RADIUS)
            && isPartialSupport(level, supportPos, SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS)
            && isPartialSupport(level, supportPos, 1.0 - SAMPLE_RADIUS, SAMPLE_RADIUS)
            && isPartialSupport(level, supportPos, 1.0 - SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS);
    }

    /**
     * All five points need some top in this block, so a shape covering only half of the block
     * fails.
     */
    private static boolean hasSampledSupport(BlockGetter level, BlockPos supportPos) {
        return hasCenterSupport(level, supportPos)
            && !Double.isNaN(findSupportingTop(level, supportPos, SAMPLE_RADIUS, SAMPLE_RADIUS))
            && !Double.isNaN(findSupportingTop(level, supportPos, SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS))
            && !Double.isNaN(findSupportingTop(level, supportPos, 1.0 - SAMPLE_RADIUS, SAMPLE_RADIUS))
            && !Double.isNaN(findSupportingTop(level, supportPos, 1.0 - SAMPLE_RADIUS, 1.0 - SAMPLE_RADIUS));
    }

    private static boolean isPartialSupport(BlockGetter level, BlockPos supportPos, double localX, double localZ) {
        double top = findSupportingTop(level, supportPos, localX, localZ);
        return !Double.isNaN(top) && top > EPSILON && top < 1.0 - EPSILON;
    }

    private static double findSupportingTop(BlockGetter level, BlockPos supportPos, double localX, double localZ) {
        if (level == null || supportPos == null) {
            return Double.NaN;
        }

        var state = level.getBlockState(supportPos);
        VoxelShape shape = state.getCollisionShape(level, supportPos);
        if (shape.isEmpty()) {
            return Double.NaN;
        }

        // Copycat blocks are detected by registry key and handled before the generic stair and
        // shape rules.
        if (isCopycatSlab(state)) {
            return findCopycatSlabSupportingTop(state, shape, localX, localZ);
        }

        if (isCopycatStepLikeSupport(state)) {
            double sampledTop = findSampledSupportingTop(shape, localX, localZ);
            // When no box covers the sample point, a slope still reports its highest point rather
            // than no support.
            return Double.isNaN(sampledTop) ? shape.max(Direction.Axis.Y) : sampledTop;
        }

        if (state.getBlock() instanceof StairBlock) {
            // Stairs always report their full shape height, so every sample on a stair reads its
            // highest step.
            return shape.max(Direction.Axis.Y);
        }

        return findSampledSupportingTop(shape, localX, localZ);
    }

    private static double findCopycatSlabSupportingTop(BlockState state, VoxelShape shape, double localX, double localZ) {
        // A copycat slab supports only when its AXIS is Y; without that property or with another
        // axis it returns NaN, treated as unsupported.
        if (!state.hasProperty(BlockStateProperties.AXIS) || state.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return Double.NaN;
        }

        double sampledTop = findSampledSupportingTop(shape, localX, localZ);
        return Double.isNaN(sampledTop) ? shape.max(Direction.Axis.Y) : sampledTop;
    }

    private static boolean isCopycatSlab(net.minecraft.world.level.block.state.BlockState state) {
        return isCopycatBlock(state, "copycat_slab");
    }

    private static boolean isCopycatStepLikeSupport(net.minecraft.world.level.block.state.BlockState state) {
        return isCopycatBlock(state, "copycat_slope") || isCopycatBlock(state, "copycat_slope_layer");
    }

    private static boolean isCopycatBlock(net.minecraft.world.level.block.state.BlockState state, String path) {
        if (state == null || path == null) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Matching needs the "copycats" namespace and an exact path, so a block with that path in
        // another namespace does not match.
        return key != null && "copycats".equals(key.getNamespace()) && path.equals(key.getPath());
    }

    /**
     * Returns the highest top among boxes whose horizontal extent strictly contains the point, or
     * NaN when none does.
     */
    private static double findSampledSupportingTop(VoxelShape shape, double localX, double localZ) {
        double bestTop = Double.NaN;
        for (AABB box : shape.toAabbs()) {
            // Boxes that do not rise above the block's base are skipped, since they offer no
            // standing height.
            if (box.maxY <= EPSILON) {
                continue;
            }
            // The sample point must lie strictly inside the box's horizontal extent.
            if (localX <= box.minX + EPSILON || localX >= box.maxX - EPSILON
                || localZ <= box.minZ + EPSILON || localZ >= box.maxZ - EPSILON) {
                continue;
            }
            if (Double.isNaN(bestTop) || box.maxY > bestTop) {
                bestTop = box.maxY;
            }
        }
        return bestTop;
    }
}
