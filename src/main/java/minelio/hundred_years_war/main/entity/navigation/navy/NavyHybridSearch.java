/*
 * Plans a route for a unit between two anchors, each of which may lie on a ship deck or on solid
 * ground, and spreads the work over game ticks. When both ends resolve to surfaces and a deck
 * route may be attempted, one direct deck search is tried first. Otherwise, or once that fails,
 * ranked pairs of shore ports are tried in cost order. Each pair chains an exit deck search, a
 * ground search between the ports and an entry deck search. All searches of a level share one
 * queue, which is driven at most once per game tick within a time budget. A rejected pair caches
 * or closes its ground work and cancels its deck searches before the next pair starts, and callers
 * read the result, previews, partial routes or restart flags afterwards.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipDeckGeometry;
import minelio.hundred_years_war.main.entity.pathing.DeploymentSearch;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;

/**
 * Time-sliced search for a naval route made of an exit deck leg, a solid-ground leg and an
 * entry deck leg, trying ranked shore candidates in order.
 */
final class NavyHybridSearch implements AutoCloseable {
    /**
     * One job queue per level. Weak keys let a level's queue go once nothing else holds that
     * level. The tick stored in each state lets only the first advance() of a game tick on that
     * level run a pass.
     */
    private static final Map<Level, QueueState> QUEUES = new WeakHashMap<>();
    /**
     * Maximum number of finished ground searches kept from rejected candidates for reuse by later
     * ones.
     */
    private static final int MAX_GROUND_REUSE = 4;
    /**
     * Maximum sum of discovered-node counts over the kept ground searches; retainOrCloseGround
     * checks it before storing another.
     */
    private static final int MAX_GROUND_REUSE_NODES = 16000;

    /**
     * start is not final because it is rebased to the unit's actual anchor when a followed preview
     * has to be abandoned.
     */
    private final Mob mob; private final NavyDeckNavigator deck; private NavyAnchor start; private final NavyAnchor target;
    private final boolean returnable; private final boolean allowStartup;
    private final boolean preciseProof; private final boolean allowPartial;
    /**
     * candidates is sorted by ascending cost, and candidate indexes the pair being worked. That
     * index only moves forward, through reject and rebaseGroundCandidate. started is the game time
     * at construction and is used only for the tick counts in debug events.
     */
    private final List<Candidate> candidates = new ArrayList<>(); private final long started; private int candidate;
    /**
     * Game time of the last advanceWork run, so a search does its work at most once per game tick
     * even when a pass reaches it twice.
     */
    private long lastTick = Long.MIN_VALUE;
    private DeploymentSearch ground; private GroundKey groundKey;
    /**
     * Ready ground searches kept from rejected candidates and keyed by GroundKey, so a later
     * candidate with an equal key can take one instead of searching again.
     */
    private final Map<GroundKey, DeploymentSearch> groundReuse = new LinkedHashMap<>();
    /**
     * Running sum of discoveredCount over the searches in groundReuse. It rises when one is stored
     * and falls when one is taken back, replaced, or when all are closed.
     */
    private int reusedNodes;
    /**
     * direct is the single deck search tried before any candidate. exitApproach walks to a hull
     * entrance, exitSearch crosses from that entrance or from start to the shore, and entrySearch
     * goes from the ground route's end to the target.
     */
    private DeckSearch exitApproach; private DeckSearch exitSearch; private DeckSearch entrySearch; private DeckSearch direct;
    private DeckPath departurePreview; private NavyHybridPath.GroundLeg groundPreview;
    private GroundCandidateSwitch groundCandidateSwitch;
    /**
     * entryOrigin is the shore anchor the current entrySearch started from; a different anchor
     * cancels and rebuilds it. previewInUse means the unit already follows the departure preview,
     * which turns later exit changes into restarts.
     */
    private NavyAnchor entryOrigin; private boolean previewInUse; private boolean restartRequired;
    /**
     * closest is the best partial route so far, and closestDistance is the squared distance from
     * its end to the goal. It becomes the result only after every candidate has been rejected.
     */
    private NavyHybridPath result; private NavyHybridPath closest; private double closestDistance = Double.POSITIVE_INFINITY;
    /**
     * queued tells whether this search sits in its level's queue. requestedAt is the last game
     * time advance() was called, and the pass uses it to drop searches nobody polls any more.
     */
    private boolean finished; private boolean queued; private long requestedAt;
    private final NavyPathPerf.Trace perf; private final @Nullable NavySearchCancellation.Snapshot cancellationStart;
    private long queuedNanos; private boolean perfWorking; private String perfOutcome;
    /**
     * Terrain reads gathered from failed child searches and rejected ground searches. They bound
     * the failure summary and back the evidence of partial routes.
     */
    private final PathTerrainDependencies failureReads = new PathTerrainDependencies();
    private NavyRouteEvidence failureEvidence;
    /**
     * Once set, this is never cleared. It blocks a failure summary and turns the end of the search
     * into a restart request.
     */
    private boolean failureDependenciesChanged;
    private AABB failureBounds;

    /**
     * tick holds the game time of the last pass on this level, so that pass runs once per tick
     * however many searches call advance().
     */
    private static final class QueueState { long tick = Long.MIN_VALUE;
        final DeckSearchScheduler.Queue<NavyHybridSearch> jobs = new DeckSearchScheduler.Queue<>(); }
    /**
     * A shore port pair. A null exit means the start is on world ground, and a null entry means
     * the target is. cost is the straight-line length through both ports. clearJoin starts true
     * and is lowered by validateJoins when only a handoff join fits at the exit.
     */
    private record Candidate(NavyDeckNavigator.ShorePort exit, NavyDeckNavigator.ShorePort entry, double cost,
                             boolean clearJoin) {}
    /**
     * Identity of a ground search for reuse. The world border bounds are part of the key, so a
     * search made under other bounds never matches after the border moves.
     */
    private record GroundKey(Vec3 from, Vec3 to, double borderMinX, double borderMaxX, double borderMinZ,
                             double borderMaxZ, NavyDeckNavigator.ShorePort exit,
                             NavyDeckNavigator.ShorePort entry, Object entryGeometry) {
    }

    /** Tracks a switch to the next candidate while the unit detaches from its platform. */
    static final class GroundCandidateSwitch {
        /**
         * WAITING_FOR_DETACH and READY both carry a world origin. RESTART means the unit still
         * stands on a platform, so the search has to be resubmitted.
         */
        enum State { WAITING_FOR_DETACH, READY, RESTART }

        private final int nextCandidate;
        private NavyAnchor origin;
        private State state;

        /**
         * The switch always points past the rejected candidate. An actual anchor that is not on
         * world ground asks for a restart at once.
         */
        GroundCandidateSwitch(int rejectedCandidate, NavyAnchor actual) {
            this.nextCandidate = rejectedCandidate + 1;
            this.origin = actual;
            this.state = actual.isWorld() ? State.WAITING_FOR_DETACH : State.RESTART;
        }

        /**
         * Called once the unit should have detached; the state is decided again from where the
         * unit really stands.
         */
        void detachedAt(NavyAnchor actual) {
            this.origin = actual;
            this.state = actual.isWorld() ? State.READY : State.RESTART;
        }

        int nextCandidate() {
            return nextCandidate;
        }

        NavyAnchor origin() {
            return origin;
        }

