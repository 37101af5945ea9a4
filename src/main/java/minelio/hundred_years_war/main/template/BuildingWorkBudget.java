/*
 * Work allowance that every building task of a level shares during one server tick. An operation
 * is a unit of coarse work (a chunk ticket, a section batch, a light flush); a bulk operation is a
 * single cheap block step and counts separately with a much larger allowance. Both also stop once
 * the tick's time allowance is used; time spent in work that is paced by build time rather than
 * by this budget can be excluded so it does not starve the other tasks.
 */
package minelio.hundred_years_war.main.template;

import minelio.hundred_years_war.main.config.ServerModConfig;

/** Per-tick operation and time budget for building tasks. */
public final class BuildingWorkBudget {
    private static final int MAX_OPERATIONS = 2048;
    private static final int MAX_BULK_OPERATIONS = 65536;

    private long deadline;
    private int operations;
    private int bulkOperations;

    private BuildingWorkBudget(long now) {
        // The time allowance is the main config's buildingPlacementBudgetMillis (clamped 1-80 ms).
        this.deadline = now + (long) (ServerModConfig.INSTANCE.getBuildingPlacementBudgetMillis() * 1_000_000.0D);
    }

    /** A fresh budget for the tick that starts now. */
    public static BuildingWorkBudget startTick() {
        return new BuildingWorkBudget(System.nanoTime());
    }

    public boolean tryAcquireOperation() {
        if (operations >= MAX_OPERATIONS || System.nanoTime() >= deadline) {
            return false;
        }
        operations++;
        return true;
    }

    public boolean tryAcquireBulkOperation() {
        if (bulkOperations >= MAX_BULK_OPERATIONS) {
            return false;
        }
        // The clock is read every 64 steps only, which keeps single-block steps cheap.
        if ((bulkOperations & 63) == 0 && System.nanoTime() >= deadline) {
            return false;
        }
        bulkOperations++;
        return true;
    }

    /** Moves the deadline back by time spent in work this budget does not pace. */
    public void excludeElapsed(long nanos) {
        if (nanos > 0L) {
            deadline += nanos;
        }
    }
}
