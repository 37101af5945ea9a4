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
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.AbstractLongSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.extensions.LevelChunkBlockEntityExtension;
import minelio.hundred_years_war.main.extensions.ThreadedLevelLightEngineExtension;
import minelio.hundred_years_war.main.generation.group.StructureGroupJournal;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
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
     *
     * One block write: a world position, the state, optional tile data, and two flags. The shorter
     * constructors chain down to the full one and set the missing flags to false.
     *
     * 方块放置信息
     *
     * One block write: target position, the state to place (air for cleared placeholders),
     * optional tile data and two flags.
     *
     * One world block write; the shorter constructors default the connection-layer and
     * placeholder-clear flags to false.
     *
     * One block to place at a world position. The shorter constructors set both flags to false;
     * connection fill entries have no tile data and isConnectionLayer set to true.
     *
     * Immutable description of a single block write; the shorter constructors default both flags
     * to false.
     *
     * One block to place, with optional tile NBT. It is flagged when it belongs to the connection
     * layer or only clears a placeholder.
     *
     * 单个方块放置信息
     *
     * 块放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        /**
         * Set to true for blocks generated to fill the gap under the footprint, as opposed to
         * blocks that come from the template.
         */
        final boolean isConnectionLayer; // 是否为连接层方块
        /**
         * When true, both placement paths ignore placing a state and only turn the position into
         * air, recording the covered block first.
         */
        final boolean isPlaceholderClear; // 是否为占位方块清理

        /**
         * Short constructor for a normal block: both isConnectionLayer and isPlaceholderClear
         * default to false through the chained constructors.
         *
         * The shorter constructors default the missing flags to false.
         *
         * The shorter constructors default both flags to false, which gives an ordinary template
         * block.
         *
         * Ordinary placement: both the connection-layer and placeholder-clear flags are false.
         */
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        /**
         * The only constructor that assigns fields. The two shorter overloads fill the missing
         * flags with false.
         */
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer,
                boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * isEmpty uses the totalPlacements given to the constructor, not the sections list, so the two
     * must agree when the object is built.
     *
     * Emptiness is judged by totalPlacements, not by the section list.
     */
    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        /**
         * Sum of all section sizes, so isEmpty() means no block at all will be placed.
         *
         * isEmpty is judged by this count, not by whether sections holds any elements.
         */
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
     *
     * Holds per-column progress. All flags start false and processedDepth starts at 0, so a new
     * column has done no work yet; maxDepth is fixed when the column is created.
     *
     * One X/Z column under the structure's lowest non-placeholder block, scanned downward to find
     * how much replaceable ground must be filled and what it rests on.
     */
    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        /**
         * Number of blocks below basePos already queued for filling; the support block checked
         * afterwards is at depth processedDepth + 1.
         */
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
     *
     * Note that relativePositions here are packed as (x << 8) | (z << 4) | y, not in the local
     * index layout used elsewhere. Entry i of states goes with entry i of relativePositions.
     *
     * Groups the changes that fall in one section, keyed by sectionKey. relativePositions and
     * states are separate arrays for the same entries.
     *
     * Holds one section's writes: relativePositions and states are parallel arrays, so the packed
     * position at index i receives states[i].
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

        /**
         * Counts relativePositions only, so any code that indexes states with the same counter
         * relies on both arrays having equal length.
         */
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
    // ========== 结构数据 ==========
    // 核心属性
    /**
     * Comes from UUID.randomUUID() for new tasks and from the saved "taskId" on reload, so one
     * task keeps the same id across saves.
     */
    private final UUID taskId;
    /**
     * Used in the log messages when an entity from this template fails to spawn.
     */
    private String templateId;  // 非final，可通过 updateTemplateId 更新
    /**
     * World position where the template's entrance, after rotation, is placed; every block offset
     * is derived from it.
     */
    private final BlockPos position;      // 原始入口坐标
    /**
     * Base rotation in degrees; preparePlacements adds the yaw-derived rotation to it and
     * normalizes the sum.
     *
     * Base rotation in degrees; resolveTotalRotation adds the quarter-turn difference between the
     * template's saved yaw and this yaw before positions are transformed.
     */
    private final int rotation;           // 0/90/180/270度
    private final float currentPlayerYaw;      // 玩家朝向合并模式使用的运行时朝向
    /**
     * Number of ticks over which calculateTargetAsyncWorldChanges spreads the world changes; zero
     * or less means everything is applied at once.
     *
     * Divisor in shouldUseSectionOrder; a value of zero or less makes that method always pick
     * section order.
     *
     * Measured in ticks; updateBuildTimeSeconds multiplies seconds by 20.
     */
    private long totalBuildTime; // 总建造时间（GT）
    private final String playerName; // 触发建造的玩家名
    /**
     * Set through setPlacementDebug and not written by save(); when true, reportPlacementDebug
     * sends one support/burial summary.
     */
    private boolean placementDebug;      // 施工动画调试开关
    /**
     * One-shot guard for the debug report; it is set only once a player was actually found, so an
     * offline player does not use up the report.
     */
    private boolean placementDebugReported;
    private final boolean generateConnectionLayer; // 是否生成连接层（由模板放置规则决定）
    private final boolean terrainCheck; // 是否启用建造前地形检查
    /**
     * When non-null the task is in certified mode: this object validates the request, bounds and
     * chunk list, and local terrain and burial checks are switched off.
     *
     * save() writes this only when usesCertifiedTerrainAdmission() holds, so a load may see no
     * such key.
     */
    private final CertifiedTerrainAdmission certifiedTerrainAdmission;
    /**
     * Becomes true only after a successful validate call with a real level, so
     * ensureRequiredChunksLoaded repeats certified validation until that has happened once.
     */
    private boolean certifiedWorldBoundsValidated;
    /** 
     * true: 放置的生成点保持暂停
     */
    private final boolean pauseAllSpawnPoints; // 建造完成时是否暂停模板内所有生成点
    /**
     * When true, placeholder blocks are placed as their rotated states; when false, they become
     * air and are flagged as placeholder clears.
     */
    private final boolean preserveAllPlaceholders; // 是否跳过占位块过滤，原样保留模板中的所有占位块
    /**
     * Only passed through into the success result; the build steps shown here do not read it.
     */
    private final boolean generateRoads;  // 是否生成道路（false则跳过所有道路相关逻辑）
    /**
     * When true, block writes are not limited by the tick's work budget, and their wall time is
     * subtracted from that budget afterwards; when false, each section batch consumes budget
     * operations.
     *
     * When false, shouldUseSectionOrder returns true whatever totalBuildTime holds.
     *
     * When false, getTotalBuildTimeTicks reports 0 even though totalBuildTime is still saved.
     */
    private final boolean useBuildTime; // 是否走真实建造时间流程
    /**
     * true: 启用异步世界构建路线
     *
     * Chooses the progress formula in getProgress and lets getNonAirPlacementPositions prefer the
     * positions recorded by the async build.
     */
    private final boolean asyncWorldBuild;
    /**
     * A terrain transition radius above zero here both flags the snapshot for terrain use and
     * enables applyTerrainTransitionAsync.
     *
     * Supplies the connection-layer block choice, the minimum support rate and the replaceability
     * test used by the terrain checks and the placement loop.
     *
     * Consulted for canReplace in both placement paths and for canExtendConnectionThrough on
     * connection layers.
     */
    private final TemplatePlacementRules placementRules;

    // 建造状态
    // 运行时从模板加载
    // ========== 运行时数据 ==========
    // 模板和预处理
    /**
     * Either the preloaded template passed in or the one loaded by templateId. It can be null, and
     * both constructors then mark the task failed.
     *
     * Not final and may be null; when null, or when it gives no positive depth, the connection
     * layer depth falls back to 10.
     */
    private HywStructureTemplate template;
    /**
     * Filled by preparePlacements; preparePlacementsAsync leaves it as an empty list and stores
     * its result in preparedPlacementData instead.
     *
     * Sorted bottom-up by sortPendingPlacements; both the water-surface and the burial position
     * lists are built from it.
     *
     * Blocks still to be placed in world coordinates; connection layer fill blocks are appended
     * here after the layer passes its checks.
     *
     * Only the non-air entries are collected as packed positions for the one-time neighbour-shape
     * pass.
     *
     * A null or empty list makes getNonAirPlacementPositions rebuild positions from the template
     * instead.
     */
    private List<BlockPlacement> pendingPlacements; // 待放置的方块列表
    // 实体放置相关
    private PreparedPlacementData preparedPlacementData;  // 惰性展开的分层准备放置数据
    /**
     * Starts at -1; preparePlacementsAsync overwrites it with the number of non-air template
     * blocks it prepared.
     *
     * -1 means the block count is taken from pendingPlacements; any value from 0 up overrides that
     * size in getTotalBlockOperationCount.
     *
     * Stays -1 until the async input is built; it then holds the base placement total, because
     * pendingPlacements is emptied at that point.
     */
    private int retainedPlacementCount = -1;
    /**
     * Starts as an immutable empty list rather than null, so it must be replaced, not added to.
     *
     * Index of the next entity to spawn. It advances even when an entry is skipped or fails, so a
     * bad entry is never retried.
     *
     * Starts as an empty list; logTaskStarted also guards against null when counting entities.
     */
    private List<HywStructureTemplate.EntityData> pendingEntities = java.util.Collections.emptyList(); // 待放置的实体
    // 执行状态
    /**
     * On reload this is set back to 0 for any unfinished task, so a restored index never outlives
     * a save and load.
     *
     * Position in pendingPlacements for synchronous builds; it advances past skipped placements as
     * well as attempted ones, so it is not a count of placed blocks.
     */
    private int currentIndex = 0;
    /**
     * Progress index into pendingEntities; preparePendingEntities keeps it within 0..size when the
     * list is rebuilt.
     *
     * Entity progress counter; getProgress caps it at the entity total with Math.min before adding
     * it to the completed count.
     */
    private int currentEntityIndex = 0; // 当前实体生成位置索引
    /**
     * Stays -1 until the first tick reaches the placement stage, so time spent in the validation
     * stages does not count toward build pacing.
     *
     * -1 means not started; it is set on the first tick that may write, or on the zero-operation
     * path, and elapsedTime is measured from it in ticks.
     *
     * -1 marks a task that has not started; updateBuildTimeTicks only rescales progress once this
     * is 0 or more.
     *
     * Starts at -1 and is saved and restored as is, together with elapsedTime.
     */
    private long startTime = -1; // 开始建造时的游戏时间（GT），-1表示未开始
    // 已用时间（用于计算进度）
    private long elapsedTime = 0; // 已经过的时间（GT）

    // 多结构组身份
    /**
     * Restored from the "StructureGroup" and "SimulationBuilding" UUID keys. These stay null when
     * the keys are absent or when the task was made by a normal constructor.
     *
     * When structureGroupId is non-null, writes wait until the group journal is prepared and
     * StructureGroupManager allows this member to build.
     *
     * 结构组ID
     */
    private UUID structureGroupId;
    private UUID simulationBuildingId;
    /**
     * Appended to the structure group id in the member tag given to every spawned entity.
     */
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

    // ========== 状态标志 ==========
    /**
     * completed and failed are terminal: once either is set, later ticks only retry ticket release
     * and then report the end.
     */
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;  // 开始建造前是否已清理旧占位块
    private boolean terrainTransitionApplied = false; // 是否已应用地形过渡
    /**
     * Keeps the first state seen before terrain preparation wrote a position (putIfAbsent).
     */
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainOriginalStates =
            new Long2ObjectOpenHashMap<>();
    /**
     * Keeps the latest state terrain preparation wrote (put overwrites); compared with the live
     * block to see whether it is still untouched.
     */
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainWrittenStates =
            new Long2ObjectOpenHashMap<>();
    /**
     * Volatile, so a write made on one thread is seen by reads on another without locking.
     *
     * 是否正在等待准备方块
     *
     * Volatile so that a write from a different thread is visible to the thread calling tick;
     * while preparing is true, tick only reports progress.
     *
     * Volatile, so a write from another thread is seen by the tick; while it is true, tickAsync
     * only reports a preparing stage.
     *
     * Volatile so that a write made on one thread is visible to readers on other threads without
     * locking; the same holds for prepareCompleted.
     */
    private volatile boolean preparing = false;
    /** 准备完成标记 */
    private volatile boolean prepareCompleted = false;
    // ========== 统计数据 ==========
    // 统计
    /**
     * Restored from the tag but not cleared when an unfinished task is reset on reload, unlike
     * currentIndex, startTime and elapsedTime.
     */
    private int placedBlocks = 0;
    /**
     * Reported alongside placedBlocks by logTaskCompleted.
     */
    private int failedBlocks = 0;
    /**
     * Raises every validation budget to 100,000 steps per call, instead of 500 for the connection
     * and water steps and 2,048 for the burial step.
     *
     * fastTrack raises each tick's quota to at least 10000 operations, and instantCompletion
     * raises it to everything that remains; both are still capped by the remaining count.
     *
     * 快速通道标志
     */
    private boolean fastTrack = false; // 是否为快速通道任务
    // 立即完成标志：跳过动画直接完成
    /** 是否立即完成 */
    private boolean instantCompletion = false;

    // 连接层处理
    // 缓存数据
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    // 保存建筑信息（用于建造完成后注册）
    /**
     * Starts as an empty mutable list. The AsyncBuildResult type also carries a
     * connectionPlacements list of the same element type.
     *
     * 连接层方块列表
     */
    private List<BlockPlacement> connectionPlacements = new ArrayList<>(); // 连接层方块放置列表
    /**
     * Index of the next column in connectionColumns; it lets processConnectionLayer resume where
     * the previous call ran out of budget.
     */
    private int connectionColumnIndex = 0;
    // 连接层统计信息
    /**
     * Number of columns whose first block below was replaceable and so needed filling; this is the
     * denominator of the unevenness ratio.
     */
    private int connectionLayerActualPositions = 0; // 连接层实际位置数量
    /**
     * Number of filling columns that ran to maxDepth and still found replaceable ground, or the
     * world bottom, beneath.
     */
    private int connectionLayerMaxDepthReached = 0; // 连接层实际达到的最大深度
    /**
     * Stays true unless completeAsyncPreparation runs with the connection layer, terrain check or
     * certified admission in use. In that case it is set to false.
     *
     * True by default, so no connection stage runs unless tick resets this through
     * initializeConnectionLayerState after prepareCompleted.
     */
    private boolean connectionLayerReady = true;
    private boolean connectionLayerFailed = false;
    /**
     * Set once by storeAsyncPlacementHistory, including when there is nothing to store, so later
     * calls skip each hand-off.
     */
    private boolean connectionLayerStored = false;

    // 连接层历史记录
    /**
     * Original block states keyed by packed BlockPos, saved as NBT the first time the terrain
     * smoother covers a position, so each entry keeps the pre-smoothing state.
     *
     * 存储被方块覆盖的原始方块状态 键为位置的 packed long
     */
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>(); // 被覆盖方块的NBT数据
    private boolean coveredBlocksStored = false; // 是否已存储被覆盖方块
    /**
     * Columns packed as BlockPos longs with Y forced to 0, so one entry stands for a whole X/Z
     * column; filled only when the transition radius is positive.
     *
     * Packed X/Z columns passed to TerrainFootprintSmoother; when this is empty, the terrain
     * transition does nothing.
     *
     * Tick reports "terrain_smoothing" progress only while this set is non-empty and the
     * transition radius is positive.
     *
     * Packed column keys handed to the async input and the terrain smoother; a null set is
     * replaced by an empty one before use.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    /**
     * Packed world positions of placeholders being replaced with air; only preparePlacements adds
     * to it, while the async route records clears in each section's BitSet.
     *
     * Packed positions that burial validation neither counts as occupied nor checks for
     * replaceability.
     */
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();

    // 状态标志
    // ========== 日志状态标志 ==========
    /**
     * These three flags record whether start, finish and failure have been logged. On reload they
     * are set from startTime, completed and failed, so restored states count as logged already.
     */
    private boolean startLogged = false;
    private boolean finishLogged = false;
    /**
     * Each log flag is set only when logging is enabled, so turning logging on later can still
     * produce that message once.
     */
    private boolean failureLogged = false;
    /**
     * One-shot guard for notifyFailureMessage; it is not saved, so after a reload a failure
     * message can be sent again.
     */
    private boolean failureMessageSent = false;
    /**
     * Guarantees postProcessPlacedBlocks runs its pass at most once per task.
     */
    private boolean postPlacementProcessed = false;
    /**
     * Initial values "" and -1 never match a real stage with a percentage from 0 to 100, so the
     * first progress update always gets through the duplicate check.
     */
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;

    // 连接层
    private int connectionLayerMaxDepth = 10; // 最大向下连接深度
    /**
     * World Y of the foundation layer: the entrance Y when that template layer holds
     * non-placeholder blocks, otherwise one block higher.
     *
     * Only placements at exactly this Y become water-surface anchors.
     *
     * Only placements at or below this Y are considered when the lowest block of each X/Z column
     * is chosen.
     */
    private int connectionLayerBaseY;
    /**
     * System.nanoTime when column scanning starts, or -1 when no scan is active or it has
     * finished.
     */
    private long connectionLayerStartTime = -1;

    /**
     * Polled with isDone each tick, so join is called only on a finished future and never blocks
     * the tick.
     */
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    // ========== 异步放置相关字段 ==========
    private AsyncBuildResult asyncBuildResult;       // 异步构建的结果
    private boolean asyncBuildStarted = false;
    private boolean asyncBuildApplied = false;
    /**
     * In-progress section copy; it is null between captures, and a new one starts timing when
     * created.
     */
    private SnapshotCapture asyncSnapshotCapture;
    /**
     * Resume cursors: this one counts applied changes across all batches, asyncSectionBatchIndex
     * picks the batch, and asyncSectionChangeIndex is the next entry inside that batch; all three
     * advance together.
     *
     * Count of async world changes already applied, compared against
     * calculateTargetAsyncWorldChanges to decide how many more to apply.
     */
    private int asyncPlacementApplyIndex = 0;        // 异步放置已施加的完整方块变更下标
    private int asyncSectionBatchIndex = 0;
    private int asyncSectionChangeIndex = 0;
    /**
     * Starts as an empty array rather than null, so a check such as index < length is false until
     * a real array is stored.
     *
     * Packed block positions still waiting for the neighbour-shape pass; the index is the next one
     * to visit and only moves forward.
     */
    private long[] asyncPostProcessPositions = new long[0];
    private int asyncPostProcessIndex = 0;
    /**
     * Packed positions whose block entity data is still to be applied, walked by the index below
     * in array order.
     */
    private long[] asyncTileDataPositions = new long[0];
    private int asyncTileDataIndex = 0;
    private boolean asyncApplicationMetadataStored = false;
    /**
     * Stays null until the async build records it; while it is null, getNonAirPlacementPositions
     * falls back to the placement list or the template.
     */
    private it.unimi.dsi.fastutil.longs.LongSet asyncNonAirPlacementPositions;
    /**
     * Cursor into connectionPlacements plus the buffer it fills; the buffer is set to null once
     * handed to the registry.
     */
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    /**
     * Reset to empty after the hand-off so the same storage is never registered twice.
     */
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage =
            PlacedBuilding.CoveredBlockStorage.empty();
    /**
     * Keyed by packed section. Each short set removes duplicates, so a block changed twice in one
     * section is recorded once.
     *
     * Maps a section key to the packed section-relative positions changed in unordered mode,
     * collected for section delta updates.
     *
     * Keyed by packed SectionPos; each set holds the changed positions of that section in the
     * short form that ClientboundSectionBlocksUpdatePacket takes.
     */
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates =
            new Long2ObjectOpenHashMap<>();
    /**
     * A linked map, so chunks come out in the order they were first added.
     *
     * Maps a chunk key to an array indexed by section index, where 0 is the level's minimum
     * section; each entry holds 256 shorts, one per local z and y, with one bit per local x whose
     * light properties changed.
     *
     * Insertion-ordered by chunk key; each array is indexed by section offset from
     * level.getMinSection(), and each non-null entry is a 256-short column mask that
     * updateDeferredSkyLightSources decodes. A null entry means that section is done or never
     * changed.
     */
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates =
            new Long2ObjectLinkedOpenHashMap<>();
    /**
     * Maps a section key to its new air-only status, for sections whose chunk light was not ready
     * when the status flipped; a later direct update of that section removes the entry.
     *
     * Section key mapped to the flag passed to updateSectionStatus; entries stay until their chunk
     * is light-ready.
     */
    private final Long2ObjectOpenHashMap<Boolean> pendingLightSectionStatuses =
            new Long2ObjectOpenHashMap<>();
    /**
     * Counts the 256-short arrays allocated inside pendingChunkLightUpdates.
     *
     * Counts non-null section masks still in pendingChunkLightUpdates; it sizes the per-tick
     * submission quota and drops by one per submitted section.
     *
     * Kept alongside pendingLightSectionStatuses and reset to 0 with it in
     * discardRuntimeDataForHistory.
     */
    private int pendingLightSectionCount;
    /**
     * A linked set both removes duplicate chunk keys and keeps the order they were first queued.
     *
     * Chunks whose section batches were all applied in ordered mode, kept in completion order.
     */
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    /**
     * Futures from hyw$waitForPendingTasks. While any is unfinished, no further light work is
     * started.
     */
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    // Chunks that need a complete relight pass.
    /**
     * Chunks whose sections were sent to the light engine and that still need light packets for
     * their 3x3 neighbourhood.
     */
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    // Subset of relitChunks that still need the level-wide full light packet.
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    /**
     * Stops one chunk from getting several light packets when neighbourhoods of relit chunks
     * overlap; it is cleared only when both packet queues are empty.
     */
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    /**
     * Chunks where the shape pass changed a block; they seed the final light barrier.
     */
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    // Subset of postProcessLightChunks that must be observed by the level-wide final wait.
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    private boolean finalLightBarrierInitialized;
    /**
     * Uses identity keys, which fit because block states are shared canonical instances. Optional
     * lets a "no POI type" result be cached as well as a found one.
     *
     * Keyed by identity because each block state is a shared instance; the empty Optional is
     * cached too, so a state without a point of interest is looked up only once.
     *
     * Keyed by BlockState object identity rather than equals, so each distinct state instance gets
     * one cached POI lookup.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache =
            new IdentityHashMap<>();

    /**
     * The order of these constants matters. advanceNaturalWorldTaskPhase compares ordinals, and
     * COMPLETE must stay last so it can always close the final phase.
     *
     * tickAsync advances through these in declaration order; TICKET_RELEASE is entered only after
     * every operation is complete.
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
    // 异步构建所需的缓存数据
    /**
     * Fixed at construction: true only when no certified terrain admission is used and the
     * template enables "generate_on_water_surface".
     */
    private final boolean templateRequestsWaterSurfaceValidation;
    /**
     * Starts as an immutable empty list, with the index at 0, so there is nothing to check until a
     * real list is set.
     */
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    /**
     * The readiness and initialized flags are both set to the negation of
     * templateRequestsWaterSurfaceValidation. A task that needs no water check therefore starts
     * with nothing pending.
     *
     * False while water-surface positions remain to be checked; the empty and not-requested cases
     * set it true straight away.
     */
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;

    // 可选掩埋生成属性
    /**
     * Together with maxBurialRate this forms a band; any band narrower than about [0, 1] makes
     * burial validation required outside certified mode.
     *
     * Fractions compared against occupied/total burial positions, with a 1e-6 tolerance on both
     * ends.
     */
    private final double minBurialRate; // 最小可接受埋深率
    private final double maxBurialRate; // 最大可接受埋深率
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    /**
     * Starts as an immutable empty list, like the other check-position lists, until it is
     * replaced.
     */
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    /**
     * Counts occupied positions found so far; reset together with burialCheckIndex whenever the
     * burial list is rebuilt.
     */
    private int burialOccupiedPositions = 0;
    /**
     * Counts of checked support columns and of those resting on a solid support block,
     * used for the minimum support ratio check. Certified support positions are
     * protected from being replaced by non-solid blocks during terrain transition.
     */
    private int supportCheckedColumns = 0;
    private int supportedColumns = 0;
    /**
     * Packed block positions that preCleanPlacementColumns never clears, neither at a placement's
     * own position nor while walking upward.
     *
     * 清理占位时跳过的支撑位置
     */
    private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

    // 实际放置范围
    // 建造包围盒
    /**
     * Inclusive bounds of all prepared positions, placeholders included; both stay null when the
     * template has no non-air blocks.
     *
     * Bounding box of the build; while either corner is null, calculateRequiredChunks yields an
     * empty list.
     */
    private BlockPos minPos = null; // 模板包围盒最小点
    private BlockPos maxPos = null; // 模板包围盒最大点

    // 建造注册信息
    // 已注册的建筑ID
    /**
     * Restored only when the "minPos", "maxPos" and "registeredBuildingId" keys are present,
     * otherwise left null.
     *
     * Stays null until the building is registered; both store methods return early while it is
     * null and can be called again later.
     */
    private UUID registeredBuildingId = null; // 注册的建筑ID
    // 区块强加载
    /**
     * Chunk list and packed section keys that SnapshotCapture copies; both default to empty.
     */
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    /**
     * Packed SectionPos keys, de-duplicated and sorted ascending by
     * calculateRequiredChunksFromPreparedData.
     */
    private long[] requiredSnapshotSections = new long[0];
    /**
     * Saved by neither save() nor discard; exposed through isHoldingChunkTickets.
     */
    private boolean chunkTicketsHeld = false;
    /**
     * Number of entries of requiredChunksForBuilding whose tickets have been requested; the
     * release methods free only this many, so it must not be reset before releasing.
     */
    private int chunkTicketRequestIndex = 0;
    /**
     * Cursor for the load check; it goes back to 0 whenever one chunk is found unloaded, so a
     * later call rescans the whole list.
     */
    private int chunkLoadCheckIndex = 0;
    /**
     * Cursor for releasing, so a release that runs out of budget resumes without releasing a chunk
     * twice.
     */
    private int chunkTicketReleaseIndex = 0;
    /**
     * -1 is the starting value, set before any wait has been timed.
     *
     * -1 means waiting has not started; the first ensureRequiredChunksLoaded call stores
     * System.nanoTime() here for the ready log.
     */
    private long requiredChunksWaitStartedAtNanos = -1L;
    /**
     * Makes the required_chunks_ready phase log at most once per task.
     */
    private boolean requiredChunksReadyLogged = false;
    /**
     * Uses the same -1 starting value as requiredChunksWaitStartedAtNanos.
     *
     * Start time of the current capture for the phase log; -1 while no capture is running.
     */
    private long snapshotCaptureStartedAtNanos = -1L;

    /*
     * Holds the state and helper types for a task that writes a template's blocks into a server level.
     * The fields track the chunks and sections the build needs, chunk ticket progress and the timing
     * of waits. SnapshotCapture works out a sorted list of section keys, and AsyncWorldSnapshot then
     * answers block reads from stored section containers instead of the live level. VirtualWorld
     * layers pending writes over such a snapshot and turns them into per-section SectionChangeBatch
     * lists. SectionMutationContext caches the chunk, section and heightmaps when writes touch the
     * same section or column one after another. All of these share one layout for the 4096 blocks of a
     * section, local index (y << 8) | (z << 4) | x, except the batch arrays, which repack it.
     */

    /**
     * Parallel arrays for the placements in one section, sized up front to the exact count.
     * writeIndex is the next free slot and must stay below size(). tileData is null when
     * hasTileData was false, so readers must check it before indexing. Bit i of placeholderClears
     * belongs to entry i.
     *
     * Packed placements for one destination 16x16x16 section; the arrays are parallel, so the same
     * index in each describes one block.
     *
     * Placements of one chunk section stored as parallel arrays indexed by entry; writeIndex is
     * the fill cursor.
     *
     * One section's placements stored as parallel arrays that share an entry index. A world
     * position is rebuilt from sectionKey plus the packed short: section x 2 has origin 32, so
     * relative x 5 gives world x 37.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        /**
         * Each entry packs the in-section coordinates as x<<8 | z<<4 | y, four bits each, so the
         * largest value, 4095, fits in a short.
         */
        final short[] relativePositions;
        final BlockState[] states;
        /**
         * Null when no block bound for this section carries tile data, which saves an array per
         * section.
         *
         * Null when the section carries no tile data, so readers must check it before indexing, as
         * buildAsyncResult does.
         */
        final CompoundTag[] tileData;
        /**
         * Bit i set means entry i clears its position to air, and placePreparedBlockAsync then
         * ignores states[i].
         */
        final BitSet placeholderClears;
        /**
         * Next free slot while preparePlacementsAsync fills the arrays; when filling ends it
         * equals size() because the first pass sized the arrays exactly.
         */
        int writeIndex;

        /**
         * The arrays are sized once, and size() reports that capacity; readers iterate every slot
         * up to it.
         */
        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            // Null when the section has no tile data, so readers must check before indexing.
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        /**
         * Returns the capacity fixed at construction, not how many slots have been filled;
         * writeIndex gives the filled count.
         *
         * Returns the capacity fixed at construction, not how many entries writeIndex has filled.
         */
        int size() {
            return relativePositions.length;
        }
    }

    /**
     * Per-batch data shared by every entity spawn: the template size, the world offset that puts
     * the entrance at the build position, and the total rotation in degrees and as a Rotation.
     */
    private static final class EntityPlacementContext {
        final BlockPos size;
        final BlockPos offset;
        final int totalRotation;
        final Rotation rotationValue;

        private EntityPlacementContext(BlockPos size, BlockPos offset, int totalRotation, Rotation rotationValue) {
            this.size = size;
            this.offset = offset;
            this.totalRotation = totalRotation;
            this.rotationValue = rotationValue;
        }
    }

    /** Long set of packed block positions, stored as one bit set per chunk section. */
    private static final class CompactSectionPositionSet extends AbstractLongSet {
        /**
         * Keys are SectionPos longs. Each BitSet covers the 4096 blocks of one section, and size
         * counts set bits across all of them, so contains and add cost one map lookup plus one bit
         * test.
         */
        private final Long2ObjectOpenHashMap<BitSet> sections = new Long2ObjectOpenHashMap<>();
        private int size;

        @Override
        public boolean add(long packedPos) {
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // The shifts are arithmetic and the masks keep the low four bits, so negative
            // coordinates fall into the right section. Example: (17, -3, 5) gives section (1, -1,
            // 0) and local x=1, y=13, z=5, so the index is (13<<8)|(5<<4)|1 = 3409.
            int relativeIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            // A section's bit set is created on the first add to it. The shown code never clears
            // bits, so the set and size only grow.
            BitSet positions = sections.computeIfAbsent(sectionKey, ignored -> new BitSet(16 * 16 * 16));
            // A duplicate leaves size unchanged and returns false, as the Set contract requires.
            if (positions.get(relativeIndex)) {
                return false;
            }
            positions.set(relativeIndex);
            size++;
            return true;
        }

        @Override
        public boolean contains(long packedPos) {
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            // Uses get rather than computeIfAbsent, so a lookup in a section that has never been
            // seen allocates nothing.
            BitSet positions = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            int relativeIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            return positions != null && positions.get(relativeIndex);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public LongIterator iterator() {
            return new LongIterator() {
                // Order follows the hash map's section order, then ascending local index within
                // each section, so the positions are not globally sorted.
                private final Iterator<Long2ObjectMap.Entry<BitSet>> sectionIterator = sections.long2ObjectEntrySet().iterator();
                private Long2ObjectMap.Entry<BitSet> currentSection;
                // -1 means no bit is pending. hasNext moves on to the next section until
                // nextSetBit finds a bit or the sections run out.
                private int nextRelativeIndex = -1;

                @Override
                public boolean hasNext() {
                    while (nextRelativeIndex < 0 && sectionIterator.hasNext()) {
                        currentSection = sectionIterator.next();
                        nextRelativeIndex = currentSection.getValue().nextSetBit(0);
                    }
                    return nextRelativeIndex >= 0;
                }

                @Override
                public long nextLong() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    int relativeIndex = nextRelativeIndex;
                    // Looks ahead to the next bit now, so hasNext can answer without rescanning.
                    nextRelativeIndex = currentSection.getValue().nextSetBit(relativeIndex + 1);
                    long sectionKey = currentSection.getLongKey();
                    // Reverses the packing in add. For example, index 3409 in section (1, -1, 0)
                    // gives x = 16 + 1, y = -16 + 13 and z = 0 + 5, which is (17, -3, 5).
                    int x = (SectionPos.x(sectionKey) << 4) + (relativeIndex & 15);
                    int y = (SectionPos.y(sectionKey) << 4) + ((relativeIndex >>> 8) & 15);
                    int z = (SectionPos.z(sectionKey) << 4) + ((relativeIndex >>> 4) & 15);
                    return BlockPos.asLong(x, y, z);
                }
            };
        }
    }

    /**
     * Long.MIN_VALUE means nothing has been cached, so the first resolve always loads.
     */
    private static final class SectionMutationContext {
        long sectionKey = Long.MIN_VALUE;
        long chunkKey = Long.MIN_VALUE;
        LevelChunk chunk;
        LevelChunkSection section;
        Heightmap motionBlocking;
        Heightmap motionBlockingNoLeaves;
        Heightmap oceanFloor;
        Heightmap worldSurface;

        void resolve(ServerLevel level, BlockPos pos) {
            long requestedSectionKey = SectionPos.asLong(pos);
            // Same section as the last call: the cached chunk, section and heightmaps are reused
            // unchanged.
            if (requestedSectionKey == sectionKey) {
                return;
            }
            sectionKey = requestedSectionKey;
            long requestedChunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            // The chunk and heightmaps are reloaded only when the column changes. A vertical move
            // within one chunk keeps them and re-reads only the section.
            if (requestedChunkKey != chunkKey) {
                chunkKey = requestedChunkKey;
                // getChunkNow does not load chunks. When the chunk is not ready it is null, and so
                // are the heightmaps and the section, so callers must check for null before
                // writing.
                chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk != null) {
                    motionBlocking = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
                    motionBlockingNoLeaves = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                    oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR);
                    worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
                } else {
                    motionBlocking = null;
                    motionBlockingNoLeaves = null;
                    oceanFloor = null;
                    worldSurface = null;
                }
            }
            section = chunk == null ? null : chunk.getSection(chunk.getSectionIndex(pos.getY()));
        }
    }

    /**
     * Answers block reads from captured section containers. Any y outside the build height, and
     * any section with no container, reads as air.
     */
    private static final class AsyncWorldSnapshot {
        final int minBuildHeight;
        final int maxBuildHeight;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections;
        final LongOpenHashSet capturedSections;

        AsyncWorldSnapshot(int minBuildHeight, int maxBuildHeight, Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections, LongOpenHashSet capturedSections) {
            this.minBuildHeight = minBuildHeight;
            this.maxBuildHeight = maxBuildHeight;
            this.sections = sections;
            this.capturedSections = capturedSections;
        }

        BlockState getBlockState(BlockPos pos) {
            return getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < minBuildHeight || y >= maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            PalettedContainer<BlockState> container = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            // A missing container reads as air, so this method cannot tell an uncaptured section
            // from an empty one; contains answers that from capturedSections.
            if (container == null) {
                return Blocks.AIR.defaultBlockState();
            }
            return container.get(x & 15, y & 15, z & 15);
        }

        boolean contains(int x, int y, int z) {
            return y >= minBuildHeight && y < maxBuildHeight && capturedSections.contains(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        }
    }

    /**
     * Pending writes layered over a snapshot. Untouched sections read through to the snapshot, and
     * touched ones keep a full-size array of changes together with a bit set of which local
     * indices differ from the original. totalChanges counts those differing positions.
     */
    private static final class VirtualWorld {
        private final AsyncWorldSnapshot snapshot;
        private final boolean certifiedConstruction;
        private final Long2ObjectOpenHashMap<VirtualSection> sections = new Long2ObjectOpenHashMap<>();
        private int totalChanges;
        /**
         * Positions added by preserveSupport: a write there of a state for which isSolidSupport is
         * false is refused in setBlockState.
         */
        private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

        void preserveSupport(BlockPos pos) {
            certifiedSupportPositions.add(pos.asLong());
        }

        private static final class VirtualSection {
            final long sectionKey;
            final PalettedContainer<BlockState> original;
            final BlockState[] changedStates = new BlockState[16 * 16 * 16];
            final BitSet changed = new BitSet(16 * 16 * 16);

            VirtualSection(long sectionKey, PalettedContainer<BlockState> original) {
                this.sectionKey = sectionKey;
                this.original = original;
            }

            /**
             * A null original means the snapshot held no container for this section, so its blocks
             * count as air.
             */
            BlockState originalState(int localIndex) {
                if (original == null) {
                    return Blocks.AIR.defaultBlockState();
                }
                return original.get(localIndex & 15, (localIndex >>> 8) & 15, (localIndex >>> 4) & 15);
            }

            BlockState state(int localIndex) {
                return changed.get(localIndex) ? changedStates[localIndex] : originalState(localIndex);
            }
        }

        VirtualWorld(AsyncWorldSnapshot snapshot, boolean certifiedConstruction) {
            this.snapshot = snapshot;
            this.certifiedConstruction = certifiedConstruction;
        }

        BlockState getBlockState(BlockPos pos) {
            return getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < snapshot.minBuildHeight || y >= snapshot.maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            VirtualSection section = sections.get(sectionKey);
            if (section == null) {
                return snapshot.getBlockState(x, y, z);
            }
            return section.state(((y & 15) << 8) | ((z & 15) << 4) | (x & 15));
        }

        boolean setBlockState(BlockPos pos, BlockState state) {
            // In certified mode, a null state or a position outside the captured sections throws.
            // So does replacing a block whose destroy speed is -1, the value the game gives
            // unbreakable blocks, unless the new state is equal to it.
            if (certifiedConstruction) {
                if (state == null || !snapshot.contains(pos.getX(), pos.getY(), pos.getZ())) {
                    throw new IllegalStateException("Certified construction write outside snapshot at " + pos);
                }
                BlockState current = getBlockState(pos);
                if (!current.equals(state) && current.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) == -1.0F) {
                    throw new IllegalStateException("Certified construction blocked by indestructible block at " + pos + ": " + current);
                }
            }
            // This check runs before any overlay section is created. A refused write returns
            // false, as a no-op write does.
            if (certifiedSupportPositions.contains(pos.asLong()) && !isSolidSupport(state)) {
                return false;
            }
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // The overlay is created lazily on the first write to a section, with the snapshot's
            // container, possibly null, as its original.
            VirtualSection section = sections.computeIfAbsent(sectionKey, key -> new VirtualSection(key, snapshot.sections.get(key)));
            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            BlockState current = section.state(localIndex);
            // This is an identity test. A write that leaves the visible state unchanged returns
            // false and is not counted.
            if (current == state) {
                return false;
            }
            BlockState original = section.originalState(localIndex);
            boolean wasChanged = section.changed.get(localIndex);
            // Writing the original state back drops the recorded change
            if (state == original || state.equals(original)) {
                section.changed.clear(localIndex);
                section.changedStates[localIndex] = null;
                // Example: writing stone over original air adds 1, writing dirt there leaves the
                // count at 1, and writing air back drops it to 0.
                if (wasChanged) {
                    totalChanges--;
                }
            } else {
                section.changed.set(localIndex);
                section.changedStates[localIndex] = state;
                if (!wasChanged) {
                    totalChanges++;
                }
            }
            // true means the visible state at pos changed.
            return true;
        }

        int getMinBuildHeight() {
            return snapshot.minBuildHeight;
        }

        int getMaxBuildHeight() {
            return snapshot.maxBuildHeight;
        }

        int getTotalChanges() {
            return totalChanges;
        }

        /**
         * Sections whose changes were all reverted stay in the map but are skipped here, so empty
         * batches are never produced.
         */
        List<SectionChangeBatch> createSectionBatches(boolean sectionOrdered) {
            List<VirtualSection> changedSections = new ArrayList<>();
            for (VirtualSection section : sections.values()) {
                if (!section.changed.isEmpty()) {
                    changedSections.add(section);
                }
            }
            Comparator<VirtualSection> comparator;
            // In section order, x then z then y keeps each chunk column's sections next to each
            // other. Otherwise the sort is by y first, giving whole horizontal layers from the
            // bottom up.
            if (sectionOrdered) {
                comparator = Comparator
                        .comparingInt((VirtualSection section) -> SectionPos.x(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.z(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.y(section.sectionKey));
            } else {
                comparator = Comparator
                        .comparingInt((VirtualSection section) -> SectionPos.y(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.x(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.z(section.sectionKey));
            }
            changedSections.sort(comparator);
            List<SectionChangeBatch> batches = new ArrayList<>(changedSections.size());
            for (VirtualSection section : changedSections) {
                // cardinality sizes both arrays exactly to the number of changed positions.
                int size = section.changed.cardinality();
                short[] relativePositions = new short[size];
                BlockState[] states = new BlockState[size];
                int outputIndex = 0;
                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    // Local indices come in ascending order, so the entries run y, then z, then x.
                    // Example: index 3409 (x 1, y 13, z 5) becomes (1<<8)|(5<<4)|13 = 349.
                    int x = localIndex & 15;
                    int y = (localIndex >>> 8) & 15;
                    int z = (localIndex >>> 4) & 15;
                    // Packed as x, z, y nibbles
                    relativePositions[outputIndex] = (short) ((x << 8) | (z << 4) | y);
                    states[outputIndex] = section.changedStates[localIndex];
                    outputIndex++;
                }
                batches.add(new SectionChangeBatch(section.sectionKey, relativePositions, states));
            }
            return batches;
        }

        /**
         * Collects the world positions whose pending state is not air. Reverted positions are
         * already cleared from changed, so they never appear. totalChanges is an upper bound and
         * is only used as the initial capacity.
         */
        LongSet collectNonAirChanges() {
            LongOpenHashSet positions = new LongOpenHashSet(totalChanges);
            for (VirtualSection section : sections.values()) {
                int baseX = SectionPos.x(section.sectionKey) << 4;
                int baseY = SectionPos.y(section.sectionKey) << 4;
                int baseZ = SectionPos.z(section.sectionKey) << 4;
                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    BlockState state = section.changedStates[localIndex];
                    if (state != null && !state.isAir()) {
                        positions.add(BlockPos.asLong(baseX + (localIndex & 15), baseY + ((localIndex >>> 8) & 15), baseZ + ((localIndex >>> 4) & 15)));
                    }
                }
            }
            return positions;
        }
    }

    /**
     * Gathers everything a build pass reads. The primitive values are fixed when the object is
     * built, while the snapshot, the placements and the column set are held by reference.
     */
    private static final class AsyncBuildInput {
        final AsyncWorldSnapshot snapshot;
        final PreparedPlacementData basePlacements;
        final BlockPos position;
        final int connectionLayerBaseY;
        final boolean generateConnectionLayer;
        final boolean terrainCheck;
        final boolean certifiedAdmission;
        final boolean placementDebug;
        final int connectionLayerDepth;
        final boolean templateRequestsWaterSurfaceValidation;
        final boolean burialValidationRequired;
        final double minBurialRate;
        final double maxBurialRate;
        final LongOpenHashSet terrainTransitionFootprintColumns;

        AsyncBuildInput(AsyncWorldSnapshot snapshot,
            PreparedPlacementData basePlacements,
            BlockPos position,
            int connectionLayerBaseY,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean certifiedAdmission,
            boolean placementDebug,
            int connectionLayerDepth,
            boolean templateRequestsWaterSurfaceValidation,
            boolean burialValidationRequired,
            double minBurialRate,
            double maxBurialRate,
            LongOpenHashSet terrainTransitionFootprintColumns) {
            this.snapshot = snapshot;
            this.basePlacements = basePlacements;
            this.position = position;
            this.connectionLayerBaseY = connectionLayerBaseY;
            this.generateConnectionLayer = generateConnectionLayer;
            this.terrainCheck = terrainCheck;
            this.certifiedAdmission = certifiedAdmission;
            this.placementDebug = placementDebug;
            this.connectionLayerDepth = connectionLayerDepth;
            this.templateRequestsWaterSurfaceValidation = templateRequestsWaterSurfaceValidation;
            this.burialValidationRequired = burialValidationRequired;
            this.minBurialRate = minBurialRate;
            this.maxBurialRate = maxBurialRate;
            this.terrainTransitionFootprintColumns = terrainTransitionFootprintColumns;
        }
    }

    /**
     * Works out which section keys to capture, using the level's build limits. The sections map
     * and capturedSections start empty and sectionIndex starts at 0.
     */
    private static final class SnapshotCapture {
        final int minBuildHeight;
        final int maxBuildHeight;
        final long[] sectionsToCapture;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet capturedSections = new LongOpenHashSet();
        int sectionIndex;

        SnapshotCapture(ServerLevel level, long[] requestedSections, List<ChunkPos> requiredChunks, boolean captureWholeChunks, int wholeChunkMinBlockY) {
            this.minBuildHeight = level.getMinBuildHeight();
            this.maxBuildHeight = level.getMaxBuildHeight();
            // Without whole chunks, the requested array is used as given, unsorted and without
            // removing duplicates; null becomes an empty array.
            if (!captureWholeChunks) {
                this.sectionsToCapture = requestedSections == null ? new long[0] : requestedSections;
                return;
            }
            // The set removes overlap between the requested sections and the sections of whole
            // chunks.
            LongOpenHashSet sectionKeys = new LongOpenHashSet();
            if (requestedSections != null) {
                for (long sectionKey : requestedSections) {
                    sectionKeys.add(sectionKey);
                }
            }
            if (requiredChunks != null) {
                // Every section of each required chunk from wholeChunkMinBlockY up to the build limit
                int minSection = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(wholeChunkMinBlockY));
                // Example: with a minimum section of -4 and 24 sections, maxSection is 20. If
                // wholeChunkMinBlockY is 10, minSection is 0, so 20 sections are added per chunk.
                int maxSection = level.getMinSection() + level.getSectionsCount();
                for (ChunkPos chunk : requiredChunks) {
                    for (int sectionY = minSection; sectionY < maxSection; sectionY++) {
                        sectionKeys.add(SectionPos.asLong(chunk.x, sectionY, chunk.z));
                    }
                }
            }
            this.sectionsToCapture = sectionKeys.toLongArray();
            // The hash set's order is arbitrary, so sorting gives the same capture order for the
            // same set of keys.
            Arrays.sort(this.sectionsToCapture);
        }
    }

    /*
     * Describes one structure build: a template placed at a position with a rotation, plus option
     * flags, progress counters and failure state. Every public constructor chains into the full
     * constructor. That constructor loads the template unless one is given, derives the placement
     * rules, checks the certified request, and then either prepares placements at once or sets
     * preparing for later. The CompoundTag constructor restores saved state and sends any unfinished
     * task back to preparation, which completeAsyncPreparation later carries out. The nested types
     * hold single placements, per-section change batches and the outcome of an asynchronous build.
     */
    /*
     * Once failed or completed is set, completeAsyncPreparation returns at once, so both flags act as
     * terminal states for preparation.
     */

    /**
     * Immutable outcome of an asynchronous build. Instances come only from the static failure and
     * success factories, because the constructor is private.
     */
    private static final class AsyncBuildResult {
        final boolean success;
        final String failureReason;
        final BurialFailureInfo burialFailure;
        final List<SectionChangeBatch> sectionBatches;
        final boolean sectionOrdered;
        final int totalWorldChanges;
        final PlacedBuilding.CoveredBlockStorage coveredBlockStorage;
        final Long2ObjectOpenHashMap<CompoundTag> tileDataByPos;
        final long[] postProcessPositions;
        final long[] tileDataPositions;
        final LongSet nonAirPlacementPositions;
        final long[] demolitionPositions;
        final List<BlockPlacement> connectionPlacements;
        final int placedBlocks;
        final int failedBlocks;
        final int connectionLayerActualPositions;
        final int connectionLayerMaxDepthReached;
        final double supportRatio;
        final double burialRatio;

        private AsyncBuildResult(boolean success, String failureReason, BurialFailureInfo burialFailure,
                List<SectionChangeBatch> sectionBatches, boolean sectionOrdered, int totalWorldChanges,
                PlacedBuilding.CoveredBlockStorage coveredBlockStorage,
                Long2ObjectOpenHashMap<CompoundTag> tileDataByPos, long[] postProcessPositions,
                long[] tileDataPositions, LongSet nonAirPlacementPositions, long[] demolitionPositions,
                List<BlockPlacement> connectionPlacements, int placedBlocks, int failedBlocks,
                int connectionLayerActualPositions, int connectionLayerMaxDepthReached,
                double supportRatio, double burialRatio) {
            this.success = success;
            this.failureReason = failureReason;
            this.burialFailure = burialFailure;
            this.sectionBatches = sectionBatches;
            this.sectionOrdered = sectionOrdered;
            this.totalWorldChanges = totalWorldChanges;
            this.coveredBlockStorage = coveredBlockStorage;
            this.tileDataByPos = tileDataByPos;
            this.postProcessPositions = postProcessPositions;
            this.tileDataPositions = tileDataPositions;
            this.nonAirPlacementPositions = nonAirPlacementPositions;
            this.demolitionPositions = demolitionPositions;
            this.connectionPlacements = connectionPlacements;
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
            this.connectionLayerActualPositions = connectionLayerActualPositions;
            this.connectionLayerMaxDepthReached = connectionLayerMaxDepthReached;
            this.supportRatio = supportRatio;
            this.burialRatio = burialRatio;
        }

        /**
         * Failure without burial details: burialFailure is null and both the support and burial
         * ratios are 0.0.
         */
        static AsyncBuildResult failure(String reason) {
            return failure(reason, null, 0.0, 0.0);
        }

        /**
         * Copies the measured ratio from burialFailure into burialRatio, or uses 0.0 when
         * burialFailure is null. supportRatio is always 0.0 here.
         */
        static AsyncBuildResult failure(String reason, BurialFailureInfo burialFailure) {
            double burialRatio = burialFailure == null ? 0.0 : burialFailure.ratio;
            return failure(reason, burialFailure, 0.0, burialRatio);
        }

        static AsyncBuildResult failure(String reason, BurialFailureInfo burialFailure,
                double supportRatio, double burialRatio) {
            // A failure carries empty collections, zero counts and sectionOrdered false instead of
            // nulls, so readers can iterate the fields without null checks.
            return new AsyncBuildResult(false, reason, burialFailure, Collections.emptyList(), false, 0,
                    PlacedBuilding.CoveredBlockStorage.empty(), new Long2ObjectOpenHashMap<>(), new long[0],
                    new long[0], LongSets.emptySet(), new long[0], Collections.emptyList(), 0, 0, 0, 0,
                    supportRatio, burialRatio);
        }

        /**
         * Builds a success result from a VirtualWorld's recorded changes. The covered block states
         * are converted into CoveredBlockStorage, and postProcessPositions is always an empty
         * array.
         */
        static AsyncBuildResult success(VirtualWorld world, Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
                Long2ObjectOpenHashMap<CompoundTag> tileDataByPos, List<BlockPlacement> connectionPlacements,
                int placedBlocks, int failedBlocks, int connectionLayerActualPositions,
                int connectionLayerMaxDepthReached, double supportRatio, double burialRatio,
                boolean sectionOrdered, boolean collectNonAirPositions, long[] demolitionPositions) {
            // Non-air positions are collected only when collectNonAirPositions is true, otherwise
            // an empty set is used.
            LongSet nonAirPlacementPositions = collectNonAirPositions ? world.collectNonAirChanges() : LongSets.emptySet();
            // The sectionOrdered flag is passed both to the batch builder and into the result, so
            // readers can see how the batches were produced.
            List<SectionChangeBatch> sectionBatches = world.createSectionBatches(sectionOrdered);
            // tileDataPositions is the key set of tileDataByPos as an array. For example, tile
            // data at three positions yields a three-element long array.
            return new AsyncBuildResult(true, null, null, sectionBatches, sectionOrdered, world.getTotalChanges(),
                    PlacedBuilding.CoveredBlockStorage.fromStates(coveredBlockStates), tileDataByPos, new long[0],
                    tileDataByPos.keySet().toLongArray(), nonAirPlacementPositions, demolitionPositions, connectionPlacements,
                    placedBlocks, failedBlocks, connectionLayerActualPositions, connectionLayerMaxDepthReached,
                    supportRatio, burialRatio);
        }
    }

    /**
     * Holds a measured burial ratio together with the min and max bounds it was checked against.
     * Its ratio is reused as burialRatio by AsyncBuildResult.failure.
     *
     * The burial ratio and its allowed bounds, stored as fractions and shown to players as rounded
     * percentages.
     *
     * Carries the measured burial ratio together with the allowed bounds, so the failure result
     * can report all three.
     */
    private static final class BurialFailureInfo {
        final double ratio;
        final double min;
        final double max;

        BurialFailureInfo(double ratio, double min, double max) {
            this.ratio = ratio;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Shortest entry point. The connection-layer and terrain-check flags default to false, and a
     * later overload sets spawn-point pausing, placeholder preservation and roads to false with a
     * null level.
     */
    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, false, false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName, boolean generateConnectionLayer) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer, false);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer, terrainCheck, false, false, false, null);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                      ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer, terrainCheck, false, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                      boolean pauseAllSpawnPoints, ServerLevel level) {
        this(templateId, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, false, false, level);
    }

    public BuildingTask(String templateId, BlockPos position, int rotation, float currentPlayerYaw,
                      long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads, ServerLevel level) {
            // Chains with no preloaded template and immediatePreparation true. The task therefore
            // loads its template by id and prepares placements during construction.
            this(templateId, null, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
                    generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, level, true);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation,
        float currentPlayerYaw, long totalBuildTime, String playerName, boolean generateConnectionLayer,
        boolean terrainCheck, ServerLevel level) {
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName, generateConnectionLayer,
            terrainCheck, false, false, false, level, true);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation, float currentPlayerYaw,
                        long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads, ServerLevel level,
                        boolean immediatePreparation) {
        // Fixes useBuildTime to true. Only the overloads that take useBuildTime explicitly can
        // turn the real build-time flow off.
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
            generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, true, level, immediatePreparation);
    }

    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation, float currentPlayerYaw,
                        long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads, boolean useBuildTime,
                        ServerLevel level, boolean immediatePreparation) {
        // Passes a null certified terrain admission, so tasks built by every shorter overload use
        // no certified admission.
        this(templateId, preloadedTemplate, position, rotation, currentPlayerYaw, totalBuildTime, playerName,
            generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
            useBuildTime, level, immediatePreparation, null);
    }

    /**
     * Full constructor that every other public creation path ends in. The fields are set first,
     * then the template and certified-request checks run, and preparation is started or deferred
     * last.
     */
    public BuildingTask(String templateId, HywStructureTemplate preloadedTemplate, BlockPos position, int rotation, float currentPlayerYaw,
                        long totalBuildTime, String playerName, boolean generateConnectionLayer, boolean terrainCheck,
                        boolean pauseAllSpawnPoints, boolean preserveAllPlaceholders, boolean generateRoads, boolean useBuildTime,
                        ServerLevel level, boolean immediatePreparation, CertifiedTerrainAdmission certifiedTerrainAdmission) {
        this.taskId = UUID.randomUUID();
        this.templateId = templateId;
        this.position = position;
        this.rotation = rotation;
        this.currentPlayerYaw = currentPlayerYaw;
        this.totalBuildTime = totalBuildTime;
        this.playerName = playerName;
        this.useBuildTime = useBuildTime;
        // Fixed per task from the player name. This flag decides between preparePlacementsAsync
        // and preparePlacements(level) when preparation happens immediately.
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(playerName);
        this.template = preloadedTemplate != null ? preloadedTemplate : TemplateManager.getInstance().loadTemplate(templateId);
        // The rules are derived even when the template is null, because the null check only comes
        // after all final fields are assigned.
        this.placementRules = TemplatePlacementRules.from(this.template);
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled(); // 连接层开关只由模板放置规则决定
        this.terrainCheck = terrainCheck;
        this.certifiedTerrainAdmission = certifiedTerrainAdmission;
        this.pauseAllSpawnPoints = pauseAllSpawnPoints;
        this.preserveAllPlaceholders = preserveAllPlaceholders;
        this.generateRoads = generateRoads;
        double[] burialBounds = resolveBurialConstraints(this.template); // 从模板读取埋深约束的下限和上限
        this.minBurialRate = burialBounds[0];
        this.maxBurialRate = burialBounds[1];
        resetBurialValidationState();
        // Certified terrain admission and template water-surface validation exclude each other:
        // with an admission present, the water check is never requested.
        this.templateRequestsWaterSurfaceValidation = !usesCertifiedTerrainAdmission()
            && isTemplateAttributeEnabled(this.template, "generate_on_water_surface");
        this.waterSurfaceValidationReady = !templateRequestsWaterSurfaceValidation;
        this.waterSurfaceValidationInitialized = !templateRequestsWaterSurfaceValidation;

        // A missing template fails the task right away and returns before any preparation, leaving
        // preparing false.
        if (this.template == null) {
            this.failed = true;
            this.failureReason = "Template not found: " + templateId;
            logTaskFailed();
            return;
        }

        // A rejected certified request also ends construction without preparation. The failure
        // details are set inside validateCertifiedRequest, and only the logging happens here.
        if (!validateCertifiedRequest(level)) {
            logTaskFailed();
            return;
        }

        // 立即准备时按是否异步构建世界选择准备方式；否则留待之后完成准备
        if (immediatePreparation) {
            if (this.asyncWorldBuild) {
                preparePlacementsAsync();
            } else {
                // Only this synchronous path uses the level argument. Overloads that pass a null
                // level reach it whenever asyncWorldBuild is false and immediatePreparation is
                // true.
                preparePlacements(level);
            }
        } else {
            // 延迟准备
            this.preparing = true;
        }
    }

    /**
     * 从存档标签恢复任务
     */
    public BuildingTask(CompoundTag tag) {
        // Read first so that unfinished tasks saved with a different placement order version can
        // be reported below. A missing key counts as version 0.
        int placementOrderVersion = tag.contains("placementOrderVersion") ? tag.getInt("placementOrderVersion") : 0;
        this.taskId = tag.getUUID("taskId");
        this.templateId = tag.getString("templateId");
        this.position = BlockPos.of(tag.getLong("position"));
        this.rotation = tag.getInt("rotation");
        this.currentPlayerYaw = tag.getFloat("currentPlayerYaw");
        this.totalBuildTime = tag.getLong("totalBuildTime");
        this.playerName = tag.getString("playerName");
        // Tags without "useBuildTime" fall back to the player name: the real build-time flow is
        // off only for the player name "SYSTEM". For example, a task saved by a player named
        // "Alex" without the key restores with useBuildTime true.
        this.useBuildTime = tag.contains("useBuildTime")
            ? tag.getBoolean("useBuildTime")
            : !"SYSTEM".equals(this.playerName);
        this.asyncWorldBuild = shouldUseAsyncWorldBuild(this.playerName);
        // On reload the template is always loaded by id, because no preloaded instance exists
        // here.
        this.template = TemplateManager.getInstance().loadTemplate(templateId);
        this.placementRules = TemplatePlacementRules.from(this.template);
        this.generateConnectionLayer = placementRules.isConnectionLayerEnabled();
        this.terrainCheck = tag.getBoolean("terrainCheck");
        this.pauseAllSpawnPoints = tag.getBoolean("pauseAllSpawnPoints");
        this.preserveAllPlaceholders = tag.getBoolean("preserveAllPlaceholders");
        this.generateRoads = tag.getBoolean("generateRoads");
        this.currentIndex = tag.getInt("currentIndex");
        this.currentEntityIndex = tag.contains("currentEntityIndex") ? tag.getInt("currentEntityIndex") : 0;
        this.startTime = tag.getLong("startTime");
        this.elapsedTime = tag.getLong("elapsedTime");
        this.structureGroupId = tag.hasUUID("StructureGroup") ? tag.getUUID("StructureGroup") : null;
        this.simulationBuildingId = tag.hasUUID("SimulationBuilding") ? tag.getUUID("SimulationBuilding") : null;
        this.structureGroupMember = tag.getInt("StructureGroupMember");
        this.completed = tag.getBoolean("completed");
        this.failed = tag.getBoolean("failed");
        this.failureReason = tag.contains("failureReason") ? tag.getString("failureReason") : null;
        CertifiedTerrainAdmission restoredAdmission = null;
        // A saved admission that fails to load with a RuntimeException fails the task only if it
        // had not completed. A completed task just keeps a null admission.
        if (tag.contains("CertifiedTerrainAdmission")) {
            try {
                restoredAdmission = CertifiedTerrainAdmission.load(tag.getCompound("CertifiedTerrainAdmission"));
            } catch (RuntimeException ex) {
                if (!completed) {
                    failed = true;
                    failureReason = "Invalid saved terrain admission: " + ex.getMessage();
                }
            }
        }
        this.certifiedTerrainAdmission = restoredAdmission;
        this.placedBlocks = tag.getInt("placedBlocks");
        this.failedBlocks = tag.getInt("failedBlocks");
        // 恢复包围盒和注册信息
        if (tag.contains("minPos")) {
            this.minPos = BlockPos.of(tag.getLong("minPos"));
        }
        if (tag.contains("maxPos")) {
            this.maxPos = BlockPos.of(tag.getLong("maxPos"));
        }
        if (tag.contains("registeredBuildingId")) {
            this.registeredBuildingId = tag.getUUID("registeredBuildingId");
        }
        this.fastTrack = tag.getBoolean("fastTrack");
        this.preparing = tag.getBoolean("preparing");
        this.prepareCompleted = tag.getBoolean("prepareCompleted");
        this.preCleaned = tag.getBoolean("preCleaned");
        // Uses the "terrainFootprintSmoothed" key when "terrainTransitionApplied" is absent. Both
        // missing reads as false.
        this.terrainTransitionApplied = tag.contains("terrainTransitionApplied")
                ? tag.getBoolean("terrainTransitionApplied")
                : tag.getBoolean("terrainFootprintSmoothed");
        if (this.startTime != -1L) {
            this.startLogged = true;
        }
        if (this.completed) {
            this.finishLogged = true;
        }
        if (this.failed) {
            this.failureLogged = true;
        }

        // Burial bounds and water-surface flags are recomputed from the freshly loaded template
        // rather than read from the tag.
        double[] burialBounds = resolveBurialConstraints(this.template); // 从模板读取埋深约束的下限和上限
        this.minBurialRate = burialBounds[0];
        this.maxBurialRate = burialBounds[1];
        resetBurialValidationState();
        this.templateRequestsWaterSurfaceValidation = !usesCertifiedTerrainAdmission()
            && isTemplateAttributeEnabled(this.template, "generate_on_water_surface");
        this.waterSurfaceValidationReady = !templateRequestsWaterSurfaceValidation;
        this.waterSurfaceValidationInitialized = !templateRequestsWaterSurfaceValidation;

        // The not-found failure is applied only when the tag did not already mark the task failed,
        // so an earlier saved failureReason is kept.
        if (this.template == null && !this.failed) {
            this.failed = true;
            this.failureReason = "Template not found on reload: " + templateId;
            logTaskFailed();
        }

        // The certified request is checked again without a level, and only for tasks that are
        // still live.
        if (!this.failed && !this.completed && !validateCertifiedRequest(null)) {
            logTaskFailed();
        }

        // Any live task is sent back to preparation. Timing and index restart from scratch, and
        // completeAsyncPreparation must run before the task can progress.
        if (!this.failed && !this.completed && this.template != null) {
            // 未完成的任务重载后从头重新准备；旧版放置顺序另记警告
            if (placementOrderVersion != PLACEMENT_ORDER_VERSION) {
                logWarn("BuildingTask | 旧版放置顺序任务将异步重建 | taskId={} templateId={} oldVersion={} -> {}",
                    taskId, templateId, placementOrderVersion, PLACEMENT_ORDER_VERSION);
            }
            this.currentIndex = 0;
            this.startTime = -1L;
            this.elapsedTime = 0L;
            this.preparing = true;
            this.prepareCompleted = false;
        }
    }

    /**
     * Finishes a deferred preparation. It uses the preparation path that matches asyncWorldBuild,
     * and does nothing unless the task is preparing and neither failed nor
     * completed.
     */
    public void completeAsyncPreparation() {
        if (!preparing || failed || completed) {
            return;
        }
        try {
            if (asyncWorldBuild) {
                preparePlacementsAsync();
            } else {
                preparePlacements(null);
            }
            // The flags are switched only after preparation returns normally. An
            // exception leaves prepareCompleted false and moves the task to failed instead.
            prepareCompleted = true;
            preparing = false;
            // A task that uses the connection layer, terrain check or certified admission is
            // marked not ready here. For example, a template whose rules enable the connection
            // layer gets connectionLayerReady false even with terrainCheck off.
            if (generateConnectionLayer || terrainCheck || usesCertifiedTerrainAdmission()) {
                connectionLayerReady = false;
            } else {
                connectionLayerReady = true;
            }
        } catch (Exception e) {
            logWarn("异步准备失败: {}", e.getMessage());
            failed = true;
            failureReason = "Async preparation failed: " + e.getMessage();
            preparing = false;
            logTaskFailed();
        }
    }

    /*
     * Turns a saved structure template into world-space block placements, anchored so that the
     * template's rotated entrance lands exactly on the requested position. There are two preparation
     * routes. preparePlacementsAsync counts blocks in a first pass, then fills packed per-section
     * arrays in a second. preparePlacements builds a flat list of BlockPlacement objects and then runs
     * the follow-up preparation steps. Both routes pick the foundation layer, record the inclusive
     * world bounds, and turn placeholder blocks into air unless preserveAllPlaceholders is set; when a
     * terrain transition radius is configured, they also build a 2D footprint of foundation columns
     * and fill its enclosed holes. Each route resets the per-run state it owns at the start, so
     * calling it again replaces the earlier results, and each ends by rebuilding the pending entity
     * list.
     */

    /**
     * Two passes are needed so that each section's arrays can be allocated at their exact size
     * before any block is written, and so that the foundation Y is known before footprint columns
     * are chosen.
     */
    private void preparePlacementsAsync() {
        // With no template, all earlier state is left untouched.
        if (template == null) return;

        pendingPlacements = Collections.emptyList();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        int totalRotation = resolveTotalRotation();
        BlockPos entrance = template.getEntrance() == null ? BlockPos.ZERO : template.getEntrance();
        long transformedEntrance = transformCoordinatesPacked(entrance.getX(), entrance.getY(), entrance.getZ(), template.getSize(), totalRotation);
        // The offset moves the transformed entrance onto position: a transformed entrance of
        // (2,1,0) and a position of (100,64,200) give an offset of (98,63,200).
        int offsetX = position.getX() - BlockPos.getX(transformedEntrance);
        int offsetY = position.getY() - BlockPos.getY(transformedEntrance);
        int offsetZ = position.getZ() - BlockPos.getZ(transformedEntrance);
        // The footprint is only collected when rules exist and ask for a positive transition
        // radius.
        boolean buildTransitionFootprint = placementRules != null && placementRules.getTerrainTransitionRadius() > 0;

        // First pass: count placements per destination section and measure bounds
        Long2IntOpenHashMap sectionSizes = new Long2IntOpenHashMap();
        Long2IntOpenHashMap tileCounts = new Long2IntOpenHashMap();
        int totalPlacements = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean hasBlocksAtEntranceLayer = false;

        for (var entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            // Local indices are laid out as y<<8 | z<<4 | x; for example, index 291 (0x123) gives
            // x=3, z=2, y=1, and in source section (1,0,2) that is source X 19.
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState state = chunk.getBlock(localIndex);
                if (state == null || state.isAir()) continue;
                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
                // Only real blocks count here; a layer made only of placeholders does not make the
                // entrance layer the foundation.
                if (sourceY == entrance.getY() && !state.is(ModBlocks.PLACEHOLDER_BLOCK.get())) {
                    hasBlocksAtEntranceLayer = true;
                }
                long transformed = transformCoordinatesPacked(sourceX, sourceY, sourceZ, template.getSize(), totalRotation);
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                // The arithmetic shift floors negative coordinates, so world X -1 falls in section
                // -1 and the later &0xF gives local 15, as the two steps require.
                long destinationSection = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                sectionSizes.addTo(destinationSection, 1);
                if (chunk.getTileData(localIndex) != null) {
                    tileCounts.addTo(destinationSection, 1);
                }
                totalPlacements++;
                minX = Math.min(minX, worldX);
                minY = Math.min(minY, worldY);
                minZ = Math.min(minZ, worldZ);
                maxX = Math.max(maxX, worldX);
                maxY = Math.max(maxY, worldY);
                maxZ = Math.max(maxZ, worldZ);
            }
        }

        // With an entrance at Y 2 and only placeholders on that layer, the foundation source Y is
        // 3 and connectionLayerBaseY becomes position Y + 1.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entrance.getY() : entrance.getY() + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entrance.getY();

        List<Long> sectionKeys = new ArrayList<>(sectionSizes.size());
        for (long sectionKey : sectionSizes.keySet()) {
            sectionKeys.add(sectionKey);
        }
        // Sections are listed by ascending section Y, then X, then Z, so the lowest sections come
        // first in the prepared data.
        sectionKeys.sort(
                Comparator.comparingInt((Long key) -> SectionPos.y(key))
                        .thenComparingInt(SectionPos::x)
                        .thenComparingInt(SectionPos::z));
        Long2ObjectOpenHashMap<PreparedPlacementSection> sectionsByKey = new Long2ObjectOpenHashMap<>(sectionKeys.size());
        List<PreparedPlacementSection> sections = new ArrayList<>(sectionKeys.size());
        for (long sectionKey : sectionKeys) {
            // Long2IntOpenHashMap returns 0 for absent keys, so sections without tile data get no
            // tile array.
            PreparedPlacementSection section = new PreparedPlacementSection(sectionKey, sectionSizes.get(sectionKey), tileCounts.get(sectionKey) > 0);
            sectionsByKey.put(sectionKey, section);
            sections.add(section);
        }

        // Second pass: fill the preallocated sections
        IdentityHashMap<BlockState, BlockState> rotationCache = new IdentityHashMap<>();
        for (var entry : template.getChunks().entrySet()) {
            HywStructureTemplate.ChunkPos sourceSection = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();
            for (int localIndex = 0; localIndex < 4096; localIndex++) {
                BlockState sourceState = chunk.getBlock(localIndex);
                if (sourceState == null || sourceState.isAir()) continue;

                int sourceX = (sourceSection.x << 4) + (localIndex & 0xF);
                int sourceY = (sourceSection.y << 4) + ((localIndex >>> 8) & 0xF);
                int sourceZ = (sourceSection.z << 4) + ((localIndex >>> 4) & 0xF);
                long transformed = transformCoordinatesPacked(sourceX, sourceY, sourceZ, template.getSize(), totalRotation);
                int worldX = offsetX + BlockPos.getX(transformed);
                int worldY = offsetY + BlockPos.getY(transformed);
                int worldZ = offsetZ + BlockPos.getZ(transformed);
                long destinationSectionKey = SectionPos.asLong(worldX >> 4, worldY >> 4, worldZ >> 4);
                // The lookup always finds a section because this pass visits the same non-air
                // blocks with the same transform as the counting pass.
                PreparedPlacementSection destination = sectionsByKey.get(destinationSectionKey);
                int index = destination.writeIndex++;
                // For example, world (35,70,-1) packs as (3<<8)|(15<<4)|6 = 1014.
                destination.relativePositions[index] = (short) (((worldX & 0xF) << 8) | ((worldZ & 0xF) << 4) | (worldY & 0xF));

                boolean placeholder = sourceState.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                // Needs foundationSourceY, which exists only after the first pass; this is why the
                // footprint is built here and not in the counting loop.
                if (buildTransitionFootprint && sourceY == foundationSourceY && !placeholder) {
                    terrainTransitionFootprintColumns.add(BlockPos.asLong(worldX, 0, worldZ));
                }
                // A cleared placeholder keeps its slot as air, and its bit marks it; any tile data
                // is dropped, although the tile count may still have allocated the array.
                boolean placeholderClear = placeholder && !preserveAllPlaceholders;
                if (placeholderClear) {
                    destination.states[index] = Blocks.AIR.defaultBlockState();
                    destination.placeholderClears.set(index);
                } else {
                    destination.states[index] = rotationCache.computeIfAbsent(sourceState, originalState -> transformBlockState(originalState, totalRotation));
                    if (destination.tileData != null) {
                        destination.tileData[index] = chunk.getTileData(localIndex);
                    }
                }
            }
        }

        // Hole filling runs after every foundation column has been added, so that enclosed
        // interiors can be detected.
        if (buildTransitionFootprint) {
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }
        preparedPlacementData = new PreparedPlacementData(sections, totalPlacements);
        retainedPlacementCount = totalPlacements;
        // Bounds are only set when something was prepared; an empty template leaves them null.
        if (totalPlacements > 0) {
            minPos = new BlockPos(minX, minY, minZ);
            maxPos = new BlockPos(maxX, maxY, maxZ);
        }
        // Entities are rebuilt last; this keeps the clamp on currentEntityIndex and reflects the
        // current template.
        preparePendingEntities();
        calculateRequiredChunksFromPreparedData();
    }

    /**
     * Builds one BlockPlacement per non-air template block, in the order returned by
     * getOrderedTemplateChunks, then sorts them and runs the remaining preparation steps.
     */
    private void preparePlacements(ServerLevel level) {
        if (template == null) return;

        pendingPlacements = new ArrayList<>();
        terrainTransitionFootprintColumns = new LongOpenHashSet();
        placeholderClearPositions = new LongOpenHashSet();
        minPos = null;
        maxPos = null;

        // The rotation comes from the yaw difference rounded to the nearest quarter turn; for
        // example, a normalized difference of 130 degrees gives Math.round(1.44) = 1, which is 90
        // degrees.
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = savedYaw - currentPlayerYaw;
        relativeYaw = normalizeAngle(relativeYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);

        // The configured rotation and the yaw-derived rotation are combined, then normalized once.
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        BlockPos entrance = template.getEntrance();
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }

        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);

        // Subtracting places the transformed entrance exactly on position, so that point acts as
        // the anchor.
        BlockPos offset = position.subtract(transformedEntrance);

        boolean buildTransitionFootprint = placementRules != null && placementRules.getTerrainTransitionRadius() > 0;
        int entranceSourceY = entrance.getY();
        boolean hasBlocksAtEntranceLayer = false;
        // The foundation layer is only known after the loop ends, so columns for both candidate
        // layers are gathered and one set is kept afterwards.
        LongOpenHashSet entranceLayerFootprint = new LongOpenHashSet();
        LongOpenHashSet aboveEntranceLayerFootprint = new LongOpenHashSet();

        Map<BlockState, BlockState> rotationCache = new HashMap<>();

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> orderedChunks = getOrderedTemplateChunks();

        for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : orderedChunks) {
            HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
            HywStructureTemplate.TemplateChunk chunk = entry.getValue();

            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        if (state == null || state.isAir()) continue;

                        BlockPos relativePos = new BlockPos(
                            chunkPos.x * 16 + x,
                            chunkPos.y * 16 + y,
                            chunkPos.z * 16 + z
                        );

                        BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                        BlockPos worldPos = offset.offset(transformedPos);

                        boolean isPlaceholder = state.is(ModBlocks.PLACEHOLDER_BLOCK.get());
                        // The else-if means a block at the entrance layer never also counts toward
                        // the layer above.
                        if (!isPlaceholder && relativePos.getY() == entranceSourceY) {
                            hasBlocksAtEntranceLayer = true;
                            if (buildTransitionFootprint) {
                                entranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                            }
                        } else if (buildTransitionFootprint && !isPlaceholder && relativePos.getY() == entranceSourceY + 1) {
                            aboveEntranceLayerFootprint.add(BlockPos.asLong(worldPos.getX(), 0, worldPos.getZ()));
                        }

                        BlockState transformedState;
                        CompoundTag tileData = null;

                        // Cleared placeholders are still queued, as air writes, so the placeholder
                        // block is removed from the world.
                        boolean removePlaceholder = isPlaceholder && !preserveAllPlaceholders;
                        if (removePlaceholder) {
                            transformedState = Blocks.AIR.defaultBlockState();
                            placeholderClearPositions.add(worldPos.asLong());
                        } else {
                            transformedState = rotationCache.computeIfAbsent(
                                state,
                                blockState -> transformBlockState(blockState, totalRotation)
                            );
                            // Tile data is attached only to real blocks, never to cleared
                            // placeholders.
                            tileData = chunk.getTileData(x, y, z);
                        }

                        pendingPlacements.add(new BlockPlacement(worldPos, transformedState, tileData, false, removePlaceholder));

                        // The first block seeds both corners; after that, each axis is widened
                        // independently.
                        if (minPos == null) {
                            minPos = worldPos;
                            maxPos = worldPos;
                        } else {
                            minPos = new BlockPos(
                                Math.min(minPos.getX(), worldPos.getX()),
                                Math.min(minPos.getY(), worldPos.getY()),
                                Math.min(minPos.getZ(), worldPos.getZ())
                            );
                            maxPos = new BlockPos(
                                Math.max(maxPos.getX(), worldPos.getX()),
                                Math.max(maxPos.getY(), worldPos.getY()),
                                Math.max(maxPos.getZ(), worldPos.getZ())
                            );
                        }
                    }
                }
            }
        }

        // Same foundation rule as the async route: the entrance layer if it holds real blocks,
        // otherwise the layer above it.
        int foundationSourceY = hasBlocksAtEntranceLayer ? entranceSourceY : entranceSourceY + 1;
        connectionLayerBaseY = position.getY() + foundationSourceY - entranceSourceY;

        if (buildTransitionFootprint) {
            // The footprint set chosen here replaces the reset empty set and matches the chosen
            // foundation layer.
            terrainTransitionFootprintColumns = hasBlocksAtEntranceLayer
                ? entranceLayerFootprint
                : aboveEntranceLayerFootprint;
            fillClosedTransitionFootprintHoles(terrainTransitionFootprintColumns);
        }

        // The bounds, the footprint and connectionLayerBaseY are all set before the follow-up
        // steps run.
        sortPendingPlacements();

        preparePendingEntities();

        prepareBurialValidationState();

        prepareWaterSurfaceValidationState();

        initializeConnectionLayerState();

        calculateRequiredChunks();
    }

    // Adds every column enclosed by the footprint (not reachable from its bounding-box border) to the footprint
    private static void fillClosedTransitionFootprintHoles(LongOpenHashSet footprint) {
        // Fewer than 4 columns cannot enclose a cell under 4-neighbour flooding; the smallest
        // enclosing shape is a plus sign around one empty cell.
        if (footprint == null || footprint.size() < 4) return;

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        LongIterator iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int x = BlockPos.getX(key);
            int z = BlockPos.getZ(key);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }

        // Long arithmetic keeps the width and depth from overflowing when the columns are far
        // apart.
        long widthLong = (long) maxX - minX + 1L;
        long depthLong = (long) maxZ - minZ + 1L;
        long cellCountLong = widthLong * depthLong;
        // A box narrower than 3 has no interior cells, and a box already fully occupied has
        // nothing to fill.
        if (widthLong < 3L || depthLong < 3L || cellCountLong <= footprint.size()) return;
        // BitSet indices are ints, so larger grids are skipped with a warning and the footprint is
        // left as it was.
        if (cellCountLong > Integer.MAX_VALUE) {
            logWarn("Terrain transition footprint is too large to fill closed holes: width={}, depth={}", widthLong, depthLong);
            return;
        }

        int width = (int) widthLong;
        int depth = (int) depthLong;
        int cellCount = (int) cellCountLong;
        BitSet occupied = new BitSet(cellCount);
        iterator = footprint.iterator();
        while (iterator.hasNext()) {
            long key = iterator.nextLong();
            int localX = BlockPos.getX(key) - minX;
            int localZ = BlockPos.getZ(key) - minZ;
            // Grid cells are indexed row-major: localZ * width + localX.
            occupied.set(localZ * width + localX);
        }

        BitSet exterior = new BitSet(cellCount);
        IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        // Seeds the flood from every border cell of the box: the full top and bottom rows first,
        // then the left and right cells of the middle rows, so corners are not visited twice.
        for (int x = 0; x < width; x++) {
            enqueueExteriorFootprintCell(x, occupied, exterior, queue);
            enqueueExteriorFootprintCell((depth - 1) * width + x, occupied, exterior, queue);
        }
        for (int z = 1; z < depth - 1; z++) {
            enqueueExteriorFootprintCell(z * width, occupied, exterior, queue);
            enqueueExteriorFootprintCell(z * width + width - 1, occupied, exterior, queue);
        }

        // Breadth-first flood through 4-neighbours; the localX checks keep index ±1 from wrapping
        // into the next row.
        while (!queue.isEmpty()) {
            int index = queue.dequeueInt();
            int localX = index % width;
            if (localX > 0) enqueueExteriorFootprintCell(index - 1, occupied, exterior, queue);
            if (localX + 1 < width) enqueueExteriorFootprintCell(index + 1, occupied, exterior, queue);
            if (index >= width) enqueueExteriorFootprintCell(index - width, occupied, exterior, queue);
            if (index + width < cellCount) enqueueExteriorFootprintCell(index + width, occupied, exterior, queue);
        }

        // Any cell neither occupied nor reached from the border is enclosed; for example, a ring
        // of 8 columns around a 3x3 box adds its centre column (minX+1, minZ+1).
        for (int index = 0; index < cellCount; index++) {
            if (occupied.get(index) || exterior.get(index)) continue;
            int worldX = minX + index % width;
            int worldZ = minZ + index / width;
            footprint.add(BlockPos.asLong(worldX, 0, worldZ));
        }
    }

    /**
     * Marks a cell before queuing it, so each cell is queued at most once, and occupied cells act
     * as walls.
     */
    private static void enqueueExteriorFootprintCell(int index, BitSet occupied, BitSet exterior, IntArrayFIFOQueue queue) {
        if (occupied.get(index) || exterior.get(index)) return;
        exterior.set(index);
        queue.enqueue(index);
    }

    /**
     * Produces a list of the template's non-null entity entries, or an empty list when there are
     * none.
     */
    private void preparePendingEntities() {
        if (template == null || !template.hasEntityData()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        List<HywStructureTemplate.EntityData> templateEntities = template.getEntities();
        if (templateEntities == null || templateEntities.isEmpty()) {
            pendingEntities = Collections.emptyList();
            currentEntityIndex = 0;
            return;
        }

        // A fresh list is copied so that null entries are dropped without changing the template's
        // own list.
        List<HywStructureTemplate.EntityData> entities = new ArrayList<>(templateEntities.size());
        for (HywStructureTemplate.EntityData entityData : templateEntities) {
            if (entityData != null) entities.add(entityData);
        }
        pendingEntities = entities;
        // Keeps earlier progress when the list is rebuilt, but limits it to the new size; a value
        // equal to the size points past the last entry.
        currentEntityIndex = Mth.clamp(currentEntityIndex, 0, pendingEntities.size());
    }

    /*
     * Holds one structure placement request: the template, anchor position, rotation and option flags.
     * It turns the blocks to place into the chunks and sections the build needs, then requests
     * persistent chunk tickets from HywChunkManager in capped, budgeted batches and waits until every
     * chunk is loaded. Afterwards it gives the tickets back, either all at once or in budgeted steps.
     * Pending placements are ordered bottom-up and feed two optional pre-checks (water surface and
     * burial), each kept as a position list plus a cursor index. A non-null certified admission
     * replaces local terrain and burial checks. Failures are recorded in failed/failureReason rather
     * than thrown.
     */

    /**
     * Covers the bounding box widened on all sides by the transition padding in blocks. Example:
     * minPos x = -5, maxPos x = 20, padding 8 gives floorDiv(-13, 16) = -1 and floorDiv(28, 16) =
     * 1, so chunk columns -1 to 1.
     */
    private void calculateRequiredChunks() {
        if (minPos == null || maxPos == null) {
            this.requiredChunksForBuilding = Collections.emptyList();
            return;
        }
        int padding = placementRules != null ? placementRules.getTerrainTransitionChunkPadding() : 0;
        // floorDiv rounds toward negative infinity, so block -13 maps to chunk -1; plain division
        // would give 0 and miss a chunk.
        int minChunkX = Math.floorDiv(minPos.getX() - padding, 16);
        int maxChunkX = Math.floorDiv(maxPos.getX() + padding, 16);
        int minChunkZ = Math.floorDiv(minPos.getZ() - padding, 16);
        int maxChunkZ = Math.floorDiv(maxPos.getZ() + padding, 16);

        // Exact rectangle size, so the list never grows; chunks are added x-major, then z.
        int capacity = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        List<ChunkPos> chunks = new ArrayList<>(capacity);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        // In certified mode the admission sees both the bounds and the final chunk list before the
        // list is stored.
        if (usesCertifiedTerrainAdmission()) {
            certifiedTerrainAdmission.validatePreparedBounds(minPos, maxPos);
            certifiedTerrainAdmission.validateRequiredChunks(chunks);
        }
        this.requiredChunksForBuilding = chunks;
    }

    /**
     * Builds the chunk list only from sections that really hold placements, plus a ring of
     * neighbours, instead of the full bounding box; it also gathers the sections to snapshot.
     * Empty or missing prepared data clears both results.
     */
    private void calculateRequiredChunksFromPreparedData() {
        if (preparedPlacementData == null || preparedPlacementData.isEmpty()) {
            this.requiredChunksForBuilding = Collections.emptyList();
            this.requiredSnapshotSections = new long[0];
            return;
        }

        LongOpenHashSet touchedChunks = new LongOpenHashSet();
        LongOpenHashSet snapshotSections = new LongOpenHashSet();
        // Depth below the build that must be covered: the template's connection layer depth, or 10
        // without a template, at least 1, and 0 when there is no connection layer, terrain check
        // or certified admission.
        int connectionDepth = generateConnectionLayer || terrainCheck || usesCertifiedTerrainAdmission()
            ? Math.max(1, template != null ? template.getConnectionLayerDepth() : 10)
                : 0;
        // Rounds the depth up to whole sections: depth 10 gives 25 >> 4 = 1, depth 17 gives 2.
        // With padding 1 the sections kept are Y+1, Y, Y-1 and Y-2.
        int lowerSectionPadding = (connectionDepth + 15) >> 4;
        for (PreparedPlacementSection section : preparedPlacementData.sections) {
            int sectionX = SectionPos.x(section.sectionKey);
            int sectionY = SectionPos.y(section.sectionKey);
            int sectionZ = SectionPos.z(section.sectionKey);
            // The set removes duplicates when several vertical sections share one chunk column.
            touchedChunks.add(ChunkPos.asLong(sectionX, sectionZ));

            snapshotSections.add(section.sectionKey);

            // The section directly above and directly below are always snapshotted, even when
            // connectionDepth is 0.
            snapshotSections.add(SectionPos.asLong(sectionX, sectionY + 1, sectionZ));

            snapshotSections.add(SectionPos.asLong(sectionX, sectionY - 1, sectionZ));
            for (int below = 2; below <= lowerSectionPadding + 1; below++) {
                snapshotSections.add(SectionPos.asLong(sectionX, sectionY - below, sectionZ));
            }
        }

        int transitionPadding = placementRules == null ? 0 : placementRules.getTerrainTransitionChunkPadding();
        // Block padding rounded up to a chunk radius: padding 8 gives 23 >> 4 = 1, so a 3x3 block
        // of chunks around each touched chunk; padding 0 keeps only the touched chunks.
        int transitionChunkRadius = (transitionPadding + 15) >> 4;
        LongOpenHashSet requiredChunks = new LongOpenHashSet();
        LongIterator touchedIterator = touchedChunks.iterator();
        while (touchedIterator.hasNext()) {
            long chunkKey = touchedIterator.nextLong();
            int chunkX = ChunkPos.getX(chunkKey);
            int chunkZ = ChunkPos.getZ(chunkKey);
            for (int dx = -transitionChunkRadius; dx <= transitionChunkRadius; dx++) {
                for (int dz = -transitionChunkRadius; dz <= transitionChunkRadius; dz++) {
                    requiredChunks.add(ChunkPos.asLong(chunkX + dx, chunkZ + dz));
                }
            }
        }

        List<ChunkPos> chunks = new ArrayList<>(requiredChunks.size());
        LongIterator chunkIterator = requiredChunks.iterator();
        while (chunkIterator.hasNext()) {
            long chunkKey = chunkIterator.nextLong();
            chunks.add(new ChunkPos(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
        }
        // Hash set iteration order is arbitrary; sorting by x then z gives a fixed order, which
        // the index-based request and release cursors rely on.
        chunks.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x)
                .thenComparingInt(chunk -> chunk.z));
        if (usesCertifiedTerrainAdmission()) {
            certifiedTerrainAdmission.validatePreparedBounds(minPos, maxPos);
            certifiedTerrainAdmission.validateRequiredChunks(chunks);
        }
        this.requiredChunksForBuilding = chunks;
        this.requiredSnapshotSections = snapshotSections.toLongArray();
        Arrays.sort(this.requiredSnapshotSections);
    }

    /**
     * Returns a new list of the template's chunks ordered by y, then x, then z, so lower template
     * layers come first; the list is empty when there is no template or no chunks.
     */
    private List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> getOrderedTemplateChunks() {
        if (template == null) {
            return Collections.emptyList();
        }

        Map<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> chunks = template.getChunks();
        if (chunks == null || chunks.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> entries =
                new ArrayList<>(chunks.size());
        entries.addAll(chunks.entrySet());
        entries.sort(Comparator.<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>>comparingInt(
                        entry -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().z));
        return entries;
    }

    /**
     * Called repeatedly and returns true only once every required chunk is loaded. In order it
     * runs certified validation once, starts the wait timer, and builds the chunk list from the
     * bounding box if none exists. It then requests tickets in capped batches and finally checks
     * loading without blocking.
     */
    private boolean ensureRequiredChunksLoaded(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null) {
            return false;
        }
        // A failed certified validation has already set failed and failureReason; this call only
        // logs it.
        if (!certifiedWorldBoundsValidated && !validateCertifiedRequest(level)) {
            logTaskFailed();
            return false;
        }
        if (requiredChunksWaitStartedAtNanos < 0L) {
            requiredChunksWaitStartedAtNanos = System.nanoTime();
        }

        // Falls back to the bounding-box chunk list when prepared data did not supply one.
        if ((requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) && minPos != null && maxPos != null) {
            calculateRequiredChunks();
        }

        if (requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            logRequiredChunksReady();
            return true;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedThisTick = 0;
        // At most 24 requests per call; a null budget removes the operation limit but keeps the
        // cap of 24.
        while (chunkTicketRequestIndex < requiredChunksForBuilding.size()
            && requestedThisTick < MAX_CHUNK_TICKET_CHANGES_PER_TICK
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketRequestIndex++);
            chunkManager.requestPersistentChunk(chunkPos.x, chunkPos.z);
            // Marks that tickets exist, so the task owns releases from here on.
            chunkTicketsHeld = true;
            requestedThisTick++;
        }

        // Loading is not checked until every ticket has been requested, so a half-requested list
        // is never reported ready.
        if (chunkTicketRequestIndex < requiredChunksForBuilding.size()) {
            return false;
        }

        // Load checks are not capped at 24, only by the budget; getChunkNow returns null for a
        // chunk that is not loaded yet.
        while (chunkLoadCheckIndex < requiredChunksForBuilding.size()
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkLoadCheckIndex++);
            if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
                // 未完成加载: 重置索引, 下次调用从头重新验证
                chunkLoadCheckIndex = 0;
                return false;
            }
        }
        // False when the budget ran out part-way through the scan; the cursor is kept so the next
        // call continues from there.
        boolean ready = chunkLoadCheckIndex >= requiredChunksForBuilding.size();
        if (ready) {
            logRequiredChunksReady();
        }
        return ready;
    }

    /**
     * Logs once, and only if the wait actually started; the elapsed time is measured from
     * requiredChunksWaitStartedAtNanos, and a null list reports 0 chunks.
     */
    private void logRequiredChunksReady() {
        if (requiredChunksReadyLogged || requiredChunksWaitStartedAtNanos < 0L) {
            return;
        }
        requiredChunksReadyLogged = true;
        int chunkCount = requiredChunksForBuilding == null ? 0 : requiredChunksForBuilding.size();
        logNaturalGenerationPhase(
                "required_chunks_ready",
                requiredChunksWaitStartedAtNanos,
                "required_chunks=" + chunkCount
        );
    }

    /**
     * Releases every ticket still held in one pass, with no budget or per-call cap. It starts from
     * chunkTicketReleaseIndex, so chunks already freed by releaseChunkTicketsStep are skipped.
     */
    void releaseChunkTickets(ServerLevel level) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return;
        }
        HywChunkManager chunkManager = HywChunkManager.get(level);
        // Only the first chunkTicketRequestIndex chunks ever had tickets requested, so only those
        // are released.
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        while (chunkTicketReleaseIndex < requestedCount) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(chunkPos.x, chunkPos.z);
        }
        resetChunkTicketProgress();
    }

    /**
     * Budgeted form of releaseChunkTickets, at most 24 releases per call; it returns true once
     * everything requested has been released and the counters are reset.
     */
    private boolean releaseChunkTicketsStep(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return true;
        }
        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        int releasedThisTick = 0;
        while (chunkTicketReleaseIndex < requestedCount
            && releasedThisTick < MAX_CHUNK_TICKET_CHANGES_PER_TICK
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(chunkPos.x, chunkPos.z);
            releasedThisTick++;
        }
        if (chunkTicketReleaseIndex < requestedCount) {
            return false;
        }
        resetChunkTicketProgress();
        return true;
    }

    /**
     * Must run only after releasing, because the release count comes from chunkTicketRequestIndex;
     * once it is zeroed, the next load call requests every ticket again.
     */
    private void resetChunkTicketProgress() {
        chunkTicketsHeld = false;
        chunkTicketRequestIndex = 0;
        chunkLoadCheckIndex = 0;
        chunkTicketReleaseIndex = 0;
    }

    /**
     * 按 Y 坐标排序待放置方块，下层优先，相同 Y 内按 X、Z 排序。
     * 先按 Y 分桶, 桶内再按 x, z 排序.
     */
    private void sortPendingPlacements() {
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            return;
        }
        pendingPlacements = sortPlacementsByY(pendingPlacements);
    }

    /** 将方块按 y 升序排序, 同 y 内按 x, z 排; 非空时返回新 list, 不修改入参. */
    private static List<BlockPlacement> sortPlacementsByY(List<BlockPlacement> placements) {
        // Bucket sort on Y: one list per Y between min and max, then each bucket is sorted by x
        // and z. Example: Y values 60, 62, 60 give three buckets, with the middle one empty.
        // Memory grows with the Y span, not with the number of blocks.
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPlacement p : placements) {
            int y = p.worldPos.getY();
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        @SuppressWarnings("unchecked")
        List<BlockPlacement>[] buckets = new List[maxY - minY + 1];
        for (BlockPlacement p : placements) {
            int idx = p.worldPos.getY() - minY;
            List<BlockPlacement> bucket = buckets[idx];
            if (bucket == null) {
                buckets[idx] = bucket = new ArrayList<>();
            }
            bucket.add(p);
        }
        List<BlockPlacement> merged = new ArrayList<>(placements.size());
        for (List<BlockPlacement> bucket : buckets) {
            if (bucket == null) {
                continue;
            }
            // List.sort is stable, so entries with equal x and z keep their input order.
            if (bucket.size() > 1) {
                bucket.sort(Comparator.<BlockPlacement>comparingInt(placement -> placement.worldPos.getX())
                        .thenComparingInt(placement -> placement.worldPos.getZ()));
            }
            merged.addAll(bucket);
        }
        return merged;
    }

    /**
     * Marks the task failed with a certified-specific prefix and logs it.
     */
    private void failCertifiedConstruction(String reason) {
        failed = true;
        failureReason = "Certified construction failed: " + reason;
        logTaskFailed();
    }

    private boolean usesCertifiedTerrainAdmission() {
        return certifiedTerrainAdmission != null;
    }

    /**
     * Local terrain checks run only when terrainCheck is on and no certified admission is present.
     */
    private boolean requiresLocalTerrainChecks() {
        return !usesCertifiedTerrainAdmission() && terrainCheck;
    }

    /**
     * With no level, only the request parameters are checked and world bounds are not marked as
     * validated. With a level, the full check runs and sets certifiedWorldBoundsValidated. Only
     * IllegalArgumentException becomes a recorded failure; other exceptions propagate.
     */
    private boolean validateCertifiedRequest(ServerLevel level) {
        if (!usesCertifiedTerrainAdmission()) {
            return true;
        }
        try {
            if (level == null) {
                certifiedTerrainAdmission.validateRequest(
                        template,
                        templateId,
                        position,
                        rotation,
                        currentPlayerYaw
                );
            } else {
                certifiedTerrainAdmission.validate(
                        level,
                        template,
                        templateId,
                        position,
                        rotation,
                        currentPlayerYaw
                );
                certifiedWorldBoundsValidated = true;
            }
            return true;
        } catch (IllegalArgumentException ex) {
            failed = true;
            failureReason = "Invalid terrain admission: " + ex.getMessage();
            return false;
        }
    }

    private void resetBurialValidationState() {
        // Tolerances of 1e-06 treat a band of about [0, 1] as unrestricted. Example: rates 0 and 1
        // with terrainCheck off mean no validation, so burialValidationReady is true at once.
        burialValidationRequired = !usesCertifiedTerrainAdmission()
                && (terrainCheck
                || minBurialRate > 1e-06
                || maxBurialRate < 0.999999);
        burialValidationReady = !burialValidationRequired;
        burialValidationFailed = false;
        burialCheckPositions = Collections.emptyList();
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
    }

    /**
     * Builds one anchor for each non-placeholder placement on the connection layer base, moved to
     * the anchor Y of position, for the water-surface check. When the template does not request
     * it, or there is nothing to check, the state is marked ready and initialized at once.
     */
    private void prepareWaterSurfaceValidationState() {
        if (!templateRequestsWaterSurfaceValidation) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }
        if (position == null || pendingPlacements == null || pendingPlacements.isEmpty()) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }

        int anchorY = position.getY();
        List<BlockPos> anchors = new ArrayList<>();
        for (BlockPlacement placement : pendingPlacements) {
            if (isValidationPlaceholder(placement.state, placement.isPlaceholderClear)
                    || placement.worldPos.getY() != connectionLayerBaseY) {
                continue;
            }
            anchors.add(new BlockPos(placement.worldPos.getX(), anchorY, placement.worldPos.getZ()));
        }
        waterSurfaceCheckPositions = anchors;
        waterSurfaceCheckIndex = 0;
        waterSurfaceValidationFailed = false;
        if (anchors.isEmpty()) {
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            return;
        }
        // Checks are outstanding, so the task is neither ready nor initialized until they are
        // processed.
        waterSurfaceValidationReady = false;
        waterSurfaceValidationInitialized = false;
    }

    /**
     * Collects every non-placeholder placement outside the connection layer as a burial check
     * position and resets the occupied counter. When validation is not required or there are no
     * placements, the state is ready immediately.
     */
    private void prepareBurialValidationState() {
        if (!burialValidationRequired) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }

        List<BlockPos> positions = new ArrayList<>(pendingPlacements.size());
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.isConnectionLayer || isValidationPlaceholder(placement.state, placement.isPlaceholderClear)) {
                continue;
            }
            positions.add(placement.worldPos);
        }
        burialCheckPositions = positions;
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
        burialValidationFailed = false;
        // Ready at once only when every placement was skipped and no position is left to check.
        burialValidationReady = positions.isEmpty();
    }

    /*
     * Holds the state of one structure placement and runs its ground checks in resumable, budgeted
     * steps. initializeConnectionLayerState reads pendingPlacements and connectionLayerBaseY and turns
     * them into one column per X/Z under the structure's lowest blocks. processConnectionLayer,
     * processWaterSurfaceValidation and processBurialValidation can each be called repeatedly: they
     * keep an index between calls and return true once they have finished or failed. Any failure sets
     * failed and failureReason. Support positions certified while columns are scanned are later
     * guarded by applyTerrainTransition, and the connection blocks and covered blocks are written to
     * PlacedBuildingRegistry only after registeredBuildingId is set.
     */

    /**
     * Resets all connection and support counters, then builds and sorts the columns. It must run
     * after pendingPlacements is filled, because it iterates that list directly.
     */
    private void initializeConnectionLayerState() {
        connectionPlacements = new ArrayList<>();
        connectionColumns = Collections.emptyList();
        connectionColumnIndex = 0;
        connectionLayerActualPositions = 0;
        connectionLayerMaxDepthReached = 0;
        supportCheckedColumns = 0;
        supportedColumns = 0;
        certifiedSupportPositions.clear();
        connectionLayerFailed = false;
        connectionLayerStartTime = -1L;
        connectionLayerReady = true;

        // When no check or fill needs the columns, the layer is marked ready and no columns are
        // built.
        if (!generateConnectionLayer && !terrainCheck && !usesCertifiedTerrainAdmission()) {
            connectionLayerReady = true;
            return;
        }

        // Two parallel maps keyed by packed X/Z: the lowest position and the block state found
        // there.
        Long2ObjectOpenHashMap<BlockPos> lowestPositionsByXZ = new Long2ObjectOpenHashMap<>();
        Long2ObjectOpenHashMap<BlockState> lowestBlocksByXZ = new Long2ObjectOpenHashMap<>();
        int entranceY = connectionLayerBaseY;

        for (BlockPlacement placement : pendingPlacements) {
            if (isValidationPlaceholder(placement.state, placement.isPlaceholderClear)) {
                continue;
            }
            // Blocks above the base Y do not touch the ground here, so they cannot start a column.
            if (placement.worldPos.getY() > entranceY) {
                continue;
            }

            // Packs X into the high 32 bits and Z into the low 32 bits; masking Z keeps a negative
            // Z from overwriting X. For example, x=1 and z=-1 give 0x1_FFFFFFFF.
            long key = ((long) placement.worldPos.getX() << 32) ^ (placement.worldPos.getZ() & 0xFFFFFFFFL);
            BlockPos existing = lowestPositionsByXZ.get(key);

            // A strict comparison keeps the first placement seen when two placements share the
            // lowest Y.
            if (existing == null || placement.worldPos.getY() < existing.getY()) {
                lowestPositionsByXZ.put(key, placement.worldPos);
                lowestBlocksByXZ.put(key, placement.state);
            }
        }

        if (lowestPositionsByXZ.isEmpty()) {
            // With no columns, the layer is ready only if no support ratio is required; otherwise
            // processConnectionLayer sees the empty list and fails.
            connectionLayerReady = !requiresSupportValidation();
            return;
        }

        connectionLayerMaxDepth = (template != null && template.getConnectionLayerDepth() > 0)
            ? template.getConnectionLayerDepth()
            : 10;

        List<ConnectionColumn> columns = new ArrayList<>(lowestPositionsByXZ.size());
        for (var entry : lowestPositionsByXZ.long2ObjectEntrySet()) {
            BlockState state = lowestBlocksByXZ.get(entry.getLongKey());
            columns.add(new ConnectionColumn(entry.getValue(), state, connectionLayerMaxDepth));
        }

        // Orders columns by Y, then X, then Z, so lower columns are scanned first and the fill
        // blocks are always queued in the same order.
        columns.sort(Comparator
            .comparingInt((ConnectionColumn column) -> column.basePos.getY())
            .thenComparingInt(column -> column.basePos.getX())
            .thenComparingInt(column -> column.basePos.getZ()));

        connectionColumns = columns;
        connectionLayerReady = connectionColumns.isEmpty();
        if (!connectionLayerReady) {
            connectionLayerStartTime = System.nanoTime();
        }
    }

    /**
     * Scans columns within a per-call budget and returns true once the layer is ready. It returns
     * false while work remains and also after a failure, so callers must check failed as well.
     */
    private boolean processConnectionLayer(ServerLevel level) {
        if (connectionLayerReady || connectionLayerFailed) {
            return connectionLayerReady;
        }
        // This is the case left by initializeConnectionLayerState when no columns exist and a
        // support ratio is required.
        if (connectionColumns.isEmpty()) {
            if (requiresSupportValidation()) {
                failMissingSupportColumns();
                return true;
            }
            connectionLayerReady = true;
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = CONNECTION_COLUMNS_PER_TICK;
        }

        int spent = 0;
        while (spent < budget && connectionColumnIndex < connectionColumns.size()) {
            ConnectionColumn column = connectionColumns.get(connectionColumnIndex);
            int used = processConnectionColumn(level, column, budget - spent);
            spent += used;

            // A column finished in its initial check uses 0 budget but still advances the index,
            // so many such columns can be handled in one call.
            if (column.done) {
                connectionColumnIndex++;
            } else if (used == 0) {
                break; // No work was possible; wait for the next tick.
            }
        }

        // Finalizing runs once every column is done; storing only writes if the layer succeeded,
        // has blocks and the building is registered.
        if (connectionColumnIndex >= connectionColumns.size()) {
            finalizeConnectionLayer();
            storeConnectionLayer(level);
        }

        return connectionLayerReady;
    }

    /**
     * Returns how many fill blocks were queued, which is the budget used. The initial check runs
     * only once per column, so a column cut off by the budget resumes at processedDepth on the
     * next call without being counted twice.
     */
    private int processConnectionColumn(ServerLevel level, ConnectionColumn column, int budget) {
        int used = 0;

        if (column.done) {
            return 0;
        }

        if (!column.initialChecked) {
            column.initialChecked = true;
            BlockPos firstBelow = column.basePos.below();
            // A structure base at the world bottom has nothing below it; the column counts as
            // checked but not supported.
            if (firstBelow.getY() < level.getMinBuildHeight()) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                return 0;
            }
            BlockState firstBelowState = level.getBlockState(firstBelow);
            // Without fill generation, only the block directly under the column decides support.
            if (!generateConnectionLayer) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (isSolidSupport(firstBelowState)) {
                    supportedColumns++;
                    certifiedSupportPositions.add(firstBelow.asLong());
                }
                return 0;
            }
            // Solid ground right under the base means nothing needs filling; the block is
            // certified only if it passes isSolidSupport.
            if (!canReplaceForConnectionLayer(firstBelowState)) {
                column.done = true;
                column.supportCounted = true;
                supportCheckedColumns++;
                if (isSolidSupport(firstBelowState)) {
                    supportedColumns++;
                    certifiedSupportPositions.add(firstBelow.asLong());
                }
                return 0;
            }
            // From here the column counts toward the unevenness ratio, whatever depth it ends up
            // reaching.
            column.needsConnection = true;
            column.counted = true;
            connectionLayerActualPositions++;
        }

        // Each step moves one block deeper. Example: base at y=64 with maxDepth 10 fills y=63 down
        // to y=54 if all are replaceable.
        while (column.needsConnection && column.processedDepth < column.maxDepth && used < budget) {
            int nextDepth = column.processedDepth + 1;
            BlockPos targetPos = column.basePos.below(nextDepth);

            if (targetPos.getY() < level.getMinBuildHeight()) {
                column.done = true;
                column.reachedMaxDepth = true;
                break;
            }

            BlockState currentState = level.getBlockState(targetPos);
            // The first non-replaceable block ends the fill; it becomes the support block checked
            // below.
            if (!canReplaceForConnectionLayer(currentState)) {
                column.done = true;
                break;
            }

            // Fill states are chosen at random by the placement rules from the column's base
            // block, but only when a fill layer is generated.
            if (generateConnectionLayer) {
                BlockState selectedState = placementRules.selectConnectionLayerState(level.getRandom()::nextInt,
                    column.blockState);
                connectionPlacements.add(new BlockPlacement(targetPos, selectedState, null, true));
            }
            column.processedDepth = nextDepth;
            used++;
        }

        // At full depth, the block one further down decides whether the ground was still open; in
        // the y=64 example that is y=53.
        if (column.processedDepth >= column.maxDepth) {
            BlockPos belowMax = column.basePos.below(column.maxDepth + 1);
            if (belowMax.getY() >= level.getMinBuildHeight()) {
                BlockState belowState = level.getBlockState(belowMax);
                if (canReplaceForConnectionLayer(belowState)) {
                    column.reachedMaxDepth = true;
                }
            } else {
                column.reachedMaxDepth = true;
            }
            column.done = true;
        }

        // Only columns that needed filling can add to the max-depth count.
        if (column.done && column.needsConnection && column.reachedMaxDepth) {
            connectionLayerMaxDepthReached++;
        }
        if (column.done && !column.needsConnection) {
            column.reachedMaxDepth = false;
        }

        // Example: a fill stopped by stone at y=61 has processedDepth 2, so the support position
        // is below(3), which is y=61, the stone itself.
        if (column.done && !column.supportCounted) {
            column.supportCounted = true;
            supportCheckedColumns++;
            BlockPos supportPos = column.basePos.below(column.processedDepth + 1);
            if (supportPos.getY() >= level.getMinBuildHeight()) {
                if (isSolidSupport(level.getBlockState(supportPos))) {
                    supportedColumns++;
                    certifiedSupportPositions.add(supportPos.asLong());
                }
            }
        }

        return used;
    }

    /**
     * Runs the ratio checks once all columns are done, and only then merges the fill blocks into
     * pendingPlacements. The checks are skipped if the layer is already ready or has failed.
     */
    private void finalizeConnectionLayer() {
        if (connectionLayerReady || connectionLayerFailed) {
            return;
        }
        // The ratio must not exceed 10%: 1 of 10 columns at max depth passes, while 2 of 15, about
        // 0.133, fails.
        if (requiresLocalTerrainChecks() && connectionLayerActualPositions > 0) {
            float ratio = (float) connectionLayerMaxDepthReached / connectionLayerActualPositions;
            if (ratio > 0.10f) {
                failed = true;
                failureReason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        // With no checked columns the rate is 0.0, which fails any positive minimum.
        if (requiresSupportValidation()) {
            double supportRate = supportCheckedColumns <= 0
                ? 0.0
                : (double) supportedColumns / (double) supportCheckedColumns;
            // The 1e-6 tolerance lets an exact match pass despite floating point error, for
            // example 7 of 10 against a minimum of 0.7.
            if (supportRate + 1e-6 < placementRules.getMinSupportRate()) {
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Support ratio %.2f is below required %.2f", supportRate,
                    placementRules.getMinSupportRate());
                logTaskFailed();
                connectionLayerFailed = true;
                return;
            }
        }

        // The merged list is sorted again because the fill blocks were appended after the
        // structure's own placements.
        if (generateConnectionLayer && !connectionPlacements.isEmpty()) {
            pendingPlacements.addAll(connectionPlacements);
            sortPendingPlacements();
        }

        connectionLayerReady = true;
        connectionLayerStartTime = -1L;
    }

    private boolean requiresSupportValidation() {
        return requiresLocalTerrainChecks()
            && placementRules != null
            && placementRules.getMinSupportRate() > 0.0D;
    }

    /**
     * Sets connectionLayerFailed as well as failed, so processConnectionLayer returns early on
     * every later call.
     */
    private void failMissingSupportColumns() {
        failed = true;
        failureReason = "Support ratio could not be evaluated because no support columns were found";
        connectionLayerFailed = true;
        logTaskFailed();
    }

    /**
     * Writes the fill blocks to the registry once; the stored flag is set only after a write, so
     * an early return leaves the write possible later.
     */
    private void storeConnectionLayer(ServerLevel level) {
        if (connectionLayerStored) {
            return;
        }
        if (!generateConnectionLayer || registeredBuildingId == null || connectionPlacements.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.ConnectionBlock> blocks = new ArrayList<>(connectionPlacements.size());
        for (BlockPlacement placement : connectionPlacements) {
            // Air or null states are not recorded, since they leave nothing behind to track.
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            blocks.add(new PlacedBuilding.ConnectionBlock(placement.worldPos,
                NbtUtils.writeBlockState(placement.state)));
        }
        registry.updateConnectionLayer(registeredBuildingId, blocks);
        connectionLayerStored = true;
    }

    /**
     * Hands the saved original states to the registry once, under the same registration rules as
     * storeConnectionLayer.
     */
    private void storeCoveredBlocks(ServerLevel level) {
        if (coveredBlocksStored) {
            return;
        }
        if (registeredBuildingId == null || coveredBlocks.isEmpty()) {
            return;
        }

        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding.CoveredBlock> blocks = new ArrayList<>(coveredBlocks.size());
        for (var entry : coveredBlocks.long2ObjectEntrySet()) {
            blocks.add(PlacedBuilding.CoveredBlock.take(entry.getLongKey(), entry.getValue()));
        }
        registry.takeCoveredBlocks(registeredBuildingId, blocks);
        coveredBlocksStored = true;
    }

    /**
     * Runs once. Water checks are enabled only when check positions exist and the anchor position
     * itself holds water; otherwise they are treated as passed.
     */
    private void initializeWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationInitialized) {
            return;
        }
        waterSurfaceValidationInitialized = true;

        if (waterSurfaceCheckPositions.isEmpty()) {
            waterSurfaceValidationReady = true;
            return;
        }

        if (position == null) {
            waterSurfaceValidationReady = true;
            return;
        }

        // Any fluid in the water tag counts, so flowing water qualifies as well as source blocks.
        FluidState fluidState = level.getFluidState(position);
        if (fluidState.is(FluidTags.WATER)) {
            waterSurfaceValidationReady = false;
        } else {
            waterSurfaceValidationReady = true;
        }
    }

    /**
     * Requires every check position to hold water and stops at the first one that does not. It
     * returns true when done or failed.
     */
    private boolean processWaterSurfaceValidation(ServerLevel level) {
        if (waterSurfaceValidationReady || waterSurfaceValidationFailed) {
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = WATER_SURFACE_CHECKS_PER_TICK;
        }

        int processed = 0;
        while (processed < budget && waterSurfaceCheckIndex < waterSurfaceCheckPositions.size()) {
            // The index advances before the check, so a failed position is not checked again.
            BlockPos checkPos = waterSurfaceCheckPositions.get(waterSurfaceCheckIndex++);
            FluidState waterState = level.getFluidState(checkPos);
            if (!waterState.is(FluidTags.WATER)) {
                waterSurfaceValidationFailed = true;
                waterSurfaceValidationReady = true;
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Water surface validation failed at (%d,%d,%d)",
                    checkPos.getX(), checkPos.getY(), checkPos.getZ());
                logTaskFailed();
                break;
            }
            processed++;
        }

        // Success is marked only after the whole list has been checked without a failure.
        if (!waterSurfaceValidationFailed && waterSurfaceCheckIndex >= waterSurfaceCheckPositions.size()) {
            waterSurfaceValidationReady = true;
        }
        return waterSurfaceValidationReady || waterSurfaceValidationFailed;
    }

    /**
     * Counts occupied positions and checks that each can be replaced, then compares the occupied
     * fraction with the allowed range once every position is checked.
     */
    private boolean processBurialValidation(ServerLevel level) {
        if (burialValidationReady || burialValidationFailed) {
            return true;
        }
        if (!burialValidationRequired) {
            return true;
        }

        final int budget;
        if (fastTrack) {
            long fastTrackBudget = 100_000L;
            budget = (int) Math.min(Integer.MAX_VALUE, fastTrackBudget);
        } else {
            budget = BURIAL_CHECKS_PER_TICK;
        }

        // The processed counter is local, so each call checks up to budget positions starting from
        // burialCheckIndex.
        for (int processed = 0; processed < budget && burialCheckIndex < burialCheckPositions.size(); processed++) {
            BlockPos checkPos = burialCheckPositions.get(burialCheckIndex++);
            BlockState currentState = level.getBlockState(checkPos);
            // Placeholder clear positions are skipped for both the count and the replaceability
            // check.
            boolean placeholderClear = placeholderClearPositions != null
                && placeholderClearPositions.contains(checkPos.asLong());

            if (!placeholderClear && !currentState.isAir()) {
                burialOccupiedPositions++;
            }

            // The first position that cannot be replaced fails the task at once; the ratio is not
            // computed.
            if (requiresLocalTerrainChecks()
                && !placeholderClear
                && !placementRules.canReplace(currentState)) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = "Replacement validation failed at " + checkPos.toShortString();
                logTaskFailed();
                return true;
            }
        }

        // Example: 30 occupied out of 120 gives 0.25, which passes the range [0.20, 0.50]. An
        // empty list gives 0.0.
        if (burialCheckIndex >= burialCheckPositions.size()) {
            double total = burialCheckPositions.isEmpty() ? 0.0D : burialCheckPositions.size();
            double ratio = total <= 0.0D ? 0.0D : ((double) burialOccupiedPositions / total);
            ratio = Mth.clamp(ratio, 0.0D, 1.0D);

            // Each bound has a 1e-6 tolerance, so ratios equal to a bound pass.
            if (ratio + 1e-6 < minBurialRate || ratio - 1e-6 > maxBurialRate) {
                burialValidationFailed = true;
                burialValidationReady = true;
                failed = true;
                failureReason = String.format(Locale.ROOT,
                    "Burial ratio %.2f outside allowed range [%.2f, %.2f]",
                    ratio, minBurialRate, maxBurialRate);
                logTaskFailed();
                // The message shows whole percentages, rounded from the ratio and both bounds.
                notifyFailureMessage(level, Component.translatable(
                    "message.hundred_years_war.building_burial_invalid",
                    (int) Math.round(ratio * 100.0D),
                    (int) Math.round(minBurialRate * 100.0D),
                    (int) Math.round(maxBurialRate * 100.0D)));
                return true;
            }

            burialValidationReady = true;
        }

        return burialValidationReady || burialValidationFailed;
    }

    /**
     * Smooths terrain around the footprint through a view that writes to the level. Certified
     * support blocks cannot be replaced by non-solid states, and every real change is recorded.
     */
    private void applyTerrainTransition(ServerLevel level) {
        if (terrainTransitionApplied) {
            return;
        }
        // The flag is set before the precondition checks, so an early return still means this
        // never runs again.
        terrainTransitionApplied = true;
        if (level == null
            || template == null
            || position == null
            || placementRules == null
            || placementRules.getTerrainTransitionRadius() <= 0
            || terrainTransitionFootprintColumns == null
            || terrainTransitionFootprintColumns.isEmpty()) {
            return;
        }
        try {
            TerrainFootprintSmoother.apply(template, position, rotation, currentPlayerYaw, placementRules,
                terrainTransitionFootprintColumns,
                new TerrainFootprintSmoother.MutableTerrainView() {
                @Override
                public int getMinBuildHeight() {
                    return level.getMinBuildHeight();
                }

                @Override
                public int getMaxBuildHeight() {
                    return level.getMaxBuildHeight();
                }

                @Override
                public BlockState getBlockState(BlockPos pos) {
                    return level.getBlockState(pos);
                }

                @Override
                public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
                    // Certified support blocks may only be replaced by other solid supports.
                    if (certifiedSupportPositions.contains(pos.asLong()) && !isSolidSupport(state)) {
                        return false;
                    }
                    // The state is read before the write so the prior block can be recorded;
                    // nothing is recorded when setBlock reports no change.
                    BlockState original = level.getBlockState(pos);
                    boolean changed = level.setBlock(pos, state, flags);
                    if (changed) {
                        recordPreparedTerrainChange(level, pos, original);
                    }
                    return changed;
                }
            }, null,
            (coveredPos, coveredState) -> {
                long packedPos = coveredPos.asLong();
                if (!coveredBlocks.containsKey(packedPos)) {
                    coveredBlocks.put(packedPos, NbtUtils.writeBlockState(coveredState));
                }
            });
        } catch (Exception e) {
            failed = true;
            failureReason = "Terrain transition preparation failed: " + e.getMessage();
            logTaskFailed();
        }
    }

    /*
     * Builds a structure over many server ticks by driving one placement task through fixed stages.
     * The stages run in order: wait for preparation, load chunks, optional water-surface validation,
     * connection layer, burial validation, terrain transition and pre-cleaning, then paced block
     * placement followed by template entities. Each call to tick resumes the first stage that has not
     * finished, and returns false until the task has either completed or failed and
     * releaseChunkTicketsStep has reported true. How many placements run per tick depends on two
     * things: how the elapsed ticks compare with totalBuildTime, and the work budget shared for that
     * tick.
     */

    /**
     * Clears the placement position and the run of pre-clean candidates directly above it, so
     * template blocks are not left buried or topped by leftover blocks. Runs once; preCleaned is
     * set even when there is nothing to place.
     */
    private void preCleanPlacementColumns(final ServerLevel level) {
        if (this.preCleaned || (this.pendingPlacements == null || this.pendingPlacements.isEmpty())) {
            this.preCleaned = true;
            return;
        }
        LongOpenHashSet visited = new LongOpenHashSet(this.pendingPlacements.size());
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final int maxY = level.getMaxBuildHeight();
        for (BlockPlacement placement : this.pendingPlacements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            // The key packs all three coordinates, so only exact duplicate positions are skipped;
            // two placements at different Y in the same x/z are each handled, and their upward
            // walks can overlap.
            long columnKey = placement.worldPos.asLong();
            if (!visited.add(columnKey)) {
                continue;
            }
            BlockPos base = placement.worldPos;
            BlockState baseState = level.getBlockState(base);
            if (!this.certifiedSupportPositions.contains(base.asLong())
                    && BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                BlockCleanupUtil.clearTargetPosition(level, base, baseState);
                recordPreparedTerrainChange(level, base, baseState);
            }
            cursor.set(base.getX(), base.getY() + 1, base.getZ());
            // The walk stops below the max build height, or at the first air, certified or
            // non-candidate block, whichever comes first.
            while (cursor.getY() < maxY) {
                BlockState state = level.getBlockState(cursor);
                if (state.isAir()
                        || this.certifiedSupportPositions.contains(cursor.asLong())
                        || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                BlockCleanupUtil.clearTargetPosition(level, cursor, state);
                recordPreparedTerrainChange(level, cursor, state);
                cursor.move(Direction.UP);
            }
        }
        this.preCleaned = true;
    }

    /**
     * Uses a fresh budget from BuildingWorkBudget.startTick() for this single call.
     */
    public boolean tick(ServerLevel level, long currentTick) {
        return this.tick(level, currentTick, BuildingWorkBudget.startTick());
    }

    /**
     * Returns true only once the task is finished and chunk tickets are released; otherwise the
     * caller must tick again.
     */
    boolean tick(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        if (this.failed) {
            // The release may take several ticks, so this branch repeats until it reports true,
            // and only then logs.
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskFailed();
            return true;
        }
        if (this.completed) {
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logNaturalWorldTaskTimings();
            this.logTaskCompleted();
            return true;
        }
        if (this.asyncWorldBuild) {
            return this.tickAsync(level, currentTick, workBudget);
        }
        
        if (this.preparing) {
            this.notifyStageProgress(level, "preparing", 0, 1);
            return false; 
        }

        if (!this.ensureRequiredChunksLoaded(level, workBudget)) {
            this.notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }
        
        // Runs once after preparation finishes; clearing prepareCompleted stops the connection
        // state from being re-initialized on later ticks.
        if (this.prepareCompleted && !this.connectionLayerReady
                && (this.generateConnectionLayer || this.terrainCheck || this.usesCertifiedTerrainAdmission())) {
            this.initializeConnectionLayerState();
            this.prepareCompleted = false; 
        }

        int totalOps = this.getTotalOperationCount();
        // With nothing to place or spawn, the task completes in this one tick, and elapsedTime is
        // 0 if the task had not started.
        if (totalOps <= 0) {
            this.postProcessPlacedBlocks(level, this.collectPlacedPositionsFromPendingPlacements());
            this.completed = true;
            if (this.startTime == -1) {
                this.startTime = currentTick;
            }
            this.elapsedTime = currentTick - this.startTime;
            this.logTaskStarted();
            this.storeCoveredBlocks(level);
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskCompleted();
            return true;
        }

        if (this.templateRequestsWaterSurfaceValidation) {
            // Called on every tick before readiness is checked. processWaterSurfaceValidation
            // returning false means more work remains for the next tick.
            this.initializeWaterSurfaceValidation(level);
            if (!this.waterSurfaceValidationReady) {
                if (!this.processWaterSurfaceValidation(level)) {
                    return false;
                }
                // A failed validation ends the task with a true result once tickets are released,
                // without placing any blocks.
                if (this.waterSurfaceValidationFailed) {
                    if (!this.releaseChunkTicketsStep(level, workBudget)) {
                        return false;
                    }
                    return true;
                }
            }
        }

        if ((this.generateConnectionLayer || this.terrainCheck || this.usesCertifiedTerrainAdmission())
                && !this.connectionLayerReady) {
            this.notifyStageProgress(level, "connection_layer", this.connectionColumnIndex, this.connectionColumns.size());
            if (!this.processConnectionLayer(level)) {
                return false;
            }
            if (this.connectionLayerFailed) {
                if (!this.releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        if (this.burialValidationRequired && !this.burialValidationReady) {
            this.notifyStageProgress(level, "replacement_check", this.burialCheckIndex, this.burialCheckPositions.size());
            if (!this.processBurialValidation(level)) {
                return false;
            }
            if (this.burialValidationFailed) {
                if (!this.releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                return true;
            }
        }

        // The transition is applied before pre-cleaning and placement, so cleaning and replacement
        // checks see the smoothed terrain.
        if (!this.terrainTransitionApplied) {
            if (this.placementRules != null && this.placementRules.getTerrainTransitionRadius() > 0
                    && this.terrainTransitionFootprintColumns != null
                    && !this.terrainTransitionFootprintColumns.isEmpty()) {
                this.notifyStageProgress(level, "terrain_smoothing", 0, 1);
            }
            this.applyTerrainTransition(level);
            if (this.failed) {
                return this.releaseChunkTicketsStep(level, workBudget);
            }
        }

        if (!this.preCleaned) {
            this.preCleanPlacementColumns(level);
        }
        
        if (this.startTime == -1) {
            this.startTime = currentTick;
            this.logTaskStarted();
        }
        this.elapsedTime = currentTick - this.startTime;
        
        int completed = this.getCompletedOperationCount();
        // For example, with 1000 operations, 200 done, totalBuildTime 100 and elapsedTime 30, the
        // target is floor(1000 * 0.3) = 300, so 100 run this tick.
        int toProcess = this.calculateOperationsToProcess(completed, totalOps);
        int processed = 0;

        int totalBlocks = this.getTotalBlockOperationCount();
        while (processed < toProcess && this.currentIndex < totalBlocks) {
            // When the budget refuses, currentIndex is not advanced, so the same placement is
            // retried on a later tick.
            if (workBudget != null && !workBudget.tryAcquireOperation()) {
                break;
            }
            BlockPlacement placement = this.pendingPlacements.get(this.currentIndex);
            boolean shouldAttempt = true;
            
            try {
                // Connection-layer blocks are skipped when the current block cannot be replaced.
                // Other non-placeholder blocks are skipped when local terrain checks reject the
                // position. A skipped placement counts as neither placed nor failed, but it still
                // uses up quota and advances the index.
                if (placement.isConnectionLayer) {
                    BlockState currentState = level.getBlockState(placement.worldPos);
                    if (!canReplaceForConnectionLayer(currentState)) {
                        shouldAttempt = false;
                    }
                } else if (!isValidationPlaceholder(placement.state, placement.isPlaceholderClear)
                        && this.requiresLocalTerrainChecks()
                        && !this.canReplacePreparedTerrain(level, placement.worldPos)) {
                    shouldAttempt = false;
                }
                
                if (shouldAttempt) {
                    boolean success = this.placeBlock(level, placement);
                    if (success) {
                        this.placedBlocks++;
                    } else {
                        this.failedBlocks++;
                        // Under certified admission any failed placement aborts at once;
                        // currentIndex is left unchanged.
                        if (this.usesCertifiedTerrainAdmission()) {
                            this.failCertifiedConstruction("Cannot place block at " + placement.worldPos);
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is logged, and outside certified admission the loop moves on to
                // the next placement.
                logWarn("Failed to place block at {}: {}", placement.worldPos, e.getMessage());
                if (shouldAttempt) {
                    this.failedBlocks++;
                }
                if (this.usesCertifiedTerrainAdmission()) {
                    this.failCertifiedConstruction("Cannot place block at " + placement.worldPos + ": " + e.getMessage());
                    return false;
                }
            }
            
            ++processed;
            ++this.currentIndex;
        }

        // Runs on every tick in which all block placements have been passed, including later ticks
        // spent only on entities.
        if (this.currentIndex >= totalBlocks) {
            this.postProcessPlacedBlocks(level, this.collectPlacedPositionsFromPendingPlacements());
        }

        // Entities get only the part of this tick's quota that block placement did not use.
        int remainingOps = toProcess - processed;
        processed += this.placeTemplateEntities(level, remainingOps, workBudget);
        
        if (this.isAllOperationsCompleted()) {
            this.completed = true;
            this.storeCoveredBlocks(level);
            if (!this.releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            this.logTaskCompleted();
        }
        return this.completed;
    }

    private int getTotalBlockOperationCount() {
        // A retained count takes priority even when pendingPlacements holds a different number of
        // entries.
        return this.retainedPlacementCount >= 0
                ? this.retainedPlacementCount
                : (this.pendingPlacements != null ? this.pendingPlacements.size() : 0);
    }

    private int getTotalEntityOperationCount() {
        return this.pendingEntities != null ? this.pendingEntities.size() : 0;
    }

    private int getTotalOperationCount() {
        return this.getTotalBlockOperationCount() + this.getTotalEntityOperationCount();
    }

    private int getCompletedOperationCount() {
        int completedBlocks;
        // In async mode blocks count as all done or none, switching only when asyncBuildApplied
        // becomes true.
        if (this.asyncWorldBuild) {
            completedBlocks = this.asyncBuildApplied ? this.getTotalBlockOperationCount() : 0;
        } else {
            int totalBlocks = this.getTotalBlockOperationCount();
            completedBlocks = Math.min(this.currentIndex, totalBlocks);
        }
        int totalEntities = this.getTotalEntityOperationCount();
        int completedEntities = Math.min(this.currentEntityIndex, totalEntities);
        return completedBlocks + completedEntities;
    }

    private boolean isAllOperationsCompleted() {
        boolean blocksCompleted;
        if (this.asyncWorldBuild) {
            // An async build with no blocks counts as block-complete even though asyncBuildApplied
            // was never set.
            blocksCompleted = this.asyncBuildApplied || this.getTotalBlockOperationCount() == 0;
        } else {
            blocksCompleted = this.currentIndex >= this.getTotalBlockOperationCount();
        }
        return blocksCompleted
                && this.currentEntityIndex >= this.getTotalEntityOperationCount();
    }

    /**
     * Returns how many operations this tick should run to keep progress in line with the elapsed
     * time. The result is never more than total minus completed, and is 0 when everything is done.
     */
    private int calculateOperationsToProcess(int completed, int total) {
        if (total <= 0 || completed >= total) {
            return 0;
        }
        int toProcess;
        if (this.totalBuildTime == 0L) {
            // A totalBuildTime of 0 means no pacing, so everything remaining runs in one tick.
            toProcess = total - completed;
        } else {
            double progress = Math.min(1.0, (double)this.elapsedTime / (double)this.totalBuildTime);
            int shouldCompleted = (int)Math.floor((double)total * progress);
            toProcess = Math.max(0, shouldCompleted - completed);
            // Once the time is up, all remaining operations are released, covering any shortfall
            // from flooring.
            if (this.elapsedTime >= this.totalBuildTime) {
                toProcess = total - completed;
            }
        }
        int remaining = total - completed;
        if (this.fastTrack && remaining > 0) {
            // For example, a paced quota of 100 with 800 remaining becomes min(800, max(100,
            // 10000)) = 800.
            toProcess = Math.min(remaining, Math.max(toProcess, FAST_TRACK_BLOCKS_PER_TICK));
        }
        if (this.instantCompletion && remaining > 0) {
            toProcess = remaining;
        }
        return Math.min(toProcess, remaining);
    }

    /*
     * Drives one building job across server ticks. Each tickAsync call moves through a phase chain: it
     * loads chunks, snapshots the world, hands placement computation to a background executor, then
     * writes the resulting block changes section by section under a per-tick work budget. Writes go
     * through applySectionBatchedChanges into applyDirectSectionChange, which writes into chunk
     * sections directly and so itself maintains heightmaps, light bookkeeping, points of interest and
     * block entities. Progress indices and pending-update collections are fields shared between ticks,
     * so tickAsync must be called repeatedly until it returns true.
     */
    /*
     * 建造任务协调器
     */

    /**
     * Returns true only once the task has ended, successfully or not, and its chunk tickets are
     * released; false means call again next tick. Every early return leaves the fields as they
     * are, so the next call resumes at the same step.
     */
    private boolean tickAsync(ServerLevel level, long currentTick, BuildingWorkBudget workBudget) {
        if (failed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logTaskFailed();
            return true;
        }

        if (completed) {
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (preparing) {
            notifyStageProgress(level, "preparing", 0, 1);
            return false;
        }

        // This runs on every tick that gets this far, so the required chunks are rechecked before
        // each apply step.
        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.REQUIRED_CHUNKS);
        if (!ensureRequiredChunksLoaded(level, workBudget)) {
            notifyStageProgress(level, "loading_chunks", 0, 1);
            return false;
        }

        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SNAPSHOT);
        int totalOperations = getTotalOperationCount();
        // With nothing to place, snapshot and async work are skipped: whatever pendingPlacements
        // holds is post-processed and the task completes, with an elapsed time of zero on a first
        // call.
        if (totalOperations <= 0) {
            postProcessPlacedBlocks(level, collectPlacedPositionsFromPendingPlacements());
            completed = true;
            if (startTime == -1) {
                startTime = currentTick;
            }
            elapsedTime = currentTick - startTime;
            logTaskStarted();
            storeCoveredBlocks(level);
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            return true;
        }

        if (!asyncBuildStarted) {
            // A null snapshot means the capture did not finish within this tick's budget, so it is
            // retried next tick.
            AsyncWorldSnapshot snapshot = captureSnapshotStep(level, workBudget);
            if (snapshot == null) {
                notifyStageProgress(level, "generation_snapshot", 0, 1);
                return false;
            }
            AsyncBuildInput input = buildAsyncInput(snapshot);
            // Only the count survives, because pendingPlacements and preparedPlacementData are
            // dropped once the input is built.
            retainedPlacementCount = input.basePlacements.totalPlacements;
            pendingPlacements = Collections.emptyList();
            preparedPlacementData = null;
            asyncBuildFuture = CompletableFuture.supplyAsync(() -> buildAsyncResult(input), ASYNC_BUILD_EXECUTOR);
            asyncBuildStarted = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ASYNC_PREPARATION);
        }

        // The future is harvested once; the position arrays below are copied only from a
        // successful result.
        if (asyncBuildResult == null && asyncBuildFuture != null && asyncBuildFuture.isDone()) {
            try {
                asyncBuildResult = asyncBuildFuture.join();
            } catch (Exception e) {
                failed = true;
                failureReason = "Async build failed: " + e.getMessage();
                logTaskFailed();
                if (!releaseChunkTicketsStep(level, workBudget)) {
                    return false;
                }
                asyncBuildFuture = null;
                return true;
            }
            asyncBuildFuture = null;
            reportPlacementDebug(level, asyncBuildResult);
            if (asyncBuildResult != null && asyncBuildResult.success) {
                asyncPostProcessPositions = asyncBuildResult.postProcessPositions;
                asyncTileDataPositions = asyncBuildResult.tileDataPositions;
                asyncNonAirPlacementPositions = asyncBuildResult.nonAirPlacementPositions;
            }
        }

        if (asyncBuildResult == null) {
            notifyStageProgress(level, "generation_check", 0, 1);
            return false;
        }

        if (!asyncBuildResult.success) {
            failed = true;
            failureReason = asyncBuildResult.failureReason;
            logTaskFailed();
            if (asyncBuildResult.burialFailure != null) {
                BurialFailureInfo burial = asyncBuildResult.burialFailure;
                // For example, a ratio of 0.437 becomes 43.7, which rounds to 44 and is shown as
                // 44 percent next to the rounded bounds.
                double ratioPercent = Math.round(burial.ratio * 100.0);
                notifyFailureMessage(level, Component.translatable("message.hundred_years_war.building_burial_invalid",
                        (int) ratioPercent,
                        (int) Math.round(burial.min * 100.0),
                        (int) Math.round(burial.max * 100.0)));
            }
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            return true;
        }

        // Building waits here without failing until the journal is prepared and the manager
        // permits this member. An exception marks the task failed, and the next tick then takes
        // the failed branch.
        if (structureGroupId != null) {
            try {
                if (!prepareStructureGroupJournal(level, workBudget)
                        || !StructureGroupManager.get(level)
                        .mayBuild(structureGroupId, structureGroupMember)) {
                    return false;
                }
            } catch (Exception e) {
                failed = true;
                failureReason = "Group journal: " + e.getMessage();
                return false;
            }
        }

        advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.SECTION_APPLY_AND_CHUNK_SYNC);
        // The start is taken at the first tick that can write, so waiting for the async build is
        // not counted in elapsedTime.
        if (startTime == -1) {
            startTime = currentTick;
            elapsedTime = 0;
            logTaskStarted();
        } else {
            elapsedTime = currentTick - startTime;
        }

        if (!asyncBuildApplied) {
            // Updates queued by earlier ticks are flushed before new changes are applied. The
            // third argument is true once every change is applied, or whenever progressive light
            // packets are published.
            boolean rawPlacementComplete = getAppliedAsyncWorldChangeCount() >= getTotalAsyncWorldChangeCount();
            flushPendingSectionUpdates(level, workBudget, rawPlacementComplete || publishesProgressiveLightPackets(),
                    publishesProgressiveLightPackets());
            int targetChanges = calculateTargetAsyncWorldChanges();
            // A null budget lets applySectionBatchedChanges write up to the target without
            // acquiring operations.
            BuildingWorkBudget placementBudget = useBuildTime ? null : workBudget;
            long unbudgetedStartedAt = useBuildTime ? System.nanoTime() : 0L;
            applyAsyncWorldChanges(level, asyncBuildResult, targetChanges, placementBudget);
            if (useBuildTime && workBudget != null) {
                workBudget.excludeElapsed(System.nanoTime() - unbudgetedStartedAt);
            }
            // Unfinished writes or a failure end this tick; a failure is then handled by the
            // failed branch on the next tick.
            if (failed || getAppliedAsyncWorldChangeCount() < getTotalAsyncWorldChangeCount()) {
                return false;
            }

            // Post-processing waits until every pending chunk, section, light and packet queue has
            // drained through later flushes.
            if (!pendingFullChunkUpdates.isEmpty() || !pendingSectionUpdates.isEmpty() ||
                    !pendingChunkLightUpdates.isEmpty() || !pendingLightSectionStatuses.isEmpty() ||
                    !pendingLightTaskBarriers.isEmpty() || !relitChunks.isEmpty() ||
                    !pendingLightPacketChunks.isEmpty()) {
                return false;
            }

            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.POST_PROCESS_AND_LIGHT);
            if (!finishAsyncBuildApplication(level, asyncBuildResult, workBudget)) {
                return false;
            }
            // asyncBuildApplied is set only after this flush succeeds, so a partial flush makes
            // the next tick re-enter this block.
            if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
                return false;
            }
            asyncBuildApplied = true;
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.ENTITIES_AND_HISTORY);
        }

        if (!flushPendingSectionUpdates(level, workBudget, true, publishesProgressiveLightPackets())) {
            return false;
        }
        placeTemplateEntities(level, getTotalEntityOperationCount(), workBudget);

        // History is stored only once every operation is complete; a false return retries the
        // store on the next tick.
        if (isAllOperationsCompleted() && !storeAsyncPlacementHistory(level, workBudget)) {
            return false;
        }

        if (isAllOperationsCompleted()) {
            advanceNaturalWorldTaskPhase(NaturalWorldTaskPhase.TICKET_RELEASE);
            completed = true;
            if (!releaseChunkTicketsStep(level, workBudget)) {
                return false;
            }
            logNaturalWorldTaskTimings();
            logTaskCompleted();
            // Drops the result reference once the task has fully ended.
            asyncBuildResult = null;
            return true;
        }

        return false;
    }

    /**
     * The cursor and the mutation context are created once per call and reused for every change
     * written in it.
     */
    private void applyAsyncWorldChanges(ServerLevel level, AsyncBuildResult result, int targetAppliedChanges, BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        SectionMutationContext mutationContext = new SectionMutationContext();
        applySectionBatchedChanges(level, result, targetAppliedChanges, workBudget, cursor, mutationContext);
    }

    private void applySectionBatchedChanges(ServerLevel level, AsyncBuildResult result, int targetAppliedChanges,
                                            BuildingWorkBudget workBudget, BlockPos.MutableBlockPos cursor,
                                            SectionMutationContext mutationContext) {
        // In ordered mode a batch is applied only whole, for one tryAcquireOperation. For example,
        // with 80 applied, 30 left in the batch and a target of 100, batchTarget is 110, so the
        // loop stops unless the target is final. In unordered mode a batch may be split at the
        // target and costs one tryAcquireBulkOperation.
        while (asyncSectionBatchIndex < result.sectionBatches.size()
                && asyncPlacementApplyIndex < targetAppliedChanges) {
            SectionChangeBatch batch = result.sectionBatches.get(asyncSectionBatchIndex);
            int remainingInBatch = batch.size() - asyncSectionChangeIndex;
            int batchTarget = asyncPlacementApplyIndex + remainingInBatch;
            // A final target lets the last ordered batches through even when they would overshoot
            // it.
            boolean finalTarget = targetAppliedChanges >= result.totalWorldChanges;
            if ((!result.sectionOrdered || finalTarget || batchTarget <= targetAppliedChanges)
                    && (workBudget == null || (result.sectionOrdered
                    ? workBudget.tryAcquireOperation() : workBudget.tryAcquireBulkOperation()))) {
                SectionPos sectionPos = SectionPos.of(batch.sectionKey);
                int endIndex = result.sectionOrdered
                        ? batch.size()
                        : Math.min(batch.size(), asyncSectionChangeIndex + targetAppliedChanges - asyncPlacementApplyIndex);
                for (int changeIndex = asyncSectionChangeIndex; changeIndex < endIndex; changeIndex++) {
                    short relativePos = batch.relativePositions[changeIndex];
                    // The packed relative position is unpacked with the SectionPos helpers and
                    // offset by the section's minimum block coordinates.
                    cursor.set(
                            sectionPos.minBlockX() + SectionPos.sectionRelativeX(relativePos),
                            sectionPos.minBlockY() + SectionPos.sectionRelativeY(relativePos),
                            sectionPos.minBlockZ() + SectionPos.sectionRelativeZ(relativePos));
                    applyDirectSectionChange(level, cursor, batch.states[changeIndex], mutationContext, !result.sectionOrdered);
                    // On failure the indices stay at the failing change.
                    if (failed) {
                        return;
                    }
                    asyncPlacementApplyIndex++;
                    asyncSectionChangeIndex++;
                }
                if (asyncSectionChangeIndex >= batch.size()) {
                    asyncSectionChangeIndex = 0;
                    asyncSectionBatchIndex++;
                    // Unordered batches do not feed pendingFullChunkUpdates;
                    // applyDirectSectionChange records their per-section deltas instead.
                    if (!result.sectionOrdered) {
                        continue;
                    }
                    // Ordered batches of one chunk must be adjacent: a chunk is queued when the
                    // next batch lies in a different column, or when no batch remains.
                    long completedChunkKey = ChunkPos.asLong(sectionPos.x(), sectionPos.z());
                    if (asyncSectionBatchIndex >= result.sectionBatches.size()) {
                        pendingFullChunkUpdates.add(completedChunkKey);
                    } else {
                        SectionPos nextSection = SectionPos.of(result.sectionBatches.get(asyncSectionBatchIndex).sectionKey);
                        if (nextSection.x() != sectionPos.x() || nextSection.z() != sectionPos.z()) {
                            pendingFullChunkUpdates.add(completedChunkKey);
                        }
                    }
                    continue;
                }
                // The batch was only partly applied because the target was reached.
                break;
            }
            // The budget refused an operation, or a whole ordered batch would overshoot the
            // target.
            break;
        }
    }

    /**
     * Writes one block straight into its chunk section. Under certified terrain admission, a
     * position outside build height or the world border, a missing section or an unbreakable old
     * block fails the task; otherwise such a write is skipped silently.
     */
    private void applyDirectSectionChange(ServerLevel level, BlockPos.MutableBlockPos pos, BlockState newState,
                                          SectionMutationContext mutationContext, boolean sendSectionDelta) {
        if (level.isOutsideBuildHeight(pos.getY())) {
            if (usesCertifiedTerrainAdmission()) {
                failCertifiedConstruction("Write outside build height at " + pos);
            }
            return;
        }
        if (usesCertifiedTerrainAdmission() && !level.getWorldBorder().isWithinBounds(pos)) {
            failCertifiedConstruction("Write outside world border at " + pos);
            return;
        }

        mutationContext.resolve(level, pos);
        LevelChunk chunk = mutationContext.chunk;
        LevelChunkSection section = mutationContext.section;
        if (chunk == null || section == null) {
            if (usesCertifiedTerrainAdmission()) {
                failCertifiedConstruction("Required construction section unavailable at " + pos);
            }
            return;
        }

        // Masking gives the position inside the section: x = -1 becomes 15 and x = 17 becomes 1.
        final int localX = pos.getX() & 0xF;
        final int localY = pos.getY() & 0xF;
        final int localZ = pos.getZ() & 0xF;
        BlockState oldState = section.getBlockState(localX, localY, localZ);
        // Identity is checked first because it is cheap, with equals as a fallback; an unchanged
        // block produces no updates.
        if (oldState == newState || oldState.equals(newState)) {
            return;
        }
        // A destroy speed of -1 marks an unbreakable block such as bedrock.
        if (usesCertifiedTerrainAdmission() && oldState.getDestroySpeed(level, pos) == -1.0f) {
            failCertifiedConstruction("Indestructible block appeared during construction at " + pos + ": " + oldState);
            return;
        }

        ((LevelChunkBlockEntityExtension) chunk).hyw$discardPendingBlockEntity(pos);
        // Captured before the write so that a flip between air-only and non-empty can be detected.
        final boolean wasEmpty = section.hasOnlyAir();
        final BlockState replacedState = section.setBlockState(localX, localY, localZ, newState, false);

        // Heightmaps are updated by hand because the chunk's own block setter is not used.
        mutationContext.motionBlocking.update(localX, pos.getY(), localZ, newState);
        mutationContext.motionBlockingNoLeaves.update(localX, pos.getY(), localZ, newState);
        mutationContext.oceanFloor.update(localX, pos.getY(), localZ, newState);
        mutationContext.worldSurface.update(localX, pos.getY(), localZ, newState);

        final boolean isEmpty = section.hasOnlyAir();
        // If chunk light is not ready, the section status is deferred into
        // pendingLightSectionStatuses and sky light sources are left untouched, but light changes
        // are still recorded.
        final boolean lightReady = isChunkLightReady(chunk);
        if (wasEmpty != isEmpty) {
            long sectionKey = SectionPos.asLong(pos);
            if (lightReady) {
                level.getChunkSource().getLightEngine().updateSectionStatus(pos, isEmpty);
                pendingLightSectionStatuses.remove(sectionKey);
            } else {
                pendingLightSectionStatuses.put(sectionKey, (Boolean) isEmpty);
            }
        }

        if (LightEngine.hasDifferentLightProperties(chunk, pos, replacedState, newState)) {
            if (lightReady) {
                chunk.getSkyLightSources().update(chunk, localX, pos.getY(), localZ);
            }
            long chunkKey = chunk.getPos().toLong();
            short[][] chunkLightUpdates = pendingChunkLightUpdates.computeIfAbsent(chunkKey,
                    ignored -> new short[level.getSectionsCount()][]);
            // For example, y = -10 lies in section -1; with a minimum section of -4 the index is
            // 3.
            int lightSectionIndex = SectionPos.blockToSectionCoord(pos.getY()) - level.getMinSection();
            short[] lightUpdates = chunkLightUpdates[lightSectionIndex];
            if (lightUpdates == null) {
                lightUpdates = new short[256];
                chunkLightUpdates[lightSectionIndex] = lightUpdates;
                pendingLightSectionCount++;
            }
            // For example, local x 3, y 5 and z 2 set bit 3 of entry 37, which is 2 * 16 + 5.
            lightUpdates[(localZ << 4 | localY)] |= 1 << localX;
        }

        // The point of interest is reconciled first, then the block entity, and the chunk is
        // marked unsaved so the edit gets saved.
        reconcilePoi(level, pos, replacedState, newState);
        reconcileBlockEntity(chunk, pos, replacedState, newState);
        chunk.setUnsaved(true);
        // Only unordered changes are queued here; ordered batches report whole chunks instead.
        if (sendSectionDelta) {
            ((ShortOpenHashSet) this.pendingSectionUpdates
                    .computeIfAbsent(SectionPos.asLong(pos), ignored -> new ShortOpenHashSet()))
                    .add(SectionPos.sectionRelativePos(pos));
        }
    }

    /**
     * Light counts as ready only when the chunk reports correct light and has sky light sources.
     */
    private static boolean isChunkLightReady(LevelChunk chunk) {
        return chunk != null && chunk.isLightCorrect() && chunk.getSkyLightSources() != null;
    }

    /**
     * The old point of interest is removed and the new one added only when the cached types
     * differ; the same type keeps its existing record.
     */
    private void reconcilePoi(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> oldPoi = this.poiTypeCache.computeIfAbsent(oldState, PoiTypes::forState);
        Optional<Holder<PoiType>> newPoi = this.poiTypeCache.computeIfAbsent(newState, PoiTypes::forState);
        if (Objects.equals(oldPoi, newPoi)) {
            return;
        }
        if (oldPoi.isPresent()) {
            level.getPoiManager().remove(pos);
        }
        newPoi.ifPresent(poiType -> level.getPoiManager().add(pos, poiType));
    }

    /**
     * The old block entity is removed whenever the old state has one, even if the new state would
     * create the same type; a new one is created only for EntityBlock blocks.
     */
    private void reconcileBlockEntity(LevelChunk chunk, BlockPos pos, BlockState oldState, BlockState newState) {
        if (oldState.hasBlockEntity()) {
            chunk.removeBlockEntity(pos);
        }
        if (!newState.hasBlockEntity() || !(newState.getBlock() instanceof EntityBlock entityBlock)) {
            return;
        }
        // An immutable copy is needed because the caller passes its reused mutable cursor, which
        // would otherwise move under the stored block entity.
        BlockEntity blockEntity = entityBlock.newBlockEntity(pos.immutable(), newState);
        if (blockEntity != null) {
            chunk.addAndRegisterBlockEntity(blockEntity);
        }
    }

    /*
     * Applies a finished asynchronous build to a server level a slice at a time, keeping clients and
     * the light engine in step with the block changes. Each loop stops when a BuildingWorkBudget
     * refuses another operation or a fixed cap is reached, and later calls resume from the stored
     * cursors and queues. Block changes flow out as full-chunk and section packets. Light work moves
     * through section status changes, per-section block checks and light-engine completion futures,
     * and ends in light packets for each relit chunk and its neighbours. finishAsyncBuildApplication
     * runs shape updates, then tile data, then a final light pass, and only then copies the build
     * result's counts into the task once.
     */
    /*
     * State is spread over calls: the array cursors, queues and flags below let each budgeted call
     * pick up where the previous one stopped, so they must not be reset between calls of one build.
     */

    /**
     * Returns true only when every block and light queue is empty, so callers can loop until then.
     * The 16-packet cap is shared by the full-chunk and section loops, so full chunks go out first
     * and leave less room for sections.
     */
    private boolean flushPendingSectionUpdates(ServerLevel level, BuildingWorkBudget workBudget, boolean allowLightUpdates, boolean progressiveLightPackets) {
        if (pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty() && pendingChunkLightUpdates.isEmpty()
                && pendingLightSectionStatuses.isEmpty() && pendingLightTaskBarriers.isEmpty()
                && relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        int emittedPackets = 0;
        int packetBudget = MAX_SECTION_SYNCS_PER_TICK;

        while (!pendingFullChunkUpdates.isEmpty() && emittedPackets < packetBudget
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            // Takes the oldest queued chunk. If it is not light-ready the loop stops and leaves it
            // queued rather than skipping ahead, so chunks are sent in queue order.
            long chunkKey = pendingFullChunkUpdates.iterator().nextLong();
            int chunkX = ChunkPos.getX(chunkKey);
            int chunkZ = ChunkPos.getZ(chunkKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (!isChunkLightReady(chunk)) {
                break;
            }
            pendingFullChunkUpdates.remove(chunkKey);

            ChunkPos chunkPos = chunk.getPos();
            ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                    chunk, level.getChunkSource().getLightEngine(), null, null);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendFullChunkUpdate(level, chunkPos, packet);
            naturalFullChunkPacketsSent++;
            emittedPackets++;
        }

        while (!pendingSectionUpdates.isEmpty() && emittedPackets < packetBudget
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long sectionKey = pendingSectionUpdates.keySet().iterator().nextLong();
            // The entry is removed before the chunk lookup, so updates for an unloaded chunk are
            // dropped. They, and empty sets, still use up one packet slot.
            ShortOpenHashSet updates = pendingSectionUpdates.remove(sectionKey);
            SectionPos sectionPos = SectionPos.of(sectionKey);

            if (updates != null && !updates.isEmpty()) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
                if (chunk == null) {
                    emittedPackets++;
                    continue;
                }

                // getSectionIndex turns the section's lowest block Y into an array index, which
                // also handles worlds whose minimum height is below zero.
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(sectionPos.minBlockY()));
                ClientboundSectionBlocksUpdatePacket packet = new ClientboundSectionBlocksUpdatePacket(sectionPos, updates, section);
                ChunkPos chunkPos = sectionPos.chunk();
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                    player.connection.send(packet);
                }
                FreecamViewTracker.sendSectionBlockUpdates(level, chunkPos, packet);
                naturalSectionPacketsSent++;
                emittedPackets++;
            } else {
                emittedPackets++;
            }
        }

        // When light updates are held back, the return value below stays false while light work
        // remains queued.
        if (allowLightUpdates) {
            flushPendingLightUpdates(level, lightEngine, workBudget, progressiveLightPackets);
        }

        return pendingFullChunkUpdates.isEmpty() && pendingSectionUpdates.isEmpty()
                && pendingChunkLightUpdates.isEmpty() && pendingLightSectionStatuses.isEmpty()
                && pendingLightTaskBarriers.isEmpty() && relitChunks.isEmpty()
                && pendingLightPacketChunks.isEmpty();
    }

    /**
     * Runs at most one stage per call and returns after it: wait for barriers, apply section
     * statuses, publish packets (progressive mode), submit section checks, and finally publish
     * packets. Each stage that queues light-engine work adds barriers, so the next stage only
     * starts once that work has finished.
     */
    private void flushPendingLightUpdates(ServerLevel level, ThreadedLevelLightEngine lightEngine,
            BuildingWorkBudget workBudget, boolean progressiveLightPackets) {
        // Finished futures are dropped first, so the check below only waits on work still running
        // in the light engine.
        pendingLightTaskBarriers.removeIf(CompletableFuture::isDone);
        if (!pendingLightTaskBarriers.isEmpty()) {
            beginNaturalLightBarrierWait();
            return;
        }
        endNaturalLightBarrierWait();

        boolean changedSectionStatus = false;
        LongOpenHashSet sectionBarrierChunks = new LongOpenHashSet();
        var statusIterator = pendingLightSectionStatuses.long2ObjectEntrySet().iterator();
        while (statusIterator.hasNext()) {
            var entry = statusIterator.next();
            SectionPos sectionPos = SectionPos.of(entry.getLongKey());
            LevelChunk chunk = level.getChunkSource().getChunkNow(sectionPos.x(), sectionPos.z());
            // Sections in chunks that are not light-ready stay in the map and are retried on a
            // later call.
            if (!isChunkLightReady(chunk)) {
                continue;
            }
            lightEngine.updateSectionStatus(sectionPos, Boolean.TRUE.equals(entry.getValue()));
            statusIterator.remove();
            changedSectionStatus = true;
            sectionBarrierChunks.add(ChunkPos.asLong(sectionPos.x(), sectionPos.z()));
        }
        // One barrier per touched chunk, not per section, so several sections in one chunk wait on
        // a single future.
        if (changedSectionStatus) {
            ThreadedLevelLightEngineExtension lightEngineExtension =
                    (ThreadedLevelLightEngineExtension) lightEngine;
            LongIterator iterator = sectionBarrierChunks.iterator();
            while (iterator.hasNext()) {
                long chunkKey = iterator.nextLong();
                pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                        ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            }
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
            return;
        }

        // In progressive mode, packets for earlier relighting must all be out before any new
        // sections are submitted, so players see light spread in steps.
        if (progressiveLightPackets
                && (!relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty())) {
            flushRelitChunkPackets(level, lightEngine, workBudget);
            if (!relitChunks.isEmpty() || !pendingLightPacketChunks.isEmpty()) {
                return;
            }
        }

        if (!pendingChunkLightUpdates.isEmpty()) {
            var changedChunks = new LongOpenHashSet();
            int sectionsSubmitted = 0;
            // Spread the pending sections over about 12 ticks, within 32..128 sections per tick
            int maxSectionsPerTick = Mth.clamp(
                    (pendingLightSectionCount + TARGET_LIGHT_BATCH_COUNT - 1) / TARGET_LIGHT_BATCH_COUNT,
                    MIN_LIGHT_SECTIONS_PER_BATCH,
                    MAX_LIGHT_SECTIONS_PER_BATCH);
            ThreadedLevelLightEngineExtension lightEngineExtension =
                    (ThreadedLevelLightEngineExtension) lightEngine;
            var iterator = pendingChunkLightUpdates.long2ObjectEntrySet().iterator();
            while (iterator.hasNext() && sectionsSubmitted < maxSectionsPerTick) {
                var entry = iterator.next();
                long chunkKey = entry.getLongKey();
                short[][] chunkUpdates = entry.getValue();
                int chunkX = ChunkPos.getX(chunkKey);
                int chunkZ = ChunkPos.getZ(chunkKey);
                // Chunks that are not ready are skipped, not waited for, so later chunks in the
                // map can still be submitted this call.
                if (!isChunkLightReady(level.getChunkSource().getChunkNow(chunkX, chunkZ))) {
                    continue;
                }
                boolean chunkCompletelySubmitted = true;
                // Sections are walked from the highest index downward. A section is nulled and
                // counted before submission, so an interrupted chunk keeps only its unsent
                // sections.
                for (int sectionIndex = chunkUpdates.length - 1; sectionIndex >= 0; sectionIndex--) {
                    short[] sectionUpdates = chunkUpdates[sectionIndex];
                    if (sectionUpdates == null) {
                        continue;
                    }
                    if (sectionsSubmitted >= maxSectionsPerTick
                            || (workBudget != null && !workBudget.tryAcquireOperation())) {
                        chunkCompletelySubmitted = false;
                        break;
                    }
                    chunkUpdates[sectionIndex] = null;
                    pendingLightSectionCount--;
                    updateDeferredSkyLightSources(
                            level.getChunkSource().getChunkNow(chunkX, chunkZ),
                            level.getMinSection() + sectionIndex,
                            sectionUpdates);
                    lightEngineExtension.hyw$checkSectionBlocks(
                            chunkX, level.getMinSection() + sectionIndex, chunkZ, sectionUpdates);
                    relitChunks.add(chunkKey);
                    changedChunks.add(chunkKey);
                    sectionsSubmitted++;
                    naturalLightSectionsSubmitted++;
                }
                // A partly submitted chunk stays in the map with its remaining sections and ends
                // the pass; a fully submitted chunk is removed.
                if (!chunkCompletelySubmitted) {
                    break;
                }
                iterator.remove();
            }
            if (!changedChunks.isEmpty()) {
                var changedBarrierIterator = changedChunks.iterator();
                while (changedBarrierIterator.hasNext()) {
                    long changedChunkKey = changedBarrierIterator.nextLong();
                    pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                            ChunkPos.getX(changedChunkKey), ChunkPos.getZ(changedChunkKey)));
                }
                beginNaturalLightBarrierWait();
                lightEngine.tryScheduleUpdate();
            }
            // Returns even when nothing was submitted, because every remaining chunk was not
            // ready, so the final packet flush waits until all section checks are done.
            return;
        }

        // Reached only when no light work is queued; in non-progressive mode this is where all
        // light packets go out.
        flushRelitChunkPackets(level, lightEngine, workBudget);
    }

    /**
     * Each short covers one row along X: index (z << 4) | y, bit x set when column x at that
     * height changed. Wrong-length arrays and chunks that are not ready are ignored.
     */
    private static void updateDeferredSkyLightSources(
            LevelChunk chunk, int sectionY, short[] horizontalUpdates) {
        if (!isChunkLightReady(chunk) || horizontalUpdates == null
                || horizontalUpdates.length != 256) {
            return;
        }
        // Shifting by 4 turns a section coordinate into its lowest block Y and keeps the sign, so
        // section -4 gives -64.
        int sectionMinY = sectionY << 4;
        for (int z = 0; z < 16; z++) {
            for (int y = 0; y < 16; y++) {
                // Masking with 0xFFFF stops a short with bit 15 set from sign-extending into the
                // int. Example: mask 0b101 at z=2, y=3 updates x=0 and x=2 at Y sectionMinY+3.
                int columnBits = horizontalUpdates[(z << 4) | y] & 0xFFFF;
                while (columnBits != 0) {
                    int x = Integer.numberOfTrailingZeros(columnBits);
                    chunk.getSkyLightSources().update(chunk, x, sectionMinY + y, z);
                    // Clears the lowest set bit, so the loop runs once per set bit.
                    columnBits &= columnBits - 1;
                }
            }
        }
    }

    /**
     * Works in two bounded steps: up to 16 relit chunks are expanded into their 3x3
     * neighbourhoods, because light edits can reach across a chunk border, then up to 16 light
     * packets are sent from that queue.
     */
    private void flushRelitChunkPackets(
            ServerLevel level,
            ThreadedLevelLightEngine lightEngine,
            BuildingWorkBudget workBudget) {
        int publishedChunks = 0;
        while (!relitChunks.isEmpty()
                && publishedChunks < MAX_RELIT_CHUNKS_PREPARED_PER_TICK
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long relitChunkKey = relitChunks.iterator().nextLong();
            relitChunks.remove(relitChunkKey);
            int centerChunkX = ChunkPos.getX(relitChunkKey);
            int centerChunkZ = ChunkPos.getZ(relitChunkKey);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long packetChunkKey = ChunkPos.asLong(centerChunkX + dx, centerChunkZ + dz);
                    // Skips chunks already sent in this round, so overlapping neighbourhoods add
                    // each chunk only once.
                    if (!sentLightPacketChunks.contains(packetChunkKey)) {
                        pendingLightPacketChunks.add(packetChunkKey);
                    }
                }
            }
            publishedChunks++;
        }

        int sentPackets = 0;
        while (!pendingLightPacketChunks.isEmpty() && sentPackets < MAX_LIGHT_PACKETS_PER_TICK
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long lightPacketChunkKey = pendingLightPacketChunks.iterator().nextLong();
            ChunkPos chunkPos = new ChunkPos(lightPacketChunkKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            // Unloaded chunks are dropped from the queue and still count toward the cap; a chunk
            // that is not light-ready ends the loop and keeps its place in the queue.
            if (chunk == null) {
                pendingLightPacketChunks.remove(lightPacketChunkKey);
                sentPackets++;
                continue;
            }
            if (!isChunkLightReady(chunk)) {
                break;
            }
            pendingLightPacketChunks.remove(lightPacketChunkKey);
            sentLightPacketChunks.add(lightPacketChunkKey);
            ClientboundLightUpdatePacket packet = new ClientboundLightUpdatePacket(
                    chunkPos, lightEngine, null, null);
            for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                player.connection.send(packet);
            }
            FreecamViewTracker.sendLightUpdate(level, chunkPos, packet);
            naturalLightPacketsSent++;
            sentPackets++;
        }
        // The dedupe set resets only when a round is fully drained, so chunks relit later get
        // fresh packets.
        if (relitChunks.isEmpty() && pendingLightPacketChunks.isEmpty()) {
            sentLightPacketChunks.clear();
        }
    }

    /**
     * Light packets are sent progressively only for non-system tasks that use build time;
     * otherwise they all go out after the last section check.
     */
    private boolean publishesProgressiveLightPackets() {
        return !isSystemTask() && useBuildTime;
    }

    /**
     * Returns false until every phase is complete, and each call continues the first unfinished
     * phase. After the one-time metadata copy, every later call returns true at once.
     */
    private boolean finishAsyncBuildApplication(ServerLevel level, AsyncBuildResult result,
            BuildingWorkBudget workBudget) {
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        while (asyncPostProcessIndex < asyncPostProcessPositions.length
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            mutablePos.set(asyncPostProcessPositions[asyncPostProcessIndex]);
            BlockState oldState = level.getBlockState(mutablePos);
            // Only non-air blocks that BlockCleanupUtil reports as support-sensitive get their
            // shape recomputed from their neighbours; other positions just advance the cursor.
            if (!oldState.isAir() && BlockCleanupUtil.isSupportSensitiveBlock(oldState)) {
                BlockState updatedState = Block
                        .updateFromNeighbourShapes(oldState, level, mutablePos);
                if (!updatedState.equals(oldState)) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(
                            mutablePos.getX() >> 4, mutablePos.getZ() >> 4);
                    // Returns without moving the cursor, so the same position is retried on the
                    // next call once its chunk is light-ready.
                    if (!isChunkLightReady(chunk)) {
                        return false;
                    }
                    // 50 = update clients, known shape, suppress drops
                    level.setBlock(mutablePos, updatedState, PLACE_FLAGS);
                    postProcessLightChunks.add(ChunkPos.asLong(
                            mutablePos.getX() >> 4, mutablePos.getZ() >> 4));
                }
                asyncPostProcessIndex++;
                level.blockUpdated(mutablePos, updatedState.getBlock());
                continue;
            }
            asyncPostProcessIndex++;
        }
        if (asyncPostProcessIndex < asyncPostProcessPositions.length) {
            return false;
        }
        // Set only when the shape pass has visited every position, before any tile data is
        // applied.
        postPlacementProcessed = true;

        while (asyncTileDataIndex < asyncTileDataPositions.length
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long packed = asyncTileDataPositions[asyncTileDataIndex++];
            mutablePos.set(packed);
            // The state is read back from the world, so tile data is applied to the block as the
            // shape pass left it.
            BlockState state = level.getBlockState(mutablePos);
            BlockPlacement placement =
                    new BlockPlacement(mutablePos.immutable(), state, result.tileDataByPos.get(packed));
            applyTileData(level, mutablePos, placement);
        }
        if (asyncTileDataIndex < asyncTileDataPositions.length) {
            return false;
        }
        // Tile data must be complete before the final light pass starts; only after that pass
        // reports done is metadata copied.
        if (!awaitFinalLightPass(level, result, workBudget)) {
            return false;
        }

        if (asyncApplicationMetadataStored) {
            return true;
        }

        // Stored and connection flags are reset to false, so the covered blocks and connection
        // layer from this result are marked as not yet stored.
        asyncCoveredBlockStorage = result.coveredBlockStorage;
        naturalCoveredHistoryRecords = asyncCoveredBlockStorage.size();
        coveredBlocksStored = false;
        // Demolition positions go to the registry only when this task has a registered building
        // id.
        if (registeredBuildingId != null) {
            PlacedBuildingRegistry.get(level).takeDemolitionPositions(
                    registeredBuildingId, result.demolitionPositions);
        }
        placedBlocks = result.placedBlocks;
        failedBlocks = result.failedBlocks;
        connectionPlacements = result.connectionPlacements;
        connectionLayerStored = false;
        connectionLayerActualPositions = result.connectionLayerActualPositions;
        connectionLayerMaxDepthReached = result.connectionLayerMaxDepthReached;
        connectionLayerReady = true;
        connectionLayerFailed = false;
        terrainTransitionApplied = true;
        preCleaned = true;
        waterSurfaceValidationReady = true;
        burialValidationReady = true;
        asyncApplicationMetadataStored = true;
        return true;
    }

    /**
     * The first call seeds the final chunk set from postProcessLightChunks. While any light queue
     * or barrier is pending, the result is false. When the queues are empty and no final chunks
     * remain, it returns true. Otherwise each final chunk gets a barrier and is marked relit so
     * its light packets follow, and false is returned, so true can only come on a later call after
     * those queues drain.
     */
    private boolean awaitFinalLightPass(ServerLevel level, AsyncBuildResult result,
            BuildingWorkBudget workBudget) {
        // Seeding happens once, because the shape pass has finished before this method is first
        // reached.
        if (!finalLightBarrierInitialized) {
            pendingFinalLightBarrierChunks.addAll(postProcessLightChunks);
            finalLightBarrierInitialized = true;
        }
        if (!pendingLightTaskBarriers.isEmpty() || !relitChunks.isEmpty()
                || !pendingLightPacketChunks.isEmpty() || !pendingChunkLightUpdates.isEmpty()
                || !pendingLightSectionStatuses.isEmpty()) {
            return false;
        }
        if (pendingFinalLightBarrierChunks.isEmpty()) {
            return true;
        }

        ThreadedLevelLightEngine lightEngine = level.getChunkSource().getLightEngine();
        ThreadedLevelLightEngineExtension lightEngineExtension =
                (ThreadedLevelLightEngineExtension) lightEngine;
        int queuedBarriers = 0;
        while (!pendingFinalLightBarrierChunks.isEmpty()
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long chunkKey = pendingFinalLightBarrierChunks.iterator().nextLong();
            pendingFinalLightBarrierChunks.remove(chunkKey);
            pendingLightTaskBarriers.add(lightEngineExtension.hyw$waitForPendingTasks(
                    ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
            // Marking the chunk relit makes the packet flush send light for it and its neighbours
            // once its barrier completes.
            relitChunks.add(chunkKey);
            queuedBarriers++;
        }
        if (queuedBarriers > 0) {
            beginNaturalLightBarrierWait();
            lightEngine.tryScheduleUpdate();
        }
        return false;
    }

    /*
     * Builds a structure from a template in resumable steps so the work can be spread over many calls
     * under a shared work budget. It copies the needed chunk sections into a snapshot a few at a time,
     * then packs that snapshot with the prepared placements into the input for the off-thread build. A
     * share of the resulting world changes is applied per tick according to build time. The connection
     * layer and covered blocks are then handed to the placed-building registry, template entities are
     * spawned with the total rotation, and support-sensitive blocks are refreshed once.
     */
    /*
     * Each phase keeps its own cursor and one-shot flag in fields. When the budget runs out, the next
     * call resumes where the last one stopped instead of redoing work.
     */

    /**
     * Returns false while connection records remain, so the caller must call again. Each record
     * costs one budget operation, capped at 4096 per call. For example, 10000 records with no
     * budget limit take three calls: 4096, then 8192, then all 10000, and the third call returns
     * true. Null or air states use up a record but are not stored.
     */
    private boolean storeAsyncPlacementHistory(ServerLevel level, BuildingWorkBudget workBudget) {
        int recordsProcessed = 0;
        if (!connectionLayerStored) {
            // Without the flag, a registered id or any connection placements there is nothing to
            // record, so the phase is marked done at once.
            if (generateConnectionLayer && registeredBuildingId != null && !connectionPlacements.isEmpty()) {
                if (asyncConnectionHistoryBlocks == null) {
                    asyncConnectionHistoryBlocks = new ArrayList<>(connectionPlacements.size());
                }

                while (asyncConnectionHistoryIndex < connectionPlacements.size()
                        && recordsProcessed < MAX_HISTORY_RECORDS_PER_TICK
                        && (workBudget == null || workBudget.tryAcquireOperation())) {
                    BlockPlacement placement = connectionPlacements.get(asyncConnectionHistoryIndex++);
                    recordsProcessed++;
                    if (placement.state != null && !placement.state.isAir()) {
                        asyncConnectionHistoryBlocks.add(new PlacedBuilding.ConnectionBlock(
                                placement.worldPos,
                                NbtUtils.writeBlockState(placement.state)));
                    }
                }

                // Stops with the cursor and the partial buffer kept, so the registry only ever
                // receives the complete list.
                if (asyncConnectionHistoryIndex < connectionPlacements.size()) {
                    return false;
                }
                PlacedBuildingRegistry.get(level)
                        .takeConnectionLayer(registeredBuildingId, asyncConnectionHistoryBlocks);
                asyncConnectionHistoryBlocks = null;
                connectionLayerStored = true;
            } else {
                connectionLayerStored = true;
            }
        }

        if (!coveredBlocksStored) {
            // The covered blocks are handed over in one step without using the budget; an empty
            // storage or a missing id still marks the phase as done.
            if (registeredBuildingId != null && !asyncCoveredBlockStorage.isEmpty()) {
                PlacedBuildingRegistry.get(level)
                        .takeCoveredBlockStorage(registeredBuildingId, asyncCoveredBlockStorage);
            }
            asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
            coveredBlocksStored = true;
        }
        return true;
    }
    /**
     * Returns 0 until an async build result exists.
     */
    private int getTotalAsyncWorldChangeCount() {
        if (asyncBuildResult == null) {
            return 0;
        }
        return asyncBuildResult.totalWorldChanges;
    }
    private int getAppliedAsyncWorldChangeCount() {
        return asyncPlacementApplyIndex;
    }

    /**
     * Gives how many world changes should have been applied by the current tick. With 1000 changes
     * over 200 ticks: elapsedTime 0 gives tick 1 and floor(1000*1/200)=5; elapsedTime 49 gives
     * tick 50 and 250; elapsedTime 199 reaches tick 200 and returns all 1000.
     */
    private int calculateTargetAsyncWorldChanges() {
        int totalChanges = getTotalAsyncWorldChangeCount();
        if (totalChanges <= 0) {
            return totalChanges;
        }
        // Animation off, no positive build time, or instant completion all apply every change at
        // once.
        if (!useBuildTime || totalBuildTime <= 0L || instantCompletion) {
            return totalChanges;
        }

        // The +1 makes the first call already place a share; the clamp keeps the tick within
        // 1..totalBuildTime. The double cast keeps the product from overflowing int.
        long placementTick = Math.min(totalBuildTime, Math.max(1L, elapsedTime + 1L));
        int target = (int) Math.floor((double) totalChanges * placementTick / totalBuildTime);
        // The final tick returns the total directly, so flooring can never leave changes
        // unapplied.
        if (placementTick >= totalBuildTime) {
            return totalChanges;
        }
        return Math.min(totalChanges, target);
    }

    private LongOpenHashSet collectPlacedPositionsFromPendingPlacements() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            return positions;
        }
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.state != null && !placement.state.isAir()) {
                positions.add(placement.worldPos.asLong());
            }
        }
        return positions;
    }

    /**
     * Air entries are skipped because the later pass only refreshes blocks that exist; the result
     * is the compact section-based set rather than a hash set.
     */
    private static LongSet collectPlacedPositionsFromChanges(Long2ObjectOpenHashMap<BlockState> changes) {
        CompactSectionPositionSet positions = new CompactSectionPositionSet();
        if (changes == null || changes.isEmpty()) {
            return positions;
        }
        LongIterator iterator = changes.keySet().iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            BlockState state = changes.get(packedPos);
            if (state != null && !state.isAir()) {
                positions.add(packedPos);
            }
        }
        return positions;
    }

    /**
     * 放置完成后只执行一次：刷新支撑敏感方块的邻接形状并触发方块更新。
     */
    private void postProcessPlacedBlocks(ServerLevel level, LongOpenHashSet positions) {
        // The flag is set before the empty check, so an empty position set still uses up the
        // single run.
        if (postPlacementProcessed || level == null) {
            return;
        }
        postPlacementProcessed = true;

        if (positions == null || positions.isEmpty()) {
            return;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        var iterator = positions.iterator();
        while (iterator.hasNext()) {
            long packedPos = iterator.nextLong();
            cursor.set(packedPos);
            BlockState currentState = level.getBlockState(cursor);
            // Only support-sensitive blocks that are still present are reshaped; other blocks are
            // left alone.
            if (currentState.isAir() || !BlockCleanupUtil.isSupportSensitiveBlock(currentState)) {
                continue;
            }
            // Recomputes the state from its current neighbours and writes it back only if it
            // changed.
            BlockState updatedState = Block.updateFromNeighbourShapes(currentState, level, cursor);
            if (!updatedState.equals(currentState)) {
                level.setBlock(cursor, updatedState, PLACE_FLAGS);
            }
            // Runs even when the state is unchanged, so neighbours still react to the block being
            // placed.
            level.blockUpdated(cursor, updatedState.getBlock());
        }
    }

    /**
     * 放置实体
     */
    private int placeTemplateEntities(ServerLevel level, int maxOperations, BuildingWorkBudget workBudget) {
        // Returns how many entity entries were consumed, bounded by maxOperations and by the
        // budget, one operation per entry.
        if (level == null || maxOperations <= 0) {
            return 0;
        }

        int totalEntities = getTotalEntityOperationCount();
        if (totalEntities <= 0 || currentEntityIndex >= totalEntities) {
            return 0;
        }

        // When no context can be built (no entity data or no size), entries are still consumed
        // without spawning anything, so the phase finishes.
        EntityPlacementContext context = createEntityPlacementContext();
        int processed = 0;
        while (processed < maxOperations
                && currentEntityIndex < totalEntities
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            HywStructureTemplate.EntityData entityData = pendingEntities.get(currentEntityIndex);
            if (context != null && entityData != null) {
                placeSingleTemplateEntity(level, context, entityData);
            }
            currentEntityIndex++;
            processed++;
        }
        return processed;
    }

    /**
     * The offset is the build position minus the transformed entrance, so the template's entrance
     * ends up exactly at position. A total rotation other than 90, 180 or 270 maps to
     * Rotation.NONE.
     */
    private EntityPlacementContext createEntityPlacementContext() {
        if (template == null || position == null || !template.hasEntityData()) {
            return null;
        }

        int totalRotation = resolveTotalRotation();
        BlockPos size = template.getSize();
        if (size == null) {
            return null;
        }

        BlockPos entrance = template.getEntrance() != null ? template.getEntrance() : BlockPos.ZERO;
        BlockPos transformedEntrance = transformPosition(entrance, size, totalRotation);
        BlockPos offset = position.subtract(transformedEntrance);
        Rotation rotationValue = switch (totalRotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return new EntityPlacementContext(size, offset, totalRotation, rotationValue);
    }

    private void placeSingleTemplateEntity(ServerLevel level,
                                           EntityPlacementContext context,
                                           HywStructureTemplate.EntityData entityData) {
        try {
            // Works on a copy of the template NBT. A non-empty entityType overrides any stored id,
            // and a tag that still has no id is not spawned.
            CompoundTag entityTag = entityData.nbt != null ? entityData.nbt.copy() : new CompoundTag();
            if (entityData.entityType != null && !entityData.entityType.isEmpty()) {
                entityTag.putString("id", entityData.entityType);
            }
            if (!entityTag.contains("id")) {
                return;
            }

            // The whole-block position is transformed separately because it feeds the Tile anchor
            // tags, while the fine position below feeds Pos.
            BlockPos relativeBlockPos = entityData.relativePos != null ? entityData.relativePos : BlockPos.ZERO;
            BlockPos transformedBlockPos = transformPosition(relativeBlockPos, context.size, context.totalRotation)
                    .offset(context.offset);

            Vec3 relativePos = resolveEntityRelativePos(entityData);
            Vec3 transformedPos = transformEntityPosition(relativePos, context.size, context.totalRotation);
            Vec3 worldPos = transformedPos.add(
                    context.offset.getX(),
                    context.offset.getY(),
                    context.offset.getZ()
            );

            ListTag posTag = new ListTag();
            posTag.add(DoubleTag.valueOf(worldPos.x));
            posTag.add(DoubleTag.valueOf(worldPos.y));
            posTag.add(DoubleTag.valueOf(worldPos.z));
            entityTag.put("Pos", posTag);
            // 移除运行时 UUID，并把锚点字段同步到本次施工的世界坐标。
            TemplateEntityNbtHelper.removeRuntimeUuids(entityTag);
            updateEntityAnchorPositionTags(entityTag, transformedBlockPos);
            // 在加载实体前按本次旋转调整 CastleGate 的朝向。
            TemplateEntityNbtHelper.rotateCastleGate(entityTag, context.rotationValue);

            // The identity callback keeps the loaded entity and its passengers unchanged; a null
            // result means the id could not be loaded, and the entry is skipped.
            Entity entity = EntityType.loadEntityRecursive(entityTag, level, loaded -> loaded);
            if (entity == null) {
                return;
            }

            // 模板实体必须先完整绑定结构组和载具，再一次性加入世界并递归加入乘客。
            float rotatedYaw = entity.rotate(context.rotationValue);
            entity.moveTo(worldPos.x, worldPos.y, worldPos.z, rotatedYaw, entity.getXRot());
            // Tags go on the root and on every passenger, so the whole tree shares the group id;
            // member 2 gets "hyw_structure_group_member_<id>_2".
            entity.getSelfAndPassengers().forEach(loaded -> {
                if (structureGroupId != null) {
                    loaded.addTag("hyw_structure_group_" + structureGroupId);
                    loaded.addTag("hyw_structure_group_member_" + structureGroupId + "_" + structureGroupMember);
                }
                if (loaded instanceof TemplateVehicleAware vehicleAware && loaded.getVehicle() != null) {
                    vehicleAware.restoreTemplateVehicle(loaded.getVehicle());
                }
            });
            // A failed add is only logged. The entity index has already been committed, so the
            // entry is not retried.
            if (!level.tryAddFreshEntityWithPassengers(entity)) {
                logWarn("Failed to place entity tree from template {} because a runtime UUID is already present", templateId);
            }
        } catch (Exception e) {
            logWarn("Failed to place entity from template {}: {}", templateId, e.getMessage());
        }
    }

    /**
     * Rewrites all three Tile coordinates only when at least one numeric Tile tag already exists;
     * entities without anchors are left as they are.
     */
    private static void updateEntityAnchorPositionTags(CompoundTag entityTag, BlockPos worldBlockPos) {
        if (entityTag == null || worldBlockPos == null) {
            return;
        }

        if (entityTag.contains("TileX", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileY", Tag.TAG_ANY_NUMERIC)
                || entityTag.contains("TileZ", Tag.TAG_ANY_NUMERIC)) {
            entityTag.putInt("TileX", worldBlockPos.getX());
            entityTag.putInt("TileY", worldBlockPos.getY());
            entityTag.putInt("TileZ", worldBlockPos.getZ());
        }
    }

    /**
     * Defaults to the block centre in X and Z and the block bottom in Y. When Pos has at least
     * three entries, its fractional parts are kept instead: relativePos (2,1,3) with Pos (10.25,
     * 64.0, -3.75) gives (2.25, 1.0, 3.25), since floor(-3.75) is -4.
     */
    private static Vec3 resolveEntityRelativePos(HywStructureTemplate.EntityData entityData) {
        BlockPos basePos = entityData.relativePos != null ? entityData.relativePos : BlockPos.ZERO;
        double x = basePos.getX() + 0.5;
        double y = basePos.getY();
        double z = basePos.getZ() + 0.5;

        CompoundTag nbt = entityData.nbt;
        if (nbt != null && nbt.contains("Pos", Tag.TAG_LIST)) {
            ListTag posTag = nbt.getList("Pos", Tag.TAG_DOUBLE);
            if (posTag.size() >= 3) {
                x = basePos.getX() + (posTag.getDouble(0) - Math.floor(posTag.getDouble(0)));
                y = basePos.getY() + (posTag.getDouble(1) - Math.floor(posTag.getDouble(1)));
                z = basePos.getZ() + (posTag.getDouble(2) - Math.floor(posTag.getDouble(2)));
            }
        }

        return new Vec3(x, y, z);
    }

    /**
     * Each quarter turn maps (x,z) to (z, sizeX - x) and then swaps the size's X and Z. For size
     * (5,3,7) and pos (1.5,0,2.5): 90 gives (2.5,0,3.5); 180 continues with size (7,3,5) and gives
     * (3.5,0,4.5). Integer division drops any remainder of 90, and negative angles do nothing.
     */
    private static Vec3 transformEntityPosition(Vec3 pos, BlockPos size, int rotation) {
        Vec3 result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            // 每次旋转 90 度，并交换当前尺寸的 X/Z。
            double newX = result.z;
            double newZ = currentSize.getX() - result.x;
            result = new Vec3(newX, result.y, newZ);

            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }

    /**
     * 合并建筑朝向与模板保存朝向和当前玩家朝向之差，得到总旋转角度。
     */
    private int resolveTotalRotation() {
        // Without a template there is no saved yaw, so only the base rotation applies.
        if (template == null) {
            return normalizeRotation(rotation);
        }
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        // Rounds the yaw difference to the nearest quarter turn, so a difference of 80 degrees
        // gives round(0.89)=1, that is 90.
        int relativeRotation = Math.round(relativeYaw / 90F) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        return normalizeRotation(rotation + relativeRotation);
    }

    /**
     * 逐段复制所需 section。只有复制完整范围后才返回快照。
     */
    private AsyncWorldSnapshot captureSnapshotStep(ServerLevel level, BuildingWorkBudget workBudget) {
        // Returns null both while sections remain and when a chunk is not loaded, so the caller
        // must keep calling. On an unloaded chunk the index stays put, and the same section is
        // tried again later.
        if (level == null) {
            return null;
        }
        if (asyncSnapshotCapture == null) {
            snapshotCaptureStartedAtNanos = System.nanoTime();
            asyncSnapshotCapture = new SnapshotCapture(
                    level,
                    requiredSnapshotSections,
                    requiredChunksForBuilding,
                    placementRules != null && placementRules.getTerrainTransitionRadius() > 0,
                    resolveTerrainSnapshotMinY(level));
        }
        SnapshotCapture capture = asyncSnapshotCapture;
        while (capture.sectionIndex < capture.sectionsToCapture.length
                && (workBudget == null || workBudget.tryAcquireOperation())) {
            long sectionKey = capture.sectionsToCapture[capture.sectionIndex];
            int chunkX = SectionPos.x(sectionKey);
            int chunkZ = SectionPos.z(sectionKey);
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            if (chunk == null) {
                return null;
            }
            int worldSectionY = SectionPos.y(sectionKey);
            // Converts the world section Y to the chunk's array index. Keys outside the chunk's
            // height range are skipped and never marked as captured.
            int sectionIndex = worldSectionY - level.getMinSection();
            LevelChunkSection[] sourceSections = chunk.getSections();
            if (sectionIndex >= 0 && sectionIndex < sourceSections.length) {
                LevelChunkSection section = sourceSections[sectionIndex];
                // 空/缺失 section 仍代表“已确认不存在物理碰撞”，否则静默跳过会误判风险为零。
                capture.capturedSections.add(sectionKey);
                // Only sections containing non-air blocks are copied, and each is copied so the
                // async build does not read the live chunk.
                if (section != null && !section.hasOnlyAir()) {
                    capture.sections.put(sectionKey, section.getStates().copy());
                }
            }
            capture.sectionIndex++;
        }
        // The budget ran out before every section was copied.
        if (capture.sectionIndex < capture.sectionsToCapture.length) {
            return null;
        }
        AsyncWorldSnapshot snapshot = new AsyncWorldSnapshot(
                capture.minBuildHeight,
                capture.maxBuildHeight,
                capture.sections,
                capture.capturedSections);
        logNaturalGenerationPhase("world_snapshot_ready", snapshotCaptureStartedAtNanos,
                "captured_sections=" + capture.capturedSections.size()
                        + " | non_empty_sections=" + capture.sections.size());
        // Clears the capture so the next call to this method starts a new snapshot.
        snapshotCaptureStartedAtNanos = -1L;
        asyncSnapshotCapture = null;
        return snapshot;
    }

    /**
     * The template's bottom is position.y minus the entrance Y, computed in long and clamped to
     * the world height. For example, position Y 70 with entrance Y 3 gives 67.
     */
    private int resolveTerrainSnapshotMinY(ServerLevel level) {
        if (position == null) {
            return level.getMinBuildHeight();
        }
        BlockPos templateEntrance = template != null && template.getEntrance() != null
                ? template.getEntrance() : BlockPos.ZERO;
        long templateBottomY = (long) position.getY() - templateEntrance.getY();
        return (int) Math.max(level.getMinBuildHeight(),
                Math.min(level.getMaxBuildHeight() - 1L, templateBottomY));
    }

    /**
     * Fills in defaults where state is missing: no placements, an empty footprint, and a
     * connection depth of 10 when the template gives no positive depth.
     */
    private AsyncBuildInput buildAsyncInput(AsyncWorldSnapshot snapshot) {
        PreparedPlacementData basePlacements = preparedPlacementData == null
                ? new PreparedPlacementData(java.util.Collections.emptyList(), 0)
                : preparedPlacementData;
        LongOpenHashSet transitionFootprint = terrainTransitionFootprintColumns == null
                ? new LongOpenHashSet() : terrainTransitionFootprintColumns;
        int depth = template != null && template.getConnectionLayerDepth() > 0
                ? template.getConnectionLayerDepth() : 10;
        return new AsyncBuildInput(
                snapshot,
                basePlacements,
                position,
                connectionLayerBaseY,
                generateConnectionLayer,
                requiresLocalTerrainChecks(),
                usesCertifiedTerrainAdmission(),
                placementDebug,
                depth,
                templateRequestsWaterSurfaceValidation,
                burialValidationRequired,
                minBurialRate,
                maxBurialRate,
                transitionFootprint);
    }

    /**
     * 在 VirtualWorld 上执行地形过渡平滑，并记录被覆盖的方块状态。
     */
    private void applyTerrainTransitionAsync(VirtualWorld world,
                                             Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
                                             LongOpenHashSet footprintColumns) {
        // Smoothing needs a positive transition radius and at least one footprint column;
        // otherwise the virtual world is left untouched.
        if (world == null || template == null || position == null
                || placementRules == null || placementRules.getTerrainTransitionRadius() <= 0
                || footprintColumns == null || footprintColumns.isEmpty()) {
            return;
        }
        // The smoother edits the VirtualWorld through this view, and may only touch positions the
        // snapshot contains. Every block it covers is recorded into the local map through the
        // final callback.
        TerrainFootprintSmoother.apply(
                template, position, rotation, currentPlayerYaw, placementRules, footprintColumns,
                new TerrainFootprintSmoother.MutableTerrainView() {
                    @Override
                    public int getMinBuildHeight() {
                        return world.getMinBuildHeight();
                    }

                    @Override
                    public int getMaxBuildHeight() {
                        return world.getMaxBuildHeight();
                    }

                    @Override
                    public BlockState getBlockState(BlockPos pos) {
                        return world.getBlockState(pos);
                    }

                    @Override
                    public boolean isPositionAvailable(BlockPos pos) {
                        return world.snapshot.contains(pos.getX(), pos.getY(), pos.getZ());
                    }

                    @Override
                    public boolean setBlockState(BlockPos pos, BlockState state, int flags) {
                        return world.setBlockState(pos, state);
                    }
                },
                null,
                (coveredPos, coveredState) ->
                        recordCoveredBlockState(coveredBlockStatesLocal, coveredPos.asLong(), coveredState));
    }

    /*
     * Turns a template's prepared block placements into changes on a VirtualWorld built from a terrain
     * snapshot, and checks the site before anything is written. buildAsyncResult drives the whole
     * process. It can check water-surface alignment first. It then scans each footprint column
     * downward to fill a connection layer and measure support, and checks the burial ratio and
     * replaceability. After that it runs terrain transition, pre-cleaning and the actual placements,
     * and packs the outcome into an AsyncBuildResult. Placements travel section by section as packed
     * relative positions, and each stage rebuilds world coordinates from the section key. A failed
     * check or a thrown exception returns a failure result, never a partial success.
     */

    /**
     * Takes every non-air template position and clears it when it is a pre-clean candidate. It
     * also clears the contiguous run of candidates stacked directly above it, so candidate blocks
     * resting on the footprint are gone before placement begins.
     */
    private void preCleanPreparedPlacementColumnsAsync(VirtualWorld virtualMap, PreparedPlacementData placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }

        // Keyed by the exact packed position, so a position already handled is not scanned again
        // within this call.
        CompactSectionPositionSet visitedColumns = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The upward walk stops at the build height, as well as at air or a block that is not a
        // candidate.
        int maxY = virtualMap.getMaxBuildHeight();

        for (PreparedPlacementSection section : placements.sections) {
            // Section coordinates shifted left by 4 give the block origin of the 16-block-wide
            // section.
            int originX = SectionPos.x(section.sectionKey) << 4;
            int originY = SectionPos.y(section.sectionKey) << 4;
            int originZ = SectionPos.z(section.sectionKey) << 4;
            for (int index = 0; index < section.size(); index++) {
                BlockState desired = section.states[index];
                if (desired == null || desired.isAir()) {
                    continue;
                }
                short packed = section.relativePositions[index];
                cursor.set(
                    originX + SectionPos.sectionRelativeX(packed),
                    originY + SectionPos.sectionRelativeY(packed),
                    originZ + SectionPos.sectionRelativeZ(packed)
                );
                // add returns false for a position already present, which skips it.
                if (!visitedColumns.add(cursor.asLong())) {
                    continue;
                }

                BlockState baseState = virtualMap.getBlockState(cursor);
                if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                    clearTargetPositionAsync(virtualMap, cursor, baseState);
                }

                // 向上清理连续的可预清理方块
                cursor.move(Direction.UP);
                while (cursor.getY() < maxY) {
                    BlockState state = virtualMap.getBlockState(cursor);
                    // The walk ends at the first air or non-candidate block, so only an unbroken
                    // stack is cleared; a gap stops it.
                    if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                        break;
                    }
                    clearTargetPositionAsync(virtualMap, cursor, state);
                    cursor.move(Direction.UP);
                }
            }
        }
    }

    /**
     * Runs every validation and placement against a VirtualWorld created from input.snapshot.
     * Order matters: the support scan reads the virtual world before terrain transition and
     * placements change it. Returns at the first failing check; counters gathered on the way go
     * into the success result, and each phase is timed for logging.
     */
    private AsyncBuildResult buildAsyncResult(AsyncBuildInput input) {
        long asyncStartedAt = System.nanoTime();
        try {
            VirtualWorld virtualMap = new VirtualWorld(input.snapshot, input.certifiedAdmission);
            // Applies only when the anchor block holds water. Every template block on the
            // connectionLayerBaseY layer must then have water at the anchor's Y in its own column,
            // or the build fails naming that column.
            if (input.templateRequestsWaterSurfaceValidation && input.position != null) {
                FluidState anchorFluid = virtualMap.getBlockState(input.position).getFluidState();
                if (anchorFluid.is(FluidTags.WATER)) {
                    int waterSurfaceY = input.position.getY();
                    for (PreparedPlacementSection section : input.basePlacements.sections) {
                        int sectionBaseY = SectionPos.y(section.sectionKey) << 4;
                        for (int index = 0; index < section.size(); index++) {
                            // Entries flagged by isValidationPlaceholder are left out of this scan
                            // and of every later validation scan.
                            if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                                continue;
                            }
                            short packed = section.relativePositions[index];
                            if (sectionBaseY + SectionPos.sectionRelativeY(packed) != input.connectionLayerBaseY) {
                                continue;
                            }
                            int worldX = (SectionPos.x(section.sectionKey) << 4) + SectionPos.sectionRelativeX(packed);
                            int worldZ = (SectionPos.z(section.sectionKey) << 4) + SectionPos.sectionRelativeZ(packed);
                            if (!virtualMap.getBlockState(worldX, waterSurfaceY, worldZ)
                                .getFluidState().is(FluidTags.WATER)) {
                                return AsyncBuildResult.failure(String.format(
                                    Locale.ROOT,
                                    "Water surface validation failed at (%d,%d,%d)",
                                    worldX,
                                    waterSurfaceY,
                                    worldZ
                                ));
                            }
                        }
                    }
                }
            }

            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal = new Long2ObjectOpenHashMap<>();
            List<BlockPlacement> connectionPlacements = new ArrayList<>();
            // Unseeded, so the connection-layer block choices differ from one run to the next.
            Random connectionLayerRandom = new Random();

            int connectionLayerActual = 0;
            int connectionLayerMaxDepthReachedLocal = 0;
            int supportCheckedColumnsLocal = 0;
            int supportedColumnsLocal = 0;
            double supportRatioForDebug = 0.0D;
            double burialRatioForDebug = 0.0D;

            long connectionLayerStartedAt = System.nanoTime();
            // The column scan also feeds the support check and the debug ratios, so it runs
            // whenever any of these flags asks for it, not only when a connection layer is
            // generated.
            if (input.generateConnectionLayer || input.terrainCheck || input.certifiedAdmission || input.placementDebug) {
                // Per XZ column, these maps hold the lowest template position at or below maxScanY
                // and that position's block state; the state later guides the fill block choice.
                Long2ObjectOpenHashMap<BlockPos> lowestByXZ = new Long2ObjectOpenHashMap<>();
                Long2ObjectOpenHashMap<BlockState> blockStateByXZ = new Long2ObjectOpenHashMap<>();
                int maxScanY = input.connectionLayerBaseY;
                for (PreparedPlacementSection section : input.basePlacements.sections) {
                    int originX = SectionPos.x(section.sectionKey) << 4;
                    int originY = SectionPos.y(section.sectionKey) << 4;
                    int originZ = SectionPos.z(section.sectionKey) << 4;
                    for (int index = 0; index < section.size(); index++) {
                        if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                            continue;
                        }
                        short packed = section.relativePositions[index];
                        int y = originY + SectionPos.sectionRelativeY(packed);
                        // Blocks above the connection-layer base Y are ignored, so a column's
                        // lowest block comes only from that layer and below.
                        if (y > maxScanY) {
                            continue;
                        }
                        int x = originX + SectionPos.sectionRelativeX(packed);
                        int z = originZ + SectionPos.sectionRelativeZ(packed);
                        // X 放高 32 位、Z 放低 32 位组成列键
                        long xzKey = ((long)x << 32) ^ (z & 0xFFFFFFFFL);
                        BlockPos currentLowest = lowestByXZ.get(xzKey);
                        // Only a strictly lower y replaces the entry, so at equal y the first
                        // entry seen wins.
                        if (currentLowest == null || y < currentLowest.getY()) {
                            lowestByXZ.put(xzKey, new BlockPos(x, y, z));
                            blockStateByXZ.put(xzKey, section.states[index]);
                        }
                    }
                }

                if (!lowestByXZ.isEmpty()) {
                    // A configured depth of zero or less falls back to 10 steps.
                    int maxDepth = input.connectionLayerDepth > 0 ? input.connectionLayerDepth : 10;
                    for (Long2ObjectMap.Entry<BlockPos> entry : lowestByXZ.long2ObjectEntrySet()) {
                        BlockPos baseLowest = entry.getValue();
                        BlockState blockState = blockStateByXZ.get(entry.getLongKey());
                        BlockPos belowPos = baseLowest.below();
                        // A column whose lowest block sits at the world floor counts as checked
                        // but never as supported.
                        if (belowPos.getY() < virtualMap.getMinBuildHeight()) {
                            supportCheckedColumnsLocal++;
                            continue;
                        }

                        BlockState belowState = virtualMap.getBlockState(belowPos);
                        // Without connection-layer generation, each column only tests whether the
                        // block directly below is solid; solid ones are counted and marked with
                        // preserveSupport.
                        if (!input.generateConnectionLayer) {
                            supportCheckedColumnsLocal++;
                            if (isSolidSupport(belowState)) {
                                supportedColumnsLocal++;
                                virtualMap.preserveSupport(belowPos);
                            }
                            continue;
                        }

                        // The block below cannot be replaced, so the column already rests on
                        // terrain; it is counted for support and gets no fill.
                        if (!canReplaceForConnectionLayer(belowState)) {
                            supportCheckedColumnsLocal++;
                            if (isSolidSupport(belowState)) {
                                supportedColumnsLocal++;
                                virtualMap.preserveSupport(belowPos);
                            }
                            continue;
                        }

                        // Counts the columns that need filling; this is the denominator of the
                        // uneven-terrain ratio.
                        connectionLayerActual++;
                        boolean reachedMaxDepth = false;
                        int stepDepth = 0;
                        BlockPos lastSafeBelowPos = belowPos;
                        // Fills downward one block per step until it meets a block that cannot be
                        // replaced or reaches maxDepth. For example, with maxDepth 3 and the
                        // lowest block at y 64, if y 63 and 62 are replaceable and y 61 is not, y
                        // 63 and 62 are filled and lastSafeBelowPos becomes y 61.
                        while (stepDepth < maxDepth) {
                            stepDepth++;
                            BlockPos currentPos = baseLowest.below(stepDepth);
                            // Running past the world floor during the fill counts as reaching
                            // maximum depth.
                            if (currentPos.getY() < virtualMap.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                                break;
                            }
                            BlockState currentState = virtualMap.getBlockState(currentPos);
                            if (!canReplaceForConnectionLayer(currentState)) {
                                lastSafeBelowPos = currentPos;
                                break;
                            }
                            if (input.generateConnectionLayer) {
                                // The column's lowest template state goes to placementRules, which
                                // picks the fill block using this method's random source.
                                BlockState selectedState = placementRules.selectConnectionLayerState(connectionLayerRandom::nextInt, blockState);
                                connectionPlacements.add(new BlockPlacement(currentPos, selectedState, null, true));
                            }
                            lastSafeBelowPos = currentPos.below();
                        }

                        // Holds only when all maxDepth steps ran without a blocker, since
                        // lastSafeBelowPos then sits one below the deepest fill. With maxDepth 3
                        // and base y 64 that is y 60, and the column counts as reaching max depth
                        // if y 60 is below the world or still replaceable.
                        if (stepDepth >= maxDepth && lastSafeBelowPos.equals(baseLowest.below(maxDepth + 1))) {
                            BlockPos finalCheckPos = baseLowest.below(maxDepth + 1);
                            if (finalCheckPos.getY() < virtualMap.getMinBuildHeight()) {
                                reachedMaxDepth = true;
                            } else {
                                BlockState finalState = virtualMap.getBlockState(finalCheckPos);
                                if (canReplaceForConnectionLayer(finalState)) {
                                    reachedMaxDepth = true;
                                }
                            }
                        }

                        if (reachedMaxDepth) {
                            connectionLayerMaxDepthReachedLocal++;
                        }

                        supportCheckedColumnsLocal++;
                        // Support is tested at the block that stopped the fill, and that block is
                        // preserved when solid.
                        if (lastSafeBelowPos.getY() >= virtualMap.getMinBuildHeight() && isSolidSupport(virtualMap.getBlockState(lastSafeBelowPos))) {
                            supportedColumnsLocal++;
                            virtualMap.preserveSupport(lastSafeBelowPos);
                        }
                    }

                    // For example, 20 filled columns with 3 reaching maximum depth give a ratio of
                    // 0.15 and fail; 2 give exactly 0.1 and pass.
                    if (input.terrainCheck && connectionLayerActual > 0) {
                        float maxDepthRatio = (float) connectionLayerMaxDepthReachedLocal / connectionLayerActual;
                        if (maxDepthRatio > 0.1f) {
                            String reason = "Terrain too uneven - more than 10% of positions reach maximum depth";
                            return AsyncBuildResult.failure(reason);
                        }
                    }
                }

                // Zero checked columns give a ratio of 0 instead of a division by zero.
                supportRatioForDebug = supportCheckedColumnsLocal <= 0 ? 0.0D : (double) supportedColumnsLocal / supportCheckedColumnsLocal;
                // A minimum of 0 turns the check off, and the 1e-6 margin keeps rounding from
                // failing a ratio equal to the minimum. For example, 45 of 50 supported columns
                // give 0.90, which fails against a 0.95 minimum.
                if (input.terrainCheck && placementRules.getMinSupportRate() > 0.0 && supportRatioForDebug + 1.0e-6 < placementRules.getMinSupportRate()) {
                    String reason = String.format(Locale.ROOT, "Support ratio %.2f is below required %.2f", supportRatioForDebug, placementRules.getMinSupportRate());
                    return AsyncBuildResult.failure(reason, null, supportRatioForDebug, burialRatioForDebug);
                }
            }
            logNaturalGenerationPhase("connection_support", connectionLayerStartedAt);

            // Certified admissions skip the burial and replacement checks entirely; otherwise they
            // run when burial validation or placement debugging asks for them.
            if (!input.certifiedAdmission && (input.burialValidationRequired || input.placementDebug) && !input.basePlacements.isEmpty()) {
                long burialStartedAt = System.nanoTime();
                int placedWithinExistingTerrainLocal = 0;
                int totalPlacementsForBurialLocal = 0;
                for (PreparedPlacementSection section : input.basePlacements.sections) {
                    int originX = SectionPos.x(section.sectionKey) << 4;
                    int originY = SectionPos.y(section.sectionKey) << 4;
                    int originZ = SectionPos.z(section.sectionKey) << 4;
                    for (int index = 0; index < section.size(); index++) {
                        if (isValidationPlaceholder(section.states[index], section.placeholderClears.get(index))) {
                            continue;
                        }
                        short packed = section.relativePositions[index];
                        int x = originX + SectionPos.sectionRelativeX(packed);
                        int y = originY + SectionPos.sectionRelativeY(packed);
                        int z = originZ + SectionPos.sectionRelativeZ(packed);
                        // Every checked position must lie inside the snapshot; a gap aborts the
                        // build instead of being treated as air.
                        if (!input.snapshot.contains(x, y, z)) {
                            return AsyncBuildResult.failure("Terrain snapshot missing at " + x + ", " + y + ", " + z);
                        }
                        BlockState snapshotState = input.snapshot.getBlockState(x, y, z);
                        totalPlacementsForBurialLocal++;
                        // Any non-air snapshot block at a template position counts as buried,
                        // whatever block it is.
                        if (!snapshotState.isAir()) {
                            placedWithinExistingTerrainLocal++;
                        }
                        // Here a failed replacement test aborts the build, while the same test in
                        // the placement loop below only skips the block.
                        if (input.terrainCheck && !placementRules.canReplace(snapshotState)) {
                            return AsyncBuildResult.failure("Replacement validation failed at " + x + ", " + y + ", " + z + ": " + snapshotState);
                        }
                    }
                }

                double denominator = totalPlacementsForBurialLocal;
                double burialRatioValue = denominator <= 0.0 ? 0.0 : (double) placedWithinExistingTerrainLocal / denominator;
                // For example, 30 buried of 120 positions give 0.25, which passes a [0.2, 0.5]
                // range; the 1e-6 margin on both bounds accepts values equal to a bound.
                burialRatioValue = Mth.clamp(burialRatioValue, 0.0, 1.0);
                burialRatioForDebug = burialRatioValue;
                if (input.burialValidationRequired && (burialRatioValue + 1.0e-6 < input.minBurialRate || burialRatioValue - 1.0e-6 > input.maxBurialRate)) {
                    String burialReason = String.format(Locale.ROOT,
                        "Burial ratio %.4f outside allowed range [%.4f, %.4f] (%d/%d original terrain positions)",
                        burialRatioValue, input.minBurialRate, input.maxBurialRate,
                        placedWithinExistingTerrainLocal, totalPlacementsForBurialLocal);
                    return AsyncBuildResult.failure(burialReason,
                        new BurialFailureInfo(burialRatioValue, input.minBurialRate, input.maxBurialRate),
                        supportRatioForDebug,
                        burialRatioForDebug);
                }
                logNaturalGenerationPhase("burial_replacement", burialStartedAt);
            }

            // Terrain transition runs only after every check has passed, and it records into the
            // same covered-state map that the placements fill later.
            long terrainStartedAt = System.nanoTime();
            applyTerrainTransitionAsync(virtualMap, coveredBlockStatesLocal, input.terrainTransitionFootprintColumns);
            logNaturalGenerationPhase("terrain_transition", terrainStartedAt);

            long blueprintStartedAt = System.nanoTime();
            // Pre-cleaning for both template and connection positions happens before any placement
            // writes to the virtual world.
            preCleanPreparedPlacementColumnsAsync(virtualMap, input.basePlacements);
            preCleanPlacementColumnsAsync(virtualMap, connectionPlacements);

            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal = new Long2ObjectOpenHashMap<>();
            // Collects positions that end up holding a real block from this build; they are
            // returned as a long array in the result.
            CompactSectionPositionSet demolitionPositionSetLocal = new CompactSectionPositionSet();
            int successfulPlacements = 0;
            int failedPlacements = 0;
            BlockPos.MutableBlockPos placementCursor = new BlockPos.MutableBlockPos();
            for (PreparedPlacementSection section : input.basePlacements.sections) {
                int originX = SectionPos.x(section.sectionKey) << 4;
                int originY = SectionPos.y(section.sectionKey) << 4;
                int originZ = SectionPos.z(section.sectionKey) << 4;
                for (int index = 0; index < section.size(); index++) {
                    short packed = section.relativePositions[index];
                    placementCursor.set(
                        originX + SectionPos.sectionRelativeX(packed),
                        originY + SectionPos.sectionRelativeY(packed),
                        originZ + SectionPos.sectionRelativeZ(packed)
                    );
                    boolean placeholderClear = section.placeholderClears.get(index);
                    // Certified builds need snapshot coverage at every position, placeholders
                    // included, and abort at the first gap.
                    if (input.certifiedAdmission
                        && !input.snapshot.contains(placementCursor.getX(), placementCursor.getY(), placementCursor.getZ())) {
                        return AsyncBuildResult.failure("Certified construction snapshot missing at "
                            + placementCursor);
                    }
                    // In terrain-check mode, a non-placeholder position whose snapshot block
                    // cannot be replaced is skipped silently and counts as neither a success nor a
                    // failure.
                    if (!isValidationPlaceholder(section.states[index], placeholderClear)
                        && input.terrainCheck
                        && !placementRules.canReplace(input.snapshot.getBlockState(placementCursor))) {
                        continue;
                    }
                    CompoundTag tileDataForPlacement = section.tileData == null ? null : section.tileData[index];
                    if (placePreparedBlockAsync(virtualMap, placementCursor, section.states[index], tileDataForPlacement,
                        placeholderClear,
                        coveredBlockStatesLocal, tileDataByPosLocal)) {
                        successfulPlacements++;
                        BlockState desired = section.states[index];
                        // Placeholder clears and air placements are kept out of the demolition
                        // set.
                        if (!placeholderClear && desired != null && !desired.isAir()) {
                            demolitionPositionSetLocal.add(placementCursor.asLong());
                        }
                    } else if (input.certifiedAdmission) {
                        return AsyncBuildResult.failure("Certified construction cannot place block at "
                            + placementCursor + ": " + virtualMap.getBlockState(placementCursor));
                    } else {
                        failedPlacements++;
                    }
                }
            }

            for (BlockPlacement placement : connectionPlacements) {
                // The virtual world has changed since the column scan, so each connection position
                // is read again and skipped if it is no longer replaceable.
                if (!canReplaceForConnectionLayer(virtualMap.getBlockState(placement.worldPos))) {
                    continue;
                }
                if (placeBlockAsync(virtualMap, placement, coveredBlockStatesLocal, tileDataByPosLocal)) {
                    successfulPlacements++;
                    if (placement.state != null && !placement.state.isAir()) {
                        demolitionPositionSetLocal.add(placement.worldPos.asLong());
                    }
                } else if (input.certifiedAdmission) {
                    return AsyncBuildResult.failure("Certified construction cannot fill connection at "
                        + placement.worldPos + ": " + virtualMap.getBlockState(placement.worldPos));
                } else {
                    failedPlacements++;
                }
            }
            logNaturalGenerationPhase("blueprint", blueprintStartedAt);

            // Section order is decided from the total number of changes recorded in the virtual
            // world.
            AsyncBuildResult result = AsyncBuildResult.success(
                virtualMap,
                coveredBlockStatesLocal,
                tileDataByPosLocal,
                connectionPlacements,
                successfulPlacements,
                failedPlacements,
                connectionLayerActual,
                connectionLayerMaxDepthReachedLocal,
                supportRatioForDebug,
                burialRatioForDebug,
                shouldUseSectionOrder(virtualMap.getTotalChanges()),
                generateRoads,
                demolitionPositionSetLocal.toLongArray()
            );
            logNaturalGenerationPhase("async_total", asyncStartedAt);
            return result;
        } catch (Exception e) {
            logNaturalGenerationPhase("async_failed", asyncStartedAt);
            return AsyncBuildResult.failure("Async build failed: " + e.getMessage());
        }
    }

    /**
     * Picks section order when build time is off or not positive, or when changes per unit of
     * totalBuildTime exceed 4096. For example, 500000 changes over 100 give 5000 and section
     * order; over 200 they give 2500 and not.
     */
    private boolean shouldUseSectionOrder(int totalBlockChanges) {
        if (!useBuildTime || totalBuildTime <= 0) {
            return true;
        }
        double blocksPerTick = (double) totalBlockChanges / totalBuildTime;
        return blocksPerTick > LAYERED_PLACEMENT_MAX_CHANGES_PER_TICK;
    }

    /**
     * Applies one template entry to the virtual world and returns whether the position now holds
     * what the entry asks for. Covered states and tile data go into the caller's maps, keyed by
     * packed position.
     */
    private boolean placePreparedBlockAsync(VirtualWorld virtualMap, BlockPos targetPos, BlockState desiredState,
                                            CompoundTag tileData, boolean placeholderClear,
                                            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
                                            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal) {
        BlockState current = virtualMap.getBlockState(targetPos);
        long packedPos = targetPos.asLong();
        // A placeholder clear always succeeds: the previous state is recorded even when it is air,
        // and the block is set to air only if it isn't already.
        if (placeholderClear) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, current);
            if (!current.isAir()) {
                virtualMap.setBlockState(targetPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }
        // A non-placeholder entry without a state cannot be placed and reports failure.
        if (desiredState == null) {
            return false;
        }

        // 不可破坏的方块不记录为被覆盖方块
        boolean shouldRegister = !current.isAir() && current.getDestroySpeed(EmptyBlockGetter.INSTANCE, targetPos) != -1.0F;
        if (shouldRegister) {
            recordCoveredBlockState(coveredBlockStatesLocal, packedPos, current);
        }

        // The block already has the desired state, so nothing is written, but any tile data is
        // still stored in tileDataByPosLocal.
        if (current.equals(desiredState)) {
            if (tileData != null) {
                tileDataByPosLocal.put(packedPos, tileData);
            }
            return true;
        }

        // If the current block cannot be cleared, placement fails; any covered-state entry
        // recorded above stays in the map.
        if (!clearTargetPositionAsync(virtualMap, targetPos, current)) {
            return false;
        }

        // Tile data is stored only after the new state has been written.
        virtualMap.setBlockState(targetPos, desiredState);
        if (tileData != null) {
            tileDataByPosLocal.put(packedPos, tileData);
        }
        return true;
    }

    /*
     * Places a structure template's blocks into the world along two paths: the Async methods write
     * into a VirtualWorld, and the others write directly into a ServerLevel. For each BlockPlacement,
     * the target is checked against the placement rules, and the block being overwritten is recorded
     * once per position. The old block and any two-half partner are then cleared and the desired state
     * is written. Tile data is either gathered into a map (async path) or loaded into the block entity
     * at once and pushed to nearby players. Build-time fields and once-only log flags track the task's
     * lifecycle.
     */

    /**
     * For each distinct non-air placement position, clears the block there if it is a pre-clean
     * candidate, then walks upward clearing consecutive candidates. The walk stops at air, at a
     * non-candidate, or at the max build height. The upward walk runs even when the base block was
     * not a candidate. Example: candidates at y=65 and 66 and stone at 67 above a placement at
     * y=64 clears 65 and 66 and stops at 67.
     */
    private void preCleanPlacementColumnsAsync(VirtualWorld world, List<BlockPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return;
        }
        // Keyed by packed BlockPos longs; add returns false for a repeat, so a position listed
        // twice is processed once.
        CompactSectionPositionSet visited = new CompactSectionPositionSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int maxY = world.getMaxBuildHeight();
        for (BlockPlacement placement : placements) {
            if (placement.state == null || placement.state.isAir()) {
                continue;
            }
            long key = placement.worldPos.asLong();
            if (!visited.add(key)) {
                continue;
            }
            BlockPos pos = placement.worldPos;
            BlockState baseState = world.getBlockState(pos);
            if (BlockCleanupUtil.isPreCleanCandidate(baseState)) {
                clearTargetPositionAsync(world, pos, baseState);
            }
            // 向上清理同一列中连续的可预清理方块
            cursor.set(pos.getX(), pos.getY() + 1, pos.getZ());
            // maxY is exclusive, so the cursor never reads at or above the build limit.
            while (cursor.getY() < maxY) {
                BlockState state = world.getBlockState(cursor);
                if (state.isAir() || !BlockCleanupUtil.isPreCleanCandidate(state)) {
                    break;
                }
                clearTargetPositionAsync(world, cursor, state);
                cursor.move(Direction.UP);
            }
        }
    }

    /**
     * Returns true when the position ends up holding the desired state or was cleared as a
     * placeholder. Returns false when the rules forbid replacing, the desired state is null, or
     * the current block cannot be cleared. Tile data is not loaded here; it is only collected into
     * tileDataByPosLocal under the packed position.
     */
    private boolean placeBlockAsync(
            VirtualWorld world,
            BlockPlacement placement,
            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
            Long2ObjectOpenHashMap<CompoundTag> tileDataByPosLocal
    ) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = world.getBlockState(pos);

        // Recording happens before the write so the pre-existing block is known even though the
        // result is air; an already-air position needs no write.
        if (placement.isPlaceholderClear) {
            // 清理占位 这里真正写入空气前也要记录
            recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            return true;
        }

        // Placeholders skip the terrain check; otherwise replacement is refused unless the rules
        // allow it or the block already equals the target.
        if (requiresLocalTerrainChecks() && !isValidationPlaceholder(desiredState, placement.isPlaceholderClear)) {
            if (!placementRules.canReplace(currentState)
                    && !currentState.equals(desiredState)) {
                return false;
            }
        }

        // Runs before the equality shortcut, so a position that already holds the desired state is
        // still recorded as covered.
        recordCoveredBlockAsync(coveredBlockStatesLocal, placement, currentState);

        if (desiredState != null && currentState.equals(desiredState)) {
            // 状态一致 但 tile data 仍需补写
            if (placement.tileData != null) {
                tileDataByPosLocal.put(pos.asLong(), placement.tileData);
            }
            return true;
        }

        // recordCoveredBlockAsync returns early for a null state, so nothing is recorded for this
        // failure.
        if (desiredState == null) {
            return false;
        }

        // Fails only for an unbreakable block, and then nothing is written at this position.
        if (!clearTargetPositionAsync(world, pos, currentState)) {
            return false;
        }
        world.setBlockState(pos, desiredState);

        if (placement.tileData != null) {
            tileDataByPosLocal.put(pos.asLong(), placement.tileData);
        }

        return true;
    }

    /**
     * Same filters as recordCoveredBlock, but hardness is measured against EmptyBlockGetter
     * instead of the world, and the raw BlockState is stored rather than NBT.
     */
    private void recordCoveredBlockAsync(
            Long2ObjectOpenHashMap<BlockState> coveredBlockStatesLocal,
            BlockPlacement placement,
            BlockState currentState
    ) {
        // 记录覆盖前原始方块 非破坏会被排除
        if (placement.state == null) {
            return;
        }
        // 不记录空气
        if (currentState.isAir()) {
            return;
        }

        // 硬度 -1 的非破坏方块不记录（清理占位除外）
        if (!placement.isPlaceholderClear
                && currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, placement.worldPos) == -1.0f) {
            return;
        }

        long key = placement.worldPos.asLong();
        recordCoveredBlockState(coveredBlockStatesLocal, key, currentState);
    }

    /**
     * First write wins: a later call for the same position keeps the earlier state, so repeated
     * placements never overwrite the original ground. A null map is tolerated.
     */
    private static void recordCoveredBlockState(
            Long2ObjectOpenHashMap<BlockState> coveredBlockStates,
            long packedPos,
            BlockState state
    ) {
        // 每个位置只记录首个非空气的覆盖前状态
        if (coveredBlockStates == null
                || state == null
                || state.isAir()
                || coveredBlockStates.containsKey(packedPos)) {
            return;
        }

        coveredBlockStates.put(packedPos, state);
    }

    /**
     * Returns false only for a block with hardness -1; every other block becomes air, together
     * with its matching other half.
     */
    private boolean clearTargetPositionAsync(VirtualWorld world, BlockPos pos, BlockState currentState) {
        if (currentState.isAir()) {
            return true;
        }

        if (currentState.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) == -1.0F) {
            return false;
        }

        // Double plants clear both halves directly; the partner is removed only if it is also a
        // double plant of the same block.
        if (BlockCleanupUtil.isDoublePlantBlock(currentState)) {
            DoubleBlockHalf half = currentState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            // UPPER looks one below for its partner, LOWER one above.
            BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
            BlockState otherState = world.getBlockState(otherPos);
            if (HywLogger.ENABLE_BLOCK_CLEANUP_LOG) {
                HywLogger.LOGGER.info(
                        "Cleanup | Double plant direct clear (async) | pos={} otherPos={} state={} otherState={}",
                        pos, otherPos, currentState, otherState
                );
            }
            world.setBlockState(pos, Blocks.AIR.defaultBlockState());
            if (BlockCleanupUtil.isDoublePlantBlock(otherState)
                    && otherState.is(currentState.getBlock())) {
                world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
            }
            return true;
        }

        // Other two-half blocks go through the stricter partner check below before this position
        // is set to air.
        clearDoubleBlockPartnerAsync(world, pos, currentState);
        world.setBlockState(pos, Blocks.AIR.defaultBlockState());
        return true;
    }

    /**
     * Removes the other half only when it carries the opposite half value and the same block.
     * Example: the lower half of a door at y=64 clears y=65 only if that is the upper half of the
     * same door; an unrelated block or a same-half stack is left alone.
     */
    private void clearDoubleBlockPartnerAsync(VirtualWorld world, BlockPos pos, BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return;
        }

        DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
        BlockPos otherPos = half == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
        BlockState otherState = world.getBlockState(otherPos);

        if (otherState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && otherState.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != half
                && otherState.is(state.getBlock())) {
            world.setBlockState(otherPos, Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * 启用快速通道模式
     */
    public void enableFastTrack() {
        // A finished or failed task ignores the request.
        if (completed || failed) {
            return;
        }
        this.fastTrack = true;
    }

    /**
     * 启用立即完成模式
     */
    public void enableInstantCompletion() {
        if (completed || failed) {
            return;
        }
        // Instant completion always implies fast track.
        this.fastTrack = true;
        this.instantCompletion = true;
    }

    /**
     * Negative input is clamped to 0 before conversion; example: 30 seconds becomes 600 ticks.
     */
    public boolean updateBuildTimeSeconds(long buildTimeSeconds, long currentTick) {
        long newTotalBuildTime = Math.max(0L, buildTimeSeconds) * 20L;
        return updateBuildTimeTicks(newTotalBuildTime, currentTick);
    }

    /**
     * Returns false when the task is finished or the total is unchanged, and true whenever the
     * total was replaced.
     */
    private boolean updateBuildTimeTicks(long newTotalBuildTime, long currentTick) {
        if (completed || failed) {
            return false;
        }

        if (newTotalBuildTime == totalBuildTime) {
            return false;
        }

        long oldTotal = totalBuildTime;
        totalBuildTime = newTotalBuildTime;

        // 已开始的任务按当前进度重新计算起始时间
        if (startTime >= 0) {
            // Async tasks measure progress by time. Other tasks prefer the ratio of completed to
            // total operations and fall back to time. Example: old total 600, elapsed 300 gives
            // 0.5; a new total of 1000 at tick 5000 moves the start to 4500 and elapsed to 500.
            double progress;
            if (asyncWorldBuild) {
                progress = oldTotal > 0 ? (double) elapsedTime / (double) oldTotal : 0.0;
            } else if (getTotalOperationCount() > 0) {
                progress = (double) getCompletedOperationCount() / (double) getTotalOperationCount();
            } else if (oldTotal > 0) {
                progress = (double) elapsedTime / (double) oldTotal;
            } else {
                progress = 0.0;
            }
            // Clamping keeps an overrun or a bad ratio from placing the start after currentTick or
            // before the full span.
            progress = Math.min(1.0, Math.max(0.0, progress));

            long adjustedStart = currentTick - Math.round(progress * (double) newTotalBuildTime);
            // The start cannot go below 0, so early in a world's life the elapsed time can come
            // out shorter than the progress implies.
            startTime = Math.max(0L, adjustedStart);
            elapsedTime = Math.max(0L, currentTick - startTime);
        }

        return true;
    }

    // ========== 日志方法 ==========
    
    private void logTaskStarted() {
        if (!HywLogger.ENABLE_BUILDING_TASK_LOG) {
            return;
        }
        if (startLogged) {
            return;
        }
        startLogged = true;

        // The count comes from getTotalBlockOperationCount, which is taken at the moment the start
        // is first logged.
        int totalBlocks = getTotalBlockOperationCount();
        int totalEntities = pendingEntities != null ? pendingEntities.size() : 0;

        LOGGER.info("建造开始 | 模板:{} | 任务:{} | 计划时长:{}tick | 方块数:{} | 实体数:{}",
            templateId, taskId, totalBuildTime, totalBlocks, totalEntities);
    }

    private void logTaskCompleted() {
        if (!HywLogger.ENABLE_BUILDING_TASK_LOG) {
            return;
        }
        if (finishLogged) {
            return;
        }
        finishLogged = true;

        // Locale.ROOT keeps the coordinates as ASCII digits; a null position prints placeholders
        // instead of throwing.
        String positionText = position != null
            ? String.format(Locale.ROOT, "(%d,%d,%d)", position.getX(), position.getY(), position.getZ())
            : "(?, ?, ?)";

        LOGGER.info("建造完成 | 位置:{} | 模板:{} | 任务:{} | 实际时长:{}tick | " +
            "成功放置:{} | 失败:{}",
            positionText, templateId, taskId, elapsedTime, placedBlocks, failedBlocks);
    }

    private void logTaskFailed() {
        if (!HywLogger.ENABLE_BUILDING_TASK_LOG) {
            return;
        }
        if (failureLogged) {
            return;
        }
        failureLogged = true;

        // A failure without a stored reason still logs a fixed fallback text.
        String reason = failureReason != null ? failureReason : "未知原因";

        LOGGER.warn("建造失败 | 模板:{} | 任务:{} | 原因:{}",
            templateId, taskId, reason);
    }

    /**
     * Compares the block now in the world with the original passed in; if terrain preparation left
     * it unchanged, nothing is stored.
     */
    private void recordPreparedTerrainChange(ServerLevel level, BlockPos pos, BlockState original) {
        BlockState written = level.getBlockState(pos);
        if (written.equals(original)) {
            return;
        }

        long key = pos.asLong();
        preparedTerrainOriginalStates.putIfAbsent(key, original);
        preparedTerrainWrittenStates.put(key, written);
    }

    /**
     * Used by placeBlock instead of calling the rules directly. Example: grass that preparation
     * turned into dirt is judged as grass while the dirt is still there. If something else has
     * changed the block since, written no longer equals current and replacement is refused.
     */
    private boolean canReplacePreparedTerrain(ServerLevel level, BlockPos pos) {
        BlockState current = level.getBlockState(pos);
        if (placementRules.canReplace(current)) {
            return true;
        }

        // 当前方块是地形准备写入的结果时 按写入前的原始方块判断
        long key = pos.asLong();
        BlockState written = preparedTerrainWrittenStates.get(key);
        return written != null
            && written.equals(current)
            && placementRules.canReplace(preparedTerrainOriginalStates.get(key));
    }

    /**
     * 清理占位或占位方块不做地形替换校验
     */
    private static boolean isValidationPlaceholder(BlockState state, boolean placeholderClear) {
        // && binds tighter than ||, so this is a placeholder clear, or a non-null state whose
        // block is a PlaceholderBlock.
        return placeholderClear || state != null && state.getBlock() instanceof PlaceholderBlock;
    }

    /**
     * Solid means the block blocks motion and is not one of the states the rules treat as
     * passable; null is never solid.
     */
    private static boolean isSolidSupport(BlockState state) {
        return state != null && state.blocksMotion() && !TemplatePlacementRules.isSupportPassable(state);
    }

    /**
     * With local terrain checks the rules decide; without them, only passable support states may
     * be extended through.
     */
    private boolean canReplaceForConnectionLayer(BlockState state) {
        return requiresLocalTerrainChecks()
            ? placementRules.canExtendConnectionThrough(state)
            : TemplatePlacementRules.isSupportPassable(state);
    }

    /**
     * Live-world placement with the same result meaning as placeBlockAsync. Tile data is applied
     * here at once, and failure of the world's setBlock also counts as failure.
     */
    private boolean placeBlock(ServerLevel level, BlockPlacement placement) {
        BlockPos pos = placement.worldPos;
        BlockState desiredState = placement.state;
        BlockState currentState = level.getBlockState(pos);

        if (placement.isPlaceholderClear) {
            // Under certified terrain admission, an unbreakable non-air block cannot be cleared
            // and the clear fails.
            if (usesCertifiedTerrainAdmission()
                    && !currentState.isAir()
                    && currentState.getDestroySpeed(level, pos) == -1.0f) {
                return false;
            }
            // Certified support positions are kept in place and reported as done without recording
            // anything.
            if (certifiedSupportPositions.contains(pos.asLong())) {
                return true;
            }
            recordCoveredBlock(level, placement, currentState);
            if (currentState.isAir()) {
                return true;
            }
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), PLACE_FLAGS);
        }

        if (requiresLocalTerrainChecks()
                && !isValidationPlaceholder(desiredState, placement.isPlaceholderClear)) {
            if (!canReplacePreparedTerrain(level, pos)
                    && !currentState.equals(desiredState)) {
                return false;
            }
        }
        
        // 放置逻辑
        if (desiredState != null && !desiredState.isAir()) {
            BlockCleanupUtil.clearDoublePlantColumn(level, pos, "building_place");
        }
        recordCoveredBlock(level, placement, currentState);

        // A matching block is not rewritten, but its block entity still gets the tile data and the
        // client update.
        if (currentState.equals(desiredState)) {
            applyTileData(level, pos, placement);
            return true;
        }

        if (!BlockCleanupUtil.clearTargetPosition(level, pos, currentState)) {
            return false;
        }

        // If the world rejects the write, tile data is not applied and the placement counts as
        // failed.
        if (!level.setBlock(pos, desiredState, PLACE_FLAGS)) {
            return false;
        }

        applyTileData(level, pos, placement);
        return true;
    }

    /**
     * 记录被覆盖的方块状态
     * <p>
     * 过滤规则:
     * <ul>
     *   <li>跳过模板状态为 null 的位置</li>
     *   <li>跳过空气方块</li>
     *   <li>跳过硬度=-1 的非破坏方块（如基岩、屏障），清理占位除外</li>
     * </ul>
     * </p>
     */
    private void recordCoveredBlock(ServerLevel level, BlockPlacement placement, BlockState currentState) {
        if (placement.state == null) {
            return;
        }
        // 不记录被覆盖的空气
        if (currentState.isAir()) {
            return;
        }
        // 不记录硬度 -1 的非破坏方块
        if (!placement.isPlaceholderClear
                && currentState.getDestroySpeed(level, placement.worldPos) == -1.0f) {
            return;
        }
        long key = placement.worldPos.asLong();
        if (!coveredBlocks.containsKey(key)) {
            coveredBlocks.put(key, NbtUtils.writeBlockState(currentState));
        }
    }

    /**
     * 应用方块实体数据
     */
    private void applyTileData(ServerLevel level, BlockPos pos, BlockPlacement placement) {
        BlockEntity blockEntity = level.getBlockEntity(pos);

        if (HywLogger.ENABLE_BUILD_TEMPLATE_LOG
                && placement.state != null
                && placement.state.is(ModBlocks.SPAWN_POINT.get())) {
            if (blockEntity == null) {
                LOGGER.warn("建筑放置 | 生成点BE为空 pos={} tileDataPresent={}",
                    pos,
                    placement.tileData != null);
            } else {
                LOGGER.info("建筑放置 | 应用生成点NBT pos={} tileDataPresent={} keys={}",
                    pos,
                    placement.tileData != null,
                    placement.tileData != null ? placement.tileData.getAllKeys() : "null");
            }
        }
        if (blockEntity != null && placement.tileData != null) {
            boolean allowTileLoad = (template != null && template.includesBlockData()) || (blockEntity instanceof SpawnPointBlockEntity);
            if (allowTileLoad) {
                CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(placement.tileData);
                blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                TemplateLootTableHelper.finishLootTableContainerPlacement(level, pos, blockEntity, tagCopy);
            }
        }
        
        // 特殊处理生成点标签数据
        if (blockEntity instanceof SpawnPointBlockEntity spawnPoint) {
            // Applied after any NBT load, so the task's pause flag wins over a paused value in the
            // tile data.
            spawnPoint.setPaused(pauseAllSpawnPoints);
            if (structureGroupId != null) {
                spawnPoint.setStructureGroup(structureGroupId, pauseAllSpawnPoints);
            }
            spawnPoint.setChanged();
            spawnPoint.sync();
        }
        
        // 通知客户端方块实体更新
        if (blockEntity != null) {
            blockEntity.setChanged();
            Packet<?> updatePacket = blockEntity.getUpdatePacket();
            if (updatePacket != null) {
                ChunkPos chunkPos = new ChunkPos(pos);
                // Sent to each player the chunk map returns for this chunk.
                for (ServerPlayer player : level.getChunkSource().chunkMap.getPlayers(chunkPos, false)) {
                    player.connection.send(updatePacket);
                }
                // Sent only when the block entity produced an update packet.
                FreecamViewTracker.sendBlockEntityUpdate(level, pos, updatePacket);
            }
        }
    }

    /*
     * Holds the full state of one job that places a structure template into a server level. That state
     * covers the placement parameters (template, entrance position, rotation, player yaw and feature
     * flags), the prepared placements, progress counters, async build results, lighting queues and
     * chunk-ticket bookkeeping. save() writes only the persistent subset to NBT, and
     * discardRuntimeDataForHistory() drops the heavy runtime caches so a finished task can be kept
     * cheaply. Template-space positions are rotated by the requested rotation plus the quarter turns
     * between the template's saved yaw and the current yaw, then shifted so the template entrance
     * lands on the stored entrance. Player feedback goes only to an online player found by name, and
     * never for "SYSTEM" tasks.
     */

    /**
     * Writes identity, parameters and progress counters. Nullable values (group, simulation
     * building, failure reason, bounds, registered id) are written only when present, so a loader
     * must treat those keys as optional. Runtime caches, async results, light queues,
     * placementDebug and asyncWorldBuild are never written.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("taskId", taskId);
        // The member index is written only together with the group id, so it has no meaning
        // without that key.
        if (structureGroupId != null) {
            tag.putUUID("StructureGroup", structureGroupId);
            tag.putInt("StructureGroupMember", structureGroupMember);
        }
        if (simulationBuildingId != null) {
            tag.putUUID("SimulationBuilding", simulationBuildingId);
        }
        tag.putString("templateId", templateId);
        tag.putLong("position", position.asLong());
        tag.putInt("rotation", rotation);
        tag.putFloat("currentPlayerYaw", currentPlayerYaw);
        tag.putLong("totalBuildTime", totalBuildTime);
        tag.putString("playerName", playerName);
        tag.putBoolean("useBuildTime", useBuildTime);
        tag.putBoolean("generateConnectionLayer", generateConnectionLayer);
        tag.putBoolean("terrainCheck", terrainCheck);
        if (usesCertifiedTerrainAdmission()) {
            tag.put("CertifiedTerrainAdmission", certifiedTerrainAdmission.save());
        }
        tag.putBoolean("pauseAllSpawnPoints", pauseAllSpawnPoints);
        tag.putBoolean("preserveAllPlaceholders", preserveAllPlaceholders);
        tag.putBoolean("generateRoads", generateRoads);
        tag.putInt("currentIndex", currentIndex);
        tag.putInt("currentEntityIndex", currentEntityIndex);
        tag.putLong("startTime", startTime);
        tag.putLong("elapsedTime", elapsedTime);
        tag.putBoolean("completed", completed);
        tag.putBoolean("failed", failed);
        if (failureReason != null) {
            tag.putString("failureReason", failureReason);
        }
        tag.putInt("placedBlocks", placedBlocks);
        tag.putInt("failedBlocks", failedBlocks);
        if (minPos != null) {
            tag.putLong("minPos", minPos.asLong());
        }
        if (maxPos != null) {
            tag.putLong("maxPos", maxPos.asLong());
        }
        if (registeredBuildingId != null) {
            tag.putUUID("registeredBuildingId", registeredBuildingId);
        }
        tag.putBoolean("fastTrack", fastTrack);
        tag.putBoolean("preparing", preparing);
        tag.putBoolean("prepareCompleted", prepareCompleted);
        tag.putBoolean("preCleaned", preCleaned);
        tag.putBoolean("terrainTransitionApplied", terrainTransitionApplied);
        tag.putInt("placementOrderVersion", PLACEMENT_ORDER_VERSION);
        return tag;
    }

    /**
     * Returns true only for a JSON boolean true. A string "true", a number 1, a missing key, a
     * null template or null attributes all give false.
     */
    private static boolean isTemplateAttributeEnabled(HywStructureTemplate template, String key) {
        if (template == null || key == null) {
            return false;
        }
        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return false;
        }
        JsonElement element = attributes.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()
            && element.getAsBoolean();
    }

    /**
     * Reads min_burial_rate and max_burial_rate with defaults 0 and 1, clamps both into [0, 1] and
     * swaps them if they are inverted. Example: min 1.5 and max 0.2 clamp to 1.0 and 0.2, then
     * swap to give {0.2, 1.0}. Index 0 of the result is always the lower bound.
     */
    private static double[] resolveBurialConstraints(HywStructureTemplate template) {
        double min = getTemplateAttributeDouble(template, "min_burial_rate", 0d);
        double max = getTemplateAttributeDouble(template, "max_burial_rate", 1d);

        min = Mth.clamp(min, 0d, 1d);
        max = Mth.clamp(max, 0d, 1d);
        if (min > max) {
            double temp = min;
            min = max;
            max = temp;
        }
        return new double[]{min, max};
    }

    /**
     * Accepts a JSON number or a numeric string: "0.3" gives 0.3. An unparsable string such as
     * "abc", a boolean, an array, an object, JSON null or a missing key all give defaultValue.
     */
    private static double getTemplateAttributeDouble(HywStructureTemplate template, String key, double defaultValue) {
        if (template == null || key == null) {
            return defaultValue;
        }
        Map<String, JsonElement> attributes = template.getCustomAttributes();
        if (attributes == null) {
            return defaultValue;
        }
        JsonElement element = attributes.get(key);
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            if (primitive.isString()) {
                try {
                    return Double.parseDouble(primitive.getAsString());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Applies rotation / 90 quarter turns one at a time and recomputes the size after each turn.
     * Integer division means 100 acts as one turn and a negative value as none, so callers pass a
     * normalized multiple of 90. Example: size (5,3,7), pos (1,0,2), rotation 90 gives (2,0,3). A
     * second turn with the swapped size (7,3,5) gives (3,0,4).
     */
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        BlockPos result = pos;
        BlockPos currentSize = size;

        for (int i = 0; i < rotation / 90; i++) {
            // 旋转90度：(x, y, z) -> (z, y, width - 1 - x)
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();

            result = new BlockPos(newX, result.getY(), newZ);
            // 尺寸也需要更新：交换宽和深
            int temp = currentSize.getX();
            // After a quarter turn the x extent is the old z extent. Without this swap, the second
            // and third turns would mirror against the wrong width.
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }

        return result;
    }

    /**
     * Closed-form, allocation-free version of transformPosition that returns a packed long. -90
     * normalizes to 270, and any value that is not a multiple of 90 falls to the identity. The 270
     * case equals three iterated turns: (x,z) becomes (z, X-1-x), then (X-1-x, Z-1-z), then
     * (Z-1-z, x).
     */
    private static long transformCoordinatesPacked(int x, int y, int z, BlockPos size, int rotation) {
        return switch (normalizeRotation(rotation)) {
            case 90 -> BlockPos.asLong(z, y, size.getX() - 1 - x);
            case 180 -> BlockPos.asLong(size.getX() - 1 - x, y, size.getZ() - 1 - z);
            case 270 -> BlockPos.asLong(size.getZ() - 1 - z, y, x);
            default -> BlockPos.asLong(x, y, z);
        };
    }

    /**
     * The position formula (x,z) -> (z, W-1-x) is a counterclockwise quarter turn in Minecraft
     * axes, so 90 maps to COUNTERCLOCKWISE_90 and 270 to CLOCKWISE_90. The input is not normalized
     * here, so -90 or 450 falls to NONE.
     */
    private static BlockState transformBlockState(BlockState state, int rotation) {
        Rotation blockRotation = switch (rotation) {
            case 90 -> Rotation.COUNTERCLOCKWISE_90;
            case 180 -> Rotation.CLOCKWISE_180;
            case 270 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };

        return state.rotate(blockRotation);
    }

    /**
     * Folds any angle into [-180, 180] by whole turns; for example, 350 becomes -10 and -540
     * becomes -180.
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180f) {
            angle -= 360f;
        }
        while (angle < -180f) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Java's % keeps the sign of the dividend, so -90 % 360 is -90 and adding 360 gives 270; 450
     * becomes 90.
     */
    private static int normalizeRotation(int rotation) {
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }
        return rotation;
    }

    /**
     * The flag is set even when the player is offline, so each task tries to deliver a failure
     * message at most once per load.
     */
    private void notifyFailureMessage(ServerLevel level, Component message) {
        if (failureMessageSent || level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            player.sendSystemMessage(message);
        }
        failureMessageSent = true;
    }

    /**
     * Shows the ratios as percentages with two decimals; a supportRatio of 0.8734 prints as
     * 87.34%. Locale.ROOT keeps the decimal point independent of the server locale.
     */
    private void reportPlacementDebug(ServerLevel level, AsyncBuildResult result) {
        if (!placementDebug || placementDebugReported || result == null) {
            return;
        }
        if (level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player == null) {
            return;
        }
        placementDebugReported = true;
        player.sendSystemMessage(Component.literal(
            String.format(
                Locale.ROOT,
                "[HYW] 放置调试 | 模板=%s | 支持率=%.2f%% | 掩埋率=%.2f%%",
                templateId,
                result.supportRatio * 100d,
                result.burialRatio * 100d
            )
        ));
    }

    public void setPlacementDebug(boolean placementDebug) {
        this.placementDebug = placementDebug;
    }

    /**
     * The percentage is floor(current * 100 / total) clamped to 0..100; for example, 37 of 120
     * gives 30.83, which floors to 30. A total of 0 or less reports 0. An update is skipped when
     * both stage and percentage repeat. The last values are recorded even when the player is
     * offline.
     */
    private void notifyStageProgress(ServerLevel level, String stage, int current, int total) {
        if (level == null || isSystemTask() || playerName == null || playerName.isEmpty()) {
            return;
        }
        int percentage = total <= 0 ? 0 : Mth.clamp((int) Math.floor(current * 100d / total), 0, 100);
        if (stage.equals(lastProgressStage) && percentage == lastProgressPercentage) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(playerName);
        if (player != null) {
            // The true flag shows the message on the action bar rather than in chat; the stage
            // string is appended to a translation key prefix.
            player.displayClientMessage(
                Component.translatable(
                    "message.hundred_years_war.building_generation_progress",
                    Component.translatable("message.hundred_years_war.building_generation_stage." + stage),
                    percentage
                ),
                true
            );
        }
        lastProgressStage = stage;
        lastProgressPercentage = percentage;
    }

    private static boolean shouldUseAsyncWorldBuild(String playerName) {
        return BuildingTaskExecutionPolicy.shouldUseAsyncWorldBuild(playerName);
    }

    /**
     * Releases template, placements, async results and light queues after the build while keeping
     * every field save() writes. Final collections are cleared in place because they cannot be
     * reassigned. Afterwards getNonAirPlacementPositions finds no async set and no placements,
     * falls to the template path and, with template null, returns an empty set. getTemplateName
     * then falls back to templateId.
     */
    void discardRuntimeDataForHistory() {
        template = null;
        preparedPlacementData = null;
        pendingPlacements = Collections.emptyList();
        pendingEntities = Collections.emptyList();
        connectionColumns = Collections.emptyList();
        connectionPlacements = Collections.emptyList();
        coveredBlocks.clear();
        asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
        terrainTransitionFootprintColumns.clear();
        placeholderClearPositions.clear();
        waterSurfaceCheckPositions = Collections.emptyList();
        burialCheckPositions = Collections.emptyList();
        requiredChunksForBuilding = Collections.emptyList();
        requiredSnapshotSections = new long[0];
        asyncSnapshotCapture = null;
        asyncBuildFuture = null;
        asyncBuildResult = null;
        asyncPostProcessPositions = new long[0];
        asyncTileDataPositions = new long[0];
        asyncNonAirPlacementPositions = null;
        asyncConnectionHistoryBlocks = null;
        pendingSectionUpdates.clear();
        pendingChunkLightUpdates.clear();
        pendingLightSectionStatuses.clear();
        pendingLightSectionCount = 0;
        pendingFullChunkUpdates.clear();
        pendingLightTaskBarriers.clear();
        relitChunks.clear();
        pendingLightPacketChunks.clear();
        sentLightPacketChunks.clear();
        postProcessLightChunks.clear();
        pendingFinalLightBarrierChunks.clear();
        poiTypeCache.clear();
    }

    // ==================== Getters ====================

    public UUID getTaskId() {
        return taskId;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * 更新模板ID（忽略空值或空白ID）
     */
    void updateTemplateId(String newTemplateId) {
        if (newTemplateId != null && !newTemplateId.isBlank()) {
            this.templateId = newTemplateId;
        }
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public UUID getRegisteredBuildingId() {
        return registeredBuildingId;
    }

    public void setRegisteredBuildingId(UUID registeredBuildingId) {
        this.registeredBuildingId = registeredBuildingId;
    }

    public List<ChunkPos> getRequiredChunks() {
        return requiredChunksForBuilding;
    }

    public boolean isHoldingChunkTickets() {
        return chunkTicketsHeld;
    }

    /**
     * 是否生成道路
     */
    public boolean shouldGenerateRoads() {
        return generateRoads;
    }

    /**
     * 获取模板
     */
    public HywStructureTemplate getTemplate() {
        return template;
    }

    /**
     * 获取建筑入口坐标
     */
    public BlockPos getEntrancePos() {
        return position;
    }

    /**
     * 获取总方块放置数量
     */
    public int getTotalPlacementCount() {
        // Reports block operations only; entity operations are counted separately in getProgress.
        return getTotalBlockOperationCount();
    }

    /**
     * 获取所有非空气方块位置（世界坐标）
     * <p>
     * 优先使用异步建造记录的位置，其次从待放置列表获取，否则从模板重新计算。
     * </p>
     */
    public LongSet getNonAirPlacementPositions() {
        // Returns the recorded set itself, so changes made by a caller are seen by later calls.
        if (asyncWorldBuild && asyncNonAirPlacementPositions != null) {
            return asyncNonAirPlacementPositions;
        }

        LongOpenHashSet positions = new LongOpenHashSet();

        // 如果已完成放置或还未准备数据，尝试从模板重新计算
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            return collectNonAirPositionsFromTemplate();
        }

        // 从待放置列表获取
        for (BlockPlacement placement : pendingPlacements) {
            // Null and air states are skipped, so the set holds only positions that receive a real
            // block.
            if (placement.state != null && !placement.state.isAir()) {
                positions.add(placement.worldPos.asLong());
            }
        }

        return positions;
    }

    /**
     * 从模板重新计算非空气方块位置
     */
    private LongOpenHashSet collectNonAirPositionsFromTemplate() {
        LongOpenHashSet positions = new LongOpenHashSet();
        if (template == null || position == null) {
            return positions;
        }

        // The difference between saved and current yaw is rounded to the nearest quarter turn.
        // Example: saved 90 and current -45 give 135, and 135 / 90 = 1.5 rounds to 2, giving 180.
        // Saved 10 and current 170 give -160, which rounds to -180 and normalizes to 180.
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);

        int totalRotation = normalizeRotation(rotation + relativeRotation);
        BlockPos entrance = template.getEntrance();
        // A template without an entrance is anchored at its origin corner.
        if (entrance == null) {
            entrance = BlockPos.ZERO;
        }
        BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
        // The offset places the rotated entrance exactly at position; every rotated block is
        // shifted by the same amount.
        BlockPos offset = position.subtract(transformedEntrance);

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> orderedChunks = getOrderedTemplateChunks();

        for (var entry : orderedChunks) {
            var chunkPos = entry.getKey();
            var chunk = entry.getValue();

            // Scans all 4096 cells of each 16-cube template chunk; chunk coordinates are
            // multiplied by 16 to get template-space positions.
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = chunk.getBlock(x, y, z);
                        // Placeholder blocks are left out unless preserveAllPlaceholders is set,
                        // which matches the placeholder filtering described for that flag.
                        if (state != null && !state.isAir() && (!state.is(ModBlocks.PLACEHOLDER_BLOCK.get()) || preserveAllPlaceholders)) {
                            BlockPos relativePos = new BlockPos(
                                chunkPos.x * 16 + x,
                                chunkPos.y * 16 + y,
                                chunkPos.z * 16 + z
                            );
                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            BlockPos worldPos = offset.offset(transformedPos);
                            positions.add(worldPos.asLong());
                        }
                    }
                }
            }
        }

        return positions;
    }

    /**
     * Async mode reports 0 until a successful result exists and then counts applied world changes
     * plus processed entities. Example: 900 changes and 100 entities, with 450 applied and 20
     * processed, gives 470 / 1000 = 0.47. With no operations at all, it reports 1 only after the
     * result is applied. Sync mode reports 1 for an empty job.
     */
    public float getProgress() {
        if (asyncWorldBuild) {
            if (completed) {
                return 1f;
            }
            if (asyncBuildResult == null || !asyncBuildResult.success) {
                return 0f;
            }

            int totalWorldChanges = getTotalAsyncWorldChangeCount();
            int totalEntities = getTotalEntityOperationCount();
            int totalOperations = totalWorldChanges + totalEntities;
            if (totalOperations <= 0) {
                return asyncBuildApplied ? 1f : 0f;
            }

            int completedOperations = getAppliedAsyncWorldChangeCount() + Math.min(currentEntityIndex, totalEntities);
            return Mth.clamp((float) completedOperations / (float) totalOperations, 0f, 1f);
        }

        int totalOperations = getTotalOperationCount();
        if (totalOperations <= 0) {
            return 1f;
        }
        return Mth.clamp((float) getCompletedOperationCount() / (float) totalOperations, 0f, 1f);
    }

    public long getTotalBuildTimeTicks() {
        return useBuildTime ? totalBuildTime : 0L;
    }

    public boolean isBuildTimeEnabled() {
        return useBuildTime;
    }

    /**
     * The player name "SYSTEM" marks tasks with no player to notify; every notification method
     * returns early for them.
     */
    private boolean isSystemTask() {
        return "SYSTEM".equals(playerName);
    }

    public String getTemplateName() {
        // Falls back to the stored id once the template has been released or before it is loaded.
        return template != null ? template.getName() : templateId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public int getPlacedBlocks() {
        return placedBlocks;
    }

    public int getFailedBlocks() {
        return failedBlocks;
    }

    /**
     * 获取建造包围盒的中心点坐标，包围盒未知时返回入口坐标
     */
    public BlockPos getCenterPosition() {
        if (minPos == null || maxPos == null) {
            return position;
        }
        return new BlockPos(
            (minPos.getX() + maxPos.getX()) / 2,
            (minPos.getY() + maxPos.getY()) / 2,
            (minPos.getZ() + maxPos.getZ()) / 2
        );
    }

    /**
     * 判断是否为系统自动生成的建筑
     */
    public boolean isSystemGenerated() {
        return "SYSTEM".equals(playerName);
    }

    public BlockPos getMinPos() {
        return minPos;
    }

    public BlockPos getMaxPos() {
        return maxPos;
    }

}
