/*
 * Drives a combat unit to a captured surface target, which is either a ground position or a naval
 * anchor on a hull, as a commanded MOVE goal. mayMove gates canUse, start and tick alike, so the
 * goal acts only while it is the unit's current commanded goal and no hold, follow, patrol,
 * forced-attack or recall state blocks it. Each tick projects the destination into world space and
 * tests for arrival; otherwise it issues a path. On arrival it records a home anchor or position,
 * updates alert progress and advances the goal queue. The finished flag and ownedPath are shared
 * by tick, waitForRoute and stop, so stop only clears navigation this goal still owns.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyTargetArrival;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;

public final class CombatSurfaceMoveGoal extends Goal implements CommandedGoal, MoveGoal, CombatAlertMovement, CombatSurfaceGroundOrder {
    /**
     * Not final because updateEntityReference swaps in a replacement entity.
     */
    private BaseCombatEntity unit;
    private final CombatSurfaceTarget destination;
    private final UUID movementId;
    private final boolean alert;
    private final boolean returning;
    /**
     * Set on arrival or by markCombatAlertReplaced and never reset, so canUse stays false for the
     * rest of this goal's life.
     */
    private boolean finished;
    /**
     * Makes waitForRoute clear navigation once per stall rather than every tick; a successful path
     * request resets it.
     */
    private boolean waiting;
    /**
     * The path the path owner held right after this goal last moved the unit; stop compares it by
     * identity to decide ownership.
     */
    private Path ownedPath;

    public CombatSurfaceMoveGoal(BaseCombatEntity unit, CombatSurfaceTarget destination, UUID movementId, boolean alert, boolean returning) {
        this.unit = unit;
        this.destination = destination;
        this.movementId = movementId;
        this.alert = alert;
        this.returning = returning;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    public CombatSurfaceTarget destination() {
        return destination;
    }

    public BlockPos groundMarker() {
        return destination.blockPosition(unit.level());
    }

    @Override
    public boolean isAutomaticGroundOrder() {
        return !destination.isNaval();
    }

    @Override
    public boolean isCombatAlertMovement() {
        return alert;
    }

    @Override
    public boolean isCombatAlertReturnMovement() {
        return alert && returning;
    }

    @Override
    public void markCombatAlertReplaced() {
        finished = true;
    }

    private boolean mayMove() {
        // A shield crossbowman that deploys its pavise automatically may move even while holding;
        // every other unit is blocked by commandHold or isHolding.
        boolean automaticCover = unit instanceof FrenchShieldCrossbowmanEntity shield && shield.isAutomaticPaviseDeployment();
        return unit.getCurrentCommandedGoal() != null
                && unit.getCurrentCommandedGoal().goal == this
                && unit.canExecuteCrewDependentLogic()
                && unit.canUseIndependentNavigation()
                && !unit.isArmyRecallFrozen()
                && !unit.isNoAi()
                && !NavyAttackMoveBoardingGoal.isReservedCrew(unit)
                && !BaseCombatAiControl.isDisabled(unit.level().getServer())
                && (!unit.commandHold() && !unit.isHolding() || automaticCover)
                && !unit.isForceAttackTarget()
                && unit.getFollowTarget() == null
                && unit.getFollowVehicleTarget() == null
                && unit.getPatrolPoints().isEmpty()
                && unit.getNavyPatrolPoints().isEmpty();
    }

    @Override
    public boolean canUse() {
        // An alert move yields while the coordinator reports a current target for the unit,
        // letting combat take over.
        return !finished && mayMove() && !unit.shouldHoldSiegeAttackMovePosition()
                && (!alert || !CombatAlertCoordinator.hasCurrentTarget(unit));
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
    public void start() {
        if (!mayMove()) {
            return;
        }
        unit.clearIdleFacingDirection();
        unit.startMoveCommand(movementId);
        waiting = false;
        ownedPath = null;
    }

    @Override
    public void tick() {
        if (!mayMove()) {
            return;
        }
        // Water rescue goes first for naval targets; if it moved the unit this tick, normal
        // routing is skipped.
        if (destination.isNaval()
                && NavyWaterRescue.of(unit).moveForCombat(unit, destination.anchor(), 1.0D)) {
            return;
        }
        Vec3 world = destination.isNaval()
                ? NavySurfaceQuery.project(DeckTraversal.body(unit), destination.anchor())
                : destination.position(unit.level());
        CombatSurfaceTarget current = CombatSurfaceTarget.capture(unit);
        // A missing projection, a missing current surface or a lost connection pauses in
        // waitForRoute instead of ending the goal, so movement resumes once the route returns.
        if (world == null || current == null
                || !CombatSurfaceTarget.remainsConnected(unit, destination)) {
            waitForRoute();
            return;
        }
        Vec3 delta = DeckTraversal.body(unit).position().subtract(world);
        // Naval arrival needs 0.25 blocks; ground arrival uses the larger of 0.75 and the default
        // arrival distance, e.g. a default of 2.0 compares the squared horizontal gap against 4.0.
        double tolerance = destination.isNaval()
                ? 0.25D
                : Math.max(0.75D, unit.getDefaultArrivalDistance());
        // Arrival also requires the same surface or a hull-seam crossing, plus a vertical gap
        // under half a block.
        if ((current.sameSurface(destination)
                        || NavyTargetArrival.atHullSeam(DeckTraversal.body(unit),
                        current.anchor(), destination.anchor(), world))
                && delta.horizontalDistanceSqr() < tolerance * tolerance
                && Math.abs(delta.y) < 0.5D) {
            if (destination.isNaval()) {
                unit.setNavyHomeAnchor(destination.anchor());
            } else {
                unit.setCommandHomePosition(destination.blockPosition(unit.level()));
            }
            // Set before executeNext so the goal cannot run again if it is re-evaluated.
            finished = true;
            unit.markMoveCommandArrived();
            // A returning alert clears its return point; an outbound alert records that the
            // objective was reached.
            if (alert) {
                if (returning) {
                    unit.clearCombatAlertReturnPosition();
                } else {
                    unit.markCombatAlertObjectiveArrived();
                }
            }
            executeNext();
            return;
        }
        BaseCombatNavigation navigation = NavyNavigation.owner(unit);
        // With no navigation owner nothing is issued, and the next tick retries.
        if (navigation != null) {
            // A direct moveTo is used only when no naval leg is needed and the deck holds no mixed
            // order; otherwise CombatSurfaceTarget.move returning false means no route exists.
            if (!CombatSurfaceTarget.requiresNavalMovement(unit, destination)
                    && !navigation.deck().hasMixedOrder()) {
                unit.getNavigation().moveTo(world.x, world.y, world.z, 1.0D);
            } else if (!CombatSurfaceTarget.move(unit, destination, 1.0D)) {
                waitForRoute();
                return;
            }
            ownedPath = NavyNavigation.pathOwner(unit).getPath();
            waiting = false;
        }
    }

    private void waitForRoute() {
        if (waiting) {
            return;
        }
        NavyNavigation.pathOwner(unit).stop();
        unit.stopCrossDomainMovement();
        PathfindingUtil.clearMovement(unit);
        ownedPath = null;
        waiting = true;
    }

    @Override
    public void stop() {
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        // Replaced means another commanded goal is current, or none is current while the queue is
        // not empty.
        boolean replaced = command != null && command.goal != this
                || command == null && !unit.getGoalQueue().isEmpty();
        boolean ownsNavigation = command != null && command.goal == this
                || ownedPath != null && ownedPath == NavyNavigation.pathOwner(unit).getPath();
        // Clearing navigation only when not replaced and still owned keeps this goal from
        // cancelling a successor's fresh path.
        if (!replaced && ownsNavigation) {
            NavyNavigation.pathOwner(unit).stop();
            unit.stopCrossDomainMovement();
            PathfindingUtil.clearMovement(unit);
        }
        ownedPath = null;
    }

    @Override
    public void executeNext() {
        unit.setShouldExecuteNext(true);
        unit.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity replacement) {
        unit = replacement;
    }
}
