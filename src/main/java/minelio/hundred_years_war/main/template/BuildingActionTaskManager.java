/*
 * Keeps the timed destroy, demolish and repair actions on placed buildings for one server level,
 * and stores them as level saved data. Tasks are held by task id, with a reverse index from
 * building id, so each building has at most one action at a time. Each effective `tick` advances
 * every task and applies its completion effects. It then drops the finished ones; if completion
 * throws `UncheckedIOException`, the task is kept and tried again 100 ticks later. Block changes
 * inside a building queue a delayed damage check, and a building whose completion falls below its
 * threshold is scheduled for destruction.
 */
package minelio.hundred_years_war.main.template;

import com.google.gson.JsonElement;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.road.RoadNetworkManager;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.template.attribute.TemplateAttributes;
import minelio.hundred_years_war.main.utils.WorldTickCounter;

public class BuildingActionTaskManager extends SavedData {
    /**
     * Fallback durations in seconds, used when a template gives no value; the schedule methods
     * multiply by 20 to get ticks.
     */
    private static final long DEFAULT_BASE_BUILD_SECONDS = 10L;
    private static final long DEFAULT_DEMOLISH_SECONDS = 10L;

    /**
     * Default rates handed unchanged to `createDestroyTask` by the short `scheduleDestroy`
     * overload.
     */
    private static final float DEFAULT_RUIN_SELECTION_RATE = 0.2f;
    private static final float DEFAULT_RUIN_TWO_RATE = 0.4f;
    private static final float DEFAULT_ENTRANCE_DESTROY_RATE = 0.2f;
    private static final float DEFAULT_UNDERGROUND_DESTROY_RATE = 0.8f;
    /**
     * Delay before a queued damage check runs, and the step by which it is put off while chunks
     * are unloaded.
     */
    private static final int DAMAGE_CHECK_DELAY_TICKS = 20;

    private static final String DATA_NAME = "hundred_years_war_building_action_tasks";

    /**
     * Task id to task. Every put here is paired with a put in `buildingToTask`, and removals in
     * `tick` clear both maps.
     */
    private final Map<UUID, BuildingActionTask> activeTasks = new HashMap<>();
    private final Map<UUID, UUID> buildingToTask = new HashMap<>();
    /**
     * Earliest tick at which a failed completion may be retried. Only `activeTasks` and
     * `lastTickTime` are saved, so this map and `pendingDamageChecks` start empty after a load.
     */
    private final Map<UUID, Long> completionRetryAfter = new HashMap<>();
    private long lastTickTime = 0L;
    /**
     * Building id to the tick at which its damage check is due.
     */
    private final Map<UUID, Long> pendingDamageChecks = new HashMap<>();


    /**
     * Returns the level's shared instance under `DATA_NAME`: the no-arg constructor makes a fresh
     * one, and the tag constructor loads a saved one.
     */
    public static BuildingActionTaskManager get(ServerLevel level) {
        DimensionDataStorage storage = level.getDataStorage();
        return storage.computeIfAbsent(new SavedData.Factory<>(
            BuildingActionTaskManager::new,
            BuildingActionTaskManager::new,
            null
        ), DATA_NAME);
    }

    public BuildingActionTaskManager() {
    }

    /**
     * Rebuilds both maps from the saved list; a task whose `load` returns null is left out of
     * both.
     */
    public BuildingActionTaskManager(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag activeList = tag.getList("activeTasks", Tag.TAG_COMPOUND);
        for (int i = 0; i < activeList.size(); i++) {
            BuildingActionTask task = BuildingActionTask.load(activeList.getCompound(i));
            if (task != null) {
                activeTasks.put(task.getTaskId(), task);
                buildingToTask.put(task.getBuildingId(), task.getTaskId());
            }
        }
        // Restored so that, after a load, a `tick` with a count at or below the saved one does
        // nothing.
        this.lastTickTime = tag.getLong("lastTickTime");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag activeList = new ListTag();
        for (BuildingActionTask task : activeTasks.values()) {
            activeList.add(task.save());
        }
        tag.put("activeTasks", activeList);
        tag.putLong("lastTickTime", lastTickTime);
        return tag;
    }

    /**
     * A null id counts as having no task.
     */
    public boolean hasActiveTask(UUID buildingId) {
        return buildingId != null && buildingToTask.containsKey(buildingId);
    }

