// Stand-in for net.minecraft.server.level.ChunkLevel: ticket levels (33 is FULL; higher levels mean earlier statuses).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkLevel {
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int MAX_LEVEL = 33 + 11;

    /**
     * Each status step before FULL adds one level here; the game adds the generation radius a
     * status needs, so statuses can share levels.
     */
    public static int byStatus(ChunkStatus status) { return FULL_CHUNK_LEVEL + ChunkStatus.FULL.getIndex() - status.getIndex(); }

    public static int byStatus(FullChunkStatus status) {
        return switch (status) {
            case INACCESSIBLE -> MAX_LEVEL;
            case FULL -> FULL_CHUNK_LEVEL;
            case BLOCK_TICKING -> BLOCK_TICKING_LEVEL;
            case ENTITY_TICKING -> ENTITY_TICKING_LEVEL;
        };
    }

    public static FullChunkStatus fullStatus(int level) {
        if (level <= ENTITY_TICKING_LEVEL) return FullChunkStatus.ENTITY_TICKING;
        if (level <= BLOCK_TICKING_LEVEL) return FullChunkStatus.BLOCK_TICKING;
        return level <= FULL_CHUNK_LEVEL ? FullChunkStatus.FULL : FullChunkStatus.INACCESSIBLE;
    }

    public static boolean isLoaded(int level) { return level <= MAX_LEVEL; }
}
