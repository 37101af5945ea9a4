/*
 * Sizes column spacing and scales sailing speed, so a ship eases off when closing on the ship
 * ahead and stops when too far ahead of the one behind. gap adds 16 to both radii, so radii 4 and
 * 6 give 26.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.NavyHelm;

public final class NavyColumnMotion {
    private NavyColumnMotion() {
    }

    public static double gap(double firstRadius, double secondRadius) {
        return firstRadius + secondRadius + 16.0;
    }

    public static double speedScale(Vec3 self, Vec3 nextPathPoint, Vec3 ahead,
            double aheadGap, Vec3 behind, double behindGap, double maximumSailingSpeed) {
        double speed = 1.0;
        if (ahead != null && nextPathPoint != null) {
            Vec3 toward = nextPathPoint.subtract(self);
            Vec3 relative = ahead.subtract(self);
            // The ahead limit applies only when the next path point lies in the half-plane toward
            // the ship ahead.
            if (toward.x * relative.x + toward.z * relative.z
                    > 0.0) {
                double room = relative.horizontalDistance() - aheadGap + 8.0;
                speed = Math.min(speed, NavyHelm.arrivalSpeed(Math.max(0.0, room))
                        / Math.max(0.01, maximumSailingSpeed));
            }
        }
        if (behind != null) {
            double dx = self.x - behind.x;
            double dz = self.z - behind.z;
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Full speed while within behindGap + 24 of the ship behind, falling linearly to zero
            // at behindGap + 48; with behindGap 26, a distance of 62 gives 0.5.
            speed = Math.min(speed, Math.max(0.0, (behindGap + 48.0 - distance) / 24.0));
        }
        return speed;
    }
}
