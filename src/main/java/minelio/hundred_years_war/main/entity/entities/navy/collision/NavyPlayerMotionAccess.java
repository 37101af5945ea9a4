/*
 * Declares two calls: one shifts a platform baseline by an offset, the other reports whether a
 * platform teleport is pending.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

/** Mixin-implemented hooks for player motion on moving platforms. */
public interface NavyPlayerMotionAccess {
    void hyw$shiftPlatformBaseline(Vec3 offset);
    boolean hyw$awaitingPlatformTeleport();
}
