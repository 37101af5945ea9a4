/*
 * Drives a mob across ship decks, the bridges between ships and the shore links off them, next to
 * a host navigation that holds the installed path. Targets become NavyAnchor positions (ship,
 * surface, local point). Routes that cross domains go to the hybrid navigator; the rest are
 * searched by a DeckSearch that advances once per tick, whose partial preview may be installed
 * early and later replaced by the finished result. tick() then follows the installed DeckPath node
 * by node, steers straight when the body is off the deck mesh, replans on stalls or broken nodes,
 * and hands off to ground movement at shore exits. Failed searches are remembered and block new
 * searches until origin, target or environment changes, and cancel() resets nearly all of this
 * shared state.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShoreHandoff;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.PathfindingUtil;

/**
 * One instance serves one mob and one host navigation; the constructor hands this instance to the
 * hybrid and combat reachability helpers, so they share its state through the package-private
 * methods below.
 */
public final class NavyDeckNavigator {
    private final Mob mob;
    private final BaseCombatNavigation host;
    private final NavyHybridNavigator hybrid;
    private final NavyCombatReachability combatReachability;
    /**
     * Tracks how far the mob has got through entering a bridge; cancel() clears it unless asked to
     * keep it, as stopNavigation() does.
     */
    private final DeckBridgeEntryCollision.Progress bridgeEntry =
            new DeckBridgeEntryCollision.Progress();
    /**
     * True while the body is treated as carried by navy support; set on deck contact in active()
     * and cleared when the body leaves or hands off to shore.
     */
    private boolean active;
    /**
     * Set when the last query left its search unfinished; callers read it through
     * wasQueryDeferred() and isCombatQueryDeferred().
     */
    private boolean queryDeferred;
    /**
     * When true the mob steers straight at destination with steerDirect() instead of following an
     * installed path.
     */
    private boolean directFallback;
    /**
     * Once set, replan() stops asking for a startup prefix; it is set when a preview is
     * invalidated or when a finished search cannot continue from the preview already being walked.
     */
    private boolean suppressStartup;
    /**
     * Set only by installCombatProof(); while set, unreachable finished searches are discarded and
     * the direct-steering fallback is refused.
     */
    private boolean completeProofRequired;
    private boolean combatApproach;
    private NavyAnchor combatQueryTarget;
    /**
     * Starts at Long.MIN_VALUE so isCombatQueryDeferred() stays false until a combat query has
     * actually run on the current tick.
     */
    private long combatQueryAt = Long.MIN_VALUE;
    private boolean combatAdmissionPaused;
    /**
     * Game tick of the last deck contact; active() keeps control for up to 40 ticks without
     * contact while the body is airborne.
     */
    private long lastSupport;
    /**
     * Earliest tick at which a same-destination request or the idle replan at the end of tick()
     * may start a new search; set 20 ticks ahead after each finished search.
     */
    private long retryAt;
    private long probeTick;
    private NavyAnchor probeOrigin;
    private NavyAnchor lastAnchor;
    private NavyAnchor destination;
    /**
     * Records a direct-steering attempt that stalled, so manualDirectRecovery() refuses the same
     * origin, target and environment again.
     */
    private DirectRecoveryFailure directRecoveryFailure;
    private DeckSearch request;
    private DeckSearch probe;
    /**
     * Active pursuit order; while it is set, pursuitTail searches from the last node of
     * pursuitTailBase toward the enemy's latest anchor, and the finished result waits in
     * pursuitTailReady until the base path is done.
     */
    private DeckPursuitRetarget pursuit;
    private DeckSearch pursuitTail;
    private DeckPath pursuitTailBase;
    private DeckPath pursuitTailReady;
    /**
     * Earliest tick for the next tail search; set 5 ticks after a tail search finishes.
     */
    private long nextPursuitTail;
    /**
     * Set when a stall is blamed on a world obstacle; new searches then use avoidWorldObstacles(),
     * until the body moves more than 0.2 blocks from worldObstacleOrigin or a new order arrives.
     */
    private boolean avoidWorldObstacles;
    private NavyAnchor worldObstacleOrigin;
    private Runnable callback;
    private double speed;
    /**
     * embarking, embarkTarget, shoreApproach and shoreBridge describe a boarding from land;
     * origin() uses shoreApproach to build a world anchor while there is no deck contact yet.
     */
    private boolean embarking;
    private NavyAnchor embarkTarget;
    private NavyAnchor shoreApproach;
    private UUID shoreBridge;
    private long nextShorePlan;
    private long embarkStarted;
    /**
     * Land point to walk to after leaving a ship; set when a request's target does not project
     * onto a deck.
     */
    private Vec3 landDestination;
    /**
     * Ground target and speed saved when navy control ends, consumed once by resumeGround().
     */
    private Vec3 groundResume;
    /**
     * Landing point after a shore handoff; while the body stays within 3 blocks of it on dry,
     * supported ground, active() keeps returning false.
     */
    private Vec3 shoreExit;
    private double groundSpeed;
    /**
     * Remembered search failure: either an exhausted result or a static failure, plus the target,
     * environment and origin it was found for; paused() checks these.
     */
    private ExhaustedPathResult failure;
    private boolean failedStatic;
    private NavyAnchor failedTarget;
    private Object failedEnvironment;
    private NavyAnchor failedOrigin;
    private long nextFailureCheck;
    private boolean returnable;
    /**
     * Last local position and surface where progress was seen, and the tick it was seen; used to
     * detect stalls of more than 60 ticks.
     */
    private Vec3 lastProgress;
    private UUIDSurface progressSurface;
    private long progressAt;
    /**
     * Tick before which the bridge lookahead is not retried after it returned false.
     */
    private long nextBridgeLookahead;
    private DeckPath bridgeEntryCheckPath;

    /**
     * A direct-recovery stall keyed by origin, target and environment snapshot.
     */
    record DirectRecoveryFailure(NavyAnchor origin, NavyAnchor target, Object environment) {
        boolean blocks(
                @Nullable NavyAnchor currentOrigin, @Nullable NavyAnchor currentTarget,
                Object currentEnvironment
        ) {
            // Blocks only for the same ship and surface with the origin within 0.2 blocks (squared
            // 0.04): an origin at local x=1.0 then x=1.15 gives 0.0225 and still blocks, while
            // x=1.25 gives 0.0625 and frees it. A null current origin never blocks.
            return currentOrigin != null
                    && origin.ship().equals(currentOrigin.ship())
                    && origin.surface().equals(currentOrigin.surface())
                    && origin.local().distanceToSqr(currentOrigin.local()) < 0.04
                    && NavyDeckNavigator.same(target, currentTarget)
                    && Objects.equals(environment, currentEnvironment);
        }
    }

    /**
     * True only while a combat proof path is installed and its admission has been paused by
     * pauseOwnedCombatProof(); tick() then only holds the mob still.
     */
    boolean combatProofPaused() {
        return completeProofRequired && combatAdmissionPaused;
    }

    /**
     * Reports whether a remembered failure should still stop searching toward target. Any sign the
     * situation changed (a new surface, an origin far enough moved by PathSearchPolicy, a
     * different target, an invalid exhausted result or a changed environment) clears the failure
     * and returns false.
     */
    private boolean paused(NavyAnchor target, boolean step) {
        if (failure == null && !failedStatic) return false;
        var current = origin();
        if (current != null && failedOrigin != null
                && (!current.surface().equals(failedOrigin.surface())
                || PathSearchPolicy.newOrigin(failedOrigin.local(), current.local()))) {
            clearFailure();
            return false;
        }
        // A different target, or an exhausted result that has stopped being valid, always lifts
        // the pause.
        if (!same(failedTarget, target) || (failure != null && !failure.valid())) {
            clearFailure();
            return false;
        }
        long now = mob.level().getGameTime();
        // Between checks the pause is kept without recomputing the environment, so a changed
        // environment is noticed at most every 20 ticks.
        if (now < nextFailureCheck) return true;
        nextFailureCheck = now + 20L;
        // The exhausted result is also checked against this unit, or against an empty list when
        // the mob is not a BaseCombatEntity.
        if (!Objects.equals(
                failedEnvironment, DeckSearch.environment(mob, origin(), target, step))
                || (failure != null && !failure.validFor(mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of()))) {
            clearFailure();
            return false;
        }
        return true;
    }

    /**
     * Closes the exhausted result before dropping it, so no stale failure keeps resources open.
     */
    private void clearFailure() {
        if (failure != null) failure.close();
        failure = null;
        failedStatic = false;
        failedTarget = null;
        failedEnvironment = null;
        failedOrigin = null;
    }

