/*
 * Caches ground routes already found for group marches so that later searches in the same level
 * can join an existing route instead of searching from scratch. Each published SharedPath becomes
 * a CachedPath, and every node position is indexed to (path, index) references. A task can then
 * look up an exact join at one block, or open a ReuseProbe that scans the paths through its
 * current block over several ticks and keeps the exit that ends nearest its target. Probes raise
 * each candidate's borrower count, so a probe must be closed before prune can drop those paths.
 * GroupPathTask holds the state of one request, including per-task caches of which cached paths
 * passed validation.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;

public final class GroupPathingManager {
    /**
     * Supplies the game time used to stamp cached paths and is the world that route evidence and
     * ship checks are built against.
     */
    private final ServerLevel level;

    private record FailedQuery(
            UUID entity, BlockPos target, MarchTraversalProfile profile,
            ExhaustedPathResult watch, GroupPathfinder.StopReason reason) {}

    /**
     * A cached stretch to follow: the task joins at intersectionIndex, leaves at endIndex, and
     * endDistSq is the squared distance from the leaving node to the task's path target.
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
     * The two identity maps link each SharedPath to its CachedPath in both directions, so removal
     * can start from either side and still leave both maps in step.
     */
    private final class GlobalPathCache {
        private final List<CachedPath> paths = new ArrayList<>();
        /**
         * Keyed by BlockPos.asLong; a block crossed by several paths, or crossed twice by one
         * path, holds one reference per crossing.
         */
        private final Long2ObjectOpenHashMap<List<GlobalPathNodeRef>> nodeIndex = new Long2ObjectOpenHashMap<>();
        /**
         * Always equals the summed node counts of the paths in the list; prune compares it with
         * 24000.
         */
        private int totalNodes;
        /**
         * Ids only grow until clear resets them; they order probe candidates and key the per-task
         * maps.
         */
        private long nextPathId;
        private final Map<SharedPath, CachedPath> sharedToCached = new IdentityHashMap<>();
        private final Map<CachedPath, SharedPath> cachedToShared = new IdentityHashMap<>();

        /**
         * Marks every path retired so that a probe still holding one gets false from usable(), and
         * closes each path's evidence before the lists are dropped.
         */
        private void clear() {
            for (CachedPath path : paths) {
                path.retired = true;
                path.evidence.close();
            }
            paths.clear();
            nodeIndex.clear();
            sharedToCached.clear();
            cachedToShared.clear();
            this.totalNodes = 0;
            this.nextPathId = 0L;
        }

        /**
         * Rejects failed, empty or profile-less results, and only registers paths whose build
         * found no ship or pavise in their bounds. Pruning runs right after the insert, so the
         * cache can shrink in the same call.
         */
        private void addPath(SharedPath sharedPath, long now) {
            // Paths answered for a private actor are not published to the shared cache.
            if (sharedPath == null || sharedPath.terminalFailure != null || sharedPath.nodes.isEmpty()
                    || sharedPath.reuseProfile == null
                    || sharedPath.reuseProfile.privateActor() != null) {
                return;
            }
            CachedPath path = new CachedPath(this.nextPathId++, sharedPath, now);
            // The constructor has already opened the evidence, so a rejected path must close it
            // here or it stays open.
            if (!path.shareable) {
                path.evidence.close();
                return;
            }
            this.sharedToCached.put(sharedPath, path);
            this.cachedToShared.put(path, sharedPath);
            this.paths.add(path);
            this.totalNodes += path.nodes.size();
            indexPath(path);
            prune(now);
        }

        /**
         * True only while an open probe holds the path and the path has not been retired.
         */
        private boolean isBorrowed(SharedPath sharedPath) {
            CachedPath cached = this.sharedToCached.get(sharedPath);
            return cached != null && cached.borrowers > 0 && !cached.retired;
        }

        /**
         * Removes the forward mapping first; removePath then finds no reverse entry left and uses
         * paths.remove because no iterator is passed.
         */
        private void removeSharedPath(SharedPath sharedPath) {
            if (sharedPath == null) {
                return;
            }
            CachedPath cached = this.sharedToCached.remove(sharedPath);
            if (cached != null) {
                this.cachedToShared.remove(cached);
                removePath(cached, null);
            }
        }

        /**
         * Returns the best cached node at exactly this block that the task could follow. A path
         * qualifies only with the same batch, requested target and resolved target, with reusable
         * terrain and the same geometry, and only past its source actor's prefix with progress
         * still ahead. isBetterIntersectionCandidate ranks the survivors on reachesTarget, nodes
         * left after the ref and end distance. The winner's lastUsedTick is refreshed so the
         * 12000-tick idle limit in prune starts again.
         */
        private GlobalPathNodeRef exactIntersection(BlockPos position, GroupPathTask task) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(position.asLong());
            if (refs == null) {
                return null;
            }
            GlobalPathNodeRef best = null;
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (!path.matchesBatch(task.pathBatch)
                        || !path.matchesTarget(task.targetPos)
                        || !path.resolvedTarget.equals(task.pathTargetPos)
                        || !path.usable(task)
                        || !path.reusableTerrain
                        || !task.reuseProfile.sameGeometry(path.profile)
                        || ref.index < path.actorPrefixEnd
                        || !path.hasProgress(ref.index, task.pathTargetPos)) {
                    continue;
                }
                if (best == null || isBetterIntersectionCandidate(
                        path.reachesTarget, path.nodes.size() - ref.index, path.getEndDistanceSqToTarget(),
                        best.path.reachesTarget, best.path.nodes.size() - best.index,
                        best.path.getEndDistanceSqToTarget())) {
                    best = ref;
                }
            }
            if (best != null) {
                best.path.lastUsedTick = GroupPathingManager.this.level.getGameTime();
            }
            return best;
        }

        /**
         * Gathers every usable path through this block in the task's batch, skipping paths the
         * task rejected and entries the task already found have no branch. It keeps each path's
         * lowest index, so a route that loops through the block is entered at its first visit.
         * Returns null when nothing qualifies, which advanceReuseProbe treats as finished.
         */
        private ReuseProbe startReuseProbe(BlockPos currentPos, GroupPathTask task) {
            List<GlobalPathNodeRef> refs = this.nodeIndex.get(currentPos.asLong());
            if (refs == null) {
                return null;
            }
            Map<CachedPath, Integer> minIndexByPath = new IdentityHashMap<>();
            for (GlobalPathNodeRef ref : refs) {
                CachedPath path = ref.path;
                if (path.matchesBatch(task.pathBatch)
                        && !task.rejectedReuse.contains(path.id)
                        // Skip entries at or beyond an index already known to have no branch.
                        && ref.index + 1 < task.noBranchFrom.getOrDefault(path.id, Integer.MAX_VALUE)
                        && path.usable(task)
                        && ref.index < path.nodes.size() - 1) {
                    minIndexByPath.merge(path, ref.index, Math::min);
                }
            }
            return minIndexByPath.isEmpty() ? null : new ReuseProbe(task, minIndexByPath);
        }

        /**
         * A null probe counts as done. When the scan finishes, the winning path is stamped with
         * now so prune keeps it; closing the probe is still the caller's job.
         */
        private boolean advanceReuseProbe(ReuseProbe probe, int maxSteps, long now) {
            if (probe == null) {
                return true;
            }
            boolean done = probe.advance(maxSteps);
            if (done && probe.bestCandidate != null) {
                probe.bestCandidate.path.lastUsedTick = now;
            }
            return done;
        }

        /** Incrementally scans the cached paths through the current position for the
         *  best branch toward the task's target. */
        private final class ReuseProbe implements AutoCloseable {
            private final GroupPathTask task;
            /**
             * Sorted by id so the scan order is fixed; iteration order of the IdentityHashMap
             * depends on identity hashes.
             */
            private final List<CachedPath> candidates;
            private final Map<CachedPath, Integer> minIndexByPath;
            private int scanIndex;
            private ReuseCandidate bestCandidate;
            /**
             * scanningPath and branchQuery are set and cleared together while one path's branch
             * query runs over several steps.
             */
            private CachedPath scanningPath;
            private GroundRouteBranches.Query branchQuery;
            /**
             * A running total across calls, so each advance call allows exactly maxSteps more
             * units of work.
             */
            private int checked;
            private boolean closed;

            /**
             * Raising borrowers on every candidate keeps prune from removing them while the scan
             * spans ticks; close() undoes it.
             */
            private ReuseProbe(GroupPathTask task, Map<CachedPath, Integer> minIndexByPath) {
                this.task = task;
                this.minIndexByPath = minIndexByPath;
                this.candidates = new ArrayList<>(minIndexByPath.keySet());
                this.candidates.sort(Comparator.comparingLong((CachedPath path) -> path.id));
                for (CachedPath path : candidates) {
                    path.borrowers++;
                }
            }

            /**
             * The closed flag makes a second close a no-op, so borrower counts never drop twice.
             */
            @Override
            public void close() {
                if (closed) {
                    return;
                }
                closed = true;
                for (CachedPath path : candidates) {
                    path.borrowers--;
                }
                minIndexByPath.clear();
            }

            /**
             * Each candidate pop and each branch-query step costs one unit. Paths aimed at the
             * same target are scored at their last node directly; any other path starts a branch
             * query from the node after its entry toward pathTargetPos. For example, with checked
             * 10 and maxSteps 4 the loop stops once checked reaches 14. The method returns true
             * only when every candidate is popped and no query is pending.
             */
            private boolean advance(int maxSteps) {
                int limit = this.checked + maxSteps;
                while (this.checked < limit) {
                    if (this.branchQuery != null) {
                        this.branchQuery.step();
                        this.checked++;
                        if (!this.branchQuery.done()) {
                            continue;
                        }
                        int branch = this.branchQuery.result();
                        // Usability is checked again because the path may have been retired or
                        // invalidated while its query ran.
                        if (branch >= 0 && this.scanningPath.usable(this.task)) {
                            consider(this.scanningPath, branch);
                        } else if (branch < 0) {
                            // Remember that this path has no branch from this index on.
                            if (this.task.noBranchFrom.size() > 128) {
                                this.task.noBranchFrom.clear();
                            }
                            // Stores entry + 1. For entry 5 the value is 6, and startReuseProbe
                            // then skips refs at index 5 or higher on this path, because 5 + 1 < 6
                            // fails. The merge keeps the lower cutoff.
                            this.task.noBranchFrom.merge(this.scanningPath.id,
                                    this.minIndexByPath.get(this.scanningPath) + 1, Math::min);
                        }
                        this.branchQuery = null;
                        this.scanningPath = null;
                        continue;
                    }
                    if (this.scanIndex >= this.candidates.size()) {
                        return true;
                    }
                    CachedPath path = this.candidates.get(this.scanIndex++);
                    this.checked++;
                    if (!path.usable(this.task)) {
                        continue;
                    }
                    int entry = this.minIndexByPath.get(path);
                    if (path.matchesTarget(this.task.targetPos)
                            && path.resolvedTarget.equals(this.task.pathTargetPos)) {
                        if (path.hasProgress(entry, this.task.pathTargetPos)) {
                            consider(path, path.nodes.size() - 1);
                        }
                        continue;
                    }
                    this.scanningPath = path;
                    this.branchQuery = path.branches.query(this.task.pathTargetPos, entry + 1, 16.0D);
                }
                return this.scanIndex == this.candidates.size() && this.branchQuery == null;
            }

            /**
             * Lower end distance wins; on a tie the shorter span wins. For example, A (entry 2,
             * exit 10, distance 25) loses to B (entry 3, exit 8, distance 25), because B spans 5
             * nodes against 8.
             */
            private void consider(CachedPath path, int branch) {
                int entry = this.minIndexByPath.get(path);
                double distance = path.nodes.get(branch).distSqr(this.task.pathTargetPos);
                ReuseCandidate candidate = new ReuseCandidate(path, entry, branch, distance);
                if (this.bestCandidate == null
                        || candidate.endDistSq < this.bestCandidate.endDistSq
                        || (candidate.endDistSq == this.bestCandidate.endDistSq
                        && branch - entry < this.bestCandidate.endIndex
                        - this.bestCandidate.intersectionIndex)) {
                    this.bestCandidate = candidate;
                }
            }

            private ReuseCandidate getBestCandidate() {
                return this.bestCandidate;
            }
        }

        /**
         * A path whose mapping or evidence is gone is dropped even while borrowed. Unborrowed
         * paths go when idle over 12000 ticks or while the cache is over its limits. The size is
         * rechecked after each removal, so the oldest unborrowed entries go first. For example,
         * 130 unborrowed fresh paths lose the first two and stop at 128.
         */
        private void prune(long now) {
            if (this.paths.isEmpty()) {
                return;
            }
            Iterator<CachedPath> iterator = this.paths.iterator();
            while (iterator.hasNext()) {
                CachedPath path = iterator.next();
                if (!this.cachedToShared.containsKey(path)
                        || !path.evidence.valid()
                        || (path.borrowers == 0
                        && (now - path.lastUsedTick > 12000L
                        || this.paths.size() > 128
                        || this.totalNodes > 24000))) {
                    removePath(path, iterator);
                }
            }
        }

        /**
         * Adds one reference per node index, so a repeated block gets one reference per visit.
         */
        private void indexPath(CachedPath path) {
            for (int i = 0; i < path.nodes.size(); i++) {
                BlockPos node = path.nodes.get(i);
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null) {
                    refs = new ArrayList<>();
                    this.nodeIndex.put(key, refs);
                }
                refs.add(new GlobalPathNodeRef(path, i));
            }
        }

        /**
         * One removeIf clears every reference of this path at a block, so a later visit to the
         * same block finds the key already gone. Empty lists are removed so the index does not
         * keep dead keys.
         */
        private void unindexPath(CachedPath path) {
            for (BlockPos node : path.nodes) {
                long key = node.asLong();
                List<GlobalPathNodeRef> refs = this.nodeIndex.get(key);
                if (refs == null || refs.isEmpty()) {
                    continue;
                }
                refs.removeIf(ref -> ref.path == path);
                if (refs.isEmpty()) {
                    this.nodeIndex.remove(key);
                }
            }
        }

        /**
         * prune passes its iterator so removal does not break its loop. Retiring the path makes
         * any probe still holding it reject it through usable().
         */
        private void removePath(CachedPath path, Iterator<CachedPath> iterator) {
            if (path == null) {
                return;
            }
            path.retired = true;
            path.evidence.close();
            unindexPath(path);
            this.totalNodes -= path.nodes.size();
            if (iterator != null) {
                iterator.remove();
            } else {
                this.paths.remove(path);
            }
            SharedPath shared = this.cachedToShared.remove(path);
            if (shared != null) {
                this.sharedToCached.remove(shared);
            }
        }
    }

    /**
     * The nodes list is the source's own list, not a copy. readCells and the bounds are fixed at
     * build time and are used to check a task's search region.
     */
    private final class CachedPath {
        private final long id;
        private final BlockPos targetPos;
        private final BlockPos resolvedTarget;
        private final int pathBatch;
        private final List<BlockPos> nodes;
        private final boolean reachesTarget;
        private final GroundPathReuseProfile profile;
        private final PathTerrainDependencies reads;
        private final long[] readCells;
        private final GroundRouteBranches branches;
        private final AABB obstacleBounds;
        private final AABB routeBounds;
        private final ExhaustedPathResult evidence;
        /**
         * Checked only by exactIntersection; reuse probes do not consult it.
         */
        private final boolean reusableTerrain;
        private final boolean shareable;
        /**
         * One past the last node within lead radius of the start, capped at the last index.
         */
        private final int actorPrefixEnd;
        private long lastUsedTick;
        private boolean retired;
        /** Number of open reuse probes holding this path; borrowed paths are not pruned. */
        private int borrowers;

        /**
         * Relies on a non-empty node list, as addPath ensures, because the evidence, bounds and
         * prefix are all built from the first node.
         */
        private CachedPath(long id, SharedPath source, long now) {
            this.id = id;
            this.nodes = source.nodes;
            this.branches = new GroundRouteBranches(this.nodes);
            this.targetPos = source.targetPos;
            this.resolvedTarget = source.resolvedTarget;
            this.pathBatch = source.pathBatch;
            this.reachesTarget = source.reachesTarget;
            this.profile = source.reuseProfile;
            this.reusableTerrain = source.reusableTerrain;
            this.reads = source.reuseReads.copy();
            this.readCells = this.reads.queriedCells();
            this.lastUsedTick = now;
            AABB bounds = this.reads.queriedBounds(Vec3.atBottomCenterOf(this.nodes.get(0)));
            this.obstacleBounds = bounds;
            this.evidence = new ExhaustedPathResult(level, bounds, source.clearanceWidth, this.nodes.get(0),
                    List.of(source.reuseActor), this.reads);
            this.evidence.deferChunkArrivals();
            // Ships or pavise obstacles inside the read bounds keep the path out of the shared cache.
            boolean stationaryNavyBlocksRoute = !NavyGroundClearance.failureStamp(level, obstacleBounds).ships().isEmpty()
                    || !ExhaustedPathResult.paviseObstacles(
                    level, List.of(source.reuseActor), obstacleBounds).isEmpty();
            this.shareable = !stationaryNavyBlocksRoute;
            // Example: a profile 1.5 wide and 4 tall gives max(3, 4 + 2) = 6, so nodes within a
            // squared distance of 36 from the start count as prefix.
            double leadRadius = Math.max(3.0D,
                    Math.max(profile.limits().physicalWidth(), profile.limits().physicalHeight()) + 2.0D);
            int end = 0;
            AABB extent = new AABB(nodes.get(0));
            for (int i = 0; i < nodes.size(); i++) {
                extent = extent.minmax(new AABB(nodes.get(i)));
                // Nodes near the start form the source actor's prefix, which intersections skip.
                if (nodes.get(i).distSqr(nodes.get(0)) <= leadRadius * leadRadius) {
                    end = i + 1;
                }
            }
            this.routeBounds = extent;
            this.actorPrefixEnd = Math.min(nodes.size() - 1, end);
        }

        /**
         * Cheap checks run first. Region admission is worked out once per task and path, and a
         * false result is cached too. The costlier evidence and ship checks run at most once per
         * tick per path. Bounds compare with max + 1 because a block's box ends one unit past its
         * coordinate; searchMax.x 100 admits a box ending at 101. Both caches are wiped once they
         * hold more than 128 entries.
         */
        private boolean usable(GroupPathTask task) {
            if (this.retired
                    || !task.reuseProfile.accepts(this.profile)
                    || !this.evidence.valid()
                    || task.searchRegion == null) {
                return false;
            }
            if (task.routeAdmission.size() > 128) {
                task.routeAdmission.clear();
            }
            if (!task.routeAdmission.computeIfAbsent(this.id, ignored -> task.searchRegion
                    .canReadCells(this.readCells)
                    && this.routeBounds.minX >= task.searchMin.getX()
                    && this.routeBounds.maxX <= task.searchMax.getX() + 1
                    && this.routeBounds.minY >= task.searchMin.getY()
                    && this.routeBounds.maxY <= task.searchMax.getY() + 1
                    && this.routeBounds.minZ >= task.searchMin.getZ()
                    && this.routeBounds.maxZ <= task.searchMax.getZ() + 1)) {
                return false;
            }
            long tick = level.getGameTime();
            if (task.routeChecks.getOrDefault(this.id, Long.MIN_VALUE) == tick) {
                return true;
            }
            if (!this.evidence.validFor(List.of(task.anchor.entity))) {
                return false;
            }
            if (!NavyGroundClearance.failureStamp(level, this.obstacleBounds).ships().isEmpty()) {
                return false;
            }
            if (task.routeChecks.size() > 128) {
                task.routeChecks.clear();
            }
            task.routeChecks.put(this.id, tick);
            return true;
        }

        /**
         * The last node never counts as progress. A path that reaches its target always counts;
         * any other path defers to PathSearchPolicy.advances with the entry node, the end node and
         * the goal at their bottom centres, and 4.0.
         */
        private boolean hasProgress(int index, BlockPos goal) {
            return index < this.nodes.size() - 1
                    && (this.reachesTarget
                    || PathSearchPolicy.advances(Vec3.atBottomCenterOf(this.nodes.get(index)),
                    Vec3.atBottomCenterOf(this.nodes.get(this.nodes.size() - 1)),
                    Vec3.atBottomCenterOf(goal),
                    4.0D));
        }

        private boolean matchesTarget(BlockPos target) {
            return this.targetPos.equals(target);
        }

        private boolean matchesBatch(int batch) {
            return this.pathBatch == batch;
        }

        /**
         * Measured against the requested target, not the resolved one.
         */
        private double getEndDistanceSqToTarget() {
            return this.nodes.get(this.nodes.size() - 1).distSqr(this.targetPos);
        }
    }

    private static final class GlobalPathNodeRef {
        private final CachedPath path;
        private final int index;

        private GlobalPathNodeRef(CachedPath path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    /**
     * Holds the state of one group path request: search and connector pathfinders, reuse probe,
     * terrain reads and delivery results.
     */
    private final class GroupPathTask {

        private enum Result {
            IN_PROGRESS,
            FOUND,
            MERGED,
            PARTIAL,
            FAILED
        }

        private final ServerLevel level;
        private final EntityRecord anchor;
        private final BlockPos targetPos;
        private final int stepsPerTick;
        private final long nodeWork;
        private final int targetAdjustStepsPerTick;
        private final int maxExpandedNodes;
        private final int searchPadding;
        private final int clearanceWidth;
        private final int clearanceHeight;
        private final int pathBatch;
        private final boolean continuationRequest;
        private final boolean breachCapable;
        private final GroupPathfinder.IntersectionChecker intersectionChecker;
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
        private BlockPos startPos;
        private ReuseCandidate reuseCandidate;
        private boolean terminalBranchTried;
        private Node reuseAnchorNode;
        private GlobalPathCache.ReuseProbe reuseProbe;
        private GroupPathfinder connectorPathfinder;
        private ExhaustedPathResult connectorWatch;
        private TargetAdjustmentSearch targetAdjustment;
        private ExhaustedPathResult searchWatch;
        private int reportedRepairs;
        private boolean reuseConstraintReported;
        private MarchTraversalProfile searchProfile;
        private FailedQuery failedQuery;
        private final GroundPathReuseProfile reuseProfile;
        /**
         * Cached path ids this task will not offer to a reuse probe.
         */
        private final Set<Long> rejectedReuse = new HashSet<>();
        /**
         * Per cached path id, the first index at which entry is known to yield no branch; see the
         * probe's store step.
         */
        private final Map<Long, Integer> noBranchFrom = new HashMap<>();
        /** Per cached path id: whether the path lies inside this task's search region. */
        private final Map<Long, Boolean> routeAdmission = new HashMap<>();
        /** Per cached path id: the game tick on which it last passed validation. */
        private final Map<Long, Long> routeChecks = new HashMap<>();
        private LoadedPathRegion searchRegion;
        private LoadedPathRegion connectorRegion;
        private BlockPos searchMin;
        private BlockPos searchMax;
        private PathTerrainDependencies searchReads;
        private PathTerrainDependencies connectorReads;
        private PathTerrainDependencies retainedReads = new PathTerrainDependencies();
        private boolean reusableTerrain = true;
        private RouteValidation validation;
        private Result deliveryResult;
        private SharedPath deliveryPath;
        private PathAttachmentSearch.Search attachmentSearch;
        private Vec3 attachmentOrigin;
        private boolean deliveryDeferred;
        private ExhaustedPathResult deliveryWatch;

        /**
         * Clamps negative batches to 0 and the search padding to at least 8, and limits the
         * expanded-node budget to between 1000 and 160000. A configured 500 becomes 1000, and
         * 200000 becomes 160000. The target's Y is clamped for the anchor's clearance height
         * before validation.
         */
        private GroupPathTask(ServerLevel level, EntityRecord anchor, BlockPos targetPos, int pathBatch,
                              boolean continuationRequest) {
            this.level = level;
            this.anchor = anchor;
            this.targetPos = targetPos;
            this.pathBatch = Math.max(0, pathBatch);
            this.continuationRequest = continuationRequest;
            this.breachCapable = CastleGateEntity.hasBreachCapability(anchor.entity);
            this.searchPadding = Math.max(8, ServerModConfig.INSTANCE.getGroupPathfindingSearchPadding());
            this.clearanceWidth = anchor.clearanceWidth;
            this.clearanceHeight = anchor.clearanceHeight;
            this.pathTargetPos = new BlockPos(
                    targetPos.getX(),
                    clampTargetBaseY(level, targetPos.getY(), this.clearanceHeight),
                    targetPos.getZ()
            );
            int configuredSteps = Math.max(1, ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick());
            this.stepsPerTick = resolveStepsPerTick(configuredSteps, anchor.entity,
                    anchor.clearanceWidth, anchor.clearanceHeight);
            this.nodeWork = resolvePathingWorkVolume(anchor.entity, this.clearanceWidth, this.clearanceHeight);
            this.targetAdjustStepsPerTick = resolveTargetAdjustStepsPerTick(configuredSteps, anchor.entity,
                    anchor.clearanceWidth, anchor.clearanceHeight);
            this.maxExpandedNodes = Math.min(160000,
                    Math.max(1000, ServerModConfig.INSTANCE.getGroupPathfindingMaxExpandedNodes()));
            this.reuseProfile = GroundPathReuseProfile.of(anchor.entity);
            // The pathfinder asks this checker for joins onto cached routes; it delegates to the
            // manager's findReusableIntersection.
            this.intersectionChecker = this::findReusableIntersection;

            if (!isPathTargetValid(level, anchor.entity, this.pathTargetPos, this.clearanceWidth, this.clearanceHeight)) {
                if (debugEnabled(level)) {
                    logDebug(level, "GroupPathDiag | target_adjust_start entity={} target={} detail={}",
                            anchor.entity == null ? null : anchor.entity.getUUID(),
                            this.pathTargetPos,
                            describePathPoint(level, anchor.entity, this.pathTargetPos, this.clearanceWidth, this.clearanceHeight));
                }
                // Built from the unclamped targetPos, while pathTargetPos keeps its clamped value
                // until an adjustment is applied.
                this.targetAdjustment = new TargetAdjustmentSearch(level, anchor.entity, targetPos,
                        this.clearanceWidth, this.clearanceHeight,
                        resolveTargetAdjustHorizontalRadius(this.searchPadding, this.clearanceWidth),
                        resolveTargetAdjustUpwardLimit(this.searchPadding, this.clearanceHeight));
            }
        }
    }
}
