/*
 * Turns group move orders and single-unit pursuit or point moves into ground or naval movement,
 * and tracks which navigation paths it started. prepare and prepareReturn build a Plan of per-unit
 * placements, and readiness checks it. issue then either hands a ground plan to FormationManager
 * or queues one CombatSurfaceMoveGoal per unit under a shared movement id. moveIfNaval, mayPursue,
 * movePointIfNaval and moveLocalRetreat decide each call whether naval handling applies, and
 * record pursuit paths, point paths, withheld units and paused pursuits in static weak maps, so
 * later calls stop only paths this class created. A pause survives preservePausedPursuit only
 * while the unit's command, queue, target and deck route stay identical.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyWaterRescue;
import minelio.hundred_years_war.main.entity.entities.siege.PositionAttackable;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.goals.CombatSurfaceMoveGoal;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.NavyAttackMoveBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyHybridPath;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyNavigation;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;

/** Movement and pursuit orders for combat units across ground and naval surfaces. */
public final class CombatSurfaceOrders {
    /**
     * ALLOWED lets pursuit proceed, WAITING lets pursuit be paused on the deck instead of
     * withheld, and DENIED withholds it; readiness only ever returns ALLOWED or DENIED.
     */
    public enum PursuitPermission { ALLOWED, WAITING, DENIED }

    /**
     * Units whose pursuit is currently withheld; the value is only a marker that lets
     * withholdPursuit tell a first withholding from a repeat, and weak keys drop entries once a
     * unit is no longer referenced.
     */
    private static final java.util.Map<BaseCombatEntity, Boolean> WITHHELD_PURSUIT = new java.util.WeakHashMap<>();
    /**
     * The path the unit's navigation held right after a deck pursuit request succeeded;
     * withholdPursuit stops the current path only if it is still this same instance.
     */
    private static final java.util.Map<BaseCombatEntity, WeakReference<Path>> PURSUIT_ROUTES = new java.util.WeakHashMap<>();
    /**
     * A point move's target and the path created for it, held weakly so that a replaced or
     * collected path no longer compares equal by identity.
     */
    private record PointRoute(CombatSurfaceTarget target, WeakReference<Path> path) {}
    private static final java.util.Map<BaseCombatEntity, PointRoute> POINT_ROUTES = new java.util.WeakHashMap<>();
    /**
     * Snapshot taken when a pursuit is paused: target, enemy, current commanded goal, the whole
     * goal queue in order and the deck's hybrid path, all compared by identity in
     * preservePausedPursuit.
     */
    private record PausedPursuit(CombatSurfaceTarget target, WeakReference<LivingEntity> enemy,
                                 WeakReference<Goal> command, List<WeakReference<Goal>> queue,
                                 WeakReference<NavyHybridPath> route) {}
    private static final java.util.Map<BaseCombatEntity, PausedPursuit> PAUSED_PURSUITS = new java.util.WeakHashMap<>();

    /**
     * One unit and the surface target that unit alone should move to.
     */
    public record Placement(BaseCombatEntity unit, CombatSurfaceTarget target) {}
    /**
     * center is the group's requested target, and naval tells issue whether to queue per-unit
     * surface goals or use ground formation movement.
     */
    public record Plan(List<Placement> placements, CombatSurfaceTarget center, boolean naval) {}

    private CombatSurfaceOrders() {}

    /**
     * Navigation whose deck navigator handles naval requests; pathNavigation below is the one
     * whose current Path is read, stored and stopped.
     */
    private static PathNavigation navalNavigation(BaseCombatEntity unit) {
        return NavyNavigation.owner(unit);
    }

    private static PathNavigation pathNavigation(BaseCombatEntity unit) {
        return NavyNavigation.pathOwner(unit);
    }

