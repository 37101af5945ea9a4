/*
 * Per-unit steering state that move goals consult each tick for manual orders that normal routing
 * will not attempt. Before orders are issued, existingCommands takes a snapshot of current goals;
 * afterwards, markNewCommands flags only the newly added move goals. tick first re-checks
 * admission and lets a water rescue take over. It defers to normal routing when possible, and
 * otherwise either waits for a friendly boarding exit on a deck or walks across ground in short
 * steps. stopped and reset clear this state.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/** Direct steering for manual movement orders that normal routing does not handle. */
public final class ManualSurfaceMovement {
    /**
     * Set after the one-time clearing of navigation and pathing tasks, so that clearing happens
     * only when steering first takes over.
     */
    private boolean active;
    /**
     * True while a deck boarding request is still being carried out.
     */
    private boolean leavingForFriendlyBoarding;
    /**
     * The game time from which the next ground step may be requested.
     */
    private long nextGroundRequest;

    public void stopped() {
        leavingForFriendlyBoarding = false;
        active = false;
        nextGroundRequest = 0;
    }

    /**
     * Uses an identity set, so goals are compared as instances, not by equals.
     */
    public static Set<Goal> existingCommands(List<BaseCombatEntity> units) {
        Set<Goal> commands = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BaseCombatEntity unit : units) {
            unit.getGoalQueue().forEach(entry -> commands.add(entry.goal));
            if (unit.getCurrentCommandedGoal() != null) {
                commands.add(unit.getCurrentCommandedGoal().goal);
            }
        }
        return commands;
    }

    /**
     * previous should be the snapshot from existingCommands taken before the new orders were
     * added.
     */
    public static void markNewCommands(List<BaseCombatEntity> units, Set<Goal> previous) {
        for (BaseCombatEntity unit : units) {
            unit.getGoalQueue().forEach(entry -> mark(entry.goal, previous));
            if (unit.getCurrentCommandedGoal() != null) {
                mark(unit.getCurrentCommandedGoal().goal, previous);
            }
        }
    }

    private static void mark(Goal goal, Set<Goal> previous) {
        if (previous.contains(goal)) {
            return;
        }
        if (goal instanceof MoveToBlockGoal move) {
            move.setManualSurfaceDirection(true);
        } else if (goal instanceof FormMoveGoal formMove) {
            formMove.setManualSurfaceDirection(true);
        }
    }

    /** Returns true while this handles the order, false when the calling goal should move normally. */
    public boolean tick(BaseCombatEntity unit, BlockPos target, double speed) {
        // The block is turned into its bottom-centre point, projected to world space and wrapped
        // as a shore anchor.
        return target != null && tick(unit,
                NavyAnchor.shore(SableEntityRotationCompat.projectCommandPositionToWorld(
                        unit.level(), Vec3.atBottomCenterOf(target))), speed);
    }

    public boolean tick(BaseCombatEntity unit, NavyAnchor target, double speed) {
        BaseCombatNavigation navigation = NavyNavigation.owner(unit);
        if (navigation == null) {
            NavyBoardingDebug.state(unit, "manual_surface_gate", "owner_missing",
                    () -> "target=" + target);
            return false;
        }
        // A rejected order halts all movement but still returns true, so the goal does not fall
        // back to normal movement.
        if (!ManualOrderAdmission.canMove(unit, target)) {
            navigation.stop();
            unit.stopCrossDomainMovement();
            stopInput(unit);
            leavingForFriendlyBoarding = false;
            active = false;
            nextGroundRequest = 0L;
            NavyBoardingDebug.state(unit, "manual_surface_gate", "destination_not_admitted",
                    () -> "target=" + target);
            return true;
        }
        // While the deck still holds a mixed order, the boarding leg is unfinished and the unit
        // keeps waiting.
        if (leavingForFriendlyBoarding) {
            if (navigation.deck().hasMixedOrder()) {
                return true;
            }
            // The boarding leg is done; resume handling the original order.
            active = false;
            leavingForFriendlyBoarding = false;
            nextGroundRequest = 0L;
        }
        // A friendly water rescue takes over the whole order.
        if (NavyWaterRescue.of(unit).moveTo(unit, target, speed)) {
            active = false;
            nextGroundRequest = 0L;
            return true;
        }
        Entity body = DeckTraversal.body(unit);
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(unit);
        if (origin == null) {
            navigation.stop();
            stopInput(unit);
            return true; // keep the order and retry on a later tick
        }
        // A null source means the unit is on land rather than on a naval surface.
        NavyAnchor source = origin.isNaval() ? origin.anchor() : null;
        Vec3 world = target.world(unit.level());
        // If the target has no world position, naval targets return true and keep the order held;
        // world targets return false.
        if (world == null) {
            reset(unit);
            return !target.isWorld();
        }
        if ((source == null && target.isWorld()) || CombatSurfaceTarget.canAttemptRoute(unit, target)) {
            // Normal routing handles this target.
            reset(unit);
            return false;
        }
        // On first takeover, existing navigation, cross-domain movement, path and queued pathing
        // tasks are cleared so they do not fight the steering.
        if (!active) {
            navigation.stop();
            unit.stopCrossDomainMovement();
            PathfindingUtil.clearMovement(unit);
            PathingTaskManagerRegistry.getInstance().getTaskManager(unit.getOwnerUUID()).clearTasksForEntity(unit);
            active = true;
            nextGroundRequest = 0;
        }
        if (source != null) {
            // On a deck: leave only through a friendly boarding exit toward the target, otherwise hold still.
            NavyAnchor exit = navigation.deck().friendlyBoardingExit(target);
            if (exit == null) {
                stopInput(unit);
            } else {
                // A successful request starts the boarding leg, which is waited out on later
                // ticks.
                leavingForFriendlyBoarding = navigation.deck().request(exit, speed, null);
            }
        } else if (unit.level().getGameTime() >= nextGroundRequest) {
            // Ground steps are re-requested at most once every 20 ticks.
            nextGroundRequest = unit.level().getGameTime() + 20;
            // Height is dropped, so only horizontal distance counts.
            Vec3 direction = world.subtract(body.position()).multiply(1, 0, 1);
            double distance = direction.length();
            if (distance < 0.1) {
                navigation.stop();
                stopInput(unit);
            } else {
                // Step toward the target, at most 8 blocks per request.
                Vec3 next = body.position().add(direction.scale(Math.min(8.0, distance) / distance));
                navigation.moveManualGroundDirection(BlockPos.containing(next), speed);
            }
        }
        return true;
    }

    /**
     * Does nothing unless steering had taken over, so calls on ticks that normal routing handles
     * are cheap.
     */
    private void reset(BaseCombatEntity unit) {
        if (!active) {
            return;
        }
        BaseCombatNavigation navigation = unit.getOwnCombatNavigation();
        if (navigation != null) {
            navigation.stop();
        }
        stopInput(unit);
        active = false;
    }

    /**
     * Applies only to Mob bodies: it zeroes speed and inputs and sets the wanted position to where
     * the body stands.
     */
    private static void stopInput(BaseCombatEntity unit) {
        Entity body = DeckTraversal.body(unit);
        if (body instanceof Mob moving) {
            moving.setSpeed(0);
            moving.setZza(0);
            moving.setXxa(0);
            moving.getMoveControl().setWantedPosition(body.getX(), body.getY(), body.getZ(), 0);
        }
    }
}
