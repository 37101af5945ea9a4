/*
 * Computes the planar steps of steering a ship up to a target or away from shore, using only
 * vectors, rectangles and caller-supplied probes. Obstacles are axis-aligned XZ rectangles, and
 * Rect.permits is the visibility test that guide, predictedGuide and route all share. followLead
 * feeds predictedGuide, and followThrottle and startupAllowance turn speeds into throttle and tick
 * budgets. permitsHull swaps the rectangle test for a part-by-part sweep, and Progress tracks
 * whether a distance or angle has improved.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pure planar geometry of local-obstacle navigation, kept free of level access.
 */
final class NavyApproachGeometry {
    private NavyApproachGeometry() {}

    enum Face { LEFT, RIGHT, BACK, FRONT }

    /**
     * Staging points offshore from the nearest shore point, at several stand-off distances and at
     * bearings of 0 and ±30 degrees from the outward direction.
     */
    static List<Vec3> shoreStaging(Vec3 ship, Vec3 nearestShore, double clearance) {
        // Only the horizontal offset counts; y is zeroed so the ship's height never skews the
        // bearings.
        Vec3 away = ship.subtract(nearestShore).multiply(1.0, 0.0, 1.0);
        double startDistance = away.horizontalDistance();
        // Within one unit of shore there is no stable outward direction, so no points are offered.
        if (startDistance < 1.0) return List.of();
        Vec3 outward = away.scale(1.0 / startDistance);
        // With clearance 3 and the ship 20 units out: close is 8, farther is 14 and halfway is 10;
        // all lie below 19 and at least 5, so up to nine points result.
        double close = Math.max(8.0, clearance + 4.0);
        double farther = Math.max(12.0, clearance * 2.0 + 8.0);
        double halfway = startDistance * 0.5;
        List<Vec3> staging = new ArrayList<>();
        for (double distance : new double[] { close, farther, halfway }) {
            // Skips distances that would not move the ship outward by more than a unit, or that
            // fall inside the clearance plus two.
            if (distance >= startDistance - 1.0 || distance < clearance + 2.0) continue;
            for (double degrees : new double[] { 0.0, 30.0, -30.0 }) {
                double radians = Math.toRadians(degrees);
                double sine = Math.sin(radians);
                double cosine = Math.cos(radians);
                // Rotates the outward unit vector about the vertical axis by the given bearing.
                Vec3 direction = new Vec3(
                        outward.x * cosine - outward.z * sine,
                        0.0,
                        outward.x * sine + outward.z * cosine);
                Vec3 candidate = new Vec3(
                        nearestShore.x + direction.x * distance,
                        ship.y,
                        nearestShore.z + direction.z * distance);
                // Drops a point lying within one unit of one already kept, so overlapping
                // distances add no duplicates.
                if (staging.stream().noneMatch(existing -> existing.distanceToSqr(candidate) < 1.0))
                    staging.add(candidate);
            }
        }
        return staging;
    }

    /** Axis-aligned rectangle in the horizontal XZ plane. */
    record Rect(double minX, double maxX, double minZ, double maxZ) {
        Rect inflate(double margin) { return new Rect(minX - margin, maxX + margin, minZ - margin, maxZ + margin); }
        /**
         * Strict comparisons: a point on an edge counts as outside.
         */
        boolean inside(Vec3 point) { return point.x > minX && point.x < maxX && point.z > minZ && point.z < maxZ; }

        /** Max X for a positive side, min X otherwise. */
        double side(int xSign) { return xSign > 0 ? maxX : minX; }

