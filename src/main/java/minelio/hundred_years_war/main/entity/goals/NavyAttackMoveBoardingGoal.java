/*
 * Drives a galley, while it carries out its owner's attack-move order, to close on a hostile
 * target and put its own crew aboard. canUse scans for a visible, boardable enemy and picks an
 * entrance, which is either a hull in the target's connected group or a sampled shore landing.
 * tick then steers the ship, plans passages and builds a bridge. engage hands out targets and
 * moves to crew units and keeps one keeper back on board. maintain and canContinueToUse re-check
 * the order, the enemy and the connection, and abandon records the failed situation so later scans
 * skip the same enemy until something changes.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingTargets;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyDocking;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyDockingManeuver;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipDeckGeometry;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.entity.navigation.navy.DeckTraversal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyCombatTargets;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationCombatResponse;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Claims both MOVE and LOOK, so other goals wanting either flag cannot run alongside it while it
 * is active.
 */
public final class NavyAttackMoveBoardingGoal extends Goal {
    private static final double OBSERVATION_RANGE = 64;
    private static final double MAX_OBSERVATION_RANGE = 128;
    /**
     * Links each keeper unit to the goal that reserved it, so the static isReservedCrew can answer
     * for any unit. Guava weak keys compare by identity and drop entries once the unit is
     * collected, and the weak value lets a discarded goal be collected too.
     */
    private static final java.util.Map<BaseCombatEntity, java.lang.ref.WeakReference<NavyAttackMoveBoardingGoal>> RESERVED =
            new com.google.common.collect.MapMaker().weakKeys().makeMap();

    private final AbstractGalleyEntity ship;
    /**
     * Random per-goal key passed to NavyDocking.hold and release, so this goal only releases the
     * docking hold it took itself.
     */
    private final UUID lock = UUID.randomUUID();
    private final NavyDocking.Window window = new NavyDocking.Window();
    private final NavyDockingManeuver maneuver = new NavyDockingManeuver();

    private Goal command;
    private LivingEntity enemy;
    private NavyAnchor lastObservedAnchor;
    private long lastObservedTick = Long.MIN_VALUE;
    private NavyAnchor entrance;
    private NavyAnchor landing;
    private NavyDocking.Approach approach;
    private NavyDocking.Plan plan;
    /**
     * A shore anchor paired with the maneuver alternative index to retry it with once it has been
     * deferred.
     */
    private record ShoreOption(NavyAnchor anchor, int alternative) {}
    /**
     * FIFO of deferred shore anchors; shoreEntrance drains it only after the 81 fresh samples are
     * used up.
     */
    private final ArrayDeque<ShoreOption> shoreAlternatives = new ArrayDeque<>();
    /**
     * Deck-local crew origins from the latest refresh. tick treats null as "no origins" by
     * chasing, and an empty set as "no access" by stopping.
     */
    private Set<Vec3> boardingOrigins;
    /**
     * Crew unit held back on the ship during engagement; it is also the key under which this goal
     * is stored in RESERVED.
     */
    private BaseCombatEntity keeper;
    private boolean active;
    private boolean engaged;
    /**
     * Processed ticks since start; it drives the 3600-tick approach timeout and the every-5/10/20
     * cadences keyed on elapsed % n == 1.
     */
    private int elapsed;
    /**
     * Maneuver alternative index for the current entrance; once it reaches
     * NavyDocking.approachLimit, the approach is abandoned.
     */
    private int alternative;
    /**
     * Accumulated stall ticks, compared against the stall limit to force a berth reselection.
     */
    private int stalled;
    /**
     * Count of fresh shore samples drawn so far, capped at 81 by shoreEntrance.
     */
    private int shoreCandidate;
    /**
     * Grows by 10 at each engagement evaluation where no dispatched unit has work, and resets to 0
     * when one does.
     */
    private int idleEngagement;
    private long lastEngagementTick = Long.MIN_VALUE;
    /**
     * Snapshot taken by abandon: enemy, command, ship and enemy positions, condition hashes and
     * terrain watcher. canUse skips a candidate only while every part still matches.
     */
    private UUID failedEnemy;
    private Goal failedCommand;
    private Vec3 failedFrom;
    private Vec3 failedAt;
    private long failedConditions;
    private long failedCrewConditions;
    private boolean failedIdle;
    private ExhaustedPathResult failedTerrain;
    /**
     * Units sent or observed fighting during engagement. The weak references let dead units drop
     * out, and the list is pruned each evaluation.
     */
    private final List<java.lang.ref.WeakReference<BaseCombatEntity>> dispatched = new ArrayList<>();
    /**
     * For each unit moved by CombatSurfaceOrders here, the goals that were then in its queue, so
     * hasAutomaticWork can tell whether those moves are still pending.
     */
    private final java.util.Map<BaseCombatEntity, List<java.lang.ref.WeakReference<Goal>>> ownedCrewMoves = new WeakHashMap<>();
    /**
     * Game time before which canUse will not scan again; it is raised to 20 ticks after each scan
     * or stop and to 100 after abandon or no access.
     */
    private long nextScan;
    /**
     * Game time of the last processed tick, used to skip repeat calls within one tick and to
     * detect skipped ticks.
     */
    private long lastTick = Long.MIN_VALUE;
    /**
     * Ship position relative to the shore entrance at the last 20-tick stall check; progressYaw is
     * the yaw taken at the same moment.
     */
    private Vec3 progress;
    /**
     * Horizontal unit vector from the entrance point toward the ship, passed to maneuver.approach.
     */
    private Vec3 bearing;
    private float progressYaw;
    /**
     * Maneuver progress revision seen at the last check; maneuverAdvanced reports progress only
     * when the revision rises above it.
     */
    private long maneuverProgress;
    private boolean needsProgressBaseline = true;
    /**
     * The elapsed value at the previous target-ship stall check; -1 means none yet, so the first
     * check adds no stall ticks.
     */
    private int lastManeuverCheck = -1;

