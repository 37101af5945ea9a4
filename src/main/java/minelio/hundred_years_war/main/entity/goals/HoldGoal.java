/*
 * Freezes a unit in place. start stops navigation, clears the target, pins home to the current
 * block with an arrival radius of at least half a block, sets the command-hold flag, and then
 * immediately advances the goal queue. canContinueToUse follows commandHold, so the goal lasts
 * until something clears that flag.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HoldGoal extends Goal implements CommandedGoal {
    protected BaseCombatEntity mob;

    public HoldGoal(BaseCombatEntity mob) {
        this.mob = mob;
    }

    @Override
    public void start() {
        mob.getNavigation().stop();
        mob.setHywTarget(null);
        mob.setHomePosition(mob.blockPosition());
        double holdRadius = Math.max(mob.getDefaultArrivalDistance(), 0.5D);
        mob.setArrivalDistance(holdRadius);
        mob.setCommandHold(true);
        executeNext();
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        return mob.commandHold();
    }

    @Override
    public void executeNext() {
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
    }
}
