// Stand-in for net.minecraft.server.level.GenerationChunkHolder: holds a chunk position and the chunk at its latest status.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;

    public GenerationChunkHolder(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();

    /**
     * These getters always give null here; the game returns the held chunk or status when present.
     */
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) { return null; }

    public ChunkAccess getChunkIfPresent(ChunkStatus status) { return null; }

    public ChunkAccess getLatestChunk() { return null; }

    public ChunkStatus getPersistedStatus() { return null; }

    public ChunkStatus getLatestStatus() { return null; }

    public FullChunkStatus getFullStatus() { return ChunkLevel.fullStatus(getTicketLevel()); }
}
