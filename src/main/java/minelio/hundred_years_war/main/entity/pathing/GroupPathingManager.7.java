/*
 * Keeps the ground paths that a group of combat entities share, and works out where an entity can
 * join one of those paths. GroupPathGroup owns the paths and indexes every node by packed block
 * position, so another path crossing a node can be looked up. It also finds the nearest, reconnect
 * and attach node indexes for an entity, and splices a newly searched prefix onto an existing
 * path's tail. TargetAdjustmentSearch moves a blocked target to a nearby column that has room,
 * scanning in rings a few steps per call. EntityRecord and SharedPath carry the per-entity and
 * per-path state that these searches read and update.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;

public final class GroupPathingManager {

    /**
     * Supplies the current game time when a superseded path is handed to schedulePathRemoval.
     */
    private final ServerLevel level;

    /**
     * Bundles what is known about a failed path query: the entity, target, traversal profile,
     * watch result and stop reason. It is stored on EntityRecord and as
     * SharedPath.terminalFailure.
     */
    private record FailedQuery(UUID entity, BlockPos target, MarchTraversalProfile profile,
            ExhaustedPathResult watch, GroupPathfinder.StopReason reason) {}

    /**
     * Three views of one set of paths must stay consistent: the paths list, the newest path per
     * owner in latestPaths, and pathIndex, which maps a packed block position to every (path, node
     * index) that passes through it.
     */
    private final class GroupPathGroup {
        private final List<SharedPath> paths = new ArrayList<>();
        private final Map<UUID, SharedPath> latestPaths = new HashMap<>();
        /**
         * Keys come from BlockPos.asLong. A path that visits the same block twice adds two refs
         * under that key.
         */
        private final Long2ObjectOpenHashMap<List<PathIntersectionRef>> pathIndex = new Long2ObjectOpenHashMap<>();

        /**
         * Null owners or paths are ignored. The path being replaced is not unindexed or removed
         * from paths here. It is only passed to schedulePathRemoval with the current tick, so it
         * can still be found through pathIndex until that removal runs.
         */
        private void replaceLatestPath(UUID ownerId, SharedPath path) {
            if (ownerId == null || path == null) {
                return;
            }
            SharedPath previous = latestPaths.put(ownerId, path);
            if (previous != null) {
                schedulePathRemoval(previous, level.getGameTime());
            }
            paths.add(path);
            indexPath(path);
        }

        /**
         * Adds one ref per node and records the node's position in the path, so an intersection
         * lookup knows where along the path the shared block lies.
         */
        private void indexPath(SharedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    pathIndex.put(key, refs);
                }
                refs.add(new PathIntersectionRef(path, i));
            }
        }

        /**
         * Matches refs by object identity, so only this SharedPath instance is dropped. Emptied
         * buckets are removed from the map. For a block the path visits twice, the first visit
         * already strips every ref, and the second finds no bucket and skips it.
         */
        private void unindexPath(SharedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<PathIntersectionRef> refs = pathIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    pathIndex.remove(key);
                }
            }
        }

        /**
         * Compares only x and z, with the clearance width raised to at least 1. On a tie the later
         * node wins. For example, if nodes 3 and 7 are equally close, 7 is returned, which is
         * further along the path. Returns -1 for a null entity, a null path or a path with no
         * nodes.
         */
        private int findClosestNodeIndex(BaseCombatEntity entity, SharedPath path) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double entityX = pathingPosition.x;
            double entityZ = pathingPosition.z;
            int width = Math.max(1, path.clearanceWidth);
            int bestIndex = -1;
            double bestDistSq = Double.MAX_VALUE;
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                double distSq = getHorizontalDistanceSq(entityX, entityZ, node, width);
                if (distSq < bestDistSq) {
                    bestDistSq = distSq;
                    bestIndex = i;
                } else if (distSq == bestDistSq && i > bestIndex) {
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        /**
         * Keeps the whole task prefix, then appends the intersection path's nodes that come after
         * the intersection index; the node at that index is itself skipped. For example, a 5-node
         * prefix, a 10-node tail and index 3 give 5 + 6 = 11 nodes before loops are stripped.
         * Returns null if the prefix is missing or empty, the intersection is missing, or the
         * index is out of range.
         */
        private List<BlockPos> buildMergedNodes(GroupPathTask task) {
            List<BlockPos> prefix = task.getPathNodes();
            GroupPathfinder.IntersectionResult intersection = task.getIntersection();
            if (prefix == null || prefix.isEmpty() || intersection == null) {
                return null;
            }
            List<BlockPos> tail = intersection.getNodes();
            int index = intersection.getIndex();
            if (index < 0 || index >= tail.size()) {
                return null;
            }
            // The index is already below tail.size(), so if the intersection is the last tail node
            // then tailStart equals the size and nothing is appended.
            int tailStart = Math.min(index + 1, tail.size());
            List<BlockPos> merged = new ArrayList<>(prefix.size() + tail.size() - tailStart);
            merged.addAll(prefix);
            for (int i = tailStart; i < tail.size(); i++) {
                merged.add(tail.get(i));
            }
            return GroundRouteJoin.withoutLoops(merged);
        }

        /**
         * Looks at most 16 nodes ahead of requestedIndex. First it tries a cheap check with no
         * pathfinding, which returns the furthest node the entity already stands at. Otherwise it
         * ranks the window by horizontal distance and runs at most 8 path searches, returning the
         * first candidate that can be reached. Returns null if none is reachable.
         */
        private AttachmentResult findReconnectNodeIndex(BaseCombatEntity entity, SharedPath path, int requestedIndex) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return null;
            }
            // An out-of-range request is clamped. For example, -3 becomes 0. With 20 nodes and
            // start 10, the window ends at min(19, 26) = 19.
            int startIndex = Mth.clamp(requestedIndex, 0, path.nodes.size() - 1);
            int endIndex = Math.min(path.nodes.size() - 1, startIndex + 16);
            double attachRange = resolveAttachRange(entity);
            int baseSearchRange = (int) Math.ceil(attachRange);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            int width = Math.max(1, path.clearanceWidth);
            // A node counts as reached within half the clearance width, but never less than 0.75.
            // Width 1 gives 0.75 and width 3 gives 1.5.
            double reachedRange = Math.max(0.75, width * 0.5);
            int nearbyIndex = findFurthestNearbyForwardNodeIndex(entity, path, startIndex, 16, reachedRange);
            if (nearbyIndex >= startIndex) {
                return new AttachmentResult(nearbyIndex, baseSearchRange);
            }
            List<NodeCandidate> candidates = new ArrayList<>(endIndex - startIndex + 1);
            for (int index = startIndex; index <= endIndex; index++) {
                BlockPos node = path.nodes.get(index);
                double distSq = getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width);
                candidates.add(new NodeCandidate(index, distSq));
            }
            // Nearest first. Between equally near nodes the higher index comes first, so progress
            // along the path is preferred.
            candidates.sort((a, b) -> {
                int distanceCompare = Double.compare(a.distSq, b.distSq);
                return distanceCompare != 0 ? distanceCompare : Integer.compare(b.index, a.index);
            });
            int checks = 0;
            for (NodeCandidate candidate : candidates) {
                if (checks >= 8) {
                    break;
                }
                BlockPos node = path.nodes.get(candidate.index);
                // Block distance from the floored entity position to the node, counting the
                // vertical difference as well.
                int manhattan = Mth.abs(node.getX() - Mth.floor(pathingPosition.x))
                        + Mth.abs(node.getY() - Mth.floor(pathingPosition.y))
                        + Mth.abs(node.getZ() - Mth.floor(pathingPosition.z));
                // The range covers the Manhattan gap plus 4, is never below the base attach range
                // and is capped at 128. For example, with base 6 a gap of 10 gives 14, and a gap
                // of 200 gives 128.
                int searchRange = Math.min(Math.max(baseSearchRange, manhattan + 4), 128);
                Path pathToNode = safeCreatePath(entity, node, searchRange, 0, "reconnect-forward");
                checks++;
                if (pathToNode != null && pathToNode.canReach()) {
                    return new AttachmentResult(candidate.index, searchRange);
                }
            }
            return null;
        }

        /**
         * Scans from the far end back toward start, so the first match is the furthest node ahead.
         * A negative window is treated as 0, which tests only the start node. The range is
         * compared squared against the horizontal distance.
         */
        private int findFurthestNearbyForwardNodeIndex(BaseCombatEntity entity, SharedPath path, int startIndex, int window,
                double range) {
            if (entity == null || path == null || path.nodes.isEmpty()) {
                return -1;
            }
            int start = Mth.clamp(startIndex, 0, path.nodes.size() - 1);
            int end = Math.min(path.nodes.size() - 1, start + Math.max(0, window));
            int width = Math.max(1, path.clearanceWidth);
            Vec3 pathingPosition = getEntityPathingPosition(entity);
            double rangeSq = range * range;
            for (int index = end; index >= start; index--) {
                BlockPos node = path.nodes.get(index);
                if (getHorizontalDistanceSq(pathingPosition.x, pathingPosition.z, node, width) <= rangeSq
                        && isEntityNearNodeVertical(entity, node)) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Without a task there is nowhere to keep search state, so each call builds a fresh
         * search.
         */
        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride) {
            return findBestNodeIndex(entity, path, attachRangeOverride, null);
        }

        private AttachmentResult findBestNodeIndex(BaseCombatEntity entity, SharedPath path, double attachRangeOverride,
                GroupPathTask task) {
            // A positive override replaces the entity's own attach range; zero or a negative value
            // falls back to resolveAttachRange.
            double attachRange = attachRangeOverride > 0.0 ? attachRangeOverride : resolveAttachRange(entity);
            Vec3 position = getEntityPathingPosition(entity);
            // Reuse the task's incremental search unless the entity has moved away from where it started
            PathAttachmentSearch.Search search = task == null ? null : task.attachmentSearch;
            // The stored search is dropped once the entity is more than 1 block (squared distance
            // above 1.0) from where that search was created.
            if (search == null || position.distanceToSqr(task.attachmentOrigin) > 1.0) {
                search = new PathAttachmentSearch.Search(path.nodes, position, path.clearanceWidth, attachRange,
                        128, 8);
                if (task != null) {
                    task.attachmentSearch = search;
                    task.attachmentOrigin = position;
                }
            }
            // A one-element array lets the connection lambda hand the reachable Path it built back
            // out of the callback. It stays null if no reachable connection is built during this
            // call.
            Path[] prepared = new Path[1];
            PathAttachmentSearch.Result result = search.advance(index ->
                    getHorizontalDistanceSq(position.x, position.z, path.nodes.get(index), path.clearanceWidth) <= 0.25
                            && isEntityNearNodeVertical(entity, path.nodes.get(index))
                            && isNodeSupported(entity, path.nodes.get(index), path.clearanceWidth,
                                    path.clearanceHeight),
                    (index, range) -> {
                        Path connection = safeCreatePath(entity, path.nodes.get(index), range, 0,
                                "attach-candidate");
                        PathNavigation navigation = entity.getNavigation();
                        // Deferral is checked before reachability, so a path search that the
                        // navigation put off is reported as DEFERRED rather than counted as
                        // unreachable.
                        if (navigation instanceof BaseCombatNavigation nav && nav.wasSearchDeferred()) {
                            return PathAttachmentSearch.Connection.DEFERRED;
                        }
                        if (connection != null && connection.canReach()) {
                            prepared[0] = connection;
                            return PathAttachmentSearch.Connection.REACHABLE;
                        }
                        return PathAttachmentSearch.Connection.UNREACHABLE;
                    });
            // The DEFERRED sentinel lets callers tell "try again later" apart from null, which
            // means no attach point was found.
            if (search.deferred()) {
                return AttachmentResult.DEFERRED;
            }
            return result == null ? null
                    : new AttachmentResult(result.index(), result.range(), prepared[0]);
        }

    }

    /**
     * Mutable state for one entity in the group: its clearance and follow profile, its target and
     * assignment, pending-path flags, retry, reconnect and stuck counters, and progress and
     * movement tracking. The tick and index fields that start at -1 or Long.MIN_VALUE begin at
     * values that can be told apart from a real recorded tick or node index.
     */
    private static final class EntityRecord {
        private BaseCombatEntity entity;
        private int clearanceWidth;
        private int clearanceHeight;
        private MarchTraversalProfile followProfile;
        private int preferredWidth;
        private BlockPos targetPos;
        private PathAssignment assignment;
        private boolean pending;
        private int pendingPathBatch = 0;
        private boolean pendingContinuation;
        private int repathAttempts;
        private long nextRetryTick;
        private long offPathSinceTick = -1L;
        private int reconnectAttempts;
        private long stuckSinceTick = -1L;
        private PathAssignment trackedAssignment;
        private int lastProgressIndex = -1;
        private long lastProgressTick;
        private Vec3 lastMovePos;
        private long lastMoveTick;
        private long lastDiagnosticTick = Long.MIN_VALUE;
        private BlockPos lastPathCalculationStartPos;
        private FailedQuery failedQuery;
        private long failureCheckTick;

        /**
         * Clearance, follow profile and preferred width are derived once from the entity here.
         * lastMovePos is seeded only when an entity is given, and stays null otherwise.
         */
        private EntityRecord(BaseCombatEntity entity, BlockPos targetPos) {
            this.entity = entity;
            this.clearanceWidth = resolveClearanceWidth(entity);
            this.clearanceHeight = resolveClearanceHeight(entity);
            this.followProfile = MarchFollowConstraint.profile(entity);
            this.preferredWidth = MarchFollowConstraint.preferredWidth(entity, clearanceWidth);
            this.targetPos = targetPos;
            if (entity != null) {
                this.lastMovePos = getEntityPathingPosition(entity);
            }
        }
    }

    /**
     * An attach node index, the search range used to reach it, and the connecting Path when one
     * was already built. DEFERRED uses index -1 and range 0.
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

    /**
     * A path node index paired with its horizontal squared distance to the entity, used to rank
     * reconnect candidates.
     */
    private static final class NodeCandidate {
        private final int index;
        private final double distSq;

        private NodeCandidate(int index, double distSq) {
            this.index = index;
            this.distSq = distSq;
        }
    }

    /**
     * ring is the Chebyshev distance from the centre column. For example, (2, -1) has ring 2,
     * distSq 5 and manhattan 3.
     */
    private static final class HorizontalOffset {
        private final int dx;
        private final int dz;
        private final int ring;
        private final int distSq;
        private final int manhattan;

        private HorizontalOffset(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
            this.ring = Math.max(Math.abs(dx), Math.abs(dz));
            this.distSq = dx * dx + dz * dz;
            this.manhattan = Math.abs(dx) + Math.abs(dz);
        }
    }

    /**
     * Candidates are ranked by smallest vertical change, then smallest horizontal distance, then
     * not raised above the start height, then lowest Y. For example, with equal deltas and
     * distances, a candidate one block below the start beats one a block above.
     */
    private static final class AdjustedTargetCandidate {
        private final BlockPos pos;
        private final int verticalDelta;
        private final int horizontalDistSq;
        private final boolean raisedAboveStart;

        private AdjustedTargetCandidate(BlockPos pos, int startY, HorizontalOffset offset) {
            this.pos = pos;
            this.verticalDelta = Math.abs(pos.getY() - startY);
            this.horizontalDistSq = offset == null ? 0 : offset.distSq;
            this.raisedAboveStart = pos.getY() > startY;
        }

        private boolean isBetterThan(AdjustedTargetCandidate other) {
            if (other == null) {
                return true;
            }
            if (verticalDelta != other.verticalDelta) {
                return verticalDelta < other.verticalDelta;
            }
            if (horizontalDistSq != other.horizontalDistSq) {
                return horizontalDistSq < other.horizontalDistSq;
            }
            if (raisedAboveStart != other.raisedAboveStart) {
                return !raisedAboveStart;
            }
            return pos.getY() < other.pos.getY();
        }
    }

    /**
     * Searches incrementally for a nearby column where the entity fits around a target, taking
     * offsets ring by ring from the centre. A ring's best candidate is accepted only when the scan
     * reaches the next ring or runs out of offsets, so a candidate in a nearer ring always wins
     * over a farther one.
     */
    private static final class TargetAdjustmentSearch {
        private final ServerLevel level;
        private final BaseCombatEntity entity;
        private final BlockPos targetPos;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int startY;
        private final int maxRaise;
        private final List<HorizontalOffset> offsets;
        private final boolean targetColumnBlocked;
        private int scanIndex;
        private int currentRing;
        private AdjustedTargetCandidate bestInCurrentRing;
        private BlockPos selfLiftFallback;
        private BlockPos resolvedTarget;
        private boolean finished;

        private TargetAdjustmentSearch(ServerLevel level, BaseCombatEntity entity, BlockPos targetPos,
                int clearanceWidth, int clearanceHeight, int horizontalRadius, int maxRaise) {
            this.level = level;
            this.entity = entity;
            this.targetPos = targetPos;
            this.clearanceWidth = Math.max(1, clearanceWidth);
            this.clearanceHeight = Math.max(1, clearanceHeight);
            this.startY = clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight);
            this.maxRaise = Math.max(0, maxRaise);
            this.offsets = buildOffsets(horizontalRadius);
            // buildOffsets always yields at least (0, 0), so the scan begins in ring 0.
            this.currentRing = offsets.isEmpty() ? 0 : offsets.get(0).ring;
            BlockPos clampedTarget = new BlockPos(targetPos.getX(), startY, targetPos.getZ());
            // Computed once, so terrain that changes later does not alter how the centre column is
            // treated.
            targetColumnBlocked = !hasClearance(level, clampedTarget, this.clearanceWidth, this.clearanceHeight);
        }

        /** Scans up to maxSteps offsets, ring by ring; returns true once a result is settled. */
        private boolean advance(int maxSteps) {
            if (finished) {
                return true;
            }
            if (offsets.isEmpty()) {
                finished = true;
                return true;
            }
            int steps = 0;
            // A budget of zero or less still scans one offset, so every call makes progress.
            while (scanIndex < offsets.size() && steps < Math.max(1, maxSteps)) {
                HorizontalOffset offset = offsets.get(scanIndex);
                // The ring change is checked before the next offset is taken. A ring that ended
                // exactly when the budget ran out is therefore settled at the start of the next
                // call.
                if (offset.ring != currentRing) {
                    if (bestInCurrentRing != null) {
                        resolvedTarget = bestInCurrentRing.pos;
                        finished = true;
                        return true;
                    }
                    // Ring 0 holds only the blocked centre column, so the lifted centre fallback
                    // is taken in preference to any ring-1 column.
                    if (currentRing == 0 && selfLiftFallback != null) {
                        resolvedTarget = selfLiftFallback;
                        finished = true;
                        return true;
                    }
                    currentRing = offset.ring;
                    bestInCurrentRing = null;
                }
                scanIndex++;
                steps++;
                evaluateOffset(offset);
            }
            // Every offset has been scanned: the last ring's best is used, else the centre
            // fallback, and the result may stay null.
            if (scanIndex >= offsets.size()) {
                if (bestInCurrentRing != null) {
                    resolvedTarget = bestInCurrentRing.pos;
                } else {
                    resolvedTarget = selfLiftFallback;
                }
                finished = true;
                return true;
            }
            return false;
        }

        /**
         * Null until the search has finished, and also when no column fitted.
         */
        private BlockPos getResolvedTarget() {
            return resolvedTarget;
        }

        private void evaluateOffset(HorizontalOffset offset) {
            BlockPos origin = new BlockPos(targetPos.getX() + offset.dx, startY, targetPos.getZ() + offset.dz);
            boolean selfColumn = offset.dx == 0 && offset.dz == 0;
            // A blocked centre column is never ranked as a candidate. It is only resolved once,
            // with lifting allowed, as the fallback.
            if (selfColumn && targetColumnBlocked) {
                if (selfLiftFallback == null) {
                    selfLiftFallback = resolveAdjustedTargetForColumn(level, entity, origin, clearanceWidth,
                            clearanceHeight, true, maxRaise);
                }
                return;
            }
            BlockPos adjusted = resolveAdjustedTargetForColumn(level, entity, origin, clearanceWidth, clearanceHeight,
                    true, maxRaise);
            if (adjusted == null) {
                return;
            }
            AdjustedTargetCandidate candidate = new AdjustedTargetCandidate(adjusted, startY, offset);
            if (candidate.isBetterThan(bestInCurrentRing)) {
                bestInCurrentRing = candidate;
            }
        }

        /**
         * Offsets cover the square of the given radius, ordered by ring, then squared distance,
         * then Manhattan distance, then |dx| and |dz|. Radius 1 gives 9 offsets: (0,0), then the
         * four edge neighbours with (0,±1) before (±1,0), then the four corners. List.sort is
         * stable, so remaining ties such as (0,-1) and (0,1) keep generation order, negative
         * first.
         */
        private static List<HorizontalOffset> buildOffsets(int radius) {
            int maxRadius = Math.max(0, radius);
            List<HorizontalOffset> offsets = new ArrayList<>((maxRadius * 2 + 1) * (maxRadius * 2 + 1));
            for (int dx = -maxRadius; dx <= maxRadius; dx++) {
                for (int dz = -maxRadius; dz <= maxRadius; dz++) {
                    offsets.add(new HorizontalOffset(dx, dz));
                }
            }
            offsets.sort((a, b) -> {
                int cmp = Integer.compare(a.ring, b.ring);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(a.distSq, b.distSq);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(a.manhattan, b.manhattan);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(Math.abs(a.dx), Math.abs(b.dx));
                if (cmp != 0) return cmp;
                return Integer.compare(Math.abs(a.dz), Math.abs(b.dz));
            });
            return offsets;
        }
    }

    /**
     * A cached path that could be reused, with the node index where it is joined, the index it
     * ends at and that end's squared distance to the target.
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
     * A pointer into pathIndex: the SharedPath, matched by identity, and the position of the
     * shared block within its nodes.
     */
    private static final class PathIntersectionRef {
        private final SharedPath path;
        private final int index;

        private PathIntersectionRef(SharedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * One computed route, tagged with its owner, target, batch, clearance and follow profile.
     * Nodes are fixed at construction, while the paired path, terminal failure and reuse data are
     * filled in afterwards.
     */
    private static final class SharedPath {
        private final UUID ownerId;
        private final BlockPos targetPos;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final boolean reachesTarget;
        private final boolean breachCapable;
        private final MarchTraversalProfile followProfile;
        private SharedPath pairedPath;
        private FailedQuery terminalFailure;
        private GroundPathReuseProfile reuseProfile;
        private PathTerrainDependencies reuseReads;
        private BaseCombatEntity reuseActor;
        private BlockPos resolvedTarget;
        private boolean reusableTerrain;

        private SharedPath(UUID ownerId, BlockPos targetPos, int pathBatch, List<BlockPos> nodes,
                int clearanceWidth, int clearanceHeight,
                boolean reachesTarget, boolean breachCapable, MarchTraversalProfile followProfile) {
            this.ownerId = ownerId;
            this.targetPos = targetPos;
            // A negative batch is stored as 0.
            this.pathBatch = Math.max(0, pathBatch);
            // Nodes are copied into a read-only list, so the node indexes held in pathIndex refs
            // stay valid even if the caller's list changes later.
            this.nodes = Collections.unmodifiableList(new ArrayList<>(nodes));
            this.clearanceWidth = clearanceWidth;
            this.clearanceHeight = clearanceHeight;
            this.reachesTarget = reachesTarget;
            this.breachCapable = breachCapable;
            this.followProfile = followProfile;
        }

        /**
         * A path with no owner never belongs to anyone, including a null id.
         */
        private boolean belongsTo(UUID entityId) {
            return ownerId != null && ownerId.equals(entityId);
        }

        private boolean matchesTarget(BlockPos target) {
            return targetPos != null && targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return pathBatch == batch;
        }

        /**
         * Requires exact clearance, unlike canFit. For example, a 3x2 path fits a 1x2 entity but
         * does not match it.
         */
        private boolean matchesClearance(int width, int height) {
            return clearanceWidth == width && clearanceHeight == height;
        }

        private boolean canFit(int width, int height) {
            return width <= clearanceWidth && height <= clearanceHeight;
        }

        /**
         * Uses the full 3D squared distance from the last node to the target. A path with no
         * target or no nodes reports Double.MAX_VALUE, so it ranks as the farthest.
         */
        private double getEndDistanceSqToTarget() {
            if (targetPos == null || nodes.isEmpty()) {
                return Double.MAX_VALUE;
            }
            return nodes.get(nodes.size() - 1).distSqr(targetPos);
        }
    }

}
