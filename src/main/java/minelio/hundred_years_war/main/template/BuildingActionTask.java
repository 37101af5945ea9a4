/*
 * One timed action on a placed building, spread evenly over its duration. The plan is a fixed list
 * of block steps derived from the building record and its template, so a task resumed after a
 * restart rebuilds the same list and continues at its saved cursor; each step checks the world
 * only when it is applied. Repair puts template blocks back bottom-up and then lets
 * BuildingActionService restore the connection layer; demolish clears the building top-down (the
 * recorded demolition positions when there are any) and, when asked, puts the covered terrain
 * back; destroy turns the building into a ruin by removing a share of its blocks chosen per block
 * from the building id: underground blocks at the underground rate, blocks around the entrance at
 * the entrance rate, the upper half at the second ruin rate and the rest at the ruin selection
 * rate. Steps in unloaded chunks wait until the chunk is loaded again.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import minelio.hundred_years_war.main.spawn.SpawnPointBlockEntity;
import minelio.hundred_years_war.main.utils.BlockCleanupUtil;
import minelio.hundred_years_war.main.utils.HywLogger;

/** A paced destroy, demolish or repair of one placed building. */
public class BuildingActionTask {
    public enum ActionType { DESTROY, DEMOLISH, REPAIR }

    private static final int PLACE_FLAGS = 18;
    /** Hard cap per tick, so a zero-length action on a large building still spreads out a little. */
    private static final int MAX_STEPS_PER_TICK = 8192;

    /** A block to clear (state null), to set, or to restore only where the world is air. */
    private record Step(BlockPos pos, BlockState state, CompoundTag tileData, boolean onlyIntoAir) {
    }

    private final UUID taskId;
    private final UUID buildingId;
    private String templateId;
    private final ActionType action;
    private final long durationTicks;
    private final boolean restoreTerrain;
    private final float ruinSelectionRate;
    private final float ruinTwoRate;
    private final float entranceDestroyRate;
    private final float undergroundDestroyRate;
    private long startTick = -1L;
    private int processed;
    private boolean failed;
    private List<Step> steps;
    private HywStructureTemplate template;

    private BuildingActionTask(UUID taskId, UUID buildingId, String templateId, ActionType action, long durationTicks,
                               boolean restoreTerrain, float ruinSelectionRate, float ruinTwoRate,
                               float entranceDestroyRate, float undergroundDestroyRate) {
        this.taskId = taskId;
        this.buildingId = buildingId;
        this.templateId = templateId;
        this.action = action;
        this.durationTicks = Math.max(0L, durationTicks);
        this.restoreTerrain = restoreTerrain;
        this.ruinSelectionRate = ruinSelectionRate;
        this.ruinTwoRate = ruinTwoRate;
        this.entranceDestroyRate = entranceDestroyRate;
        this.undergroundDestroyRate = undergroundDestroyRate;
    }

    public static BuildingActionTask createDestroyTask(ServerLevel level, PlacedBuilding building, long durationTicks,
                                                       float ruinSelectionRate, float ruinTwoRate,
                                                       float entranceDestroyRate, float undergroundDestroyRate) {
        return create(level, building, ActionType.DESTROY, durationTicks, false,
                ruinSelectionRate, ruinTwoRate, entranceDestroyRate, undergroundDestroyRate);
    }

    public static BuildingActionTask createDemolishTask(ServerLevel level, PlacedBuilding building, long durationTicks,
                                                        boolean restoreTerrain) {
        return create(level, building, ActionType.DEMOLISH, durationTicks, restoreTerrain, 0F, 0F, 0F, 0F);
    }

    public static BuildingActionTask createRepairTask(ServerLevel level, PlacedBuilding building, long durationTicks) {
        return create(level, building, ActionType.REPAIR, durationTicks, false, 0F, 0F, 0F, 0F);
    }

    /** Null when the building is missing or its plan cannot be made (no template to work from). */
    private static BuildingActionTask create(ServerLevel level, PlacedBuilding building, ActionType action,
                                             long durationTicks, boolean restoreTerrain, float ruinSelectionRate,
                                             float ruinTwoRate, float entranceDestroyRate, float undergroundDestroyRate) {
        if (level == null || building == null) {
            return null;
        }
        BuildingActionTask task = new BuildingActionTask(UUID.randomUUID(), building.getBuildingId(),
                building.getTemplateId(), action, durationTicks, restoreTerrain, ruinSelectionRate, ruinTwoRate,
                entranceDestroyRate, undergroundDestroyRate);
        return task.plan(level, building) ? task : null;
    }

