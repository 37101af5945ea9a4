/*
 * Builds a structure from a template in resumable steps so the work can be spread over many calls
 * under a shared work budget. It copies the needed chunk sections into a snapshot a few at a time,
 * then packs that snapshot with the prepared placements into the input for the off-thread build. A
 * share of the resulting world changes is applied per tick according to build time. The connection
 * layer and covered blocks are then handed to the placed-building registry, template entities are
 * spawned with the total rotation, and support-sensitive blocks are refreshed once.
 */
package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.utils.TemplateVehicleAware;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;

/**
 * Each phase keeps its own cursor and one-shot flag in fields. When the budget runs out, the next
 * call resumes where the last one stopped instead of redoing work.
 */
public class BuildingTask {
    /**
     * Used in the log messages when an entity from this template fails to spawn.
     */
    private String templateId;           // 模板ID（动态）
    private final BlockPos position;           // 建造位置
    /**
     * Base rotation in degrees; resolveTotalRotation adds the quarter-turn difference between the
     * template's saved yaw and this yaw before positions are transformed.
     */
    private final int rotation;                // 模板/建筑朝向
    private final float currentPlayerYaw;      // 玩家朝向合并模式使用的运行时朝向
    /**
     * Number of ticks over which calculateTargetAsyncWorldChanges spreads the world changes; zero
     * or less means everything is applied at once.
     */
    private long totalBuildTime;         // 总建造时间
    private boolean placementDebug;      // 施工动画调试开关
    private final boolean generateConnectionLayer; // 是否生成承建地形的连接层
    private final boolean useBuildTime;            // 模板配置动画/补偿开关

    /**
     * A terrain transition radius above zero here both flags the snapshot for terrain use and
     * enables applyTerrainTransitionAsync.
     */
    private final TemplatePlacementRules placementRules;

    // 运行时从模板加载
    private HywStructureTemplate template;

    /**
     * Only the non-air entries are collected as packed positions for the one-time neighbour-shape
     * pass.
     */
    private List<BlockPlacement> pendingPlacements;  // 延迟方块放置列表

    // 实体放置相关
    private PreparedPlacementData preparedPlacementData;  // 惰性展开的分层准备放置数据
    /**
     * Index of the next entity to spawn. It advances even when an entry is skipped or fails, so a
     * bad entry is never retried.
     */
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList(); // 待放置的实体
    private int currentEntityIndex = 0;

    // 已用时间（用于计算进度）
    private long elapsedTime = 0;

    // 多结构组身份
    private UUID structureGroupId;
    /**
     * Appended to the structure group id in the member tag given to every spawned entity.
     */
    private int structureGroupMember;

    // 立即完成标志：跳过动画直接完成
    private boolean instantCompletion = false;
    
    // 保存建筑信息（用于建造完成后注册）
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    /**
     * Set once by storeAsyncPlacementHistory, including when there is nothing to store, so later
     * calls skip each hand-off.
     */
    private boolean connectionLayerStored = false;
    private boolean coveredBlocksStored = false;
    /**
     * Packed column keys handed to the async input and the terrain smoother; a null set is
     * replaced by an empty one before use.
     */
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    /**
     * Guarantees postProcessPlacedBlocks runs its pass at most once per task.
     */
    private boolean postPlacementProcessed = false;
    private int connectionLayerBaseY;

    // ========== 异步放置相关字段 ==========
    private AsyncBuildResult asyncBuildResult;       // 异步构建的结果
    /**
     * In-progress section copy; it is null between captures, and a new one starts timing when
     * created.
     */
    private SnapshotCapture asyncSnapshotCapture;
    /**
     * Count of async world changes already applied, compared against
     * calculateTargetAsyncWorldChanges to decide how many more to apply.
     */
    private int asyncPlacementApplyIndex = 0;        // 异步放置已施加的完整方块变更下标
    /**
     * Cursor into connectionPlacements plus the buffer it fills; the buffer is set to null once
     * handed to the registry.
     */
    private int asyncConnectionHistoryIndex = 0;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    /**
     * Reset to empty after the hand-off so the same storage is never registered twice.
     */
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();

    // 异步构建所需的缓存数据
    private final boolean templateRequestsWaterSurfaceValidation;
    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;

    // 建造注册信息
    private UUID registeredBuildingId = null;
    /**
     * Chunk list and packed section keys that SnapshotCapture copies; both default to empty.
     */
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    /**
     * Start time of the current capture for the phase log; -1 while no capture is running.
     */
    private long snapshotCaptureStartedAtNanos = -1L;
    /**
     * One block to place, with optional tile NBT. It is flagged when it belongs to the connection
     * layer or only clears a placeholder.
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
     * Emptiness is judged by totalPlacements, not by the section list.
     */
    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return totalPlacements == 0;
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
                        && recordsProcessed < 4096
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
                level.setBlock(cursor, updatedState, 50);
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
}
