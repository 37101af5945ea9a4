/*
 * Tests a target's entrance nodes one at a time under a caller-supplied budget and remembers
 * whether any was reachable. If all of them fail, the entrances nearest by distance become
 * acceptable places to approach instead.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

final class DeckTargetAccess {
    private final List<Integer> entrances;
    private final List<Integer> nearest;
    private int next;
    private boolean reachable;

    DeckTargetAccess(List<Integer> entrances, IntToDoubleFunction distance) {
        // Duplicates are dropped. Ties within 1e-5 of the minimum all count as nearest. An empty
        // list leaves nearest empty and is ready at once.
        this.entrances = entrances.stream().distinct().toList();
        double closest = this.entrances.stream()
                .mapToDouble(distance::applyAsDouble)
                .min()
                .orElse(Double.POSITIVE_INFINITY);
        nearest = this.entrances.stream().filter(node -> distance.applyAsDouble(node) <= closest + 1.0e-5).toList();
    }

    boolean advance(BooleanSupplier allowance, IntFunction<Boolean> crossing) {
        while (!ready() && allowance.getAsBoolean()) {
            Boolean clear = crossing.apply(entrances.get(next));
            // A null result means the check could not finish. The cursor stays put so the same
            // entrance is retried on the next call.
            if (clear == null) return false;
            next++;
            if (clear) reachable = true;
        }
        return ready();
    }

    boolean ready() {
        return reachable || next == entrances.size();
    }

    boolean reachable() {
        return reachable;
    }

    boolean approach(int node) {
        return ready() && !reachable && nearest.contains(node);
    }
}
