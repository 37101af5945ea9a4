/*
 * Aims a ship's broadside for the three profiles that applies accepts. afterTurn finds the heading
 * at which a mount's fixed firing line passes through a target. It keeps that heading only if
 * correction finds the needed arc inside the yaw and elevation limits. correction compares a
 * muzzle-to-target displacement with GalleyBallistics' required launch velocity. launchVelocity
 * then turns the muzzle direction by those deltas, with or without random spread, and gives it a
 * fixed speed. Every method is static and stateless, and every failure comes back as null.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;

/** Broadside aiming for carrack-type ships: turn solving, aim corrections and launch velocities. */
public final class CarrackBroadside {
	public static final int SHOT_INTERVAL = 8;
	/**
	 * Serves both as the symmetric yaw limit in degrees and as a bound in valid, so a returned
	 * Correction's yaw always lies in [-5, 5].
	 */
	public static final float AIM_TOLERANCE = 5;
	private static final double MIN_ELEVATION = -10;
	private static final double MAX_ELEVATION = 25;
	private static final double YAW_SPREAD = 6;
	private static final double ELEVATION_SPREAD = 3;
	/**
	 * Slack for floating-point error in within. correction then clamps back to the exact limits,
	 * so valid, which has no slack, accepts the result.
	 */
	private static final double ANGLE_EPSILON = 1.0E-9;

	/** Yaw and launch-pitch corrections from the muzzles' current orientation. */
	public record Correction(double yawDegrees, double elevationDegrees) {
	}

	/** The ship heading to turn to and the resulting muzzle world position. */
	public record TurnAim(float heading, Vec3 muzzle) {
	}

	private CarrackBroadside() {
	}

	public static boolean applies(final NavyCombatProfile profile) {
		return profile == NavyCombatProfile.ENGLISH_CARRACK
			|| profile == NavyCombatProfile.FRENCH_CARRACK
			|| profile == NavyCombatProfile.CHINESE_BAOCHUAN;
	}

	/**
	 * Finds the heading that brings {@code target} straight out along the given mount's firing direction.
	 * Returns {@code null} when the target is too close, out of range, or outside the mount's aiming arc.
	 */
	public static @Nullable TurnAim afterTurn(
		final Vec3 center,
		final Vec3 target,
		final NavyCombatProfile.Mount mount,
		final double maxRange
	) {
		if (
			!finite(center)
				|| !finite(target)
				|| !finite(mount.position())
				|| !Float.isFinite(mount.yaw())
				|| !Double.isFinite(maxRange)
				|| maxRange <= 0
		) {
			return null;
		}
		final Vec3 toTarget = target.subtract(center);
		final double yaw = Math.toRadians(mount.yaw());
		// Horizontal firing direction of the mount in ship-local coordinates.
		final Vec3 broadside = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
		// Signed distance of the mount along its own firing line. Together with the mount's
		// horizontal length, this gives muzzleOffset by Pythagoras: the squared perpendicular
		// distance from the ship center to that line.
		final double alongHull = mount.position().dot(broadside);
		final double muzzleOffset = Math.max(0, mount.position().horizontalDistanceSqr() - alongHull * alongHull);
		// Once the ship is turned, the target lies on the firing line, so its squared distance
		// from the center is muzzleOffset plus (alongHull + d)², where d is the distance from
		// muzzle to target. Example: a mount at (0, 1, 3) with yaw 90 fires along (-1, 0, 0),
		// giving alongHull 0 and offset 9. A target 5 away then gives 25 - 9 = 16, so d = 4.
		final double horizontalSqr = toTarget.horizontalDistanceSqr() - muzzleOffset;
		if (horizontalSqr < 0) {
			// The target is closer than the mount's sideways offset from the firing line.
			return null;
		}
		final double horizontal = Math.sqrt(horizontalSqr) - alongHull;
		if (horizontal < 0.1) {
			// The target lies too close to or behind the muzzle.
			return null;
		}
		// Displacement from the muzzle to the target in the unturned ship frame. Only yaw is
		// turned, so the height difference carries over unchanged.
		final Vec3 aimed = broadside.scale(horizontal).add(0, toTarget.y - mount.position().y, 0);
		if (aimed.lengthSqr() > maxRange * maxRange || correction(aimed, broadside) == null) {
			return null;
		}
		// The target point relative to the center in that frame; in the example it is horizontally
		// (-4, 3). closingYaw is the heading that rotates this point onto toTarget.
		final Vec3 muzzle = mount.position().add(aimed);
		// Rotate so the aligned point falls on the target, taking the smallest arc, then place the muzzle at that heading.
		final float closingYaw = (float) Mth.wrapDegrees(yawDegrees(toTarget) - yawDegrees(muzzle));
		final Vec3 centerMuzzle = NavyFrame.ship(center, closingYaw, 0, 0).world(mount.position());
		return new TurnAim(closingYaw, centerMuzzle);
	}

