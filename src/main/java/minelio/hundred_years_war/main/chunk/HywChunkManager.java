/*
 * Keeps one chunk-ticket manager per server level and reference-counts the tickets it places.
 * Overlapping requests for a chunk share one ticket, and the ticket goes only when the last holder
 * releases. Persistent requests load chunks to full status, and probe groups hold them at the
 * empty status level. Generation-region groups are diffed by a tracker whose deltas update a
 * priority count at once and queue persistent ticket changes, which tickGenerationRegionTickets
 * applies under a per-call budget. Ticket and count changes must run on the server thread; other
 * threads only read a volatile copy of the priority counts to lower a chunk's generation queue
 * level.
 */
package minelio.hundred_years_war.main.chunk;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import minelio.hundred_years_war.main.generation.GenerationScope;

public final class HywChunkManager {
    /**
     * The tick drains at most this many queued changes and stops once this 3 ms budget is spent,
     * leaving the rest for later ticks.
     */
    private static final int MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK = 24;
    private static final long GENERATION_REGION_TICKET_BUDGET_NANOS = 3_000_000L;

    /**
     * Lower ticket levels keep chunks more loaded, so full tickets hold chunks at full status
     * while probe tickets ask only for the empty status.
     */
    private static final int TICKET_FULL = ChunkLevel.byStatus(ChunkStatus.FULL);
    private static final int TICKET_PROBE = ChunkLevel.byStatus(ChunkStatus.EMPTY);
    /**
     * Priority chunks get their queue level lowered by this much, floored at zero.
     */
    private static final int GENERATION_QUEUE_LEVEL_BOOST = 2;

    /**
     * The ticket value is the chunk's packed key, ordered by Long::compare, so removeTicket must
     * pass the same key and level to match the ticket it added.
     */
    private static final TicketType<Long> HYW_FULL_TICKET =
            TicketType.create("hundred_years_war_generation_full", Long::compare);
    private static final TicketType<Long> HYW_PROBE_TICKET =
            TicketType.create("hundred_years_war_generation_probe", Long::compare);
    /**
     * Managers are keyed by level identity, and the map is guarded by its own lock because the
     * static helpers may run on any thread.
     */
    private static final Map<ServerLevel, HywChunkManager> INSTANCES = new IdentityHashMap<>();

    private final ServerLevel level;
    private final ServerChunkCache chunkSource;
    /**
     * Counts per packed chunk key; the default return value makes a missing key read as zero.
     */
    private final Long2IntOpenHashMap persistentTicketRefs = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap probeTicketRefs = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap generationPriorityRefs = new Long2IntOpenHashMap();
    /**
     * Net queued persistent-ticket change per chunk from region deltas, drained by
     * tickGenerationRegionTickets.
     */
    private final Long2IntOpenHashMap pendingGenerationRegionTicketChanges = new Long2IntOpenHashMap();
    /**
     * Replaced wholesale on every priority change and never mutated after it is published, so
     * off-thread readers always see a complete map.
     */
    private volatile Long2IntOpenHashMap generationPrioritySnapshot = new Long2IntOpenHashMap();

    private final ChunkLoadGroupTracker generationRegionTracker = new ChunkLoadGroupTracker();
    private final ChunkLoadGroupTracker probeTracker = new ChunkLoadGroupTracker();

    private HywChunkManager(ServerLevel level) {
        this.level = level;
        this.chunkSource = level.getChunkSource();
        this.persistentTicketRefs.defaultReturnValue(0);
        this.probeTicketRefs.defaultReturnValue(0);
        this.generationPriorityRefs.defaultReturnValue(0);
        this.generationPrioritySnapshot.defaultReturnValue(0);
    }

