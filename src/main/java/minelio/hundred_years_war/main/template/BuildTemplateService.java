/*
 * Turns a box of world blocks into an HywStructureTemplate, pastes templates back into the world,
 * and turns a chosen entrance into a registered building task. Saving runs in two steps: a
 * server-thread snapshot of non-air blocks, block-entity data and entities, then builder assembly
 * on the TemplateBuilder pool. Placement, bounds and conflict probes share one rotation rule: the
 * saved yaw minus the current yaw is snapped to a quarter turn, the extra rotation is added, and
 * the result goes through transformPosition, so the template's entrance lands on the requested
 * position. Every task-creation overload ends in one internal method. It checks reservations,
 * collisions and vanilla structure conflicts in that order, and only then adds the task and
 * registers the building. Manual structure checks are split into a prepare step on the caller's
 * thread and a completion step that can run on the probe pool.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.generation.StructurePlacementHelper;
import minelio.hundred_years_war.main.generation.group.StructureGroupBuildOptions;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.generation.probe.VanillaStructureConflictService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.template.capture.StructureCaptureSettings;
import minelio.hundred_years_war.main.template.capture.StructureOwnership;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * 建筑模板服务（NBT格式）
 * 负责模板的保存（竖井快照捕获 + 异步组装）、放置以及建造任务的创建
 */
public class BuildTemplateService {

    /**
     * Build-template messages go through logInfo and logWarn, which drop them unless
     * HywLogger.ENABLE_BUILD_TEMPLATE_LOG is set; the direct LOGGER.error calls further down are
     * emitted regardless of that switch.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildTemplateService.class);

    /**
     * Passed unchanged to level.setBlock for every pasted block in placeTemplate, whatever the
     * block type.
     */
    private static final int TEMPLATE_PASTE_FLAGS = 50;
    /**
     * Capture reports progress once every this many scanned positions and once more on the final
     * position; a 10x10x10 region of 1000 positions therefore reports only at 1000, while 10000
     * positions report at 4096, 8192 and 10000.
     */
    private static final int SAVE_PROGRESS_STEP = 4096;

    /**
     * Arguments go straight to SLF4J, so each '{}' placeholder in the message is filled from args
     * in order.
     */
    private static void logInfo(String message, Object... args) {
        if (HywLogger.ENABLE_BUILD_TEMPLATE_LOG) {
            LOGGER.info(message, args);
        }
    }

