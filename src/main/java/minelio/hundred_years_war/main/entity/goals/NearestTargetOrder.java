/*
 * Gives candidate indices nearest first, with each distance computed once in the constructor.
 * select drains the order and keeps the candidate with the lowest non-negative rank, so among
 * equal ranks the nearer one wins.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.function.IntToDoubleFunction;
import java.util.function.IntUnaryOperator;

// Binary min-heap of indices ordered by distance, ties broken by lower index
final class NearestTargetOrder {
    private final double[] distances;
    private final int[] heap;
    private int size;

    NearestTargetOrder(int count, IntToDoubleFunction distance) {
        distances = new double[count];
        heap = new int[count];
        size = count;
        for (int i = 0; i < count; i++) {
            distances[i] = distance.applyAsDouble(i);
            heap[i] = i;
        }
        // Builds the heap bottom-up from the last parent at count / 2 - 1, and count 0 or 1 needs
        // no sifting.
        for (int i = count / 2 - 1; i >= 0; i--) siftDown(i);
    }

    /**
     * Returns -1 when empty; otherwise the last entry moves to the root and sinks back into place.
     */
    int poll() {
        if (size == 0) return -1;
        int result = heap[0];
        heap[0] = heap[--size];
        if (size > 0) siftDown(0);
        return result;
    }

    /**
     * Consumes the heap, so the object serves one selection. For example, ranks 2, 1, 1 in
     * distance order pick the first index with rank 1, and a rank of 0 returns at once.
     */
    int select(IntUnaryOperator priority) {
        int selected = -1;
        int best = Integer.MAX_VALUE;
        for (int index = poll(); index >= 0; index = poll()) {
            int rank = priority.applyAsInt(index);
            if (rank < 0 || rank >= best) continue;
            selected = index;
            best = rank;
            if (rank == 0) return selected;
        }
        return selected;
    }

    private boolean before(int first, int second) {
        int comparison = Double.compare(distances[first], distances[second]);
        return comparison < 0 || comparison == 0 && first < second;
    }

    private void siftDown(int index) {
        int value = heap[index];
        // Indices below size / 2 have at least one child; the larger ones are leaves.
        while (index < size / 2) {
            int child = index * 2 + 1;
            if (child + 1 < size && before(heap[child + 1], heap[child])) child++;
            if (!before(heap[child], value)) break;
            heap[index] = heap[child];
            index = child;
        }
        heap[index] = value;
    }
}
