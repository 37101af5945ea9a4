/*
 * Plans a walking route for a group of combat members by searching for one square footprint (width
 * by width, height tall) that stands in for the whole group. The constructor resolves a start
 * anchor near the given position, picks a goal, builds a loaded search region and a
 * GroupPathfinder that the nested Evaluator drives. Callers then call step repeatedly under the
 * shared march pathing budget until it returns true, and read resultRoute, snapshotRoute,
 * stopReason or takeFailure. When a search wider than the members' minimum width ends without
 * FOUND, step swaps in a flexible-width fallback and most queries delegate to it. Every terrain
 * read is recorded in a PathTerrainDependencies set, so an ExhaustedPathResult watch can repair or
 * invalidate the search when blocks or chunks change.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;
import minelio.hundred_years_war.main.entity.navigation.OpenTrapdoorCollision;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Incremental, budgeted march search for a group of members. When the preferred width finds no
 * route, a flexible-width fallback search takes over.
 */
final class MarchPathSearch implements AutoCloseable {
    /**
     * Requested range for main segments. The range clamp turns it into a region goal 32 blocks
     * toward the destination, while the long search's 160-block margins and its destination goal
     * let the search reach well past that point.
     */
    private static final int MAIN_SEGMENT_RANGE = 32;
    private final ServerLevel level;
    private final List<BaseCombatEntity> members;
    private final BaseCombatEntity representative;
    private final Vec3 from;
    private final Vec3 destination;
    private final List<Vec3> reservedRoute;
    private final double requestedRange;
    private final boolean flexible;
    private final int fullMargin;
    private final int segmentMargin;
    private final int preferredWidth;
    /**
     * Footprint side actually searched, chosen by MarchLayout.searchWidth from the preferred
     * width, the minimum width and the flexible flag; every anchor below is the lower corner of a
     * footprint this wide.
     */
    private final int width;
    private final int height;
    /**
     * Width from the combined traversal profile; a search wider than this is the one that may hand
     * over to a flexible fallback.
     */
    private final int minimumWidth;
    private final BlockPos start;
    /**
     * True only when the StartProbe found a standable anchor the group can physically reach from
     * the requested position; when false, stepBudgeted fails at once with invalid_start.
     */
    private final boolean startConnected;
    /**
     * Set for short searches whose goal was pulled toward the start; reachedTarget stays false for
     * them even after FOUND, because the goal was not the destination.
     */
    private final boolean targetClamped;
    private final double physicalWidth;
    private final double physicalHeight;
    private final GroupPathfinder finder;
    /**
     * Status of this search's own finder; it stays IN_PROGRESS until stepBudgeted sees the finder
     * end, and is FAILED from the start when no region could be built.
     */
    private GroupPathfinder.Status status = GroupPathfinder.Status.IN_PROGRESS;
    /**
     * Cache of the last complete localRoute result; terrain repair and finishSegment clear it so
     * the next resultRoute rebuilds from current terrain.
     */
    private MarchRoute completedRoute;
    /**
     * Once set, step, routes, stop reason, failure and terrain queries all delegate to this
     * flexible-width search; it is flexible itself, so it never creates another fallback.
     */
    private MarchPathSearch fallback;
    /**
     * Route this wider search had built when it gave up; routeResult compares its end with the
     * fallback's route and publishes whichever ends nearer the destination.
     */
    private MarchRoute widePartial;
    /**
     * Marks a search that could not build its region; step then reports done immediately.
     */
    private boolean forcedFinished;
    private boolean closed;
    private boolean protectProvisionalDescents;
    /**
     * Owned by this search until takeFailure hands it to the caller or close closes it; both set
     * it to null so it is never closed twice.
     */
    private ExhaustedPathResult failureWatch;
    private final PathTerrainDependencies terrainDependencies = new PathTerrainDependencies();
    private boolean terrainInvalidationLogged;
    private int reportedTerrainRepairs;
    private boolean terrainWasRepaired;
    private MarchTraversalProfile initialProfile;
    /**
     * Per-reason rejection counts indexed by ordinal, incremented only while
     * HywLogger.ENABLE_MARCH_DEBUG is on and reported by debugSummary.
     */
    private final int[] rejectionCounts = new int[PathSearchRejection.values().length];
    /**
     * Number of route diagnostics logged so far; diagnostics stop at 256 per search.
     */
    private int diagnosticEvents;

    /**
     * Reports the fallback's state when one exists, since the fallback is the live search. Only
     * reasons with a nonzero count are listed, so an output such as "startConnected=true
     * step=1.125 fall=3 width=2 height=2 rejected=HEIGHT:4 " means four height rejections and no
     * other kinds.
     */
    String debugSummary() {
        if (fallback != null) return fallback.debugSummary();
        MarchTraversalProfile profile = initialProfile;
        StringBuilder summary = new StringBuilder("startConnected=").append(startConnected);
        if (profile != null) {
            summary.append(" step=").append(profile.stepHeight())
                    .append(" fall=").append(profile.fallDistance())
                    .append(" width=").append(width)
                    .append(" height=").append(height);
        }
        summary.append(" rejected=");
        for (PathSearchRejection reason : PathSearchRejection.values()) {
            int count = rejectionCounts[reason.ordinal()];
            if (count > 0) summary.append(reason).append(':').append(count).append(' ');
        }
        return summary.toString();
    }

    private boolean routeDiagnosticsEnabled() {
        // Route diagnostics apply only to formation-level searches, traced with a formation and no
        // member, as mainSegment does.
        return debugFormation != null && debugMember == null && HywLogger.ENABLE_MARCH_DEBUG;
    }

    private void routeDiagnostic(String event) {
        // The 256-event cap bounds log output for one search; the identity hash of debugToken in
        // the message tells concurrent searches apart.
        if (!routeDiagnosticsEnabled() || diagnosticEvents >= 256) return;
        diagnosticEvents++;
        HywLogger.LOGGER.info("March | route_probe formation={} search={} {}",
                debugFormation, Integer.toHexString(System.identityHashCode(debugToken)), event);
    }

    /** Progress along a lane and lateral offset where the search joined it. */
    record EntryConnection(double progress, double lateral) {}

    /**
     * Makes any node accepted by the resolver a goal and remembers the entry it resolved to.
     */
    void acceptLaneEntries(Function<Vec3, EntryConnection> resolver) {
        // Without a finder the region failed and the search is already over, so no predicate is
        // installed.
        if (finder == null) return;
        // The predicate measures the footprint centre on the floor of each node and asks the
        // resolver for a lane entry; a null result or a non-finite progress keeps the node from
        // being a goal. Each accepted node overwrites the recorded progress and lateral offset, so
        // they describe the most recent node the finder tested and accepted.
        finder.setGoalPredicate(node -> {
            Vec3 feet = new Vec3(node.x + width * 0.5,
                    PathNodeSurfaceHelper.getFloorLevel(level, node.asBlockPos(), width), node.z + width * 0.5);
            EntryConnection connection = resolver.apply(feet);
            if (connection == null || !Double.isFinite(connection.progress())) return false;
            resolvedEntryProgress = connection.progress();
            resolvedEntryLateral = connection.lateral();
            return true;
        });
    }

    /**
     * NaN until some node has been accepted by the lane-entry predicate.
     */
    double resolvedEntryProgress() { return resolvedEntryProgress; }

    double resolvedEntryLateral() { return resolvedEntryLateral; }

    /**
     * NaN marks that no lane entry has been resolved yet.
     */
    private double resolvedEntryProgress = Double.NaN;
    private double resolvedEntryLateral;
    /**
     * Identity of this search in MarchSearchDebug traces and log messages; a fallback has its own
     * token, so its trace is separate.
     */
    private final Object debugToken = new Object();
    private UUID debugFormation;
    private UUID debugMember;
    private boolean debugQueueAttached;
    private boolean debugFinished;
    private LoadedPathRegion debugRegion;
    private BlockPos debugMin;
    private BlockPos debugMax;
    private String debugState = "running";
    /**
     * Lazily computed debug bounds, fixed for the life of the search because the region never
     * changes.
     */
    private List<BlockPos> debugBounds;

    /**
     * Formation and member are stored before the enabled check, so route diagnostics and a later
     * fallback trace still know them when the in-world debug view is off.
     */
    void trace(UUID formation, UUID member) {
        debugFormation = formation;
        debugMember = member;
        if (debugFinished || !MarchSearchDebug.isEnabled(level)) return;
        // Begins a debug trace covering the search bounds with a width-by-width footprint; the
        // queue observer is reattached below, because a new trace starts without one.
        MarchSearchDebug.begin(level, formation, member, debugToken, searchBounds(),
                PathSearchFootprint.anchored(width, width));
        debugQueueAttached = false;
        syncDebugQueue();
        publishDebugState();
    }

