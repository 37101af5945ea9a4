/*
 * The state enums of a simulated building record. Each record names where its placement came
 * from, how far its probe got, whether the building exists in the world yet, how far its
 * construction got, and which side currently owns its progress value. Records store the constant
 * names, so a renamed constant falls back to its default on load.
 */
package minelio.hundred_years_war.main.simulation.building;

/** Holder of the simulated building state enums. */
public final class SimulatedBuildingStates {
    private SimulatedBuildingStates() {
    }

    /** Construction progress of the logical building. */
    public enum BuildState {
        PLANNED,
        BUILDING,
        COMPLETED,
        DESTROYED
    }

    /** Whether the building exists as real blocks in the world. */
    public enum MaterializationState {
        /** Default of a record that was never scheduled. */
        NOT_MATERIALIZED,
        /** Certified or planned, waiting for a player to come near. */
        WAITING_PLAYER_TRIGGER,
        /** A world task is building it right now. */
        HYW_GENERATING,
        MATERIALIZED,
        WORLD_REMOVED
    }

    /** Who chose the placement. */
    public enum PlacementSource {
        AUTO_SYSTEM,
        MANUAL_PLAYER
    }

    /** Progress of the placement probe. */
    public enum ProbeState {
        UNPROBED,
        PROBING,
        PROBE_PASSED,
        PROBE_FAILED
    }

    /** Which side's progress value is authoritative. */
    public enum ProgressAuthority {
        SIMULATION,
        WORLD_TASK_CATCHING_UP,
        WORLD_TASK_LIVE
    }
}
