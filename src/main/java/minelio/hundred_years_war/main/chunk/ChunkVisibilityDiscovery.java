/*
 * Tracks which chunk rectangles inside a growing explored area are still unknown, stored as
 * inclusive obstacle rectangles beside the bounds. A discovery starts as one hole covering its
 * bounds. expandTo adds the newly covered strips as holes, and resolveGrids cuts scanned grid
 * cells out of the holes. pendingGridKeys turns the holes into grid-cell keys to scan next. Every
 * operation returns a new immutable value, so callers must keep the returned instance.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;

/** Explored bounds plus the unexplored rectangles that still lie inside them. */
public record ChunkVisibilityDiscovery(ChunkVisibilityBounds bounds, List<ChunkVisibilityObstacle> unknown) {
    public static final ChunkVisibilityDiscovery UNBOUNDED = new ChunkVisibilityDiscovery(ChunkVisibilityBounds.UNBOUNDED, List.of());

    public ChunkVisibilityDiscovery {
        // Copying keeps the record immutable whatever list the caller passes in.
        unknown = List.copyOf(unknown);
    }
    public static ChunkVisibilityDiscovery unexplored(ChunkVisibilityBounds bounds) {
        // East and south are exclusive, so the single hole ends one chunk before them.
        return new ChunkVisibilityDiscovery(bounds, List.of(new ChunkVisibilityObstacle(
                bounds.westInclusive(), bounds.eastExclusive() - 1,
                bounds.northInclusive(), bounds.southExclusive() - 1)));
    }
    public ChunkVisibilityDiscovery expandTo(ChunkVisibilityBounds target) {
        if (bounds.equals(target)) return this;
        if (!target.isVisibleSupersetOf(bounds)) throw new IllegalArgumentException("Discovery cannot shrink");
        // Old holes stay, and the four strips below cover the target minus the old bounds.
        // Example: bounds x 0..4, z 0..4 grown to x -2..6, z -1..5 gives west x -2..-1 and east x
        // 5..6, both over z -1..5, then north z -1 and south z 5, both over x 0..4.
        List<ChunkVisibilityObstacle> holes = new ArrayList<>(unknown);
        add(holes, target.westInclusive(), bounds.westInclusive() - 1, target.northInclusive(), target.southExclusive() - 1);
        add(holes, bounds.eastExclusive(), target.eastExclusive() - 1, target.northInclusive(), target.southExclusive() - 1);
        add(holes, bounds.westInclusive(), bounds.eastExclusive() - 1, target.northInclusive(), bounds.northInclusive() - 1);
        add(holes, bounds.westInclusive(), bounds.eastExclusive() - 1, bounds.southExclusive(), target.southExclusive() - 1);
        return new ChunkVisibilityDiscovery(target, holes);
    }
    public List<Long> pendingGridKeys(int size, int limit) {
        List<Long> result = new ArrayList<>();
        for (ChunkVisibilityObstacle hole : unknown) {
            // Cells are chunk coordinates floor-divided by size, so negatives round down: x -3..5
            // with size 4 spans cells -1..1. A cell touched by several holes is listed once per
            // hole, and output stops at limit.
            for (int x = Math.floorDiv(hole.minChunkX(), size); x <= Math.floorDiv(hole.maxChunkX(), size); x++) {
                for (int z = Math.floorDiv(hole.minChunkZ(), size); z <= Math.floorDiv(hole.maxChunkZ(), size); z++) {
                    if (result.size() >= limit) return result;
                    result.add(ChunkPos.asLong(x, z));
                }
            }
        }
        return result;
    }
    public ChunkVisibilityDiscovery resolveGrids(int size, Collection<Long> inspected, LongPredicate scanned) {
        List<ChunkVisibilityObstacle> holes = new ArrayList<>(unknown);
        boolean changed = false;
        for (long key : inspected) {
            // Only keys the predicate reports as scanned clear chunks; other inspected keys leave
            // the holes as they are.
            if (!scanned.test(key)) continue;
            int minX = ChunkPos.getX(key) * size, maxX = minX + size - 1;
            int minZ = ChunkPos.getZ(key) * size, maxZ = minZ + size - 1;
            List<ChunkVisibilityObstacle> next = new ArrayList<>();
            for (ChunkVisibilityObstacle hole : holes) {
                if (hole.maxChunkX() < minX || hole.minChunkX() > maxX || hole.maxChunkZ() < minZ || hole.minChunkZ() > maxZ) {
                    next.add(hole);
                    continue;
                }
                changed = true;
                // A touched hole splits into up to four pieces around the cell: full-height west
                // and east strips, plus north and south strips clipped to the cell's columns.
                // Example: hole 0..9 by 0..9 minus cell (1,1) of size 4 (x and z 4..7) leaves x
                // 0..3, x 8..9, and x 4..7 with z 0..3 and z 8..9.
                add(next, hole.minChunkX(), minX - 1, hole.minChunkZ(), hole.maxChunkZ());
                add(next, maxX + 1, hole.maxChunkX(), hole.minChunkZ(), hole.maxChunkZ());
                add(next, Math.max(minX, hole.minChunkX()), Math.min(maxX, hole.maxChunkX()), hole.minChunkZ(), minZ - 1);
                add(next, Math.max(minX, hole.minChunkX()), Math.min(maxX, hole.maxChunkX()), maxZ + 1, hole.maxChunkZ());
            }
            holes = next;
        }
        // When no scanned cell overlapped a hole, the very same instance comes back.
        if (!changed) return this;
        // Sorting by west then north edge gives the same hole order whatever order the keys were
        // resolved in.
        holes.sort(Comparator.comparingInt(ChunkVisibilityObstacle::minChunkX).thenComparingInt(ChunkVisibilityObstacle::minChunkZ));
        return new ChunkVisibilityDiscovery(bounds, holes);
    }
    private static void add(List<ChunkVisibilityObstacle> holes, int minX, int maxX, int minZ, int maxZ) {
        // Empty or inverted ranges are discarded, which is how zero-width strips vanish.
        if (minX <= maxX && minZ <= maxZ) holes.add(new ChunkVisibilityObstacle(minX, maxX, minZ, maxZ));
    }
}