    /**
     * Resolves building to task id to task; returns null at any missing step.
     */
    public BuildingActionTask.ActionType getActionForBuilding(UUID buildingId) {
        if (buildingId == null) {
            return null;
        }
        UUID taskId = buildingToTask.get(buildingId);
        if (taskId == null) {
            return null;
        }
        BuildingActionTask task = activeTasks.get(taskId);
        return task != null ? task.getAction() : null;
    }

    /**
     * Destruction uses the template's demolish time, not its build time, together with the default
     * rates.
     */
    public UUID scheduleDestroy(ServerLevel level, PlacedBuilding building) {
        return scheduleDestroy(
            level,
            building,
            resolveDemolishSeconds(building),
            DEFAULT_RUIN_SELECTION_RATE,
            DEFAULT_RUIN_TWO_RATE,
            DEFAULT_ENTRANCE_DESTROY_RATE,
            DEFAULT_UNDERGROUND_DESTROY_RATE
        );
    }

    public UUID scheduleDestroy(
        ServerLevel level,
        PlacedBuilding building,
        long durationSeconds,
        float ruinSelectionRate,
        float ruinTwoRate,
        float entranceDestroyRate,
        float undergroundDestroyRate
    ) {
        // Returns null, scheduling nothing, when the building is missing, already has an action,
        // or is already marked damaged.
        if (building == null
            || hasActiveTask(building.getBuildingId())
            || building.isDamaged()) {
            return null;
        }

        // Negative durations clamp to zero; for example, 10 seconds becomes 200 ticks.
        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createDestroyTask(
            level,
            building,
            durationTicks,
            ruinSelectionRate,
            ruinTwoRate,
            entranceDestroyRate,
            undergroundDestroyRate
        );
        if (task == null) {
            return null;
        }

        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        // The building is marked damaged as soon as destruction is scheduled. Later damage checks
        // and destroy requests then skip it until a repair completes.
        PlacedBuildingRegistry.get(level).updateDamagedStatus(building.getBuildingId(), true);
        setDirty();
        return task.getTaskId();
    }

    public UUID scheduleDemolish(ServerLevel level, PlacedBuilding building, boolean restoreTerrain) {
        return scheduleDemolish(level, building, resolveDemolishSeconds(building), restoreTerrain);
    }

    /**
     * Unlike destroy, demolish does not check or set the damaged flag.
     */
    public UUID scheduleDemolish(ServerLevel level, PlacedBuilding building, long durationSeconds, boolean restoreTerrain) {
        if (building == null || hasActiveTask(building.getBuildingId())) {
            return null;
        }

        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createDemolishTask(level, building, durationTicks, restoreTerrain);
        if (task == null) {
            return null;
        }

        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        setDirty();
        return task.getTaskId();
    }

    public UUID scheduleRepair(ServerLevel level, PlacedBuilding building) {
        return scheduleRepair(level, building, resolveBaseBuildSeconds(building));
    }

    /**
     * Repair takes as long as the template's base build time.
     */
    public UUID scheduleRepair(ServerLevel level, PlacedBuilding building, long durationSeconds) {
        if (building == null || hasActiveTask(building.getBuildingId())) {
            return null;
        }
        long durationTicks = Math.max(0L, durationSeconds) * 20L;
        BuildingActionTask task = BuildingActionTask.createRepairTask(level, building, durationTicks);
        if (task == null) {
            return null;
        }
        activeTasks.put(task.getTaskId(), task);
        buildingToTask.put(building.getBuildingId(), task.getTaskId());
        setDirty();
        return task.getTaskId();
    }