    /**
     * If any member needs naval movement, every member gets its own non-overlapping slot;
     * otherwise all share the target. A null slot aborts the whole plan, and the returned
     * placement list is unmodifiable.
     */
    public static Plan prepare(List<BaseCombatEntity> members, CombatSurfaceTarget target) {
        if (members.isEmpty() || target == null) return null;
        boolean naval = members.stream()
                .anyMatch(unit -> CombatSurfaceTarget.requiresNavalMovement(unit, target));
        List<Placement> placements = new ArrayList<>();
        // reserved and radii are parallel lists: entry j holds the feet position and clearance
        // radius of a slot already handed out, so members earlier in the list get the spots
        // nearest the center.
        List<Vec3> reserved = new ArrayList<>();
        List<Double> radii = new ArrayList<>();
        for (BaseCombatEntity unit : members) {
            CombatSurfaceTarget slot = naval ? slot(unit, target, reserved, radii) : target;
            if (slot == null) return null;
            placements.add(new Placement(unit, slot));
        }
        return new Plan(List.copyOf(placements), target, naval);
    }

    public static Plan prepareReturn(List<BaseCombatEntity> members, Map<UUID, CombatSurfaceTarget> homes,
                                     CombatSurfaceTarget center) {
        if (members.isEmpty() || center == null) return null;
        // Naval mode is decided from each member's own stored home rather than from center, and a
        // member without a home passes null here.
        boolean naval = members.stream()
                .anyMatch(unit -> CombatSurfaceTarget.requiresNavalMovement(unit, homes.get(unit.getUUID())));
        // Without naval movement the group goes together to center as an ordinary prepare plan,
        // and the stored homes are ignored.
        if (!naval) return prepare(members, center);
        // A naval return sends every member to its own stored home.
        List<Placement> placements = new ArrayList<>();
        for (BaseCombatEntity member : members) {
            CombatSurfaceTarget home = homes.get(member.getUUID());
            // One member without a stored home cancels the whole return.
            if (home == null) return null;
            placements.add(new Placement(member, home));
        }
        return new Plan(List.copyOf(placements), center, true);
    }

    public static boolean ready(Plan plan) {
        return readiness(plan) == PursuitPermission.ALLOWED;
    }

    /**
     * Every placement is checked and any single failure makes the result DENIED. Naval plans also
     * need crew-dependent logic to run. A ground plan is denied once a target needs naval
     * movement, because issue would otherwise send that unit through ground formation movement.
     */
    public static PursuitPermission readiness(Plan plan) {
        if (plan == null || plan.placements().isEmpty()) return PursuitPermission.DENIED;
        PursuitPermission result = PursuitPermission.ALLOWED;
        for (Placement placement : plan.placements()) {
            BaseCombatEntity unit = placement.unit();
            if (!unit.isAlive() || unit.isRemoved() || unit.isArmyRecallFrozen()
                    || unit.isNoAi()
                    || BaseCombatAiControl.isDisabled(unit.level().getServer())
                    || plan.naval() && !unit.canExecuteCrewDependentLogic()
                    || !plan.naval() && CombatSurfaceTarget.requiresNavalMovement(unit, placement.target())
                    || !CombatSurfaceTarget.canMove(unit, placement.target())) result = PursuitPermission.DENIED;
        }
        return result;
    }

    /**
     * Requires as many placements as members and every placed unit to be among the members;
     * membership uses List.contains, so it follows the entity's equals.
     */
    public static boolean matches(Plan plan, List<BaseCombatEntity> members) {
        return plan != null
               && plan.placements().size() == members.size()
               && plan.placements().stream().allMatch(placement -> members.contains(placement.unit()));
    }

    /**
     * True only when each unit can still reach its own placement target; a null plan counts as not
     * connected.
     */
    public static boolean remainsConnected(Plan plan) {
        return plan != null && plan.placements().stream().allMatch(placement ->
                CombatSurfaceTarget.remainsConnected(placement.unit(), placement.target()));
    }

