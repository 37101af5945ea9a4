/*
 * Holds the per-task state for placing one structure template into a ServerLevel over many ticks.
 * Cursor fields record where each resumable step stopped, so a step can leave partway and continue
 * on the next call. The static executor is shared by every task and provides the worker threads.
 * prepareStructureGroupJournal reads the prepared section batches and tile positions from
 * asyncBuildResult, so that result must exist before it runs. The debug helpers add up per-phase
 * wall time, but only for tasks whose playerName is "SYSTEM" while the natural-generation debug
 * flag is on.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.utils.HywLogger;

public class BuildingTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingTask.class);
    private static final int PLACEMENT_ORDER_VERSION = 1;
    private static final int LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK = 4096;
    private static final int MAX_SECTION_SYNCS_PER_TICK = 16;
    private static final int MIN_LIGHT_SECTIONS_PER_BATCH = 32;
    private static final int MAX_LIGHT_SECTIONS_PER_BATCH = 128;
    private static final int TARGET_LIGHT_BATCH_COUNT = 12;
    private static final int MAX_RELIT_CHUNKS_PREPARED_PER_TICK = 16;
    private static final int MAX_LIGHT_PACKETS_PER_TICK = 16;
    private static final int MAX_HISTORY_RECORDS_PER_TICK = 4096;
    private static final int MAX_CHUNK_TICKET_CHANGES_PER_TICK = 24;
    private static final int PLACE_FLAGS = 50;
    private static final int FAST_TRACK_BLOCKS_PER_TICK = 10000;
    private static final int CONNECTION_COLUMNS_PER_TICK = 500;
    private static final int CONNECTION_FAST_TRACK_MULTIPLIER = 10;
    private static final int WATER_SURFACE_CHECKS_PER_TICK = 500;
    private static final int BURIAL_CHECKS_PER_TICK = 2048;
    private static final String ATTRIBUTE_GENERATE_ON_WATER_SURFACE = "generate_on_water_surface";
    private static final String ATTRIBUTE_MIN_BURIAL_RATE = "min_burial_rate";
    private static final String ATTRIBUTE_MAX_BURIAL_RATE = "max_burial_rate";

    /**
     * Logs at WARN level, but only when DEBUG is enabled for this logger, so these warnings stay
     * silent under a normal logging setup.
     */
    private static void logWarn(String message, Object... args) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * Elapsed time is now minus startedAtNanos in milliseconds, with three decimals. For example,
     * 2,500,000 ns gives "2.500". Locale.ROOT keeps the decimal separator a dot on every host. A
     * null position is logged as 0, 0, 0 instead of failing.
     */
    private void logNaturalGenerationPhase(String phase, long startedAtNanos) {
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG || !"SYSTEM".equals(playerName)) {
            return;
        }
        HywLogger.naturalGenerationInfo(LOGGER,
            "Natural generation task | template={} | pos=({}, {}, {}) | phase={} | elapsed_ms={}",
            templateId,
            position == null ? 0 : position.getX(),
            position == null ? 0 : position.getY(),
            position == null ? 0 : position.getZ(),
            phase,
            String.format(Locale.ROOT, "%.3f", (System.nanoTime() - startedAtNanos) / 1_000_000.0D));
    }

    /**
     * Same as the shorter overload, with a trailing details field. A null details is written as an
     * empty string, so the message always has the same number of fields.
     */
    private void logNaturalGenerationPhase(String phase, long startedAtNanos, String details) {
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG || !"SYSTEM".equals(playerName)) {
            return;
        }
        HywLogger.naturalGenerationInfo(LOGGER,
            "Natural generation task | template={} | pos=({}, {}, {}) | phase={} | elapsed_ms={} | {}",
            templateId,
            position == null ? 0 : position.getX(),
            position == null ? 0 : position.getY(),
            position == null ? 0 : position.getZ(),
            phase,
            String.format(Locale.ROOT, "%.3f", (System.nanoTime() - startedAtNanos) / 1_000_000.0D),
            details == null ? "" : details);
    }

    /**
     * Phases only move forward. A nextPhase whose ordinal is at or below the current one is
     * ignored, so calling it again every tick does not reset the running timer. The time since the
     * current phase began is added to that phase's slot. For example, if SNAPSHOT began at 10 ms
     * and ASYNC_PREPARATION is entered at 25 ms, SNAPSHOT gains 15 ms. A phase that is jumped over
     * keeps a zero slot.
     */
    private void advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase nextPhase) {
        if (!HywLogger.ENABLE_NATURAL_GENERATION_DEBUG || !"SYSTEM".equals(playerName)) {
            return;
        }
        long now = System.nanoTime();
        // The first accepted call also marks the start of the whole task, which the total in
        // logNaturalWorldTaskTimings is measured from.
        if (naturalWorldTaskStartedAtNanos < 0L) {
            naturalWorldTaskStartedAtNanos = now;
        }
        if (naturalWorldTaskPhase != null && nextPhase.ordinal() <= naturalWorldTaskPhase.ordinal()) {
            return;
        }
        if (naturalWorldTaskPhase != null && naturalWorldTaskPhaseStartedAtNanos >= 0L) {
            naturalWorldTaskPhaseNanos[naturalWorldTaskPhase.ordinal()] += now - naturalWorldTaskPhaseStartedAtNanos;
        }
        naturalWorldTaskPhase = nextPhase;
        naturalWorldTaskPhaseStartedAtNanos = now;
    }

    /**
     * Runs at most once per task, guarded by naturalWorldTaskTimingsLogged. Moving to COMPLETE,
     * the last ordinal, closes the phase still open so its time is counted. If no phase was ever
     * entered, the total is 0. Counts that come from asyncBuildResult are 0 when it is null.
     */
    private void logNaturalWorldTaskTimings() {
        if (naturalWorldTaskTimingsLogged
                || !HywLogger.ENABLE_NATURAL_GENERATION_DEBUG || !"SYSTEM".equals(playerName)) {
            return;
        }
        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.COMPLETE);
        naturalWorldTaskTimingsLogged = true;
        long totalNanos = naturalWorldTaskStartedAtNanos < 0L
                ? 0L
                : System.nanoTime() - naturalWorldTaskStartedAtNanos;
        int worldChanges = asyncBuildResult == null ? 0 : asyncBuildResult.totalWorldChanges;
        int sectionBatches = asyncBuildResult == null ? 0 : asyncBuildResult.sectionBatches.size();
        HywLogger.naturalGenerationInfo(LOGGER,
                "Natural generation world task timings | task={} | template={} | pos=({}, {}, {}) | total_ms={} | required_chunks_ms={} | snapshot_ms={} | async_prepare_wall_ms={} | section_apply_sync_initial_light_ms={} | postprocess_and_final_light_ms={} | light_barrier_wait_ms={} | entities_and_history_ms={} | ticket_release_ms={} | world_changes={} | covered_history_records={} | section_batches={} | full_chunk_updates={} | section_updates={} | light_sections={} | light_packet_chunks={}",
                taskId, templateId,
                position == null ? 0 : position.getX(),
                position == null ? 0 : position.getY(),
                position == null ? 0 : position.getZ(),
                formatNanos(totalNanos),
                formatNaturalPhase(NaturalWorldTaskPhase.REQUIRED_CHUNKS),
                formatNaturalPhase(NaturalWorldTaskPhase.SNAPSHOT),
                formatNaturalPhase(NaturalWorldTaskPhase.ASYNC_PREPARATION),
                formatNaturalPhase(NaturalWorldTaskPhase.SECTION_APPLY_AND_CHUNK_SYNC),
                formatNaturalPhase(NaturalWorldTaskPhase.POST_PROCESS_AND_LIGHT),
                formatNanos(naturalLightBarrierWaitNanos),
                formatNaturalPhase(NaturalWorldTaskPhase.ENTITIES_AND_HISTORY),
                formatNaturalPhase(NaturalWorldTaskPhase.TICKET_RELEASE),
                worldChanges,
                naturalCoveredHistoryRecords,
                sectionBatches,
                naturalFullChunkPacketsSent,
                naturalSectionPacketsSent,
                naturalLightSectionsSubmitted,
                naturalLightPacketsSent);
    }

    /**
     * Reads the time summed for one phase. A phase never entered reports "0.000".
     */
    private String formatNaturalPhase(NaturalWorldTaskPhase phase) {
        return formatNanos(naturalWorldTaskPhaseNanos[phase.ordinal()]);
    }

    private static String formatNanos(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    /**
     * Opens a wait only when none is open (the start value is below 0), so repeated begins during
     * one wait keep the first start time. With debug off it never opens one.
     */
    private void beginNaturalLightBarrierWait() {
        if (HywLogger.ENABLE_NATURAL_GENERATION_DEBUG && "SYSTEM".equals(playerName)
                && naturalLightBarrierWaitStartedAtNanos < 0L) {
            naturalLightBarrierWaitStartedAtNanos = System.nanoTime();
        }
    }

    /**
     * Adds the open wait to the total and sets the -1 sentinel again. When no wait is open it does
     * nothing, which also makes it a no-op while debug is off.
     */
    private void endNaturalLightBarrierWait() {
        if (naturalLightBarrierWaitStartedAtNanos >= 0L) {
            naturalLightBarrierWaitNanos += System.nanoTime() - naturalLightBarrierWaitStartedAtNanos;
            naturalLightBarrierWaitStartedAtNanos = -1L;
        }
    }

    /**
     * One immutable target block for a placement. The shorter constructors set the
     * connection-layer flag and the placeholder-clear flag to false.
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer,
                boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        /**
         * Emptiness is judged by totalPlacements, not by the size of the section list. A list of
         * sections that holds zero placements still counts as empty.
         */
        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    /**
     * Progress for one column below a base position. Only basePos, blockState and maxDepth are
     * fixed. The flags and processedDepth are mutable so work on the column can go on across
     * ticks.
     */
    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        int processedDepth = 0;
        boolean reachedMaxDepth = false;
        boolean supportCounted = false;

        ConnectionColumn(BlockPos basePos, BlockState blockState, int maxDepth) {
            this.basePos = basePos;
            this.blockState = blockState;
            this.maxDepth = maxDepth;
        }
    }

    /**
     * Holds parallel arrays: relativePositions[i] is written with states[i]. size() reads only the
     * position array, so both arrays must have the same length. sectionKey is a packed SectionPos.
     * Each short is a section-relative position, decoded with SectionPos.sectionRelativeX/Y/Z as
     * prepareStructureGroupJournal does.
     */
    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        int size() {
            return relativePositions.length;
        }
    }

    private static final AtomicInteger ASYNC_BUILD_THREAD_COUNTER = new AtomicInteger();
    /**
     * Pool size is availableProcessors minus one, clamped to the range 1 to 4. For example, 8
     * cores give 4 threads, 3 cores give 2, and 1 core gives 1 after clamping 0 up. The pool is
     * static, so every task shares these threads.
     */
    private static final ExecutorService ASYNC_BUILD_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                Thread thread = new Thread(runnable,
                        "hyw-async-build-" + ASYNC_BUILD_THREAD_COUNTER.incrementAndGet());
                // Daemon threads keep the pool from holding the JVM open at shutdown, since the
                // pool itself is never shut down here.
                thread.setDaemon(true);
                return thread;
            }
    );

    // 基本属性
    private final UUID taskId;
    private String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private long totalBuildTime;
    private final String playerName;
    private boolean placementDebug;
    private boolean placementDebugReported;
    private final boolean generateConnectionLayer; // 是否生成连接层
    private final boolean terrainCheck; // 是否需要地形检查
    private final CertifiedTerrainAdmission certifiedTerrainAdmission;
    private boolean certifiedWorldBoundsValidated;
    private final boolean pauseAllSpawnPoints; // 是否暂停出兵点
    private final boolean preserveAllPlaceholders;
    private final boolean generateRoads; // 是否生成道路
    private final boolean useBuildTime; // 是否使用建造时间
    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;

    // 建造状态
    private HywStructureTemplate template;
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    private int retainedPlacementCount = -1;
    /**
     * Starts as an immutable empty list rather than null, so it must be replaced, not added to.
     */
    private List<HywStructureTemplate.EntityData> pendingEntities = java.util.Collections.emptyList();
    private int currentIndex = 0;
    private int currentEntityIndex = 0;
    private long startTime = -1;
    private long elapsedTime = 0;

    private UUID structureGroupId;
    private UUID simulationBuildingId;
    private int structureGroupMember;
    private boolean structureGroupPrepared;
    private StructureGroupJournal groupJournal;
    private int groupJournalBatch;
    private int groupJournalChange;
    private int groupJournalTile;
    private long[] groupJournalTilePositions;

    /**
     * prepareStructureGroupJournal persists under this id and member index, so set them before
     * that method runs.
     */
    public void setStructureGroup(UUID id, int member) {
        this.structureGroupId = id;
        this.structureGroupMember = member;
    }

    public UUID getStructureGroupId() {
        return structureGroupId;
    }

    public UUID getSimulationBuildingId() {
        return simulationBuildingId;
    }

    public void setSimulationBuildingId(UUID id) {
        this.simulationBuildingId = id;
    }

    public int getStructureGroupMember() {
        return structureGroupMember;
    }

    public boolean isStructureGroupPrepared() {
        return structureGroupPrepared;
    }

    /**
     * A resumable capture that costs one bulk operation per block from the budget; a null budget
     * means no limit. It returns false when the budget runs out or persist fails, and returns true
     * once the journal is persisted. The batch, change and tile cursors keep their place between
     * calls. For example, with a 3-position batch and a budget of 2, it captures two, returns
     * false with groupJournalChange at 2, then captures the third on the next call.
     */
    private boolean prepareStructureGroupJournal(ServerLevel level, BuildingWorkBudget budget) {
        // Once prepared, later calls return at once without touching the level.
        if (structureGroupPrepared) {
            return true;
        }
        if (groupJournal == null) {
            groupJournal = new StructureGroupJournal();
        }
        while (groupJournalBatch < asyncBuildResult.sectionBatches.size()) {
            SectionChangeBatch batch = asyncBuildResult.sectionBatches.get(groupJournalBatch);
            SectionPos section = SectionPos.of(batch.sectionKey);
            while (groupJournalChange < batch.size()) {
                // The budget is taken before the cursor moves, so a refused operation leaves that
                // position to be captured on the next call and does not skip it.
                if (budget != null && !budget.tryAcquireBulkOperation()) {
                    return false;
                }
                short pos = batch.relativePositions[groupJournalChange++];
                // World coordinate is the section's minimum block plus the relative offset. For
                // example, a section starting at x=32 with relative x 5 gives x=37.
                groupJournal.capture(level, new BlockPos(
                        section.minBlockX() + SectionPos.sectionRelativeX(pos),
                        section.minBlockY() + SectionPos.sectionRelativeY(pos),
                        section.minBlockZ() + SectionPos.sectionRelativeZ(pos)));
            }
            // The inner cursor resets only after a whole batch is captured, so a pause inside a
            // batch resumes in that batch.
            groupJournalBatch++;
            groupJournalChange = 0;
        }
        // Tile-data and post-process positions are joined into one array once and kept. Later
        // calls then index the same array with groupJournalTile.
        if (groupJournalTilePositions == null) {
            groupJournalTilePositions = LongStream.concat(
                    Arrays.stream(asyncBuildResult.tileDataPositions),
                    Arrays.stream(asyncBuildResult.postProcessPositions)).toArray();
        }
        while (groupJournalTile < groupJournalTilePositions.length) {
            if (budget != null && !budget.tryAcquireBulkOperation()) {
                return false;
            }
            groupJournal.capture(level, BlockPos.of(groupJournalTilePositions[groupJournalTile++]));
        }
        // If persist fails, every cursor already sits at its end. A retry skips both loops and
        // only tries persist again.
        if (!groupJournal.persist(level, structureGroupId, structureGroupMember)) {
            return false;
        }
        structureGroupPrepared = true;
        // Clears the journal and the joined array after success. The structureGroupPrepared flag
        // alone stops any repeat.
        groupJournal = null;
        groupJournalTilePositions = null;
        return true;
    }

    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;
    private boolean terrainTransitionApplied = false;
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainOriginalStates =
            new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainWrittenStates =
            new Long2ObjectOpenHashMap<>();
    /**
     * Volatile, so a write made on one thread is seen by reads on another without locking.
     */
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean fastTrack = false;
    private boolean instantCompletion = false;

    // 连接层处理
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private int connectionColumnIndex = 0;
    private int connectionLayerActualPositions = 0;
    private int connectionLayerMaxDepthReached = 0;
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    private boolean connectionLayerStored = false;

    // 连接层历史记录
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>(); // 被覆盖方块的NBT数据
    private boolean coveredBlocksStored = false; // 是否已存储被覆盖方块
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();

    // 状态标志
    private boolean startLogged = false;
    private boolean finishLogged = false;
    private boolean failureLogged = false;
    private boolean failureMessageSent = false;
    private boolean postPlacementProcessed = false;
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;

    // 连接层
    private int connectionLayerMaxDepth = 10; // 最大向下连接深度
    private int connectionLayerBaseY;
    private long connectionLayerStartTime = -1;

    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    private SnapshotCapture asyncSnapshotCapture;
    private int asyncPlacementApplyIndex = 0;
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    /**
     * Starts as an empty array rather than null, so a check such as index < length is false until
     * a real array is stored.
     */
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    private it.unimi.dsi.fastutil.longs.LongSet asyncNonAirPlacementPositions;
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage =
            PlacedBuilding.CoveredBlockStorage.empty();
    /**
     * Keyed by packed section. Each short set removes duplicates, so a block changed twice in one
     * section is recorded once.
     */
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates =
            new Long2ObjectOpenHashMap<>();
    /**
     * A linked map, so chunks come out in the order they were first added.
     */
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates =
            new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Boolean> pendingLightSectionStatuses =
            new Long2ObjectOpenHashMap<>();
    private int pendingLightSectionCount;
    /**
     * A linked set both removes duplicate chunk keys and keeps the order they were first queued.
     */
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    // Chunks that need a complete relight pass.
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    // Subset of relitChunks that still need the level-wide full light packet.
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    // Subset of postProcessLightChunks that must be observed by the level-wide final wait.
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    /**
     * Uses identity keys, which fit because block states are shared canonical instances. Optional
     * lets a "no POI type" result be cached as well as a found one.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache =
            new IdentityHashMap<>();

    /**
     * The order of these constants matters. advanceNaturalWorldTaskPhase compares ordinals, and
     * COMPLETE must stay last so it can always close the final phase.
     */
    private enum NaturalWorldTaskPhase {
        REQUIRED_CHUNKS,
        SNAPSHOT,
        ASYNC_PREPARATION,
        SECTION_APPLY_AND_CHUNK_SYNC,
        POST_PROCESS_AND_LIGHT,
        ENTITIES_AND_HISTORY,
        TICKET_RELEASE,
        COMPLETE
    }

    private NaturalWorldTaskPhase naturalWorldTaskPhase;
    private long naturalWorldTaskStartedAtNanos = -1L;
    private long naturalWorldTaskPhaseStartedAtNanos = -1L;
    /**
     * One slot per phase, indexed by ordinal. Its size follows the enum, so adding a phase grows
     * it.
     */
    private final long[] naturalWorldTaskPhaseNanos = new long[NaturalWorldTaskPhase.values().length];
    private boolean naturalWorldTaskTimingsLogged;
    private int naturalFullChunkPacketsSent;
    private int naturalSectionPacketsSent;
    private int naturalLightSectionsSubmitted;
    private int naturalLightPacketsSent;
    private int naturalCoveredHistoryRecords;
    /**
     * -1 means no light-barrier wait is open. The begin and end helpers rely on this sentinel.
     */
    private long naturalLightBarrierWaitStartedAtNanos = -1L;
    private long naturalLightBarrierWaitNanos;

    // 水面验证
    private final boolean templateRequestsWaterSurfaceValidation;
    /**
     * Starts as an immutable empty list, with the index at 0, so there is nothing to check until a
     * real list is set.
     */
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;

    // 可选掩埋生成属性
    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    /**
     * Starts as an immutable empty list, like the other check-position lists, until it is
     * replaced.
     */
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    private int burialOccupiedPositions = 0;
    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

    // 实际放置范围
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    private UUID registeredBuildingId = null;

}
