/*
 * One placement probe queued by StructureProbeManager: the simulated building it serves, the probe
 * context, its state and, once completed, the result. Tasks never change in place; markRunning and
 * complete return updated copies that the manager stores under the same task id.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.UUID;

/** Immutable probe task. */
public record StructureProbeTask(
        UUID taskId,
        UUID simulationBuildingId,
        ProbeContext context,
        State state,
        ProbeResult result,
        long createdAt,
        long updatedAt) {

    public enum State {
        QUEUED,
        RUNNING,
        COMPLETED
    }

    /** A new queued task with a random id. */
    public static StructureProbeTask create(UUID simulationBuildingId, ProbeContext context, long now) {
        return new StructureProbeTask(UUID.randomUUID(), simulationBuildingId, context, State.QUEUED, null, now, now);
    }

    public StructureProbeTask markRunning(long now) {
        return new StructureProbeTask(taskId, simulationBuildingId, context, State.RUNNING, result, createdAt, now);
    }

    public StructureProbeTask complete(ProbeResult probeResult, long now) {
        return new StructureProbeTask(taskId, simulationBuildingId, context, State.COMPLETED, probeResult, createdAt, now);
    }

    public boolean isCompleted() {
        return state == State.COMPLETED;
    }
}