        /** True when the segment does not pass through the rectangle's interior (slab test). */
        boolean permits(Vec3 from, Vec3 to) {
            // Entry and exit are the parameter range along the segment, from 0 at from to 1 at to,
            // that lies inside both slabs; each slab is shrunk by 1.0e-7, so paths that only graze
            // an edge pass.
            double entry = 0.0, exit = 1.0;
            double dx = to.x - from.x, dz = to.z - from.z;
            if (Math.abs(dx) < 1.0e-10) {
                // A segment parallel to the X slab clears it outright when it starts on or outside
                // that slab.
                if (from.x <= minX + 1.0e-7 || from.x >= maxX - 1.0e-7) return true;
            } else {
                double a = (minX + 1.0e-7 - from.x) / dx;
                double b = (maxX - 1.0e-7 - from.x) / dx;
                entry = Math.max(entry, Math.min(a, b));
                exit = Math.min(exit, Math.max(a, b));
                // Once the ranges stop overlapping, the segment misses the interior.
                if (entry > exit) return true;
            }
            if (Math.abs(dz) < 1.0e-10) {
                if (from.z <= minZ + 1.0e-7 || from.z >= maxZ - 1.0e-7) return true;
            } else {
                double a = (minZ + 1.0e-7 - from.z) / dz;
                double b = (maxZ - 1.0e-7 - from.z) / dz;
                entry = Math.max(entry, Math.min(a, b));
                exit = Math.min(exit, Math.max(a, b));
                if (entry > exit) return true;
            }
            return exit < 0.0 || entry > 1.0;
        }

        Face nearestExit(Vec3 point) {
            // Index order matches Face order (LEFT, RIGHT, BACK, FRONT), so the two must stay
            // aligned; on a tie the earlier face wins because the comparison is strict.
            double[] distances = { Math.abs(point.x - minX), Math.abs(maxX - point.x), Math.abs(point.z - minZ), Math.abs(maxZ - point.z) };
            int nearest = 0;
            for (int i = 1; i < distances.length; i++) if (distances[i] < distances[nearest]) nearest = i;
            return Face.values()[nearest];
        }

        Vec3 exit(Vec3 point, Face face) {
            // Puts the point one unit past the chosen face, keeping the other horizontal
            // coordinate and the height.
            return switch (face) {
                case LEFT -> new Vec3(minX - 1.0, point.y, point.z);
                case RIGHT -> new Vec3(maxX + 1.0, point.y, point.z);
                case BACK -> new Vec3(point.x, point.y, minZ - 1.0);
                case FRONT -> new Vec3(point.x, point.y, maxZ + 1.0);
            };
        }

        /**
         * Like {@link #permits}, but a start point inside the rectangle may also move outward through the
         * given face, as long as it moves no more sideways than outward.
         */
        boolean permitsEscape(Vec3 from, Vec3 to, Face face) {
            // A zero-length move or one that never enters the interior passes at once; only a
            // start inside can qualify for the escape rule.
            if (from.distanceToSqr(to) < 1.0e-10 || permits(from, to)) return true;
            if (!inside(from)) return false;
            double outward = switch (face) {
                case LEFT -> from.x - to.x;
                case RIGHT -> to.x - from.x;
                case BACK -> from.z - to.z;
                case FRONT -> to.z - from.z;
            };
            double tangent = face == Face.LEFT || face == Face.RIGHT
                    ? Math.abs(to.z - from.z) : Math.abs(to.x - from.x);
            // Example for RIGHT: a move of +2 in x and +1 in z gives outward 2 and tangent 1, so
            // it is allowed; +1 in x with +2 in z is not.
            return outward > 1.0e-7 && tangent <= outward + 1.0e-7;
        }
    }

    /**
     * Asks floorAt at the given fallback height and returns the point at that floor, or null when
     * no finite floor is reported.
     */
    static @Nullable Vec3 waterline(Vec3 local, double fallbackY, ToDoubleFunction<Vec3> floorAt) {
        Vec3 probe = new Vec3(local.x, fallbackY, local.z);
        double floor = floorAt.applyAsDouble(probe);
        return Double.isFinite(floor) ? new Vec3(local.x, floor, local.z) : null;
    }

