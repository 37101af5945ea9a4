package minelio.hundred_years_war.main.simulation.building;

public final class SimulatedBuildingStates {
    public enum BuildState { PLANNED, BUILDING, COMPLETED, DESTROYED }
    public enum MaterializationState { NOT_MATERIALIZED, WAITING_PLAYER_TRIGGER, HYW_GENERATING, MATERIALIZED, WORLD_REMOVED }
    public enum PlacementSource { AUTO_SYSTEM, MANUAL_PLAYER }
    public enum ProbeState { UNPROBED, PROBING, PROBE_PASSED, PROBE_FAILED }
    public enum ProgressAuthority { SIMULATION, WORLD_TASK_CATCHING_UP, WORLD_TASK_LIVE }
}