    public UUID getTaskId() { return taskId; }
    public UUID getBuildingId() { return buildingId; }
    public String getTemplateId() { return templateId; }
    public ActionType getAction() { return action; }
    public boolean isFailed() { return failed; }

    public void updateTemplateId(String newTemplateId) {
        this.templateId = newTemplateId;
    }

    /**
     * Advances the action to where it should be at this tick; true once it is finished or has
     * failed (a missing building or template fails it).
     */
    public boolean tick(ServerLevel level, long currentTick) {
        if (failed) {
            return true;
        }
        PlacedBuilding building = PlacedBuildingRegistry.get(level).getBuilding(buildingId);
        if (building == null || (steps == null && !plan(level, building))) {
            failed = true;
            return true;
        }
        if (startTick < 0L) {
            startTick = currentTick;
        }
        int total = steps.size();
        long elapsed = currentTick - startTick + 1L;
        int target = durationTicks <= 0L || elapsed >= durationTicks
                ? total
                : (int) Math.min(total, (total * elapsed + durationTicks - 1L) / durationTicks);
        target = Math.min(target, processed + MAX_STEPS_PER_TICK);
        while (processed < target) {
            Step step = steps.get(processed);
            if (!level.hasChunkAt(step.pos())) {
                return false;
            }
            try {
                apply(level, step);
            } catch (RuntimeException failure) {
                HywLogger.LOGGER.warn("Building action {} skipped a block at {}", taskId, step.pos(), failure);
            }
            processed++;
        }
        if (processed < total) {
            return false;
        }
        if (action == ActionType.REPAIR) {
            // Fills the connection layer and reapplies block entity data over the finished repair.
            BuildingActionService.repair(level, building);
        }
        return true;
    }

    private void apply(ServerLevel level, Step step) {
        BlockState current = level.getBlockState(step.pos());
        if (step.state() == null) {
            if (!current.isAir()) {
                BlockCleanupUtil.clearTargetPosition(level, step.pos(), current);
            }
            return;
        }
        if (step.onlyIntoAir()) {
            if (current.isAir()) {
                level.setBlock(step.pos(), step.state(), PLACE_FLAGS);
            }
            return;
        }
        if (!current.equals(step.state())) {
            if (!BlockCleanupUtil.clearTargetPosition(level, step.pos(), current)
                    || !level.setBlock(step.pos(), step.state(), PLACE_FLAGS)) {
                return;
            }
        }
        BlockEntity blockEntity = level.getBlockEntity(step.pos());
        if (blockEntity != null && step.tileData() != null
                && (template == null || template.includesBlockData() || blockEntity instanceof SpawnPointBlockEntity)) {
            CompoundTag data = TemplateLootTableHelper.prepareTileDataForPlacement(step.tileData());
            blockEntity.loadWithComponents(data, level.registryAccess());
            TemplateLootTableHelper.finishLootTableContainerPlacement(level, step.pos(), blockEntity, data);
        }
    }

