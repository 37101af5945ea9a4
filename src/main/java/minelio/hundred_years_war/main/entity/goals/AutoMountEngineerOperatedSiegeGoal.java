/*
 * A goal that keeps a siege engineer moving toward, and then riding, a nearby siege vehicle that
 * has a free engineer seat and no working crew. Each check first looks for a vehicle already in
 * riding range. Only when the strategy or army rules allow seeking does it widen to any
 * approachable vehicle. The shared targetSiege is re-chosen whenever it stops being valid or
 * reachable. tick paths toward the vehicle's logical position no more than once every 10 ticks
 * unless the target moves, falls back to direct movement when pathing fails, and mounts once in
 * range.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.army.BattleCampaigns;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.utils.AttackStrategy;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Lets idle siege engineers seek and ride nearby
 * EngineerOperatedSiegeEntity vehicles without waiting for a move command.
 */
public class AutoMountEngineerOperatedSiegeGoal extends Goal {
    /**
     * The search box is inflated by this amount. It is raised to at least 64 when ArmyManager
     * allows automatic crewing.
     */
    private static final double DEFAULT_SEARCH_RANGE = 24.0D;

    private final BaseCombatEntity mob;
    private final double speedModifier;
    private final double searchRange;
    /**
     * Shared by canUse, canContinueToUse and tick, and cleared in stop. It can be replaced mid-run
     * when the current vehicle becomes invalid.
     */
    private EngineerOperatedSiegeEntity targetSiege;
    /**
     * The game tick after which a new path request is allowed.
     */
    private long nextPathAttempt;
    /**
     * The last requested path goal. A shift of more than 1 block (squared distance over 1.0)
     * forces an immediate repath.
     */
    private Vec3 lastNavigationTarget;

    public AutoMountEngineerOperatedSiegeGoal(BaseCombatEntity mob, double speedModifier) {
        this(mob, speedModifier, DEFAULT_SEARCH_RANGE);
    }

