/*
 * Carries out a queued follow order in a single tick. It points the unit at a follow target,
 * either a living entity or a vehicle, then marks itself finished and tells the unit to run its
 * next command. A galley whose convoy has locked its movement skips the assignment but still
 * finishes, and so does any unit refused by the admission check.
 */
package minelio.hundred_years_war.main.entity.goals;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;

public final class ManualFollowOrderGoal extends FollowEntityGoal implements CommandedGoal {
    private BaseCombatEntity actor;
    private final Entity destination;
    private boolean finished;

    public ManualFollowOrderGoal(BaseCombatEntity actor, Entity destination) {
        // start, stop and tick are overridden, so only the follow target set in tick takes effect.
        super(actor, 1.0, 0.0, 0.0, Double.MAX_VALUE, 0.0);
        this.actor = actor;
        this.destination = destination;
    }

    @Override
    public Entity getCommandMarkerEntity() {
        return destination;
    }

    @Override
    public boolean canUse() {
        return !finished;
    }

    @Override
    public boolean canContinueToUse() {
        return !finished;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void tick() {
        boolean locked = actor instanceof AbstractGalleyEntity ship && NavyConvoy.movementLocked(ship);
        if (!locked && ManualOrderAdmission.canExecuteQueuedFollow(actor, destination)) {
            // Patrol points are cleared so the new follow target replaces any patrol route.
            actor.clearPatrolPoints();
            if (destination instanceof LivingEntity living) actor.setFollowTarget(living);
            else actor.setFollowVehicleTarget(destination);
        }
        executeNext();
    }

    @Override
    public void executeNext() {
        // Once set, both canUse and canContinueToUse return false, so the goal never runs again.
        finished = true;
        actor.setShouldExecuteNext(true);
        actor.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity entity) {
        // Replaces the commanded entity; the destination is kept.
        this.actor = entity;
    }
}
