/*
 * A hidden rectangle of chunk columns, with all four edges inclusive in chunk coordinates. Built
 * from a region's chunks (fromChunks takes their bounding rectangle) or from explicit edges, and
 * tested against a visible rectangle whose edges may be open.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.Collection;

import net.minecraft.world.level.ChunkPos;

/** Inclusive chunk rectangle that the visible area must keep clear of. */
public record ChunkVisibilityObstacle(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {

    /**
     * Bounding rectangle of the chunk keys (ChunkPos longs); null when there are none.
     */
    public static ChunkVisibilityObstacle fromChunks(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Long key : chunkKeys) {
            if (key == null) {
                continue;
            }
            int x = ChunkPos.getX(key);
            int z = ChunkPos.getZ(key);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        return minX <= maxX ? new ChunkVisibilityObstacle(minX, maxX, minZ, maxZ) : null;
    }

    /**
     * True when this rectangle shares a chunk with the square of the given radius around the
     * center chunk; radius 0 asks whether the center chunk itself is covered.
     */
    public boolean intersectsWindow(ChunkPos center, int radius) {
        return minChunkX <= center.x + radius && maxChunkX >= center.x - radius
                && minChunkZ <= center.z + radius && maxChunkZ >= center.z - radius;
    }

    /**
     * True when this rectangle shares a chunk with the visible range [west, east) by [north,
     * south); a null edge is open on that side.
     */
    public boolean intersectsVisibleRange(Integer westInclusive, Integer eastExclusive,
                                          Integer northInclusive, Integer southExclusive) {
        return (westInclusive == null || maxChunkX >= westInclusive)
                && (eastExclusive == null || minChunkX < eastExclusive)
                && (northInclusive == null || maxChunkZ >= northInclusive)
                && (southExclusive == null || minChunkZ < southExclusive);
    }
}
