/*
 * Plans a walking route for a mob across ship decks, bridges and nearby shore, split into
 * scheduler slices so each call does only a bounded amount of work. advanceSlice calls
 * advanceWork, which first checks a fixed bridge route if one was set. Otherwise it runs the
 * startup walk, initializes the graph lazily, checks target ingress, tries shared-route reuse on
 * alternate slices, and then runs A* over the node lists points, links, open, distances, parent
 * and closed. Nodes are added on demand: buildArea samples portals and builds bridges when an area
 * is first expanded, and widenCorridor relaxes the graph before the search gives up. Every edge is
 * verified through canCross, where null means pending, and acceptRoute publishes the result,
 * reserves traffic and offers reached routes to the shared cache.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBoardingDebug;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

/**
 * Bounded, time-sliced deck route planner.
 *
 * <p>Each slice runs the startup walk on the source deck, the target ingress checks,
 * shared-route reuse on alternate slices, and then A* over a graph built lazily from
 * deck mesh portals and bridge routes. A fixed shore-bridge route skips these phases
 * and only checks its own edges.</p>
 */
public final class DeckSearch {

    /**
     * The searched point: a navy anchor and the mesh area (if any) it was attached to.
     * The area is null for points that are not attached to a mesh polygon.
     */
    private record Point(NavyAnchor anchor, @Nullable DeckTopology.Area area) {
        /**
         * Overrides the generated accessor only to carry the Nullable annotation; it returns the
         * component unchanged.
         */
        @Nullable
        public DeckTopology.Area area() { return area; }
    }

    /** A best-first queue entry, ordered by {@code score}. */
    private record Visit(int node, double distance, double score) {
    }

    /**
     * A bridge point stored by its cross-section and its fraction along the bridge's
     * length, so it follows the bridge's current length.
     */
    private record Span(double side, double height, double fraction) {
    }

    /**
     * One-way switch for projected portal sampling. Once it is open it stays enabled for the rest
     * of the search, and buildArea then also adds projected samples for every area it builds
     * afterwards.
     */
    static final class ProjectionFallback {
        private boolean enabled;

        boolean enabled() { return enabled; }

        /** Enables the projection fallback once, materializing it on the first call. */
        boolean open(Runnable materialize) {
            // A second call returns false without running materialize, which widenCorridor reads
            // as having no relaxation left.
            if (enabled) return false;
            enabled = true;
            materialize.run();
            return true;
        }
    }

    /**
     * Labels an edge check for perf counters; each kind builds its counter names by suffixing, so
     * BRIDGE gives bridgeEdgeChecks, bridgeEdgeSamples and the stage bridgeEdge.
     */
    enum EdgeKind {
        CANONICAL("canonicalEdge"), PROJECTED("projectedEdge"), ENDPOINT("endpointEdge"), INTERNAL("internalEdge"),
        BRIDGE("bridgeEdge");
        final String checks;
        final String samples;
        final String stage;
        EdgeKind(String name) {
            checks = name + "Checks";
            samples = name + "Samples";
            stage = name;
        }
    }

    /**
     * Ordinal order matters: markEndpoint keeps the lower ordinal when an anchor is marked more
     * than once, so SOURCE wins over TARGET, STARTUP and ASSIST.
     */
    enum EndpointKind {
        SOURCE("sourceEndpoint"), TARGET("targetEndpoint"), STARTUP("startupEndpoint"), ASSIST("assistEndpoint");
        final String checks;
        final String samples;
        final String deferred;
        EndpointKind(String name) {
            checks = name + "Checks";
            samples = name + "Samples";
            deferred = name + "Deferred";
        }
    }

    /**
     * Cached result of nearestEndpointNodes; areaSize records how many nodes the area had when it
     * was computed, so the cache is recomputed once new nodes join that area.
     */
    private record SparseLinks(int areaSize, Set<Integer> selected) {
    }

    private final Mob mob;
    private final NavyPathPerf.Trace perf;
    /**
     * Perf clock value when the search last went back to the queue; zero means no queue wait is
     * being timed.
     */
    private long queueSince;
    private long meshWaitSince;
    /**
     * Read by terminalFailure, reversiblePreview and the debug report; every ending path
     * overwrites it.
     */
    private String completionReason = "finished";
    /**
     * Not final: it moves to the last walked startup point or to a baked start entry, while
     * startup.get(0) keeps the original start.
     */
    private NavyAnchor start;
    private final NavyAnchor target;
    private final boolean returnable;
    private final boolean reserveTraffic;
    private final boolean allowStartup;
    /**
     * Starts equal to reserveTraffic and can be switched on later by approachUnattachedTarget.
     */
    private boolean allowPartialTarget;
    /**
     * When set, only this shore bridge may link world endpoints to its shore end in buildBridge.
     */
    @Nullable private final UUID shoreBridge;
    /**
     * Traffic penalty per bridge surface, asked of DeckBridgeTraffic once and then reused for the
     * rest of the search.
     */
    private final Map<UUID, Double> bridgeCosts = new HashMap<>();
    private final double width;
    private final double height;
    private final double step;
    private final double drop;
    /**
     * Budget units charged for each edge check, derived from the body width and height.
     */
    private final long nodeCost;
    /**
     * Deck meshes by surface id, filled by localMesh during startup and from the topology in
     * initialize.
     */
    private final Map<UUID, DeckNavMesh> meshes = new HashMap<>();
    /**
     * One local graph future per surface, created on first need and then shared by every later
     * check on that surface.
     */
    private final Map<UUID, CompletableFuture<DeckLocalGraph>> localGraphs = new HashMap<>();
    /**
     * Connection ids already turned into graph nodes, so each bridge is built at most once.
     */
    private final Set<UUID> builtBridges = new HashSet<>();
    private DeckTopology.Snapshot topology;
    private DeckTopology.Regions regions;
    /**
     * Mesh areas the region field allows between start and target; only used while corridorOnly is
     * true.
     */
    private Set<DeckTopology.Area> corridor = Set.of();
    private boolean corridorOnly;
    /**
     * Set by planningCross when its answer waits on an unfinished local graph, and cleared at the
     * start of every planningCross call.
     */
    private boolean localGraphWaiting;
    /**
     * Anchors of canonical portal samples; an edge between two of them may use the baked mesh
     * cache and the shared local graph.
     */
    private final Set<NavyAnchor> fixedPoints = new HashSet<>();
    /**
     * Anchors added by the projection fallback; used only to label edge checks for perf counters.
     */
    private final Set<NavyAnchor> projectedPoints = new HashSet<>();
    private final Set<NavyAnchor> endpointPoints = new HashSet<>();
    /**
     * The kind each endpoint anchor was first marked with, or the lower-ordinal kind if marked
     * again.
     */
    private final Map<NavyAnchor, EndpointKind> endpointKinds = new HashMap<>();
    /**
     * Every node lands in exactly one of endpointNodes and structuralNodes, chosen by point().
     */
    private final Set<Integer> endpointNodes = new HashSet<>();
    private final Set<Integer> structuralNodes = new HashSet<>();
    private final Map<Integer, SparseLinks> sparseLinks = new HashMap<>();
    private final ProjectionFallback projectionFallback = new ProjectionFallback();
    /**
     * Bridge nodes whose position anchor() recomputes from a Span on every read.
     */
    private final Map<Integer, Span> spans = new HashMap<>();
    private final Set<DeckTopology.Area> builtAreas = new HashSet<>();
    /**
     * Portals sampled so far per ship surface; widenCorridor reruns projected sampling over every
     * portal recorded here.
     */
    private final Map<UUID, Set<DeckNavMesh.Portal>> builtPortals = new HashMap<>();
    /**
     * Node ids grouped by mesh area; nodes in one area are treated as adjacent by neighbors even
     * without explicit links.
     */
    private final Map<DeckTopology.Area, List<Integer>> areas = new HashMap<>();
    /**
     * Graph nodes indexed by id; after initialize, index 0 is the start and index 1 the target.
     */
    private final List<Point> points = new ArrayList<>();
    /**
     * Explicit undirected edges; link() adds each in both directions.
     */
    private final Map<Integer, List<Integer>> links = new HashMap<>();
    /**
     * A* frontier ordered by distance so far plus straight-line distance to the target; it can
     * hold stale duplicates, which closed filters out when popped.
     */
    private final PriorityQueue<Visit> open = new PriorityQueue<>(Comparator.comparingDouble(Visit::score));
    private final Map<Integer, Double> distances = new HashMap<>();
    private final Map<Integer, Integer> parent = new HashMap<>();
    private final Set<Integer> closed = new HashSet<>();
    private boolean initialized;
    private boolean finished;
    private DeckTargetAccess targetAccess;
    /**
     * Count of nodes popped and expanded; over 24000 ends the search with node_limit.
     */
    private int expanded;
    /**
     * Index into adjacent of the next neighbor to try, so one node's neighbor list can be worked
     * through over several slices.
     */
    private int nextNeighbor;
    private final long startedTick;
    private boolean reported;
    /**
     * The node whose neighbors are being checked, or null between expansions.
     */
    private Visit expanding;
    private List<Integer> adjacent = List.of();
    private DeckPath result;
    /**
     * Unreached path of the walked startup prefix, published by finishStartup before the search
     * ends.
     */
    private DeckPath preview;
    /**
     * Precomputed shore bridge route set by shoreCrossing; when present, advanceWork only verifies
     * its edges.
     */
    private DeckPath fixedRoute;
    /**
     * Index of the end node of the next fixed-route edge to check; starting at 1 makes the first
     * check from node 0 to node 1.
     */
    private int fixedEdge = 1;
    /**
     * Walked startup points; index 0 is always the original start, and index 1 is the baked entry
     * when startAccessUsed is true.
     */
    private final List<NavyAnchor> startup = new ArrayList<>();
    /**
     * Next startup point being checked, or null when a new step must be chosen.
     */
    private NavyAnchor startupNext;
    private boolean startupDone;
    /**
     * False while a startup step is checked forward, true while it is checked in reverse; a step
     * is taken only after both pass.
     */
    private boolean startupForwardClear;
    private boolean startAccessChecked;
    private boolean startAccessUsed;
    /**
     * Horizontal length walked so far; the startup walk stops at 4 blocks.
     */
    private double startupDistance;
    private DeckRouteCache.Probe reuseProbe;
    /**
     * Candidate route from the shared cache, checked one edge at a time from reuseEdge.
     */
    private List<NavyAnchor> reuseRoute;
    private int reuseEdge;
    /**
     * Number of probes started; after 4, no new probe is made.
     */
    private int reuseAttempts;
    private boolean reuseTurn;
    /**
     * Cache revision of the last probe; a new probe starts only when the cache revision differs
     * from it.
     */
    private long reuseRevision = -1;
    private long nextReuseTick;
    /**
     * Expanded node nearest to the target by straight-line distance, used by finishPartial for a
     * partial route.
     */
    private int best;
    private double bestDistance = Double.POSITIVE_INFINITY;
    private final PathTerrainDependencies reads = new PathTerrainDependencies();
    /**
     * Failure watch, created only when start or target is in the world; it keeps the terrain reads
     * so a failure can be reused until those reads change.
     */
    private ExhaustedPathResult watch;
    private boolean retainProofReads;
    private final Object environment;
    @Nullable private final NavySearchCancellation.Snapshot cancellationStart;
    boolean queued;
    long requestedAt;

