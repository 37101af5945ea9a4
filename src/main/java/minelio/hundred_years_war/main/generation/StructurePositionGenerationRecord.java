/*
 * The saved state of one generation grid slot: the planned position, the slot state and failure
 * reason, the chunks the attempt touched, the ids of the simulated building, hidden region, world
 * building and world task it drives, the last placement a probe tried, and its timestamps. The
 * with* methods return changed copies with updatedAt stamped; save and load round-trip every field
 * through NBT, leaving null ids and a missing placement out.
 */
package minelio.hundred_years_war.main.generation;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;

/** Immutable record of one grid slot. */
public record StructurePositionGenerationRecord(
        long gridKey,
        StructurePosition position,
        StructurePositionGenerationState state,
        String failureReason,
        Set<Long> relatedChunks,
        UUID simulationBuildingId,
        UUID regionId,
        UUID realBuildingId,
        UUID activeWorldTaskId,
        SimulatedBuildingPlacement attemptedPlacement,
        long createdAt,
        long updatedAt) {

    public StructurePositionGenerationRecord {
        state = state == null ? StructurePositionGenerationState.IN_PROGRESS : state;
        failureReason = failureReason == null ? "" : failureReason;
        relatedChunks = relatedChunks == null
                ? Set.of()
                : java.util.Collections.unmodifiableSet(new LinkedHashSet<>(relatedChunks));
    }

    StructurePositionGenerationRecord withState(StructurePositionGenerationState newState, String reason, long now) {
        return new StructurePositionGenerationRecord(gridKey, position, newState, reason, relatedChunks,
                simulationBuildingId, regionId, realBuildingId, activeWorldTaskId, attemptedPlacement, createdAt, now);
    }

    StructurePositionGenerationRecord withAttemptedPlacement(SimulatedBuildingPlacement placement, long now) {
        return new StructurePositionGenerationRecord(gridKey, position, state, failureReason, relatedChunks,
                simulationBuildingId, regionId, realBuildingId, activeWorldTaskId, placement, createdAt, now);
    }

    StructurePositionGenerationRecord withWorldDriver(UUID buildingId, UUID taskId, long now) {
        return new StructurePositionGenerationRecord(gridKey, position, state, failureReason, relatedChunks,
                simulationBuildingId, regionId, buildingId, taskId, attemptedPlacement, createdAt, now);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Grid", gridKey);
        if (position != null) tag.put("Position", position.save());
        tag.putString("State", state.name());
        tag.putString("Failure", failureReason);
        tag.putLongArray("Chunks", relatedChunks.stream().mapToLong(Long::longValue).toArray());
        if (simulationBuildingId != null) tag.putUUID("Simulation", simulationBuildingId);
        if (regionId != null) tag.putUUID("Region", regionId);
        if (realBuildingId != null) tag.putUUID("Building", realBuildingId);
        if (activeWorldTaskId != null) tag.putUUID("Task", activeWorldTaskId);
        if (attemptedPlacement != null) tag.put("Attempted", attemptedPlacement.save());
        tag.putLong("CreatedAt", createdAt);
        tag.putLong("UpdatedAt", updatedAt);
        return tag;
    }

    /** An unknown state name loads as FAILED_PERMANENT, so a damaged slot is never reused. */
    public static StructurePositionGenerationRecord load(CompoundTag tag) {
        StructurePositionGenerationState state;
        try {
            state = StructurePositionGenerationState.valueOf(tag.getString("State"));
        } catch (IllegalArgumentException unknown) {
            state = StructurePositionGenerationState.FAILED_PERMANENT;
        }
        Set<Long> chunks = new LinkedHashSet<>();
        for (long key : tag.getLongArray("Chunks")) chunks.add(key);
        return new StructurePositionGenerationRecord(
                tag.getLong("Grid"),
                tag.contains("Position", Tag.TAG_COMPOUND) ? StructurePosition.load(tag.getCompound("Position")) : null,
                state,
                tag.getString("Failure"),
                chunks,
                tag.hasUUID("Simulation") ? tag.getUUID("Simulation") : null,
                tag.hasUUID("Region") ? tag.getUUID("Region") : null,
                tag.hasUUID("Building") ? tag.getUUID("Building") : null,
                tag.hasUUID("Task") ? tag.getUUID("Task") : null,
                tag.contains("Attempted", Tag.TAG_COMPOUND)
                        ? SimulatedBuildingPlacement.load(tag.getCompound("Attempted")) : null,
                tag.getLong("CreatedAt"),
                tag.getLong("UpdatedAt"));
    }
}
