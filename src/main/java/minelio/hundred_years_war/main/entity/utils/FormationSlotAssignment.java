/*
 * Computes a minimum-cost assignment of units to formation slots and decides whether a new
 * assignment saves enough to be worth moving units.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Arrays;

/**
 * 队列槽位分配：只有新分配明显降低总站位代价时才值得重排。
 */
public final class FormationSlotAssignment {

    private FormationSlotAssignment() {
    }

    public static boolean isWorthReassigning(double currentCost, double optimalCost, int unitCount) {
        // With fewer than two units there is nothing to swap, and costs that are not finite never
        // justify a reassignment.
        if (unitCount < 2 || !Double.isFinite(currentCost) || !Double.isFinite(optimalCost)) {
            return false;
        }
        // Example: 10 units, current cost 40, optimal 33. The thresholds are 5 and 6, so 6
        // applies, and a saving of 7 passes. With optimal 35 the saving is 5 and it fails.
        double absoluteSavings = unitCount * 0.5;
        double relativeSavings = currentCost * 0.15;
        return currentCost - optimalCost >= Math.max(absoluteSavings, relativeSavings);
    }

    /** 匈牙利算法；返回 {@code [unitIndex] = slotIndex}。输入成本矩阵必须为正方形且有限。 */
    public static int[] assign(double[][] cost) {
        // An empty matrix skips every loop and returns an empty array.
        int n = cost.length;
        for (double[] row : cost) {
            if (row == null || row.length != n) {
                throw new IllegalArgumentException("Formation assignment costs must be square");
            }
            for (double value : row) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("Formation assignment costs must be finite");
                }
            }
        }
        // Arrays are 1-based. Index 0 is a virtual slot where each new unit starts its search.
        // occupant holds a 1-based unit, with 0 meaning the slot is free.
        double[] unitPotential = new double[n + 1];
        double[] slotPotential = new double[n + 1];
        int[] occupant = new int[n + 1];
        int[] predecessorSlot = new int[n + 1];
        for (int unit = 1; unit <= n; unit++) {
            occupant[0] = unit;
            int slot = 0;
            double[] minimum = new double[n + 1];
            boolean[] used = new boolean[n + 1];
            Arrays.fill(minimum, Double.POSITIVE_INFINITY);
            do {
                used[slot] = true;
                int currentUnit = occupant[slot];
                double delta = Double.POSITIVE_INFINITY;
                int nextSlot = 0;
                for (int candidate = 1; candidate <= n; candidate++) {
                    if (used[candidate]) {
                        continue;
                    }
                    // The reduced cost is the cost minus both potentials. The running minimum per
                    // slot remembers which slot reached it, so the path can be rebuilt.
                    double reduced = cost[currentUnit - 1][candidate - 1] - unitPotential[currentUnit]
                            - slotPotential[candidate];
                    if (reduced < minimum[candidate]) {
                        minimum[candidate] = reduced;
                        predecessorSlot[candidate] = slot;
                    }
                    // On equal values a free slot is preferred, so the search can stop sooner.
                    if (minimum[candidate] < delta
                            || (minimum[candidate] == delta && occupant[candidate] == 0 && occupant[nextSlot] != 0)) {
                        delta = minimum[candidate];
                        nextSlot = candidate;
                    }
                }
                // Visited slots and their units shift by delta and the remaining minima drop by
                // delta, so the chosen slot reaches zero reduced cost.
                for (int candidate = 0; candidate <= n; candidate++) {
                    if (used[candidate]) {
                        unitPotential[occupant[candidate]] += delta;
                        slotPotential[candidate] -= delta;
                    } else {
                        minimum[candidate] -= delta;
                    }
                }
                slot = nextSlot;
            } while (occupant[slot] != 0);
            // Walks the predecessor chain back to slot 0, moving each unit one step along the
            // path, so the new unit gets a slot and each displaced unit moves to its new slot.
            do {
                int previousSlot = predecessorSlot[slot];
                occupant[slot] = occupant[previousSlot];
                slot = previousSlot;
            } while (slot != 0);
        }
        int[] result = new int[n];
        for (int slot = 1; slot <= n; slot++) {
            // Turns the result into a 0-based unit-to-slot array. Example: costs [[1,2],[2,1]]
            // give [0,1], for a total cost of 2.
            result[occupant[slot] - 1] = slot - 1;
        }
        return result;
    }
}
