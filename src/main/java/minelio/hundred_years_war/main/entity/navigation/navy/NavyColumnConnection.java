/*
 * Plans a ship's rejoin onto the column trail as short steering points that all stay outside a
 * keep-out circle of radius max(0, gap - 8) around the ship ahead. When the straight line to the
 * proposed trail sample is clear, plan passes that sample straight through. Otherwise it latches
 * the sample as a destination and offers up to seven candidates: a remembered waypoint, a direct
 * or inward step, an outward step and orbiting steps on both turning sides. The caller reports its
 * choice through accepted, which keeps the waypoint and turning side for later calls, and calls
 * joined or reset to drop that state.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Plans short steering candidates that bring a ship back onto a column trail without closing on the ship ahead. */
public final class NavyColumnConnection {
    public static final double STEP = 6.0;
    private static final double ARRIVAL_SQUARED = 9.0;

    /**
     * Latched trail sample being steered to; it stays null while the straight line to the proposed
     * sample is clear.
     */
    private NavyColumnTrail.Sample destination;
    private Vec3 waypoint;
    /**
     * Preferred orbit direction: +1 or -1 once chosen, 0 before. It is picked from the side the
     * destination lies on and then kept, so the ship does not flip direction between calls.
     */
    private int side;
    /**
     * Set by invalidateSteering so the next plan enters connecting mode even when the direct
     * segment is clear; it is cleared once a destination is latched.
     */
    private boolean forced;

    public record Candidate(Vec3 position, int side) {}

    public record Plan(NavyColumnTrail.Sample next, boolean connecting, boolean arrived, List<Candidate> candidates) {}

    public void reset() {
        destination = null;
        waypoint = null;
        side = 0;
        forced = false;
    }

    public boolean active() {
        return destination != null || forced;
    }

    public void invalidateSteering() {
        waypoint = null;
        forced = true;
    }

    public Plan plan(Vec3 self, Vec3 ahead, NavyColumnTrail.Sample proposed, NavyColumnTrail.Sample slot,
            double firstDistance, double gap) {
        // Drops a stale destination in three cases: it lies further along the trail than the
        // current slot, it lies behind the trail's first distance, or it now falls inside the
        // keep-out circle of the ship ahead. With gap 20 that circle has radius 12, so a
        // destination 10 blocks from ahead is discarded.
        if (destination != null && (destination.distance() > slot.distance() + 0.01
                || firstDistance > 0.0 && destination.distance() < firstDistance
                || horizontalSquared(destination.position(), ahead)
                        < Math.pow(Math.max(0.0, gap - 8.0), 2.0))) {
            reset();
        }
        if (destination == null) {
            if (forced || !safeSegment(self, proposed.position(), ahead, gap)) {
                destination = proposed;
            } else {
                return new Plan(proposed, false, false, List.of(new Candidate(proposed.position(), 0)));
            }
        }
        forced = false;
        // Arrival needs the ship within 3 blocks of the destination and also outside the keep-out
        // circle; only then is the empty candidate list returned.
        if (horizontalSquared(self, destination.position()) <= ARRIVAL_SQUARED
                && horizontalSquared(self, ahead) >= Math.pow(Math.max(0.0, gap - 8.0), 2.0)) {
            return new Plan(destination, false, true, List.of());
        }

        List<Candidate> candidates = new ArrayList<>(7);
        // The previous waypoint comes first while it is still 3 to 8 blocks away and reachable, so
        // steering stays consistent across calls.
        if (waypoint != null && horizontalSquared(self, waypoint) > ARRIVAL_SQUARED
                && horizontalSquared(self, waypoint) <= 64.0 && safeSegment(self, waypoint, ahead, gap)) {
            candidates.add(new Candidate(waypoint, side));
        }
        Vec3 desired = horizontal(destination.position().subtract(self));
        Vec3 radial = horizontal(self.subtract(ahead));
        double radius = radial.length();
        // Unit vector from ahead toward self. When the ship stands directly over ahead, it points
        // away from the destination instead, or along +x when that is also zero.
        Vec3 outward = radius > 1.0E-7 ? radial.scale(1.0 / radius)
                : (desired.lengthSqr() > 1.0E-10 ? desired.normalize().scale(-1.0) : new Vec3(1.0, 0.0, 0.0));
        Vec3 tangent = new Vec3(-outward.z, 0.0, outward.x);
        if (side == 0) {
            side = tangent.dot(desired) >= 0.0 ? 1 : -1;
        }

        // Steps straight toward the destination by at most STEP when that line clears the circle.
        // Otherwise, when the ship is well outside (radius above gap + 9), it steps STEP toward
        // the ship ahead to close in.
        if (desired.lengthSqr() > 1.0E-10 && safeSegment(self, destination.position(), ahead, gap)) {
            add(candidates, self.add(desired.normalize().scale(Math.min(STEP, desired.length()))), 0);
        } else if (radius > gap + STEP + 3.0) {
            add(candidates, self.subtract(outward.scale(STEP)), 0);
        }
        // Within gap + 3 of the ship ahead, a straight outward step is offered to regain room.
        if (radius < gap + 3.0) {
            add(candidates, self.add(outward.scale(STEP)), 0);
        }
        for (int turn : new int[] {side, -side}) {
            if (radius >= gap + 3.0) {
                // Orbiting candidates keep the current radius and turn by the angle whose chord is
                // STEP, capped at 20 degrees. Radius 30 gives 2·asin(0.1), about 11.5 degrees,
                // which is a 6-block chord. Radius 15 would need about 23 degrees, so it is capped
                // and the chord shrinks to about 5.2.
                double angle = Math.min(Math.toRadians(20.0), 2.0 * Math.asin(Math.min(1.0, STEP / (2.0 * radius))));
                Vec3 rotated = outward.scale(Math.cos(angle)).add(tangent.scale(turn * Math.sin(angle)));
                add(candidates, new Vec3(ahead.x + rotated.x * radius, self.y, ahead.z + rotated.z * radius), turn);
            } else {
                // Too close to orbit: offers one step 60 degrees off outward toward the turn side
                // and one purely sideways step, both of length STEP.
                add(candidates, self.add(outward.scale(0.5).add(tangent.scale(turn * Math.sqrt(0.75))).scale(STEP)), turn);
                add(candidates, self.add(tangent.scale(turn * STEP)), turn);
            }
        }
        // Every candidate, including the direct step, must pass the segment test before it is
        // returned, so the list may be empty.
        candidates.removeIf(candidate -> !safeSegment(self, candidate.position(), ahead, gap));
        return new Plan(destination, true, false, List.copyOf(candidates));
    }

