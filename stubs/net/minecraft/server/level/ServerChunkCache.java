// Stand-in for net.minecraft.server.level.ServerChunkCache: the server level's chunks in memory; a chunk is created (and filled by the generator) the first time it is loaded.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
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

    /** Positions whose block changed since the last broadcast (the game keeps them per chunk holder). */
    private final java.util.Set<BlockPos> changedBlocks = new java.util.LinkedHashSet<>();

    public void blockChanged(BlockPos pos) { changedBlocks.add(pos.immutable()); }

    /** Sends each changed block, and its block entity's update, to the players whose view holds its chunk. */
    private void broadcastChangedBlocks() {
        for (BlockPos pos : changedBlocks) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            net.minecraft.network.protocol.Packet<?> update = blockEntity == null ? null : blockEntity.getUpdatePacket();
            for (ServerPlayer player : chunkMap.getPlayers(new ChunkPos(pos), false)) {
                player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos, state));
                if (update != null) player.connection.send(update);
            }
        }
        changedBlocks.clear();
    }

    public void save(boolean flush) {}

    /** Ticks the loaded chunks: their random ticks at the level's randomTickSpeed rule; then the changed blocks go to the players. */
    @Override public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) {
            int randomTickSpeed = level.getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
            for (LevelChunk chunk : new ArrayList<>(chunks.values())) level.tickChunk(chunk, randomTickSpeed);
        }
        broadcastChangedBlocks();
    }


    @Override public int getLoadedChunksCount() { return chunks.size(); }


    /** Re-evaluates which chunks the player's client holds after it moved (entities are tracked by the client stand-in). */
    public void move(ServerPlayer player) { chunkMap.move(player); }
}