    /**
     * Runs on every step so the queue observer follows the debug toggle: it detaches when tracing
     * is no longer wanted and restarts the trace if the debug store lost it.
     */
    private void syncDebugQueue() {
        boolean want = !debugFinished && debugFormation != null && MarchSearchDebug.isEnabled(level);
        if (!want) {
            if (debugQueueAttached && finder != null) finder.setQueueObserver(null);
            debugQueueAttached = false;
            return;
        }
        if (!MarchSearchDebug.hasTrace(level, debugFormation, debugMember, debugToken)) {
            MarchSearchDebug.begin(level, debugFormation, debugMember, debugToken,
                    searchBounds(), PathSearchFootprint.anchored(width, width));
            debugQueueAttached = false;
        }
        if (!debugQueueAttached && finder != null) {
            finder.setQueueObserver((pos, added) -> MarchSearchDebug.queue(
                    level, debugFormation, debugMember, debugToken, pos, added));
            debugQueueAttached = true;
        }
    }

    private void publishDebugState() {
        if (debugFinished || debugFormation == null || !MarchSearchDebug.isEnabled(level)) return;
        // State priority: no_region without a finder, otherwise any finder stop reason in lower
        // case, otherwise terrain_repair while repairing, otherwise the stored debugState such as
        // running or invalid_start.
        String state = finder == null ? "no_region"
                : finder.repairingTerrain() ? "terrain_repair" : debugState;
        if (finder != null && finder.stopReason() != GroupPathfinder.StopReason.NONE) {
            state = finder.stopReason().name().toLowerCase(Locale.ROOT);
        }
        MarchSearchDebug.status(level, debugFormation, debugMember, debugToken,
                from, destination, state, finder == null ? 0 : finder.expandedNodes(),
                finder == null ? 0 : finder.frontierSize());
    }

    private void finishDebug() {
        // Idempotent; the state is published before debugFinished is set, because
        // publishDebugState returns early once the trace is finished.
        if (debugFinished) return;
        publishDebugState();
        debugFinished = true;
        if (debugFormation != null) MarchSearchDebug.finish(level, debugFormation, debugMember, debugToken);
        if (debugQueueAttached && finder != null) finder.setQueueObserver(null);
        debugQueueAttached = false;
    }

    private List<BlockPos> searchBounds() {
        // Computed once and reused; an empty list when no region exists. The Y passed is one block
        // above the start anchor.
        if (debugBounds == null) debugBounds = debugRegion == null ? List.of()
                : debugRegion.debugBounds(debugMin, debugMax, start.getY() + 1);
        return debugBounds;
    }

    /**
     * Exhausted-search watch and stop reason handed to the caller by takeFailure, which gives up
     * ownership of the watch.
     */
    record Failure(ExhaustedPathResult watch, GroupPathfinder.StopReason reason) {}

    /** Long-range segment search that protects provisional descents when publishing its route. */
    static MarchPathSearch mainSegment(ServerLevel level, List<BaseCombatEntity> members, Vec3 from,
                                       Vec3 destination, List<Vec3> reservedRoute, int columns,
                                       UUID formation, Vec3 followPosition) {
        // Segment margin 160 marks this as a long search: the goal is the destination anchor
        // itself, the vertical margin is 160, the region gets a 1024 limit and the node budget is
        // 160000, or 6000 when wider than the members.
        MarchPathSearch search = new MarchPathSearch(level, members, from, destination, reservedRoute,
                MAIN_SEGMENT_RANGE, columns, true, 0, 160);
        // Set before any route can be published, so every route from this search and its fallback
        // passes through protectForPublication.
        search.protectProvisionalDescents = true;
        search.setFollowPosition(followPosition);
        // Chunk arrivals are deferred instead of acting on them at once; hasNewTerrain then
        // reports them, and takeFailure refuses to hand over the watch while any are pending.
        if (search.failureWatch != null) search.failureWatch.deferChunkArrivals();
        search.trace(formation, null);
        return search;
    }

    /**
     * Propagated to the fallback so routes it publishes are protected against the same follow
     * position.
     */
    void setFollowPosition(Vec3 position) {
        followPosition = position;
        if (fallback != null) fallback.setFollowPosition(position);
    }

    private Vec3 followPosition;

    MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                    List<Vec3> reservedRoute) {
        // Default requested range of 80 blocks; together with the range clamp this limits how far
        // short searches aim toward a distant destination.
        this(level, members, from, destination, reservedRoute, 80.0);
    }

    MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                    List<Vec3> reservedRoute, double requestedRange) {
        // The preferred width defaults to the widest member clearance, or 1 for an empty list.
        this(level, members, from, destination, reservedRoute, requestedRange,
                members.stream().mapToInt(GroupPathingManager::resolveClearanceWidth).max().orElse(1));
    }

    MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                    List<Vec3> reservedRoute, double requestedRange, int preferredWidth) {
        this(level, members, from, destination, reservedRoute, requestedRange, preferredWidth, false);
    }

    private MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                            List<Vec3> reservedRoute, double requestedRange, int preferredWidth,
                            boolean flexible) {
        this(level, members, from, destination, reservedRoute, requestedRange, preferredWidth, flexible, 0);
    }

    /** Search toward the full destination with the given margin around the search region. */
    static MarchPathSearch completeRoute(ServerLevel level, List<BaseCombatEntity> members, Vec3 from,
                                         Vec3 destination, List<Vec3> reservedRoute, int preferredWidth,
                                         int margin) {
        // A zero range with a positive margin forces scale 1, so the goal is the destination
        // anchor, targetClamped is false and the region is padded by the given margin.
        return new MarchPathSearch(level, members, from, destination, reservedRoute, 0.0,
                preferredWidth, false, margin);
    }

    private MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                            List<Vec3> reservedRoute, double requestedRange, int preferredWidth,
                            boolean flexible, int fullMargin) {
        // The default segment margin of 16 keeps short searches at the small node budgets unless a
        // full margin is given.
        this(level, members, from, destination, reservedRoute, requestedRange, preferredWidth,
                flexible, fullMargin, 16);
    }

    private MarchPathSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 from, Vec3 destination,
                            List<Vec3> reservedRoute, double requestedRange, int preferredWidth,
                            boolean flexible, int fullMargin, int segmentMargin) {
        this.level = level;
        // Copies are kept because the fallback is later built from the same member list and
        // reserved route.
        this.members = List.copyOf(members);
        this.from = from;
        this.destination = destination;
        this.reservedRoute = List.copyOf(reservedRoute);
        this.requestedRange = requestedRange;
        this.flexible = flexible;
        this.fullMargin = fullMargin;
        this.segmentMargin = segmentMargin;

        // Native capabilities of all members folded with each member's follow constraints; its
        // width, height and body sizes define the footprint.
        MarchTraversalProfile commonProfile = traversalProfile(members);
        this.minimumWidth = commonProfile.width();
        // The preferred width never drops below the minimum; for example, preferred 1 with minimum
        // 2 gives 2.
        this.preferredWidth = Math.max(minimumWidth, preferredWidth);
        this.width = MarchLayout.searchWidth(this.preferredWidth, minimumWidth, flexible);
        this.height = commonProfile.height();
        // The widest member (by clearance, then by collision body width) stands in for the group.
        this.representative = members.stream()
                .max(Comparator.comparingInt(GroupPathingManager::resolveClearanceWidth)
                        .thenComparingDouble(member -> (member.getCollisionSizeTarget() == null ? member
                                : member.getCollisionSizeTarget()).getBbWidth()))
                .orElseThrow();
        this.physicalWidth = commonProfile.physicalWidth();
        this.physicalHeight = commonProfile.physicalHeight();
        // The probe records its reads in this search's dependencies, so a change to the start
        // terrain invalidates the search too.
        StartProbe startProbe = new StartProbe(level, members, width, height, physicalWidth, physicalHeight, commonProfile);
        startProbe.terrainDependencies = terrainDependencies;
        var resolvedStart = startProbe.resolve(from);
        this.startConnected = resolvedStart != null;
        // An unconnected start still gets an anchor so the region bounds and debug state can be
        // built, but stepping will fail with invalid_start.
        this.start = startConnected ? resolvedStart : anchor(from, width);

        Vec3 delta = destination.subtract(from);
        // Range is clamped to 8..256 and scale shrinks the step toward the destination; for
        // example range 80 and a destination 200 blocks away give scale 0.4, a region goal 80
        // blocks out. A positive full margin always uses scale 1.
        double range = Math.max(8.0, Math.min(256.0, requestedRange));
        double scale = fullMargin > 0 ? 1.0 : Math.min(1.0, range / Math.max(1.0, delta.length()));
        // A segment margin of exactly 160 is how a mainSegment search is recognised; no other
        // factory passes that value.
        boolean longSearch = segmentMargin == 160;
        // Only short searches are clamped; a destination 50 blocks away with range 80 gives scale
        // 1, so the search is not clamped and can reach the target.
        this.targetClamped = !longSearch && scale < 1.0;
        BlockPos regionGoal = anchor(from.add(delta.scale(scale)), width);
        BlockPos regionalGoal = searchGoal(longSearch, regionGoal, anchor(destination, width));
        // The goal moves one block up only when that anchor is standable for every member and the
        // requested one is not; the footprint reads are recorded as dependencies.
        BlockPos goal = resolveGoalAnchor(regionalGoal, candidate -> {
            terrainDependencies.observeFootprint(candidate, width, height);
            return members.stream().allMatch(member -> MarchClearance.standable(level, member, candidate, width, height));
        });
        // The box spans the start and the region goal, not the final goal, padded by the larger
        // margin; for example a start at x 0, a region goal at x 32 and margin 160 give x from
        // -160 to 192.
        int minX = Math.min(start.getX(), regionGoal.getX()) - Math.max(segmentMargin, fullMargin);
        int maxX = Math.max(start.getX(), regionGoal.getX()) + Math.max(segmentMargin, fullMargin);
        int minZ = Math.min(start.getZ(), regionGoal.getZ()) - Math.max(segmentMargin, fullMargin);
        int maxZ = Math.max(start.getZ(), regionGoal.getZ()) + Math.max(segmentMargin, fullMargin);
        int verticalMargin = longSearch ? 160 : 16;
        // The vertical range is clipped to the level's build limits so the region never asks for
        // blocks outside the world.
        int minY = Math.max(level.getMinBuildHeight(),
                Math.min(start.getY(), regionGoal.getY()) - verticalMargin);
        int maxY = Math.min(level.getMaxBuildHeight() - 1,
                Math.max(start.getY(), regionGoal.getY()) + verticalMargin);
        // The preferred width is what the region and watch box are extended by on their maximum X
        // and Z sides, so preferred-width footprints anchored at the far edge still fit inside.
        int finalWidth = this.preferredWidth;
        // Anchors of the reserved route; the evaluator charges 16 extra cost for stepping onto
        // them, discouraging paths that retrace it.
        Set<BlockPos> returnCost = reservedRoute.stream()
                .map(point -> anchor(point, width)).collect(Collectors.toSet());
        Evaluator evaluator = new Evaluator(level, members, width, height,
                finalWidth, returnCost, commonProfile);
        // Feeds rejections into the debug counts, the in-world trace and the route log; CLOSED and
        // DOMINATED reasons are kept out of the log but still counted and traced.
        evaluator.rejectionObserver = (pos, reason) -> {
            if (HywLogger.ENABLE_MARCH_DEBUG) rejectionCounts[reason.ordinal()]++;
            if (!debugFinished) MarchSearchDebug.recordRejection(level, debugFormation, debugMember,
                    debugToken, searchBounds(), pos, reason);
            if (!routeDiagnosticsEnabled() || reason == PathSearchRejection.CLOSED
                    || reason == PathSearchRejection.DOMINATED) return;
            routeDiagnostic("reject pos=" + pos + " reason=" + reason);
        };
        // Rejections are only reported while a diagnostic or debug trace is active.
        evaluator.observeRejections = () -> routeDiagnosticsEnabled()
                || !debugFinished && debugFormation != null && MarchSearchDebug.isEnabled(level);
        // Edge diagnostics stop once 256 events have been logged for this search.
        evaluator.diagnosticEnabled = () -> routeDiagnosticsEnabled() && diagnosticEvents < 256;
        evaluator.diagnostic = this::routeDiagnostic;
        evaluator.setAllowGateBreach(true);
        evaluator.observeTerrain(terrainDependencies);
        this.initialProfile = commonProfile;
        // The watch box matches the search region plus one extra block on the maximum sides, so
        // chunk or block changes anywhere the search may read are noticed.
        this.failureWatch = new ExhaustedPathResult(level, new AABB(
                minX, minY, minZ, maxX + finalWidth + 1, maxY + 1, maxZ + finalWidth + 1),
                finalWidth, BlockPos.containing(from), members, terrainDependencies);
        // The start is watched even if the region cannot be built, so a failed search can still be
        // invalidated by changes there.
        failureWatch.observe(start);
        try {
            // Long searches pass a limit of 1024 to region creation; all others pass
            // Integer.MAX_VALUE.
            LoadedPathRegion region = LoadedPathRegion.create(level,
                    new BlockPos(minX, minY, minZ), new BlockPos(maxX + finalWidth, maxY, maxZ + finalWidth),
                    start, longSearch ? 1024 : Integer.MAX_VALUE);
            // With no region the search is over at once: step returns true, stopReason reports
            // EXHAUSTED because the finder is null, and all routes are null.
            if (region == null) {
                // No usable region: behave as an immediately failed search.
                this.finder = null;
                this.status = GroupPathfinder.Status.FAILED;
                this.forcedFinished = true;
                return;
            }
            this.debugRegion = region;
            // Every block read through the region is recorded, so the failure watch can later tell
            // which changes matter.
            region.observeReads(terrainDependencies::observe, null);
            // Debug bounds keep the unextended box, while the region and watch include the
            // preferred-width extension.
            this.debugMin = new BlockPos(minX, minY, minZ);
            this.debugMax = new BlockPos(maxX, maxY, maxZ);
            // The representative mob prepares the evaluator, but Evaluator.prepare then overrides
            // its size with the search footprint.
            evaluator.prepare(region, representative);
            Node startNode = evaluator.seed(start);
            // Wider-than-minimum searches get the small budgets; for example a normal 80-range
            // search at minimum width gets 12000 nodes, and the same search one block wider gets
            // 3000.
            int expansionBudget = nodeLimit(longSearch, fullMargin > 0
                    || segmentMargin > 16, width > minimumWidth);
            this.finder = new GroupPathfinder(evaluator, startNode, goal,
                    expansionBudget, minX, maxX, minZ, maxZ, minY, maxY, 0);
            this.finder.useHorizontalWalkingCosts();
            this.failureWatch.observe(startNode.asBlockPos());
            // On terrain repair the evaluator drops its cached terrain answers, and the start is
            // reseeded only while it is still standable; returning false reports that it no longer
            // is.
            this.finder.trackTerrain(terrainDependencies, evaluator::refreshTerrainCaches, () -> {
                if (!evaluator.standable(start)) return false;
                evaluator.seed(start);
                return true;
            });
            // The watch calls this when a recorded read changes; dropping completedRoute forces
            // the next result to be rebuilt, and terrainWasRepaired tells a parent search its wide
            // partial is stale.
            this.failureWatch.repairWith(readPos -> {
                // A changed read invalidates the cached completed route.
                completedRoute = null;
                terrainWasRepaired = true;
                return finder.requestTerrainRepair(readPos);
            });
        } catch (RuntimeException exception) {
            // On failure the watch and evaluator are released before rethrowing, since no search
            // object will exist to close them.
            if (failureWatch != null) {
                failureWatch.close();
                failureWatch = null;
            }
            evaluator.done();
            throw exception;
        }
    }

    /**
     * Node budgets by search kind: long searches 160000 or 6000, expanded searches 60000 or 6000,
     * plain searches 12000 or 3000, the smaller value applying when the search is wider than the
     * members need.
     */
    static int nodeLimit(boolean longSearch, boolean expandedSearch, boolean widerThanMembers) {
        if (longSearch) {
            return widerThanMembers ? 6_000 : 160_000;
        }
        return expandedSearch ? widerThanMembers ? 6_000 : 60_000
                : widerThanMembers ? 3_000 : 12_000;
    }

    /**
     * The probe uses the minimum profile width rather than any preferred width, so canStartAt
     * answers for the narrowest footprint the group can use.
     */
    static StartProbe startProbe(ServerLevel level, List<BaseCombatEntity> members) {
        MarchTraversalProfile profile = traversalProfile(members);
        return new StartProbe(level, members, profile.width(), profile.height(),
                profile.physicalWidth(), profile.physicalHeight(), profile);
    }

    static boolean canStartAt(ServerLevel level, List<BaseCombatEntity> members, Vec3 from) {
        // An empty group can never start.
        return !members.isEmpty() && startProbe(level, members).resolve(from) != null;
    }

    /**
     * Finds the nearest standable anchor the members can reach from a position; candidates and
     * their standability are memoized per probe, so repeated resolves reuse earlier answers.
     */
    static final class StartProbe {
        private final ServerLevel level;
        private final List<BaseCombatEntity> members;
        private final int width;
        private final int height;
        private final int fall;
        private final double physicalWidth;
        private final double physicalHeight;
        private final double step;
        private PathTerrainDependencies terrainDependencies;

        private static final class StartCandidate {
            final BlockPos anchor;
            final Vec3 center;
            /**
             * Null until this candidate is first tested; resolve only tests candidates it reaches
             * in distance order.
             */
            Boolean standable;
            StartCandidate(BlockPos anchor, Vec3 center) {
                this.anchor = anchor;
                this.center = center;
            }
        }

        private final Map<BlockPos, StartCandidate> candidates = new HashMap<>();

        StartProbe(ServerLevel level, List<BaseCombatEntity> members, int width, int height,
                   double physicalWidth, double physicalHeight, MarchTraversalProfile profile) {
            this.level = level;
            this.members = List.copyOf(members);
            this.width = width;
            this.height = height;
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
            this.step = profile.stepHeight();
            this.fall = profile.fallDistance();
        }

        private boolean loadedFootprint(BlockPos pos) {
            // Chunk coordinates come from shifting block coordinates by 4; a width-2 footprint at
            // x 15 spans chunks 0 and 1. getChunkNow never loads chunks, so unloaded ground simply
            // fails.
            for (int x = pos.getX() >> 4; x <= (pos.getX() + width - 1) >> 4; x++) {
                for (int z = pos.getZ() >> 4; z <= (pos.getZ() + width - 1) >> 4; z++) {
                    if (level.getChunkSource().getChunkNow(x, z) == null) return false;
                }
            }
            return true;
        }

        /**
         * Tries a 3 by 3 block neighbourhood of the requested anchor, from fall blocks below to
         * one above; with fall 3 that is 45 candidates. The first standable one, nearest by
         * floor-centre distance, that MarchStartConnection says the members can walk to wins;
         * otherwise null.
         */
        BlockPos resolve(Vec3 from) {
            if (members.isEmpty()) return null;
            BlockPos requested = anchor(from, width);
            List<StartCandidate> ordered = new ArrayList<>();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -fall; dy <= 1; dy++) {
                        BlockPos candidate = requested.offset(dx, dy, dz);
                        if (terrainDependencies != null) {
                            terrainDependencies.observeFootprint(candidate, width, height);
                        }
                        StartCandidate resolved = candidates.get(candidate);
                        if (resolved == null) {
                            // Unloaded candidates are skipped without caching, so a later resolve
                            // retries them once their chunks load.
                            if (!loadedFootprint(candidate)) continue;
                            resolved = new StartCandidate(candidate, new Vec3(candidate.getX() + width * 0.5,
                                    PathNodeSurfaceHelper.getFloorLevel(level, candidate, width),
                                    candidate.getZ() + width * 0.5));
                            candidates.put(candidate, resolved);
                        }
                        ordered.add(resolved);
                    }
                }
            }
            // Nearest candidates first.
            ordered.sort(Comparator.comparingDouble(resolved -> resolved.center.distanceToSqr(from)));
            for (StartCandidate resolved : ordered) {
                if (resolved.standable == null) {
                    // Every member must be able to stand on the footprint, not just the
                    // representative.
                    resolved.standable = members.stream().allMatch(member -> MarchClearance.standable(
                            level, member, resolved.anchor, width, height));
                }
                if (!resolved.standable) continue;
                // The connection's cells are recorded before testing it, so a change there
                // invalidates a search that relied on the answer.
                if (terrainDependencies != null) {
                    terrainDependencies.observeConnection(from, resolved.center, physicalWidth, physicalHeight);
                }
                if (MarchStartConnection.connects(level, members, from, resolved.center,
                        physicalWidth, physicalHeight, step, fall)) return resolved.anchor;
            }
            return null;
        }
    }

    /**
     * Starts from the members' native capabilities and narrows them with each member's follow
     * constraint in turn.
     */
    static MarchTraversalProfile traversalProfile(List<BaseCombatEntity> members) {
        MarchTraversalProfile aggregate = nativeTraversalProfile(members);
        for (BaseCombatEntity member : members) {
            aggregate = MarchFollowConstraint.combine(aggregate,
                    MarchFollowConstraint.profile(member));
        }
        return aggregate;
    }

    /** Aggregates the members' native navigation capabilities. */
    static MarchTraversalProfile nativeTraversalProfile(List<BaseCombatEntity> members) {
        // A path type is forbidden for the group when any member gives it a negative malus; the
        // names feed Evaluator, which then treats that type as impassable.
        Set<String> forbidden = new HashSet<>();
        for (PathType type : PathType.values()) {
            if (members.stream().anyMatch(member -> member.getPathfindingMalus(type) < 0.0F)) {
                forbidden.add(type.name());
            }
        }
        // Sizes take the largest member, step and fall take the smallest, and door, float and
        // fence abilities need every member. Step is floored at 1.125 per member; empty lists use
        // the orElse defaults.
        return new MarchTraversalProfile(
                members.stream().mapToInt(GroupPathingManager::resolveNativeClearanceWidth)
                        .max().orElse(1),
                members.stream().mapToInt(GroupPathingManager::resolveNativeClearanceHeight)
                        .max().orElse(2),
                members.stream().mapToDouble(member -> (member.getCollisionSizeTarget() == null ? member
                        : member.getCollisionSizeTarget()).getBbWidth()).max().orElse(0.6),
                members.stream().mapToDouble(member -> (member.getCollisionSizeTarget() == null ? member
                        : member.getCollisionSizeTarget()).getBbHeight()).max().orElse(1.8),
                members.stream().mapToDouble(member -> Math.max(1.125, member.maxUpStep())).min().orElse(1.125),
                members.stream().mapToInt(Mob::getMaxFallDistance).min().orElse(1),
                members.stream().allMatch(member -> MarchFollowConstraint
                        .nativeOpensDoors(Evaluator.settings(member))),
                members.stream().allMatch(member -> MarchFollowConstraint
                        .nativePassesDoors(Evaluator.settings(member))),
                members.stream().allMatch(member -> MarchFollowConstraint
                        .nativeFloats(Evaluator.settings(member))),
                members.stream().allMatch(member -> MarchFollowConstraint
                        .nativeWalksFences(Evaluator.settings(member))),
                forbidden,
                members.stream().allMatch(CastleGateEntity::hasBreachCapability));
    }

    private static BlockPos resolveStart(ServerLevel level, List<BaseCombatEntity> members, Vec3 from,
                                         int width, int height, double physicalWidth, double physicalHeight,
                                         MarchTraversalProfile profile) {
        // Resolves with a fresh probe, so nothing is memoized between calls and no reads are
        // recorded.
        return new StartProbe(level, members, width, height, physicalWidth, physicalHeight, profile).resolve(from);
    }

    /**
     * Returns the lower corner block of a width-wide footprint centred on the position; for width
     * 2 and x 10.5, x becomes 9.5001 and the footprint covers blocks 9 and 10.
     */
    static BlockPos anchor(Vec3 position, int width) {
        // A small offset keeps exact edge coordinates from falling into the neighbouring block.
        return BlockPos.containing(position.x - width * 0.5 + 0.0001, position.y + 0.0001,
                position.z - width * 0.5 + 0.0001);
    }

    /** Long searches aim at the destination itself; shorter ones at the clamped regional goal. */
    static BlockPos searchGoal(boolean longSearch, BlockPos regionGoal, BlockPos destination) {
        return longSearch ? destination : regionGoal;
    }

    /** Uses the requested anchor, or the one above it when only that one is standable. */
    static BlockPos resolveGoalAnchor(BlockPos requested, Predicate<BlockPos> standable) {
        // When neither anchor is standable the requested one is returned anyway, so the goal may
        // be a spot the group cannot occupy.
        if (standable.test(requested)) return requested;
        BlockPos raised = requested.above();
        return standable.test(raised) ? raised : requested;
    }

    /** Whether chunks arrived that could change an exhausted result. */
    boolean hasNewTerrain() {
        // Without a watch, because none was created or it was handed off, there is nothing to
        // report.
        return failureWatch != null && failureWatch.hasDeferredChunkArrivals();
    }

    /** Whether the terrain watched by this search has changed since it was read. */
    boolean terrainChanged() {
        // Reports the fallback's watch when one exists; a missing or still valid watch means no
        // change, and the invalidation details are logged only once per search.
        if (fallback != null) return fallback.terrainChanged();
        if (failureWatch == null || failureWatch.valid()) return false;
        if (!terrainInvalidationLogged && HywLogger.ENABLE_MARCH_DEBUG) {
            terrainInvalidationLogged = true;
            HywLogger.LOGGER.info("March | search_invalidated formation={} member={} search={} "
                            + "reason={} changedBlock={} changedStates={} changedChunk={} "
                            + "watchedChunks={} watchedCells={}",
                    debugFormation, debugMember, Integer.toHexString(System.identityHashCode(debugToken)),
                    failureWatch.invalidationReason(), failureWatch.invalidatedBlock(),
                    failureWatch.invalidatedStates(), failureWatch.invalidatedChunk(),
                    failureWatch.watchedChunks(), failureWatch.watchedCells());
        }
        return true;
    }

    /**
     * Lets a caller record its own physical checks as dependencies of this search, so changes to
     * that terrain invalidate the search too.
     */
    void observeTerrain(MarchPhysicalAccess access) {
        access.observeTerrain(terrainDependencies);
    }

    /** True once the preview route ends far enough from the start and closer to the destination. */
    boolean readyForNextWindow(MarchRoute previousRoute) {
        // For example, a start 100 blocks from the destination and a route ending 40 blocks from
        // the start and 65 from the destination gives true. Routes under two points or a search
        // without a region give false.
        if (fallback != null) return fallback.readyForNextWindow(previousRoute);
        if (previousRoute == null || previousRoute.size() < 2 || debugMin == null || debugMax == null) {
            return false;
        }
        Vec3 exact = previousRoute.point(previousRoute.size() - 1);
        return from.distanceTo(exact) >= 32.0
                && exact.distanceToSqr(destination) + 1.0E-6 < from.distanceToSqr(destination);
    }

    /** Ends the search and accepts its best partial result. */
    void finishSegment() {
        if (fallback != null) {
            fallback.finishSegment();
            return;
        }
        // The finder settles on its best partial path; dropping the cache makes the next result
        // rebuild under the new status.
        status = finder.finishPartial();
        completedRoute = null;
        finishDebug();
    }

    /**
     * Returns true when the search is over, false while it runs, when the shared budget is spent,
     * and right after a fallback takes over.
     */
    boolean step(int iterations) {
        if (closed || forcedFinished) {
            finishDebug();
            return true;
        }
        try (PathingBudget.Scope shared = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
            // Without shared budget this tick no node is expanded and the caller retries later.
            if (!shared.available()) return false;
            return stepBudgeted(iterations, shared);
        }
    }

    private boolean stepBudgeted(int iterations, PathingBudget.Scope shared) {
        if (closed || forcedFinished) {
            finishDebug();
            return true;
        }
        // The fallback's step opens its own budget scope.
        if (fallback != null) return fallback.step(iterations);
        syncDebugQueue();
        // The start is rechecked on every call because terrain can change between ticks; a lost
        // start fails the search.
        if (!startConnected || !MarchClearance.standable(level, representative, start, width, height)) {
            status = GroupPathfinder.Status.FAILED;
            debugState = "invalid_start";
        } else {
            boolean trace = !debugFinished && debugFormation != null
                    && MarchSearchDebug.isEnabled(level);
            // Only one node per step while terrain is being repaired.
            int availableIterations = finder.repairingTerrain() ? 1 : Math.max(1, iterations);
            for (int i = 0; i < availableIterations; i++) {
                // Each expansion draws a cost scaled by the group's physical size from the shared
                // march budget and stops when the budget refuses.
                if (!shared.take(PathSearchPolicy.nodeCost(physicalWidth, physicalHeight))) break;
                status = finder.step(1);
                // Logs only when the repair count has changed since the last report.
                if (finder.terrainRepairs() != reportedTerrainRepairs) {
                    reportedTerrainRepairs = finder.terrainRepairs();
                    if (HywLogger.ENABLE_MARCH_DEBUG) HywLogger.LOGGER.info("March | terrain_repaired formation={} member={} "
                            + "repairs={} removed={} reopened={} expanded={} changes={} "
                                    + "changedBlock={} changedStates={}",
                            debugFormation, debugMember, reportedTerrainRepairs,
                            finder.lastRepairRemoved(), finder.lastRepairReopened(),
                            finder.expandedNodes(), failureWatch == null ? 0 : failureWatch.repairRequests(),
                            failureWatch == null ? null : failureWatch.invalidatedBlock(),
                            failureWatch == null ? "" : failureWatch.invalidatedStates());
                }
                if (trace && finder.getLastPopped() != null) {
                    MarchSearchDebug.record(level, debugFormation, debugMember, debugToken,
                            searchBounds(), finder.getLastPopped().asBlockPos());
                }
                // Expanded cells join the failure watch, so an exhausted result is invalidated by
                // changes anywhere the search explored.
                if (failureWatch != null && finder.getLastPopped() != null) {
                    failureWatch.observe(finder.getLastPopped().asBlockPos());
                }
                if (status != GroupPathfinder.Status.IN_PROGRESS) break;
            }
        }
        publishDebugState();
        if (status == GroupPathfinder.Status.IN_PROGRESS) return false;
        // The fallback applies only when this search failed to find, is not already flexible and
        // is wider than the members need; otherwise the result stands.
        if (status != GroupPathfinder.Status.FOUND && !flexible && width > minimumWidth) {
            // Retry with a flexible search width, keeping the wide partial route for comparison.
            widePartial = localRoute(true);
            // Copied before the finder closes, so the fallback keeps the reads that led to this
            // failure.
            PathTerrainDependencies earlierTerrain = terrainDependencies.copy();
            finder.close();
            if (failureWatch != null) {
                failureWatch.close();
                failureWatch = null;
            }
            // Same inputs as this search but with the flexible flag, which lets
            // MarchLayout.searchWidth pick a narrower width.
            fallback = new MarchPathSearch(level, members, from, destination, reservedRoute,
                    requestedRange, preferredWidth, true, fullMargin, segmentMargin);
            fallback.protectProvisionalDescents = protectProvisionalDescents;
            fallback.setFollowPosition(followPosition);
            // The fallback also depends on the terrain the first search already read.
            fallback.terrainDependencies.include(earlierTerrain);
            // Registers chunks from the combined reads so the fallback's watch also covers terrain
            // the wider search read.
            if (fallback.failureWatch != null) fallback.failureWatch.registerReadChunks();
            finishDebug();
            // The trace moves to the fallback, which has its own debug token.
            if (debugFormation != null) fallback.trace(debugFormation, debugMember);
            return false;
        }
        finishDebug();
        return true;
    }

    GroupPathfinder.StopReason stopReason() {
        // EXHAUSTED covers a missing finder, an unconnected start and a failure the finder itself
        // gave no reason for; otherwise the finder's own reason is used.
        return fallback != null ? fallback.stopReason()
                : finder == null || !startConnected
                        || status == GroupPathfinder.Status.FAILED && finder.stopReason() == GroupPathfinder.StopReason.NONE
                ? GroupPathfinder.StopReason.EXHAUSTED
                : finder.stopReason();
    }

    /** Hands over the failure watch when the search ended terminally and its inputs still hold. */
    Failure takeFailure() {
        // The watch is handed over only for terminal reasons, with no deferred chunk arrivals, an
        // unchanged traversal profile and members it still applies to; otherwise null.
        if (fallback != null) return fallback.takeFailure();
        GroupPathfinder.StopReason reason = stopReason();
        if (failureWatch == null || failureWatch.hasDeferredChunkArrivals()
                || !PathSearchPolicy.terminal(reason)
                || !initialProfile.equals(traversalProfile(members))
                || !failureWatch.validFor(members)) return null;
        // After these calls the caller owns the watch; the field is cleared so close does not
        // close it.
        failureWatch.watchGroundShips();
        failureWatch.retainUntilChanged();
        failureWatch.finish(reason == GroupPathfinder.StopReason.EXHAUSTED);
        Failure failure = new Failure(failureWatch, reason);
        failureWatch = null;
        return failure;
    }

    boolean reachedTarget() {
        // A clamped search never counts as reaching the target, even after FOUND.
        return fallback != null ? fallback.reachedTarget()
                : !targetClamped && status == GroupPathfinder.Status.FOUND;
    }

    int expandedNodes() {
        // Counts this search's expansions plus the fallback's, so the total includes the wider
        // attempt.
        return (finder == null ? 0 : finder.expandedNodes())
                + (fallback == null ? 0 : fallback.expandedNodes());
    }

    MarchRoute resultRoute() {
        return routeResult(false);
    }

    /**
     * Uses the finder's best partial path and is rebuilt on each call, never cached.
     */
    MarchRoute snapshotRoute() {
        return routeResult(true);
    }

    /**
     * Applies provisional-descent protection to a route before it is published.
     */
    private MarchRoute protectForPublication(MarchRoute route) {
        // Applies only to main segments with a follow position; other routes are published
        // unchanged.
        if (!protectProvisionalDescents || followPosition == null || route == null) return route;
        MarchTraversalProfile profile = initialProfile == null
                ? traversalProfile(members) : initialProfile;
        // Reads go to the fallback's dependencies when one exists, so protection checks invalidate
        // the live search.
        PathTerrainDependencies reads = fallback == null ? terrainDependencies : fallback.terrainDependencies;
        // The one-slot array lets the callback create MarchPhysicalAccess once, on its first use.
        MarchPhysicalAccess[] physicalAccess = new MarchPhysicalAccess[1];
        return MarchProvisionalRoute.protect(route, from, destination, followPosition,
                profile.stepHeight(), reachedTarget(), (a, b) -> {
                    reads.observeConnection(a, b, profile.physicalWidth(), profile.physicalHeight());
                    if (physicalAccess[0] == null) {
                        physicalAccess[0] = new MarchPhysicalAccess(level, members, profile);
                        physicalAccess[0].observeTerrain(reads);
                    }
                    // Can the group walk back from b to a?
                    if (physicalAccess[0].connects(b, a)) return true;
                    BlockPos first = anchor(a, minimumWidth), second = anchor(b, minimumWidth);
                    // Never load chunks here; unloaded ground counts as not returnable.
                    if (level.getChunkSource().getChunkNow(first.getX() >> 4,
                            first.getZ() >> 4) == null || level.getChunkSource().getChunkNow(
                            second.getX() >> 4, second.getZ() >> 4) == null) return false;
                    // Climbing counts as allowed only when every member allows it.
                    return ReturnableGround.edgeAllowed(level, first, second, a.y, b.y,
                            profile.stepHeight(), members.stream()
                                    .allMatch(ReturnableGround::allowsClimbing));
                });
    }

    private MarchRoute routeResult(boolean partial) {
        // The result is the fallback's route unless the earlier wide partial ends nearer the
        // destination.
        if (fallback != null) {
            // Terrain repairs in the fallback make the earlier wide partial stale.
            if (fallback.terrainWasRepaired) widePartial = null;
            MarchRoute narrow = partial ? fallback.snapshotRoute() : fallback.resultRoute();
            MarchRoute wide = protectForPublication(widePartial);
            if (wide == null || fallback.reachedTarget()) return narrow;
            if (narrow == null) return wide;
            double wideDistance = wide.point(wide.size() - 1).distanceToSqr(destination);
            double narrowDistance = narrow.point(narrow.size() - 1).distanceToSqr(destination);
            // Squared distances with a small tolerance: a wide end 25 and a narrow end 36 choose
            // wide, and equal ends choose narrow.
            return wideDistance + 1.0E-6 < narrowDistance ? wide : narrow;
        }
        return protectForPublication(localRoute(partial));
    }

    List<Vec3> result() {
        // Returns the route's centre points, or an empty list when no route exists.
        MarchRoute route = resultRoute();
        if (route == null) return List.of();
        List<Vec3> centers = new ArrayList<>();
        for (int i = 0; i < route.size(); i++) centers.add(route.point(i));
        return centers;
    }

    private MarchRoute localRoute(boolean partial) {
        if (finder == null) return null;
        // Only complete routes are reused; snapshots always rebuild.
        if (!partial && completedRoute != null) return completedRoute;
        List<BlockPos> anchors = partial ? finder.buildBestPath() : finder.buildPath();
        // The start footprint is recorded before its check, so a change to the start invalidates
        // the result.
        terrainDependencies.observeFootprint(start, width, height);
        // No route when the finder has no path, the start is unconnected, a complete route is
        // requested after failure, or the start is no longer standable.
        if (anchors == null || !startConnected
                || status == GroupPathfinder.Status.FAILED && !partial
                || !MarchClearance.standable(level, representative, start, width, height)) return null;
        List<Vec3> anchorCenters = new ArrayList<>(anchors.size());
        for (BlockPos anchor : anchors) {
            terrainDependencies.observeFootprint(anchor, width, height);
            // Each point is the footprint centre at floor height, which may be fractional on slabs
            // or similar blocks.
            anchorCenters.add(new Vec3(anchor.getX() + width * 0.5,
                    PathNodeSurfaceHelper.getFloorLevel(level, anchor, width), anchor.getZ() + width * 0.5));
        }
        List<Vec3> centers = new ArrayList<>(anchorCenters);
        MarchTraversalProfile profile = initialProfile == null
                ? traversalProfile(members) : initialProfile;
        // Corridor and physical checks use the combined profile and record their reads in this
        // search's dependencies.
        MarchCorridorClearance corridor = new MarchCorridorClearance(
                level, members, representative, profile, preferredWidth);
        corridor.observeTerrain(terrainDependencies);
        MarchPhysicalAccess physicalAccess = new MarchPhysicalAccess(
                level, members, profile);
        physicalAccess.observeTerrain(terrainDependencies);
        for (int i = 0; i < centers.size(); i++) {
            // Shifts each point to the centre of a preferred-width anchor when one fits; a null
            // answer keeps the search-width centre.
            BlockPos preferred = preferredAnchor(level, representative, anchors.get(i), width, height,
                    preferredWidth, corridor, terrainDependencies);
            if (preferred == null) continue;
            // The floor height of the original point is kept; only X and Z move.
            Vec3 candidate = corridor.center(preferred, centers.get(i).y);
            // The first point may only move if the start can still reach it.
            if (i == 0 && !candidate.equals(centers.get(0))
                    && !physicalAccess.connects(from, candidate)) continue;
            centers.set(i, candidate);
        }
        // With a reserved route, a route starting next to the current position starts exactly there.
        if (!reservedRoute.isEmpty() && !anchorCenters.isEmpty()
                && from.distanceToSqr(anchorCenters.get(0)) < 2.0) {
            centers.set(0, from);
            anchorCenters.set(0, from);
        }
        // Revert shifted segments that are not physically clear, then recheck the previous one.
        int smoothIndex = 1;
        // Reverts shifted pairs that are not physically connected, then steps back one segment to
        // recheck it against the reverted point; for example, if points 2 and 3 moved and 2 to 3
        // is blocked, both revert and 1 to 2 is rechecked. Each revert restores a shifted point,
        // so the loop ends.
        while (smoothIndex < centers.size()) {
            boolean refined = !centers.get(smoothIndex - 1).equals(anchorCenters.get(smoothIndex - 1))
                    || !centers.get(smoothIndex).equals(anchorCenters.get(smoothIndex));
            if (!refined || clearSegment(centers.get(smoothIndex - 1), centers.get(smoothIndex),
                    physicalAccess)) {
                smoothIndex++;
                continue;
            }
            centers.set(smoothIndex - 1, anchorCenters.get(smoothIndex - 1));
            centers.set(smoothIndex, anchorCenters.get(smoothIndex));
            // The floor of 1 keeps the index on a valid segment.
            smoothIndex = Math.max(1, smoothIndex - 1);
        }
        List<Integer> widths = new ArrayList<>(centers.size());
        for (Vec3 center : centers) {
            BlockPos wideAnchor = anchor(center, preferredWidth);
            // Only points centred on a preferred-width anchor can get the full width.
            boolean canonicalCenter = Math.abs(center.x - (wideAnchor.getX() + preferredWidth * 0.5)) < 0.0001
                    && Math.abs(center.z - (wideAnchor.getZ() + preferredWidth * 0.5)) < 0.0001;
            if (canonicalCenter) terrainDependencies.observeFootprint(
                    wideAnchor, preferredWidth, height + 1);
            // A canonical point gets the full width if the footprint stands at that surface or the
            // corridor fits there; otherwise it gets the minimum width.
            boolean preferredClear = canonicalCenter && (MarchClearance.standableAtSurface(
                    level, representative, center, preferredWidth, height)
                    || corridor.fits(wideAnchor, center.y));
            widths.add(preferredClear ? preferredWidth : minimumWidth);
        }
        MarchRoute route = new MarchRoute(centers, widths);
        // Only completed routes are cached; snapshots are rebuilt each time.
        if (!partial) {
            completedRoute = route;
            if (routeDiagnosticsEnabled()) {
                // The log shows at most the first 128 entries of each list.
                int preview = Math.min(128, anchors.size());
                HywLogger.LOGGER.info("March | route_result formation={} search={} width={} "
                                + "preferred={} count={} raw={} centered={} widths={}",
                        debugFormation, Integer.toHexString(System.identityHashCode(debugToken)),
                        width, preferredWidth, anchors.size(), anchors.subList(0, preview),
                        centers.subList(0, preview), widths.subList(0, preview));
            }
        }
        return route;
    }

    /**
     * Records the connection with at least the search width and height, so a later block change in
     * that swept volume invalidates the result.
     */
    private boolean clearSegment(Vec3 start, Vec3 end,
            MarchPhysicalAccess physicalAccess) {
        // Record the cells behind this verdict so terrain changes there invalidate it.
        terrainDependencies.observeConnection(start, end,
                Math.max(minimumWidth, physicalWidth), Math.max(height, physicalHeight));
        return physicalAccess.connects(start, end);
    }

    static BlockPos preferredAnchor(ServerLevel level, BaseCombatEntity representative,
                                    BlockPos pathAnchor, int searchWidth, int height, int preferredWidth) {
        // Variant without corridor checks or dependency recording.
        return preferredAnchor(level, representative, pathAnchor, searchWidth, height, preferredWidth,
                null, null);
    }

    /** Picks a preferred-width anchor around the path anchor, or null when none fits. */
    static BlockPos preferredAnchor(ServerLevel level, BaseCombatEntity representative,
                                    BlockPos pathAnchor, int searchWidth, int height, int preferredWidth,
                                    MarchCorridorClearance corridor,
                                    PathTerrainDependencies dependencies) {
        // The floor is measured once on the search-width footprint and reused for every candidate
        // chooseAnchor offers.
        double floor = PathNodeSurfaceHelper.getFloorLevel(level, pathAnchor, searchWidth);
        return MarchCorridorClearance.chooseAnchor(pathAnchor, searchWidth, preferredWidth, candidate -> {
            if (dependencies != null) {
                dependencies.observeFootprint(candidate, preferredWidth, height + 1);
            }
            if (MarchClearance.standable(level, representative, candidate, preferredWidth, height)) {
                return candidate;
            }
            if (corridor != null && corridor.fits(candidate, floor)) {
                return candidate;
            }
            // On a partial-block floor, the anchor one block up may describe the same surface.
            if (floor <= pathAnchor.getY() + 0.0001 || floor >= pathAnchor.getY() + 1.0 - 0.0001) {
                return null;
            }
            BlockPos raised = candidate.above();
            // The raised anchor must be standable and its floor within 0.0626 of the original; a
            // slab floor at Y plus 0.5 measured from both anchors differs by 0 and is accepted.
            return MarchClearance.standable(level, representative, raised, preferredWidth, height)
                    && Math.abs(PathNodeSurfaceHelper.getFloorLevel(level, raised, preferredWidth)
                    - floor) <= 0.0626 ? raised : null;
        });
    }

    @Override
    public void close() {
        // Idempotent. A running search is marked cancelled before its trace ends; the finder,
        // fallback and any watch still owned are then closed.
        if (!closed) {
            if (status == GroupPathfinder.Status.IN_PROGRESS && !forcedFinished) {
                debugState = "cancelled";
            }
            finishDebug();
            closed = true;
            if (finder != null) finder.close();
            if (fallback != null) fallback.close();
            if (failureWatch != null) { failureWatch.close(); failureWatch = null; }
        }
    }

    /**
     * Evaluates nodes for the group footprint: combined maluses, loaded and standable checks, step
     * and fall limits, and extra costs for narrow corridors and the reserved route, with every
     * rejection reported by reason.
     */
    static final class Evaluator extends LadderAwareNodeEvaluator {
        private final ServerLevel serverLevel;
        private final List<BaseCombatEntity> members;
        /**
         * Combined malus per PathType ordinal; -1 marks a type no member may enter.
         */
        private final float[] maluses = new float[PathType.values().length];
        private final int width;
        private final int height;
        private final int preferredWidth;
        private final MarchCorridorClearance corridor;
        /**
         * Corridor cost per anchor, with the reads behind it kept alongside so a cache hit can
         * replay them into the dependencies.
         */
        private final Map<BlockPos, Float> corridorCosts = new HashMap<>();
        private final Map<BlockPos, long[]> corridorCostReads = new HashMap<>();
        /**
         * One member per distinct terrain behaviour, rebuilt at most once per game tick.
         */
        private List<BaseCombatEntity> terrainMembers = List.of();
        /**
         * Long.MIN_VALUE forces the next standability check to rebuild terrainMembers.
         */
        private long terrainTick = Long.MIN_VALUE;
        private final double gateRadius;
        private final double gateHeight;
        private final double stepHeight;
        private final int fallDistance;
        private final Set<BlockPos> reservedRoute;
        private BiConsumer<BlockPos, PathSearchRejection> rejectionObserver;
        private BooleanSupplier observeRejections = () -> false;
        private LoadedPathRegion queryRegion;
        private PathTerrainDependencies terrainDependencies;

        /**
         * Records the evaluator's base reads and the corridor's reads in the same dependency set.
         */
        void observeTerrain(PathTerrainDependencies dependencies) {
            this.terrainDependencies = dependencies;
            observeTerrainReads(dependencies);
            corridor.observeTerrain(dependencies);
        }

        private void observeTerrainAt(BlockPos pos) {
            if (terrainDependencies != null) terrainDependencies.observeFootprint(pos, width, height);
        }
        private BooleanSupplier diagnosticEnabled = () -> false;
        private Consumer<String> diagnostic = ignored -> {};

        @Override
        public void reportSearchRejection(int x, int y, int z,
                                          PathSearchRejection reason) {
            // Rejections are forwarded only while the search's observe condition holds; the
            // observer is set by the constructing search.
            if (observeRejections.getAsBoolean()) {
                rejectionObserver.accept(new BlockPos(x, y, z), reason);
            }
        }

        /**
         * Always returns false so callers can reject and return in one statement.
         */
        private boolean reject(BlockPos pos, PathSearchRejection reason) {
            reportSearchRejection(pos.getX(), pos.getY(), pos.getZ(), reason);
            return false;
        }

        /**
         * Reports nodes the base evaluator rejects, as unavailable when they leave the loaded region.
         */
        @Override
        protected Node findAcceptedNode(int x, int y, int z, int verticalDelta, double lastFeetY,
                                        Direction direction,
                                        PathType pathType) {
            // Nodes the base evaluator drops or gives a negative malus are reported as UNAVAILABLE
            // when their footprint leaves the loaded region, otherwise as EVALUATOR.
            Node node = super.findAcceptedNode(x, y, z, verticalDelta, lastFeetY, direction, pathType);
            if ((node == null || node.costMalus < 0.0F) && observeRejections.getAsBoolean()) {
                BlockPos pos = node == null ? new BlockPos(x, y, z) : node.asBlockPos();
                reject(pos, queryRegion == null || queryRegion.containsFootprint(pos, width)
                        ? PathSearchRejection.EVALUATOR : PathSearchRejection.UNAVAILABLE);
            }
            return node;
        }

        private static NodeEvaluator settings(BaseCombatEntity member) {
            // The member's own node evaluator, whose flags give its native door, float and fence
            // abilities.
            return member.getNavigation().getNodeEvaluator();
        }

        @Override
        public void refreshTerrainCaches(Predicate<Node> retain) {
            // Besides the base caches, corridor answers and terrain members are dropped so nothing
            // computed before the terrain change survives.
            super.refreshTerrainCaches(retain);
            corridorCosts.clear();
            corridorCostReads.clear();
            corridor.clearTerrainAnswers();
            terrainTick = Long.MIN_VALUE;
        }

        @Override
        public void prepare(PathNavigationRegion region, Mob mob) {
            super.prepare(region, mob);
            // Region containment is used only for a LoadedPathRegion; otherwise every rejection
            // counts as EVALUATOR.
            this.queryRegion = region instanceof LoadedPathRegion loaded ? loaded : null;
            // Plan with the search footprint rather than the mob's own bounds.
            entityWidth = width;
            entityDepth = width;
            entityHeight = height;
        }

        Evaluator(ServerLevel level, List<BaseCombatEntity> members, int width, int height,
                  int preferredWidth, Set<BlockPos> reservedRoute) {
            this(level, members, width, height, preferredWidth, reservedRoute,
                    traversalProfile(members));
        }

        private Evaluator(ServerLevel level, List<BaseCombatEntity> members, int width, int height,
                          int preferredWidth, Set<BlockPos> reservedRoute,
                          MarchTraversalProfile profile) {
            this.serverLevel = level;
            this.reservedRoute = reservedRoute;
            this.members = List.copyOf(members);
            this.width = width;
            this.height = height;
            this.preferredWidth = preferredWidth;
            this.corridor = new MarchCorridorClearance(
                    level, members, members.get(0), profile, preferredWidth);
            int backCompatibleWidth = profile.width();
            double physicalWidth = profile.physicalWidth();
            // Gate checks use the search width when it is wider than the profile width, else the
            // body width; width 3 with profile width 2 gives a gate radius of 1.5.
            double gateWidth = width > backCompatibleWidth
                    ? Math.max(width, physicalWidth) : physicalWidth;
            this.gateRadius = gateWidth * 0.5;
            this.gateHeight = profile.physicalHeight();
            this.stepHeight = profile.stepHeight();
            this.fallDistance = profile.fallDistance();
            // The highest malus of any member applies; a forbidden type for anyone forbids it for all.
            for (PathType type : PathType.values()) {
                // For example, member maluses 0 and 8 give 8, while 0, 8 and -1 give -1; a type
                // the profile forbids is forced to -1 afterwards.
                float malus = 0.0F;
                for (BaseCombatEntity member : members) {
                    float memberMalus = member.getPathfindingMalus(type);
                    if (memberMalus < 0.0F) { malus = -1.0F; break; }
                    malus = Math.max(malus, memberMalus);
                }
                malus = profile.forbiddenTypes().contains(type.name()) ? -1.0F : malus;
                maluses[type.ordinal()] = malus;
            }
            // Door, float and fence abilities come from the profile, so the group keeps only
            // abilities every member has.
            this.setCanOpenDoors(profile.opensDoors());
            this.setCanPassDoors(profile.passesDoors());
            this.setCanFloat(profile.floats());
            this.setCanWalkOverFences(profile.walksFences());
        }

        @Override
        protected double trapdoorBodyWidth() { return gateRadius * 2.0; }
        @Override
        protected double trapdoorBodyHeight() { return gateHeight; }
        @Override
        protected boolean useActualObstacleStart() { return false; }
        @Override
        protected boolean blocksGateEdge(Vec3 from, Vec3 to) {
            // Movement between two points is blocked when a gate frame crosses a body of the gate
            // radius and height.
            return GateIndex.frameBlocksMovement(serverLevel, from, to, gateRadius, gateHeight);
        }

        /**
         * Members with equal keys behave the same for terrain checks, so one of them is checked.
         */
        private record TerrainKey(
                Class<?> owner, Class<?> body, float width,
                float height, boolean floats, boolean inFluid, UUID customFluidOwner
        ) {}

        /**
         * Members with the same class, body size, float ability and fluid state share one check
         * per tick. Members of classes outside the mod's package keep their UUID in the key, so
         * each of them is checked separately; the map keeps the first member seen for each key.
         */
        private void refreshTerrainMembers() {
            long tick = serverLevel.getGameTime();
            if (terrainTick == tick) return;
            terrainTick = tick;
            Map<TerrainKey, BaseCombatEntity> representatives = new LinkedHashMap<>();
            for (BaseCombatEntity member : members) {
                Entity body = member.getCollisionSizeTarget();
                if (body == null) {
                    body = member;
                }
                representatives.putIfAbsent(new TerrainKey(member.getClass(), body.getClass(),
                        body.getBbWidth(), body.getBbHeight(), member.getNavigation().canFloat(),
                        body.isInWater(), member.getClass().getName()
                        .startsWith("minelio.hundred_years_war.") ? null : member.getUUID()), member);
            }
            terrainMembers = List.copyOf(representatives.values());
        }

        private boolean standable(BlockPos pos) {
            // The footprint is recorded before any check, so the verdict is invalidated by changes
            // there whatever it turns out to be.
            observeTerrainAt(pos);
            if (!GroupPathingManager.isLoadedClearance(serverLevel, pos, width, height)) {
                PathSearchRejection reason = PathSearchRejection.CLEARANCE;
                if (observeRejections.getAsBoolean()) {
                    // Chunks are scanned over the footprint padded by one block; any unloaded one
                    // turns the reason into UNAVAILABLE. The scan runs only when rejections are
                    // observed.
                    for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + width) >> 4; x++) {
                        for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + width) >> 4; z++) {
                            if (serverLevel.getChunkSource().getChunkNow(x, z) == null) {
                                reason = PathSearchRejection.UNAVAILABLE;
                            }
                        }
                    }
                }
                return reject(pos, reason);
            }
            refreshTerrainMembers();
            for (BaseCombatEntity member : terrainMembers) {
                // Every distinct terrain member must be supported at the anchor; one failure
                // rejects it for the whole group.
                if (!GroupPathingManager.isPathTargetSupported(serverLevel, member, pos, width, height)) {
                    return reject(pos, PathSearchRejection.SUPPORT);
                }
            }
            Vec3 feet = new Vec3(pos.getX() + width * 0.5, getFloorLevel(pos), pos.getZ() + width * 0.5);
            // Open trapdoors and gate frames are checked at the footprint centre; passing the feet
            // as both ends makes the gate check a standing test.
            if (OpenTrapdoorCollision.blocksPosition(
                    serverLevel, feet, gateRadius * 2.0, gateHeight)) return reject(pos, PathSearchRejection.TRAPDOOR);
            if (GateIndex.frameBlocksMovement(serverLevel, feet, feet, gateRadius, gateHeight)) {
                return reject(pos, PathSearchRejection.GATE);
            }
            return true;
        }

        @Override
        public boolean sameSurfaceNode(BlockPos sourcePos, BlockPos targetPos) {
            observeTerrainAt(sourcePos);
            observeTerrainAt(targetPos);
            // Floating members compare water surfaces by their floor levels.
            if (canFloat() && Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(serverLevel, sourcePos))
                    && Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(serverLevel, targetPos))) {
                return PathSurfaceSupport.sameSurface(sourcePos, targetPos, this::getFloorLevel);
            }
            return super.sameSurfaceNode(sourcePos, targetPos);
        }

        Node seed(BlockPos start) {
            observeTerrainAt(start);
            Node node = getNode(start.getX(), start.getY(), start.getZ());
            // The start node counts as water only for floating groups on a finite water floor; a
            // negative malus is clamped to 0 so a forbidden start type still yields a usable seed.
            node.type = canFloat()
                    && Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(serverLevel, start))
                    ? PathType.WATER : PathType.WALKABLE;
            node.costMalus = Math.max(0.0F, maluses[node.type.ordinal()]);
            return node;
        }

        @Override
        public int getNeighbors(Node[] output, Node source) {
            // The source is rechecked because terrain can change after it was queued; a source
            // that no longer fits yields no neighbours.
            if (!loaded(source.asBlockPos()) || !standable(source.asBlockPos())) return 0;
            // Accepted neighbours are compacted to the front of the same output array, and their
            // count is returned.
            int count = super.getNeighbors(output, source);
            int result = 0;
            double sourceFloor = getFloorLevel(source.asBlockPos());
            for (int i = 0; i < count; i++) {
                Node next = output[i];
                if (next == null || !loaded(next.asBlockPos())) continue;
                if (!standable(next.asBlockPos())) continue;
                if (terrainDependencies != null) {
                    terrainDependencies.observeEdge(source.asBlockPos(), next.asBlockPos(), width, height);
                }
                double rise = getFloorLevel(next.asBlockPos()) - sourceFloor;
                // With step 1.125 and fall 3 from floor 64: 65.0 passes, 65.5 rises too high, and
                // 60.0 falls too far.
                if (rise > stepHeight + 0.0001 || rise < -fallDistance) {
                    reject(next.asBlockPos(), PathSearchRejection.HEIGHT); continue;
                }
                float malus = maluses[next.type.ordinal()];
                if (malus < 0.0F) { reject(next.asBlockPos(), PathSearchRejection.MALUS); continue; }
                float corridorCost = corridorCost(next.asBlockPos());
                // Reserved-route anchors cost 16 extra, steering the search off the path already
                // taken.
                float backtrackCost = reservedRoute.contains(next.asBlockPos()) ? 16.0F : 0.0F;
                // The base evaluator's malus is kept when it is larger than the combined cost.
                next.costMalus = Math.max(next.costMalus, malus + corridorCost + backtrackCost);
                if (diagnosticEnabled.getAsBoolean()) {
                    diagnostic.accept("edge from=" + source.asBlockPos() + " to=" + next.asBlockPos()
                            + " floor=" + sourceFloor + " rise=" + rise + " step=" + stepHeight
                            + " type=" + next.type + " terrainCost=" + malus
                            + " corridorCost=" + corridorCost
                            + " backtrackCost=" + backtrackCost
                            + " effectiveCost=" + next.costMalus);
                }
                output[result++] = next;
            }
            return result;
        }

        private float corridorCost(BlockPos anchor) {
            // Extra cost where the preferred width does not fit; none when searching at full width.
            if (preferredWidth <= width) return 0.0F;
            Float cached = corridorCosts.get(anchor);
            if (cached != null) {
                if (terrainDependencies != null) {
                    terrainDependencies.replayReads(corridorCostReads.get(anchor));
                }
                return cached;
            }
            BooleanSupplier fitsWide = () -> MarchPathSearch.preferredAnchor(
                            serverLevel, members.get(0), anchor, width, height,
                            preferredWidth, corridor, terrainDependencies) != null;
            // The reads made while answering are captured so later cache hits can replay them into
            // the dependencies.
            boolean fits = terrainDependencies == null ? fitsWide.getAsBoolean()
                    : terrainDependencies.captureReads(fitsWide,
                    reads -> corridorCostReads.put(anchor, reads));
            float cost = fits ? 0.0F : 4.0F;
            corridorCosts.put(anchor, cost);
            return cost;
        }

        private boolean loaded(BlockPos pos) {
            // Both corners of the footprint must lie inside the world border.
            if (!serverLevel.getWorldBorder().isWithinBounds(pos)
                    || !serverLevel.getWorldBorder().isWithinBounds(pos.offset(width - 1, 0, width - 1))) {
                return reject(pos, PathSearchRejection.BOUNDS);
            }
            // Every chunk under the footprint must already be loaded; getChunkNow never triggers
            // loading.
            for (int x = pos.getX() >> 4; x <= (pos.getX() + width - 1) >> 4; x++) {
                for (int z = pos.getZ() >> 4; z <= (pos.getZ() + width - 1) >> 4; z++) {
                    if (serverLevel.getChunkSource().getChunkNow(x, z) == null) {
                        return reject(pos, PathSearchRejection.UNAVAILABLE);
                    }
                }
            }
            return true;
        }
    }
}
