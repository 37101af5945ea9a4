// Stand-in for net.minecraft.world.entity.ai.goal.RandomStandGoal: a horse that now and then rears up (no animation here, so it never starts).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class RandomStandGoal extends Goal {
    private final AbstractHorse horse;

    public RandomStandGoal(AbstractHorse horse) {
        this.horse = horse;
    }

    @Override
    public boolean canUse() { return false; }
}