    static Rect transform(Rect local, Vec3 origin, float yaw) {
        // Uses yaw alone, with pitch and roll zero, so the result stays in the horizontal plane.
        NavyFrame frame = NavyFrame.ship(origin, yaw, 0.0F, 0.0F);
        double nextMinX = Double.POSITIVE_INFINITY, nextMaxX = -Double.POSITIVE_INFINITY;
        double nextMinZ = Double.POSITIVE_INFINITY, nextMaxZ = -Double.POSITIVE_INFINITY;
        // Rotates all four corners and takes their bounds, so the result encloses the rotated
        // rectangle and is larger than it whenever yaw is off-axis.
        for (double x : new double[] { local.minX, local.maxX }) for (double z : new double[] { local.minZ, local.maxZ }) {
            Vec3 world = frame.world(new Vec3(x, 0.0, z));
            nextMinX = Math.min(nextMinX, world.x); nextMaxX = Math.max(nextMaxX, world.x);
            nextMinZ = Math.min(nextMinZ, world.z); nextMaxZ = Math.max(nextMaxZ, world.z);
        }
        return new Rect(nextMinX, nextMaxX, nextMinZ, nextMaxZ);
    }

    /** Horizontal gap between the two rectangles compared against the range. */
    static boolean inBridgeRange(Rect own, Rect other, double range) {
        // Each axis gap is zero when the ranges overlap. Example: own.maxX 10, other.minX 13 with
        // overlapping Z gives dx 3 and dz 0, so a range of 3 still passes.
        double dx = Math.max(0.0, Math.max(own.minX - other.maxX, other.minX - own.maxX));
        double dz = Math.max(0.0, Math.max(own.minZ - other.maxZ, other.minZ - own.maxZ));
        return dx * dx + dz * dz <= range * range;
    }

    /** Target rectangle grown by the mover's footprint, clipped on the dock side when a dock is given. */
    static Rect configurationObstacle(Rect gap, Rect mover, @Nullable Vec3 dock) {
        // Origins at which the mover's footprint would overlap the gap, padded by 0.5. Gap X 0 to
        // 4 with mover X -1 to 1 gives -1.5 to 5.5; a dock at x 3 then caps maxX at 2.1.
        double minX = gap.minX - mover.maxX - 0.5;
        double maxX = gap.maxX - mover.minX + 0.5;
        if (dock != null) {
            if (dock.x > 0.0) maxX = Math.min(maxX, dock.x - 0.9);
            else minX = Math.max(minX, dock.x + 0.9);
        }
        return new Rect(minX, maxX, gap.minZ - mover.maxZ - 0.5, gap.maxZ - mover.minZ + 0.5);
    }

    /** Throttle for following a target; full throttle when the distance is large. */
    static double followThrottle(double targetSpeed, double maxSpeed, double lateral, double inheritedThrottle) {
        // A ship with no top speed gets no throttle.
        if (maxSpeed <= 1.0e-7) return 0.0;
        if (lateral > 12.0) return 1.0;
        // Example: target 0.2, max 0.5, lateral 3 and inherited 0.6 give correction 0.24 and floor
        // 0.35, so 0.4 + 0.24 yields 0.64.
        double correction = Math.max(0.12, Math.min(0.5, lateral * 0.08));
        // Inherited throttle is kept only up to 0.35, so the ship does not stall while it falls
        // into line.
        double floor = Math.min(inheritedThrottle, 0.35);
        return Math.min(1.0, Math.max(floor, targetSpeed / maxSpeed + correction));
    }

    /** Distance to lead a moving target by, based on the braking distance of the closing speed. */
    static double followLead(double targetSpeed, double maxSpeed) {
        if (targetSpeed < 1.0e-7 || maxSpeed <= 0.0) return 0.0;
        // Projects the ship slightly faster than the target, by at least 0.04, so it can close the
        // gap.
        double projectedSpeed = Math.min(maxSpeed, targetSpeed + Math.max(0.04, maxSpeed * 0.12));
        double braking = projectedSpeed * projectedSpeed / 0.024000000208616257 + projectedSpeed;
        double latency = targetSpeed * 24.0;
        // Example: target 0.2 and max 0.5 give projected 0.26, braking about 3.08 and latency 4.8;
        // min(4.8, min(8, 5.08)) returns 4.8, and the lead never exceeds 8.
        return Math.min(latency, Math.min(8.0, braking + 1.0 + targetSpeed * 5.0));
    }

