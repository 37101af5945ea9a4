/*
 * Pure step functions that move the turn rate and speed toward a demanded value by fixed amounts
 * per call. Braking steps are faster than accelerating ones. Each call returns the new value, and
 * the caller stores it and passes it back next time.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

/** Signed continuous helm and throttle used by the ship controller. */
public final class NavyHelm {
    public static final float MAX_TURN = 0.65F;
    public static final float TURN_ACCELERATION = 0.025F;
    public static final float TURN_BRAKING = 0.05F;
    public static final float ACCELERATION = 0.004F;
    public static final float BRAKING = 0.012F;

    private NavyHelm() {
    }

    public static float speed(float current, float requested, float maximum) {
        float target = Math.max(0.0F, Math.min(maximum, requested));
        // For example, stopping from 0.12 takes 10 calls at 0.012, while reaching 0.12 takes 30
        // calls at 0.004.
        return approach(current, target, target < current ? BRAKING : ACCELERATION);
    }

    /** Reduces throttle while the keel is still unaligned with the desired heading. */
    public static float steeringThrottle(float headingError) {
        double alignment = Math.cos(Math.toRadians(Math.abs(headingError)));
        // For example, an error of 0 gives 1, 90 degrees gives 0.2, and 180 degrees gives 0
        // (clamped from -0.6).
        return (float) Math.max(0.0, Math.min(1.0, (alignment + 0.25) / 1.25));
    }

    /** Speed from which the ship can still brake to a stop within the given distance. */
    public static float arrivalSpeed(double distance) {
        double braking = BRAKING;
        // For example, distance 0 gives 0, and distance 0.6 gives sqrt(0.000144 + 0.0144) - 0.012
        // ≈ 0.109.
        return (float) Math.max(0.0, Math.sqrt(braking * braking + 2.0 * braking * Math.max(0.0, distance)) - braking);
    }

    public static float turn(float current, float demand) {
        float target = Math.max(-MAX_TURN, Math.min(MAX_TURN, demand));
        // Turning against the current direction, or easing toward a smaller rate, uses the faster
        // braking step.
        float amount = current * target < 0.0F || Math.abs(target) < Math.abs(current)
            ? TURN_BRAKING
            : TURN_ACCELERATION;
        return approach(current, target, amount);
    }

    public static float courseDemand(float signedError) {
        // For example, an error of 1 demands about 0.316, and errors of 4.225 or more saturate at
        // MAX_TURN.
        return Math.copySign(Math.min(MAX_TURN, (float) Math.sqrt(0.1F * Math.abs(signedError))), signedError);
    }

    private static float approach(float value, float target, float step) {
        return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
    }
}
