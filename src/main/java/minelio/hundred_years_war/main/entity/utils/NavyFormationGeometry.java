/*
 * Derives a hull radius for each galley type from its collision parts and uses it to set the
 * spacing between ships in a formation. Radii are cached by entity type in a concurrent map, so
 * the first ship of a type fixes the value for every ship of that type. Assignment keys group
 * moored ships one by one through their UUID, and all other ships by type.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipPart;

public final class NavyFormationGeometry {
    private static final Map<Object, Double> RADII = new ConcurrentHashMap<>();

    private NavyFormationGeometry() {}

    public static double radius(AbstractGalleyEntity ship) {
        // Starts from half the bounding width and grows it to the farthest corner, measured from
        // the origin, of any vessel part's oriented box.
        return RADII.computeIfAbsent(ship.getType(), ignored -> {
            double radius = ship.getBbWidth() * 0.5D;
            for (ShipPart part : ShipCollisionProfile.get(ship).vesselParts()) {
                // Bits 0, 1 and 2 of corner choose the minus or plus half-extent along the part's
                // x, y and z axes, covering all eight corners. Corner 5 (binary 101) is +x, −y,
                // +z.
                for (int corner = 0; corner < 8; corner++) {
                    Vec3 point = part.center()
                        .add(part.x().scale((corner & 1) == 0 ? -part.half().x : part.half().x))
                        .add(part.y().scale((corner & 2) == 0 ? -part.half().y : part.half().y))
                        .add(part.z().scale((corner & 4) == 0 ? -part.half().z : part.half().z));
                    radius = Math.max(radius, point.length());
                }
            }
            return radius;
        });
    }

    public static int spacing(AbstractGalleyEntity ship) {
        double desired = ship.getDesiredDistance();
        // Hull spacing is the diameter plus one block. Radius 3.2 gives 7.4; with a desired
        // distance of 6, ceil(7.4) = 8. A desired distance that is not finite falls back to the
        // hull spacing.
        double hullSpacing = radius(ship) * 2.0D + 1.0D;
        return (int) Math.ceil(Double.isFinite(desired) ? Math.max(desired, hullSpacing) : hullSpacing);
    }

    public static Object assignmentKey(BaseCombatEntity entity) {
        if (!(entity instanceof AbstractGalleyEntity ship)) return null;
        // Returns null for entities that are not galleys.
        return ship.isNavyMoored() ? ship.getUUID() : ship.getType();
    }
}