    /**
     * Stores a finished search's failure. A search with neither an exhausted result nor a static
     * failure leaves the old record in place. nextFailureCheck is reset to 0 so the first paused()
     * call rechecks the environment at once.
     */
    private void rememberFailure(DeckSearch search) {
        var exhausted = search.takeFailure();
        if (exhausted == null && !search.staticFailure()) return;
        clearFailure();
        failure = exhausted;
        failedStatic = search.staticFailure();
        failedTarget = search.target();
        failedEnvironment = search.environment();
        failedOrigin = origin();
        nextFailureCheck = 0L;
    }
    /**
     * -1 means no bridge waypoint has been checked yet; admitBridgeWaypoint() uses this with
     * bridgeEntryCheckPath to rate-limit repeated checks of the same node.
     */
    private int bridgeEntryCheckNode = -1;
    private long nextBridgeEntryCheck;

    /**
     * Ship and surface ids without position, so a move to another surface counts as progress even
     * when the local coordinates are close.
     */
    private record UUIDSurface(UUID ship, UUID surface) {}

    /**
     * Both helpers get this navigator, so they can call back into its package-private methods and
     * read its flags.
     */
    public NavyDeckNavigator(Mob mob, BaseCombatNavigation host) {
        this.mob = mob;
        this.host = host;
        this.hybrid = new NavyHybridNavigator(mob, host, this);
        this.combatReachability = new NavyCombatReachability(mob, host, this);
    }

    /**
     * Returns the owner's deck navigator only while it controls movement (hybrid busy or active on
     * deck); otherwise null, even if the mob has a navy owner.
     */
    @Nullable
    public static NavyDeckNavigator of(Mob mob) {
        BaseCombatNavigation nav = NavyNavigation.owner(mob);
        NavyDeckNavigator navigator = nav != null && nav.deck().controls()
                ? nav.deck() : null;
        return navigator;
    }

    /**
     * Same as of(), but returns null while the hybrid navigator owns ground control of the host's
     * current path, so callers do not steer deck surfaces while the mob is walking on land.
     */
    @Nullable
    public static NavyDeckNavigator forSurfaceControl(Mob mob) {
        NavyDeckNavigator navigator = of(mob);
        return navigator != null && navigator.hybrid.ownsGroundControl(navigator.host.getPath())
                ? null : navigator;
    }

    public boolean controls() {
        return hybrid.busy() || active();
    }

    public boolean hasMixedOrder() {
        return hybrid.busy();
    }

    boolean requiresCompleteProof() {
        return completeProofRequired;
    }

    boolean allowsCombatApproach() {
        return combatApproach;
    }

    /**
     * If another navigation has taken ownership of the mob, this one tears down any order and path
     * it still holds and returns true without ticking the hybrid navigator; otherwise the hybrid
     * tick decides the result.
     */
    public boolean tickHybrid() {
        if (NavyNavigation.owner(mob) != host) {
            if (active || pending() || hybrid.busy() || host.getPath() != null) {
                cancel(false, "navigation_owner_changed");
                host.installDeckPath(null);
                active = false;
                lastAnchor = null;
            }
            return true;
        }
        return hybrid.tick();
    }

    public NavyHybridPath hybridPath() {
        return hybrid.route();
    }

    public void maintain() {
        hybrid.maintain();
        combatReachability.maintain();
    }

    public void disposeQueries() {
        combatReachability.closeAll();
    }

    /**
     * A point counts as handled while this navigator controls movement, or when it projects onto a
     * standable navy surface.
     */
    public boolean handles(Vec3 point) {
        return controls() || project(point) != null;
    }

    /**
     * Decides each tick whether deck navigation is in charge and updates lastAnchor and
     * lastSupport as a side effect. The checks run in order: hybrid routes, a recent shore exit,
     * direct deck contact, the embarking grace, the airborne grace, and finally handing control
     * back to the ground.
     */
    public boolean active() {
        Entity body = DeckTraversal.body(mob);
        NavyAnchor contact = NavyPlatformService.actualAnchor(body);
        // While a hybrid route runs, contact only refreshes the anchors; the answer comes from
        // whether the hybrid route is on a deck segment.
        if (hybrid.busy()) {
            if (contact != null) {
                lastAnchor = contact;
                lastSupport = mob.level().getGameTime();
            }
            return hybrid.followingDeck();
        }
        if (shoreExit != null) {
            // After a shore handoff, control stays off while the body is within 3 blocks (squared
            // 9) of the exit, out of water and supported there; leaving that zone clears
            // shoreExit.
            if (body.position().distanceToSqr(shoreExit) < 9.0
                    && !body.isInWater()
                    && NavyShore.supported(
                    body, shoreExit, body.getBbWidth(), body.getBbHeight())) {
                return false;
            }
            shoreExit = null;
        }
        if (contact != null) {
            embarking = false;
            lastAnchor = contact;
            lastSupport = mob.level().getGameTime();
            // On the first contact the host path is cleared and the unit's movement and
            // cross-domain movement are stopped, but only if this host still owns the mob.
            if (!active) {
                active = true;
                host.installDeckPath(null);
                if (NavyNavigation.owner(mob) == host && mob instanceof BaseCombatEntity unit) {
                    PathfindingUtil.clearMovement(unit);
                    unit.stopCrossDomainMovement();
                }
            }
            return true;
        }
        if (!active) return false;
        // Embarking grace: control is kept without deck contact for at most 120 ticks while the
        // shore bridge still accepts traversal and the body is within 6 blocks (squared 36) of the
        // approach point.
        if (embarking && shoreApproach != null && shoreOpen()
                && mob.level().getGameTime() - embarkStarted < 120L
                && body.position().distanceToSqr(shoreApproach.local()) < 36.0) {
            return true;
        }
        // Standing on solid world blocks ends navy control.
        boolean drySurface = body.onGround()
                && mob.level().getBlockCollisions(
                body, body.getBoundingBox().move(0, -0.08, 0)
        ).iterator().hasNext();
        // A body that is in the air, not in water or lava, not riding and not on dry blocks keeps
        // control for up to 40 ticks after the last contact, which covers steps and small gaps
        // between decks.
        if (!body.isInWater() && !body.isInLava() && !body.isPassenger()
                && !drySurface
                && mob.level().getGameTime() - lastSupport <= 40L) return true;
        // The land target and speed are copied before cancel(), because cancel() clears
        // landDestination and speed; the land target is kept only when the body ended on dry
        // blocks.
        Vec3 resume = drySurface ? landDestination : null;
        double resumeSpeed = speed;
        active = false;
        cancel(false, "source_left_navy");
        host.installDeckPath(null);
        lastAnchor = null;
        groundResume = resume;
        groundSpeed = resumeSpeed;
        return false;
    }

    /**
     * True while any search or route is still being prepared: a hybrid request, a direct fallback
     * with a destination, a deck request, or a pursuit tail that is searching or waiting.
     */
    public boolean pending() {
        return hybrid.pending() || directFallback && destination != null
                || request != null || pursuitTail != null || pursuitTailReady != null;
    }

    public boolean directFallback() {
        return directFallback;
    }

    public boolean wasQueryDeferred() {
        return queryDeferred;
    }

    /**
     * The flag of an installed DeckPath takes precedence over the flag saved for the last request.
     */
    public boolean returnable() {
        return host.getPath() instanceof DeckPath path ? path.returnable() : returnable;
    }

    @Nullable
    public NavyAnchor destination() {
        return destination;
    }

    /**
     * Casts a ray from 1.05 above to 1.25 below the point, so a target slightly under or over a
     * deck still lands on it; only standable hits produce an anchor.
     */
    @Nullable
    public NavyAnchor project(Vec3 world) {
        NavySurfaceQuery.Hit surface = NavySurfaceQuery.ray(
                mob.level(),
                mob,
                world.add(0, 1.05, 0),
                world.add(0, -1.25, 0)
        );
        return surface != null && surface.standable() ? surface.anchor() : null;
    }

    /**
     * Live contact comes first. While embarking without contact, a WORLD-surface anchor on the
     * approach ship at the body position is built, so searches can start from land; otherwise the
     * last known anchor is used.
     */
    private NavyAnchor origin() {
        NavyAnchor current = NavyPlatformService.actualAnchor(DeckTraversal.body(mob));
        if (current == null && embarking && shoreApproach != null) {
            return new NavyAnchor(
                    shoreApproach.ship(), NavyAnchor.WORLD, DeckTraversal.body(mob).position()
            );
        }
        return current == null ? lastAnchor : current;
    }

    @Nullable
    public NavyAnchor currentAnchor() {
        return origin();
    }

    record ShorePort(NavyAnchor anchor, UUID bridge) {}

    List<ShorePort> shorePorts(NavyAnchor start) {
        return shorePorts(start, false);
    }

    List<ShorePort> shorePorts(NavyAnchor start, boolean allowShallow) {
        return shorePorts(start, allowShallow, returnable);
    }