    public NavyAttackMoveBoardingGoal(AbstractGalleyEntity ship) {
        this.ship = ship;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Holds only while the ship's current commanded goal is the captured command at priority 3 and
     * is a MoveGoal. The ship must also be owned, unarmed, alive, AI-driven, not player-operated,
     * not holding, on auto-combat strategy and crewed, and the server-wide AI control must not be
     * disabled.
     */
    private boolean ownsOrder() {
        PrioritizedGoal order = ship.getCurrentCommandedGoal();
        return order != null && order.goal == command
                && order.priority == 3
                && order.goal instanceof MoveGoal
                && ship.getOwnerUUID() != null
                && !ship.hasShipWeapons()
                && ship.isAlive()
                && !ship.isRemoved()
                && !ship.isNoAi()
                && !ship.isArmyRecallFrozen()
                && !ship.isPlayerOperating()
                && !ship.commandHold()
                && !ship.isHolding()
                && ship.isAutoCombatStrategy()
                && ship.canExecuteCrewDependentLogic()
                && !BaseCombatAiControl.isDisabled(ship.level().getServer());
    }

    @Override
    public boolean canUse() {
        // While running, eligibility is only whether the order is still owned; enemy checks are
        // left to canContinueToUse and maintain.
        if (active) return ownsOrder();
        if (!ship.isMoveAttackCommandActive() || ship.level().getGameTime() < nextScan) return false;
        // The scan throttle is set before the eligibility checks, so even a rejected order waits
        // 20 ticks before the next scan.
        nextScan = ship.level().getGameTime() + 20;
        // Captures the order first because ownsOrder compares against command; on failure it is
        // cleared again so nothing stale remains.
        command = ship.getCurrentCommandedGoal().goal;
        if (!ownsOrder()) { command = null; return false; }
        double range = observationRange();
        // The search box extends range horizontally and at least 4 (or range/2) vertically. With
        // range 100, that is ±100 on x and z and ±50 on y.
        List<LivingEntity> candidates = ship.level().getEntitiesOfClass(
                LivingEntity.class,
                ship.getBoundingBox().inflate(range, Math.max(4, range / 2), range),
                this::hostile
        );
        candidates.sort(Comparator.comparingDouble(entity -> ship.distanceToSqr(entity)));
        // Only the 32 nearest candidates are considered, nearest first.
        for (int i = 0; i < Math.min(32, candidates.size()); i++) {
            LivingEntity candidate = candidates.get(i);
            // Skips the enemy recorded by abandon while the command is the same, both ship and
            // enemy are within 2 blocks (squared distance under 4) of their recorded spots, both
            // condition hashes match and the terrain watcher is still valid. Any change makes the
            // enemy selectable again.
            if (candidate.getUUID().equals(failedEnemy) && command == failedCommand
                    && ship.position().distanceToSqr(failedFrom) < 4
                    && candidate.position().distanceToSqr(failedAt) < 4
                    && failedConditions == conditions(candidate) && failedCrewConditions == crewConditions()
                    && failedTerrain != null && failedTerrain.validFor(List.of(ship))) continue;
            // Observation, not memory, is the authority for combat selection.
            if (!ship.hasCombatTargetVisibility(candidate)) continue;
            CombatSurfaceTarget target = CombatSurfaceTarget.capture(candidate);
            if (!NavyBoardingTargets.eligible(candidate, target)) continue;
            // A new selection drops any old failure record, including its terrain watcher.
            clearFailure();
            enemy = candidate;
            rememberObservation(target);
            AbstractGalleyEntity targetShip = target.isNaval()
                    ? NavyIndex.get(ship.level(), target.anchor().ship()) : null;
            // For a naval target the nearest hull of its group is chosen now; for a land target
            // the entrance stays null until tick samples the shore.
            entrance = targetShip == null ? null : targetEntrance(targetShip, 0);
            debug("selected", "candidate");
            return true;
        }
        command = null;
        return false;
    }

    /**
     * The range is the largest of 64, the ship's follow range and the follow range of each
     * participating AI crew unit, capped at 128. With the ship at 48 and a crew unit at 100 it
     * gives 100; a unit at 200 gives 128.
     */
    private double observationRange() {
        double range = Math.max(OBSERVATION_RANGE, ship.getAttributeValue(Attributes.FOLLOW_RANGE));
        for (BaseCombatEntity unit : crew()) if (mayParticipate(unit) && !unit.isNoAi()) {
            range = Math.max(range, unit.getAttributeValue(Attributes.FOLLOW_RANGE));
        }
        return Math.min(MAX_OBSERVATION_RANGE, range);
    }

    /**
     * Target filter shared by the scan and by the per-tick checks. It rejects the ship itself,
     * dead or removed entities, spectators, creative players, other dimensions, protected or
     * blacklisted relations and riders in internal seats. It then requires either an enemy
     * relation or a target the ship already knows.
     */
    private boolean hostile(LivingEntity candidate) {
        return candidate != ship && candidate.isAlive() && !candidate.isRemoved()
                && !candidate.isSpectator()
                && candidate.level() == ship.level()
                && !(candidate instanceof Player player && player.isCreative())
                && !ServerRelationHelper.isRelationProtected(ship, candidate)
                && !CombatTargetingHelper.isBlacklistedTarget(ship, candidate)
                && !CombatTargetingHelper.isHostileAllyTarget(ship, candidate)
                && !CombatTargetingHelper.shouldRejectInvisibleBaseCombatTarget(ship, candidate)
                && !CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(candidate)
                && !(candidate.getVehicle() instanceof MultiSeatVehicle vehicle
                && vehicle.getSeatForEntity(candidate)
                .map(seat -> seat.getType() == MultiSeatVehicle.SeatType.INTERNAL)
                .orElse(false))
                && (ServerRelationHelper.isEnemyRelation(ship, candidate)
                        || ship.isKnownCombatTarget(candidate));
    }

    @Override
    public boolean canContinueToUse() {
        if (!active) return false;
        if (!ownsOrder()) {
            debug("eligibility_lost", "order_invalid");
            return false;
        }
        if (enemy == null) {
            debug("eligibility_lost", "enemy_missing");
            return false;
        }
        // Once engaged and still connected to the entrance, losing hostility does not end the
        // goal; maintain and tick then only hold the completed connection.
        if (!hostile(enemy) && !completedConnection()) {
            debug("eligibility_lost", "enemy_not_hostile");
            return false;
        }
        return true;
    }

    @Override
    public boolean requiresUpdateEveryTick() { return true; }

    @Override
    public void start() {
        active = true;
        engaged = false;
        idleEngagement = 0;
        shoreCandidate = 0;
        stalled = alternative = elapsed = 0;
        landing = null;
        dispatched.clear();
        ownedCrewMoves.clear();
        lastEngagementTick = Long.MIN_VALUE;
        shoreAlternatives.clear();
        boardingOrigins = null;
        lastManeuverCheck = -1;
        progress = null;
        progressYaw = ship.getYRot();
        bearing = null;
        resetManeuver();
        ship.clearIdleFacingDirection();
    }

    /**
     * Public view of whether the goal is running; an active goal whose order lapsed reports false.
     */
    public boolean active() { return active && ownsOrder(); }
    /**
     * NaN signals that no yaw is wanted: this happens when inactive, engaged, while the docking
     * window is fixed, or with no current approach.
     */
    public float desiredYaw() {
        return active() && !engaged && !window.fixed() && approach != null
                ? maneuver.desiredYaw() : Float.NaN;
    }

    /**
     * Called from outside the goal selector. It drops a failure record once the ship's commanded
     * goal differs from the one that failed, then re-checks order, enemy and connection on its own
     * schedule.
     */
    public void maintain() {
        if (failedTerrain != null && (ship.getCurrentCommandedGoal() == null
                || ship.getCurrentCommandedGoal().goal != failedCommand)) {
            clearFailure();
        }
        if (!active) return;
        if (!ownsOrder()) {
            stop("maintain/order_invalid");
            return;
        }
        if (enemy == null) {
            stop("maintain/enemy_missing");
            return;
        }
        if (!hostile(enemy)) {
            if (completedConnection()) retainCompletedConnection();
            else stop("maintain/enemy_not_hostile");
            return;
        }
        // While engaged, verifies that the ship is still linked to the entrance and the enemy's
        // hull before engaging again. A null entrance counts as linked only if the ship and enemy
        // share a collective; a world entrance needs an open edge to it; a ship entrance needs the
        // same connected component.
        if (engaged) {
            CombatSurfaceTarget observed = CombatSurfaceTarget.capture(enemy);
            rememberObservation(observed);
            if (!NavyBoardingTargets.eligible(enemy, observed)) {
                stop("target_not_boardable");
                return;
            }
            AbstractGalleyEntity destination = observed != null && observed.isNaval()
                    ? NavyIndex.get(ship.level(), observed.anchor().ship()) : null;
            boolean connected = entrance == null
                    ? NavyCombatTargets.sameCollective(ship, enemy)
                    : entrance.isWorld()
                    ? ship.getNavyConnections().stream().anyMatch(edge -> !edge.closing()
                    && NavyConnections.matchesTarget(edge, entrance))
                    : connectedEntrance();
            if (!connected) {
                abandon("entrance_disconnected");
                return;
            }
            if (destination != null && !NavyConnections.sameComponent(ship, destination)) {
                abandon("enemy_surface_disconnected");
                return;
            }
            engage();
        }
    }

    /**
     * True when the entrance hull is loaded and in the same connected component as this ship.
     */
    private boolean connectedEntrance() {
        AbstractGalleyEntity other = NavyIndex.get(ship.level(), entrance.ship());
        return other != null && NavyConnections.sameComponent(ship, other);
    }

    /**
     * Engaged with a still-open link to the entrance; checked the same way as the entrance test in
     * maintain.
     */
    private boolean completedConnection() {
        return engaged && entrance != null && (entrance.isWorld()
                ? ship.getNavyConnections().stream().anyMatch(edge -> !edge.closing()
                && NavyConnections.matchesTarget(edge, entrance))
                : connectedEntrance());
    }

    /**
     * Keeps the link but drops the keeper, maneuver and docking hold, and stops navigation, so the
     * ship stays put while its crew fights on.
     */
    private void retainCompletedConnection() {
        releaseKeeper();
        resetManeuver();
        NavyDocking.release(lock);
        ship.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (!active() || enemy == null) return;
        if (!hostile(enemy)) {
            if (completedConnection()) retainCompletedConnection();
            return;
        }
        long now = ship.level().getGameTime();
        // Only the first call within a game tick is processed.
        if (lastTick == now) return;
        // A gap of more than one game tick invalidates the docking window and plan, since they
        // assume continuous ticks.
        if (lastTick != Long.MIN_VALUE && now != lastTick + 1) resetAdjustment();
        lastTick = now;
        CombatSurfaceTarget observed = CombatSurfaceTarget.capture(enemy);
        rememberObservation(observed);
        if (!NavyBoardingTargets.eligible(enemy, observed)) {
            stop("target_not_boardable");
            return;
        }
        if (engaged) {
            engage();
            return;
        }
        // Already sharing a collective with the enemy means no approach is needed.
        if (NavyCombatTargets.sameCollective(ship, enemy)) {
            beginEngagement("same_collective");
            return;
        }
        // Measured in processed ticks, so the approach is abandoned after 3600 of them.
        if (++elapsed > 3600) {
            abandon("approach_timeout");
            return;
        }
        // A naval target needs an entrance hull inside its current connected group; the entrance
        // is re-picked whenever the group changes or the old entrance is a shore point. Otherwise
        // a leftover hull entrance is dropped so a shore point is sampled instead.
        if (observed.isNaval()) {
            AbstractGalleyEntity target = NavyIndex.get(ship.level(), observed.anchor().ship());
            // An unloaded or recall-frozen target hull pauses the approach without ending it.
            if (target == null || target.isArmyRecallFrozen()) {
                resetAdjustment();
                ship.getNavigation().stop();
                return;
            }
            if (entrance == null || entrance.isWorld()
                    || NavyConnections.component(target).stream().noneMatch(member ->
                    member.getUUID().equals(entrance.ship()))) {
                entrance = targetEntrance(target, 0);
                resetAdjustment();
                bearing = null;
                stalled = alternative = 0;
                progress = null;
            }
        } else if (entrance != null && !entrance.isWorld()) {
            entrance = null;
            resetAdjustment();
            bearing = null;
            stalled = shoreCandidate = 0;
            progress = null;
            shoreAlternatives.clear();
        }
        if (entrance == null) {
            // Shore sampling runs on every fifth processed tick. It gives up only after all 81
            // fresh samples are used and no deferred option remains.
            if (elapsed % 5 != 1) return;
            entrance = shoreEntrance(observed.position(ship.level()));
            if (entrance == null) {
                ship.getNavigation().stop();
                if (shoreCandidate >= 81 && shoreAlternatives.isEmpty()) {
                    abandon("shore_candidates_exhausted");
                }
                return;
            }
            bearing = null;
            progress = null;
            resetManeuver();
        }
        AbstractGalleyEntity target = entrance.isWorld()
                ? null : NavyIndex.get(ship.level(), entrance.ship());
        if ((!entrance.isWorld() && target == null)
                || (target != null && target.isArmyRecallFrozen())) {
            ship.getNavigation().stop();
            resetAdjustment();
            return;
        }
        // Touching the entrance hull's component already counts as boarded access.
        if (target != null && NavyConnections.sameComponent(ship, target)) {
            beginEngagement("connected");
            return;
        }
        if (!NavyConnections.prepareTarget(ship, entrance)) {
            ship.getNavigation().stop();
            resetAdjustment();
            return;
        }
        // When docking needs nothing, engagement starts at once.
        if (NavyDocking.required(ship) == 0) {
            beginEngagement("required_zero");
            return;
        }
        if (bearing == null) {
            // Horizontal direction from the entrance toward the ship.
            Vec3 point = target == null ? entrance.local() : target.position();
            bearing = ship.position().subtract(point).multiply(1, 0, 1).normalize();
            // Covers the ship sitting right over the point: the normalized vector is then near
            // zero, so a fixed x-axis bearing is used.
            if (bearing.lengthSqr() < 0.5) bearing = new Vec3(1, 0, 0);
        }
        // Deck origins are refreshed every fifth tick because crew() and accessibility checks walk
        // every onboard entity.
        if (elapsed % 5 == 1) boardingOrigins = boardingOrigins();
        if (boardingOrigins == null) {
            clearPlan();
            if (target != null && elapsed % 5 == 1) maneuver.chase(ship, entrance, 1);
            return;
        }
        if (boardingOrigins.isEmpty()) {
            stop("no_boarding_access");
            // Assigned after stop, which only raises nextScan to now + 20, so this longer 100-tick
            // backoff wins.
            nextScan = now + 100;
            return;
        }
        // The held plan is revalidated every tick against the current origins, and dropped once no
        // passages remain.
        if (plan != null) plan = NavyDocking.revalidate(ship, plan, boardingOrigins);
        if (plan != null && plan.passages().isEmpty()) clearPlan();
        // A new plan is tried every tenth tick unless the window is fixed. It replaces the held
        // plan only when it has at least as many passages.
        if (!window.fixed() && elapsed % 10 == 1 && NavyDocking.mayPlan(ship, entrance)) {
            NavyDocking.Plan candidate = NavyDocking.plan(ship, entrance, boardingOrigins);
            if (!candidate.passages().isEmpty() && (plan == null
                    || candidate.passages().size() >= plan.passages().size())) plan = candidate;
        }
        if (plan != null && !plan.passages().isEmpty()) {
            // The window advances with the passage count and required amount. While it is fixed
            // the ship holds its dock under this goal's lock and stays still.
            boolean ready = window.advance(now, plan.passages().size(), plan.required());
            if (window.fixed()) {
                NavyDocking.hold(ship, target, lock);
                ship.getNavigation().stop();
            }
            if (ready) {
                NavyDocking.hold(ship, target, lock);
                ship.getNavigation().stop();
                // Before building, the origins and plan are checked afresh. Only a complete plan
                // is built, and any shortfall resets the window so the approach restarts.
                boardingOrigins = boardingOrigins();
                if (boardingOrigins == null) { resetAdjustment(); return; }
                NavyDocking.Plan readyPlan = NavyDocking.revalidate(ship, plan, boardingOrigins);
                if (!readyPlan.complete()) { resetAdjustment(); return; }
                // A null result from build is treated as success: landing becomes the first
                // passage's destination, or the entrance when there are none. Any other result
                // resets the adjustment.
                if (NavyDocking.build(ship, readyPlan) == null) {
                    landing = readyPlan.passages().isEmpty()
                            ? entrance : readyPlan.passages().get(0).to();
                    beginEngagement("bridge_built");
                    return;
                }
                resetAdjustment();
            }
            if (window.fixed()) return;
        }
        if (!ship.isSailingEnabled()) return;
        // A hull target is re-approached every fifth tick. A shore target uses every fifth tick
        // until an approach exists and every twentieth after that.
        if (target != null ? elapsed % 5 != 1 : elapsed % (approach == null ? 5 : 20) != 1) return;
        NavyDocking.Approach candidate = maneuver
                .approach(ship, entrance, alternative, bearing, boardingOrigins);
        approach = candidate;
        if (candidate == null) {
            if (entrance.isWorld()) {
                deferShoreApproach();
                return;
            }
            maneuver.chase(ship, entrance, 1);
        } else {
            // Steering slows to 0.35 once the docking window has started counting ticks.
            maneuver.navigate(ship, candidate, entrance, window.ticks() > 0 ? .35 : 1);
            // The first successful navigate after a maneuver reset records a progress baseline, so
            // older revisions do not count as progress.
            if (needsProgressBaseline) {
                maneuverProgress = maneuver.progressRevision();
                needsProgressBaseline = false;
                stalled = 0;
            }
        }
        if (target != null) {
            // Adds the ticks since the last check, at most 5, when the maneuver has not advanced.
            // The first check after start adds 0.
            int checkTicks = lastManeuverCheck < 0 ? 0 : Math.min(5, elapsed - lastManeuverCheck);
            lastManeuverCheck = elapsed;
            // Counts as stalled unless the maneuver's progress revision advanced.
            stalled = maneuverAdvanced() ? 0 : stalled + checkTicks;
        } else {
            Vec3 relative = ship.position().subtract(entrance.local());
            // Shore approaches count as stalled while neither position nor yaw changes.
            if (elapsed % 20 == 1) {
                if (progress == null || relative.distanceToSqr(progress) > .25
                        || Math.abs(Mth.wrapDegrees(ship.getYRot() - progressYaw)) > 1) {
                    stalled = 0;
                    progress = relative;
                    progressYaw = ship.getYRot();
                } else stalled += 20;
            }
        }
        int stallLimit = target == null ? 100 : maneuver.stallLimit(ship);
        if (maneuver.needsAlternative() || stalled >= stallLimit) {
            NavyBoardingDebug.event(ship, "berth_reselect", () -> "reason="
                    + maneuver.alternativeReason() + " automatic=true"
                    + " attempt=" + alternative + " elapsed=" + elapsed
                    + " stationary=" + stalled + "/" + stallLimit
                    + " position=" + ship.position());
            // Shore entrances are never re-aimed in place; they go to the back of the deferred
            // queue with a higher alternative.
            if (entrance.isWorld()) {
                deferShoreApproach();
                return;
            }
            alternative++;
            stalled = 0;
            approach = null;
            resetManeuver();
            ship.getNavigation().stop();
            // For a target hull, the first five alternatives may move to another hull of the
            // group, starting fresh. If the index maps back to the same hull, it stays and the
            // higher alternative is passed to maneuver.approach.
            if (target != null && alternative < 6) {
                NavyAnchor next = targetEntrance(target, alternative);
                if (!next.ship().equals(entrance.ship())) {
                    entrance = next;
                    bearing = null;
                    progress = null;
                    resetAdjustment();
                    return;
                }
            }
        }
        if (alternative >= NavyDocking.approachLimit(entrance.isWorld())) abandon("approach_alternatives_exhausted");
    }

    /**
     * Sorts the target's connected group by distance to this ship and picks index modulo its size.
     * With 3 hulls and index 4 it returns the second nearest. The anchor names that hull as both
     * ship and surface, with a zero local offset.
     */
    private NavyAnchor targetEntrance(AbstractGalleyEntity target, int index) {
        List<AbstractGalleyEntity> group = new ArrayList<>(NavyConnections.component(target));
        group.sort(Comparator.comparingDouble(member -> ship.distanceToSqr(member)));
        AbstractGalleyEntity entry = group.isEmpty() ? target
                : group.get(Math.floorMod(index, group.size()));
        return new NavyAnchor(entry.getUUID(), entry.getUUID(), Vec3.ZERO);
    }

    /**
     * Sets alternative from the chosen option, so fresh samples start at 0 and deferred ones
     * resume at their stored index.
     */
    private NavyAnchor shoreEntrance(Vec3 near) {
        if (near == null) return null;
        // Fresh shore samples first, then previously deferred alternatives.
        NavyAnchor fresh = shoreCandidate < 81 ? nextShoreSample(near) : null;
        ShoreOption option = fresh == null ? shoreAlternatives.pollFirst()
                : new ShoreOption(fresh, 0);
        if (option == null) return null;
        alternative = option.alternative();
        return option.anchor();
    }

    /**
     * Requeues the current shore entrance with the next alternative while that stays below 20, so
     * each point gets at most 20 tries. It then clears all per-entrance state so tick samples or
     * dequeues a new entrance.
     */
    private void deferShoreApproach() {
        if (alternative + 1 < 20) {
            shoreAlternatives.addLast(new ShoreOption(entrance, alternative + 1));
        }
        entrance = null;
        approach = null;
        bearing = null;
        progress = null;
        stalled = alternative = 0;
        resetAdjustment();
        ship.getNavigation().stop();
    }

    /**
     * Each call consumes a sample index even when no landing is found, so the 81-sample cap always
     * bounds the search.
     */
    private NavyAnchor nextShoreSample(Vec3 near) {
        int index = shoreCandidate++;
        Vec3 sample;
        if (index < 45) {
            // The first 45 samples walk five lanes along the corridor from the
            // target toward the ship; the rest follow a golden-angle spiral.
            Vec3 corridor = ship.position().subtract(near).multiply(1, 0, 1);
            Vec3 side = new Vec3(-corridor.z, 0, corridor.x).normalize();
            // Lane offsets are 0, +3, -3, +6 and -6 blocks sideways. For lane 3, (3+1)/2 = 2 and
            // lane is odd, giving +6. If the ship is right over the target the side vector is zero
            // and all lanes coincide.
            int lane = index % 5;
            double lateral = lane == 0 ? 0 : ((lane + 1) / 2)
                    * (lane % 2 == 1 ? 3 : -3);
            // index/5 runs 0 to 8, so the nine steps sit at 0/8 to 8/8 of the way from the target
            // to the ship. Height is kept at most 4 above the ship.
            Vec3 along = near.add(corridor.scale((index / 5) / 8.0));
            sample = new Vec3(along.x, Math.min(near.y, ship.getY() + 4), along.z)
                    .add(side.scale(lateral));
        } else {
            int radial = index - 45;
            // Spiral samples 45 to 80 grow with radius 3·sqrt(n): n=4 gives 6 blocks, and n=35
            // (the last) gives about 17.7.
            double radius = radial == 0 ? 0 : 3 * Math.sqrt(radial);
            double angle = radial * 2.399963229728653;
            sample = near.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
        }
        Vec3 point = NavyShore.landing(ship, sample, 4, 8);
        return point == null ? null : NavyAnchor.shore(point);
    }

    private void beginEngagement(String reason) {
        resetManeuver();
        approach = null;
        engaged = true;
        debug("engaged", reason);
        engage();
    }

    /**
     * Runs on every tick while engaged but evaluates the crew only on game times divisible by 10,
     * once per such tick. It also waits while any connection in the ship's component is still
     * deploying.
     */
    private void engage() {
        if (!active()) return;
        // A shore landing keeps the dock hold so the ship stays at the bank; a hull connection
        // releases it.
        if (entrance != null && entrance.isWorld()) NavyDocking.hold(ship, null, lock);
        else NavyDocking.release(lock);
        ship.getNavigation().stop();
        // Wait while any connection in the component is still deploying.
        if (NavyConnections.component(ship).stream()
                .flatMap(member -> member.getNavyConnections().stream())
                .anyMatch(edge -> edge.stage() == NavyConnection.Stage.DEPLOYING)) return;
        long now = ship.level().getGameTime();
        if (now % 10 != 0 || lastEngagementTick == now) return;
        lastEngagementTick = now;
        List<BaseCombatEntity> crew = crew();
        reserveKeeper(crew);
        // Against a galley every boardable living thing near the connected hulls is a contact;
        // otherwise only the enemy itself is.
        List<LivingEntity> contacts = enemy instanceof AbstractGalleyEntity
                ? engagementContacts() : List.of(enemy);
        for (BaseCombatEntity unit : crew) {
            // The keeper, units not allowed to participate, units without AI and units that cannot
            // run crew logic are skipped, so only eligible units are dispatched.
            if (unit == keeper || !mayParticipate(unit) || unit.isNoAi()
                    || !unit.canExecuteCrewDependentLogic()) continue;
            // Track attacks initiated by the unit's own AI.
            if (unit.getHywTarget() != null
                    && dispatched.stream().noneMatch(reference -> reference.get() == unit)) {
                dispatched.add(new java.lang.ref.WeakReference<>(unit));
            }
            // Each idle unit takes the nearest contact it can both target and see, and formations
            // are told about it.
            LivingEntity personnel = contacts.stream()
                    .filter(unit::isValidTarget)
                    .filter(unit::hasCombatTargetVisibility)
                    .findFirst().orElse(null);
            if (unit.getHywTarget() == null && personnel != null) {
                unit.setHywTarget(personnel);
                dispatched.add(new java.lang.ref.WeakReference<>(unit));
                FormationCombatResponse.onObservedTarget(unit, personnel);
                continue;
            }
            // From here on, only units without a target when the enemy is a galley are sent to
            // board it.
            if (!(enemy instanceof AbstractGalleyEntity target) || unit.getHywTarget() != null) {
                continue;
            }
            NavyAnchor port = landing;
            if (port == null) {
                // Takes the first deck endpoint of the target, among those returned with the given
                // arguments, where this unit can be placed.
                for (Vec3 point : ShipDeckGeometry.endpoints(target, ship.position(), 32)) {
                    NavyAnchor candidate = new NavyAnchor(target.getUUID(), target.getUUID(),
                            ShipDeckGeometry.landing(target, point));
                    if (NavySurfaceQuery.place(unit, candidate) != null) {
                        port = candidate;
                        break;
                    }
                }
                if (port == null) continue;
                // Every unit receives the same placement computed once for the set.
                landing = port;
            }
            CombatSurfaceTarget destination = CombatSurfaceTarget.anchored(port);
            // Units are dispatched by one of three routes: army-managed ones by the army pass
            // below, grouped ones by a formation boarding request, and free ones by a direct
            // priority-3 move order.
            if (ArmyManager.isTacticallyManaged(unit)) {
                // Army-managed units are dispatched through the army destination below.
            } else if (FormationCombatResponse.grouped(unit)) {
                if (FormationCombatResponse.requestBoarding(unit, destination, enemy)) {
                    dispatched.add(new java.lang.ref.WeakReference<>(unit));
                }
            } else if (available(unit)) {
                CombatSurfaceOrders.Plan move =
                        CombatSurfaceOrders.prepare(List.of(unit), destination);
                if (move != null && CombatSurfaceOrders.issue(move, 3, false)) {
                    dispatched.add(new java.lang.ref.WeakReference<>(unit));
                    // Records the unit's queued and current goals just after the order is issued,
                    // so its moves can later be recognised by identity.
                    List<java.lang.ref.WeakReference<Goal>> owned = new ArrayList<>();
                    unit.getGoalQueue().forEach(order ->
                            owned.add(new java.lang.ref.WeakReference<>(order.goal)));
                    if (unit.getCurrentCommandedGoal() != null) {
                        owned.add(new java.lang.ref.WeakReference<>(
                                unit.getCurrentCommandedGoal().goal));
                    }
                    ownedCrewMoves.put(unit, owned);
                }
            }
        }
        dispatched.removeIf(reference -> reference.get() == null
                || !reference.get().isAlive() || reference.get().isRemoved());
        // Party is the current crew plus every still-live dispatched unit, including those already
        // ashore or on the enemy deck.
        List<BaseCombatEntity> party = new ArrayList<>(crew);
        for (java.lang.ref.WeakReference<BaseCombatEntity> ref : dispatched) {
            if (ref.get() != null && !party.contains(ref.get())) {
                party.add(ref.get());
            }
        }
        // Against a galley the shared destination is the chosen landing, so army and formation
        // routing waits until a landing exists; against anything else it is the enemy's current
        // surface.
        CombatSurfaceTarget armyDestination = enemy instanceof AbstractGalleyEntity
                ? landing == null ? null : CombatSurfaceTarget.anchored(landing)
                : CombatSurfaceTarget.capture(enemy);
        if (armyDestination != null
                && party.stream().anyMatch(ArmyManager::isTacticallyManaged)
                && ArmyManager.automaticBoardingDestination(
                ship, armyDestination, party, keeper)) {
            for (BaseCombatEntity unit : party) {
                if (unit == keeper || !mayParticipate(unit)
                        || !ArmyManager.isTacticallyManaged(unit)
                        || dispatched.stream().anyMatch(ref -> ref.get() == unit)) continue;
                dispatched.add(new java.lang.ref.WeakReference<>(unit));
            }
        }
        // Refresh every live boarding directive so formations and armies share
        // the same destination.
        if (armyDestination != null) {
            for (BaseCombatEntity unit : party) {
                if (unit != keeper
                        && Objects.equals(ship.getOwnerUUID(), unit.getOwnerUUID())
                        && FormationCombatResponse.hasBoardingRequest(unit)) {
                    FormationCombatResponse.requestBoarding(
                            unit, armyDestination, enemy);
                }
            }
        }
        // Engagement counts as busy while any dispatched unit still has work. After 20 idle
        // evaluations (200 game ticks at one per 10), the goal abandons and flags the failure as
        // idle.
        boolean busy = dispatched.stream()
                .map(java.lang.ref.Reference::get)
                .filter(Objects::nonNull)
                .anyMatch(this::hasAutomaticWork);
        idleEngagement = busy ? 0 : idleEngagement + 10;
        if (idleEngagement >= 200) {
            abandon("idle_engagement", true);
        }
    }

    /**
     * Order goes from most to least specific: a move issued here that is still queued or current,
     * a pending formation boarding request, then, for units still allowed to participate, a live
     * target, an unfinished path, a group path search or army orders.
     */
    private boolean hasAutomaticWork(BaseCombatEntity unit) {
        if (ship.getOwnerUUID() == null
                || !Objects.equals(ship.getOwnerUUID(), unit.getOwnerUUID())) {
            return false;
        }
        boolean ownMove = ownedCrewMoves.getOrDefault(unit, List.of()).stream().anyMatch(ref ->
                ref.get() != null && ((unit.getCurrentCommandedGoal() != null
                        && unit.getCurrentCommandedGoal().goal == ref.get())
                        || unit.getGoalQueue().stream().anyMatch(order -> order.goal == ref.get())));
        if (ownMove || FormationCombatResponse.hasBoardingRequest(unit)) return true;
        if (!mayParticipate(unit)) return false;
        return (unit.getHywTarget() != null && unit.getHywTarget().isAlive())
                || (unit.getNavigation().getPath() != null
                && !unit.getNavigation().getPath().isDone())
                || GroupPathingManager.isSearching(unit)
                || (ArmyManager.isTacticallyManaged(unit)
                && (unit.getCurrentCommandedGoal() != null
                || !unit.getGoalQueue().isEmpty()));
    }

    /**
     * The search box is the union of every connected hull's bounds inflated by 16. Galleys are
     * excluded, and only the 64 nearest survivors are tested for boardability.
     */
    private List<LivingEntity> engagementContacts() {
        // Search around every hull connected to this ship.
        AABB area = ship.getBoundingBox();
        for (AbstractGalleyEntity member : NavyConnections.component(ship)) {
            area = area.minmax(member.getBoundingBox());
        }
        List<LivingEntity> candidates = ship.level().getEntitiesOfClass(
                LivingEntity.class,
                area.inflate(16),
                nearby -> !(nearby instanceof AbstractGalleyEntity)
                        && nearby.isAlive() && !nearby.isRemoved());
        candidates.sort(Comparator.comparingDouble(entity -> ship.distanceToSqr(entity)));
        List<LivingEntity> boardable = new ArrayList<>();
        for (LivingEntity candidate : candidates.subList(0,
                Math.min(64, candidates.size()))) {
            CombatSurfaceTarget observed = CombatSurfaceTarget.capture(candidate);
            if (NavyBoardingTargets.eligible(candidate, observed)) {
                boardable.add(candidate);
            }
        }
        return boardable;
    }

    /**
     * Breadth-first walk from the onboard entities through their passengers, stopping at 512
     * distinct entities. It keeps only living combat units with the ship's owner, excluding
     * galleys, non-combat and siege units, and units riding the ship directly.
     */
    private List<BaseCombatEntity> crew() {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Entity> pending = new ArrayDeque<>(
                NavyPlatformService.onboardEntities(ship));
        List<BaseCombatEntity> result = new ArrayList<>();
        while (!pending.isEmpty() && seen.size() < 512) {
            Entity entity = pending.removeFirst();
            if (!seen.add(entity)) continue;
            pending.addAll(entity.getPassengers());
            if (entity instanceof BaseCombatEntity unit && entity.getVehicle() != ship
                    && !(unit instanceof AbstractGalleyEntity)
                    && !(unit instanceof NonCombatUnit) && !(unit instanceof SiegeUnit)
                    && unit.isAlive() && !unit.isRemoved()
                    && ship.getOwnerUUID() != null
                    && Objects.equals(ship.getOwnerUUID(), unit.getOwnerUUID())) {
                result.add(unit);
            }
        }
        return result;
    }

    /**
     * Free agents only: allowed to participate and neither in a formation nor under army control.
     */
    private boolean available(BaseCombatEntity unit) {
        return mayParticipate(unit) && !FormationCombatResponse.grouped(unit)
                && !ArmyManager.isTacticallyManaged(unit);
    }

    /**
     * Collects deck-local origins of crew standing on this ship's own surface, leaving out the
     * would-be keeper and units unable to act. Each origin carries width, step height and fall
     * allowance, and NavyDocking filters them against the hull's collision profile.
     */
    private Set<Vec3> boardingOrigins() {
        List<BaseCombatEntity> crew = crew();
        BaseCombatEntity reserved = keeperCandidate(crew);
        List<NavyDocking.DeckOrigin> origins = new ArrayList<>();
        for (BaseCombatEntity unit : crew) {
            if (unit == reserved || !mayParticipate(unit) || unit.isNoAi()
                    || !unit.canExecuteCrewDependentLogic()) continue;
            Entity body = DeckTraversal.body(unit);
            NavyAnchor anchor = NavyPlatformService.anchor(body);
            if (anchor == null || !anchor.ship().equals(ship.getUUID())
                    || !anchor.surface().equals(ship.getUUID())) continue;
            Vec3 local = ship.getNavyFrame().local(body.position());
            origins.add(new NavyDocking.DeckOrigin(
                    local, body.getBbWidth(), DeckTraversal.step(unit),
                    DeckTraversal.fall(unit, true)));
        }
        return NavyDocking.accessibleOrigins(
                ShipCollisionProfile.get(ship), origins);
    }

    /**
     * Requires same owner, auto-combat strategy and no recall freeze, follow target, patrol points
     * or forced target. Army and formation units then defer to their own boarding rules, while
     * free units must also have no hold, commanded goal or queue.
     */
    private boolean mayParticipate(BaseCombatEntity unit) {
        if (ship.getOwnerUUID() == null
                || !Objects.equals(ship.getOwnerUUID(), unit.getOwnerUUID())) return false;
        if (!unit.isAutoCombatStrategy() || unit.isArmyRecallFrozen()
                || unit.getActiveFollowTargetEntity() != null
                || !unit.getPatrolPoints().isEmpty()
                || !unit.getNavyPatrolPoints().isEmpty() || unit.isForceAttackTarget()) return false;
        if (ArmyManager.isTacticallyManaged(unit)) {
            return ArmyManager.canAutomaticallyBoard(unit);
        }
        if (FormationCombatResponse.grouped(unit)) {
            return FormationCombatResponse.canBoard(unit);
        }
        return !unit.commandHold() && !unit.isHolding()
                && unit.getCurrentCommandedGoal() == null && unit.getGoalQueue().isEmpty();
    }

    /**
     * Keeps the current keeper while it is still aboard and free; otherwise it releases the entry
     * and reserves the first eligible crew unit.
     */
    private void reserveKeeper(List<BaseCombatEntity> crew) {
        if (keeper != null && actualOwnCrew(keeper) && keeperEligible(keeper)) return;
        releaseKeeper();
        keeper = keeperCandidate(crew);
        if (keeper != null) {
            RESERVED.put(keeper, new java.lang.ref.WeakReference<>(this));
            debug("keeper_selected", "reserve");
        }
    }

    private BaseCombatEntity keeperCandidate(List<BaseCombatEntity> crew) {
        if (keeper != null && actualOwnCrew(keeper) && keeperEligible(keeper)) return keeper;
        // When the owning player is aboard, either as a passenger or on the platform, no keeper is
        // reserved.
        boolean playerAboard = ship.getPassengers().stream().anyMatch(entity -> entity instanceof Player
                && entity.getUUID().equals(ship.getOwnerUUID()))
                || NavyPlatformService.onboardEntities(ship).stream()
                .anyMatch(entity -> entity instanceof Player
                        && entity.getUUID().equals(ship.getOwnerUUID()));
        if (playerAboard) return null;
        return crew.stream().filter(this::actualOwnCrew)
                .filter(this::keeperEligible).findFirst().orElse(null);
    }

    private boolean keeperEligible(BaseCombatEntity unit) { return available(unit); }
    /**
     * Climbs the vehicle chain until it reaches the ship or the top mount; the seen set stops the
     * climb on a cyclic chain.
     */
    private boolean actualOwnCrew(BaseCombatEntity unit) {
        if (!unit.isAlive() || unit.isRemoved()
                || !Objects.equals(unit.getOwnerUUID(), ship.getOwnerUUID())) return false;
        Entity body = unit;
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (body.getVehicle() != null && body.getVehicle() != ship && seen.add(body)) {
            body = body.getVehicle();
        }
        // Mounts may wrap the real occupant; either own passenger or same-ship
        // platform occupant can remain the keeper.
        return body.getVehicle() == ship || NavyPlatformService.onboardEntities(ship).contains(body);
    }

    /** Whether the unit is held back as the keeper of an active, engaged boarding goal. */
    public static boolean isReservedCrew(BaseCombatEntity unit) {
        // Client levels never report reservations, since the map is filled from server goal logic.
        if (unit.level().isClientSide) return false;
        java.lang.ref.WeakReference<NavyAttackMoveBoardingGoal> ref = RESERVED.get(unit);
        NavyAttackMoveBoardingGoal order = ref == null ? null : ref.get();
        if (order != null && order.keeper == unit && order.ship.level() == unit.level()
                && order.engaged && order.active() && order.actualOwnCrew(unit)
                && order.keeperEligible(unit)) {
            return true;
        }
        // Stale entries are removed only if they still hold the same reference, so a newer
        // reservation by another goal survives.
        if (ref != null) RESERVED.remove(unit, ref);
        return false;
    }

    private void releaseKeeper() {
        if (keeper != null) {
            debug("keeper_released", "release");
            RESERVED.remove(keeper);
        }
        keeper = null;
    }
    /**
     * Drops the plan and docking window and releases this goal's hold, but leaves the maneuver
     * running.
     */
    private void clearPlan() { window.reset(); plan = null; NavyDocking.release(lock); }
    /**
     * Full reset of docking and steering. Navigation is stopped first only if an approach was
     * being followed.
     */
    private void resetAdjustment() {
        if (approach != null) ship.getNavigation().stop();
        window.reset();
        plan = null;
        approach = null;
        resetManeuver();
        NavyDocking.release(lock);
    }

    private void resetManeuver() {
        maneuver.reset();
        needsProgressBaseline = true;
    }

    /**
     * Reads and stores the revision on every call, so each check compares against the previous
     * one. Right after a reset it never reports progress.
     */
    private boolean maneuverAdvanced() {
        long revision = maneuver.progressRevision();
        boolean advanced = !needsProgressBaseline && revision > maneuverProgress;
        maneuverProgress = revision;
        return advanced;
    }

    /** Hash of crew state and coarse deck positions. */
    private long crewConditions() {
        // Terms are added, so crew order does not change the result. Positions are rounded to half
        // blocks: a local x of 1.3 becomes round(2.6) = 3.
        long result = 1;
        for (BaseCombatEntity unit : crew()) {
            Entity body = DeckTraversal.body(unit);
            NavyAnchor anchor = NavyPlatformService.anchor(body);
            Vec3 local = ship.getNavyFrame().local(body.position());
            result += (long) Objects.hash(unit.getUUID(), mayParticipate(unit), available(unit),
                    unit.isNoAi(), anchor == null ? null : anchor.surface(),
                    Math.round(local.x * 2), Math.round(local.y * 2), Math.round(local.z * 2));
        }
        return result;
    }

    /**
     * Adds the target's surface anchor and, for every hull in both connected groups, its owner,
     * edge topology, half-block position, half-degree yaw and frozen/AI flags. After an idle
     * failure this ship's own outgoing edges are left out, so rebuilding them does not count as a
     * change.
     */
    private long conditions(LivingEntity target) {
        long result = crewConditions();
        Set<AbstractGalleyEntity> hulls = Collections.newSetFromMap(new IdentityHashMap<>());
        hulls.addAll(NavyConnections.component(ship));
        CombatSurfaceTarget surface = CombatSurfaceTarget.capture(target);
        AbstractGalleyEntity other = surface != null && surface.isNaval()
                ? NavyIndex.get(ship.level(), surface.anchor().ship()) : null;
        if (other != null) hulls.addAll(NavyConnections.component(other));
        if (surface != null) result += (long) Objects.hash(surface.anchor().ship(),
                surface.anchor().surface());
        for (AbstractGalleyEntity hull : hulls) {
            result += (long) Objects.hash(hull.getUUID(), hull.getOwnerUUID(),
                    hull.getNavyConnections().stream()
                            .filter(edge -> !failedIdle || !edge.from().equals(ship.getUUID()))
                            .map(NavyConnection::topologyKey)
                            .toList(),
                    Math.round(hull.getX() * 2), Math.round(hull.getY() * 2),
                    Math.round(hull.getZ() * 2), Math.round(hull.getYRot() * 2),
                    hull.isArmyRecallFrozen(), hull.isNoAi());
        }
        return result;
    }

    private void clearFailure() {
        // The terrain watcher is closed before being dropped.
        if (failedTerrain != null) failedTerrain.close();
        failedTerrain = null;
        failedEnemy = null;
        failedCommand = null;
        failedAt = null;
        failedFrom = null;
        failedIdle = false;
    }

    private void abandon(String reason) {
        abandon(reason, false);
    }

    /**
     * Records the failure only when there is an enemy on a server level. The watched region is the
     * ship and enemy bounds inflated by 32, 16 and 32, and the result is kept until the terrain
     * changes.
     */
    private void abandon(String reason, boolean idle) {
        if (enemy != null && ship.level() instanceof ServerLevel level) {
            clearFailure();
            failedEnemy = enemy.getUUID();
            failedCommand = command;
            failedFrom = ship.position();
            failedAt = enemy.position();
            // Set before conditions(enemy) runs, since that hash depends on the idle flag.
            failedIdle = idle;
            failedConditions = conditions(enemy);
            failedCrewConditions = crewConditions();
            // Remember the failed area so the same enemy is skipped until the terrain changes.
            AABB bounds = ship.getBoundingBox().minmax(enemy.getBoundingBox())
                    .inflate(32, 16, 32);
            PathTerrainDependencies reads = new PathTerrainDependencies();
            reads.observeConnection(new Vec3(bounds.minX, bounds.minY, bounds.minZ),
                    new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ), 1, 1);
            failedTerrain = new ExhaustedPathResult(level, bounds, 1,
                    ship.blockPosition(), List.of(ship), reads);
            failedTerrain.ownedBy(ship);
            failedTerrain.retainUntilChanged();
            failedTerrain.finish(true);
        }
        stop("abandon/" + reason);
        // Assigned after stop so the 100-tick backoff replaces stop's 20-tick minimum.
        nextScan = ship.level().getGameTime() + 100;
    }