    public AutoMountEngineerOperatedSiegeGoal(BaseCombatEntity mob, double speedModifier, double searchRange) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.searchRange = searchRange;
        // MOVE and LOOK keep other goals that use these controls from running alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!this.canMountSiege()) {
            return false;
        }

        // The first pass considers only vehicles the mob could board right now. The widened pass
        // runs only when canSeekSiege allows it.
        this.targetSiege = this.findNearestAvailableSiege(true);
        if (this.targetSiege == null && this.canSeekSiege()) {
            this.targetSiege = this.findNearestAvailableSiege(false);
        }
        return this.targetSiege != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.canMountSiege()) {
            return false;
        }

        // Keeps the current vehicle while it is still valid and either boardable or approachable,
        // avoiding a new entity scan every tick.
        if (this.isValidTarget(this.targetSiege)
                && (this.isInRidingRange(this.targetSiege) || this.canApproachSiege(this.targetSiege))) {
            return true;
        }

        this.targetSiege = this.findNearestAvailableSiege(true);
        if (this.targetSiege == null && this.canSeekSiege()) {
            this.targetSiege = this.findNearestAvailableSiege(false);
        }
        return this.targetSiege != null;
    }

    @Override
    public void start() {
        this.mob.clearIdleFacingDirection();
        // Zeroing the throttle lets the first tick issue a path at once.
        this.nextPathAttempt = 0L;
        this.lastNavigationTarget = null;
    }

    @Override
    public void stop() {
        this.mob.getNavigation().stop();
        this.mob.stopCrossDomainMovement();
        this.targetSiege = null;
    }

    @Override
    public void tick() {
        // Rechecked every tick, because the block can be set after canContinueToUse has passed.
        if (this.mob.isAutomaticSiegeMountBlocked()) {
            this.stop();
            return;
        }

        if (!this.isValidTarget(this.targetSiege)
                || (!this.isInRidingRange(this.targetSiege) && !this.canApproachSiege(this.targetSiege))) {
            this.targetSiege = this.findNearestAvailableSiege(true);
            if (this.targetSiege == null && this.canSeekSiege()) {
                this.targetSiege = this.findNearestAvailableSiege(false);
            }
            if (this.targetSiege == null) {
                this.mob.getNavigation().stop();
                this.mob.stopCrossDomainMovement();
                return;
            }
        }

        this.mob.getLookControl().setLookAt(this.targetSiege, 30.0F, 30.0F);
        // Mounting is forced (true) once inside the range computed by isInRidingRange.
        if (this.isInRidingRange(this.targetSiege)) {
            this.mob.getNavigation().stop();
            this.mob.stopCrossDomainMovement();
            this.mob.startRiding(this.targetSiege, true);
            return;
        }
        // A vehicle found in the in-range pass may still be unapproachable. An example is an owned
        // vehicle under the DEFAULT strategy that has drifted out of range. The mob then only
        // keeps looking at it.
        if (!this.canApproachSiege(this.targetSiege)) {
            return;
        }

        // Paths to the vehicle's logical position from the rotation compat helper, resolved by the
        // mob into a navigation target, rather than to the raw entity position.
        Vec3 logicalTarget = SableEntityRotationCompat.getEntityLogicalPosition(this.targetSiege);
        Vec3 navigationTarget = this.mob.resolveNavigationTarget(logicalTarget);
        boolean direct = this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
        long now = this.mob.level().getGameTime();
        // Example: with the last path sent at tick 100, a new request goes out at tick 110. It
        // goes out sooner if the resolved target has moved more than 1 block.
        if (now >= this.nextPathAttempt || this.lastNavigationTarget == null
                || this.lastNavigationTarget.distanceToSqr(navigationTarget) > 1.0) {
            boolean started = this.mob.getNavigation().moveTo(navigationTarget.x, navigationTarget.y,
                    navigationTarget.z, this.speedModifier);
            this.nextPathAttempt = now + 10L;
            this.lastNavigationTarget = navigationTarget;
            // A refused or already finished path also switches to direct movement on this tick.
            direct |= !started || this.mob.getNavigation().isDone() || this.mob.getNavigation().isStuck();
        }
        if (direct) {
            // Steers straight at the logical position when pathing is done, stuck or failed.
            this.mob.updateDirectResolvedMovement(logicalTarget, this.speedModifier);
        }
    }

    /**
     * All conditions must hold. The mob is a SiegeEngineer, is not blocked, is allowed crew logic,
     * is either outside campaign control or allowed to crew, is not already riding, and has no
     * manual order.
     */
    private boolean canMountSiege() {
        if (!(this.mob instanceof SiegeEngineer)) {
            return false;
        }

        if (this.mob.isAutomaticSiegeMountBlocked() || !this.mob.canExecuteCrewDependentLogic()) {
            return false;
        }
        // Under campaign control, only the army manager's permission allows automatic crewing.
        if (BattleCampaigns.isControlledByCampaign(this.mob) && !ArmyManager.canAutomaticallyCrewSiege(this.mob)) {
            return false;
        }
        return !this.mob.isPassenger() && !this.hasManualCommandOverride();
    }

    private boolean canSeekSiege() {
        return this.mob.isAutoCombatStrategy()
                || this.mob.getAttackStrategy() == AttackStrategy.DEFAULT
                || ArmyManager.canAutomaticallyCrewSiege(this.mob);
    }

    /**
     * Under the DEFAULT strategy, only unowned vehicles are approached. The automatic strategy or
     * army permission allows any valid vehicle.
     */
    private boolean canApproachSiege(EngineerOperatedSiegeEntity siegeEntity) {
        return siegeEntity != null && (this.mob.isAutoCombatStrategy()
                || (this.mob.getAttackStrategy() == AttackStrategy.DEFAULT && siegeEntity.getOwnerUUID() == null)
                || ArmyManager.canAutomaticallyCrewSiege(this.mob));
    }

    /**
     * Any hold, follow target, commanded goal, queued goal or first formation stage counts as a
     * player order and suppresses the goal.
     */
    private boolean hasManualCommandOverride() {
        return this.mob.commandHold()
                || this.mob.isHolding()
                || this.mob.getActiveFollowTargetEntity() != null
                || this.mob.getCurrentCommandedGoal() != null
                || !this.mob.getGoalQueue().isEmpty()
                || this.mob.isFormationMoveFirstStageActive();
    }

    /**
     * Returns the closest match by squared distance, or null when none match. ridingRangeOnly
     * switches the filter between boarding range and approachability.
     */
    private EngineerOperatedSiegeEntity findNearestAvailableSiege(boolean ridingRangeOnly) {
        double range = ArmyManager.canAutomaticallyCrewSiege(this.mob)
                ? Math.max(this.searchRange, 64.0D) : this.searchRange;
        AABB searchBox = this.mob.getBoundingBox().inflate(range);
        return this.mob.level().getEntitiesOfClass(EngineerOperatedSiegeEntity.class, searchBox,
                        siegeEntity -> this.isValidTarget(siegeEntity)
                                && (ridingRangeOnly ? this.isInRidingRange(siegeEntity) : this.canApproachSiege(siegeEntity))).stream()
                .min(Comparator.comparingDouble(this.mob::distanceToSqr))
                .orElse(null);
    }

    private boolean isValidTarget(EngineerOperatedSiegeEntity siegeEntity) {
        if (siegeEntity == null || siegeEntity == this.mob || !siegeEntity.isAlive() || siegeEntity.isRemoved()) {
            return false;
        }
        // A vehicle that already has a working crew, or has no free engineer seat, is skipped.
        if (siegeEntity.hasOperationalCrew() || !siegeEntity.hasAvailableEngineerSeat()) {
            return false;
        }

        UUID ownerUUID = siegeEntity.getOwnerUUID();
        // An owned vehicle is accepted only when isRelationProtected returns true for this mob and
        // that vehicle.
        return ownerUUID == null || ServerRelationHelper.isRelationProtected(this.mob, siegeEntity);
    }

    private boolean isInRidingRange(EngineerOperatedSiegeEntity siegeEntity) {
        if (siegeEntity == null) {
            return false;
        }

        double deltaX = this.mob.getX() - siegeEntity.getX();
        double deltaZ = this.mob.getZ() - siegeEntity.getZ();
        // The reach check uses horizontal distance, with height checked separately below.
        double horizontalDistance = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);

        double heightDiff = this.mob.getY() - siegeEntity.getY();
        double vehicleHeight = siegeEntity.getBbHeight();
        double minHeightDiff = -0.5D * vehicleHeight;
        double maxHeightDiff = vehicleHeight;

        // Example: a vehicle 1.5 wide and 2 tall accepts a mob up to 4.5 blocks away horizontally,
        // and from 1 block below its base to 2 above. A vehicle 0.5 wide still allows 2 blocks.
        double maxHorizontalDistance = Math.max(siegeEntity.getBbWidth() * 3.0D, 2.0D);

        return horizontalDistance <= maxHorizontalDistance
                && heightDiff >= minHeightDiff
                && heightDiff <= maxHeightDiff;
    }
}