    /**
     * Gathers shore exits from every ship in the origin's connected component, using only shore
     * links that leave from that ship and allow traversal from start. Bodies wider than 2.08 (2.08
     * + 0.12 = 2.2) never get ports. When none is found, a debug state lists the shore links and
     * their closing flags.
     */
    private List<ShorePort> shorePorts(NavyAnchor start, boolean allowShallow, boolean step) {
        AbstractGalleyEntity origin = NavyIndex.get(mob.level(), start.ship());
        if (origin == null) return List.of();
        Entity body = DeckTraversal.body(mob);
        if (body.getBbWidth() + 0.12 > 2.2) return List.of();
        List<ShorePort> ports = new ArrayList<>();
        for (AbstractGalleyEntity ship : NavyConnections.component(origin)) {
            for (NavyConnection link : ship.getNavyConnections()) {
                if (!link.shore() || !link.allowsTraversal(start)) continue;
                if (!link.from().equals(ship.getUUID())) continue;
                ShorePort port = NavyShorePorts.resolve(mob, ship, link, step, allowShallow);
                if (port != null) ports.add(port);
            }
        }
        if (ports.isEmpty()) {
            NavyBoardingDebug.state(mob, "shore_ports", "none", () -> "from=" + start
                    + " width=" + body.getBbWidth()
                    + " step=" + DeckTraversal.step(mob)
                    + " links=" + NavyConnections.component(origin).stream()
                    .flatMap(ship -> ship.getNavyConnections().stream())
                    .filter(NavyConnection::shore)
                    .map(link -> link.id() + ":closing=" + link.closing())
                    .distinct().toList());
        }
        return ports;
    }

    /**
     * True only while the shore bridge still accepts new traversal and the body would be supported
     * at the approach point.
     */
    private boolean shoreOpen() {
        if (shoreApproach == null || shoreBridge == null) return false;
        AbstractGalleyEntity ship = NavyIndex.get(mob.level(), shoreApproach.ship());
        return ship != null
                && NavyConnections.acceptsNewTraversal(ship, shoreBridge)
                && NavyShore.supported(
                DeckTraversal.body(mob), shoreApproach.local(),
                DeckTraversal.body(mob).getBbWidth(), DeckTraversal.body(mob).getBbHeight());
    }

    /**
     * Picks the port nearest the land target, with the walk from the body weighted by 0.1: a port
     * 4 blocks from the target and 10 from the body scores 16 + 100 * 0.1 = 26, beating one 5
     * blocks from the target and 2 from the body only if that one scores more (25 + 0.4 = 25.4
     * does not).
     */
    @Nullable
    private NavyAnchor shoreDestination(NavyAnchor start, Vec3 landTarget) {
        ShorePort exit = shorePorts(start).stream()
                .min(Comparator.comparingDouble(port -> port.anchor().local().distanceToSqr(landTarget)
                        + port.anchor().local().distanceToSqr(DeckTraversal.body(mob).position()) * 0.1))
                .orElse(null);
        return exit == null ? null : exit.anchor();
    }

    /**
     * Chooses a shore port from which a deck route toward the enemy's ship could be attempted;
     * both the mob and the enemy must be on ship surfaces. Ports are searched without the
     * returnable step, and each is tested with an anchor on the port's ship whose surface id is
     * the ship id, at local zero. The same weighted distance score as shoreDestination() is used.
     */
    @Nullable
    public NavyAnchor friendlyBoardingExit(@Nullable NavyAnchor enemy) {
        NavyAnchor start = origin();
        if (start == null || start.isWorld() || enemy == null || enemy.isWorld()) return null;
        Vec3 target = enemy.world(mob.level());
        if (target == null) return null;
        return shorePorts(start, false, false).stream()
                .filter(port -> CombatSurfaceTarget.canAttemptDeckRoute(
                        mob.level(), start, new NavyAnchor(
                                port.anchor().ship(), port.anchor().ship(), Vec3.ZERO)))
                .min(Comparator.comparingDouble(port -> port.anchor().local().distanceToSqr(target)
                        + port.anchor().local().distanceToSqr(DeckTraversal.body(mob).position()) * 0.1))
                .map(ShorePort::anchor)
                .orElse(null);
    }

    /**
     * Clears any pursuit and combat flags, then sends the target to the hybrid navigator when it
     * crosses domains, or to the deck request path otherwise.
     */
    public boolean embark(NavyAnchor target, double speed) {
        replacePursuitOrder("command_request", target);
        combatApproach = false;
        completeProofRequired = false;
        combatAdmissionPaused = false;
        return hybrid.needed(target)
                ? hybrid.request(target, speed, null)
                : request(target, speed, null);
    }

    /**
     * Consumes the saved ground target once, so a second call does nothing until active() or a
     * shore handoff saves another.
     */
    public void resumeGround() {
        if (groundResume == null) return;
        Vec3 target = groundResume;
        double pace = groundSpeed;
        groundResume = null;
        NavyNavigation.resumeGround(mob, host, target, pace);
    }

    private boolean outsideMesh(@Nullable NavyAnchor anchor) {
        return outsideMesh(anchor, DeckTraversal.step(mob) + 0.2);
    }

    /**
     * True only when the ship's deck mesh is ready and does not contain the point at the given
     * height. Null anchors, non-deck surfaces, boarding corridors and a mesh still being prepared
     * (or failed) all answer false, so an unprepared mesh never triggers fallback steering.
     */
    private boolean outsideMesh(@Nullable NavyAnchor anchor, double height) {
        if (anchor == null) return false;
        NavySurface surface = anchor.resolve(mob.level());
        if (surface == null || !surface.isDeck()) return false;
        Entity body = DeckTraversal.body(mob);
        if (NavyCollision.inBoardingCorridor(surface.owner(), NavySurfaceQuery.body(
                surface.frame().world(anchor.local()), body.getBbWidth(), body.getBbHeight()))) {
            return false;
        }
        var mesh = DeckNavMesh.prepare(ShipCollisionProfile.get(surface.owner()));
        return mesh.isDone() && !mesh.isCompletedExceptionally()
                && !mesh.join().containsPoint(anchor.local(), height);
    }

    /**
     * Direct steering is allowed only for a plain move to a deck target on the same connected
     * component, when the body stands dry on a deck and sits outside the mesh by a tight 0.12
     * height. Combat approaches, proof routes and blocked repeats are excluded.
     */
    private boolean manualDirectRecovery(@Nullable NavyAnchor target) {
        if (combatApproach || completeProofRequired || target == null || target.isWorld()
                || directRecoveryBlocked(target)) return false;
        Entity body = DeckTraversal.body(mob);
        if (body.isInWater() || body.isInLava() || !NavyPlatformService.standingNow(body)) {
            return false;
        }
        NavyAnchor current = NavyPlatformService.actualAnchor(body);
        NavySurface source = current == null ? null : current.resolve(mob.level());
        NavySurface goal = target.resolve(mob.level());
        return source != null && source.isDeck()
                && goal != null && goal.isDeck()
                && NavyConnections.sameComponent(source.owner(), goal.owner())
                && outsideMesh(current, 0.12);
    }

    /**
     * The recorded stall stops blocking, and is dropped, once the failure record has gone invalid
     * or the origin, target or environment no longer match it.
     */
    private boolean directRecoveryBlocked(@Nullable NavyAnchor target) {
        if (directRecoveryFailure == null) return false;
        NavyAnchor current = NavyPlatformService.actualAnchor(DeckTraversal.body(mob));
        if (failure != null && !failure.valid()
                || !directRecoveryFailure.blocks(
                current, target, DeckSearch.environment(mob, current, target, returnable))) {
            directRecoveryFailure = null;
            return false;
        }
        return true;
    }

    /**
     * Watches for progress during direct steering. Moving more than 0.2 blocks or changing surface
     * resets the timer. After 60 ticks without progress, the stall is recorded, direct steering is
     * dropped and a normal search is started from the current anchor instead.
     */
    private void tickDirectProgress() {
        if (!directFallback || combatApproach || completeProofRequired || destination == null) return;
        NavyAnchor current = NavyPlatformService.actualAnchor(DeckTraversal.body(mob));
        if (current == null) return;
        UUIDSurface surface = new UUIDSurface(current.ship(), current.surface());
        if (!Objects.equals(surface, progressSurface)
                || lastProgress == null
                || current.local().distanceToSqr(lastProgress) > 0.04) {
            lastProgress = current.local();
            progressSurface = surface;
            progressAt = mob.level().getGameTime();
        } else if (mob.level().getGameTime() - progressAt > 60L) {
            directRecoveryFailure = new DirectRecoveryFailure(
                    current, destination,
                    DeckSearch.environment(mob, current, destination, returnable));
            directFallback = false;
            replaceRequest(movementSearch(
                            current, destination, true, true),
                    "embark_handoff");
            host.installDeckPath(null);
            resetProgress();
        }
    }

