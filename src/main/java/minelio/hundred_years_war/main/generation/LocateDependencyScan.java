/*
 * Finds which lower-priority candidates a target depends on through a chain of conflicts. It walks
 * the priority-sorted list downward from the target, with a comparison budget for each call so the
 * work can be spread over many calls.
 */
package minelio.hundred_years_war.main.generation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

final class LocateDependencyScan<T> {
    private final List<T> ordered;
    private final List<T> needed = new ArrayList<>();
    private final BiPredicate<T, T> conflicts;
    private int index;
    private int test;

    LocateDependencyScan(List<T> candidates, T target, Comparator<T> priority, BiPredicate<T, T> conflicts) {
        this.ordered = new ArrayList<>(candidates);
        if (!this.ordered.contains(target)) {
            this.ordered.add(target);
        }
        this.ordered.sort(priority);
        this.needed.add(target);
        // The scan starts just below the target; anything sorted after it is never examined.
        this.index = this.ordered.indexOf(target) - 1;
        this.conflicts = conflicts;
    }

    boolean advance(int comparisonBudget) {
        int work = 0;
        while (this.index >= 0 && work < comparisonBudget) {
            T candidate = this.ordered.get(this.index);
            // A candidate is kept if it conflicts with any entry already needed. With ordered
            // [A,B,C,T], where B conflicts with T and A conflicts with B, C is skipped, B is
            // added, and then A is added after failing against T. The result is [A,B,T].
            if (this.conflicts.test(candidate, this.needed.get(this.test))) {
                this.needed.add(candidate);
                this.index--;
                this.test = 0;
            } else if (++this.test >= this.needed.size()) {
                this.index--;
                this.test = 0;
            }
            work++;
        }
        // Each test counts toward the budget, so a candidate can be left part-way through and
        // resumed from the stored test index.
        return this.index < 0;
    }

    List<T> result() {
        if (this.index >= 0) {
            throw new IllegalStateException("Locate dependency scan is incomplete");
        }
        List<T> result = new ArrayList<>(this.needed);
        // Reversing puts the earliest priority first and the target last, and the copy returned is
        // immutable.
        Collections.reverse(result);
        return List.copyOf(result);
    }
}
