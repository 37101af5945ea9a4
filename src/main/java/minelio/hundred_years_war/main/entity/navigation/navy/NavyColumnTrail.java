/*
 * Keeps a flagship's horizontal path as a polyline of samples keyed by cumulative distance
 * travelled, so that followers can hold positions along it. `record` adds a sample once the ship
 * has moved at least a quarter block. It merges straight runs, restarts the trail after a large
 * jump and trims it to a retention length. `behind`, `advance` and `join` all read positions
 * through `at`, which interpolates by distance. While the zero-distance origin is still kept, `at`
 * also extrapolates backwards along the first heading.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class NavyColumnTrail {
    private static final int MAX_POINTS = 2048;
    private static final double SAMPLE_SPACING = 0.25D;
    private static final double RESET_DISTANCE = 64.0D;
    private static final double ARRIVAL_DISTANCE = 3.0D;
    private static final double MAX_LOOK_AHEAD = 24.0D;
    private static final double EPSILON = 0.0000001D;
    private static final double COLLINEAR_EPSILON = 0.00001D;

    /**
     * `distance` is horizontal path length from the trail origin, while `position` keeps the full
     * vector including height.
     */
    public record Sample(double distance, Vec3 position) {}

    private final List<Sample> points = new ArrayList<>();
    private Vec3 lastObserved;
    private Vec3 initialHeading;
    /**
     * Rises on every restart, so a distance a follower stored under an older generation refers to
     * a trail that no longer exists.
     */
    private long generation;

    public void record(Vec3 flagship, Vec3 actualVelocity, double retentionBlocks) {
        if (!finite(flagship)) return;
        // Start a fresh trail on the first sample or after a jump beyond the reset distance.
        if (points.isEmpty() || lastObserved.distanceToSqr(flagship) > RESET_DISTANCE * RESET_DISTANCE) {
            points.clear();
            points.add(new Sample(0.0D, flagship));
            // The heading stays null if the ship is not moving horizontally, and is then filled in
            // on a later call.
            initialHeading = horizontalHeading(actualVelocity);
            lastObserved = flagship;
            generation++;
            return;
        }
        if (initialHeading == null) {
            initialHeading = horizontalHeading(actualVelocity);
            if (initialHeading == null) initialHeading = horizontalHeading(flagship.subtract(lastObserved));
        }
        lastObserved = flagship;
        Sample last = points.get(points.size() - 1);
        // Measured from the last stored point rather than the last call, so slow movement
        // accumulates over several calls until the spacing is reached.
        double traveled = horizontalDistance(last.position, flagship);
        if (traveled >= SAMPLE_SPACING) {
            Sample sample = new Sample(last.distance + traveled, flagship);
            if (points.size() >= 2) {
                Sample previous = points.get(points.size() - 2);
                // Collinear continuation: extend the last segment instead of adding a point.
                if (sameDirection(last.position.subtract(previous.position), flagship.subtract(last.position))) {
                    // Example: previous (0,0) at distance 0, last (1,0) at 1, flagship at (2,0).
                    // The last point becomes (2,0) at distance 2, with no third point added.
                    points.set(points.size() - 1, new Sample(previous.distance + horizontalDistance(previous.position, flagship), flagship));
                }
                else points.add(sample);
            }
            else points.add(sample);
        }
        // A non-finite retention falls back to 64 blocks, and a negative one is clamped to zero.
        trim(Double.isFinite(retentionBlocks) ? Math.max(0.0D, retentionBlocks) : RESET_DISTANCE);
    }

    public long generation() {
        return this.generation;
    }

    public double firstDistance() {
        return points.isEmpty() ? Double.NaN : points.get(0).distance;
    }

    public double lastDistance() {
        return points.isEmpty() ? Double.NaN : points.get(points.size() - 1).distance;
    }

    public Sample behind(double distance) {
        if (points.isEmpty() || !Double.isFinite(distance)) return null;
        // Example: last distance 10 and distance 4 give target 6. Without backward extension the
        // target is clamped to the oldest kept point.
        double target = lastDistance() - Math.max(0.0D, distance);
        if (!canExtendStart()) target = Math.max(firstDistance(), target);
        return at(target);
    }

    /**
     * A NaN `currentDistance` means the follower has no slot yet and is attached via `join`.
     * Otherwise the follower stays at its current point until it is within 3 blocks of it. After
     * that the point moves forward by up to the look-ahead, capped at 24, but never past the first
     * bend.
     */
    public Sample advance(Vec3 follower, double currentDistance, double minDistance, double lookAheadBlocks) {
        if (points.isEmpty() || !finite(follower) || !Double.isFinite(minDistance) || !Double.isFinite(lookAheadBlocks)) return null;
        // Caps the goal at the newest recorded distance so `at` never runs off the front of the
        // trail.
        double minimum = Math.min(lastDistance(), minDistance);
        if (Double.isNaN(currentDistance)) return join(follower, minimum);
        if (!Double.isFinite(currentDistance)) return null;
        Sample current = at(currentDistance);
        if (current == null) return null;
        if (minimum <= currentDistance + EPSILON || horizontalDistance(follower, current.position) > ARRIVAL_DISTANCE) return current;

        double lookAhead = Math.min(MAX_LOOK_AHEAD, Math.max(0.0D, lookAheadBlocks));
        double targetDistance = Math.min(minimum, currentDistance + lookAhead);
        if (targetDistance <= currentDistance + EPSILON) return current;
        Sample endpoint = current;
        Vec3 previousDirection = null;
        // Walk forward along the trail, stopping at the first bend.
        for (Sample sample : points) {
            if (sample.distance <= currentDistance + EPSILON) continue;
            // A sample past the target is replaced by the interpolated point at the target itself.
            Sample candidate = sample.distance >= targetDistance ? at(targetDistance) : sample;
            Vec3 direction = candidate.position.subtract(endpoint.position);
            // Stops at the corner so the follower walks each straight leg instead of cutting
            // across.
            if (previousDirection != null && !sameDirection(previousDirection, direction)) return endpoint;
            previousDirection = direction;
            endpoint = candidate;
            if (candidate.distance >= targetDistance - EPSILON) return candidate;
        }
        return at(targetDistance);
    }

    /**
     * Returns the trail point nearest the follower at or before `minimum`, projecting the follower
     * onto each segment; equal distances favour the earlier point.
     */
    private Sample join(Vec3 follower, double minimum) {
        if (!canExtendStart() && minimum < firstDistance()) return null;
        Sample closest = null;
        double closestSquared = Double.POSITIVE_INFINITY;
        if (canExtendStart()) {
            Sample flagship = points.get(0);
            Vec3 delta = follower.subtract(flagship.position);
            // Signed offset of the follower along the first heading. Example: 5 blocks behind the
            // origin gives -5, which is clamped to at most `min(0, minimum)` and so lands on the
            // backward ray.
            double projection = delta.x * initialHeading.x + delta.z * initialHeading.z;
            closest = at(Math.min(Math.min(0.0D, minimum), projection));
            closestSquared = horizontalSquared(follower, closest.position);
        }
        for (int i = 0; i < points.size(); i++) {
            Sample sample = points.get(i);
            if (sample.distance > minimum) break;
            Sample candidate = sample;
            if (i + 1 < points.size() && sample.distance < minimum) {
                Sample next = points.get(i + 1);
                // The last segment considered is cut short at `minimum`, so the projection cannot
                // pass it.
                if (next.distance > minimum) next = at(minimum);
                Vec3 segment = next.position.subtract(sample.position);
                double squared = segment.x * segment.x + segment.z * segment.z;
                // The clamp keeps the foot of the projection within the segment, and a zero-length
                // segment yields its start.
                double fraction = squared <= EPSILON ? 0.0D : Math.max(0.0D, Math.min(1.0D, ((follower.x - sample.position.x) * segment.x + (follower.z - sample.position.z) * segment.z) / squared));
                candidate = interpolate(sample, next, sample.distance + (next.distance - sample.distance) * fraction);
            }
            double distanceSquared = horizontalSquared(follower, candidate.position);
            if (closest == null || distanceSquared < closestSquared - EPSILON
                    || Math.abs(distanceSquared - closestSquared) <= EPSILON && candidate.distance < closest.distance) {
                closest = candidate;
                closestSquared = distanceSquared;
            }
        }
        return closest;
    }

    /**
     * Returns null past the newest point (beyond a small tolerance) or before the oldest when
     * extension is off. Distances before the origin are extrapolated with `initialHeading` scaled
     * by the negative distance.
     */
    private Sample at(double distance) {
        if (points.isEmpty() || !Double.isFinite(distance)) return null;
        Sample first = points.get(0);
        Sample last = points.get(points.size() - 1);
        if (distance < first.distance) return canExtendStart()
                ? new Sample(distance, first.position.add(initialHeading.scale(distance)))
                : null;
        if (distance > last.distance + EPSILON) return null;
        if (distance >= last.distance) return last;
        // Finds the first index whose distance is at least the target. Starting at 1 keeps `lower
        // - 1` valid, which holds because the target is at least the first distance here.
        int lower = 1, upper = points.size() - 1;
        while (lower < upper) {
            int middle = (lower + upper) >>> 1;
            if (points.get(middle).distance < distance) lower = middle + 1;
            else upper = middle;
        }
        return interpolate(points.get(lower - 1), points.get(lower), distance);
    }

    // The trail may be extrapolated backwards along the initial heading while its origin is still retained.
    private boolean canExtendStart() {
        return !points.isEmpty() && points.get(0).distance == 0.0D && initialHeading != null;
    }

    private void trim(double retention) {
        // Example: points at 0, 1, 2 and 3 with retention 1.5 give cutoff 1.5. The point at 0 is
        // dropped and the point at 1 is moved to 1.5. Once the first distance is above zero,
        // backward extension stops.
        double oldestRetained = Math.max(0.0D, lastDistance() - retention);
        int keep = 0;
        while (keep + 1 < points.size() && points.get(keep + 1).distance <= oldestRetained) keep++;
        if (keep > 0) points.subList(0, keep).clear();
        if (points.size() > 1 && points.get(0).distance < oldestRetained) {
            points.set(0, interpolate(points.get(0), points.get(1), oldestRetained));
        }
        while (points.size() > MAX_POINTS) points.remove(0);
    }

    /**
     * The fraction is clamped to [0,1], so a distance outside the pair returns an endpoint
     * position carrying the requested distance.
     */
    private static Sample interpolate(Sample first, Sample second, double distance) {
        double length = second.distance - first.distance;
        double fraction = length <= EPSILON ? 0.0D : Math.max(0.0D, Math.min(1.0D, (distance - first.distance) / length));
        return new Sample(distance, first.position.add(second.position.subtract(first.position).scale(fraction)));
    }

    /**
     * True only when both horizontal lengths are nonzero, the vectors do not point opposite ways,
     * their horizontal cross product is within a relative tolerance, and their climb per
     * horizontal block matches.
     */
    private static boolean sameDirection(Vec3 first, Vec3 second) {
        double firstHorizontal = Math.hypot(first.x, first.z);
        double secondHorizontal = Math.hypot(second.x, second.z);
        double scale = firstHorizontal * secondHorizontal;
        return scale > EPSILON
                && first.x * second.x + first.z * second.z > 0.0D
                && Math.abs(first.x * second.z - first.z * second.x) <= COLLINEAR_EPSILON * scale
                && Math.abs(first.y * secondHorizontal - second.y * firstHorizontal) <= COLLINEAR_EPSILON * scale;
    }

    private static Vec3 horizontalHeading(Vec3 velocity) {
        if (!finite(velocity)) return null;
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // Unit horizontal vector with y set to zero, or null when there is no horizontal movement.
        return horizontal <= EPSILON ? null : new Vec3(velocity.x / horizontal, 0.0D, velocity.z / horizontal);
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        return Math.sqrt(horizontalSquared(first, second));
    }

    private static double horizontalSquared(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }
}