        State state() {
            return state;
        }
    }

    /**
     * Startup previews default to allowed here, but the full constructor still limits them to the
     * kind "hybrid_move".
     */
    NavyHybridSearch(Mob mob, NavyDeckNavigator deck, NavyAnchor start, NavyAnchor target, boolean returnable,
                     String kind) { this(mob, deck, start, target, returnable, kind, true); }

    NavyHybridSearch(Mob mob, NavyDeckNavigator deck, NavyAnchor start, NavyAnchor target, boolean returnable,
                     String kind, boolean allowStartup) {
        this(mob, deck, start, target, returnable, kind, allowStartup, false);
    }

    NavyHybridSearch(Mob mob, NavyDeckNavigator deck, NavyAnchor start, NavyAnchor target, boolean returnable,
                     String kind, boolean allowStartup, boolean preciseProof) {
        this(mob, deck, start, target, returnable, kind, allowStartup, preciseProof, false);
    }

    NavyHybridSearch(Mob mob, NavyDeckNavigator deck, NavyAnchor start, NavyAnchor target, boolean returnable,
                     String kind, boolean allowStartup, boolean preciseProof, boolean allowPartial) {
        // Partial routes are turned off whenever a precise proof is requested, so the two modes
        // never combine.
        this.allowPartial = allowPartial && !preciseProof;
        this.preciseProof = preciseProof; this.mob = mob; this.deck = deck; this.start = start; this.target = target;
        // The start anchor is recorded for the mob before any child search is built.
        this.returnable = returnable; DeckActorOrigins.remember(mob, start);
        this.allowStartup = allowStartup && "hybrid_move".equals(kind);
        started = mob.level().getGameTime();
        perf = NavyPathPerf.begin(mob, kind); cancellationStart = NavySearchCancellation.capture(perf, mob);
        long preparing = NavyPathPerf.clock(perf);
        try (NavyPathPerf.Scope ignored = NavyPathPerf.activate(perf)) {
        Vec3 from = start.world(mob.level()), to = target.world(mob.level());
        // An endpoint without a world position, or a mob that is not a BaseCombatEntity, finishes
        // the search before any child search exists. In that case close has nothing to cancel.
        if (from == null || to == null || !(mob instanceof BaseCombatEntity)) { finished = true; return; }
        NavySurface aSurface = start.resolve(mob.level());
        NavySurface bSurface = target.resolve(mob.level());
        // Only the direct deck search is built here. Candidates are ranked later, and only if that
        // search fails to reach the target.
        if (aSurface != null && bSurface != null
                && CombatSurfaceTarget.canAttemptDeckRoute(mob.level(), start, target)) {
            direct = evidence(new DeckSearch(mob, start, target, returnable)); return;
        }
        prepareCandidates(from, to);
        } finally {
            // This finally also runs on the early returns above, so setup time and the candidate
            // count are always recorded. The clock read into queuedNanos starts timing the wait
            // until the first advanceWork.
            NavyPathPerf.stage(perf, "candidate_setup", preparing);
            NavyPathPerf.detail(perf, "candidates", candidates.size());
            queuedNanos = NavyPathPerf.clock(perf);
            if (finished) NavyPathPerf.finish(perf, "failed_invalid_endpoints");
        }
    }

    /** Configures a deck search to keep the reads needed for proofs or partial routes. */
    private DeckSearch evidence(DeckSearch search) {
        // Partial searches are told to approach a target that is not attached. Both proof and
        // partial modes keep their reads, because proveResult and rememberFrontier collect them
        // later.
        if (search == null) return null;
        if (allowPartial) search.approachUnattachedTarget();
        return !preciseProof && !allowPartial ? search : search.retainProofReads();
    }

    /** Attaches evidence built from every child search's reads; false if any child's reads changed. */
    private boolean proveResult() {
        // The return policy is set on every result, even when no evidence is attached afterwards.
        result.policy(returnable);
        if (!preciseProof && !allowPartial) return true;
        PathTerrainDependencies reads = new PathTerrainDependencies();
        // Every child that still exists adds its reads. A single child whose reads are no longer
        // valid fails the proof, and the caller then drops the result and requests a restart.
        for (DeckSearch child : new DeckSearch[]{direct, exitApproach, exitSearch, entrySearch}) {
            if (child == null) continue;
            if (!child.failureDependenciesValid()) return false;
            child.appendReadDependencies(reads);
        }
        if (ground != null) ground.appendReadDependencies(reads);
        result.evidence(new NavyRouteEvidence((BaseCombatEntity) mob, result.legs(), reads));
        return true;
    }

    private void prepareCandidates(Vec3 from, Vec3 to) {
        // An end on world ground contributes one null port, so the cross product below still pairs
        // the other side's ports with it.
        List<NavyDeckNavigator.ShorePort> exits = start.isWorld() ? Collections.singletonList(null)
                : deck.shorePorts(start, false);
        List<NavyDeckNavigator.ShorePort> entries = target.isWorld() ? Collections.singletonList(null)
                : deck.shorePorts(target, true);
        for (NavyDeckNavigator.ShorePort exit : exits) for (NavyDeckNavigator.ShorePort entry : entries) {
            // Entry ports the unit would not approach from the front are skipped before any cost
            // is computed.
            if (entry != null && !NavyShoreApproach.front(mob, entry, entry.anchor().local())) continue;
            Vec3 a = exit == null ? from : exit.anchor().local(), b = entry == null ? to : entry.anchor().local();
            // Example: from (0,64,0), exit port at (3,64,4), entry port at (3,64,10) and to at
            // (3,64,12) give 5 + 6 + 2 = 13.
            candidates.add(new Candidate(exit, entry, from.distanceTo(a) + a.distanceTo(b) + b.distanceTo(to),
                    true));
        }
        // List.sort is stable, so pairs with equal cost keep their exit-major order from the loop
        // above.
        candidates.sort(Comparator.comparingDouble(Candidate::cost));
        NavyPathPerf.detail(perf, "candidates", candidates.size());
        NavyBoardingDebug.event(mob, "hybrid_search_begin",
                () -> "candidates=" + candidates.size() + " from=" + start + " to=" + target);
    }

    NavyAnchor target() { return target; }
    NavyAnchor start() { return start; }
    boolean returnable() { return returnable; }
    boolean finished() { return finished; }
    NavyHybridPath result() { return result; }
    /**
     * After this call, the search no longer closes the returned path in close(); the caller owns
     * it.
     */
    NavyHybridPath takeResult() { NavyHybridPath found = result; result = null; return found; }

    /**
     * Summarizes a finished search that found no route, bounded by the region it read,
     * or returns {@code null} when no such summary applies.
     */
    ExhaustedPathResult failureSummary() {
        // Only a clean failure gets a summary. A found route, a restart request, a stale read, a
        // client level or a non-combat mob all yield null.
        if (!finished || result != null || restartRequired || failureDependenciesChanged
                || !(mob.level() instanceof ServerLevel level) || !(mob instanceof BaseCombatEntity unit)) return null;
        Vec3 from = start.world(level); Vec3 to = target.world(level);
        if (from == null || to == null) return null;
        // Both endpoints are observed, so the bounds contain them even when no search read their
        // blocks. The bounds are then grown by one block on every side.
        failureReads.observe(BlockPos.containing(from));
        failureReads.observe(BlockPos.containing(to));
        failureBounds = failureReads.queriedBounds(from).inflate(1.0);
        // The body width is rounded up to whole blocks, so 0.6 becomes 1.
        ExhaustedPathResult summary = new ExhaustedPathResult(level, failureBounds,
                (int) Math.ceil(DeckTraversal.body(mob).getBbWidth()), BlockPos.containing(from), List.of(unit),
                failureReads);
        summary.ownedBy(unit);
        summary.watchGroundShips(); summary.retainUntilChanged(); summary.finish(true);
        return summary;
    }

