/*
 * Holds the tuning constants for path searches (tick intervals, time budgets, node limits and
 * cache sizes), together with small pure helpers that turn them into decisions.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.function.IntFunction;

import net.minecraft.world.phys.Vec3;

public final class PathSearchPolicy {
    public static final int PUBLICATION_TICKS = 20;
    public static final int URGENT_PUBLICATION_TICKS = 5;
    public static final int RETRY_CHECK_TICKS = 20;
    public static final double RETRY_ORIGIN_DISTANCE = 4.0;
    public static final long WORLD_NANOS = 2_000_000L;
    public static final int LOCAL_BUDGET_MULTIPLIER = 4;
    public static final long LOCAL_NANOS = 6_000_000L;
    public static final long DECK_NANOS = 6_000_000L;
    public static final long HYBRID_COORDINATOR_NANOS = 8_000_000L;
    public static final int LONG_ROUTE_MAX_NODES = 160_000;
    public static final int SURFACE_MAX_NODES = 8_192;
    public static final long SURFACE_NODE_COST = 2L;
    public static final int LOCAL_SEARCH_RANGE = 8;
    public static final int LOCAL_MAX_NODES = 1_024;
    public static final int CONNECTOR_MAX_NODES = 12_000;
    public static final int EXPANDED_CONNECTOR_MAX_NODES = 60_000;
    public static final int DECK_MAX_NODES = 24_000;
    public static final int DEPLOYMENT_MAX_NODES = 40_000;
    public static final int LONG_ROUTE_PADDING = 160;
    public static final int LONG_ROUTE_MAX_CACHED_CHUNKS = 1_024;
    static final int MAX_FAILED_RESULTS = 256;
    static final long MAX_FAILED_RESULT_BYTES = 8L * 1024L * 1024L;

    private PathSearchPolicy() {
    }

    /**
     * The budget is raised to at least 1 and multiplied in long arithmetic, then capped at
     * Integer.MAX_VALUE so it can't overflow. Example: budget 0 gives 4 and budget 10 gives 40.
     */
    public static int localCallsPerTick(int budget) {
        long energy = (long) Math.max(1, budget) * LOCAL_BUDGET_MULTIPLIER;
        return (int) Math.min(Integer.MAX_VALUE, energy);
    }

    /**
     * The rounded-up width squared times the rounded-up depth, never below 2. Example: width 1.5
     * and depth 2 give 2*2*2=8; width 0.5 and depth 0.5 give 1, raised to 2.
     */
    public static long nodeCost(double width, double depth) {
        long diameter = Math.max(1L, (long) Math.ceil(width));
        return Math.max(2L, diameter * diameter * Math.max(1L, (long) Math.ceil(depth)));
    }

    /**
     * Only EXHAUSTED and NODE_LIMIT count as final.
     */
    public static boolean terminal(GroupPathfinder.StopReason reason) {
        return reason == GroupPathfinder.StopReason.EXHAUSTED
                || reason == GroupPathfinder.StopReason.NODE_LIMIT;
    }

    /**
     * Example: last published at tick 100, tick 105 is due when urgent (5 ticks) but not otherwise
     * (20 ticks).
     */
    public static boolean publicationDue(long gameTime, long lastPublished, boolean urgent) {
        return gameTime - lastPublished >= (urgent ? URGENT_PUBLICATION_TICKS : PUBLICATION_TICKS);
    }

    /**
     * Sums straight segments from the position through nodes index..pathLength-1. It returns early
     * with a partial sum once the limit is exceeded, so values above the limit are not the full
     * length. An index at or past pathLength gives 0.
     */
    public static double remainingDistance(Vec3 position, int index, int pathLength,
                                           IntFunction<Vec3> nodePosition, double limit) {
        double distance = 0.0;
        Vec3 previous = position;
        for (int i = index; i < pathLength; i++) {
            Vec3 next = nodePosition.apply(i);
            distance += next.distanceTo(previous);
            if (distance > limit) {
                return distance;
            }
            previous = next;
        }
        return distance;
    }

    /**
     * False if either point is null; otherwise true after moving at least 4 blocks, compared as
     * squared distance 16.
     */
    public static boolean newOrigin(Vec3 previousOrigin, Vec3 currentPosition) {
        return previousOrigin != null && currentPosition != null
                && previousOrigin.distanceToSqr(currentPosition) >= RETRY_ORIGIN_DISTANCE * RETRY_ORIGIN_DISTANCE;
    }

    /**
     * True when the position is nearer the target than the origin by at least margin; a negative
     * margin allows a slight loss.
     */
    public static boolean advances(Vec3 origin, Vec3 position, Vec3 target, double margin) {
        return origin.distanceTo(target) - position.distanceTo(target) >= margin;
    }
}