    /**
     * Returns false with no side effects unless readiness is ALLOWED. A ground plan resolves the
     * center to a block in the first member's level and runs FormationManager inside
     * issueGroundOrder, so the goals it adds are marked automatic. A naval plan clears each unit's
     * commands while keeping its attack target, then adds one CombatSurfaceMoveGoal per unit.
     */
    public static boolean issue(Plan plan, int priority, boolean armyLine) {
        if (!ready(plan)) return false;
        List<BaseCombatEntity> members = plan.placements().stream().map(Placement::unit).toList();
        if (!plan.naval()) {
            BlockPos point = plan.center().blockPosition(members.get(0).level());
            if (point == null) return false;
            issueGroundOrder(members, () -> {
                if (armyLine) FormationManager.formMove(members, point, priority, false, "line");
                else FormationManager.moveByFormationGroups(members, point, priority, false);
            });
            return true;
        }
        // A single random id shared by every goal of this order, passed to each
        // CombatSurfaceMoveGoal.
        UUID movement = UUID.randomUUID();
        for (Placement placement : plan.placements()) {
            BaseCombatEntity unit = placement.unit();
            clearKeepingTarget(unit);
            // The last argument is true only when the order was issued at priority 1.
            unit.addCustomGoal(priority, new CombatSurfaceMoveGoal(
                    unit, placement.target(), movement, false, priority == 1));
        }
        return true;
    }

    /** Runs a ground order and marks the move goals it added as automatic ground orders. */
    public static void issueGroundOrder(List<BaseCombatEntity> members, Runnable order) {
        // Snapshot taken before the order runs, so goals that already existed can be recognised by
        // identity and left unmarked.
        var previous = remember(members);
        order.run();
        for (BaseCombatEntity member : members) {
            var before = previous.get(member.getUUID());
            java.util.function.Consumer<Goal> mark = goal -> {
                // Goals present before the order keep their flag; only new MoveToBlockGoal or
                // FormMoveGoal instances, queued or current, become automatic ground orders. A
                // member missing from the snapshot has all its move goals marked.
                if (before != null && before.stream().anyMatch(reference -> reference.get() == goal)) return;
                if (goal instanceof MoveToBlockGoal move) move.setAutomaticGroundOrder(true);
                else if (goal instanceof FormMoveGoal formMove) formMove.setAutomaticGroundOrder(true);
            };
            member.getGoalQueue().forEach(command -> mark.accept(command.goal));
            if (member.getCurrentCommandedGoal() != null) mark.accept(member.getCurrentCommandedGoal().goal);
        }
    }