    /** Path obstacles inside the failure bounds, or an empty set before a failure summary exists. */
    Object failureObstacleState() {
        // The obstacles are copied into a new set, so the returned value keeps this moment's
        // contents.
        return failureBounds == null || !(mob instanceof BaseCombatEntity unit)
                ? Set.of() : new HashSet<>(GateIndex.pathObstacles(unit, failureBounds, false));
    }

    private void rememberReads(DeckSearch search) {
        if (search == null) return;
        search.appendReadDependencies(failureReads);
        // A child whose reads no longer hold marks the failure data as stale for good, because |=
        // never clears the flag.
        failureDependenciesChanged |= !search.failureDependenciesValid();
    }

    /** True when the search ended because its inputs changed and a new search should be submitted. */
    boolean restartRequired() { return restartRequired; }
    DeckPath preview() {
        // A stored departure preview wins. Otherwise the live exit approach, or the exit search
        // when there is no approach, supplies one.
        if (!allowStartup || !departureBodyUnchanged()) return null;
        if (departurePreview != null) return departurePreview;
        DeckSearch child = exitApproach == null ? exitSearch : exitApproach;
        return child == null ? null : startupPreview(child.finished(), child.result(),
                exitApproach == null ? null : exitApproach.reversiblePreview());
    }
    /** A finished search result that reaches its target is preferred over the reversible preview. */
    static DeckPath startupPreview(boolean finished, DeckPath result, DeckPath reversible) {
        // Example: finished, with a non-null result that can reach, returns that result. An
        // unfinished search or a non-reaching result returns the reversible preview, which may be
        // null.
        return finished && result != null && result.canReach() ? result : reversible;
    }

    /** True while neither departure search's body profile has changed. */
    private boolean departureBodyUnchanged() {
        return (exitApproach == null || exitApproach.bodyUnchanged())
                && (exitSearch == null || exitSearch.bodyUnchanged());
    }

    NavyHybridPath.GroundLeg groundPreview() {
        // Obstacles are refreshed first, so a preview over changed terrain, a changed profile or a
        // closed entry returns null. It also returns null once every candidate is used up.
        if (groundPreview == null || ground == null || candidate >= candidates.size()) return null;
        ground.refreshObstacles();
        Candidate choice = candidates.get(candidate);
        return ground.valid() && ground.matchesCurrentProfile()
                && choice.entry != null && open(choice.entry, false) ? groundPreview : null;
    }

    /** Checks a segment toward the previewed ground route against the world border and the entry approach. */
    boolean groundApproachClear(Vec3 from, Vec3 to) {
        // A null preview returns false here, which also ensures below that candidate indexes a
        // real pair with an entry.
        if (groundPreview() == null) return false;
        Candidate choice = candidates.get(candidate);
        Entity body = DeckTraversal.body(mob);
        // Only the body box at the segment's end is checked against the border.
        return mob.level().getWorldBorder().isWithinBounds(
                NavySurfaceQuery.body(to, body.getBbWidth(), body.getBbHeight()))
                && NavyShoreApproach.clear(mob, null, choice.entry, from, to);
    }

    /**
     * True between a rejection that abandoned a followed ground preview and rebaseGroundCandidate.
     * advanceWork does nothing during that time.
     */
    boolean changingGroundCandidate() { return groundCandidateSwitch != null; }

    /**
     * Makes where the unit stands now the new start and moves to the candidate after the rejected
     * one. A kept partial route is dropped because it was measured from the old start. A unit that
     * is still on a platform ends the search with a restart request.
     */
    void rebaseGroundCandidate() {
        if (groundCandidateSwitch == null) return;
        Entity body = DeckTraversal.body(mob);
        NavyAnchor actual = NavyPlatformService.actualAnchor(body);
        groundCandidateSwitch.detachedAt(actual == null ? NavyAnchor.shore(body.position()) : actual);
        start = groundCandidateSwitch.origin();
        candidate = groundCandidateSwitch.nextCandidate();
        if (closest != null) { closest.close(); closest = null; closestDistance = Double.POSITIVE_INFINITY; }
        if (groundCandidateSwitch.state() == GroundCandidateSwitch.State.RESTART) {
            restartRequired = true;
            finished = true;
        }
        groundCandidateSwitch = null;
    }

    /** Marks the departure preview as being followed by the unit. */
    void usePreview() {
        // From now on, open() checks exits against the unit's current platform anchor. A changed
        // exit join then restarts the search instead of rebuilding the exit leg.
        previewInUse = true;
    }

    /** Ends the search once its ground route has been handed off. */
    void handoffGround() {
        // perfOutcome is set before close, so the end is not reported as "cancelled".
        perfOutcome = "ground_handoff";
        close("ground_handoff");
    }

    void advance() {
        if (finished) return;
        Level level = mob.level(); long now = level.getGameTime();
        // requestedAt records this poll so the pass keeps the job. The keepAlive calls run on
        // every call, including ticks where the pass has already run.
        QueueState queue = QUEUES.computeIfAbsent(level, ignored -> new QueueState()); requestedAt = now;
        if (direct != null) direct.keepAlive(); if (exitApproach != null) exitApproach.keepAlive();
        if (exitSearch != null) exitSearch.keepAlive(); if (entrySearch != null) entrySearch.keepAlive();
        // queued stops a search from entering the queue twice; the pass clears it when it drops
        // the job.
        if (!queued) { queued = true; queue.jobs.add(this); }
        // Only the first call in a game tick on this level runs the pass. Later callers in the
        // same tick only enqueue and are served by the next tick's pass.
        if (queue.tick == now) return; queue.tick = now;
        // The predicate handed to runPass turns false 8 ms after this point, and that budget is
        // shared by every queued search of the level.
        long deadline = System.nanoTime() + 8_000_000L;
        queue.jobs.runPass(() -> System.nanoTime() < deadline, job -> {
            // A job leaves the queue when it is finished, its unit is removed, or it has not been
            // polled within the last two ticks. Only a removed unit closes the search. Example:
            // requestedAt 100 and now 103 give 3 > 2, so the job drops out until advance() queues
            // it again.
            if (job.finished || job.mob.isRemoved() || now - job.requestedAt > 2L) {
                job.queued = false; if (job.mob.isRemoved()) job.close("unit_removed"); return DeckSearchScheduler.Outcome.DONE;
            }
            job.advanceWork();
            if (job.finished) { job.queued = false; return DeckSearchScheduler.Outcome.DONE; }
            // WAIT keeps an unfinished job in the queue for the next pass.
            return DeckSearchScheduler.Outcome.WAIT;
        });
    }

