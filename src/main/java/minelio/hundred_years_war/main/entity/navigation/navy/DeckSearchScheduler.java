/*
 * Shares one deck pathing budget per level among pending DeckSearch jobs. advance enqueues the
 * calling search once and refreshes its request time. At most once per game tick it runs the queue
 * round-robin inside the budget, giving each job a slice capped at 0.2 ms or the budget deadline.
 * Jobs that finish, or are not requested within the last two ticks, are dequeued. The queue holds
 * jobs weakly, so searches nobody references drop out.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

final class DeckSearchScheduler {
    enum Outcome {
        MORE,
        WAIT, // request the tick again, but do not steal another job's turn
        DONE
    }

    private static final Map<Level, State> WORLDS = new WeakHashMap<>();

    private static final class State {
        /**
         * Long.MIN_VALUE marks a level whose queue has not run yet.
         */
        long tick = Long.MIN_VALUE;
        final Queue<DeckSearch> queue = new Queue<>();
    }

    static void keepAlive(Level level, DeckSearch search) {
        if (!search.finished()) {
            search.requestedAt = level.getGameTime();
        }
    }

    // Tolerates one missed tick.
    static boolean requestedRecently(long lastRequest, long now) {
        // Example with now at 10: requests at 8, 9 and 10 count, 7 does not, and a request stamped
        // 11 does not either.
        return lastRequest <= now && now - lastRequest <= 2;
    }

    static void advance(Level level, DeckSearch search) {
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        if (!search.queued) {
            search.queued = true;
            search.enqueued();
            state.queue.add(search);
        }
        long tick = level.getGameTime();
        keepAlive(level, search);
        // Only the first caller in a tick drives the queue; later callers in the same tick only
        // enqueue and refresh.
        if (state.tick == tick) {
            return;
        }
        state.tick = tick;

        try (PathingBudget.Scope budget = PathingBudget.open(level, PathingBudget.Lane.DECK)) {
            state.queue.run(budget::available, job -> {
                if (job.finished() || !requestedRecently(job.requestedAt, tick)) {
                    job.queued = false;
                    job.dequeued();
                    return Outcome.DONE;
                }
                // 200000 ns is 0.2 ms.
                Outcome outcome = job.advanceSlice(budget, Math.min(budget.deadline(), System.nanoTime() + 200000L));
                if (outcome == Outcome.DONE) {
                    job.queued = false;
                    job.dequeued();
                }
                return outcome;
            });
        }
    }

    static final class Queue<T> {
        private final ArrayDeque<WeakReference<T>> pending = new ArrayDeque<>();

        void add(T job) {
            pending.addLast(new WeakReference<>(job));
        }

        /**
         * Visits each job present at the start at most once. If the pass completes, it rotates the
         * head so a different job leads next time.
         */
        void runPass(BooleanSupplier available, Function<T, Outcome> slice) {
            int remaining = pending.size();
            while (remaining > 0 && !pending.isEmpty() && available.getAsBoolean()) {
                WeakReference<T> ref = pending.removeFirst();
                T job = ref.get();
                // A dead weak reference counts as finished.
                Outcome result = job == null ? Outcome.DONE : slice.apply(job);
                if (result != Outcome.DONE) {
                    pending.addLast(ref);
                }
                remaining--;
            }
            if (remaining == 0 && pending.size() > 1) {
                pending.addLast(pending.removeFirst());
            }
        }

        /**
         * Keeps cycling while the budget lasts. DONE and MORE reset the counter, and it stops once
         * every remaining job has answered WAIT in a row. Example: two jobs that both WAIT push
         * waiting to 1, then 2, which equals the queue size.
         */
        void run(BooleanSupplier available, Function<T, Outcome> slice) {
            int waiting = 0;
            while (!pending.isEmpty() && waiting < pending.size() && available.getAsBoolean()) {
                WeakReference<T> ref = pending.removeFirst();
                T job = ref.get();
                Outcome result = job == null ? Outcome.DONE : slice.apply(job);
                if (result == Outcome.DONE) {
                    waiting = 0;
                } else {
                    pending.addLast(ref);
                    waiting = result == Outcome.WAIT ? waiting + 1 : 0;
                }
            }
        }
    }
}
