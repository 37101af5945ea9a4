/*
 * Runs random wandering for combat units, but refuses to start while the unit suppresses
 * wandering, has a home position it does not ignore, or carries a controlling passenger. The
 * wander-suppression check also ends a stroll already in progress. The mob must be a
 * BaseCombatEntity, because both checks cast it.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class HywWaterAvoidingRandomStrollGoal extends TimedWaterAvoidingRandomStrollGoal {
    /**
     * When true, a mob whose no-action time has reached 100 will not start wandering unless the
     * stroll is forced.
     */
    private final boolean checkNoActionTime;

    public HywWaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed) {
        // The two-argument form always enables the idle-time check.
        this(mob, speed, true);
    }

    public HywWaterAvoidingRandomStrollGoal(PathfinderMob mob, double speed, boolean checkNoActionTime) {
        super(mob, speed);
        this.checkNoActionTime = checkNoActionTime;
    }

    @Override
    public boolean canContinueToUse() {
        BaseCombatEntity combatEntity = (BaseCombatEntity) this.mob;
        return !combatEntity.shouldSuppressWanderBehavior() && super.canContinueToUse();
    }

    @Override
    public boolean canUse() {
        BaseCombatEntity combatEntity = (BaseCombatEntity) this.mob;
        if (combatEntity.shouldSuppressWanderBehavior()) {
            return false;
        }
        if (combatEntity.getHomePosition() != null && !combatEntity.shouldIgnoreHomePosition()) {
            return false;
        }
        if (this.mob.hasControllingPassenger()) {
            return false;
        }
        // A forced trigger skips both the idle check and the random roll.
        if (!this.forceTrigger) {
            if (this.checkNoActionTime && this.mob.getNoActionTime() >= 100) {
                return false;
            }
            // Without forcing, a stroll starts on about one canUse call in
            // reducedTickDelay(interval).
            if (this.mob.getRandom().nextInt(RandomStrollGoal.reducedTickDelay(this.interval)) != 0) {
                return false;
            }
        }
        Vec3 position = this.getPosition();
        if (position == null) {
            return false;
        }
        this.wantedX = position.x;
        this.wantedY = position.y;
        this.wantedZ = position.z;
        // Clearing the flag means a forced stroll bypasses the roll only once.
        this.forceTrigger = false;
        return true;
    }
}