    /** Tick allowance for getting up to maximum speed, at least 100. */
    static int startupAllowance(double maxSpeed) {
        // Example: max speed 0.5 needs ceil(124.99...) = 125 ticks plus 40, so 165; slow ships
        // still get 100.
        return Math.max(100, (int) Math.ceil(maxSpeed / 0.004000000189989805) + 40);
    }

    /** True when all nine sampled footprint points pass the water test. */
    static boolean footprintClear(Rect local, Vec3 origin, float yaw, Predicate<Vec3> deepEnough) {
        NavyFrame frame = NavyFrame.ship(origin, yaw, 0.0F, 0.0F);
        // Samples the centre and both edges on each axis, so corners, edge midpoints and the
        // centre are tested, stopping at the first failure.
        for (double x : new double[] { (local.minX + local.maxX) * 0.5, local.minX, local.maxX })
            for (double z : new double[] { (local.minZ + local.maxZ) * 0.5, local.minZ, local.maxZ })
                if (!deepEnough.test(frame.world(new Vec3(x, 0.0, z)))) return false;
        return true;
    }

    /** Horizontal length of the route, starting from the current position. */
    static double remainingLength(Vec3 currentPosition, List<Vec3> route) {
        // An empty route gives zero; each leg is measured from the previous point, starting at the
        // ship.
        double total = 0.0;
        Vec3 from = currentPosition;
        for (Vec3 point : route) {
            total += point.subtract(from).horizontalDistance();
            from = point;
        }
        return total;
    }

    /** Current waypoint: the farthest consecutively visible point along the route. */
    static Vec3 guide(Rect shield, Vec3 self, List<Vec3> route) {
        // The route must be non-empty. The first point is returned even if it is not visible, and
        // advancing stops at the first hidden point, not the last visible one.
        int chosen = 0;
        while (chosen + 1 < route.size() && shield.permits(self, route.get(chosen + 1))) chosen++;
        return route.get(chosen);
    }

    /** Leads the target along its velocity when that point is visible; otherwise the target itself. */
    static Vec3 predictedGuide(Rect shield, Vec3 self, Vec3 target, Vec3 velocity, double maxSpeed) {
        double speed = velocity.horizontalDistance();
        // A target that is not moving horizontally is aimed at directly.
        if (speed < 1.0e-7) return target;
        // Scales the velocity to unit length and then to followLead's distance, placing the lead
        // point ahead along the target's heading.
        Vec3 predicted = target.add(velocity.scale(followLead(speed, maxSpeed) / speed));
        return shield.permits(self, predicted) ? predicted : target;
    }

    /** True when both endpoints lie within the corridor of the given half-width around start to waypoint. */
    static boolean permitsCorridor(
            Vec3 start, Vec3 waypoint, double radius, Vec3 from, Vec3 to) {
        if (from.distanceToSqr(to) < 1.0e-10) return true;
        // Corridor axis from start to waypoint; a near-zero length turns the corridor into a
        // circle of the given radius around the waypoint.
        double dx = waypoint.x - start.x, dz = waypoint.z - start.z;
        double length = Math.hypot(dx, dz);
        if (length < 1.0e-7) {
            return from.subtract(waypoint).horizontalDistanceSqr() <= radius * radius
                    && to.subtract(waypoint).horizontalDistanceSqr() <= radius * radius;
        }
        double tx = dx / length, tz = dz / length;
        return withinCorridor(start, tx, tz, length, radius, from)
                && withinCorridor(start, tx, tz, length, radius, to);
    }

    private static boolean withinCorridor(Vec3 start, double tx, double tz, double length, double radius, Vec3 point) {
        double dx = point.x - start.x, dz = point.z - start.z;
        double along = dx * tx + dz * tz;
        // Along is the projection onto the axis and cross is the signed perpendicular offset; 0.75
        // of slack is allowed before the start and past the waypoint.
        double cross = dx * tz - dz * tx;
        return along >= -0.75 && along <= length + 0.75 && Math.abs(cross) <= radius;
    }