    // Searches a golden-angle spiral around the target for a spot that keeps clear of the
    // spots already reserved for other members; falls back to the target itself.
    private static CombatSurfaceTarget slot(BaseCombatEntity unit, CombatSurfaceTarget target,
                                            List<Vec3> reserved, List<Double> radii) {
        // body is the entity whose width is measured and whose feet are placed, as chosen by
        // DeckTraversal.
        Entity body = DeckTraversal.body(unit);
        NavyAnchor anchor = target.anchor();
        NavySurface surface = target.isNaval() ? anchor.resolve(unit.level()) : null;
        // An unresolvable ship surface or an unknown position returns the original target
        // unchanged and reserves no space.
        if (target.isNaval() && surface == null) return target;
        Vec3 center = target.position(unit.level());
        if (center == null) return target;
        // Clearance radius is at least 0.4: a body 0.6 wide gives max(0.4, 0.38) = 0.4, while a
        // body 1.4 wide gives 0.78.
        double radius = Math.max(0.4, body.getBbWidth() * 0.5 + 0.08);
        for (int i = 0; i < 160; i++) {
            // Distance grows with the square root of i, so spots fill the area evenly: with radius
            // 0.4, i = 1 is 0.8 away, i = 4 is 1.6 and i = 159 about 10.1. Index 0 tries the exact
            // center.
            double distance = i == 0 ? 0.0 : radius * 2.0 * Math.sqrt(i);
            double angle = i * 2.399963229728653;
            Vec3 offset = new Vec3(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
            NavyAnchor candidate;
            Vec3 feet;
            if (surface != null) {
                // On a ship the offset is added in the surface's local frame, so the spiral turns
                // with the ship, and the result is then projected back into world space.
                Vec3 projected = surface.frame().world(anchor.local().add(offset));
                // A vertical segment from 0.4 above to 0.4 below the projected point must hit the
                // surface bounds; spots off the deck are skipped.
                Vec3 contact = surface.bounds()
                        .clip(projected.add(0.0, 0.4, 0.0), projected.add(0.0, -0.4, 0.0))
                        .orElse(null);
                if (contact == null) continue;
                candidate = new NavyAnchor(anchor.ship(), anchor.surface(), surface.frame().local(contact));
                feet = NavySurfaceQuery.place(body, candidate);
            } else {
                // On ground, a landing near the offset point is searched within a step height of
                // at least 0.6 and a fall distance of at most 1.25.
                feet = NavyShore.landingForBody(body, center.add(offset), Math.max(0.6,
                        DeckTraversal.step(unit)), Math.min(1.25, DeckTraversal.fall(unit, true)));
                candidate = feet == null ? null : NavyAnchor.shore(feet);
            }
            if (feet == null || candidate == null) continue;
            boolean overlap = false;
            // Two spots overlap when they are closer than the sum of both radii; with radius 0.4
            // each, feet 0.7 apart give 0.49 < 0.64 and are rejected.
            for (int j = 0; j < reserved.size(); j++) {
                double spacing = radius + radii.get(j);
                if (reserved.get(j).distanceToSqr(feet) < spacing * spacing) {
                    overlap = true;
                    break;
                }
            }
            if (overlap) continue;
            // Reserving here makes later members in the same prepare call keep clear of this spot.
            reserved.add(feet);
            radii.add(radius);
            return CombatSurfaceTarget.anchored(candidate);
        }
        // After 160 failed tries the unit shares the original target and reserves nothing.
        return target;
    }

    /**
     * Weak references to every queued goal plus the current commanded goal, keyed by UUID, so
     * goals can be compared by identity without being kept alive.
     */
    public static Map<UUID, List<WeakReference<Goal>>> remember(List<BaseCombatEntity> members) {
        Map<UUID, List<WeakReference<Goal>>> commands = new HashMap<>();
        for (BaseCombatEntity member : members) {
            List<WeakReference<Goal>> owned = new ArrayList<>();
            member.getGoalQueue().forEach(command -> owned.add(new WeakReference<>(command.goal)));
            if (member.getCurrentCommandedGoal() != null) owned.add(new WeakReference<>(member.getCurrentCommandedGoal().goal));
            commands.put(member.getUUID(), owned);
        }
        return commands;
    }

    public static void clearKeepingTarget(BaseCombatEntity unit) {
        // The attack target is read first so it can be restored after clearCommandedGoals,
        // provided it is still a valid or forced target.
        LivingEntity target = unit.getHywTarget();
        unit.clearCommandedGoals();
        // A cleared queue makes the current resolved surface the new return home.
        CombatSurfaceTarget here = CombatSurfaceTarget.capture(unit);
        // A naval capture stores a navy home anchor; otherwise the captured ground block, or null
        // when nothing could be captured, becomes the command home.
        if (here != null && here.isNaval()) unit.setNavyHomeAnchor(here.anchor());
        else unit.setCommandHomePosition(here == null ? null : here.blockPosition(unit.level()));
        if (target != null && unit.isValidOrForcedAttackTarget(target)) unit.setHywTarget(target);
    }

    /**
     * Returns true when this class took charge of the unit's pursuit for this call, whether it
     * moved, paused or withheld it, and false when ordinary ground goals should pursue. Forced
     * targets and plain ground cases also clear any withheld or paused state.
     */
    public static boolean moveIfNaval(BaseCombatEntity unit, LivingEntity enemy, double speed) {
        // A forced attack target is never handled here.
        if (unit.isCurrentForcedAttackTarget(enemy)) {
            WITHHELD_PURSUIT.remove(unit);
            PAUSED_PURSUITS.remove(unit);
            return false;
        }
        CombatSurfaceTarget target = CombatSurfaceTarget.capture(enemy);
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(unit);
        // A deck with a mixed order keeps handling here even when the target itself needs no naval
        // movement.
        boolean mixed = navalNavigation(unit) instanceof BaseCombatNavigation navigation
                && navigation.deck().hasMixedOrder();
        if (origin != null && target != null && !CombatSurfaceTarget.requiresNavalMovement(unit, target)
                && !mixed) {
            // Plain ground pursuit is left to the ordinary goals.
            WITHHELD_PURSUIT.remove(unit);
            PAUSED_PURSUITS.remove(unit);
            return false;
        }
        // If either position cannot be captured, pursuit is withheld but reported as handled, so
        // ground goals do not chase either.
        if (origin == null || target == null) {
            withholdPursuit(unit);
            return true;
        }
        // Formation permission is checked before any movement; WAITING first tries a group-owned
        // pause on the deck, and only a failed pause withholds.
        PursuitPermission permission = FormationCombatResponse.pursuitPermission(unit, enemy);
        if (permission != PursuitPermission.ALLOWED) {
            if (permission != PursuitPermission.WAITING || !pausePursuit(unit, enemy, target, true)) {
                withholdPursuit(unit);
            }
            return true;
        }
        // The move runs inside ReturnableGround.duringPursuit and its result is returned. Attempts
        // go in order: water rescue movement, then a deck pursuit request, then a pause, then
        // withholding.
        return ReturnableGround.duringPursuit(unit, enemy, () -> {
        if (!CombatSurfaceTarget.canMove(unit, target)) {
            if (!pausePursuit(unit, enemy, target, false)) withholdPursuit(unit);
            return true;
        }
        WITHHELD_PURSUIT.remove(unit);
        if (target.isNaval() && NavyWaterRescue.of(unit).moveForCombat(unit,
                target.navigationAnchor(unit.level()), speed)) {
            PAUSED_PURSUITS.remove(unit);
            return true;
        }
        // Naval pursuit runs through the deck navigator; its path is remembered as owned by pursuit.
        if (navalNavigation(unit) instanceof BaseCombatNavigation navigation
                && navigation.deck().requestCombatPursuit(target.navigationAnchor(unit.level()), speed,
                enemy.getUUID())) {
            PAUSED_PURSUITS.remove(unit);
            // Stored right after the request so that withholdPursuit can later recognise this
            // exact path.
            PURSUIT_ROUTES.put(unit, new WeakReference<>(pathNavigation(unit).getPath()));
        } else if (!pausePursuit(unit, enemy, target, false)) {
            withholdPursuit(unit);
        }
        return true;
        });
    }

    /**
     * Ends a unit's pursuit: stops combat rescue, drops any pause and marks the unit withheld.
     */
    private static void withholdPursuit(BaseCombatEntity unit) {
        NavyWaterRescue.of(unit).stopCombatRescue(unit);
        PausedPursuit paused = PAUSED_PURSUITS.remove(unit);
        // Only the first withholding stops the route; repeated calls leave it alone.
        if (WITHHELD_PURSUIT.put(unit, Boolean.TRUE) != null) return;
        // The current path is stopped only when it is the pursuit path recorded here, when
        // navigation reports a returnable pursuit target, or when the pause removed above still
        // matches the current command and deck route; a path started by another order keeps
        // running.
        Path path = pathNavigation(unit).getPath(); WeakReference<Path> owned = PURSUIT_ROUTES.remove(unit);
        boolean pursuit = pathNavigation(unit) instanceof ReturnableGround.MovementPolicy policy
                && policy.hyw$returnablePursuitTarget() != null;
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        boolean ownsPaused = paused != null && paused.command().get() == (command == null ? null : command.goal)
                && paused.route().get() != null
                && navalNavigation(unit) instanceof BaseCombatNavigation navigation
                && paused.route().get() == navigation.deck().hybridPath();
        // Stop the path only when it belongs to pursuit.
        if (pursuit || ownsPaused || path != null && owned != null && owned.get() == path) pathNavigation(unit).stop();
        // Stop direct cross-domain pursuit as well.
        if (unit.getReturnableDirectPursuitTarget() != null) unit.stopCrossDomainMovement();
    }

    /**
     * Answers whether the unit may chase the enemy now, without moving it. Reserved boarding crew
     * and a null enemy get false, a forced target gets true. Naval pursuit needs formation
     * permission ALLOWED, and every pursuit must pass canMove; a refused move tries a deck pause
     * before the paused state is dropped.
     */
    public static boolean mayPursue(BaseCombatEntity unit, LivingEntity enemy) {
        // Reserved boarding crew never pursue.
        if (NavyAttackMoveBoardingGoal.isReservedCrew(unit)) return false;
        if (enemy == null) {
            PAUSED_PURSUITS.remove(unit);
            return false;
        }
        if (unit.isCurrentForcedAttackTarget(enemy)) {
            PAUSED_PURSUITS.remove(unit);
            return true;
        }
        CombatSurfaceTarget target = CombatSurfaceTarget.capture(enemy);
        // Pursuit that needs naval movement waits for the formation's permission.
        if (CombatSurfaceTarget.requiresNavalMovement(unit, target)) {
            PursuitPermission permission = FormationCombatResponse.pursuitPermission(unit, enemy);
            if (permission != PursuitPermission.ALLOWED) {
                if (permission != PursuitPermission.WAITING || !pausePursuit(unit, enemy, target, true)) {
                    PAUSED_PURSUITS.remove(unit);
                }
                return false;
            }
        }
        return ReturnableGround.duringPursuit(unit, enemy, () -> {
        boolean allowed = CombatSurfaceTarget.canMove(unit, target);
        if (!allowed && !pausePursuit(unit, enemy, target, false)) PAUSED_PURSUITS.remove(unit);
        return allowed;
        });
    }

    /**
     * Pauses the deck navigator's combat proof at the target instead of dropping the route;
     * groupWaiting selects the owned variant used while a formation waits. On success the command,
     * queue, enemy and hybrid path are snapshotted and the withheld mark is cleared, so a later
     * withholdPursuit is not taken as a repeat. Fails when the target is null or disconnected, or
     * the navigation is not a BaseCombatNavigation.
     */
    private static boolean pausePursuit(BaseCombatEntity unit, LivingEntity enemy,
                                        CombatSurfaceTarget target, boolean groupWaiting) {
        if (target == null || !CombatSurfaceTarget.remainsConnected(unit, target)
                || !(navalNavigation(unit) instanceof BaseCombatNavigation navigation)) return false;
        NavyDeckNavigator deck = navigation.deck();
        boolean paused = groupWaiting
                ? deck.pauseOwnedCombatProof(target.navigationAnchor(unit.level()))
                : deck.pauseCombatProof(target.navigationAnchor(unit.level()));
        if (!paused) return false;
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        PAUSED_PURSUITS.put(unit, new PausedPursuit(target, new WeakReference<>(enemy),
                new WeakReference<>(command == null ? null : command.goal),
                unit.getGoalQueue().stream().map(order -> new WeakReference<>(order.goal)).toList(),
                new WeakReference<>(deck.hybridPath())));
        WITHHELD_PURSUIT.remove(unit);
        return true;
    }

    /** Keeps a paused pursuit paused while the unit's state still matches it; otherwise forgets it. */
    public static boolean preservePausedPursuit(BaseCombatEntity unit, LivingEntity enemy) {
        PausedPursuit paused = PAUSED_PURSUITS.get(unit);
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        boolean automaticCover = unit instanceof FrenchShieldCrossbowmanEntity shield
                && shield.isAutomaticPaviseDeployment();
        CombatSurfaceTarget target = CombatSurfaceTarget.capture(enemy);
        // Any mismatch forgets the pause and returns false before anything is renewed. Holding is
        // tolerated only for a shield crossbowman's automatic pavise deployment, and the enemy's
        // position may differ from the stored target only within the 0.05 passed to sameTarget.
        if (paused == null || paused.enemy().get() != enemy || enemy == null || enemy != unit.getHywTarget()
                || !enemy.isAlive() || enemy.isRemoved() || unit.isForceAttackTarget()
                || paused.command().get() != (command == null ? null : command.goal)
                || paused.queue().size() != unit.getGoalQueue().size()
                || ((unit.commandHold() || unit.isHolding()) && !automaticCover)
                || unit.getFollowTarget() != null || unit.getFollowVehicleTarget() != null
                || !unit.getPatrolPoints().isEmpty() || !unit.getNavyPatrolPoints().isEmpty()
                || unit.isArmyRecallFrozen() || unit.isNoAi()
                || !unit.canExecuteCrewDependentLogic()
                || BaseCombatAiControl.isDisabled(unit.level().getServer())
                || unit instanceof PositionAttackable position && position.hasPositionTarget()
                || unit instanceof UnloadPassengerable unload && unload.hasUnloadTarget()
                || target == null || !paused.target().sameTarget(target, 0.05)
                || !(navalNavigation(unit) instanceof BaseCombatNavigation navigation)
                || paused.route().get() == null || paused.route().get() != navigation.deck().hybridPath()) {
            PAUSED_PURSUITS.remove(unit);
            return false;
        }
        // The queue sizes already matched, so index stays inside the snapshot; each queued goal
        // must be the same instance at the same position.
        int index = 0;
        for (PrioritizedGoal order : unit.getGoalQueue()) {
            if (paused.queue().get(index++).get() != order.goal) { PAUSED_PURSUITS.remove(unit); return false; }
        }
        // Renews the owned pause at the stored target, not the freshly captured one; if the deck
        // refuses, the pause is forgotten.
        if (navigation.deck().pauseOwnedCombatProof(paused.target().navigationAnchor(unit.level()))) {
            return true;
        }
        PAUSED_PURSUITS.remove(unit);
        return false;
    }

    /** The unit's stored home as a surface target, or null when it has none. */
    public static CombatSurfaceTarget home(BaseCombatEntity unit) {
        // A navy home anchor takes precedence over a ground home position.
        if (unit.getNavyHomeAnchor() != null) return CombatSurfaceTarget.anchored(unit.getNavyHomeAnchor());
        return unit.getHomePosition() == null ? null : CombatSurfaceTarget.ground(unit.getHomePosition());
    }

    /** Sends one unit back to its stored home; returns false when the ordinary movement should handle it. */
    public static boolean moveHomeIfNaval(BaseCombatEntity unit, double speed) {
        CombatSurfaceTarget target = home(unit);
        // A handled naval move wins; otherwise a non-galley unit with a navy home walks to the
        // anchor's world position, using automatic ground movement where the navigation offers it.
        if (movePointIfNaval(unit, target, speed)) return true;
        // A non-galley unit with a naval home that needs no naval route walks there on ground.
        if (unit.getNavyHomeAnchor() != null && !(unit instanceof AbstractGalleyEntity)) {
            Vec3 point = target == null ? null : target.position(unit.level());
            // A missing position or a failed path withholds both point and pursuit, while success
            // records the path as owned by this point move; either way true is returned so the
            // caller does nothing further.
            if (point == null || (unit.getNavigation() instanceof minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation navigation
                    ? !navigation.moveToAutomaticGround(point.x, point.y, point.z, speed)
                    : !unit.getNavigation().moveTo(point.x, point.y, point.z, speed))) {
                withholdPoint(unit);
            } else rememberPoint(unit, target);
            return true;
        }
        return false;
    }

    /** Moves one unit to a target that needs naval movement; returns false when it needs none. */
    public static boolean movePointIfNaval(BaseCombatEntity unit, CombatSurfaceTarget target,
                                           double speed) {
        // Galleys always use their ordinary movement.
        if (unit instanceof AbstractGalleyEntity) return false;
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(unit);
        // Missing positions count as handled but stopped, so the caller does not start a move of
        // its own.
        if (origin == null || target == null) { withholdPoint(unit); return true; }
        boolean mixed = navalNavigation(unit) instanceof BaseCombatNavigation navigation && navigation.deck().hasMixedOrder();
        if (!CombatSurfaceTarget.requiresNavalMovement(unit, target) && !mixed) return false; // no naval movement needed
        // A successful move records its path. A failed one tries to pause the deck proof while the
        // target stays connected and withholds only if that also fails; in the pause case no point
        // route is recorded.
        if (CombatSurfaceTarget.canMove(unit, target) && CombatSurfaceTarget.move(unit, target, speed)) {
            rememberPoint(unit, target);
        } else if (!CombatSurfaceTarget.remainsConnected(unit, target)
                || !(navalNavigation(unit) instanceof BaseCombatNavigation navigation)
                || !navigation.deck().pauseCombatProof(target.navigationAnchor(unit.level()))) {
            withholdPoint(unit);
        }
        return true;
    }

    /**
     * Retreats from a threat toward a desired point: on a naval surface the unit moves at most four
     * blocks across its own surface, on ground it moves to a landing spot near the point.
     */
    public static void moveLocalRetreat(BaseCombatEntity unit, LivingEntity threat, Vec3 desired, double speed) {
        // Galleys skip surface handling and move straight toward the desired point.
        if (unit instanceof AbstractGalleyEntity) { unit.getNavigation().moveTo(desired.x, desired.y, desired.z, speed); return; }
        CombatSurfaceTarget origin = CombatSurfaceTarget.capture(unit);
        if (origin == null) { withholdPoint(unit); return; }
        ReturnableGround.duringPursuit(unit, threat, () -> {
        var body = DeckTraversal.body(unit);
        if (origin.isNaval()) {
            NavyAnchor anchor = origin.anchor(); NavySurface surface = anchor.resolve(unit.level());
            if (surface == null) { withholdPoint(unit); return false; }
            Vec3 delta = desired.subtract(body.position());
            // Naval retreat is capped at 4 blocks: a desired point 10 blocks away gives a waypoint
            // 4 blocks along the same direction, while one 3 blocks away (9 < 16) is used as it
            // is.
            Vec3 waypoint = delta.lengthSqr() > 16.0
                    ? body.position().add(delta.normalize().scale(4.0)) : desired;
            NavyAnchor candidate = new NavyAnchor(anchor.ship(), anchor.surface(), surface.frame().local(waypoint));
            // The waypoint is placed onto the same ship surface; a failed placement, or a
            // DeckTraversal plan that is not exactly TRUE, withholds instead.
            Vec3 feet = NavySurfaceQuery.place(body, candidate);
            if (feet == null) { withholdPoint(unit); return false; }
            CombatSurfaceTarget destination = CombatSurfaceTarget.anchored(new NavyAnchor(anchor.ship(),
                    anchor.surface(), surface.frame().local(feet)));
            if (!Boolean.TRUE.equals(DeckTraversal.planned(unit, origin.navigationAnchor(unit.level()), destination.anchor(), true))) {
                withholdPoint(unit); return false;
            }
            // The result of movePointIfNaval is not checked; true is returned once the route was
            // planned.
            movePointIfNaval(unit, destination, speed); return true;
        }
        Vec3 feet = NavyShore.landingForBody(body, desired,
                Math.max(0.6, DeckTraversal.step(unit)), Math.min(1.25, DeckTraversal.fall(unit, true)));
        if (feet == null) { withholdPoint(unit); return false; }
        CombatSurfaceTarget destination = CombatSurfaceTarget.anchored(NavyAnchor.shore(feet));
        // Ground retreat needs a BaseCombatNavigation; any other navigation withholds instead of
        // moving.
        net.minecraft.world.entity.ai.navigation.PathNavigation current = unit.getNavigation();
        if (!(current instanceof minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation navigation)
                || !navigation.moveToAutomaticGround(feet.x, feet.y, feet.z, speed)) {
            withholdPoint(unit);
        } else rememberPoint(unit, destination);
        return true;
        });
    }

    private static void rememberPoint(BaseCombatEntity unit, CombatSurfaceTarget target) {
        WITHHELD_PURSUIT.remove(unit); // a point route ends any withheld pursuit
        // Captures the path right after the move so stopOwnedPoint can compare instances later;
        // this replaces any earlier point route.
        POINT_ROUTES.put(unit, new PointRoute(target, new WeakReference<>(pathNavigation(unit).getPath())));
    }

    /**
     * Forgets the point route and stops navigation only when the current path is the very path
     * recorded for it.
     */
    public static void stopOwnedPoint(BaseCombatEntity unit) {
        PointRoute route = POINT_ROUTES.remove(unit);
        if (route != null && route.path().get() != null && route.path().get() == pathNavigation(unit).getPath()) {
            pathNavigation(unit).stop();
        }
    }

    /**
     * Stops the owned point route first and then withholds pursuit, so paths owned by either kind
     * of order end.
     */
    private static void withholdPoint(BaseCombatEntity unit) {
        stopOwnedPoint(unit);
        withholdPursuit(unit);
    }
}