    /**
     * Steers straight at the destination, only while origin and destination lie on the same
     * connected component.
     */
    private void steerDirect() {
        var start = origin();
        var current = start == null ? null : start.resolve(mob.level());
        var target = destination == null ? null : destination.resolve(mob.level());
        Entity body = DeckTraversal.body(mob);
        if (current == null || target == null
                || !NavyConnections.sameComponent(current.owner(), target.owner())) {
            return;
        }
        Vec3 point = target.frame().world(destination.local());
        Vec3 delta = point.subtract(body.position());
        // Arrival radius is a quarter of body width clamped to 0.08..0.18: width 0.6 gives 0.15,
        // width 0.2 gives 0.08 and width 1.0 gives 0.18; the vertical limit is 0.26.
        double radius = Math.max(0.08, Math.min(0.18, body.getBbWidth() * 0.25));
        if (delta.horizontalDistanceSqr() <= radius * radius && Math.abs(delta.y) <= 0.26) {
            cancel(false, "direct_arrival");
            if (body instanceof Mob entity) {
                entity.setSpeed(0.0F);
                entity.setZza(0.0F);
                entity.setXxa(0.0F);
            }
            return;
        }
        // DeckTraversal.directTarget may refuse a step, in which case a Mob body is stopped rather
        // than pushed.
        Vec3 step = DeckTraversal.directTarget(mob, point, returnable);
        if (step != null) {
            if (body instanceof Mob entity) {
                entity.getMoveControl().setWantedPosition(step.x, step.y, step.z, speed);
            } else {
                mob.getMoveControl().setWantedPosition(step.x, step.y, step.z, speed);
            }
        } else if (body instanceof Mob entity) {
            entity.setSpeed(0.0F);
            entity.setZza(0.0F);
            entity.setXxa(0.0F);
        }
        NavyPathPerf.steering(mob, step != null);
    }

    /**
     * Asks the combat reachability helper and records the target and tick, which
     * isCombatQueryDeferred() compares on the same tick.
     */
    @Nullable
    public net.minecraft.world.level.pathfinder.Path query(NavyAnchor target) {
        var path = combatReachability.query(target);
        combatQueryTarget = target;
        combatQueryAt = mob.level().getGameTime();
        queryDeferred = combatReachability.deferred();
        return path;
    }

    @Nullable
    public net.minecraft.world.level.pathfinder.Path queryRescueRoute(
            NavyAnchor target) {
        var path = combatReachability.queryRescue(target);
        queryDeferred = combatReachability.deferred();
        return path;
    }

    public boolean retainRescueFailure(NavyAnchor target) {
        return combatReachability.retainRescueFailure(target);
    }

    public void cancelRescueQuery(NavyAnchor target) {
        combatReachability.cancelRescue(target);
    }

    /**
     * Read-only reachability probe for a world point; it never installs a path. A point off any
     * deck is turned into a shore port target when the mob is on a ship.
     */
    @Nullable
    public net.minecraft.world.level.pathfinder.Path query(Vec3 privateTarget) {
        combatQueryTarget = null;
        queryDeferred = false;
        NavyAnchor projected = project(privateTarget);
        NavyAnchor deckTarget = projected == null ? NavyAnchor.shore(privateTarget) : projected;
        if (hybrid.needed(deckTarget)) {
            Path path = hybrid.query(deckTarget);
            queryDeferred = hybrid.queryDeferred();
            return path;
        }
        NavyAnchor target = projected;
        var start = origin();
        boolean embark = target == null;
        if (embark && start != null) target = shoreDestination(start, privateTarget);
        if (target == null || start == null) return null;
        boolean step = ReturnableGround.pursuitTarget(mob) != null;
        if (paused(target, step)) return null;
        // The probe search is kept across calls unless the target or step mode changed, the origin
        // moved to another surface or more than 1 block, or it finished more than 20 ticks ago.
        // Otherwise the old probe is cancelled and a new one started.
        if (probe == null || !same(probe.target(), target) || probe.returnable() != step
                || probeOrigin == null
                || !probeOrigin.surface().equals(start.surface())
                || probeOrigin.local().distanceToSqr(start.local()) > 1.0
                || (probe.finished()
                && mob.level().getGameTime() - probeTick > 20L)) {
            if (probe != null) {
                probe.cancel("probe_replaced", target);
            }
            probe = new DeckSearch(mob, start, target, step);
            probeOrigin = start;
            probeTick = mob.level().getGameTime();
        }
        // Each call advances the probe by one increment, so callers see queryDeferred true until
        // the search finishes across later calls.
        probe.advance();
        queryDeferred = !probe.finished();
        if (probe.finished()) rememberFailure(probe);
        DeckPath path = probe.result();
        // For a shore target the path carries the original land point, so the route can go on past
        // the deck on land.
        return path == null ? null : path.continuingOnLand(embark ? privateTarget : null);
    }

    /**
     * Plain move order to a world point. Points that project onto a deck go straight to the anchor
     * request and clear any land goal. Other points are routed to the best shore port and remember
     * the land point for the handoff at the end of the path. With no origin or no port the request
     * fails.
     */
    public boolean request(Vec3 target, double speed, @Nullable Runnable onReady) {
        replacePursuitOrder("command_request", null);
        combatApproach = false;
        completeProofRequired = false;
        combatAdmissionPaused = false;
        NavyAnchor projected = project(target);
        NavyAnchor deckTarget = projected == null ? NavyAnchor.shore(target) : projected;
        if (hybrid.needed(deckTarget)) return hybrid.request(deckTarget, speed, onReady);
        if (projected != null) {
            landDestination = null;
            return request(projected, speed, onReady);
        }
        var start = origin();
        if (start == null) return false;
        var landing = shoreDestination(start, target);
        if (landing == null) return false;
        landDestination = target;
        return request(landing, speed, onReady);
    }

    /**
     * Any anchor move order ends a pursuit and drops the combat approach flag before the request.
     */
    public boolean request(
            @Nullable NavyAnchor target, double speed, @Nullable Runnable onReady
    ) {
        replacePursuitOrder("command_request", target);
        combatApproach = false;
        return requestAnchor(target, speed, onReady);
    }

    /**
     * Returns true for any finite target even when the request itself could not start, so the
     * caller treats the approach as taken.
     */
    public boolean requestCombatApproach(NavyAnchor target, double speed) {
        if (target == null || !target.finite()) return false;
        replacePursuitOrder("pursuit_update", target);
        combatApproach = true;
        requestAnchor(target, speed, null);
        return true;
    }

    /**
     * Tries to keep the current route when the enemy's new position can reuse it. If the surface
     * cannot be reused or the route crosses domains, it falls back to a fresh combat approach.
     * Otherwise, when the pursuit accepts the update, the direct target, a live request, a
     * followable installed path or an idle matching destination is kept; failing that, the order
     * is replaced and a new pursuit is started, unless the hybrid navigator took the request.
     */
    public boolean requestCombatPursuit(
            NavyAnchor target, double speed, UUID enemy) {
        if (target == null || !target.finite() || enemy == null) return false;
        if (!reusablePursuitSurface(target) || hybrid.needed(target)) {
            return requestCombatApproach(target, speed);
        }
        boolean step = ReturnableGround.pursuitTarget(mob) != null;
        DeckPursuitRetarget.Context context =
                pursuitContext(enemy, target, step);
        var start = origin();
        boolean connected = start != null
                && CombatSurfaceTarget.canAttemptDeckRoute(mob.level(), start, target);
        DeckPath installed = host.getPath() instanceof DeckPath path ? path : null;
        // The installed path is reusable only if it is unfinished, uses the same step mode and can
        // still be followed from the current origin.
        boolean installedReusable = installed != null
                && !installed.isDone()
                && installed.returnable() == step
                && installed.canFollow(start);
        if (pursuit != null && connected && pursuit.update(
                context, destination, target, installedReusable)) {
            this.speed = speed;
            combatApproach = true;
            completeProofRequired = false;
            combatAdmissionPaused = false;
            if (directFallback) {
                destination = target;
                return true;
            }
            if (request != null && request.bodyUnchanged()) {
                return true;
            }
            if (host.getPath() instanceof DeckPath path
                    && path.returnable() == step && path.canFollow(start)) {
                return true;
            }
            if (request == null && same(destination, target)) {
                requestAnchor(target, speed, null);
                return true;
            }
        }
        String reason = "pursuit_update";
        // The detailed replacement reason is only computed while path performance tracing is
        // enabled.
        if (NavyPathPerf.enabled() && pursuit != null) {
            reason = connected
                    ? pursuit.replacementReason(
                    context, destination, target, installedReusable)
                    : "pursuit_connectivity_changed";
        }
        replacePursuitOrder(reason, target);
        combatApproach = true;
        requestAnchor(target, speed, null);
        if (hybrid.busy()) {
            return true;
        }
        pursuit = new DeckPursuitRetarget(context, target);
        return true;
    }
    /**
     * A target on a ship's own main surface (surface id equal to ship id) is always reusable;
     * other surfaces need a bridge connection that DeckPursuitRetarget accepts.
     */
    private boolean reusablePursuitSurface(NavyAnchor target) {
        if (target.isWorld()) return false;
        if (target.ship().equals(target.surface())) return true;
        NavySurface surface = target.resolve(mob.level());
        return surface != null
                && surface.owner().getNavyConnections().stream()
                .anyMatch(connection -> DeckPursuitRetarget.reusableBridge(target, connection));
    }

