/*
 * Finds the earliest flight time at which a projectile launched at SPEED can reach a target
 * offset, then turns that time into a launch velocity through AirTrajectory. flightTicks scans
 * whole ticks up to 80 for the first reachable one and refines the crossing by bisection, with
 * reachable as the shared test. A result of -1 means no shot, which launchVelocity turns into
 * null.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.utils.AirTrajectory;

/** Launch math for galley projectiles. */
public final class GalleyBallistics {
    /**
     * Per-tick gravity, used both in the reach test and in the final velocity so the two agree.
     */
    private static final double GRAVITY = 0.05;
    public static final float SPEED = 4f;

    private GalleyBallistics() {
    }

    @Nullable
    public static Vec3 launchVelocity(Vec3 displacement) {
        // Zero motion means the target is treated as stationary.
        double time = flightTicks(displacement, Vec3.ZERO);
        return time > 0 ? AirTrajectory.velocity(displacement.x, displacement.y, displacement.z, GRAVITY, time) : null;
    }

    static double flightTicks(Vec3 delta, Vec3 motion) {
        // Targets within 0.1 blocks horizontally (squared distance 0.01) get no solution,
        // including those straight above or below.
        if (delta.horizontalDistanceSqr() < 0.01) {
            return -1;
        }
        int first = -1;
        // Caps the flight at 80 ticks; a target not reachable by then returns -1.
        for (int tick = 1; tick <= 80; tick++) {
            if (reachable(delta, motion, tick)) {
                first = tick;
                break;
            }
        }
        if (first < 0) {
            return -1;
        }
        // Bisects between the last unreachable whole tick and the first reachable one. For
        // example, first = 12 searches [11, 12], and 32 halvings shrink the gap to about 2^-32
        // ticks; the reachable end is returned.
        double low = first - 1;
        double high = first;
        for (int i = 0; i < 32; i++) {
            double middle = (low + high) * 0.5;
            if (reachable(delta, motion, middle)) {
                high = middle;
            } else {
                low = middle;
            }
        }
        return high;
    }

    private static boolean reachable(Vec3 delta, Vec3 motion, double time) {
        // Shifts the target by its own motion over time. Vertically it adds GRAVITY ×
        // AirTrajectory.fall(time) instead. The point counts as reachable when its distance is at
        // most SPEED × AirTrajectory.travel(time).
        double x = delta.x + motion.x * time;
        double z = delta.z + motion.z * time;
        double y = delta.y + GRAVITY * AirTrajectory.fall(time);
        double reach = SPEED * AirTrajectory.travel(time);
        return x * x + y * y + z * z <= reach * reach;
    }
}