    private void advanceWork() {
        // Nothing happens while a candidate switch waits for rebaseGroundCandidate, or when work
        // already ran in this game tick.
        if (finished || groundCandidateSwitch != null || lastTick == mob.level().getGameTime()) return;
        NavyPathPerf.stage(perf, "queue_wait", queuedNanos);
        queuedNanos = 0L;
        long working = NavyPathPerf.clock(perf);
        perfWorking = true;
        NavyPathPerf.count(perf, "work_ticks", 1L);
        try (NavyPathPerf.Scope ignored = NavyPathPerf.activate(perf)) {
        lastTick = mob.level().getGameTime();
        // Searching needs a server level and a combat unit that is still present; otherwise the
        // search closes and releases its children.
        if (!(mob.level() instanceof ServerLevel level) || !(mob instanceof BaseCombatEntity unit) || mob.isRemoved()) {
            close(mob.isRemoved() ? "unit_removed" : "unsupported_search_context"); return;
        }
        if (direct != null) {
            long delegated = NavyPathPerf.clock(perf);
            direct.advance();
            NavyPathPerf.stage(perf, "deck_dispatch", delegated);
            // The direct search keeps being advanced in later ticks until it finishes.
            if (!direct.finished()) return;
            DeckPath path = direct.result();
            if (path != null && path.canReach()) { result = new NavyHybridPath(List.of(path), target, path.getTarget(), null);
                // A reaching direct path becomes a one-leg route. If a child's reads have gone
                // stale, the route is dropped and a restart is requested.
                if (!proveResult()) { result.close(); result = null; restartRequired = true; finished = true; return; }
                NavyPathPerf.pathReady(perf, result); finished = true;
                return; }
            // A failed direct search may still leave the closest partial route, and its reads join
            // the failure data. Candidates are then ranked from the endpoints as they are now.
            rememberDeckFrontier(path);
            rememberReads(direct);
            watchFailures();
            direct.cancel("hybrid_direct_fallback"); direct = null;
            Vec3 from = start.world(level), to = target.world(level);
            if (from == null || to == null) { finished = true; return; }
            prepareCandidates(from, to);
        }
        // Every candidate has been rejected, so the kept partial route, if any, becomes the
        // result. Stale failure reads or an invalid partial route turn the end into a restart
        // request instead. A surviving partial route gets evidence over all gathered failure
        // reads.
        if (candidate >= candidates.size()) {
            closeGroundReuse();
            result = closest; closest = null;
            failureDependenciesChanged |= failureEvidence != null && !failureEvidence.valid();
            if (failureDependenciesChanged || result != null && !result.valid()) {
                if (result != null) result.close();
                result = null;
                restartRequired = true;
            }
            if (result != null) result.evidence(new NavyRouteEvidence(unit, result.legs(), failureReads));
            finished = true;
            NavyBoardingDebug.event(mob, "hybrid_no_route",
                    () -> "candidates=" + candidates.size() + " ticks=" + (lastTick - started));
            return;
        }

        Candidate choice = candidates.get(candidate);
        NavyPathPerf.detail(perf, "entry_bridge", choice.entry == null ? null : choice.entry.bridge());
        NavyPathPerf.detail(perf, "entry_point", choice.entry == null ? null : choice.entry.anchor().local());
        NavyPathPerf.detail(perf, "exit_bridge", choice.exit == null ? null : choice.exit.bridge());
        // Both ports are checked again on every tick, so a bridge that closes mid-search rejects
        // the candidate.
        if (choice.exit != null && !open(choice.exit, true)) { reject("exit_closed"); return; }
        if (choice.entry != null && !open(choice.entry, false)) { reject("entry_closed"); return; }
        // The ground search waits until the departure has produced a preview.
        if (allowStartup && choice.exit != null) { int selected = candidate;
            // A changed departure body profile spoils any preview the unit might be following, so
            // the whole search restarts rather than only this candidate being rejected.
            if (!departureBodyUnchanged()) {
                perfOutcome = "restart_departure_profile_changed";
                restartRequired = true;
                finished = true;
                return;
            }
            // The departure first aims at the exit port's own anchor. Work stops for this tick if
            // that search rejected the candidate, ended the search, or has not produced a preview
            // yet.
            advanceDeparture(choice, choice.exit.anchor()); if (finished || candidate != selected) return; if (preview() == null) return; }
        // When starting from world ground, the entry deck search runs alongside the ground search
        // until the ground search is ready. A rejection from it stops work for this tick.
        if (allowStartup && start.isWorld() && choice.entry != null
                && (ground == null || ground.state() != DeploymentSearch.State.READY)) {
            int selected = candidate;
            advanceEntry(choice, choice.entry.anchor()); if (finished || candidate != selected) return; }
        if (ground == null) {
            // A missing exit means the ground leg starts at the start's world position; a missing
            // entry means it ends at the target's.
            Vec3 a = choice.exit == null ? start.world(level) : choice.exit.anchor().local();
            Vec3 b = choice.entry == null ? target.world(level) : choice.entry.anchor().local();
            if (a == null || b == null) { reject("surface_missing"); return; }
            long preparing = NavyPathPerf.clock(perf);
            try {
                WorldBorder border = level.getWorldBorder();
                groundKey = new GroundKey(a, b,
                        border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ(),
                        choice.exit, choice.entry,
                        NavyShoreApproach.geometry(mob, choice.entry));
                // Removing the entry keeps the cache from holding a search that is also live. Its
                // node count leaves the running sum at the same time.
                ground = groundReuse.remove(groundKey);
                if (ground != null) { reusedNodes -= ground.discoveredCount();
                    ground.refreshObstacles();
                    // A reused search must still be valid for current terrain and profile, and
                    // with an entry its route must keep the approach clear. Otherwise it is closed
                    // and a fresh search is made.
                    if (ground.valid() && ground.matchesCurrentProfile()
                            && (choice.entry == null || NavyShoreApproach.routeClear(mob, choice.exit,
                            choice.entry, ground.route()))) NavyPathPerf.count(perf, "ground_reuse_hit", 1L);
                    else { ground.close(); ground = null; NavyPathPerf.count(perf, "ground_reuse_invalidated", 1L); } }
                if (ground == null) {
                    // A fresh search serves this unit alone between the two port points. With an
                    // entry, its connections are limited by the shore approach policy, and its
                    // profile is captured so later checks can compare against it.
                    ground = new DeploymentSearch(level, List.of(unit), a, b, 32);
                    ground.useLocalSeedHeight();
                    if (choice.entry != null) ground.restrictConnections(
                            NavyShoreApproach.policy(mob, choice.exit, choice.entry));
                    ground.captureReuseProfile();
                    NavyPathPerf.count(perf, "ground_reuse_miss", 1L);
                }
                NavyPathPerf.detail(perf, "entry_ground_anchor", ground.anchor(b));
                // The candidate is rejected at once when the ground search reports that no target
                // point both faces the entry and keeps the approach clear.
                if (choice.entry != null && !ground.targetMayPass(point ->
                        NavyShoreApproach.front(mob, choice.entry, point) && NavyShoreApproach.clear(
                        mob, choice.exit, choice.entry, point, point))) {
                    reject("entry_ground_endpoint_blocked"); return;
                }
            } finally {
                NavyPathPerf.stage(perf, "ground_setup", preparing);
            }
        }
        // Terrain and profile are validated on every tick before the search is stepped; a failure
        // rejects the candidate.
        if (!validateGround()) return;
        long searching = NavyPathPerf.clock(perf);
        // The before-counts are read only when tracing is on, and the finally below reports only
        // the differences.
        int expandedBefore = perf == null ? 0 : ground.expandedCount(); long hitsBefore = perf == null ? 0L : ground.groundCacheHits();
        long missesBefore = perf == null ? 0L : ground.groundCacheMisses();
        try {
            // Each tick's step is bounded by the count 64 and a deadline 0.4 ms from now.
            ground.step(64, System.nanoTime() + 400_000L);
        } finally {
            NavyPathPerf.stage(perf, "ground_search", searching);
            if (perf != null) {
                NavyPathPerf.count(perf, "ground_expanded", ground.expandedCount() - expandedBefore);
                NavyPathPerf.count(perf, "ground_cache_hits", ground.groundCacheHits() - hitsBefore);
                NavyPathPerf.count(perf, "ground_cache_misses", ground.groundCacheMisses() - missesBefore);
                NavyPathPerf.detail(perf, "ground_state", ground.statusReason());
            }
        }
        // While starting from world ground toward an entry, the current ground route is offered as
        // a preview so the unit can set off early.
        if (allowStartup && start.isWorld() && choice.entry != null) {
            int selected = candidate;
            publishGroundPreview(choice);
            if (finished || candidate != selected) return;
        }
        // LIMITED and NO_GROUND are final failures. Any state other than those and READY means the
        // ground search goes on next tick.
        boolean exhausted = ground.state() == DeploymentSearch.State.LIMITED || ground.state() == DeploymentSearch.State.NO_GROUND;
        if (!exhausted && ground.state() != DeploymentSearch.State.READY) return;
        List<Vec3> points = ground.route();
        boolean groundComplete = !points.isEmpty();
        // With partial routes allowed, a failed ground search still offers its closest verified
        // route toward the entry port or the target.
        if (!groundComplete && allowPartial) {
            Vec3 toward = choice.entry == null ? target.world(level) : choice.entry.anchor().local();
            if (toward != null) points = ground.closestVerifiedRoute(toward);
        }
        if (points.isEmpty()) {
            // With startup and an exit, an empty ground route is not rejected yet. This holds when
            // the target is on world ground, or while the departure preview has not finished on
            // world ground; the candidate then waits.
            if (allowStartup && choice.exit != null && (target.isWorld()
                    || departurePreview == null || !departurePreview.destination().isWorld()
                    || !departurePreview.isDone())) {
                NavyPathPerf.detail(perf, "ground_state", "departure_before_ground_failure");
                return;
            }
            reject("empty_ground_route"); return; }
        // A partial ground route has no entry leg, so its join is checked only at the exit.
        Candidate joins = groundComplete ? choice
                : new Candidate(choice.exit, null, choice.cost, choice.clearJoin);
        if (!validateJoins(joins, points)) return;
        // The departure is aimed again at the ground route's first point. It keeps returning false
        // until the exit crossing reaches there.
        if (choice.exit != null && !advanceDeparture(choice,
                new NavyAnchor(choice.exit.anchor().ship(), NavyAnchor.WORLD, points.get(0)))) return;
        // Only a complete ground route gets an entry leg. Its approach must stay clear, and the
        // entry search is restarted from the route's last point.
        if (groundComplete && choice.entry != null) {
            if (!NavyShoreApproach.routeClear(mob, choice.exit, choice.entry, points)) {
                reject("entry_approach_obstructed"); return; }
            if (!advanceEntry(choice, new NavyAnchor(choice.entry.anchor().ship(), NavyAnchor.WORLD, points.get(points.size() - 1)))) return;
        }
        long assembling = NavyPathPerf.clock(perf);
        List<Path> legs = new ArrayList<>();
        // Legs are ordered exit deck path, ground leg, entry deck path; a departure path that
        // cannot be rebuilt rejects the candidate.
        if (exitSearch != null) { DeckPath exit = departurePath(); if (exit == null) { reject("exit_prefix_changed"); return; } legs.add(exit); }
        legs.add(new NavyHybridPath.GroundLeg(points));
        if (groundComplete && entrySearch != null && entrySearch.result() != null) legs.add(entrySearch.result());
        Vec3 goal = target.world(level);
        if (goal == null) { reject("target_missing"); return; }
        // Terrain, profile, border and entry approach are checked once more just before the route
        // is built, and any change rejects the candidate.
        if (!validateGround()) return;
        if (!groundInsideBorder(points)) { reject("world_border_changed"); return; }
        if (choice.entry != null && !NavyShoreApproach.routeClear(mob, choice.exit, choice.entry, points)) {
            reject("entry_approach_changed"); return; }
        // The route is complete only when the ground route is whole and, if there is an entry, the
        // entry search reaches the target.
        boolean complete = groundComplete && (choice.entry == null
                || entrySearch != null && entrySearch.result() != null && entrySearch.result().canReach());
        if (!complete) {
            // An incomplete route is kept only as a partial candidate. The ground search passes to
            // it, so ground is cleared before reject, which then neither caches nor closes it.
            NavyHybridPath approach = new NavyHybridPath(legs, target, BlockPos.containing(goal), ground, false);
            approach.policy(returnable);
            ground.appendReadDependencies(failureReads); ground = null; rememberFrontier(approach);
            reject("reachable_frontier"); return;
        }
        // The ground search passes to the result here, which is why ground is cleared in both
        // branches below.
        result = new NavyHybridPath(legs, target, BlockPos.containing(goal), ground);
        if (!proveResult()) { result.close(); result = null; ground = null;
            reject("deck_proof_changed"); return; }
        NavyPathPerf.pathReady(perf, result);
        // Cached ground searches of other candidates are no longer needed once a route is ready.
        closeGroundReuse();
        ground = null; finished = true; NavyPathPerf.stage(perf, "route_build", assembling);
        // The flag is read from the list because validateJoins may have replaced this candidate
        // with one whose clearJoin is false.
        boolean clearJoin = candidates.get(candidate).clearJoin;
        List<Vec3> reportedPoints = points;
        NavyBoardingDebug.event(mob, "hybrid_search_ready", () -> "legs=" + legs.size() + " groundNodes="
                + reportedPoints.size() + " ticks=" + (lastTick - started) + " exitBridge=" + (choice.exit == null ? null : choice.exit.bridge())
                + " entryBridge=" + (choice.entry == null ? null : choice.entry.bridge())
                + " groundStart=" + reportedPoints.get(0) + " groundEnd=" + reportedPoints.get(reportedPoints.size() - 1) + " clearJoin=" + clearJoin);
        } finally {
            NavyPathPerf.stage(perf, "hybrid_work", working);
            NavyPathPerf.detail(perf, "candidate", candidate);
            perfWorking = false;
            queuedNanos = finished ? 0L : NavyPathPerf.clock(perf);
            if (finished) NavyPathPerf.finish(perf, perfOutcome != null ? perfOutcome
                    : result == null ? "failed_no_route" : "ready");
        }
    }

