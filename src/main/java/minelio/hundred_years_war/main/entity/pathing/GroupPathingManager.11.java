/*
 * Keeps the state of group path searches and of each entity's progress along a shared route. A
 * GroupPathTask follows one search, anchored on an entity and aimed at a target block, through its
 * pathfinder, node evaluator, terrain reads and watches. When the search is cancelled or closed,
 * the task releases these in a fixed order and keeps the terrain reads along the found route.
 * Terminal failures are stored as a FailedQuery whose watch is kept until the watched terrain
 * changes. A PathAssignment moves an entity from connecting to a shared-path node to following it;
 * its index only moves forward, and it abandons after three timed-out attempts.
 */
package minelio.hundred_years_war.main.entity.pathing;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

/**
 * Every search and assignment created here works against this one server level.
 */
public final class GroupPathingManager {
    private final ServerLevel level;

    /**
     * Describes a remembered failure: the querying entity, its target, the traversal profile at
     * search time, the terrain watch kept for it and why the search stopped.
     */
    private record FailedQuery(
            UUID entity,
            BlockPos target,
            MarchTraversalProfile profile,
            ExhaustedPathResult watch,
            GroupPathfinder.StopReason reason) {
    }

    /**
     * An inner class, so it calls the enclosing class's helpers such as getEntityPathingBlockPos
     * and logDebug without qualification. It owns the search resources until cancel or
     * closePathfinder releases them.
     */
    private final class GroupPathTask {
        private enum Result { IN_PROGRESS, FOUND, MERGED, PARTIAL, FAILED }

        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private final int maxExpandedNodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private BlockPos pathTargetPos;
        private GroupPathfinder pathfinder;
        private NodeEvaluator evaluator;
        private List<BlockPos> pathNodes;
        private GroupPathfinder.IntersectionResult intersection;
        private boolean reachesTarget;
        private PathSearchTrace trace;
        private String failureReason;
        private BlockPos startPos;
        private TargetAdjustmentSearch targetAdjustment;
        private ExhaustedPathResult searchWatch;
        private MarchTraversalProfile searchProfile;
        private FailedQuery failedQuery;
        private LoadedPathRegion searchRegion;
        private PathTerrainDependencies searchReads;
        /**
         * Built up across closePathfinder calls. reusableTerrain starts true and is only ever
         * combined with &=, so once it turns false it stays false for this task.
         */
        private PathTerrainDependencies retainedReads = new PathTerrainDependencies();
        private boolean reusableTerrain = true;
        private ExhaustedPathResult deliveryWatch;

        private List<BlockPos> getPathNodes() { return pathNodes; }
        private GroupPathfinder.IntersectionResult getIntersection() { return intersection; }
        private boolean reachesTarget() { return reachesTarget; }
        private BlockPos getStartPos() { return startPos; }
        /**
         * Never returns null, so log and cancel callers always get a usable reason.
         */
        private String getFailureReason() { return failureReason == null ? "unknown" : failureReason; }

        /**
         * Records a failure even when no search ran, but only for the listed endpoint or region
         * reasons and only while the anchor entity still exists. The watch covers both footprints,
         * at the origin and at the target. Its box is the origin block inflated by 32 on each
         * side, so an origin at x=0 gives x from -32 to 33. finish(true) and the EXHAUSTED reason
         * mark it as a complete failure.
         */
        private void retainEndpointFailure() {
            if (anchor == null || anchor.entity == null || anchor.entity.isRemoved()) return;
            // Set.of builds an immutable set, whose contains(null) throws a NullPointerException,
            // so a missing reason is mapped to an empty string first.
            String reason = failureReason == null ? "" : failureReason;
            if (!Set.of("invalid_endpoints", "missing_start_node", "start_node_out_of_bounds",
                    "target_adjust_exhausted", "target_out_of_world", "navigation_region_too_large")
                    .contains(reason)) {
                return;
            }
            BlockPos origin = getEntityPathingBlockPos(anchor.entity);
            PathTerrainDependencies reads = new PathTerrainDependencies();
            reads.observeFootprint(origin, clearanceWidth, clearanceHeight);
            reads.observeFootprint(targetPos, clearanceWidth, clearanceHeight);
            ExhaustedPathResult watch = new ExhaustedPathResult(level, new AABB(origin).inflate(32.0),
                    clearanceWidth, origin, List.of(anchor.entity), reads);
            // Remember the endpoint failure until the watched terrain changes.
            watch.ownedBy(anchor.entity);
            watch.watchGroundShips();
            watch.retainUntilChanged();
            watch.finish(true);
            failedQuery = new FailedQuery(anchor.entity.getUUID(), targetPos,
                    MarchPathSearch.traversalProfile(List.of(anchor.entity)), watch,
                    GroupPathfinder.StopReason.EXHAUSTED);
        }

