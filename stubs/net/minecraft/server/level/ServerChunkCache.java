// Stand-in for net.minecraft.server.level.ServerChunkCache: the server level's chunks in memory; a chunk is created (and filled by the generator) the first time it is loaded.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.function.BooleanSupplier;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource implements Level.Loaded {
    public final ChunkMap chunkMap;
    final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> chunks = new Long2ObjectLinkedOpenHashMap<>();
    private final ChunkScanAccess scanner = (pos, visitor) -> java.util.concurrent.CompletableFuture.completedFuture(null);

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level, this);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null && load) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(key, chunk);
            LevelChunk generating = chunk;
            chunkMap.scheduleGenerationTask(chunk.getPos(), () -> generator.fillChunk(generating)); // as the game: a generation task through the worldgen mailbox
            chunk.setLightCorrect(true); // a chunk reaches FULL only after its light step
            chunk.setUnsaved(false);
            chunk.setLoaded(true);
            chunkMap.chunkLoaded(chunk.getPos());
        }
        return chunk;
    }

    @Override public LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    @Override public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    public boolean isPositionTicking(long chunkPos) { return chunks.containsKey(chunkPos); }

    @Override public Collection<LevelChunk> loadedChunks() { return chunks.values(); }

    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return generator; }

    public ChunkGeneratorStructureState getGeneratorState() { return ChunkGeneratorStructureState.EMPTY; }

    public RandomState randomState() { return randomState; }

    public ChunkScanAccess chunkScanner() { return scanner; }

    @Override public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { chunkMap.getDistanceManager().addRegionTicket(type, pos, radius, value); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { chunkMap.getDistanceManager().removeRegionTicket(type, pos, radius, value); }

    public void blockChanged(BlockPos pos) {}

    public void save(boolean flush) {}

    @Override public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {}


    @Override public int getLoadedChunksCount() { return chunks.size(); }


    /** Re-evaluates which chunks and entities the player tracks after it moved; the stand-in tracks nothing. */
    public void move(ServerPlayer player) {}
}
