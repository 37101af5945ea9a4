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
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.blocks.ModBlocks;

public class BuildingTask {
    // 核心属性
    private final UUID taskId;
    private String templateId;  // 非final，可通过 updateTemplateId 更新
    private final BlockPos position;      // 原始入口坐标
    private final int rotation;           // 0/90/180/270度
    private final float currentPlayerYaw; // 创建任务时玩家朝向
    private long totalBuildTime;
    private final String playerName;
    /**
     * Set through setPlacementDebug and not written by save(); when true, reportPlacementDebug
     * sends one support/burial summary.
     */
    private boolean placementDebug;
    /**
     * One-shot guard for the debug report; it is set only once a player was actually found, so an
     * offline player does not use up the report.
     */
    private boolean placementDebugReported;
    private final boolean generateConnectionLayer; // 建造完成后是否生成地形衔接层
    private final boolean terrainCheck; // 是否启用建造前地形检查
    /**
     * save() writes this only when usesCertifiedTerrainAdmission() holds, so a load may see no
     * such key.
     */
    private final CertifiedTerrainAdmission certifiedTerrainAdmission;
    private final boolean pauseAllSpawnPoints; // 建造完成时是否暂停模板内所有生成点
    private final boolean preserveAllPlaceholders; // 是否跳过占位块过滤，原样保留模板中的所有占位块
    private final boolean generateRoads;  // 是否生成道路（false则跳过所有道路相关逻辑）
    /**
     * When false, getTotalBuildTimeTicks reports 0 even though totalBuildTime is still saved.
     */
    private final boolean useBuildTime;
    /**
     * Chooses the progress formula in getProgress and lets getNonAirPlacementPositions prefer the
     * positions recorded by the async build.
     */
    private final boolean asyncWorldBuild;

    // 模板和预处理
    private HywStructureTemplate template;
    /**
     * A null or empty list makes getNonAirPlacementPositions rebuild positions from the template
     * instead.
     */
    private List<BlockPlacement> pendingPlacements;
    private PreparedPlacementData preparedPlacementData;
    private List<HywStructureTemplate.EntityData> pendingEntities = Collections.emptyList();

    // 执行状态
    private int currentIndex = 0;
    /**
     * Entity progress counter; getProgress caps it at the entity total with Math.min before adding
     * it to the completed count.
     */
    private int currentEntityIndex = 0;
    /**
     * Starts at -1 and is saved and restored as is, together with elapsedTime.
     */
    private long startTime = -1;
    private long elapsedTime = 0;
    private UUID structureGroupId;
    private UUID simulationBuildingId;
    private int structureGroupMember;
    private boolean completed = false;
    private boolean failed = false;
    private String failureReason = null;
    private boolean preCleaned = false;  // 开始建造前是否已清理旧占位块
    private boolean terrainTransitionApplied = false;
    /**
     * Volatile so that a write made on one thread is visible to readers on other threads without
     * locking; the same holds for prepareCompleted.
     */
    private volatile boolean preparing = false;
    private volatile boolean prepareCompleted = false;

    // 统计
    private int placedBlocks = 0;
    private int failedBlocks = 0;
    private boolean fastTrack = false; // 快速通道

    // 缓存数据
    private List<ConnectionColumn> connectionColumns = Collections.emptyList();
    private List<BlockPlacement> connectionPlacements = new ArrayList<>();
    private Long2ObjectOpenHashMap<CompoundTag> coveredBlocks = new Long2ObjectOpenHashMap<>();
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();
    private LongOpenHashSet placeholderClearPositions = new LongOpenHashSet();
    /**
     * One-shot guard for notifyFailureMessage; it is not saved, so after a reload a failure
     * message can be sent again.
     */
    private boolean failureMessageSent = false;
    /**
     * Initial values "" and -1 never match a real stage with a percentage from 0 to 100, so the
     * first progress update always gets through the duplicate check.
     */
    private String lastProgressStage = "";
    private int lastProgressPercentage = -1;
    private CompletableFuture<AsyncBuildResult> asyncBuildFuture;
    private AsyncBuildResult asyncBuildResult;
    private boolean asyncBuildApplied = false;
    private SnapshotCapture asyncSnapshotCapture;
    private long[] asyncPostProcessPositions = new long[0];
    private long[] asyncTileDataPositions = new long[0];
    /**
     * Stays null until the async build records it; while it is null, getNonAirPlacementPositions
     * falls back to the placement list or the template.
     */
    private LongSet asyncNonAirPlacementPositions;
    private List<PlacedBuilding.ConnectionBlock> asyncConnectionHistoryBlocks;
    private PlacedBuilding.CoveredBlockStorage asyncCoveredBlockStorage = PlacedBuilding.CoveredBlockStorage.empty();
    private Long2ObjectOpenHashMap<ShortOpenHashSet> pendingSectionUpdates = new Long2ObjectOpenHashMap<>();
    private Long2ObjectLinkedOpenHashMap<short[][]> pendingChunkLightUpdates = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectOpenHashMap<Boolean> pendingLightSectionStatuses = new Long2ObjectOpenHashMap<>();
    /**
     * Kept alongside pendingLightSectionStatuses and reset to 0 with it in
     * discardRuntimeDataForHistory.
     */
    private int pendingLightSectionCount;
    private LongLinkedOpenHashSet pendingFullChunkUpdates = new LongLinkedOpenHashSet();
    private final List<CompletableFuture<Void>> pendingLightTaskBarriers = new ArrayList<>();
    private final LongLinkedOpenHashSet relitChunks = new LongLinkedOpenHashSet();
    private final LongLinkedOpenHashSet pendingLightPacketChunks = new LongLinkedOpenHashSet();
    private final LongOpenHashSet sentLightPacketChunks = new LongOpenHashSet();
    private final LongOpenHashSet postProcessLightChunks = new LongOpenHashSet();
    private final LongOpenHashSet pendingFinalLightBarrierChunks = new LongOpenHashSet();
    /**
     * Keyed by BlockState object identity rather than equals, so each distinct state instance gets
     * one cached POI lookup.
     */
    private final IdentityHashMap<BlockState, Optional<Holder<PoiType>>> poiTypeCache =
        new IdentityHashMap<>();
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private List<BlockPos> burialCheckPositions = Collections.emptyList();

    // 建造包围盒
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    // 已注册的建筑ID
    private UUID registeredBuildingId = null;

    // 区块强加载
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    /**
     * Saved by neither save() nor discard; exposed through isHoldingChunkTickets.
     */
    private boolean chunkTicketsHeld = false;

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
        tag.putInt("placementOrderVersion", 1);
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
