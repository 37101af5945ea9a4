/*
 * Runs self-rescue for a unit that NavyWaterRescue reports able to rescue itself: canUse is
 * re-checked every tick, selfRescue runs each tick while it holds, and stop is called when it
 * ends.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;

public final class NavyWaterRescueGoal extends Goal {
    private final BaseCombatEntity unit;

    public NavyWaterRescueGoal(BaseCombatEntity unit) {
        this.unit = unit;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return NavyWaterRescue.of(unit).canSelfRescue(unit);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        NavyWaterRescue.of(unit).selfRescue(unit);
    }

    @Override
    public void stop() {
        NavyWaterRescue.of(unit).stop(unit);
    }
}
