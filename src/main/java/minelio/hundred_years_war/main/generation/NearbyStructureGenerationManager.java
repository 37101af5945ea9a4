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
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityDiscovery;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupLayout;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;
import minelio.hundred_years_war.main.generation.probe.PlacementValidationService;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.generation.probe.VanillaStructureConflictService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.CertifiedTerrainAdmission;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateHorizontalOccupancy;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class NearbyStructureGenerationManager {

    /**
     * One resolved placement attempt per grid key: the position and template plus the chunk sets
     * it needs. visibilityChunks drives the per-player distance test, and materializationChunks is
     * what admittedGroupAnchorChunks reports.
     *
     * Bundles a grid's chosen position and template metadata with the chunk lists derived for it,
     * so eligibility and repeat checks can work from one value.
     *
     * A fresh placement slot. requiredChunks is used for the footprint-conflict check at commit,
     * and materializationChunks is the chunk set a non-fixed probe uses.
     *
     * A resolved structure for one grid cell, together with the chunk lists its checks use;
     * occupiedChunks is also captured into LocateBiomeResult to tell whether a cached biome result
     * still applies.
     *
     * Resolved structure position with derived metadata and chunk sets.
     *
     * Resolved placement for one grid slot; visibilityChunks supply a recovered region's hidden
     * chunks and materializationChunks its placement chunk set.
     *
     * In this code, requiredChunks is the chunk set recorded for permanent failures.
     * materializationChunks is scanned for saved terrain and recorded for existing-terrain
     * rejections.
     *
     * requiredChunks drive overlap detection, registry records and the group spawn check,
     * occupiedChunks are the biome samples, and visibilityChunks are hidden while reserved.
     *
     * requiredChunks is the bounding coverage, occupiedChunks the footprint, materializationChunks
     * the padded footprint, and visibilityChunks the chunks recorded as hidden in the region
     * record.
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

    /**
     * Shared by every ActiveGeneration for terrain cleanup and checkpoint warnings.
     */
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
    /**
     * Maintenance runs at most once per this many game ticks once the first recovery pass has
     * happened.
     */
    private static final int RUNTIME_MAINTENANCE_INTERVAL_TICKS = 20;
    private static final int MAX_DISCOVERY_CACHE_ENTRIES = 16_384;
    private static final int MAX_BIOME_CACHE_ENTRIES = 262_144;
    private static final int MAX_OBSERVED_CHUNK_ENTRIES = 65_536;
    private static final int LOCATE_SCAN_BATCH_SIZE = 32;
    private static final int LOCATE_STEPS_PER_TICK = 16_384;
    /**
     * Clamped to 1..8 by processor count, so 12 processors give 8 locate threads and 2 processors
     * give 2.
     *
     * Clamps the processor count into 1..8, so 4 cores give 4 and 16 cores give 8. Caps how many
     * PendingChecks run at once, and queueDirect uses it to size each batch of queued candidates.
     */
    private static final int LOCATE_PARALLEL_CHECKS = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()));
    private static final int LOCATE_CHECK_CHUNK_WINDOW = 16_384;
    /**
     * Leaves two processors free and clamps to 1..4: 2 processors give 0, raised to 1, and 12 give
     * 4.
     *
     * Uses the processor count minus two, clamped to between one and four. For example, 8
     * processors give min(4, 6) = 4, and 2 processors give max(1, 0) = 1.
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
     *
     * In-memory generation drivers keyed by grid key. The map keeps insertion order. A
     * fixed-record locate reuses the entry for its grid, or recovers one and puts it here.
     *
     * IN_PROGRESS slots being worked on in memory, keyed by grid key; insertion order fixes the
     * order in which they are ticked.
     *
     * In this code it is only read in the release loop, where a candidate with an active
     * generation keeps its hidden reservation.
     *
     * Keyed by candidate grid key; an entry here makes that candidate win every spatial conflict
     * and keeps its reservation region hidden.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    /**
     * Grid key of the generation each player is currently pinned to by
     * schedulePlayerPrioritizedGenerations; entries for offline players are dropped at the end of
     * each scheduling pass.
     */
    private final Map<UUID, Long> playerProbeGenerationKeys = new LinkedHashMap<>();
    /**
     * Resolved candidates keyed by position grid key; within a search this lets a revisited or
     * re-checked cell skip the resolver and buildCandidate.
     *
     * Filled by resolve with built candidates keyed by position grid key. A hit skips both the
     * resolver and buildCandidate.
     *
     * Filled by getOrBuildCandidate. Lookups use the packed position grid key.
     */
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    /**
     * Grid keys whose resolver returned no structure, remembered so the resolver is not asked
     * again for the same cell.
     *
     * Negative cache: grid keys where the resolver returned null. resolve returns null for these
     * without asking again.
     *
     * Negative cache of grid keys that produced no candidate, so the resolver is not asked about
     * them again.
     *
     * Negative cache: grid keys whose cell yielded no position or no buildable candidate, so
     * getOrBuildCandidate does not ask the resolver again.
     */
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Reverse index from a required chunk key to the grid keys of accepted candidates that need
     * that chunk; acceptCandidate reads it to find footprint overlaps.
     */
    private final Map<Long, Set<Long>> candidateGridKeysByChunkKey = new LinkedHashMap<>();
    /**
     * Trigger grids whose candidates all ended blocked or accepted. needsTriggerGridScan consults
     * this set, together with scannedTriggerGridKeys, to skip repeat work.
     */
    private final Set<Long> resolvedTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Grid keys counted as scanned; expansion never requests these again, and
     * getVisibilityDiscovery uses membership here to decide which grids it reports as resolved.
     */
    private final Set<Long> scannedTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Grid keys whose cached candidate passed discovery; debug listing and player scheduling only
     * iterate this set and still recheck registry blocks for each key.
     *
     * Grid keys already accepted. They are never re-chosen as focus and keep their reservation.
     */
    private final Set<Long> acceptedCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Bounded to MAX_OBSERVED_CHUNK_ENTRIES by markChunkObserved, which evicts in insertion order.
     */
    private final Set<Long> observedChunkKeys = new LinkedHashSet<>();
    /**
     * Per-grid biome eligibility; hasPreferredRepeatCandidate treats only Boolean.TRUE as
     * eligible, so a missing entry excludes a rival the same way false does.
     *
     * Biome eligibility per grid key, true when the candidate's biome check passed.
     *
     * Per-candidate eligibility caches; LocateSearch.clearCandidate empties both whenever it moves
     * on to another candidate.
     *
     * Per grid key: true or false once the biome check is decided, absent while undecided.
     * restartChecks clears it entirely.
     *
     * Cached biome verdicts. A false entry may come from a real rejection or from a failed scan,
     * and candidateBiomeScanFailures tells the two apart.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    /**
     * At most MAX_CONCURRENT_BIOME_SCANS futures are kept here. While any are present, new
     * requests are only queued as pending.
     */
    private final Map<Long, CompletableFuture<Boolean>> candidateBiomeScans = new LinkedHashMap<>();
    /**
     * Grid keys whose biome scan threw. These get a false verdict but are not permanently failed
     * in the final pass.
     */
    private final Set<Long> candidateBiomeScanFailures = new HashSet<>();
    /**
     * True when biome passed and no materialization chunk is already saved as generated, unless
     * that chunk is listed in naturalTriggerChunkKeys. Absent means undecided.
     *
     * True means none of the candidate's materialization chunks already held saved terrain, apart
     * from natural trigger chunks.
     */
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    /**
     * Futures in this map and in candidateBiomeScans are cancelled and cleared together by
     * cancelDiscoveryScans.
     *
     * Several grid keys can map to one shared batch future.
     */
    private final Map<Long, CompletableFuture<Map<Long, Boolean>>> candidateEligibilityScans = new LinkedHashMap<>();
    private final Set<Long> candidateEligibilityScanFailures = new HashSet<>();
    /**
     * Unlike the other LinkedHashMap state, this one is a ConcurrentHashMap.
     *
     * Concurrent because the biome check that may fill it runs on the locate executor while the
     * search thread clears it in clearCandidate and close.
     *
     * The only concurrent map among these caches; it is emptied when it grows past its size limit
     * or when the runtime is rebuilt.
     *
     * Caches the noise biome per chunk key, including empty results for unregistered biomes, so
     * repeated footprint checks skip sampling.
     */
    private final Map<Long, Optional<ResourceLocation>> biomeIdByChunkKey = new ConcurrentHashMap<>();
    /**
     * Random per manager instance. Identifies this manager's work to
     * StructurePreparationCoordinator, which is released on cancel.
     *
     * Fixed identity this manager uses to check, acquire and release its slot in
     * StructurePreparationCoordinator.
     *
     * Random per-instance id under which this manager asks the preparation coordinator whether
     * discovery work may run.
     */
    private final UUID discoveryOperation = UUID.randomUUID();
    /**
     * Focus candidate of the current round. It is passed to selectDiscoveryCandidate and reset to
     * null after every completed round.
     */
    private Long discoveryFocusGridKey = null;
    /**
     * Cleared once a round leaves no unresolved candidates.
     *
     * Trigger grid currently being worked on; retries keep returning to it while it is still
     * pending, so discovery finishes one area before starting another.
     */
    private Long discoveryWorkTriggerGridKey = null;
    // 区块变为 FULL 后待处理的触发网格
    /**
     * Being a set, repeated triggers in the same grid collapse into a single pending key.
     */
    private final Set<Long> pendingFullTriggerGridKeys = new LinkedHashSet<>();
    // 等待资格筛选的触发网格
    /**
     * Trigger grids whose request was deferred because of a busy coordinator, running scans or
     * unfinished checks.
     */
    private final Set<Long> pendingEligibilityTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Chunks that reached FULL while near generation was enabled; a saved-full chunk outside this
     * set makes groupNaturalPlacementFailure report previously generated terrain.
     *
     * Chunks that do not count as existing terrain in the saved-chunk check.
     */
    private final Set<Long> naturalTriggerChunkKeys = new LinkedHashSet<>();
    private final Set<UUID> structureAttemptDebugViewers = new LinkedHashSet<>();
    /**
     * One reservation region id per grid key, created lazily by startEligibleCandidate and reused
     * on later attempts, so a candidate keeps the same id across retries.
     *
     * Reservation region id per candidate. The region is hidden when the entry is first added, and
     * shown again when the entry is removed for a candidate that was not accepted.
     *
     * Grid key of an accepted candidate mapped to the id of the visibility region hidden for it.
     */
    private final Map<Long, UUID> reservationRegionIds = new LinkedHashMap<>();
    /**
     * Backed by ConcurrentHashMap, so the cancel loop can iterate while other threads add or
     * remove futures without ConcurrentModificationException.
     *
     * Holds each in-flight future until its completion callback has run on the server thread.
     */
    private final Set<CompletableFuture<?>> backgroundOperations = ConcurrentHashMap.newKeySet();
    /**
     * Searches are appended at the tail; cancelLocate walks from the head, so the oldest
     * unfinished search of an owner is cancelled first.
     *
     * FIFO of pending locate searches. Only the head is driven each tick, and finished searches
     * are popped from the front.
     */
    private final Deque<LocateSearch> locateSearches = new ArrayDeque<>();
    private final StructureProbeManager structureProbeManager = new StructureProbeManager();
    private StructurePositionResolver positionResolver;
    /**
     * Stays -1 until a LocateSearch assigns it from computeTriggerGridRadius.
     *
     * -1 until assigned; LocateCompetitionScan reads it as the radius of the nearby window.
     *
     * Stays -1 until ensureRuntime computes it alongside a new resolver.
     *
     * Passed to collectInfluencingPositionGridKeys as the search radius.
     */
    private int triggerGridRadius = -1;
    /**
     * Paired with positionResolver: a mismatch with the template manager's current revision forces
     * a full discovery rebuild.
     */
    private long templateIndexRevision = Long.MIN_VALUE;
    /**
     * Incremented on every cancelDiscoveryScans call.
     *
     * Each scan captures this value when it starts, and its result is dropped if the epoch has
     * changed by completion time.
     */
    private long discoveryEpoch;
    /**
     * False until the first maintenance pass, so that pass runs regardless of the tick interval.
     */
    private boolean runtimeRecovered;
    private long lastMaintenanceTick = Long.MIN_VALUE;
    /**
     * Registry revision last pushed to debug viewers; the minimum value never equals a real
     * revision read later, so the first sync after a viewer joins sends.
     */
    private long lastStructureAttemptDebugRevision = Long.MIN_VALUE;

    /**
     * Starts at Long.MIN_VALUE so the first call in any tick always resets the budget.
     */
    private long visibilityScanTick = Long.MIN_VALUE;
    private int visibilityScanBudget;
    /**
     * Grids that visibility expansion may request per game tick, shared by every call in that
     * tick.
     */
    private static final int VISIBILITY_EXPANSION_GRIDS_PER_TICK = 8;
    /**
     * In-flight request for the terrain-capture operations still pending; kept across passes until
     * it completes, then cleared so a later pass requests it again.
     */
    private CompletableFuture<Set<UUID>> pendingTerrainCleanupSnapshot;

    /**
     * Per-region future from finishOperation; an exceptionally completed entry lets a later prune
     * pass queue the same operation again.
     */
    private final Map<UUID, CompletableFuture<Void>> terminalTerrainCleanup = new HashMap<>();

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

    /*
     * Tracks, for one server level, which structure trigger grids near players have been scanned, and
     * answers requests to locate a structure template. getVisibilityDiscovery turns the player's view
     * window into grid indices and grows the previous discovery to cover it. It then asks for scans of
     * unscanned grids within a per-tick budget and reports as resolved only those grids whose key is
     * in scannedTriggerGridKeys. onPlayerTriggeredChunk only queues trigger grid keys. locate first
     * answers from certified or completed buildings; otherwise it queues a LocateSearch and returns
     * that search's future, which callers can query or cancel by owner. The repeat-distance helpers
     * reject a candidate that is too close to a persisted structure of the same template, or that
     * loses on priority to a nearby eligible rival.
     */

    /**
     * Minimum Chebyshev distance from the center chunk to any of the given chunks, or -1 when there
     * is none within the radius.
     */
    private static int distanceToCandidateWindow(ChunkPos center, int radius, Collection<ChunkPos> chunks) {
        // A null center, or no chunks at all, gives the same -1 as "nothing within radius".
        if (center == null || chunks == null || chunks.isEmpty()) {
            return -1;
        }
        long nearest = Long.MAX_VALUE;
        for (ChunkPos chunkPos : chunks) {
            if (chunkPos == null) {
                continue;
            }
            // Coordinates are widened to long before subtracting so extreme chunk coordinates
            // cannot overflow. Example: center (0,0) and chunk (3,-5) give max(3,5) = 5.
            long distance = Math.max(
                    Math.abs((long) chunkPos.x - center.x),
                    Math.abs((long) chunkPos.z - center.z)
            );
            nearest = Math.min(nearest, distance);
        }
        // With radius 4 that 5 yields -1; with radius 5 it yields 5. If every entry was null,
        // nearest stays Long.MAX_VALUE and the result is -1.
        return nearest <= radius ? (int) nearest : -1;
    }

    /**
     * View distance plus one plus two chunks, never below 1. Example: view distance 10 gives 13;
     * view distance -5 gives 1.
     */
    public static int visibilityDiscoveryRadius(int viewDistance) {
        return Math.max(1, viewDistance + 1 + 2);
    }

    public ChunkVisibilityDiscovery getVisibilityDiscovery(ServerLevel level, ChunkPos playerChunk,
                                                           int viewDistance,
                                                           ChunkVisibilityDiscovery previousDiscovery,
                                                           ChunkVisibilityBounds visibilityBounds) {
        if (level == null || playerChunk == null
                || !ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                || !shouldGenerateNaturalStructures(level)) {
            // With generation off, discovery puts no bounds on visibility.
            return ChunkVisibilityDiscovery.UNBOUNDED;
        }
        ensureRuntime(level);
        // Converts the block grid size into chunks, floored at 1. Example: a 256-block grid spans
        // 16 chunks; a grid under 16 blocks counts as 1 chunk.
        int gridChunkSize = Math.max(1, StructureLocationGenerator.getGridSize() / 16);
        int radius = visibilityDiscoveryRadius(viewDistance);
        // floorDiv keeps negative chunks in the right grid: chunk -1 with a 16-chunk grid maps to
        // grid -1, not 0.
        int minGridX = Math.floorDiv(playerChunk.x - radius, gridChunkSize);
        int maxGridX = Math.floorDiv(playerChunk.x + radius, gridChunkSize);
        int minGridZ = Math.floorDiv(playerChunk.z - radius, gridChunkSize);
        int maxGridZ = Math.floorDiv(playerChunk.z + radius, gridChunkSize);

        // The window only widens to the supplied bounds when all four edges are present.
        if (visibilityBounds != null
                && visibilityBounds.westInclusive() != null
                && visibilityBounds.eastExclusive() != null
                && visibilityBounds.northInclusive() != null
                && visibilityBounds.southExclusive() != null) {
            minGridX = Math.min(minGridX, Math.floorDiv(visibilityBounds.westInclusive(), gridChunkSize));
            // Exclusive edges are stepped back by one to reach the last included chunk. Example:
            // eastExclusive 32 with grid size 16 gives grid 1, not 2.
            maxGridX = Math.max(maxGridX, Math.floorDiv(visibilityBounds.eastExclusive() - 1, gridChunkSize));
            minGridZ = Math.min(minGridZ, Math.floorDiv(visibilityBounds.northInclusive(), gridChunkSize));
            maxGridZ = Math.max(maxGridZ, Math.floorDiv(visibilityBounds.southExclusive() - 1, gridChunkSize));
        }

        // Grow the previous discovery window to cover the new bounds; newly uncovered grids are
        // scanned against a per-tick budget.
        ChunkVisibilityBounds previousBounds = previousDiscovery == null ? null : previousDiscovery.bounds();
        boolean hadBounds = previousBounds != null
                && previousBounds.westInclusive() != null && previousBounds.eastExclusive() != null
                && previousBounds.northInclusive() != null && previousBounds.southExclusive() != null;
        // Without previous bounds these defaults form an empty range, and the if below leaves the
        // window untouched.
        int previousMinGridX = hadBounds ? Math.floorDiv(previousBounds.westInclusive(), gridChunkSize) : 0;
        int previousMaxGridX = hadBounds ? Math.floorDiv(previousBounds.eastExclusive() - 1, gridChunkSize) : -1;
        int previousMinGridZ = hadBounds ? Math.floorDiv(previousBounds.northInclusive(), gridChunkSize) : 0;
        int previousMaxGridZ = hadBounds ? Math.floorDiv(previousBounds.southExclusive() - 1, gridChunkSize) : -1;
        if (hadBounds) {
            minGridX = Math.min(minGridX, previousMinGridX);
            maxGridX = Math.max(maxGridX, previousMaxGridX);
            minGridZ = Math.min(minGridZ, previousMinGridZ);
            maxGridZ = Math.max(maxGridZ, previousMaxGridZ);
        }

        // The budget refills once per game time value; several calls in one tick (for example, for
        // several players) draw from the same pool.
        if (visibilityScanTick != level.getGameTime()) {
            visibilityScanTick = level.getGameTime();
            visibilityScanBudget = VISIBILITY_EXPANSION_GRIDS_PER_TICK;
        }
        // The first discovery for a player has no previous window, so it is not limited by the
        // tick budget.
        int expansionBudget = hadBounds ? visibilityScanBudget : Integer.MAX_VALUE;
        // Grid indices go back to chunk coordinates aligned to grid edges. Example: grids -1..2
        // with size 16 give west -16 and east 48.
        ChunkVisibilityBounds expanded = new ChunkVisibilityBounds(
                minGridX * gridChunkSize, (maxGridX + 1) * gridChunkSize,
                minGridZ * gridChunkSize, (maxGridZ + 1) * gridChunkSize);
        ChunkVisibilityDiscovery currentDiscovery = hadBounds
                ? previousDiscovery.expandTo(expanded)
                : ChunkVisibilityDiscovery.unexplored(expanded);
        // Expansion inspects at most 128 pending grids per call; a first discovery inspects all of
        // them.
        List<Long> inspectedKeys = currentDiscovery.pendingGridKeys(gridChunkSize, hadBounds ? 128 : Integer.MAX_VALUE);
        Set<Long> requestedKeys = new LinkedHashSet<>();
        // Already-scanned keys are skipped, and requests stop once the budget is used up; the
        // remaining keys stay unscanned and are picked up on a later call.
        for (long key : inspectedKeys) {
            if (!scannedTriggerGridKeys.contains(key) && requestedKeys.size() < expansionBudget) {
                requestedKeys.add(key);
            }
        }
        requestTriggerGridScans(level, requestedKeys, true);
        // The first discovery is a baseline and is not charged against the budget; only later
        // expansion is.
        if (hadBounds) {
            visibilityScanBudget -= requestedKeys.size();
        }
        return currentDiscovery.resolveGrids(gridChunkSize, inspectedKeys, scannedTriggerGridKeys::contains);
    }

    /**
     * Checks only persisted records of the same template that are IN_PROGRESS or COMPLETED,
     * skipping the candidate's own grid. Distances use anchor X/Z only.
     */
    private static boolean violatesPersistedRepeatDistance(StructurePositionGenerationRegistry registry,
                                                           Candidate candidate) {
        TemplateMetadata metadata = candidate.metadata();
        int minRepeatDistance = metadata == null ? 0 : metadata.getMinRepeatDistance();
        if (minRepeatDistance <= 0) return false;
        // Squared in long to avoid int overflow; the strict less-than below allows a structure at
        // exactly the minimum distance. Example: minimum 100, dx 60, dz 80 gives 10000, which is
        // not below 10000.
        long minDistanceSq = (long) minRepeatDistance * minRepeatDistance;
        for (StructurePositionGenerationRecord existing : registry.getAllRecords()) {
            if (existing == null || existing.gridKey() == candidate.gridKey()) {
                continue;
            }
            if (existing.state() != StructurePositionGenerationState.IN_PROGRESS
                    && existing.state() != StructurePositionGenerationState.COMPLETED) {
                continue;
            }
            if (existing.position() == null
                    || !candidate.position().getTemplateId().equals(existing.position().getTemplateId())) {
                continue;
            }
            long dx = (long) candidate.position().getAnchorX() - existing.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ() - existing.position().getAnchorZ();
            if (dx * dx + dz * dz < minDistanceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when another candidate of the same template, which is not blocked and is marked
     * eligible in both maps, lies within the larger of the two repeat distances and has a smaller
     * unsigned priority value. Example: minimums 50 and 80 apply 80. With equal priorities,
     * neither candidate is preferred by this check.
     */
    private boolean hasPreferredRepeatCandidate(StructurePositionGenerationRegistry registry,
                                                Candidate candidate,
                                                Collection<Candidate> candidates) {
        int minRepeatDistance = candidate.metadata() == null ? 0 : candidate.metadata().getMinRepeatDistance();
        if (minRepeatDistance <= 0 || candidates == null || candidates.isEmpty()) return false;
        for (Candidate other : candidates) {
            if (other == null || other.gridKey() == candidate.gridKey()
                    || !candidate.position().getTemplateId().equals(other.position().getTemplateId())
                    || registry.isBlocked(other.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(other.gridKey()))
                    || !Boolean.TRUE.equals(candidateNaturalEligibility.get(other.gridKey()))) {
                continue;
            }
            int requiredDistance = Math.max(minRepeatDistance,
                    other.metadata() == null ? 0 : other.metadata().getMinRepeatDistance());
            long dx = (long) candidate.position().getAnchorX() - other.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ() - other.position().getAnchorZ();
            if (requiredDistance <= 0 || dx * dx + dz * dz >= (long) requiredDistance * requiredDistance) {
                continue;
            }
            int priorityCompare = Long.compareUnsigned(candidatePriority(other), candidatePriority(candidate));
            if (priorityCompare < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only records the grid containing the chunk; the game time argument is not used here.
     */
    public void onPlayerTriggeredChunk(ServerLevel level, ChunkPos triggerChunk, long gameTime) {
        if (level == null || triggerChunk == null
                || !GenerationScope.shouldAffectWorldChunk(level, triggerChunk)) {
            return;
        }

        pendingFullTriggerGridKeys.add(toTriggerGridKey(triggerChunk));
    }

    /**
     * One progress report from a locate; timings keep the insertion order of the map they were
     * given.
     *
     * Progress report for one tried position: the elapsed time, whether it passed, a reason string
     * (left empty on success by finish), whether it came from a group, and named timings.
     */
    public record LocateAttempt(String templateId, BlockPos position, long elapsedNanos,
                                boolean passed, String reason, boolean groupMember,
                                Map<String, Long> timings) {
        public LocateAttempt {
            // Copies the timings into an unmodifiable LinkedHashMap, so later changes to the
            // caller's map, such as attemptTimings being cleared for the next attempt, do not
            // alter a report already sent, and insertion order is kept. A null map fails here.
            timings = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
        }

        /**
         * Shorter constructors default to empty timings and groupMember false.
         */
        public LocateAttempt(
                String templateId,
                BlockPos position,
                long elapsedNanos,
                boolean passed,
                String reason,
                boolean groupMember
        ) {
            // Shorthand for a report with no timings.
            this(templateId, position, elapsedNanos, passed, reason, groupMember, Map.of());
        }

        public LocateAttempt(
                String templateId,
                BlockPos position,
                long elapsedNanos,
                boolean passed,
                String reason
        ) {
            // Shorthand for a report that is not a group member.
            this(templateId, position, elapsedNanos, passed, reason, false);
        }
    }

    /**
     * Locate with no owner and a progress consumer that ignores reports.
     */
    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin,
                                              int maxGridRadius) {
        return locate(level, templateId, origin, maxGridRadius, null, ignored -> {});
    }

    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin,
                                              int maxGridRadius, String owner, Consumer<LocateAttempt> progress) {
        long started = System.nanoTime();
        // Each of these cases yields an already-completed future holding null, not a failure.
        if (!GenerationScope.isGenerationLevel(level) || templateId == null || origin == null
                || !ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                || !shouldGenerateNaturalStructures(level)) {
            return CompletableFuture.completedFuture(null);
        }
        // The id is normalized before the metadata lookup and before any comparison, so every
        // later check sees the same form.
        templateId = TemplateManager.normalizeTemplateId(templateId);
        if (TemplateManager.getInstance().getMetadata(templateId) == null) {
            return CompletableFuture.completedFuture(null);
        }
        // A negative radius is clamped to 0, which limits known-building matches to the origin's
        // own grid distance.
        int radius = Math.max(0, maxGridRadius);

        BlockPos existing = findKnownBuildingPosition(level, templateId, origin, radius);
        if (existing != null) {
            // A hit from known buildings is checkpointed and reported as passed at once, with no
            // search queued.
            checkpointLocateRecords(level);
            progress.accept(new LocateAttempt(templateId, existing, System.nanoTime() - started, true, ""));
            return CompletableFuture.completedFuture(existing);
        }

        // When the template belongs to a group that can generate naturally, the search looks for
        // the group's anchor while still carrying the requested id.
        String locateTemplateId = locateCandidateTemplate(templateId, StructureGroupConfig.all());
        LocateSearch search = new LocateSearch(level, templateId, locateTemplateId, origin, radius, owner, progress);
        this.locateSearches.addLast(search);
        // The queued search owns this future; nothing in this method completes it.
        return search.result;
    }

    /**
     * Only unfinished searches count. Owners are compared with Objects.equals, so a null owner
     * matches searches started through the short overload.
     */
    public boolean hasLocate(String owner) {
        return this.locateSearches.stream()
                .anyMatch(search -> Objects.equals(search.owner, owner) && !search.result.isDone());
    }

    public boolean cancelLocate(String owner) {
        Iterator<LocateSearch> iterator = this.locateSearches.iterator();
        while (iterator.hasNext()) {
            LocateSearch search = iterator.next();
            // Finished searches left in the deque are skipped rather than removed.
            if (!Objects.equals(search.owner, owner) || search.result.isDone()) continue;
            iterator.remove();
            // The search is closed before its future is cancelled; cancel(false) does not
            // interrupt a running thread.
            search.close();
            search.result.cancel(false);
            return true;
        }
        return false;
    }

    /**
     * Starts from the group manager's certified position, then considers records that no group
     * owns and whose building is not removed from the world. Each must fall within maxGridRadius
     * grids of the origin on both X and Z. Example: radius 2 with a 256-block grid allows 512
     * blocks per axis. The nearest is chosen by squared distance, including Y.
     */
    private static BlockPos findKnownBuildingPosition(ServerLevel level, String templateId,
                                                      BlockPos origin, int maxGridRadius) {
        StructureGroupManager groupManager = StructureGroupManager.get(level);
        BlockPos groupPosition = groupManager.findCertifiedPosition(level, templateId, origin, maxGridRadius);
        BlockPos best = groupPosition;
        double bestDistance = best == null ? Double.MAX_VALUE : best.distSqr(origin);
        long maxDelta = (long) maxGridRadius * StructureLocationGenerator.getGridSize();
        for (StructurePositionGenerationRecord record
                : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            if (groupManager.ownsGrid(record.gridKey())) continue;
            BlockPos candidate = certifiedLocatePosition(level, record, templateId);
            if (candidate == null
                    || BuildingLifecycle.worldRemoved(level, record.simulationBuildingId(), record.realBuildingId())
                    || Math.abs((long) candidate.getX() - origin.getX()) > maxDelta
                    || Math.abs((long) candidate.getZ() - origin.getZ()) > maxDelta) {
                continue;
            }
            double distance = candidate.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The first definition, in list order, that contains the template and can generate naturally
     * wins; otherwise the requested id itself is used.
     */
    static String locateCandidateTemplate(String requestedTemplateId,
                                          List<StructureGroupDefinition> definitions) {
        for (StructureGroupDefinition definition : definitions) {
            if (definition.templates().contains(requestedTemplateId)
                    && StructureGroupConfig.canGenerateNaturally(definition)) {
                return definition.anchor();
            }
        }
        return requestedTemplateId;
    }

    /**
     * Sources are tried in order: group certification, then a null result for any grid a group
     * owns, then the placed building of a completed record, then a passed simulation.
     */
    private static BlockPos certifiedLocatePosition(
            ServerLevel level, StructurePositionGenerationRecord record, String templateId) {
        if (record == null) return null;
        BlockPos groupPosition = StructureGroupManager.get(level)
                .certifiedPosition(level, record.gridKey(), templateId);
        if (groupPosition != null) {
            return groupPosition;
        }
        if (StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
            return null;
        }
        if (record.state() == StructurePositionGenerationState.COMPLETED) {
            return completedLocatePosition(record,
                    record.realBuildingId() == null ? null
                            : PlacedBuildingRegistry.get(level).getBuilding(record.realBuildingId()),
                    templateId);
        }
        SimulatedBuildingRecord simulation = record.simulationBuildingId() == null ? null
                : SimulatedBuildingRegistry.get(level).get(record.simulationBuildingId());
        return passedLocatePosition(record, simulation, templateId);
    }

    private static void checkpointLocateRecords(ServerLevel level) {
        // Simulation, grid and region stores are checkpointed in this order.
        SimulatedBuildingRegistry.get(level).checkpoint(level);
        StructurePositionGenerationRegistry.get(level).checkpoint(level);
        HYWGenerationRegionManager.get(level).checkpoint(level);
    }

    /**
     * A position is given only for an in-progress record whose matching simulation has the same
     * template, a passed probe, a current certificate that authorizes natural placement, and is
     * neither removed nor destroyed. Even then, the placement taken from the probe result must be
     * complete and equal to the simulation's stored placement before its entrance is returned.
     */
    static BlockPos passedLocatePosition(StructurePositionGenerationRecord record,
                                         SimulatedBuildingRecord simulation,
                                         String templateId) {
        if (record == null
                || record.state() != StructurePositionGenerationState.IN_PROGRESS
                || simulation == null
                || !simulation.simulationBuildingId().equals(record.simulationBuildingId())
                || !templateId.equals(simulation.templateId())
                || simulation.probeState() != SimulatedBuildingStates.ProbeState.PROBE_PASSED
                || !ProbeResult.isCurrentCertificate(simulation.lastProbeResult())
                || !ProbeResult.load(simulation.lastProbeResult())
                .authorizesNaturalPlacement(templateId)
                || simulation.materializationState() == SimulatedBuildingStates.MaterializationState.WORLD_REMOVED
                || simulation.buildState() == SimulatedBuildingStates.BuildState.DESTROYED) {
            return null;
        }
        SimulatedBuildingPlacement placement =
                extractPassedPlacement(simulation.lastProbeResult());
        return hasCompletePlacement(placement) && placement.equals(simulation.placement())
                ? placement.entrancePos()
                : null;
    }

    /**
     * The placed building must carry both the record's real building id and the requested
     * template.
     */
    static BlockPos completedLocatePosition(StructurePositionGenerationRecord record,
                                            PlacedBuilding building, String templateId) {
        if (record == null
                || record.state() != StructurePositionGenerationState.COMPLETED
                || building == null
                || !building.getBuildingId().equals(record.realBuildingId())
                || !templateId.equals(building.getTemplateId())) {
            return null;
        }
        return building.getEntrancePos();
    }

    /**
     * Waits for the work until the deadline; returns false if it is still running by then.
     */
    static boolean awaitLocateWork(CompletableFuture<?> work, long deadlineNanos) {
        // A finished future is joined so that a stored failure surfaces as a CompletionException.
        if (work.isDone()) {
            work.join();
            return true;
        }
        long remainingNanos = deadlineNanos - System.nanoTime();
        // A deadline that has already passed returns false without blocking.
        if (remainingNanos <= 0L) {
            return false;
        }
        try {
            work.get(remainingNanos, TimeUnit.NANOSECONDS);
            return true;
        } catch (TimeoutException pending) {
            return false;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the interruption is wrapped, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new CompletionException(interrupted);
        } catch (ExecutionException failed) {
            // The cause is unwrapped so failures arrive in the same CompletionException form that
            // join produces.
            throw new CompletionException(failed.getCause());
        }
    }

    /*
     * Locates a position for a structure template and commits the position it finds as a certified
     * placement that waits for a player to come near. Searches wait in a queue, and each server tick
     * advances only the search at the head, within a shared preparation budget and deadline. A search
     * first tries stored group targets, then stored single slots, then freshly scanned grid
     * candidates. Each attempt moves through biome eligibility, an asynchronous template load, and
     * then either a probe or a group preview. A passed probe goes to persistLocateCertification, which
     * re-checks occupancy and reservation and then writes the generation's probe, simulation, terrain
     * and region records.
     */

    /**
     * One scanned grid. The candidate and the biome result may be null. elapsedNanos is the scan
     * time already spent, which is later subtracted from the attempt's start time.
     *
     * One scanned cell: candidate is null for stored or group cells, biome is null when the
     * candidate was not eligible, and elapsedNanos is the time of its biome check.
     */
    private record LocateScanEntry(long grid, Candidate candidate, LocateBiomeResult biome, long elapsedNanos) {
    }

    /**
     * Advances the head locate search by up to 16,384 steps within one tick's deadline. Each step
     * either polls a pending async stage (group preview, probe, eligibility, template load) or
     * picks the next candidate. A stage that is not ready yet breaks out, and the work resumes on
     * a later tick.
     */
    private void tickLocateSearches(ServerLevel level) {
        // Searches that completed, were cancelled or failed are closed and dropped. This lets a
        // search that failed in the catch below leave the queue on the next tick.
        while (!locateSearches.isEmpty() && locateSearches.peekFirst().result.isDone()) {
            locateSearches.removeFirst().close();
        }
        if (locateSearches.isEmpty()) {
            return;
        }
        LocateSearch search = locateSearches.peekFirst();
        // When the coordinator does not grant this search a turn, nothing runs and no budget is
        // charged this tick.
        if (!StructurePreparationCoordinator.tryAcquire(level, search)) {
            return;
        }
        // The finally block charges time measured from here, so early returns and exceptions still
        // count against the budget.
        long budgetStarted = System.nanoTime();
        try {
            // When near-structure generation is off or natural structures are disabled, the search
            // completes with a null position instead of failing.
            if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration() || !shouldGenerateNaturalStructures(level)) {
                search.finish(null);
                return;
            }
            long deadline = StructurePreparationBudget.deadline(level.getServer());
            for (int step = 0; step < LOCATE_STEPS_PER_TICK && !search.result.isDone(); step++) {
                // The deadline is checked only after step 0, so every granted tick makes at least
                // one step of progress even when it is already over time.
                if (step > 0 && System.nanoTime() >= deadline) {
                    break;
                }

                // A pending group preview is polled before anything else. tick() returning false
                // means it has not finished, so the loop yields the rest of the tick.
                if (search.groupPreview != null) {
                    if (!search.groupPreview.tick()) {
                        break;
                    }
                    BlockPos position = search.groupPreview.result();
                    String reason = search.groupPreview.failureReason();
                    // The group's certification is persisted only on success, and before close()
                    // releases the preview.
                    if (position != null) {
                        search.groupPreview.persistCertification();
                    }
                    search.groupPreview.close();
                    search.groupPreview = null;
                    if (position != null) {
                        search.finish(position);
                        return;
                    }
                    // A failed group preview counts as a failed attempt. The candidate state is
                    // cleared and the loop picks the next source.
                    search.reportAttempt(false, reason);
                    search.clearCandidate();
                    continue;
                }
                if (search.probe != null) {
                    if (!search.probe.tick()) {
                        break;
                    }
                    // Probe timings are merged into the attempt timings before close() discards
                    // the probe.
                    ProbeResult checked = search.probe.result();
                    search.attemptTimings.putAll(search.probe.timings());
                    search.probe.close();
                    search.probe = null;
                    // persistLocateCertification can throw if the world changed while probing. The
                    // catch below then fails the whole search rather than returning a position
                    // that was never committed.
                    if (checked.passed()) {
                        persistLocateCertification(level, search, checked);
                        search.finish(checked.placement().entrancePos());
                        return;
                    }
                    search.reportAttempt(false, checked.failureReason() + ": " + checked.details());
                    search.clearCandidate();
                    continue;
                }
                // With no candidate in hand, sources are taken in a fixed order: stored group
                // targets, then stored single slots, then the scanner.
                if (search.candidate == null) {
                    if (!search.storedGroups.isEmpty()) {
                        StructureGroupManager.LocateTarget target = search.storedGroups.removeFirst();
                        search.visitedGroups.add(target.groupId());
                        BlockPos certified = StructureGroupManager.get(level)
                                .certifiedPosition(level, target.grid(), search.templateId);
                        // A position that is already certified finishes the search at once,
                        // without probing. Locate records are checkpointed first.
                        if (certified != null) {
                            checkpointLocateRecords(level);
                            search.beginAttempt(certified);
                            search.finish(certified);
                            return;
                        }
                        search.beginAttempt(target.anchor().getPosition());
                        search.groupPreview = StructureGroupManager.get(level)
                                .previewLocate(level, target, search.templateId, search.session())
                                .withProgress(search.progress);
                        continue;
                    }
                    if (!search.storedSingles.isEmpty()) {
                        StructurePositionGenerationRecord stored = search.storedSingles.removeFirst();
                        search.visitedGrids.add(stored.gridKey());
                        BlockPos certified = certifiedLocatePosition(
                                level, StructurePositionGenerationRegistry.get(level).get(stored.gridKey()),
                                search.templateId);
                        if (certified != null) {
                            checkpointLocateRecords(level);
                            search.beginAttempt(certified);
                            search.finish(certified);
                            return;
                        }
                        search.beginAttempt(stored.position().getPosition());
                        // A stored single slot can only be retried through its simulated building
                        // record. With no simulation id, or with a record that is missing or
                        // terminated, the attempt fails with the identity reason.
                        search.fixedRecord = stored.simulationBuildingId() == null
                                ? null
                                : SimulatedBuildingRegistry.get(level).get(stored.simulationBuildingId());
                        if (search.fixedRecord == null || locateRecordTerminated(search.fixedRecord)) {
                            search.reportAttempt(false, "command.hundred_years_war.structure.locate.reason.identity");
                            search.clearCandidate();
                            continue;
                        }
                        search.candidate = buildCandidate(stored.gridKey(), stored.position());
                        if (search.candidate == null) {
                            search.reportAttempt(false, "command.hundred_years_war.structure.locate.reason.candidate");
                            search.clearCandidate();
                            continue;
                        }
                    } else {
                        // The scanner hands out ready entries up to the deadline. A null entry
                        // means nothing is ready yet. The search finishes empty only when the scan
                        // is exhausted, no scan future is running and no buffered entries remain;
                        // otherwise it waits for a later tick.
                        LocateScanEntry entry = search.nextScannedCandidate(deadline);
                        if (entry == null) {
                            if (search.scanExhausted && search.scanFuture == null
                                    && search.scannedCandidates.isEmpty()) {
                                search.finish(null);
                            }
                            return;
                        }
                        long key = entry.grid();
                        StructurePositionGenerationRecord stored = StructurePositionGenerationRegistry.get(level)
                                .get(key);
                        StructureGroupManager.LocateTarget group = StructureGroupManager.get(level)
                                .locateTarget(key);
                        // A grid owned by a group is never probed as a single. Its certified
                        // position wins; otherwise the group is previewed once, and only when its
                        // definition includes the searched template.
                        if (group != null) {
                            BlockPos certified = StructureGroupManager.get(level)
                                    .certifiedPosition(level, key, search.templateId);
                            if (certified != null) {
                                checkpointLocateRecords(level);
                                search.beginAttempt(certified);
                                search.finish(certified);
                                return;
                            }
                            if (search.visitedGroups.add(group.groupId())
                                    && group.definition().templates().contains(search.templateId)) {
                                search.beginAttempt(group.anchor().getPosition());
                                search.groupPreview = StructureGroupManager.get(level)
                                        .previewLocate(level, group, search.templateId, search.session())
                                        .withProgress(search.progress);
                            }
                            continue;
                        }
                        // A stored slot for a different template is skipped without counting as an
                        // attempt.
                        if (stored != null) {
                            if (search.candidateTemplateId.equals(stored.position().getTemplateId())) {
                                // An already stored slot for this template counts as a failed attempt.
                                search.beginAttempt(stored.position().getPosition());
                                search.reportAttempt(
                                        false,
                                        stored.state() + ": " + stored.failureReason());
                            }
                            continue;
                        }
                        Candidate candidate = entry.candidate();
                        if (candidate == null) {
                            continue;
                        }
                        search.beginAttempt(candidate.position().getPosition());
                        // Include the scan time already spent on this entry in the attempt's duration.
                        search.attemptStarted -= entry.elapsedNanos();
                        search.candidate = candidate;
                        // The scanned biome result is reused only when it matches this exact
                        // candidate. It is then cached both per search and in the discovery
                        // eligibility map.
                        if (entry.biome() != null && entry.biome().matches(candidate)) {
                            search.biomeResults.put(key, entry.biome());
                            search.discovery.candidateBiomeEligibility.put(key, entry.biome().passed);
                        }
                        // Eligibility is evaluated in the candidate block below during this same
                        // step. Clearing it to null there marks it as done.
                        search.eligibility = new LocateEligibility(level, search, candidate);
                    }
                }
                if (search.candidate != null) {
                    if (search.eligibility != null) {
                        // tick(deadline) returns false while the check is still running, so the
                        // loop yields and polls it again next tick.
                        if (!search.eligibility.tick(deadline)) {
                            break;
                        }
                        boolean allowed = search.eligibility.allowed;
                        String reason = search.eligibility.failureReason;
                        search.eligibility.close();
                        search.eligibility = null;
                        if (!allowed) {
                            search.reportAttempt(false, reason);
                            search.clearCandidate();
                            continue;
                        }
                    }
                    Candidate candidate = search.candidate;
                    // A template that anchors a structure group goes through a group preview
                    // instead of a single-structure probe.
                    StructureGroupDefinition definition = StructureGroupConfig.anchor(
                            candidate.position().getTemplateId());
                    if (definition != null) {
                        search.groupPreview = StructureGroupManager.get(level)
                                .previewLocate(
                                        level,
                                        new StructureGroupManager.LocateTarget(
                                                null,
                                                definition,
                                                candidate.position(),
                                                candidate.gridKey(),
                                                true),
                                        search.templateId,
                                        search.session())
                                .withProgress(search.progress);
                        continue;
                    }
                    // The template is loaded and its profile warmed on the probe executor. The
                    // loop breaks right after submitting, so completion is observed on a later
                    // step or tick.
                    if (search.templateLoading == null) {
                        String id = candidate.position().getTemplateId();
                        int rotation = candidate.position().getRotation();
                        search.templateLoadStarted = System.nanoTime();
                        search.templateLoading = CompletableFuture.supplyAsync(() -> {
                            HywStructureTemplate loadedTemplate = TemplateManager.getInstance()
                                    .loadTemplate(id);
                            if (loadedTemplate == null || loadedTemplate.getTotalBlocks() == 0) {
                                // A missing or zero-block template fails the future. join() then
                                // throws a CompletionException, which the catch below turns into a
                                // failed search.
                                throw new IllegalArgumentException("Missing/empty template: " + id);
                            }
                            StructureProbeContextFactory.warmTemplateProfile(loadedTemplate, rotation);
                            return loadedTemplate;
                        }, ASYNC_PROBE_EXECUTOR);
                        break;
                    }
                    if (!search.templateLoading.isDone()) {
                        break;
                    }
                    // The measured time runs from submission to the step that observed completion,
                    // so it includes the ticks spent waiting.
                    search.attemptTimings.put("template", System.nanoTime() - search.templateLoadStarted);
                    HywStructureTemplate template = search.templateLoading.join();
                    search.templateLoading = null;
                    // A fixed record ignores its own simulation and building and probes its stored chunks.
                    SimulatedBuildingRecord fixed = search.fixedRecord;
                    Set<UUID> ignoredSimulations = fixed == null
                            ? Set.of()
                            : Set.of(fixed.simulationBuildingId());
                    Set<UUID> ignoredBuildings = fixed == null || fixed.realBuildingId() == null
                            ? Set.of()
                            : Set.of(fixed.realBuildingId());
                    // A fresh candidate is probed over its materialization chunks. A fixed record
                    // is probed over its stored placement's required chunks and passes that
                    // placement along as well.
                    search.probe = new StructureLocateProbe(
                            level,
                            candidate.position().getTemplateId(),
                            candidate.position().getPosition(),
                            candidate.position().getRotation(),
                            candidate.position().getGenerationSeed(),
                            candidate.metadata(),
                            template,
                            fixed == null
                                    ? toChunkKeySet(candidate.materializationChunks())
                                    : fixed.placement()
                                    .requiredChunks(),
                            fixed == null ? null : fixed.placement(),
                            ignoredSimulations,
                            ignoredBuildings,
                            search.session(),
                            ASYNC_PROBE_EXECUTOR);
                    continue;
                }
            }
        } catch (RuntimeException exception) {
            search.reportAttempt(false, exception.toString());
            search.close();
            search.result.completeExceptionally(exception);
        } finally {
            // Time is charged whether the tick finished, yielded or threw.
            StructurePreparationBudget.charge(level.getServer(), budgetStarted);
        }
    }

    /** Commits a passed locate probe as a certified placement waiting for a player to approach. */
    private void persistLocateCertification(
            ServerLevel level,
            LocateSearch search,
            ProbeResult checked) {
        Candidate candidate = search.candidate;
        // The certificate must authorize natural placement of exactly the candidate's template.
        // Otherwise nothing is written.
        if (!checked.authorizesNaturalPlacement(candidate.position().getTemplateId())) {
            throw new IllegalStateException("Locate returned an invalid natural certificate");
        }
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        StructurePositionGenerationRecord stored = slots.get(candidate.gridKey());
        SimulatedBuildingPlacement placement = checked.placement();
        UUID ownSimulation = search.fixedRecord == null
                ? null
                : search.fixedRecord.simulationBuildingId();
        // Occupancy is re-checked against the placed box at commit time. Any placed building
        // blocks the commit. A simulated record blocks it only when it has passed its probe, is
        // not terminated and is not this search's own fixed simulation, so a fixed record never
        // collides with itself.
        if (!PlacedBuildingRegistry.get(level).checkCollisions(placement.minPos(), placement.maxPos()).isEmpty()
                || SimulatedBuildingRegistry.get(level).findIntersecting(placement.minPos(), placement.maxPos())
                .stream()
                .anyMatch(record -> !record.simulationBuildingId().equals(ownSimulation)
                        && record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        && !locateRecordTerminated(record))) {
            throw new IllegalStateException("Locate placement occupied before certificate commit: "
                    + placement.entrancePos());
        }
        ActiveGeneration generation;
        // A fresh reservation requires that the grid still has no stored slot, is not owned by a
        // group, respects the persisted repeat distance and has no chunk-footprint conflict. Only
        // then is a new generation created and registered under the grid key.
        if (search.fixedRecord == null) {
            if (stored != null
                    || StructureGroupManager.get(level).ownsGrid(candidate.gridKey())
                    || violatesPersistedRepeatDistance(slots, candidate)
                    || ActiveGeneration.hasChunkFootprintConflict(
                    level, candidate.requiredChunks(), null, null)) {
                throw new IllegalStateException("Locate reservation changed before certificate commit: "
                        + candidate.gridKey());
            }
            generation = ActiveGeneration.create(
                    level,
                    slots,
                    candidate,
                    reservationRegionId(level, candidate.gridKey()),
                    level.getGameTime(),
                    true);
            activeGenerations.put(candidate.gridKey(), generation);
        } else {
            // A fixed commit requires that the stored slot is still IN_PROGRESS for the same
            // simulation, and that the simulated record equals the one captured earlier, is not
            // terminated, and has no real building or active world task.
            SimulatedBuildingRecord current = SimulatedBuildingRegistry.get(level)
                    .get(search.fixedRecord.simulationBuildingId());
            if (stored == null
                    || stored.state() != StructurePositionGenerationState.IN_PROGRESS
                    || !Objects.equals(stored.simulationBuildingId(), ownSimulation)
                    || current == null
                    || !current.equals(search.fixedRecord)
                    || locateRecordTerminated(current)
                    || current.realBuildingId() != null
                    || current.activeWorldTaskId() != null) {
                throw new IllegalStateException("Locate fixed identity changed before certificate commit");
            }
            // The in-memory driver is reused. If it is absent, it is rebuilt from the stored slot,
            // the current record and the slot's region record. Failing to rebuild it aborts the
            // commit.
            generation = activeGenerations.get(candidate.gridKey());
            if (generation == null) {
                generation = ActiveGeneration.recover(
                        stored,
                        current,
                        HYWGenerationRegionManager.get(level).get(stored.regionId()));
                if (generation == null) {
                    throw new IllegalStateException("Locate fixed driver missing");
                }
                activeGenerations.put(candidate.gridKey(), generation);
            }
            // The certificate may not overwrite a driver that is already tied to world
            // construction, through a recovery conflict, a building task or a real building.
            if (generation.worldDriverRecoveryConflict
                    || generation.buildingTaskId != null
                    || generation.realBuildingId != null) {
                throw new IllegalStateException("Locate cannot replace a world construction identity");
            }
        }
        // The driver takes the new placement and a copy of the saved probe result. Any pending
        // recertification is dropped, and the driver is set to wait for a player to approach
        // before materializing.
        generation.applyPlacement(checked.placement());
        generation.probeResultHolder =
                new CompoundTagHolder(checked.save());
        generation.placementAwaitingRecertification = null;
        generation.waitForPlayerApproach = true;
        // The probe-passed record is written first, then the simulated record at zero progress as
        // PLANNED and waiting for a player trigger, with progress driven by the simulation.
        generation.upsertProbePassedRecord(level, level.getGameTime());
        generation.upsertSimulatedRecord(
                level,
                level.getGameTime(),
                0.0F,
                SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER,
                SimulatedBuildingStates.BuildState.PLANNED,
                SimulatedBuildingStates.ProgressAuthority.SIMULATION);
        // Terrain records are checkpointed both before and after the region record is written.
        generation.checkpointTerrainRecords(level);
        generation.upsertRegionRecord(
                level,
                level.getGameTime(),
                RegionPhase.CERTIFIED_WAITING);
        generation.checkpointTerrainRecords(level);
        // Set only after both terrain checkpoints and the region write have succeeded.
        generation.terrainDecisionCheckpointed = true;
        // The committed grid is removed from the candidate index so it is not offered again as a
        // fresh candidate.
        unindexCandidate(level, candidate.gridKey());
        LOGGER.info(
                "Locate certificate committed: template={} grid={} simulation={} entrance={}",
                candidate.position().getTemplateId(),
                candidate.gridKey(),
                generation.simulationBuildingId,
                checked.placement().entrancePos());
    }

    /**
     * A record counts as terminated when either it has been removed from the world or its building
     * is destroyed.
     */
    private static boolean locateRecordTerminated(SimulatedBuildingRecord record) {
        return record.materializationState() == SimulatedBuildingStates.MaterializationState.WORLD_REMOVED
                || record.buildState() == SimulatedBuildingStates.BuildState.DESTROYED;
    }

    /**
     * cancel(false) does not interrupt running work. Each search is closed before the whole queue
     * is cleared.
     */
    private void cancelLocateSearches() {
        for (LocateSearch search : locateSearches) {
            search.result.cancel(false);
            search.close();
        }
        locateSearches.clear();
    }

    /**
     * Holds a tag, copying it on the way in and on every read.
     *
     * Copies the tag when built and again on every read, so edits to the tag passed in or to any
     * returned tag never reach the stored copy.
     *
     * Holds a compound tag, copying it on the way in and on the way out.
     *
     * 持有 NBT 标签的副本，存取时都复制，避免外部修改。
     */
    private record CompoundTagHolder(CompoundTag tag) {
        /**
         * Copies on construction so later changes by the caller to the passed tag never reach the
         * stored one; a null tag stays null.
         *
         * A null tag stays null instead of becoming an empty tag. Copying here means that if the
         * caller later changes the tag it passed in, the held tag does not change.
         */
        private CompoundTagHolder {
            // A null tag stays null, so the holder can represent a missing probe result.
            tag = tag == null ? null : tag.copy();
        }

        /**
         * Returns a fresh copy on every call, so a caller that edits the result cannot change the
         * saved probe result.
         *
         * Each call returns a new copy, so two calls give different objects, changes made to a
         * returned tag never reach the held one, and every access pays for a full copy.
         */
        @Override
        public CompoundTag tag() {
            return tag == null ? null : tag.copy();
        }
    }

    /*
     * Finds where a structure template will be placed near a position for a locate request, doing the
     * work in time-limited steps. A LocateSearch owns one request: its constructor gathers stored
     * group targets and stored in-progress singles, and nextScannedCandidate then takes grid cells
     * from a cursor around the origin in small batches. For each cell it resolves the planned
     * structure, caches it in a private NearbyStructureGenerationManager instance and checks footprint
     * biome rules on ASYNC_LOCATE_EXECUTOR. Each attempt is reported to a progress consumer as a
     * LocateAttempt, and finish or close releases every probe, session, future and cache the search
     * holds.
     */

    /**
     * State of one locate request. It is driven by repeated calls with a deadline and ends when
     * finish completes result, which may be completed with null.
     */
    private static final class LocateSearch implements AutoCloseable {
        private final ServerLevel level;
        private final String templateId;
        private final String candidateTemplateId;
        private final StructureLocateCursor cursor;
        private final Deque<LocateScanEntry> scannedCandidates = new ArrayDeque<>();
        private CompletableFuture<List<LocateScanEntry>> scanFuture;
        private boolean scanExhausted;
        /**
         * Volatile because the biome batch running on the executor reads it between entries to
         * stop early after close.
         */
        private volatile boolean closed;
        private final CompletableFuture<BlockPos> result = new CompletableFuture<>();
        /**
         * A private manager instance, so each search has its own caches and resolver, and close
         * can clear them without affecting other searches.
         */
        private final NearbyStructureGenerationManager discovery = new NearbyStructureGenerationManager();
        private final Map<Long, LocateBiomeResult> biomeResults = new ConcurrentHashMap<>();
        private final Deque<StructureGroupManager.LocateTarget> storedGroups;
        private final Deque<StructurePositionGenerationRecord> storedSingles = new ArrayDeque<>();
        private final Set<UUID> visitedGroups = new HashSet<>();
        private final Set<Long> visitedGrids = new HashSet<>();
        private TerrainSamplingService.NaturalProbeSession terrainSession;
        private Candidate candidate;
        private SimulatedBuildingRecord fixedRecord;
        private LocateEligibility eligibility;
        private CompletableFuture<HywStructureTemplate> templateLoading;
        private StructureLocateProbe probe;
        private StructureGroupManager.LocatePreview groupPreview;
        private final Consumer<LocateAttempt> progress;
        private final String owner;
        private BlockPos attemptPosition;
        private long attemptStarted;

        private LocateSearch(
                ServerLevel level,
                String templateId,
                String candidateTemplateId,
                BlockPos origin,
                int radius,
                String owner,
                Consumer<LocateAttempt> progress
        ) {
            this.progress = progress;
            this.owner = owner;
            this.level = level;
            this.templateId = templateId;
            this.candidateTemplateId = candidateTemplateId;
            // floorDiv rounds toward negative infinity, so with a grid size of 256 an origin X of
            // -1 falls in grid column -1 rather than 0.
            int gridSize = StructureLocationGenerator.getGridSize();
            this.cursor = new StructureLocateCursor(
                    Math.floorDiv(origin.getX(), gridSize),
                    Math.floorDiv(origin.getZ(), gridSize),
                    radius
            );
            discovery.positionResolver = new StructurePositionResolver(level);
            discovery.triggerGridRadius = NearbyStructureGenerationManager.computeTriggerGridRadius();
            this.storedGroups = new ArrayDeque<>(StructureGroupManager.get(level)
                    .locateTargets(templateId, origin, radius));
            // Half-width of the square search box in blocks, computed as a long so a large radius
            // times the grid size cannot overflow int; with radius 4 and grid size 256 it is 1024.
            long limit = (long) radius * gridSize;
            // Collect stored, probe-passed singles of this template that are not yet built, within the search box
            List<StructurePositionGenerationRecord> singles = new ArrayList<>();
            for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
                // Only in-progress records of this template are kept, and grids owned by a group
                // are skipped because storedGroups already covers them.
                if (record.state() != StructurePositionGenerationState.IN_PROGRESS
                        || !templateId.equals(record.position().getTemplateId())
                        || StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
                    continue;
                }
                SimulatedBuildingRecord fixed = record.simulationBuildingId() == null ? null : SimulatedBuildingRegistry.get(level)
                        .get(record.simulationBuildingId());
                // The linked simulated building must have passed its probe, must not be
                // terminated, and neither it nor the record may already have a real building or an
                // active world task.
                if (fixed == null || fixed.probeState() != SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        || NearbyStructureGenerationManager.locateRecordTerminated(fixed)
                        || fixed.realBuildingId() != null || fixed.activeWorldTaskId() != null
                        || record.realBuildingId() != null || record.activeWorldTaskId() != null) {
                    continue;
                }
                HYWGenerationRegionRecord region = record.regionId() == null ? null : HYWGenerationRegionManager
                        .get(level).get(record.regionId());
                if (region != null && (region.realBuildingId() != null || region.activeWorldTaskId() != null)) {
                    continue;
                }
                BlockPos pos = fixed.placement().entrancePos();
                // The box test uses the building's entrance position and long subtraction; records
                // outside the box are dropped before sorting.
                if (Math.abs((long) pos.getX() - origin.getX()) <= limit
                        && Math.abs((long) pos.getZ() - origin.getZ()) <= limit) {
                    singles.add(record);
                }
            }
            // Nearest first, by squared distance from the origin to the record's stored structure
            // position, which can differ from the entrance used in the box test.
            singles.sort(Comparator.comparingDouble(record -> record.position().getPosition().distSqr(origin)));
            this.storedSingles.addAll(singles);
        }

        // Walks grid cells on the calling thread, then checks footprint biomes for the batch on the locate executor.
        private LocateScanEntry nextScannedCandidate(long deadline) {
            // Entries left over from a finished batch are handed out one per call before any new
            // work starts.
            if (!scannedCandidates.isEmpty()) { return scannedCandidates.removeFirst(); }
            if (scanFuture != null) {
                // When the wait reports not done, null is returned and scanFuture is kept, so the
                // next call waits on the same batch instead of rescanning.
                if (!NearbyStructureGenerationManager.awaitLocateWork(scanFuture, deadline)) { return null; }
                scannedCandidates.addAll(scanFuture.join());
                scanFuture = null;
                if (!scannedCandidates.isEmpty()) { return scannedCandidates.removeFirst(); }
            }
            // Once the cursor has run out and no batch or buffered entry remains, every call
            // returns null.
            if (scanExhausted) { return null; }

            List<LocateScanEntry> pending = new ArrayList<>();
            // A batch stops after 32 entries or 16,384 visited cells. The deadline is tested only
            // from the second cell on, so each call advances the cursor by at least one cell even
            // when time has already run out.
            for (int work = 0; work < 16_384 && pending.size() < LOCATE_SCAN_BATCH_SIZE
                    && (work == 0 || System.nanoTime() < deadline); work++) {
                ChunkPos grid = cursor.next();
                if (grid == null) { scanExhausted = true; break; }
                long key = NearbyStructureGenerationManager.toPositionGridKey(grid.x, grid.z);
                // A cell already visited by this search is skipped.
                if (!visitedGrids.add(key)) { continue; }
                StructurePositionGenerationRecord stored = StructurePositionGenerationRegistry.get(level).get(key);
                StructureGroupManager.LocateTarget group = StructureGroupManager.get(level).locateTarget(key);
                if (stored != null || group != null) {
                    // Cells with a stored record or a group target go out as entries with no
                    // candidate and no biome result, which the async step passes through
                    // unchanged.
                    pending.add(new LocateScanEntry(key, null, null, 0L));
                    continue;
                }
                Candidate candidate = discovery.candidateCache.get(key);
                if (candidate == null) {
                    // A cell is recorded as missing only when the resolver finds nothing; cells
                    // whose structure belongs to another template are skipped each time they are
                    // reached.
                    if (discovery.missingCandidateGridKeys.contains(key)) { continue; }
                    StructurePosition position = discovery.positionResolver.getStructureAt(grid.x, grid.z);
                    if (position == null) { discovery.missingCandidateGridKeys.add(key); continue; }
                    if (!candidateTemplateId.equals(position.getTemplateId())) { continue; }
                    candidate = NearbyStructureGenerationManager.buildCandidate(key, position);
                    if (candidate == null) { continue; }
                    discovery.candidateCache.put(key, candidate);
                }
                // Checked again because a candidate taken from the cache was built without the
                // template test above.
                if (!candidateTemplateId.equals(candidate.position().getTemplateId())) {
                    continue;
                }
                LocateEligibility eligibility = new LocateEligibility(level, this, candidate);
                // Only candidates with no initial failure get a biome rule snapshot with passed
                // false; ineligible ones carry a null biome and are not checked asynchronously.
                boolean eligible = eligibility.initialFailure(StructurePositionGenerationRegistry.get(level), candidate) == null;
                pending.add(new LocateScanEntry(key, candidate,
                        eligible ? new LocateBiomeResult(candidate, false) : null, 0L));
            }
            if (pending.isEmpty()) { return null; }
            // The batch is copied into an immutable list before being handed to the executor
            // thread.
            List<LocateScanEntry> batch = List.copyOf(pending);
            scanFuture = CompletableFuture.supplyAsync(() -> {
                List<LocateScanEntry> completed = new ArrayList<>();
                for (LocateScanEntry entry : batch) {
                    // Throwing makes the future complete exceptionally, so a closed search stops
                    // after the current entry rather than finishing the batch.
                    if (closed) { throw new CancellationException("Locate stopped"); }
                    if (entry.candidate() == null || entry.biome() == null) {
                        completed.add(entry);
                        continue;
                    }
                    long started = System.nanoTime();
                    LocateBiomeResult cached = biomeResults.get(entry.grid());
                    // A cached result is reused only when its rule snapshot still matches the
                    // candidate; otherwise the footprint biome rules are evaluated again.
                    boolean passed = cached != null && cached.matches(entry.candidate())
                            ? cached.passed
                            : discovery.passesFootprintBiomeRules(level, entry.candidate());
                    completed.add(new LocateScanEntry(entry.grid(), entry.candidate(),
                            new LocateBiomeResult(entry.biome(), passed), System.nanoTime() - started));
                }
                return List.copyOf(completed);
            }, NearbyStructureGenerationManager.ASYNC_LOCATE_EXECUTOR);
            if (!NearbyStructureGenerationManager.awaitLocateWork(scanFuture, deadline)) { return null; }
            scannedCandidates.addAll(scanFuture.join());
            scanFuture = null;
            // Null here does not always mean the search is over: a batch of placeholders can be
            // consumed later, and scanExhausted tells the cases apart.
            return scannedCandidates.isEmpty() ? null : scannedCandidates.removeFirst();
        }

        /**
         * Opens the terrain session on first use and reuses it until close, so searches that never
         * sample terrain never open one.
         */
        private TerrainSamplingService.NaturalProbeSession session() {
            if (terrainSession == null) {
                terrainSession = TerrainSamplingService.openTransientSession(level);
            }
            return terrainSession;
        }

        private final Map<String, Long> attemptTimings = new LinkedHashMap<>();
        private long templateLoadStarted;
        /**
         * Starts timing an attempt and discards timings left from the previous one.
         */
        private void beginAttempt(BlockPos position) { attemptTimings.clear(); this.attemptPosition = position; this.attemptStarted = System.nanoTime(); }
        private void reportAttempt(boolean passed, String reason) {
            // Each beginAttempt produces at most one report, because attemptPosition is cleared
            // here, and nothing is reported once the result is complete.
            if (attemptPosition == null || result.isDone()) { return; }
            BlockPos position = attemptPosition;
            attemptPosition = null;
            // Probe timings are merged in last, so they replace attempt timings that use the same
            // names.
            if (probe != null) { attemptTimings.putAll(probe.timings()); }
            progress.accept(new LocateAttempt(templateId, position, System.nanoTime() - attemptStarted,
                    passed, reason, false, attemptTimings));
        }

        /**
         * Releases everything tied to the current candidate: it closes the eligibility, probe and
         * group preview and cancels template loading, then resets the fields so the next candidate
         * starts fresh.
         */
        private void clearCandidate() {
            if (eligibility != null) { eligibility.close(); }
            if (templateLoading != null) {
                templateLoading.cancel(true);
            }
            if (probe != null) { probe.close(); }
            if (groupPreview != null) { groupPreview.close(); }
            eligibility = null; templateLoading = null; probe = null; groupPreview = null;
            candidate = null; fixedRecord = null;
            discovery.candidateBiomeEligibility.clear();
            discovery.candidateNaturalEligibility.clear();
            // Caches are bounded by clearing them wholesale once they pass a size, 16,384 entries
            // for per-grid maps and 262,144 for chunk biomes, rather than by evicting single
            // entries.
            if (biomeResults.size() > 16_384) { biomeResults.clear(); }
            if (discovery.candidateCache.size() > MAX_DISCOVERY_CACHE_ENTRIES) { discovery.candidateCache.clear(); }
            if (discovery.missingCandidateGridKeys.size() > MAX_DISCOVERY_CACHE_ENTRIES) { discovery.missingCandidateGridKeys.clear(); }
            if (discovery.biomeIdByChunkKey.size() > MAX_BIOME_CACHE_ENTRIES) { discovery.biomeIdByChunkKey.clear(); }
        }

        /**
         * A non-null position is reported as a passed attempt. close runs before result completes,
         * so resources are released before a waiting caller sees the position; a null result means
         * nothing was found.
         */
        private void finish(BlockPos position) {
            if (position != null) { reportAttempt(true, ""); }
            close();
            result.complete(position);
        }

        @Override
        public void close() {
            // Set first so that a running biome batch stops at its next entry even though
            // cancelling the future does not interrupt it.
            closed = true;
            if (scanFuture != null) { scanFuture.cancel(true); scanFuture = null; }
            scannedCandidates.clear();
            clearCandidate();
            if (terrainSession != null) {
                terrainSession.close();
                terrainSession = null;
            }
            storedGroups.clear();
            storedSingles.clear();
            biomeResults.clear();
            // Releases whatever the preparation coordinator holds for this search, keyed by this
            // instance.
            StructurePreparationCoordinator.release(level, this);
            discovery.candidateCache.clear();
            discovery.missingCandidateGridKeys.clear();
            discovery.biomeIdByChunkKey.clear();
        }
    }

    /**
     * Snapshot of a candidate's biome rules together with the outcome; the snapshot lets a cached
     * outcome be trusted only while those rules are unchanged.
     */
    private static final class LocateBiomeResult {
        final TemplateMetadata metadata;
        final TemplateHorizontalOccupancy occupancy;
        final List<ChunkPos> occupiedChunks;
        final boolean validProportions;
        final Set<ResourceLocation> blacklist;
        final Map<ResourceLocation, Double> proportions;
        final boolean passed;

        LocateBiomeResult(Candidate candidate, boolean passed) {
            this.metadata = candidate.metadata();
            this.occupancy = metadata.getHorizontalOccupancy();
            // Lists, sets and maps are copied, so later changes to the candidate or metadata
            // cannot alter the snapshot.
            this.occupiedChunks = List.copyOf(candidate.occupiedChunks());
            this.validProportions = metadata.hasValidBiomeProportions();
            this.blacklist = Set.copyOf(metadata.getBiomeBlacklist());
            this.proportions = Map.copyOf(metadata.getBiomeProportions());
            this.passed = passed;
        }

        /**
         * Keeps an existing rule snapshot and attaches a new outcome; this is how the async batch
         * turns a pending snapshot with passed false into the real result.
         */
        LocateBiomeResult(LocateBiomeResult rules, boolean passed) {
            this.metadata = rules.metadata;
            this.occupancy = rules.occupancy;
            this.occupiedChunks = rules.occupiedChunks;
            this.validProportions = rules.validProportions;
            this.blacklist = rules.blacklist;
            this.proportions = rules.proportions;
            this.passed = passed;
        }

        boolean matches(Candidate candidate) {
            TemplateMetadata current = candidate.metadata();
            // Metadata and occupancy are compared by identity and the rest by value, so replacing
            // the metadata object invalidates the result even when its contents are equal.
            return metadata == current
                    && occupancy == current.getHorizontalOccupancy()
                    && occupiedChunks.equals(candidate.occupiedChunks())
                    && validProportions == current.hasValidBiomeProportions()
                    && blacklist.equals(current.getBiomeBlacklist())
                    && proportions.equals(current.getBiomeProportions());
        }
    }

    /**
     * Runs a dependency scan for the target to completion and returns its result.
     */
    static <T> List<T> locateDependencies(List<T> candidates, T target, Comparator<T> priority, BiPredicate<T, T> conflicts) {
        // Advances the scan with an unlimited budget until it reports completion, then returns its
        // result; the empty loop body relies on advance doing all the work.
        LocateDependencyScan<T> scan = new LocateDependencyScan<>(candidates, target, priority, conflicts);
        while (!scan.advance(Integer.MAX_VALUE)) { }
        return scan.result();
    }

    /**
     * Per-candidate check state for a search; clearCandidate closes it when the search moves on.
     *
     * Decides incrementally whether a located target candidate may generate, checking the
     * target first and competing candidates afterwards.
     */
    private static final class LocateEligibility implements AutoCloseable {
        private final ServerLevel level;
        private final LocateSearch search;
        private final Candidate target;
        /**
         * Candidates in check order. Entries from index next onward have not yet been started by
         * tick; it starts as the target alone and is rebuilt once competitors are prepared.
         */
        private List<Candidate> candidates;
        /**
         * Final order used by the greedy acceptance pass in tick. It holds only the target until
         * the dependency scan finishes.
         */
        private List<Candidate> decisionOrder;
        private boolean competitorsPrepared;
        private LocateCompetitionScan competitionScan;
        /**
         * In-flight checks keyed by grid key, in insertion order. close cancels all of them.
         */
        private final Map<Long, PendingCheck> checks = new LinkedHashMap<>();
        private int next;
        private boolean allowed;
        /**
         * Failure message key reported when no more specific reason has been set.
         *
         * Reported when tick ends without a more specific reason for the target.
         */
        private String failureReason = "command.hundred_years_war.structure.locate.reason.candidate";

        private LocateEligibility(ServerLevel level, LocateSearch search, Candidate target) {
            this.level = level;
            this.search = search;
            this.target = target;
            // The target starts as the only candidate in a mutable list, and the decision order
            // starts as just the target.
            this.candidates = new ArrayList<>(List.of(target));
            this.decisionOrder = List.of(target);
        }

        private boolean prepareCompetitors(long deadline) {
            // The competition scan is created on the first call and kept, so later calls with new
            // deadlines continue it instead of restarting.
            if (competitionScan == null) { competitionScan = new LocateCompetitionScan(); }
            return competitionScan.advance(deadline);
        }

        /*
         * Tracks structure candidates resolved from a position grid and decides, in deadline-bounded
         * steps, whether one located target candidate may generate. Resolved candidates, grid keys with no
         * structure, and per-candidate biome and saved-chunk verdicts are cached on the manager, so locate
         * searches and discovery scans share them. LocateEligibility checks the target asynchronously
         * first, then gathers competitors from a nearby trigger window and from repeat-distance windows,
         * orders them by priority, and walks that order greedily until the target is accepted or rejected.
         * cancelBackgroundOperations tears down locate searches, discovery scans, tracked futures and
         * pending generation work.
         */

        /** Scanning state for the candidates competing with the target. */
        private final class LocateCompetitionScan {
            /**
             * Every candidate found in the trigger-grid window, in window order, including blocked
             * ones. Blocked ones are skipped later when choosing primaries.
             */
            final List<Candidate> nearby = new ArrayList<>();
            /**
             * Non-blocked nearby candidates plus same-template candidates found in their repeat
             * windows. This becomes the input of the dependency scan.
             */
            final Map<Long, Candidate> universe = new LinkedHashMap<>();
            /**
             * Per template, the grid cells already resolved from repeat windows, so overlapping
             * windows of several primaries resolve each cell once.
             */
            final Map<String, Set<Long>> visited = new HashMap<>();
            /**
             * Seeded with the target's key so queueDirect never adds the target to candidates a
             * second time.
             */
            final Set<Long> queued = new HashSet<>(Set.of(target.gridKey()));
            /**
             * Local memo of raw resolver results. It is cleared when 16384 entries are reached,
             * which bounds memory during wide scans.
             */
            final Map<Long, StructurePosition> positions = new HashMap<>();
            final StructureGridWindowCursor nearbyWindow;
            StructureLocateCursor directWindow;
            StructureGridWindowCursor repeatWindow;
            Candidate primary;
            int primaryIndex;
            boolean nearbyDone;
            LocateDependencyScan<Candidate> dependencies;

            LocateCompetitionScan() {
                // The nearby window is centred on the trigger grid cell of the target's anchor
                // chunk, with the manager's trigger radius.
                long center = toTriggerGridKey(target.anchorChunk());
                int radius = search.discovery.triggerGridRadius;
                int centerX = ChunkPos.getX(center);
                int centerZ = ChunkPos.getZ(center);
                this.nearbyWindow = new StructureGridWindowCursor(centerX, centerZ, radius);

                // Grid coordinates pass through the same fixed XOR transform that is used for
                // every repeat window. A direct window exists only when the target has a positive
                // repeat distance and the transformed coordinates lie within radius of the window
                // centre.
                int targetX = ChunkPos.getX(target.gridKey()) ^ 0x48595733;
                int targetZ = ChunkPos.getZ(target.gridKey()) ^ 0x47524945;
                int distance = target.metadata().getMinRepeatDistance();
                if (distance > 0 && Math.abs((long) targetX - centerX) <= radius
                        && Math.abs((long) targetZ - centerZ) <= radius) {
                    this.directWindow = new StructureLocateCursor(targetX, targetZ, repeatRadius(distance));
                }
            }

            /**
             * Ceiling of distance over grid size, plus one cell of margin. With distance 100 and
             * grid size 32: (100 + 31) / 32 = 4, then 5. The grid size is floored at 1 so the
             * division cannot be by zero.
             */
            private int repeatRadius(int distance) {
                int size = Math.max(1, StructureLocationGenerator.getGridSize());
                return (int) (((long) distance + size - 1L) / size + 1L);
            }

            /**
             * Lookup order: shared cache, negative cache, local memo, then the resolver. A null
             * template accepts any template. A template mismatch returns null but is not recorded
             * as missing, because the cell still holds a structure for other queries.
             */
            private Candidate resolve(ChunkPos grid, String template) {
                long key = toPositionGridKey(grid.x, grid.z);
                Candidate cached = search.discovery.candidateCache.get(key);
                if (cached != null) {
                    return template == null || template.equals(cached.position().getTemplateId()) ? cached : null;
                }
                if (search.discovery.missingCandidateGridKeys.contains(key)) {
                    return null;
                }
                StructurePosition position = positions.get(key);
                if (position == null) {
                    position = search.discovery.positionResolver.getStructureAt(grid.x, grid.z);
                    if (position == null) {
                        search.discovery.missingCandidateGridKeys.add(key);
                        return null;
                    }
                    if (positions.size() >= 16384) {
                        positions.clear();
                    }
                    positions.put(key, position);
                }
                if (template != null && !template.equals(position.getTemplateId())) {
                    return null;
                }
                Candidate candidate = buildCandidate(key, position);
                // A null from buildCandidate is not cached, so a later resolve of that cell builds
                // again.
                if (candidate != null) {
                    search.discovery.candidateCache.put(key, candidate);
                }
                return candidate;
            }

            /**
             * Queues a candidate only if it is a same-template, higher-priority repeat rival of
             * the target not yet queued. Returns true once the unstarted queue can fill the free
             * parallel slots. With 8 slots and 3 checks running, it returns true when 5 candidates
             * wait past next.
             */
            private boolean queueDirect(Candidate candidate) {
                if (candidate == null || !preferredRepeat(candidate) || !queued.add(candidate.gridKey())) {
                    return false;
                }
                candidates.add(candidate);
                return candidates.size() - next >= Math.max(
                        1,
                        LOCATE_PARALLEL_CHECKS - checks.size()
                );
            }

            /**
             * Phases run in a fixed order: direct window, nearby window, each primary's repeat
             * window, building the dependency scan, then stepping it. Work stops after 16384 steps
             * or at the deadline. It returns true only when competitors are fully ordered. A false
             * return after queueDirect lets tick start checks before scanning further.
             */
            boolean advance(long deadline) {
                StructurePositionGenerationRegistry records = StructurePositionGenerationRegistry.get(level);
                for (int work = 0; work < 16384
                        && System.nanoTime() < deadline; work++) {
                    if (directWindow != null) {
                        ChunkPos grid = directWindow.next();
                        if (grid == null) {
                            directWindow = null;
                            continue;
                        }
                        if (queueDirect(resolve(grid, target.position().getTemplateId()))) {
                            return false;
                        }
                        continue;
                    }
                    if (!nearbyDone) {
                        ChunkPos grid = nearbyWindow.next();
                        if (grid == null) {
                            nearbyDone = true;
                            continue;
                        }
                        Candidate candidate = resolve(grid, null);
                        if (candidate != null) {
                            nearby.add(candidate);
                        }
                        // Blocked candidates stay in nearby for bookkeeping but are never queued
                        // for checks.
                        if (candidate != null && !records.isBlocked(candidate.gridKey())
                                && queueDirect(candidate)) {
                            return false;
                        }
                        continue;
                    }
                    if (primary != null) {
                        ChunkPos grid = repeatWindow.next();
                        if (grid == null) {
                            primary = null;
                            repeatWindow = null;
                            continue;
                        }
                        String template = primary.position().getTemplateId();
                        // Set.add returns false for a cell this template already visited, so the
                        // cell is skipped.
                        if (!visited.computeIfAbsent(template, value -> new HashSet<>()).add(grid.toLong())) {
                            continue;
                        }
                        Candidate candidate = resolve(grid, template);
                        if (candidate != null) {
                            universe.put(candidate.gridKey(), candidate);
                        }
                        if (queueDirect(candidate)) {
                            return false;
                        }
                        continue;
                    }
                    if (primaryIndex < nearby.size()) {
                        Candidate candidate = nearby.get(primaryIndex++);
                        // Blocked candidates join neither the universe nor the repeat-window
                        // expansion.
                        if (records.isBlocked(candidate.gridKey())) {
                            continue;
                        }
                        universe.put(candidate.gridKey(), candidate);
                        int distance = candidate.metadata().getMinRepeatDistance();
                        // Only templates with a positive repeat distance open a repeat window.
                        // Others contribute just themselves to the universe.
                        if (distance > 0) {
                            primary = candidate;
                            repeatWindow = new StructureGridWindowCursor(
                                    ChunkPos.getX(candidate.gridKey()) ^ 0x48595733,
                                    ChunkPos.getZ(candidate.gridKey()) ^ 0x47524945,
                                    repeatRadius(distance)
                            );
                        }
                        continue;
                    }
                    if (dependencies == null) {
                        // Orders the universe with the target by unsigned candidatePriority and
                        // links candidates that overlap or break repeat distance. The lower value
                        // sorts first.
                        dependencies = new LocateDependencyScan<>(
                                new ArrayList<>(universe.values()), target,
                                (left, right) -> Long.compareUnsigned(
                                        candidatePriority(left), candidatePriority(right)),
                                LocateEligibility::overlapsOrRepeats
                        );
                        continue;
                    }
                    // Advances one unit per loop turn, so the work and deadline bounds still apply
                    // between units.
                    if (!dependencies.advance(1)) {
                        continue;
                    }
                    // The list is not rebuilt while checks are in flight or candidates still wait
                    // to start, so no queued check is lost.
                    if (!checks.isEmpty() || next < candidates.size()) {
                        return false;
                    }
                    decisionOrder = dependencies.result();
                    // Rebuilt as the target first, then its preferred repeat rivals, then every
                    // other candidate in decision order. next resets to 0, but tick skips
                    // candidates whose verdicts are already stored.
                    candidates = new ArrayList<>();
                    candidates.add(target);
                    for (Candidate candidate : decisionOrder) {
                        if (preferredRepeat(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                    for (Candidate candidate : decisionOrder) {
                        if (candidate.gridKey() != target.gridKey() && !preferredRepeat(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                    next = 0;
                    competitorsPrepared = true;
                    return true;
                }
                return false;
            }
        }

        /** Checks the rejection reasons that depend on the candidate alone. */
        private String initialFailure(StructurePositionGenerationRegistry records, Candidate candidate) {
            String prefix = "command.hundred_years_war.structure.locate.reason.";
            if (records.isBlocked(candidate.gridKey())) {
                return prefix + "reserved";
            }
            if (intersectsServerSpawnExclusion(level, candidate)) {
                return prefix + "spawn";
            }
            if (violatesPersistedRepeatDistance(records, candidate)) {
                return prefix + "repeat";
            }
            if (violatesPersistedBuildingBounds(records, candidate)) {
                return prefix + "overlap";
            }
            for (ChunkPos chunk : candidate.materializationChunks()) {
                // Each materialization chunk must be in generation scope and inside the world
                // border at both its origin and its far corner, 15 blocks along x and z, so the
                // whole 16×16 chunk is covered.
                if (!GenerationScope.shouldAffectWorldChunk(level, chunk)
                        || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition())
                        || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition().offset(15, 0, 15))) {
                    return prefix + "border";
                }
            }
            return null;
        }

        /**
         * True when other is a different candidate of the same template, the target has a positive
         * repeat distance, other's unsigned priority value is strictly smaller, and the anchors
         * are closer than the larger repeat distance. With distances 40 and 64 and dx 30, dz 40:
         * 2500 < 4096, so true.
         */
        private boolean preferredRepeat(Candidate other) {
            if (other.gridKey() == target.gridKey() || target.metadata().getMinRepeatDistance() <= 0
                    || !target.position().getTemplateId().equals(other.position().getTemplateId())
                    || Long.compareUnsigned(candidatePriority(other), candidatePriority(target)) >= 0) {
                return false;
            }
            long distance = Math.max(target.metadata().getMinRepeatDistance(),
                    other.metadata().getMinRepeatDistance());
            long dx = (long) target.position().getAnchorX() - other.position().getAnchorX();
            long dz = (long) target.position().getAnchorZ() - other.position().getAnchorZ();
            return dx * dx + dz * dz < distance * distance;
        }

        /**
         * Early exit used between async steps. It rejects as soon as a verdict is certain: the
         * target fails initial checks, its biome or natural verdict is false, or a preferred rival
         * has already passed everything. Undecided verdicts never reject. On rejection it stores
         * failureReason and returns true.
         */
        private boolean rejectKnownFailure(StructurePositionGenerationRegistry records) {
            String prefix = "command.hundred_years_war.structure.locate.reason.";
            String reason = initialFailure(records, target);
            if (reason == null && Boolean.FALSE.equals(search.discovery.candidateBiomeEligibility.get(target.gridKey()))) {
                reason = prefix + "biome";
            }
            if (reason == null && Boolean.FALSE.equals(search.discovery.candidateNaturalEligibility
                    .get(target.gridKey()))) {
                reason = prefix + "generated";
            }
            if (reason == null) {
                for (Candidate other : candidates) {
                    if (preferredRepeat(other)
                            && Boolean.TRUE.equals(search.discovery.candidateBiomeEligibility.get(other.gridKey()))
                            && Boolean.TRUE.equals(search.discovery.candidateNaturalEligibility.get(other.gridKey()))
                            && initialFailure(records, other) == null) {
                        reason = prefix + "priority";
                        break;
                    }
                }
            }
            if (reason == null) {
                return false;
            }
            failureReason = reason;
            return true;
        }

        /**
         * Called when biome rules for some candidate no longer match a stored result. Cancels all
         * checks, resets to the target alone, drops that candidate's cached biome result, and
         * clears every shared eligibility verdict, which also discards verdicts discovery scans
         * had stored.
         */
        private void restartChecks(long changedGrid) {
            close();
            next = 0;
            candidates = new ArrayList<>(List.of(target));
            decisionOrder = List.of(target);
            competitorsPrepared = false;
            competitionScan = null;
            search.biomeResults.remove(changedGrid);
            search.discovery.candidateBiomeEligibility.clear();
            search.discovery.candidateNaturalEligibility.clear();
        }

        /**
         * biome is the footprint verdict; saved maps chunk longs to whether a chunk is saved as
         * generated, and is empty when biome failed.
         */
        private record CheckedCandidate(boolean biome, Map<Long, Boolean> saved) {
        }

        /**
         * Asynchronous biome check of one candidate, followed by a scan of its saved generated
         * chunks once the biome check has passed.
         */
        private final class PendingCheck {
            final Candidate candidate;
            final LocateBiomeResult rules;
            final CompletableFuture<Boolean> biome;
            volatile CompletableFuture<Map<Long, Boolean>> disk;
            final CompletableFuture<CheckedCandidate> result;
            volatile boolean cancelled;

            PendingCheck(Candidate candidate) {
                this.candidate = candidate;
                // Snapshot of the rules at creation. tick compares it with the candidate later to
                // detect that the result is stale.
                this.rules = new LocateBiomeResult(candidate, false);
                LocateBiomeResult cached = search.biomeResults.get(candidate.gridKey());
                // A cached biome result is reused only if it still matches the candidate.
                // Otherwise the footprint check runs on ASYNC_LOCATE_EXECUTOR.
                this.biome = cached != null && cached.matches(candidate)
                        ? CompletableFuture.completedFuture(cached.passed)
                        : CompletableFuture.supplyAsync(
                        () -> search.discovery.passesFootprintBiomeRules(level, candidate),
                        ASYNC_LOCATE_EXECUTOR);
                // The disk scan starts only after biome passes. cancelled is checked before and
                // after the scan is created, and disk is volatile. A cancel that races with the
                // start therefore still reaches the scan from either side.
                this.result = biome.thenCompose(passed -> {
                    if (cancelled) {
                        return CompletableFuture.failedFuture(
                                new java.util.concurrent.CancellationException("Locate stopped"));
                    }
                    if (!passed) {
                        return CompletableFuture.completedFuture(new CheckedCandidate(false, Map.of()));
                    }
                    CompletableFuture<Map<Long, Boolean>> scan =
                            StructurePositionProbeStrategy.scanSavedGeneratedChunks(
                                    level, candidate.materializationChunks());
                    disk = scan;
                    if (cancelled) {
                        scan.cancel(true);
                    }
                    return scan.thenApply(saved -> new CheckedCandidate(true, saved));
                });
            }

            /**
             * Cancelling result alone would leave an already started disk scan running, so the
             * scan is cancelled separately.
             */
            void cancel() {
                cancelled = true;
                biome.cancel(true);
                result.cancel(true);
                CompletableFuture<Map<Long, Boolean>> scan = disk;
                if (scan != null) {
                    scan.cancel(true);
                }
            }
        }

        /**
         * Returns true once the decision is final, with allowed or failureReason set. Returns
         * false when more time is needed or the checks were restarted; the caller calls again.
         */
        private boolean tick(long deadline) {
            StructurePositionGenerationRegistry records = StructurePositionGenerationRegistry.get(level);
            // If a verdict exists but the cached rules no longer match its candidate, everything
            // decided so far may be stale, so the checks restart.
            for (Candidate candidate : candidates) {
                LocateBiomeResult cached = search.biomeResults.get(candidate.gridKey());
                if (search.discovery.candidateBiomeEligibility.containsKey(candidate.gridKey())
                        && cached != null && !cached.matches(candidate)) {
                    restartChecks(candidate.gridKey());
                    return false;
                }
            }
            // Each round collects finished checks, starts new ones within the limits, and waits
            // for one to finish. The round cap bounds the loop even if the deadline is never
            // reached.
            for (int round = 0; round < 16384; round++) {
                if (rejectKnownFailure(records)) {
                    return true;
                }
                for (var iterator = checks.entrySet().iterator(); iterator.hasNext();) {
                    PendingCheck check = iterator.next().getValue();
                    if (!check.result.isDone()) {
                        continue;
                    }
                    CheckedCandidate completed = check.result.join();
                    // The rules changed while the check ran, so its verdict is discarded and the
                    // checks restart.
                    if (!check.rules.matches(check.candidate)) {
                        restartChecks(check.candidate.gridKey());
                        return false;
                    }
                    iterator.remove();
                    long grid = check.candidate.gridKey();
                    search.biomeResults.put(grid, new LocateBiomeResult(check.rules, completed.biome));
                    search.discovery.candidateBiomeEligibility.put(grid, completed.biome);
                    // A chunk saved as generated disqualifies the candidate unless it is a natural
                    // trigger chunk, so structures are not placed into terrain that already
                    // exists.
                    boolean fresh = completed.biome && check.candidate.materializationChunks().stream()
                            .noneMatch(chunk -> Boolean.TRUE.equals(completed.saved.get(chunk.toLong()))
                                    && !get(level).naturalTriggerChunkKeys.contains(chunk.toLong()));
                    search.discovery.candidateNaturalEligibility.put(grid, fresh);
                    if (rejectKnownFailure(records)) {
                        return true;
                    }
                }
                if (System.nanoTime() >= deadline) {
                    return false;
                }
                boolean targetReady = Boolean.TRUE.equals(
                        search.discovery.candidateBiomeEligibility.get(target.gridKey()))
                        && Boolean.TRUE.equals(search.discovery.candidateNaturalEligibility.get(target.gridKey()));
                // Competitor scanning starts only after the target passed both checks, nothing
                // waits to start, and a slot is free. A target that fails never pays for the wider
                // scan.
                if (!competitorsPrepared && targetReady && next >= candidates.size()
                        && checks.size() < LOCATE_PARALLEL_CHECKS) {
                    prepareCompetitors(deadline);
                }
                // Total materialization chunks across running checks. New checks stop once 16384
                // would be exceeded, but one check always starts when none run, however large.
                long chunkInputs = checks.values().stream()
                        .mapToLong(check -> check.candidate.materializationChunks().size())
                        .sum();
                while (next < candidates.size() && checks.size() < LOCATE_PARALLEL_CHECKS
                        && System.nanoTime() < deadline) {
                    Candidate candidate = candidates.get(next);
                    if (search.discovery.candidateBiomeEligibility.containsKey(candidate.gridKey())
                            && search.discovery.candidateNaturalEligibility.containsKey(candidate.gridKey())) {
                        next++;
                        continue;
                    }
                    // A candidate that fails initial checks is marked false for both verdicts
                    // without any async work.
                    if (initialFailure(records, candidate) != null) {
                        search.discovery.candidateBiomeEligibility.put(candidate.gridKey(), false);
                        search.discovery.candidateNaturalEligibility.put(candidate.gridKey(), false);
                        next++;
                        continue;
                    }
                    int chunks = candidate.materializationChunks().size();
                    if (!checks.isEmpty() && chunkInputs + chunks > LOCATE_CHECK_CHUNK_WINDOW) {
                        break;
                    }
                    checks.put(candidate.gridKey(), new PendingCheck(candidate));
                    chunkInputs += chunks;
                    next++;
                }
                if (rejectKnownFailure(records)) {
                    return true;
                }
                // Everything prepared, started and collected: leave the loop for the final pass.
                if (competitorsPrepared && next >= candidates.size() && checks.isEmpty()) {
                    break;
                }
                if (!checks.isEmpty()) {
                    // Waits until any check finishes or the deadline passes. A false return means
                    // time ran out.
                    CompletableFuture<?> ready = CompletableFuture.anyOf(checks.values().stream()
                            .map(check -> check.result).toArray(CompletableFuture[]::new));
                    if (!awaitLocateWork(ready, deadline)) {
                        return false;
                    }
                } else if (System.nanoTime() >= deadline) {
                    return false;
                }
            }
            // The round cap was reached before all work finished, so the caller must tick again.
            if (!competitorsPrepared || next < candidates.size() || !checks.isEmpty()) {
                return false;
            }

            // Greedy pass in decision order. A candidate is accepted if it passes every check and
            // neither overlaps nor repeats an already accepted one. The pass stops at the target.
            // If the target is rejected, its reason is kept and allowed stays false.
            List<Candidate> accepted = new ArrayList<>();
            for (Candidate candidate : decisionOrder) {
                String reason = initialFailure(records, candidate);
                String prefix = "command.hundred_years_war.structure.locate.reason.";
                if (reason == null && !Boolean.TRUE.equals(
                        search.discovery.candidateBiomeEligibility.get(candidate.gridKey()))) {
                    reason = prefix + "biome";
                }
                if (reason == null && !Boolean.TRUE.equals(
                        search.discovery.candidateNaturalEligibility.get(candidate.gridKey()))) {
                    reason = prefix + "generated";
                }
                if (reason == null && search.discovery.hasPreferredRepeatCandidate(
                        records, candidate, candidates)) {
                    reason = prefix + "priority";
                }
                if (reason == null && accepted.stream().anyMatch(other ->
                        overlapsOrRepeats(other, candidate))) {
                    reason = prefix + "overlap";
                }
                if (reason != null) {
                    if (candidate.gridKey() == target.gridKey()) {
                        failureReason = reason;
                    }
                    continue;
                }
                accepted.add(candidate);
                if (candidate.gridKey() == target.gridKey()) {
                    allowed = true;
                    return true;
                }
            }
            return true;
        }

        /**
         * Symmetric conflict test: any shared required chunk, or the same template with anchors
         * closer than the larger repeat distance. With distance 50 and dx 30, dz 30: 1800 < 2500,
         * so they conflict. With a distance of 0, only shared chunks count.
         */
        private static boolean overlapsOrRepeats(Candidate first, Candidate second) {
            if (!Collections.disjoint(first.requiredChunks(), second.requiredChunks())) {
                return true;
            }
            if (!first.position().getTemplateId().equals(second.position().getTemplateId())) {
                return false;
            }
            int distance = Math.max(first.metadata().getMinRepeatDistance(),
                    second.metadata().getMinRepeatDistance());
            long dx = (long) first.position().getAnchorX() - second.position().getAnchorX();
            long dz = (long) first.position().getAnchorZ() - second.position().getAnchorZ();
            return distance > 0 && dx * dx + dz * dz < (long) distance * distance;
        }

        @Override
        public void close() {
            for (PendingCheck check : checks.values()) {
                check.cancel();
            }
            checks.clear();
        }
    }

    /** Cancels locate searches, discovery scans, background operations and pending generation work. */
    private void cancelBackgroundOperations() {
        cancelLocateSearches();
        cancelDiscoveryScans();
        for (CompletableFuture<?> future : backgroundOperations) {
            future.cancel(true);
        }
        backgroundOperations.clear();
        for (ActiveGeneration generation : activeGenerations.values()) {
            generation.cancelPendingWork();
        }
    }

    /** Stops eligibility scanning and releases the discovery operation. */
    private void cancelDiscoveryScans() {
        discoveryFocusGridKey = null;
        discoveryWorkTriggerGridKey = null;
        StructurePreparationCoordinator.release(discoveryOperation);
        pendingFullTriggerGridKeys.clear();
        ++discoveryEpoch;
        // Identity-based set, so a future stored under both maps is cancelled and removed only
        // once, whatever its equals does.
        var scans = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<CompletableFuture<?>, Boolean>());
        scans.addAll(candidateBiomeScans.values());
        scans.addAll(candidateEligibilityScans.values());
        for (CompletableFuture<?> scan : scans) {
            scan.cancel(true);
            // Removed from backgroundOperations here so the later cancel loop in
            // cancelBackgroundOperations does not cancel it again.
            backgroundOperations.remove(scan);
        }
        candidateBiomeScans.clear();
        candidateEligibilityScans.clear();
    }

    /*
     * Drives structure generation for one server level each tick, keeping in-memory work in step with
     * the persisted slot, simulated-building and region registries. Each tick reconciles building
     * lifecycles, then, on generation levels only, rebuilds discovery caches when the template index
     * revision changes and runs throttled maintenance. That maintenance prunes finished slots and
     * re-creates an ActiveGeneration for every IN_PROGRESS slot that no structure group owns. It then
     * advances active generations, retiring finished ones and revealing their regions. Slot records
     * keyed by grid key are the shared source of truth, and the grid- and chunk-keyed caches below are
     * always wiped together.
     */

    /**
     * Order matters: the runtime is rebuilt before anything reads the caches, and maintenance
     * recovers persisted generations before tickActiveGenerations so they advance in the same
     * tick. BuildingLifecycle.reconcile runs for every level, even those outside the generation
     * scope.
     */
    public void tick(ServerLevel level) {
        BuildingLifecycle.reconcile(level);
        if (!GenerationScope.isGenerationLevel(level)) {
            return;
        }
        ensureRuntime(level);
        StructureGroupManager.get(level).tick(level);
        HywChunkManager.get(level).tickGenerationRegionTickets();
        runRuntimeMaintenance(level, level.getGameTime());
        // Full trigger requests queued since the last tick are demoted to the eligibility queue,
        // so each one is retried through the eligibility path on this tick's scan.
        pendingEligibilityTriggerGridKeys.addAll(pendingFullTriggerGridKeys);
        pendingFullTriggerGridKeys.clear();
        retryPendingDiscoveryScans(level);
        schedulePlayerPrioritizedGenerations(level, level.getGameTime());
        tickActiveGenerations(level);
        tickLocateSearches(level);
        syncStructureAttemptDebugViewers(level);
    }

    /**
     * Sends snapshots only when the slot registry revision has moved since the last send, so idle
     * ticks cost one revision read and a player scan.
     */
    private void syncStructureAttemptDebugViewers(ServerLevel level) {
        if (level == null || structureAttemptDebugViewers.isEmpty()) {
            return;
        }
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        long revision = registry.getRevision();
        // Only players in this level count, so a viewer who changes dimension is dropped as well.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            online.add(player.getUUID());
        }
        // Viewers who left the level stop receiving debug snapshots.
        structureAttemptDebugViewers.retainAll(online);
        if (structureAttemptDebugViewers.isEmpty() || revision == lastStructureAttemptDebugRevision) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (structureAttemptDebugViewers.contains(player.getUUID())) {
                sendStructureAttemptDebug(player, true);
            }
        }
        // Recorded only after every remaining viewer has been sent the new revision.
        lastStructureAttemptDebugRevision = revision;
    }

    /**
     * With enabled false an empty attempt list is sent, which lets the client clear its overlay
     * without building a snapshot.
     */
    private void sendStructureAttemptDebug(ServerPlayer player, boolean enabled) {
        List<StructureAttemptDebugPacket.AttemptBounds> attempts = enabled
                ? buildStructureAttemptDebugSnapshot(player.serverLevel())
                : List.of();
        ServerPacketHandler.sendStructureAttemptDebug(player, new StructureAttemptDebugPacket(
                enabled,
                player.serverLevel().dimension().location(),
                attempts));
        // Also advances the shared revision, so the next sync loop does not resend the same state
        // to this player.
        if (enabled) {
            lastStructureAttemptDebugRevision = StructurePositionGenerationRegistry.get(player.serverLevel()).getRevision();
        }
    }

    /**
     * Builds one bounds entry per slot record that has usable bounds from any source; records with
     * none are left out instead of sent as empty boxes.
     */
    private static List<StructureAttemptDebugPacket.AttemptBounds> buildStructureAttemptDebugSnapshot(ServerLevel level) {
        List<StructureAttemptDebugPacket.AttemptBounds> attempts = new ArrayList<>();
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(level);
        PlacedBuildingRegistry placedRegistry = PlacedBuildingRegistry.get(level);
        for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            if (record == null) {
                continue;
            }
            // Prefer the real building's bounds, then a passed simulation, then the attempted placement.
            StructurePlacementHelper.PlacementBounds placement = null;
            if (record.realBuildingId() != null) {
                PlacedBuilding building = placedRegistry.getBuilding(record.realBuildingId());
                if (building != null) {
                    placement = new StructurePlacementHelper.PlacementBounds(building.getMinPos(), building.getMaxPos());
                }
            }
            if (placement == null && record.simulationBuildingId() != null) {
                SimulatedBuildingRecord simulated = simulatedRegistry.get(record.simulationBuildingId());
                // A simulation counts only after its probe passed; failed or pending probes fall
                // through to the attempted placement.
                if (simulated != null
                        && simulated.placement() != null
                        && simulated.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED) {
                    placement = new StructurePlacementHelper.PlacementBounds(simulated.placement().minPos(),
                            simulated.placement().maxPos());
                }
            }
            if (placement == null && hasCompletePlacement(record.attemptedPlacement())) {
                placement = new StructurePlacementHelper.PlacementBounds(record.attemptedPlacement().minPos(),
                        record.attemptedPlacement().maxPos());
            }
            if (placement == null) {
                continue;
            }
            BlockPos min = placement.minPos();
            BlockPos max = placement.maxPos();
            // The packet takes X range, then Z range, then Y range, not X/Y/Z order.
            attempts.add(new StructureAttemptDebugPacket.AttemptBounds(min.getX(), max.getX(), min.getZ(), max.getZ(),
                    min.getY(), max.getY()));
        }
        return attempts;
    }

    /**
     * Returns how many IN_PROGRESS slots were marked failed; slots owned by a structure group are
     * left untouched and not counted. Every active generation is still cancelled and released, and
     * the registries are not checkpointed here.
     */
    public int clearAllGenerationStateForDebug(ServerLevel level, long now) {
        if (level == null) {
            return 0;
        }
        cancelLocateSearches();
        int clearedSlots = 0;
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);
        for (StructurePositionGenerationRecord record : slotRegistry.getAllRecords()) {
            if (record == null || record.state() != StructurePositionGenerationState.IN_PROGRESS) {
                continue;
            }
            if (StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
                continue;
            }
            if (record.regionId() != null) {
                regionManager.remove(record.regionId());
            }
            if (record.simulationBuildingId() != null) {
                simulatedBuildingRegistry.remove(record.simulationBuildingId());
            }
            // Marking the slot terminal first means the pruneTerminalSlotState call below treats
            // it as finished and can queue terrain cleanup for its region.
            slotRegistry.markFailedPermanent(record.gridKey(),
                    "debug_clear",
                    now);
            clearedSlots++;
        }
        for (ActiveGeneration generation : activeGenerations.values()) {
            generation.cancelPendingWork();
            // Releases the preparation claim on the generation's region so that region can be
            // prepared again later.
            StructurePreparationCoordinator.release(level, generation.regionId);
        }
        activeGenerations.clear();
        pruneTerminalSlotState(level);
        playerProbeGenerationKeys.clear();
        return clearedSlots;
    }

    /**
     * Rebuilds the discovery runtime on the first tick (no resolver yet) or whenever the template
     * index revision changes. Active generations and the pending full-trigger queue survive the
     * rebuild; every discovery cache and reservation map is emptied.
     */
    private void ensureRuntime(ServerLevel level) {
        long currentRevision = TemplateManager.getInstance().getTemplateIndexRevision();
        if (positionResolver == null || templateIndexRevision != currentRevision) {
            // Locate searches are cancelled only when a previous resolver exists to have started
            // them.
            if (positionResolver != null) {
                cancelLocateSearches();
            }
            cancelDiscoveryScans();
            // Reservations are cleared before the maps that track them, and obstacle sources are
            // flagged only after the rebuild if clearing actually changed visibility.
            boolean visibilityChanged = clearDiscoveryReservations(level);
            positionResolver = new StructurePositionResolver(level);
            triggerGridRadius = computeTriggerGridRadius();
            candidateCache.clear();
            missingCandidateGridKeys.clear();
            candidateGridKeysByChunkKey.clear();
            resolvedTriggerGridKeys.clear();
            scannedTriggerGridKeys.clear();
            acceptedCandidateGridKeys.clear();
            candidateBiomeEligibility.clear();
            candidateBiomeScanFailures.clear();
            candidateNaturalEligibility.clear();
            candidateEligibilityScanFailures.clear();
            biomeIdByChunkKey.clear();
            pendingEligibilityTriggerGridKeys.clear();
            naturalTriggerChunkKeys.clear();
            reservationRegionIds.clear();
            playerProbeGenerationKeys.clear();
            templateIndexRevision = currentRevision;
            if (visibilityChanged) {
                ChunkVisibilityManager.get(level).markObstacleSourcesChanged();
            }
        }
    }

    private void runRuntimeMaintenance(ServerLevel level, long now) {
        if (level == null) {
            return;
        }
        // Example: with lastMaintenanceTick 100, tick 119 is skipped (19 < 20) and tick 120 runs.
        if (runtimeRecovered && now - lastMaintenanceTick < RUNTIME_MAINTENANCE_INTERVAL_TICKS) {
            return;
        }
        // Pruning runs before recovery so slots that just turned terminal give up their regions
        // before live work is rebuilt.
        pruneTerminalSlotState(level);
        recoverActiveGenerations(level, now);
        runtimeRecovered = true;
        lastMaintenanceTick = now;
    }

    /**
     * Re-creates in-memory generations for persisted IN_PROGRESS slots, skipping group-owned grids
     * and those already active. Each slot ends up completed, permanently failed, or added to
     * activeGenerations, except a world-removed building that is not yet durably removed, which
     * stays IN_PROGRESS and is checked again next pass.
     */
    private void recoverActiveGenerations(ServerLevel level, long now) {
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        for (StructurePositionGenerationRecord slotRecord : slotRegistry.getAllRecords()) {
            if (slotRecord == null
                    || slotRecord.state() != StructurePositionGenerationState.IN_PROGRESS
                    || StructureGroupManager.get(level).ownsGrid(slotRecord.gridKey())
                    || activeGenerations.containsKey(slotRecord.gridKey())) {
                continue;
            }
            if (simulatedBuildingRegistry.worldRemoved(slotRecord.simulationBuildingId(), slotRecord.realBuildingId())) {
                // Only a durable removal completes the slot and reveals its hidden region; until
                // then nothing is changed.
                if (simulatedBuildingRegistry.durablyRemoved(slotRecord.simulationBuildingId(), slotRecord.realBuildingId())) {
                    if (slotRecord.regionId() != null) {
                        regionManager.remove(slotRecord.regionId());
                        ChunkVisibilityManager.get(level).showRegion(slotRecord.regionId());
                    }
                    slotRegistry.markCompleted(slotRecord.gridKey(), now);
                }
                continue;
            }
            SimulatedBuildingRecord simulatedRecord = slotRecord.simulationBuildingId() == null
                    ? null
                    : simulatedBuildingRegistry.get(slotRecord.simulationBuildingId());
            if (simulatedRecord == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "缺少模拟建筑记录", now);
                continue;
            }
            // Once materialized or fully built there is nothing left to drive, so the slot
            // completes without an active generation.
            if (simulatedRecord.materializationState() == SimulatedBuildingStates.MaterializationState.MATERIALIZED
                    || simulatedRecord.buildState() == SimulatedBuildingStates.BuildState.COMPLETED) {
                slotRegistry.markCompleted(slotRecord.gridKey(), now);
                continue;
            }

            HYWGenerationRegionRecord regionRecord = ensureRecoverableRegion(level, slotRecord, simulatedRecord, now);
            if (regionRecord == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "缺少 HYW 区域记录", now);
                continue;
            }
            // recover can still reject the combination of slot, simulation and region, and that
            // also ends the slot as a permanent failure.
            ActiveGeneration recovered = ActiveGeneration.recover(slotRecord, simulatedRecord, regionRecord);
            if (recovered == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "无法恢复活动生成", now);
                continue;
            }
            activeGenerations.put(slotRecord.gridKey(), recovered);
        }
    }

    /**
     * For every non-IN_PROGRESS slot this removes its region and, for permanent failures, its
     * simulated building. Regions still listed as pending terrain-capture operations are queued
     * for finishing. Those cleanups start only after all three registries checkpoint.
     */
    private void pruneTerminalSlotState(ServerLevel level) {
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);

        // The pending-operation snapshot is fetched asynchronously and only consumed once it has completed normally.
        if (pendingTerrainCleanupSnapshot == null) {
            pendingTerrainCleanupSnapshot = NaturalTerrainCaptureService.pendingOperations(level);
        }
        // Until the snapshot has completed normally the set stays empty, so no cleanup is queued
        // this pass although region removal still proceeds.
        Set<UUID> pendingOperations = Set.of();
        if (pendingTerrainCleanupSnapshot.isDone()) {
            if (!pendingTerrainCleanupSnapshot.isCompletedExceptionally()) {
                pendingOperations = pendingTerrainCleanupSnapshot.getNow(Set.of());
            }
            pendingTerrainCleanupSnapshot = null;
        }
        List<UUID> cleanup = new ArrayList<>();

        for (StructurePositionGenerationRecord slotRecord : slotRegistry.getAllRecords()) {
            if (slotRecord == null || slotRecord.state() == StructurePositionGenerationState.IN_PROGRESS) {
                continue;
            }
            UUID operation = slotRecord.regionId();
            if (operation != null) {
                regionManager.remove(operation);
                CompletableFuture<Void> previous = terminalTerrainCleanup.get(operation);
                // Example: a pending operation with no future, or one whose earlier finish failed,
                // is queued; one with a running or successful future is not.
                if (pendingOperations.contains(operation) && (previous == null || previous.isCompletedExceptionally())) {
                    cleanup.add(operation);
                }
            }
            if (slotRecord.state() == StructurePositionGenerationState.FAILED_PERMANENT
                    && slotRecord.simulationBuildingId() != null) {
                simulatedBuildingRegistry.remove(slotRecord.simulationBuildingId());
            }
        }
        // With nothing to finish, no checkpoint is written.
        if (cleanup.isEmpty()) {
            return;
        }
        // The removals are checkpointed first so they are durable before terrain inputs are
        // released; if any checkpoint throws, no operation is finished and each remains pending
        // for the next pass.
        try {
            slotRegistry.checkpoint(level);
            simulatedBuildingRegistry.checkpoint(level);
            regionManager.checkpoint(level);
            for (UUID operation : cleanup) {
                CompletableFuture<Void> future = NaturalTerrainCaptureService.finishOperation(level, operation);
                terminalTerrainCleanup.put(operation, future);
                // Failures are only logged; the failed future stays in the map, which re-qualifies
                // the operation when it next appears as pending.
                future.whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        LOGGER.warn("Terminal terrain operation {} retains its inputs for retry", operation, failure);
                    }
                });
            }
        } catch (RuntimeException failure) {
            LOGGER.warn("Terminal terrain inputs retained because their checkpoint failed", failure);
        }
    }

    /**
     * Returns the slot's stored region if it still exists, otherwise rebuilds one from the slot
     * and simulation and upserts it. The caller treats a null result as a recovery failure.
     */
    private HYWGenerationRegionRecord ensureRecoverableRegion(ServerLevel level,
                                                              StructurePositionGenerationRecord slotRecord,
                                                              SimulatedBuildingRecord simulatedRecord,
                                                              long now) {
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        if (slotRecord.regionId() != null) {
            HYWGenerationRegionRecord existing = regionManager.get(slotRecord.regionId());
            if (existing != null) {
                return existing;
            }
        }

        // Chunk sets come from the recomputed candidate when one can be built. Without one they
        // fall back to the slot's related chunks, then the placement's required chunks.
        Candidate deterministicCandidate = buildCandidate(slotRecord.gridKey(), slotRecord.position());
        Set<Long> hiddenChunks = deterministicCandidate == null
                ? (slotRecord.relatedChunks().isEmpty() ? simulatedRecord.placement().requiredChunks() : slotRecord.relatedChunks())
                : toChunkKeySet(deterministicCandidate.visibilityChunks());
        // Last fallback: a region always hides at least its anchor chunk.
        if (hiddenChunks.isEmpty()) {
            hiddenChunks = Set.of(simulatedRecord.placement().anchorChunk().toLong());
        }
        RegionPhase phase;
        // With no world task and no real building the region is still before building: a building
        // waiting for player trigger is CERTIFIED_WAITING only if a passed locate position exists,
        // otherwise PROBING_HIDDEN; other buildings are WAITING_FULL after a passed probe, else
        // PROBING_HIDDEN. Any task or real building means CATCHING_UP.
        if (simulatedRecord.activeWorldTaskId() == null && simulatedRecord.realBuildingId() == null) {
            if (simulatedRecord.materializationState() == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER) {
                phase = passedLocatePosition(slotRecord, simulatedRecord, simulatedRecord.templateId()) == null
                        ? RegionPhase.PROBING_HIDDEN : RegionPhase.CERTIFIED_WAITING;
            } else {
                phase = simulatedRecord.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        ? RegionPhase.WAITING_FULL : RegionPhase.PROBING_HIDDEN;
            }
        } else {
            phase = RegionPhase.CATCHING_UP;
        }
        // Reusing the slot's region id keeps the slot's reference valid; a fresh random id is used
        // only when the slot never had one.
        UUID regionId = slotRecord.regionId() == null ? UUID.randomUUID() : slotRecord.regionId();
        SimulatedBuildingPlacement savedPlacement = simulatedRecord.placement();
        // A recomputed candidate replaces only the materialization chunk set; entrance, rotation,
        // bounds and anchor keep their saved values.
        SimulatedBuildingPlacement recoveredPlacement = deterministicCandidate == null
                ? savedPlacement
                : new SimulatedBuildingPlacement(
                savedPlacement.entrancePos(),
                savedPlacement.rotation(),
                savedPlacement.minPos(),
                savedPlacement.maxPos(),
                savedPlacement.anchorChunk(),
                toChunkKeySet(deterministicCandidate.materializationChunks()));
        HYWGenerationRegionRecord rebuilt = new HYWGenerationRegionRecord(
                regionId,
                slotRecord.simulationBuildingId(),
                level.dimension(),
                phase,
                recoveredPlacement,
                hiddenChunks,
                1.0f,
                simulatedRecord.realBuildingId(),
                simulatedRecord.activeWorldTaskId(),
                slotRecord.createdAt(),
                now);
        regionManager.upsert(rebuilt);
        // Reads back what the manager stored rather than returning the built record.
        return regionManager.get(regionId);
    }

    /**
     * Drops the slot's region and simulated building, then marks the grid permanently failed with
     * the given reason behind a fixed prefix.
     */
    private void failRecovery(ServerLevel level,
                              StructurePositionGenerationRegistry slotRegistry,
                              HYWGenerationRegionManager regionManager,
                              SimulatedBuildingRegistry simulatedBuildingRegistry,
                              StructurePositionGenerationRecord slotRecord,
                              String reason,
                              long now) {
        if (slotRecord.regionId() != null) {
            regionManager.remove(slotRecord.regionId());
        }
        if (slotRecord.simulationBuildingId() != null) {
            simulatedBuildingRegistry.remove(slotRecord.simulationBuildingId());
        }
        slotRegistry.markFailedPermanent(slotRecord.gridKey(), "恢复失败: " + reason, now);
    }

    /**
     * Finished keys are collected while ticking and removed afterwards, since removing during the
     * entry iteration would break it.
     */
    private void tickActiveGenerations(ServerLevel level) {
        if (activeGenerations.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        List<Long> finishedKeys = new ArrayList<>();
        for (Map.Entry<Long, ActiveGeneration> entry : activeGenerations.entrySet()) {
            ActiveGeneration generation = entry.getValue();
            generation.tick(level, now, structureProbeManager);
            if (generation.isFinished()) {
                finishedKeys.add(entry.getKey());
            }
        }

        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        for (Long gridKey : finishedKeys) {
            ActiveGeneration finishedGeneration = activeGenerations.remove(gridKey);
            // The candidate index for the grid is dropped even if the map no longer held a
            // generation for it.
            unindexCandidate(level, gridKey);
            if (finishedGeneration != null) {
                // Revealing is deferred, and obstacle sources are flagged once per tick rather
                // than once per finished generation.
                visibilityManager.showRegionDeferred(finishedGeneration.regionId);
            }
        }
        if (!finishedKeys.isEmpty()) {
            visibilityManager.markObstacleSourcesChanged();
        }
    }

    /**
     * Size caps: the biome map is emptied above 262,144 entries, and candidate trimming starts
     * when either the candidate cache or the missing set exceeds 16,384, for example 16,385
     * candidates with an empty missing set.
     */
    private void trimDiscoveryCaches(ServerLevel level) {
        if (biomeIdByChunkKey.size() > MAX_BIOME_CACHE_ENTRIES) {
            biomeIdByChunkKey.clear();
        }
        if (candidateCache.size() <= MAX_DISCOVERY_CACHE_ENTRIES && missingCandidateGridKeys.size() <= MAX_DISCOVERY_CACHE_ENTRIES) {
            return;
        }
        missingCandidateGridKeys.clear();
        // Candidates still reserved, accepted or under active generation are kept.
        candidateCache.entrySet().removeIf(entry -> !reservationRegionIds.containsKey(entry.getKey())
                && !acceptedCandidateGridKeys.contains(entry.getKey())
                && !activeGenerations.containsKey(entry.getKey()));
        // The biome map is emptied again on this path even when it was below its own limit.
        biomeIdByChunkKey.clear();
    }

    /*
     * Finds naturally generated structure candidates near a set of trigger grids and decides whether
     * each one is accepted or rejected. The candidate for each affected position grid is resolved and
     * cached. Candidates inside the server spawn protection zone, or clashing with structures already
     * recorded in the registry, are filtered out. Each remaining candidate's region is reserved and
     * hidden. Biome checks and saved-chunk checks then run in the background for one focus candidate
     * at a time. All results are written back on the server thread into maps keyed by grid key. While
     * work is unfinished the trigger grids wait in a pending set, and the coordinator slot held under
     * `discoveryOperation` is released only once no scans are in flight.
     */
    /*
     * All mutable state below is keyed by a position grid key and is read and written on the server
     * thread. Background futures hand their results back through `level.getServer().execute`.
     */

    // Resolves the candidates influencing the given trigger grids, reserves their regions, and runs
    // biome and existing-terrain eligibility checks before accepting them.
    private void requestTriggerGridScans(ServerLevel level, Collection<Long> triggerGridKeys, boolean certifyVisibility) {
        // Returns silently when any input is missing, when the set is empty, or before a resolver
        // is set.
        if (level == null || triggerGridKeys == null || triggerGridKeys.isEmpty() || positionResolver == null) {
            return;
        }
        trimDiscoveryCaches(level);
        // Without visibility certification, discovery runs only when no scans are in flight and
        // the coordinator slot is free. Otherwise the whole request is queued for later.
        if (!certifyVisibility && (!candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || !StructurePreparationCoordinator.isAvailable(level, discoveryOperation))) {
            pendingEligibilityTriggerGridKeys.addAll(triggerGridKeys);
            return;
        }
        Set<Long> desired = new LinkedHashSet<>();
        for (Long triggerGridKey : triggerGridKeys) {
            if (triggerGridKey == null) {
                continue;
            }
            // Whether a grid needs work depends on the certify flag and on whether it was already
            // scanned or resolved.
            if (!needsTriggerGridScan(
                    certifyVisibility,
                    scannedTriggerGridKeys.contains(triggerGridKey),
                    resolvedTriggerGridKeys.contains(triggerGridKey)
            )) {
                continue;
            }
            desired.add(triggerGridKey);
        }
        if (desired.isEmpty()) {
            return;
        }
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        List<Candidate> candidates = new ArrayList<>();
        // Widens the requested trigger grids to every position grid within triggerGridRadius that
        // can influence them. Each key packs grid X and Z the same way as ChunkPos.
        for (long triggerGridKey : collectInfluencingPositionGridKeys(desired, triggerGridRadius)) {
            int gridX = ChunkPos.getX(triggerGridKey);
            int gridZ = ChunkPos.getZ(triggerGridKey);
            long positionGridKey = toPositionGridKey(gridX, gridZ);
            // Blocked grids already have a final outcome in the registry and are skipped before
            // any resolving.
            if (slotRegistry.isBlocked(positionGridKey)) {
                continue;
            }
            Candidate candidate = candidateCache.get(positionGridKey);
            try {
                // The resolver is asked only for grids that are neither cached nor known to be
                // empty. mayHaveStructureAt filters first, so getOrBuildCandidate runs only where
                // a structure is possible.
                if (candidate == null && !missingCandidateGridKeys.contains(positionGridKey)) {
                    if (positionResolver.mayHaveStructureAt(gridX, gridZ)) {
                        candidate = getOrBuildCandidate(level, gridX, gridZ);
                    }
                }
            } catch (RuntimeException ex) {
                // A resolver error aborts the whole request before any reservation is made and
                // before any grid is marked scanned or pending.
                LOGGER.warn(
                        "Failed to resolve deterministic structure anchor ({}, {})",
                        gridX,
                        gridZ,
                        ex
                );
                return;
            }
            if (candidate == null) {
                // Records the miss both when mayHaveStructureAt said no and when no candidate
                // could be built.
                missingCandidateGridKeys.add(positionGridKey);
                continue;
            }
            candidates.add(candidate);
        }
        boolean rawReservationsChanged = false;
        boolean spawnReservationsChanged = false;
        // Candidates overlapping the server spawn protection zone are failed permanently, removed
        // from the index and dropped. If one had a reservation, the visibility obstacles must be
        // refreshed.
        Iterator<Candidate> spawnFilter = candidates.iterator();
        while (spawnFilter.hasNext()) {
            Candidate candidate = spawnFilter.next();
            if (slotRegistry.isBlocked(candidate.gridKey())
                    || !intersectsServerSpawnExclusion(level, candidate)) {
                continue;
            }
            slotRegistry.markFailedPermanent(
                    candidate.gridKey(),
                    candidate.position(),
                    toChunkKeySet(candidate.requiredChunks()),
                    "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u670d\u52a1\u5668\u51fa\u751f\u4fdd\u62a4\u533a\u91cd\u53e0",
                    level.getGameTime()
            );
            spawnReservationsChanged |= reservationRegionIds.containsKey(candidate.gridKey());
            unindexCandidate(level, candidate.gridKey());
            spawnFilter.remove();
        }
        Iterator<Candidate> persistedSpatialFilter = candidates.iterator();
        while (persistedSpatialFilter.hasNext()) {
            Candidate candidate = persistedSpatialFilter.next();
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            // Repeat distance to recorded structures of the same id is tested before overlap with
            // recorded building bounds, so the first matching reason is the one stored.
            String rejectionReason = violatesPersistedRepeatDistance(slotRegistry, candidate)
                    ? "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684\u540c ID \u5efa\u7b51\u8ddd\u79bb\u8fc7\u8fd1"
                    : violatesPersistedBuildingBounds(slotRegistry, candidate)
                    ? "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684 HYW \u5efa\u7b51\u5b8c\u6574\u5916\u6846\u91cd\u53e0"
                    : null;
            if (rejectionReason == null) {
                continue;
            }
            markSpatiallyRejected(slotRegistry, candidate, rejectionReason, level.getGameTime());
            spawnReservationsChanged |= reservationRegionIds.containsKey(candidate.gridKey());
            unindexCandidate(level, candidate.gridKey());
            persistedSpatialFilter.remove();
        }
        // Every surviving candidate gets a reservation. computeIfAbsent keeps an existing id
        // stable, so a region is hidden only the first time it is reserved.
        for (Candidate candidate : candidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            UUID previousReservation = reservationRegionIds.get(candidate.gridKey());
            UUID reservationId = reservationRegionIds.computeIfAbsent(
                    candidate.gridKey(),
                    ignored -> reservationRegionId(level, candidate.gridKey())
            );
            if (previousReservation == null) {
                hideCandidateReservation(level, reservationId, candidate);
            }
            rawReservationsChanged |= previousReservation == null;
        }
        // The certify path marks its grids scanned here, because it returns before the eligibility
        // stage.
        if (certifyVisibility) {
            scannedTriggerGridKeys.addAll(desired);
        }
        if (rawReservationsChanged || spawnReservationsChanged) {
            ChunkVisibilityManager.get(level).markObstacleSourcesChangedDeferred();
        }
        // Visibility certification stops after reserving. The eligibility checks are queued for a
        // later non-certifying call.
        if (certifyVisibility) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        // The coordinator slot is taken here. It is not released on any of the waiting returns
        // below while scans remain in flight.
        if (!candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || !StructurePreparationCoordinator.tryAcquire(level, discoveryOperation)) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        List<Candidate> discoveredCandidates = candidates;
        // Chooses one candidate that is neither blocked nor accepted, using the previous focus key
        // and compareDiscoveryCandidates. Only this candidate can be accepted in this round.
        Candidate focus = selectDiscoveryCandidate(
                discoveredCandidates,
                discoveryFocusGridKey,
                Candidate::gridKey,
                candidate -> !slotRegistry.isBlocked(candidate.gridKey())
                        && !acceptedCandidateGridKeys.contains(candidate.gridKey()),
                (left, right) -> compareDiscoveryCandidates(level, left, right)
        );
        discoveryFocusGridKey = focus == null ? null : focus.gridKey();
        // candidates now holds at most one element, the focus. discoveredCandidates still holds
        // the full list for the check on unresolved work.
        candidates = focus == null ? new ArrayList<>() : new ArrayList<>(List.of(focus));
        // Scans cover the focus plus the extra candidates returned for repeat-distance resolution.
        // Only the primary (focus) keys are failed in the registry or lose their reservation.
        List<Candidate> resolutionCandidates = collectRepeatResolutionCandidates(level, candidates);
        Set<Long> primaryCandidateKeys = new HashSet<>();
        for (Candidate candidate : candidates) {
            primaryCandidateKeys.add(candidate.gridKey());
        }
        candidates.sort((left, right) -> Long.compareUnsigned(candidatePriority(left), candidatePriority(right)));
        boolean waitingForBiome = false;
        // Snapshot compared inside each completion callback to drop results from an older epoch.
        long scanEpoch = discoveryEpoch;
        for (Candidate candidate : resolutionCandidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            if (candidateBiomeEligibility.containsKey(candidate.gridKey())) {
                continue;
            }
            // A non-null immediate answer settles the biome check without a background scan. A
            // false answer on the focus fails it permanently and releases its reservation at once.
            Boolean immediateEligibility = immediateFootprintBiomeEligibility(candidate);
            if (immediateEligibility != null) {
                candidateBiomeEligibility.put(candidate.gridKey(), immediateEligibility);
                if (!immediateEligibility && primaryCandidateKeys.contains(candidate.gridKey())) {
                    slotRegistry.markFailedPermanent(
                            candidate.gridKey(),
                            candidate.position(),
                            toChunkKeySet(candidate.requiredChunks()),
                            "\u6a21\u677f\u7f3a\u5c11\u6709\u6548\u7684\u6c34\u5e73\u5360\u7528\u6216\u7fa4\u7cfb\u5360\u6bd4\u914d\u7f6e",
                            level.getGameTime()
                    );
                    releaseDiscoveryReservation(level, candidate.gridKey());
                }
                continue;
            }
            CompletableFuture<Boolean> scan = candidateBiomeScans.get(candidate.gridKey());
            if (scan == null) {
                // When the cap is reached, this candidate waits for a later call instead of
                // starting a scan.
                if (candidateBiomeScans.size() >= MAX_CONCURRENT_BIOME_SCANS) {
                    waitingForBiome = true;
                    continue;
                }
                CompletableFuture<Boolean> newScan = CompletableFuture.supplyAsync(
                        () -> passesFootprintBiomeRules(level, candidate),
                        ASYNC_DISCOVERY_EXECUTOR
                );
                candidateBiomeScans.put(candidate.gridKey(), newScan);
                backgroundOperations.add(newScan);
                Candidate scannedCandidate = candidate;
                // The callback runs on the server thread. It first removes the future from the
                // tracking sets, so stale epochs and blocked grids still free their scan slot.
                newScan.whenComplete((passed, error) -> level.getServer().execute(() -> {
                    backgroundOperations.remove(newScan);
                    // The two-argument remove drops the entry only while it still maps to this
                    // exact future.
                    candidateBiomeScans.remove(scannedCandidate.gridKey(), newScan);
                    if (discoveryEpoch != scanEpoch) {
                        return;
                    }
                    if (slotRegistry.isBlocked(scannedCandidate.gridKey())) {
                        return;
                    }
                    // A scan error is cached as false and marked as a failure. For the focus this
                    // only releases the reservation and does not fail the slot permanently.
                    if (error != null) {
                        LOGGER.warn(
                                "\u65e0\u6cd5\u786e\u8ba4\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u7fa4\u7cfb\u89c4\u5219: template={}, grid={}",
                                scannedCandidate.position().getTemplateId(),
                                formatGrid(scannedCandidate.gridKey()),
                                error
                        );
                        candidateBiomeEligibility.put(scannedCandidate.gridKey(), false);
                        candidateBiomeScanFailures.add(scannedCandidate.gridKey());
                    } else {
                        candidateBiomeEligibility.put(scannedCandidate.gridKey(), Boolean.TRUE.equals(passed));
                        candidateBiomeScanFailures.remove(scannedCandidate.gridKey());
                    }
                    if (!Boolean.TRUE.equals(passed) && primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                        if (error == null) {
                            slotRegistry.markFailedPermanent(
                                    scannedCandidate.gridKey(),
                                    scannedCandidate.position(),
                                    toChunkKeySet(scannedCandidate.requiredChunks()),
                                    "\u7fa4\u7cfb\u9ed1\u540d\u5355\u6216\u7fa4\u7cfb\u5360\u6bd4\u5224\u5b9a\u672a\u901a\u8fc7",
                                    level.getGameTime()
                            );
                        }
                        releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                    }
                }));
            }
            // Reached both when a scan was just started and when one is already running for this
            // candidate.
            waitingForBiome = true;
        }
        // Any unsettled biome check delays the whole request. The saved-chunk stage only sees
        // candidates with cached biome results.
        if (waitingForBiome) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        boolean waitingForEligibility = false;
        // Only one saved-chunk batch may be in flight at a time. While one runs, every candidate
        // without a verdict waits.
        boolean eligibilityScanInProgress = !candidateEligibilityScans.isEmpty();
        List<Candidate> newEligibilityCandidates = new ArrayList<>();
        LinkedHashMap<Long, ChunkPos> newEligibilityChunks = new LinkedHashMap<>();
        int newEligibilityChunkInputs = 0;
        for (Candidate candidate : resolutionCandidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))) {
                continue;
            }
            if (candidateNaturalEligibility.containsKey(candidate.gridKey())) {
                continue;
            }
            if (candidateEligibilityScans.containsKey(candidate.gridKey())) {
                waitingForEligibility = true;
                continue;
            }
            if (eligibilityScanInProgress) {
                waitingForEligibility = true;
                continue;
            }
            // Batch size is capped both by candidate count and by the total number of
            // materialization chunks requested.
            if (!hasEligibilityBatchCapacity(
                    newEligibilityCandidates.size(),
                    newEligibilityChunkInputs,
                    candidate.materializationChunks().size()
            )) {
                waitingForEligibility = true;
                continue;
            }
            newEligibilityCandidates.add(candidate);
            newEligibilityChunkInputs += candidate.materializationChunks().size();
            for (ChunkPos chunk : candidate.materializationChunks()) {
                if (chunk != null) {
                    // Chunks shared between candidates are deduplicated by packed key, keeping
                    // first-seen order.
                    newEligibilityChunks.put(chunk.toLong(), chunk);
                }
            }
        }
        if (!newEligibilityCandidates.isEmpty()) {
            // One batch future covers all new candidates, and each of their grid keys points to
            // it.
            CompletableFuture<Map<Long, Boolean>> newScan = StructurePositionProbeStrategy.scanSavedGeneratedChunks(
                    level, newEligibilityChunks.values()
            );
            for (Candidate candidate : newEligibilityCandidates) {
                candidateEligibilityScans.put(candidate.gridKey(), newScan);
            }
            backgroundOperations.add(newScan);
            newScan.whenComplete((generated, error) -> level.getServer().execute(() -> {
                backgroundOperations.remove(newScan);
                for (Candidate scannedCandidate : newEligibilityCandidates) {
                    candidateEligibilityScans.remove(scannedCandidate.gridKey(), newScan);
                }
                // Tracking entries are removed before the epoch check, so a stale batch never
                // leaves grids looking busy.
                if (discoveryEpoch != scanEpoch) {
                    return;
                }
                // A failed batch is logged once, and then every candidate in it is handled
                // individually.
                if (error != null) {
                    LOGGER.warn(
                            "\u65e0\u6cd5\u6279\u91cf\u786e\u8ba4 {} \u4e2a\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u65e7\u533a\u5757\u72b6\u6001",
                            newEligibilityCandidates.size(),
                            error
                    );
                }
                for (Candidate scannedCandidate : newEligibilityCandidates) {
                    if (slotRegistry.isBlocked(scannedCandidate.gridKey())) {
                        continue;
                    }
                    // As with biome errors, a failed batch gives a false verdict without an
                    // existing-terrain mark, and only the focus loses its reservation.
                    if (error != null) {
                        candidateNaturalEligibility.put(scannedCandidate.gridKey(), false);
                        candidateEligibilityScanFailures.add(scannedCandidate.gridKey());
                        if (primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                            releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                        }
                        continue;
                    }
                    // Terrain counts as existing when any materialization chunk is reported as
                    // generated and is not a natural trigger chunk. For example, chunks A and B
                    // with result {A: true} mean existing terrain, unless A is in
                    // naturalTriggerChunkKeys.
                    boolean hasExistingTerrain = generated != null
                            && scannedCandidate.materializationChunks().stream()
                            .filter(Objects::nonNull)
                            .mapToLong(ChunkPos::toLong)
                            .anyMatch(chunkKey -> Boolean.TRUE.equals(generated.get(chunkKey))
                                    && !naturalTriggerChunkKeys.contains(chunkKey));
                    candidateNaturalEligibility.put(scannedCandidate.gridKey(), !hasExistingTerrain);
                    candidateEligibilityScanFailures.remove(scannedCandidate.gridKey());
                    if (hasExistingTerrain && primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                        slotRegistry.markIgnoredExistingTerrain(
                                scannedCandidate.gridKey(),
                                scannedCandidate.position(),
                                toChunkKeySet(scannedCandidate.materializationChunks()),
                                "\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u5b9e\u9645\u5f71\u54cd\u533a\u5757\u5df2\u5b58\u5728",
                                level.getGameTime()
                        );
                        releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                    }
                }
            }));
            waitingForEligibility = true;
        }
        // Any candidate still without a saved-chunk verdict sends the request back to pending.
        if (waitingForEligibility) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        // Final pass over the focus. Negative verdicts become registry marks, but verdicts caused
        // by scan errors are skipped, so those failures are not recorded permanently.
        for (Candidate candidate : candidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            if (!Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))) {
                if (!candidateBiomeScanFailures.contains(candidate.gridKey())) {
                    slotRegistry.markFailedPermanent(
                            candidate.gridKey(),
                            candidate.position(),
                            toChunkKeySet(candidate.requiredChunks()),
                            "\u7fa4\u7cfb\u9ed1\u540d\u5355\u6216\u7fa4\u7cfb\u5360\u6bd4\u5224\u5b9a\u672a\u901a\u8fc7",
                            level.getGameTime()
                    );
                }
                continue;
            }
            if (!Boolean.TRUE.equals(candidateNaturalEligibility.get(candidate.gridKey()))
                    && !candidateEligibilityScanFailures.contains(candidate.gridKey())) {
                slotRegistry.markIgnoredExistingTerrain(
                        candidate.gridKey(),
                        candidate.position(),
                        toChunkKeySet(candidate.materializationChunks()),
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u5b9e\u9645\u5f71\u54cd\u533a\u5757\u5df2\u5b58\u5728",
                        level.getGameTime()
                );
            }
        }
        // Acceptance requires both verdicts to be true. Repeat-distance resolution against the
        // other resolution candidates runs first, followed by the same persisted checks as
        // earlier, now done again against the current registry.
        boolean obstaclesChanged = false;
        for (Candidate candidate : candidates) {
            if (acceptedCandidateGridKeys.contains(candidate.gridKey())
                    || slotRegistry.isBlocked(candidate.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))
                    || !Boolean.TRUE.equals(candidateNaturalEligibility.get(candidate.gridKey()))) {
                continue;
            }
            if (hasPreferredRepeatCandidate(slotRegistry, candidate, resolutionCandidates)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u5728\u540c ID \u6700\u5c0f\u91cd\u590d\u8ddd\u79bb\u6d88\u89e3\u4e2d\u843d\u8d25",
                        level.getGameTime()
                );
                continue;
            }
            if (violatesPersistedRepeatDistance(slotRegistry, candidate)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684\u540c ID \u5efa\u7b51\u8ddd\u79bb\u8fc7\u8fd1",
                        level.getGameTime()
                );
                continue;
            }
            if (violatesPersistedBuildingBounds(slotRegistry, candidate)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684 HYW \u5efa\u7b51\u5b8c\u6574\u5916\u6846\u91cd\u53e0",
                        level.getGameTime()
                );
                continue;
            }
            // acceptCandidate returns whether the accepted candidate changed the visibility
            // obstacle sources.
            obstaclesChanged |= acceptCandidate(level, slotRegistry, candidate);
        }
        // Any candidate that was not accepted and has no active generation gets its hidden region
        // shown again.
        for (Candidate candidate : candidates) {
            if (acceptedCandidateGridKeys.contains(candidate.gridKey())
                    || activeGenerations.containsKey(candidate.gridKey())) {
                continue;
            }
            UUID reservationId = reservationRegionIds.remove(candidate.gridKey());
            if (reservationId != null) {
                ChunkVisibilityManager.get(level).showRegionDeferred(reservationId);
                obstaclesChanged = true;
            }
        }
        // The round is unresolved if any discovered candidate other than the current focus is
        // still neither blocked nor accepted. With a null focus, every such candidate counts.
        boolean unresolved = discoveredCandidates.stream().anyMatch(candidate -> !slotRegistry.isBlocked(candidate.gridKey())
                && !acceptedCandidateGridKeys.contains(candidate.gridKey())
                && (discoveryFocusGridKey == null || candidate.gridKey() != discoveryFocusGridKey));
        discoveryFocusGridKey = null;
        // Unresolved grids return to pending so a later call can choose the next focus.
        if (unresolved) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
        } else {
            resolvedTriggerGridKeys.addAll(desired);
            discoveryWorkTriggerGridKey = null;
        }
        // The coordinator slot is released only when no biome or saved-chunk scan is still
        // running.
        if (candidateBiomeScans.isEmpty() && candidateEligibilityScans.isEmpty()) {
            StructurePreparationCoordinator.release(level, discoveryOperation);
        }
        if (certifyVisibility) {
            scannedTriggerGridKeys.addAll(desired);
        }
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        // The visibility refresh is deferred and is requested only when a reservation was shown or
        // a candidate changed the obstacles.
        if (obstaclesChanged) {
            visibilityManager.markObstacleSourcesChangedDeferred();
        }
    }

    /*
     * Plans naturally generated structures around players by turning grid cells into cached
     * candidates, filtering them by spawn distance, persisted buildings and footprint biomes, and
     * settling overlaps between them. Candidates come from the position resolver and are cached,
     * including misses, so a cell is resolved at most once. Accepted candidates are indexed by the
     * chunks they require, and each holds a hidden visibility region until it is released or becomes
     * an active generation. Discovery work runs one trigger grid at a time through the shared
     * preparation coordinator, and the candidate nearest to any player's view is preferred. All of
     * this state lives in one manager instance, and insertion-ordered collections keep iteration order
     * repeatable.
     */
    /*
     * Holds mutable, unsynchronized collections, apart from the biome cache, so its other instance
     * methods are expected to run on one thread.
     */

    /**
     * Returns the pinned candidate as soon as it is met, if it is still unresolved; otherwise the
     * unresolved candidate that orders lowest under priority. Resolved entries are never returned,
     * ties keep the earlier one because the comparison is strict, and the result is null when
     * nothing is unresolved.
     */
    static <T> T selectDiscoveryCandidate(
            Collection<T> candidates,
            Long pinnedKey,
            ToLongFunction<T> key,
            Predicate<T> unresolved,
            Comparator<T> priority
    ) {
        T best = null;
        for (T candidate : candidates) {
            if (!unresolved.test(candidate)) continue;
            if (pinnedKey != null && key.applyAsLong(candidate) == pinnedKey) return candidate;
            if (best == null || priority.compare(candidate, best) < 0) best = candidate;
        }
        return best;
    }

    /**
     * Orders by squared chunk distance to the nearest player view, then by the unsigned hashed
     * priority. With no players both distances are Long.MAX_VALUE, so the hash alone decides.
     */
    private static int compareDiscoveryCandidates(
            ServerLevel level,
            Candidate first,
            Candidate second
    ) {
        int distance = Long.compare(
                discoveryPlayerDistance(level, first),
                discoveryPlayerDistance(level, second)
        );
        return distance != 0
                ? distance
                : Long.compareUnsigned(candidatePriority(first), candidatePriority(second));
    }

    /**
     * Uses each player's client view center rather than the player's own position. The long
     * arithmetic keeps the squared distance from overflowing on far coordinates.
     */
    private static long discoveryPlayerDistance(
            ServerLevel level,
            Candidate candidate
    ) {
        long nearest = Long.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            long dx = (long) candidate.anchorChunk().x - center.x;
            long dz = (long) candidate.anchorChunk().z - center.z;
            nearest = Math.min(nearest, dx * dx + dz * dz);
        }
        return nearest;
    }

    private void retryPendingDiscoveryScans(ServerLevel level) {
        // Runs only when the coordinator admits this operation, no biome or eligibility scan is in
        // flight and some trigger grid is still waiting, so at most one scan batch is outstanding
        // at a time.
        if (level == null
                || !StructurePreparationCoordinator.isAvailable(level, discoveryOperation)
                || !candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || pendingEligibilityTriggerGridKeys.isEmpty()) {
            return;
        }
        long grid = discoveryWorkTriggerGridKey != null
                && pendingEligibilityTriggerGridKeys.contains(discoveryWorkTriggerGridKey)
                ? discoveryWorkTriggerGridKey
                : pendingEligibilityTriggerGridKeys.iterator().next();
        discoveryWorkTriggerGridKey = grid;
        // The grid is taken off the pending set before the request, so an unchanged pending entry
        // is not picked again on the next retry.
        pendingEligibilityTriggerGridKeys.remove(grid);
        Set<Long> triggerGridKeys = Set.of(grid);
        requestTriggerGridScans(level, triggerGridKeys, false);
    }

    /**
     * In visibility-certifying mode the cheap scan is enough; otherwise the grid needs a scan
     * until it is fully resolved.
     */
    static boolean needsTriggerGridScan(
            boolean certifyVisibility,
            boolean cheapScanCompleted,
            boolean fullyResolved
    ) {
        return certifyVisibility ? !cheapScanCompleted : !fullyResolved;
    }

    static boolean hasEligibilityBatchCapacity(
            int currentCandidates,
            int currentChunkInputs,
            int nextCandidateChunks
    ) {
        // An empty batch always accepts the next candidate, however many chunks it brings.
        if (currentCandidates <= 0) return true;
        return currentCandidates < MAX_ELIGIBILITY_CANDIDATES_PER_SCAN
                && (long) Math.max(0, currentChunkInputs) + Math.max(0, nextCandidateChunks) <= MAX_ELIGIBILITY_CHUNKS_PER_SCAN;
    }

    /**
     * Expands each trigger grid into the (2r+1)×(2r+1) square of grid keys around it and merges
     * duplicates; radius 1 around one trigger gives 9 keys. A negative radius counts as 0, and
     * null keys are skipped.
     */
    static Set<Long> collectInfluencingPositionGridKeys(
            Collection<Long> triggerGridKeys,
            int radius
    ) {
        Set<Long> result = new LinkedHashSet<>();
        if (triggerGridKeys == null || triggerGridKeys.isEmpty()) return result;
        int safeRadius = Math.max(0, radius);
        for (Long triggerGridKey : triggerGridKeys) {
            if (triggerGridKey == null) continue;
            int baseGridX = ChunkPos.getX(triggerGridKey);
            int baseGridZ = ChunkPos.getZ(triggerGridKey);
            for (int gridX = baseGridX - safeRadius; gridX <= baseGridX + safeRadius; gridX++) {
                for (int gridZ = baseGridZ - safeRadius; gridZ <= baseGridZ + safeRadius; gridZ++) {
                    result.add(ChunkPos.asLong(gridX, gridZ));
                }
            }
        }
        return result;
    }

    /**
     * False for null or empty input on either side; otherwise true as soon as one non-null chunk's
     * key is in the observed set.
     */
    static boolean intersectsObservedChunks(
            Collection<ChunkPos> chunks,
            Set<Long> observedChunkKeys
    ) {
        if (chunks == null || chunks.isEmpty()
                || observedChunkKeys == null || observedChunkKeys.isEmpty()) {
            return false;
        }
        for (ChunkPos chunk : chunks) {
            if (chunk != null && observedChunkKeys.contains(chunk.toLong())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the unblocked primaries plus every cached or newly built candidate of the same
     * template that lies within its repeat-distance reach, keyed by grid key so each appears once.
     */
    private List<Candidate> collectRepeatResolutionCandidates(
            ServerLevel level,
            Collection<Candidate> primaryCandidates
    ) {
        LinkedHashMap<Long, Candidate> result = new LinkedHashMap<>();
        if (primaryCandidates == null || primaryCandidates.isEmpty()) return List.of();

        Map<String, Set<Long>> visitedRawGridKeysByTemplate = new HashMap<>();
        // Clamped to at least 1 so the radius division below cannot divide by zero.
        int gridSize = Math.max(1, StructureLocationGenerator.getGridSize());
        for (Candidate primary : primaryCandidates) {
            if (primary == null
                    || StructurePositionGenerationRegistry.get(level).isBlocked(primary.gridKey())) {
                continue;
            }
            result.put(primary.gridKey(), primary);
            int distance = primary.metadata() == null
                    ? 0
                    : primary.metadata().getMinRepeatDistance();
            if (distance <= 0) continue;

            // Rounds the repeat distance up to whole grid cells and adds one cell of margin; a
            // distance of 100 with grid size 32 gives (100+31)/32 = 4, plus 1 = 5, so an 11×11
            // block of cells is scanned.
            int radius = (int) (((long) distance + gridSize - 1L) / gridSize + 1L);
            // Turns the key's coordinates into the raw grid coordinates that getOrBuildCandidate
            // takes by XOR with fixed masks.
            int centerGridX = ChunkPos.getX(primary.gridKey()) ^ 0x4859_5733;
            int centerGridZ = ChunkPos.getZ(primary.gridKey()) ^ 0x4752_4945;
            // Visited cells are tracked per template, so primaries of the same template that share
            // a neighbourhood build each cell only once, while other templates still scan it.
            Set<Long> visitedRawGridKeys = visitedRawGridKeysByTemplate
                    .computeIfAbsent(
                            primary.position().getTemplateId(),
                            ignored -> new LongOpenHashSet()
                    );
            for (int gridX = centerGridX - radius; gridX <= centerGridX + radius; gridX++) {
                for (int gridZ = centerGridZ - radius; gridZ <= centerGridZ + radius; gridZ++) {
                    long rawGridKey = ChunkPos.asLong(gridX, gridZ);
                    if (!visitedRawGridKeys.add(rawGridKey)) continue;
                    Candidate other = getOrBuildCandidate(level, gridX, gridZ);
                    if (other == null
                            || !primary.position().getTemplateId()
                            .equals(other.position().getTemplateId())) {
                        continue;
                    }
                    result.put(other.gridKey(), other);
                }
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Shows the reservation region of every reserved candidate that is not actively generating and
     * reports whether any was shown; the id map itself is left as it is.
     */
    private boolean clearDiscoveryReservations(ServerLevel level) {
        if (level == null || reservationRegionIds.isEmpty()) return false;
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        boolean changed = false;
        for (Map.Entry<Long, UUID> entry : reservationRegionIds.entrySet()) {
            if (!activeGenerations.containsKey(entry.getKey())) {
                visibilityManager.showRegionDeferred(entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only required chunks are indexed, so overlap between candidates is judged on that footprint
     * alone.
     */
    private void indexCandidate(Candidate candidate) {
        if (candidate == null) return;
        for (ChunkPos chunkPos : candidate.requiredChunks()) {
            if (chunkPos == null) continue;
            candidateGridKeysByChunkKey
                    .computeIfAbsent(chunkPos.toLong(), ignored -> new LinkedHashSet<>())
                    .add(candidate.gridKey());
        }
    }

    /**
     * Returns false and rejects the candidate if it loses any conflict; otherwise it rejects every
     * conflicting candidate, then accepts, indexes and reserves this one.
     */
    private boolean acceptCandidate(
            ServerLevel level,
            StructurePositionGenerationRegistry slotRegistry,
            Candidate candidate
    ) {
        // Conflicts are candidates already indexed on any required chunk; the candidate's own key
        // may appear here and is skipped below.
        LinkedHashSet<Long> conflicts = new LinkedHashSet<>();
        for (ChunkPos chunk : candidate.requiredChunks()) {
            Set<Long> occupying = candidateGridKeysByChunkKey.get(chunk.toLong());
            if (occupying != null) conflicts.addAll(occupying);
        }

        int minRepeatDistance = candidate.metadata() == null
                ? 0
                : candidate.metadata().getMinRepeatDistance();
        // Only same-template pairs are checked for spacing, and the larger of the two minimum
        // distances applies; with 64, dx 30 and dz 50 give 900 + 2500 = 3400 < 4096, so the pair
        // conflicts.
        for (long acceptedKey : acceptedCandidateGridKeys) {
            Candidate accepted = candidateCache.get(acceptedKey);
            if (accepted == null
                    || !candidate.position().getTemplateId()
                    .equals(accepted.position().getTemplateId())) {
                continue;
            }
            int acceptedMinDistance = accepted.metadata() == null
                    ? 0
                    : accepted.metadata().getMinRepeatDistance();
            int effectiveMinDistance = Math.max(minRepeatDistance, acceptedMinDistance);
            if (effectiveMinDistance <= 0) continue;
            long minDistanceSquared = (long) effectiveMinDistance * effectiveMinDistance;
            long dx = (long) candidate.position().getAnchorX()
                    - accepted.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ()
                    - accepted.position().getAnchorZ();
            if (dx * dx + dz * dz < minDistanceSquared) {
                conflicts.add(acceptedKey);
            }
        }

        // Every conflict is checked before anything is changed, so a losing candidate leaves all
        // others in place.
        for (long otherKey : conflicts) {
            if (otherKey == candidate.gridKey()) continue;
            Candidate other = candidateCache.get(otherKey);
            if (candidateLosesSpatialConflict(
                    activeGenerations.containsKey(otherKey),
                    other == null ? null : candidatePriority(other),
                    candidatePriority(candidate)
            )) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "自然生成候选在完整外框重叠消解中落败",
                        level.getGameTime()
                );
                return false;
            }
        }

        // Reached only when the candidate beats every conflict; the losers are blocked permanently
        // and lose their index entries and reservations.
        for (long otherKey : conflicts) {
            if (otherKey == candidate.gridKey()) continue;
            Candidate other = candidateCache.get(otherKey);
            if (other != null) {
                markSpatiallyRejected(
                        slotRegistry,
                        other,
                        "自然生成候选在完整外框重叠消解中落败",
                        level.getGameTime()
                );
            }
            unindexCandidate(level, otherKey);
        }
        acceptedCandidateGridKeys.add(candidate.gridKey());
        indexCandidate(candidate);
        // Reuses an existing region id for this grid key, so accepting again hides the same region
        // instead of creating a second one.
        UUID reservationId = reservationRegionIds.computeIfAbsent(
                candidate.gridKey(),
                ignored -> reservationRegionId(level, candidate.gridKey())
        );
        hideCandidateReservation(level, reservationId, candidate);
        return true;
    }

    /**
     * An active generation always wins; otherwise the lower unsigned priority wins and ties go to
     * the other candidate. A null priority, for an uncached other, never wins unless active.
     */
    static boolean candidateLosesSpatialConflict(
            boolean otherActive,
            Long otherPriority,
            long candidatePriority
    ) {
        return otherActive
                || otherPriority != null
                && Long.compareUnsigned(otherPriority, candidatePriority) <= 0;
    }

    private static void markSpatiallyRejected(
            StructurePositionGenerationRegistry registry,
            Candidate candidate,
            String reason,
            long now
    ) {
        // Keys the registry already blocks are left untouched, so an earlier failure record is not
        // overwritten.
        if (registry == null
                || candidate == null
                || registry.isBlocked(candidate.gridKey())) {
            return;
        }
        registry.markFailedPermanent(
                candidate.gridKey(),
                candidate.position(),
                toChunkKeySet(candidate.requiredChunks()),
                reason,
                now
        );
    }

    /**
     * True when any other registry record that is in progress or completed shares a chunk with
     * this candidate's required chunks.
     */
    private static boolean violatesPersistedBuildingBounds(
            StructurePositionGenerationRegistry registry,
            Candidate candidate
    ) {
        if (registry == null || candidate == null) return false;
        Set<Long> candidateChunks = toChunkKeySet(candidate.requiredChunks());
        for (StructurePositionGenerationRecord record : registry.getAllRecords()) {
            if (record == null
                    || record.gridKey() == candidate.gridKey()
                    || record.state() != StructurePositionGenerationState.IN_PROGRESS
                    && record.state() != StructurePositionGenerationState.COMPLETED) {
                continue;
            }
            if (!Collections.disjoint(candidateChunks, record.relatedChunks())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the whole chunk index, dropping sets that become empty. The reservation is shown again
     * only when the key is not actively generating, since an active generation keeps its region
     * hidden.
     */
    private void unindexCandidate(ServerLevel level, long gridKey) {
        acceptedCandidateGridKeys.remove(gridKey);
        Iterator<Map.Entry<Long, Set<Long>>> iterator = candidateGridKeysByChunkKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Set<Long> values = iterator.next().getValue();
            values.remove(gridKey);
            if (values.isEmpty()) {
                iterator.remove();
            }
        }
        UUID reservationId = reservationRegionIds.remove(gridKey);
        if (reservationId != null && !activeGenerations.containsKey(gridKey)) {
            ChunkVisibilityManager.get(level).showRegionDeferred(reservationId);
        }
    }

    /**
     * Obstacle sources are flagged as changed only when a reservation actually existed, which
     * avoids needless visibility updates.
     */
    private void releaseDiscoveryReservation(ServerLevel level, long gridKey) {
        boolean hadReservation = reservationRegionIds.containsKey(gridKey);
        unindexCandidate(level, gridKey);
        if (hadReservation) ChunkVisibilityManager.get(level).markObstacleSourcesChangedDeferred();
    }

    /**
     * Plain templates hide their visibility chunks; group anchors hide the planned member parts,
     * laid out relative to the shared spawn chunk.
     */
    private static void hideCandidateReservation(
            ServerLevel level,
            UUID regionId,
            Candidate candidate
    ) {
        StructureGroupDefinition group = StructureGroupConfig.anchor(
                candidate.position().getTemplateId()
        );
        if (group == null) {
            ChunkVisibilityManager.get(level).hideRegionDeferred(
                    regionId,
                    candidate.visibilityChunks()
            );
            return;
        }
        ChunkVisibilityManager.get(level).hideMemberPartsDeferred(
                regionId,
                StructureGroupLayout.planningVisibilityMembers(
                        group,
                        candidate.position(),
                        new ChunkPos(level.getSharedSpawnPos()),
                        0,
                        0
                )
        );
    }

    /**
     * Mixes the generation seed with the grid key through xor-shift and multiply steps, so
     * neighbouring cells get unrelated priorities; callers compare the result unsigned.
     */
    private static long candidatePriority(Candidate candidate) {
        long value = candidate.position().getGenerationSeed()
                ^ candidate.gridKey()
                ^ 0x9e3779b97f4a7c15L;
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Group templates are tested on required chunks widened by their terrain transition padding,
     * rounded up by 16 (20 gives (20+15)>>4 = 2); other templates use visibility chunks with no
     * padding. An empty visibility list always passes.
     */
    private static boolean intersectsServerSpawnExclusion(
            ServerLevel level,
            Candidate candidate
    ) {
        if (level == null || candidate == null || candidate.visibilityChunks().isEmpty()) {
            return false;
        }
        ChunkPos spawnChunk = new ChunkPos(level.getSharedSpawnPos());
        boolean group = StructureGroupConfig.anchor(
                candidate.position().getTemplateId()
        ) != null;
        int padding = group
                ? (Math.max(0, candidate.metadata().getTerrainTransitionChunkPadding()) + 15) >> 4
                : 0;
        return intersectsSpawnExclusion(
                group ? candidate.requiredChunks() : candidate.visibilityChunks(),
                spawnChunk,
                padding
        );
    }

    /**
     * Tests a square, not a circle, of half-width 10 plus padding chunks around spawn; with
     * padding 2, a chunk offset by (12, -5) is inside and one offset by (13, 0) is outside.
     */
    static boolean intersectsSpawnExclusion(
            Collection<ChunkPos> footprint,
            ChunkPos spawnChunk,
            int paddingChunks
    ) {
        long radius = 10L + Math.max(0, paddingChunks);
        for (ChunkPos chunk : footprint) {
            if (chunk != null
                    && Math.abs((long) chunk.x - spawnChunk.x) <= radius
                    && Math.abs((long) chunk.z - spawnChunk.z) <= radius) {
                return true;
            }
        }
        return false;
    }

    private boolean passesFootprintBiomeRules(
            ServerLevel level,
            Candidate candidate
    ) {
        // Candidates without horizontal occupancy or with invalid proportions fail outright,
        // matching the FALSE case of immediateFootprintBiomeEligibility.
        if (level == null
                || candidate == null
                || candidate.metadata() == null
                || !candidate.metadata().hasHorizontalOccupancy()
                || !candidate.metadata().hasValidBiomeProportions()) {
            return false;
        }
        List<ChunkPos> biomeChunks = candidate.occupiedChunks();
        if (biomeChunks.isEmpty()) return false;
        Set<ResourceLocation> blacklist = candidate.metadata().getBiomeBlacklist();
        Map<ResourceLocation, Double> required = candidate.metadata().getBiomeProportions();
        // Samples at sea level clamped into the build range, at each chunk's middle block, using
        // the generator's biome source rather than loaded chunks.
        int sampleY = Mth.clamp(
                level.getSeaLevel(),
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 1
        );
        return passesBiomeSamples(biomeChunks, blacklist, required, chunk ->
                biomeIdByChunkKey.computeIfAbsent(chunk.toLong(), ignored -> {
                    Holder<Biome> holder = level.getChunkSource().getGenerator().getBiomeSource()
                            .getNoiseBiome(
                                    QuartPos.fromBlock(chunk.getMiddleBlockX()),
                                    QuartPos.fromBlock(sampleY),
                                    QuartPos.fromBlock(chunk.getMiddleBlockZ()),
                                    level.getChunkSource().randomState().sampler()
                            );
                    // Unregistered biomes map to an empty Optional, which becomes null and so
                    // counts as neither blacklisted nor required.
                    return holder.unwrapKey().map(key -> key.location());
                }).orElse(null));
    }

    /**
     * Fails on an empty sample list, on any blacklisted sample, or when some required share can no
     * longer be met. Null samples still count toward the total.
     */
    static <T, K> boolean passesBiomeSamples(
            List<T> samples,
            Set<K> blacklist,
            Map<K, Double> required,
            Function<T, K> sampler
    ) {
        if (samples.isEmpty()) return false;
        Map<K, Integer> counts = new HashMap<>();
        int total = samples.size();
        int remaining = total;
        for (T sample : samples) {
            K biome = sampler.apply(sample);
            remaining--;
            if (biome != null && blacklist.contains(biome)) return false;
            if (biome != null) counts.merge(biome, 1, Integer::sum);
            // Stop early once a required proportion can no longer be reached with the remaining samples
            for (Map.Entry<K, Double> entry : required.entrySet()) {
                // The small epsilon absorbs floating error such as 0.3 × 10 = 3.0000000000000004.
                // With 10 samples and a required share of 0.5, one match after seven samples
                // leaves 1 + 3 < 5, so it stops early.
                if (counts.getOrDefault(entry.getKey(), 0) + remaining + 1e-9
                        < entry.getValue() * total) return false;
            }
        }
        return true;
    }

    /**
     * Tri-state result: FALSE when the rules can never pass, TRUE when there are no biome rules to
     * sample, and null when a biome scan is needed.
     */
    private static Boolean immediateFootprintBiomeEligibility(Candidate candidate) {
        if (candidate == null
                || candidate.metadata() == null
                || !candidate.metadata().hasHorizontalOccupancy()
                || !candidate.metadata().hasValidBiomeProportions()) {
            return Boolean.FALSE;
        }
        return candidate.metadata().getBiomeBlacklist().isEmpty()
                && candidate.metadata().getBiomeProportions().isEmpty()
                ? Boolean.TRUE
                : null;
    }

    /**
     * Caches hits and misses separately, so each grid cell reaches the resolver at most once.
     * positionResolver must be assigned before the first call that misses both caches.
     */
    private Candidate getOrBuildCandidate(ServerLevel level, int gridX, int gridZ) {
        long gridKey = toPositionGridKey(gridX, gridZ);
        Candidate cached = candidateCache.get(gridKey);
        if (cached != null) {
            return cached;
        }
        if (missingCandidateGridKeys.contains(gridKey)) {
            return null;
        }

        StructurePosition position = positionResolver.getStructureAt(gridX, gridZ);
        if (position == null) {
            missingCandidateGridKeys.add(gridKey);
            return null;
        }

        Candidate candidate = buildCandidate(gridKey, position);
        if (candidate == null) {
            missingCandidateGridKeys.add(gridKey);
            return null;
        }
        candidateCache.put(gridKey, candidate);
        return candidate;
    }

    /*
     * Turns candidate structure positions on a block grid into tracked natural-generation jobs and
     * drives each job tick by tick. buildCandidate derives the chunk sets a position needs from its
     * template metadata, and ActiveGeneration.create records the job in three shared stores: the slot
     * registry keyed by grid key, the simulated-building registry keyed by a fresh simulation id, and
     * the region manager keyed by a per-cell region id. ActiveGeneration.recover rebuilds the same job
     * from those durable records after a reload. ActiveGeneration.tick then gates work through
     * StructurePreparationCoordinator and a wait for a nearby player before handing off to
     * tickPrepared.
     */

    /**
     * Returns null when the position is null, its template has no metadata, or
     * StructureGroupConfig.generates rejects the template. Otherwise it computes four chunk lists
     * from the position, rotation and metadata.
     */
    private static Candidate buildCandidate(long gridKey, StructurePosition position) {
        if (position == null) {
            return null;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(position.getTemplateId());
        if (metadata == null || !StructureGroupConfig.generates(metadata)) {
            return null;
        }

        // The anchor chunk is the chunk holding the structure's origin block, and it is kept on
        // the candidate.
        ChunkPos anchorChunk = new ChunkPos(position.getPosition());
        // Keyed by packed chunk long so duplicate coverage entries collapse, while the
        // LinkedHashSet keeps the helper's order.
        Set<Long> uniqueChunkKeys = new LinkedHashSet<>();
        for (ChunkPos chunkPos : StructurePlacementHelper.computeBoundingChunkCoverage(
                position.getPosition().getX(),
                position.getPosition().getZ(),
                position.getRotation(),
                metadata,
                null
        )) {
            if (chunkPos != null) {
                uniqueChunkKeys.add(chunkPos.toLong());
            }
        }
        // Falls back to the anchor chunk, so requiredChunks is never empty even if the coverage
        // helper yields nothing usable.
        if (uniqueChunkKeys.isEmpty()) {
            uniqueChunkKeys.add(anchorChunk.toLong());
        }
        List<ChunkPos> requiredChunks = new ArrayList<>(uniqueChunkKeys.size());
        for (long chunkKey : uniqueChunkKeys) {
            requiredChunks.add(new ChunkPos(chunkKey));
        }
        List<ChunkPos> occupiedChunks = StructurePlacementHelper.computeOccupiedChunkCoverage(
                position.getPosition().getX(),
                position.getPosition().getZ(),
                position.getRotation(),
                metadata
        );
        // An empty footprint falls back to the bounding coverage, so materialization below always
        // starts from at least one chunk.
        if (occupiedChunks.isEmpty()) {
            occupiedChunks = requiredChunks;
        }
        // Grouped anchors take visibility from the group layout. Lone templates widen their
        // required chunks by the template's terrain-transition padding.
        StructureGroupDefinition group = StructureGroupConfig.anchor(position.getTemplateId());
        List<ChunkPos> visibilityChunks = group == null
                ? StructurePlacementHelper.expandChunkCoverage(requiredChunks, metadata.getTerrainTransitionChunkPadding())
                : StructureGroupLayout.planningVisibilityChunks(group, position);
        // Materialization starts from the occupied footprint rather than the bounding coverage,
        // widened by the same padding.
        List<ChunkPos> materializationChunks = StructurePlacementHelper.expandChunkCoverage(occupiedChunks, metadata.getTerrainTransitionChunkPadding());
        // List.copyOf stores unmodifiable lists, so callers cannot change a candidate's chunk sets
        // after it is built.
        return new Candidate(
                gridKey,
                position,
                metadata,
                anchorChunk,
                List.copyOf(requiredChunks),
                List.copyOf(occupiedChunks),
                List.copyOf(materializationChunks),
                List.copyOf(visibilityChunks)
        );
    }

    /**
     * Finds the widest horizontal extent in blocks among generating templates and naturally
     * generating groups, then converts it to grid cells, rounding up and adding one cell. Example:
     * a widest extent of 40 blocks with a grid size of 32 gives (40 + 31) / 32 = 2, plus 1, for a
     * radius of 3.
     */
    private static int computeTriggerGridRadius() {
        // Starts at 16 blocks, so the radius is at least one cell's worth even if no template
        // qualifies.
        int maxHorizontalSize = 16;
        for (TemplateMetadata metadata : TemplateManager.getInstance().getAllMetadata()) {
            if (metadata == null || !StructureGroupConfig.generates(metadata) || metadata.getSize() == null) {
                continue;
            }
            int visibilityPadding = metadata.getTerrainTransitionChunkPadding();
            // A template's extent counts its larger horizontal side plus padding on both sides,
            // for example a 20 by 30 template with padding 2 gives 30 + 4 = 34.
            int visibilitySize = Math.max(metadata.getSize().getX(), metadata.getSize().getZ()) + visibilityPadding * 2;
            maxHorizontalSize = Math.max(maxHorizontalSize, visibilitySize);
        }
        for (StructureGroupDefinition definition : StructureGroupConfig.all()) {
            if (StructureGroupConfig.canGenerateNaturally(definition)) {
                maxHorizontalSize = Math.max(maxHorizontalSize, StructureGroupLayout.discoveryRadiusBlocks(definition));
            }
        }
        // Using at least 1 keeps the ceiling division below from dividing by zero or a negative
        // size.
        int gridSize = Math.max(1, StructureLocationGenerator.getGridSize());
        int computedRadius = Math.max(1, (maxHorizontalSize + gridSize - 1) / gridSize + 1);
        return clampTriggerGridRadius(computedRadius);
    }

    /**
     * Keeps the radius between 1 and 16 cells: 0 or 1 give 1, 5 stays 5, and 20 becomes 16.
     */
    static int clampTriggerGridRadius(int computedRadius) {
        if (computedRadius <= 1) {
            return 1;
        }

        return Math.min(computedRadius, 16);
    }

    /**
     * Maps a chunk to the grid cell holding its minimum corner block. floorDiv keeps negative
     * coordinates in the right cell: with grid size 32, chunk -1 starts at block -16 and lands in
     * cell -1, where plain division would give 0.
     */
    static long toTriggerGridKey(ChunkPos chunkPos) {
        int gridX = Math.floorDiv(chunkPos.getMinBlockX(), StructureLocationGenerator.getGridSize());
        int gridZ = Math.floorDiv(chunkPos.getMinBlockZ(), StructureLocationGenerator.getGridSize());
        // ChunkPos.asLong is used only to pack the two cell indices into one long; the values are
        // grid cells, not chunk coordinates.
        return ChunkPos.asLong(gridX, gridZ);
    }

    // Salts the grid coordinates so position keys stay distinct from trigger grid keys.
    private static long toPositionGridKey(int gridX, int gridZ) {
        return ChunkPos.asLong(gridX ^ 0x48595733, gridZ ^ 0x47524945);
    }

    /**
     * Builds a name-based UUID from the dimension id and the grid key, so the same cell in the
     * same dimension always maps to the same region id, including after a restart. A null level
     * falls back to the text "unknown".
     */
    public static UUID reservationRegionId(ServerLevel level, long gridKey) {
        String dimension = level == null ? "unknown" : level.dimension().location().toString();
        // Long.toUnsignedString writes negative grid keys as unsigned text, so each distinct key
        // still yields a distinct name.
        return UUID.nameUUIDFromBytes(("hyw_visibility_reservation:"
                + dimension + ":" + Long.toUnsignedString(gridKey)).getBytes(StandardCharsets.UTF_8));
    }

    private record ChunkBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        /**
         * Takes the min and max chunk x and z over the non-null entries. Example: chunks (2,5) and
         * (-1,3) give x -1..2 and z 3..5. A null, empty or all-null collection yields (0,0,0,0),
         * which looks the same as a single chunk at the origin.
         */
        private static ChunkBounds of(Collection<ChunkPos> chunks) {
            int minChunkX = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int minChunkZ = Integer.MAX_VALUE;
            int maxChunkZ = Integer.MIN_VALUE;
            if (chunks != null) {
                for (ChunkPos chunk : chunks) {
                    if (chunk == null) {
                        continue;
                    }
                    minChunkX = Math.min(minChunkX, chunk.x);
                    maxChunkX = Math.max(maxChunkX, chunk.x);
                    minChunkZ = Math.min(minChunkZ, chunk.z);
                    maxChunkZ = Math.max(maxChunkZ, chunk.z);
                }
            }
            return minChunkX == Integer.MAX_VALUE
                    ? new ChunkBounds(0, 0, 0, 0)
                    : new ChunkBounds(minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        }
    }

    record RecoveredWorldDriverIdentity(
            UUID buildingId,
            UUID taskId,
            boolean conflicting
    ) {
    }

    /**
     * Merges the world-side ids stored on the three records, in the order simulation record, slot,
     * region. The first non-null value wins. All three records must be non-null, and the record's
     * dimension must be non-null.
     */
    static RecoveredWorldDriverIdentity recoverWorldDriverIdentity(
            StructurePositionGenerationRecord slot,
            SimulatedBuildingRecord record,
            HYWGenerationRegionRecord region
    ) {
        Set<UUID> buildings = new LinkedHashSet<>();
        Set<UUID> tasks = new LinkedHashSet<>();
        for (UUID id : new UUID[]{record.realBuildingId(), slot.realBuildingId(), region.realBuildingId()}) {
            if (id != null) buildings.add(id);
        }
        for (UUID id : new UUID[]{record.activeWorldTaskId(), slot.activeWorldTaskId(), region.activeWorldTaskId()}) {
            if (id != null) tasks.add(id);
        }
        // Reports a conflict when two different building ids or two different task ids appear,
        // when the slot's or region's simulation id differs from the record's, or when the
        // dimensions differ. A null simulation id on the slot or region is not a conflict.
        // Example: building ids A, A, B give the set {A, B}, so the result is conflicting, with A
        // returned.
        boolean conflicting = buildings.size() > 1
                || tasks.size() > 1
                || slot.simulationBuildingId() != null && !slot.simulationBuildingId().equals(record.simulationBuildingId())
                || region.simulationBuildingId() != null && !region.simulationBuildingId().equals(record.simulationBuildingId())
                || !record.dimension().equals(region.dimension());
        return new RecoveredWorldDriverIdentity(
                buildings.isEmpty() ? null : buildings.iterator().next(),
                tasks.isEmpty() ? null : tasks.iterator().next(),
                conflicting
        );
    }

    // Per-structure generation state: template loading, terrain and probe checks, and record upkeep.
    /**
     * Mutable state for one grid cell's generation, shared between creation or recovery and the
     * per-tick steps.
     *
     * Mutable state for one in-progress generation, identified by its position grid key and
     * generation region id; all its steps run inside tickPrepared and the helpers it calls.
     *
     * State for one generation attempt; only candidate and flowTimings are fixed, and the other
     * fields stay null or false until the flow fills them, which buildPlacement must tolerate.
     */
    private static final class ActiveGeneration {
        /**
         * Key of this structure's slot in StructurePositionGenerationRegistry; used to record the
         * attempted placement and to mark a permanent failure.
         */
        private final long gridKey;
        private final Candidate candidate;
        /**
         * Starts null in both create and recover, so the template is obtained later.
         *
         * Stays null until pollTemplateLoad joins a non-null result; the probe stages read it once
         * it is set.
         */
        private HywStructureTemplate template;
        /**
         * Non-null only while a load is in flight; it is cleared on every outcome, so
         * startTemplateLoad can run again after a cancel.
         */
        private CompletableFuture<HywStructureTemplate> templateLoadFuture;
        /**
         * Identifies both the region record in HYWGenerationRegionManager and the terrain
         * operation that NaturalTerrainCaptureService finishes when no session was opened.
         */
        private final UUID regionId;
        private final long createdAt;
        /**
         * Logical building id, used to look up registry records, removal status and the link back
         * from the world task.
         *
         * When null, simulated-record upserts are no-ops and collectSimulatedConflicts excludes no
         * record as this structure's own.
         */
        private UUID simulationBuildingId;
        /**
         * Set when this generation creates the world task, or adopted from the logical record; a
         * non-null task id switches tickPrepared to task monitoring only.
         */
        private UUID realBuildingId;
        private UUID buildingTaskId;
        /**
         * Once true, tickPrepared returns immediately and blocksPlayerProbeQueue reports false.
         */
        private boolean finished;
        /**
         * Keeps the missing-task warning to a single log line however many ticks the task stays
         * missing.
         */
        private boolean missingWorldDriverLogged;
        /**
         * While set, tickPrepared does nothing and the generation never blocks the player probe
         * queue.
         */
        private boolean worldDriverRecoveryConflict;
        /**
         * While true, activation waits until a player's view window reaches the candidate or a
         * world army is near its bounds; once cleared it is never set again here.
         */
        private boolean waitForPlayerApproach;
        private boolean success;
        /**
         * Counts consecutive ticks with no task status; it resets to zero whenever a status
         * appears.
         */
        private int missingStatusTicks;
        private BlockPos entrancePos;
        private StructurePlacementHelper.PlacementBounds placementBounds;
        /**
         * Saved probe result, used both to rebuild a lost placement and to build the terrain
         * admission for the world task.
         *
         * When null, a rebuilt simulated record keeps the previous lastProbeResult instead of
         * replacing it.
         */
        private CompoundTagHolder probeResultHolder;
        /**
         * While non-null, the probe path runs again even if a placement is already resolved; a
         * passed probe clears it.
         *
         * When set, its entrance and placement are reused as they are, and no new natural position
         * is computed.
         */
        private SimulatedBuildingPlacement placementAwaitingRecertification;
        /**
         * Null means no probe has been prepared yet; while null the tick only runs probe
         * preparation.
         */
        private CompletableFuture<AsyncProbeComputation> asyncProbeFuture;
        private CompletableFuture<BlockPos> naturalPositionFuture;
        /**
         * Open from pollNaturalProbePreparation until releaseTerrainDecision finishes it or
         * cancelPendingWork closes it; both then clear it.
         */
        private TerrainSamplingService.NaturalProbeSession terrainSession;
        /**
         * Ensures the three registries are checkpointed once before the first terrain session
         * opens, not on every retry.
         */
        private boolean terrainIdentityCheckpointed;
        /**
         * Once a decision checkpoint succeeds, later calls skip the checkpoint and only retry the
         * release.
         */
        private boolean terrainDecisionCheckpointed;
        /**
         * Non-null means release has already started, which makes releaseTerrainDecision
         * idempotent.
         */
        private CompletableFuture<Void> terrainCleanup;
        /**
         * Long.MIN_VALUE is a starting value no real tick reaches.
         *
         * Long.MIN_VALUE marks that no warning has been logged yet.
         */
        private long terrainFailureLogTick = Long.MIN_VALUE;
        /**
         * Holds the reason given to fail, so each later tick calls finishFailure again before
         * doing anything else.
         */
        private String pendingFailure;
        private final FlowTimings flowTimings;
        /**
         * Last values written by upsertRegionRecord, compared to skip writes that would change
         * nothing.
         */
        private RegionPhase lastRegionPhase;
        private UUID lastRegionRealBuildingId;
        private UUID lastRegionBuildingTaskId;
        /**
         * Starts true and is set again by every applyPlacement call.
         *
         * Starts true so the first upsertRegionRecord call always writes a record.
         */
        private boolean regionRecordDirty = true;
        private boolean clientLightReadyWaitStarted;
        /**
         * Players whose view reached the visibility chunks; insertion order fixes the send order,
         * and entries are only ever added.
         */
        private final Set<UUID> clientLightReadyTargets = new LinkedHashSet<>();
        private final Set<UUID> clientLightReadyAcknowledgements = new HashSet<>();
        private final Map<UUID, Long> clientLightReadyLastSentTicks = new HashMap<>();
        /**
         * Long.MIN_VALUE marks that no light-ready delay has started.
         *
         * Long.MIN_VALUE marks that the post-acknowledgement delay has not started.
         */
        private long clientLightReadyDelayStartedAt = Long.MIN_VALUE;
        /**
         * Section count that sets the extra lighting delay: the template's chunk count, or an
         * estimate from metadata size.
         */
        private int clientLightSectionCount;

        private ActiveGeneration(
                long gridKey,
                Candidate candidate,
                HywStructureTemplate template,
                UUID regionId,
                long createdAt,
                FlowTimings flowTimings
        ) {
            this.gridKey = gridKey;
            this.candidate = candidate;
            this.template = template;
            this.regionId = regionId;
            this.createdAt = createdAt;
            this.flowTimings = flowTimings;
        }

        /**
         * Writes in a fixed order: it marks the slot in progress under a new random simulation id,
         * then upserts the simulation record, then upserts the region record in PROBING_HIDDEN
         * with the visibility chunks as its hidden set. A null level or candidate returns null
         * before any store is touched. slotRegistry must be non-null.
         */
        static ActiveGeneration create(
                ServerLevel level,
                StructurePositionGenerationRegistry slotRegistry,
                Candidate candidate,
                UUID reservationRegionId,
                long now,
                boolean waitForPlayer
        ) {
            if (level == null || candidate == null) {
                return null;
            }

            // A supplied reservation id is reused so the region record matches an earlier
            // reservation. Otherwise the id is derived from the grid key the same way
            // reservationRegionId always does.
            UUID regionId = reservationRegionId == null
                    ? NearbyStructureGenerationManager.reservationRegionId(level, candidate.gridKey())
                    : reservationRegionId;
            UUID simulationBuildingId = UUID.randomUUID();
            slotRegistry.markInProgress(
                    candidate.gridKey(),
                    candidate.position(),
                    toChunkKeySet(candidate.requiredChunks()),
                    simulationBuildingId,
                    regionId,
                    now
            );
            // The same provisional placement goes into both the simulation record and the region
            // record, so the two agree until probing replaces it.
            SimulatedBuildingPlacement provisionalPlacement = buildProvisionalPlacement(
                    candidate.position().getPosition(),
                    candidate.anchorChunk(),
                    candidate.requiredChunks(),
                    candidate.materializationChunks(),
                    candidate.position().getRotation()
            );
            SimulatedBuildingRegistry.get(level).upsert(
                    NearbyStructureSimulationRecordFactory.createInitialRecord(
                            simulationBuildingId,
                            candidate.position().getTemplateId(),
                            level.dimension(),
                            provisionalPlacement,
                            now,
                            waitForPlayer
                    )
            );
            HYWGenerationRegionManager.get(level).upsert(new HYWGenerationRegionRecord(
                    regionId,
                    simulationBuildingId,
                    level.dimension(),
                    RegionPhase.PROBING_HIDDEN,
                    provisionalPlacement,
                    toChunkKeySet(candidate.visibilityChunks()),
                    1.0F,
                    null,
                    null,
                    now,
                    now
            ));
            // Timings are kept only when natural-generation logging is on; otherwise flowTimings
            // stays null.
            FlowTimings flowTimings = shouldLogNaturalGeneration()
                    ? FlowTimings.started(
                    candidate.position().getTemplateId(),
                    candidate.position().getPosition(),
                    level.dimension().location().toString(),
                    candidate.gridKey(),
                    candidate.requiredChunks().size(),
                    candidate.materializationChunks().size(),
                    candidate.visibilityChunks().size(),
                    now,
                    false
            )
                    : null;
            ActiveGeneration generation = new ActiveGeneration(
                    candidate.gridKey(),
                    candidate,
                    null,
                    regionId,
                    now,
                    flowTimings
            );
            // The simulation id is not a constructor argument, so it is assigned here. It must
            // match the id already written to the slot and the records.
            generation.simulationBuildingId = simulationBuildingId;
            generation.waitForPlayerApproach = waitForPlayer;
            generation.logFlowStart("START", now);
            return generation;
        }

        /**
         * Rebuilds a job from its three persisted records, returning null if any of them is
         * missing. Unlike create, it writes nothing to the stores.
         */
        static ActiveGeneration recover(
                StructurePositionGenerationRecord slotRecord,
                SimulatedBuildingRecord record,
                HYWGenerationRegionRecord regionRecord
        ) {
            if (slotRecord == null || record == null || regionRecord == null) {
                return null;
            }

            List<ChunkPos> requiredChunks = new ArrayList<>();
            // Chunk keys come from the slot's related chunks, or from the region's hidden chunks
            // when the slot has none, and finally from the placement's anchor chunk when both are
            // empty.
            Set<Long> chunkKeys = slotRecord.relatedChunks().isEmpty() ? regionRecord.hiddenChunks() : slotRecord.relatedChunks();
            for (long chunkKey : chunkKeys) {
                requiredChunks.add(new ChunkPos(chunkKey));
            }
            if (requiredChunks.isEmpty()) {
                requiredChunks.add(record.placement().anchorChunk());
            }
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(record.templateId());
            Candidate rebuiltCandidate = buildCandidate(slotRecord.gridKey(), slotRecord.position());
            // A freshly rebuilt candidate is preferred. If the template no longer generates or has
            // no metadata, the fallback uses the recovered chunk list for all four coverage sets,
            // and its metadata may be null.
            Candidate candidate = rebuiltCandidate != null ? rebuiltCandidate : new Candidate(
                    slotRecord.gridKey(),
                    slotRecord.position(),
                    metadata,
                    record.placement().anchorChunk(),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks)
            );
            FlowTimings flowTimings = shouldLogNaturalGeneration()
                    ? FlowTimings.started(
                    record.templateId(),
                    record.placement().entrancePos(),
                    record.dimension().location().toString(),
                    slotRecord.gridKey(),
                    candidate.requiredChunks().size(),
                    candidate.materializationChunks().size(),
                    candidate.visibilityChunks().size(),
                    slotRecord.createdAt(),
                    true
            )
                    : null;
            ActiveGeneration generation = new ActiveGeneration(
                    slotRecord.gridKey(),
                    candidate,
                    null,
                    regionRecord.regionId(),
                    slotRecord.createdAt(),
                    flowTimings
            );
            generation.logFlowStart("RECOVERED", slotRecord.createdAt());
            generation.simulationBuildingId = record.simulationBuildingId();
            // Player-wait is restored from the durable materialization state rather than from any
            // stored flag.
            generation.waitForPlayerApproach = record.materializationState()
                    == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER;
            RecoveredWorldDriverIdentity driver = recoverWorldDriverIdentity(
                    slotRecord, record, regionRecord);
            generation.realBuildingId = driver.buildingId();
            generation.buildingTaskId = driver.taskId();
            generation.worldDriverRecoveryConflict = driver.conflicting();
            // A conflict leaves preparing false in tick, so tick still runs tickPrepared but takes
            // no coordinator permit, and the finally block releases the region.
            if (driver.conflicting()) {
                LOGGER.warn(
                        "Natural building recovery paused due to conflicting durable world identities: simulation={} | slot={} | region={}",
                        record.simulationBuildingId(), slotRecord.gridKey(), regionRecord.regionId()
                );
            }
            CompoundTag lastProbeResult = record.lastProbeResult();
            if (lastProbeResult != null) {
                generation.probeResultHolder = new CompoundTagHolder(lastProbeResult);
            }
            // Either recovered id alone means world work had already begun.
            boolean worldStarted = generation.realBuildingId != null || generation.buildingTaskId != null;
            // After a passed probe, or once world work has begun, the stored placement is applied
            // again. Before world work begins, the certificate must be current, must authorize
            // this template, and must name this exact placement. Otherwise the placement is held
            // for recertification. Once world work has begun, these checks are skipped.
            if (record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED || worldStarted) {
                generation.applyPlacement(record.placement());
                ProbeResult certificate = ProbeResult.load(lastProbeResult);
                if (!worldStarted && (!ProbeResult.isCurrentCertificate(lastProbeResult)
                        || !certificate.authorizesNaturalPlacement(record.templateId())
                        || !record.placement().equals(certificate.placement()))) {
                    generation.placementAwaitingRecertification = record.placement();
                } else if (flowTimings != null) {
                    flowTimings.markProbePassed();
                }
            }
            return generation;
        }

        /**
         * preparing means the job is unfinished, conflict-free and has no world task or building
         * yet. A preparing job must win a coordinator permit each tick before tickPrepared runs.
         * Jobs that are not preparing skip the permit and go straight to tickPrepared.
         */
        void tick(ServerLevel level, long now, StructureProbeManager structureProbeManager) {
            boolean preparing = !finished && !worldDriverRecoveryConflict
                    && buildingTaskId == null && realBuildingId == null;
            // A certified placement waits here until a player comes near.
            if (preparing && hasResolvedPlacement() && placementAwaitingRecertification == null
                    && waitForPlayerApproach && !activateForNearbyPlayer(level, now)) {
                // The waiting phase is written to the region record only when
                // checkpointTerrainDecision returns true.
                if (checkpointTerrainDecision(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                }
                // A waiting job gives up its permit every tick, so it never holds a preparation
                // slot while no player is near.
                StructurePreparationCoordinator.release(level, regionId);
                return;
            }
            if (preparing && !StructurePreparationCoordinator.tryAcquire(level, regionId)) {
                return;
            }
            try {
                tickPrepared(level, now, structureProbeManager);
            } finally {
                // Because && binds tighter than ||, the last three conditions form one case: a
                // certified placement that waits for a player. A preparing job that is still
                // probing keeps its permit across ticks. The permit is released once the job
                // finishes, conflicts, starts world work, or reaches that waiting state.
                if (finished || worldDriverRecoveryConflict || buildingTaskId != null
                        || realBuildingId != null
                        || hasResolvedPlacement() && placementAwaitingRecertification == null
                        && waitForPlayerApproach) {
                    StructurePreparationCoordinator.release(level, regionId);
                }
            }
        }

        /*
         * Drives each naturally generated structure from a chosen candidate through placement probing,
         * full-chunk loading, world construction and client lighting acknowledgement, until it completes,
         * fails or its building is removed. An ActiveGeneration is advanced by calling tickPrepared with
         * the current tick. A call returns early whenever a wait is unmet (template load, async probe,
         * player approach, full chunks, task progress, client acknowledgements), and a later tick resumes
         * from the saved fields. Placement is kept both as entrance and bounds fields and as a saved
         * probe-result tag it can be rebuilt from. Region-phase and simulated-building records are
         * upserted at each stage.
         */
        /*
         * Final holder of per-structure generation state; the shown code does all its work in the nested
         * ActiveGeneration.
         */

        /**
         * Outcome of one async probe; chunksReady false makes the tick stop at WAITING_FULL right
         * after certification.
         *
         * Outcome of one probe poll; placement is null whenever the probe failed before a
         * placement existed.
         *
         * fail always reports INVALID_PLACEMENT with no placement but keeps the caller's
         * chunksReady flag, so a rejection can still say whether the chunks were loaded.
         */
        private record ProbeEvaluation(
                ProbeResult result,
                SimulatedBuildingPlacement placement,
                boolean chunksReady
        ) {
            /**
             * Wraps a reason as an INVALID_PLACEMENT failure with no placement attached.
             *
             * Wraps a failure reason as an INVALID_PLACEMENT result with no placement and no
             * details.
             */
            private static ProbeEvaluation fail(String reason, boolean chunksReady) {
                return new ProbeEvaluation(
                        ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT,
                                reason, null, null, null),
                        null,
                        chunksReady);
            }
        }

        /**
         * Runs one step per call, in a fixed order: retry a pending failure, handle world removal,
         * adopt or monitor an existing task, wait for a player if already certified, load the
         * template, check chunk conflicts, probe, wait for full chunks, then create the world
         * task. Every wait returns and is resumed on a later tick.
         */
        private void tickPrepared(
                ServerLevel level,
                long now,
                StructureProbeManager structureProbeManager
        ) {
            if (finished || level == null || worldDriverRecoveryConflict) {
                return;
            }

            /* Retry a failure recorded on an earlier tick. */
            if (pendingFailure != null) {
                finishFailure(level, pendingFailure, now);
                return;
            }

            // A world-removed building that is not yet durably removed is only waited on;
            // finishRemoved runs once removal is durable.
            SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
            if (logical.worldRemoved(simulationBuildingId, realBuildingId)) {
                if (logical.durablyRemoved(simulationBuildingId, realBuildingId)) {
                    finishRemoved(level, now);
                }
                return;
            }
            SimulatedBuildingRecord latest = logical.get(simulationBuildingId);
            // Adopts the world building and task that the logical record already names, so a
            // generation that did not create them goes straight to monitoring.
            if (realBuildingId == null && latest != null && latest.realBuildingId() != null) {
                realBuildingId = latest.realBuildingId();
                buildingTaskId = latest.activeWorldTaskId();
            }
            /* A world building whose task is missing is left waiting; the problem is logged once. */
            if (realBuildingId != null && buildingTaskId == null) {
                BuildingTask existing = BuildingTaskManager.get(level)
                        .getTaskByBuildingId(realBuildingId);
                if (existing == null) {
                    if (!missingWorldDriverLogged) {
                        missingWorldDriverLogged = true;
                        LOGGER.warn(
                                "Natural building retains world authority but its construction task is missing: {}",
                                realBuildingId);
                    }
                    return;
                }
                // Adopts the existing task so the next check takes the monitoring path.
                buildingTaskId = existing.getTaskId();
            }
            // With a known task, only monitoring runs; the probe and construction steps below are
            // skipped on this and every later tick.
            if (buildingTaskId != null) {
                checkpointTerrainDecision(level, now);
                trackClientLightReadyTargets(level);
                monitorTask(level, now);
                return;
            }

            // Rebuilds entrance and bounds from the saved probe tag, if present, before deciding
            // whether a fresh probe is needed.
            restorePlacementFromProbeResult();
            // Already certified: the terrain checkpoint must succeed, then the phase stays
            // CERTIFIED_WAITING until a player or army is close.
            if (hasResolvedPlacement()
                    && placementAwaitingRecertification == null) {
                if (!checkpointTerrainDecision(level, now)) {
                    return;
                }
                if (!activateForNearbyPlayer(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                    return;
                }
            }

            if (candidate.metadata() == null) {
                fail(level, "模板元数据缺失", now);
                return;
            }
            // Returns false while the template is still loading; the tick resumes here on a later
            // call.
            if (!pollTemplateLoad(level, now)) {
                return;
            }

            // The footprint conflict check applies only before a placement exists; its time is
            // recorded on both the failing and the passing branch.
            long stepStartedAt = System.nanoTime();
            if (!hasResolvedPlacement()
                    && hasChunkFootprintConflict(level, candidate.requiredChunks(),
                    simulationBuildingId, regionId)) {
                if (flowTimings != null) {
                    flowTimings.addChunkFootprintConflictNanos(
                            System.nanoTime() - stepStartedAt);
                }
                fail(level, "与已存在建筑相关区块重叠", now);
                return;
            }
            if (flowTimings != null) {
                flowTimings.addChunkFootprintConflictNanos(
                        System.nanoTime() - stepStartedAt);
            }

            restorePlacementFromProbeResult();
            if (!hasResolvedPlacement()
                    || placementAwaitingRecertification != null) {
                // The first pass only records PROBING_HIDDEN and runs preparation; both outcomes
                // return, so the probe result is read on a later tick.
                if (asyncProbeFuture == null) {
                    upsertRegionRecord(level, now, RegionPhase.PROBING_HIDDEN);
                    if (!pollNaturalProbePreparation(level, structureProbeManager)) {
                        return;
                    }
                    return;
                }
                // Null means the async probe has not produced a result yet.
                ProbeEvaluation probeEvaluation = pollAsyncProbe(level, structureProbeManager);
                if (probeEvaluation == null) {
                    return;
                }
                if (probeEvaluation.result().failed()) {
                    fail(level, probeEvaluation.result().details(), now);
                    return;
                }

                // The placement is applied and then checked, because a passed probe may still
                // carry an incomplete placement.
                applyPlacement(probeEvaluation.placement());
                if (!hasResolvedPlacement()) {
                    fail(level, "探测通过但未返回有效放置结果", now);
                    return;
                }
                // Saves the passed probe so placement and admission survive later calls, and ends
                // any pending recertification.
                probeResultHolder = new CompoundTagHolder(probeEvaluation.result().save());
                placementAwaitingRecertification = null;
                if (flowTimings != null) {
                    flowTimings.markProbePassed();
                }
                upsertProbePassedRecord(level, now);
                if (!checkpointTerrainDecision(level, now)) {
                    return;
                }
                if (!activateForNearbyPlayer(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                    return;
                }
                // Chunks not ready at probe time: stop here, and the next tick reaches the
                // full-chunk request below; otherwise the same tick continues.
                if (!probeEvaluation.chunksReady()) {
                    if (flowTimings != null) {
                        flowTimings.beginWaitFull();
                    }
                    upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
                    return;
                }
            }

            // Full status for the materialization chunks is requested again on every tick until
            // all of them are full.
            upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
            HywChunkManager.get(level).requestGenerationRegionFull(regionId, candidate.materializationChunks());
            if (!areAllRequiredChunksFull(level, candidate.materializationChunks())) {
                if (flowTimings != null) {
                    flowTimings.beginWaitFull();
                }
                upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
                return;
            }
            if (flowTimings != null) {
                flowTimings.endWaitFull();
                String readyLine = flowTimings.fullChunksReadyLine(now);
                if (readyLine != null) {
                    LOGGER.info(readyLine);
                }
            }

            if (!ensurePlacementResolved(level)) {
                fail(level, "无法恢复建筑放置位置或建筑边界", now);
                return;
            }
            // The admission is built from the saved probe tag; an IllegalArgumentException means
            // the proof is invalid and the generation fails.
            final CertifiedTerrainAdmission admission;
            try {
                admission = CertifiedTerrainAdmission.fromProbe(
                        candidate.position().getTemplateId(),
                        ProbeResult.load(probeResultHolder == null ? null
                                : probeResultHolder.tag()));
            } catch (IllegalArgumentException invalidProof) {
                fail(level, "建筑认证无效: " + invalidProof.getMessage(), now);
                return;
            }

            // Both are zero here, and the same skipPercent later goes into the simulated record.
            float skipPercent = 0.0f;
            long buildTimeSeconds = 0L;
            stepStartedAt = System.nanoTime();
            // The connection-layer flag is true only when the template's connection layer depth is
            // above zero.
            BuildTemplateService.BuildResult result =
                    BuildTemplateService.createPrevalidatedBuildingTaskWithResult(
                            level,
                            template,
                            candidate.position().getTemplateId(),
                            entrancePos,
                            candidate.position().getRotation(),
                            skipPercent,
                            buildTimeSeconds,
                            "SYSTEM",
                            template.getConnectionLayerDepth() > 0,
                            false,
                            false,
                            false,
                            false,
                            admission);
            if (flowTimings != null) {
                flowTimings.addWorldTaskCreationNanos(System.nanoTime() - stepStartedAt);
            }
            // Falls back to the failure enum name when details are null or empty.
            if (!result.isSuccess()) {
                fail(level, result.details == null || result.details.isEmpty()
                        ? result.failureReason.name() : result.details, now);
                return;
            }

            // From here on buildingTaskId is non-null, so every later tick takes the monitoring
            // path.
            realBuildingId = result.buildingId;
            buildingTaskId = result.taskId;
            // Links the world task back to the logical building when the task is found.
            BuildingTask logicalTask = BuildingTaskManager.get(level).getTask(buildingTaskId);
            if (logicalTask != null) {
                logicalTask.setSimulationBuildingId(simulationBuildingId);
            }
            // Uses the loaded template's chunk count, or the size-based estimate when no template
            // is held.
            clientLightSectionCount = template == null
                    ? estimateTemplateSectionCount(candidate.metadata())
                    : template.getChunks().size();
            trackClientLightReadyTargets(level);
            if (flowTimings != null) {
                flowTimings.markWorldTaskStarted();
            }
            // Records the world building and task against this grid key.
            StructurePositionGenerationRegistry.get(level).bindWorldDriver(
                    gridKey, realBuildingId, buildingTaskId, now);
            upsertSimulatedRecord(level, now, skipPercent,
                    SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                    SimulatedBuildingStates.BuildState.BUILDING,
                    SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
            upsertRegionRecord(level, now, RegionPhase.CATCHING_UP);
            // A false return or a lifecycle exception is only logged; the ids are already set, so
            // monitoring continues on later ticks.
            try {
                if (BuildingLifecycle.bindWorldBuilding(level,
                        simulationBuildingId, realBuildingId)) {
                    return;
                }
                LOGGER.warn("Natural building waits for its logical/world records: {}",
                        realBuildingId);
            } catch (UncheckedIOException
                    | IllegalStateException lifecycleFailure) {
                LOGGER.warn("Natural building waits for lifecycle checkpoint: {}",
                        realBuildingId, lifecycleFailure);
            }
        }

        /**
         * Returns true at once when no approach wait is needed. Otherwise it needs near-structure
         * generation enabled and natural generation allowed. A player counts when their view
         * window of view distance plus one chunks (10 gives 11, never below 0) reaches the
         * visibility chunks. A world army within 64 of the placement bounds also counts. Either
         * match clears the wait and records PLANNED under SIMULATION authority.
         */
        private boolean activateForNearbyPlayer(ServerLevel level, long now) {
            if (!waitForPlayerApproach) {
                return true;
            }
            if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                    || !shouldGenerateNaturalStructures(level)) {
                return false;
            }
            for (ServerPlayer player : level.players()) {
                ChunkPos view = FreecamViewTracker.getClientViewCenter(player);
                int radius = Math.max(0,
                        FreecamViewTracker.getClientViewDistance(player) + 1);
                if (distanceToCandidateWindow(view, radius, candidate.visibilityChunks()) >= 0) {
                    waitForPlayerApproach = false;
                    upsertSimulatedRecord(level, now, 0.0F,
                            SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                            SimulatedBuildingStates.BuildState.PLANNED,
                            SimulatedBuildingStates.ProgressAuthority.SIMULATION);
                    return true;
                }
            }
            if (placementBounds != null && ArmyManager.get(level.getServer())
                    .hasWorldArmyNear(level, placementBounds.minPos(),
                            placementBounds.maxPos(), 64)) {
                waitForPlayerApproach = false;
                upsertSimulatedRecord(level, now, 0.0F,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.PLANNED,
                        SimulatedBuildingStates.ProgressAuthority.SIMULATION);
                return true;
            }
            return false;
        }

        boolean isFinished() {
            return finished;
        }

        /**
         * True only for an unfinished generation with no world building or task that still needs
         * probing, is awaiting recertification, or has been activated; a certified placement still
         * waiting for a player does not block.
         */
        boolean blocksPlayerProbeQueue() {
            return !finished
                    && !worldDriverRecoveryConflict
                    && buildingTaskId == null
                    && realBuildingId == null
                    && (!hasResolvedPlacement()
                    || placementAwaitingRecertification != null
                    || !waitForPlayerApproach);
        }

        /**
         * An incomplete placement clears both entrance and bounds, so hasResolvedPlacement turns
         * false instead of keeping stale values.
         */
        private void applyPlacement(SimulatedBuildingPlacement placement) {
            regionRecordDirty = true;
            if (!hasCompletePlacement(placement)) {
                entrancePos = null;
                placementBounds = null;
                return;
            }
            entrancePos = placement.entrancePos();
            placementBounds = new StructurePlacementHelper.PlacementBounds(
                    placement.minPos(),
                    placement.maxPos());
        }

        /**
         * Needs the entrance, the bounds and both bounds corners to be non-null.
         */
        private boolean hasResolvedPlacement() {
            return entrancePos != null
                    && placementBounds != null
                    && placementBounds.minPos() != null
                    && placementBounds.maxPos() != null;
        }

        /**
         * Returns true if a placement is already resolved or the saved probe tag holds a complete
         * passed placement; otherwise nothing changes.
         */
        private boolean restorePlacementFromProbeResult() {
            if (hasResolvedPlacement()) {
                return true;
            }
            SimulatedBuildingPlacement savedPlacement = extractPassedPlacement(
                    probeResultHolder == null ? null : probeResultHolder.tag());
            if (!hasCompletePlacement(savedPlacement)) {
                return false;
            }
            applyPlacement(savedPlacement);
            return true;
        }

        /**
         * Gives the same result as restorePlacementFromProbeResult, which checks for a resolved
         * placement first.
         */
        private boolean ensurePlacementResolved(ServerLevel level) {
            return hasResolvedPlacement() || restorePlacementFromProbeResult();
        }

        /**
         * Fails after more than 200 consecutive ticks without a status, so the 201st missing tick
         * fails. Progress is clamped to 0..1, and a failure flag wins over completion. Unfinished
         * tasks record BUILDING with live progress. A completed task then waits for client
         * lighting before recording MATERIALIZED, marking the grid key completed and removing the
         * region.
         */
        private void monitorTask(ServerLevel level, long now) {
            BuildingTaskManager tasks = BuildingTaskManager.get(level);
            BuildingTaskManager.BuildingTaskStatus status = tasks.getTaskStatus(buildingTaskId);
            if (status == null) {
                missingStatusTicks++;
                if (missingStatusTicks > TASK_STATUS_MISSING_FAIL_TICKS) {
                    fail(level, "建造任务状态缺失", now);
                }
                return;
            }
            missingStatusTicks = 0;
            float progress = Mth.clamp(status.progress, 0.0F, 1.0F);
            if (status.failed) {
                fail(level, status.failureReason == null ? "建造任务失败" : status.failureReason, now);
                return;
            }
            if (!status.completed) {
                upsertSimulatedRecord(level, now, progress,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.BUILDING,
                        SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
                return;
            }

            // Set up once, on the first tick that sees the task completed; a section count still
            // zero falls back to the metadata estimate.
            if (!clientLightReadyWaitStarted) {
                clientLightReadyWaitStarted = true;
                if (clientLightSectionCount <= 0) {
                    clientLightSectionCount = estimateTemplateSectionCount(candidate.metadata());
                }
                if (flowTimings != null) {
                    flowTimings.endWorldTask();
                    flowTimings.beginClientReadyWait();
                    LOGGER.info(flowTimings.clientReadyWaitStartLine(
                            clientLightSectionCount,
                            clientLightReadyDelayTicks(clientLightSectionCount),
                            now));
                }
            }
            // While clients have not confirmed lighting, progress stays at 1.0 but the state is
            // still BUILDING.
            if (!waitForClientLightReady(level, now)) {
                upsertSimulatedRecord(level, now, 1.0F,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.BUILDING,
                        SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
                return;
            }
            if (flowTimings != null) {
                flowTimings.endClientReadyWait();
            }
            upsertSimulatedRecord(level, now, 1.0F,
                    SimulatedBuildingStates.MaterializationState.MATERIALIZED,
                    SimulatedBuildingStates.BuildState.COMPLETED,
                    SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_LIVE);
            StructurePositionGenerationRegistry.get(level).markCompleted(gridKey, now);
            HYWGenerationRegionManager.get(level).remove(regionId);
            finished = true;
            success = true;
            logFlowTimings("COMPLETED", "", now);
        }

        /**
         * Sends the light-complete packet to each unacknowledged target online in this level, at
         * most once per 40 ticks; a first send happens at once because of the Long.MIN_VALUE
         * sentinel. Targets offline or in another level get no packet and are not waited for.
         */
        private boolean waitForClientLightReady(ServerLevel level, long now) {
            trackClientLightReadyTargets(level);

            ChunkBounds bounds = ChunkBounds.of(candidate.visibilityChunks());
            boolean awaitingAcknowledgement = false;
            /* Re-send the light-complete packet to players that have not acknowledged yet, at most every 40 ticks. */
            for (UUID playerId : clientLightReadyTargets) {
                if (clientLightReadyAcknowledgements.contains(playerId)) {
                    continue;
                }
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player == null || player.serverLevel() != level) {
                    continue;
                }
                awaitingAcknowledgement = true;
                long lastSent = clientLightReadyLastSentTicks.getOrDefault(playerId, Long.MIN_VALUE);
                if (lastSent != Long.MIN_VALUE && now - lastSent < CLIENT_LIGHT_READY_RETRY_TICKS) {
                    continue;
                }
                ServerPacketHandler.sendHywNaturalGenerationLightComplete(player,
                        new HywNaturalGenerationLightCompletePacket(level.dimension(), regionId,
                                bounds.minChunkX(), bounds.maxChunkX(),
                                bounds.minChunkZ(), bounds.maxChunkZ()));
                clientLightReadyLastSentTicks.put(playerId, now);
            }

            // Any missing acknowledgement from a target still in this level restarts the delay, so
            // it counts from the tick the last acknowledgement was first seen complete.
            if (awaitingAcknowledgement) {
                clientLightReadyDelayStartedAt = Long.MIN_VALUE;
                return false;
            }
            if (clientLightReadyDelayStartedAt == Long.MIN_VALUE) {
                clientLightReadyDelayStartedAt = now;
            }
            // For example, 250 sections give 0.6 times 250 over 100, or 1.5 seconds, which is 30
            // ticks; this returns true once 30 ticks have passed since the delay started.
            return now - clientLightReadyDelayStartedAt >= clientLightReadyDelayTicks(clientLightSectionCount);
        }

        /**
         * Adds every player in the level whose view window, view distance plus one chunks, reaches
         * the visibility chunks; players already listed stay listed.
         */
        private void trackClientLightReadyTargets(ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
                int radius = Math.max(0,
                        FreecamViewTracker.getClientViewDistance(player) + 1);
                if (distanceToCandidateWindow(center, radius, candidate.visibilityChunks()) >= 0) {
                    clientLightReadyTargets.add(player.getUUID());
                }
            }
        }

        /**
         * Acknowledgements that arrive before the wait starts, or from non-targets, are dropped.
         */
        private void acknowledgeClientLightReady(UUID playerId) {
            if (clientLightReadyWaitStarted && clientLightReadyTargets.contains(playerId)) {
                clientLightReadyAcknowledgements.add(playerId);
            }
        }

        /**
         * Counts 16-block sections per axis by rounding up, with at least one per axis; negative
         * sizes count as one. For example, a size of 40 by 20 by 33 gives 3 times 2 times 3, or 18
         * sections. Null metadata or size gives 0, and the product is capped at Integer.MAX_VALUE.
         */
        private static int estimateTemplateSectionCount(TemplateMetadata metadata) {
            BlockPos size = metadata == null ? null : metadata.getSize();
            if (size == null) {
                return 0;
            }
            long sectionsX = Math.max(1L, (Math.max(0, size.getX()) + 15L) / 16L);
            long sectionsY = Math.max(1L, (Math.max(0, size.getY()) + 15L) / 16L);
            long sectionsZ = Math.max(1L, (Math.max(0, size.getZ()) + 15L) / 16L);
            return (int) Math.min(Integer.MAX_VALUE, sectionsX * sectionsY * sectionsZ);
        }

        /* Extra wait after all acknowledgements: 0.6 seconds per 100 sections, in ticks. */
        private static long clientLightReadyDelayTicks(int sectionCount) {
            // For example, 18 sections give 0.108 seconds, so 2.16 ticks, rounded up to 3.
            double seconds = Math.max(0, sectionCount) * CLIENT_LIGHT_READY_SECONDS_PER_100_SECTIONS / 100.0D;
            return (long) Math.ceil(seconds * 20.0D);
        }

        /**
         * Cancels pending work, discards the removed building's tasks, drops the region and marks
         * the grid key completed. If the terrain checkpoint fails, finished stays false and a
         * later tick repeats these steps through the durable-removal branch. Removal counts as
         * success.
         */
        private void finishRemoved(ServerLevel level, long now) {
            cancelAsyncProbe();
            cancelTemplateLoad();
            if (realBuildingId != null) {
                BuildingTaskManager.get(level).discardTasksForRemovedBuilding(
                        level, realBuildingId);
            }
            HYWGenerationRegionManager.get(level).remove(regionId);
            StructurePositionGenerationRegistry.get(level).markCompleted(gridKey, now);
            if (!checkpointTerrainDecision(level, now)) {
                return;
            }
            finished = true;
            success = true;
            logFlowTimings("WORLD_REMOVED", "", now);
        }

        /**
         * The reason is stored before anything else, so if this call does not finish the
         * generation, each later tick retries finishFailure through pendingFailure.
         */
        private void fail(ServerLevel level, String reason, long now) {
            pendingFailure = reason;
            cancelAsyncProbe();
            cancelTemplateLoad();
            finishFailure(level, reason, now);
        }

        /*
         * Drives the generation of one nearby natural structure across repeated ticks. The template is
         * loaded off-thread, a terrain sampling session is opened, and a natural entrance position is
         * computed. An asynchronous probe then builds a terrain snapshot, which is validated on the
         * polling thread against simulated and placed buildings. Each poll method returns at once while
         * its future is pending, so callers keep polling until it reports readiness. Outcomes go into the
         * position registry, the simulated building registry and the region manager, which are
         * checkpointed together; terrain sessions are finished once a decision is made, or closed when
         * pending work is cancelled.
         */

        /**
         * The slot is marked failed and checkpointed first, then the region and simulated building
         * are removed, all records are checkpointed and the terrain decision is released. If any
         * step throws, finished stays false and the warning is rate-limited, so a later call can
         * retry the whole sequence.
         */
        private void finishFailure(ServerLevel level, String reason, long now) {
            try {
                StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
                slots.markFailedPermanent(gridKey, reason, now);
                slots.checkpoint(level);
                HYWGenerationRegionManager.get(level).remove(regionId);
                if (simulationBuildingId != null) {
                    SimulatedBuildingRegistry.get(level).remove(simulationBuildingId);
                }
                checkpointTerrainRecords(level);
                releaseTerrainDecision(level);
                finished = true;
                success = false;
                logFlowTimings("FAILED_PERMANENT", reason, now);
            } catch (RuntimeException failure) {
                logTerrainFailure(now, failure);
            }
        }

        /**
         * Checkpoints the simulated building registry, the position registry and the region
         * manager, in that order.
         */
        private void checkpointTerrainRecords(ServerLevel level) {
            SimulatedBuildingRegistry.get(level).checkpoint(level);
            StructurePositionGenerationRegistry.get(level).checkpoint(level);
            HYWGenerationRegionManager.get(level).checkpoint(level);
        }

        /**
         * Returns false on failure so the caller can retry on a later tick; a thrown checkpoint
         * leaves the flag unset, so the retry checkpoints again.
         */
        private boolean checkpointTerrainDecision(ServerLevel level, long now) {
            try {
                if (!terrainDecisionCheckpointed) {
                    checkpointTerrainRecords(level);
                    terrainDecisionCheckpointed = true;
                }
                releaseTerrainDecision(level);
                return true;
            } catch (RuntimeException failure) {
                logTerrainFailure(now, failure);
                return false;
            }
        }

        /**
         * If a session was never opened, the operation is finished through
         * NaturalTerrainCaptureService by regionId; otherwise the session itself is finished. A
         * cleanup failure is only logged and does not change the generation outcome.
         */
        private void releaseTerrainDecision(ServerLevel level) {
            if (terrainCleanup != null) {
                return;
            }
            terrainCleanup = terrainSession == null
                    ? NaturalTerrainCaptureService.finishOperation(level, regionId)
                    : terrainSession.finish();
            // Cleared so that cancelPendingWork will not close a session that has already been
            // finished.
            terrainSession = null;
            terrainCleanup.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    LOGGER.warn("Terrain inputs retained after cleanup failure for {}", regionId, failure);
                }
            });
        }

        /**
         * Logs at most once every 200 ticks: a failure at tick 1000 logs, one at 1100 is
         * suppressed, one at 1200 logs. The sentinel check comes first because subtracting
         * Long.MIN_VALUE from now would overflow.
         */
        private void logTerrainFailure(long now, RuntimeException failure) {
            if (terrainFailureLogTick == Long.MIN_VALUE || now - terrainFailureLogTick >= 200L) {
                terrainFailureLogTick = now;
                LOGGER.warn("Natural structure {} waits for its terrain operation checkpoint", regionId, failure);
            }
        }

        /**
         * Idempotent; it does nothing while a template exists or a load is already running.
         */
        private void startTemplateLoad() {
            if (template != null || templateLoadFuture != null) {
                return;
            }

            String templateId = candidate.position().getTemplateId();
            templateLoadFuture = CompletableFuture.supplyAsync(() -> {
                HywStructureTemplate loaded = TemplateManager.getInstance().loadTemplate(templateId);
                // Warms the template profile for this rotation on the worker, so later probe
                // context creation finds it ready.
                StructureProbeContextFactory.warmTemplateProfile(loaded, candidate.position().getRotation());
                return loaded;
            }, ASYNC_PROBE_EXECUTOR);
        }

        /**
         * Returns true only once a template is held. A thrown load or a null result calls fail and
         * returns false; otherwise false means the load is still pending.
         */
        private boolean pollTemplateLoad(ServerLevel level, long now) {
            if (template != null) {
                return true;
            }
            startTemplateLoad();
            if (templateLoadFuture != null && templateLoadFuture.isDone()) {
                try {
                    template = templateLoadFuture.join();
                } catch (CompletionException ex) {
                    // Cleared before fail runs, so a failed future is never joined twice.
                    templateLoadFuture = null;
                    fail(level, "模板加载异常: " + unwrapAsyncFailureMessage(ex), now);
                    return false;
                }
                templateLoadFuture = null;
                if (template == null) {
                    fail(level, "模板加载失败", now);
                    return false;
                }
                return true;
            }
            return false;
        }

        private void cancelTemplateLoad() {
            if (templateLoadFuture != null) {
                templateLoadFuture.cancel(true);
                templateLoadFuture = null;
            }
        }

        /**
         * Closes the session instead of finishing it, unlike the decision path, and cancels the
         * futures before the session goes away.
         */
        private void cancelPendingWork() {
            cancelAsyncProbe();
            cancelTemplateLoad();
            if (terrainSession != null) {
                terrainSession.close();
                terrainSession = null;
            }
        }

        /**
         * Returns null while no probe is scheduled or it is still running. A thrown computation
         * becomes a failure with chunksReady false; a computation that reports failure keeps its
         * own reason and chunk readiness. The completion time is marked on both of these paths.
         */
        private ProbeEvaluation pollAsyncProbe(ServerLevel level, StructureProbeManager structureProbeManager) {
            if (asyncProbeFuture == null || !asyncProbeFuture.isDone()) {
                return null;
            }
            AsyncProbeComputation computation;
            try {
                computation = asyncProbeFuture.join();
            } catch (CompletionException ex) {
                asyncProbeFuture = null;
                if (flowTimings != null) {
                    flowTimings.markAsyncProbeCompleted();
                }
                return ProbeEvaluation.fail("建筑判定异常: " + unwrapAsyncFailureMessage(ex), false);
            }
            asyncProbeFuture = null;
            if (flowTimings != null) {
                flowTimings.markAsyncProbeCompleted();
            }
            if (computation.failed()) {
                return ProbeEvaluation.fail(computation.failureReason(), computation.chunksReady());
            }
            if (flowTimings != null) {
                flowTimings.addComputePlacementNanos(computation.computePlacementNanos());
                flowTimings.addCreateProbeContextNanos(computation.createProbeContextNanos());
                flowTimings.addSnapshotTimings(computation.snapshotTimings());
            }

            // Conflict collection and validation run on the polling thread because they read the
            // level's registries.
            long stepStartedAt = System.nanoTime();
            // Both conflict lists are gathered over the placement's bounding box, and this
            // structure's own simulated record is left out.
            List<SimulatedBuildingRecord> simulatedConflicts = collectSimulatedConflicts(level, computation.placement());
            List<PlacedBuilding> placedConflicts = collectPlacedConflicts(level, computation.placement());
            if (flowTimings != null) {
                flowTimings.addPreciseBuildingCollisionCollectionNanos(System.nanoTime() - stepStartedAt);
            }

            PlacementValidationService.ValidationOutcome validationOutcome = structureProbeManager.validateProfiled(
                    computation.context(),
                    computation.terrainSnapshot(),
                    computation.structureConflicts(),
                    simulatedConflicts,
                    placedConflicts
            );
            if (flowTimings != null) {
                flowTimings.addValidationTimings(validationOutcome.timings());
            }
            return new ProbeEvaluation(validationOutcome.result(), computation.placement(), computation.chunksReady());
        }

        /**
         * Staged across polls: checkpoint records, open a session, wait until it is ready for
         * probing, compute an entrance, then start the async probe. It returns true only on the
         * call that sets asyncProbeFuture; every earlier stage returns false.
         */
        private boolean pollNaturalProbePreparation(ServerLevel level, StructureProbeManager structureProbeManager) {
            try {
                if (terrainSession == null) {
                    if (!terrainIdentityCheckpointed) {
                        checkpointTerrainRecords(level);
                        terrainIdentityCheckpointed = true;
                    }
                    // If the structure waits for a player and activation for a nearby player
                    // fails, a transient session is opened. Otherwise a materialization session is
                    // opened under regionId over sampling chunks derived from the required chunks
                    // and the candidate position.
                    terrainSession = waitForPlayerApproach
                            && !activateForNearbyPlayer(level, level.getGameTime())
                            ? TerrainSamplingService.openTransientSession(level)
                            : TerrainSamplingService.openMaterializationSession(level, regionId,
                                    TerrainSamplingService.naturalSamplingChunks(
                                            toChunkKeySet(candidate.requiredChunks()),
                                            candidate.position().getPosition()
                                    ));
                }
                if (!terrainSession.readyForProbe()) {
                    return false;
                }
            } catch (RuntimeException failure) {
                // A session failure here is reported through fail, not retried.
                fail(level, "地形认证操作/IO失败: " + unwrapAsyncFailureMessage(failure), level.getGameTime());
                return false;
            }

            // The first call only starts the future and returns false; its completion is checked
            // on later polls. Under recertification the stored entrance is wrapped in an already
            // completed future.
            if (naturalPositionFuture == null) {
                naturalPositionFuture = placementAwaitingRecertification != null
                        ? CompletableFuture.completedFuture(placementAwaitingRecertification.entrancePos())
                        : TerrainSamplingService.computeNaturalPlacementPositionAsync(
                                level,
                                candidate.position().getPosition(),
                                candidate.metadata(),
                                candidate.position().getGenerationSeed(),
                                terrainSession
                        );
                return false;
            }
            if (!naturalPositionFuture.isDone()) {
                return false;
            }

            try {
                BlockPos entrance = naturalPositionFuture.join();
                // Every probe-related chunk is marked NOISE_SIMULATED. Insertion order is kept,
                // and the immutable copy is what the worker threads receive.
                Map<Long, TerrainSamplingService.TerrainMode> modes = new LinkedHashMap<>();
                for (ChunkPos chunk : probeRelatedChunks()) {
                    modes.put(chunk.toLong(), TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
                }
                asyncProbeFuture = startAsyncNaturalProbe(
                        level,
                        structureProbeManager,
                        Map.copyOf(modes),
                        entrance
                );
            } catch (CompletionException ex) {
                // A failed position lookup becomes an already completed failed computation, so the
                // next pollAsyncProbe reports it like any other probe failure.
                asyncProbeFuture = CompletableFuture.completedFuture(
                        AsyncProbeComputation.failure("无法读取种子地形: " + unwrapAsyncFailureMessage(ex), false)
                );
            } finally {
                // Cleared on every path, so a finished position future is never joined again.
                naturalPositionFuture = null;
            }
            return true;
        }

        /**
         * Deduplicates by packed chunk key, keeping required chunks in order before the anchor and
         * skipping nulls. For example, required A, B with anchor A gives [A, B].
         */
        private List<ChunkPos> probeRelatedChunks() {
            LinkedHashMap<Long, ChunkPos> chunks = new LinkedHashMap<>();
            for (ChunkPos chunkPos : candidate.requiredChunks()) {
                if (chunkPos != null) {
                    chunks.put(chunkPos.toLong(), chunkPos);
                }
            }
            ChunkPos anchor = candidate.anchorChunk();
            if (anchor != null) {
                chunks.put(anchor.toLong(), anchor);
            }
            return List.copyOf(chunks.values());
        }

        /**
         * Chunk readiness and the placement are computed synchronously, and the placement is
         * recorded as attempted before any async work starts. Fields are copied into locals so the
         * worker stages never read this object's mutable state. Context creation, snapshot
         * preparation and snapshot completion all run on ASYNC_PROBE_EXECUTOR.
         */
        private CompletableFuture<AsyncProbeComputation> startAsyncNaturalProbe(
                ServerLevel level,
                StructureProbeManager structureProbeManager,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes,
                BlockPos entrance
        ) {
            boolean chunksReady = areAllRequiredChunksFull(level, candidate.materializationChunks());
            if (flowTimings != null) {
                flowTimings.markAsyncProbeScheduled(chunkModes);
            }
            long stepStartedAt = System.nanoTime();
            SimulatedBuildingPlacement placement = placementAwaitingRecertification != null
                    ? placementAwaitingRecertification
                    : placementAt(entrance);
            // A missing entrance or bounds ends the probe with an already completed failure;
            // nothing is scheduled.
            if (placement == null) {
                return CompletableFuture.completedFuture(
                        AsyncProbeComputation.failure("无法计算建筑放置位置或建筑边界", chunksReady)
                );
            }
            // Covers only the placement computation, not the registry write that follows.
            long computePlacementNanos = System.nanoTime() - stepStartedAt;
            StructurePositionGenerationRegistry.get(level)
                    .recordAttemptedPlacement(gridKey, placement, level.getGameTime());

            TerrainSamplingService.NaturalProbeSession session = terrainSession;
            HywStructureTemplate probeTemplate = template;
            TemplateMetadata metadata = candidate.metadata();
            String templateId = candidate.position().getTemplateId();
            return CompletableFuture.supplyAsync(() -> {
                // Checked before the context is built and again after the snapshot, so a session
                // closed meanwhile aborts the chain with an exception.
                session.checkOpen();
                long started = System.nanoTime();
                ProbeContext context = StructureProbeContextFactory.create(
                        templateId,
                        level.dimension(),
                        placement,
                        SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                        ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE,
                        metadata,
                        probeTemplate,
                        chunkModes
                );
                return new TimedProbeContext(context, System.nanoTime() - started);
            }, ASYNC_PROBE_EXECUTOR).thenComposeAsync(prepared -> structureProbeManager.prepareNaturalSnapshotAsync(
                    level,
                    prepared.context(),
                    probeTemplate,
                    session
            ).thenApplyAsync(snapshot -> {
                session.checkOpen();
                return buildAsyncLoadedProbe(
                        structureProbeManager, prepared.context(), placement,
                        snapshot, computePlacementNanos, prepared.nanos(), chunksReady
                );
            }, ASYNC_PROBE_EXECUTOR), ASYNC_PROBE_EXECUTOR);
        }

        /**
         * Carries the context together with its creation time into the later stages.
         */
        private record TimedProbeContext(ProbeContext context, long nanos) {}

        /**
         * Finishes the prepared snapshot on the worker and packages it with the timings measured
         * earlier. If the context, placement or prepared snapshot is null, it returns a failure
         * with the given chunk readiness.
         */
        private AsyncProbeComputation buildAsyncLoadedProbe(
                StructureProbeManager structureProbeManager,
                ProbeContext context,
                SimulatedBuildingPlacement placement,
                StructureProbeManager.PreparedLoadedSnapshot preparedSnapshot,
                long computePlacementNanos,
                long createProbeContextNanos,
                boolean chunksReady
        ) {
            if (context == null || placement == null || preparedSnapshot == null) {
                return AsyncProbeComputation.failure("无法准备建筑判定快照", chunksReady);
            }
            StructureProbeManager.CompletedLoadedSnapshot completedSnapshot =
                    structureProbeManager.completeLoadedSnapshotProfiled(context, preparedSnapshot);
            return AsyncProbeComputation.success(
                    context,
                    placement,
                    completedSnapshot.terrainSnapshot(),
                    completedSnapshot.structureConflicts(),
                    completedSnapshot.timings(),
                    computePlacementNanos,
                    createProbeContextNanos,
                    chunksReady
            );
        }

        /**
         * Same as the full overload, with timing recording turned on.
         */
        private ProbeContext createProbeContext(
                ServerLevel level,
                SimulatedBuildingPlacement placement,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes
        ) {
            return createProbeContext(level, placement, chunkModes, true);
        }

        /**
         * Synchronous counterpart of the async context creation; it reads the template field
         * directly and adds the elapsed time to flowTimings only when asked and when timings
         * exist.
         */
        private ProbeContext createProbeContext(
                ServerLevel level,
                SimulatedBuildingPlacement placement,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes,
                boolean recordTimings
        ) {
            long startedAt = System.nanoTime();
            ProbeContext context = StructureProbeContextFactory.create(
                    candidate.position().getTemplateId(),
                    level.dimension(),
                    placement,
                    SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                    ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE,
                    candidate.metadata(),
                    template,
                    chunkModes
            );
            if (recordTimings && flowTimings != null) {
                flowTimings.addCreateProbeContextNanos(System.nanoTime() - startedAt);
            }
            return context;
        }

        /**
         * Returns null for a null entrance or when no bounds can be computed for this rotation and
         * template; startAsyncNaturalProbe turns that into a failure.
         */
        private SimulatedBuildingPlacement placementAt(BlockPos entrance) {
            if (entrance == null) {
                return null;
            }
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                    entrance,
                    candidate.position().getRotation(),
                    template
            );
            return bounds == null ? null : new SimulatedBuildingPlacement(
                    entrance,
                    candidate.position().getRotation(),
                    bounds.minPos(),
                    bounds.maxPos(),
                    candidate.anchorChunk(),
                    toChunkKeySet(candidate.materializationChunks())
            );
        }

        /**
         * Skips records without an id and this structure's own record, so a structure never
         * conflicts with itself on recertification.
         */
        private List<SimulatedBuildingRecord> collectSimulatedConflicts(
                ServerLevel level,
                SimulatedBuildingPlacement placement
        ) {
            List<SimulatedBuildingRecord> simulatedConflicts = new ArrayList<>();
            for (SimulatedBuildingRecord record : SimulatedBuildingRegistry.get(level)
                    .findIntersecting(placement.minPos(), placement.maxPos())) {
                if (record == null || record.simulationBuildingId() == null) {
                    continue;
                }
                if (record.simulationBuildingId().equals(simulationBuildingId)) {
                    continue;
                }
                simulatedConflicts.add(record);
            }
            return simulatedConflicts;
        }

        private List<PlacedBuilding> collectPlacedConflicts(ServerLevel level, SimulatedBuildingPlacement placement) {
            return PlacedBuildingRegistry.get(level).checkCollisions(placement.minPos(), placement.maxPos());
        }

        /**
         * Skips the write when nothing is dirty and phase, real building id and task id all match
         * the last write. The progress written is always 1.0F.
         */
        private void upsertRegionRecord(ServerLevel level, long now, RegionPhase phase) {
            if (!regionRecordDirty
                    && phase == lastRegionPhase
                    && Objects.equals(realBuildingId, lastRegionRealBuildingId)
                    && Objects.equals(buildingTaskId, lastRegionBuildingTaskId)) {
                return;
            }
            SimulatedBuildingPlacement placement = buildPlacement();
            HYWGenerationRegionManager.get(level).upsert(
                    new HYWGenerationRegionRecord(
                            regionId,
                            simulationBuildingId,
                            level.dimension(),
                            phase,
                            placement,
                            toChunkKeySet(candidate.visibilityChunks()),
                            1.0F,
                            realBuildingId,
                            buildingTaskId,
                            createdAt,
                            now
                    )
            );
            lastRegionPhase = phase;
            lastRegionRealBuildingId = realBuildingId;
            lastRegionBuildingTaskId = buildingTaskId;
            regionRecordDirty = false;
        }

        /**
         * A no-op when there is no simulation id or the registry no longer holds the record.
         */
        private void upsertProbePassedRecord(ServerLevel level, long now) {
            if (simulationBuildingId == null) {
                return;
            }
            SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
            SimulatedBuildingRecord previous = registry.get(simulationBuildingId);
            if (previous == null) {
                return;
            }
            registry.upsert(NearbyStructureSimulationRecordFactory.markProbePassed(
                    previous, buildPlacement(), probeResultHolder == null ? null : probeResultHolder.tag(), now
            ));
        }

        /**
         * The first time the state is BUILDING with a real building and the previous record has no
         * active world task, that task is bound to the record. Otherwise the record is rebuilt as
         * PROBE_PASSED with the given states, using materializedProgress for both progress fields.
         * It drops the building task id once MATERIALIZED.
         */
        private void upsertSimulatedRecord(
                ServerLevel level,
                long now,
                float materializedProgress,
                SimulatedBuildingStates.MaterializationState materializationState,
                SimulatedBuildingStates.BuildState buildState,
                SimulatedBuildingStates.ProgressAuthority progressAuthority
        ) {
            if (simulationBuildingId == null) {
                return;
            }
            SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
            SimulatedBuildingRecord previous = registry.get(simulationBuildingId);
            if (previous == null) {
                return;
            }
            SimulatedBuildingRecord nextRecord;
            if (realBuildingId != null
                    && buildState == SimulatedBuildingStates.BuildState.BUILDING
                    && previous.activeWorldTaskId() == null) {
                nextRecord = NearbyStructureSimulationRecordFactory.bindWorldTask(
                        previous,
                        buildPlacement(),
                        realBuildingId,
                        buildingTaskId,
                        probeResultHolder == null ? null : probeResultHolder.tag(),
                        now
                );
            } else {
                nextRecord = new SimulatedBuildingRecord(
                        previous.simulationBuildingId(),
                        previous.templateId(),
                        previous.dimension(),
                        buildPlacement(),
                        previous.placementSource(),
                        SimulatedBuildingStates.ProbeState.PROBE_PASSED,
                        materializationState,
                        buildState,
                        progressAuthority,
                        1.0F,
                        materializedProgress,
                        materializedProgress,
                        1.0F,
                        realBuildingId,
                        materializationState == SimulatedBuildingStates.MaterializationState.MATERIALIZED ? null : buildingTaskId,
                        probeResultHolder == null ? previous.lastProbeResult() : probeResultHolder.tag(),
                        previous.createdAt(),
                        now
                );
            }
            registry.upsert(nextRecord);
        }

        /**
         * Clears both futures so that the next preparation restarts from the natural position
         * stage.
         */
        private void cancelAsyncProbe() {
            if (naturalPositionFuture != null) {
                naturalPositionFuture.cancel(true);
                naturalPositionFuture = null;
            }
            if (asyncProbeFuture != null) {
                asyncProbeFuture.cancel(true);
                asyncProbeFuture = null;
            }
        }

        /*
         * Holds the per-candidate state and static helpers for placing a generated structure near existing
         * content. ActiveGeneration carries one candidate through an attempt, and its mutable template,
         * entrance, bounds and probe-result fields are filled in as the flow advances. buildPlacement
         * turns those fields into a SimulatedBuildingPlacement, falling back step by step when some are
         * still missing. Other helpers check that the required chunks are loaded and not already claimed
         * by structure groups, placed buildings, simulated buildings or active generation regions. Two
         * records carry probe outcomes, and the file-level helpers build chunk key sets, format grid keys
         * and unwrap async failures for logging.
         */

        /**
         * Does nothing when no timings were collected; a null or empty reason adds no suffix,
         * while "blocked" appends " | reason=blocked" to the summary line before the phase and
         * probe lines.
         */
        private void logFlowTimings(String outcome, String reason, long now) {
            if (this.flowTimings == null) return;
            String safeReason = reason == null || reason.isEmpty() ? "" : " | reason=" + reason;
            LOGGER.info(this.flowTimings.summaryLine(outcome, safeReason, now));
            LOGGER.info(this.flowTimings.phaseLine());
            LOGGER.info(this.flowTimings.probeLine());
        }

        private void logFlowStart(String outcome, long now) {
            if (this.flowTimings == null) return;
            LOGGER.info(this.flowTimings.startLine(outcome, now));
        }

        /**
         * Resolves the entrance and bounds in priority order: the live fields, then a complete
         * placement saved in the probe result tag, then the candidate position for the entrance,
         * then bounds computed from the template, and finally a zero-size box at the entrance.
         */
        private SimulatedBuildingPlacement buildPlacement() {
            StructurePlacementHelper.PlacementBounds bounds = this.placementBounds;
            BlockPos actualEntrancePos = this.entrancePos;
            // The saved placement is read only when something is missing, and each value is filled
            // separately so a known entrance or known bounds is never overwritten.
            if (actualEntrancePos == null || bounds == null) {
                SimulatedBuildingPlacement savedPlacement = extractPassedPlacement(this.probeResultHolder == null
                    ? null
                    : this.probeResultHolder.tag());
                if (hasCompletePlacement(savedPlacement)) {
                    if (actualEntrancePos == null) {
                        actualEntrancePos = savedPlacement.entrancePos();
                    }
                    if (bounds == null) {
                        bounds = new StructurePlacementHelper.PlacementBounds(savedPlacement.minPos(), savedPlacement.maxPos());
                    }
                }
            }
            if (actualEntrancePos == null) {
                actualEntrancePos = this.candidate.position().getPosition();
            }
            // Computing bounds needs the template and uses the candidate's rotation around the
            // already resolved entrance.
            if (bounds == null && this.template != null) {
                bounds = StructurePlacementHelper.computePlacementBounds(
                    actualEntrancePos,
                    this.candidate.position().getRotation(),
                    this.template
                );
            }
            BlockPos minPos = bounds == null ? actualEntrancePos : bounds.minPos();
            BlockPos maxPos = bounds == null ? actualEntrancePos : bounds.maxPos();
            // Required chunks always come from the candidate, whichever source supplied the
            // entrance and bounds.
            Set<Long> requiredChunkKeys = toChunkKeySet(this.candidate.materializationChunks());
            return new SimulatedBuildingPlacement(
                actualEntrancePos,
                this.candidate.position().getRotation(),
                minPos,
                maxPos,
                this.candidate.anchorChunk(),
                requiredChunkKeys
            );
        }

        /**
         * Builds a chunk-aligned box that is flat at the anchor's Y and covers the anchor chunk
         * plus every bounds chunk; null entries are skipped. For anchor chunk (2,3) and a bounds
         * chunk (4,1), the box runs from block (32,y,16) to (79,y,63).
         */
        private static SimulatedBuildingPlacement buildProvisionalPlacement(
            BlockPos anchorPos,
            ChunkPos anchorChunk,
            List<ChunkPos> boundsChunks,
            List<ChunkPos> requiredChunks,
            int rotation
        ) {
            Set<Long> requiredChunkKeys = toChunkKeySet(requiredChunks);
            // Seeding the range with the anchor chunk keeps the anchor inside the box even when
            // boundsChunks holds only nulls or nothing.
            int minChunkX = anchorChunk.x;
            int maxChunkX = anchorChunk.x;
            int minChunkZ = anchorChunk.z;
            int maxChunkZ = anchorChunk.z;
            for (ChunkPos chunkPos : boundsChunks) {
                if (chunkPos == null) continue;
                minChunkX = Math.min(minChunkX, chunkPos.x);
                maxChunkX = Math.max(maxChunkX, chunkPos.x);
                minChunkZ = Math.min(minChunkZ, chunkPos.z);
                maxChunkZ = Math.max(maxChunkZ, chunkPos.z);
            }
            BlockPos minPos = new BlockPos(minChunkX << 4, anchorPos.getY(), minChunkZ << 4);
            // Shifting by 4 gives a chunk's first block, so the first block of the next chunk
            // minus one is the last block of the maximum chunk.
            BlockPos maxPos = new BlockPos(((maxChunkX + 1) << 4) - 1, anchorPos.getY(), ((maxChunkZ + 1) << 4) - 1);
            return new SimulatedBuildingPlacement(
                anchorPos,
                rotation,
                minPos,
                maxPos,
                anchorChunk,
                requiredChunkKeys
            );
        }

        /**
         * Null or empty input counts as ready. getChunkNow only reports chunks that are already
         * loaded and does not load them, so a chunk that is not yet loaded makes this false.
         */
        private static boolean areAllRequiredChunksFull(ServerLevel level, Collection<ChunkPos> requiredChunks) {
            if (requiredChunks == null || requiredChunks.isEmpty()) return true;
            for (ChunkPos chunkPos : requiredChunks) {
                // A null entry counts as a chunk that is not loaded
                if (chunkPos == null || level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) return false;
            }
            return true;
        }

        /**
         * Returns false for a null level or no chunks; otherwise a structure-group conflict wins
         * at once, then each chunk key is tested against the placed buildings, simulated buildings
         * and generation regions.
         */
        private static boolean hasChunkFootprintConflict(
            ServerLevel level,
            Collection<ChunkPos> requiredChunks,
            UUID ignoredSimulationBuildingId,
            UUID ignoredRegionId
        ) {
            if (level == null || requiredChunks == null || requiredChunks.isEmpty()) return false;
            if (StructureGroupManager.get(level).conflicts(requiredChunks, null)) return true;
            PlacedBuildingRegistry placedBuildingRegistry = PlacedBuildingRegistry.get(level);
            SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);

            // The registries are fetched once here so the per-chunk predicate below reuses them
            // instead of looking them up for every key.
            HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
            return StructureFootprintConflictDetector.intersectsAny(requiredChunks, chunkKey -> {
                ChunkPos chunkPos = new ChunkPos(chunkKey);
                if (!placedBuildingRegistry.getBuildingsInChunk(chunkPos).isEmpty()) return true;
                for (SimulatedBuildingRecord record : simulatedBuildingRegistry.getByChunk(chunkKey)) {
                    if (record == null) continue;
                    // Records of the building being re-evaluated are skipped so it does not
                    // conflict with itself; with a null ignored id, every record counts as a
                    // conflict.
                    if (!record.simulationBuildingId().equals(ignoredSimulationBuildingId)) return true;
                }
                for (HYWGenerationRegionRecord regionRecord : regionManager.getActiveRegions()) {
                    if (regionRecord == null) continue;
                    // Only regions with an id, in this level's dimension and other than the
                    // ignored one count, and a hidden chunk of such a region blocks placement; the
                    // full region list is scanned for each chunk key.
                    if (regionRecord.regionId() == null || !level.dimension().equals(regionRecord.dimension())) continue;
                    if (regionRecord.regionId().equals(ignoredRegionId)) continue;
                    if (regionRecord.hiddenChunks().contains(chunkKey)) return true;
                }
                return false;
            });
        }

        /**
         * Success and failure differ only by failureReason: success always stores "", failure
         * stores the given text, and failed() tests just that field.
         */
        private record AsyncProbeComputation(
            ProbeContext context,
            SimulatedBuildingPlacement placement,
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts,
            StructureProbeManager.SnapshotTimings snapshotTimings,
            long computePlacementNanos,
            long createProbeContextNanos,
            boolean chunksReady,
            String failureReason
        ) {
            private static AsyncProbeComputation success(
                ProbeContext context,
                SimulatedBuildingPlacement placement,
                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                VanillaStructureConflictService.StructureConflictResult structureConflicts,
                StructureProbeManager.SnapshotTimings snapshotTimings,
                long computePlacementNanos,
                long createProbeContextNanos,
                boolean chunksReady
            ) {
                return new AsyncProbeComputation(
                    context,
                    placement,
                    terrainSnapshot,
                    structureConflicts,
                    snapshotTimings == null ? StructureProbeManager.SnapshotTimings.EMPTY : snapshotTimings,
                    computePlacementNanos,
                    createProbeContextNanos,
                    chunksReady,
                    ""
                );
            }

            private static AsyncProbeComputation failure(String failureReason, boolean chunksReady) {
                return new AsyncProbeComputation(
                    null,
                    null,
                    null,
                    VanillaStructureConflictService.StructureConflictResult.none(),
                    StructureProbeManager.SnapshotTimings.EMPTY,
                    0L,
                    0L,
                    chunksReady,
                    failureReason == null ? "" : failureReason
                );
            }

            private boolean failed() {
                return !this.failureReason.isEmpty();
            }
        }

    }

    /**
     * LinkedHashSet drops duplicate chunks while keeping first-seen order; a null collection
     * yields an empty set, and null entries are skipped.
     */
    private static Set<Long> toChunkKeySet(Collection<ChunkPos> requiredChunks) {
        Set<Long> requiredChunkKeys = new LinkedHashSet<>();
        if (requiredChunks == null) return requiredChunkKeys;
        for (ChunkPos chunkPos : requiredChunks) {
            if (chunkPos == null) continue;
            requiredChunkKeys.add(chunkPos.toLong());
        }
        return requiredChunkKeys;
    }

    /**
     * Unpacks the key with ChunkPos.getX and getZ, then prints it under Locale.ROOT so digits stay
     * ASCII whatever the default locale is; for example, raw (5,-7) prints "(5,-7)".
     */
    private static String formatGrid(long gridKey) {
        int rawX = ChunkPos.getX(gridKey);
        int rawZ = ChunkPos.getZ(gridKey);
        // Keys with small coordinates are plain; larger ones are XOR-masked per axis
        boolean legacyKey = Math.abs((long) rawX) <= 1_000_000L && Math.abs((long) rawZ) <= 1_000_000L;
        return String.format(
            Locale.ROOT,
            "(%d,%d)",
            legacyKey ? rawX : (rawX ^ 0x48595733),
            legacyKey ? rawZ : (rawZ ^ 0x47524945)
        );
    }

    /**
     * Strips nested CompletionException layers while a cause exists, so the real error is
     * reported; for example, a wrapped IllegalStateException("no chunk") gives "no chunk".
     */
    private static String unwrapAsyncFailureMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException completionException && completionException.getCause() != null) {
            current = completionException.getCause();
        }
        String message = current.getMessage();
        // A null or empty message falls back to the class name, so a bare NullPointerException
        // logs as "NullPointerException".
        return message == null || message.isEmpty() ? current.getClass().getSimpleName() : message;
    }

    /*
     * Tracks the timing and chunk statistics of one nearby-structure generation flow and renders them
     * as pipe-separated log lines that all start with "Structure Flow Timings". A FlowTimings is
     * created through started(...), which stamps the nanoTime origin; each timed phase then pairs a
     * begin/mark call with an end/complete call, keeping its open start at -1 while idle and adding
     * the closed span to a running total. The add* methods add durations measured by callers, and the
     * line builders read all of this mutable state at the moment they are called. CompoundTagHolder
     * keeps its own private copy of an NBT tag.
     */
    /*
     * The line builders below call formatGrid on this class to render the flow's grid key.
     */

    /**
     * 单个链路的阶段计时与 chunk 模式快照。
     */
    private static final class FlowTimings {
        /**
         * 当前链路绑定的模板 ID。
         */
        private final String templateId;
        /**
         * 当前链路绑定的建筑位置。
         */
        private final BlockPos position;
        /**
         * 当前链路所在维度。
         */
        private final String dimension;
        /**
         * 当前链路绑定的附近建筑格子键。
         */
        private final long gridKey;
        /**
         * 与该建筑相关的 chunk 总数。
         */
        private final int relatedChunkCount;
        /**
         * 需要实体化的 chunk 数。
         */
        private final int materializationChunkCount;
        /**
         * 可见性相关的 chunk 数。
         */
        private final int visibilityChunkCount;
        /**
         * 创建链路时的世界 tick。
         */
        private final long createdAtTick;
        /**
         * 当前链路是否为恢复的任务。
         */
        private final boolean recovered;

        /**
         * 总耗时起点（nanoTime）。
         */
        private final long startedAtNanos;
        /**
         * 真实 chunk 数（含为探测强制加载的 chunk）。
         */
        private int realChunkCount;
        /**
         * 退化为噪声模拟的 chunk 数。
         */
        private int noiseChunkCount;
        /**
         * 为探测强制加载的 chunk 数。
         */
        private int forcedLoadChunkCount;
        /**
         * chunk 占地冲突校验累计耗时。
         */
        private long chunkFootprintConflictNanos;
        /**
         * 探测策略解析累计耗时。
         */
        private long resolveProbeStrategyNanos;
        /**
         * 放置位置计算累计耗时。
         */
        private long computePlacementNanos;
        /**
         * 精确建筑碰撞收集累计耗时。
         */
        private long preciseBuildingCollisionCollectionNanos;
        /**
         * 探测上下文创建累计耗时。
         */
        private long createProbeContextNanos;
        /**
         * 地形快照采集累计耗时。
         */
        private long snapshotCaptureNanos;
        /**
         * 世界任务创建累计耗时。
         */
        private long worldTaskCreationNanos;
        /**
         * 等待 chunk 达到 FULL 的累计耗时。
         */
        private long waitFullTotalNanos;
        /**
         * 当前等待 FULL 阶段的开始时刻，-1 表示未在等待。
         */
        private long waitFullStartedAtNanos = -1L;
        /**
         * 世界任务执行累计耗时。
         */
        private long worldTaskRunningNanos;
        /**
         * 当前世界任务执行阶段的开始时刻，-1 表示未在执行。
         */
        private long worldTaskStartedAtNanos = -1L;
        /**
         * 等待客户端就绪的累计耗时。
         */
        private long clientReadyWaitNanos;
        /**
         * 当前等待客户端就绪阶段的开始时刻，-1 表示未在等待。
         */
        private long clientReadyWaitStartedAtNanos = -1L;
        /**
         * 后台异步探测从调度到完成的累计墙钟耗时。
         */
        private long asyncProbeWallNanos;
        /**
         * 当前后台异步探测的开始时刻，-1 表示未在探测。
         */
        private long asyncProbeStartedAtNanos = -1L;
        /**
         * 地形采样合并累计耗时。
         */
        private long terrainSamplingNanos;
        /**
         * 结构冲突查询累计耗时。
         */
        private long structureConflictNanos;
        /**
         * 放置校验总累计耗时。
         */
        private long validationTotalNanos;
        /**
         * 放置校验中建筑碰撞判定累计耗时。
         */
        private long validationBuildingCollisionNanos;
        /**
         * 放置校验中结构冲突判定累计耗时。
         */
        private long validationStructureConflictNanos;
        /**
         * 水面校验累计耗时。
         */
        private long validationWaterSurfaceNanos;
        /**
         * 埋地深度校验累计耗时。
         */
        private long validationBurialNanos;
        /**
         * 支撑校验累计耗时。
         */
        private long validationSupportNanos;
        /**
         * 当前链路探测是否通过。
         */
        private boolean probePassed;
        /**
         * 当前链路探测是否用到噪声模拟。
         */
        private boolean usedNoiseProbe;
        /**
         * 当前链路是否已输出必要 chunk 全部进入 FULL 的中间日志。
         */
        private boolean fullChunksReadyLogged;

        /**
         * Only started(...) calls this. Fields not set here begin at zero or false, and the
         * three-state markers begin at -1 meaning "not in that phase".
         */
        private FlowTimings(
                String templateId,
                BlockPos position,
                String dimension,
                long gridKey,
                int relatedChunkCount,
                int materializationChunkCount,
                int visibilityChunkCount,
                long createdAtTick,
                boolean recovered
        ) {
            // Null inputs get defaults so every format call can read position.getX() and the
            // string fields without a null check.
            this.templateId = templateId == null ? "" : templateId;
            this.position = position == null ? BlockPos.ZERO : position;
            this.dimension = dimension == null ? "unknown" : dimension;
            this.gridKey = gridKey;
            // Negative counts are stored as 0, so a passed -3 is logged as 0.
            this.relatedChunkCount = Math.max(0, relatedChunkCount);
            this.materializationChunkCount = Math.max(0, materializationChunkCount);
            this.visibilityChunkCount = Math.max(0, visibilityChunkCount);
            this.createdAtTick = createdAtTick;
            this.recovered = recovered;
            // Origin for every "elapsed" and "total" figure; nanoTime values only mean something
            // as differences within the same JVM.
            this.startedAtNanos = System.nanoTime();
        }

        private static FlowTimings started(
                String templateId,
                BlockPos position,
                String dimension,
                long gridKey,
                int relatedChunkCount,
                int materializationChunkCount,
                int visibilityChunkCount,
                long createdAtTick,
                boolean recovered
        ) {
            return new FlowTimings(
                    templateId,
                    position,
                    dimension,
                    gridKey,
                    relatedChunkCount,
                    materializationChunkCount,
                    visibilityChunkCount,
                    createdAtTick,
                    recovered
            );
        }

        /**
         * Replaces the three counters instead of adding to them, so calling this again reflects
         * only the latest map; a null map leaves all three at 0. Only the values are counted and
         * the keys are ignored. Force-loaded chunks are counted as real as well, so realChunks
         * includes forcedLoadChunks: the modes {NOISE_SIMULATED,
         * GENERATED_BUT_FORCE_LOAD_FOR_PROBE, X, X} give noise=1, forced=1, real=3.
         */
        private void setChunkModes(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
            this.realChunkCount = 0;
            this.noiseChunkCount = 0;
            this.forcedLoadChunkCount = 0;
            if (chunkModes == null) {
                return;
            }
            for (TerrainSamplingService.TerrainMode mode : chunkModes.values()) {
                if (mode == TerrainSamplingService.TerrainMode.NOISE_SIMULATED) {
                    this.noiseChunkCount++;
                } else if (mode == TerrainSamplingService.TerrainMode.GENERATED_BUT_FORCE_LOAD_FOR_PROBE) {
                    this.forcedLoadChunkCount++;
                    this.realChunkCount++;
                } else {
                    // Any other mode, including a null map value, counts as a real chunk.
                    this.realChunkCount++;
                }
            }
        }

        /**
         * Like the other add methods, this clamps a negative measurement to 0, so adding -5 leaves
         * the total unchanged while adding 7 adds 7.
         */
        private void addChunkFootprintConflictNanos(long nanos) {
            this.chunkFootprintConflictNanos += Math.max(0L, nanos);
        }

        private void addResolveProbeStrategyNanos(long nanos) {
            this.resolveProbeStrategyNanos += Math.max(0L, nanos);
        }

        private void addComputePlacementNanos(long nanos) {
            this.computePlacementNanos += Math.max(0L, nanos);
        }

        private void addPreciseBuildingCollisionCollectionNanos(long nanos) {
            this.preciseBuildingCollisionCollectionNanos += Math.max(0L, nanos);
        }

        private void addCreateProbeContextNanos(long nanos) {
            this.createProbeContextNanos += Math.max(0L, nanos);
        }

        /**
         * Unlike the waiting and running phases, this total has no open-span marker, so phaseLine
         * reports only what was added here.
         */
        private void addWorldTaskCreationNanos(long nanos) {
            this.worldTaskCreationNanos += Math.max(0L, nanos);
        }

        /**
         * 累加一次地形快照内部阶段耗时。
         *
         * @param timings 快照生成器返回的细粒度耗时
         */
        private void addSnapshotTimings(StructureProbeManager.SnapshotTimings timings) {
            // A null result is skipped, leaving all three snapshot totals as they were.
            if (timings == null) {
                return;
            }
            // The three parts add to separate totals, which probeLine prints as
            // terrain_snapshot_capture, terrain_sample_merge and structure_conflicts.
            this.snapshotCaptureNanos += Math.max(0L, timings.snapshotCaptureNanos());
            this.terrainSamplingNanos += Math.max(0L, timings.terrainSamplingNanos());
            this.structureConflictNanos += Math.max(0L, timings.structureConflictNanos());
        }

        /**
         * 累加放置校验阶段耗时。
         *
         * @param timings 放置校验器返回的细粒度耗时
         */
        private void addValidationTimings(PlacementValidationService.ValidationTimings timings) {
            if (timings == null) {
                return;
            }
            // The overall total and each sub-check are clamped and added on their own; nothing
            // here checks that the sub-checks add up to the total.
            this.validationTotalNanos += Math.max(0L, timings.totalNanos());
            this.validationBuildingCollisionNanos += Math.max(0L, timings.buildingCollisionCheckNanos());
            this.validationStructureConflictNanos += Math.max(0L, timings.structureConflictCheckNanos());
            this.validationWaterSurfaceNanos += Math.max(0L, timings.waterSurfaceCheckNanos());
            this.validationBurialNanos += Math.max(0L, timings.burialCheckNanos());
            this.validationSupportNanos += Math.max(0L, timings.supportCheckNanos());
        }

        /**
         * Does nothing while a wait is already open, so calling it on every tick measures from the
         * first call rather than the latest.
         */
        private void beginWaitFull() {
            if (this.waitFullStartedAtNanos < 0L) {
                this.waitFullStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Does nothing unless a wait is open. Example: begin at 1,000,000 ns and end at 4,000,000
         * ns adds 3,000,000 ns (3 ms), then the marker goes back to -1 so the next begin starts a
         * new span.
         */
        private void endWaitFull() {
            if (this.waitFullStartedAtNanos >= 0L) {
                this.waitFullTotalNanos += System.nanoTime() - this.waitFullStartedAtNanos;
                this.waitFullStartedAtNanos = -1L;
            }
        }

        /**
         * Recomputes the chunk counts from the given modes and sets the probe mode on every call,
         * so a later schedule with no noise chunks changes usedNoiseProbe back to false. The
         * wall-clock start is kept from the first schedule if the probe is still open.
         */
        private void markAsyncProbeScheduled(Map<Long, TerrainSamplingService.TerrainMode> chunkModes) {
            this.setChunkModes(chunkModes);
            this.usedNoiseProbe = this.noiseChunkCount > 0;
            if (this.asyncProbeStartedAtNanos < 0L) {
                this.asyncProbeStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Adds the wall time from scheduling to completion and clears the marker; calling it
         * without an open probe changes nothing.
         */
        private void markAsyncProbeCompleted() {
            if (this.asyncProbeStartedAtNanos >= 0L) {
                this.asyncProbeWallNanos += System.nanoTime() - this.asyncProbeStartedAtNanos;
                this.asyncProbeStartedAtNanos = -1L;
            }
        }

        /**
         * Nothing in this class sets it back to false, so once a probe passes the summary always
         * reports probePassed=true.
         */
        private void markProbePassed() {
            this.probePassed = true;
        }

        /**
         * Ignored while a world-task span is already open, so the start time is that of the first
         * call.
         */
        private void markWorldTaskStarted() {
            if (this.worldTaskStartedAtNanos < 0L) {
                this.worldTaskStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Closes the open world-task span into worldTaskRunningNanos; a second call without a new
         * start adds nothing.
         */
        private void endWorldTask() {
            if (this.worldTaskStartedAtNanos >= 0L) {
                this.worldTaskRunningNanos += System.nanoTime() - this.worldTaskStartedAtNanos;
                this.worldTaskStartedAtNanos = -1L;
            }
        }

        /**
         * Returns the line only on the first call and null on every later one, so callers must
         * handle null. wait_full_ms uses only closed spans, so if endWaitFull has not run yet the
         * current wait is left out. elapsed_ticks is clamped to 0 when nowTick is before
         * createdAtTick.
         */
        private String fullChunksReadyLine(long nowTick) {
            if (this.fullChunksReadyLogged) {
                return null;
            }
            this.fullChunksReadyLogged = true;
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | phase=required_chunks_ready | elapsed_ms=%.3f | wait_full_ms=%.3f | materializationChunks=%d | elapsed_ticks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    nanosToMillis(System.nanoTime() - this.startedAtNanos),
                    nanosToMillis(this.waitFullTotalNanos),
                    this.materializationChunkCount,
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * Ignored while a client-ready wait is already open, which keeps the earliest start.
         */
        private void beginClientReadyWait() {
            if (this.clientReadyWaitStartedAtNanos < 0L) {
                this.clientReadyWaitStartedAtNanos = System.nanoTime();
            }
        }

        /**
         * Adds the open client-ready span to its total and sets the marker back to -1.
         */
        private void endClientReadyWait() {
            if (this.clientReadyWaitStartedAtNanos >= 0L) {
                this.clientReadyWaitNanos += System.nanoTime() - this.clientReadyWaitStartedAtNanos;
                this.clientReadyWaitStartedAtNanos = -1L;
            }
        }

        /**
         * Builds a line without changing any state. The seconds figure assumes 20 ticks per
         * second: a delay of 30 ticks prints extraDelaySeconds=1.500. Negative section counts and
         * delays print as 0.
         */
        private String clientReadyWaitStartLine(int sectionCount, long delayTicks, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | phase=client_ready_wait | templateSections=%d | extraDelayTicks=%d | extraDelaySeconds=%.3f | elapsed_ticks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    Math.max(0, sectionCount),
                    Math.max(0L, delayTicks),
                    Math.max(0L, delayTicks) / 20.0D,
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * The suffix is added straight after the outcome with no separator, so it must carry its
         * own leading text; null adds nothing. probeMode prints NOISE when the last scheduled
         * probe had any noise chunk and REAL otherwise, and total is measured from construction up
         * to this call.
         */
        private String summaryLine(String outcome, String suffix, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | outcome=%s%s | relatedChunks=%d | materializationChunks=%d | visibilityChunks=%d | realChunks=%d | noiseChunks=%d | forcedLoadChunks=%d | probeMode=%s | probePassed=%s | recovered=%s | total=%.3fms | totalTicks=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    outcome,
                    suffix == null ? "" : suffix,
                    this.relatedChunkCount,
                    this.materializationChunkCount,
                    this.visibilityChunkCount,
                    this.realChunkCount,
                    this.noiseChunkCount,
                    this.forcedLoadChunkCount,
                    this.usedNoiseProbe ? "NOISE" : "REAL",
                    this.probePassed,
                    this.recovered,
                    nanosToMillis(System.nanoTime() - this.startedAtNanos),
                    Math.max(0L, nowTick - this.createdAtTick)
            );
        }

        /**
         * Unlike the other lines, this prints nowTick as given rather than the ticks elapsed since
         * createdAtTick.
         */
        private String startLine(String outcome, long nowTick) {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | template=%s | dimension=%s | pos=(%d,%d,%d) | grid=%s | outcome=%s | relatedChunks=%d | materializationChunks=%d | visibilityChunks=%d | startedTick=%d",
                    this.templateId,
                    this.dimension,
                    this.position.getX(),
                    this.position.getY(),
                    this.position.getZ(),
                    NearbyStructureGenerationManager.formatGrid(this.gridKey),
                    outcome,
                    this.relatedChunkCount,
                    this.materializationChunkCount,
                    this.visibilityChunkCount,
                    nowTick
            );
        }

        /**
         * Each waiting or running total adds its still-open span up to now, so this line is
         * correct even when logged in the middle of a phase; world_task_create has no open span
         * and is printed as stored.
         */
        private String phaseLine() {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | phases_ms | wait_full=%.3f | probe_async_wall=%.3f | world_task_create=%.3f | world_task_running=%.3f | client_ready_and_delay=%.3f",
                    nanosToMillis(this.waitFullTotalNanos + activeDuration(this.waitFullStartedAtNanos)),
                    nanosToMillis(this.asyncProbeWallNanos + activeDuration(this.asyncProbeStartedAtNanos)),
                    nanosToMillis(this.worldTaskCreationNanos),
                    nanosToMillis(this.worldTaskRunningNanos + activeDuration(this.worldTaskStartedAtNanos)),
                    nanosToMillis(this.clientReadyWaitNanos + activeDuration(this.clientReadyWaitStartedAtNanos))
            );
        }

        /**
         * Prints only the added-up totals and the latest chunk counts, with no open-span terms, so
         * it reflects just the add* and setChunkModes calls made so far.
         */
        private String probeLine() {
            return String.format(
                    Locale.ROOT,
                    "Structure Flow Timings | probe_ms | real_chunks=%d | noise_chunks=%d | forced_load_chunks=%d | chunk_conflict=%.3f | resolve_strategy=%.3f | compute_placement=%.3f | precise_building_conflicts=%.3f | create_context=%.3f | terrain_snapshot_capture=%.3f | terrain_sample_merge=%.3f | structure_conflicts=%.3f | validate_total=%.3f | validate_building_conflicts=%.3f | validate_structure_conflicts=%.3f | validate_water_surface=%.3f | validate_burial=%.3f | validate_support=%.3f",
                    this.realChunkCount,
                    this.noiseChunkCount,
                    this.forcedLoadChunkCount,
                    nanosToMillis(this.chunkFootprintConflictNanos),
                    nanosToMillis(this.resolveProbeStrategyNanos),
                    nanosToMillis(this.computePlacementNanos),
                    nanosToMillis(this.preciseBuildingCollisionCollectionNanos),
                    nanosToMillis(this.createProbeContextNanos),
                    nanosToMillis(this.snapshotCaptureNanos),
                    nanosToMillis(this.terrainSamplingNanos),
                    nanosToMillis(this.structureConflictNanos),
                    nanosToMillis(this.validationTotalNanos),
                    nanosToMillis(this.validationBuildingCollisionNanos),
                    nanosToMillis(this.validationStructureConflictNanos),
                    nanosToMillis(this.validationWaterSurfaceNanos),
                    nanosToMillis(this.validationBurialNanos),
                    nanosToMillis(this.validationSupportNanos)
            );
        }

        /**
         * The -1 marker (any negative start) means no open phase and adds 0; otherwise the open
         * span runs from its start up to now.
         */
        private static long activeDuration(long startedAtNanos) {
            return startedAtNanos < 0L ? 0L : System.nanoTime() - startedAtNanos;
        }

        /**
         * Divides as a double so fractions are kept: 2,500,000 ns gives 2.5 ms, which the %.3f
         * formats print as 2.500.
         */
        private static double nanosToMillis(long nanos) {
            return nanos / 1_000_000.0D;
        }
    }

}