        /**
         * Does nothing without a live search watch. A failure is recorded only if the stop reason
         * is terminal, the anchor's traversal profile still matches the one searched with, and the
         * watch is still valid for the anchor.
         */
        private void finishFailureWatch(GroupPathfinder finder) {
            if (searchWatch == null) {
                return;
            }
            GroupPathfinder.StopReason reason = finder.stopReason();
            logDebug(level, "GroupPath | search_finished entity={} reason={} expanded={} limit={}",
                    anchor.entity.getUUID(), reason, finder.expandedNodes(), maxExpandedNodes);
            if (!PathSearchPolicy.terminal(reason)
                    || !searchProfile.equals(MarchPathSearch.traversalProfile(List.of(anchor.entity)))
                    || !searchWatch.validFor(List.of(anchor.entity))) {
                // Non-terminal or no longer valid searches are not recorded as failures.
                return;
            }
            searchWatch.ownedBy(anchor.entity);
            searchWatch.watchGroundShips();
            searchWatch.retainUntilChanged();
            // Only an exhausted search is finished as a complete failure.
            searchWatch.finish(reason == GroupPathfinder.StopReason.EXHAUSTED);
            failedQuery = new FailedQuery(anchor.entity.getUUID(), targetPos, searchProfile, searchWatch, reason);
            // Hands ownership of the watch to failedQuery. Without clearing the field,
            // closePathfinder or cancel would close a watch that is still in use.
            searchWatch = null;
        }

        private void cancel() {
            cancel(failureReason == null ? "cancelled" : failureReason);
        }

        /**
         * Resources are released in order. The delivery watch goes first. The log comes next,
         * because it reads pathfinder.expandedNodes before closePathfinder clears the pathfinder.
         * Then the search watch closes, then the pathfinder or a lone evaluator.
         */
        private void cancel(String reason) {
            if (deliveryWatch != null) {
                deliveryWatch.close();
                deliveryWatch = null;
            }
            if (pathfinder != null && MarchSearchDebug.isEnabled(level)) {
                HywLogger.LOGGER.info(
                        "GroupPath | query_cancel entity={} reason={} start={} target={} expanded={}",
                        anchor.entity.getUUID(), reason, startPos, pathTargetPos,
                        pathfinder.expandedNodes());
            }
            if (searchWatch != null) {
                searchWatch.close();
                searchWatch = null;
            }
            targetAdjustment = null;
            // closePathfinder clears the evaluator without calling done, so done is called here
            // only when no pathfinder exists.
            if (pathfinder != null) {
                closePathfinder();
            } else if (evaluator != null) {
                evaluator.done();
                evaluator = null;
            }
            resetReuseState();
            reachesTarget = false;
        }

        private void closePathfinder() {
            // When a route was found, narrows the search's reads to the cells along the route's
            // clearance footprint and adds them to retainedReads. Terrain stays reusable only if
            // the search region can share exactly those queried cells. This step runs even if the
            // pathfinder is already null.
            if (pathNodes != null && searchReads != null) {
                PathTerrainDependencies used = searchReads.forRoute(pathNodes, clearanceWidth, clearanceHeight);
                retainedReads.include(used);
                reusableTerrain &= searchRegion != null && searchRegion.canShareReads(used.queriedCells());
            }
            // The watch is still set only if finishFailureWatch did not record it, so here it is
            // simply closed.
            if (searchWatch != null) {
                searchWatch.close();
                searchWatch = null;
            }
            if (pathfinder == null) {
                return;
            }
            if (trace != null) {
                // A NONE stop reason means the search was interrupted and is reported as
                // "cancelled". Any other reason uses its lowercase name, so EXHAUSTED becomes
                // "exhausted". Locale.ROOT keeps the lowercasing from changing with the server's
                // default locale.
                trace.finish(pathfinder.stopReason() == GroupPathfinder.StopReason.NONE
                                ? "cancelled"
                                : pathfinder.stopReason().name().toLowerCase(Locale.ROOT),
                        pathfinder.expandedNodes(),
                        pathfinder.frontierSize());
            }
            pathfinder.close();
            pathfinder = null;
            evaluator = null;
        }
    }

    /**
     * Connecting targets sharedPath.nodes at startIndex, and following advances currentIndex.
     * Every progress update only raises currentIndex. markFollowing rewinds it to startIndex, and
     * requestReconnect keeps startIndex at or past it.
     */
    public static final class PathAssignment {
        private enum State { CONNECTING, FOLLOWING }

