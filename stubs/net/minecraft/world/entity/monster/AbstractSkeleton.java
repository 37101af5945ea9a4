// Stand-in for net.minecraft.world.entity.monster.AbstractSkeleton: a bow-shooting undead monster.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster implements RangedAttackMob {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here, unlike vanilla's skeleton, which shoots an arrow at the target.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) { }
}
