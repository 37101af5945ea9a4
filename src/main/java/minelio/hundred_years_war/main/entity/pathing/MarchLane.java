/*
 * Builds one lane of a march route, shifted sideways from the route's center points by a fixed
 * offset, and answers position queries along it. The constructor places each point in four steps:
 * it clamps the offset to the route's width, snaps the point to the surface, falls back to the
 * center where the shifted point does not fit, and then recentres any pair of neighbouring points
 * that cannot be walked between. A later lane built with `previous` reuses the points of the
 * leading stretch the two routes share. Each point is flagged as constrained when it ends up away
 * from its ideal position. `sample` interpolates between points and caches results per surface
 * version.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

final class MarchLane {
    private final MarchRoute route;
    private final double offset;
    private final int unitWidth;
    private final List<Vec3> points;
    private final boolean[] constrained;
    private final UnaryOperator<Vec3> walkingSurface;
    private final LongSupplier surfaceVersion;
    /**
     * Keyed by the exact progress value, so only repeated identical progress values hit the cache.
     */
    private final Map<Double, Vec3> samples = new HashMap<>();
    /**
     * Starts at Long.MIN_VALUE so that the first version read differs from it and resets the
     * cache, unless the supplier itself returns Long.MIN_VALUE.
     */
    private long sampledVersion = Long.MIN_VALUE;

    MarchLane(MarchRoute route, double offset, Predicate<Vec3> fits,
              BiPredicate<Vec3, Vec3> traversable) {
        this(route, offset, 1, fits, traversable);
    }

    MarchLane(MarchRoute route, double offset, int unitWidth, Predicate<Vec3> fits,
              BiPredicate<Vec3, Vec3> traversable) {
        this(route, offset, unitWidth, UnaryOperator.identity(), fits, traversable);
    }

    MarchLane(MarchRoute route, double offset, int unitWidth, UnaryOperator<Vec3> surface,
              Predicate<Vec3> fits, BiPredicate<Vec3, Vec3> traversable) {
        this(route, offset, unitWidth, surface, fits, traversable, null);
    }

    MarchLane(MarchRoute route, double offset, int unitWidth, UnaryOperator<Vec3> surface,
              Predicate<Vec3> fits, BiPredicate<Vec3, Vec3> traversable, MarchLane previous) {
        // The walking surface defaults to the placement surface, and the version is a constant 0,
        // so the sample cache is cleared only when it reaches 128 entries.
        this(route, offset, unitWidth, surface, fits, traversable, previous, surface, () -> 0L);
    }

    MarchLane(MarchRoute route, double offset, int unitWidth, UnaryOperator<Vec3> surface,
              Predicate<Vec3> fits, BiPredicate<Vec3, Vec3> traversable, MarchLane previous,
              UnaryOperator<Vec3> walkingSurface, LongSupplier surfaceVersion) {
        this.route = route;
        this.offset = offset;
        this.unitWidth = unitWidth;
        this.walkingSurface = walkingSurface;
        this.surfaceVersion = surfaceVersion;
        // `common` counts the leading indices whose point, width and side match the previous
        // lane's route. Reuse applies only when unit width is equal and the offsets differ by less
        // than 1e-6.
        int common = 0;
        if (previous != null && previous.unitWidth == unitWidth
                && Math.abs(previous.offset - offset) < 1.0e-6) {
            while (common < route.size() && common < previous.route.size()
                    && route.point(common).equals(previous.route.point(common))
                    && route.width(common) == previous.route.width(common)
                    && route.side(route.distance(common)).equals(
                            previous.route.side(previous.route.distance(common)))) common++;
        }
        points = new ArrayList<>(route.size());
        constrained = new boolean[route.size()];
        for (int i = 0; i < route.size(); i++) {
            if (i < common) {
                points.add(previous.points.get(i));
                continue;
            }
            Vec3 center = route.point(i);
            Vec3 displaced = center.add(route.side(route.distance(i))
                    .scale(offsetAt(route, i, offset, unitWidth)));
            displaced = surface.apply(displaced);
            // A zero-offset lane keeps the surface-snapped point without calling `fits`. Otherwise
            // a point that does not fit falls back to the raw center, which is not passed through
            // `surface`.
            points.add(Math.abs(offset) < 1.0e-6 || fits.test(displaced) ? displaced : center);
        }
        // When a step touching a shifted point is not traversable, both ends are reset to the
        // center and `i` steps back one, because the earlier pair now has a changed endpoint. For
        // example, if pair (3,4) fails, the loop rechecks (2,3). Pairs with both ends on center
        // are skipped, so the loop ends. The reused prefix is not rechecked.
        for (int i = Math.max(1, common); i < points.size();) {
            Vec3 before = points.get(i - 1);
            Vec3 after = points.get(i);
            boolean displaced = !before.equals(route.point(i - 1)) || !after.equals(route.point(i));
            if (displaced && !traversable.test(before, after)) {
                points.set(i - 1, route.point(i - 1));
                points.set(i, route.point(i));
                i = Math.max(1, i - 1);
            } else i++;
        }
        // A point is constrained when it lies horizontally more than 1e-4 from the unclamped
        // ideal. Height changes from surface snapping do not count.
        for (int i = 0; i < points.size(); i++) {
            Vec3 ideal = route.point(i).add(route.side(route.distance(i)).scale(offset));
            constrained[i] = points.get(i).subtract(ideal).horizontalDistanceSqr() > 1.0e-8;
        }
    }

    /**
     * For example, with width 5 and unitWidth 1 the available room is 2, so an offset of -3
     * becomes -2. A width below unitWidth gives 0.
     */
    static double offsetAt(MarchRoute route, int index, double offset, int unitWidth) {
        double available = Math.max(0, (route.width(index) - unitWidth) * 0.5);
        return Math.copySign(Math.min(Math.abs(offset), available), offset);
    }

    static double lateralDropLimit(double stepHeight, int fallDistance) {
        return Math.min(stepHeight, fallDistance);
    }

    /**
     * At or just after a point, only that point's flag counts. Between two points, either endpoint
     * counts. Past the last point, the last flag is used.
     */
    boolean isConstrained(double progress) {
        int index = route.indexAt(Math.max(0, progress));
        if (index >= points.size() - 1 || progress <= route.distance(index) + 1.0e-6) {
            return constrained[index];
        }
        return constrained[index] || constrained[index + 1];
    }

    /**
     * Both lanes must be on the same route, and at least one must be constrained here. Each
     * footprint is measured across the side direction: width along x and depth along z. The signed
     * gap between the two sampled positions along the side vector is passed to
     * MarchParking.overlapsColumns.
     */
    boolean sharesMergedSection(MarchLane other, double progress,
                                double firstWidth, double firstDepth,
                                double secondWidth, double secondDepth) {
        if (route != other.route || (!isConstrained(progress) && !other.isConstrained(progress))) {
            return false;
        }
        Vec3 side = route.side(progress);
        if (side.horizontalDistanceSqr() < 1.0e-8) return false;
        double firstSpan = Math.abs(side.x) * firstWidth + Math.abs(side.z) * firstDepth;
        double secondSpan = Math.abs(side.x) * secondWidth + Math.abs(side.z) * secondDepth;
        double separation = sample(progress).subtract(other.sample(progress)).dot(side);
        return MarchParking.overlapsColumns(0, firstSpan, separation, secondSpan);
    }

    /** Whether both lanes follow the same route through the same points. */
    boolean sameShape(MarchLane other) {
        return route == other.route && points.equals(other.points);
    }

    /**
     * Scans segments from the one containing `minimum` while the segment start is within
     * `maximum`, skipping zero-length ones. Each projection is converted to progress, clamped to
     * the window, and then the distance is measured at the clamped fraction. Ties keep the earlier
     * segment. The result is `minimum` when no segment is scanned.
     */
    double project(Vec3 position, double minimum, double maximum) {
        minimum = Math.min(route.length(), Math.max(0, minimum));
        maximum = Math.min(route.length(), Math.max(minimum, maximum));
        double best = minimum;
        double closest = Double.POSITIVE_INFINITY;
        for (int i = route.indexAt(minimum); i < points.size() - 1
                && route.distance(i) <= maximum; i++) {
            Vec3 edge = points.get(i + 1).subtract(points.get(i));
            if (edge.lengthSqr() < 1.0e-8) continue;
            double t = MarchRoute.projectFraction(position, points.get(i), points.get(i + 1));
            double progress = Math.max(minimum, Math.min(maximum, route.distance(i)
                    + t * (route.distance(i + 1) - route.distance(i))));
            double span = route.distance(i + 1) - route.distance(i);
            double fraction = span < 1.0e-8 ? 0 : (progress - route.distance(i)) / span;
            double distance = MarchRoute.projectionDistanceSquared(
                    position, points.get(i), points.get(i + 1), fraction);
            if (distance < closest) {
                closest = distance;
                best = progress;
            }
        }
        return best;
    }

    /**
     * Projects the position onto the lane and returns that progress if the sampled lane point lies
     * within the radius and is reachable, otherwise NaN.
     */
    double directEntry(Vec3 position, double radius, ToDoubleFunction<Vec3> distanceSquared,
                       Predicate<Vec3> reachable) {
        double progress = project(position, 0, route.length());
        Vec3 target = sample(progress);
        return distanceSquared.applyAsDouble(target) <= radius * radius && reachable.test(target)
                ? progress : Double.NaN;
    }

    Vec3 sample(double progress) {
        int index = route.indexAt(Math.max(0, progress));
        // Progress at or beyond the last point returns that point unchanged.
        if (index >= points.size() - 1) return points.get(points.size() - 1);
        double span = route.distance(index + 1) - route.distance(index);
        double t = span < 1.0e-6 ? 0
                : Math.max(0, Math.min(1, (progress - route.distance(index)) / span));
        // Exact point hits bypass both the cache and the walking surface.
        if (t < 1.0e-8) return points.get(index);
        if (t > 1 - 1.0e-8) return points.get(index + 1);
        long version = surfaceVersion.getAsLong();
        if (sampledVersion != version || samples.size() >= 128) {
            samples.clear();
            sampledVersion = version;
        }
        // Copied into a local so the lambda can capture it.
        int segment = index;
        return samples.computeIfAbsent(progress, ignored -> walkingSurface.apply(
                points.get(segment).lerp(points.get(segment + 1), t)));
    }
}