    private void publishGroundPreview(Candidate choice) {
        // A ready search offers its full route; otherwise the closest verified route toward its
        // target is used.
        List<Vec3> points = ground.state() == DeploymentSearch.State.READY ? ground.route()
                : ground.closestVerifiedRoute(ground.target());
        // Fewer than two points make no useful preview, so the old preview stays.
        if (points.size() < 2) return;
        NavyHybridPath.GroundLeg next = new NavyHybridPath.GroundLeg(points);
        // An identical preview is not published again; a changed preview that leaves the border or
        // blocks the entry approach rejects the candidate.
        if (groundPreview != null && next.sameAs(groundPreview)) return;
        if (!groundInsideBorder(points)) { reject("world_border_changed"); return; }
        if (!NavyShoreApproach.routeClear(mob, null, choice.entry, points)) { reject("entry_approach_changed"); return; }
        groundPreview = next; NavyPathPerf.pathReady(perf, next); NavyPathPerf.count(perf, "ground_prefix_ready", 1L);
    }

    /**
     * Returns true only when the entry search has finished and reaches the target. In partial mode
     * a finished search is enough. A new shore anchor cancels the old search and builds one from
     * that anchor, with the port's bridge.
     */
    private boolean advanceEntry(Candidate choice, NavyAnchor shore) {
        if (!open(choice.entry, false)) { reject("entry_closed"); return false; }
        if (entrySearch != null && !shore.equals(entryOrigin)) { entrySearch.cancel("entry_origin_changed", target);
            entrySearch = null; }
        if (entrySearch == null) {
            entryOrigin = shore;
            entrySearch = evidence(new DeckSearch(mob, shore, target, returnable, choice.entry.bridge()));
        }
        long delegated = NavyPathPerf.clock(perf);
        entrySearch.advance();
        NavyPathPerf.stage(perf, "entry_deck_dispatch", delegated); NavyPathPerf.count(perf, "entry_deck_polls", 1L);
        if (!entrySearch.finished()) return false;
        if (!allowPartial && (entrySearch.result() == null || !entrySearch.result().canReach())) {
            reject("entry_unreachable"); return false; }
        return true;
    }