    public static HywChunkManager get(ServerLevel level) {
        if (level == null) throw new IllegalArgumentException("level == null");
        synchronized (INSTANCES) {
            HywChunkManager existing = INSTANCES.get(level);
            if (existing != null) return existing;
            // Lookups work from any thread, but creation is refused off the server thread.
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("HywChunkManager must be initialized on the server thread");
            }
            HywChunkManager created = new HywChunkManager(level);
            INSTANCES.put(level, created);
            return created;
        }
    }

    public static void clearAll() {
        synchronized (INSTANCES) {
            INSTANCES.clear();
        }
    }

    public static boolean isGenerationPriorityChunkIfPresent(ServerLevel level, long chunkKey) {
        synchronized (INSTANCES) {
            HywChunkManager manager = INSTANCES.get(level);
            return manager != null && manager.isGenerationPriorityChunk(chunkKey);
        }
    }

    public static int adjustGenerationQueueLevelIfPresent(ServerLevel level, long chunkKey, int defaultLevel) {
        HywChunkManager manager;
        synchronized (INSTANCES) {
            manager = INSTANCES.get(level);
        }
        // This runs outside the lock because it reads only the volatile snapshot.
        return manager == null ? defaultLevel : manager.adjustGenerationQueueLevel(chunkKey, defaultLevel);
    }

    public void requestPersistentChunk(int chunkX, int chunkZ) {
        ensureServerThread();
        // Out-of-scope chunks are ignored without counting, so a later release for them finds zero
        // and does nothing.
        if (!GenerationScope.shouldAffectWorldChunk(level, new ChunkPos(chunkX, chunkZ))) return;
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        int current = persistentTicketRefs.get(chunkKey);
        persistentTicketRefs.put(chunkKey, current + 1);
        // Only the first request adds the ticket: two requests followed by two releases add it
        // once and remove it on the second release.
        if (current == 0) {
            getDistanceManager().addTicket(HYW_FULL_TICKET, new ChunkPos(chunkX, chunkZ), TICKET_FULL, chunkKey);
        }
    }

    public void releasePersistentChunk(int chunkX, int chunkZ) {
        ensureServerThread();
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        int current = persistentTicketRefs.get(chunkKey);
        // Releases beyond the request count are ignored rather than driving the count negative.
        if (current <= 0) return;
        if (current == 1) {
            persistentTicketRefs.remove(chunkKey);
            getDistanceManager().removeTicket(HYW_FULL_TICKET, new ChunkPos(chunkX, chunkZ), TICKET_FULL, chunkKey);
        } else {
            persistentTicketRefs.put(chunkKey, current - 1);
        }
    }

    public void requestGenerationRegionFull(UUID regionId, Collection<ChunkPos> chunks) {
        ensureServerThread();
        // Priority counts follow the delta at once, but persistent tickets are only queued here
        // and placed later by tickGenerationRegionTickets.
        ChunkLoadGroupTracker.Delta delta = generationRegionTracker.upsertGroup(regionId, toChunkKeySet(chunks));
        updateGenerationPriorityRefs(delta, true);
        enqueueGenerationRegionDelta(delta);
    }

    public void releaseGenerationRegionFull(UUID regionId) {
        ensureServerThread();
        ChunkLoadGroupTracker.Delta delta = generationRegionTracker.removeGroup(regionId);
        updateGenerationPriorityRefs(delta, false);
        enqueueGenerationRegionDelta(delta);
    }

    public void requestProbeChunks(UUID probeId, Collection<ChunkPos> chunks) {
        ensureServerThread();
        // Probe tickets change immediately, unlike region tickets.
        applyProbeDelta(probeTracker.upsertGroup(probeId, toChunkKeySet(chunks)));
    }

    public void releaseProbeChunks(UUID probeId) {
        ensureServerThread();
        applyProbeDelta(probeTracker.removeGroup(probeId));
    }

    public int getPersistentTicketChunkCount() {
        return persistentTicketRefs.size();
    }

    public int getPersistentTicketRefTotal() {
        int total = 0;
        // Sums the counts of chunks that hold persistent tickets, while
        // getPersistentTicketChunkCount counts only the chunks.
        for (int refCount : persistentTicketRefs.values()) total += Math.max(0, refCount);
        return total;
    }

    public boolean isGenerationPriorityChunk(long chunkKey) {
        // Reads the snapshot, not the live counts, so it can be called off the server thread.
        return GenerationScope.shouldAffectWorldChunk(level, chunkKey) && generationPrioritySnapshot.get(chunkKey) > 0;
    }

    public int adjustGenerationQueueLevel(long chunkKey, int defaultLevel) {
        if (!isGenerationPriorityChunk(chunkKey)) return defaultLevel;
        // Example: a default level of 5 becomes 3, and 1 becomes 0.
        return Math.max(0, defaultLevel - GENERATION_QUEUE_LEVEL_BOOST);
    }

    public void tickGenerationRegionTickets() {
        ensureServerThread();

        long deadlineNanos = System.nanoTime() + GENERATION_REGION_TICKET_BUDGET_NANOS;
        var iterator = pendingGenerationRegionTicketChanges.long2IntEntrySet().iterator();
        // Each call handles up to the per-tick cap and checks the deadline before each entry;
        // entries it does not reach stay queued for the next call.
        for (int processed = 0; iterator.hasNext() && processed < MAX_GENERATION_REGION_TICKET_CHANGES_PER_TICK; processed++) {
            if (System.nanoTime() >= deadlineNanos) return;
            var entry = iterator.next();
            long chunkKey = entry.getLongKey();
            int change = entry.getIntValue();
            // The entry is removed before it is applied, and the sign of the merged change picks
            // one request or one release.
            iterator.remove();
            if (change > 0) {
                requestPersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            } else if (change < 0) {
                releasePersistentChunk(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
            }
        }
    }

    private void enqueueGenerationRegionDelta(ChunkLoadGroupTracker.Delta delta) {
        if (delta == null || delta.addedChunkKeys().isEmpty() && delta.removedChunkKeys().isEmpty()) return;
        for (long chunkKey : delta.addedChunkKeys()) {
            mergePendingGenerationRegionTicketChange(chunkKey, 1);
        }
        for (long chunkKey : delta.removedChunkKeys()) {
            mergePendingGenerationRegionTicketChange(chunkKey, -1);
        }
    }

    private void mergePendingGenerationRegionTicketChange(long chunkKey, int change) {
        // Opposite changes cancel: a chunk added and then removed before the next tick leaves no
        // entry and no ticket change.
        int merged = pendingGenerationRegionTicketChanges.get(chunkKey) + change;
        if (merged == 0) pendingGenerationRegionTicketChanges.remove(chunkKey);
        else pendingGenerationRegionTicketChanges.put(chunkKey, merged);
    }

    private void applyProbeDelta(ChunkLoadGroupTracker.Delta delta) {
        if (delta == null || delta.addedChunkKeys().isEmpty() && delta.removedChunkKeys().isEmpty()) return;
        for (long chunkKey : delta.addedChunkKeys()) requestProbeChunk(chunkKey);
        for (long chunkKey : delta.removedChunkKeys()) releaseProbeChunk(chunkKey);
    }

    private void requestProbeChunk(long chunkKey) {
        if (!GenerationScope.shouldAffectWorldChunk(level, chunkKey)) return;
        int current = probeTicketRefs.get(chunkKey);
        probeTicketRefs.put(chunkKey, current + 1);
        // Uses the same reference counting as persistent tickets, but at the probe ticket level.
        if (current == 0) getDistanceManager().addTicket(HYW_PROBE_TICKET, new ChunkPos(chunkKey), TICKET_PROBE, chunkKey);
    }

    private void releaseProbeChunk(long chunkKey) {
        int current = probeTicketRefs.get(chunkKey);
        if (current <= 0) return;
        if (current == 1) {
            probeTicketRefs.remove(chunkKey);
            getDistanceManager().removeTicket(HYW_PROBE_TICKET, new ChunkPos(chunkKey), TICKET_PROBE, chunkKey);
        } else {
            probeTicketRefs.put(chunkKey, current - 1);
        }
    }

    private DistanceManager getDistanceManager() {
        return chunkSource.chunkMap.getDistanceManager();
    }

    private void updateGenerationPriorityRefs(ChunkLoadGroupTracker.Delta delta, boolean applyAddedFirst) {
        if (delta == null || delta.addedChunkKeys().isEmpty() && delta.removedChunkKeys().isEmpty()) return;
        // Order matters for a key at zero that is listed both ways: added-first ends at zero,
        // removed-first ends at one.
        if (applyAddedFirst) {
            addPriorityRefs(delta.addedChunkKeys());
            removePriorityRefs(delta.removedChunkKeys());
        } else {
            removePriorityRefs(delta.removedChunkKeys());
            addPriorityRefs(delta.addedChunkKeys());
        }

        // The live map is copied and the copy is published through the volatile field, so readers
        // never see the live map while it changes.
        Long2IntOpenHashMap snapshot = generationPriorityRefs.clone();
        snapshot.defaultReturnValue(0);
        generationPrioritySnapshot = snapshot;
    }

    private void ensureServerThread() {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("HYW chunk tickets may only be changed on the server thread");
        }
    }

    private void addPriorityRefs(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) return;
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) continue;
            // Null keys are skipped, and each other key gains one reference.
            generationPriorityRefs.put((long) chunkKey, generationPriorityRefs.get((long) chunkKey) + 1);
        }
    }

    private void removePriorityRefs(Collection<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) return;
        for (Long chunkKey : chunkKeys) {
            if (chunkKey == null) continue;
            int current = generationPriorityRefs.get((long) chunkKey);
            // A count of one or less drops the key, so counts never go below zero.
            if (current <= 1) generationPriorityRefs.remove((long) chunkKey);
            else generationPriorityRefs.put((long) chunkKey, current - 1);
        }
    }

    private Set<Long> toChunkKeySet(Collection<ChunkPos> chunks) {
        // Out-of-scope chunks are filtered here, before the tracker sees them; the linked set
        // drops duplicates and keeps input order.
        if (chunks == null || chunks.isEmpty()) return Set.of();
        Set<Long> chunkKeys = new LinkedHashSet<>();
        for (ChunkPos chunkPos : chunks) {
            if (GenerationScope.shouldAffectWorldChunk(level, chunkPos)) chunkKeys.add(chunkPos.toLong());
        }
        return chunkKeys;
    }
}
