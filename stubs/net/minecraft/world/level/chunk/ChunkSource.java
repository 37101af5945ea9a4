// Stand-in for net.minecraft.world.level.chunk.ChunkSource: the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource implements AutoCloseable {
    public LevelChunk getChunk(int x, int z, boolean load) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load); }

    public LevelChunk getChunkNow(int x, int z) { return getChunk(x, z, false); }

    public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }

    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

    public abstract int getLoadedChunksCount();

    public abstract LevelLightEngine getLightEngine();

    @Override
    public void close() {}
}
