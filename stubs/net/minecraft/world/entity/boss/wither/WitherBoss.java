// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss: the vanilla boss (no fight simulated).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster implements RangedAttackMob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    /**
     * Empty here, unlike vanilla's wither, which fires a skull at the target.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float velocity) { }
}
