/*
 * Returns true at the first required chunk whose packed ChunkPos.toLong key the predicate reports
 * as occupied. A null or empty collection, a null predicate and null entries all count as no
 * conflict.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Collection;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;

/**
 * Checks whether any chunk a structure requires is already occupied.
 */
final class StructureFootprintConflictDetector {

    private StructureFootprintConflictDetector() {
    }

    static boolean intersectsAny(Collection<ChunkPos> requiredChunks,
                                 LongPredicate occupiedChunkPredicate) {
        if (requiredChunks == null
                || requiredChunks.isEmpty()
                || occupiedChunkPredicate == null) {
            return false;
        }
        for (ChunkPos chunkPos : requiredChunks) {
            if (chunkPos != null
                    && occupiedChunkPredicate.test(chunkPos.toLong())) {
                return true;
            }
        }
        return false;
    }
}
