/*
 * Walks a unit across ship decks to a NavyAnchor and ends the order once the unit stands on it.
 * start admits the order through ManualOrderAdmission and records the destination as the unit's
 * navy home anchor. tick first lets ManualSurfaceMovement handle the tick; then, with no deck
 * navigator, it embarks through the owning navigation, otherwise it requests deck paths until the
 * arrival test passes. The goal is blocked, and stops running, while the unit holds a siege
 * attack-move position.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyTargetArrival;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;

public final class NavyMoveGoal extends Goal implements CommandedGoal, MoveGoal {
    private BaseCombatEntity unit;
    private final NavyAnchor destination;
    /**
     * Kept separately from destination and only returned by marker().
     */
    private final NavyAnchor marker;
    private final UUID movementId = UUID.randomUUID();
    private boolean finished;
    private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();

    public NavyMoveGoal(BaseCombatEntity unit, NavyAnchor destination, NavyAnchor marker) {
        this.unit = unit;
        this.destination = destination;
        this.marker = marker;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    public NavyAnchor destination() {
        return destination;
    }

    public NavyAnchor marker() {
        return marker;
    }

    @Override
    public boolean canUse() {
        // canContinueToUse delegates here, so a siege hold interrupts a running move, and the gate
        // state is logged on every poll while held.
        boolean held = unit.shouldHoldSiegeAttackMovePosition();
        if (!finished && held)
            NavyBoardingDebug.state(unit, "navy_move_gate", "siege_hold", () -> "target=" + destination);
        return !finished && !held;
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // A rejected order finishes at once; the home anchor is cleared only if it still points at
        // this destination, then the queue advances.
        if (!ManualOrderAdmission.canMove(unit, destination)) {
            this.finished = true;
            if (Objects.equals(unit.getNavyHomeAnchor(), destination)) unit.setNavyHomeAnchor(null);
            this.executeNext();
            return;
        }
        unit.clearIdleFacingDirection();
        unit.setCommandHold(false);
        unit.setNavyHomeAnchor(destination);
        unit.startMoveCommand(movementId);
    }

    @Override
    public void tick() {
        // While crew-dependent logic is blocked, the tick is skipped without finishing, so the
        // move resumes later.
        if (!unit.canExecuteCrewDependentLogic()) {
            NavyBoardingDebug.state(unit, "navy_move_gate", "crew_logic_blocked", () -> "target=" + destination
                    + " passenger=" + unit.isPassenger()
                    + " independent=" + unit.canUseIndependentNavigation()
                    + " noAi=" + unit.isNoAi()
                    + " recalled=" + unit.isArmyRecallFrozen());
            return;
        }
        if (manualSurfaceMovement.tick(unit, destination, 1.0)) return;
        // A null projection means the destination has no world position for this body, and the
        // tick does nothing.
        Vec3 world = NavySurfaceQuery.project(DeckTraversal.body(unit), destination);
        NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
        BaseCombatNavigation navigation = NavyNavigation.owner(unit);
        // With no deck navigator, the unit first embarks toward the destination through the owning
        // navigation's deck component.
        if (deck == null && world != null && navigation != null) {
            navigation.deck().embark(destination, 1.0);
            return;
        }
        if (world != null && deck != null) {
            Entity body = DeckTraversal.body(unit);
            Vec3 delta = body.position().subtract(world);
            CombatSurfaceTarget current = CombatSurfaceTarget.capture(unit);
            // Arrival needs either the captured surface to match the destination's surface, or the
            // hull seam test to pass when the unit stands where two hulls meet.
            boolean sameSurface = current != null && current.sameSurface(CombatSurfaceTarget.anchored(destination));
            // Arrived only when standing on the destination surface within 0.2 blocks horizontally
            if ((sameSurface
                    || NavyTargetArrival.atHullSeam(body, current == null ? null : current.anchor(), destination, world))
                    && NavyPlatformService.standingNow(body)
                    && delta.horizontalDistanceSqr() < 0.2 * 0.2 && Math.abs(delta.y) < 0.3) {
                // For example, an offset of (0.15, 0.1, 0.1) gives 0.0325, under 0.04, and a
                // vertical gap of 0.1, so the move completes.
                this.finished = true;
                unit.markMoveCommandArrived();
                this.executeNext();
            } else
                deck.request(destination, 1.0, null);
            return;
        }
    }

    @Override
    public void stop() {
        manualSurfaceMovement.stopped();
        // Stops the unit's own navigation and not the deck owner's, which tick may have used for
        // embarking.
        BaseCombatNavigation navigation = unit.getOwnCombatNavigation();
        if (navigation != null) navigation.stop();
    }

    @Override
    public void executeNext() {
        this.unit.setShouldExecuteNext(true);
        this.unit.goalFinished();
    }

    @Override
    public void updateEntityReference(BaseCombatEntity newEntity) {
        this.unit = newEntity;
    }
}
