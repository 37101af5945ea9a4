/*
 * Keeps every structure-building task for one dimension as saved world data: active tasks keyed by
 * id in insertion order, a bounded history of finished tasks, and an index from player name to
 * task ids. The addTask and addTaskWithTemplate overloads all fill in defaults and end in the last
 * addTaskWithTemplateAsync. That method converts seconds to ticks, rejects tasks that fail on
 * construction, indexes the task and hands its preparation to a small shared daemon pool. tick
 * advances active tasks in rotating order under one shared work budget, holds back tasks blocked
 * by their structure group or lifecycle binding, and moves finished tasks into history. The
 * removal paths release chunk tickets and may remove the task's registered unfinished building.
 */
package minelio.hundred_years_war.main.template;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;

/**
 * 建造任务管理器
 * 负责管理所有建造任务的生命周期
 */
public class BuildingTaskManager extends SavedData {
    /**
     * Earliest tick at which lifecycleReady may retry binding a task's building, keyed by task id;
     * it is set before each attempt and cleared on success or durable removal, and it is never
     * saved.
     */
    private final Map<UUID, Long> lifecycleBindingRetryAfter = new java.util.HashMap<>();

    /**
     * Used by logInfo and logWarn, which only write anything while debug logging is enabled.
     */
    private static final org.slf4j.Logger LOGGER =
            org.slf4j.LoggerFactory.getLogger(BuildingTaskManager.class);
    /**
     * Cap on finished tasks kept in memory after each tick and on how many save writes.
     */
    private static final int MAX_COMPLETED_TASK_HISTORY = 100;
    /**
     * Key under which the dimension's data storage files this manager.
     */
    private static final String DATA_NAME = "hundred_years_war_building_tasks";
    /**
     * Numbers the preparation threads so each one gets a distinct name.
     */
    private static final AtomicInteger ASYNC_PREPARATION_THREAD_COUNTER = new AtomicInteger();
    /**
     * Pool size is the processor count minus one, clamped to 1..2: 8 processors give 7, clamped to
     * 2; a single processor gives 0, raised to 1. The pool is static, so managers in every
     * dimension share it.
     */
    private static final ExecutorService ASYNC_PREPARATION_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() - 1)),
            runnable -> {
                Thread thread = new Thread(runnable, "hyw-async-preparation-"
                        + ASYNC_PREPARATION_THREAD_COUNTER.incrementAndGet());
                // Daemon threads do not keep the JVM alive when the server shuts down with
                // preparations still queued.
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Writes at info level but only while debug is enabled, so these messages stay silent in a
     * normal setup.
     */
    private static void logInfo(String message, Object... args) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.info(message, args);
        }
    }

    /**
     * Same debug gate at warn level, which means a failed async preparation leaves no trace unless
     * debug logging is on.
     */
    private static void logWarn(String message, Object... args) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * Insertion order gives tick a stable sequence to rotate through, and save writes tasks in the
     * order they were added.
     */
    private final Map<UUID, BuildingTask> activeTasks = new LinkedHashMap<>();
    /**
     * Oldest first; trimming always cuts from the front.
     */
    private final List<BuildingTask> completedTasks = new ArrayList<>();
    /**
     * Ids leave these lists when a task finishes, is cancelled or is discarded, but a player's
     * list itself stays even when it becomes empty.
     */
    private final Map<String, List<UUID>> playerTasks = new HashMap<>(); // 玩家名 -> 任务ID列表
    /**
     * Persisted, so a tick value at or below the last one handled is ignored even after a reload.
     */
    private long lastTickTime = 0;
    /**
     * Rotation start for tick; it is not saved and begins at 0 after loading.
     */
    private int nextTaskIndex = 0;

    /**
     * Used by the storage factory when no saved data exists yet.
     */
    public BuildingTaskManager() {
    }

    /**
     * Rebuilds every active task from its compound tag (list type 10) and restores the player
     * index from each task's own player name.
     */
    public BuildingTaskManager(CompoundTag tag, HolderLookup.Provider registries) {

        // 读取活动任务
        ListTag activeList = tag.getList("activeTasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < activeList.size(); i++) {
            BuildingTask task = new BuildingTask(activeList.getCompound(i));
            activeTasks.put(task.getTaskId(), task);

            // 更新玩家任务索引
            playerTasks.computeIfAbsent(task.getPlayerName(), k -> new ArrayList<>()).add(task.getTaskId());
            // Preparation work is not stored, so a task saved mid-preparation is queued on the
            // pool again here.
            if (task.isPreparing()) {
                scheduleAsyncPreparation(task);
            }
        }

        // 读取已完成任务
        if (tag.contains("completedTasks")) {
            ListTag completedList = tag.getList("completedTasks", Tag.TAG_COMPOUND);
            for (int i = 0; i < completedList.size(); i++) {
                completedTasks.add(new BuildingTask(completedList.getCompound(i)));
            }
        }

        // Reads 0 when the key is absent, so the first tick after a fresh load always runs.
        lastTickTime = tag.getLong("lastTickTime");
    }

    /**
     * Writes all active tasks, then only the newest finished ones, then lastTickTime.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // 保存活动任务
        ListTag activeList = new ListTag();
        for (BuildingTask task : activeTasks.values()) {
            activeList.add(task.save());
        }
        tag.put("activeTasks", activeList);

        // 保存已完成任务（只保存最近的N个）
        ListTag completedList = new ListTag();
        // With 130 finished tasks, completedCount is 100 and the loop starts at index 30, writing
        // the newest 100.
        int completedCount = Math.min(completedTasks.size(), MAX_COMPLETED_TASK_HISTORY);
        for (int i = completedTasks.size() - completedCount; i < completedTasks.size(); i++) {
            completedList.add(completedTasks.get(i).save());
        }
        tag.put("completedTasks", completedList);

        tag.putLong("lastTickTime", lastTickTime);

        return tag;
    }

    /**
     * 添加新的建造任务
     */
    public UUID addTask(String templateId, BlockPos position, int rotation,
                        float currentPlayerYaw, long buildTimeSeconds, String playerName,
                        boolean generateConnectionLayer, boolean terrainCheck) {
        // Passes a null level on to the overload that loads the template.
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName,
                generateConnectionLayer, terrainCheck, null);
    }

    public UUID addTask(String templateId, BlockPos position, int rotation,
                        float currentPlayerYaw, long buildTimeSeconds, String playerName,
                        boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        // Loads the template by id through the TemplateManager singleton; spawn-point pausing,
        // placeholder keeping and road generation are all passed as false.
        HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(templateId);
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw, buildTimeSeconds,
                playerName, generateConnectionLayer, terrainCheck, false, false, false, level);
    }

    public UUID addTaskWithTemplate(String templateId, HywStructureTemplate template, BlockPos position, int rotation,
                                    float currentPlayerYaw, long buildTimeSeconds, String playerName,
                                    boolean generateConnectionLayer, boolean terrainCheck, ServerLevel level) {
        // Same defaults as the id-only path, but the caller supplies the template already loaded.
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw, buildTimeSeconds,
                playerName, generateConnectionLayer, terrainCheck, false, false, false, level);
    }

    public UUID addTaskWithTemplateAsync(String templateId, HywStructureTemplate template, BlockPos position, int rotation,
                                         float currentPlayerYaw, long buildTimeSeconds, String playerName,
                                         boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints,
                                         boolean preserveAllPlaceholders, boolean generateRoads, ServerLevel level) {
        // Build time is enabled by default here.
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw, buildTimeSeconds,
                playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads, true,
                level);
    }

    public UUID addTaskWithTemplateAsync(String templateId, HywStructureTemplate template, BlockPos position, int rotation,
                                         float currentPlayerYaw, long buildTimeSeconds, String playerName,
                                         boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints,
                                         boolean preserveAllPlaceholders, boolean generateRoads, boolean useBuildTime,
                                         ServerLevel level) {
        // No terrain admission is passed by default.
        return addTaskWithTemplateAsync(templateId, template, position, rotation, currentPlayerYaw, buildTimeSeconds,
                playerName, generateConnectionLayer, terrainCheck, pauseAllSpawnPoints, preserveAllPlaceholders, generateRoads,
                useBuildTime, level, null);
    }

    public UUID addTaskWithTemplateAsync(String templateId, HywStructureTemplate template, BlockPos position, int rotation,
                                         float currentPlayerYaw, long buildTimeSeconds, String playerName,
                                         boolean generateConnectionLayer, boolean terrainCheck, boolean pauseAllSpawnPoints,
                                         boolean preserveAllPlaceholders, boolean generateRoads, boolean useBuildTime,
                                         ServerLevel level, CertifiedTerrainAdmission admission) {
        // 20 game ticks per second, so 30 seconds becomes 600 ticks.
        long buildTimeTicks = buildTimeSeconds * 20; // 转换为游戏刻
        BuildingTask task = new BuildingTask(
                templateId,
                template,
                position,
                rotation,
                currentPlayerYaw,
                buildTimeTicks,
                playerName,
                generateConnectionLayer,
                terrainCheck,
                pauseAllSpawnPoints,
                preserveAllPlaceholders,
                generateRoads,
                useBuildTime,
                level,
                false,
                admission
        );

        // A task that fails while being built is never stored; callers get null and must check for
        // it.
        if (task.isFailed()) {
            return null;
        }

        UUID taskId = task.getTaskId();
        activeTasks.put(taskId, task);

        // 更新玩家任务索引
        playerTasks.computeIfAbsent(playerName, k -> new ArrayList<>()).add(taskId);

        // Marked dirty before preparation is queued, so the new task is saved even while it is
        // still preparing.
        setDirty();
        // The id returns right away while completeAsyncPreparation runs on a pool thread, so the
        // task may still be preparing on its first ticks.
        scheduleAsyncPreparation(task);
        return taskId;
    }

    private static void scheduleAsyncPreparation(BuildingTask task) {
        // The future is discarded and every exception is caught, so a failed preparation never
        // reaches the caller and is only logged under debug.
        CompletableFuture.runAsync(() -> {
            try {
                task.completeAsyncPreparation();
            } catch (Exception e) {
                logWarn("异步准备任务失败: {}", e.getMessage());
            }
        }, ASYNC_PREPARATION_EXECUTOR);
    }

    // Overload without terrainCheck
    public UUID addTask(String templateId, BlockPos position, int rotation,
                        float currentPlayerYaw, long buildTimeSeconds, String playerName,
                        boolean generateConnectionLayer) {
        // terrainCheck defaults to false.
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, generateConnectionLayer, false);
    }

    // Overload without generateConnectionLayer and terrainCheck
    public UUID addTask(String templateId, BlockPos position, int rotation,
                        float currentPlayerYaw, long buildTimeSeconds, String playerName) {
        // Both the connection layer and terrainCheck default to false.
        return addTask(templateId, position, rotation, currentPlayerYaw, buildTimeSeconds, playerName, false, false);
    }

    /**
     * 获取任务
     */
    public BuildingTask getTask(UUID taskId) {
        // Looks only at active tasks; a finished task gives null even though it still sits in
        // history.
        return activeTasks.get(taskId);
    }

    /**
     * 启用诊断任务的放置明细日志。
     */
    public void setPlacementDebug(UUID taskId) {
        // Does nothing for an unknown or already finished id.
        BuildingTask task = getTask(taskId);
        if (task != null) {
            task.setPlacementDebug(true);
        }
    }

    /**
     * 查找指定建筑实例关联的活动任务。
     */
    public BuildingTask getTaskByBuildingId(UUID buildingId) {
        // A null id matches nothing, so it returns early before the scan.
        if (buildingId == null) {
            return null;
        }
        // Linear scan over active tasks, returning the first one registered with this building.
        for (BuildingTask task : activeTasks.values()) {
            if (buildingId.equals(task.getRegisteredBuildingId())) {
                return task;
            }
        }
        return null;
    }

    /**
     * 获取指定建筑实例对应任务的进度。
     */
    public float getProgressForBuilding(UUID buildingId) {
        BuildingTask task = getTaskByBuildingId(buildingId);
        // With no active task linked, the building reports 1.0, so a building whose task finished
        // or was never tracked reads as fully built.
        return task != null ? task.getProgress() : 1.0f;
    }

    /**
     * 移除任务
     */
    public void removeTask(ServerLevel level, UUID taskId) {
        // Taking the task out of the map first means a repeated call for the same id finds nothing
        // and cleans up only once.
        BuildingTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.releaseChunkTickets(level);
            cleanupRegisteredBuilding(level, task);

            // 从玩家索引中移除
            for (List<UUID> playerTaskList : playerTasks.values()) {
                playerTaskList.remove(taskId);
            }

            setDirty();
        }
    }

    /**
     * 游戏tick - 更新所有活动任务
     */
    public void tick(ServerLevel level, long currentTick) {
        // Returning here leaves lastTickTime unchanged while nothing is active.
        if (activeTasks.isEmpty()) {
            return;
        }

        // 检查是否需要更新（避免重复tick）
        if (currentTick <= lastTickTime) {
            return;
        }

        lastTickTime = currentTick;

        // 更新所有任务，移除已完成的
        List<UUID> completedTaskIds = new ArrayList<>();
        // One budget is shared by every task this tick, so tasks earlier in the order can use it
        // up before later ones run.
        BuildingWorkBudget workBudget = BuildingWorkBudget.startTick();
        // Iterates a copy because lifecycleReady can remove tasks from activeTasks during the
        // loop.
        List<BuildingTask> tasksThisTick = new ArrayList<>(activeTasks.values());
        int taskCount = tasksThisTick.size();
        // floorMod keeps the start in range after the task count shrinks: a stored index of 5 with
        // 3 tasks starts at 2.
        int startIndex = taskCount == 0 ? 0 : Math.floorMod(nextTaskIndex, taskCount);

        for (int offset = 0; offset < taskCount; offset++) {
            // Wraps around the list: with start 2 and 3 tasks the order is 2, 0, 1.
            int taskIndex = (startIndex + offset) % taskCount;
            BuildingTask task = tasksThisTick.get(taskIndex);
            // Unfinished group members wait until the group manager lets this member run;
            // completed members go on so they can be finalized.
            if (task.getStructureGroupId() != null && !task.isCompleted()
                    && !StructureGroupManager.get(level).mayTick(task.getStructureGroupId(), task.getStructureGroupMember())) {
                continue;
            }
            // Tasks whose building has not yet been bound to its simulation building are skipped
            // this tick.
            if (!lifecycleReady(level, task, currentTick)) {
                continue;
            }
            // A true result marks the task as done for this manager, whether it completed or
            // failed.
            if (task.tick(level, currentTick, workBudget)) {
                if (!task.isFailed() && task.isCompleted()) {
                    // Ungrouped buildings report straight to the road network; group members
                    // instead capture their roads through the group manager.
                    if (task.getStructureGroupId() == null) {
                        RoadNetworkManager.get(level).handleBuildingCompleted(level, task);
                    } else {
                        try {
                            if (!StructureGroupManager.get(level).captureMemberRoads(level, task)) {
                                // If capture returns false the task stays active with its chunk
                                // tickets, and completion is retried on the next tick.
                                continue;
                            }
                        } catch (java.io.UncheckedIOException failure) {
                            logWarn("Group road input checkpoint pending for {}: {}",
                                    task.getTaskId(), failure.getMessage());
                            // An I/O failure during capture is treated the same way: logged under
                            // debug, and the task stays active to retry.
                            continue;
                        }
                    }
                }
                // Only a failed task loses its registered building; a completed one keeps it.
                if (task.isFailed()) {
                    cleanupRegisteredBuilding(level, task);
                }
                task.releaseChunkTickets(level);
                completedTaskIds.add(task.getTaskId());
            }
        }
        // The start moves forward by one each tick, so with 3 tasks the first task run cycles 0,
        // 1, 2, 0.
        if (taskCount > 0) {
            nextTaskIndex = (startIndex + 1) % taskCount;
        }

        // Always marks dirty here, because lastTickTime changed even when no task finished.
        setDirty();

        // 移动已完成任务到历史记录
        if (!completedTaskIds.isEmpty()) {
            for (UUID taskId : completedTaskIds) {
                BuildingTask task = activeTasks.remove(taskId);
                if (task != null) {
                    // Runtime data is discarded before the task enters history, so only its
                    // summary is kept.
                    task.discardRuntimeDataForHistory();
                    completedTasks.add(task);

                    // 限制历史记录数量
                    if (completedTasks.size() > MAX_COMPLETED_TASK_HISTORY) {
                        // Drops the oldest entries past the cap; at 101 entries only the first is
                        // removed.
                        completedTasks.subList(0, completedTasks.size() - MAX_COMPLETED_TASK_HISTORY).clear();
                    }

                    // 从玩家索引中移除
                    List<UUID> playerTaskList = playerTasks.get(task.getPlayerName());
                    if (playerTaskList != null) {
                        playerTaskList.remove(taskId);
                    }
                }
            }
            setDirty();
        }
    }

    /**
     * 获取任务状态信息
     */
    public BuildingTaskStatus getTaskStatus(UUID taskId) {
        // Checks active tasks first and then history, so a status is available for a while after a
        // task finishes.
        BuildingTask task = activeTasks.get(taskId);
        if (task == null) {
            // 检查是否在已完成任务中
            for (BuildingTask completed : completedTasks) {
                if (completed.getTaskId().equals(taskId)) {
                    // A finished task always reports progress 1.0 and completed true, even when it
                    // failed, so callers must read the failed flag.
                    return new BuildingTaskStatus(
                            taskId,
                            completed.getTemplateName(),
                            1.0f, // 已完成
                            true,
                            completed.isFailed(),
                            completed.getFailureReason(),
                            completed.getPlacedBlocks(),
                            completed.getFailedBlocks()
                    );
                }
            }
            // Null means the id is unknown or has already been trimmed out of history.
            return null;
        }

        return new BuildingTaskStatus(
                taskId,
                task.getTemplateName(),
                task.getProgress(),
                task.isCompleted(),
                task.isFailed(),
                task.getFailureReason(),
                task.getPlacedBlocks(),
                task.getFailedBlocks()
        );
    }

    /**
     * 获取玩家的所有活动任务
     */
    public List<BuildingTaskStatus> getPlayerTasks(String playerName) {
        List<BuildingTaskStatus> result = new ArrayList<>();
        // Ids leave this index when a task finishes, so the result covers active tasks only.
        List<UUID> taskIds = playerTasks.get(playerName);
        if (taskIds != null) {
            for (UUID taskId : taskIds) {
                BuildingTaskStatus status = getTaskStatus(taskId);
                if (status != null) {
                    result.add(status);
                }
            }
        }
        return result;
    }

    /**
     * Drops a task without adding it to history; preserveBuilding true keeps its registered
     * building in place.
     */
    public void discardStructureGroupTask(ServerLevel level, UUID taskId, boolean preserveBuilding) {
        BuildingTask task = activeTasks.remove(taskId);
        if (task == null) {
            return;
        }
        task.releaseChunkTickets(level);
        if (!preserveBuilding) {
            cleanupRegisteredBuilding(level, task);
        }
        for (List<UUID> ids : playerTasks.values()) {
            ids.remove(taskId);
        }
        setDirty();
    }

    /**
     * Decides whether a task with a registered building may tick, binding that building to its
     * simulation building when needed.
     */
    private boolean lifecycleReady(ServerLevel level, BuildingTask task, long now) {
        UUID worldId = task.getRegisteredBuildingId();
        // Tasks with no registered building have nothing to bind.
        if (worldId == null) {
            return true;
        }
        SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
        UUID simulationId = task.getSimulationBuildingId();
        // When the task has no simulation id cached yet, it is looked up through the world
        // building id.
        if (simulationId == null) {
            simulationId = logical.simulationForWorld(worldId);
        }
        // While the world building is marked removed, the task waits; once that removal is durable
        // the task is discarded, its building entry is kept, and its retry entry is cleared.
        if (logical.worldRemoved(simulationId, worldId)) {
            if (logical.durablyRemoved(simulationId, worldId)) {
                discardStructureGroupTask(level, task.getTaskId(), true);
                lifecycleBindingRetryAfter.remove(task.getTaskId());
            }
            return false;
        }
        // If no simulation building is known, the task runs unbound.
        if (simulationId == null) {
            return true;
        }
        // Caches the simulation id on the task so later ticks skip the lookup.
        task.setSimulationBuildingId(simulationId);
        PlacedBuilding building = PlacedBuildingRegistry.get(level).getBuilding(worldId);
        // When both registries already agree on the binding, no bind call is made.
        if (logical.hasDurableWorldBinding(simulationId, worldId)
                && building != null && simulationId.equals(building.getSimulationBuildingId())) {
            return true;
        }
        // Long.MIN_VALUE as the default lets the first attempt through at once.
        if (now < lifecycleBindingRetryAfter.getOrDefault(task.getTaskId(), Long.MIN_VALUE)) {
            return false;
        }
        // Stored before the call, so a throw also waits: an attempt at tick 1000 allows the next
        // one at 1100.
        lifecycleBindingRetryAfter.put(task.getTaskId(), now + 100L);
        try {
            boolean ready = BuildingLifecycle.bindWorldBuilding(level, simulationId, worldId);
            if (ready) {
                lifecycleBindingRetryAfter.remove(task.getTaskId());
            }
            return ready;
        } catch (java.io.UncheckedIOException | IllegalStateException failure) {
            // Logs at warn through a fresh logger, without the debug gate that logWarn uses.
            org.slf4j.LoggerFactory.getLogger(BuildingTaskManager.class)
                    .warn("World construction waits for durable lifecycle binding: {}",
                            worldId, failure);
            return false;
        }
    }

    public void discardTasksForRemovedBuilding(ServerLevel level, UUID buildingId) {
        // Iterates a copy because discardStructureGroupTask removes entries from the map;
        // buildingId must not be null, since equals is called on it.
        for (BuildingTask task : new ArrayList<>(activeTasks.values())) {
            if (buildingId.equals(task.getRegisteredBuildingId())) {
                discardStructureGroupTask(level, task.getTaskId(), true);
            }
        }
    }

    /**
     * 取消任务
     */
    public boolean cancelTask(ServerLevel level, UUID taskId) {
        // Like removeTask, but it only updates the owner's list and reports whether the id was
        // active.
        BuildingTask task = activeTasks.remove(taskId);
        if (task != null) {
            task.releaseChunkTickets(level);
            cleanupRegisteredBuilding(level, task);

            // 从玩家索引中移除
            List<UUID> playerTaskList = playerTasks.get(task.getPlayerName());
            if (playerTaskList != null) {
                playerTaskList.remove(taskId);
            }

            setDirty();
            return true;
        }
        return false;
    }

    /**
     * 移除任务登记的未完成建筑，并广播建筑更新。
     */
    private void cleanupRegisteredBuilding(ServerLevel level, BuildingTask task) {
        // A null level or task makes this a no-op.
        if (level == null || task == null) {
            return;
        }
        UUID buildingId = task.getRegisteredBuildingId();
        if (buildingId == null) {
            return;
        }
        // The building is fetched before removal so that the broadcast can still carry its data.
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(buildingId);
        boolean removed = BuildingLifecycle.removeWorldBuilding(
                level, buildingId, BuildingLifecycle.RemovalReason.UNFINISHED_TASK);
        // Clients are told only when the building existed and the lifecycle reported it as
        // removed.
        if (building != null && removed) {
            ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
        }
        // Clearing the id makes any later cleanup for this task a no-op.
        task.setRegisteredBuildingId(null);
    }

    /**
     * 注册一个已经存在的任务
     */
    public UUID registerExistingTask(BuildingTask task) {
        // Failed tasks are refused with null; accepted ones are indexed, but no async preparation
        // is queued for them here.
        if (task.isFailed()) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);

        // 更新玩家任务索引
        playerTasks.computeIfAbsent(task.getPlayerName(), k -> new ArrayList<>()).add(task.getTaskId());

        setDirty();
        return task.getTaskId();
    }

    /**
     * 获取当前活动任务数量
     */
    public int getActiveTaskCount() {
        return activeTasks.size();
    }

    /**
     * Returns an immutable copy of the active task list.
     */
    public List<BuildingTask> getActiveTasksSnapshot() {
        // Later changes to the manager do not show up in this list.
        return List.copyOf(activeTasks.values());
    }

    /**
     * Returns a read-only live view of the active tasks.
     */
    public Collection<BuildingTask> getActiveTasksView() {
        // The view follows later additions and removals; only changes made through it are blocked.
        return Collections.unmodifiableCollection(activeTasks.values());
    }

    /**
     * Renames a template id in both active and finished tasks, and marks dirty only when some task
     * matched.
     */
    public void updateTemplateReferences(String oldTemplateId, String newTemplateId) {
        boolean changed = false;
        for (BuildingTask task : activeTasks.values()) {
            if (oldTemplateId.equals(task.getTemplateId())) {
                task.updateTemplateId(newTemplateId);
                changed = true;
            }
        }
        for (BuildingTask task : completedTasks) {
            if (oldTemplateId.equals(task.getTemplateId())) {
                task.updateTemplateId(newTemplateId);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * 获取所有活动任务的简要信息
     */
    public List<BuildingTaskStatus> getActiveTaskSnapshots() {
        List<BuildingTaskStatus> snapshots = new ArrayList<>(activeTasks.size());
        for (BuildingTask task : activeTasks.values()) {
            snapshots.add(new BuildingTaskStatus(
                    task.getTaskId(),
                    task.getTemplateName(),
                    task.getProgress(),
                    task.isCompleted(),
                    task.isFailed(),
                    task.getFailureReason(),
                    task.getPlacedBlocks(),
                    task.getFailedBlocks()
            ));
        }
        // Sorted by template name, unlike the insertion order of activeTasks.
        snapshots.sort(Comparator.comparing(status -> status.templateName));
        return snapshots;
    }

    /**
     * 清理过期的已完成任务
     */
    public void cleanupHistory(int keepCount) {
        // Keeps the newest keepCount entries: with 150 entries and keepCount 100, the oldest 50
        // are dropped.
        if (completedTasks.size() > keepCount) {
            completedTasks.subList(0, completedTasks.size() - keepCount).clear();
            setDirty();
        }
    }

    /**
     * 获取或创建管理器实例
     */
    public static BuildingTaskManager get(ServerLevel world) {
        // Each level has its own data storage, so every dimension gets its own manager, created
        // empty or loaded through the tag constructor.
        DimensionDataStorage storage = world.getDataStorage();
        return storage.computeIfAbsent(
                new SavedData.Factory<>(
                        BuildingTaskManager::new,
                        BuildingTaskManager::new,
                        null
                ),
                DATA_NAME
        );
    }

    /**
     * 获取或创建管理器实例（通过服务器）
     */
    public static BuildingTaskManager get(MinecraftServer server) {
        // Server-level callers always get the overworld's manager.
        return get(server.overworld());
    }

    /**
     * 任务状态信息类
     */
    public static class BuildingTaskStatus {
        /**
         * A status is a copy of a task's values taken when it was built, and it does not change
         * afterwards.
         */
        public final UUID taskId;
        public final String templateName;
        public final float progress;
        public final boolean completed;
        public final boolean failed;
        public final String failureReason;
        public final int placedBlocks;
        public final int failedBlocks;

        BuildingTaskStatus(UUID taskId, String templateName, float progress,
                           boolean completed, boolean failed, String failureReason,
                           int placedBlocks, int failedBlocks) {
            this.taskId = taskId;
            this.templateName = templateName;
            this.progress = progress;
            this.completed = completed;
            this.failed = failed;
            this.failureReason = failureReason;
            this.placedBlocks = placedBlocks;
            this.failedBlocks = failedBlocks;
        }
    }
}