        private final SharedPath sharedPath;
        private int startIndex;
        private int connectRange;
        private int currentIndex;
        private State state = State.CONNECTING;
        private boolean connectIssued;
        private long connectIssuedTick;
        private int connectRetries;
        private boolean followIssued;
        private long followIssuedTick;
        private int followRetries;
        private boolean abandoned;
        private Path lastIssuedPath;
        private int lastIssuedPathStartIndex;
        private Path preparedConnection;
        private Vec3 connectionOrigin;

        // The prepared connection is consumed once and only handed out while the entity is still at its origin.
        public Path takePreparedConnection(BaseCombatEntity entity) {
            Path result = preparedConnection;
            preparedConnection = null;
            // The stored connection is cleared even when it is refused. It is returned only within
            // one block, by squared distance, of where it was prepared. A move of 0.8 in x and 0.8
            // in z gives 1.28, so null is returned.
            return result != null && connectionOrigin != null
                    && getEntityPathingPosition(entity).distanceToSqr(connectionOrigin) <= 1.0
                    ? result : null;
        }

        private PathAssignment(SharedPath sharedPath, int startIndex, int connectRange) {
            this.sharedPath = sharedPath;
            this.startIndex = startIndex;
            this.connectRange = connectRange;
            this.currentIndex = startIndex;
        }

        public boolean isActive() { return !abandoned; }
        public boolean isConnecting() { return state == State.CONNECTING && !abandoned; }
        public boolean isFollowing() { return state == State.FOLLOWING && !abandoned; }
        SharedPath getSharedPath() { return sharedPath; }
        public BlockPos getConnectNode() { return sharedPath.nodes.get(startIndex); }
        public int getStartIndex() { return startIndex; }
        public int getCurrentIndex() { return currentIndex; }

        /**
         * Clamps the index to the node range and never lowers progress. With 10 nodes and
         * currentIndex 4, an index of 12 becomes 9 and an index of 2 leaves 4.
         */
        void bumpCurrentIndex(int index) {
            int maxIndex = sharedPath.nodes.size() - 1;
            int clamped = Mth.clamp(index, 0, maxIndex);
            currentIndex = Math.max(currentIndex, clamped);
        }

        public int getNodeCount() { return sharedPath.nodes.size(); }

