/*
 * Lays out a column formation inside a corridor. Each member gets a row and column, a lateral
 * offset from the corridor center, the cumulative depth reached by its row, and its nearest
 * earlier member in the same column. Helpers size the corridor and search width, derive
 * footprints, and merge new members into an existing order.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class MarchLayout {
    /**
     * Offset of each member's center from the corridor center. Rows are centered, so they can be
     * negative.
     */
    final double[] lateral;
    final int[] rows;
    final int[] columns;
    /** Cumulative row depth up to and including the member's row. */
    final double[] activation;
    /** Nearest earlier member in the same column, or -1. */
    final int[] predecessors;

    private MarchLayout(int size) {
        lateral = new double[size];
        rows = new int[size];
        columns = new int[size];
        activation = new double[size];
        predecessors = new int[size];
        Arrays.fill(predecessors, -1);
    }

    /** Snap the requested corridor to whole columns of the largest width, at least one. */
    static int corridorWidth(double requested, int largest) {
        largest = Math.max(1, largest);
        // The request is clamped to [1, 32], and a non-finite request becomes 2. For example, a
        // request of 7.5 with largest 2 gives floor(3.75)=3 columns, so 6. A request of 2 with
        // largest 3 still gives 3.
        double safe = Double.isFinite(requested)
                ? Math.max(1, Math.min(32.0, requested)) : 2.0;
        return largest * Math.max(1, (int) Math.floor(safe / largest));
    }

    /** Width to search with: the largest member's when flexible, otherwise at least the preferred one. */
    static int searchWidth(int preferred, int largestMember, boolean flexible) {
        int minimum = Math.max(1, largestMember);
        return flexible ? minimum : Math.max(minimum, preferred);
    }

    /** Largest of collision width, clearance width and desired distance (1 when not finite). */
    static double footprint(double collisionWidth, int clearanceWidth, double desiredDistance) {
        return Math.max(Math.max(collisionWidth, clearanceWidth),
                Double.isFinite(desiredDistance) ? desiredDistance : 1);
    }

    /** Merge the sorted incoming members into the existing order without re-sorting it. */
    static <T> List<T> mergeOrder(List<T> existing, List<T> incoming, Comparator<? super T> order) {
        // Existing members keep their relative order. Each addition goes before the first existing
        // member it sorts strictly before, so ties land after existing members, and leftovers are
        // appended.
        List<T> additions = new ArrayList<>(incoming);
        additions.sort(order);
        List<T> merged = new ArrayList<>(existing.size() + incoming.size());
        int next = 0;
        for (T member : existing) {
            while (next < additions.size() && order.compare(additions.get(next), member) < 0) {
                merged.add(additions.get(next++));
            }
            merged.add(member);
        }
        while (next < additions.size()) merged.add(additions.get(next++));
        return merged;
    }

    static MarchLayout pack(double corridor, double[] footprints) {
        return pack(corridor, footprints, false);
    }

    /** Packs footprints into centered rows; with leaderAlone the first member gets a row to itself. */
    static MarchLayout pack(double corridor, double[] footprints, boolean leaderAlone) {
        MarchLayout result = new MarchLayout(footprints.length);
        int first = 0;
        int row = 0;
        double capacityDepth = 0;
        while (first < footprints.length) {
            int last = first;
            double used = 0;
            double depth = 0;
            // The do-while always takes at least one member, even one wider than the corridor.
            // With leaderAlone, the first row stops after the leader.
            do {
                used += footprints[last];
                depth = Math.max(depth, footprints[last]);
                last++;
            } while ((!leaderAlone || first != 0)
                    && last < footprints.length && used + footprints[last] <= corridor + 1.0e-6);
            // For example, a corridor of 4 with footprints [2,2,3] gives a first row with lateral
            // -1 and 1 and activation 2, then a second row of [3] with lateral 0 and activation 5.
            capacityDepth += depth;
            double left = -used * 0.5;
            for (int i = first; i < last; i++) {
                result.lateral[i] = left + footprints[i] * 0.5;
                result.rows[i] = row;
                result.columns[i] = i - first;
                result.activation[i] = capacityDepth;
                left += footprints[i];
            }
            first = last;
            row++;
        }
        // Walks backwards to the nearest earlier member with the same column index. A column that
        // no earlier row reached keeps -1.
        for (int i = 0; i < footprints.length; i++) {
            for (int j = i - 1; j >= 0; j--) {
                if (result.columns[j] == result.columns[i]) {
                    result.predecessors[i] = j;
                    break;
                }
            }
        }
        return result;
    }
}