    private static void logWarn(String message, Object... args) {
        if (HywLogger.ENABLE_BUILD_TEMPLATE_LOG) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * 建造结果
     */
    public static class BuildResult {
        /**
         * Set only by the success constructor, and isSuccess looks at this field alone, so it is
         * the single marker of which shape a result has.
         */
        public final UUID taskId;
        /**
         * The task path null-checks the registered id before using it, so a successful result can
         * still carry null here.
         */
        public final UUID buildingId;  // 注册的建筑ID（成功时可用）
        /**
         * Null for successes; on failure the details string carries the matching text, such as the
         * template id, comma-joined names of colliding templates, or the task's own failure
         * message.
         */
        public final FailureReason failureReason;
        public final String details;

        /**
         * Two private constructors keep the shapes apart: a success fills only the ids, a failure
         * only the reason and details.
         */
        private BuildResult(UUID taskId, UUID buildingId) {
            this.taskId = taskId;
            this.buildingId = buildingId;
            this.failureReason = null;
            this.details = null;
        }

        private BuildResult(FailureReason failureReason, String details) {
            this.taskId = null;
            this.buildingId = null;
            this.failureReason = failureReason;
            this.details = details;
        }

        public static BuildResult success(UUID taskId, UUID buildingId) {
            return new BuildResult(taskId, buildingId);
        }

        public static BuildResult failure(FailureReason reason, String details) {
            return new BuildResult(reason, details);
        }

        /**
         * success() is reached only after the task manager returned a non-null id, so this is true
         * exactly for results built through it.
         */
        public boolean isSuccess() {
            return taskId != null;
        }

        /**
         * BUILDING_COLLISION covers group reservations, registry overlaps and vanilla structure
         * conflicts alike; the details tell them apart, and structure conflicts are prefixed with
         * 'structures: '.
         */
        public enum FailureReason {
            TEMPLATE_NOT_FOUND,
            BUILDING_COLLISION,
            INVALID_POSITION,
            /** 地形过于崎岖，无法建造 */
            TERRAIN_TOO_UNEVEN
        }
    }

    /**
     * Pairs the template with the first half of a two-phase conflict scan, so the prepared scan
     * can be finished later on another thread; the prepared scan itself may be null.
     */
    public record ManualStructureConflictCheck(HywStructureTemplate template, VanillaStructureConflictService.PreparedConflictScan preparedScan) {
    }

    /**
     * Receives (processed, total) counts during saving. It is called on the server thread while
     * scanning and once more on a TemplateBuilder thread after assembly, so an implementation must
     * cope with both threads.
     */
    public interface ProgressCallback {
        void onProgress(int processed, int total);
    }

    /**
     * Runs the synchronous first half of a manual structure check. It derives the rotated box,
     * marks each covered chunk column as real or simulated terrain, wraps both in a probe-only
     * manual placement context and asks the conflict service to prepare a scan. It returns null
     * when the level, template, position or bounds are missing, and the callers shown treat that
     * as no conflicts.
     */
    public static ManualStructureConflictCheck prepareManualStructureConflictCheck(ServerLevel level, HywStructureTemplate template,
            String templateId, BlockPos position, int rotation, float currentPlayerYaw) {
        if (level == null || template == null || position == null) {
            return null;
        }
        BlockPos[] bounds = calculateBuildingBoundsFast(template, position, rotation, currentPlayerYaw);
        if (bounds == null) {
            return null;
        }
        // Block coordinates map to chunk columns with floorDiv, so negative values round down: x
        // from -5 to 20 covers chunks -1, 0 and 1, which is three columns on that axis.
        int minChunkX = Math.floorDiv(Math.min(bounds[0].getX(), bounds[1].getX()), 16);
        int maxChunkX = Math.floorDiv(Math.max(bounds[0].getX(), bounds[1].getX()), 16);
        int minChunkZ = Math.floorDiv(Math.min(bounds[0].getZ(), bounds[1].getZ()), 16);
        int maxChunkZ = Math.floorDiv(Math.max(bounds[0].getZ(), bounds[1].getZ()), 16);
        // Insertion order is kept, so the key set given to the placement follows the x-major scan
        // order of the loops.
        LinkedHashMap<Long, TerrainSamplingService.TerrainMode> chunkModes = new LinkedHashMap<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = net.minecraft.world.level.ChunkPos.asLong(chunkX, chunkZ);
                // A chunk that getChunkNow returns is sampled as generated real terrain; any other
                // chunk is marked NOISE_SIMULATED, so the check never requires the chunk to be
                // loaded.
                TerrainSamplingService.TerrainMode mode = level.getChunkSource().getChunkNow(chunkX, chunkZ) == null
                        ? TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                        : TerrainSamplingService.TerrainMode.GENERATED_REAL;
                chunkModes.put(chunkKey, mode);
            }
        }
        // The placement uses the fast rotated box as bounds and the chunk that contains the
        // entrance position as its origin chunk.
        SimulatedBuildingPlacement placement = new SimulatedBuildingPlacement(
                position,
                rotation,
                bounds[0],
                bounds[1],
                new net.minecraft.world.level.ChunkPos(position),
                chunkModes.keySet()
        );
        // Tagged as a probe-only manual player placement; the remaining arguments stay fixed for
        // every manual check, and only the per-chunk terrain modes vary.
        ProbeContext context = new ProbeContext(
                templateId,
                level.dimension(),
                placement,
                SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER,
                ProbeContext.ProbeKind.PROBE_ONLY,
                false,
                false,
                0.0D,
                1.0D,
                0,
                Set.of(),
                Set.of(),
                Set.of(),
                chunkModes
        );
        return new ManualStructureConflictCheck(
                template,
                STRUCTURE_CONFLICT_SERVICE.prepareConflictScan(level, placement, context, template, currentPlayerYaw)
        );
    }

    /**
     * Finishes a prepared check on STRUCTURE_PROBE_EXECUTOR and yields the ids of blocking
     * structures as an unmodifiable set, each id once, in discovery order. A null check or a
     * missing prepared scan completes at once with an empty set, so a failed preparation reads as
     * no conflicts.
     */
    public static CompletableFuture<Set<String>> completeManualStructureConflictCheckAsync(ManualStructureConflictCheck check) {
        if (check == null || check.preparedScan() == null) {
            return CompletableFuture.completedFuture(Set.of());
        }
        return CompletableFuture.supplyAsync(() -> {
            VanillaStructureConflictService.StructureConflictResult result = STRUCTURE_CONFLICT_SERVICE.completeConflictScan(check.preparedScan());
            LinkedHashSet<String> structureIds = new LinkedHashSet<>();
            // Conflicts pass through manualBlockingConflicts first, so the set is always empty
            // when manual placements are allowed to overlap structures.
            for (VanillaStructureConflictService.StructureConflict conflict : manualBlockingConflicts(result)) {
                structureIds.add(conflict.structureId());
            }
            return Collections.unmodifiableSet(structureIds);
        }, STRUCTURE_PROBE_EXECUTOR);
    }

    // 异步执行器（用于后台组装数据）
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        // Pool threads are daemons, so queued template work does not keep the JVM running at
        // shutdown; each thread name carries the thread id, which makes log lines traceable.
        Thread thread = new Thread(runnable);
        thread.setName("TemplateBuilder-" + thread.getId());
        thread.setDaemon(true);
        return thread;
    });

    // ========== 主线程竖井快照数据结构 ==========

    /**
     * 主线程捕获的单个方块数据
     */
    private record CapturedBlock(BlockPos relativePos, BlockState state, CompoundTag tileData) {}

    /**
     * 主线程捕获的完整模板数据
     */
    private record TemplateCapture(
            BlockPos size,
            BlockPos relativeEntrance,
            List<CapturedBlock> blocks,
            List<HywStructureTemplate.EntityData> entities,
            int totalPositions,
            boolean foundSpawnPoint,
            int spawnPointCount
    ) {}

    // ========== 主线程保存相关 ==========

    /**
     * 从世界创建模板（异步版本，带进度回调）
     * 采取"竖井快照"模式：
     * 1. 在主线程完成 BlockState、TileData 和实体抓取
     * 2. 之后的模板组装放到后台线程执行
     */
    public static CompletableFuture<HywStructureTemplate> buildTemplateWithProgress(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            String name,
            String category,
            String description,
            String author,
            float playerYaw,
            boolean includeEntities,
            boolean includeBlockData,
            boolean enableGeneration,
            int generationWeight,
            int connectionLayerDepth,
            int minGenerationHeight,
            int maxGenerationHeight,
            boolean generateOnSurface,
            Map<String, JsonElement> customAttributes,
            ProgressCallback progressCallback
    ) {
        // 1. 主线程快照捕获（竖井模式）
        CompletableFuture<TemplateCapture> snapshotFuture = CompletableFuture.supplyAsync(() -> {
            // The scan must run on the server thread, so this pool thread submits
            // captureTemplateData to the server and blocks on join until the tick thread has run
            // it. An exception thrown there surfaces as an exceptional completion of the returned
            // future.
            return level.getServer().submit(() -> captureTemplateData(
                    level, pos1, pos2, entrance, includeEntities, includeBlockData, progressCallback
            )).join();
        }, EXECUTOR);

        // 2. 后台线程组装
        return snapshotFuture.thenApplyAsync(capture -> {
            // Assembly touches only the captured snapshot, so the world is not read again once the
            // server-thread step has finished.
            HywStructureTemplate.Builder builder = new HywStructureTemplate.Builder(name, capture.size())
                    .setCategory(category)
                    .setDescription(description)
                    .setAuthor(author)
                    .setPlayerYaw(playerYaw)
                    .setEntrance(capture.relativeEntrance())
                    .setIncludeEntities(includeEntities)
                    .setIncludeBlockData(includeBlockData)
                    .setEnableGeneration(enableGeneration)
                    .setGenerationWeight(generationWeight)
                    .setConnectionLayerDepth(connectionLayerDepth)
                    .setMinGenerationHeight(minGenerationHeight)
                    .setMaxGenerationHeight(maxGenerationHeight)
                    .setGenerateOnSurface(generateOnSurface)
                    .putAllAttributes(customAttributes);

            long startTime = System.currentTimeMillis();

            // 添加捕获的方块
            for (CapturedBlock block : capture.blocks()) {
                // Only non-air positions were captured, so air never reaches the builder; the tile
                // data of a block may be null.
                builder.addBlock(block.relativePos(), block.state(), block.tileData());
            }

            // 通知进度完成
            if (progressCallback != null) {
                // Reports full completion again after assembly. Scanning already reported
                // totalPositions on its last position, so a caller can see the final count twice.
                progressCallback.onProgress(capture.totalPositions(), capture.totalPositions());
            }

            // 添加捕获的实体
            for (HywStructureTemplate.EntityData ent : capture.entities()) {
                // Entities keep the NBT captured on the server thread, with runtime UUIDs already
                // removed.
                builder.addEntity(ent.entityType, ent.relativePos, ent.nbt);
            }

            // 生成点兜底：若主线程检测到生成点，强制 includeBlockData=true
            if (capture.foundSpawnPoint && HywLogger.ENABLE_BUILD_TEMPLATE_LOG) {
                logInfo("模板保存 | 扫描完成，共发现{}个生成点，includeBlockData(original)={}", capture.spawnPointCount, includeBlockData);
            }
            // Capture always records spawn-point block-entity data, so the flag is switched on to
            // make placement load it. Other blocks still carry no tile data, because none was
            // captured for them.
            if (capture.foundSpawnPoint && !includeBlockData) {
                builder.setIncludeBlockData(true);
            }

            HywStructureTemplate template = builder.build();

            long totalTime = System.currentTimeMillis() - startTime;
            // The time covers builder work only; the server-thread scan logs its own duration.
            logInfo("模板保存 | 后台组装完成 blocks={} time={}ms", capture.blocks().size(), totalTime);

            return template;
        }, EXECUTOR);
    }

    /**
     * 主线程竖井快照：抓取所有非空气方块状态、TileData 和实体
     */
    private static TemplateCapture captureTemplateData(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            boolean includeEntities,
            boolean includeBlockData,
            ProgressCallback progressCallback
    ) {
        // The corners may come in any order; min and max normalise them, and the sizes are
        // inclusive, so corners (0,0,0) and (2,1,3) give a 3x2x4 region of 24 positions.
        final int minX = Math.min(pos1.getX(), pos2.getX());
        final int maxX = Math.max(pos1.getX(), pos2.getX());
        final int minY = Math.min(pos1.getY(), pos2.getY());
        final int maxY = Math.max(pos1.getY(), pos2.getY());
        final int minZ = Math.min(pos1.getZ(), pos2.getZ());
        final int maxZ = Math.max(pos1.getZ(), pos2.getZ());
        final int sizeX = maxX - minX + 1;
        final int sizeY = maxY - minY + 1;
        final int sizeZ = maxZ - minZ + 1;

        final BlockPos size = new BlockPos(sizeX, sizeY, sizeZ);
        final int totalPositions = sizeX * sizeY * sizeZ;
        final BlockPos origin = new BlockPos(minX, minY, minZ);
        // The entrance is stored relative to the region's minimum corner; when no entrance is
        // given, the template's origin (0,0,0) is used.
        final BlockPos relativeEntrance = entrance != null ? entrance.subtract(origin) : BlockPos.ZERO;

        long startTime = System.currentTimeMillis();

        List<CapturedBlock> blocks = new ArrayList<>();
        boolean foundSpawnPoint = false;
        int spawnPointCount = 0;
        int processedBlocks = 0;
        // One mutable position is reused for every lookup; anything kept beyond an iteration is
        // copied into a new BlockPos or made immutable first.
        final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // Loops run x, then y, then z. Every position is counted, air included, so processedBlocks
        // reaches totalPositions exactly at the last one.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mutablePos.set(x, y, z);
                    BlockState state = level.getBlockState(mutablePos);

                    // Air is skipped entirely, so the template stores only occupied positions.
                    if (!state.isAir()) {
                        BlockPos relativePos = new BlockPos(x - minX, y - minY, z - minZ);
                        CompoundTag tileData = null;

                        // 生成点的方块数据始终保存
                        boolean isSpawnPoint = state.is(ModBlocks.SPAWN_POINT.get());
                        // Block-entity data is saved when includeBlockData is set, and for spawn
                        // points always. saveWithoutMetadata leaves out the id and position
                        // fields, so the tag holds no world location of its own.
                        if ((includeBlockData || isSpawnPoint) && state.hasBlockEntity()) {
                            var blockEntity = level.getBlockEntity(mutablePos);
                            tileData = blockEntity != null
                                    ? blockEntity.saveWithoutMetadata(level.registryAccess())
                                    : null;
                        }

                        // Spawn points are counted so that assembly can force includeBlockData and
                        // log how many were found.
                        if (isSpawnPoint) {
                            foundSpawnPoint = true;
                            spawnPointCount++;
                            if (HywLogger.ENABLE_BUILD_TEMPLATE_LOG) {
                                // Used for logging only: it reports whether the spawn point's data
                                // has a SpawnEntries key, without changing what is saved.
                                boolean hasEntries = tileData != null && tileData.contains("SpawnEntries");
                                logInfo("模板保存 | 发现生成点 worldPos={} relPos={} tileDataPresent={} hasSpawnEntries={}",
                                        mutablePos.immutable(), relativePos, tileData != null, hasEntries);
                            }
                        }

                        blocks.add(new CapturedBlock(relativePos, state, tileData));
                    }

                    processedBlocks++;
                    if (progressCallback != null && (processedBlocks % SAVE_PROGRESS_STEP == 0 || processedBlocks == totalPositions)) {
                        progressCallback.onProgress(processedBlocks, totalPositions);
                    }
                }
            }
        }

        // 捕获实体
        List<HywStructureTemplate.EntityData> entities = captureEntities(level, origin, minX, minY, minZ, maxX, maxY, maxZ, includeEntities);

        long totalTime = System.currentTimeMillis() - startTime;
        logInfo("模板保存 | 主线程快照完成 positions={} blocks={} entities={} time={}ms",
                totalPositions, blocks.size(), entities.size(), totalTime);

        return new TemplateCapture(size, relativeEntrance, blocks, entities, totalPositions, foundSpawnPoint, spawnPointCount);
    }

    /**
     * 在主线程捕获包围盒内的实体（城门实体始终捕获）
     */
    private static List<HywStructureTemplate.EntityData> captureEntities(
            ServerLevel level, BlockPos minPos,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            boolean includeEntities) {
        // The box is widened by one on the max side so that entities anywhere inside the last
        // block layer, for example at x = maxX + 0.5, are still included.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
        List<HywStructureTemplate.EntityData> entities = new ArrayList<>();
        // Players, removed entities and riders are filtered out, and riders are left to their
        // vehicle's own save. Without includeEntities, only CastleGateEntity instances pass the
        // filter.
        Set<Entity> worldEntities = new LinkedHashSet<>(level.getEntities((Entity) null, bounds, entity ->
                !(entity instanceof Player)
                        && !entity.isRemoved()
                        && !entity.isPassenger()
                        && (includeEntities || entity instanceof CastleGateEntity)
        ));
        // Gates are also taken from GateIndex whatever includeEntities says; the LinkedHashSet
        // keeps each entity once when both lookups return it.
        for (CastleGateEntity gate : GateIndex.query(level, bounds)) {
            if (!gate.isRemoved() && !gate.isPassenger()) {
                worldEntities.add(gate);
            }
        }
        for (Entity entity : worldEntities) {
            CompoundTag entityNbt = new CompoundTag();
            // An entity whose save writes nothing is left out of the template.
            if (!entity.save(entityNbt)) {
                continue;
            }
            TemplateEntityNbtHelper.removeRuntimeUuids(entityNbt);

            String entityType = EntityType.getKey(entity.getType()).toString();
            // The position is stored as the entity's block position relative to the region
            // minimum; the finer coordinates survive only inside the saved NBT.
            BlockPos relativePos = entity.blockPosition().subtract(minPos);
            entities.add(new HywStructureTemplate.EntityData(entityType, relativePos, entityNbt));
        }
        return entities;
    }

    /**
     * 从世界创建模板（使用默认生成参数）
     */
    public static CompletableFuture<HywStructureTemplate> buildTemplate(
            ServerLevel level,
            BlockPos pos1,
            BlockPos pos2,
            BlockPos entrance,
            String name,
            String category,
            String description,
            String author,
            float playerYaw,
            boolean includeEntities,
            boolean includeBlockData) {
        // Same as buildTemplateWithProgress with generation disabled, default attributes and no
        // progress callback; the other generation fields take only the values named inline.
        return buildTemplateWithProgress(level, pos1, pos2, entrance, name, category, description, author,
                playerYaw, includeEntities, includeBlockData,
                false,  // enableGeneration
                1,      // generationWeight
                10,     // connectionLayerDepth
                -64,    // minGenerationHeight
                320,    // maxGenerationHeight
                true,   // generateOnSurface
                TemplateMetadata.createDefaultAttributes(),
                null);
    }

    // ========== 放置相关 ==========

    /**
     * 放置模板到世界
     *
     * @param level    目标世界
     * @param template 模板数据
     * @param position 放置位置
     * @param rotation 旋转角度（附加旋转）
     * @return 放置结果的 CompletableFuture
     */
    public static CompletableFuture<PlaceResult> placeTemplate(
            ServerLevel level,
            HywStructureTemplate template,
            BlockPos position,
            int rotation) {
        // Passes a current yaw of 0, so the relative part of the rotation comes from the saved yaw
        // alone: a template saved at yaw 90 gets an extra 90.
        return placeTemplate(level, template, position, rotation, 0.0f);
    }

    /**
     * 放置模板到世界（支持基于玩家朝向的相对旋转）
     * <p>
     * 该方法会计算保存时的朝向与当前玩家朝向的差异，
     * 并自动应用相对旋转，使建筑保持与玩家保存时相同的相对方位。
     *
     * @param level            目标世界
     * @param template         模板数据
     * @param position         入口对齐位置
     * @param rotation         额外旋转角度（会与相对旋转叠加）
     * @param currentPlayerYaw 当前玩家朝向（用于计算相对旋转）
     * @return 放置结果的 CompletableFuture
     */
    public static CompletableFuture<PlaceResult> placeTemplate(
            ServerLevel level,
            HywStructureTemplate template,
            BlockPos position,
            int rotation,
            float currentPlayerYaw) {
        // Runs on the server thread and reports how many blocks were placed and how many
        // failed.
        return CompletableFuture.supplyAsync(() -> {
            // 计算基于朝向差异的相对旋转
            float savedYaw = template.getPlayerYaw();
            // The yaw difference snaps to the nearest quarter turn: saved 10 and current 100 give
            // -90, which normalises to 270. A difference of exactly -45 gives 0, because
            // Math.round rounds half up.
            float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
            int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
            // With an extra rotation that is a multiple of 90, the sum stays one of 0, 90, 180 or
            // 270 after normalising; for example 270 + 180 = 450 becomes 90.
            relativeRotation = normalizeRotation(relativeRotation);

            // 总旋转 = 额外旋转 + 相对旋转
            int totalRotation = normalizeRotation(rotation + relativeRotation);

            int placedBlocks = 0;
            int failedBlocks = 0;

            // 使用 Entrance 对齐
            BlockPos entrance = template.getEntrance();
            // A template without an entrance is aligned by its origin corner instead.
            BlockPos safeEntrance = entrance != null ? entrance : BlockPos.ZERO;
            BlockPos transformedEntrance = transformPosition(safeEntrance, template.getSize(), totalRotation);
            // offset is the world position of the rotated template's (0,0,0) corner. Each block
            // lands at offset plus its rotated relative position, which puts the rotated entrance
            // exactly on position.
            BlockPos offset = position.subtract(transformedEntrance);

            // 遍历所有 section
            for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
                // Template sections are 16-block cubes keyed by section coordinates. A local cell
                // combines with chunkPos*16 into template-relative coordinates: section (1,0,2),
                // cell (3,4,5) becomes (19,4,37).
                HywStructureTemplate.ChunkPos chunkPos = entry.getKey();
                HywStructureTemplate.TemplateChunk chunk = entry.getValue();

                // 遍历 section 内的方块
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = chunk.getBlock(x, y, z);
                            // Null and air cells are skipped, so a paste never clears existing
                            // world blocks at empty template positions.
                            if (state == null || state.isAir()) continue;

                            // 计算相对于模板的坐标
                            BlockPos relativePos = new BlockPos(
                                    chunkPos.x * 16 + x,
                                    chunkPos.y * 16 + y,
                                    chunkPos.z * 16 + z
                            );

                            // 应用变换
                            BlockPos transformedPos = transformPosition(relativePos, template.getSize(), totalRotation);
                            // Each block is transformed with the template's unrotated size, the
                            // same way the entrance was, so blocks and entrance stay consistent.
                            BlockPos worldPos = offset.offset(transformedPos);

                            // 变换方块状态（旋转）
                            BlockState transformedState = transformBlockState(state, totalRotation);

                            // Each block is handled on its own: a failing setBlock or tile load is
                            // logged and counted as failed without stopping the rest of the paste.
                            try {
                                level.setBlock(worldPos, transformedState, TEMPLATE_PASTE_FLAGS);
                                // Tile data is applied after setBlock, so the block entity created
                                // for the new state already exists to receive it.
                                CompoundTag tileData = chunk.getTileData(x, y, z);
                                if (tileData != null) {
                                    BlockEntity blockEntity = level.getBlockEntity(worldPos);
                                    // Stored data is loaded when the template includes block data,
                                    // and into spawn points always, which mirrors the capture
                                    // rule.
                                    if (blockEntity != null
                                            && (template.includesBlockData() || blockEntity instanceof SpawnPointBlockEntity)) {
                                        // The load uses the tag returned by
                                        // TemplateLootTableHelper, and that same tag is then
                                        // handed back to finish container placement.
                                        CompoundTag tagCopy = TemplateLootTableHelper.prepareTileDataForPlacement(tileData);
                                        blockEntity.loadWithComponents(tagCopy, level.registryAccess());
                                        TemplateLootTableHelper.finishLootTableContainerPlacement(level, worldPos, blockEntity, tagCopy);
                                    }
                                }
                                // Counted as placed even when no block entity received data.
                                placedBlocks++;
                            } catch (Exception e) {
                                logWarn("Failed to place block at {}: {}", worldPos, e.getMessage());
                                failedBlocks++;
                            }
                        }
                    }
                }
            }

            if (template.includesEntities()) {
                // TODO: 放置实体
            }

            // Only block counts are filled in; the time is reported as 0.
            return new PlaceResult(placedBlocks, failedBlocks, 0);
        }, level.getServer());
    }

    // ========== 变换方法 ==========

    /**
     * 变换坐标（处理旋转）
     */
    private static BlockPos transformPosition(BlockPos pos, BlockPos size, int rotation) {
        // Each quarter turn maps (x, z) to (z, sizeX - 1 - x), then swaps the X and Z extents for
        // the next turn; Y never changes. Example: size (5,3,8) and pos (1,0,2) at 90 give
        // (2,0,3), with the size becoming (8,3,5). Only whole quarter turns count, so 100 acts as
        // one turn, and 0 or a negative value returns pos unchanged.
        BlockPos result = pos;
        BlockPos currentSize = size;

        // 每次旋转 90 度
        for (int i = 0; i < (rotation / 90); i++) {
            int newX = result.getZ();
            int newZ = currentSize.getX() - 1 - result.getX();
            result = new BlockPos(newX, result.getY(), newZ);
            // 旋转后尺寸交换
            int temp = currentSize.getX();
            currentSize = new BlockPos(currentSize.getZ(), currentSize.getY(), temp);
        }
        return result;
    }

    /**
     * 变换方块状态（处理旋转）
     */
    private static BlockState transformBlockState(BlockState state, int rotation) {
        // Turns the angle into a vanilla Rotation applied to the block's directional properties;
        // any value other than 90, 180 or 270, including 0, leaves the state unrotated.
        net.minecraft.world.level.block.Rotation blockRotation;
        switch (rotation) {
            case 90:
                blockRotation = net.minecraft.world.level.block.Rotation.COUNTERCLOCKWISE_90;
                break;
            case 180:
                blockRotation = net.minecraft.world.level.block.Rotation.CLOCKWISE_180;
                break;
            case 270:
                blockRotation = net.minecraft.world.level.block.Rotation.CLOCKWISE_90;
                break;
            default:
                blockRotation = net.minecraft.world.level.block.Rotation.NONE;
        }

        return state.rotate(blockRotation);
    }

    /**
     * 将角度归一化到 [-180, 180] 范围
     */
    private static float normalizeAngle(float angle) {
        while (angle > 180.0f) angle -= 360.0f;
        while (angle < -180.0f) angle += 360.0f;
        // Repeated steps of 360 bring any finite angle into range: 270 becomes -90 and -190
        // becomes 170, while both 180 and -180 come back unchanged.
        return angle;
    }

    /**
     * 将旋转角度归一化到 [0, 360) 范围
     */
    private static int normalizeRotation(int rotation) {
        // Java's % keeps the sign of the dividend, so -90 % 360 is -90, which is then lifted to
        // 270.
        rotation = rotation % 360;
        if (rotation < 0) rotation += 360;
        return rotation;
    }

    // ========== 结果类 ==========

    /**
     * 放置结果
     */
    public static class PlaceResult {
        public final int placedBlocks;
        public final int failedBlocks;
        public final long timeTaken;

        public PlaceResult(int placedBlocks, int failedBlocks, long timeTaken) {
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
            this.timeTaken = timeTaken;
        }

        /**
         * Success means no block failed, so a template that places nothing also counts as a
         * success.
         */
        public boolean isSuccess() {
            return failedBlocks == 0;
        }

        public float getSuccessRate() {
            // Returns 0 when nothing was attempted; 90 placed and 10 failed give 0.9.
            int total = placedBlocks + failedBlocks;
            return total > 0 ? (float) placedBlocks / total : 0.0f;
        }
    }

    // ========== 建造任务相关方法 ==========

    /**
     * 创建建造任务（带错误信息返回）
     *
     * @param level           目标世界
     * @param templateId      模板 ID
     * @param buildingEntrance 构筑物入口位置（玩家选择的位置）
     * @param rotation        旋转角度
     * @param buildTimeSeconds 建造时间（秒）
     * @param playerName      玩家名称
     * @return BuildResult 包含成功的 taskId 或失败的错误信息
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints) {
        // Each shorter overload fills in a default and forwards to the next one. Here placeholders
        // and roads default to false, and the following step turns build time on.
        return createBuildingTaskWithResult(level, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, false, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders) {
        return createBuildingTaskWithResult(level, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads) {
        // Build time is used unless a caller picks the longer overload.
        return createBuildingTaskWithResult(level, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, true);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime) {
        // Looks the template up by id through TemplateManager; a missing template fails with
        // TEMPLATE_NOT_FOUND, with the id as details.
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        if (template == null) {
            LOGGER.error("Template not found: {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.TEMPLATE_NOT_FOUND, templateId);
        }
        return createBuildingTaskWithResult(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, useBuildTime);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints) {
        return createBuildingTaskWithResult(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, false, false);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads) {
        return createBuildingTaskWithResult(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, true);
    }

    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime) {
        // The fully checked path: prevalidated is false, so group reservations, registry
        // collisions and structure conflicts all run.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, useBuildTime, false);
    }

    public static BuildResult createPrevalidatedBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime) {
        // Without a certificate, the single prevalidated flag skips reservation, collision and
        // structure checks together, and terrainCheck is always false on this path.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, false, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, useBuildTime, true);
    }

    /**
     * 碰撞已预验证的建造入口：跳过建筑碰撞和结构冲突检测，
     * 但必须提供地形准入证书，提交前会重新校验。
     */
    public static BuildResult createPrevalidatedBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime,
            CertifiedTerrainAdmission terrainAdmission) {
        // A certificate is required here; without one, nothing is checked, queued or registered.
        if (terrainAdmission == null) {
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Missing terrain admission certificate");
        }
        // Both prevalidation flags are set, and createBuildingTaskInternal checks the certificate
        // before anything else.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, false, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, useBuildTime, true, true, terrainAdmission);
    }

    /**
     * 建筑组使用的建造入口（默认选项，无建造时间），跳过碰撞检测。
     */
    public static BuildResult createGroupPrevalidatedBuildingTask(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation) {
        // Uses the default group options and zero build seconds.
        return createGroupPrevalidatedBuildingTask(
                level,
                template,
                templateId,
                buildingEntrance,
                rotation,
                StructureGroupBuildOptions.DEFAULT,
                0L);
    }

    /**
     * 建筑组使用的建造入口，以系统身份提交任务并跳过碰撞检测。
     */
    public static BuildResult createGroupPrevalidatedBuildingTask(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            StructureGroupBuildOptions buildOptions,
            long buildTimeSeconds) {
        // Group builds run under the fixed player name SYSTEM with yaw 0, no connection layer and
        // terrain check on; both prevalidation flags are set.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, 0.0F,
                buildTimeSeconds, "SYSTEM", false, true,
                buildOptions.pauseAllSpawnPoints(), buildOptions.preserveAllPlaceholders(),
                buildOptions.generateRoads(), buildOptions.enableBuildTime(), true, true);
    }

    /**
     * 建筑组使用的建造入口，额外要求地形准入证书。
     */
    public static BuildResult createGroupPrevalidatedBuildingTask(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            StructureGroupBuildOptions buildOptions,
            long buildTimeSeconds,
            CertifiedTerrainAdmission terrainAdmission) {
        if (terrainAdmission == null) {
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Missing terrain admission certificate");
        }
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, 0.0F,
                buildTimeSeconds, "SYSTEM", false, true,
                buildOptions.pauseAllSpawnPoints(), buildOptions.preserveAllPlaceholders(),
                buildOptions.generateRoads(), buildOptions.enableBuildTime(), true, true, terrainAdmission);
    }

    /**
     * 结构冲突已预验证的建造入口：仍检查建筑碰撞，跳过原版结构冲突检测。
     */
    public static BuildResult createStructurePrevalidatedBuildingTaskWithResult(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime) {
        // Only structurePrevalidated is set, so group reservations and registry collisions are
        // still checked.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, useBuildTime, false, true);
    }

    private static BuildResult createBuildingTaskInternal(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime,
            boolean prevalidated) {
        // A single prevalidated flag skips both the collision stage and the structure-conflict
        // stage.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, useBuildTime, prevalidated, prevalidated);
    }

    private static BuildResult createBuildingTaskInternal(
            ServerLevel level,
            HywStructureTemplate template,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders,
            boolean generateRoads,
            boolean useBuildTime,
            boolean prevalidated,
            boolean structurePrevalidated) {
        // No terrain certificate is given on this path, so validation is skipped.
        return createBuildingTaskInternal(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders,
                generateRoads, useBuildTime, prevalidated, structurePrevalidated, null);
    }

    /**
     * Works in order: argument checks, certificate validation, fast bounds, group-reservation and
     * registry-collision checks, vanilla structure conflicts, async task creation, an
     * immediate-failure check, then building registration with capture-state setup and a client
     * broadcast. It returns at the first failing stage, and the task manager and registry are
     * touched only after every check has passed. The nanoTime values feed log messages only.
     */
    private static BuildResult createBuildingTaskInternal(
            ServerLevel level, HywStructureTemplate template, String templateId,
            BlockPos buildingEntrance, int rotation, float currentPlayerYaw,
            long buildTimeSeconds, String playerName, boolean generateConnectionLayer,
            boolean terrainCheck, boolean pauseAllSpawnPoints,
            boolean preserveAllPlaceholders, boolean generateRoads,
            boolean useBuildTime, boolean prevalidated, boolean structurePrevalidated,
            CertifiedTerrainAdmission terrainAdmission) {
        long t0 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | 开始", templateId);

        // 0. 参数校验
        if (template == null) {
            LOGGER.error("Template not provided for {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.TEMPLATE_NOT_FOUND, templateId);
        }
        if (buildingEntrance == null) {
            LOGGER.error("Position not provided for {}", templateId);
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Missing building entrance position");
        }

        // 校验地形准入证书（若提供）
        if (terrainAdmission != null) {
            try {
                // validate rejects by throwing IllegalArgumentException, whose message becomes the
                // INVALID_POSITION details; any other exception type propagates to the caller.
                terrainAdmission.validate(level, template, templateId, buildingEntrance, rotation, currentPlayerYaw);
            } catch (IllegalArgumentException validationError) {
                return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, validationError.getMessage());
            }
        }

        // 1. 计算建筑边界
        long t1 = System.nanoTime();
        // Bounds come from the template size and the rotated entrance alone, so they cover the
        // whole template box, air included.
        BlockPos[] bounds = calculateBuildingBoundsFast(template, buildingEntrance, rotation, currentPlayerYaw);
        if (bounds == null) {
            LOGGER.error("Failed to calculate building bounds");
            return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Cannot calculate building bounds");
        }
        long t2 = System.nanoTime();

        // 2. 检查建筑组预约与建筑碰撞（已预验证时跳过）
        t1 = System.nanoTime();
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        // Reservations are checked against the chunk coverage derived from the entrance XZ, the
        // rotation and the template; a reserved area fails before registry collisions are looked
        // at.
        if (!prevalidated && StructureGroupManager.get(level).conflicts(
                StructurePlacementHelper.computeBoundingChunkCoverage(
                        buildingEntrance.getX(), buildingEntrance.getZ(), rotation, null, template), null)) {
            return BuildResult.failure(BuildResult.FailureReason.BUILDING_COLLISION,
                "Structure group placement is reserved");
        }
        // Overlapping registered buildings are listed by template name, comma-joined, as the
        // failure details.
        List<PlacedBuilding> collisions = prevalidated
                ? java.util.List.of()
            : registry.checkCollisions(bounds[0], bounds[1]);
        t2 = System.nanoTime();
        if (!collisions.isEmpty()) {
            StringBuilder collisionList = new StringBuilder();
            for (PlacedBuilding building : collisions) {
                if (collisionList.length() > 0) {
                    collisionList.append(", ");
                }
                collisionList.append(building.getTemplateName());
            }
            long collisionEnd = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 创建建筑任务 | 模板:{} | 总耗时: {}ms (失败-建筑冲突)", templateId, collisionEnd);
            return BuildResult.failure(BuildResult.FailureReason.BUILDING_COLLISION, collisionList.toString());
        }

        // 3. 检查原版结构冲突
        t1 = System.nanoTime();
        // Conflicts are found synchronously on the calling thread; an empty set means either no
        // blocking structure or a check that could not be prepared.
        java.util.Set<String> structureConflicts = structurePrevalidated
            ? java.util.Set.of()
                : findStructureConflicts(level, templateId, template, buildingEntrance, rotation, currentPlayerYaw);
        t2 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | 阶段D-结构碰撞检测: {}ms | 冲突:{}",
                templateId, (t2 - t1) / 1_000_000, structureConflicts.size());
        if (!structureConflicts.isEmpty()) {
            String conflictDetails = String.join(", ", structureConflicts);
            long conflictEnd = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 创建建筑任务 | 模板:{} | 总耗时: {}ms (失败-结构冲突)", templateId, conflictEnd);
            return BuildResult.failure(BuildResult.FailureReason.BUILDING_COLLISION, "structures: " + conflictDetails);
        }

        // 4. 通过异步管理器添加任务
        t1 = System.nanoTime();
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);

        // Negative build times are clamped to 0; the tick count derived below (seconds * 20) is
        // only logged.
        long safeSeconds = Math.max(0, buildTimeSeconds);
        // A null id here ends in the generic 'Failed to create task' failure at the bottom.
        UUID taskId = taskManager.addTaskWithTemplateAsync(
                templateId,
                template,
                buildingEntrance,
                rotation,
                currentPlayerYaw,
                safeSeconds,
                playerName,
                generateConnectionLayer,
                terrainCheck,
                pauseAllSpawnPoints,
                preserveAllPlaceholders,
                generateRoads,
                useBuildTime,
                level,
                terrainAdmission
        );
        long buildTimeTicks = safeSeconds * 20L;
        t2 = System.nanoTime();
        logInfo("性能 | 创建建筑任务 | 模板:{} | buildTime={}s ({}t) | 阶段E-添加异步任务: {}ms | 任务ID:{}",
            templateId,
            safeSeconds,
            buildTimeTicks,
            (t2 - t1) / 1_000_000,
            taskId);

        if (taskId != null) {
            // 检查任务是否立即失败（如地形过于崎岖）
            BuildingTask task = taskManager.getTask(taskId);
            if (task != null && task.isFailed()) {
                // A task can already be failed when this returns. It is then removed and no
                // building is registered, and a message containing 'Terrain too uneven' selects
                // TERRAIN_TOO_UNEVEN instead of INVALID_POSITION.
                String failureReason = task.getFailureReason();
                LOGGER.error("Building task {} failed: {}", taskId, failureReason);
                taskManager.removeTask(level, taskId);
                // 检查是否是地形不平失败
                if (failureReason != null && failureReason.contains("Terrain too uneven")) {
                    return BuildResult.failure(BuildResult.FailureReason.TERRAIN_TOO_UNEVEN, failureReason);
                }
                return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION,
                        failureReason != null ? failureReason : "Task failed");
            }

            // 注册建筑
            UUID buildingId = registry.registerBuilding(
                    templateId,
                    template.getName(),
                    bounds[0],
                    bounds[1],
                    buildingEntrance,
                    playerName,
                    System.currentTimeMillis(),
                    rotation,
                    currentPlayerYaw
            );
            // The registry id is attached to the task, linking the two; if the task lookup
            // returned null, the building stays registered without that link.
            if (task != null) {
                task.setRegisteredBuildingId(buildingId);
            }

            // 初始化占领状态
            if (buildingId != null) {
                PlacedBuilding placed = registry.getBuilding(buildingId);
                if (placed != null) {
                    // Owner and capture duration come from the template's structure_owner and
                    // capture_time custom attributes, read through StructureOwnership and
                    // StructureCaptureSettings. The registry is then marked dirty so the new state
                    // is saved.
                    placed.getCaptureState().initialize(StructureOwnership.owner(StructureOwnership.normalize(
                            (JsonElement) template.getCustomAttributes().get("structure_owner"))));
                    placed.getCaptureState().setDurationSeconds(StructureCaptureSettings.durationSeconds(
                            (JsonElement) template.getCustomAttributes().get("capture_time")));
                    registry.setDirty();
                    // 通知客户端建筑更新
                    ServerPacketHandler.broadcastBuildingUpdate(level, placed, false);
                }
            }

            return BuildResult.success(taskId, buildingId);
        }

        return BuildResult.failure(BuildResult.FailureReason.INVALID_POSITION, "Failed to create task");
    }

    /**
     * 创建建造任务（带错误信息返回）
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName,
            boolean generateConnectionLayer) {
        // Defaults terrainCheck and pauseAllSpawnPoints to false.
        return createBuildingTaskWithResult(level, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, generateConnectionLayer, false, false);
    }

    /**
     * 创建建造任务（带错误信息返回）
     */
    public static BuildResult createBuildingTaskWithResult(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName) {
        // Defaults to no connection layer.
        return createBuildingTaskWithResult(level, templateId, buildingEntrance, rotation, currentPlayerYaw,
                buildTimeSeconds, playerName, false);
    }

    /**
     * 创建建造任务
     *
     * @deprecated 使用 {@link #createBuildingTaskWithResult} 获取详细错误信息
     */
    @Deprecated
    public static UUID createBuildingTask(
            ServerLevel level,
            String templateId,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw,
            long buildTimeSeconds,
            String playerName) {
        // Returns the task id, or null on any failure, and drops the failure reason.
        BuildResult result = createBuildingTaskWithResult(
                level, templateId, buildingEntrance, rotation, currentPlayerYaw, buildTimeSeconds, playerName);
        return result.isSuccess() ? result.taskId : null;
    }

    /**
     * 快速计算建筑边界（根据模板尺寸和入口推算包围盒，不逐块扫描）
     */
    private static BlockPos[] calculateBuildingBoundsFast(
            HywStructureTemplate template,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw) {

        // Returns null without a template, entrance or template size; callers turn that into
        // INVALID_POSITION or, for the conflict probe, into no check.
        if (template == null || buildingEntrance == null) return null;
        if (template.getSize() == null) return null;

        // Uses the same yaw-to-quarter-turn rule as placeTemplate, so the box matches where blocks
        // would be pasted.
        float savedYaw = template.getPlayerYaw();
        float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
        int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
        relativeRotation = normalizeRotation(relativeRotation);
        int totalRotation = normalizeRotation(rotation + relativeRotation);

        // 1. 计算旋转后的包围盒尺寸
        BlockPos originalSize = template.getSize();
        BlockPos rotatedSize;
        // At 90 or 270 the X and Z extents swap; at 0 or 180 they stay.
        if (totalRotation % 180 == 0) {
            rotatedSize = new BlockPos(originalSize.getX(), originalSize.getY(), originalSize.getZ());
        } else {
            rotatedSize = new BlockPos(originalSize.getZ(), originalSize.getY(), originalSize.getX());
        }

        // 2. 计算绝对起点
        BlockPos entrance = template.getEntrance();
        if (entrance == null) entrance = BlockPos.ZERO;
        BlockPos transformedEntrance = transformPosition(entrance, originalSize, totalRotation);
        // Example: size (5,3,8), entrance (2,0,0), total 90 give a rotated entrance of (0,0,2), so
        // a world entrance of (100,64,200) puts the min corner at (100,64,198).
        BlockPos startPos = buildingEntrance.subtract(transformedEntrance);

        BlockPos min = startPos;
        // The max corner is inclusive, one less than the rotated size on each axis: with rotated
        // size (8,3,5) the min (100,64,198) gives a max of (107,66,202).
        BlockPos max = startPos.offset(rotatedSize.getX() - 1, rotatedSize.getY() - 1, rotatedSize.getZ() - 1);

        return new BlockPos[]{min, max};
    }

    /**
     * 计算建筑边界
     */
    @Deprecated
    private static BlockPos[] calculateBuildingBounds(
            HywStructureTemplate template,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw) {
        // Scans every stored block, transforms it, and narrows min and max to the occupied
        // positions only, returning null when the template has no non-air block. The duration is
        // logged in finally, so it appears on both normal and exceptional exit.
        long t0 = System.nanoTime();
        try {
            // 计算旋转后的相对旋转
            float savedYaw = template.getPlayerYaw();
            float relativeYaw = normalizeAngle(savedYaw - currentPlayerYaw);
            int relativeRotation = Math.round(relativeYaw / 90.0f) * 90;
            relativeRotation = normalizeRotation(relativeRotation);
            int totalRotation = normalizeRotation(rotation + relativeRotation);

            BlockPos entrance = template.getEntrance();
            if (entrance == null) entrance = BlockPos.ZERO;
            BlockPos transformedEntrance = transformPosition(entrance, template.getSize(), totalRotation);
            BlockPos startPos = buildingEntrance.subtract(transformedEntrance);

            // 遍历所有方块找到实际边界（内存中逐块扫描）
            BlockPos minPos = null;
            BlockPos maxPos = null;

            for (Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> entry : template.getChunks().entrySet()) {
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
                            BlockPos worldPos = startPos.offset(transformedPos);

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

            return minPos != null ? new BlockPos[]{minPos, maxPos} : null;
        } finally {
            long ms = (System.nanoTime() - t0) / 1_000_000;
            logInfo("性能 | 计算建筑边界(逐块扫描) | 模板:{} | 耗时:{}ms", template.getName(), ms);
        }
    }

    /**
     * One service instance serves both the synchronous checks and the scans finished on the probe
     * pool.
     */
    private static final VanillaStructureConflictService STRUCTURE_CONFLICT_SERVICE = new VanillaStructureConflictService();
    /**
     * Pool size is the core count minus one, clamped to 1..4: 8 cores give 4, 3 give 2, and a
     * single core still gets 1. All its threads are daemons and share one name.
     */
    private static final ExecutorService STRUCTURE_PROBE_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                Thread thread = new Thread(runnable, "hyw-manual-structure-probe");
                thread.setDaemon(true);
                return thread;
            }
    );

    private static java.util.List<VanillaStructureConflictService.StructureConflict> manualBlockingConflicts(
            VanillaStructureConflictService.StructureConflictResult result) {
        // When manual player placements may overlap vanilla structures, every conflict is dropped;
        // otherwise every conflict found blocks the build.
        return VanillaStructureConflictService.allowsStructureOverlap(SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER)
                ? java.util.List.of() : result.conflicts();
    }

    /**
     * 同步完成手动放置的原版结构冲突检测，返回冲突的结构 ID
     */
    private static java.util.Set<String> findStructureConflicts(
            ServerLevel level,
            String templateId,
            HywStructureTemplate template,
            BlockPos buildingEntrance,
            int rotation,
            float currentPlayerYaw) {

        // Both halves of the scan run here on the calling thread, whereas
        // completeManualStructureConflictCheckAsync moves the second half to the probe pool.
        ManualStructureConflictCheck conflictCheck = prepareManualStructureConflictCheck(
                level, template, templateId, buildingEntrance, rotation, currentPlayerYaw);
        if (conflictCheck == null) {
            return java.util.Set.of();
        }
        VanillaStructureConflictService.StructureConflictResult result = STRUCTURE_CONFLICT_SERVICE.completeConflictScan(conflictCheck.preparedScan());
        LinkedHashSet<String> conflictingStructures = new LinkedHashSet<>();
        for (VanillaStructureConflictService.StructureConflict conflict : manualBlockingConflicts(result)) {
            conflictingStructures.add(conflict.structureId());
        }
        return Collections.unmodifiableSet(conflictingStructures);
    }

    // ========== 快速保存方法 ==========

    /**
     * 快速保存为 NBT 格式模板
     */
    public static CompletableFuture<Boolean> quickSave(ServerLevel level, BlockPos pos1, BlockPos pos2,
            BlockPos entrance, String name, String playerName) {
        // Saves with a fixed category and description, yaw 0, no entities and block data included;
        // the player name becomes the author.
        return buildTemplate(level, pos1, pos2, entrance, name, "未分类", "快速保存的建筑", playerName, 0, false, true)
                .thenCompose(template -> {
                    // Stored under TemplateManager's normalised form of the name.
                    String templateId = TemplateManager.normalizeTemplateId(name);
                    boolean success = TemplateManager.getInstance().saveTemplate(template, templateId);
                    if (!success) {
                        LOGGER.error("Failed to save template '{}'", name);
                    }
                    // A failed save completes with false rather than exceptionally; errors while
                    // building the template still complete the future exceptionally.
                    return CompletableFuture.completedFuture(success);
                });
    }
}