        /**
         * Moves forward by at most one node per call, and only when the entity is near the current
         * node both horizontally and vertically. It never moves past the last node. The range is
         * half the clearance width but at least 0.75, so a width of 3 gives 1.5.
         */
        public void advanceIfNearCurrentNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            int maxIndex = sharedPath.nodes.size() - 1;
            int index = Mth.clamp(currentIndex, 0, maxIndex);
            if (index >= maxIndex) {
                return;
            }
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75, width * 0.5);
            BlockPos node = sharedPath.nodes.get(index);
            if (isEntityNearNode(entity, node, width, range) && isEntityNearNodeVertical(entity, node)) {
                currentIndex = index + 1;
            }
        }

        public int getConnectRange() { return connectRange; }
        public boolean reachesTarget() { return sharedPath.reachesTarget; }

        /**
         * The caller's range is raised to at least half the clearance width, and never below 1.0.
         * A range of 0.5 becomes 1.0 at width 1 and 2.0 at width 4.
         */
        public boolean isNearEndNode(BaseCombatEntity entity, double range) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = sharedPath.nodes.get(sharedPath.nodes.size() - 1);
            int width = Math.max(1, sharedPath.clearanceWidth);
            double adjustedRange = Math.max(range, Math.max(1.0, width * 0.5));
            if (!isEntityNearNode(entity, node, width, adjustedRange)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        /**
         * Uses the same horizontal range as advanceIfNearCurrentNode, then also requires vertical
         * closeness.
         */
        public boolean isNearConnectNode(BaseCombatEntity entity) {
            if (entity == null || sharedPath == null || sharedPath.nodes.isEmpty()) {
                return false;
            }
            BlockPos node = getConnectNode();
            int width = Math.max(1, sharedPath.clearanceWidth);
            double range = Math.max(0.75, width * 0.5);
            if (!isEntityNearNode(entity, node, width, range)) {
                return false;
            }
            return isEntityNearNodeVertical(entity, node);
        }

        public boolean isConnectIssued() { return connectIssued; }

        public void markConnectIssued(long tick) {
            connectIssued = true;
            connectIssuedTick = tick;
        }

        /**
         * A connect may be retried 40 ticks after it was issued, while fewer than three retries
         * have been used.
         */
        public boolean shouldRetryConnect(long tick) {
            return connectIssued && connectRetries < 3 && tick - connectIssuedTick >= 40L;
        }

        /**
         * Every reset counts as a retry. The third one abandons the assignment, which makes
         * isActive false and stops further retries.
         */
        public void resetConnectIssued() {
            connectIssued = false;
            connectRetries++;
            if (connectRetries >= 3) {
                abandoned = true;
            }
        }

        /**
         * Following starts again from the connect node, and the base for an issued path's node
         * indices is reset to match.
         */
        public void markFollowing() {
            state = State.FOLLOWING;
            followIssued = false;
            followRetries = 0;
            currentIndex = startIndex;
            lastIssuedPath = null;
            lastIssuedPathStartIndex = currentIndex;
        }

        /**
         * Restarts connecting with fresh retry counts and clears abandonment. With currentIndex 7,
         * a requested start of 3 stays 7. A connect range below 1 is raised to 1.
         */
        public void requestReconnect(int newStartIndex, int newConnectRange) {
            int maxIndex = sharedPath.nodes.size() - 1;
            // Never move the start back behind progress already made.
            startIndex = Math.max(currentIndex, Mth.clamp(newStartIndex, 0, maxIndex));
            connectRange = Math.max(1, newConnectRange);
            currentIndex = startIndex;
            state = State.CONNECTING;
            connectIssued = false;
            followIssued = false;
            connectRetries = 0;
            followRetries = 0;
            abandoned = false;
            lastIssuedPath = null;
        }

        public boolean isFollowIssued() { return followIssued; }

        /**
         * The start index at issue time lets the navigation path's own node index be mapped back
         * onto shared-path indices.
         */
        public void markFollowIssued(long tick, Path path) {
            followIssued = true;
            followIssuedTick = tick;
            lastIssuedPath = path;
            lastIssuedPathStartIndex = currentIndex;
        }

        /**
         * Progress on the running path is synced first, so a retry does not rebuild from a stale
         * index.
         */
        public boolean shouldRetryFollow(long tick) {
            synchronizeIssuedPathProgress();
            return followIssued && followRetries < 3 && tick - followIssuedTick >= 40L;
        }

        public void resetFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            followRetries++;
            if (followRetries >= 3) {
                abandoned = true;
            }
            lastIssuedPath = null;
        }

        /**
         * Unlike resetFollowIssued, this drops the issued path without using up a retry.
         */
        public void invalidateFollowIssued() {
            synchronizeIssuedPathProgress();
            followIssued = false;
            lastIssuedPath = null;
        }

        public Path getLastIssuedPath() { return lastIssuedPath; }

        /**
         * Checks only the next node after currentIndex, so one call advances at most one node. The
         * caller's range can only narrow the strict range, never widen it. At width 2, a range of
         * 3 gives 1.0 and a range of 0.5 stays 0.5. Distances are compared squared.
         */
        public void updateProgress(BaseCombatEntity entity, double range) {
            if (!followIssued || entity == null || sharedPath.nodes.isEmpty()) {
                return;
            }
            synchronizeIssuedPathProgress();
            int maxIndex = sharedPath.nodes.size() - 1;
            int start = Math.min(currentIndex, maxIndex);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, sharedPath.clearanceWidth);
            double strictRange = Math.min(range, Math.max(0.75, width * 0.5));
            double rangeSq = strictRange * strictRange;
            int next = start + 1;
            if (next > maxIndex) {
                return;
            }
            BlockPos node = sharedPath.nodes.get(next);
            if (getHorizontalDistanceSq(entityX, entityZ, node, width) <= rangeSq
                    && isEntityNearNodeVertical(entity, node)) {
                currentIndex = next;
            }
        }

        // Carries the navigation progress of the last issued path over into the shared path index.
        private void synchronizeIssuedPathProgress() {
            if (followIssued && lastIssuedPath != null && !sharedPath.nodes.isEmpty()) {
                // If the path was issued at shared index 5 and navigation now reports next node 3,
                // currentIndex is raised to 8.
                bumpCurrentIndex(lastIssuedPathStartIndex + lastIssuedPath.getNextNodeIndex());
            }
        }

        public Path createPath(BaseCombatEntity entity) {
            // The path begins at currentIndex, so nodes already passed are left out of a reissued
            // path.
            Path path = buildNavigationPath(sharedPath.nodes, currentIndex, sharedPath.reachesTarget);
            SableEntityRotationCompat.markLongDistancePath(entity, path);
            return path;
        }

        public Path createPath() {
            return createPath(null);
        }

        /**
         * Only requestReconnect clears this flag again.
         */
        public void abandon() {
            abandoned = true;
            lastIssuedPath = null;
        }
    }
}
