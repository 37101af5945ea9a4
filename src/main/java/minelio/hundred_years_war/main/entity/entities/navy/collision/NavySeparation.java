/*
 * Supplies a ship's separation velocity as a Vec3; since velocity returns Vec3.ZERO, adding it to
 * a ship's motion leaves that motion as it was.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

/** Separation velocity for ships; currently always zero. */
public final class NavySeparation {
    private NavySeparation() {
    }

    public static Vec3 velocity(AbstractGalleyEntity ship) {
        return Vec3.ZERO;
    }
}
