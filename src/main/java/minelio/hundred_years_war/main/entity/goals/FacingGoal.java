/*
 * Queued facing order: when its turn in the goal queue comes, the unit holds where it stands and
 * turns to the given yaw, or toward the target position when no yaw is given, then hands over to
 * the next queued order at once. It does the same as the immediate facing order of
 * FormationFacingUpdatePacket, minus clearing the queue.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public class FacingGoal extends Goal implements CommandedGoal {
    private BaseCombatEntity mob;
    private final Vec3 targetPosition;
    private final Float facingYaw;
    /**
     * Set by executeNext, so the goal runs once even if the queue keeps it at its head.
     */
    private boolean consumed;

    public FacingGoal(BaseCombatEntity mob, Vec3 targetPosition, Float facingYaw) {
        this.mob = mob;
        this.targetPosition = targetPosition;
        this.facingYaw = facingYaw;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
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
    public void start() {
        Float yaw = resolveYaw();
        // A target on the unit's own column gives no direction; the unit then only holds.
        mob.getNavigation().stop();
        mob.setHomePosition(SableEntityRotationCompat.getLongDistancePathingBlockPos(mob));
        if (yaw != null) {
            mob.setIdleFacingDirection(yaw);
        }
        mob.setCommandHold(true);
        executeNext();
    }

    private Float resolveYaw() {
        if (facingYaw != null) {
            return facingYaw;
        }
        if (targetPosition == null) {
            return null;
        }
        Vec3 worldTarget = SableEntityRotationCompat.projectCommandPositionToWorld(mob.level(), targetPosition);
        Vec3 direction = worldTarget.subtract(mob.position());
        if (direction.x * direction.x + direction.z * direction.z < 1.0E-6) {
            return null;
        }
        return SableEntityRotationCompat.horizontalDirectionToYaw(direction);
    }

    @Override
    public void executeNext() {
        consumed = true;
        mob.setShouldExecuteNext(true);
        mob.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.mob = newEntity;
    }
}
