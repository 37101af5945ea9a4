/*
 * Splits the check of a ranked candidate list across calls, so each call tests at most one slice.
 * The cursor only moves forward and passes rejected and returned candidates alike. A null from
 * next means either the slice ran out or nothing is left; exhausted tells these apart.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Bounded scan over candidates in their given order, checking at most one slice per call. */
final class NavyBerthSearch<T> {
    private final List<T> candidates;
    private final int slice;
    private int cursor;

    NavyBerthSearch(List<T> orderedCandidates, int maxCandidates, int sliceSize) {
        // Keeps at most maxCandidates from the front, copied so later changes to the caller's list
        // have no effect.
        candidates = List.copyOf(orderedCandidates.subList(0, Math.min(maxCandidates, orderedCandidates.size())));
        // A slice below one is raised to one, so every call makes progress.
        slice = Math.max(1, sliceSize);
    }

    boolean exhausted() { return cursor >= candidates.size(); }
    int checked() { return cursor; }

    int size() { return candidates.size(); }

    @Nullable T next(Predicate<T> admissible) {
        // Example: ten candidates with slice 3 test indices 0 to 2 on the first call and resume at
        // 3 on the next.
        for (int visited = 0; visited < slice && cursor < candidates.size(); visited++) {
            T candidate = candidates.get(cursor++);
            if (admissible.test(candidate)) return candidate;
        }
        return null;
    }
}
