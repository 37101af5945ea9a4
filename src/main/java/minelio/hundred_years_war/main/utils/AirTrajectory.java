/*
 * Estimates launch velocities for projectiles whose speed is multiplied by DRAG every tick. A
 * static initializer fills cumulative distance and fall tables once, travel and fall read them
 * with linear interpolation, velocity inverts them for a known flight time, and aimedVelocity
 * first estimates that time from the horizontal distance and leads a moving target.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Precomputed flight tables for projectiles whose speed is scaled by a constant drag each tick. */
public final class AirTrajectory {
    public static final double DRAG = 0.9900000095367432D;
    public static final int MAX_TICKS = 1024;

    private static final double[] TRAVEL = new double[MAX_TICKS + 1];
    private static final double[] FALL = new double[MAX_TICKS + 1];

    static {
        // Each tick adds the current speed to distance and the previous distance to fall, then
        // decays the speed; for example TRAVEL[2] is 1 + DRAG and FALL[2] is 1.
        double unitSpeed = 1.0D;
        for (int tick = 0; tick < MAX_TICKS; tick++) {
            TRAVEL[tick + 1] = TRAVEL[tick] + unitSpeed;
            FALL[tick + 1] = FALL[tick] + TRAVEL[tick];
            unitSpeed *= DRAG;
        }
    }

    private AirTrajectory() {}

    /** @return distance covered at unit launch speed after the given number of ticks, interpolated. */
    public static double travel(final double time) {
        return sample(TRAVEL, time);
    }

    /** @return accumulated fall per unit of gravity after the given number of ticks, interpolated. */
    public static double fall(final double time) {
        return sample(FALL, time);
    }

    /**
     * Zero is excluded because travel(0) is 0 and velocity would divide by it; NaN fails both
     * comparisons and is rejected too.
     */
    public static boolean validTime(final double time) {
        return time > 0.0D && time <= MAX_TICKS;
    }

    public static Vec3 velocity(final double dx, final double dy, final double dz, final double gravity,
            final double time) {
        final double distance = travel(time);
        // Divides out the distance per unit speed: the horizontal parts need dx = vx * travel, and
        // the vertical part adds back the gravity drop so that dy = vy * travel - gravity * fall.
        return new Vec3(dx / distance, (dy + gravity * fall(time)) / distance, dz / distance);
    }

    /** Leads a moving target; target motion faster than the projectile speed is ignored. */
    @Nullable
    public static Vec3 aimedVelocity(final double dx, final double dy, final double dz, final double speed,
            final double angle, final double gravity, Vec3 targetMotion) {
        // Flight time ignores drag: a horizontal offset of 30 by 40 at speed 2 and angle 0 gives
        // 50 / 2 = 25 ticks, and zero horizontal speed yields infinity or NaN, which validTime
        // rejects.
        final double time = Math.sqrt(dx * dx + dz * dz) / (speed * Math.cos(angle));
        if (!validTime(time)) {
            return null;
        }
        if (!Double.isFinite(dy)) {
            return null;
        }
        if (targetMotion.horizontalDistanceSqr() > speed * speed) {
            targetMotion = Vec3.ZERO;
        }
        return velocity(
                dx + time * targetMotion.x,
                dy,
                dz + time * targetMotion.z,
                gravity,
                time
        );
    }

    private static double sample(final double[] table, final double time) {
        final int whole = (int)time;
        // At exactly MAX_TICKS there is no next entry to interpolate toward, so the last value is
        // returned as is.
        return whole == MAX_TICKS
                ? table[whole]
                : table[whole] + (time - whole) * (table[whole + 1] - table[whole]);
    }
}
