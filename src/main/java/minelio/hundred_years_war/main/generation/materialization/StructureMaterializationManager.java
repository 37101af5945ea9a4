/*
 * Connects world events to natural structure generation for one level. Chunks that reach full
 * status are queued by the chunk map mixin and handed to NearbyStructureGenerationManager on the
 * next level tick, first as observed chunks and then as natural triggers. Each tick also reports a
 * player who entered a new chunk as a trigger, so cells around players are discovered even when
 * their chunks were loaded earlier, and lets queued server-thread preparation steps continue under
 * the tick budget. The debug clear drops every saved region and shows its chunks again.
 */
package minelio.hundred_years_war.main.generation.materialization;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.generation.StructurePreparationBudget;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Per-level bridge from chunk and player events to natural generation. */
public final class StructureMaterializationManager {
    private static final Map<ServerLevel, StructureMaterializationManager> INSTANCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private record FullChunk(ChunkPos pos, long time) {
    }

    private final Deque<FullChunk> pendingFullChunks = new ArrayDeque<>();
    private final Map<UUID, Long> lastPlayerChunks = new HashMap<>();

    /** Weak, so the manager never keeps an unloaded level alive through the instance map. */
    private final WeakReference<ServerLevel> level;

    private StructureMaterializationManager(ServerLevel level) {
        this.level = new WeakReference<>(level);
    }

    public static StructureMaterializationManager get(ServerLevel level) {
        return INSTANCES.computeIfAbsent(level, StructureMaterializationManager::new);
    }

    /** Drops every level's manager and its queued events (server stop). */
    public static void clearAll() {
        INSTANCES.clear();
    }

    /** Queues a chunk that just became full; it is handed on at the next tick. */
    public synchronized void onChunkBecameFull(ChunkPos chunkPos, long now) {
        if (chunkPos != null) {
            pendingFullChunks.addLast(new FullChunk(chunkPos, now));
        }
    }

    public void tick(ServerLevel level) {
        NearbyStructureGenerationManager generation = NearbyStructureGenerationManager.get(level);
        while (true) {
            FullChunk next;
            synchronized (this) {
                next = pendingFullChunks.pollFirst();
            }
            if (next == null) break;
            generation.markChunkObserved(next.pos());
            generation.onChunkBecameFull(level, next.pos(), next.time());
        }
        long gameTime = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            ChunkPos chunk = player.chunkPosition();
            Long previous = lastPlayerChunks.put(player.getUUID(), chunk.toLong());
            if (previous == null || previous != chunk.toLong()) {
                generation.onPlayerTriggeredChunk(level, chunk, gameTime);
            }
        }
        if (lastPlayerChunks.size() > level.players().size()) {
            lastPlayerChunks.keySet().removeIf(id -> level.getPlayerByUUID(id) == null);
        }
        StructurePreparationBudget.runQueued(level.getServer());
    }

    /** Removes every saved region of this level and shows its hidden chunks again. */
    public void clearAllActiveRegions() {
        ServerLevel level = this.level.get();
        synchronized (this) {
            pendingFullChunks.clear();
        }
        if (level == null) return;
        HYWGenerationRegionManager regions = HYWGenerationRegionManager.get(level);
        ChunkVisibilityManager visibility = ChunkVisibilityManager.get(level);
        for (HYWGenerationRegionRecord record : regions.getActiveRegions()) {
            visibility.showRegion(record.regionId());
        }
        regions.clear();
        try {
            regions.checkpoint(level);
        } catch (RuntimeException failure) {
            HywLogger.LOGGER.warn("Cleared generation regions wait for the next world save", failure);
        }
    }
}