    /**
     * Returns true only when the exit crossing reaches the given shore anchor. Any rejection or
     * restart returns false, as does a search that is still running.
     */
    private boolean advanceDeparture(Candidate choice, NavyAnchor shore) {
        if (!open(choice.exit, true)) { reject("exit_closed"); return false; }
        // The shore anchor changes from the port anchor to the ground route's first point, which
        // retargets the exit crossing.
        if (exitSearch != null && !exitSearch.target().equals(shore)) {
            // A preview in use is already following the old exit, so the search restarts instead.
            if (previewInUse) { perfOutcome = "restart_exit_ground_join_changed"; restartRequired = true; finished = true; return false; }
            exitSearch.cancel("exit_join_changed", shore); exitSearch = null; departurePreview = null; }
        if (exitSearch == null) {
            if (exitApproach == null) {
                // The hull entrance is looked up only while no approach exists, and reject clears
                // the approach for the next candidate.
                NavyAnchor entrance = exitEntrance(choice.exit);
                if (entrance != null) exitApproach = evidence(new DeckSearch(mob, start, entrance, returnable, false, allowStartup));
            }
            // The approach must finish and reach the entrance before the crossing starts. If it
            // cannot, its partial path may become the closest partial route.
            if (exitApproach != null) { exitApproach.advance(); if (!exitApproach.finished()) return false;
                if (exitApproach.result() == null || !exitApproach.result().canReach()) {
                    rememberDeckFrontier(exitApproach.result());
                    reject("exit_approach_unreachable"); return false; }
                // With startup, the approach result is the first departure preview the unit can
                // follow.
                if (allowStartup && departurePreview == null) departurePreview = exitApproach.result(); }
            // With an approach, the crossing starts at the entrance it reached; otherwise it
            // starts at start. shoreCrossing can yield null, which rejects the candidate.
            exitSearch = evidence(exitApproach == null
                    ? new DeckSearch(mob, start, shore, returnable, choice.exit.bridge())
                    : DeckSearch.shoreCrossing(mob, exitApproach.target(), shore, returnable, choice.exit.bridge()));
            if (exitSearch == null) {
                reject("exit_bridge_changed");
                return false; }
        }
        long delegated = NavyPathPerf.clock(perf);
        exitSearch.advance();
        NavyPathPerf.stage(perf, "exit_deck_dispatch", delegated); NavyPathPerf.count(perf, "exit_deck_polls", 1L);
        if (!exitSearch.finished()) return false;
        if (exitSearch.result() != null && exitSearch.result().canReach()) {
            // The departure preview is rebuilt once the exit crossing reaches this shore point.
            if (allowStartup && (departurePreview == null || !departurePreview.destination().equals(shore))) {
                departurePreview = departurePath();
                if (departurePreview == null) { reject("exit_prefix_changed"); return false; }
                NavyPathPerf.count(perf, "departure_prefix_ready", 1L); }
            return true; }
        // A failed crossing still offers its longest prefix, which is the approach plus whatever
        // the crossing found, as a partial route.
        DeckPath prefix = exitApproach == null ? exitSearch.result()
                : exitSearch.result() == null ? exitApproach.result()
                : DeckPath.append(mob.level(), exitApproach.result(), exitSearch.result());
        rememberDeckFrontier(prefix);
        reject("exit_unreachable"); return false;
    }

    /**
     * A stored preview ending at the crossing's target is reused. Otherwise the approach and
     * crossing results are joined, or the crossing is used alone. Returns null until the crossing
     * has a result.
     */
    private DeckPath departurePath() {
        if (exitSearch == null || exitSearch.result() == null) return null;
        if (departurePreview != null && departurePreview.destination().equals(exitSearch.target())) return departurePreview;
        return exitApproach == null ? exitSearch.result()
                : DeckPath.append(mob.level(), exitApproach.result(), exitSearch.result());
    }

    private void rememberDeckFrontier(DeckPath path) {
        // Only partial mode keeps deck frontiers, and a path needs at least two nodes to make
        // progress.
        if (!allowPartial || path == null || path.getNodeCount() < 2) return;
        Vec3 goal = target.world(mob.level());
        if (goal == null) return;
        NavyHybridPath approach = new NavyHybridPath(List.of(path), target, BlockPos.containing(goal), null, false);
        approach.policy(returnable);
        rememberFrontier(approach);
    }

    /**
     * The frontier is kept only when its end is nearer to the goal than the start is, by more than
     * 0.01 in squared distance, and nearer than the best so far. Example: start 10 blocks away
     * gives 100; an end 6 blocks away gives 36, which replaces a closest of 49 but not one of 25.
     */
    private void rememberFrontier(NavyHybridPath approach) {
        Vec3 goal = target.world(mob.level());
        Vec3 origin = start.world(mob.level());
        Path last = approach.legs().isEmpty() ? null : approach.legs().get(approach.legs().size() - 1);
        Vec3 end = last == null || last.getNodeCount() == 0 ? null
                : last instanceof DeckPath naval ? naval.projectNode(DeckTraversal.body(mob), last.getNodeCount() - 1)
                : last.getEntityPosAtNode(DeckTraversal.body(mob), last.getNodeCount() - 1);
        double distance = goal == null || end == null ? Double.POSITIVE_INFINITY : end.distanceToSqr(goal);
        if (!allowPartial || goal == null || origin == null || !approach.valid()
                || distance + 0.01D >= origin.distanceToSqr(goal) || distance >= closestDistance) {
            approach.close(); return;
        }
        // The evidence covers the failure reads, the live ground search and every child. A stale
        // child marks the failure data and discards the frontier.
        PathTerrainDependencies reads = new PathTerrainDependencies();
        reads.include(failureReads);
        if (ground != null) ground.appendReadDependencies(reads);
        for (DeckSearch child : new DeckSearch[]{direct, exitApproach, exitSearch, entrySearch}) {
            if (child == null) continue;
            if (!child.failureDependenciesValid()) { failureDependenciesChanged = true; approach.close(); return; }
            child.appendReadDependencies(reads);
        }
        approach.evidence(new NavyRouteEvidence((BaseCombatEntity) mob, approach.legs(), reads));
        // The previous closest route is closed before being replaced, so only one partial route is
        // held at a time.
        if (closest != null) closest.close();
        closest = approach; closestDistance = distance;
    }