    /**
     * Direct path when visible; otherwise the shorter valid detour around the obstacle's min or max Z
     * side. Each edge is checked against the obstacle.
     */
    static List<Vec3> route(Rect shield, Vec3 self, Vec3 target) {
        if (shield.permits(self, target)) return List.of(target);
        List<Vec3> best = List.of();
        double shortest = Double.POSITIVE_INFINITY;
        // Tries passing one unit beyond each Z edge: move along Z to that line, cross in X, then
        // go to the target. On equal lengths the minZ side is kept because the comparison is
        // strict.
        for (double sideZ : new double[] { shield.minZ - 1.0, shield.maxZ + 1.0 }) {
            List<Vec3> candidate = List.of(
                    new Vec3(self.x, target.y, sideZ),
                    new Vec3(target.x, target.y, sideZ),
                    target);
            Vec3 from = self;
            double length = 0.0;
            boolean feasible = true;
            List<Vec3> compact = new ArrayList<>();
            for (Vec3 point : candidate) {
                if (!shield.permits(from, point)) { feasible = false; break; }
                length += point.subtract(from).horizontalDistance();
                // Legs shorter than 0.1 are measured but dropped from the route, so points the
                // ship already stands on are not repeated.
                if (point.subtract(from).horizontalDistanceSqr() > 0.01) compact.add(point);
                from = point;
            }
            if (feasible && length < shortest) {
                shortest = length;
                best = List.copyOf(compact);
            }
        }
        // Empty when both detours are blocked, so callers must handle an empty route.
        return best;
    }

    /**
     * Sweeps the mover's parts from {@code from} to {@code to} against the obstacle's parts. Fails when any
     * pair blocks the translation or when more than 12000 pairs would have to be tested.
     */
    static boolean permitsHull(NavyBounds mover, Vec3 moverOrigin, NavyBounds obstacle,
            Vec3 from, Vec3 to) {
        // Offset carries the mover's parts from their own origin to the start point; a zero-length
        // motion needs no check.
        Vec3 offset = from.subtract(moverOrigin), motion = to.subtract(from);
        if (motion.lengthSqr() < 1.0e-12) return true;
        int tested = 0;
        // Narrows the mover's parts to those near the obstacle, moved back by the offset and swept
        // against the motion, so parts that cannot meet it are never paired.
        for (ShipPart moving : mover.queryParts(
                obstacle.move(offset.scale(-1.0)).expandTowards(motion.scale(-1.0)))) {
            ShipPart fromPart = moving.move(offset);
            for (ShipPart body : obstacle.queryParts(
                    fromPart.envelope().expandTowards(motion).inflate(0.001))) {
                // Reaching the 12000-pair cap counts as blocked, so a very large query fails
                // instead of running on.
                if (++tested > 12_000 || !NavyShipMotion.permitsTranslation(fromPart, body, motion)) return false;
            }
        }
        return true;
    }

    /**
     * Tracks the best distance and angle seen; reports true when a new value improves on the best
     * by at least the step margin.
     */
    static final class Progress {
        /**
         * Both start infinite, meaning no baseline yet; reset returns to that state.
         */
        private double distance = Double.POSITIVE_INFINITY, angle = Double.POSITIVE_INFINITY;
        void reset() { distance = angle = Double.POSITIVE_INFINITY; }
        boolean distance(double value) {
            // The first finite value only seeds the baseline and reports no progress; NaN and
            // infinite values never change it.
            if (Double.isFinite(value) && !Double.isFinite(distance)) { distance = value; return false; }
            // Example: with a best of 10, 9.8 is ignored and 9.75 counts as progress and becomes
            // the new best; angles need a drop of 1.0 instead.
            if (Double.isFinite(value) && !(value > distance - 0.25)) {
                distance = value;
                return true;
            }
            return false;
        }
        boolean angle(double value) {
            if (Double.isFinite(value) && !Double.isFinite(angle)) { angle = value; return false; }
            if (Double.isFinite(value) && !(value > angle - 1.0)) {
                angle = value;
                return true;
            }
            return false;
        }
    }
}
