/*
 * Describes one structure build: a template placed at a position with a rotation, plus option
 * flags, progress counters and failure state. Every public constructor chains into the full
 * constructor. That constructor loads the template unless one is given, derives the placement
 * rules, checks the certified request, and then either prepares placements at once or sets
 * preparing for later. The CompoundTag constructor restores saved state and sends any unfinished
 * task back to preparation, which completeAsyncPreparation later carries out. The nested types
 * hold single placements, per-section change batches and the outcome of an asynchronous build.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Once failed or completed is set, completeAsyncPreparation returns at once, so both flags act as
 * terminal states for preparation.
 */
public class BuildingTask {
    /**
     * Comes from UUID.randomUUID() for new tasks and from the saved "taskId" on reload, so one
     * task keeps the same id across saves.
     */
    private final UUID taskId;
    private String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw; // 触发建造时的玩家朝向
    private long totalBuildTime; // 总建造时间（GT）
    private final String playerName; // 触发建造的玩家名
    private final boolean generateConnectionLayer; // 是否生成连接层（由模板放置规则决定）
    private final boolean terrainCheck; // 是否进行地形检查
    private final CertifiedTerrainAdmission certifiedTerrainAdmission;
    private final boolean pauseAllSpawnPoints; // 是否在建造期间暂停所有刷怪点
    private final boolean preserveAllPlaceholders; // 是否保留所有占位方块
    private final boolean generateRoads; // 是否生成道路
    private final boolean useBuildTime; // 是否走真实建造时间流程

    private final boolean asyncWorldBuild;
    private final TemplatePlacementRules placementRules;
    /**
     * Either the preloaded template passed in or the one loaded by templateId. It can be null, and
     * both constructors then mark the task failed.
     */
    private HywStructureTemplate template;
    /**
     * On reload this is set back to 0 for any unfinished task, so a restored index never outlives
     * a save and load.
     */
    private int currentIndex = 0;
    private int currentEntityIndex = 0; // 当前实体生成位置索引
    private long startTime = -1; // 开始建造时的游戏时间（GT），-1表示未开始
    private long elapsedTime = 0; // 已经过的时间（GT）
    /**
     * Restored from the "StructureGroup" and "SimulationBuilding" UUID keys. These stay null when
     * the keys are absent or when the task was made by a normal constructor.
     */
    private UUID structureGroupId;
    private UUID simulationBuildingId;
    private int structureGroupMember;

    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false; // 是否已预清理
    private boolean terrainTransitionApplied = false; // 是否已应用地形过渡

    /** 是否正在等待准备方块 */
    private volatile boolean preparing = false;
    /** 准备完成标记 */
    private volatile boolean prepareCompleted = false;
    /**
     * Restored from the tag but not cleared when an unfinished task is reset on reload, unlike
     * currentIndex, startTime and elapsedTime.
     */
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean fastTrack = false; // 是否为快速通道任务
    /**
     * Starts as an empty mutable list. The AsyncBuildResult type also carries a
     * connectionPlacements list of the same element type.
     */
    private List<BlockPlacement> connectionPlacements = new ArrayList<>(); // 连接层方块放置列表
    // 连接层统计信息
    private int connectionLayerActualPositions = 0; // 连接层实际位置数量
    private int connectionLayerMaxDepthReached = 0; // 连接层实际达到的最大深度
    /**
     * Stays true unless completeAsyncPreparation runs with the connection layer, terrain check or
     * certified admission in use. In that case it is set to false.
     */
    private boolean connectionLayerReady = true;
    /**
     * These three flags record whether start, finish and failure have been logged. On reload they
     * are set from startTime, completed and failed, so restored states count as logged already.
     */
    private boolean startLogged = false;
    private boolean finishLogged = false;
    private boolean failureLogged = false;
    /**
     * Fixed at construction: true only when no certified terrain admission is used and the
     * template enables "generate_on_water_surface".
     */
    private final boolean templateRequestsWaterSurfaceValidation;
    /**
     * The readiness and initialized flags are both set to the negation of
     * templateRequestsWaterSurfaceValidation. A task that needs no water check therefore starts
     * with nothing pending.
     */
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationInitialized = false;
    private final double minBurialRate; // 最小可接受埋深率
    private final double maxBurialRate; // 最大可接受埋深率
    private BlockPos minPos = null; // 模板包围盒最小点
    private BlockPos maxPos = null; // 模板包围盒最大点
    /**
     * Restored only when the "minPos", "maxPos" and "registeredBuildingId" keys are present,
     * otherwise left null.
     */
    private UUID registeredBuildingId = null; // 注册的建筑ID

    /** 方块放置信息 */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer; // 是否为连接层方块
        final boolean isPlaceholderClear; // 是否为占位方块清理

        /**
         * Short constructor for a normal block: both isConnectionLayer and isPlaceholderClear
         * default to false through the chained constructors.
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
     * Groups the changes that fall in one section, keyed by sectionKey. relativePositions and
     * states are separate arrays for the same entries.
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
            if (placementOrderVersion != 1) {
                logWarn("BuildingTask | 旧版放置顺序任务将异步重建 | taskId={} templateId={} oldVersion={} -> {}",
                    taskId, templateId, placementOrderVersion, 1);
            }
            this.currentIndex = 0;
            this.startTime = -1L;
            this.elapsedTime = 0L;
            this.preparing = true;
            this.prepareCompleted = false;
        }
    }

    /**
     * Finishes a deferred preparation. It always uses the asynchronous preparation path, whatever
     * asyncWorldBuild says, and does nothing unless the task is preparing and neither failed nor
     * completed.
     */
    public void completeAsyncPreparation() {
        if (!preparing || failed || completed) {
            return;
        }
        try {
            preparePlacementsAsync();
            // The flags are switched only after preparePlacementsAsync returns normally. An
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
}
