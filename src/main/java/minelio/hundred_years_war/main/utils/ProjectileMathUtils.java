/*
 * Ballistics helpers: solving launch angles for a drag-free arc and drawing uniform random values.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.util.RandomSource;

public final class ProjectileMathUtils {
    private ProjectileMathUtils() {}

    public static double[] calculateLaunchAngles(double speed, double gravity, double distance, double heightDifference) {
        // v^4 - g(g·d^2 + 2·h·v^2); with speed 10, gravity 10, distance 10 and height 0 it is 0,
        // so both angles equal atan2(100, 100), 45 degrees.
        double discriminant = speed * speed * speed * speed - gravity * (gravity * distance * distance + 2 * heightDifference * speed * speed);

        // Target is out of range at this speed
        if (discriminant < 0) {
            return new double[]{Double.NaN, Double.NaN};
        }

        double sqrt = Math.sqrt(discriminant);
        double angle1 = Math.atan2(speed * speed + sqrt, gravity * distance);
        double angle2 = Math.atan2(speed * speed - sqrt, gravity * distance);

        // Angles are in radians above horizontal; the first is the steep arc, the second the flat
        // one.
        return new double[]{angle1, angle2};
    }

    public static double getRandomInRange(double min, double max) {
        // Uniform in [min, max) when min < max.
        return min + Math.random() * (max - min);
    }

    public static double getRandomInRange(RandomSource random, double min, double max) {
        return min + random.nextDouble() * (max - min);
    }
}