    /**
     * Obstacles are refreshed before the checks. Changed terrain and a changed body profile reject
     * with different reasons, and the time is recorded either way.
     */
    private boolean validateGround() {
        long validating = NavyPathPerf.clock(perf);
        try { ground.refreshObstacles();
        if (!ground.valid()) { reject("terrain_changed"); return false; }
        if (ground.matchesCurrentProfile()) return true;
        reject("ground_profile_changed"); return false;
        } finally { NavyPathPerf.stage(perf, "ground_validation", validating); }
    }

    /**
     * Each point's body box, built from the unit's width and height, must lie inside the current
     * border.
     */
    private boolean groundInsideBorder(List<Vec3> points) {
        WorldBorder border = mob.level().getWorldBorder();
        Entity body = DeckTraversal.body(mob);
        double width = body.getBbWidth();
        double height = body.getBbHeight();
        for (Vec3 point : points) {
            if (!border.isWithinBounds(NavySurfaceQuery.body(point, width, height))) return false;
        }
        return true;
    }

    /**
     * Compares the border bounds stored in groundKey exactly; without a key the border never
     * counts as the same.
     */
    private boolean sameGroundBorder() {
        if (groundKey == null) return false;
        WorldBorder border = mob.level().getWorldBorder();
        return Double.compare(groundKey.borderMinX, border.getMinX()) == 0
                && Double.compare(groundKey.borderMaxX, border.getMaxX()) == 0
                && Double.compare(groundKey.borderMinZ, border.getMinZ()) == 0
                && Double.compare(groundKey.borderMaxZ, border.getMaxZ()) == 0;
    }

    /**
     * The entry side always needs a clear join and must face its port, while the exit side first
     * uses the candidate's clearJoin.
     */
    private boolean validateJoins(Candidate choice, List<Vec3> points) {
        Vec3 first = points.get(0), last = points.get(points.size() - 1);
        boolean exitClear = choice.exit == null || validJoin(choice.exit, first, choice.clearJoin);
        boolean entryClear = choice.entry == null || NavyShoreApproach.front(mob, choice.entry, last)
                && validJoin(choice.entry, last, true);
        if (exitClear && entryClear) return true;
        // When only the exit fails and a clear join was asked for, a handoff join without the
        // clear requirement is tried. If it fits, the candidate is stored with clearJoin false, so
        // later ticks start from the handoff.
        if (choice.clearJoin && entryClear) {
            exitClear = choice.exit == null || validJoin(choice.exit, first, false);
            if (exitClear && entryClear) {
                candidates.set(candidate, new Candidate(choice.exit, candidates.get(candidate).entry, choice.cost, false));
                NavyPathPerf.count(perf, "shore_handoff_fallback", 1L);
                NavyBoardingDebug.event(mob, "hybrid_join_handoff",
                        () -> "candidate=" + candidate + " groundStart=" + first + " groundEnd=" + last);
                return true;
            }
        }
        // The reason names the failing side: a clear exit means the entry failed.
        reject(exitClear ? "entry_overlaps_naval_geometry" : "exit_overlaps_naval_geometry");
        return false;
    }

    /**
     * The join is tested as an anchor on the port's ship but on world ground at the given point; a
     * rejection is reported with the bridge and both points.
     */
    private boolean validJoin(NavyDeckNavigator.ShorePort port, Vec3 point, boolean requireClear) {
        long validating = NavyPathPerf.clock(perf);
        boolean clear;
        try {
            clear = DeckTraversal.shoreJoin(mob,
                    new NavyAnchor(port.anchor().ship(), NavyAnchor.WORLD, point), port.bridge(), requireClear);
        } finally { NavyPathPerf.stage(perf, "join_validation", validating); }
        if (!clear) NavyBoardingDebug.state(mob, "hybrid_join", "rejected", () -> "bridge=" + port.bridge()
                + " candidate=" + port.anchor().local() + " blockJoin=" + point);
        return clear;
    }