    /**
     * Snapshot of everything a pursuit depends on: the enemy, the commanded goal, the queued
     * goals, body size, step and fall limits, and the collision profile of the target's ship.
     * DeckPursuitRetarget compares snapshots to decide whether the pursuit still applies.
     */
    private DeckPursuitRetarget.Context pursuitContext(
            UUID enemy, NavyAnchor target, boolean step
    ) {
        Entity body = DeckTraversal.body(mob);
        BaseCombatEntity unit = mob instanceof BaseCombatEntity combatEntity ? combatEntity : null;
        PrioritizedGoal commanded =
                unit == null ? null : unit.getCurrentCommandedGoal();
        List<Object> orders = unit == null ? List.of() :
                unit.getGoalQueue().stream().<Object>map(order -> order.goal).toList();
        NavySurface surface = target.resolve(mob.level());
        return new DeckPursuitRetarget.Context(
                enemy,
                commanded == null ? null : commanded.goal,
                orders,
                body.getUUID(),
                body.getBbWidth(),
                body.getBbHeight(),
                DeckTraversal.step(mob),
                DeckTraversal.fall(mob, step),
                step,
                surface == null ? null : ShipCollisionProfile.get(surface.owner()));
    }

    /**
     * The pursuit stays owned only while the unit still tracks the same living, present enemy
     * without a forced attack target, and the context snapshot still matches. Callers check that
     * pursuit is non-null first.
     */
    private boolean ownsPursuit() {
        if (!(mob instanceof BaseCombatEntity unit)) return false;
        LivingEntity tracked = unit.getHywTarget();
        return tracked != null
                && tracked.isAlive()
                && !tracked.isRemoved()
                && !unit.isForceAttackTarget()
                && pursuit.enemy().equals(tracked.getUUID())
                && pursuit.matches(
                pursuitContext(tracked.getUUID(), pursuit.latest(), returnable));
    }

    private void clearPursuitTail(String reason, @Nullable NavyAnchor requested) {
        if (pursuitTail != null) pursuitTail.cancel(reason, requested);
        pursuitTail = null;
        pursuitTailBase = null;
        pursuitTailReady = null;
    }

    /**
     * Drops the pursuit and its tail, and resets nextPursuitTail so a new pursuit can start a tail
     * at once.
     */
    private void clearPursuit(String reason, @Nullable NavyAnchor requested) {
        clearPursuitTail(reason, requested);
        pursuit = null;
        nextPursuitTail = 0L;
    }

    /**
     * Always ends world-obstacle avoidance. Only when a pursuit exists does it also tear down the
     * pursuit, failure record, request, destination, callback, direct steering and installed path,
     * so a new order never inherits pursuit state.
     */
    private void replacePursuitOrder(String reason, @Nullable NavyAnchor requested) {
        avoidWorldObstacles = false;
        worldObstacleOrigin = null;
        if (pursuit == null) return;
        clearPursuit(reason, requested);
        clearFailure();
        replaceRequest(null, reason, requested);
        destination = null;
        callback = null;
        directFallback = false;
        host.installDeckPath(null);
    }

    /**
     * Keeps a pursuit's route current without discarding the path being walked. Without a base
     * path it replans to the latest enemy anchor. With one, it advances a tail search from the
     * base's last node. When the enemy moved to another deck, it replans only after the base is
     * done.
     */
    private void tickPursuitTail() {
        if (pursuit == null || request != null || directFallback || hybrid.busy()) {
            return;
        }
        if (!(host.getPath() instanceof DeckPath base)) {
            clearPursuitTail("pursuit_base_missing", null);
            NavyAnchor latest = pursuit.latest();
            if (!same(destination, latest)) {
                destination = latest;
                retryAt = 0L;
                replan();
            }
            return;
        }
        if (!base.canFollow(origin())) {
            clearPursuitTail("pursuit_base_invalid", null);
            return;
        }
        if (pursuitTailBase != null && pursuitTailBase != base) {
            clearPursuitTail("pursuit_base_replaced", null);
        }
        long now = mob.level().getGameTime();
        if (pursuitTail != null) {
            // A change in body profile makes the running tail search unusable, so it is dropped
            // rather than finished.
            if (!pursuitTail.bodyUnchanged()) {
                clearPursuitTail("body_profile_changed", null);
                return;
            }
            pursuitTail.advance();
            if (!pursuitTail.finished()) return;
            rememberFailure(pursuitTail);
            pursuitTailReady = pursuitTail.result();
            pursuitTail = null;
            // After a tail search finishes, the next one waits 5 ticks; a failed tail also forgets
            // its base.
            nextPursuitTail = now + 5L;
            if (pursuitTailReady == null) pursuitTailBase = null;
        }
        if (pursuitTailReady != null || now < nextPursuitTail) return;
        NavyAnchor latest = pursuit.latest();
        if (same(destination, latest)) return;
        NavyAnchor head = base.anchor(base.getNodeCount() - 1);
        if (!DeckPursuitRetarget.sameDeck(head, latest)) {
            if (base.isDone()) {
                destination = latest;
                retryAt = 0L;
                replan();
            }
            return;
        }
        // Tail searches honour the same failure pause as normal requests, and a new tail clears
        // the old failure record before it starts.
        if (paused(latest, returnable)) return;
        clearFailure();
        destination = latest;
        pursuitTailBase = base;
        pursuitTail = movementSearch(head, latest, false, false);
        pursuitTail.advance();
    }

    /**
     * Swaps in the waiting tail only after its own base path is done, the tail matches the step
     * mode, can be followed from here and joins the base as DeckPursuitRetarget.handoff requires.
     * A tail that fails these checks is thrown away.
     */
    private boolean installPursuitTail(DeckPath base) {
        if (pursuitTailReady == null || pursuitTailBase != base || !base.isDone()) {
            return false;
        }
        DeckPath tail = pursuitTailReady;
        if (tail.returnable() != returnable || !tail.canFollow(origin())
                || !DeckPursuitRetarget.handoff(base, tail)) {
            clearPursuitTail("pursuit_tail_handoff_invalid", null);
            return false;
        }
        pursuitTailReady = null;
        pursuitTailBase = null;
        host.installDeckPath(tail);
        DeckBridgeTraffic.reserve(mob, tail);
        resetProgress();
        NavyPathPerf.installed(mob, tail, "pursuit_tail");
        return true;
    }

    /**
     * Common entry for anchor move orders. Cross-domain targets go to the hybrid navigator, a null
     * target cancels everything and still runs the callback, a repeat of the current order is kept
     * while it is in progress, and otherwise either direct steering or a new search is started.
     * The callback also runs at once when a failure pause refuses the order.
     */
    private boolean requestAnchor(
            @Nullable NavyAnchor target, double speed, @Nullable Runnable onReady
    ) {
        completeProofRequired = false;
        combatAdmissionPaused = false;
        if (target != null && hybrid.needed(target)) {
            return hybrid.request(target, speed, onReady);
        }
        // Deck requests need active deck control; off the deck this returns false without running
        // the callback.
        if (!active()) return false;
        boolean step = ReturnableGround.pursuitTarget(mob) != null;
        if (target == null) {
            cancel(false, "target_cleared");
            host.installDeckPath(null);
            if (onReady != null) onReady.run();
            return false;
        }
        // A repeated order only refreshes the speed while a search or unfinished valid path
        // exists; after that it waits until retryAt before searching again.
        if (same(destination, target) && returnable == step) {
            this.speed = speed;
            if (pending() || (host.getPath() instanceof DeckPath path && path.valid() && !path.isDone())) {
                return true;
            }
            if (mob.level().getGameTime() < retryAt) return false;
        }
        boolean fallback = manualDirectRecovery(target);
        if (!fallback && paused(target, step)) {
            if (onReady != null) onReady.run();
            return false;
        }
        destination = target;
        this.speed = speed;
        returnable = step;
        callback = onReady;
        suppressStartup = false;
        var start = origin();
        directFallback = fallback;
        // Direct steering needs no search, so the callback runs at once and the request reports
        // success.
        if (fallback) {
            clearFailure();
            replaceRequest(null, "manual_recovery", target);
            host.installDeckPath(null);
            resetProgress();
            NavyPathPerf.installed(mob, null, "direct_fallback");
            if (callback != null) {
                Runnable ready = callback;
                callback = null;
                ready.run();
            }
            return true;
        }
        // The installed path is cleared, and the result reports whether a search was actually
        // started; a null origin leaves no search.
        replaceRequest(start == null
                        ? null
                        : movementSearch(start, target, true, true),
                combatApproach ? "pursuit_update" : "command_request",
                target);
        host.installDeckPath(null);
        return request != null;
    }

    /**
     * Every movement search tries to approach targets not attached to a ship and is tagged with
     * combat or command intent. Obstacle avoidance is added only while a stall near a world
     * obstacle is being handled.
     */
    private DeckSearch movementSearch(
            NavyAnchor start, NavyAnchor target, boolean traffic, boolean startupPrefix
    ) {
        DeckSearch search = new DeckSearch(
                mob, start, target, returnable, traffic, startupPrefix)
                .approachUnattachedTarget()
                .intent(combatApproach ? "combat_approach" : "command_move");
        return avoidWorldObstacles ? search.avoidWorldObstacles() : search;
    }

