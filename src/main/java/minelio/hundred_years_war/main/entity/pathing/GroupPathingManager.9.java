/*
 * Runs ground path searches for one anchor entity in small steps across server ticks, with each
 * tick's work drawn from a shared PathWorkBudget. A GroupPathTask is ticked repeatedly. It first
 * finishes any pending target adjustment, then builds its bounded search region, evaluator and
 * GroupPathfinder once. After that it handles terrain repair, route-reuse connector searches and
 * main search steps until a terminal Result comes back. Terrain reads are gathered into
 * PathTerrainDependencies and watched by ExhaustedPathResult, which either requests a repair or
 * fails the search when the world or the entity's traversal profile changes. The outcome is kept
 * in pathNodes, intersection, reachesTarget and failureReason.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;

public final class GroupPathingManager {
    /**
     * Level this manager works in; each GroupPathTask also holds its own level reference, and its
     * code uses that one.
     */
    private final ServerLevel level;

    /**
     * State of one search that runs over many ticks; tick must be called until it returns
     * something other than IN_PROGRESS, and the outcome fields are only meaningful after that.
     */
    private final class GroupPathTask {
        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        /**
         * Upper bound on search steps per tick; the main search always tries at least one step,
         * while the connector search uses this value unclamped.
         */
        private final int stepsPerTick;
        /**
         * Cost of one node expansion, charged against the tick's PathWorkBudget through
         * nodeCapacity and takeNode.
         */
        private final long nodeWork;
        private final int targetAdjustStepsPerTick;
        /**
         * Expansion cap given to the main pathfinder, lowered to at most 1600 when instantAccess
         * is set.
         */
        private final int maxExpandedNodes;
        /**
         * Blocks added on every side of the start/target bounding box to form the search region.
         */
        private final int searchPadding;
        private final int clearanceWidth;
        private final int clearanceHeight;
        /**
         * Breach capability captured for this search; tick fails the search as soon as the
         * anchor's current capability differs.
         */
        private final boolean breachCapable;
        private final GroupPathfinder.IntersectionChecker intersectionChecker;

        /**
         * Target the search actually runs toward; it may differ from targetPos once target
         * adjustment resolves a substitute, and it stays null if adjustment fails.
         */
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private boolean initialized;
        private boolean instantAccess;
        private PathSearchTrace trace;
        private PathSearchTrace connectorTrace;
        private String failureReason;
        private ReuseCandidate reuseCandidate;
        private Node reuseAnchorNode;
        private GroupPathfinder connectorPathfinder;
        private ExhaustedPathResult connectorWatch;
        /**
         * While non-null, the main search is not started or stepped.
         */
        private TargetAdjustmentSearch targetAdjustment;
        private ExhaustedPathResult searchWatch;
        /**
         * Repair count last logged, so each new terrain repair is logged once.
         */
        private int reportedRepairs;
        private MarchTraversalProfile searchProfile;
        /**
         * Traversal profile of the anchor captured for this search; a different current profile
         * fails the search with a terrain_ reason.
         */
        private final GroundPathReuseProfile reuseProfile;

        private LoadedPathRegion searchRegion;
        private LoadedPathRegion connectorRegion;
        private BlockPos searchMin;
        private BlockPos searchMax;
        private PathTerrainDependencies searchReads;
        private PathTerrainDependencies connectorReads;
        /**
         * Terrain reads that a merged result depends on, accumulated from the connector route and
         * the reused path.
         */
        private PathTerrainDependencies retainedReads = new PathTerrainDependencies();
        /**
         * Stays true only while every included read set can be shared; each contribution is ANDed
         * in.
         */
        private boolean reusableTerrain = true;

        /**
         * MERGED means the path joins another route through intersection, PARTIAL means the search
         * ended with a path that does not reach the target, and only IN_PROGRESS is non-terminal.
         */
        private enum Result {
            IN_PROGRESS, FOUND, MERGED, PARTIAL, FAILED
        }

        private Result tick(PathWorkBudget work) {
            // Abort when the anchor's gate breach capability no longer matches the search.
            if (breachCapable
                    != CastleGateEntity.hasBreachCapability(anchor.entity)) {
                failureReason = "gate_breach_capability_changed";
                cancel();
                return Result.FAILED;
            }
            // With no node capacity left in this tick's budget, nothing runs, not even target
            // adjustment.
            if (work.nodeCapacity(nodeWork) == 0) return Result.IN_PROGRESS;
            Result adjusting = tickTargetAdjustment(work);
            if (adjusting != Result.IN_PROGRESS) return adjusting;
            // Either the adjustment is still running or it used up this tick's node budget, so the
            // main search starts on a later tick.
            if (targetAdjustment != null || !work.hasNodes()) {
                return Result.IN_PROGRESS;
            }
            // Initialization runs once. Some failure paths, such as a null region, set no reason,
            // hence the invalid_endpoints default.
            if (!initialized && !initPathfinder()) {
                if (failureReason == null) failureReason = "invalid_endpoints";
                return Result.FAILED;
            }
            // Checked before any stepping so that a changed traversal profile or invalidated
            // watched terrain stops the search before more work is spent on it.
            if (searchWatch != null
                    && (!reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity))
                    || !searchWatch.validFor(List.of(anchor.entity)))) {
                failureReason = "terrain_" + searchWatch.invalidationReason();
                cancel(); return Result.FAILED;
            }
            if (trace != null && pathfinder != null) trace.sync(pathfinder);
            // While the pathfinder repairs terrain, each tick spends one repair token on a single
            // step and no normal expansion happens.
            if (pathfinder != null && pathfinder.repairingTerrain()) {
                if (trace != null) trace.status("terrain_repair",
                    pathfinder.expandedNodes(), pathfinder.frontierSize());
                if (!work.takeRepair()) return Result.IN_PROGRESS;
                if (pathfinder.step(1) == GroupPathfinder.Status.FAILED) {
                    failureReason = pathfinder.stopReason().name()
                        .toLowerCase(Locale.ROOT);
                    cancel(); return Result.FAILED;
                }
                if (pathfinder.terrainRepairs() != reportedRepairs) {
                    reportedRepairs = pathfinder.terrainRepairs();
                    logDebug(level, "GroupPath | terrain_repaired entity={} repairs={} " +
                        "removed={} reopened={} expanded={}", anchor.entity.getUUID(),
                        reportedRepairs, pathfinder.lastRepairRemoved(),
                        pathfinder.lastRepairReopened(), pathfinder.expandedNodes());
                }
                // Drop the reuse anchor once the finished repair has left it unreachable.
                if (!pathfinder.repairingTerrain()
                        && reuseAnchorNode != null
                        && !pathfinder.isReachable(reuseAnchorNode)) {
                    resetReuseState();
                }
                return Result.IN_PROGRESS;
            }

            // Route reuse gets the budget before the main search; while a reuse attempt is pending
            // the main search pauses.
            Result reuseResult = tickRouteReuse(work);
            if (reuseResult != Result.IN_PROGRESS) return reuseResult;
            if (reusePending()) return Result.IN_PROGRESS;

            if (trace != null && pathfinder != null) trace.sync(pathfinder);
            GroupPathfinder pathfinderRef = pathfinder;
            if (pathfinderRef == null) { failureReason = "missing_pathfinder"; return Result.FAILED; }
            // Math.max keeps at least one iteration when stepsPerTick is zero or negative; the
            // loop also ends as soon as the budget refuses another node.
            int iterations = Math.max(1, this.stepsPerTick);
            for (int index = 0; index < iterations && work.takeNode(nodeWork); index++) {
                GroupPathfinder.Status status = pathfinderRef.step(1);
                if (trace != null && pathfinderRef.getLastPopped() != null) {
                    BlockPos visited = pathfinderRef.getLastPopped().asBlockPos();
                    trace.record(visited);
                }
                // Every popped node is reported so the watch knows which cells the search has
                // explored.
                if (searchWatch != null && pathfinderRef.getLastPopped() != null) {
                    searchWatch.observe(pathfinderRef.getLastPopped().asBlockPos());
                }
                // Runs for every terminal status, before that status is handled below.
                if (status != GroupPathfinder.Status.IN_PROGRESS) finishFailureWatch(pathfinderRef);
                if (status == GroupPathfinder.Status.IN_PROGRESS) {
                    Node current = pathfinderRef.getLastPopped();
                    // A popped node may open a reuse probe; the probe is ticked right away, and
                    // the main search yields while it is pending.
                    if (current != null && tryStartReuseProbe(current)) {
                        reuseResult = tickRouteReuse(work);
                        if (reuseResult != Result.IN_PROGRESS) return reuseResult;
                        if (reusePending()) return Result.IN_PROGRESS;
                    }
                    continue;
                }
                // Any other terminal status is a failure; the reason is the pathfinder's stop
                // reason enum name in lower case.
                if (status != GroupPathfinder.Status.FOUND
                        && status != GroupPathfinder.Status.MERGED
                        && status != GroupPathfinder.Status.PARTIAL) {
                    closePathfinder();
                    resetReuseState();
                    failureReason = pathfinderRef.stopReason().name()
                        .toLowerCase(Locale.ROOT);
                    if (debugEnabled(level)) {
                        Node last = pathfinderRef.getLastPopped();
                        logDebug(level,
                            "GroupPathDiag | search_failed entity={} reason={} start={} target={} " +
                                "lastNode={} lastDetail={} targetDetail={} expandedLimit={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            failureReason, startPos, pathTargetPos,
                            last == null ? null : last.asBlockPos(),
                            last == null ? "null" : describePathPoint(level, anchor.entity, last.asBlockPos(), clearanceWidth, clearanceHeight),
                            describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight),
                            maxExpandedNodes);
                    }
                    return Result.FAILED;
                }
                // The path is taken before closePathfinder runs; the local pathfinderRef is still
                // used afterwards for getIntersection.
                List<BlockPos> nodes = pathfinderRef.buildPath();
                pathNodes = nodes;
                closePathfinder();
                if (nodes == null || nodes.isEmpty()) {
                    failureReason = "empty_path";
                    return Result.FAILED;
                }
                // Kept as a separate ArrayList so later changes to pathNodes do not touch the list
                // the pathfinder returned.
                pathNodes = new ArrayList<>(nodes);
                if (status == GroupPathfinder.Status.MERGED) {
                    intersection = pathfinderRef.getIntersection();
                    // For a merge, reaching the target depends on the joined route; a null
                    // intersection counts as not reaching it.
                    reachesTarget = intersection != null && intersection.reachesTarget();
                    resetReuseState();
                    return Result.MERGED;
                }
                // PARTIAL leaves reachesTarget false and FOUND sets it true.
                reachesTarget = status == GroupPathfinder.Status.FOUND;
                resetReuseState();
                return status == GroupPathfinder.Status.PARTIAL
                    ? Result.PARTIAL : Result.FOUND;
            }
            if (trace != null) trace.status("running", pathfinderRef.expandedNodes(),
                pathfinderRef.frontierSize());
            return Result.IN_PROGRESS;
        }

        /**
         * Returns IN_PROGRESS both while adjusting and after a successful adjustment; tick tells
         * these apart by whether targetAdjustment has been cleared.
         */
        private Result tickTargetAdjustment(PathWorkBudget work) {
            if (targetAdjustment == null) return Result.IN_PROGRESS;
            if (anchor.entity == null || anchor.entity.isRemoved()) {
                failureReason = "missing_anchor"; return Result.FAILED;
            }
            // Bounded by both limits: with targetAdjustStepsPerTick 8 and a budget capacity of 3
            // nodes, at most 3 advance(1) calls are made.
            int allowance = Math.min(targetAdjustStepsPerTick, work.nodeCapacity(nodeWork));
            if (allowance == 0) return Result.IN_PROGRESS;
            boolean done = false;
            for (int i = 0; i < allowance && work.takeNode(nodeWork); i++) {
                done = targetAdjustment.advance(1);
                if (done) break;
            }
            if (!done) return Result.IN_PROGRESS;
            // The adjustment is dropped whether or not it resolved, so a null target is final for
            // this task.
            pathTargetPos = targetAdjustment.getResolvedTarget();
            targetAdjustment = null;
            if (pathTargetPos == null) {
                failureReason = "target_adjust_exhausted";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | target_adjust_failed entity={} originalTarget={} clearance={}x{}",
                        anchor.entity == null ? null : anchor.entity.getUUID(), targetPos, clearanceWidth, clearanceHeight);
                }
                return Result.FAILED;
            }
            if (debugEnabled(level)) {
                logDebug(level,
                    "GroupPathDiag | target_adjust_done entity={} adjustedTarget={} detail={}",
                    anchor.entity == null ? null : anchor.entity.getUUID(), pathTargetPos,
                    describePathPoint(level, anchor.entity, pathTargetPos, clearanceWidth, clearanceHeight));
            }
            return Result.IN_PROGRESS;
        }

        private BlockPos startPos;

        /**
         * Builds the search box, region, evaluator, pathfinder, terrain watch and trace in that
         * order; the later steps all share the same reads object.
         */
        private boolean initPathfinder() {
            if (anchor.entity == null || anchor.entity.isRemoved()) { failureReason = "missing_anchor"; return false; }
            // The local startPos shadows the field and is copied into it, so the failure log in
            // tick can report it.
            BlockPos startPos = getEntityPathingBlockPos(anchor.entity);
            this.startPos = startPos;
            BlockPos target = pathTargetPos;
            if (target == null) {
                failureReason = "missing_target";
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                failureReason = "target_out_of_world";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} start={} target={} worldY={}..{}",
                        failureReason, anchor.entity.getUUID(), startPos, target, worldMin, worldMax);
                }
                return false;
            }

            // Example: start (0,64,0), target (10,70,-5) and padding 4 give X -4..14, Z -9..4 and
            // Y 60..74, with Y clamped to the world's build range.
            int minX = Math.min(startPos.getX(), target.getX()) - searchPadding;
            int maxX = Math.max(startPos.getX(), target.getX()) + searchPadding;
            int minZ = Math.min(startPos.getZ(), target.getZ()) - searchPadding;
            int maxZ = Math.max(startPos.getZ(), target.getZ()) + searchPadding;
            int minY = Mth.clamp(Math.min(startPos.getY(), target.getY()) - searchPadding, worldMin, worldMax);
            int maxY = Mth.clamp(Math.max(startPos.getY(), target.getY()) + searchPadding, worldMin, worldMax);
            if (minY > maxY) { int tmp = minY; minY = maxY; maxY = tmp; }
            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                failureReason = "navigation_region_too_large";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} start={} target={} bounds=({}, {}, {})..({}, {}, {})",
                        failureReason, anchor.entity.getUUID(), startPos, target,
                        minX, minY, minZ, maxX, maxY, maxZ);
                }
                return false;
            }

            LoadedPathRegion region = LoadedPathRegion.create(
                level, new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ),
                startPos, 1024);
            // A null region fails without setting a reason, so tick reports invalid_endpoints.
            if (region == null) return false;
            PathTerrainDependencies reads = new PathTerrainDependencies();
            // Region reads and evaluator reads both feed this one dependency set, which
            // searchWatch and trackTerrain then use.
            region.observeReads(reads::observe, null);
            region.recordSharedTerrain();
            searchRegion = region; searchMin = new BlockPos(minX, minY, minZ);
            searchMax = new BlockPos(maxX, maxY, maxZ); searchReads = reads;
            evaluator = new LadderAwareNodeEvaluator();
            ((LadderAwareNodeEvaluator) evaluator)
                    .observeTerrainReads(reads);
            ((LadderAwareNodeEvaluator) evaluator).setAllowGateBreach(true);
            applyNavigationSettings(anchor.entity, evaluator);
            evaluator.prepare(region, anchor.entity);
            Node start = evaluator.getStart();
            // The evaluator may choose a start node other than startPos, so its Y is checked
            // against the clamped bounds.
            if (start == null || start.y < minY || start.y > maxY) {
                failureReason = start == null ? "missing_start_node" : "start_node_out_of_bounds";
                if (debugEnabled(level)) {
                    logDebug(level,
                        "GroupPathDiag | init_failed reason={} entity={} logicalStart={} evaluatorStart={} target={} startDetail={} targetDetail={} boundsY={}..{}",
                        failureReason, anchor.entity.getUUID(), startPos,
                        start == null ? null : start.asBlockPos(), target,
                        describePathPoint(level, anchor.entity, startPos, clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minY, maxY);
                }
                // The evaluator is released and cleared on this failure so a later attempt does
                // not reuse a prepared evaluator.
                evaluator.done(); evaluator = null;
                return false;
            }
            if (debugEnabled(level)) {
                logDebug(level,
                    "GroupPathDiag | init_ok entity={} logicalStart={} evaluatorStart={} target={} clearance={}x{} startDetail={} targetDetail={} bounds=({}, {}, {})..({}, {}, {})",
                    anchor.entity.getUUID(), startPos, start.asBlockPos(), target,
                        clearanceWidth, clearanceHeight,
                        describePathPoint(level, anchor.entity, start.asBlockPos(), clearanceWidth, clearanceHeight),
                        describePathPoint(level, anchor.entity, target, clearanceWidth, clearanceHeight),
                        minX, minY, minZ, maxX, maxY, maxZ);
            }
            // With instantAccess, a cap of 5000 becomes 1600 while a cap of 1000 stays 1000.
            pathfinder = new GroupPathfinder(evaluator, start, target,
                    this.instantAccess ? Math.min(1_600, maxExpandedNodes) : maxExpandedNodes, minX, maxX, minZ, maxZ,
                    minY, maxY, 0, intersectionChecker);
            // Max corners get +1 so the box covers the whole volume of the boundary blocks.
            AABB bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
            searchProfile = MarchPathSearch.traversalProfile(List.of(anchor.entity));
            searchWatch = new ExhaustedPathResult(level, bounds, clearanceWidth,
                startPos, List.of(anchor.entity), reads);
            searchWatch.observe(start.asBlockPos());
            LadderAwareNodeEvaluator terrainEvaluator = (LadderAwareNodeEvaluator) evaluator;
            // When tracked terrain changes, the evaluator caches are refreshed, and the start cell
            // is re-read and rechecked for clearance before the search continues.
            pathfinder.trackTerrain(reads, terrainEvaluator::refreshTerrainCaches,
                () -> { terrainEvaluator.terrainNode(start.asBlockPos());
                    return isPathTargetValid(level, anchor.entity, start.asBlockPos(),
                        clearanceWidth, clearanceHeight); });
            // Invalidations the watch sees become repair requests on the pathfinder rather than
            // immediate failures.
            searchWatch.repairWith(pathfinder::requestTerrainRepair);
            BlockPos debugMin = new BlockPos(minX, minY, minZ);
            BlockPos debugMax = new BlockPos(maxX, maxY, maxZ);
            trace = new PathSearchTrace(level, anchor.entity.getUUID(),
                "ground-main", Vec3.atBottomCenterOf(startPos),
                Vec3.atBottomCenterOf(target),
                () -> region.debugBounds(debugMin, debugMax, startPos.getY() + 1),
                terrainEvaluator::searchFootprint);
            trace.sync(pathfinder);
            initialized = true;
            return true;
        }

        /**
         * Steps the connector search from the reuse anchor toward a cached route, and on success
         * splices the main prefix onto that route's tail.
         */
        private Result tickConnector(PathWorkBudget work) {
            if (connectorPathfinder == null) return Result.IN_PROGRESS;
            // The attempt is abandoned when the candidate is gone or retired, the anchor is no
            // longer reachable, the path is no longer usable for this task, or connector terrain
            // is invalid. The logged reason follows that order.
            if (reuseCandidate == null || reuseAnchorNode == null
                    || reuseCandidate.path.retired
                    || pathfinder == null || !pathfinder.isReachable(reuseAnchorNode)
                    || !reuseCandidate.path.usable(this)
                    || connectorWatch != null
                        && !connectorWatch.validFor(List.of(anchor.entity))) {
                logDebug(level,
                        "GroupPath | reuse_cancel entity={} cache={} reason={}", anchor.entity.getUUID(),
                        reuseCandidate == null ? -1L : reuseCandidate.path.id,
                        reuseCandidate == null || reuseAnchorNode == null
                                ? "missing_candidate"
                                : reuseCandidate.path.retired ? "invalidated_path"
                                : pathfinder != null && pathfinder.isReachable(reuseAnchorNode)
                                ? "connector_terrain_changed"
                                : "detached_anchor");
                closeConnectorPathfinder();
                resetReuseState();
                // Cancelling reuse is not a failure, so the main search continues on later ticks.
                return Result.IN_PROGRESS;
            }
            if (connectorTrace != null) connectorTrace.sync(connectorPathfinder);
            boolean repairing = connectorPathfinder.repairingTerrain();
            // A repairing connector needs a repair token and takes exactly one step without
            // charging node budget.
            if (repairing && !work.takeRepair()) return Result.IN_PROGRESS;
            int iterations = repairing ? 1
                : Math.min(stepsPerTick, work.nodeCapacity(nodeWork));
            for (int index = 0; index < iterations
                    && (repairing || work.takeNode(nodeWork)); index++) {
                GroupPathfinder.Status status = connectorPathfinder.step(1);
                if (connectorTrace != null) {
                    if (!repairing && connectorPathfinder.getLastPopped() != null) {
                        connectorTrace.record(connectorPathfinder.getLastPopped()
                            .asBlockPos());
                    }
                    connectorTrace.status(repairing ? "terrain_repair" : "running",
                        connectorPathfinder.expandedNodes(),
                        connectorPathfinder.frontierSize());
                }
                if (status == GroupPathfinder.Status.IN_PROGRESS) continue;
                if (status == GroupPathfinder.Status.FOUND) {
                    List<BlockPos> connectorNodes = connectorPathfinder.buildPath();
                    int connectorExpanded = connectorPathfinder.expandedNodes();
                    // Only the reads under the connector route's clearance footprint are retained,
                    // not everything the connector search touched.
                    if (connectorNodes != null && connectorReads != null) {
                        PathTerrainDependencies used = connectorReads.forRoute(
                            connectorNodes, clearanceWidth, clearanceHeight);
                        retainedReads.include(used);
                        reusableTerrain &= connectorRegion.canShareReads(used.queriedCells());
                    }
                    closeConnectorPathfinder();
                    if (connectorNodes == null || connectorNodes.isEmpty()) {
                        markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                    }
                    // The result is the main path up to the reuse anchor plus a tail built from
                    // the connector and the cached route; if either part is empty, the reuse
                    // fails.
                    List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                    List<BlockPos> tail = buildReuseTail(reuseCandidate, connectorNodes);
                    if (prefix == null || prefix.isEmpty()
                            || tail == null || tail.isEmpty()) {
                        markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                    }
                    logDebug(level,
                        "GroupPath | reuse_merged entity={} cache={} mainExpanded={} " +
                            "connectorExpanded={} sharedNodes={} reached={}",
                        anchor.entity.getUUID(), reuseCandidate.path.id,
                        pathfinder.expandedNodes(), connectorExpanded,
                        reuseCandidate.endIndex - reuseCandidate.intersectionIndex + 1,
                        status == GroupPathfinder.Status.FOUND);
                    retainedReads.include(reuseCandidate.path.reads);
                    reusableTerrain &= reuseCandidate.path.reusableTerrain;
                    // The prefix becomes pathNodes and the spliced tail becomes the intersection
                    // route, which joins at the candidate's intersectionIndex.
                    this.pathNodes = prefix;
                    this.reachesTarget = true;
                    this.intersection = new GroupPathfinder.IntersectionResult(
                        tail, reuseCandidate.intersectionIndex, this.reachesTarget);
                    closePathfinder(); resetReuseState(); return Result.MERGED;
                }
                closeConnectorPathfinder();
                // A non-FOUND connector either retries another branch or marks the reuse as
                // failed; both keep the main search going.
                if (retryTerminalBranch()) return Result.IN_PROGRESS;
                markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
            }
            return Result.IN_PROGRESS;
        }
    }
}
