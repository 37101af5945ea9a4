/*
 * Chooses a detour heading when another ship blocks the galley's path ahead. steer looks ahead a
 * speed-dependent distance and leaves idle pushable hulls to be shoved. Otherwise it scores
 * rotated probe directions for clearance and water reachability. A decision is re-evaluated only
 * every eight ticks, with the chosen maneuver reused in between, and reset clears it when the ship
 * stops.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.SurfaceShipNavigation;

/** Predictive avoidance of other ships ahead of a moving galley. */
public final class NavyTraffic {
    private Vec3 maneuver = Vec3.ZERO;
    private long nextDecision;
    private boolean avoiding;

    public void reset() {
        maneuver = Vec3.ZERO;
        nextDecision = 0L;
        avoiding = false;
    }

    public Vec3 steer(AbstractGalleyEntity ship, Vec3 desired, SurfaceShipNavigation water) {
        return steer(ship, desired, water, true);
    }

    public Vec3 steer(AbstractGalleyEntity ship, Vec3 desired, SurfaceShipNavigation water, boolean pushIdleHulls) {
        double speed = desired.horizontalDistance();
        if (speed < 1.0E-7D) {
            reset();
            return desired;
        }
        long now = ship.level().getGameTime();
        // Between decisions the last maneuver is reused, rescaled to the current speed.
        if (now < nextDecision) return avoiding ? maneuver.scale(speed) : desired;
        nextDecision = now + 8L;
        Vec3 forward = desired.scale(1D / speed);
        double decel = 0.024000000208616257D;
        // Stopping distance plus twelve ticks of travel, clamped to 1.5 to 6: speed 0.2 gives 0.04
        // / 0.024 + 2.4, about 4.07.
        double horizon = Math.min(6.0D, Math.max(1.5D, speed * speed / decel + speed * 12.0D));
        AbstractGalleyEntity other = NavyShipMotion.blockingShip(ship, forward.scale(horizon));
        if (other == null) {
            maneuver = Vec3.ZERO;
            avoiding = false;
            return desired;
        }
        boolean powered = other.isSailingEnabled() && (other.isPlayerOperating()
                || other.getNavigation().getPath() != null && !other.getNavigation().getPath().isDone());
        if (pushIdleHulls && !powered && NavyContactResponse.canBePushed(other)) {
            maneuver = Vec3.ZERO;
            avoiding = false;
            return desired;
        }
        avoiding = true;
        // UUID order decides which of two sailing ships takes the wider yielding turns.
        boolean yielding = other.isSailingEnabled() && (other.isPlayerOperating()
                || !other.getNavigation().isDone()) && ship.getUUID().compareTo(other.getUUID()) > 0;
        double[] angles = yielding
                ? new double[]{75.0D, 110.0D, 180.0D, -75.0D, -110.0D}
                : new double[]{35.0D, 70.0D, 100.0D, -70.0D, 180.0D};
        Vec3 best = Vec3.ZERO;
        double bestScore = -Double.MAX_VALUE;
        for (double degrees : angles) {
            double radians = Math.toRadians(degrees);
            double cos = Math.cos(radians);
            double sin = Math.sin(radians);
            // Rotates forward by the angle in the horizontal plane.
            Vec3 direction = new Vec3(forward.x * cos - forward.z * sin, 0D, forward.x * sin + forward.z * cos);
            double probeLength = Math.min(horizon, 2.0D);
            Vec3 probe = NavyShipMotion.clip(ship, direction.scale(probeLength));
            double progress = probe.dot(direction);
            // Directions whose clipped probe gains less than max(0.08, speed) are rejected, as are
            // moves the navigation cannot resolve.
            if (progress < Math.max(0.08D, speed)) continue;
            if (water.resolveMove(ship.position(), probe) == null) continue;
            // Score favours clearance, then heading match, a fixed bonus for angles between 0 and
            // 180, and continuity with the previous maneuver.
            double score = progress / probeLength * 4.0D
                    + direction.dot(forward) * (yielding ? 0.2D : 0.8D)
                    + (degrees > 0.0D && degrees < 180.0D ? 0.6D : 0.0D)
                    + direction.dot(maneuver) * 0.4D;
            if (score > bestScore) {
                bestScore = score;
                best = probe.normalize();
            }
        }
        // If every direction was rejected, best stays zero and the ship holds still until the next
        // decision.
        maneuver = best.scale(yielding ? 0.65D : 1.0D);
        return maneuver.scale(speed);
    }
}