    /**
     * Accepts only a reachable, valid NavyHybridPath with a proof. Pursuit is dropped and
     * completeProofRequired set before installing; the pause flag is cleared only when the install
     * succeeded.
     */
    public boolean installCombatProof(Path path, double speed) {
        combatApproach = false;
        if (!(path instanceof NavyHybridPath route) || !path.canReach()
                || !route.hasProof() || !route.valid()) {
            return false;
        }
        clearPursuit("combat_proof_installed", route.destination());
        completeProofRequired = true;
        boolean installed = installPath(path, speed);
        if (installed) combatAdmissionPaused = false;
        return installed;
    }

    public boolean install(Path path, double speed) {
        clearPursuit("path_installed", null);
        combatApproach = false;
        completeProofRequired = false;
        combatAdmissionPaused = false;
        return installPath(path, speed);
    }

    /**
     * Hands the path to the combat reachability helper first, then routes hybrid paths to the
     * hybrid navigator and deck paths to the host, adopting the deck path's destination, step mode
     * and land goal and reserving its bridges. Any other path type is refused.
     */
    private boolean installPath(Path path, double speed) {
        if (path instanceof NavyHybridPath route && !route.valid()) return false;
        combatReachability.take(path);
        if (path instanceof NavyHybridPath route) {
            return hybrid.install(route, speed);
        }
        if (path instanceof DeckPath deck) {
            replaceRequest(null, "path_installed", deck.destination());
            directFallback = false;
            destination = deck.destination();
            returnable = deck.returnable();
            this.speed = speed;
            landDestination = deck.landDestination();
            installMovementPath(deck);
            DeckBridgeTraffic.reserve(mob, deck);
            resetProgress();
            NavyPathPerf.installed(mob, deck, "deck");
            return true;
        }
        return false;
    }

    void rememberRoute(Path path) {
        combatReachability.take(path);
    }

    /**
     * Like query(NavyAnchor) but with an explicit step mode; it also records the target and tick
     * for isCombatQueryDeferred().
     */
    Path recoverCombatProof(NavyAnchor target, boolean step) {
        var path = combatReachability.query(target, step);
        combatQueryTarget = target;
        combatQueryAt = mob.level().getGameTime();
        queryDeferred = combatReachability.deferred();
        return path;
    }

    /**
     * Pauses only when this tick's combat query for the same target was deferred and the installed
     * proof route matches it.
     */
    public boolean pauseCombatProof(NavyAnchor target) {
        return isCombatQueryDeferred(target) && pauseOwnedCombatProof(target);
    }

    public boolean isCombatQueryDeferred(@Nullable NavyAnchor target) {
        return combatQueryAt == mob.level().getGameTime()
                && queryDeferred
                && same(combatQueryTarget, target);
    }

    /**
     * Pauses movement only for the installed proof route to this target, and only if it can still
     * reach it and be followed from the current origin; tick() then keeps the mob stopped.
     */
    public boolean pauseOwnedCombatProof(@Nullable NavyAnchor target) {
        NavyHybridPath proof = hybrid.route();
        if (!completeProofRequired || proof == null || !same(proof.destination(), target)
                || !proof.canReach() || !proof.canFollow(origin())) {
            return false;
        }
        combatAdmissionPaused = true;
        pauseCombatInput();
        return true;
    }

    /**
     * Both the body from DeckTraversal.body and the mob are stopped, since they can be different
     * entities and either could keep walking.
     */
    void pauseCombatInput() {
        Entity body = DeckTraversal.body(mob);
        if (body instanceof Mob entity) {
            entity.getMoveControl().setWantedPosition(body.getX(), body.getY(), body.getZ(), 0.0);
            entity.setSpeed(0.0F);
            entity.setZza(0.0F);
            entity.setXxa(0.0F);
        }
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
        mob.setSpeed(0.0F);
        mob.setZza(0.0F);
        mob.setXxa(0.0F);
    }

    /**
     * Anchors match on ship and surface with local points within 0.05 blocks (squared 0.0025);
     * null on either side never matches.
     */
    private static boolean same(@Nullable NavyAnchor left, @Nullable NavyAnchor right) {
        return left != null && right != null
                && left.ship().equals(right.ship())
                && left.surface().equals(right.surface())
                && left.local().distanceToSqr(right.local()) < 0.0025;
    }
    /**
     * Uses equals on the destination rather than the tolerant same(); a finished path still counts
     * only when retainedCompleted is true.
     */
    static boolean ownsInstalledDeckPath(@Nullable Path installed, @Nullable NavyAnchor destination,
                                         boolean retainedCompleted) {
        return installed instanceof DeckPath deck
                && (!deck.isDone() || retainedCompleted)
                && destination != null && destination.equals(deck.destination());
    }

    static boolean ownsOffMeshRoute(@Nullable Path installed, @Nullable NavyAnchor destination,
                                    boolean retainedCompleted, boolean pending) {
        return pending || ownsInstalledDeckPath(installed, destination, retainedCompleted);
    }

    /**
     * True only for the exact base instance of a pursuit whose tail is still searching or waiting.
     */
    static boolean ownsPursuitBase(@Nullable Path installed, @Nullable DeckPath base,
                                   boolean tailPending) {
        return installed instanceof DeckPath && installed == base && tailPending;
    }

    /**
     * Skips node 0 of a multi-node path once the start has been admitted, so the mob does not walk
     * back to the registered search origin.
     */
    static void continueFromRegisteredOrigin(DeckPath path, boolean started) {
        if (started && path.getNextNodeIndex() == 0 && path.getNodeCount() > 1) {
            path.advance();
        }
    }

    /**
     * Asks the bridge-entry tracker for the current stage of the installed path; bridge movement
     * counts as live only when no proof pause or direct steering holds the mob.
     */
    @Nullable
    DeckBridgeEntryCollision.Stage bridgeEntryStage() {
        return mob instanceof BaseCombatEntity unit
                ? bridgeEntry.current(unit, host.getPath(),
                !combatProofPaused() && !directFallback) : null;
    }

    /**
     * Lets a unit's bridge-entry tracker handle the stop and keeps that progress through the
     * cancel; non-units just clear it.
     */
    public void stopNavigation() {
        if (mob instanceof BaseCombatEntity unit) {
            bridgeEntry.stop(unit, host.getPath(),
                    !combatProofPaused() && !directFallback);
        } else {
            bridgeEntry.clear();
        }
        cancel(true, "navigation_stop");
    }

    public void cancel() {
        cancel(false, "navigation_cancel");
    }

    /**
     * Resets every order, search, shore and pursuit field and cancels hybrid work and probes. The
     * installed host path is left alone; callers clear it themselves where needed.
     */
    private void cancel(boolean preserveBridgeEntry, String reason) {
        if (!preserveBridgeEntry) bridgeEntry.clear();
        bridgeEntryCheckPath = null;
        bridgeEntryCheckNode = -1;
        nextBridgeEntryCheck = 0L;
        clearPursuit(reason, null);
        combatApproach = false; hybrid.cancel(reason, null);
        hybrid.closeProbe(reason);
        clearFailure();
        replaceRequest(null, reason);
        if (probe != null) probe.cancel(reason);
        destination = null;
        callback = null;
        probe = null;
        speed = 0.0;
        retryAt = 0L;
        directFallback = false;
        directRecoveryFailure = null;
        embarking = false;
        embarkTarget = null;
        shoreApproach = null;
        shoreBridge = null;
        landDestination = null;
        groundResume = null;
        shoreExit = null;
        suppressStartup = false;
        avoidWorldObstacles = false;
        worldObstacleOrigin = null;
        completeProofRequired = false;
        combatAdmissionPaused = false;
    }

    /**
     * Every replacement releases this mob's bridge reservations, even when nothing replaces the
     * old request.
     */
    private void replaceRequest(@Nullable DeckSearch replacement, String reason) {
        replaceRequest(replacement, reason, replacement == null ? null : replacement.target());
    }

    private void replaceRequest(
            @Nullable DeckSearch replacement,
            String reason,
            @Nullable NavyAnchor replacementTarget
    ) {
        if (request != null) {
            request.cancel(reason, replacementTarget);
        }
        DeckBridgeTraffic.release(mob);
        request = replacement;
    }