	/** The yaw/pitch deltas from the muzzle basis to the configured ballistic arc. */
	public static @Nullable Correction correction(final Vec3 displacement, final Vec3 muzzleForward) {
		if (!finite(displacement) || !usableDirection(muzzleForward)) {
			return null;
		}
		final Vec3 requiredVelocity = GalleyBallistics.launchVelocity(displacement);
		if (requiredVelocity == null) {
			return null;
		}
		// Wrapping keeps the difference in [-180, 180). A required yaw of 179 against a muzzle at
		// -179 reads as -2, not 358.
		final double yawDelta = Mth.wrapDegrees(yawDegrees(requiredVelocity) - yawDegrees(muzzleForward));
		final double pitchDelta = elevationDegrees(requiredVelocity) - elevationDegrees(muzzleForward);
		if (!within(yawDelta, -AIM_TOLERANCE, AIM_TOLERANCE) || !within(pitchDelta, MIN_ELEVATION, MAX_ELEVATION)) {
			// The required arc is outside the mount's yaw and elevation limits.
			return null;
		}
		return new Correction(
			Mth.clamp(yawDelta, -AIM_TOLERANCE, AIM_TOLERANCE),
			Mth.clamp(pitchDelta, MIN_ELEVATION, MAX_ELEVATION)
		);
	}

	/** Applies random yaw and elevation errors to a correction and returns the launch velocity. */
	public static @Nullable Vec3 launchVelocity(
		final Correction correction,
		final Vec3 muzzleForward,
		final RandomSource random
	) {
		if (!valid(correction) || !usableDirection(muzzleForward)) {
			return null;
		}
		// Spread is uniform in [-6, 6) degrees of yaw and [-3, 3) of elevation. It is added after
		// the limits were checked, so the shot may leave them by up to that spread; only
		// velocity's ±90 check still applies.
		final double horizontalError = (random.nextDouble() * 2 - 1) * YAW_SPREAD;
		final double verticalError = (random.nextDouble() * 2 - 1) * ELEVATION_SPREAD;
		final Correction spread = new Correction(
			correction.yawDegrees() + horizontalError,
			correction.elevationDegrees() + verticalError
		);
		return velocity(spread, muzzleForward);
	}

	/** Applies an exact correction without random error. */
	public static @Nullable Vec3 launchVelocity(final Correction correction, final Vec3 muzzleForward) {
		if (!valid(correction) || !usableDirection(muzzleForward)) {
			return null;
		}
		return velocity(correction, muzzleForward);
	}

	/** Rotates the firing basis by the correction and applies the muzzle speed; null past vertical. */
	private static @Nullable Vec3 velocity(final Correction correction, final Vec3 muzzleForward) {
		// Pitch is absolute: the muzzle's own elevation plus the correction. A muzzle at 80
		// degrees with a +15 correction gives 95, which returns null.
		final double pitchDegrees = elevationDegrees(muzzleForward) + correction.elevationDegrees();
		if (pitchDegrees < -90 || pitchDegrees > 90) {
			return null;
		}
		final double pitch = Math.toRadians(pitchDegrees);
		final double yaw = Math.toRadians(yawDegrees(muzzleForward) + correction.yawDegrees());
		// The result always has length 4, whatever the distance. For example, pitch 10 gives
		// horizontal speed 3.94 and vertical speed 0.69.
		final double speed = 4.0;
		final double horizontalSpeed = speed * Math.cos(pitch);
		return new Vec3(
			-Math.sin(yaw) * horizontalSpeed,
			Math.sin(pitch) * speed,
			Math.cos(yaw) * horizontalSpeed
		);
	}

	private static boolean valid(final Correction correction) {
		return correction != null
			&& Double.isFinite(correction.yawDegrees())
			&& Double.isFinite(correction.elevationDegrees())
			&& correction.yawDegrees() >= -AIM_TOLERANCE
			&& correction.yawDegrees() <= AIM_TOLERANCE
			&& correction.elevationDegrees() >= MIN_ELEVATION
			&& correction.elevationDegrees() <= MAX_ELEVATION;
	}

	private static boolean within(final double value, final double minimum, final double maximum) {
		return Double.isFinite(value) && value >= minimum - ANGLE_EPSILON && value <= maximum + ANGLE_EPSILON;
	}

	/** Requires a finite direction with a non-zero horizontal component. */
	private static boolean usableDirection(final Vec3 direction) {
		return finite(direction) && direction.horizontalDistanceSqr() >= 1.0E-12;
	}

	private static boolean finite(final Vec3 vector) {
		return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
	}

	private static double yawDegrees(final Vec3 direction) {
		// Inverse of the broadside formula in afterTurn: yaw 0 points along +z and yaw 90 along
		// -x.
		return Math.toDegrees(Math.atan2(-direction.x, direction.z));
	}

	private static double elevationDegrees(final Vec3 direction) {
		return Math.toDegrees(Math.atan2(direction.y, Math.sqrt(direction.horizontalDistanceSqr())));
	}
}
