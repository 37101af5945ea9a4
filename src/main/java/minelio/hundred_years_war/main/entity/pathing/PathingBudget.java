/*
 * Splits each server tick's pathfinding time and work for one level into pools: ordinary lanes
 * share one pool, while LOCAL and DECK each get their own larger one. A Frame per level resets
 * when the game time changes; open pushes a Scope onto the frame's stack of active scopes, and
 * elapsed time is always charged to the innermost one. A Scope is usable only while it is
 * innermost and neither it nor any parent is closed, past its deadline or out of work. Scopes must
 * close in reverse order of opening and before the tick changes.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.config.ServerModConfig;

/** One authoritative pathfinding allocation frame for a world and a server tick. */
public final class PathingBudget {
    /**
     * GROUP, MARCH and SURFACE draw from the shared ordinary pool; LOCAL and DECK each have a
     * separate pool.
     */
    public enum Lane { LOCAL, GROUP, MARCH, SURFACE, DECK }
    /** Ordinary per-tick time cap; the LOCAL and DECK lanes get three times this. */
    private static final long NANOS = 2_000_000L; private static final Map<Level, Frame> FRAMES = new WeakHashMap<>();
    private PathingBudget() {}

    static final class Frame {
        /**
         * laneWork and laneNanos track per-lane spending inside the shared pools; active is the
         * innermost open scope.
         */
        long tick = Long.MIN_VALUE, nanos, deckNanos, work, limit, deckWork, deckLimit, accountedAt; final long[] laneWork = new long[Lane.values().length], laneNanos = new long[Lane.values().length]; long localNanos, localWork, localLimit; int localCalls; Scope active;
        Scope open(long gameTime, long workLimit, Lane lane, LongSupplier clock) {
            long now = clock.getAsLong();
            if (tick != gameTime) {
                // A scope left open across a tick boundary fails here instead of mixing two ticks'
                // accounts.
                if (active != null) throw new IllegalStateException("Pathing budget scope crossed a game tick");
                tick = gameTime; localNanos = 0L; deckNanos = 0L; nanos = 0L; localCalls = 0; limit = workLimit; work = workLimit;
                // The LOCAL and DECK work limits are about three times the ordinary limit, rounded
                // down to a multiple of 4; for example, workLimit 10 gives 10 * 3 / 4 * 4 = 28.
                localWork = localLimit = workLimit * 3L / 4L * 4L; deckWork = deckLimit = workLimit * 3L / 4L * 4L; Arrays.fill(laneNanos, 0L); Arrays.fill(laneWork, 0L);
            }
            // Time so far goes to the outgoing active scope before the new one becomes active.
            accountActive(now); var scope = new Scope(this, lane, clock, now); active = scope; accountedAt = now; return scope;
        }
        private void accountActive(long now) {
            if (active != null) {
                long elapsed = Math.max(0L, now - accountedAt);
                if (active.lane == Lane.DECK) deckNanos += elapsed;
                else if (active.lane == Lane.LOCAL) localNanos += elapsed;
                else nanos += elapsed;
                laneNanos[active.lane.ordinal()] += elapsed;
            }
            accountedAt = now;
        }
        private long spentNanos(boolean deck, long now) {
            // The unaccounted time of the active scope is added only when it belongs to the
            // requested pool; LOCAL time is never counted toward the ordinary pool.
            return (deck ? deckNanos : nanos) + (active != null && active.lane == Lane.DECK == deck && active.lane != Lane.LOCAL ? Math.max(0L, now - accountedAt) : 0L);
        }
        private long spentLaneNanos(Lane lane, long now) { return laneNanos[lane.ordinal()] + (active != null && active.lane == lane ? Math.max(0L, now - accountedAt) : 0L); }
        private long remainingWork(Lane lane) { return lane == Lane.LOCAL ? localWork : lane == Lane.DECK ? deckWork : work; }
        /**
         * Each ordinary lane may use at most three quarters of the shared limit, so no single lane
         * can drain it.
         */
        private long laneWorkLimit(Lane lane) { return lane == Lane.LOCAL ? localLimit : lane == Lane.DECK ? deckLimit : limit * 3L / 4L; }
        private long remainingNanos(Lane lane, long now) {
            if (lane == Lane.LOCAL) return Math.max(0L, 3 * NANOS - spentLaneNanos(lane, now));
            boolean deck = lane == Lane.DECK; long deckCap = NANOS * 3L, laneCap = deck ? deckCap : NANOS * 3L / 4L;
            // For example, if GROUP has spent 1 ms and MARCH 0.8 ms, MARCH gets min(2 - 1.8, 1.5 -
            // 0.8) = 0.2 ms.
            return Math.max(0L, Math.min((deck ? deckCap : NANOS) - spentNanos(deck, now), laneCap - spentLaneNanos(lane, now)));
        }
    }