    /**
     * Per-tick driver, with an order that matters. A paused proof only holds still; inactive
     * control does nothing; a lost pursuit cancels. Direct steering runs when the body has left
     * the mesh. Otherwise the running request advances, the pursuit tail is maintained, and the
     * installed path is followed; with no path left, a replan is scheduled.
     */
    public void tick() {
        if (combatProofPaused()) {
            pauseCombatInput();
            return;
        }
        if (!active()) return;
        if (pursuit != null && !ownsPursuit()) {
            cancel(false, "pursuit_context_invalid");
            host.installDeckPath(null);
            return;
        }
        if (NavyPathPerf.enabled()) NavyPathPerf.observeMotion(mob, origin());
        // Any non-deck path left in the host is dropped, so the checks below only see a DeckPath
        // or nothing.
        if (!(host.getPath() instanceof DeckPath)) host.installDeckPath(null);
        Path installed = host.getPath();
        // The path counts as owned when the hybrid route is walking a deck segment or when it is
        // the live request's preview; that flag is passed on as retainedCompleted.
        boolean deckOwned = hybrid.followingDeck()
                || request != null && request.preview() == installed;
        boolean pursuitBase = ownsPursuitBase(
                installed, pursuitTailBase,
                pursuitTail != null || pursuitTailReady != null);
        boolean manualFallback = manualDirectRecovery(destination)
                && !ownsInstalledDeckPath(installed, destination, deckOwned);
        boolean blockedFallback = !combatApproach && !completeProofRequired
                && directRecoveryBlocked(destination);
        // Direct steering takes over when manual recovery applies, or for a plain move that owns
        // no route, is not blocked and whose origin lies outside the mesh. A pursuit base still
        // being walked is never interrupted.
        boolean escapedDeck = destination != null && !pursuitBase
                && (manualFallback
                || !combatApproach && !blockedFallback
                && !ownsOffMeshRoute(
                installed, destination, deckOwned, request != null)
                && outsideMesh(origin()));
        if (escapedDeck) {
            // A proof route may not steer straight, so it drops the prefix and path and replans
            // once retryAt allows.
            if (completeProofRequired) {
                directFallback = false; invalidatePrefix();
                host.installDeckPath(null);
                if (mob.level().getGameTime() >= retryAt) replan();
                return;
            }
            if (!directFallback) {
                NavyPathPerf.installed(mob, null, "direct_fallback");
                resetProgress();
            }
            clearPursuitTail("direct_recovery", destination);
            // During a pursuit direct steering aims at the enemy's latest anchor, not the stale
            // destination.
            if (pursuit != null) destination = pursuit.latest();
            directFallback = true; replaceRequest(null, "direct_recovery", destination);
            host.installDeckPath(null);
            if (callback != null) {
                Runnable ready = callback; callback = null; ready.run();
            }
            steerDirect(); tickDirectProgress();
            return;
        }
        // Back on the mesh after direct steering: a fresh search starts at once, with the retry
        // gate reset.
        if (directFallback) { directFallback = false; retryAt = 0L; resetProgress(); replan(); }
        if (request != null) {
            // A search made for another body size would give a wrong path, so it is dropped and
            // redone.
            if (!request.bodyUnchanged()) {
                replaceRequest(null, "body_profile_changed");
                host.installDeckPath(null); replan();
                return;
            }
            request.advance();
            DeckPath preview = request.preview();
            if (request.finished()) {
                rememberFailure(request);
                DeckPath completed = request.result(); request = null;
                // Under a proof requirement a finished path that cannot reach is discarded, which
                // leaves the host with no path.
                if (completeProofRequired && completed != null && !completed.canReach()) completed = null;
                // If the mob is already walking the preview and the finished path cannot continue
                // from it, the result is discarded and startup prefixes are turned off for the
                // next replan.
                if (completed != null && preview != null && host.getPath() == preview && !completed.continueAfter(preview)) {
                    completed = null; suppressStartup = true;
                }
                installMovementPath(completed);
                retryAt = mob.level().getGameTime() + 20L; resetProgress();
                if (completed != null) NavyPathPerf.installed(mob, completed, "deck");
                Runnable ready = callback; callback = null;
                if (ready != null) ready.run();
            } else if (preview != null && host.getPath() == null) {
                installMovementPath(preview); resetProgress();
                NavyPathPerf.installed(mob, preview, "deck_prefix");
            }
        }
        tickPursuitTail();
        if (host.getPath() instanceof DeckPath handoff
                && installPursuitTail(handoff)) {
            return;
        }
        if (host.getPath() instanceof DeckPath path && !path.isDone()) {
            // A path that can no longer be followed from the current anchor is dropped together
            // with any preview, and a replan starts at once.
            if (!path.canFollow(origin())) {
                invalidatePrefix(); host.installDeckPath(null); retryAt = 0L;
                replan(); return;
            }
            // The returned stage is not used here; only the tracker's evaluation for this tick
            // matters.
            bridgeEntryStage();
            Entity body = DeckTraversal.body(mob);
            var exit = path.exitBridge();
            // When the shore handoff accepts the exit bridge, the path gives up its remaining deck
            // nodes to the shore.
            if (exit != null && NavyShoreHandoff.tryExit(
                    body, exit, path.destination().local(),
                    DeckTraversal.fall(mob, path.returnable()),
                    floor -> DeckTraversal.shoreExit(
                            mob, floor, path.destination()
                                    .local(), path.returnable()))) {
                path.releaseToShore();
            }
            // After the lookahead returns false it is retried only every 5 ticks; while it returns
            // true it runs every tick.
            if (!path.isDone() && mob.level().getGameTime() >= nextBridgeLookahead
                    && !DeckBridgeLookahead.advance(mob, path, NavyPlatformService.actualAnchor(body))) {
                nextBridgeLookahead = mob.level().getGameTime() + 5L;
            }
            // Advances past every node already reached in one tick. A bridge waypoint admitted
            // from up to 1.1 blocks away advances one node and then stops, so the mob still walks
            // onto the bridge.
            while (!path.isDone()) {
                Vec3 projected = path.projectNode(body, path.getNextNodeIndex());
                if (projected == null) {
                    invalidatePrefix(); host.installDeckPath(null); retryAt = 0L;
                    replan(); return;
                }
                Vec3 delta = projected.subtract(body.position());
                // Same clamp as steerDirect(): width 0.6 gives a 0.15 reach radius.
                double tolerance = Math.max(0.08, Math.min(0.18, body.getBbWidth() * 0.25));
                boolean reached = delta.horizontalDistanceSqr() <= tolerance * tolerance
                        && Math.abs(delta.y) <= 0.26;
                int waypoint = path.getNextNodeIndex();
                if (!reached && !admitBridgeWaypoint(path, waypoint, projected, delta)) {
                    break;
                }
                if (mob instanceof BaseCombatEntity unit) {
                    bridgeEntry.waypointReached(unit, path, waypoint);
                }
                path.advance();
                if (!reached) break;
            }
            if (path.isDone()) {
                if (installPursuitTail(path)) return;
                // Arrival at a world exit with a land goal ends deck control. The exit and land
                // goal are saved so active() stays off near the exit and resumeGround() can walk
                // on.
                if (path.canReach() && destination != null && destination.isWorld() && landDestination != null) {
                    Vec3 destinationExit = destination.local();
                    Vec3 groundTarget = landDestination;
                    double groundSpeed = speed;
                    active = false;
                    cancel(false, "shore_handoff");
                    host.installDeckPath(null);
                    lastAnchor = null;
                    shoreExit = destinationExit;
                    groundResume = groundTarget;
                    this.groundSpeed = groundSpeed;
                }
                if (body instanceof Mob entity) { entity.setSpeed(0.0F); entity.setZza(0.0F); entity.setXxa(0.0F); }
                return;
            }
            Vec3 target = path.projectNode(body, path.getNextNodeIndex());
            if (target == null) {
                invalidatePrefix(); host.installDeckPath(null); retryAt = 0L;
                replan(); return;
            }
            // DeckTraversal.steering decides whether the next node may be entered now; a blocked
            // Mob body is stopped and a debug state records the node and positions.
            boolean movementOpen = DeckTraversal.steering(
                    mob, target, path.returnable());
            if (!movementOpen) {
                NavyBoardingDebug.state(mob, "deck_motion", "blocked",
                        () -> "node=" + path.getNextNodeIndex() + "/" + path.getNodeCount()
                                + " position=" + body.position() + " target=" + target);
            }
            if (body instanceof Mob entity) {
                if (movementOpen) {
                    entity.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
                } else {
                    entity.setSpeed(0.0F); entity.setZza(0.0F); entity.setXxa(0.0F);
                }
            } else if (movementOpen) {
                mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
            }
            NavyPathPerf.steering(mob, movementOpen);
            var current = NavyPlatformService.anchor(body);
            if (current != null) {
                UUIDSurface surface = new UUIDSurface(current.ship(), current.surface());
                // Obstacle avoidance ends once the body is on another ship or surface or more than
                // 0.2 blocks from where it was turned on.
                if (avoidWorldObstacles && worldObstacleOrigin != null
                        && (!current.ship().equals(worldObstacleOrigin.ship())
                        || !current.surface().equals(worldObstacleOrigin.surface())
                        || current.local().distanceToSqr(worldObstacleOrigin.local()) > 0.04)) {
                    avoidWorldObstacles = false;
                    worldObstacleOrigin = null;
                }
                if (!Objects.equals(surface, progressSurface)
                        || lastProgress == null
                        || current.local().distanceToSqr(lastProgress) > 0.04) {
                    lastProgress = current.local(); progressSurface = surface;
                    progressAt = mob.level().getGameTime();
                } else if (mob.level().getGameTime() - progressAt > 60L) {
                    if (request != null && request.preview() == path) {
                        invalidatePrefix();
                        host.installDeckPath(null);
                    }
                    if (DeckWorldObstacle.blocks(body, target)) {
                        avoidWorldObstacles = true;
                        worldObstacleOrigin = current;
                        clearPursuitTail("world_obstacle", destination);
                        replaceRequest(null, "world_obstacle");
                        host.installDeckPath(null);
                        if (pursuit != null) destination = pursuit.latest();
                        clearFailure(); retryAt = 0L;
                    }
                    resetProgress(); replan();
                }
            }
            return;
        }
        // With no unfinished path, a replan starts once retryAt allows, when there is a
        // destination not under a failure pause and the host has no path, an unreachable one, or a
        // pursuit whose latest target differs from the path's destination.
        if (destination != null && !paused(destination, returnable)
                && (host.getPath() == null || !host.getPath().canReach()
                || pursuit != null && host.getPath() instanceof DeckPath old
                && !same(old.destination(), destination))
                && mob.level().getGameTime() >= retryAt) {
            replan();
        }
    }

