/*
 * Client-side index of individually hidden chunk keys, one set per dimension. Remove packets trim
 * it, clear wipes it on disconnect, and the hidden-chunk client state asks it whether a chunk is
 * hidden and which hidden chunk columns a collision query box touches. Access is synchronized
 * because render and network threads may both reach it.
 */
package minelio.hundred_years_war.main.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Hidden chunk keys per dimension. */
public final class HiddenChunkIndex {
    private final Map<ResourceKey<Level>, Set<Long>> chunksByDimension = new HashMap<>();

    public synchronized boolean contains(ResourceKey<Level> dimension, long chunkKey) {
        Set<Long> chunks = chunksByDimension.get(dimension);
        return chunks != null && chunks.contains(chunkKey);
    }

    /** Drops the keys from the dimension; an emptied dimension is forgotten. */
    public synchronized void remove(ResourceKey<Level> dimension, Collection<Long> chunkKeys) {
        Set<Long> chunks = chunksByDimension.get(dimension);
        if (chunks == null || chunkKeys == null) {
            return;
        }
        chunks.removeAll(chunkKeys);
        if (chunks.isEmpty()) {
            chunksByDimension.remove(dimension);
        }
    }

    public synchronized void clear() {
        chunksByDimension.clear();
    }

    /** Immutable copy of the dimension's hidden keys. */
    public synchronized Set<Long> snapshot(ResourceKey<Level> dimension) {
        Set<Long> chunks = chunksByDimension.get(dimension);
        return chunks == null || chunks.isEmpty() ? Set.of() : Set.copyOf(chunks);
    }

    /**
     * One full-height box per hidden chunk column that the query box touches, from minY to maxY.
     */
    public synchronized List<AABB> collectIntersectingChunkColumns(ResourceKey<Level> dimension, AABB query, int minY, int maxY) {
        Set<Long> chunks = chunksByDimension.get(dimension);
        if (chunks == null || chunks.isEmpty() || query == null) {
            return List.of();
        }
        int minChunkX = Mth.floor(query.minX) >> 4;
        int maxChunkX = Mth.floor(query.maxX) >> 4;
        int minChunkZ = Mth.floor(query.minZ) >> 4;
        int maxChunkZ = Mth.floor(query.maxZ) >> 4;
        List<AABB> columns = new ArrayList<>();
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                if (chunks.contains(ChunkPos.asLong(x, z))) {
                    columns.add(new AABB(x << 4, minY, z << 4, (x << 4) + 16, maxY, (z << 4) + 16));
                }
            }
        }
        return columns;
    }
}
