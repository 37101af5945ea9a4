// Stand-in for net.minecraft.server.level.ChunkMap: the server level's chunk holder map: tickets, generation tasks through the worldgen mailbox, full-status notices and the chunks each player's client is sent.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private final ServerChunkCache cache;
    private final DistanceManager distanceManager;
    int viewDistance = 8;

    public ChunkMap(ServerLevel level, ServerChunkCache cache) {
        this.level = level;
        this.cache = cache;
        this.distanceManager = new DistanceManager() {
            @Override protected void loadChunk(int x, int z) { cache.getChunk(x, z, true); }
        };
    }

    public DistanceManager getDistanceManager() { return distanceManager; }

    /** The worldgen mailbox: generation tasks as the sorter's messages, run lowest queue level first. */
    private final java.util.PriorityQueue<ChunkTaskPriorityQueueSorter.Message<Runnable>> worldgenMailbox = new java.util.PriorityQueue<>(java.util.Comparator.comparingInt(m -> m.level().getAsInt()));

    /** As the game generates a chunk: a task for the chunk's holder goes to the worldgen mailbox, which then runs what it holds. */
    void scheduleGenerationTask(ChunkPos pos, Runnable work) {
        runGenerationTask(new ChunkGenerationTask(new GenerationChunkHolder(pos) {
            @Override public int getTicketLevel() { return ChunkLevel.FULL_CHUNK_LEVEL; }
            @Override public int getQueueLevel() { return getTicketLevel(); }
        }, work));
        for (ChunkTaskPriorityQueueSorter.Message<Runnable> message; (message = worldgenMailbox.poll()) != null; ) message.task().run();
    }

    private void runGenerationTask(ChunkGenerationTask task) {
        worldgenMailbox.add(ChunkTaskPriorityQueueSorter.message(task.getCenter(), task::runUntilWait));
    }

    public ServerLevel getLevel() { return level; }

    /** Told when a chunk's full status changes (on load: FULL, then BLOCK_TICKING, then ENTITY_TICKING). */
    void onFullChunkStatusChange(ChunkPos pos, FullChunkStatus status) {}

    void chunkLoaded(ChunkPos pos) {
        onFullChunkStatusChange(pos, FullChunkStatus.FULL);
        onFullChunkStatusChange(pos, FullChunkStatus.BLOCK_TICKING);
        onFullChunkStatusChange(pos, FullChunkStatus.ENTITY_TICKING);
    }

    /** Players whose view (the map's view distance) contains the chunk; with onlyOnEdge, only those for whom it is at the edge. */
    public java.util.List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        java.util.List<ServerPlayer> list = new java.util.ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos c = p.chunkPosition();
            int d = c.getChessboardDistance(pos);
            if (onlyOnEdge ? d == viewDistance : d <= viewDistance) list.add(p);
        }
        return list;
    }

    public int size() { return cache.getLoadedChunksCount(); }

    /** The chunks each player's client holds, by player UUID (the game's chunk tracking view). */
    private final java.util.Map<java.util.UUID, it.unimi.dsi.fastutil.longs.LongSet> sentChunks = new java.util.HashMap<>();

    /** As the game's chunk tracking after a player moved: chunks that left its view are forgotten, loaded ones newly in it are sent. */
    void move(ServerPlayer player) {
        ChunkPos center = player.chunkPosition();
        it.unimi.dsi.fastutil.longs.LongSet sent = sentChunks.computeIfAbsent(player.getUUID(), id -> new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
        sent.removeIf((long key) -> {
            ChunkPos pos = new ChunkPos(key);
            if (pos.getChessboardDistance(center) <= viewDistance) return false;
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket(pos));
            return true;
        });
        for (int dx = -viewDistance; dx <= viewDistance; dx++) {
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                net.minecraft.world.level.chunk.LevelChunk chunk = cache.getChunkNow(center.x + dx, center.z + dz);
                if (chunk != null && sent.add(chunk.getPos().toLong())) {
                    player.connection.send(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(chunk, cache.getLightEngine(), null, null));
                }
            }
        }
    }

}