    /**
     * Does nothing without tasks, or when `currentTick` is not past the last processed tick, so a
     * repeated tick count is handled once. `lastTickTime` is not advanced while there are no
     * tasks.
     */
    public void tick(ServerLevel level, long currentTick) {
        if (activeTasks.isEmpty()) {
            return;
        }
        if (currentTick <= lastTickTime) {
            return;
        }
        lastTickTime = currentTick;

        List<UUID> completedTasks = new ArrayList<>();
        for (BuildingActionTask task : activeTasks.values()) {
            // A task that reports finished but is still before its retry time stays in the map,
            // and is asked again on the next tick.
            if (task.tick(level, currentTick)) {
                // `Long.MIN_VALUE` as the default lets tasks that never failed through at once.
                if (currentTick < completionRetryAfter.getOrDefault(task.getTaskId(), Long.MIN_VALUE)) {
                    continue;
                }
                // On failure the task stays active and its retry is set 100 ticks on; for example,
                // a failure at tick 5000 allows a retry from 5100.
                try {
                    handleCompletion(level, task);
                    completedTasks.add(task.getTaskId());
                } catch (UncheckedIOException failure) {
                    completionRetryAfter.put(task.getTaskId(), currentTick + 100L);
                    LoggerFactory.getLogger(BuildingActionTaskManager.class)
                        .warn("Building lifecycle checkpoint pending for {}", task.getBuildingId(), failure);
                }
            }
        }

        // Removal happens after the loop so the map is not changed while it is being iterated.
        // Each finished task is dropped from all three maps.
        for (UUID taskId : completedTasks) {
            BuildingActionTask task = activeTasks.remove(taskId);
            completionRetryAfter.remove(taskId);
            if (task != null) {
                buildingToTask.remove(task.getBuildingId());
            }
        }

        // Marked dirty on every processed tick, even when no task finished.
        setDirty();
    }

    public List<BuildingActionTask> getActiveTasksSnapshot() {
        return List.copyOf(activeTasks.values());
    }

