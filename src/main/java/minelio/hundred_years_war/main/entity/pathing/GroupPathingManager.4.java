/*
 * Keeps group pathfinding state for one server level: each GroupPathGroup holds entity records, a
 * queue of records waiting for a path, the shared paths it has produced, and at most one running
 * GroupPathTask. When a task finishes, deliverTask turns its result into a SharedPath. It then
 * attaches that path to the anchor entity, defers the attachment until terrain changes, or records
 * the failure and schedules a retry. Each update pass first prunes records that can no longer
 * navigate, then runs updateEntityStates to watch every entity's assignment for invalidation,
 * waiting, stalls or drift off the path. Delivered paths go into a cache shared by all groups,
 * stamped with the delivery tick.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;

public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);
    private final ServerLevel level;
    /**
     * Shared by every group of this manager; deliverTask adds each delivered main or access path
     * with the current tick, whether or not it ended up attached.
     */
    private final GlobalPathCache globalCache = new GlobalPathCache();

    /**
     * Snapshot of a search that stopped without a usable route. updateEntityStates keeps the
     * failure while the target, traversal profile and watch still match. The watch is closed
     * whenever the failure is discarded.
     */
    private record FailedQuery(
            UUID entity,
            BlockPos target,
            MarchTraversalProfile profile,
            ExhaustedPathResult watch,
            GroupPathfinder.StopReason reason
    ) {}

    /**
     * Non-static inner class, so its methods call the manager's helpers and shared cache directly.
     * The LinkedHashMap makes updateEntityStates visit records in insertion order, and the pending
     * deque holds records awaiting a search.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<>();
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        private final List<SharedPath> paths = new ArrayList<>();
        /**
         * At most one task runs per group; it is cleared on delivery, on cancellation, or when its
         * anchor is pruned or its clearance changes.
         */
        private GroupPathTask currentTask;

        /**
         * Runs once per completed task and may run again for the same task after a deferral,
         * because the task keeps its deliveryPath and deliveryWatch between calls. It returns
         * early, and leaves currentTask set, only when attachment is deferred.
         */
        private void deliverTask(
                GroupPathTask task,
                GroupPathTask.Result result,
                long now,
                PathWorkBudget work
        ) {
            EntityRecord anchor = task.anchor;
            boolean continuationTask = task.continuationRequest;
            // A watch exists only after an earlier deferred attempt. If the anchor is no longer
            // valid for it, or its reuse profile changed meanwhile, the stored path is stale, so
            // the task is dropped and a fresh search is scheduled.
            if (task.deliveryWatch != null && (!task.deliveryWatch.validFor(List.of(anchor.entity))
                    || !task.reuseProfile.equals(GroundPathReuseProfile.of(anchor.entity)))) {
                task.cancel("handoff_changed");
                currentTask = null;
                scheduleRepath(anchor, now, "handoff_changed");
                return;
            }
            // Pending flags are cleared before any branch runs so the anchor is never left queued
            // twice; the deferred branch sets them again if attachment must wait.
            if (anchor != null) {
                anchor.pending = false;
                anchor.pendingContinuation = false;
                pending.remove(anchor);
            }
            // A FAILED result with no recorded query lets the task keep its endpoint failure, so
            // the next check can pick up any failure record the task now holds.
            if (result == GroupPathTask.Result.FAILED && task.failedQuery == null) {
                task.retainEndpointFailure();
            }
            // The failure is retained whatever the result. Only a FAILED result pauses the anchor
            // and stops here; other results still deliver their nodes, and the failure is attached
            // to the path as terminalFailure.
            if (task.failedQuery != null) {
                retainFailure(task.failedQuery);
                if (result == GroupPathTask.Result.FAILED) {
                    pauseAfterFailure(anchor, task.failedQuery);
                    currentTask = null;
                    return;
                }
            }
            // Every result except FOUND, MERGED and PARTIAL counts as a failure. Continuation
            // requests get a fixed retry delay of 200 ticks instead of going through
            // scheduleRepath.
            if (result != GroupPathTask.Result.FOUND && result != GroupPathTask.Result.MERGED
                    && result != GroupPathTask.Result.PARTIAL) {
                String failureReason = task.getFailureReason();
                if (anchor != null) {
                    if (continuationTask) {
                        anchor.nextRetryTick = now + 200L;
                    } else {
                        scheduleRepath(anchor, now, failureReason);
                    }
                }
                if (debugEnabled(level)) {
                    LOGGER.info(
                            "GroupPath | failed groupId={} entity={} reason={} batch={} continuation={} pending={}",
                            groupId,
                            anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                            failureReason,
                            task.pathBatch,
                            continuationTask,
                            pending.size()
                    );
                }
            } else {
                // A MERGED result joins the task's own prefix to the tail of an existing route;
                // other results use the task's nodes as they are.
                List<BlockPos> nodes = result == GroupPathTask.Result.MERGED
                        ? buildMergedNodes(task)
                        : task.getPathNodes();
                if (nodes == null || nodes.isEmpty()) {
                    // Only a fresh request is retried here; a failed continuation is left as it
                    // is.
                    if (anchor != null && !continuationTask) {
                        scheduleRepath(anchor, now, "empty_path");
                    }
                    if (debugEnabled(level)) {
                        LOGGER.info(
                                "GroupPath | failed groupId={} entity={} reason=empty_path batch={} continuation={} pending={}",
                                groupId,
                                anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                task.pathBatch,
                                continuationTask,
                                pending.size()
                        );
                    }
                } else {
                    // A missing anchor or anchor entity gives no owner, and an ownerless path is
                    // never built or cached.
                    UUID ownerId = anchor != null && anchor.entity != null ? anchor.entity.getUUID() : null;
                    if (ownerId == null) {
                        if (anchor != null && !continuationTask) {
                            scheduleRepath(anchor, now, "missing_owner");
                        }
                        currentTask = null;
                        return;
                    }
                    // Reusing deliveryPath means a deferred delivery, once retried, attaches the
                    // same SharedPath object instead of building and describing a new one.
                    SharedPath path = task.deliveryPath;
                    if (path == null) {
                        path = new SharedPath(ownerId, task.targetPos, task.pathBatch, nodes, task.clearanceWidth,
                                task.clearanceHeight, task.reachesTarget(), task.breachCapable,
                                MarchFollowConstraint.profile(anchor.entity));
                        task.describeRoute(path);
                        path.terminalFailure = task.failedQuery;
                        task.deliveryPath = path;
                    }
                    // DEFERRED is a shared sentinel with index -1, so the check below compares by
                    // identity.
                    AttachmentResult attachment = findBestNodeIndex(anchor.entity, path, 8.0, task);
                    if (attachment == AttachmentResult.DEFERRED) {
                        // Attachment could not be resolved yet; keep the path and wait for terrain changes.
                        if (task.deliveryWatch == null) {
                            // The reads are copied so the watch owns its own dependency set. The
                            // watch is built around the first node with the path's clearance
                            // width, and only on the first deferral.
                            PathTerrainDependencies reads = path.reuseReads.copy();
                            task.deliveryWatch = new ExhaustedPathResult(level,
                                    reads.queriedBounds(Vec3.atBottomCenterOf(nodes.get(0))),
                                    path.clearanceWidth, nodes.get(0), List.of(anchor.entity), reads);
                            task.deliveryWatch.watchGroundShips();
                        }
                        // The anchor goes back into the queue while keeping its continuation flag;
                        // the contains check keeps the deque free of duplicates.
                        anchor.pending = true;
                        anchor.pendingContinuation = continuationTask;
                        if (!pending.contains(anchor)) {
                            pending.add(anchor);
                        }
                        // deliveryDeferred makes this message log once per task, however many
                        // times delivery is retried.
                        if (!task.deliveryDeferred) {
                            logDebug(level,
                                    "GroupPath | handoff_deferred groupId={} entity={} reason=local_budget " +
                                            "pending={}",
                                    groupId, ownerId, pending.size());
                        }
                        task.deliveryDeferred = true;
                        return;
                    }
                    // Once attachment resolves, the terrain watch is no longer needed and is
                    // closed, so a later delivery check does not see it.
                    if (task.deliveryWatch != null) {
                        task.deliveryWatch.close();
                        task.deliveryWatch = null;
                    }
                    // A path attached to its owner becomes that owner's latest path. An unattached
                    // path is still stored, indexed and cached so other entities can reuse it.
                    boolean assigned = assignPathToEntity(anchor, path, attachment);
                    if (assigned) {
                        replaceLatestPath(ownerId, path);
                        globalCache.addPath(path, now);
                    } else {
                        paths.add(path);
                        indexPath(path);
                        globalCache.addPath(path, now);
                        // An instant access path is tried only when the search recorded no failure
                        // and the task is not itself an instant-access request. If it attaches, it
                        // is paired with the main path.
                        SharedPath accessPath = task.failedQuery == null && !task.instantAccess
                                ? createInstantAccessPath(anchor, task.targetPos, task.pathBatch, work) : null;
                        assigned = accessPath != null && assignAccessPathToAnchor(anchor, accessPath);
                        if (assigned) {
                            accessPath.pairedPath = path;
                            replaceLatestPath(ownerId, accessPath);
                            globalCache.addPath(accessPath, now);
                        } else {
                            // An unused path is removed after 20 ticks if this task is still
                            // current, or after 100 ticks otherwise.
                            schedulePathRemoval(path, now, currentTask == task ? 20 : 100);
                        }
                    }
                    // A repath is scheduled only for a fresh request whose task is still the
                    // current one; continuations rely on their own retry timing.
                    if (!assigned && anchor != null && !continuationTask
                            && currentTask == task) {
                        scheduleRepath(anchor, now, "attach_failed");
                    }
                    // An unattached path carrying a failure pauses the anchor the same way a plain
                    // FAILED result does.
                    if (task.failedQuery != null && !assigned) {
                        pauseAfterFailure(anchor, task.failedQuery);
                    }
                    if (assigned) {
                        markDebugPathsDirty();
                    }
                    if (debugEnabled(level)) {
                        if (result == GroupPathTask.Result.MERGED) {
                            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
                            // prefix counts the task's own nodes before the merge; tailIndex is
                            // the intersection index in the joined route, or -1 when there is
                            // none.
                            int prefix = task.getPathNodes() == null ? 0 : task.getPathNodes().size();
                            int index = intersection == null ? -1 : intersection.getIndex();
                            String event = task.reachesTarget() ? "merged" : "partial merged";
                            LOGGER.info(
                                    "GroupPath | {} groupId={} entity={} nodes={} prefix={} tailIndex={} batch={} assigned={} pending={}",
                                    event,
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    prefix,
                                    index,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        } else if (!task.reachesTarget()) {
                            LOGGER.info(
                                    "GroupPath | partial groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    task.clearanceWidth,
                                    task.clearanceHeight,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        } else {
                            LOGGER.info(
                                    "GroupPath | found groupId={} entity={} nodes={} clearance={}x{} batch={} assigned={} pending={}",
                                    groupId,
                                    anchor != null && anchor.entity != null ? anchor.entity.getUUID() : "unknown",
                                    nodes.size(),
                                    task.clearanceWidth,
                                    task.clearanceHeight,
                                    task.pathBatch,
                                    assigned,
                                    pending.size()
                            );
                        }
                    }
                }
            }
            // The check prevents a late delivery from clearing a newer task that replaced this
            // one.
            if (currentTask == task) {
                currentTask = null;
            }
        }

        /**
         * A record stays only if its entity exists, is not removed, is alive, can navigate on its
         * own and has no deck navigator. Removal goes through the iterator so the map can change
         * during the loop.
         */
        private void pruneInvalidEntities() {
            Iterator<EntityRecord> iterator = entities.values().iterator();
            while (iterator.hasNext()) {
                EntityRecord record = iterator.next();
                BaseCombatEntity entity = record.entity;
                if (entity != null
                        && !entity.isRemoved()
                        && entity.isAlive()
                        && entity.canUseIndependentNavigation()
                        && NavyDeckNavigator.of(entity) == null) {
                    continue;
                }
                UUID ownerId = entity == null ? null : entity.getUUID();
                iterator.remove();
                // Every trace of a dropped record is cleared: its queue entry, its owner's latest
                // path, and any task anchored on it.
                pending.remove(record);
                if (ownerId != null) {
                    removeLatestPath(ownerId);
                }
                if (currentTask != null && currentTask.anchor == record) {
                    currentTask.cancel();
                    currentTask = null;
                }
            }
        }

        /**
         * The level parameter shadows the field of the same name. Each record goes through ordered
         * checks: clearance or profile changes, the retained failure, a dead or retargeted
         * assignment, idle queueing, waiting, connecting, arrival, following and off-path.
         */
        private void updateEntityStates(ServerLevel level, long now) {
            for (EntityRecord record : entities.values()) {
                BaseCombatEntity entity = record.entity;
                if (entity == null || entity.isRemoved()) {
                    continue;
                }
                int width = resolveClearanceWidth(entity);
                int height = resolveClearanceHeight(entity);
                MarchTraversalProfile profile = MarchFollowConstraint.profile(entity);
                int preferredWidth = MarchFollowConstraint.preferredWidth(entity, width);
                // Any change in clearance, traversal profile or preferred width makes the running
                // task, the assignment and the stored failure unusable. Everything is reset, and
                // nextRetryTick is set to now so a new search may start at once.
                if (record.clearanceWidth != width || record.clearanceHeight != height
                        || !Objects.equals(profile, record.followProfile)
                        || preferredWidth != record.preferredWidth) {
                    if (currentTask != null && currentTask.anchor == record) {
                        currentTask.cancel();
                        currentTask = null;
                    }
                    if (record.assignment != null) {
                        record.assignment.abandon();
                    }
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    record.clearanceWidth = width;
                    record.clearanceHeight = height;
                    record.followProfile = profile;
                    record.preferredWidth = preferredWidth;
                    if (record.failedQuery != null) {
                        record.failedQuery.watch.close();
                    }
                    record.failedQuery = null;
                    PathSearchPause.clear(entity);
                    record.pending = false;
                    record.pendingContinuation = false;
                    this.pending.remove(record);
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                }
                // A retained failure is rechecked at most once every 20 ticks; between checks the
                // record skips all later handling.
                if (record.failedQuery != null) {
                    if (now < record.failureCheckTick) {
                        continue;
                    }
                    record.failureCheckTick = now + 20L;
                    FailedQuery query = record.failedQuery;
                    // The failure still holds while the target is unchanged, the watch sees no new
                    // origin at the entity's block, the traversal profile matches and the watch is
                    // valid. While it holds, the entity is stopped unless it is still heading to
                    // the end of its assignment. With no assignment, it keeps moving only while
                    // its navigation is running and that target is blocked by PathSearchPause.
                    if (query.target.equals(record.targetPos)
                            && !query.watch.hasNewOrigin(getEntityPathingBlockPos(entity))
                            && query.profile.equals(MarchPathSearch.traversalProfile(List.of(entity)))
                            && query.watch.validFor(List.of(entity))) {
                        if (record.assignment != null ? !isNearPathEnd(entity, record.assignment)
                                : !entity.getNavigation().isDone()
                                && PathSearchPause.blocked(entity, entity.getNavigation().getTargetPos())) {
                            continue;
                        }
                        entity.getNavigation().stop();
                        continue;
                    }
                    // Once the failure no longer holds, it is dropped and the retry counters reset
                    // so a new search can start at once.
                    query.watch.close();
                    record.failedQuery = null;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                }
                PathAssignment assignment = record.assignment;
                // An assignment that has gone inactive triggers a repath. Any continuation still
                // queued for it is cancelled first, since it would extend a path no longer
                // followed.
                if (assignment != null && !assignment.isActive()) {
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        this.pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    scheduleRepath(record, now, "assignment_abandoned");
                    assignment = null;
                }
                // A changed target abandons the path without scheduling a repath; the idle branch
                // below queues a new request in the same pass.
                if (assignment != null && !assignment.getSharedPath().matchesTarget(record.targetPos)) {
                    assignment.abandon();
                    record.assignment = null;
                    removeLatestPath(entity.getUUID());
                    if (record.pendingContinuation) {
                        this.pending.remove(record);
                        record.pending = false;
                        record.pendingContinuation = false;
                        record.pendingPathBatch = 0;
                    }
                    assignment = null;
                }
                if (assignment != null && assignment.isFollowing()) {
                    assignment.synchronizeIssuedPathProgress();
                }
                // Without an assignment, tracking is reset. A new search is queued only if none is
                // pending, attaching to a nearby existing path fails, and canRetry allows it; the
                // pending flag prevents duplicate queue entries.
                if (assignment == null) {
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.trackedAssignment = null;
                    if (!record.pending && !tryAttachNearExistingPaths(record, now, "idle_attach")
                            && canRetry(record, now)) {
                        record.pendingPathBatch = 0;
                        record.pendingContinuation = false;
                        record.pending = true;
                        this.pending.add(record);
                    }
                    continue;
                }
                // Waiting under the march constraint counts as progress, so all timers are
                // refreshed and stall detection does not fire as soon as the wait ends.
                if (MarchFollowConstraint.isWaiting(entity)) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    record.lastProgressTick = now;
                    record.lastMoveTick = now;
                    record.lastMovePos = getEntityPathingPosition(entity);
                    continue;
                }
                // While connecting, the entity is fine if it is near the connect node or its
                // navigation is still running. After 20 idle ticks the counter increments: the
                // first time (count 1) a reconnect to its own path is tried; from count 2 on, or
                // if that reconnect fails, a repath is scheduled.
                if (assignment.isConnecting()) {
                    boolean nearConnect = assignment.isNearConnectNode(entity);
                    logAssignmentDiagnostics(record, now, "connecting", nearConnect);
                    if (nearConnect || !entity.getNavigation().isDone()) {
                        record.offPathSinceTick = -1L;
                        record.reconnectAttempts = 0;
                        record.stuckSinceTick = -1L;
                        continue;
                    }
                    if (record.offPathSinceTick < 0L) {
                        record.offPathSinceTick = now;
                    }
                    if (now - record.offPathSinceTick >= 20L) {
                        record.reconnectAttempts++;
                        if (record.reconnectAttempts < 2
                                && tryReconnectToOwnPath(record, now, "connect_stuck")) {
                            continue;
                        }
                        scheduleRepath(record, now, "connect_stuck");
                    }
                    continue;
                }
                // Arrival counts either by distance to the target or by being near the end of a
                // followed path that reaches the target.
                boolean nearTarget = isNearTarget(entity, record.targetPos);
                if (!nearTarget && assignment.isFollowing()
                        && assignment.reachesTarget() && isNearPathEnd(entity, assignment)) {
                    nearTarget = true;
                }
                if (nearTarget) {
                    record.offPathSinceTick = -1L;
                    record.stuckSinceTick = -1L;
                    continue;
                }
                Vec3 entityPos = getEntityPathingPosition(entity);
                boolean nearPath = isNearAssignedPath(record, entity);
                logAssignmentDiagnostics(record, now, "following", nearPath);
                if (nearPath) {
                    record.offPathSinceTick = -1L;
                    // A newly seen assignment resets the progress baseline. Afterwards, movement
                    // over 0.1 blocks (squared distance above 0.01) updates the move time, and any
                    // change of node index counts as progress.
                    if (assignment != record.trackedAssignment) {
                        record.trackedAssignment = assignment;
                        record.lastProgressIndex = assignment.getCurrentIndex();
                        record.lastProgressTick = now;
                        record.lastMovePos = entityPos;
                        record.lastMoveTick = now;
                        record.stuckSinceTick = -1L;
                    } else {
                        if (record.lastMovePos == null
                                || record.lastMovePos.distanceToSqr(entityPos) > 0.01) {
                            record.lastMovePos = entityPos;
                            record.lastMoveTick = now;
                        }
                        int currentIndex = assignment.getCurrentIndex();
                        if (currentIndex != record.lastProgressIndex) {
                            record.lastProgressIndex = currentIndex;
                            record.lastProgressTick = now;
                            record.stuckSinceTick = -1L;
                        }
                    }
                    boolean handledStuck = false;
                    // Stall checks apply only after a follow command has been issued. Example:
                    // last progress at tick 100, stall seen at 120, recovery at 140. Recovery
                    // advances the node if the entity is close, clears the issued flag so the
                    // follow is reissued, stops navigation and restarts the timers.
                    if (assignment.isFollowing() && assignment.isFollowIssued()) {
                        boolean navStuck = entity.getNavigation().isStuck();
                        boolean navDone = entity.getNavigation().isDone();
                        long sinceProgress = now - record.lastProgressTick;
                        boolean progressStalled = sinceProgress >= 20L;
                        if (navStuck || navDone || progressStalled) {
                            handledStuck = true;
                            if (record.stuckSinceTick < 0L) {
                                record.stuckSinceTick = now;
                            }
                            if (now - record.stuckSinceTick >= 20L) {
                                assignment.advanceIfNearCurrentNode(entity);
                                record.lastProgressIndex = assignment.getCurrentIndex();
                                assignment.invalidateFollowIssued();
                                record.stuckSinceTick = now;
                                record.lastProgressTick = now;
                                record.reconnectAttempts = 0;
                                if (entity.getNavigation() != null) {
                                    entity.getNavigation().stop();
                                }
                            }
                        } else {
                            record.stuckSinceTick = -1L;
                        }
                    }
                    // Normal progress clears both attempt counters, so later stalls start their
                    // escalation from the beginning.
                    if (!handledStuck) {
                        record.repathAttempts = 0;
                        record.reconnectAttempts = 0;
                    }
                    // Runs only for entities on their path, so a continuation is requested only
                    // while the current partial path is being followed.
                    maybeRequestPartialContinuation(record, assignment, now);
                    continue;
                }
                // The off-path timer starts on the first tick away from the path. A finished
                // navigation backdates it by 20 ticks: at now=500, the start becomes min(500, 480)
                // = 480, so the 20-tick threshold is met at once.
                if (record.offPathSinceTick < 0L) {
                    record.offPathSinceTick = now;
                }
                boolean navDone = entity.getNavigation().isDone();
                if (navDone) {
                    record.offPathSinceTick = Math.min(record.offPathSinceTick, now - 20L);
                }
                int repathDelay = navDone ? 20 : 20;
                // The same escalation as for connecting applies: one reconnect attempt, then a
                // repath on every later check until the entity is back on a path.
                if (now - record.offPathSinceTick >= repathDelay) {
                    record.reconnectAttempts++;
                    if (record.reconnectAttempts < 2
                            && tryReconnectToOwnPath(record, now, "off_path")) {
                        continue;
                    }
                    scheduleRepath(record, now, "off_path");
                }
            }
        }

    }

    /**
     * Where an entity joins a shared path: a node index, a connect range, and an optional
     * navigation Path leading to that node.
     */
    private static final class AttachmentResult {
        private static final AttachmentResult DEFERRED = new AttachmentResult(-1, 0);

        private final int index;
        private final int connectRange;
        private final Path connection;

        private AttachmentResult(int index, int connectRange) {
            this(index, connectRange, null);
        }

        private AttachmentResult(int index, int connectRange, Path connection) {
            this.index = index;
            this.connectRange = connectRange;
            this.connection = connection;
        }
    }
}
