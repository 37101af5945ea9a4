/*
 * Moves a mob toward a NavyAnchor target along routes that mix ship-deck legs and ordinary ground
 * legs. A request records the target and starts an incremental NavyHybridSearch, and each tick
 * advances it. While the search is unfinished, the mob walks any deck or ground prefix the search
 * offers; once it finishes, the found NavyHybridPath is installed and its legs are handed one at a
 * time to the deck navigator or the host's ground navigation. Installed routes are rechecked every
 * 10 ticks and replanned on drift, stalls or changed surroundings. A separate probe search answers
 * query without touching the active move.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;

final class NavyHybridNavigator {
    private final Mob mob;
    private final BaseCombatNavigation host;
    private final NavyDeckNavigator deck;
    /**
     * search drives the current move and is null once its result is consumed; probe is a second
     * search kept only for query and reused across calls while its start and target stay put.
     */
    private NavyHybridSearch search;
    private NavyHybridSearch probe;
    private NavyHybridPath route;
    /**
     * Prefix paths the mob follows while search is still running; the found route must continue
     * whichever one is active, or it is thrown away.
     */
    private DeckPath preview;
    private NavyHybridPath.GroundLeg groundPreview;
    private NavyAnchor target;
    private double speed;
    /**
     * One-shot callback, run and cleared by fireReady when a route is installed, a failed search
     * is put on hold, or control passes back to plain ground navigation.
     */
    private Runnable ready;
    private boolean returnable;
    private boolean queryDeferred;
    private boolean allowPartial;
    private boolean suppressStartup;
    /**
     * Game-time marks: shoreJoinUntil ends the window for joining a ground leg after a shore
     * release, retryAt delays restarts after replan, probeAt dates the probe, and probeUsedAt is
     * the last query, which maintain uses to close an idle probe.
     */
    private long shoreJoinUntil, retryAt, probeAt, probeUsedAt;
    /**
     * checkedAt gates the 10-tick route checks; progress and progressAt hold the last position
     * that counted as movement and when it was reached.
     */
    private long progressAt, checkedAt;
    private Vec3 progress;
    /**
     * Snapshots compared with Objects.equals against freshly built values; any inequality means
     * the route was planned for a different body or surroundings.
     */
    private Object movementProfile;
    private Object frontierEnvironment;
    private Object failedEnvironment;
    private Object searchEnvironment;
    /**
     * Cached outcome of a failed partial-allowed search, kept together with the origin and
     * environment it was computed for so that tick can skip re-searching while nothing has
     * changed.
     */
    private ExhaustedPathResult failure;
    private NavyAnchor failedOrigin;
    private NavyAnchor searchOrigin;
    private long failureCheckAt;
    private boolean waitingForSurface;

    /**
     * Holds back a new search for a while after a failure, as long as the mob stays on the source
     * it failed from.
     */
    static final class FailureRetry {
        private NavyAnchor source;
        private long until;

        void failed(NavyAnchor queryOrigin, long until) {
            source = queryOrigin;
            this.until = until;
        }

        boolean waiting(long now, NavyAnchor actual) {
            if (source == null) return false;
            // Because && binds tighter than ||, any two world anchors match regardless of
            // position, while deck anchors match on ship and surface only, so moving around on the
            // same deck keeps the hold.
            boolean sameSource = actual != null && (source.isWorld() && actual.isWorld() || source.ship()
                    .equals(actual.ship()) && source.surface().equals(actual.surface()));
            // Leaving the source drops the hold entirely, so later calls return false until failed
            // is called again.
            if (!sameSource) {
                clear();
                return false;
            }
            return now < until;
        }

        void clear() {
            source = null;
            until = 0;
        }
    }
    private final FailureRetry failureRetry = new FailureRetry();

    NavyHybridNavigator(Mob mob, BaseCombatNavigation host, NavyDeckNavigator deck) {
        this.mob = mob;
        this.host = host;
        this.deck = deck;
    }

    boolean busy() {
        return target != null;
    }

    boolean pending() {
        return busy() && route == null;
    }

    boolean followingDeck() {
        return preview != null || route != null && route.current() instanceof DeckPath;
    }

    /**
     * Lets the host tell whether its installed ground path belongs to this navigator: true only
     * for an unfinished ground leg that is the ground preview or the route's current leg.
     */
    boolean ownsGroundControl(Path installed) {
        return NavyHybridPath.isGroundLeg(installed) && !installed.isDone()
                && (installed == groundPreview || route != null && installed == route.current());
    }

    NavyHybridPath route() {
        return route;
    }

    NavyAnchor target() {
        return target;
    }

    boolean queryDeferred() {
        return queryDeferred;
    }

    /**
     * While a ground leg or ground preview is active, platform contact is ignored, so the start is
     * a shore anchor at the body's position even if the mob brushes a deck.
     */
    private NavyAnchor origin() {
        Entity body = DeckTraversal.body(mob);
        NavyAnchor contact = NavyPlatformService.actualAnchor(body);
        if (groundPreview != null || route != null && route.current() instanceof NavyHybridPath.GroundLeg) contact = null;
        return contact == null ? NavyAnchor.shore(body.position()) : contact;
    }

    /**
     * Same ship and surface, and local positions within 0.1 blocks (0.01 squared).
     */
    static boolean same(NavyAnchor a, NavyAnchor b) {
        return a != null && b != null && a.ship().equals(b.ship()) && a.surface().equals(b.surface())
                && a.local().distanceToSqr(b.local()) < 0.01;
    }

    /**
     * Once busy, the answer stays yes. With a world end, hybrid navigation is needed only when
     * exactly one end is in the world. With two deck ends, it is needed when either surface fails
     * to resolve or a direct deck route cannot be attempted.
     */
    boolean needed(NavyAnchor target) {
        if (busy()) return true;
        NavyAnchor start = origin();
        if (start.isWorld() || target.isWorld()) return start.isWorld() != target.isWorld();
        NavySurface from = start.resolve(mob.level());
        NavySurface to = target.resolve(mob.level());
        return from == null || to == null || !CombatSurfaceTarget.canAttemptDeckRoute(mob.level(), start, target);
    }

    /**
     * Rebuilds the probe when the target, returnable policy or start surface differs, or the start
     * moved more than 1 block. A finished probe is also rebuilt once it is older than 20 ticks or
     * its result is no longer valid. Otherwise one more step of the existing probe runs. The
     * result stays null until the probe finishes, and queryDeferred reports that.
     */
    Path query(NavyAnchor target) {
        NavyAnchor from = origin();
        boolean policy = ReturnableGround.pursuitTarget(mob) != null;
        long now = mob.level().getGameTime();
        // Stamped on every call so maintain does not close the probe while callers are still
        // querying.
        probeUsedAt = now;
        if (probe == null || !same(probe.target(), target) || probe.returnable() != policy
                || !probe.start().surface().equals(from.surface())
                || probe.start().local().distanceToSqr(from.local()) > 1.0
                || probe.finished() && (now - probeAt > 20 || probe.result() != null && !probe.result().valid())) {
            if (probe != null) probe.close("probe_replaced", target);
            probe = new NavyHybridSearch(mob, deck, from, target, policy, "hybrid_probe");
            probeAt = now;
        }
        probe.advance();
        queryDeferred = !probe.finished();
        return probe.result();
    }

    /**
     * A repeat request for the same target under the same policy and partial-approach flag only
     * updates speed. Its callback runs at once if a route exists, is stored if none is waiting,
     * and is dropped if one already is. Any other request tears down the old navigation and starts
     * a fresh search. The method always returns true.
     */
    boolean request(NavyAnchor target, double speed, Runnable callback) {
        boolean policy = ReturnableGround.pursuitTarget(mob) != null;
        this.speed = speed;
        if (same(this.target, target) && returnable == policy && allowPartial == deck.allowsCombatApproach()) {
            deck.segmentSpeed(speed);
            host.setSpeedModifier(speed);
            if (callback != null && ready == null) {
                if (route != null) callback.run();
                else ready = callback;
            }
            return true;
        }
        // Must run before the new fields are set, because cancel clears target and ready.
        cancel("hybrid_request_replaced", target);
        deck.clearSegment();
        host.installDeckPath(null);
        // A new target may again use the search's startup prefix, which replan or a mismatched
        // preview had turned off.
        suppressStartup = false;
        this.target = target;
        this.speed = speed;
        returnable = policy;
        ready = callback;
        allowPartial = deck.allowsCombatApproach();
        startSearch();
        return true;
    }

    /**
     * Adopts a path found elsewhere, such as a probe result, and replaces any current search and
     * route; reinstalling the current route only updates speed.
     */
    boolean install(NavyHybridPath path, double speed) {
        if (!path.valid()) return false;
        if (route == path) {
            this.speed = speed;
            return true;
        }
        // Taken out of the probe first, so the probe no longer holds the path that is about to
        // become the route.
        if (probe != null && probe.result() == path) probe.takeResult();
        cancel("path_installed", path.destination());
        deck.clearSegment();
        route = path;
        target = path.destination();
        this.speed = speed;
        NavyPathPerf.installed(mob, path, "hybrid");
        returnable = path.returnable();
        allowPartial = deck.allowsCombatApproach();
        beginLeg();
        return true;
    }

    /**
     * The recorded origin and environment are what a failure gets cached against and what finish
     * measures frontier progress from. The startup option is off after a preview mismatch or
     * replan, and whenever the deck requires a complete proof.
     */
    private void startSearch() {
        failureRetry.clear();
        NavyAnchor from = origin();
        searchOrigin = from;
        searchEnvironment = approachEnvironment();
        if (search != null) search.close("hybrid_search_restarted", target);
        search = new NavyHybridSearch(
                mob,
                deck,
                from,
                target,
                returnable,
                "hybrid_move",
                !suppressStartup && !deck.requiresCompleteProof(),
                false,
                allowPartial);
    }

    /**
     * Returns false only when there is no target. Order per tick: an optional proof gate, then
     * search progress or a restart, then route checks, leg following, leg completion and stall
     * detection.
     */
    boolean tick() {
        if (!busy()) return false;
        if (deck.combatProofPaused()) {
            deck.pauseCombatInput();
            return true;
        }
        if (NavyPathPerf.enabled()) NavyPathPerf.observeMotion(mob, origin());
        long now = mob.level().getGameTime();
        // In proof mode the route comes only from the deck's recovered combat proof; no search is
        // started here, and movement waits until a complete hybrid path is proved.
        if (deck.requiresCompleteProof()) {
            Path proved = deck.recoverCombatProof(target, returnable);
            if (!(proved instanceof NavyHybridPath complete)) {
                if (route != null && !route.valid()) replan("combat_proof_changed");
                deck.pauseCombatInput();
                return true;
            }
            if (route != complete) {
                Runnable callback = ready;
                deck.rememberRoute(complete);
                if (install(complete, speed)) {
                    ready = callback;
                    fireReady();
                }
            }
        } else if (route == null && search == null) {
            if ((allowPartial && failureUnchanged())
                    || now < retryAt
                    || failureRetry.waiting(now, origin())) return true;
            startSearch();
        }
        if (search != null) {
            search.advance();
            // When the search switches ground candidates, any followed prefix is dropped and the
            // recorded origin and environment move to the rebased start, so later failure caching
            // matches it.
            if (search.changingGroundCandidate()) {
                deck.pauseCombatInput();
                clearPreview();
                search.rebaseGroundCandidate();
                searchOrigin = search.start();
                searchEnvironment = approachEnvironment();
            }
            // While unfinished, a ground prefix takes priority once the search offers one or one
            // is already being walked; a null one then stops it. Otherwise the deck prefix is
            // followed, and the ground hand-off is tried after it.
            if (!search.finished()) {
                NavyHybridPath.GroundLeg ground = search.groundPreview();
                if (ground == null && groundPreview == null) {
                    followPreview(search.preview());
                    resumeGroundAfterDeparture();
                } else {
                    followGroundPreview(ground);
                }
                return true;
            }
            // Read before takeResult, since the search is closed right after.
            boolean restart = search.restartRequired();
            NavyHybridPath found = search.takeResult();
            // Failures are cached only when partial approaches are allowed. If there is no summary
            // but an off-world endpoint no longer resolves, waitingForSurface keeps the cache
            // alive until the surface returns or the origin or environment changes.
            if (allowPartial && found == null && !restart) {
                clearFailure();
                failure = search.failureSummary();
                waitingForSurface = failure == null
                        && (!searchOrigin.isWorld() && searchOrigin.resolve(mob.level()) == null
                                || !target.isWorld() && target.resolve(mob.level()) == null);
                if (failure != null || waitingForSurface) {
                    failedOrigin = searchOrigin;
                    failedEnvironment = searchEnvironment;
                }
            }
            search.close("result_consumed");
            search = null;
            if (found == null) {
                clearPreview();
                if (restart) startSearch();
                else {
                    // Right after failed, waiting is true whenever the mob is still on the
                    // search's source, so the caller is released through fireReady. The else
                    // branch runs only when the mob already left that source, and then a search
                    // starts at once from the new spot.
                    failureRetry.failed(searchOrigin, now + 40);
                    if (failureRetry.waiting(now, origin())) fireReady();
                    else {
                        clearFailure();
                        startSearch();
                    }
                }
                return true;
            }
            // A route that does not start by continuing the deck prefix being walked would jerk
            // the mob, so it is discarded and searched again without a startup prefix.
            if (preview != null && (!(found.current() instanceof DeckPath first) || !first.continueAfter(preview))) {
                found.close();
                clearPreview();
                suppressStartup = true;
                startSearch();
                return true;
            }
            // Same rule for a ground prefix; continueGround also moves the new leg's cursor to
            // where the prefix had reached.
            if (groundPreview != null && !continueGround(found.current(), groundPreview)) {
                found.close();
                deck.pauseCombatInput();
                clearPreview();
                startSearch();
                return true;
            }
            // The ground prefix is installed in the host, so it is cleared before beginLeg
            // installs the route's first leg.
            if (groundPreview != null) host.installDeckPath(null);
            preview = null;
            groundPreview = null;
            route = found;
            deck.rememberRoute(found);
            NavyPathPerf.installed(mob, found, "hybrid");
            beginLeg();
            fireReady();
        }
        if (route == null) return true;
        // Every 10 ticks. A route that ended at a frontier is replanned when its surroundings
        // change, and any route is replanned when the body's movement profile changes or it can no
        // longer be followed from the current platform anchor.
        if (now >= checkedAt) {
            checkedAt = now + 10;
            route.refreshObstacles();
            if (route.isDone() && frontierEnvironment != null && !Objects.equals(frontierEnvironment, approachEnvironment())) {
                replan("frontier_environment_changed");
                return true;
            }
            if (!Objects.equals(movementProfile, movementProfile())) {
                replan("movement_profile_changed");
                return true;
            }
            if (!route.canFollow(NavyPlatformService.anchor(DeckTraversal.body(mob)))) {
                replan("terrain_or_surface_changed");
                return true;
            }
        }
        Path current = route.current();
        // No current leg means all legs are used up.
        if (current == null) {
            finish();
            return true;
        }
        // Something else replaced the host's path, so this route no longer controls movement.
        if (host.getPath() != current) {
            replan("segment_replaced");
            return true;
        }
        // A ground leg may be cut short when the mob already stands on the next deck leg's bridge
        // surface; that check comes first so the leg is not ticked once more.
        boolean enteredBridge = !(current instanceof DeckPath) && enterContactedBridge(current);
        if (current instanceof DeckPath) deck.tick();
        else if (!enteredBridge) {
            // The join window closes once its deadline passes, the leg has moved past node 0, or
            // NavyShorePathJoin.advance returns a non-negative value. Short-circuiting means
            // advance is only called while the window is still open.
            if (shoreJoinUntil != 0
                    && (now > shoreJoinUntil
                            || current.getNextNodeIndex() != 0
                            || NavyShorePathJoin.advance(mob, current, returnable) >= 0)) shoreJoinUntil = 0;
            host.tickGroundSegment();
            // Checked again because the host tick can end with the route cleared.
            if (route == null) return true;
            if (!shoreApproachClear(current)) {
                deck.pauseCombatInput();
                replan("shore_approach_obstructed");
                return true;
            }
            NavyPathPerf.steering(mob, !current.isDone() && mob.getMoveControl().hasWanted());
        }
        if (route == null) return true;
        // A leg counts as truly done only when the body is within 1 block horizontally (1.0
        // squared) and 0.8 vertically of its last node. For example, stopping 1.2 blocks short
        // gives 1.44 > 1.0 and a replan. A bridge entry or a shore-released deck leg skips the
        // test.
        if (current.isDone()) {
            Vec3 end = current.getEntityPosAtNode(
                    DeckTraversal.body(mob), current.getNodeCount() - 1);
            Vec3 delta = end.subtract(DeckTraversal.body(mob).position());
            if (!enteredBridge
                    && (!(current instanceof DeckPath exited) || !exited.shoreReleased())
                    && (delta.horizontalDistanceSqr() > 1.0 || Math.abs(delta.y) > 0.8)) {
                replan("premature_segment_end");
                return true;
            }
            route.nextLeg();
            if (route.isDone()) finish();
            else beginLeg();
            return true;
        }
        Vec3 here = DeckTraversal.body(mob).position();
        // Moving more than 0.3 blocks (0.09 squared) resets the stall clock; staying within that
        // for over 60 ticks replans.
        if (progress == null || progress.distanceToSqr(here) > 0.09) {
            progress = here;
            progressAt = now;
        } else if (now - progressAt > 60) replan("no_progress");
        return true;
    }

    /**
     * A new preview object must continue the old one. Once accepted, it is started on the deck
     * with a fresh movement profile snapshot, and the search is told a prefix is in use. A null
     * preview stops both prefixes.
     */
    private void followPreview(DeckPath next) {
        if (next == null) {
            clearPreview();
            return;
        }
        if (preview != next) {
            if (preview != null && !next.continueAfter(preview)) {
                replan("preview_replaced");
                return;
            }
            preview = next;
            movementProfile = movementProfile();
            search.usePreview();
            deck.beginSegment(next, speed);
            NavyPathPerf.installed(mob, next, "hybrid_deck_prefix");
        }
        if (!Objects.equals(movementProfile, movementProfile())) {
            replan("movement_profile_changed");
            return;
        }
        if (host.getPath() != preview) {
            replan("preview_segment_replaced");
            return;
        }
        deck.tick();
    }

    /**
     * Does nothing when no prefix is active, so an unrelated deck segment or host path is left
     * alone.
     */
    private void clearPreview() {
        if (preview == null && groundPreview == null) return;
        preview = null;
        groundPreview = null;
        deck.clearSegment();
        host.installDeckPath(null);
    }

    /**
     * Committed nodes are the ones up to and including the previous cursor. For example, 10 nodes
     * with cursor 3 commit nodes 0 to 3, so next needs at least 4 nodes, equal in those positions,
     * and its cursor is then set to 3. next is changed only when the check passes.
     */
    static boolean continueGround(Path next, Path previous) {
        if (!(next instanceof NavyHybridPath.GroundLeg)
                || !(previous instanceof NavyHybridPath.GroundLeg)) return false;
        int cursor = previous.getNextNodeIndex();
        int committed = Math.min(previous.getNodeCount(), cursor + 1);
        if (next.getNodeCount() < committed) return false;
        for (int i = 0; i < committed; i++) {
            if (!next.getEntityPosAtNode(null, i).equals(previous.getEntityPosAtNode(null, i))) return false;
        }
        next.setNextNodeIndex(Math.min(cursor, next.getNodeCount()));
        return true;
    }

    /**
     * A null prefix halts combat input and drops both prefixes. A new one ends the deck segment
     * and is installed in the host; if the install fails, the navigator replans.
     */
    private void followGroundPreview(NavyHybridPath.GroundLeg next) {
        if (next == null) {
            deck.pauseCombatInput();
            clearPreview();
            return;
        }
        if (groundPreview != next) {
            if (groundPreview != null && !continueGround(next, groundPreview)) {
                replan("ground_preview_changed");
                return;
            }
            groundPreview = next;
            movementProfile = movementProfile();
            search.usePreview();
            deck.endSegment();
            if (!host.installGroundSegment(next, speed)) {
                replan("ground_preview_install_failed");
                return;
            }
            NavyPathPerf.installed(mob, next, "hybrid_ground_prefix");
        }
        if (!Objects.equals(movementProfile, movementProfile())) {
            replan("movement_profile_changed");
            return;
        }
        if (host.getPath() != groundPreview) {
            replan("ground_preview_segment_replaced");
            return;
        }
        // Before each step, the line from the body to the next node must pass the search's
        // shore-approach check. After the host tick, search or groundPreview may have been cleared
        // by a replan, so the method stops.
        if (!groundPreview.isDone()) {
            Entity body = DeckTraversal.body(mob);
            if (!search.groundApproachClear(
                    body.position(), groundPreview.getNextEntityPos(body))) {
                deck.pauseCombatInput();
                replan("shore_approach_obstructed");
                return;
            }
            host.tickGroundSegment();
            if (search == null || groundPreview == null) return;
            NavyPathPerf.steering(mob, !groundPreview.isDone() && mob.getMoveControl().hasWanted());
        }
        // Having walked the whole prefix, the mob holds still with combat input paused until the
        // search finishes.
        if (groundPreview.isDone()) deck.pauseCombatInput();
    }

    /**
     * Only for a world target, when the walked deck prefix is finished, reaches its goal and ends
     * in the world. If the deck released the mob to shore, or it stands on target ground off any
     * platform, plain ground navigation takes over.
     */
    private void resumeGroundAfterDeparture() {
        if (search == null
                || target == null
                || !target.isWorld()
                || preview == null
                || !preview.canReach()
                || !preview.destination().isWorld()
                || !preview.isDone()) return;
        Entity body = DeckTraversal.body(mob);
        if (preview.shoreReleased()
                || NavyPlatformService.anchor(body) == null
                        && NavyShore.standingTarget(body)) {
            // Captured before target is cleared; the hybrid state is dropped so busy turns false
            // before resumeGround and the callback run.
            Vec3 destination = target.local();
            double pace = speed;
            search.handoffGround();
            search = null;
            preview = null;
            target = null;
            shoreJoinUntil = 0;
            frontierEnvironment = null;
            clearFailure();
            deck.endSegment();
            host.installDeckPath(null);
            NavyBoardingDebug.event(
                    mob,
                    "hybrid_ground_resume",
                    () -> "feet=" + body.position() + " target=" + destination);
            NavyNavigation.resumeGround(mob, host, destination, pace);
            fireReady();
        }
    }

    /**
     * Applies only when the next leg is a deck leg starting in the world. It skips leading world
     * nodes to the first deck node; a node whose surface is the ship itself counts as obstructed.
     * Otherwise the approach from the body to the next ground node is tested against a shore port
     * built at the deck leg's world start. If no deck node exists, the result is false.
     */
    private boolean shoreApproachClear(Path ground) {
        if (ground.isDone() || route.legIndex() + 1 >= route.legs().size()) return true;
        if (!(route.legs().get(route.legIndex() + 1) instanceof DeckPath next)
                || !next.anchor(0).isWorld()) return true;
        int i = 1;
        while (i < next.getNodeCount()) {
            NavyAnchor anchor = next.anchor(i);
            if (anchor.isWorld()) {
                i++;
                continue;
            }
            if (anchor.ship().equals(anchor.surface())) return false;
            NavyDeckNavigator.ShorePort entry = new NavyDeckNavigator.ShorePort(
                    new NavyAnchor(anchor.ship(), NavyAnchor.WORLD, next.anchor(0).local()),
                    anchor.surface());
            Entity body = DeckTraversal.body(mob);
            return NavyShoreApproach.clear(mob, null, entry, body.position(), ground.getNextEntityPos(body));
        }
        return false;
    }

    /**
     * Works only when the body touches a surface other than the ship itself, and that surface
     * carries the next deck leg's first deck node.
     */
    private boolean enterContactedBridge(Path ground) {
        if (!(ground instanceof NavyHybridPath.GroundLeg) || route.legIndex() + 1 >= route.legs().size()) return false;
        if (!(route.legs().get(route.legIndex() + 1) instanceof DeckPath next)
                || !next.anchor(0).isWorld()) return false;
        Entity body = DeckTraversal.body(mob);
        NavyAnchor contact = NavyPlatformService.actualAnchor(body);
        if (contact == null || contact.isWorld() || contact.ship().equals(contact.surface())) return false;
        int first = 1;
        while (first < next.getNodeCount() && next.anchor(first).isWorld()) first++;
        if (first >= next.getNodeCount() || !sameSurface(contact, next.anchor(first))) return false;
        int last = first;
        // Gathers at most 4 consecutive nodes on that surface, first to first+3. They are tried
        // farthest first, and the first one within 4 blocks (16 squared) that
        // DeckTraversal.between can reach is taken. For example, with first=2 and nodes 2 to 6 all
        // on the bridge, the candidates are 5, 4, 3, 2.
        while (last + 1 < Math.min(next.getNodeCount(), first + 4)
                && sameSurface(contact, next.anchor(last + 1))) last++;
        for (int i = last; i >= first; i--) {
            NavyAnchor entry = next.anchor(i);
            Vec3 position = entry.world(mob.level());
            if (position == null
                    || position.distanceToSqr(body.position()) > 16
                    || !DeckTraversal.between(mob, contact, entry, next.returnable())) continue;
            // Finish the ground leg and continue the deck leg from the reachable entry node.
            next.setNextNodeIndex(i);
            // Marking the ground leg done lets tick's completion branch, which skips the distance
            // test for bridge entries, advance to the deck leg.
            ground.setNextNodeIndex(ground.getNodeCount());
            NavyBoardingDebug.event(
                    mob,
                    "shore_entry",
                    () -> "bridge=" + contact.surface()
                            + " feet=" + body.position()
                            + " next=" + position
                            + " domain=navmesh");
            return true;
        }
        return false;
    }

    private static boolean sameSurface(NavyAnchor a, NavyAnchor b) {
        return a.ship().equals(b.ship()) && a.surface().equals(b.surface());
    }

    /**
     * Cleared before running, so a callback that calls request again can register a new one.
     */
    private void fireReady() {
        if (ready != null) {
            Runnable callback = ready;
            ready = null;
            callback.run();
        }
    }

    /**
     * Boxed values in a List compare by value, so a change in the body's class, box size, step
     * height, fall allowance or float ability makes the profile unequal and triggers a replan.
     */
    private Object movementProfile() {
        Entity body = DeckTraversal.body(mob);
        return List.of(
                body.getClass(),
                body.getBbWidth(),
                body.getBbHeight(),
                DeckTraversal.step(mob),
                DeckTraversal.fall(mob, returnable),
                host.canFloat());
    }

    /**
     * Snapshots the profile and resets stall tracking for the new leg. Deck legs go to the deck
     * navigator; ground legs end the deck segment and go to the host.
     */
    private void beginLeg() {
        movementProfile = movementProfile();
        Path leg = route.current();
        shoreJoinUntil = 0;
        progress = null;
        progressAt = mob.level().getGameTime();
        if (leg instanceof DeckPath naval) deck.beginSegment(naval, speed);
        else {
            if (route.legIndex() > 0
                    && route.legs().get(route.legIndex() - 1) instanceof DeckPath previous
                    && !previous.shoreReleased()
                    && leg.getNodeCount() > 1
                    && leg.getNextNodeIndex() == 0) {
                // Skip the ground leg's first node when the previous deck leg was not released to shore.
                leg.advance();
            }
            // After a shore release, the unstarted ground leg gets a 20-tick window to join the
            // shore path, which tick closes early once the join succeeds or the leg advances.
            if (route.legIndex() > 0
                    && route.legs().get(route.legIndex() - 1) instanceof DeckPath previous
                    && previous.shoreReleased()
                    && leg.getNextNodeIndex() == 0) shoreJoinUntil = mob.level().getGameTime() + 20;
            deck.endSegment();
            if (host.installGroundSegment(leg, speed)) NavyPathPerf.installed(mob, leg, "hybrid_ground");
        }
        NavyBoardingDebug.event(
                mob,
                "hybrid_handoff",
                () -> "leg=" + route.legIndex() + " domain=" + (leg instanceof DeckPath ? "navmesh" : "blocks"));
    }

    /**
     * Ignored while not busy. It is also ignored while a search runs and no prefix is being
     * walked, or when a deck-edge complaint comes from a finished deck prefix that is still
     * installed. Otherwise everything but target, speed and callback is torn down, and tick starts
     * a new search after 5 ticks.
     */
    void replan(String reason) {
        if (!busy()) return;
        if (search != null && (preview == null && groundPreview == null
                || "deck_edge_invalid".equals(reason)
                        && preview != null
                        && preview.isDone()
                        && host.getPath() == preview)) return;
        NavyAnchor from = origin();
        NavyBoardingDebug.state(mob, "hybrid_replan", reason, () -> "from=" + from + " target=" + target);
        if (NavyPathPerf.enabled()) {
            Path current = route == null ? null : route.current();
            NavyPathPerf.replanned(
                    mob,
                    reason,
                    from,
                    target,
                    route == null ? -1 : route.legIndex(),
                    current == null || current.isDone()
                            ? null
                            : current.getNextEntityPos(DeckTraversal.body(mob)));
        }
        if (search != null) {
            search.close("hybrid_replan:" + reason, target);
            search = null;
        }
        failureRetry.clear();
        // A search restarted out of a walked prefix must not offer a fresh startup prefix that
        // could fight the mob's current motion.
        if (preview != null) suppressStartup = true;
        clearPreview();
        shoreJoinUntil = 0;
        if (route != null) route.close();
        route = null;
        frontierEnvironment = null;
        clearFailure();
        deck.clearSegment();
        host.installDeckPath(null);
        retryAt = mob.level().getGameTime() + 5;
    }

    /**
     * A route that cannot reach the target stopped at a frontier. Once the mob moves to another
     * ship or surface, or far enough from the search origin by PathSearchPolicy.newOrigin, it
     * replans to push further. Otherwise it waits with target kept, so busy stays true, recording
     * the search environment once so tick can replan when it changes.
     */
    private void finish() {
        if (route != null && !route.canReach()) {
            NavyAnchor reached = origin();
            if (searchOrigin != null
                    && (!reached.ship().equals(searchOrigin.ship())
                            || !reached.surface().equals(searchOrigin.surface())
                            || PathSearchPolicy.newOrigin(searchOrigin.local(), reached.local()))) {
                replan("combat_frontier_progress");
                return;
            }
            if (frontierEnvironment == null) frontierEnvironment = searchEnvironment;
            deck.pauseCombatInput();
            return;
        }
        NavyBoardingDebug.event(mob, "hybrid_arrived", () -> "target=" + target);
        if (route != null) route.close();
        // A world target ends the deck segment, while a deck target clears it.
        boolean land = target.isWorld();
        route = null;
        target = null;
        if (land) deck.endSegment();
        else deck.clearSegment();
        host.installDeckPath(null);
    }

    void cancel() {
        cancel("hybrid_navigation_cancel", null);
    }

    /**
     * Full reset, including the pending callback, which is dropped without running, and retryAt,
     * so a following request can start at once.
     */
    void cancel(String trigger, @Nullable NavyAnchor nextTarget) {
        failureRetry.clear();
        clearFailure();
        frontierEnvironment = null;
        if (search != null) search.close(trigger, nextTarget);
        if (route != null) route.close();
        clearPreview();
        shoreJoinUntil = 0;
        search = null;
        route = null;
        target = null;
        ready = null;
        retryAt = 0;
    }

    /**
     * Environments in both directions, kept as one equality-comparable value.
     */
    private Object approachEnvironment() {
        NavyAnchor from = origin();
        return List.of(
                DeckSearch.environment(mob, from, target, returnable),
                DeckSearch.environment(mob, target, from, returnable));
    }

    private void clearFailure() {
        if (failure != null) failure.close();
        failure = null;
        failedOrigin = null;
        failedEnvironment = null;
        waitingForSurface = false;
    }

    /**
     * The cache stays valid only while the mob is within 1 block of the failed origin on the same
     * ship and surface, and the failure stays valid. Deeper checks run at most every 20 ticks, and
     * between them the answer is true. A mob that is not a BaseCombatEntity always loses the cache
     * at the next check.
     */
    private boolean failureUnchanged() {
        if (failure == null && !waitingForSurface) return false;
        NavyAnchor from = origin();
        if (failedOrigin == null
                || !from.surface().equals(failedOrigin.surface())
                || !from.ship().equals(failedOrigin.ship())
                || from.local().distanceToSqr(failedOrigin.local()) > 1
                || failure != null && !failure.valid()) {
            clearFailure();
            return false;
        }
        long now = mob.level().getGameTime();
        if (now < failureCheckAt) return true;
        failureCheckAt = now + 20L;
        if (mob instanceof BaseCombatEntity unit
                && (failure == null || failure.validFor(List.of(unit)))
                && Objects.equals(failedEnvironment, approachEnvironment())) return true;
        clearFailure();
        return false;
    }

    void closeProbe() {
        closeProbe("probe_released");
    }

    void closeProbe(String trigger) {
        if (probe != null) probe.close(trigger);
        probe = null;
    }

    /**
     * Closes a probe that query has not used for more than 40 ticks.
     */
    void maintain() {
        if (probe != null && mob.level().getGameTime() - probeUsedAt > 40) closeProbe("probe_idle");
    }
}