    /**
     * Rewrites the template id on matching tasks; `oldTemplateId` must be non-null.
     */
    public void updateTemplateReferences(String oldTemplateId, String newTemplateId) {
        boolean changed = false;
        for (BuildingActionTask task : activeTasks.values()) {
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
     * Looks up only the buildings registered in the chunk holding `pos`, and queues a check for
     * each one whose bounds contain it.
     */
    public void handleBlockStateChange(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        List<PlacedBuilding> buildings = registry.getBuildingsInChunk(new ChunkPos(pos));
        if (buildings.isEmpty()) {
            return;
        }

        for (PlacedBuilding building : buildings) {
            if (!isInsideBuilding(building, pos)) {
                continue;
            }
            queueDamageCheck(level, building);
        }
    }

    /**
     * Handles only due entries. An entry is dropped once its building is gone, is damaged, has an
     * action, or has a `BuildingTaskManager` task; otherwise it is evaluated once its chunks are
     * loaded.
     */
    public void tickDamageChecks(ServerLevel level, long currentTick) {
        if (level == null || pendingDamageChecks.isEmpty()) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        Iterator<Map.Entry<UUID, Long>> iterator = pendingDamageChecks.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // The stored value is the due tick; later entries wait.
            if (entry.getValue() > currentTick) {
                continue;
            }
            UUID buildingId = entry.getKey();
            PlacedBuilding building = registry.getBuilding(buildingId);
            if (building == null || building.isDamaged() || hasActiveTask(buildingId)) {
                iterator.remove();
                continue;
            }
            if (taskManager.getTaskByBuildingId(buildingId) != null) {
                iterator.remove();
                continue;
            }
            if (!areBuildingChunksLoaded(level, building)) {
                // The entry is pushed back by the delay rather than dropped, so the check survives
                // the chunks being unloaded.
                entry.setValue(currentTick + DAMAGE_CHECK_DELAY_TICKS);
                continue;
            }

            float threshold = BuildingActionService.resolveDamageThreshold(building);
            // A threshold of zero or less turns off damage destruction for this building.
            if (threshold <= 0f) {
                iterator.remove();
                continue;
            }

            float completion = BuildingActionService.calculateCompletion(level, building);
            // For example, threshold 0.6 and completion 0.45 schedule destruction; a completion of
            // 0.7 only ends the check.
            if (completion < threshold) {
                scheduleDestroy(level, building);
            }
            // Removed whatever the outcome, so each queued check runs at most once.
            iterator.remove();
        }
    }

    /**
     * Failed tasks have no effect here but are still removed by `tick`. Destroy has no completion
     * step here, so its damaged flag stays set.
     */
    private void handleCompletion(ServerLevel level, BuildingActionTask task) {
        if (task == null || task.isFailed()) {
            return;
        }
        PlacedBuildingRegistry registry = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = registry.getBuilding(task.getBuildingId());
        // The building was looked up before removal, so it can still be used for the broadcast.
        // The update is sent only when something was removed, while anchor nodes are removed in
        // every case.
        if (task.getAction() == BuildingActionTask.ActionType.DEMOLISH) {
            boolean removed = BuildingLifecycle.removeWorldBuilding(
                level,
                task.getBuildingId(),
                BuildingLifecycle.RemovalReason.DEMOLISHED
            );
            if (building != null && removed) {
                ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
            }
            RoadNetworkManager.get(level).removeAnchorNodesForBuilding(level, task.getBuildingId());
        } else if (task.getAction() == BuildingActionTask.ActionType.REPAIR && building != null) {
            registry.updateDamagedStatus(building.getBuildingId(), false);
        }
    }

    /**
     * Reads `base_build_time` from the template's custom attributes and clamps negatives to zero;
     * it falls back to 10 when the building, metadata or attributes are missing.
     */
    private long resolveBaseBuildSeconds(PlacedBuilding building) {
        if (building == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        Map<String, JsonElement> attributes = metadata.getCustomAttributes();
        if (attributes == null) {
            return DEFAULT_BASE_BUILD_SECONDS;
        }
        int base = TemplateAttributes.getIntOrDefault(attributes, "base_build_time", (int) DEFAULT_BASE_BUILD_SECONDS);
        return Math.max(0, base);
    }

    /**
     * Same lookup for `demolish_time`, with the same fallback and clamp.
     */
    private long resolveDemolishSeconds(PlacedBuilding building) {
        if (building == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(building.getTemplateId());
        if (metadata == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        Map<String, JsonElement> attributes = metadata.getCustomAttributes();
        if (attributes == null) {
            return DEFAULT_DEMOLISH_SECONDS;
        }
        int base = TemplateAttributes.getIntOrDefault(attributes, "demolish_time", (int) DEFAULT_DEMOLISH_SECONDS);
        return Math.max(0, base);
    }

    /**
     * Checks the centre chunk first as an early exit, then every chunk in the bounding box.
     */
    private static boolean areBuildingChunksLoaded(ServerLevel level, PlacedBuilding building) {
        if (level == null || building == null) {
            return false;
        }
        BlockPos minPos = building.getMinPos();
        BlockPos maxPos = building.getMaxPos();
        // Centre taken as min plus half the span; for example, x from 10 to 40 gives 25.
        int centerX = minPos.getX() + (maxPos.getX() - minPos.getX()) / 2;
        int centerZ = minPos.getZ() + (maxPos.getZ() - minPos.getZ()) / 2;
        // Shifting right by 4 turns block coordinates into 16-block chunk coordinates and rounds
        // negatives down; for example, block x 25 gives chunk 1, and x -1 gives chunk -1.
        int centerChunkX = centerX >> 4;
        int centerChunkZ = centerZ >> 4;
        if (!level.hasChunk(centerChunkX, centerChunkZ)) {
            return false;
        }
        int minChunkX = minPos.getX() >> 4;
        int maxChunkX = maxPos.getX() >> 4;
        int minChunkZ = minPos.getZ() >> 4;
        int maxChunkZ = maxPos.getZ() >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Evaluates at once when the chunks are loaded, and schedules destruction immediately if the
     * building is below its threshold. Otherwise it queues a recheck. A building already pending
     * is ignored, so a burst of block changes leads to one check when it comes due.
     */
    private void queueDamageCheck(ServerLevel level, PlacedBuilding building) {
        if (building == null) {
            return;
        }
        UUID buildingId = building.getBuildingId();
        if (pendingDamageChecks.containsKey(buildingId)) {
            return;
        }
        if (building.isDamaged() || hasActiveTask(buildingId)) {
            return;
        }

        BuildingTaskManager taskManager = BuildingTaskManager.get(level);
        if (taskManager.getTaskByBuildingId(buildingId) != null) {
            return;
        }

        float threshold = BuildingActionService.resolveDamageThreshold(building);
        if (threshold <= 0f) {
            return;
        }

        // Due times are in `WorldTickCounter` total world ticks, and `tickDamageChecks` compares
        // them with the `currentTick` it is given.
        long currentTick = WorldTickCounter.get(level).getTotalWorldTicks();
        if (areBuildingChunksLoaded(level, building)) {
            float completion = BuildingActionService.calculateCompletion(level, building);
            if (completion < threshold) {
                scheduleDestroy(level, building);
                return;
            }
        }

        // Chunks not loaded or not damaged enough yet: re-check later
        pendingDamageChecks.put(buildingId, currentTick + DAMAGE_CHECK_DELAY_TICKS);
    }

    /**
     * Null-tolerant wrapper around the building's own `contains` test.
     */
    private static boolean isInsideBuilding(PlacedBuilding building, BlockPos pos) {
        return building != null && building.contains(pos);
    }
}
