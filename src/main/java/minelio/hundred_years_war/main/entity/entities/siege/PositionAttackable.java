/*
 * Units that can bombard a ground position as well as attack an entity. A position order is kept
 * until cleared with null; performPositionAttack fires at a point, and PerformRangedAttackBoth
 * fires at a point, an entity, or an entity's point.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface PositionAttackable {
    boolean hasPositionTarget();

    Vec3 getPositionTarget();

    void setPositionTarget(Vec3 targetPosition);

    boolean canFireAtPosition(Vec3 targetPosition);

    void performPositionAttack(Vec3 targetPosition, float pullProgress);

    void PerformRangedAttackBoth(Vec3 targetPosition, LivingEntity target);
}