    private static void add(List<Candidate> candidates, Vec3 point, int side) {
        // Caps the list at seven and skips points within 0.1 blocks horizontally of an earlier
        // one, so candidates added earlier win.
        if (candidates.size() < 7 && candidates.stream().noneMatch(
                candidate -> horizontalSquared(candidate.position(), point) < 0.01)) {
            candidates.add(new Candidate(point, side));
        }
    }

    public void accepted(Candidate candidate) {
        waypoint = candidate.position();
        if (candidate.side() != 0) {
            side = candidate.side();
        }
    }

    public void joined() {
        reset();
    }

    /**
     * Tests a horizontal move against the circle of radius max(0, gap - 8) around ahead. A move
     * starting inside the circle (with 0.05 slack) is allowed only if it is nonzero, does not head
     * inward and ends farther out. Otherwise the segment's point closest to ahead must stay
     * outside the circle, with a 0.05 margin unless that closest point is the endpoint itself.
     */
    public static boolean safeSegment(Vec3 from, Vec3 to, Vec3 ahead, double gap) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double rx = from.x - ahead.x;
        double rz = from.z - ahead.z;
        double length = dx * dx + dz * dz;
        double radius = Math.max(0.0, gap - 8.0);
        double start = rx * rx + rz * rz;
        double outward = rx * dx + rz * dz;
        if (start <= (radius + 0.05) * (radius + 0.05)) {
            return length > 1.0E-10 && outward >= -1.0E-8
                    && horizontalSquared(to, ahead) > start + 0.01;
        }
        // t is the clamped parameter of the segment's closest point to ahead; a zero-length move
        // uses its start.
        double t = length < 1.0E-10 ? 0.0 : Math.max(0.0, Math.min(1.0, -outward / length));
        double x = rx + t * dx;
        double z = rz + t * dz;
        double required = t >= 0.99999999 ? radius : radius + 0.05;
        return x * x + z * z >= required * required - 1.0E-8;
    }

    public static double horizontalSquared(Vec3 a, Vec3 b) {
        double x = a.x - b.x;
        double z = a.z - b.z;
        return x * x + z * z;
    }

    private static Vec3 horizontal(Vec3 v) {
        return new Vec3(v.x, 0.0, v.z);
    }
}