    /** Keeps the failure watch even after a route reaches the target. */
    DeckSearch retainProofReads() { retainProofReads = true; return this; }

    /** Currently a no-op kept for call chaining. */
    DeckSearch avoidWorldObstacles() { return this; }

    /**
     * Lets the search continue toward a target that no deck node can reach, returning
     * the best partial route instead of failing at once.
     */
    DeckSearch approachUnattachedTarget() {
        allowPartialTarget = true;
        return this;
    }

    /**
     * Only records a perf detail; the search itself is unchanged.
     */
    DeckSearch intent(String value) {
        NavyPathPerf.detail(perf, "intent", value);
        return this;
    }

    /**
     * Captures the body profile, the topology environment and the endpoint surfaces
     * that a search result depends on.
     */
    static Object environment(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable) {
        NavySurface source = start == null ? null : start.resolve(mob.level());
        NavySurface destination = target == null ? null : target.resolve(mob.level());
        // A world start has no deck surface, so the hull surface of the anchor's ship supplies the
        // topology environment.
        if (source == null && start != null && start.isWorld()) {
            AbstractGalleyEntity ship = NavyIndex.get(mob.level(), start.ship());
            source = ship == null ? null : NavySurface.find(ship, ship.getUUID());
        }
        // The result compares by value, so searches with equal body values, topology environment
        // and endpoint surface ids produce equal keys.
        List<Object> state = new ArrayList<>();
        state.add(List.of(DeckTraversal.body(mob).getBbWidth(), DeckTraversal.body(mob).getBbHeight(),
                DeckTraversal.step(mob), DeckTraversal.fall(mob, returnable)));
        if (source != null) state.add(DeckTopology.get(source.owner()).environment(mob.level()));
        state.add(source == null ? "" : source.id());
        state.add(destination == null ? "" : destination.id());
        return List.copyOf(state);
    }

    Object environment() { return environment; }

    /** True when the search finished with a definitive failure; cancellation does not count. */
    boolean terminalFailure() {
        return finished && terminalFailure(completionReason);
    }

    /** A terminal failure whose original start and target both lie on decks. */
    boolean staticFailure() {
        // startup.get(0) is the original start even after start has moved, so the check uses the
        // requested endpoints.
        return terminalFailure() && !startup.get(0).isWorld() && !target.isWorld();
    }

    /**
     * Cancellation, removal, profile or topology changes, surface_missing and mesh_failed are not
     * listed, so they never count as terminal failures.
     */
    private static boolean terminalFailure(String reason) {
        return "exhausted".equals(reason)
                || "node_limit".equals(reason)
                || "initial_graph_limit".equals(reason)
                || "target_unattached".equals(reason);
    }

    /** Adds the terrain reads of this search to {@code destination}. */
    void appendReadDependencies(PathTerrainDependencies destination) { destination.include(reads); }

    /** True while there is no failure watch or its captured reads are still valid. */
    boolean failureDependenciesValid() { return watch == null || watch.valid(); }

    /** Takes the failure retained by this finished search. */
    ExhaustedPathResult takeFailure() {
        // Returns null unless the search finished with a watch; the watch is closed and dropped
        // when a reachable route exists or its reads went stale.
        if (!finished || watch == null) return null;
        if (result != null && result.canReach() || !watch.valid()) {
            watch.close();
            watch = null;
            return null;
        }
        // The watch passes to the caller; clearing the field keeps a later cancel from closing it.
        watch.retainUntilChanged();
        watch.finish(true);
        ExhaustedPathResult failure = watch;
        watch = null;
        return failure;
    }

    private void finishPartial(String reason) {
        // The closest node is used only when it is at least 0.25 blocks nearer the target than the
        // current start. With start 10.0 away, best 9.7 gives 9.95 < 10 and a partial route; best
        // 9.8 gives 10.05 and none. best > 0 excludes the start node.
        if (best > 0 && bestDistance + 0.25 < heuristic(start)) {
            complete(best);
        } else if (startup.size() > 1) {
            acceptRoute(List.of(start), false, reason);
        }
        // A published partial route gets the failure reason, so terminalFailure is true for it; a
        // failure that acceptRoute recorded without a result keeps its own reason.
        if (!finished || result != null) completionReason = reason;
        finished = true;
    }

    /** Creates a deck search from {@code start} to {@code target}. */
    public DeckSearch(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable) {
        this(mob, start, target, returnable, false);
    }

    public DeckSearch(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable,
                      boolean reserveTraffic) {
        // Traffic-reserving searches also allow the startup walk, since allowStartup takes the
        // same value.
        this(mob, start, target, returnable, reserveTraffic, null, reserveTraffic);
    }

    DeckSearch(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable,
               boolean reserveTraffic, boolean allowStartup) {
        this(mob, start, target, returnable, reserveTraffic, null, allowStartup);
    }

    /** Creates a search whose shore links are limited to the given shore bridge. */
    DeckSearch(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable,
                      UUID shoreBridge) {
        // Shore-bridge searches never walk a startup prefix or reserve traffic.
        this(mob, start, target, returnable, false, shoreBridge, false);
    }

    private DeckSearch(Mob mob, NavyAnchor start, NavyAnchor target,
                       boolean returnable, boolean reserveTraffic,
                       @Nullable UUID shoreBridge, boolean allowStartup) {
        // The perf label is deck_move when reserving traffic, deck_segment when
        // NavyPathPerf.current() is set, and deck_probe otherwise.
        perf = NavyPathPerf.begin(mob,
                reserveTraffic ? "deck_move" : NavyPathPerf.current() != null ? "deck_segment" : "deck_probe");
        long began = NavyPathPerf.clock(perf);
        this.shoreBridge = shoreBridge;
        startedTick = mob.level().getGameTime();
        this.mob = mob;
        this.start = start;
        this.target = target;
        this.returnable = returnable;
        this.reserveTraffic = reserveTraffic;
        cancellationStart = NavySearchCancellation.capture(perf, mob);
        DeckActorOrigins.remember(mob, start);
        this.allowStartup = allowStartup;
        // Traffic-reserving searches accept a partial route toward an unattached target by
        // default.
        allowPartialTarget = reserveTraffic;
        // startup always holds the original start at index 0; staticFailure, graphHistory and
        // projectionGoals rely on that.
        startup.add(start);
        markEndpoint(start, EndpointKind.SOURCE);
        markEndpoint(target, EndpointKind.TARGET);
        width = DeckTraversal.body(mob).getBbWidth();
        height = DeckTraversal.body(mob).getBbHeight();
        step = DeckTraversal.step(mob);
        drop = DeckTraversal.fall(mob, returnable);
        nodeCost = PathSearchPolicy.nodeCost(width, height);
        this.environment = environment(mob, start, target, returnable);
        // The watch box is the body at the world endpoint, widened 1 block sideways and vertically
        // by step plus up to 1.25 of fall plus 1; with step 0.6 and drop 3 the vertical growth is
        // 0.6 + 1.25 + 1 = 2.85.
        if ((start.isWorld() || target.isWorld()) && mob.level() instanceof ServerLevel level) {
            Vec3 source = start.isWorld() ? start.local() : target.local();
            AABB bounds = NavySurfaceQuery.body(source, width, height)
                    .inflate(1.0, step + Math.min(1.25, drop) + 1.0, 1.0);
            watch = new ExhaustedPathResult(level, bounds, (int) Math.ceil(width), BlockPos.containing(source),
                    mob instanceof BaseCombatEntity combatant ? List.of(combatant) : List.of(),
                    reads);
            watch.ownedBy(mob);
            // Records the column from one block below to step height above the world endpoint as a
            // read the result depends on.
            reads.observeConnection(source.add(0, -1, 0), source.add(0, step, 0), width, height);
        }
        if (perf != null) {
            NavyPathPerf.detail(perf, "from", start);
            NavyPathPerf.detail(perf, "target", target);
            NavyPathPerf.detail(perf, "nodeCost", nodeCost);
            NavyPathPerf.detail(perf, "reserveTraffic", reserveTraffic);
        }
        NavyPathPerf.stage(perf, "construct", began);
    }