    /** Hull entrance to walk to first when the start lies on a ship's own deck. */
    private NavyAnchor exitEntrance(NavyDeckNavigator.ShorePort port) {
        // An entrance is used only when the start lies directly on a ship's own deck. The port's
        // ship must be indexed, have a shore connection with the port's bridge id, and give an end
        // frame for it.
        if (start.isWorld() || !start.ship().equals(start.surface())) return null;
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), port.anchor().ship());
        if (owner == null) return null;
        NavyConnection edge = owner.getNavyConnections().stream().filter(e ->
                e.id().equals(port.bridge()) && e.shore()).findFirst().orElse(null);
        if (edge == null) return null;
        NavyFrame end = NavyConnections.endFrame(owner, edge, 1F);
        if (end == null) return null;
        return exitHullEntrance(start, owner.getUUID(),
                ShipDeckGeometry.landing(owner, edge.fromPoint()), edge.fromPoint());
    }

    /** Fixed entrance for the exit, or null when the source already lies outward of it toward the rail. */
    static NavyAnchor exitHullEntrance(NavyAnchor source, UUID owner, Vec3 authoredLanding, Vec3 rail) {
        // Example: entrance at (0,1,0) and rail at (0,1,5) give outward (0,0,5). A source at
        // (0,1,1) gives offset (0,0,1) and dot 5 > 0.05, so it is already outward and no entrance
        // is returned. The test applies only when the source is on that same ship.
        if (source.isWorld() || !source.ship().equals(source.surface())) return null;
        NavyAnchor entrance = fixedHullEntrance(owner, authoredLanding);
        if (source.ship().equals(owner)) {
            // The vertical part is zeroed, so only horizontal direction decides which side of the
            // entrance the source lies on.
            Vec3 outward = rail.subtract(entrance.local()).multiply(1D, 0D, 1D);
            Vec3 offset = source.local().subtract(entrance.local());
            if (offset.dot(outward) > 0.05D) return null;
        }
        return entrance;
    }

    static NavyAnchor fixedHullEntrance(UUID ship, Vec3 authoredLanding) {
        // The entrance lies on the ship's own deck, so the ship doubles as its surface.
        return new NavyAnchor(ship, ship, authoredLanding);
    }

    /** While a preview is in use, exits are checked against the unit's current platform anchor. */
    private boolean open(NavyDeckNavigator.ShorePort port, boolean exiting) {
        // Entries are checked with no anchor. Exits use the unit's current platform anchor while a
        // preview is followed, and the start otherwise. A port whose ship is not indexed is never
        // open.
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), port.anchor().ship());
        // A completed departure preview that has reached solid ground counts as open.
        if (exiting && previewInUse && departurePreview != null
                && departurePreview.destination().isWorld() && departurePreview.isDone()
                && (departurePreview.shoreReleased() || NavyPlatformService.anchor(DeckTraversal.body(mob)) == null)) {
            return true;
        }
        NavyAnchor current = exiting && previewInUse ? NavyPlatformService.anchor(DeckTraversal.body(mob)) : start;
        return owner != null && NavyConnections.allowsTraversal(owner, port.bridge(), exiting ? current : null);
    }

    /**
     * Records the reason and moves to the next candidate. Reads from the ground and deck searches
     * join the failure data, the ground search is cached or closed, and every child search is
     * cancelled. If the unit was following a preview, the start is rebased to where it stands.
     * That may open a candidate switch or end the search with a restart request.
     */
    private void reject(String reason) {
        NavyPathPerf.count(perf, "candidate_rejected", 1L);
        if (perf != null) NavyPathPerf.count(perf, "reject_" + reason, 1L);
        NavyPathPerf.detail(perf, "last_rejection", reason);
        // The index is captured first because candidate moves on before the preview handling below
        // uses the old value.
        int rejectedCandidate = candidate;
        Candidate rejected = candidates.get(rejectedCandidate);
        NavyPathPerf.detail(perf, "last_rejected_entry_bridge", rejected.entry == null ? null : rejected.entry.bridge());
        NavyPathPerf.detail(perf, "last_rejected_entry_point", rejected.entry == null ? null : rejected.entry.anchor().local());
        NavyPathPerf.detail(perf, "last_rejected_ground_anchor", ground == null || ground.target() == null ? null : ground.anchor(ground.target()));
        NavyPathPerf.detail(perf, "last_rejected_ground_state", ground == null ? "not_started" : ground.statusReason());
        NavyBoardingDebug.state(mob, "hybrid_candidate", reason,
                () -> "candidate=" + candidate + "/" + candidates.size());
        if (ground != null) {
            ground.appendReadDependencies(failureReads);
            // A ground search no longer valid marks the failure data as stale.
            failureDependenciesChanged |= !ground.valid();
        }
        rememberReads(exitApproach); rememberReads(exitSearch); rememberReads(entrySearch); watchFailures();
        retainOrCloseGround(); if (exitApproach != null) exitApproach.cancel("candidate_rejected:" + reason);
        if (exitSearch != null) exitSearch.cancel("candidate_rejected:" + reason);
        if (entrySearch != null) entrySearch.cancel("candidate_rejected:" + reason);
        // Whether a ground preview existed has to be known before the previews are cleared.
        boolean approachingGround = groundPreview != null;
        ground = null; exitApproach = null; exitSearch = null; entrySearch = null; entryOrigin = null;
        departurePreview = null; groundPreview = null; candidate = rejectedCandidate + 1;
        if (previewInUse) { Entity body = DeckTraversal.body(mob);
            NavyAnchor actual = NavyPlatformService.actualAnchor(body);
            // A unit with no platform anchor is treated as standing on the shore at its body
            // position.
            start = actual == null ? NavyAnchor.shore(body.position()) : actual;
            previewInUse = false;
            // An abandoned ground preview needs the unit to detach before the next candidate. A
            // unit already on world ground without one restarts. A unit still on a deck continues
            // with the next candidate from its actual anchor.
            if (approachingGround) {
                groundCandidateSwitch = new GroundCandidateSwitch(rejectedCandidate, start);
                candidate = groundCandidateSwitch.nextCandidate();
                if (groundCandidateSwitch.state() == GroundCandidateSwitch.State.RESTART) {
                    restartRequired = true;
                    finished = true;
                }
            } else if (start.isWorld()) { restartRequired = true; finished = true; } }
    }

    /** Renews the evidence that watches the failed reads of a partial search. */
    private void watchFailures() {
        // Only partial mode watches failures. The old evidence is closed first, and none is made
        // once the failure data is stale.
        if (!allowPartial) return;
        failureDependenciesChanged |= failureEvidence != null && !failureEvidence.valid();
        if (failureEvidence != null) failureEvidence.close();
        failureEvidence = failureDependenciesChanged || !(mob instanceof BaseCombatEntity unit)
                ? null : new NavyRouteEvidence(unit, List.of(), failureReads);
    }

    /** Preserves complete ground work for ranked candidates without allowing stale data to survive. */
    private void retainOrCloseGround() {
        // Only a ready, still valid search with an unchanged profile and border can be kept. It is
        // stored only under both caps. Example: a sum of 12000 plus a search of 5000 gives 17000 >
        // 16000, so the search is closed instead.
        if (ground == null) return;
        boolean reusable = groundKey != null && ground.state() == DeploymentSearch.State.READY
                && ground.valid() && ground.matchesCurrentProfile() && sameGroundBorder();
        if (reusable && groundReuse.size() < MAX_GROUND_REUSE
                && reusedNodes + ground.discoveredCount() <= MAX_GROUND_REUSE_NODES) {
            // A search already stored under the same key is replaced and closed, and its nodes
            // leave the sum.
            DeploymentSearch previous = groundReuse.put(groundKey, ground);
            if (previous != null) { reusedNodes -= previous.discoveredCount(); previous.close(); }
            reusedNodes += ground.discoveredCount(); NavyPathPerf.count(perf, "ground_reuse_retained", 1L);
        } else {
            if (reusable) NavyPathPerf.count(perf, "ground_reuse_capacity_drop", 1L);
            ground.close();
        }
        // The key is cleared so sameGroundBorder cannot match a search that is gone.
        groundKey = null;
    }

    private void closeGroundReuse() {
        for (DeploymentSearch retained : groundReuse.values()) retained.close();
        // The node sum is reset together with the map, since nothing is held any more.
        groundReuse.clear(); reusedNodes = 0;
    }

    @Override public void close() { close("search_released", null); }
    void close(String trigger) { close(trigger, null); }

    /** Records the cancellation if unfinished and releases every child search and path. */
    void close(String trigger, @Nullable NavyAnchor nextTarget) {
        // Only an unfinished search counts as cancelled. Tracing is finished here only outside
        // advanceWork, whose finally finishes it otherwise.
        if (!finished) NavySearchCancellation.record(perf, cancellationStart, mob, trigger, target, nextTarget);
        NavyPathPerf.stage(perf, "queue_wait", queuedNanos); queuedNanos = 0L;
        if (perfOutcome == null) perfOutcome = "cancelled";
        if (!perfWorking) NavyPathPerf.finish(perf, perfOutcome);
        // The direct and entry searches receive the next target when cancelled, while the exit
        // searches do not. Every cached ground search is closed too.
        if (direct != null) direct.cancel(trigger, nextTarget); if (ground != null) ground.close(); closeGroundReuse();
        if (exitApproach != null) exitApproach.cancel(trigger); if (exitSearch != null) exitSearch.cancel(trigger);
        if (entrySearch != null) entrySearch.cancel(trigger, nextTarget);
        if (result != null) result.close();
        if (failureEvidence != null) failureEvidence.close(); failureEvidence = null;
        // Setting finished makes later advance() calls do nothing.
        if (closest != null) closest.close(); closest = null; ground = null; result = null; finished = true;
    }
}
