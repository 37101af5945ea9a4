/*
 * Blends the ground around a placed building into the surrounding terrain. The footprint columns
 * (packed BlockPos longs with Y 0) mark where the building stands; every column within the
 * template's terrain_transition_radius of them gets a target height that moves linearly from the
 * building's ground level (just below its foundation) at the footprint edge to the natural surface
 * at the edge of the radius. Higher ground is cut down to the target and lower ground is filled up
 * to it, with the column's own top block on top and the block beneath it as filler. Columns under
 * water are left alone. Every block changed is reported with its previous state before the change
 * sticks, so the building can restore the terrain when it is demolished.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Terrain transition around a building footprint. */
public final class TerrainFootprintSmoother {
    /** Notify clients, skip neighbour shape updates. */
    private static final int FLAGS = 18;

    private TerrainFootprintSmoother() {
    }

    /** The world (or a snapshot of it) the smoother edits. */
    public interface MutableTerrainView {
        int getMinBuildHeight();

        int getMaxBuildHeight();

        BlockState getBlockState(BlockPos pos);

        /** Positions outside what the view can see are left untouched. */
        default boolean isPositionAvailable(BlockPos pos) {
            return true;
        }

        /** True when the block was changed. */
        boolean setBlockState(BlockPos pos, BlockState state, int flags);
    }

    /**
     * @param protectedColumns columns (packed like the footprint) that must not be changed, or null
     * @param covered          receives each changed position with its state before the change
     */
    public static void apply(HywStructureTemplate template, BlockPos position, int rotation, float currentPlayerYaw,
                             TemplatePlacementRules rules, LongSet footprintColumns, MutableTerrainView view,
                             LongSet protectedColumns, BiConsumer<BlockPos, BlockState> covered) {
        int radius = rules == null ? 0 : rules.getTerrainTransitionRadius();
        if (template == null || position == null || view == null || radius <= 0
                || footprintColumns == null || footprintColumns.isEmpty()) {
            return;
        }
        int groundY = BuildingActionService.resolveFoundationY(template, position) - 1;
        Long2IntOpenHashMap distances = ringDistances(footprintColumns, radius);
        for (Long2IntOpenHashMap.Entry entry : distances.long2IntEntrySet()) {
            long column = entry.getLongKey();
            if (protectedColumns != null && protectedColumns.contains(column)) continue;
            smoothColumn(view, BlockPos.getX(column), BlockPos.getZ(column), groundY,
                    entry.getIntValue(), radius, covered);
        }
    }

    /** Chessboard distance of every column within radius of the footprint, footprint excluded. */
    private static Long2IntOpenHashMap ringDistances(LongSet footprint, int radius) {
        Long2IntOpenHashMap distances = new Long2IntOpenHashMap();
        distances.defaultReturnValue(-1);
        LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        Long2IntOpenHashMap seen = new Long2IntOpenHashMap();
        seen.defaultReturnValue(-1);
        for (long column : footprint) {
            long key = BlockPos.asLong(BlockPos.getX(column), 0, BlockPos.getZ(column));
            seen.put(key, 0);
            queue.enqueue(key);
        }
        while (!queue.isEmpty()) {
            long key = queue.dequeueLong();
            int distance = seen.get(key);
            if (distance >= radius) continue;
            int x = BlockPos.getX(key);
            int z = BlockPos.getZ(key);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    long next = BlockPos.asLong(x + dx, 0, z + dz);
                    if (seen.get(next) >= 0) continue;
                    seen.put(next, distance + 1);
                    distances.put(next, distance + 1);
                    queue.enqueue(next);
                }
            }
        }
        return distances;
    }

    private static void smoothColumn(MutableTerrainView view, int x, int z, int groundY, int distance, int radius,
                                     BiConsumer<BlockPos, BlockState> covered) {
        int minY = view.getMinBuildHeight();
        int maxY = view.getMaxBuildHeight() - 1;
        int top = Math.min(maxY, groundY + radius + 16);
        int bottom = Math.max(minY, groundY - radius - 16);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, top, z);
        int surfaceY = Integer.MIN_VALUE;
        for (int y = top; y >= bottom; y--) {
            cursor.setY(y);
            if (!view.isPositionAvailable(cursor)) return;
            BlockState state = view.getBlockState(cursor);
            if (!state.getFluidState().isEmpty()) return;
            if (state.blocksMotion()) {
                surfaceY = y;
                break;
            }
        }
        if (surfaceY == Integer.MIN_VALUE) return;
        double t = distance / (radius + 1.0D);
        int targetY = (int) Math.round(groundY + (surfaceY - groundY) * t);
        targetY = Math.max(bottom, Math.min(top, targetY));
        if (targetY == surfaceY) return;
        BlockState surface = view.getBlockState(new BlockPos(x, surfaceY, z));
        BlockState below = view.getBlockState(new BlockPos(x, surfaceY - 1, z));
        BlockState filler = below.blocksMotion() ? below : surface;
        if (surfaceY > targetY) {
            // Cut: clear everything above the target, plants on the old surface included.
            for (int y = surfaceY + 1; y >= targetY + 1; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState current = view.getBlockState(pos);
                if (y == surfaceY + 1 && (current.blocksMotion() || !current.getFluidState().isEmpty())) continue;
                change(view, pos, Blocks.AIR.defaultBlockState(), covered);
            }
            change(view, new BlockPos(x, targetY, z), surface, covered);
        } else {
            // Fill: the old surface becomes filler and the new top takes the surface block.
            change(view, new BlockPos(x, surfaceY + 1, z), Blocks.AIR.defaultBlockState(), covered);
            for (int y = surfaceY; y < targetY; y++) {
                change(view, new BlockPos(x, y, z), filler, covered);
            }
            change(view, new BlockPos(x, targetY, z), surface, covered);
        }
    }

    private static void change(MutableTerrainView view, BlockPos pos, BlockState state,
                               BiConsumer<BlockPos, BlockState> covered) {
        if (!view.isPositionAvailable(pos)) return;
        BlockState original = view.getBlockState(pos);
        if (original.equals(state)) return;
        if (view.setBlockState(pos, state, FLAGS) && covered != null) {
            covered.accept(pos, original);
        }
    }
}
