/*
 * Runs server-side group path searches that can reuse routes already held in a per-manager global
 * path cache instead of searching every block again. When the main search expands a node, a
 * budgeted probe of the cache picks the best cached route that crosses it. The task then re-walks
 * part of that route with a fresh evaluator to confirm it still holds, and either merges with it
 * directly or starts a bounded connector search from a branch node on it to the target. Reuse
 * state, borrower counts and terrain-read sets are shared across these steps, and resetReuseState
 * is the one place that releases them all together.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;

public final class GroupPathingManager {
    private final ServerLevel level;
    /**
     * One cache per manager, so every GroupPathTask of the same manager probes and borrows from
     * the same set of cached routes.
     */
    private final GlobalPathCache globalCache = new GlobalPathCache();

    /**
     * A cached route chosen by a probe: intersectionIndex is where the main search meets it,
     * endIndex is the node a connector branches from, and endDistSq is that node's squared
     * distance to the target.
     */
    private static final class ReuseCandidate {
        private final CachedPath path;
        private final int intersectionIndex;
        private final int endIndex;
        private final double endDistSq;

        private ReuseCandidate(CachedPath path, int intersectionIndex, int endIndex, double endDistSq) {
            this.path = path;
            this.intersectionIndex = intersectionIndex;
            this.endIndex = endIndex;
            this.endDistSq = endDistSq;
        }
    }

    /**
     * Points at one node of a cached route, by index, for an exact-position hit.
     */
    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Per-anchor search state. Reuse runs as a chain of probe, then validation, then connector,
     * and only one reuse attempt is live at a time.
     */
    private final class GroupPathTask {
        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private boolean initialized;
        private PathSearchTrace connectorTrace;
        private final int stepsPerTick;
        private final long nodeWork;
        private ReuseCandidate reuseCandidate;
        private boolean terminalBranchTried;
        private Node reuseAnchorNode;
        private GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private ExhaustedPathResult connectorWatch;
        private boolean reuseConstraintReported;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private FailedQuery failedQuery;
        private final GroundPathReuseProfile reuseProfile;
        /**
         * Ids of cached routes that failed validation or connection for this task. Entries are
         * only added in the shown code, never removed.
         */
        private final Set<Long> rejectedReuse = new HashSet<>();
        private LoadedPathRegion connectorRegion;
        private BlockPos searchMin;
        private BlockPos searchMax;
        private PathTerrainDependencies connectorReads;
        /**
         * Terrain reads of every reused route piece are merged here, and reusableTerrain is ANDed
         * with each piece, so a single non-shareable piece marks the whole result as
         * non-shareable.
         */
        private PathTerrainDependencies retainedReads = new PathTerrainDependencies();
        private boolean reusableTerrain = true;
        private RouteValidation validation;

        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
        }

        /**
         * Builds the connector search from a cached route node to pathTargetPos. Returns false,
         * leaving no connector, when the anchor is gone, either end is outside build height, the
         * box is empty or unreasonable, or no region loads.
         */
        private boolean initConnectorPathfinder(BlockPos startPos) {
            if (startPos == null || anchor.entity == null || anchor.entity.isRemoved()) {
                return false;
            }
            int worldMin = level.getMinBuildHeight();
            int worldMax = level.getMaxBuildHeight() - 1;
            BlockPos target = pathTargetPos;
            if (target.getY() < worldMin || target.getY() > worldMax) {
                return false;
            }
            if (startPos.getY() < worldMin || startPos.getY() > worldMax) {
                return false;
            }
            // Box is the start-target span padded by 16 and clamped to the task's search bounds.
            // For example, start (0,64,0) and target (40,70,10) give x -16..56, y 48..86 and z
            // -16..26 before clamping.
            int margin = 16;
            int minX = Math.max(searchMin.getX(), Math.min(startPos.getX(), target.getX()) - margin);
            int maxX = Math.min(searchMax.getX(), Math.max(startPos.getX(), target.getX()) + margin);
            int minZ = Math.max(searchMin.getZ(), Math.min(startPos.getZ(), target.getZ()) - margin);
            int maxZ = Math.min(searchMax.getZ(), Math.max(startPos.getZ(), target.getZ()) + margin);
            int minY = Math.max(searchMin.getY(), Math.min(startPos.getY(), target.getY()) - margin);
            int maxY = Math.min(searchMax.getY(), Math.max(startPos.getY(), target.getY()) + margin);
            // Clamping to searchMin/searchMax can invert a range when both ends lie outside the
            // allowed search box.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                return false;
            }
            if (!isNavigationRegionReasonable(minX, maxX, minY, maxY, minZ, maxZ)) {
                return false;
            }
            LoadedPathRegion region = LoadedPathRegion.create(
                    level,
                    new BlockPos(minX, minY, minZ),
                    new BlockPos(maxX, maxY, maxZ),
                    startPos);
            if (region == null) {
                return false;
            }
            PathTerrainDependencies reads = new PathTerrainDependencies();
            connectorReads = reads;
            connectorRegion = region;
            // Region terrain is recorded as shared, and every block it serves is logged into
            // reads, so the connector's dependencies can later be merged or watched.
            region.recordSharedTerrain(); region.observeReads(reads::observe, null);
            LadderAwareNodeEvaluator connectEvaluator = new LadderAwareNodeEvaluator();
            connectEvaluator.observeTerrainReads(reads);
            connectEvaluator.setAllowGateBreach(true);
            applyNavigationSettings(anchor.entity, connectEvaluator);
            connectEvaluator.prepare(region, anchor.entity);
            Node start = connectEvaluator.terrainNode(startPos);
            // terrainNode may settle the start on a different y than startPos, so the resolved
            // node is re-checked against the box and the evaluator is released on failure.
            if (start.y < minY || start.y > maxY) {
                connectEvaluator.done();
                return false;
            }
            connectorPathfinder = new GroupPathfinder(
                    connectEvaluator, start, target, 1600,
                    minX, maxX, minZ, maxZ, minY, maxY,
                    0, null);
            // AABB max is exclusive, so +1 makes the watched volume cover the last block row of
            // the box.
            connectorWatch = new ExhaustedPathResult(level,
                    new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1),
                    clearanceWidth,
                    startPos, List.of(anchor.entity), reads);
            // On terrain change the evaluator caches are refreshed, and the start is accepted only
            // if it is still a valid standing spot for the anchor's clearance.
            connectorPathfinder.trackTerrain(
                    reads, connectEvaluator::refreshTerrainCaches,
                    () -> {
                        connectEvaluator.terrainNode(start.asBlockPos());
                        return isPathTargetValid(
                                level, anchor.entity, start.asBlockPos(),
                                clearanceWidth, clearanceHeight);
                    });
            // Changes seen by the watch are routed to the connector so it can repair its search,
            // rather than only being recorded.
            connectorWatch.repairWith(connectorPathfinder::requestTerrainRepair);

            // Bounds are captured here so the debug supplier keeps these exact corners.
            BlockPos debugMin = new BlockPos(minX, minY, minZ);
            BlockPos debugMax = new BlockPos(maxX, maxY, maxZ);

            connectorTrace = new PathSearchTrace(
                    level,
                    anchor.entity.getUUID(),
                    "ground-connector",
                    Vec3.atBottomCenterOf(startPos),
                    Vec3.atBottomCenterOf(target),
                    () -> region.debugBounds(
                            debugMin,
                            debugMax,
                            startPos.getY() + 1),
                    connectEvaluator::searchFootprint
            );
            connectorTrace.sync(connectorPathfinder);

            return true;
        }

        /**
         * Joins the cached route up to the branch with the connector result. Cached [A,B,C,D] with
         * endIndex 2 and connector [C,E,F] give [A,B,C,E,F], because the repeated C is skipped.
         * Returns null on a bad index or a missing input.
         */
        private List<BlockPos> buildReuseTail(ReuseCandidate candidate, List<BlockPos> connectorNodes) {
            if (candidate == null || candidate.path == null || connectorNodes == null) {
                return null;
            }
            List<BlockPos> cachedNodes = candidate.path.nodes;
            if (cachedNodes.isEmpty()) {
                return null;
            }
            int connectIndex = candidate.endIndex;
            if (connectIndex < 0 || connectIndex >= cachedNodes.size()) {
                return null;
            }
            List<BlockPos> tail = new ArrayList<>(connectIndex + 1 + connectorNodes.size());
            for (int i = 0; i <= connectIndex; i++) {
                tail.add(cachedNodes.get(i));
            }
            // The tail must still contain the intersection, otherwise the main path would have no
            // node to join at.
            if (candidate.intersectionIndex < 0 || candidate.intersectionIndex >= tail.size()) {
                return null;
            }
            int startIndex = 0;
            if (!connectorNodes.isEmpty() && connectorNodes.get(0).equals(tail.get(tail.size() - 1))) {
                startIndex = 1;
            }
            for (int i = startIndex; i < connectorNodes.size(); i++) {
                tail.add(connectorNodes.get(i));
            }
            return tail;
        }

        /**
         * The watch is closed even when no connector exists. The trace reports "cancelled" if the
         * connector had not stopped on its own, otherwise the lowercased stop reason.
         */
        private void closeConnectorPathfinder() {
            if (connectorWatch != null) {
                connectorWatch.close();
                connectorWatch = null;
            }
            if (connectorPathfinder == null) {
                return;
            }
            if (connectorTrace != null) {
                connectorTrace.finish(
                        connectorPathfinder.stopReason() == GroupPathfinder.StopReason.NONE
                                ? "cancelled"
                                : connectorPathfinder.stopReason().name().toLowerCase(Locale.ROOT),
                        connectorPathfinder.expandedNodes(),
                        connectorPathfinder.frontierSize());
            }
            connectorPathfinder.close();
            connectorPathfinder = null;
        }

        /**
         * Advances the cache probe within this tick's probe budget. Once the probe finishes, it
         * either starts validation of the chosen route, finishes reuse at once, or drops reuse and
         * lets the main search go on.
         */
        private Result tickReuseProbe(PathWorkBudget work) {
            if (reuseProbe == null || reuseAnchorNode == null) {
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            if (work.probeRemaining() == 0) {
                return Result.IN_PROGRESS;
            }
            int before = reuseProbe.checked;
            // At most 64 entries per call, and only the entries actually checked are charged to
            // the budget.
            boolean done = globalCache.advanceReuseProbe(
                    reuseProbe,
                    Math.min(64, work.probeRemaining()),
                    level.getGameTime());
            work.chargeProbe(reuseProbe.checked - before);
            if (!done) {
                return Result.IN_PROGRESS;
            }
            GlobalPathCache.ReuseProbe completedProbe = reuseProbe;
            ReuseCandidate candidate = completedProbe.getBestCandidate();
            // Borrowing raises the route's borrower count; resetReuseState lowers it again. A
            // retired route is never borrowed, so reuseCandidate stays null and nothing is lowered
            // for it later.
            if (candidate != null && !candidate.path.retired) {
                candidate.path.borrowers++;
                reuseCandidate = candidate;
            }
            // Cleared before closing so reusePending no longer sees a probe.
            reuseProbe = null;
            completedProbe.close();
            if (candidate == null || candidate.path.retired) {
                logDebug(level, "GroupPath | reuse_probe_end entity={} reason={} scanned={}",
                        anchor.entity.getUUID(), candidate == null ? "no_candidate" : "invalidated_path",
                        completedProbe.scanIndex);
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            // A branch before the entry point would mean walking the cached route backwards, so
            // that route is rejected for this task.
            if (candidate.endIndex < candidate.intersectionIndex) {
                rejectedReuse.add(candidate.path.id);
                resetReuseState();
                return Result.IN_PROGRESS;
            }
            // With the same geometry and shareable terrain, only the part up to actorPrefixEnd is
            // re-walked. Intersection 5, end 20 and prefix end 12 validate 5..12; otherwise 5..20.
            // When nothing lies past the intersection, reuse finishes now.
            boolean sameGeometry = reuseProfile.sameGeometry(candidate.path.profile);
            int validateTo = sameGeometry && candidate.path.reusableTerrain
                    ? Math.min(candidate.endIndex, candidate.path.actorPrefixEnd)
                    : candidate.endIndex;
            if (validateTo > candidate.intersectionIndex) {
                validation = new RouteValidation(candidate.intersectionIndex, validateTo);
                // The region could not be built or the origin node is blocked, so this route is
                // rejected.
                if (!validation.initialized) {
                    markReuseFailed();
                    resetReuseState();
                }
                return Result.IN_PROGRESS;
            }
            return finishRouteReuse();
        }

        private boolean reusePending() {
            return reuseProbe != null || validation != null || connectorPathfinder != null;
        }

        /**
         * Order matters: probe, then validation, then connector. A probe that finished this tick
         * and handed off to validation falls through, so validation can start in the same tick.
         */
        private Result tickRouteReuse(PathWorkBudget work) {
            if (reuseProbe != null) {
                Result result = tickReuseProbe(work);
                if (result != Result.IN_PROGRESS || reuseProbe != null) {
                    return result;
                }
            }
            if (validation != null) {
                if (!validation.advance(work)) {
                    return Result.IN_PROGRESS;
                }
                // Only accepted validation reads are kept. Shareability also depends on whether
                // the validation region can share the cells it queried.
                boolean accepted = !validation.failed;
                if (accepted) {
                    retainedReads.include(validation.reads);
                    reusableTerrain &= validation.terrain.canShareReads(validation.reads.queriedCells());
                }
                validation.close();
                validation = null;
                if (!accepted) {
                    markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
                }
                // IN_PROGRESS here means a connector was started or reuse was dropped, so control
                // goes on to the connector step.
                Result result = finishRouteReuse();
                if (result != Result.IN_PROGRESS) return result;
            }
            return tickConnector(work);
        }

        /**
         * Merges directly when the branch is the route's last node and both target and resolved
         * target match. A route that reached its target must also end exactly on pathTargetPos, or
         * on the same surface node. Otherwise a connector is started from the branch.
         */
        private Result finishRouteReuse() {
            if (reuseCandidate == null || !reuseCandidate.path.usable(this)) {
                resetReuseState(); return Result.IN_PROGRESS;
            }
            CachedPath path = reuseCandidate.path;
            BlockPos endpoint = path.nodes.get(path.nodes.size() - 1);
            boolean exactEndpoint = path.resolvedTarget.equals(pathTargetPos)
                    && (endpoint.equals(pathTargetPos)
                    || ((LadderAwareNodeEvaluator) evaluator).sameSurfaceNode(endpoint, pathTargetPos));
            boolean sameTarget = path.matchesTarget(targetPos) && path.resolvedTarget.equals(pathTargetPos);
            if (reuseCandidate.endIndex == path.nodes.size() - 1 && sameTarget
                    && (!path.reachesTarget || exactEndpoint)) {
                // The prefix is the main search's own chain back from the node where the probe
                // began.
                List<BlockPos> prefix = buildPathToNode(reuseAnchorNode);
                if (prefix == null || prefix.isEmpty()) {
                    resetReuseState(); return Result.IN_PROGRESS;
                }
                // Marked as reaching the target only when the cached route did and its end is
                // exact.
                pathNodes = prefix; reachesTarget = path.reachesTarget && exactEndpoint;
                intersection = new GroupPathfinder.IntersectionResult(
                        path.nodes, reuseCandidate.intersectionIndex, reachesTarget);
                retainedReads.include(path.reads);
                reusableTerrain &= path.reusableTerrain;
                logDebug(level, "GroupPath | route_reused entity={} cache={} mainExpanded={} reached={}",
                        anchor.entity.getUUID(), path.id, pathfinder.expandedNodes(), reachesTarget);
                closePathfinder(); resetReuseState(); return Result.MERGED;
            }
            // The branch node becomes the connector start; the cached nodes after it are not used.
            BlockPos branch = path.nodes.get(reuseCandidate.endIndex);
            if (!initConnectorPathfinder(branch)) {
                // If the connector cannot start, one retry from the route's last node is tried
                // before the route is rejected.
                if (retryTerminalBranch()) return Result.IN_PROGRESS;
                markReuseFailed(); resetReuseState(); return Result.IN_PROGRESS;
            }
            logDebug(level, "GroupPath | reuse_connector_start entity={} cache={} mainExpanded={} entry={} branch={} remaining={} connect={} target={}",
                    anchor.entity.getUUID(), path.id, pathfinder.expandedNodes(),
                    reuseCandidate.intersectionIndex, reuseCandidate.endIndex,
                    path.nodes.size() - 1 - reuseCandidate.endIndex, branch, pathTargetPos);
            return Result.IN_PROGRESS;
        }

        /**
         * Retries once per reuse attempt, branching from the route's last node. That node must lie
         * past the old branch and within 16 blocks of the target: 256 is 16 squared, so last
         * (10,64,0) and target (20,64,5) give 125 and qualify.
         */
        private boolean retryTerminalBranch() {
            if (terminalBranchTried || reuseCandidate == null) return false;
            CachedPath path = reuseCandidate.path;
            int previous = reuseCandidate.endIndex;
            int last = path.nodes.size() - 1;
            if (previous >= last || !path.usable(this)
                    || path.nodes.get(last).distSqr(pathTargetPos) > 256.0D) return false;
            terminalBranchTried = true; closeConnectorPathfinder();
            reuseCandidate = new ReuseCandidate(
                    path, reuseCandidate.intersectionIndex, last, path.nodes.get(last).distSqr(pathTargetPos));
            int validateTo = reuseProfile.sameGeometry(path.profile) && path.reusableTerrain
                    ? Math.min(last, path.actorPrefixEnd)
                    : last;
            logDebug(level, "GroupPath | reuse_terminal_retry entity={} cache={} previous={} branch={}",
                    anchor.entity.getUUID(), path.id, previous, last);
            // Validation resumes at the old branch index, since the nodes before it were already
            // checked.
            if (validateTo > previous) {
                validation = new RouteValidation(previous, validateTo);
                if (!validation.initialized) {
                    validation.close();
                    validation = null;
                    return false;
                }
                return true;
            }
            // terminalBranchTried is already set, so a failure inside finishRouteReuse cannot
            // retry again. Success is reported as whether any reuse step is still live.
            finishRouteReuse();
            return reusePending();
        }

        /**
         * Exact-position hit in the cache. Its reads and shareability are folded in before the
         * main search joins the route at that index.
         */
        private GroupPathfinder.IntersectionResult findReusableIntersection(Node node) {
            GlobalPathNodeRef ref = globalCache.exactIntersection(node.asBlockPos(), this);
            if (ref == null) {
                return null;
            }
            retainedReads.include(ref.path.reads);
            reusableTerrain &= ref.path.reusableTerrain;
            logDebug(level, "GroupPath | route_reused entity={} cache={} mainExpanded={} reached={}",
                    anchor.entity.getUUID(), ref.path.id, pathfinder.expandedNodes(), ref.path.reachesTarget);
            return new GroupPathfinder.IntersectionResult(ref.path.nodes, ref.index, ref.path.reachesTarget);
        }

        /**
         * Re-walks cached nodes from start to end with a fresh evaluator. Each next node must be
         * among the current node's generated neighbors, so terrain that no longer links two steps
         * fails the route.
         */
        private final class RouteValidation implements AutoCloseable {
            private final PathTerrainDependencies reads = new PathTerrainDependencies();
            private final LadderAwareNodeEvaluator probe = new LadderAwareNodeEvaluator();
            private ExhaustedPathResult watch;
            private LoadedPathRegion terrain; private int cursor;
            private final int end; private Node current;
            private boolean initialized; private boolean failed;
            private final Node[] neighbors = new Node[32];

            private RouteValidation(int start, int end) {
                cursor = start; this.end = end;
                BlockPos origin = reuseCandidate.path.nodes.get(start);
                LoadedPathRegion region = LoadedPathRegion.create(
                        level, searchMin, searchMax, origin, 1024);
                if (region == null) return;
                terrain = region; region.recordSharedTerrain(); region.observeReads(reads::observe, null);
                probe.observeTerrainReads(reads); probe.setAllowGateBreach(true);
                applyNavigationSettings(anchor.entity, probe); probe.prepare(region, anchor.entity);
                watch = new ExhaustedPathResult(level,
                        new AABB(Vec3.atLowerCornerOf(searchMin),
                                Vec3.atLowerCornerOf(searchMax.offset(1, 1, 1))),
                        clearanceWidth, origin, List.of(anchor.entity), reads);
                // The node is detached so later neighbor generation does not link back into this
                // chain. A negative malus marks a blocked node, which leaves validation
                // uninitialized.
                current = GroupPathfinder.detachedNode(probe.terrainNode(origin));
                initialized = current.costMalus >= 0.0F;
            }

            /**
             * Returns true when validation is finished, whether it passed or failed; failed tells
             * them apart. Each call first re-checks that the route is still usable, that the watch
             * is still valid for the anchor, and that the main search can still reach the anchor
             * node.
             */
            private boolean advance(PathWorkBudget work) {
                if (!initialized || reuseCandidate == null || !reuseCandidate.path.usable(GroupPathTask.this)
                        || !watch.validFor(List.of(anchor.entity))
                        || !pathfinder.isReachable(reuseAnchorNode)) {
                    failed = true; return true;
                }
                // Steps are limited both by stepsPerTick and by the shared node budget, whichever
                // runs out first.
                for (int i = 0; cursor < end && i < stepsPerTick && work.takeNode(nodeWork); i++) {
                    BlockPos wanted = reuseCandidate.path.nodes.get(cursor + 1);
                    int count = probe.getNeighbors(neighbors, current);
                    Node next = null;
                    for (int j = 0; j < count; j++) {
                        if (neighbors[j] != null && neighbors[j].asBlockPos().equals(wanted)) {
                            next = neighbors[j]; break;
                        }
                    }
                    if (next == null) {
                        failed = true; return true;
                    }
                    current = GroupPathfinder.detachedNode(next); cursor++;
                }
                // False means the budget ran out before end; the walk resumes from cursor on the
                // next tick.
                return cursor == end;
            }

            @Override
            public void close() {
                // watch is set only after the region and evaluator were prepared, so this guard
                // also makes close safe to call twice.
                if (watch != null) {
                    probe.done(); watch.close(); watch = null;
                }
            }
        }

        /**
         * Starts a probe only when no reuse attempt is live. Anchors under follow constraints
         * never reuse routes, and that is logged only once per task.
         */
        private boolean tryStartReuseProbe(Node current) {
            if (current == null || reuseProbe != null || reuseCandidate != null || validation != null
                    || connectorPathfinder != null) return false;
            if (anchor.entity == null || anchor.entity.isRemoved()) return false;
            if (MarchFollowConstraint.profile(anchor.entity) != null) {
                if (!reuseConstraintReported) {
                    reuseConstraintReported = true;
                    logDebug(level, "GroupPath | reuse_disabled entity={} reason=follow_constraints",
                            anchor.entity.getUUID());
                }
                return false;
            }
            GlobalPathCache.ReuseProbe probe = globalCache.startReuseProbe(current.asBlockPos(), this);
            if (probe == null) {
                return false;
            }
            reuseProbe = probe;
            reuseAnchorNode = current;
            logDebug(level, "GroupPath | reuse_probe_start entity={} candidates={} mainExpanded={} node={} target={}",
                    anchor.entity.getUUID(), probe.minIndexByPath.size(), pathfinder.expandedNodes(),
                    current.asBlockPos(), targetPos);
            return true;
        }

        /**
         * Walks cameFrom back to the root and reverses it. A repeated node means a cycle and
         * yields null. Consecutive equal positions collapse, so a chain A,B,B,C gives [A,B,C].
         */
        private List<BlockPos> buildPathToNode(Node node) {
            if (node == null) {
                return null;
            }
            List<Node> chain = new ArrayList<>();
            Set<Node> seen = new HashSet<>();
            for (Node current = node; current != null; current = current.cameFrom) {
                if (!seen.add(current)) {
                    return null;
                }
                chain.add(current);
            }
            Collections.reverse(chain);
            if (chain.isEmpty()) {
                return null;
            }
            List<BlockPos> nodes = new ArrayList<>(chain.size());
            for (Node step : chain) {
                BlockPos pos = step.asBlockPos();
                if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(pos)) {
                    nodes.add(pos);
                }
            }
            return nodes;
        }

        private void markReuseFailed() {
            if (reuseCandidate == null) {
                return;
            }
            rejectedReuse.add(reuseCandidate.path.id);
        }

        /**
         * Releases everything a reuse attempt holds, in any state: connector, validation, the
         * borrower count and the probe. Safe to call when nothing is live.
         */
        private void resetReuseState() {
            terminalBranchTried = false;
            closeConnectorPathfinder();
            if (validation != null) {
                validation.close(); validation = null;
            }
            if (reuseCandidate != null) reuseCandidate.path.borrowers--;
            if (reuseProbe != null) reuseProbe.close();
            reuseCandidate = null;
            reuseAnchorNode = null;
            reuseProbe = null;
        }

        /**
         * Reuse metadata is attached only when no query failed and the anchor's current profile
         * still equals the one the task started with.
         */
        private void describeRoute(SharedPath path) {
            if (failedQuery != null || !reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity))) return;
            path.reuseProfile = reuseProfile;
            path.reuseActor = anchor.entity;
            path.reuseReads = retainedReads;
            path.resolvedTarget = pathTargetPos;
            path.reusableTerrain = reusableTerrain;
        }
    }

}
