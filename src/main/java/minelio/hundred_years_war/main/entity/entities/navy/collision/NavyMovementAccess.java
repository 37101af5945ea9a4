/*
 * Declares one call that takes a requested movement vector and returns the movement to apply.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

/** Mixin-implemented hook for navy-aware movement collision. */
public interface NavyMovementAccess {
    Vec3 hyw$collideNavyMove(Vec3 movement);
}
