/*
 * Poses a bridge part between raised and lowered by turning it about its own x axis through a
 * hinge point.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

public final class NavyBridgeAnimation {
    private NavyBridgeAnimation() {
    }

    public static ShipPart pose(ShipPart lowered, Vec3 hinge, float amountLowered) {
        // The swing is acos(z.y) scaled by 1 - amountLowered: fully lowered gives 0 and the
        // lowered pose; half lowered with a horizontal z axis gives 45 degrees.
        double radians = Math.acos(Math.max(-1.0, Math.min(1.0, lowered.z().y)))
                * (1.0f - Math.max(0.0f, Math.min(1.0f, amountLowered)));
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        var z = lowered.z().scale(cos).add(lowered.y().scale(sin));
        var y = lowered.y().scale(cos).subtract(lowered.z().scale(sin));
        var relative = lowered.center().subtract(hinge);
        var center = hinge.add(lowered.x().scale(relative.dot(lowered.x())))
                .add(y.scale(relative.dot(lowered.y())))
                .add(z.scale(relative.dot(lowered.z())));
        return new ShipPart(center, lowered.half(), lowered.x(), y, z);
    }
}