    /**
     * Public teardown that ends the goal and also drops any failure record and its terrain
     * watcher.
     */
    public void discard() {
        stop("discard");
        clearFailure();
    }

    @Override
    public void stop() {
        stop("goal_selector");
    }

    /**
     * An inactive goal only clears maneuver and observation state. An active one releases its dock
     * hold and keeper, forgets the command, enemy and entrances, and backs off scanning for at
     * least 20 ticks.
     */
    private void stop(String reason) {
        if (!active) {
            resetManeuver();
            clearObservation();
            return;
        }
        debug("stop", reason);
        engaged = false;
        active = false;
        resetAdjustment();
        releaseKeeper();
        shoreAlternatives.clear();
        ship.getNavigation().stop();
        command = null;
        enemy = null;
        landing = null;
        entrance = null;
        approach = null;
        dispatched.clear();
        ownedCrewMoves.clear();
        boardingOrigins = null;
        clearObservation();
        // Keep any longer failure backoff.
        nextScan = Math.max(nextScan, ship.level().getGameTime() + 20);
    }

    /**
     * Kept only for debug output, as the last surface anchor and the game time it was seen.
     */
    private void rememberObservation(CombatSurfaceTarget observed) {
        lastObservedAnchor = observed == null ? null : observed.anchor();
        lastObservedTick = ship.level().getGameTime();
    }

