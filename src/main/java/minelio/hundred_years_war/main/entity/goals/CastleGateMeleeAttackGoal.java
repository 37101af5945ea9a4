/*
 * Sends an idle combat mob to melee a nearby castle gate it is allowed to breach. It never does so
 * while it has a reachable enemy or any player order. canUse scans a 12-block area about once a
 * second for the nearest breachable gate with a clear melee line. start stores that gate on the
 * mob, and the static helpers read the mob's gate from there. tick walks to the gate's approach
 * position and stops once the gate can be hit. A gate where the mob makes no progress for 100
 * ticks is skipped for the next 100.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.utils.PuppetUtils;

public final class CastleGateMeleeAttackGoal extends Goal {
    private final BaseCombatEntity mob;
    /**
     * Set by canUse and handed to the mob in start. After that, the goal reads the gate back from
     * mob.getCastleGateTarget.
     */
    private CastleGateEntity candidate;
    private long nextScan;
    private long nextPath;
    /**
     * lastProgress and lastPosition track the tick of the last hit range or movement of more than
     * 1 block.
     */
    private long lastProgress;
    private Vec3 lastPosition;
    /**
     * failedGate and failedUntil hold the one gate excluded from scans, and the tick its exclusion
     * ends.
     */
    private UUID failedGate;
    private long failedUntil;

    public CastleGateMeleeAttackGoal(BaseCombatEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Allows breaching only with no hold, patrol, follow, first formation stage or position
     * target. Without a current command, the goal queue must also be empty. With a command, it
     * must be a MoveGoal with priority above 1.
     */
    public static boolean mayBreach(BaseCombatEntity mob) {
        PrioritizedGoal command = mob.getCurrentCommandedGoal();
        return mob.isAlive() && mob.isEffectiveAi() && !mob.isArmyRecallFrozen() && mob.canExecuteCrewDependentLogic()
                && PuppetUtils.mayAttack(mob) && mob.getAttackStrategy() != AttackStrategy.CEASE_FIRE
                && !mob.shouldMoveOnly() && !mob.commandHold() && !mob.isHolding()
                && mob.getPatrolPoints().isEmpty() && mob.getActiveFollowTargetEntity() == null
                && !mob.isFormationMoveFirstStageActive()
                && !(mob instanceof PositionAttackable attackable && attackable.hasPositionTarget())
                && (command == null ? mob.getGoalQueue().isEmpty()
                : command.goal instanceof MoveGoal && command.priority > 1);
    }

    /**
     * Also used outside this goal, reading the gate stored on the mob rather than this goal's
     * candidate.
     */
    public static boolean isBreaching(BaseCombatEntity mob) {
        CastleGateEntity gate = mob.getCastleGateTarget();
        return gate != null && mayBreach(mob) && gate.canBeBreachedBy(mob);
    }

    public static boolean isStrikingGate(BaseCombatEntity mob) {
        CastleGateEntity gate = mob.getCastleGateTarget();
        return gate != null && mayBreach(mob) && gate.canMeleeHit(mob);
    }

    /**
     * A reachable, attackable and unobstructed enemy takes priority, so the goal refuses to start
     * or continue when one exists.
     */
    private boolean canFightNearbyEnemy() {
        LivingEntity enemy = this.mob.getHywTarget();
        return enemy != null && this.mob.isValidOrForcedAttackTarget(enemy)
                && this.mob.isTargetWithinAttackRange(enemy) && this.mob.canFireAtTarget(enemy)
                && !this.mob.isMeleeAttackObstructed(enemy);
    }

    @Override
    public boolean canUse() {
        // The && binds tighter than ||, so only an attack whose animation is still running blocks
        // the goal.
        if (!mayBreach(this.mob) || this.mob.isAttacking() && this.mob.getAttackAnimationTime() > 0
                || this.canFightNearbyEnemy()) {
            return false;
        }
        long now = this.mob.level().getGameTime();
        if (now < this.nextScan) {
            return false;
        }
        // Scans are 20 to 24 ticks apart, offset by entity id so mobs do not all scan on the same
        // tick. For example, id 7 gives 22. floorMod keeps the offset non-negative for negative
        // ids.
        this.nextScan = now + 20L + Math.floorMod(this.mob.getId(), 5);
        this.candidate = GateIndex.query(this.mob.level(), this.mob.getBoundingBox().inflate(12.0)).stream()
                .filter(gate -> gate.canBeBreachedBy(this.mob)
                        && (!gate.getUUID().equals(this.failedGate) || now >= this.failedUntil)
                        && this.mob.getEyePosition().distanceToSqr(gate.meleeContactPoint(this.mob)) <= 144.0
                        && gate.hasClearMeleeLine(this.mob))
                .min(Comparator.comparingDouble(gate -> this.mob.getEyePosition()
                        .distanceToSqr(gate.meleeContactPoint(this.mob))))
                .orElse(null);
        return this.candidate != null;
    }

    @Override
    public boolean canContinueToUse() {
        CastleGateEntity gate = this.mob.getCastleGateTarget();
        if (!mayBreach(this.mob) || gate == null
                || !gate.canBeBreachedBy(this.mob) || this.canFightNearbyEnemy()
                || this.mob.getEyePosition().distanceToSqr(gate.meleeContactPoint(this.mob)) > 256.0) {
            return false;
        }
        long now = this.mob.level().getGameTime();
        // Progress means being able to hit the gate, or having moved more than 1 block since the
        // last recorded position.
        if (gate.canMeleeHit(this.mob) || (this.lastPosition == null
                || this.mob.position().distanceToSqr(this.lastPosition) > 1.0)) {
            this.lastPosition = this.mob.position();
            this.lastProgress = now;
        }
        // More than 100 ticks without progress ends the goal. The gate is then kept out of canUse
        // scans for another 100 ticks.
        if (now - this.lastProgress <= 100L) {
            return true;
        }
        this.failedGate = gate.getUUID();
        this.failedUntil = now + 100L;
        return false;
    }

    @Override
    public void start() {
        this.mob.setCastleGateTarget(this.candidate);
        this.nextPath = 0L;
        this.lastProgress = this.mob.level().getGameTime();
        this.lastPosition = this.mob.position();
        // Clears any earlier cross-domain move and path, so tick's approach path is the only
        // movement.
        this.mob.stopCrossDomainMovement();
        this.mob.getNavigation().stop();
    }

    @Override
    public void stop() {
        this.mob.setCastleGateTarget(null);
        this.candidate = null;
        this.mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        CastleGateEntity gate = this.mob.getCastleGateTarget();
        if (gate == null) {
            return;
        }
        Vec3 contact = gate.meleeContactPoint(this.mob);
        this.mob.getLookControl().setLookAt(contact.x, contact.y, contact.z, 30.0F, 30.0F);
        // Stops walking once in hit range. The strike itself is left to other code that checks
        // isStrikingGate.
        if (gate.canMeleeHit(this.mob)) {
            this.mob.getNavigation().stop();
            return;
        }
        long now = this.mob.level().getGameTime();
        if (now < this.nextPath) {
            return;
        }
        // Repaths at most once every 20 ticks, at full speed (1.0).
        this.nextPath = now + 20L;
        Vec3 approach = gate.approachPosition(this.mob);
        this.mob.getNavigation().moveTo(approach.x, approach.y, approach.z, 1.0D);
    }
}