    /**
     * Lets the mob take a bridge waypoint before reaching it. Only interior waypoints within 1.1
     * blocks horizontally and 0.26 vertically, with a bridge leg, qualify. A refused waypoint is
     * not rechecked for 5 ticks, while an admitted one may be rechecked on the next tick.
     */
    private boolean admitBridgeWaypoint(
            DeckPath path, int waypoint, Vec3 target, Vec3 delta) {
        double radius = 1.1;
        if (waypoint <= 0 || waypoint + 1 >= path.getNodeCount()
                || Math.abs(delta.y) > 0.26
                || delta.horizontalDistanceSqr() > radius * radius) return false;
        DeckBridgeEntryCollision.Leg leg = path.bridgeWaypoint(waypoint);
        if (leg == null) return false;
        long now = mob.level().getGameTime();
        if (bridgeEntryCheckPath == path && bridgeEntryCheckNode == waypoint
                && now < nextBridgeEntryCheck) {
            return false;
        }
        bridgeEntryCheckPath = path;
        bridgeEntryCheckNode = waypoint;
        boolean admitted = DeckTraversal.bridgeWaypointConnection(
                mob, leg, path.anchor(waypoint + 1), path.returnable()
        );
        nextBridgeEntryCheck = admitted ? now : now + 5L;
        NavyBoardingDebug.state(mob, "deck_entry", admitted ? "admitted" : "blocked",
                () -> "node=" + waypoint + "/" + path.getNodeCount()
                        + " kind=" + (path.anchor(waypoint).ship()
                        .equals(path.anchor(waypoint).surface()) ? "assist" : "span")
                        + " bridge=" + leg.bridge()
                        + " target=" + target
                        + " radius=" + radius
                        + " horizontal=" + Math.sqrt(delta.horizontalDistanceSqr())
                        + " vertical=" + Math.abs(delta.y)
                        + " short_connection=" + admitted);
        return admitted;
    }

    /**
     * Lets the hybrid navigator set the pace of the current deck segment.
     */
    void segmentSpeed(double value) {
        speed = value;
    }

    /**
     * Clears deck order state between hybrid segments but keeps active, lastAnchor and the
     * bridge-entry tracker, which beginSegment() and endSegment() set themselves.
     */
    void clearSegment() {
        clearPursuit("segment_handoff", null);
        replaceRequest(null, "segment_handoff"); destination = null; callback = null;
        directFallback = false; landDestination = null; groundResume = null; resetProgress();
    }

    /**
     * Starts a hybrid deck segment. Node 0 is skipped when the start is admitted or the mob owns
     * the registered origin. For a segment boarding from land, the world start node is also
     * skipped once the body stands within tolerance, and the shore handoff is told the body
     * embarks. The navigator then becomes active with a land-side origin while embarking.
     */
    void beginSegment(DeckPath path, double speed) {
        if (path.getNextNodeIndex() == 0 && path.getNodeCount() > 1) {
            NavyAnchor registeredOrigin = path.queryOrigin();
            continueFromRegisteredOrigin(path,
                    DeckStartAccess.permits(
                            mob, registeredOrigin, path.anchor(1), path.returnable())
                            || DeckActorOrigins.owns(mob, registeredOrigin));
        }
        if (path.anchor(0).isWorld() && !path.destination().isWorld()) {
            Entity body = DeckTraversal.body(mob);
            Vec3 delta = path.anchor(0).local().subtract(body.position());
            // The boarding tolerance is 0.4 of body width clamped to 0.12..0.35, so width 0.6
            // gives 0.24 and width 1.0 gives 0.35; the vertical limit is 0.45.
            double tolerance = Math.max(0.12, Math.min(0.35, body.getBbWidth() * 0.4));
            if (path.getNextNodeIndex() == 0 && path.getNodeCount() > 1
                    && delta.horizontalDistanceSqr() <= tolerance * tolerance
                    && Math.abs(delta.y) <= 0.45) {
                path.advance();
            }
            NavyShoreHandoff.embark(body);
        }
        clearSegment(); active = true; shoreExit = null; lastAnchor = path.anchor(0);
        lastSupport = mob.level().getGameTime(); embarking = lastAnchor.isWorld();
        shoreApproach = embarking ? lastAnchor : null; installPath(path, speed);
    }

    /**
     * Ends a hybrid deck segment. A shore exit is kept only if the body is supported where it
     * stands, which keeps active() off while it stays near that spot.
     */
    void endSegment() {
        clearSegment(); active = false; lastAnchor = null; embarking = false;
        Entity body = DeckTraversal.body(mob);
        shoreExit = NavyShore.supported(
                body, body.position(), body.getBbWidth(), body.getBbHeight())
                ? body.position() : null;
    }

    /**
     * Sets the progress timer to now, so a stall needs a full 60 quiet ticks after any reset.
     */
    private void resetProgress() {
        lastProgress = null; progressSurface = null; progressAt = mob.level().getGameTime();
    }

    /**
     * Overrides the fall limit only for the first step of an installed deck path: the next node
     * must be node 1 and its projection must equal the steering target within 1e-4 blocks. Every
     * other case returns the fallback.
     */
    double steeringFall(Vec3 target, boolean step, double fallback) {
        if (directFallback || combatProofPaused()
                || !(host.getPath() instanceof DeckPath path)
                || path.returnable() != step || path.isDone()
                || path.getNextNodeIndex() != 1) {
            return fallback;
        }
        Vec3 first = path.projectNode(DeckTraversal.body(mob), 1);
        if (first != null && !(first.distanceToSqr(target) > 1.0e-8)) {
            return DeckStartAccess.executionFall(
                    mob, path.anchor(1), step, fallback
            );
        }
        return fallback;
    }
    /**
     * Unlike beginSegment(), only DeckStartAccess decides whether node 0 is skipped here; a null
     * path simply clears the host.
     */
    private void installMovementPath(@Nullable DeckPath path) {
        if (path != null && path.getNextNodeIndex() == 0
                && path.getNodeCount() > 1) {
            continueFromRegisteredOrigin(
                    path,
                    DeckStartAccess.permits(
                            mob,
                            path.queryOrigin(),
                            path.anchor(1),
                            path.returnable()
                    )
            );
        }
        host.installDeckPath(path);
    }

    /**
     * Only a search whose preview exists is dropped. Startup prefixes are then turned off, so the
     * next search does not build the same prefix again.
     */
    private void invalidatePrefix() {
        if (request == null || request.preview() == null) return;
        suppressStartup = true;
        replaceRequest(null, "prefix_invalidated");
    }

    /**
     * While a hybrid route runs, the replan goes to it. Otherwise a new search starts only when no
     * search or tail is pending and the destination is not under a failure pause. A pursuit aims
     * at its latest anchor. A startup prefix is requested only when no proof is required, prefixes
     * are not turned off, and the host holds no unfinished path.
     */
    public void replan() {
        if (hybrid.busy()) {
            hybrid.replan("deck_edge_invalid");
            return;
        }
        if (request == null && pursuitTail == null && pursuitTailReady == null
                && (destination == null || !paused(destination, returnable))) {
            if (pursuit != null) destination = pursuit.latest();
            var start = origin();
            if (start != null && destination != null) {
                replaceRequest(movementSearch(
                                start, destination, true,
                                !completeProofRequired && !suppressStartup && (host.getPath() == null
                                        || host.getPath().isDone())),
                        "replan_requested");
            }
        }
    }

    /**
     * Reports the hybrid target while a hybrid route runs, else the deck destination, as a block
     * position; null when none resolves.
     */
    @Nullable
    public BlockPos targetPos() {
        NavyAnchor target = hybrid.busy() ? hybrid.target() : destination;
        Vec3 position = target == null ? null : target.world(mob.level());
        return position == null ? null : BlockPos.containing(position);
    }
}
