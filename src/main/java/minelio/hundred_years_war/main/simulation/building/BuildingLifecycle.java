/*
 * Keeps two registries in step: SimulatedBuildingRegistry holds the logical identity and its
 * removal history, PlacedBuildingRegistry holds the world building record, and each side stores
 * the other's id. Binding and demolition checkpoint the logical side before the world record is
 * changed. reconcile is the repair path: it drains world ids queued by the world registry and
 * either completes the removal of a removed identity or restores a link missing on one side. view
 * merges both sides into one read labelled with an Authority.
 */
package minelio.hundred_years_war.main.simulation.building;

import java.io.UncheckedIOException;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

/**
 * Coordinates the logical and world building lifecycle.
 */
public final class BuildingLifecycle {
    public enum RemovalReason { DEMOLISHED, UNFINISHED_TASK }

    /** Authoritative side exported by a lifecycle read. */
    public enum Authority {
        /** No world building is bound and there is no world history. */
        LOGICAL,
        /** A live world record currently carries this identity. */
        WORLD,
        /** The identity has world history but its world record is missing. */
        WORLD_RECORD_MISSING,
        /** The world building was removed. */
        REMOVED
    }

    public record BuildingView(
            SimulatedBuildingRecord logical,
            PlacedBuilding world,
            Authority authority) {
    }

    private BuildingLifecycle() {
    }

    /** Bind a world building to a logical identity; fails on removed or missing records. */
    public static boolean bindWorldBuilding(ServerLevel level, UUID simulationId, UUID buildingId) {
        if (simulationId == null || buildingId == null) return false;
        SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
        // An identity whose world building was removed can never be bound again, and this is
        // checked before any lookup.
        if (logical.worldRemoved(simulationId, buildingId)) return false;
        PlacedBuildingRegistry placed = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = placed.getBuilding(buildingId);
        SimulatedBuildingRecord record = logical.get(simulationId);
        if (building == null || record == null) return false;
        // A world record tagged with another identity, or a reverse map pointing this world id at
        // another identity, is a conflict and throws instead of returning false; binding the same
        // pair again passes both checks.
        if (building.getSimulationBuildingId() != null
                && !simulationId.equals(building.getSimulationBuildingId())) {
            throw new IllegalStateException("World building already belongs to another logical identity: " + buildingId);
        }
        UUID previous = logical.simulationForWorld(buildingId);
        if (previous != null && !previous.equals(simulationId)) {
            throw new IllegalStateException("Conflicting building lifecycle binding: " + buildingId);
        }

        logical.bindWorld(simulationId, buildingId, SimulationClock.now(level));
        // Persist ownership before binding the world record.
        logical.checkpoint(level);
        // If the checkpoint throws, this line is not reached and the logical side already maps the
        // world id while the world record stays unlinked; reconcileWorld can add the missing world
        // link later.
        placed.bindSimulationBuilding(buildingId, simulationId);
        return true;
    }

    /** Remove a world record and resolve the linked logical identity in the same operation. */
    public static boolean removeWorldBuilding(ServerLevel level, UUID buildingId, RemovalReason reason) {
        if (buildingId == null) return false;
        PlacedBuildingRegistry placed = PlacedBuildingRegistry.get(level);
        PlacedBuilding building = placed.getBuilding(buildingId);
        SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
        // The world record's own link is preferred; the logical reverse map covers both a missing
        // world record and one that carries no link, and the id can still end up null.
        UUID simulationId = building != null
                ? building.getSimulationBuildingId()
                : logical.simulationForWorld(buildingId);
        if (simulationId == null) simulationId = logical.simulationForWorld(buildingId);

        // Demolition records the removal history, saves it, then drops queued tasks and informs
        // the structure group, whatever the link state.
        if (reason == RemovalReason.DEMOLISHED) {
            logical.markWorldRemoved(simulationId, buildingId, SimulationClock.now(level));
            logical.checkpoint(level);
            BuildingTaskManager.get(level).discardTasksForRemovedBuilding(level, buildingId);
            StructureGroupManager.get(level)
                    .onWorldBuildingRemoved(level, simulationId, buildingId);
        } else if (simulationId != null && !logical.worldRemoved(simulationId, buildingId)) {
            SimulatedBuildingRecord record = logical.get(simulationId);
            // For an unfinished task a MATERIALIZED identity keeps its world record and the call
            // returns false; any other linked identity is detached before the world record goes.
            if (record != null && record.materializationState()
                    == SimulatedBuildingStates.MaterializationState.MATERIALIZED) {
                return false;
            }
            logical.detachUnfinishedWorld(simulationId, buildingId, SimulationClock.now(level));
        }
        // The return value is removeProjectionRecord's, so for DEMOLISHED the logical side has
        // already changed even when this yields false.
        return placed.removeProjectionRecord(buildingId);
    }

