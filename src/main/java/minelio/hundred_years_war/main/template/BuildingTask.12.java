/*
 * Places a structure template's blocks into the world along two paths: the Async methods write
 * into a VirtualWorld, and the others write directly into a ServerLevel. For each BlockPlacement,
 * the target is checked against the placement rules, and the block being overwritten is recorded
 * once per position. The old block and any two-half partner are then cleared and the desired state
 * is written. Tile data is either gathered into a map (async path) or loaded into the block entity
 * at once and pushed to nearby players. Build-time fields and once-only log flags track the task's
 * lifecycle.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.blocks.ModBlocks;
import minelio.hundred_years_war.main.blocks.PlaceholderBlock;
import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;
import minelio.hundred_years_war.main.utils.HywLogger;

public class BuildingTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingTask.class);

    /**
     * 块放置信息
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        /**
         * When true, both placement paths ignore placing a state and only turn the position into
         * air, recording the covered block first.
         */
        final boolean isPlaceholderClear;

        /**
         * Ordinary placement: both the connection-layer and placeholder-clear flags are false.
         */
        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                       boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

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

    // ========== 结构数据 ==========
    
    private final UUID taskId;
    private String templateId;
    private final BlockPos position;
    /**
     * Measured in ticks; updateBuildTimeSeconds multiplies seconds by 20.
     */
    private long totalBuildTime;

    /** 
     * true: 放置的生成点保持暂停
     */
    private final boolean pauseAllSpawnPoints;

    /**
     * true: 启用异步世界构建路线
     */
    private final boolean asyncWorldBuild;

    /**
     * Consulted for canReplace in both placement paths and for canExtendConnectionThrough on
     * connection layers.
     */
    private final TemplatePlacementRules placementRules;

    // ========== 运行时数据 ==========
    private HywStructureTemplate template;
    /**
     * Starts as an empty list; logTaskStarted also guards against null when counting entities.
     */
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();
    /**
     * -1 marks a task that has not started; updateBuildTimeTicks only rescales progress once this
     * is 0 or more.
     */
    private long startTime = -1;
    private long elapsedTime = 0;

    /** 结构组ID */
    private UUID structureGroupId;
    
    // ========== 状态标志 ==========
    
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    /**
     * Keeps the first state seen before terrain preparation wrote a position (putIfAbsent).
     */
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainOriginalStates = new Long2ObjectOpenHashMap<>();
    /**
     * Keeps the latest state terrain preparation wrote (put overwrites); compared with the live
     * block to see whether it is still untouched.
     */
    private final Long2ObjectOpenHashMap<BlockState> preparedTerrainWrittenStates = new Long2ObjectOpenHashMap<>();

    // ========== 统计数据 ==========
    
    private int placedBlocks = 0;
    /**
     * Reported alongside placedBlocks by logTaskCompleted.
     */
    private int failedBlocks = 0;

    /** 快速通道标志 */
    private boolean fastTrack = false;

    /** 是否立即完成 */
    private boolean instantCompletion = false;
    
    /** 存储被方块覆盖的原始方块状态 键为位置的 packed long */
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    
    // ========== 日志状态标志 ==========
    
    private boolean startLogged = false;
    private boolean finishLogged = false;
    /**
     * Each log flag is set only when logging is enabled, so turning logging on later can still
     * produce that message once.
     */
    private boolean failureLogged = false;

    /** 清理占位时跳过的支撑位置 */
    private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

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
            return level.setBlock(pos, Blocks.AIR.defaultBlockState(), 50);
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
        if (!level.setBlock(pos, desiredState, 50)) {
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
}