    public static Scope open(Level level, Lane lane) {
        // The ordinary work limit is twice the configured group steps per tick, at least 2.
        return FRAMES.computeIfAbsent(level, ignored -> new Frame()).open(level.getGameTime(), 2L * Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick()), lane, System::nanoTime);
    }

    public static void clearAll() { FRAMES.clear(); }

    public static String debugSummary(Level level) {
        var frame = FRAMES.get(level);
        // A frame from an earlier tick reports as unused rather than showing stale totals.
        if (frame == null || frame.tick != level.getGameTime()) return "unused";
        long now = System.nanoTime(); long ordinary = frame.spentNanos(false, now); long deck = frame.spentNanos(true, now);
        return "remainingWork=" + frame.work + "/" + frame.limit
            + " spentNanos=" + ordinary + " remainingNanos=" + Math.max(0L, NANOS - ordinary)
            + " deckRemainingWork=" + frame.deckWork + "/" + frame.deckLimit
            + " deckSpentNanos=" + deck + " deckRemainingNanos=" + Math.max(0L, NANOS * 3L - deck)
            + " localRemainingWork=" + frame.localWork + "/" + frame.localLimit
            + " localSpentNanos=" + frame.spentLaneNanos(Lane.LOCAL, now) + " localRemainingNanos=" + frame.remainingNanos(Lane.LOCAL, now)
            + " localCalls=" + frame.localCalls;
    }

    public static final class Scope implements AutoCloseable {
        private final Frame frame; private final Lane lane; private final Scope parent; private final LongSupplier clock; private final long deadline; private boolean closed;
        /**
         * A nested scope can never outlive its parent's deadline.
         */
        private Scope(Frame frame, Lane lane, LongSupplier clock, long now) { this.frame = frame; this.lane = lane; this.parent = frame.active; this.clock = clock; long own = now + frame.remainingNanos(lane, now); this.deadline = parent == null ? own : Math.min(parent.deadline, own); }
        public long deadline() { return deadline; }
        public boolean available() {
            if (closed || frame.active != this) return false;
            // Every ancestor is checked, so an exhausted outer lane also stops its inner scopes.
            long now = clock.getAsLong(); for (var scope = this; scope != null; scope = scope.parent) if (scope.closed || now >= scope.deadline || frame.remainingWork(scope.lane) <= 0L || frame.laneWork[scope.lane.ordinal()] >= frame.laneWorkLimit(scope.lane)) return false;
            return true;
        }
        public int capacity(long weight) {
            if (!available()) return 0;
            // Returns at least 1 whenever the scope is available, even if less than one full
            // weight remains.
            long local = Math.max(1L, Math.min(frame.remainingWork(lane), frame.laneWorkLimit(lane) - frame.laneWork[lane.ordinal()]) / Math.max(2L, weight));
            return (int) Math.min(Integer.MAX_VALUE, local);
        }
        public boolean take(long weight) { if (!available()) return false; charge(1, weight); return true; }
        public void charge(int count, long weight) {
            // Only this scope's own pool and lane are charged, not the parents'; a negative count
            // charges nothing.
            if (closed || frame.active != this) throw new IllegalStateException("Inactive pathing budget scope"); long total = Math.max(0, count) * Math.max(2L, weight);
            if (lane == Lane.DECK) frame.deckWork = Math.max(0L, frame.deckWork - total); else if (lane == Lane.LOCAL) frame.localWork = Math.max(0L, frame.localWork - total); else frame.work = Math.max(0L, frame.work - total); frame.laneWork[lane.ordinal()] += total;
        }
        public boolean takeLocalCall() {
            // The per-tick call limit is checked before any work is taken, so a refused call costs
            // nothing.
            if (frame.localCalls >= PathSearchPolicy.localCallsPerTick(ServerModConfig.INSTANCE.getPathfindingTasksPerTick()) || !take(2L)) return false; frame.localCalls++; return true;
        }
        /**
         * Closing twice is ignored; closing out of order throws, which keeps the active chain
         * consistent.
         */
        @Override public void close() { if (closed) return; if (frame.active != this) throw new IllegalStateException("Pathing budget scopes must close in order"); frame.accountActive(clock.getAsLong()); closed = true; frame.active = parent; }
    }
}
