/*
 * Parks a unit on a march order that cannot start yet: start halts all movement, and every tick
 * asks MarchFormationManager to activate the stored order until it succeeds. On success
 * executeNext marks the goal consumed and advances the goal queue, but only if this goal is still
 * at the queue head. While parked, the unit reports a waiting march intent, and command markers
 * are derived from the stored order.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.MarchIntentProvider;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;

public final class DeferredMarchOrderGoal extends Goal implements CommandedGoal, MarchIntentProvider {
    private BaseCombatEntity unit;
    private final Order order;
    /**
     * Set only by executeNext; it ends the goal even when the goal is no longer at the head of the
     * queue.
     */
    private boolean consumed;

    public DeferredMarchOrderGoal(BaseCombatEntity unit, Order order) {
        this.unit = Objects.requireNonNull(unit, "unit");
        this.order = Objects.requireNonNull(order, "order");
        setFlags(EnumSet.of(Flag.MOVE));
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public MarchIntent commandIntent() {
        return MarchIntent.waiting();
    }

    public List<MarchFormationManager.MarchCommand> getCommandMarkers() {
        return MarchFormationManager.commandMarkersForDeferred(unit, order);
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
        if (!consumed && MarchFormationManager.activateDeferredOrder(unit, order)) {
            executeNext();
        }
    }

    @Override
    public void executeNext() {
        consumed = true;
        PrioritizedGoal currentGoal = (PrioritizedGoal) unit.getGoalQueue().peek();
        // The head check keeps a goal that is no longer first from finishing whichever goal is.
        if (currentGoal != null && currentGoal.goal == this) {
            unit.setShouldExecuteNext(true);
            unit.goalFinished();
        }
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.unit = Objects.requireNonNull(newEntity, "newEntity");
    }

    /**
     * id and formation are mandatory; position and followTarget may be null.
     */
    public record Order(UUID id, UUID formation, BlockPos position, boolean attack, UUID followTarget, boolean hold) {
        public Order {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(formation, "formation");
            if (position != null) {
                // Stored as an immutable copy so a mutable position passed in cannot later change
                // the order.
                position = position.immutable();
            }
        }
    }
}
