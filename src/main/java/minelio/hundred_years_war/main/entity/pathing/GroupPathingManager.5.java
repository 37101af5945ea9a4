/*
 * Keeps groups of combat entities moving on shared navigation paths in one server level, and
 * repairs those paths when terrain changes under them. Each group owns its entity records, a queue
 * of records waiting for a path, its live shared paths, the newest path of each owner, a position
 * index from node blocks to path positions, and paths waiting for delayed removal. On a block
 * change the group looks up nearby indexed nodes and rechecks each one with a probe evaluator
 * sized to the path's clearance. Paths that are really blocked are cut after the blocked section,
 * and their tails are kept. Entities already past the cut move onto a tail, and the rest go back
 * into the queue to repath. Other helpers decide arrival near a target or path end, and queue the
 * next batch for paths that stop short of the target.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;

/**
 * Holds the level that all groups query, and a GlobalPathCache shared by every group; that cache
 * receives split tails, and its borrow state can delay when a path is removed.
 */
public final class GroupPathingManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(GroupPathingManager.class);

    private final ServerLevel level;
    private final GlobalPathCache globalCache = new GlobalPathCache();

    /**
     * A non-static inner class, so every group reads the outer level and globalCache; path, index
     * and queue state below is only consistent if it is changed through these methods together.
     */
    private final class GroupPathGroup {
        private final UUID groupId;
        /**
         * Kept in insertion order, so the fallback search in pathNodeStillUsable always finds the
         * earliest added record that uses a path.
         */
        private final Map<UUID, EntityRecord> entities = new LinkedHashMap<>();
        /**
         * Records waiting for a path calculation; the record's pending flag mirrors membership,
         * and the split code checks that flag before adding so that no record is queued twice.
         */
        private final Deque<EntityRecord> pending = new ArrayDeque<>();
        private final List<SharedPath> paths = new ArrayList<>();
        /**
         * The newest path of each owner; removeSharedPathInternal clears an entry only while it
         * still points at the removed path.
         */
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        /**
         * Maps a node's packed block position to every (path, index) pair standing on it, so a
         * changed block can be matched to paths without scanning every node.
         */
        private final Long2ObjectOpenHashMap<java.util.List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Keyed by identity with a tick value; removeSharedPathInternal always drops the entry so
         * a removed path is not removed a second time.
         */
        private final Map<SharedPath, Long> pendingRemoval = new IdentityHashMap<>();

        /**
         * Logs at most once every 20 ticks per record, and only while march debug is on for this
         * level and the record has a live entity and an assignment.
         */
        private void logAssignmentDiagnostics(EntityRecord record, long now, String phase, boolean nearExpectedNode) {
            if (!MarchSearchDebug.isEnabled(level) || record == null || record.entity == null || record.assignment == null) {
                return;
            }
            // Long.MIN_VALUE marks a record that has never logged, so its first call is never
            // throttled.
            if (record.lastDiagnosticTick != Long.MIN_VALUE && now - record.lastDiagnosticTick < 20L) {
                return;
            }
            record.lastDiagnosticTick = now;
            BaseCombatEntity entity = record.entity;
            PathAssignment assignment = record.assignment;
            Path navigationPath = entity.getNavigation().getPath();
            BlockPos navPathEnd = navigationPath == null || navigationPath.getEndNode() == null ? null : navigationPath.getEndNode().asBlockPos();
            BlockPos currentPathNode = null;
            SharedPath sharedPath = assignment.getSharedPath();
            if (sharedPath != null && !sharedPath.nodes.isEmpty()) {
                // Clamping keeps the lookup inside the node list even when the assignment index
                // has run past the end or is negative.
                int idx = Mth.clamp(assignment.getCurrentIndex(), 0, sharedPath.nodes.size() - 1);
                currentPathNode = sharedPath.nodes.get(idx);
            }
            // Reference comparison shows whether navigation is still running the exact Path object
            // the assignment last handed to it.
            boolean lastIssuedMatches = navigationPath != null && navigationPath == assignment.getLastIssuedPath();
        LOGGER.info(
                "GroupPathDiag | follow_state groupId={} entity={} phase={} target={} pathNode={} currentIndex={}/{} nearExpected={} navDone={} navInProgress={} navStuck={} navTarget={} navPath={} navPathEnd={} connectIssued={} followIssued={} lastIssuedSame={} reachesTarget={} entityPos={} navNext={} pathSlice={}",
                groupId,
                entity.getUUID(),
                phase,
                record.targetPos,
                currentPathNode,
                assignment.getCurrentIndex(),
                assignment.getNodeCount(),
                nearExpectedNode,
                entity.getNavigation().isDone(),
                entity.getNavigation().isInProgress(),
                entity.getNavigation().isStuck(),
                entity.getNavigation().getTargetPos(),
                navigationPath == null ? "null" : navigationPath.getClass().getSimpleName(),
                navPathEnd,
                assignment.isConnectIssued(),
                assignment.isFollowIssued(),
                lastIssuedMatches,
                assignment.reachesTarget(),
                getEntityPathingPosition(entity),
                navigationPath == null || navigationPath.isDone() ? null : navigationPath.getNextNodePos(),
                sharedPath.nodes.subList(
                        Math.max(0, assignment.currentIndex - 2),
                        Math.min(sharedPath.nodes.size(), assignment.currentIndex + 8)));
        }

        /**
         * Tails that no entity follows after a split are kept for this many ticks (5 seconds at 20
         * ticks per second) rather than dropped at once.
         */
        private static final int BLOCKED_TAIL_KEEP_DELAY_TICKS = 100;

        /**
         * Returns true only when at least one path was really blocked and split; nodes near the
         * block whose clearance is untouched, or which still pass the probe, leave every path as
         * it is.
         */
        private boolean handleBlockStateChange(BlockPos pos, long now) {
            if (pos == null || paths.isEmpty() || pathIndex.isEmpty()) {
                return false;
            }

            // Starting at 1 wide and 2 tall makes the search box cover at least a standard mob
            // even if every path reports smaller clearance.
            int maxWidth = 1;
            int maxHeight = 2;
            for (SharedPath path : paths) {
                maxWidth = Math.max(maxWidth, path.clearanceWidth);
                maxHeight = Math.max(maxHeight, path.clearanceHeight);
            }

            // Example: widest path 2 and tallest 3 give dx and dz from -2 to 2 and dy from -1 to
            // 4, so nodes from one block above the change down to four below are checked.
            int horizontalRadius = Math.max(1, maxWidth);
            int verticalDepth = Math.max(1, maxHeight + 1);
            java.util.IdentityHashMap<SharedPath, Integer> blockedIndexByPath = new java.util.IdentityHashMap<>();
            BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos();
            for (int dy = -1; dy <= verticalDepth; dy++) {
                // Subtracting dy means dy = -1 looks at a node standing on top of the changed
                // block, while positive dy reaches nodes whose headroom the block may now fill.
                int nodeY = pos.getY() - dy;
                for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
                    int nodeX = pos.getX() + dx;
                    for (int dz = -horizontalRadius; dz <= horizontalRadius; dz++) {
                        int nodeZ = pos.getZ() + dz;
                        candidate.set(nodeX, nodeY, nodeZ);
                        java.util.List<PathIntersectionRef> refs = pathIndex.get(candidate.asLong());
                        if (refs == null || refs.isEmpty()) {
                            continue;
                        }
                        for (PathIntersectionRef ref : refs) {
                            if (ref == null || ref.path == null) {
                                continue;
                            }
                            // A cheap geometric filter runs before the costly probe; refs whose
                            // clearance box does not contain the block are skipped.
                            if (!isBlockInsidePathClearance(pos, ref.path, ref.index)) {
                                continue;
                            }
                            // A block placed beside a path that leaves the node standable and both
                            // of its edges walkable does not count as a blockage.
                            if (pathNodeStillUsable(ref.path, ref.index)) {
                                continue;
                            }
                            // Only the earliest blocked index per path is kept; the split treats
                            // every node from the start of the path up to that index as invalid.
                            Integer currentIndex = blockedIndexByPath.get(ref.path);
                            if (currentIndex == null || ref.index < currentIndex) {
                                blockedIndexByPath.put(ref.path, ref.index);
                            }
                        }
                    }
                }
            }

            if (blockedIndexByPath.isEmpty()) {
                return false;
            }

            return splitPathsForBlockedNodes(blockedIndexByPath, now, pos);
        }

        /**
         * Returns false instead of throwing when the index is out of range or an argument is null.
         */
        private boolean isBlockInsidePathClearance(BlockPos blockPos,
                                      SharedPath path,
                                      int nodeIndex) {
            if (blockPos == null || path == null) {
                return false;
            }
            if (nodeIndex < 0 || nodeIndex >= path.nodes.size()) {
                return false;
            }
            return PathTerrainChange.touchesNode(blockPos,
                    path.nodes.get(nodeIndex),
                    path.clearanceWidth,
                    path.clearanceHeight);
        }

        /**
         * A live entity in this level is needed to drive the evaluator, so the owner is preferred
         * and any follower of the path is the fallback; with no such entity the node counts as
         * unusable, and so as blocked.
         */
        private boolean pathNodeStillUsable(SharedPath path, int index) {
            EntityRecord source = entities.get(path.ownerId);
            if (source == null || source.entity == null || source.entity.isRemoved() || source.entity.level() != level) {
                source = entities.values().stream()
                        .filter(record -> record.entity != null && !record.entity.isRemoved() && record.entity.level() == level && record.assignment != null && record.assignment.getSharedPath() == path)
                        .findFirst()
                        .orElse(null);
            }
            if (source == null) {
                return false;
            }
            BlockPos node = path.nodes.get(index);
            // Fails fast when the node is not standable within loaded chunks for the path's
            // clearance and breach ability.
            if (!GroupPathingManager.isLoadedStandable(level, source.entity, node, path.clearanceWidth, path.clearanceHeight, path.breachCapable)) {
                return false;
            }
            // The region reaches 2 blocks past the node on every side, plus the clearance size, so
            // the terrain check and both neighbor scans read only blocks inside it; a null region
            // means unusable.
            LoadedPathRegion region = LoadedPathRegion.create(level,
                    node.offset(-2, -2, -2),
                    node.offset(path.clearanceWidth + 2, path.clearanceHeight + 2, path.clearanceWidth + 2),
                    node);
            if (region == null) {
                return false;
            }
            // Probe sized to the path's clearance rather than the mob's own dimensions.
            LadderAwareNodeEvaluator probe = new LadderAwareNodeEvaluator() {
                @Override
                public void prepare(PathNavigationRegion region, Mob mob) {
                    super.prepare(region, mob);
                    // These are set after super.prepare, so the later terrainNode and getNeighbors
                    // calls use the path's clearance whatever the base prepare assigned.
                    this.entityWidth = path.clearanceWidth;
                    this.entityDepth = path.clearanceWidth;
                    this.entityHeight = path.clearanceHeight;
                }
            };
            probe.setAllowGateBreach(path.breachCapable);
            applyNavigationSettings(source.entity, probe);
            probe.prepare(region, source.entity);
            // The finally block makes done() run even on the early returns below.
            try {
                Node probeNode = probe.terrainNode(node);
                // A negative cost malus marks the node as not walkable.
                if (probeNode.costMalus < 0.0F) {
                    return false;
                }
                // The incoming edge is checked for every node but the first, and the outgoing edge
                // for every node but the last, so a one-node path needs only the terrain check.
                if (index > 0 && !pathEdgeStillUsable(probe, path.nodes.get(index - 1), node)) {
                    return false;
                }
                return index + 1 >= path.nodes.size() || pathEdgeStillUsable(probe, node, path.nodes.get(index + 1));
            } finally {
                probe.done();
            }
        }

        /**
         * Accepts the edge when any neighbor the evaluator generates from the from-node lands on
         * the target block, or on the same surface as it by sameSurfaceNode.
         */
        private boolean pathEdgeStillUsable(LadderAwareNodeEvaluator probe, BlockPos from, BlockPos to) {
            Node fromNode = probe.terrainNode(from);
            // A fixed 32-slot buffer; getNeighbors returns how many leading slots it filled, and
            // only those are read.
            Node[] neighbors = new Node[32];
            int amount = probe.getNeighbors(neighbors, fromNode);
            for (int i = 0; i < amount; i++) {
                Node neighbor = neighbors[i];
                if (neighbor == null) {
                    continue;
                }
                if (neighbor.asBlockPos().equals(to) || probe.sameSurfaceNode(neighbor.asBlockPos(), to)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Phase one spreads the blockage through the index. Every node from a blocked path's start
         * to its blocked index is invalid, and each path touching an invalid node records the
         * highest index where it does. Example: A is blocked at 4, and path B crosses A2 at B7 and
         * A4 at B9, so B is cut after index 9 along with A.
         */
        private boolean splitPathsForBlockedNodes(Map<SharedPath, Integer> blockedIndexByPath, long now, BlockPos blockedPos) {
            if (blockedIndexByPath == null || blockedIndexByPath.isEmpty()) {
                return false;
            }
            LongOpenHashSet invalidNodes = new LongOpenHashSet();
            java.util.IdentityHashMap<SharedPath, Integer> splitIndexByPath = new java.util.IdentityHashMap<>();
            for (Map.Entry<SharedPath, Integer> entry : blockedIndexByPath.entrySet()) {
                SharedPath path = entry.getKey();
                int limit = Math.min(entry.getValue(), path.nodes.size() - 1);
                for (int i = 0; i <= limit; i++) {
                    long key = path.nodes.get(i).asLong();
                    // Shared node keys are expanded only once, even when several blocked paths
                    // reach them.
                    if (!invalidNodes.add(key)) {
                        continue;
                    }
                    List<PathIntersectionRef> refs = pathIndex.get(key);
                    if (refs == null || refs.isEmpty()) {
                        continue;
                    }
                    for (PathIntersectionRef ref : refs) {
                        Integer existing = splitIndexByPath.get(ref.path);
                        if (existing == null || ref.index > existing) {
                            splitIndexByPath.put(ref.path, ref.index);
                        }
                    }
                }
            }

            if (splitIndexByPath.isEmpty()) {
                return false;
            }

            java.util.IdentityHashMap<SharedPath, Integer> cutIndexByPath = new java.util.IdentityHashMap<>();
            java.util.IdentityHashMap<SharedPath, SharedPath> tailByOld = new java.util.IdentityHashMap<>();
            Set<SharedPath> latestOldPaths = Collections.newSetFromMap(new IdentityHashMap<>());
            java.util.List<SharedPath> oldPaths = new java.util.ArrayList<>(splitIndexByPath.keySet());
            for (SharedPath oldPath : oldPaths) {
                Integer splitIndex = splitIndexByPath.get(oldPath);
                if (splitIndex == null) {
                    continue;
                }
                // This must be captured before removeSharedPathInternal runs, because removal
                // clears the owner's latestPaths entry.
                if (oldPath.ownerId != null && latestPaths.get(oldPath.ownerId) == oldPath) {
                    latestOldPaths.add(oldPath);
                }
                // The tail starts right after the last invalid node; if that is past the end, the
                // path is removed with no tail.
                int cutIndex = splitIndex + 1;
                cutIndexByPath.put(oldPath, cutIndex);
                if (cutIndex >= oldPath.nodes.size()) {
                    continue;
                }
                java.util.List<BlockPos> tailNodes = oldPath.nodes.subList(cutIndex, oldPath.nodes.size());
                if (tailNodes.isEmpty()) {
                    continue;
                }
                SharedPath tail = new SharedPath(
                        oldPath.ownerId,
                        oldPath.targetPos,
                        oldPath.pathBatch,
                        tailNodes,
                        oldPath.clearanceWidth,
                        oldPath.clearanceHeight,
                        oldPath.reachesTarget,
                        oldPath.breachCapable,
                        oldPath.followProfile);
                // The tail keeps every attribute of the old path, including a terminal failure, so
                // it acts like the same path from a later start.
                tail.terminalFailure = oldPath.terminalFailure;
                tailByOld.put(oldPath, tail);
            }

            // ignoreBorrow forces borrowed paths out at once, so no one can go on reading a prefix
            // that crosses blocked ground.
            for (SharedPath oldPath : oldPaths) {
                removeSharedPathInternal(oldPath, true);
            }

            // Tails are added after the old paths are gone, so the index and the global cache
            // never hold both an old path and its tail.
            for (SharedPath tail : tailByOld.values()) {
                paths.add(tail);
                indexPath(tail);
                globalCache.addPath(tail, now);
            }
            if (!latestOldPaths.isEmpty()) {
                for (Map.Entry<SharedPath, SharedPath> entry : tailByOld.entrySet()) {
                    SharedPath oldPath = entry.getKey();
                    if (!latestOldPaths.contains(oldPath)) {
                        continue;
                    }
                    SharedPath tail = entry.getValue();
                    if (tail != null && tail.ownerId != null) {
                        latestPaths.put(tail.ownerId, tail);
                    }
                }
            }

            // Counts the followers of each tail, so tails nobody adopts can be scheduled for
            // removal later.
            java.util.IdentityHashMap<SharedPath, Integer> tailUsage = new java.util.IdentityHashMap<>();
            for (EntityRecord record : entities.values()) {
                if (record.assignment == null) {
                    continue;
                }
                SharedPath oldPath = record.assignment.getSharedPath();
                Integer cutIndex = cutIndexByPath.get(oldPath);
                if (cutIndex == null) {
                    continue;
                }
                SharedPath tail = tailByOld.get(oldPath);
                // Only entities at or past the cut can keep going. With a cut at 10, an entity at
                // index 12 continues at tail index 2, while one at index 6 is still behind the
                // invalid section and must repath.
                boolean canFollowTail = tail != null && record.assignment.getCurrentIndex() >= cutIndex;
                if (canFollowTail) {
                    // Every progress, stuck, retry and reconnect tracker is reset, so the old
                    // path's history does not trigger those checks on the new assignment.
                    PathAssignment newAssignment = createTailAssignment(record.assignment, tail, cutIndex);
                    record.assignment = newAssignment;
                    record.trackedAssignment = null;
                    record.lastProgressIndex = -1;
                    record.lastProgressTick = now;
                    record.lastMovePos = record.entity == null ? null : getEntityPathingPosition(record.entity);
                    record.lastMoveTick = now;
                    record.offPathSinceTick = -1L;
                    record.reconnectAttempts = 0;
                    record.stuckSinceTick = -1L;
                    record.repathAttempts = 0;
                    record.nextRetryTick = now;
                    record.lastPathCalculationStartPos = null;
                    record.pending = false;
                    record.pendingContinuation = false;
                    record.pendingPathBatch = tail.pathBatch;
                    // The record may have been queued earlier; taking it out stops a stale request
                    // from replacing the tail it now follows.
                    pending.remove(record);
                    if (record.entity != null) {
                        // Stopping navigation drops the Path built for the old assignment, so the
                        // next follow step issues one for the tail.
                        record.entity.getNavigation().stop();
                    }
                    tailUsage.put(tail, tailUsage.getOrDefault(tail, 0) + 1);
                    if (debugEnabled(level)) {
                        LOGGER.info("GroupPath | blocked keep tail groupId={} entity={} pos={}",
                                groupId,
                                record.entity == null ? "unknown" : record.entity.getUUID(),
                                blockedPos);
                    }
                    continue;
                }
                // Entities still behind the cut lose their assignment and go back into the queue
                // for a fresh path.
                record.assignment.abandon();
                record.assignment = null;
                record.trackedAssignment = null;
                record.lastProgressIndex = -1;
                record.lastProgressTick = now;
                record.lastMovePos = record.entity == null ? null : getEntityPathingPosition(record.entity);
                record.lastMoveTick = now;
                record.offPathSinceTick = -1L;
                record.reconnectAttempts = 0;
                record.stuckSinceTick = -1L;
                record.repathAttempts = 0;
                record.nextRetryTick = now;
                record.lastPathCalculationStartPos = null;
                if (record.entity != null) {
                    record.entity.getNavigation().stop();
                }
                // Batch 0 with no continuation asks for a full new search; a record already
                // pending keeps its existing request and is not added again.
                if (!record.pending) {
                    record.pendingPathBatch = 0;
                    record.pendingContinuation = false;
                    record.pending = true;
                    pending.add(record);
                }
                if (debugEnabled(level)) {
                    LOGGER.info("GroupPath | blocked repath groupId={} entity={} pos={}",
                            groupId,
                            record.entity == null ? "unknown" : record.entity.getUUID(),
                            blockedPos);
                }
            }

            // Unused tails are dropped after BLOCKED_TAIL_KEEP_DELAY_TICKS; tails with followers
            // have any scheduled removal cancelled.
            for (SharedPath tail : tailByOld.values()) {
                Integer used = tailUsage.get(tail);
                if (used == null || used == 0) {
                    schedulePathRemoval(tail, now, BLOCKED_TAIL_KEEP_DELAY_TICKS);
                } else {
                    cancelPathRemoval(tail);
                }
            }

            markDebugPathsDirty();
            if (debugEnabled(level)) {
                LOGGER.info("GroupPath | blocked split groupId={} pos={} paths={} tails={}",
                        groupId,
                        blockedPos,
                        oldPaths.size(),
                        tailByOld.size());
            }
            return true;
        }


        /**
         * This overload respects borrowing, so a path the global cache still lends out is only
         * scheduled for removal.
         */
        private void removeSharedPathInternal(SharedPath path) {
            removeSharedPathInternal(path, false);
        }

        /**
         * Removes a path from the group, the index and the global cache, together with the path it
         * is paired with.
         */
        private void removeSharedPathInternal(SharedPath path, boolean ignoreBorrow) {
            if (path == null) {
                return;
            }
            if (!ignoreBorrow && globalCache.isBorrowed(path)) {
                schedulePathRemoval(path, level.getGameTime());
                return;
            }
            pendingRemoval.remove(path);
            // Both links are cleared before the recursive call, so the partner sees a null
            // pairedPath and does not recurse back into this path.
            SharedPath pairedPath = path.pairedPath;
            path.pairedPath = null;
            if (pairedPath != null) {
                pairedPath.pairedPath = null;
            }
            unindexPath(path);
            paths.remove(path);
            globalCache.removeSharedPath(path);
            if (path.ownerId != null && latestPaths.get(path.ownerId) == path) {
                latestPaths.remove(path.ownerId);
            }
            markDebugPathsDirty();
            if (pairedPath != null) {
                removeSharedPathInternal(pairedPath, ignoreBorrow);
            }
        }

        /**
         * Shifts the old indices back by cutIndex, never below 0. Example: start 3, current 12,
         * cut 10 give start 0 and current 2. An assignment that was following, or had advanced
         * past its start, stays following at the shifted index.
         */
        private PathAssignment createTailAssignment(PathAssignment previous, SharedPath tail, int cutIndex) {
            int newStart = Math.max(previous.startIndex, cutIndex) - cutIndex;
            int newCurrentIndex = Math.max(previous.currentIndex, cutIndex) - cutIndex;
            PathAssignment assignment = new PathAssignment(tail, newStart, previous.connectRange);
            boolean shouldFollow = previous.isFollowing() || previous.currentIndex > previous.startIndex;
            if (shouldFollow) {
                assignment.markFollowing();
                assignment.bumpCurrentIndex(newCurrentIndex);
            } else if (newCurrentIndex > newStart) {
                assignment.bumpCurrentIndex(newCurrentIndex);
            }
            return assignment;
        }

        /**
         * Uses the entity's arrival distance, but never less than 2 blocks, measured from its
         * pathing block position.
         */
        private boolean isNearTarget(BaseCombatEntity entity, BlockPos targetPos) {
            double reachDistance = Math.max(2.0, entity.getDefaultArrivalDistance());
            return getEntityPathingBlockPos(entity).closerThan(targetPos, reachDistance);
        }

        /**
         * Widens the arrival radius for wide paths. Clearance 3 adds 1.0 to max(2, arrival
         * distance), and clearance 1 adds nothing; the entity must also be vertically near the
         * last node.
         */
        private boolean isNearPathEnd(BaseCombatEntity entity, PathAssignment assignment) {
            if (entity == null || assignment == null) {
                return false;
            }
            SharedPath path = assignment.getSharedPath();
            if (path == null || path.nodes.isEmpty()) {
                return false;
            }
            BlockPos endNode = path.nodes.get(path.nodes.size() - 1);
            int clearanceWidth = Math.max(1, path.clearanceWidth);
            double reachDistance = Math.max(2.0, entity.getDefaultArrivalDistance());
            double clearanceBuffer = Math.max(0.0, (double) clearanceWidth * 0.5 - 0.5);
            return isEntityNearNode(entity, endNode, clearanceWidth, reachDistance + clearanceBuffer)
                    && isEntityNearNodeVertical(entity, endNode);
        }

        /**
         * Runs only for a following record with no failed query, no pending request, and a retry
         * tick that has come. It queues the next batch once the entity is within 32 blocks of the
         * end of a path that stops short of the target.
         */
        private void maybeRequestPartialContinuation(EntityRecord record, PathAssignment assignment, long now) {
            if (record == null || assignment == null || record.failedQuery != null || record.pending || now < record.nextRetryTick) {
                return;
            }
            if (!assignment.isFollowing()) {
                return;
            }
            SharedPath path = assignment.getSharedPath();
            // Paths already at batch Integer.MAX_VALUE are skipped, so the pathBatch + 1 below
            // cannot overflow.
            if (path == null || path.reachesTarget || path.nodes.size() < 2 || path.pathBatch == Integer.MAX_VALUE) {
                return;
            }
            double remaining = PathSearchPolicy.remainingDistance(
                    getEntityPathingPosition(record.entity),
                    assignment.getCurrentIndex(),
                    path.nodes.size(),
                    idx -> Vec3.atBottomCenterOf(path.nodes.get(idx)),
                    32.0);
            if (remaining > 32.0) {
                return;
            }
            BaseCombatEntity entity = record.entity;
            if (entity == null || entity.isRemoved()) {
                return;
            }
            BlockPos requestPos = getEntityPathingBlockPos(entity);
            // canRequestPartialContinuation has the final say on whether a request may be queued
            // from the current position.
            if (!canRequestPartialContinuation(record, requestPos)) {
                return;
            }
            // The queued request asks for the following batch and keeps the continuation flag, so
            // it extends the current path rather than replacing it.
            record.pending = true;
            record.pendingContinuation = true;
            record.pendingPathBatch = path.pathBatch + 1;
            record.nextRetryTick = now;
            pending.add(record);
            if (debugEnabled(level)) {
                LOGGER.info(
                        "GroupPath | partial continuation queued groupId={} entity={} sourceBatch={} nextBatch={} currentIndex={}/{} pos={} pending={}",
                        this.groupId,
                        entity.getUUID(),
                        path.pathBatch,
                        record.pendingPathBatch,
                        assignment.getCurrentIndex(),
                        path.nodes.size(),
                        requestPos,
                        pending.size());
            }
        }

    }

    /**
     * Pairs a path with the index of one of its nodes; pathIndex keeps lists of these, so one
     * block position leads to every path and position that passes through it.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

}