    public NavyAnchor target() { return target; }

    public boolean returnable() { return returnable; }

    public boolean finished() {
        // The outcome is logged once, on the first call after the search finishes.
        if (finished && !reported) {
            reported = true;
            NavyBoardingDebug.event(mob, result != null && result.canReach()
                            ? "deck_search_ready" : "deck_search_failed",
                    () -> "ticks=" + (mob.level().getGameTime() - startedTick) + " reason=" + completionReason
                            + " start=" + start + " body=" + DeckTraversal.body(mob).position()
                            + " expanded=" + expanded + " graphNodes=" + points.size()
                            + " routeNodes=" + (result == null ? 0 : result.getNodeCount())
                            + " target=" + target + " closest=" + (points.isEmpty() ? null : anchor(best))
                            + " step=" + step + " drop=" + drop);
        }
        return finished;
    }

    @Nullable
    public DeckPath result() { return result; }

    void keepAlive() { DeckSearchScheduler.keepAlive(mob.level(), this); }

    @Nullable
    static DeckSearch shoreCrossing(Mob mob, NavyAnchor entrance, NavyAnchor shore,
                                    boolean returnable, UUID bridgeId) {
        NavySurface deck = entrance.resolve(mob.level());
        if (deck == null || !deck.isDeck() || !shore.isWorld()) return null;
        AbstractGalleyEntity ship = deck.owner();
        // Only a shore connection with this id that starts at this ship is accepted.
        NavyConnection edge = ship.getNavyConnections().stream()
                .filter(e -> e.id().equals(bridgeId) && e.from().equals(ship.getUUID()) && e.shore())
                .findFirst().orElse(null);
        NavySurface bridge = NavySurface.find(ship, bridgeId);
        if (edge == null || bridge == null || !edge.allowsTraversal(entrance)) return null;
        // Bodies wider than 2.08 blocks are rejected, the same width test buildBridge applies.
        if (DeckTraversal.body(mob).getBbWidth() + 0.12 > 2.2) return null;
        NavyFrame endFrame = NavyConnections.endFrame(ship, edge, 1F);
        if (endFrame == null) return null;
        List<Vec3> route = NavyConnections.route(ship, edge, ship.getNavyFrame(), endFrame);
        // The route's first point must match the entrance within 1.0E-4 blocks.
        if (ship.getNavyFrame().local(route.get(0)).distanceToSqr(entrance.local()) > 1.0E-8) return null;
        List<NavyAnchor> anchors = new ArrayList<>();
        anchors.add(entrance);
        // Each segment is split into samples at most 1.2 blocks apart, so a 3-block segment gives
        // ceil(2.5) = 3 samples. First-segment samples lie on the hull, later ones in the bridge
        // frame.
        for (int segment = 1; segment < route.size(); segment++) {
            Vec3 a = route.get(segment - 1);
            Vec3 b = route.get(segment);
            if (a.distanceToSqr(b) < 1.0E-8) continue;
            int count = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 1.2));
            for (int i = 1; i <= count; i++) {
                Vec3 sample = a.lerp(b, i / (double) count);
                anchors.add(segment == 1
                        ? new NavyAnchor(ship.getUUID(), ship.getUUID(), ship.getNavyFrame().local(sample))
                        : new NavyAnchor(ship.getUUID(), edge.id(), bridge.frame().local(sample)));
            }
        }
        anchors.add(shore);
        DeckSearch search = new DeckSearch(mob, entrance, shore, returnable, bridgeId);
        search.fixedRoute = new DeckPath(mob.level(), anchors, returnable);
        // The fixed route replaces the startup walk, so startup is marked done.
        search.startupDone = true;
        NavyPathPerf.detail(search.perf, "fixedBridgeRoute", true);
        return search;
    }

    /** The startup prefix published before the search finishes. */
    @Nullable
    DeckPath preview() { return preview; }

    /** The preview, or a direct result, unless the start used a baked start access. */
    @Nullable
    DeckPath reversiblePreview() {
        return startAccessUsed ? null : preview != null ? preview
                : "direct_ready".equals(completionReason) ? result : null;
    }

    /**
     * True while the mob's width, height, step and fall still match the values this
     * search was built for.
     */
    boolean bodyUnchanged() {
        // Exact comparison: any change in width, height, step or fall, however small, ends the
        // search with profile_changed.
        return width == DeckTraversal.body(mob).getBbWidth()
                && height == DeckTraversal.body(mob).getBbHeight()
                && step == DeckTraversal.step(mob)
                && drop == DeckTraversal.fall(mob, returnable);
    }

    public void cancel() {
        cancel("external_cancel", null);
    }

    void cancel(String trigger) {
        cancel(trigger, null);
    }

    void cancel(String trigger, @Nullable NavyAnchor nextTarget) {
        // Repeated calls record the cancellation only once and keep the first completion reason.
        boolean wasFinished = finished;
        if (!wasFinished) {
            NavySearchCancellation.record(perf, cancellationStart, mob, trigger, target, nextTarget);
        }
        finished = true;
        if (watch != null) {
            watch.close();
            watch = null;
        }
        // Releases the traffic acceptRoute reserved for the published route.
        if (reserveTraffic && result != null) DeckBridgeTraffic.release(mob, result);
        if (!wasFinished) completionReason = "cancelled";
        finishPerf();
    }

    public void advance() {
        // Does nothing once finished; otherwise reports its state and hands the search to
        // DeckSearchScheduler.advance.
        if (!finished) {
            NavyBoardingDebug.state(mob, "deck_search", initialized ? "searching" : "queued_or_mesh",
                    () -> "ticks=" + (mob.level().getGameTime() - startedTick) + " expanded=" + expanded
                            + " frontier=" + open.size() + " graphNodes=" + points.size());
            DeckSearchScheduler.advance(mob.level(), this);
        }
    }

    void enqueued() { queueSince = NavyPathPerf.clock(perf); }

    void dequeued() {
        if (queueSince != 0) {
            NavyPathPerf.stage(perf, "queue_wait", queueSince);
            queueSince = 0;
        }
        NavyPathPerf.count(perf, "queueDormant", 1);
    }

    private void finishPerf() {
        // Open wait timers are closed first, so a search ending while queued or waiting on a mesh
        // still records that wait.
        if (perf == null) return;
        if (queueSince != 0) {
            NavyPathPerf.stage(perf, "queue_wait", queueSince);
            queueSince = 0;
        }
        if (meshWaitSince != 0) {
            NavyPathPerf.stage(perf, "mesh_wait", meshWaitSince);
            meshWaitSince = 0;
        }
        NavyPathPerf.detail(perf, "expanded", expanded);
        NavyPathPerf.detail(perf, "graphNodes", points.size());
        NavyPathPerf.detail(perf, "routeNodes", result == null ? 0 : result.getNodeCount());
        NavyPathPerf.detail(perf, "canReach", result != null && result.canReach());
        NavyPathPerf.detail(perf, "ticks", mob.level().getGameTime() - startedTick);
        NavyPathPerf.finish(perf, completionReason);
    }

    /** Advances at most one slice and reports whether the scheduler must keep this search. */
    DeckSearchScheduler.Outcome advanceSlice(PathingBudget.Scope budget, long deadline) {
        long began = NavyPathPerf.clock(perf);
        if (queueSince != 0) {
            NavyPathPerf.stage(perf, "queue_wait", queueSince);
            queueSince = 0;
        }
        NavyPathPerf.count(perf, "slices", 1);
        try (NavyPathPerf.Scope ignored = NavyPathPerf.activate(perf)) {
            return advanceWork(budget, deadline);
        } finally {
            NavyPathPerf.stage(perf, "slice", began);
            // An unfinished search starts timing its next queue wait as soon as the slice ends.
            if (finished) finishPerf();
            else queueSince = NavyPathPerf.clock(perf);
        }
    }

    private DeckSearchScheduler.Outcome advanceWork(PathingBudget.Scope budget, long deadline) {
        // These checks end the search in any phase and run before any other work.
        if (mob.isRemoved()) {
            finished = true;
            completionReason = "removed";
            return DeckSearchScheduler.Outcome.DONE;
        }
        if (!bodyUnchanged()) {
            finished = true;
            completionReason = "profile_changed";
            return DeckSearchScheduler.Outcome.DONE;
        }
        // An invalidated topology ends the search; its graph no longer matches the ship.
        if (topology != null && !topology.valid) {
            finished = true;
            completionReason = "topology_changed";
            return DeckSearchScheduler.Outcome.DONE;
        }
        // A fixed bridge route skips startup, initialization, ingress checks and A*.
        if (fixedRoute != null) return advanceFixedRoute(budget, deadline);

        if (!startupDone) {
            long began = NavyPathPerf.clock(perf);
            try { advanceStartup(budget, deadline); }
            finally { NavyPathPerf.stage(perf, "startup", began); }
            if (finished) return DeckSearchScheduler.Outcome.DONE;
            // WAIT while the source mesh is still being prepared; MORE when only budget or
            // deadline stopped the walk.
            if (!startupDone) return meshes.containsKey(start.surface())
                    ? DeckSearchScheduler.Outcome.MORE : DeckSearchScheduler.Outcome.WAIT;
        }
        // The startup walk may have used up the slice, so yield before initialization.
        if (!budget.available() || System.nanoTime() >= deadline) return DeckSearchScheduler.Outcome.MORE;

        boolean ready = initialized;
        if (!ready) {
            long began = NavyPathPerf.clock(perf);
            try { ready = initialize(); }
            finally { NavyPathPerf.stage(perf, "init", began); }
        }
        if (!ready) {
            if (finished) NavyBoardingDebug.state(mob, "deck_search", "unavailable_component",
                    () -> "target=" + target);
            // Not ready and not finished means the topology meshes are still building.
            return finished ? DeckSearchScheduler.Outcome.DONE : DeckSearchScheduler.Outcome.WAIT;
        }
        if (!targetAccess.ready()) {
            long began = NavyPathPerf.clock(perf);
            boolean checked;
            try {
                // Checks, a few at a time, which graph nodes next to the target can cross onto it;
                // each check needs time before the deadline and nodeCost of budget.
                checked = targetAccess.advance(() -> System.nanoTime() < deadline && budget.take(nodeCost),
                        node -> {
                            NavyPathPerf.count(perf, "targetIngressChecks", 1);
                            return canCross(anchor(node), target);
                        });
            } finally { NavyPathPerf.stage(perf, "target_ingress", began); }
            // WAIT when the last check stalled on a local graph build, otherwise MORE so the
            // checks resume next slice.
            if (!checked) return localGraphWaiting ? DeckSearchScheduler.Outcome.WAIT : DeckSearchScheduler.Outcome.MORE;
            if (!targetAccess.reachable()) NavyPathPerf.count(perf, "targetUnattached", 1);
        }
        // With no proven ingress the search ends now, unless partial routes toward the target are
        // allowed.
        if (!targetAccess.reachable() && !allowPartialTarget) {
            finishPartial("target_unattached");
            return DeckSearchScheduler.Outcome.DONE;
        }

        // Shared-route reuse runs on every other slice, before the graph search.
        reuseTurn = !reuseTurn;
        // Reuse is tried only when the target can be entered.
        if (reuseTurn && targetAccess.reachable()) {
            long reuseBegan = NavyPathPerf.clock(perf);
            try { advanceReuse(budget, deadline); }
            finally { NavyPathPerf.stage(perf, "shared_route", reuseBegan); }
        }
        if (finished) return DeckSearchScheduler.Outcome.DONE;

        long searchBegan = NavyPathPerf.clock(perf);
        // At most 12 work steps per slice; a step either pops a node or checks one neighbor.
        for (int work = 0; !finished && budget.available() && System.nanoTime() < deadline && work++ < 12;) {
            if (expanding == null) {
                if (open.isEmpty()) {
                    // An empty frontier first drops the corridor, then enables the projection
                    // fallback; only after both does the search end exhausted.
                    if (widenCorridor()) continue;
                    finishPartial("exhausted");
                    break;
                }
                // Popping costs 2 budget units; if they are missing, the frontier stays as it is
                // for the next slice.
                if (!budget.take(2)) break;
                Visit visit = open.remove();
                // Stale duplicate entries of nodes already expanded are skipped here.
                if (!closed.add(visit.node)) continue;
                // Over 24000 expansions or 48000 graph nodes ends the search with the best partial
                // route.
                if (++expanded > 24000 || points.size() > 48000) {
                    finishPartial("node_limit");
                    break;
                }
                double remaining = heuristic(anchor(visit.node));
                if (remaining < bestDistance) {
                    bestDistance = remaining;
                    best = visit.node;
                }
                // Node 1 is the target itself.
                if (visit.node == 1) {
                    complete(visit.node);
                    break;
                }
                // Reaching an approach node of a target without proven ingress also ends the
                // search.
                if (targetAccess.approach(visit.node)) {
                    complete(visit.node);
                    if (result != null) {
                        // A route to an approach node of an unreachable target is partial.
                        completionReason = "target_unattached";
                    }
                    break;
                }
                // Expansion state is kept in fields so a long neighbor list can span several
                // slices.
                expanding = visit;
                long began = NavyPathPerf.clock(perf);
                // neighbors may build the node's area, adding nodes and links as a side effect.
                try { adjacent = neighbors(visit.node); }
                finally { NavyPathPerf.stage(perf, "graph", began); }
                nextNeighbor = 0;
            }
            if (nextNeighbor < adjacent.size()) {
                NavyPathPerf.count(perf, "neighborVisits", 1);
                int neighbor = adjacent.get(nextNeighbor);
                // The target node is skipped while no ingress to it is proven.
                if (neighbor == 1 && !targetAccess.reachable()) { nextNeighbor++; continue; }
                Point neighborPoint = points.get(neighbor);
                // Areas outside the region corridor wait until widenCorridor drops it.
                DeckTopology.Area neighborArea = neighborPoint.area;
                if (corridorOnly && neighborArea != null && !corridor.contains(neighborArea)) {
                    nextNeighbor++;
                    continue;
                }
                if (closed.contains(neighbor)) { nextNeighbor++; continue; }
                NavyAnchor a = anchor(expanding.node);
                NavyAnchor b = anchor(neighbor);
                Vec3 from = a.world(mob.level());
                Vec3 to = b.world(mob.level());
                if (from == null || to == null) {
                    finished = true;
                    completionReason = "surface_missing";
                    break;
                }
                // For example, from (0, 64, 0) to (3, 65, 0) the edge adds sqrt(10) = 3.16 plus
                // 0.5 for the 1-block climb, 3.66 in all.
                double cost = expanding.distance + from.distanceTo(to)
                        // Climbing adds half its height on top of the distance.
                        + Math.max(0.0, to.y - from.y) * 0.5;
                // Stepping from a hull surface onto another surface adds that bridge's traffic
                // penalty, fetched once per bridge per search.
                if (a.surface().equals(a.ship()) && !b.surface().equals(b.ship())) {
                    cost += bridgeCosts.computeIfAbsent(b.surface(),
                            id -> DeckBridgeTraffic.penalty(mob, id));
                }
                // Neighbors that already have an equal or shorter known distance are skipped
                // before paying for an edge check.
                if (cost >= distances.getOrDefault(neighbor, Double.POSITIVE_INFINITY)) {
                    nextNeighbor++;
                    continue;
                }
                // Out of budget: nextNeighbor is unchanged, so the same neighbor is tried again
                // next slice.
                if (!budget.take(nodeCost)) break;
                NavyPathPerf.count(perf, "neighborCharges", 1);
                Boolean clear = canCross(a, b);
                if (clear == null) {
                    // Pending: wait for the local graph, or retry the same neighbor.
                    NavyPathPerf.count(perf, "crossingPending", 1);
                    if (localGraphWaiting) {
                        NavyPathPerf.stage(perf, "search", searchBegan);
                        return DeckSearchScheduler.Outcome.WAIT;
                    }
                    // Each retry passes through the loop head again, counting as a work step and
                    // charging nodeCost again.
                    continue;
                }
                nextNeighbor++;
                if (!clear) {
                    NavyPathPerf.count(perf, "crossingRejected", 1);
                    continue;
                }
                NavyPathPerf.count(perf, "crossingAccepted", 1);
                // Relaxation: the neighbor gets the new distance and parent and a fresh queue
                // entry; older entries for it become stale.
                distances.put(neighbor, cost);
                parent.put(neighbor, expanding.node);
                open.add(new Visit(neighbor, cost, cost + heuristic(b)));
            }
            if (nextNeighbor >= adjacent.size()) {
                expanding = null;
                adjacent = List.of();
            }
        }
        // Catches a frontier that emptied on the last work step of the slice.
        if (!finished && open.isEmpty() && expanding == null && !widenCorridor()) finishPartial("exhausted");
        if (perf != null && !finished) {
            // Counts why an unfinished slice stopped: budget first, then deadline.
            if (!budget.available()) NavyPathPerf.count(perf, "budgetYields", 1);
            else if (System.nanoTime() >= deadline) NavyPathPerf.count(perf, "sliceDeadlineYields", 1);
        }
        NavyPathPerf.stage(perf, "search", searchBegan);
        return finished ? DeckSearchScheduler.Outcome.DONE : DeckSearchScheduler.Outcome.MORE;
    }

    private static boolean sameDeck(NavyAnchor a, NavyAnchor b) {
        // True only for two anchors on the same ship's hull surface; bridge and world anchors
        // never qualify.
        return hasHullSource(a) && a.ship().equals(b.ship()) && a.surface().equals(b.surface());
    }

    static boolean hasHullSource(NavyAnchor source) {
        // A hull anchor is one whose surface id equals its ship id.
        return !source.isWorld() && source.ship().equals(source.surface());
    }

    static boolean canWalkStartup(NavyAnchor source, NavyAnchor target, boolean allowed) {
        return allowed && sameDeck(source, target);
    }

    /** A fixed owner-bridge route still passes through the mob's ordinary edge checker. */
    private DeckSearchScheduler.Outcome advanceFixedRoute(PathingBudget.Scope budget, long deadline) {
        // The fixed route must still be followable from the current start; otherwise the search
        // ends with bridge_changed.
        if (!fixedRoute.canFollow(start)) {
            finished = true;
            completionReason = "bridge_changed";
            return DeckSearchScheduler.Outcome.DONE;
        }
        // Each edge costs nodeCost; a pending check returns MORE and repeats the same edge next
        // slice.
        while (fixedEdge < fixedRoute.getNodeCount() && System.nanoTime() < deadline && budget.take(nodeCost)) {
            Boolean clear = canCross(fixedRoute.anchor(fixedEdge - 1), fixedRoute.anchor(fixedEdge));
            NavyPathPerf.count(perf, "fixedBridgeChecks", 1);
            if (clear == null) return DeckSearchScheduler.Outcome.MORE;
            if (!clear) {
                finished = true;
                completionReason = "bridge_blocked";
                return DeckSearchScheduler.Outcome.DONE;
            }
            fixedEdge++;
        }
        // All edges passed, so the route is republished from its own anchors as a reached result.
        if (fixedEdge == fixedRoute.getNodeCount()) {
            List<NavyAnchor> anchors = new ArrayList<>();
            for (int i = 0; i < fixedRoute.getNodeCount(); i++) anchors.add(fixedRoute.anchor(i));
            acceptRoute(anchors, true, "bridge_ready");
        }
        return finished ? DeckSearchScheduler.Outcome.DONE : DeckSearchScheduler.Outcome.MORE;
    }

    private DeckNavMesh localMesh() {
        // Returns the start surface's mesh and caches it; null while it is being prepared, after a
        // failed build, or when the start is not on a deck.
        DeckNavMesh mesh = meshes.get(start.surface());
        if (mesh != null) return mesh;
        NavySurface source = start.resolve(mob.level());
        if (source == null || !source.isDeck()) return null;
        CompletableFuture<DeckNavMesh> ready = DeckNavMesh.prepare(ShipCollisionProfile.get(source.owner()));
        if (!ready.isDone()) {
            if (meshWaitSince == 0) meshWaitSince = NavyPathPerf.clock(perf);
            NavyPathPerf.count(perf, "meshWaitPolls", 1);
            return null;
        }
        // A failed build returns null without caching, so each later call looks again.
        if (ready.isCompletedExceptionally()) return null;
        if (meshWaitSince != 0) {
            NavyPathPerf.stage(perf, "mesh_wait", meshWaitSince);
            meshWaitSince = 0;
        }
        mesh = ready.join();
        meshes.put(start.surface(), mesh);
        return mesh;
    }

    private void advanceStartup(PathingBudget.Scope budget, long deadline) {
        // Only hull starts walk; any other start goes straight to initialization.
        if (!hasHullSource(start)) {
            startupDone = true;
            return;
        }
        DeckNavMesh mesh = localMesh();
        if (mesh == null) {
            NavySurface source = start.resolve(mob.level());
            // Without a source surface, or with a failed source mesh, skip the startup walk.
            if (source == null
                    || DeckNavMesh.prepare(ShipCollisionProfile.get(source.owner())).isCompletedExceptionally())
                startupDone = true;
            return;
        }
        // The baked start access is tried once; when it returns an entry, that entry becomes the
        // start and the straight walk is skipped.
        if (!startAccessChecked) {
            startAccessChecked = true;
            long sourceBegan = NavyPathPerf.clock(perf);
            long samplesBefore = geometrySamples();
            NavyAnchor entry;
            try { entry = DeckStartAccess.prepare(mob, start, mesh, returnable); }
            finally {
                NavyPathPerf.stage(perf, "sourceRecovery", sourceBegan);
                recordSamples("sourceRecoverySamples", samplesBefore);
            }
            if (entry != null) {
                startup.add(entry);
                markEndpoint(entry, EndpointKind.SOURCE);
                start = entry;
                startAccessUsed = true;
                NavyPathPerf.count(perf, "bakedStartAccess", 1);
                NavyPathPerf.detail(perf, "bakedStartEntry", entry);
                finishStartup();
                return;
            }
        }
        // The straight walk needs allowStartup and a target on the same hull surface.
        if (!canWalkStartup(start, target, allowStartup)) {
            startupDone = true;
            return;
        }
        int work = 0;
        // Up to 4 checks per slice, each charging nodeCost.
        while (!startupDone && budget.available() && System.nanoTime() < deadline && work++ < 4) {
            if (!budget.take(nodeCost)) return;
            NavyAnchor from = startup.get(startup.size() - 1);
            if (startupNext == null) {
                Vec3 difference = target.local().subtract(from.local());
                double distance = Math.sqrt(difference.horizontalDistanceSqr());
                // Steps are capped at 1.2 blocks and by what is left of the 4-block walk: after
                // 3.5 blocks walked with 6 left to the target, the step is 0.5.
                double length = Math.min(1.2, Math.min(4.0 - startupDistance, distance));
                // A step under 0.05 blocks ends the walk where it stands.
                if (length < 0.05) {
                    finishStartup();
                    return;
                }
                // When the step covers the remaining horizontal distance, the target itself is the
                // next point.
                if (length >= distance - 1.0E-6) startupNext = target;
                else {
                    Vec3 point = from.local().add(difference.x * length / distance, 0,
                            difference.z * length / distance);
                    // Snap the step to the mesh's standing height under the body footprint.
                    double footprint = width;
                    // Contact reach is the step height plus half the body width, at least 0.18;
                    // width 0.6 and step 0.6 give 0.6 + 0.3 = 0.9.
                    double contact = step + Math.max(0.18, footprint * 0.5);
                    double y = mesh.standingHeight(point, footprint, height, contact);
                    // No standing height under the footprint stops the walk.
                    if (!Double.isFinite(y)) {
                        finishStartup();
                        return;
                    }
                    point = new Vec3(point.x, y, point.z);
                    // The snapped point must lie on the mesh within 0.05 blocks.
                    if (!mesh.containsPoint(point, 0.05)) {
                        finishStartup();
                        return;
                    }
                    startupNext = new NavyAnchor(start.ship(), start.surface(), point);
                }
                markEndpoint(startupNext, EndpointKind.STARTUP);
            }
            // Startup checks always use the returnable policy true; the reverse check starts at
            // the new point and ends at the current one.
            Boolean clear = startupForwardClear ? canCross(startupNext, from, true)
                    : canCross(from, startupNext, true);
            if (clear == null) {
                NavyPathPerf.count(perf, "startupPending", 1);
                return;
            }
            if (!clear) {
                NavyPathPerf.count(perf, "startupBlocked", 1);
                finishStartup();
                return;
            }
            // After the forward pass, the loop runs again for the reverse check, which uses one of
            // the 4 work steps.
            if (!startupForwardClear) {
                startupForwardClear = true;
                continue;
            }
            startupDistance += Math.sqrt(startupNext.local().subtract(from.local()).horizontalDistanceSqr());
            startup.add(startupNext);
            // Reaching the target on the straight walk finishes the whole search with
            // direct_ready.
            if (startupNext == target) {
                startupDone = true;
                acceptRoute(List.of(target), true, "direct_ready");
                return;
            }
            startupNext = null;
            startupForwardClear = false;
            // The walk ends once 4 blocks are covered, within 1.0E-6.
            if (startupDistance >= 4.0 - 1.0E-6) finishStartup();
        }
    }

    private void finishStartup() {
        // Moves start to the last walked point and, when walking is allowed and moved at least one
        // point, publishes the prefix as an unreached preview.
        startupDone = true;
        startupNext = null;
        start = startup.get(startup.size() - 1);
        if (allowStartup && startup.size() > 1) {
            // A startup point whose deck surface no longer resolves ends the search.
            if (startup.stream().anyMatch(point -> !point.isWorld()
                    && point.resolve(mob.level()) == null)) {
                finished = true;
                completionReason = "surface_missing";
                return;
            }
            preview = new DeckPath(mob.level(), startup, returnable, target, false);
            NavyPathPerf.pathReady(perf, preview);
            NavyPathPerf.count(perf, "prefixPublished", 1);
            NavyPathPerf.detail(perf, "prefixNodes", startup.size());
        }
    }

    private void advanceReuse(PathingBudget.Scope budget, long deadline) {
        // Reuse runs only on a single hull surface. The limit of 4 probes applies only when no
        // probe or candidate route is pending.
        if (!sameDeck(start, target) || reuseAttempts >= 4 && reuseProbe == null && reuseRoute == null) return;
        long now = mob.level().getGameTime();
        // New probes start at least 20 ticks apart and only when the cache revision has changed
        // since the last probe.
        if (reuseProbe == null && reuseRoute == null && now >= nextReuseTick) {
            nextReuseTick = now + 20;
            long revision = DeckRouteCache.revision(mob.level());
            if (revision != reuseRevision) {
                reuseRevision = revision;
                reuseAttempts++;
                reuseProbe = DeckRouteCache.probe(mob, start, target, returnable);
                NavyPathPerf.count(perf, "sharedRouteProbes", 1);
            }
        }
        if (reuseProbe != null) {
            // Each probe step gets at most 50,000 nanoseconds, or less if the slice deadline is
            // nearer.
            if (!reuseProbe.advance(budget, Math.min(deadline, System.nanoTime() + 50_000))) return;
            reuseRoute = reuseProbe.result();
            reuseProbe = null;
            reuseEdge = 1;
            // A route with fewer than two points has no edge to check and is dropped.
            if (reuseRoute != null && reuseRoute.size() < 2) reuseRoute = null;
            if (reuseRoute != null) NavyPathPerf.count(perf, "sharedRouteCandidates", 1);
        }
        // One edge per call: a rejected edge drops the whole candidate, and a pending one is
        // retried on the next turn.
        if (reuseRoute == null || System.nanoTime() >= deadline || !budget.take(nodeCost)) return;
        Boolean clear = canCross(reuseRoute.get(reuseEdge - 1), reuseRoute.get(reuseEdge));
        if (clear == null) return;
        if (!clear) {
            reuseRoute = null;
            NavyPathPerf.count(perf, "sharedRouteRejected", 1);
            return;
        }
        // Once the last edge passes, the cached route is published as reached.
        if (++reuseEdge == reuseRoute.size()) {
            NavyPathPerf.count(perf, "sharedRouteHit", 1);
            acceptRoute(reuseRoute, true, "shared_ready");
            reuseRoute = null;
        }
    }

    private int point(NavyAnchor anchor, @Nullable DeckTopology.Area area) {
        // Appends a node whose id is its index in points. Structural nodes are portal and bridge
        // samples; every other node counts as an endpoint node for sparse area linking.
        return point(anchor, area, false);
    }

    private int point(NavyAnchor anchor, @Nullable DeckTopology.Area area,
                            boolean structural) {
        int id = points.size();
        points.add(new Point(anchor, area));
        if (area != null) areas.computeIfAbsent(area, ignored -> new ArrayList<>()).add(id);
        (structural ? structuralNodes : endpointNodes).add(id);
        return id;
    }

    private void markEndpoint(NavyAnchor anchor, EndpointKind kind) {
        endpointPoints.add(anchor);
        // The lower ordinal wins: an anchor marked TARGET and then SOURCE keeps SOURCE.
        endpointKinds.merge(anchor, kind, (old, added) ->
                old.ordinal() < added.ordinal() ? old : added);
    }

    private void link(int a, int b) {
        // Adds the edge both ways without checking for duplicates; neighbors collects them into a
        // set.
        links.computeIfAbsent(a, ignored -> new ArrayList<>()).add(b);
        links.computeIfAbsent(b, ignored -> new ArrayList<>()).add(a);
    }

    private boolean initialize() {
        // Returns false while topology meshes are still building or after ending the search. On
        // success it creates nodes 0 and 1, their mesh attachments and the startup chain, and
        // seeds the frontier.
        NavySurface source = start.resolve(mob.level());
        NavySurface destination = target.resolve(mob.level());
        // A world endpoint takes the hull surface of its ship for topology lookup, as in the
        // static environment.
        if (source == null && start.isWorld()) {
            AbstractGalleyEntity ship = NavyIndex.get(mob.level(), start.ship());
            if (ship != null) source = NavySurface.find(ship, ship.getUUID());
        }
        if (destination == null && target.isWorld()) {
            AbstractGalleyEntity ship = NavyIndex.get(mob.level(), target.ship());
            if (ship != null) destination = NavySurface.find(ship, ship.getUUID());
        }
        if (source == null || destination == null) {
            finished = true;
            completionReason = "unavailable_component";
            return false;
        }
        topology = DeckTopology.get(source.owner());
        // The target's ship must belong to the source's topology.
        if (!topology.meshes.containsKey(destination.owner().getUUID())) {
            finished = true;
            completionReason = "unavailable_component";
            return false;
        }
        // Checked after the component test, so a missing target ship reports unavailable_component
        // first.
        if (topology.failed()) {
            // A failed mesh build is terminal for this search.
            finished = true;
            completionReason = "mesh_failed";
            return false;
        }
        if (!topology.ready()) {
            if (meshWaitSince == 0) meshWaitSince = NavyPathPerf.clock(perf);
            NavyPathPerf.count(perf, "meshWaitPolls", 1);
            return false;
        }
        if (meshWaitSince != 0) {
            NavyPathPerf.stage(perf, "mesh_wait", meshWaitSince);
            meshWaitSince = 0;
        }
        meshes.putAll(topology.readyMeshes());
        // Regions are computed for this body's width, height, step and fall.
        regions = topology.regions(new DeckLocalGraph.Capability(width, height, step, drop));
        // Only deck-to-deck searches limit expansion to a region corridor; an empty corridor means
        // no limit.
        if (!start.isWorld() && !target.isWorld()) {
            corridor = regions.field(target).corridor(regions.areas(start));
            corridorOnly = !corridor.isEmpty();
            NavyPathPerf.detail(perf, "regionCorridor", corridor.size());
        }
        // Node 0 is the start and node 1 the target.
        point(start, null);
        point(target, null);
        for (DeckTopology.Bridge bridge : topology.bridges) {
            // Up front, build only bridges an endpoint stands on, and shore bridges when
            // an endpoint is in the world; the rest are built as their areas are reached.
            if (start.surface().equals(bridge.edge().id())
                    || target.surface().equals(bridge.edge().id())
                    || (start.isWorld() || target.isWorld()) && bridge.edge().shore())
                buildBridge(bridge);
        }
        attach(0, start, EndpointKind.SOURCE, false);
        attach(1, target, EndpointKind.TARGET, false);
        // Walked startup points join the graph as a chain leading back from the start node.
        int previousStartup = 0;
        // The chain leaves node 0 and goes back through earlier startup points, newest first, each
        // also attached to its mesh.
        for (NavyAnchor prior : graphHistory(startup, startAccessUsed)) {
            int node = point(prior, null);
            link(previousStartup, node);
            attach(node, prior, EndpointKind.STARTUP, false);
            previousStartup = node;
        }
        // Target ingress works on the nodes linked to node 1 with straight-line distance to the
        // target; links to node 1 come from attach and buildBridge above.
        targetAccess = new DeckTargetAccess(links.getOrDefault(1, List.of()),
                node -> heuristic(anchor(node)));
        if (targetAccess.ready()) NavyPathPerf.count(perf, "targetUnattached", 1);
        // An initial graph over 48000 nodes ends the search before any expansion.
        if (points.size() > 48000) {
            finishPartial("initial_graph_limit");
            return false;
        }
        distances.put(0, 0.0);
        open.add(new Visit(0, 0.0, heuristic(start)));
        initialized = true;
        return true;
    }

    /**
     * Returns the walked startup points before the last one, newest first. With a
     * directed entry the original start at index 0 is left out.
     */
    static List<NavyAnchor> graphHistory(List<NavyAnchor> startup, boolean directedEntry) {
        // For startup [s, e, p, q], a directed entry gives [p, e] and otherwise [p, e, s].
        List<NavyAnchor> history = new ArrayList<>();
        for (int i = startup.size() - 2; i >= (directedEntry ? 1 : 0); i--) {
            history.add(startup.get(i));
        }
        return List.copyOf(history);
    }

    private void attach(int node, NavyAnchor endpoint, EndpointKind kind,
                                 boolean structural) {
        // Links the node to the closest point of each mesh polygon within 0.8 blocks of the
        // endpoint, skipping polygons whose closest point is more than step plus 0.4 above or
        // below; surfaces without a loaded mesh get no links.
        DeckNavMesh mesh = meshes.get(endpoint.surface());
        if (mesh == null) return;
        markEndpoint(endpoint, kind);
        for (int id : mesh.near(endpoint.local(), 0.8D)) {
            Vec3 close = mesh.polygon(id).closest(endpoint.local());
            if (Math.abs(close.y - endpoint.local().y) > step + 0.4) continue;
            NavyAnchor attached = new NavyAnchor(endpoint.ship(), endpoint.surface(), close);
            markEndpoint(attached, kind);
            int entry = point(attached, new DeckTopology.Area(endpoint.surface(), id),
                    structural);
            link(node, entry);
        }
    }

    private boolean widenCorridor() {
        // The first call drops the corridor; a later call enables the projection fallback once;
        // after both, it returns false.
        if (corridorOnly) {
            corridorOnly = false;
            NavyPathPerf.count(perf, "regionAlternatives", 1);
        } else {
            int before = points.size();
            if (!projectionFallback.open(() -> {
                for (Map.Entry<UUID, Set<DeckNavMesh.Portal>> entry : builtPortals.entrySet())
                    for (DeckNavMesh.Portal portal : entry.getValue())
                        addProjectedPortal(entry.getKey(), meshes.get(entry.getKey()), portal);
            })) return false;
            NavyPathPerf.count(perf, "projectionFallback", 1);
            NavyPathPerf.count(perf, "endpointFullFallback", 1);
            NavyPathPerf.count(perf, "projectionFallbackPoints", points.size() - before);
        }
        expanding = null;
        adjacent = List.of();
        nextNeighbor = 0;
        // The search restarts from every node already reached, so nodes closed under the narrower
        // graph get expanded again.
        reopenFrontier(closed, open, distances,
                (node, cost) -> new Visit(node, cost, cost + heuristic(anchor(node))));
        return !open.isEmpty();
    }

    /** Clears the closed set and requeues every node with a known distance. */
    static <N, V> void reopenFrontier(Set<N> closed, Queue<V> open,
                                             Map<N, Double> distances, BiFunction<N, Double, V> visit) {
        // Distances and parents are kept, so re-expansion can only improve existing paths.
        closed.clear();
        open.clear();
        distances.forEach((node, cost) -> open.add(visit.apply(node, cost)));
    }

    private void buildBridge(DeckTopology.Bridge bridge) {
        // Adds a bridge route as a chain of structural nodes, attaches its ends to the meshes they
        // touch, and links nearby endpoints.
        NavyConnection edge = bridge.edge();
        // Traversal is checked from the start anchor, and bodies wider than 2.08 blocks never use
        // bridges; the id is recorded only if both tests pass.
        if (!edge.allowsTraversal(start) || width + 0.12 > 2.2 || !builtBridges.add(edge.id())) return;
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), edge.from());
        // If the owner is missing or refuses traversal, the id stays recorded, so this bridge is
        // not tried again in this search.
        if (owner == null || !NavyConnections.allowsTraversal(owner, edge.id(), start)) return;
        List<NavyAnchor> route = topology.route(mob.level(), bridge);
        int previous = -1;
        for (int i = 0; i < route.size(); i++) {
            NavyAnchor anchor = route.get(i);
            int node = point(anchor, null, true);
            // Hull points of the route are marked ASSIST for perf labeling.
            if (anchor.ship().equals(anchor.surface())) markEndpoint(anchor, EndpointKind.ASSIST);
            // Points on the bridge surface are kept as spans so they follow its current length.
            if (!anchor.ship().equals(anchor.surface())) {
                NavySurface bridgeSurface = anchor.resolve(mob.level());
                if (bridgeSurface != null && !bridgeSurface.bounds().parts().isEmpty()) {
                    // Usable length is twice the first part's half z extent minus 0.03: half z
                    // 3.03 gives 6.0, and a point at z 1.5 is stored as fraction 0.5 + 1.5 / 6 =
                    // 0.75.
                    double axis = (bridgeSurface.bounds().parts().get(0).half().z - 0.03) * 2.0;
                    // Only points within that length, plus 0.001, become spans; the rest keep
                    // fixed coordinates.
                    if (axis > 0 && Math.abs(anchor.local().z) <= axis * 0.5 + 1.0E-3)
                        spans.put(node, new Span(anchor.local().x, anchor.local().y,
                                0.5 + anchor.local().z / axis));
                }
            }
            if (previous >= 0) link(previous, node);
            previous = node;
            // The first route point attaches to the entrance mesh, the last to the exit mesh when
            // there is one.
            if (i == 0) attach(node, bridge.entrance(), EndpointKind.ASSIST, true);
            if (i == route.size() - 1) {
                if (bridge.exit() != null) {
                    attach(node, bridge.exit(), EndpointKind.ASSIST, true);
                } else if (shoreBridge == null || shoreBridge.equals(edge.id())) {
                    // World endpoints within 12 blocks of the shore end link to it.
                    if (start.isWorld() && start.local().distanceToSqr(edge.toPoint()) <= 144) link(0, node);
                    if (target.isWorld() && target.local().distanceToSqr(edge.toPoint()) <= 144) link(1, node);
                }
            }
            Vec3 world = anchor.world(mob.level());
            Vec3 direct = start.world(mob.level());
            Vec3 targetWorld = target.world(mob.level());
            // An endpoint standing on this bridge's surface links to route points within 2 blocks,
            // a squared distance of 4.
            if (world != null && direct != null && start.surface().equals(edge.id())
                    && direct.distanceToSqr(world) <= 4.0) link(0, node);
            if (world != null && targetWorld != null && target.surface().equals(edge.id())
                    && targetWorld.distanceToSqr(world) <= 4.0) link(1, node);
        }
        NavyPathPerf.count(perf, "bridgesMaterialized", 1);
    }

    private List<Integer> neighbors(int node) {
        // Combines explicit links with every other node in the same mesh area, building the area
        // on first visit; allowAreaEdge thins edges between endpoint and structural nodes.
        Set<Integer> result = new LinkedHashSet<>(links.getOrDefault(node, List.of()));
        DeckTopology.Area area = points.get(node).area;
        if (area != null) {
            // buildArea can add new links to this node, so links are read again after it.
            buildArea(area);
            result.addAll(links.getOrDefault(node, List.of()));
            // Snapshot of explicit neighbors; allowAreaEdge always keeps these.
            Set<Integer> explicit = Set.copyOf(result);
            for (int candidate : areas.getOrDefault(area, List.of())) {
                if (candidate == node) continue;
                if (allowAreaEdge(node, candidate, projectionFallback.enabled(), explicit,
                        endpointNodes, structuralNodes, this::nearestEndpointNodes)) {
                    result.add(candidate);
                } else {
                    NavyPathPerf.count(perf, "endpointSparseDeferred", 1);
                    EndpointKind kind = endpointKinds.get(points.get(
                            endpointNodes.contains(node) ? node : candidate).anchor);
                    if (kind != null) NavyPathPerf.count(perf, kind.deferred, 1);
                }
            }
        }
        // A node never lists itself, even if a duplicate link pointed back to it.
        result.remove(node);
        return List.copyOf(result);
    }

    /**
     * How many nearest distinct anchors an endpoint node keeps area edges to.
     */
    private static final int ENDPOINT_ANCHORS = 2;

    /**
     * Whether an area edge is used. Unless the full fallback is on or the edge is
     * explicit, an endpoint-to-structural edge is kept only toward the endpoint's
     * nearest anchors.
     */
    static boolean allowAreaEdge(int from, int to, boolean full, Set<Integer> explicit,
                                 Set<Integer> endpointNodes, Set<Integer> structuralNodes,
                                 IntFunction<Set<Integer>> nearest) {
        // Edges that are not between an endpoint node and a structural node are always kept.
        if (full || explicit.contains(to)) return true;
        if (endpointNodes.contains(from) && structuralNodes.contains(to))
            return nearest.apply(from).contains(to);
        if (endpointNodes.contains(to) && structuralNodes.contains(from))
            return nearest.apply(to).contains(from);
        return true;
    }

    private Set<Integer> nearestEndpointNodes(int endpoint) {
        Point origin = points.get(endpoint);
        List<Integer> area = areas.getOrDefault(origin.area, List.of());
        SparseLinks cached = sparseLinks.get(endpoint);
        // A cache hit needs an unchanged area node count; any added node forces a recompute.
        if (cached != null && cached.areaSize == area.size()) return cached.selected;
        List<Integer> structural = area.stream().filter(structuralNodes::contains).toList();
        Set<Integer> selected = nearestAnchors(origin.anchor.local(), structural, index -> points.get(index).anchor, ENDPOINT_ANCHORS);
        sparseLinks.put(endpoint, new SparseLinks(area.size(), selected));
        NavyPathPerf.count(perf, "endpointSparseNodes", selected.size());
        if (perf != null) NavyPathPerf.count(perf, "endpointSparseAnchors",
                selected.stream().map(index -> points.get(index).anchor).distinct().count());
        return selected;
    }

    /** Returns the nodes of the {@code limit} nearest distinct anchors, ties broken by node id. */
    static Set<Integer> nearestAnchors(Vec3 origin, List<Integer> candidates,
                                              IntFunction<NavyAnchor> anchor, int limit) {
        List<Integer> sorted = new ArrayList<>(candidates);
        // Sorted by squared distance, then node id, so equal distances give a stable order.
        sorted.sort(Comparator.<Integer>comparingDouble(node -> anchor.apply(node).local()
                .distanceToSqr(origin)).thenComparingInt(node -> node));
        Set<NavyAnchor> distinct = new HashSet<>();
        Set<Integer> selected = new LinkedHashSet<>();
        for (int node : sorted) {
            NavyAnchor point = anchor.apply(node);
            // Nodes that share an already chosen anchor are still added after the limit. With
            // limit 2 and nodes at distances 1, 1 (same anchor), 2 and 3, the first three are
            // selected.
            if (!distinct.contains(point) && distinct.size() >= limit) continue;
            distinct.add(point);
            selected.add(node);
        }
        return Set.copyOf(selected);
    }

    private void buildArea(DeckTopology.Area area) {
        // Runs once per area: builds bridges the regions list for it, then samples each new portal
        // of its polygon into linked node pairs.
        if (!builtAreas.add(area)) return;
        if (regions != null) for (DeckTopology.Bridge bridge : regions.bridges(area)) buildBridge(bridge);
        UUID id = area.ship();
        DeckNavMesh mesh = meshes.get(id);
        // Portals are tracked per ship, so a portal shared by two areas is sampled only once.
        Set<DeckNavMesh.Portal> built = builtPortals.computeIfAbsent(id, ignored -> new HashSet<>());
        for (DeckNavMesh.Portal portal : mesh.portals(area.polygon())) {
            if (!built.add(portal)) continue;
            for (DeckNavMesh.PortalSample sample : mesh.portalSamples(portal, width, step, drop)) {
                portalPoints(id, portal, sample.from(), sample.to());
                fixedPoints.add(new NavyAnchor(id, id, sample.from()));
                fixedPoints.add(new NavyAnchor(id, id, sample.to()));
                NavyPathPerf.count(perf, "canonicalPortalPairs", 1);
            }
            // Once the fallback is on, newly built portals get projected samples as well.
            if (projectionFallback.enabled()) addProjectedPortal(id, mesh, portal);
        }
    }

    private void addProjectedPortal(UUID id, DeckNavMesh mesh, DeckNavMesh.Portal portal) {
        for (DeckNavMesh.PortalSample sample : projectedSamples(mesh, portal, id,
                projectionGoals(startup, startAccessUsed, start, target), width, step, drop)) {
            portalPoints(id, portal, sample.from(), sample.to());
            projectedPoints.add(new NavyAnchor(id, id, sample.from()));
            projectedPoints.add(new NavyAnchor(id, id, sample.to()));
            NavyPathPerf.count(perf, "projectedPortalPairs", 1);
        }
    }

    /**
     * Returns the deck points that projected portal samples aim at: the original start
     * (or the entry point when a directed entry was used), the current start and the target.
     */
    static List<NavyAnchor> projectionGoals(List<NavyAnchor> startup, boolean directedEntry,
                                                   NavyAnchor start, NavyAnchor target) {
        // With a directed entry, index 1 is the baked entry point.
        return List.of(startup.get(directedEntry ? 1 : 0), start, target);
    }

    /**
     * Samples the portal at the point nearest to each goal lying in either of its
     * polygons, clamped away from the ends by the body margin. Positions already taken
     * by the centre, the margins or an earlier goal are skipped, as are samples whose
     * height change exceeds the step or drop.
     */
    static List<DeckNavMesh.PortalSample> projectedSamples(DeckNavMesh mesh,
            DeckNavMesh.Portal portal, UUID id, List<NavyAnchor> goals,
            double width, double step, double drop) {
        Vec3 edge = portal.right().subtract(portal.left());
        double length = Math.sqrt(edge.horizontalDistanceSqr());
        // The margin is half the body width plus 0.03, as a fraction of the portal length, capped
        // at 0.25; width 0.6 on a 4-block portal gives 0.33 / 4 = 0.0825.
        double margin = Math.min(0.25, (width * 0.5 + 0.03) / length);
        Set<Double> positions = new LinkedHashSet<>(List.of(0.5, margin, 1.0 - margin));
        List<DeckNavMesh.PortalSample> samples = new ArrayList<>();
        for (NavyAnchor goal : goals) {
            if (!goal.surface().equals(id) || !mesh.polygon(portal.a()).contains(goal.local())
                    && !mesh.polygon(portal.b()).contains(goal.local())) continue;
            Vec3 offset = goal.local().subtract(portal.left());
            // Projects the goal onto the portal horizontally and clamps it: a goal 3 blocks along
            // a 4-block portal gives 3 * 4 / 16 = 0.75.
            double position = Math.max(margin, Math.min(1.0 - margin,
                    (offset.x * edge.x + offset.z * edge.z) / (length * length)));
            // Set.add uses exact double equality, so only exact repeats are skipped.
            if (!positions.add(position)) continue;
            Vec3 a = portal.left().lerp(portal.right(), position);
            // The far side takes polygon b's height at the same x and z.
            Vec3 b = new Vec3(a.x, mesh.polygon(portal.b()).height(a.x, a.z), a.z);
            if (Math.abs(b.y - a.y) <= Math.max(step, drop) + 0.03)
                samples.add(new DeckNavMesh.PortalSample(position, a, b));
        }
        return List.copyOf(samples);
    }

    private void portalPoints(UUID id, DeckNavMesh.Portal portal, Vec3 a, Vec3 b) {
        // One node per portal side, in the areas of polygons a and b, linked to each other.
        int first = point(new NavyAnchor(id, id, a), new DeckTopology.Area(id, portal.a()), true);
        int second = point(new NavyAnchor(id, id, b), new DeckTopology.Area(id, portal.b()), true);
        link(first, second);
    }

    /** Returns the node's anchor, with span points placed along the bridge's current length. */
    private NavyAnchor anchor(int node) {
        // Computed fresh on every call, so span nodes follow a bridge that changes length:
        // fraction 0.75 on a bridge now 8 blocks long gives z (0.75 - 0.5) * 8 = 2.0.
        NavyAnchor anchor = points.get(node).anchor;
        Span span = spans.get(node);
        NavySurface surface = span == null ? null : anchor.resolve(mob.level());
        if (surface == null || surface.bounds().parts().isEmpty()) return anchor;
        double length = (surface.bounds().parts().get(0).half().z - 0.03) * 2.0;
        return new NavyAnchor(anchor.ship(), anchor.surface(),
                new Vec3(span.side, span.height, (span.fraction - 0.5) * length));
    }

    @Nullable
    private Boolean canCross(NavyAnchor from, NavyAnchor to) {
        // Uses the search's own returnable policy.
        return canCross(from, to, returnable);
    }

    @Nullable
    private Boolean canCross(NavyAnchor from, NavyAnchor to, boolean policy) {
        // Without perf tracing the edge is checked directly; the rest only labels and times the
        // same check.
        if (perf == null || !NavyPathPerf.enabled()) return planningCross(from, to, policy);
        EdgeKind kind = edgeKind(sameDeck(from, to),
                fixedPoints.contains(from) && fixedPoints.contains(to),
                projectedPoints.contains(from) || projectedPoints.contains(to),
                endpointPoints.contains(from) || endpointPoints.contains(to));
        long began = NavyPathPerf.clock(perf);
        long samplesBefore = geometrySamples();
        NavyPathPerf.count(perf, kind.checks, 1);
        // The kind recorded for from is preferred, with to's kind used otherwise.
        EndpointKind endpoint = kind == EdgeKind.ENDPOINT
                ? endpointKinds.getOrDefault(from, endpointKinds.get(to)) : null;
        if (endpoint != null) NavyPathPerf.count(perf, endpoint.checks, 1);
        try {
            return planningCross(from, to, policy);
        } finally {
            NavyPathPerf.stage(perf, kind.stage, began);
            recordSamples(kind.samples, samplesBefore);
            if (endpoint != null) recordSamples(endpoint.samples, samplesBefore);
        }
    }

    /** Classifies a planner edge; any edge leaving the deck is a bridge edge. */
    static EdgeKind edgeKind(boolean sameDeck, boolean canonical, boolean projected,
                                    boolean endpoint) {
        return !sameDeck ? EdgeKind.BRIDGE
                : canonical ? EdgeKind.CANONICAL
                : projected ? EdgeKind.PROJECTED
                : endpoint ? EdgeKind.ENDPOINT : EdgeKind.INTERNAL;
    }

    private long geometrySamples() {
        // Zero when tracing is off, so recordSamples then records nothing.
        return perf == null || !NavyPathPerf.enabled() ? 0
                : perf.counts.getOrDefault("geometrySamples", 0L);
    }

    private void recordSamples(String name, long before) {
        long samples = geometrySamples() - before;
        if (samples > 0) NavyPathPerf.count(perf, name, samples);
    }

    @Nullable
    private Boolean planningCross(NavyAnchor from, NavyAnchor to, boolean policy) {
        // Cleared first so callers see only this call's wait state.
        localGraphWaiting = false;
        if (fixedRoute != null)
            return DeckBridgeCache.crossing(mob, from, to, policy);
        DeckNavMesh mesh = meshes.get(from.surface());
        // When the mesh map has no entry yet, hull edges on the start surface use localMesh.
        if (mesh == null && sameDeck(from, to) && sameDeck(from, start)) mesh = localMesh();
        if (from.surface().equals(to.surface()) && mesh != null) {
            // Only checks under the search's own policy between canonical portal samples use the
            // shared caches; startup checks with policy true qualify only when returnable is true.
            if (policy == returnable && fixedPoints.contains(from) && fixedPoints.contains(to)) {
                Boolean baked = mesh.crossingCached(from.local(), to.local(), width, height, step, drop);
                if (baked != null) {
                    NavyPathPerf.count(perf, "staticEdgeHit", 1);
                    // A negative baked answer is rechecked exactly; only a positive one is
                    // returned as is.
                    return baked ? Boolean.TRUE
                            : DeckTraversal.cachedLocal(mob, mesh, from, to, policy);
                }
                DeckNavMesh local = mesh;
                // The local graph is prepared once per surface and completes asynchronously.
                CompletableFuture<DeckLocalGraph> ready = localGraphs.computeIfAbsent(from.surface(),
                        ignored -> DeckLocalGraph.prepare(local, new DeckLocalGraph.Capability(
                                width, height, step, drop)));
                if (!ready.isDone()) {
                    NavySurface surface = from.resolve(mob.level());
                    // Tilt is the angle in radians between the surface frame's y axis and
                    // vertical, clamped for acos; an unresolved surface gives infinite tilt.
                    double tilt = surface == null ? Double.POSITIVE_INFINITY
                            : Math.acos(Math.max(-1, Math.min(1, surface.frame().y().y)));
                    // While the graph builds, a quick segment test can still accept the edge;
                    // otherwise the answer is pending.
                    if (mesh.planningSegment(from.local(), to.local(), width, height, tilt))
                        return true;
                    localGraphWaiting = true;
                    NavyPathPerf.count(perf, "localGraphWait", 1);
                    return null;
                }
                // A failed graph build falls through to the exact check below.
                if (!ready.isCompletedExceptionally()) {
                    Boolean known = ready.join().crossing(from.local(), to.local());
                    if (known != null) {
                        NavyPathPerf.count(perf, "sharedModelGraphHit", 1);
                        // A negative graph answer falls back to the exact local check.
                        return known ? Boolean.TRUE
                                : DeckTraversal.cachedLocal(mob, mesh, from, to, policy);
                    }
                }
            }
            return DeckTraversal.cachedLocal(mob, mesh, from, to, policy);
        }
        return DeckBridgeCache.crossing(mob, from, to, policy);
    }

    private double heuristic(NavyAnchor point) {
        // Straight-line world distance to the target; 0 when either position cannot be resolved,
        // which leaves only the distance so far to order the queue.
        Vec3 a = point.world(mob.level());
        Vec3 b = target.world(mob.level());
        return a != null && b != null ? a.distanceTo(b) : 0.0;
    }

    private void complete(int end) {
        long began = NavyPathPerf.clock(perf);
        try { buildResult(end); }
        finally { NavyPathPerf.stage(perf, "route_build", began); }
    }

    private void buildResult(int end) {
        List<NavyAnchor> route = new ArrayList<>();
        // Follows parents back to node 0, which has none, then reverses into start-to-end order.
        for (Integer node = end; node != null; node = parent.get(node)) route.add(anchor(node));
        Collections.reverse(route);
        // Only a route ending at node 1 counts as reached; any other end is partial.
        acceptRoute(route, end == 1, end == 1 ? "ready" : "partial");
    }

    /**
     * Publishes the startup prefix joined with {@code suffix} as the result, unless the
     * used start access is no longer permitted or a route surface is missing.
     */
    private void acceptRoute(List<NavyAnchor> suffix, boolean reached, String reason) {
        // startup.get(1) is the baked entry here, since startAccessUsed means it was added right
        // after the original start.
        if (startAccessUsed
                && !DeckStartAccess.permits(mob, startup.get(0), startup.get(1), returnable)) {
            finished = true; completionReason = "start_access_displaced"; return;
        }
        // The startup prefix is joined with the searched suffix, so the published route begins at
        // the original start.
        List<NavyAnchor> route = DeckPath.mergeVerifiedAnchors(startup, suffix);
        if (route.stream().anyMatch(point -> !point.isWorld()
                && point.resolve(mob.level()) == null)) {
            finished = true; completionReason = "surface_missing"; return;
        }
        result = new DeckPath(mob.level(), route, returnable, target, reached);
        finished = true;
        NavyPathPerf.pathReady(perf, result);
        completionReason = reason;
        // A reached route drops the failure watch unless proof reads are retained.
        if (reached && watch != null && !retainProofReads) {
            watch.close();
            watch = null;
        }
        // Reserves bridge traffic for the route; cancel releases it.
        if (reserveTraffic) DeckBridgeTraffic.reserve(mob, result);
        // Reached routes are offered to the shared cache that advanceReuse probes in later
        // searches.
        if (reached) DeckRouteCache.offer(mob, route, returnable);
    }

}
