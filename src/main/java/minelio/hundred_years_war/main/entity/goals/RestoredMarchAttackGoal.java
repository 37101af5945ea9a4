/*
 * Holds a march-attack order on a target known only by UUID, for example after a restore, until
 * that target can be resolved. Each tick it looks the UUID up in the server level. If the result
 * is missing, dead or not allowed, the order is dropped. If it is a valid target and this goal
 * heads the unit's queue, a TargetAttackGoal with the same priority takes its place at the front.
 * The consumed flag makes either outcome happen only once.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;

public final class RestoredMarchAttackGoal extends Goal implements CommandedGoal {
    /**
     * Not final because updateEntityReference can point the goal at a replacement entity.
     */
    private BaseCombatEntity unit;
    private final UUID targetId;
    /**
     * Once true, the goal stays finished for good: canUse, canContinueToUse and tick all check it.
     */
    private boolean consumed;

    public RestoredMarchAttackGoal(BaseCombatEntity unit, UUID targetId) {
        this.unit = Objects.requireNonNull(unit, "unit");
        this.targetId = Objects.requireNonNull(targetId, "targetId");
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    public UUID getTargetId() {
        return targetId;
    }

    public Entity getCommandMarkerEntity() {
        // Returns null on a client level and when no loaded entity has that UUID.
        return unit.level() instanceof ServerLevel level ? level.getEntity(targetId) : null;
    }

    @Override
    public boolean canUse() {
        return !consumed;
    }

    @Override
    public boolean canContinueToUse() {
        return !consumed;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        unit.getNavigation().stop();
        unit.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(unit);
    }

    @Override
    public void tick() {
        if (consumed) {
            return;
        }
        Entity entity = getCommandMarkerEntity();
        // A target that is not loaded yet keeps the goal waiting and retrying each tick instead of
        // dropping the order.
        if (entity == null) {
            return;
        }
        if (!(entity instanceof LivingEntity livingTarget)
                || !livingTarget.isAlive()
                || CombatTargetingHelper.isCombatTargetingDisabled(unit, livingTarget)
                || CombatTargetingHelper.isBlacklistedTarget(unit, livingTarget)) {
            executeNext();
            return;
        }
        PrioritizedGoal active = unit.getGoalQueue().peek();
        // The swap is only allowed while this goal is at the head of the queue, so no other queued
        // goal is ever replaced.
        if (active == null || active.goal != this) {
            return;
        }
        TargetAttackGoal replacement = new TargetAttackGoal(
                unit,
                1.0D,
                unit.getAttackReach(),
                livingTarget);
        // The replacement is given a fresh random batch id.
        replacement.setCommandMarkerBatch(UUID.randomUUID());
        int priority = active.priority;
        // The flag is set before the queue is touched, so this goal cannot run the swap again.
        consumed = true;
        unit.goalFinished();
        Queue<PrioritizedGoal> newQueue = new LinkedList<>();
        newQueue.add(new PrioritizedGoal(priority, replacement));
        // The replacement goes first and keeps this goal's priority, followed by whatever
        // goalFinished left in the queue.
        newQueue.addAll(unit.getGoalQueue());
        unit.setGoalQueue(newQueue);
        unit.setShouldExecuteNext(true);
    }

    @Override
    public void executeNext() {
        consumed = true;
        PrioritizedGoal active = unit.getGoalQueue().peek();
        // If another goal now heads the queue, the order is only marked consumed and the queue is
        // left as it is.
        if (active != null && active.goal == this) {
            unit.goalFinished();
            unit.setShouldExecuteNext(true);
        }
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        unit = Objects.requireNonNull(newEntity, "newEntity");
    }
}
