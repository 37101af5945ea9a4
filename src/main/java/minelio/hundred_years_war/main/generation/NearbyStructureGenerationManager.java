/*
 * Discovers candidate structure positions near players in a server level and moves them toward
 * generation, with one manager per level kept in a static identity map. A chunk that becomes FULL
 * only queues its trigger grid; accepted candidates then wait in candidateCache and
 * acceptedCandidateGridKeys until a start path turns one into an ActiveGeneration or, for group
 * anchors, hands it to StructureGroupManager. Each grid key gets one reservation region id, which
 * links the candidate to StructurePreparationCoordinator, ChunkVisibilityManager and the debug
 * descriptions. Per-player scheduling picks the accepted candidate nearest each player's view and
 * pins the player to it while its generation blocks the probe queue.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class NearbyStructureGenerationManager {

    /**
     * One resolved placement attempt per grid key: the position and template plus the chunk sets
     * it needs. visibilityChunks drives the per-player distance test, and materializationChunks is
     * what admittedGroupAnchorChunks reports.
     */
    private record Candidate(
        long gridKey,
        StructurePosition position,
        TemplateMetadata metadata,
        ChunkPos anchorChunk,
        List<ChunkPos> requiredChunks,
        List<ChunkPos> occupiedChunks,
        List<ChunkPos> materializationChunks,
        List<ChunkPos> visibilityChunks
    ) {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);
    /**
     * Keyed by level identity rather than equals, so each ServerLevel object gets its own manager;
     * clearAll empties it.
     */
    private static final Map<ServerLevel, NearbyStructureGenerationManager> INSTANCES = new IdentityHashMap<>();
    private static final int TASK_STATUS_MISSING_FAIL_TICKS = 200;
    private static final int MAX_TRIGGER_GRID_RADIUS = 16;
    private static final int POSITION_GRID_KEY_SALT_X = 1213814579;
    private static final int POSITION_GRID_KEY_SALT_Z = 1196575045;
    private static final int RUNTIME_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int MAX_DISCOVERY_CACHE_ENTRIES = 16_384;
    private static final int MAX_BIOME_CACHE_ENTRIES = 262_144;
    private static final int MAX_OBSERVED_CHUNK_ENTRIES = 65_536;
    private static final int LOCATE_SCAN_BATCH_SIZE = 32;
    private static final int LOCATE_STEPS_PER_TICK = 16_384;
    /**
     * Clamped to 1..8 by processor count, so 12 processors give 8 locate threads and 2 processors
     * give 2.
     */
    private static final int LOCATE_PARALLEL_CHECKS = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()));
    private static final int LOCATE_CHECK_CHUNK_WINDOW = 16_384;
    /**
     * Leaves two processors free and clamps to 1..4: 2 processors give 0, raised to 1, and 12 give
     * 4.
     */
    private static final int MAX_CONCURRENT_BIOME_SCANS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));
    private static final int MAX_ELIGIBILITY_CANDIDATES_PER_SCAN = 1;
    private static final int MAX_ELIGIBILITY_CHUNKS_PER_SCAN = 2_048;
    private static final int DISCOVERY_PREFETCH_CHUNKS = 2;
    private static final int SERVER_SPAWN_EXCLUSION_RADIUS_CHUNKS = 10;
    private static final int CLIENT_LIGHT_READY_RETRY_TICKS = 40;
    private static final double CLIENT_LIGHT_READY_SECONDS_PER_100_SECTIONS = 0.6D;
    private static volatile boolean FLOW_TIMING_LOGGING_ENABLED = false;
    private static final AtomicInteger ASYNC_DISCOVERY_THREAD_COUNTER = new AtomicInteger();
    private static final AtomicInteger ASYNC_PROBE_THREAD_COUNTER = new AtomicInteger();
    /**
     * Daemon threads, so these pools never keep the JVM alive at shutdown; the pool is static and
     * shared by every level's manager.
     */
    private static final ExecutorService ASYNC_DISCOVERY_EXECUTOR = Executors.newFixedThreadPool(
        MAX_CONCURRENT_BIOME_SCANS,
        runnable -> {
            Thread thread = new Thread(runnable, "hyw-structure-discovery-" + ASYNC_DISCOVERY_THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    );
    private static final ExecutorService ASYNC_LOCATE_EXECUTOR = Executors.newFixedThreadPool(
        LOCATE_PARALLEL_CHECKS,
        runnable -> {
            // Numbered from the discovery counter, so thread numbers never repeat across the
            // discovery and locate pools.
            Thread thread = new Thread(runnable, "hyw-locate-" + ASYNC_DISCOVERY_THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    );
    private static final ExecutorService ASYNC_PROBE_EXECUTOR = Executors.newFixedThreadPool(
        Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
        runnable -> {
            Thread thread = new Thread(runnable, "hyw-structure-probe-" + ASYNC_PROBE_THREAD_COUNTER.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    );

    /**
     * Running generations by grid key; insertion order fixes the order in which ownsActiveRegion
     * and acknowledgeClientLightReady scan them.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    /**
     * Grid key of the generation each player is currently pinned to by
     * schedulePlayerPrioritizedGenerations; entries for offline players are dropped at the end of
     * each scheduling pass.
     */
    private final Map<UUID, Long> playerProbeGenerationKeys = new LinkedHashMap<>();
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    private final Map<Long, Set<Long>> candidateGridKeysByChunkKey = new LinkedHashMap<>();
    private final Set<Long> resolvedTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> scannedTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Grid keys whose cached candidate passed discovery; debug listing and player scheduling only
     * iterate this set and still recheck registry blocks for each key.
     */
    private final Set<Long> acceptedCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Bounded to MAX_OBSERVED_CHUNK_ENTRIES by markChunkObserved, which evicts in insertion order.
     */
    private final Set<Long> observedChunkKeys = new LinkedHashSet<>();
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    private final Map<Long, CompletableFuture<Boolean>> candidateBiomeScans = new LinkedHashMap<>();
    private final Set<Long> candidateBiomeScanFailures = new HashSet<>();
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    private final Map<Long, CompletableFuture<Map<Long, Boolean>>> candidateEligibilityScans = new LinkedHashMap<>();
    private final Set<Long> candidateEligibilityScanFailures = new HashSet<>();
    /**
     * Unlike the other LinkedHashMap state, this one is a ConcurrentHashMap.
     */
    private final Map<Long, Optional<ResourceLocation>> biomeIdByChunkKey = new ConcurrentHashMap<>();
    private final UUID discoveryOperation = UUID.randomUUID();
    private Long discoveryFocusGridKey = null;
    private Long discoveryWorkTriggerGridKey = null;
    // 区块变为 FULL 后待处理的触发网格
    private final Set<Long> pendingFullTriggerGridKeys = new LinkedHashSet<>();
    // 等待资格筛选的触发网格
    private final Set<Long> pendingEligibilityTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Chunks that reached FULL while near generation was enabled; a saved-full chunk outside this
     * set makes groupNaturalPlacementFailure report previously generated terrain.
     */
    private final Set<Long> naturalTriggerChunkKeys = new LinkedHashSet<>();
    private final Set<UUID> structureAttemptDebugViewers = new LinkedHashSet<>();
    /**
     * One reservation region id per grid key, created lazily by startEligibleCandidate and reused
     * on later attempts, so a candidate keeps the same id across retries.
     */
    private final Map<Long, UUID> reservationRegionIds = new LinkedHashMap<>();
    private final Set<CompletableFuture<?>> backgroundOperations = ConcurrentHashMap.newKeySet();
    private final Deque<LocateSearch> locateSearches = new ArrayDeque<>();
    private final StructureProbeManager structureProbeManager = new StructureProbeManager();
    private StructurePositionResolver positionResolver;
    private int triggerGridRadius = -1;
    private long templateIndexRevision = Long.MIN_VALUE;
    private long discoveryEpoch;
    private boolean runtimeRecovered;
    private long lastMaintenanceTick = Long.MIN_VALUE;
    private long lastStructureAttemptDebugRevision = Long.MIN_VALUE;

    public static NearbyStructureGenerationManager get(ServerLevel level) {
        // Creates the manager on first request; unlike ownsActiveRegion, this never returns null.
        return INSTANCES.computeIfAbsent(level, ignored -> new NearbyStructureGenerationManager());
    }

    /**
     * Read-only lookup: it never creates a manager, so a level with no manager yet reports false.
     * Only unfinished generations count.
     */
    public static boolean ownsActiveRegion(ServerLevel level, UUID regionId) {
        if (level == null || regionId == null) {
            return false;
        }
        NearbyStructureGenerationManager manager = INSTANCES.get(level);
        if (manager == null) {
            return false;
        }
        for (ActiveGeneration generation : manager.activeGenerations.values()) {
            if (!generation.finished && regionId.equals(generation.regionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans reservations linearly for the region id. If the entry has a candidate, the ACTIVE
     * generation's candidate wins over the cache, and phase shows which one was used. Otherwise it
     * falls back to the persisted region record and its building record, then to a bare id.
     */
    public String describeVisibilityRegion(ServerLevel level, UUID regionId) {
        if (level == null || regionId == null) {
            return "unknown";
        }
        for (Map.Entry<Long, UUID> entry : reservationRegionIds.entrySet()) {
            if (!regionId.equals(entry.getValue())) {
                continue;
            }
            long gridKey = entry.getKey();
            ActiveGeneration active = activeGenerations.get(gridKey);
            Candidate candidate = active == null ? candidateCache.get(gridKey) : active.candidate;
            // A reservation whose candidate is gone is skipped and the scan continues, so a later
            // entry or the persisted record can still answer.
            if (candidate != null && candidate.position() != null) {
                BlockPos pos = candidate.position().getPosition();
                return String.format(Locale.ROOT,
                    "template=%s,pos=(%d,%d,%d),grid=%s,phase=%s,region=%s",
                    candidate.position().getTemplateId(), pos.getX(), pos.getY(), pos.getZ(),
                    formatGrid(gridKey), active == null ? "RESERVED" : "ACTIVE", regionId);
            }
        }
        HYWGenerationRegionRecord regionRecord = HYWGenerationRegionManager.get(level).get(regionId);
        if (regionRecord != null) {
            SimulatedBuildingRecord buildingRecord = SimulatedBuildingRegistry.get(level).get(regionRecord.simulationBuildingId());
            String templateId = buildingRecord == null ? "unknown" : buildingRecord.templateId();
            BlockPos pos = regionRecord.placement().entrancePos();
            return String.format(Locale.ROOT,
                "template=%s,pos=(%d,%d,%d),phase=%s,region=%s",
                templateId, pos.getX(), pos.getY(), pos.getZ(), regionRecord.phase(), regionId);
        }
        return "template=unknown,region=" + regionId;
    }

    /**
     * Each manager is asked to cancel its background work before the map is emptied, so no manager
     * stays reachable with work still queued. Related static caches are then reset too.
     */
    public static void clearAll() {
        for (NearbyStructureGenerationManager manager : INSTANCES.values()) {
            manager.cancelBackgroundOperations();
        }
        INSTANCES.clear();
        StructurePreparationCoordinator.clearAll();
        StructureCandidateMapDebug.clearAll();
        StructureProbeContextFactory.clearCache();
    }

    public static boolean isFlowTimingLoggingEnabled() {
        return FLOW_TIMING_LOGGING_ENABLED || HywLogger.ENABLE_NATURAL_GENERATION_DEBUG;
    }

    private static boolean shouldLogNaturalGeneration() {
        return FLOW_TIMING_LOGGING_ENABLED || HywLogger.ENABLE_NATURAL_GENERATION_DEBUG;
    }

    public static void setFlowTimingLoggingEnabled(boolean enabled) {
        FLOW_TIMING_LOGGING_ENABLED = enabled;
    }

    /**
     * Accepted candidates are listed only if the slot registry does not block them and they break
     * no persisted repeat-distance or building-bounds rule. IN_PROGRESS registry records are put
     * afterwards, so for a shared grid key the persisted position replaces the cached one.
     */
    public Map<Long, StructurePosition> debugCandidatePositions(ServerLevel level) {
        Map<Long, StructurePosition> positions = new LinkedHashMap<>();
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        for (long grid : acceptedCandidateGridKeys) {
            Candidate candidate = candidateCache.get(grid);
            if (candidate == null || slots.isBlocked(grid) || violatesPersistedRepeatDistance(slots, candidate)
                || violatesPersistedBuildingBounds(slots, candidate)) {
                continue;
            }
            positions.put(grid, candidate.position());
        }
        for (StructurePositionGenerationRecord record : slots.getAllRecords()) {
            if (record.state() == StructurePositionGenerationState.IN_PROGRESS) {
                positions.put(record.gridKey(), record.position());
            }
        }
        return positions;
    }

    /**
     * Returns the requested state, not whether it changed, and always resends the debug view to
     * the player, even when disabling or repeating the same setting.
     */
    public boolean setStructureAttemptDebugEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) {
            return false;
        }
        if (enabled) {
            structureAttemptDebugViewers.add(player.getUUID());
        } else {
            structureAttemptDebugViewers.remove(player.getUUID());
        }
        sendStructureAttemptDebug(player, enabled);
        return enabled;
    }

    public boolean isStructureAttemptDebugEnabled(ServerPlayer player) {
        return player != null && structureAttemptDebugViewers.contains(player.getUUID());
    }

    /**
     * The group manager is told first, even if no ActiveGeneration owns the region. Only the first
     * generation with a matching region id is then acknowledged.
     */
    public void acknowledgeClientLightReady(ServerPlayer player, UUID regionId) {
        if (player != null && regionId != null) {
            StructureGroupManager.get(player.serverLevel()).acknowledgeLight(player, regionId);
        }
        if (player == null || regionId == null) {
            return;
        }
        for (ActiveGeneration generation : activeGenerations.values()) {
            if (regionId.equals(generation.regionId)) {
                generation.acknowledgeClientLightReady(player.getUUID());
                return;
            }
        }
    }

    public boolean canPlaceGroupNaturally(Collection<ChunkPos> chunks, Map<Long, Boolean> saved) {
        return groupNaturalPlacementFailure(chunks, saved) == null;
    }

    /**
     * The anchor must be the same StructurePosition instance as the accepted candidate's; an equal
     * but distinct object yields an empty set. The result is an unmodifiable copy.
     */
    public Set<Long> admittedGroupAnchorChunks(long grid, StructurePosition anchor) {
        Candidate accepted = candidateCache.get(grid);
        if (acceptedCandidateGridKeys.contains(grid) && accepted != null && accepted.position() == anchor) {
            return Set.copyOf(toChunkKeySet(accepted.materializationChunks()));
        }
        return Set.of();
    }

    /**
     * Returns null when placement is allowed, otherwise a reason string. Only the first saved-full
     * chunk that was not a natural trigger is reported.
     */
    public String groupNaturalPlacementFailure(Collection<ChunkPos> chunks, Map<Long, Boolean> saved) {
        for (Map.Entry<Long, Boolean> entry : saved.entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue()) && !naturalTriggerChunkKeys.contains(entry.getKey())) {
                return "Previously generated terrain: chunk=" + new ChunkPos(entry.getKey())
                    + ", savedFull=true, naturalTrigger=false";
            }
        }
        return null;
    }

    public void markChunkObserved(ChunkPos chunkPos) {
        // Eviction only runs when add actually inserted a key, so re-marking a known chunk neither
        // refreshes its order nor evicts. At 65,537 entries the oldest insertion is removed,
        // bringing the size back to 65,536.
        if (chunkPos != null && observedChunkKeys.add(chunkPos.toLong()) && observedChunkKeys.size() > MAX_OBSERVED_CHUNK_ENTRIES) {
            Iterator<Long> iterator = observedChunkKeys.iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    static boolean shouldGenerateNaturalStructures(ServerLevel level) {
        return level != null && level.structureManager().shouldGenerateStructures();
    }

    // Only a passed placement whose entrance and bounds are all present is returned.
    static SimulatedBuildingPlacement extractPassedPlacement(CompoundTag probeResultTag) {
        if (probeResultTag == null
            || !probeResultTag.contains("placement", Tag.TAG_COMPOUND)) {
            return null;
        }
        // All three positions are checked as long tags before ProbeResult.load runs, so a partial
        // placement is rejected without being parsed.
        CompoundTag placementTag = probeResultTag.getCompound("placement");
        if (!placementTag.contains("entrancePos", Tag.TAG_LONG)
            || !placementTag.contains("minPos", Tag.TAG_LONG)
            || !placementTag.contains("maxPos", Tag.TAG_LONG)) {
            return null;
        }
        ProbeResult probeResult = ProbeResult.load(probeResultTag);
        return probeResult.passed() ? probeResult.placement() : null;
    }

    /**
     * Object-side counterpart of the tag checks in extractPassedPlacement: a null placement or any
     * null position fails.
     */
    static boolean hasCompletePlacement(SimulatedBuildingPlacement placement) {
        return placement != null
            && placement.entrancePos() != null
            && placement.minPos() != null
            && placement.maxPos() != null;
    }

    /**
     * Only records work: the chunk becomes a natural trigger and its trigger grid is queued.
     * Discovery for that grid happens later. The scope, config and structure-generation checks run
     * first, so disabled worlds never grow these sets.
     */
    public void onChunkBecameFull(ServerLevel level, ChunkPos chunkPos, long now) {
        if (level == null || chunkPos == null || !GenerationScope.shouldAffectWorldChunk(level, chunkPos)) {
            return;
        }
        if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration()) {
            return;
        }
        if (!shouldGenerateNaturalStructures(level)) {
            return;
        }
        // Runs before the sets are touched, so runtime state exists before any trigger is queued.
        ensureRuntime(level);
        naturalTriggerChunkKeys.add(chunkPos.toLong());
        long triggerGridKey = toTriggerGridKey(chunkPos);
        pendingFullTriggerGridKeys.add(triggerGridKey);
    }

    /**
     * False when no candidate can be built, when the registry holds any record for the grid
     * whatever its state, or when the candidate breaks the persisted repeat distance.
     */
    public boolean canCommitLocateCandidate(ServerLevel level, long grid, StructurePosition position) {
        Candidate candidate = buildCandidate(grid, position);
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        return candidate != null && slots.get(grid) == null && !violatesPersistedRepeatDistance(slots, candidate);
    }

    public void releaseCertifiedCandidateReservation(ServerLevel level, long grid) {
        // Reservation release happens only for grids the group manager currently owns; any other
        // grid is left untouched.
        if (StructureGroupManager.get(level).ownsGrid(grid)) {
            releaseDiscoveryReservation(level, grid);
        }
    }

    /**
     * Default path: generation starts without waiting for a player.
     */
    private ActiveGeneration startEligibleCandidate(ServerLevel level, Candidate candidate, long now) {
        return startEligibleCandidate(level, candidate, now, false);
    }

    private ActiveGeneration startEligibleCandidate(
        ServerLevel level,
        Candidate candidate,
        long now,
        boolean waitForPlayer
    ) {
        // Returns null in every case where no ActiveGeneration was created, including a group
        // start that succeeded.
        if (level == null || candidate == null) {
            return null;
        }
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        if (activeGenerations.containsKey(candidate.gridKey())
            || slotRegistry.isBlocked(candidate.gridKey())
            || violatesPersistedRepeatDistance(slotRegistry, candidate)) {
            return null;
        }
        // computeIfAbsent makes the reservation id stable per grid, so a candidate that is refused
        // below and retried later asks the coordinator about the same region.
        UUID reservationId = reservationRegionIds.computeIfAbsent(candidate.gridKey(),
            ignored -> reservationRegionId(level, candidate.gridKey()));
        if (!StructurePreparationCoordinator.isAvailable(level, reservationId)) {
            return null;
        }
        // Group anchors never become ActiveGenerations here. On a successful start the group
        // manager takes over: the candidate is unindexed and its region shown deferred. A refused
        // group start leaves the candidate indexed for another try.
        StructureGroupDefinition group = StructureGroupConfig.anchor(candidate.position().getTemplateId());
        if (group != null) {
            if (StructureGroupManager.get(level).start(level, group, candidate.position(), candidate.gridKey(), true)) {
                unindexCandidate(level, candidate.gridKey());
                ChunkVisibilityManager.get(level).showRegionDeferred(reservationId);
            }
            return null;
        }
        // create may refuse and return null; only a real generation is registered, so
        // activeGenerations never holds null.
        ActiveGeneration generation = ActiveGeneration.create(level, slotRegistry, candidate, reservationId, now, waitForPlayer);
        if (generation != null) {
            activeGenerations.put(candidate.gridKey(), generation);
        }
        return generation;
    }

    /**
     * Per player, finds the accepted candidate nearest the client view window (view distance plus
     * one chunk), then keeps, moves or starts that player's pinned generation. Ties on distance go
     * to the lower unsigned candidatePriority.
     */
    private void schedulePlayerPrioritizedGenerations(ServerLevel level, long now) {
        if (level == null || acceptedCandidateGridKeys.isEmpty()) {
            return;
        }
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        Set<UUID> onlinePlayers = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            onlinePlayers.add(player.getUUID());
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            int radius = Math.max(0, FreecamViewTracker.getClientViewDistance(player) + 1);
            Set<String> wallSources = ChunkVisibilityManager.get(level).playerWallSourceKeys(player.getUUID());
            Candidate nearest = null;
            int nearestDistance = Integer.MAX_VALUE;
            for (long gridKey : acceptedCandidateGridKeys) {
                Candidate candidate = candidateCache.get(gridKey);
                ActiveGeneration active = activeGenerations.get(gridKey);
                // An active generation stays eligible while it blocks the probe queue, so a player
                // already pinned to it keeps choosing it. Registry blocks are only checked for
                // inactive candidates.
                if (candidate == null
                    || (active == null && slotRegistry.isBlocked(gridKey))
                    || (active != null && !active.blocksPlayerProbeQueue())
                    || violatesPersistedRepeatDistance(slotRegistry, candidate)) {
                    continue;
                }
                int distance = distanceToCandidateWindow(center, radius, candidate.visibilityChunks());
                // Outside the view window, a candidate is kept only if the player has a wall
                // source keyed by its reservation id. It then gets distance Integer.MAX_VALUE - 1,
                // so any in-window candidate still wins.
                if (distance < 0) {
                    UUID reservation = reservationRegionIds.get(gridKey);
                    if (reservation == null
                        || wallSources.stream().noneMatch(key -> key.startsWith(reservation + ":"))) {
                        continue;
                    }
                    distance = Integer.MAX_VALUE - 1;
                }
                if (nearest == null || distance < nearestDistance
                    || (distance == nearestDistance
                    && Long.compareUnsigned(candidatePriority(candidate), candidatePriority(nearest)) < 0)) {
                    nearest = candidate;
                    nearestDistance = distance;
                }
            }
            if (nearest == null) {
                playerProbeGenerationKeys.remove(player.getUUID());
                continue;
            }
            Long assignedKey = playerProbeGenerationKeys.get(player.getUUID());
            ActiveGeneration assignedGeneration = assignedKey == null ? null : activeGenerations.get(assignedKey);
            // Already pinned to this same blocking generation: nothing changes. The grid keys are
            // compared as numbers because nearest.gridKey() is a primitive long.
            if (assignedGeneration != null
                && assignedGeneration.blocksPlayerProbeQueue()
                && assignedKey == nearest.gridKey()) {
                continue;
            }
            // The old pin is dropped before choosing, so a player never stays pinned to a
            // generation that is no longer the nearest.
            playerProbeGenerationKeys.remove(player.getUUID());
            ActiveGeneration nearestActive = activeGenerations.get(nearest.gridKey());
            if (nearestActive != null) {
                if (nearestActive.blocksPlayerProbeQueue()) {
                    playerProbeGenerationKeys.put(player.getUUID(), nearest.gridKey());
                }
                continue;
            }
            // Started with waitForPlayer true. The player is pinned only if a generation was
            // created and blocks the probe queue, so group starts and refusals leave the player
            // unpinned.
            ActiveGeneration started = startEligibleCandidate(level, nearest, now, true);
            if (started != null && started.blocksPlayerProbeQueue()) {
                playerProbeGenerationKeys.put(player.getUUID(), nearest.gridKey());
            }
        }
        // Removes pins for players who are no longer in this level, after every online player has
        // been processed.
        playerProbeGenerationKeys.keySet().retainAll(onlinePlayers);
    }

}