    public static boolean worldRemoved(ServerLevel level, UUID simulationId, UUID buildingId) {
        return SimulatedBuildingRegistry.get(level).worldRemoved(simulationId, buildingId);
    }

    /** Read the logical record and its world building, if any, for one lifecycle identity. */
    public static BuildingView view(ServerLevel level, UUID simulationId) {
        SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
        SimulatedBuildingRecord record = logical.get(simulationId);
        if (record == null) return null;
        // Removal history outranks everything, so a removed identity never reports a world
        // building.
        if (logical.worldRemoved(simulationId, record.realBuildingId())) {
            return new BuildingView(record, null, Authority.REMOVED);
        }
        PlacedBuilding world = record.realBuildingId() == null
                ? null
                : PlacedBuildingRegistry.get(level).getBuilding(record.realBuildingId());
        if (world != null) return new BuildingView(record, world, Authority.WORLD);
        // Example: realBuildingId set with no matching world record, or a MATERIALIZED record with
        // no id, gives WORLD_RECORD_MISSING; an unmaterialized record with no id gives LOGICAL.
        boolean hasWorldHistory = record.realBuildingId() != null
                || record.materializationState() == SimulatedBuildingStates.MaterializationState.MATERIALIZED;
        return new BuildingView(record, null, hasWorldHistory
                ? Authority.WORLD_RECORD_MISSING : Authority.LOGICAL);
    }

    /** Process a bounded batch of changed world identities and retry a pending removal checkpoint. */
    public static void reconcile(ServerLevel level) {
        SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
        PlacedBuildingRegistry placed = PlacedBuildingRegistry.get(level);
        // While a removal checkpoint is pending no reconciliation runs; the registry decides when
        // a retry is due, and a failed retry ends this call so a later call tries again.
        if (logical.hasPendingRemovalCheckpoint()) {
            if (!logical.shouldRetryRemovalCheckpoint(SimulationClock.now(level))) return;
            try {
                logical.checkpoint(level);
            } catch (UncheckedIOException failure) {
                return; // retried on a later call
            }
        }
        placed.enqueueLifecycleReconciliation(logical);
        // At most 32 world ids are handled per call; the rest stay queued for later calls.
        for (int budget = 0; budget < 32; budget++) {
            UUID worldId = logical.pollWorldReconciliation();
            if (worldId == null) break;
            try {
                reconcileWorld(level, logical, placed, worldId);
            } catch (UncheckedIOException failure) {
                // A storage failure puts the id back and stops the batch, while an identity
                // conflict below is only logged and the id is not queued again.
                logical.enqueueWorldReconciliation(worldId);
                LoggerFactory.getLogger(BuildingLifecycle.class)
                        .warn("Building lifecycle reconciliation waits for storage: {}", worldId, failure);
                return;
            } catch (IllegalStateException conflict) {
                LoggerFactory.getLogger(BuildingLifecycle.class)
                        .error("Building lifecycle identity conflict: {}", worldId, conflict);
            }
        }
    }

    /**
     * Resolves the identity of one world id the same way removeWorldBuilding does, then either
     * completes a removal or repairs a one-sided link; a world record with no identity is left
     * unchanged.
     */
    private static void reconcileWorld(ServerLevel level, SimulatedBuildingRegistry logical,
                                       PlacedBuildingRegistry placed, UUID worldId) {
        PlacedBuilding building = placed.getBuilding(worldId);
        UUID simulationId = building == null
                ? logical.simulationForWorld(worldId)
                : building.getSimulationBuildingId();
        if (simulationId == null) simulationId = logical.simulationForWorld(worldId);
        if (logical.worldRemoved(simulationId, worldId)) {
            // Every pass for a removed identity repeats the task discard, record removal and group
            // notice, so each of these steps has to tolerate running more than once.
            BuildingTaskManager.get(level).discardTasksForRemovedBuilding(level, worldId);
            // Drop any world record still left for a removed building.
            if (placed.removeProjectionRecord(worldId) && building != null) {
                // Clients are told only when this call actually removed a record that was loaded
                // above.
                ServerPacketHandler.broadcastBuildingUpdate(level, building, true);
            }
            StructureGroupManager.get(level)
                    .onWorldBuildingRemoved(level, simulationId, worldId);
            return;
        }
        if (building != null && simulationId != null) {
            SimulatedBuildingRecord record = logical.get(simulationId);
            if (record == null) return;
            // Each side is written only where its link is missing or differs, so an already
            // consistent pair changes nothing; this bindWorld is not followed by a checkpoint.
            if (building.getSimulationBuildingId() == null) placed.bindSimulationBuilding(worldId, simulationId);
            if (!worldId.equals(record.realBuildingId())) logical.bindWorld(simulationId, worldId, SimulationClock.now(level));
            return;
        }
    }
}
