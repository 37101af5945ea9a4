/*
 * Static helpers decide when a march member counts as parked at its endpoint and, for members
 * still walking, which parked member they queue behind. The endpoint tests use a wider radius to
 * stay parked than to become parked, so members don't flicker at the edge. Each blockers overload
 * builds a nearness test from lanes and footprints, dock rings, or leaders, and all end in the
 * last overload, which spreads outward from parked members breadth first.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BiPredicate;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Decides which march members park at their endpoint and which member blocks each waiter. */
final class MarchParking {
    /**
     * Codes in a blockers result; any value of 0 or more is the index of the member that blocks
     * that slot.
     */
    static final int MOVING = -1;
    static final int ENDPOINT = -2;

    private MarchParking() {}

    /**
     * Entering takes 0.6 and staying takes 1.0: arc 0.8 with horizontal distance squared 0.64
     * keeps a parked member parked but doesn't park a moving one; height must differ by under 0.5
     * either way.
     */
    static boolean atEndpoint(double remainingArc, double horizontalDistanceSquared, double yDifference, boolean currentlyParked) {
        double radius = currentlyParked ? 1.0 : 0.6;
        return Math.abs(remainingArc) <= radius && Math.abs(yDifference) < 0.5
                && horizontalDistanceSquared <= radius * radius;
    }

    /**
     * The held endpoint must match the intended one to within 1.0E-4 (squared 1.0E-8), with the
     * body within 2.5 horizontally and under 1.0 vertically.
     */
    static boolean retainsEndpoint(@Nullable Vec3 heldEndpoint, Vec3 intendedEndpoint,
            double horizontalDistanceSquared, double yDifference) {
        return heldEndpoint != null && heldEndpoint.distanceToSqr(intendedEndpoint) < 1.0E-8
                && horizontalDistanceSquared <= 2.5 * 2.5 && Math.abs(yDifference) < 1.0;
    }

    /**
     * Columns overlap when the lane gap is under half the summed footprints; the 1.0E-6 makes
     * touching columns not overlap, e.g. lanes 0 and 1 with footprints 1 and 1.
     */
    static boolean overlapsColumns(double firstLane, double firstFootprint,
                                   double secondLane, double secondFootprint) {
        return Math.abs(firstLane - secondLane) + 1.0E-6
                < (firstFootprint + secondFootprint) * 0.5;
    }

    static int[] blockers(boolean[] validEndpoints, boolean[] stopped, double[] lanes,
                          double[] footprints, boolean[] leaders, BiPredicate<Integer, Integer> verticalNear) {
        int count = validEndpoints.length;
        if (lanes.length != count || footprints.length != count || leaders.length != count)
            throw new IllegalArgumentException("Mismatched march occupancy");
        // A leader waits only behind another leader, while any other member may wait behind
        // anyone.
        return blockers(validEndpoints, stopped, (back, front) -> (!leaders[back] || leaders[front])
                && overlapsColumns(lanes[back], footprints[back], lanes[front], footprints[front])
                && verticalNear.test(back, front));
    }

    static int[] blockers(boolean[] validEndpoints, boolean[] stopped, int[] dockRings,
                          boolean[] leaders, BiPredicate<Integer, Integer> verticalNear) {
        if (leaders.length != validEndpoints.length) throw new IllegalArgumentException("Mismatched march leaders");
        return blockers(validEndpoints, stopped, dockRings, (back, front) ->
                (!leaders[back] || leaders[front]) && verticalNear.test(back, front));
    }

    static int[] blockers(boolean[] validEndpoints, boolean[] stopped, int[] dockRings,
                          BiPredicate<Integer, Integer> verticalNear) {
        if (dockRings.length != validEndpoints.length) throw new IllegalArgumentException("Mismatched march lanes");
        // Only members on the same dock ring can block one another.
        return blockers(validEndpoints, stopped, (back, front) ->
                dockRings[back] == dockRings[front] && verticalNear.test(back, front));
    }

    /** Spreads outward from parked endpoints: each still-moving member near a parked one is blocked by it. */
    static int[] blockers(boolean[] valid, boolean[] parked, BiPredicate<Integer, Integer> near) {
        // Members with a valid endpoint are marked ENDPOINT and never blocked; those also marked
        // parked seed the queue. Each dequeued front claims every still-MOVING member near it, and
        // a claimed member that is parked becomes a source too. Slots change only from MOVING, so
        // each is set once and the loop ends. Example: 0 valid and parked, 1 near 0, 2 near only
        // 1, 1 parked: result [-2, 0, 1]; if 1 isn't parked, 2 stays -1.
        int count = valid.length;
        if (parked.length != count) throw new IllegalArgumentException("Mismatched march members");
        int[] result = new int[count];
        Arrays.fill(result, MOVING);
        ArrayDeque<Integer> waiters = new ArrayDeque<>();
        for (int member = 0; member < count; member++) {
            if (valid[member]) {
                result[member] = ENDPOINT;
                if (parked[member]) waiters.addLast(member);
            }
        }
        while (!waiters.isEmpty()) {
            int front = waiters.removeFirst();
            for (int back = 0; back < result.length; back++) {
                if (result[back] == MOVING && near.test(back, front)) {
                    result[back] = front;
                    if (parked[back]) waiters.addLast(back);
                }
            }
        }
        return result;
    }
}