    private void clearObservation() {
        lastObservedAnchor = null;
        lastObservedTick = Long.MIN_VALUE;
    }

    /**
     * The state string is built inside a supplier, so NavyBoardingDebug can skip building it.
     */
    private void debug(String event, String reason) {
        NavyBoardingDebug.event(ship, "attack_move_boarding_" + event,
                () -> "reason=" + reason + ' ' + debugState());
    }

    /**
     * The entrance ship is printed separately only when it differs from the observed target hull.
     */
    private String debugState() {
        AbstractGalleyEntity target = lastObservedAnchor == null || lastObservedAnchor.isWorld()
                ? null : NavyIndex.get(ship.level(), lastObservedAnchor.ship());
        AbstractGalleyEntity entryShip = entrance == null || entrance.isWorld()
                ? null : NavyIndex.get(ship.level(), entrance.ship());
        PrioritizedGoal order = ship.getCurrentCommandedGoal();
        return "enemy=" + debugEntity(enemy)
                + " last_observed=" + lastObservedAnchor
                + " observed_tick=" + (lastObservedTick == Long.MIN_VALUE
                ? "none" : Long.toString(lastObservedTick))
                + " entrance=" + entrance
                + " landing=" + landing
                + " keeper=" + debugEntity(keeper)
                + " active=" + active
                + " engaged=" + engaged
                + " elapsed=" + elapsed
                + " idle=" + idleEngagement
                + " command_matches=" + (order != null && order.goal == command)
                + " command_priority=" + (order == null ? null : order.priority)
                + " ship=" + debugHull(ship)
                + " target=" + debugHull(target)
                + (entryShip == target ? "" : " entrance_ship=" + debugHull(entryShip));
    }

    private static String debugEntity(Entity entity) {
        if (entity == null) return "null";
        String owner = entity instanceof BaseCombatEntity unit
                ? String.valueOf(unit.getOwnerUUID())
                : entity instanceof Player player ? player.getUUID().toString() : "unknown";
        return "{id=" + entity.getUUID() + " type=" + entity.getType()
                + " owner=" + owner + " position=" + entity.position() + "}";
    }

    /**
     * Prints at most the first 8 connection edges, together with the total count.
     */
    private static String debugHull(AbstractGalleyEntity hull) {
        if (hull == null) return "null";
        return "{" + debugEntity(hull)
                + " connections=" + hull.getNavyConnections().size()
                + " links=" + hull.getNavyConnections().stream().limit(8)
                .map(edge -> "{id=" + edge.id() + " from=" + edge.from()
                        + " to=" + edge.to() + " closing=" + edge.closing() + '}')
                .toList() + '}';
    }
}
