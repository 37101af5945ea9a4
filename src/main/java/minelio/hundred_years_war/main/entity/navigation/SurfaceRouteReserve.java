/*
 * Sizes how far ahead a surface route must reach so that the next search can finish and be
 * published before the mob runs out of route. observe keeps a decaying estimate of search time in
 * ticks. distance turns that estimate and a speed into a reserve clamped between 96 and 192
 * blocks, and urgentDistance gives the shorter remaining length below which publication is urgent.
 * The static helpers measure the horizontal length left on a route and splice the unused part of
 * an old route in front of a new one.
 */
package minelio.hundred_years_war.main.entity.navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;

/** Estimates how far ahead a surface route should be reserved from observed search time and speed. */
final class SurfaceRouteReserve {
    static final int PUBLICATION_TICKS = 20;
    static final int URGENT_PUBLICATION_TICKS = 5;
    static final double MIN_DISTANCE = 96.0;
    static final double MAX_DISTANCE = 192.0;

    private double searchTicks = PUBLICATION_TICKS;

    void reset() {
        searchTicks = PUBLICATION_TICKS;
    }

    /**
     * A larger sample raises the estimate at once, while a smaller one lets it fall by only a
     * quarter per observation; for example, 40 and then 10 gives 30, then 22.5. Samples are
     * clamped to 1 to 1200 ticks.
     */
    void observe(long elapsedSearchTicks) {
        double sample = Math.max(1, Math.min(1200, elapsedSearchTicks));
        searchTicks = Math.max(sample, searchTicks * 0.75);
    }

    /**
     * With the default 20 search ticks and speed 0.3, the worst case is 80 + 20 = 100 ticks. That
     * gives 30 blocks, plus a stopping distance of about 4.05, plus 16, or about 50, which is then
     * raised to the 96 minimum.
     */
    double distance(double nominalSpeed) {
        nominalSpeed = finiteSpeed(nominalSpeed);
        double worstCaseTicks = Math.max(80.0, searchTicks * 2.0)
                + PUBLICATION_TICKS;
        return Math.max(MIN_DISTANCE, Math.min(MAX_DISTANCE,
                nominalSpeed * worstCaseTicks + stoppingDistance(nominalSpeed) + 16.0));
    }

    static double urgentDistance(double nominalSpeed) {
        nominalSpeed = finiteSpeed(nominalSpeed);
        return Math.min(MAX_DISTANCE, Math.max(24.0,
                nominalSpeed * 20.0 + stoppingDistance(nominalSpeed) + 8.0));
    }

    static boolean publicationDue(long now, long lastAttempt, boolean hasPreview,
            double remaining, double nominalSpeed) {
        return PathSearchPolicy.publicationDue(
                now, lastAttempt, remaining <= urgentDistance(nominalSpeed));
    }

    private static double finiteSpeed(double nominalSpeed) {
        return Double.isFinite(nominalSpeed) ? Math.max(0.0, nominalSpeed) : 0.0;
    }

    private static double stoppingDistance(double nominalSpeed) {
        double deceleration = 0.024000000208616257;
        return nominalSpeed * nominalSpeed / deceleration + nominalSpeed;
    }

    /**
     * Sums horizontal segment lengths from start through the points in [firstIndex,
     * lastExclusive). It stops once the total passes stopAfter, so the result can exceed stopAfter
     * by up to one segment.
     */
    static double remainingDistance(Vec3 start, int firstIndex, int lastExclusive,
            IntFunction<Vec3> pointAt, double stopAfter) {
        double total = 0.0;
        Vec3 previous = start;
        for (int i = firstIndex; i < lastExclusive; i++) {
            Vec3 next = pointAt.apply(i);
            total += Math.hypot(next.x - previous.x, next.z - previous.z);
            if (total > stopAfter) {
                break;
            }
            previous = next;
        }
        return total;
    }

    record Splice(List<Vec3> points, int prefixNodes) {}

    /**
     * The old route's points from start up to prefixLimit come first. Suffix points follow unless
     * they repeat the previous point, and prefixNodes records how many points came from the old
     * route.
     */
    static Splice prependRemaining(int start, int prefixLimit, IntFunction<Vec3> pointAt,
            List<Vec3> suffix) {
        List<Vec3> points = new ArrayList<>();
        for (int i = start; i < prefixLimit; i++) {
            points.add(pointAt.apply(i));
        }
        int prefixNodes = points.size();
        for (Vec3 point : suffix) {
            if (points.isEmpty() || points.get(points.size() - 1).distanceToSqr(point) > 1.0e-8) {
                points.add(point);
            }
        }
        return new Splice(List.copyOf(points), prefixNodes);
    }
}