    /** Builds the step list; false when it needs a template that cannot be resolved. */
    private boolean plan(ServerLevel level, PlacedBuilding building) {
        List<Step> planned = new ArrayList<>();
        if (action == ActionType.DEMOLISH && building.hasDemolitionSnapshot()) {
            List<BlockPos> positions = new ArrayList<>(building.getDemolitionPositionCount());
            for (int i = 0; i < building.getDemolitionPositionCount(); i++) {
                positions.add(BlockPos.of(building.getDemolitionPosition(i)));
            }
            positions.sort(Comparator.comparingInt((BlockPos pos) -> pos.getY()).reversed());
            for (BlockPos pos : positions) planned.add(new Step(pos, null, null, false));
        } else {
            template = BuildingActionService.resolvePlacedBuildingTemplate(level, building);
            if (template == null) {
                return false;
            }
            boolean ascending = action == ActionType.REPAIR;
            List<BuildingActionService.BlockPlacement> placements = BuildingActionService.collectTemplatePlacements(
                    template, building.getEntrancePos(), building.getRotation(), building.getCurrentPlayerYaw(), false,
                    ascending ? BuildingActionService.PlacementOrder.ASCENDING : BuildingActionService.PlacementOrder.DESCENDING);
            LongOpenHashSet connection = new LongOpenHashSet();
            for (PlacedBuilding.ConnectionBlock block : building.getConnectionLayerBlocks()) {
                connection.add(block.getPos().asLong());
            }
            int foundationY = BuildingActionService.resolveFoundationY(template, building.getEntrancePos());
            for (BuildingActionService.BlockPlacement placement : placements) {
                if (action == ActionType.REPAIR) {
                    planned.add(new Step(placement.worldPos, placement.state, placement.tileData, false));
                    continue;
                }
                if (placement.state == null || placement.state.isAir()
                        || connection.contains(placement.worldPos.asLong())) {
                    continue;
                }
                if (action == ActionType.DEMOLISH
                        ? placement.worldPos.getY() != foundationY
                        : destroys(building, placement.worldPos)) {
                    planned.add(new Step(placement.worldPos, null, null, false));
                }
            }
        }
        if (action == ActionType.DEMOLISH && restoreTerrain) {
            HolderGetter<Block> blocks = level.holderLookup(Registries.BLOCK);
            List<Step> restores = new ArrayList<>();
            for (int i = 0; i < building.getCoveredBlockCount(); i++) {
                BlockState original = building.getCoveredBlockState(i, blocks);
                if (original != null && !original.isAir()) {
                    restores.add(new Step(building.getCoveredBlockPos(i), original, null, true));
                }
            }
            restores.sort(Comparator.comparingInt(step -> step.pos().getY()));
            planned.addAll(restores);
        }
        steps = planned;
        return true;
    }

    /** The per-block ruin decision, stable for the building so a resumed task picks the same blocks. */
    private boolean destroys(PlacedBuilding building, BlockPos pos) {
        BlockPos entrance = building.getEntrancePos();
        int midY = (building.getMinPos().getY() + building.getMaxPos().getY() + 1) / 2;
        float rate;
        if (pos.getY() < entrance.getY()) {
            rate = undergroundDestroyRate;
        } else if (Math.abs(pos.getX() - entrance.getX()) <= 2 && Math.abs(pos.getZ() - entrance.getZ()) <= 2
                && pos.getY() <= entrance.getY() + 3) {
            rate = entranceDestroyRate;
        } else if (pos.getY() >= midY) {
            rate = ruinTwoRate;
        } else {
            rate = ruinSelectionRate;
        }
        long hash = buildingId.getMostSignificantBits() ^ buildingId.getLeastSignificantBits() ^ pos.asLong() * 0x9E3779B97F4A7C15L;
        hash ^= hash >>> 33;
        hash *= 0xFF51AFD7ED558CCDL;
        hash ^= hash >>> 33;
        return ((hash >>> 40) / (float) (1L << 24)) < rate;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("TaskId", taskId);
        tag.putUUID("BuildingId", buildingId);
        tag.putString("TemplateId", templateId == null ? "" : templateId);
        tag.putString("Action", action.name());
        tag.putLong("Duration", durationTicks);
        tag.putLong("StartTick", startTick);
        tag.putInt("Processed", processed);
        tag.putBoolean("RestoreTerrain", restoreTerrain);
        tag.putFloat("RuinSelectionRate", ruinSelectionRate);
        tag.putFloat("RuinTwoRate", ruinTwoRate);
        tag.putFloat("EntranceDestroyRate", entranceDestroyRate);
        tag.putFloat("UndergroundDestroyRate", undergroundDestroyRate);
        tag.putBoolean("Failed", failed);
        return tag;
    }

    /** Null for a tag without ids or with an unknown action; the plan is rebuilt on the next tick. */
    public static BuildingActionTask load(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("TaskId") || !tag.hasUUID("BuildingId")) {
            return null;
        }
        ActionType action;
        try {
            action = ActionType.valueOf(tag.getString("Action"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        BuildingActionTask task = new BuildingActionTask(tag.getUUID("TaskId"), tag.getUUID("BuildingId"),
                tag.getString("TemplateId"), action, tag.getLong("Duration"), tag.getBoolean("RestoreTerrain"),
                tag.getFloat("RuinSelectionRate"), tag.getFloat("RuinTwoRate"),
                tag.getFloat("EntranceDestroyRate"), tag.getFloat("UndergroundDestroyRate"));
        task.startTick = tag.contains("StartTick") ? tag.getLong("StartTick") : -1L;
        task.processed = Math.max(0, tag.getInt("Processed"));
        task.failed = tag.getBoolean("Failed");
        return task;
    }
}
