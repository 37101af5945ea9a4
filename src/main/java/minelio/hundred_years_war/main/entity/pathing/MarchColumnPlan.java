/*
 * Tracks which entry column each unit is assigned to and how many units each column holds. choose
 * gives an unassigned unit the nearest of the least-loaded columns and registers it, register and
 * remove keep the per-column counts in step with the assignment map, and leastLoaded and
 * mostLoaded read those counts.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class MarchColumnPlan {
    /**
     * Units per column; each entry equals the number of map entries assigned to that index.
     */
    private final int[] counts;
    private final Map<UUID, Integer> assigned = new HashMap<>();

    MarchColumnPlan(int laneCount) {
        if (laneCount < 1) {
            throw new IllegalArgumentException("No entry columns");
        }
        this.counts = new int[laneCount];
    }

    int lane(UUID unitId) {
        // -1 means the unit has no column.
        return this.assigned.getOrDefault(unitId, -1);
    }

    int count(int lane) {
        // Throws for an index outside the column range.
        return this.counts[lane];
    }

    int[] counts() {
        // Returns a copy so callers cannot change the counts.
        return this.counts.clone();
    }

    int register(UUID unitId, int lane) {
        if (lane < 0 || lane >= this.counts.length) {
            throw new IllegalArgumentException("Invalid entry column");
        }
        // A unit already registered keeps its first column, and the counts are not changed.
        Integer previous = this.assigned.putIfAbsent(unitId, lane);
        if (previous != null) {
            return previous;
        }
        this.counts[lane]++;
        return lane;
    }

    int choose(UUID unitId, double[] entryDistances) {
        int current = lane(unitId);
        if (current >= 0) {
            return current;
        }
        if (entryDistances.length != this.counts.length) {
            throw new IllegalArgumentException("Entry distances");
        }
        // Only columns tied for the lowest count are candidates; among them the smallest finite
        // distance wins, with ties going to the lower index.
        int minimum = this.counts[leastLoaded()];
        int selected = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int lane = 0; lane < this.counts.length; lane++) {
            if (this.counts[lane] == minimum && Double.isFinite(entryDistances[lane]) &&
                    (selected < 0 || entryDistances[lane] < best)) {
                selected = lane;
                best = entryDistances[lane];
            }
        }
        if (selected < 0) {
            // Also thrown when every least-loaded column has an infinite or NaN distance, even if
            // more loaded columns have finite ones.
            throw new IllegalArgumentException("No finite entry distance");
        }
        return register(unitId, selected);
    }

    void remove(UUID unitId) {
        // Removing an unknown unit does nothing.
        Integer lane = this.assigned.remove(unitId);
        if (lane != null) {
            this.counts[lane]--;
        }
    }

    int leastLoaded() {
        int selected = 0;
        // Ties keep the lowest index.
        for (int lane = 1; lane < this.counts.length; lane++) {
            if (this.counts[lane] < this.counts[selected]) {
                selected = lane;
            }
        }
        return selected;
    }

    int mostLoaded() {
        int selected = 0;
        for (int lane = 1; lane < this.counts.length; lane++) {
            if (this.counts[lane] > this.counts[selected]) {
                selected = lane;
            }
        }
        return selected;
    }
}
