/*
 * Exposes Mob's targetSelector field through a generated getter, so other code can reach a mob's
 * target goals.
 */
package minelio.hundred_years_war.main.mixins;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobAccessor {
    @Accessor("targetSelector")
    GoalSelector getTargetSelector();
}
