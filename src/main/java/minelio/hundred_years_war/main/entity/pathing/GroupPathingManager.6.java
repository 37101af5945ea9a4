/*
 * Coordinates shared march paths for groups of combat entities on one server level. Each group
 * keeps a queue of records waiting for a path, the latest shared path stored per entity UUID, and
 * an index from packed block positions to path nodes. A retry-eligible record is picked as anchor,
 * and an access search runs under a work budget. Its nodes are wrapped in a shared path that
 * records join only after target, clearance, breach-capability and follow-profile checks. Failed
 * searches pause the record and drop its assignment, and repaths back off by attempt count. Every
 * successful assignment clears the record's pending flags and removes it from the queue, so the
 * flags and the queue always change together.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    /**
     * Supplies game time for failure and retry ticks, the debug-logging switch, and the world used
     * for node support checks.
     */
    private final ServerLevel level;

    /**
     * Snapshot of a search that ended without a usable route. A record holding one is blocked from
     * retrying by canRetry, and its watch is what PathSearchPause retains for the record's target.
     */
    private record FailedQuery(
            UUID entity,
            BlockPos target,
            MarchTraversalProfile profile,
            ExhaustedPathResult watch,
            GroupPathfinder.StopReason reason
    ) {
    }

    /**
     * Where an entity should join a path: the node index, the range within which it may connect,
     * and an optional connection path prepared for reaching that node.
     */
    private static final class AttachmentResult {
        /**
         * Sentinel with index -1 and range 0. The AttachmentResult assignment overload rejects it
         * by identity, so a deferred result never becomes an assignment.
         */
        private static final AttachmentResult DEFERRED = new AttachmentResult(-1, 0);

        private final int index;
        private final int connectRange;
        /**
         * May be null. It is copied into the assignment only when the support adjustment keeps the
         * requested index, because a shifted start makes it lead to the wrong node.
         */
        private final Path connection;

        private AttachmentResult(final int index, final int connectRange) {
            this(index, connectRange, null);
        }

        private AttachmentResult(final int index, final int connectRange, final Path connection) {
            this.index = index;
            this.connectRange = connectRange;
            this.connection = connection;
        }
    }

    /**
     * One entry of the group's spatial index: a shared path paired with the position of one of its
     * nodes.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(final SharedPath path, final int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Per-group pathing state. All fields are touched without locking, so the class relies on
     * being driven from the server level's thread.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        /**
         * Records waiting for a path. Membership is kept in step with record.pending: the
         * assignment and failure routines clear the flag and remove the record together.
         */
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        /**
         * Most recent shared path per entity UUID, read by tryAttachNearExistingPaths and cleared
         * through removeLatestPath when an assignment is abandoned.
         */
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        /**
         * Keys are BlockPos.asLong values, so isNearAssignedPath can test many block positions for
         * nodes with cheap map lookups.
         */
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();
        /**
         * The search still in progress for this group. It is set when an access search returns
         * IN_PROGRESS, and scheduleRepath cancels it if its anchor is the record being repathed.
         */
        private GroupPathTask currentTask;

        /**
         * Partial continuation is allowed only under the same movement rule as a full
         * recalculation, so an entity that has not moved cannot request repeated continuations.
         */
        private boolean canRequestPartialContinuation(final EntityRecord record, final BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            return hasMovedSinceLastPathCalculation(record, requestPos);
        }

        private boolean hasMovedSinceLastPathCalculation(final EntityRecord record, final BlockPos requestPos) {
            if (record == null || requestPos == null) {
                return false;
            }
            final BlockPos previous = record.lastPathCalculationStartPos;
            // Returns true when there was no previous calculation or the entity has moved at least
            // 5 blocks since it. For example, from (0,64,0) to (3,64,4) gives 9+16=25 and counts,
            // while (3,64,3) gives 18 and does not.
            return previous == null || previous.distSqr(requestPos) >= 25.0;
        }

        /**
         * Sends the entity back onto its own assigned path instead of starting a new search. It
         * succeeds only while that path was built for this entity and still suits it, and the
         * assignment then handles the actual reconnect.
         */
        private boolean tryReconnectToOwnPath(final EntityRecord record, final long now, final String reason) {
            if (record == null || record.assignment == null) {
                return false;
            }
            final BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            final SharedPath path = record.assignment.getSharedPath();
            if (path == null || !path.belongsTo(entity.getUUID())) {
                return false;
            }
            // Any change in target, exact clearance, breach capability or follow profile means the
            // path no longer suits the entity, so reconnecting is refused and the caller has to
            // fall back to repathing.
            if (!path.matchesTarget(record.targetPos)
                || !path.matchesClearance(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            int requestedIndex = record.assignment.getCurrentIndex();
            // When stuck while already standing at the current node (within 0.75 horizontally and
            // near it vertically), the request moves one node ahead so the entity is not sent back
            // to the spot where it is stuck. For example, index 4 of 10 nodes becomes 5. The last
            // node is never advanced past.
            if ("stuck".equals(reason)
                && requestedIndex < path.nodes.size() - 1
                && GroupPathingManager.isEntityNearNode(entity, path.nodes.get(requestedIndex), path.clearanceWidth, 0.75)
                && GroupPathingManager.isEntityNearNodeVertical(entity, path.nodes.get(requestedIndex))) {
                requestedIndex++;
            }
            // A null result means no node qualifies for reconnection, and the entity stays as it
            // is.
            final AttachmentResult result = findReconnectNodeIndex(entity, path, requestedIndex);
            if (result == null) {
                return false;
            }
            // The clamp keeps the chosen index inside 0..size-1 whatever the finder returned, so
            // the node lookup below cannot go out of bounds.
            final int reconnectIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            // The entity is never sent to a node it could not stand on with this path's clearance.
            if (!isNodeSupported(entity, path.nodes.get(reconnectIndex), path.clearanceWidth, path.clearanceHeight)) {
                return false;
            }
            record.assignment.requestReconnect(reconnectIndex, result.connectRange);
            // Stamps the reconnect tick as the start of the off-path interval. scheduleRepath and
            // the assignment routines reset this value to -1.
            record.offPathSinceTick = now;
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | reconnect groupId={} entity={} reason={} requestedIndex={} selectedIndex={} range={}",
                    groupId,
                    entity.getUUID(),
                    reason,
                    requestedIndex,
                    reconnectIndex,
                    result.connectRange);
            }
            return true;
        }

        /**
         * Two tests, cheapest first. The first probes the spatial index around the entity's anchor
         * for the exact current node. The second compares horizontal distance to that node.
         */
        private boolean isNearAssignedPath(final EntityRecord record, final BaseCombatEntity entity) {
            if (record.assignment == null || entity == null) {
                return false;
            }
            final SharedPath path = record.assignment.getSharedPath();
            final List<BlockPos> nodes = path.nodes;
            if (nodes.isEmpty()) {
                return false;
            }
            final int width = Math.max(1, path.clearanceWidth);
            final int currentIndex = Mth.clamp(record.assignment.getCurrentIndex(), 0, nodes.size() - 1);
            final BlockPos anchorPos = GroupPathingManager.resolveEntityAnchor(entity, width);
            if (anchorPos == null) {
                return false;
            }
            // Mth.ceil(3.5) is 4, so the probe covers a 9 by 9 area over 5 layers (dy -2..2),
            // which is 405 index lookups.
            final int radius = Mth.ceil(3.5);
            for (int dy = -2; dy <= 2; dy++) {
                final int probeY = anchorPos.getY() + dy;
                for (int dx = -radius; dx <= radius; dx++) {
                    final int probeX = anchorPos.getX() + dx;
                    for (int dz = -radius; dz <= radius; dz++) {
                        final int probeZ = anchorPos.getZ() + dz;
                        final List<PathIntersectionRef> refs = pathIndex.get(BlockPos.asLong(probeX, probeY, probeZ));
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (final PathIntersectionRef ref : refs) {
                            // Only a reference to this same path object at the current index
                            // counts. Nodes of other paths, or other nodes of this path, within
                            // range do not.
                            if (ref.path == path && ref.index == currentIndex) {
                                return true;
                            }
                        }
                    }
                }
            }
            // 12.25 is 3.5 squared, matching the probe radius. This fallback catches a current
            // node that is in range but not indexed. For example, an offset of 3 in x and 1 in z
            // gives 10, which passes.
            final double rangeSq = 12.25;
            final Vec3 pathingPosition = GroupPathingManager.getEntityPathingPosition(entity);
            final double entityX = pathingPosition.x;
            final double entityZ = pathingPosition.z;
            if (GroupPathingManager.getHorizontalDistanceSq(entityX, entityZ, nodes.get(currentIndex), width) <= rangeSq) {
                return true;
            }
            return false;
        }

        /**
         * Parks a record after a failed search. The query blocks retries, the pause is retained
         * for the target, a failure check is scheduled 20 ticks ahead, and the assignment and
         * latest path are dropped.
         */
        private void pauseAfterFailure(final EntityRecord record, final FailedQuery query) {
            record.failedQuery = query;
            PathSearchPause.retain(record.entity, record.targetPos, query.watch);
            record.failureCheckTick = GroupPathingManager.this.level.getGameTime() + 20L;
            record.pending = false;
            record.pendingContinuation = false;
            this.pending.remove(record);
            if (record.assignment != null) {
                record.assignment.abandon();
            }
            record.assignment = null;
            removeLatestPath(record.entity.getUUID());
            // Navigation is stopped unless it is still running toward a target the pause blocks. A
            // finished navigation, or one aimed somewhere unblocked, is halted.
            if (record.entity.getNavigation().isDone() || !PathSearchPause.blocked(record.entity, record.entity.getNavigation().getTargetPos())) {
                record.entity.getNavigation().stop();
            }
        }

        /**
         * A record holding a failed query can never become an anchor, whatever the tick, until
         * that query is cleared, for example by a successful assignment.
         */
        private boolean canRetry(final EntityRecord record, final long now) {
            return record.failedQuery == null && now >= record.nextRetryTick;
        }

        /**
         * Drops the current assignment and queues nothing. The record simply becomes eligible
         * again after a cooldown that grows with each attempt.
         */
        private void scheduleRepath(final EntityRecord record, final long now, final String reason) {
            if (record == null) {
                return;
            }
            // A cached failure for this record pauses it instead. No repath attempt is counted and
            // the cooldown is untouched.
            final FailedQuery cached = GroupPathingManager.this.cachedFailure(record);
            if (cached != null) {
                this.pauseAfterFailure(record, cached);
                return;
            }
            // Calls made during the cooldown do nothing at all, so the existing assignment is kept
            // until the cooldown ends.
            if (now < record.nextRetryTick) {
                return;
            }
            // Linear backoff capped at 10 attempts: the cooldown is 20 ticks for the first
            // attempt, 40 for the second, and at most 200. assignPathToEntity resets the count on
            // success.
            record.repathAttempts = Math.min(10, record.repathAttempts + 1);
            record.nextRetryTick = now + 20L * record.repathAttempts;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            if (record.assignment != null) {
                record.assignment.abandon();
                record.assignment = null;
                if (record.entity != null) {
                    removeLatestPath(record.entity.getUUID());
                }
            }
            this.pending.remove(record);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = 0;
            // Only a search anchored on this record is cancelled. A search run for another record
            // of the group keeps going.
            if (this.currentTask != null && this.currentTask.anchor == record) {
                this.currentTask.cancel();
                this.currentTask = null;
            }
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | repath groupId={} entity={} reason={} attempts={}/{} cooldown={} pending={}",
                    groupId,
                    record.entity == null ? "unknown" : record.entity.getUUID(),
                    reason,
                    record.repathAttempts,
                    10,
                    record.nextRetryTick - now,
                    pending.size());
            }
        }

        /**
         * Looks up only the path stored under this entity's own UUID in latestPaths and tries to
         * rejoin it near the entity's position.
         */
        private boolean tryAttachNearExistingPaths(final EntityRecord record, final long now, final String reason) {
            if (record == null || record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            if (this.latestPaths.isEmpty()) {
                return false;
            }
            final BaseCombatEntity entity = record.entity;
            final SharedPath path = this.latestPaths.get(entity.getUUID());
            if (path == null) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            // The entity's attach range is capped at 8 blocks, so a large range cannot pull the
            // entity toward a far node of the path.
            final double attachRange = Math.min(GroupPathingManager.resolveAttachRange(entity), 8.0);
            final AttachmentResult result = findBestNodeIndex(entity, path, attachRange);
            if (result == null) {
                return false;
            }
            // The assignment repeats the suitability checks and may move the start forward to a
            // supported node, so it can still fail here.
            final boolean assigned = this.assignPathToEntity(record, path, result);
            if (!assigned) {
                return false;
            }
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPath | attach near groupId={} entity={} reason={} nodeIndex={} range={}",
                    groupId,
                    entity.getUUID(),
                    reason,
                    result.index,
                    result.connectRange);
            }
            return true;
        }

        /**
         * Picks the retry-eligible, live record whose pathing position is closest (squared 3D
         * distance) to the bottom centre of its target. On a tie, the earlier record in the queue
         * wins because the comparison is strict.
         */
        private EntityRecord chooseAnchor(final long now) {
            double bestDistance = Double.MAX_VALUE;
            EntityRecord best = null;
            for (final EntityRecord record : this.pending) {
                if (!this.canRetry(record, now)) {
                    continue;
                }
                final BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                final double distance = GroupPathingManager.getEntityPathingPosition(entity).distanceToSqr(Vec3.atBottomCenterOf(record.targetPos));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = record;
                }
            }
            if (best != null) {
                return best;
            }
            // Runs only when no record qualified. It then prunes every record that is in cooldown,
            // holding a failure, or gone. Records merely cooling down leave the queue, with
            // record.pending left unchanged.
            this.pending.removeIf(record -> !this.canRetry(record, now) || record.entity == null || record.entity.isRemoved());
            return null;
        }

        /**
         * With requireReachable, the finder chooses a node within the given range. Otherwise the
         * closest node is taken and the range is rounded up: 5.2 becomes 6. A non-positive
         * override uses the entity's own attach range instead.
         */
        private boolean assignPathToEntity(final EntityRecord record, final SharedPath path, final boolean requireReachable, final double attachRangeOverride) {
            final BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            final AttachmentResult result;
            if (requireReachable) {
                result = findBestNodeIndex(entity, path, attachRangeOverride);
            } else {
                final int index = findClosestNodeIndex(entity, path);
                if (index < 0) {
                    return false;
                }
                final int connectRange = (int) Math.ceil(attachRangeOverride > 0.0 ? attachRangeOverride : GroupPathingManager.resolveAttachRange(entity));
                result = new AttachmentResult(index, connectRange);
            }
            if (result == null) {
                return false;
            }
            return this.assignPathToEntity(record, path, result);
        }

        private boolean assignPathToEntity(final EntityRecord record, final SharedPath path, final AttachmentResult result) {
            // DEFERRED is compared by identity, so a fresh AttachmentResult with index -1 would
            // not be caught here. The support adjustment clamps it to node 0 instead.
            if (record == null || path == null || result == null || result == AttachmentResult.DEFERRED) {
                return false;
            }
            if (record.entity == null || record.entity.isRemoved()) {
                return false;
            }
            if (!path.matchesTarget(record.targetPos)) {
                return false;
            }
            if (!path.canFit(record.clearanceWidth, record.clearanceHeight)
                || path.breachCapable != CastleGateEntity.hasBreachCapability(record.entity)
                || !Objects.equals(path.followProfile, MarchFollowConstraint.profile(record.entity))) {
                return false;
            }
            // The start may move up to 8 nodes forward to find footing. If it cannot, the
            // assignment fails and nothing on the record changes.
            final int supportedIndex = this.adjustStartIndexForSupport(record.entity, path, result.index);
            if (supportedIndex < 0) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    final BlockPos node = path.nodes.isEmpty()
                        ? null
                        : path.nodes.get(Mth.clamp(result.index, 0, path.nodes.size() - 1));
                    LOGGER.info("GroupPathDiag | assign_failed reason=unsupported_start groupId={} entity={} requestedIndex={} node={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        result.index,
                        node,
                        GroupPathingManager.describePathPoint(GroupPathingManager.this.level, record.entity, node, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, supportedIndex, result.connectRange);
            // The prepared connection leads to the originally requested node, so it is kept only
            // when the start did not shift. Its origin is recorded as the entity's current pathing
            // position.
            if (supportedIndex == result.index) {
                record.assignment.preparedConnection = result.connection;
                record.assignment.connectionOrigin = GroupPathingManager.getEntityPathingPosition(record.entity);
            }
            record.failedQuery = null;
            // A terminal failure recorded on the path carries over to the joining record only if
            // its watch is still valid and its traversal profile equals this single entity's. The
            // path's owner reuses the watch, while others get a copy, and no failure is stored if
            // copyFor yields null.
            final FailedQuery terminal = path.terminalFailure;
            if (terminal != null && terminal.watch().valid()
                && terminal.profile().equals(MarchPathSearch.traversalProfile(List.of(record.entity)))) {
                final ExhaustedPathResult watch = path.belongsTo(record.entity.getUUID())
                    ? terminal.watch()
                    : terminal.watch().copyFor(record.entity);
                if (watch != null) {
                    record.failedQuery = new FailedQuery(
                        record.entity.getUUID(),
                        record.targetPos,
                        terminal.profile(),
                        watch,
                        terminal.reason());
                }
            }
            // Without an inherited failure, any earlier pause is cleared so it no longer blocks
            // the entity's searches.
            if (record.failedQuery != null) {
                PathSearchPause.retain(record.entity, record.targetPos, record.failedQuery.watch());
            } else {
                PathSearchPause.clear(record.entity);
            }
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            // A successful join resets the repath backoff, the retry cooldown, the off-path timer
            // and the reconnect count.
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /**
         * Runs an access path search for the entity and wraps its nodes in a shared path.
         * Returns null while the search is still in progress or when it yields no usable nodes.
         */
        private SharedPath createInstantAccessPath(final EntityRecord record, final BlockPos targetPos, final int pathBatch, final PathWorkBudget work) {
            if (record == null || record.entity == null || targetPos == null) {
                return null;
            }
            // instantAccess is set before the first tick so that tick already runs as an access
            // search under the given budget.
            final GroupPathTask accessTask = new GroupPathTask(GroupPathingManager.this.level, record, targetPos, pathBatch, false);
            accessTask.instantAccess = true;
            final GroupPathTask.Result result = accessTask.tick(work);
            // An unfinished search becomes the group's current task and the record is queued as
            // pending. The caller still receives null, just as on failure, and has to tell the two
            // apart through record.pending or currentTask.
            if (result == GroupPathTask.Result.IN_PROGRESS) {
                this.currentTask = accessTask;
                record.pending = true;
                record.pendingContinuation = false;
                record.pendingPathBatch = pathBatch;
                if (!this.pending.contains(record)) {
                    this.pending.add(record);
                }
                return null;
            }
            // The failure watch is closed and discarded, so a failed access search never pauses
            // the record the way pauseAfterFailure does.
            if (accessTask.failedQuery != null) {
                accessTask.failedQuery.watch.close();
                accessTask.failedQuery = null;
            }
            if (result != GroupPathTask.Result.FOUND
                && result != GroupPathTask.Result.MERGED
                && result != GroupPathTask.Result.PARTIAL) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason={}",
                        groupId,
                        record.entity.getUUID(),
                        targetPos,
                        accessTask.getFailureReason());
                }
                return null;
            }
            // A merged result takes its nodes from buildMergedNodes. FOUND and PARTIAL use the
            // task's own nodes.
            final List<BlockPos> nodes = result == GroupPathTask.Result.MERGED
                ? buildMergedNodes(accessTask)
                : accessTask.getPathNodes();
            if (nodes == null || nodes.isEmpty()) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} target={} reason=empty_path",
                        groupId,
                        record.entity.getUUID(),
                        targetPos);
                }
                return null;
            }
            // A PARTIAL result never counts as reaching the target, even when the task reports
            // that it does.
            final boolean reachesTarget = result != GroupPathTask.Result.PARTIAL && accessTask.reachesTarget();
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPathDiag | access_found groupId={} entity={} target={} nodes={} result={} reachesTarget={}",
                    groupId,
                    record.entity.getUUID(),
                    targetPos,
                    nodes.size(),
                    result,
                    reachesTarget);
            }
            final SharedPath path = new SharedPath(
                record.entity.getUUID(),
                targetPos,
                pathBatch,
                nodes,
                accessTask.clearanceWidth,
                accessTask.clearanceHeight,
                reachesTarget,
                accessTask.breachCapable,
                MarchFollowConstraint.profile(record.entity));
            // describeRoute is given the finished path before it is returned.
            accessTask.describeRoute(path);
            return path;
        }

        /**
         * Assign an access path segment starting at node 0 and mark the assignment as following.
         */
        private boolean assignAccessPathToAnchor(final EntityRecord record, final SharedPath path) {
            // The start is always node 0, with no forward search for support, so an unsupported
            // first node fails the whole access assignment.
            if (record == null || path == null || path.nodes.isEmpty()) {
                return false;
            }
            final int startIndex = 0;
            final BlockPos startNode = path.nodes.get(startIndex);
            if (!this.isNodeSupported(record.entity, startNode, path.clearanceWidth, path.clearanceHeight)) {
                if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                    LOGGER.info("GroupPathDiag | access_failed groupId={} entity={} reason=unsupported_start startNode={} detail={}",
                        groupId,
                        record.entity == null ? null : record.entity.getUUID(),
                        startNode,
                        GroupPathingManager.describePathPoint(GroupPathingManager.this.level, record.entity, startNode, path.clearanceWidth, path.clearanceHeight));
                }
                return false;
            }
            cancelPathRemoval(path);
            // The connect range is the entity's attach range rounded up, for example 3.1 becomes
            // 4. The assignment is marked as following before the record takes it.
            final PathAssignment assignment = new PathAssignment(path, startIndex, (int) Math.ceil(GroupPathingManager.resolveAttachRange(record.entity)));
            assignment.markFollowing();
            record.assignment = assignment;
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            // Unlike the other assignment routines, this one also clears stuck tracking, the
            // tracked assignment and the last progress index, so progress on the new path is
            // measured from scratch.
            record.stuckSinceTick = -1L;
            record.trackedAssignment = null;
            record.lastProgressIndex = -1;
            if (GroupPathingManager.debugEnabled(GroupPathingManager.this.level)) {
                LOGGER.info("GroupPathDiag | access_assign groupId={} entity={} startIndex={} startNode={} nodes={} mode=follow",
                    groupId,
                    record.entity == null ? null : record.entity.getUUID(),
                    startIndex,
                    startNode,
                    path.nodes.size());
            }
            return true;
        }

        /**
         * Assigns the path at the clamped requested index without checking node support.
         */
        private boolean assignPathToEntityStrict(final EntityRecord record, final SharedPath path, final AttachmentResult result) {
            // Besides skipping support, this routine skips the target, fit, breach and profile
            // checks. It also leaves failedQuery and PathSearchPause unchanged and attaches no
            // prepared connection.
            if (record == null || path == null || result == null || path.nodes.isEmpty()) {
                return false;
            }
            // An out-of-range index is pulled to the nearest end. For example, 12 on a 10-node
            // path becomes 9, and -1 becomes 0.
            final int startIndex = Mth.clamp(result.index, 0, path.nodes.size() - 1);
            cancelPathRemoval(path);
            record.assignment = new PathAssignment(path, startIndex, result.connectRange);
            record.pending = false;
            record.pendingContinuation = false;
            record.pendingPathBatch = path.pathBatch;
            this.pending.remove(record);
            record.repathAttempts = 0;
            record.nextRetryTick = 0L;
            record.offPathSinceTick = -1L;
            record.reconnectAttempts = 0;
            return true;
        }

        /** Find first node at or after startIndex that is supported for this entity; returns -1 if none found in a small window. */
        private int adjustStartIndexForSupport(final BaseCombatEntity entity, final SharedPath path, final int startIndex) {
            // Checks the clamped start, then at most 8 more nodes. For example, a start of 3 on 20
            // nodes checks 3, then 4 through 11. A start of 17 checks 17, then only 18 and 19.
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            final int maxIndex = path.nodes.size() - 1;
            final int index = Mth.clamp(startIndex, 0, maxIndex);
            if (this.isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth, path.clearanceHeight)) {
                return index;
            }
            // Search forward up to 8 nodes for a supported point.
            final int limit = Math.min(maxIndex, index + 8);
            for (int i = index + 1; i <= limit; i++) {
                if (this.isNodeSupported(entity, path.nodes.get(i), path.clearanceWidth, path.clearanceHeight)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Binds the group's level so the callers above only pass the entity, the node and the
         * clearance.
         */
        private boolean isNodeSupported(final BaseCombatEntity entity, final BlockPos pos, final int clearanceWidth, final int clearanceHeight) {
            return GroupPathingManager.isPathTargetSupported(GroupPathingManager.this.level, entity, pos, clearanceWidth, clearanceHeight);
        }
    }
}
