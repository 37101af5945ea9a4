/*
 * Builds the SimulatedBuildingRecord values for an auto-placed structure's lifecycle. Each method
 * returns a new record and never changes the one passed in. simulationBuildingId, templateId,
 * dimension, placementSource and createdAt carry over, while the update time becomes now.
 * createInitialRecord gives the first planned, probing record. markProbePassed only flips the
 * probe state and refreshes placement and probe data. bindWorldTask moves the record to building
 * under world-task authority, with the real building and task IDs attached.
 */
package minelio.hundred_years_war.main.generation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.BuildState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.MaterializationState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.PlacementSource;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.ProbeState;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates.ProgressAuthority;

final class NearbyStructureSimulationRecordFactory {
    private NearbyStructureSimulationRecordFactory() {}

    static SimulatedBuildingRecord createInitialRecord(
        UUID simulationBuildingId,
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        long now
    ) {
        // This overload defaults waitForPlayer to false, so its records go straight to
        // HYW_GENERATING.
        return createInitialRecord(simulationBuildingId, templateId, dimension, placement, now, false);
    }

    static SimulatedBuildingRecord createInitialRecord(
        UUID simulationBuildingId,
        String templateId,
        ResourceKey<Level> dimension,
        SimulatedBuildingPlacement placement,
        long now,
        boolean waitForPlayer
    ) {
        // Only waitForPlayer changes the result. Simulated, materialized and effective progress
        // start at 0 and progress-at-trigger at 1.0. The three nulls are the real building ID,
        // active world task ID and last probe result, and the created and updated times are both
        // now.
        return new SimulatedBuildingRecord(
            simulationBuildingId,
            templateId,
            dimension,
            placement,
            PlacementSource.AUTO_SYSTEM,
            ProbeState.PROBING,
            waitForPlayer
                ? MaterializationState.WAITING_PLAYER_TRIGGER
                : MaterializationState.HYW_GENERATING,
            BuildState.PLANNED,
            ProgressAuthority.SIMULATION,
            0.0f,
            0.0f,
            0.0f,
            1.0f,
            null,
            null,
            null,
            now,
            now
        );
    }

    static SimulatedBuildingRecord bindWorldTask(
        SimulatedBuildingRecord existingRecord,
        SimulatedBuildingPlacement placement,
        UUID realBuildingId,
        UUID activeWorldTaskId,
        CompoundTag lastProbeResult,
        long now
    ) {
        // A missing record is rejected at once, because every carried-over field is read from it.
        if (existingRecord == null) {
            throw new IllegalArgumentException("existingRecord");
        }

        // A null placement or probe result keeps the existing value. Materialization is forced to
        // HYW_GENERATING even from WAITING_PLAYER_TRIGGER. Simulated progress becomes 1.0 while
        // materialized and effective progress reset to 0, so the world task begins with nothing
        // counted as materialized.
        return new SimulatedBuildingRecord(
            existingRecord.simulationBuildingId(),
            existingRecord.templateId(),
            existingRecord.dimension(),
            placement != null ? placement : existingRecord.placement(),
            existingRecord.placementSource(),
            ProbeState.PROBE_PASSED,
            MaterializationState.HYW_GENERATING,
            BuildState.BUILDING,
            ProgressAuthority.WORLD_TASK_CATCHING_UP,
            1.0f,
            0.0f,
            0.0f,
            1.0f,
            realBuildingId,
            activeWorldTaskId,
            lastProbeResult != null ? lastProbeResult : existingRecord.lastProbeResult(),
            existingRecord.createdAt(),
            now
        );
    }

    static SimulatedBuildingRecord markProbePassed(
        SimulatedBuildingRecord existingRecord,
        SimulatedBuildingPlacement placement,
        CompoundTag lastProbeResult,
        long now
    ) {
        if (existingRecord == null) {
            throw new IllegalArgumentException("existingRecord");
        }

        // Placement falls back when null, but the probe result is stored exactly as given, so
        // passing null clears it. Every state and progress field is copied unchanged, so this can
        // be used at any stage without moving the build along.
        return new SimulatedBuildingRecord(
            existingRecord.simulationBuildingId(),
            existingRecord.templateId(),
            existingRecord.dimension(),
            placement != null ? placement : existingRecord.placement(),
            existingRecord.placementSource(),
            ProbeState.PROBE_PASSED,
            existingRecord.materializationState(),
            existingRecord.buildState(),
            existingRecord.progressAuthority(),
            existingRecord.simulatedProgress(),
            existingRecord.materializedProgress(),
            existingRecord.effectiveProgress(),
            existingRecord.simulatedProgressAtTrigger(),
            existingRecord.realBuildingId(),
            existingRecord.activeWorldTaskId(),
            lastProbeResult,
            existingRecord.createdAt(),
            now
        );
    }
}
