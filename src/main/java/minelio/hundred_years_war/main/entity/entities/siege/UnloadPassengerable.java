/*
 * Contract for vehicles that drop a passenger at a chosen point. Implementers check whether a
 * position is valid, store the unload target, limit its distance and height, and perform the drop;
 * updateUnloadTarget defaults to a plain set.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface UnloadPassengerable{
    default boolean shouldBrieflyHidePassengerOnUnload() {
        return false;
    }

    boolean canUnloadAtPosition(Vec3 position);
    boolean hasUnloadTarget();
    Vec3 getUnloadTarget();
    void setUnloadTarget(Vec3 targetPosition);
    default void updateUnloadTarget(Vec3 targetPosition) {
        this.setUnloadTarget(targetPosition);
    }
    double getMaxUnloadDistance();
    double getUnloadHeightRange();
    void unloadPassengerToGround(Entity passenger);
}
