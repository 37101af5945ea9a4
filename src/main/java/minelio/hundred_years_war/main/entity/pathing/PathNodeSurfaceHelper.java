/*
 * Finds the standing height of path nodes, with open water counted as a surface. waterFloorLevel
 * gives a height for a water block or for the air above one, and NaN otherwise. The floor lookups
 * prefer that height, then PathSurfaceSupport's supported floor, then the vanilla walk evaluator.
 * Wide footprints are sampled cell by cell from the node corner towards +X/+Z.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

public final class PathNodeSurfaceHelper {
    private PathNodeSurfaceHelper() {
    }

    /**
     * True only if every cell of the width-by-width footprint (at least 1x1) is on the same
     * surface under the water-aware floor function; the first failing cell returns false.
     */
    public static boolean sameSurface(BlockGetter level, BlockPos first, BlockPos second, int width) {
        for (int x = 0; x < Math.max(1, width); x++) {
            for (int z = 0; z < Math.max(1, width); z++) {
                BlockPos from = first.offset(x, 0, z);
                if (!PathSurfaceSupport.sameSurface(from, second.offset(x, 0, z), pos -> {
                    double waterFloor = waterFloorLevel(level, pos);
                    return Double.isFinite(waterFloor) ? waterFloor
                            : PathSurfaceSupport.getSupportedFloorLevel(level, pos);
                })) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Waterlogged blocks don't count. Water at y=62 gives 62.5, and air at y=63 above it also
     * gives 62.5, so both cells report the same surface.
     */
    public static double waterFloorLevel(BlockGetter level, BlockPos pos) {
        if (level == null || pos == null) {
            return Double.NaN;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getFluidState().is(FluidTags.WATER)
                && !WaterloggedPathingHelper.isWaterlogged(state)) {
            return pos.getY() + 0.5;
        }
        BlockState below = level.getBlockState(pos.below());
        if (state.isAir()
                && below.getFluidState().is(FluidTags.WATER)
                && !WaterloggedPathingHelper.isWaterlogged(below)) {
            return pos.getY() - 0.5;
        }
        return Double.NaN;
    }

    /**
     * Starts from the corner node's own floor and raises it to the highest finite floor in the
     * footprint. A width of zero or less skips sampling.
     */
    public static double getFloorLevel(BlockGetter level, BlockPos nodePos, int width) {
        double floor = getFloorLevel(level, nodePos);
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                BlockPos sample = nodePos.offset(x, 0, z);
                double waterFloor = waterFloorLevel(level, sample);
                double support = Double.isFinite(waterFloor) ? waterFloor
                        : PathSurfaceSupport.getSupportedFloorLevel(level, sample);
                if (Double.isFinite(support)) {
                    floor = Math.max(floor, support);
                }
            }
        }
        return floor;
    }

    static double getFloorLevel(BlockGetter level, BlockPos nodePos) {
        // Without a level the node's Y is used; a null node gives 0.
        if (level == null || nodePos == null) {
            return nodePos == null ? 0.0 : nodePos.getY();
        }
        double waterFloor = waterFloorLevel(level, nodePos);
        if (Double.isFinite(waterFloor)) {
            return waterFloor;
        }
        // Prefer the supported floor; the vanilla evaluator is only a fallback.
        double supportedFloor = PathSurfaceSupport.getSupportedFloorLevel(level, nodePos);
        if (!Double.isNaN(supportedFloor)) {
            return supportedFloor;
        }
        try {
            return WalkNodeEvaluator.getFloorLevel(level, nodePos);
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to the node coordinate if the evaluator fails.
            return nodePos.getY();
        }
    }

}
