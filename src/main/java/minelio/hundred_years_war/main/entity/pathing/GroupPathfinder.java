/*
 * Runs a weighted A* search over Minecraft path nodes in caller-sized slices. A caller creates it
 * with a start node, target, search box and node budget, then calls step until it stops being
 * IN_PROGRESS and reads the route with buildPath or buildBestPath. Each reached node is recorded
 * in a parent/child tree keyed by block position, so the search can be repaired rather than
 * restarted. When terrain tracking is attached, reported block changes pause the search. A phased
 * repair then cuts every subtree that read the changed cells, reopens the surviving nodes on its
 * border and recomputes the best node, after which stepping resumes from the repaired frontier.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.BinaryHeap;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Target;

import minelio.hundred_years_war.main.entity.navigation.LadderAwareNodeEvaluator;

/**
 * A single instance owns one search and is not reset. After close it keeps no tree, and
 * requestTerrainRepair returns false.
 */
public class GroupPathfinder {

    /**
     * Outcome reported by step and finishPartial. PARTIAL means the route ends at the node closest
     * to the target, not at the goal.
     */
    public enum Status {
        IN_PROGRESS,
        FOUND,
        MERGED,
        PARTIAL,
        FAILED
    }

    /**
     * Why the search finished. TERRAIN_LIMIT and INVALID_START always leave no result, so
     * buildPath returns null for them.
     */
    public enum StopReason {
        NONE,
        TARGET,
        MERGED,
        EXHAUSTED,
        NODE_LIMIT,
        CALLER_LIMIT,
        TERRAIN_LIMIT,
        INVALID_START
    }

    public StopReason stopReason() {
        return stopReason;
    }

    public int expandedNodes() {
        return expandedNodes;
    }

    /**
     * Called on each popped, non-goal node before it is expanded. A non-null result ends the
     * search as MERGED at that node.
     */
    public interface IntersectionChecker {
        IntersectionResult check(Node node);
    }

    public static final class IntersectionResult {
        private final List<BlockPos> nodes;
        private final int index;
        private final boolean reachesTarget;

        public IntersectionResult(List<BlockPos> nodes, int index, boolean reachesTarget) {
            this.nodes = nodes;
            this.index = index;
            this.reachesTarget = reachesTarget;
        }

        public List<BlockPos> getNodes() {
            return nodes;
        }

        public int getIndex() {
            return index;
        }

        public boolean reachesTarget() {
            return reachesTarget;
        }
    }

    /**
     * Receives true when a position enters the open set and false when it leaves, whether by pop,
     * repair removal or close.
     */
    public interface QueueObserver {
        void changed(BlockPos pos, boolean inQueue);
    }

    /**
     * Copies only position, type and cost malus into a fresh node, so the copy carries none of
     * this search's g, cameFrom, closed or heap state.
     */
    static Node detachedNode(Node source) {
        Node node = new Node(source.x, source.y, source.z);
        node.type = source.type;
        node.costMalus = source.costMalus;
        return node;
    }

    private StopReason stopReason = StopReason.NONE;
    private final NodeEvaluator evaluator;
    private final Node start;
    private final Target target;
    /**
     * Scales the straight-line heuristic in normal mode, trading optimality for fewer expansions.
     * A neighbor 10 blocks from the target gets h = 15.
     */
    private static final float HEURISTIC_WEIGHT = 1.5F;
    /**
     * Never below 1. It is compared against the expanded count, so a value of 1 stops on the first
     * pop without expanding the start.
     */
    private final int maxExpandedNodes;
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;
    /**
     * A Manhattan radius around the target counted as arrival. It is clamped to at least 0.
     */
    private final int reachRange;
    private final IntersectionChecker intersectionChecker;
    private QueueObserver queueObserver;
    /**
     * Once more than this many dirty cells are pending, the per-cell sets are dropped and the
     * whole tree from the start is rebuilt instead.
     */
    private static final int MAX_DIRTY_CELLS = 4 * 1024;

    /**
     * A new observer is first told about every node already queued, so its view matches the heap
     * from the start.
     */
    public void setQueueObserver(QueueObserver observer) {
        queueObserver = observer;
        if (observer != null) for (Node queued : openSet.getHeap()) observer.changed(queued.asBlockPos(), true);
    }

    public int frontierSize() { return openSet.size(); }

    /**
     * One tree record per block position. The children form a doubly linked sibling list headed by
     * firstChild, so a child can be detached in constant time.
     */
    private static final class SearchNode {
        final Node node;
        SearchNode parent;
        SearchNode firstChild;
        SearchNode previous;
        SearchNode next;
        /**
         * True while the record hangs in the tree rooted at start. Removal during repair clears
         * it, and link sets it again.
         */
        boolean connected;
        /**
         * Holds the id of the last repair that queued this record, so each record enters a removal
         * queue at most once per repair.
         */
        int queuedRepair;

        SearchNode(Node node) { this.node = node; }
    }

    private final Long2ObjectOpenHashMap<SearchNode> searched = new Long2ObjectOpenHashMap<>();
    /**
     * Records in creation order. It never shrinks before close, and the last repair phase rescans
     * it to rebuild the best node.
     */
    private final List<SearchNode> searchOrder = new ArrayList<>();
    /**
     * Cells changed since the last repair started. Changes reported during a repair collect here
     * for the next one.
     */
    private final LongOpenHashSet dirtyCells = new LongOpenHashSet();
    private PathTerrainDependencies terrainReads;
    private Consumer<Predicate<Node>> refreshTerrain;
    private BooleanSupplier startStillValid;
    private boolean repairAll;
    private Repair repair;
    private long repairWork;
    private int repairSequence;
    private int repairs;
    private int lastRepairRemoved;
    private int lastRepairReopened;
    private Node bestNode;
    private float bestDistance = Float.POSITIVE_INFINITY;

    /**
     * Work for one repair, carried across slices. Phase 0 queues readers of changed cells, 1
     * removes their subtrees, 2 collects connected readers of cells near removed nodes, 3 reopens
     * those nodes and 4 rescans for the best node.
     */
    private static final class Repair {
        final int id;
        final ArrayDeque<SearchNode> remove = new ArrayDeque<>();
        final LongOpenHashSet boundaryCells = new LongOpenHashSet();
        final LongOpenHashSet reopen = new LongOpenHashSet();
        LongIterator cells;
        LongIterator readers;
        LongIterator openings;
        int phase;
        int bestIndex;
        int removed;
        int reopened;

        Repair(int id, LongOpenHashSet changed) { this.id = id; cells = changed.iterator(); }
    }

    /**
     * Must be called before the first expansion, because reads made by earlier nodes would not be
     * recorded against them.
     */
    public void trackTerrain(PathTerrainDependencies dependencies, Consumer<Predicate<Node>> refresh, BooleanSupplier validateStart) {
        if (expandedNodes != 0) throw new IllegalStateException("Attach terrain tracking before stepping");
        terrainReads = dependencies;
        refreshTerrain = refresh;
        startStillValid = validateStart;
        dependencies.trackReaders();
    }

    /**
     * Returns false only when this search can no longer be repaired, that is closed, finished or
     * untracked. A change at a position the dependencies do not watch is accepted with no work.
     */
    public boolean requestTerrainRepair(BlockPos changed) {
        if (closed || finished || terrainReads == null) return false;
        if (!terrainReads.watches(changed)) return true;
        if (!repairAll) {
            PathTerrainDependencies.cellsNear(changed, dirtyCells::add);
            if (dirtyCells.size() > MAX_DIRTY_CELLS) {
                dirtyCells.clear();
                repairAll = true;
            }
        }
        return true;
    }

    public boolean repairingTerrain() { return repair != null || repairAll || !dirtyCells.isEmpty(); }

    /**
     * Only the exact node instance recorded at that position counts. While any repair is pending
     * every node reads as unreachable.
     */
    public boolean isReachable(Node node) {
        SearchNode record = node == null ? null : searched.get(node.asBlockPos().asLong());
        return !repairingTerrain() && record != null && record.node == node && record.connected;
    }

    public int terrainRepairs() { return repairs; }
    public int lastRepairRemoved() { return lastRepairRemoved; }
    public int lastRepairReopened() { return lastRepairReopened; }

    /**
     * Creates the record on first sight of a position and returns the existing one afterwards, so
     * one position always maps to a single record.
     */
    private SearchNode tracked(Node node) {
        long key = node.asBlockPos().asLong();
        SearchNode record = searched.get(key);
        if (record == null) {
            record = new SearchNode(node);
            searched.put(key, record);
            searchOrder.add(record);
        }
        return record;
    }

    /**
     * Unlinks the record from its parent and siblings but leaves its own children attached to it.
     */
    private static void detach(SearchNode record) {
        if (record.parent != null && record.parent.firstChild == record) record.parent.firstChild = record.next;
        if (record.previous != null) record.previous.next = record.next;
        if (record.next != null) record.next.previous = record.previous;
        record.next = record.previous = null;
        record.parent = null;
    }

    /**
     * Moves the child under the new parent, at the head of its sibling list, when a cheaper route
     * re-parents a node.
     */
    private void link(Node node, Node parent) {
        SearchNode child = tracked(node);
        SearchNode ancestor = tracked(parent);
        detach(child);
        child.parent = ancestor;
        child.next = ancestor.firstChild;
        if (child.next != null) child.next.previous = child;
        ancestor.firstChild = child;
        child.connected = true;
    }

    private void queueRemoval(SearchNode node) { if (node == null || !node.connected || node.queuedRepair == repair.id) return; node.queuedRepair = repair.id; repair.remove.addLast(node); }

    /**
     * Does at most 64 work units and about one millisecond per call, so a large repair is spread
     * over many step calls.
     */
    private void repairSlice() {
        lastPopped = null;
        if (repair == null) {
            // Snapshots the pending cells under a new id and clears them, so changes arriving
            // mid-repair start a later repair.
            repair = new Repair(++repairSequence, new LongOpenHashSet(dirtyCells)); dirtyCells.clear();
            // The refresh callback receives a filter that accepts only nodes that are closed and
            // connected under their current record.
            refreshTerrain.accept(node -> { SearchNode record = searched.get(node.asBlockPos().asLong()); return record != null && record.node == node && record.connected && node.closed; });
            // The start check runs inside the start's read scope, so cells it reads are recorded
            // against the start position.
            terrainReads.beginNode(start.asBlockPos());
            boolean valid;
            try { valid = startStillValid.getAsBoolean(); } finally { terrainReads.endNode(); }
            if (!valid) { stopReason = StopReason.INVALID_START; finished = true; result = null; repair = null; dirtyCells.clear(); repairAll = false; return; }
            // Queuing the start makes phase 1 cut every subtree below it, while the start itself
            // stays connected.
            if (repairAll) { queueRemoval(tracked(start)); repairAll = false; }
        }
        long deadline = System.nanoTime() + 1_000_000L;
        for (int work = 0; work < 64 && System.nanoTime() < deadline; work++) {
            // The budget counts work across all repairs of this search. With maxExpandedNodes
            // 1000, the search gives up after 16000 units.
            if ((++repairWork) > (long) maxExpandedNodes * 16L) { stopReason = StopReason.TERRAIN_LIMIT; finished = true; result = null; repair = null; dirtyCells.clear(); repairAll = false; return; }
            if (repair.phase == 0 || repair.phase == 2) {
                if (repair.readers != null && repair.readers.hasNext()) {
                    long key = repair.readers.nextLong(); SearchNode node = searched.get(key);
                    // In phase 2 a connected reader is kept and marked for reopening rather than
                    // removed, so the frontier can grow back into the cleared area.
                    if (repair.phase == 0) queueRemoval(node); else if (node != null && node.connected) repair.reopen.add(key);
                } else if (repair.cells.hasNext()) repair.readers = terrainReads.readers(repair.cells.nextLong());
                else { repair.phase++; if (repair.phase == 3) repair.openings = repair.reopen.iterator(); }
            } else if (repair.phase == 1) {
                // Phase 2 scans only cells near removed nodes, gathered as they are removed.
                if (repair.remove.isEmpty()) { repair.phase = 2; repair.cells = repair.boundaryCells.iterator(); repair.readers = null; continue; }
                SearchNode record = repair.remove.removeFirst(); if (!record.connected) continue;
                // Children are queued before the parent is disconnected, because queueRemoval
                // ignores records that are already disconnected.
                for (SearchNode child = record.firstChild; child != null; child = child.next) queueRemoval(child);
                Node node = record.node;
                PathTerrainDependencies.cellsNear(node.asBlockPos(), repair.boundaryCells::add);
                if (node.inOpenSet()) { openSet.remove(node); if (queueObserver != null) queueObserver.changed(node.asBlockPos(), false); }
                // The start is never disconnected. It is reopened so the search can restart from
                // it.
                if (node == start) repair.reopen.add(node.asBlockPos().asLong());
                else {
                    // The surviving parent is reopened so it re-expands toward the positions just
                    // cleared.
                    if (record.parent != null) repair.reopen.add(record.parent.node.asBlockPos().asLong());
                    detach(record); record.connected = false;
                    // Resets the search state so a later expansion treats the node as unseen.
                    // Infinite g lets any new route improve it.
                    node.cameFrom = null; node.closed = false; node.g = Float.POSITIVE_INFINITY; node.walkedDistance = 0; node.costMalus = 0;
                    repair.removed++;
                }
            } else if (repair.phase == 3) {
                // Reopened nodes go back in the heap with their stored f. The best node is cleared
                // so phase 4 can recompute it from connected nodes only.
                if (!repair.openings.hasNext()) { repair.phase = 4; bestNode = null; bestDistance = Float.POSITIVE_INFINITY; }
                else { SearchNode record = searched.get(repair.openings.nextLong()); if (record != null && record.connected && !record.node.inOpenSet()) { Node node = record.node; node.closed = false; openSet.insert(node); repair.reopened++; if (queueObserver != null) queueObserver.changed(node.asBlockPos(), true); } }
            } else if (repair.bestIndex >= searchOrder.size()) {
                // The repair counts as done only here, which makes repairingTerrain false and lets
                // stepping resume.
                lastRepairRemoved = repair.removed; lastRepairReopened = repair.reopened; repairs++; repair = null; return;
            } else { SearchNode record = searchOrder.get(repair.bestIndex++); if (record.connected) getBestH(record.node); }
        }
    }

    /**
     * A shared buffer refilled by each getNeighbors call. Entries past the returned count are not
     * read.
     */
    private final Node[] neighbors = new Node[32];
    private final BinaryHeap openSet = new BinaryHeap();
    private int expandedNodes;
    private boolean finished;
    private Node result;
    private IntersectionResult intersectionResult;
    private boolean closed;
    private Node lastPopped;
    private boolean partialResult;
    private boolean horizontalWalkingCosts;
    private Predicate<Node> goalPredicate;

    /**
     * Allowed only before stepping. It re-scores the start in the heap because its h changes from
     * 3D to horizontal distance.
     */
    void useHorizontalWalkingCosts() {
        if (expandedNodes != 0 || finished) throw new IllegalStateException("Search already started");
        horizontalWalkingCosts = true;
        start.h = getBestH(start);
        openSet.changeCost(start, start.g + start.h);
    }
    private static float horizontalDistance(Node from, Node to) {
        return (float) Math.hypot((double)to.x - from.x, (double)to.z - from.z);
    }
    void setGoalPredicate(Predicate<Node> goalPredicate) { this.goalPredicate = goalPredicate; }

    public GroupPathfinder(NodeEvaluator evaluator, Node start, BlockPos target, int maxExpandedNodes, int minX, int maxX, int minZ, int maxZ, int minY, int maxY, int reachRange) {
        this(evaluator, start, target, maxExpandedNodes, minX, maxX, minZ, maxZ, minY, maxY, reachRange, null);
    }

    /**
     * The evaluator maps the target block to its own Target node. The start is tracked as
     * connected before it is inserted, so it roots the tree.
     */
    public GroupPathfinder(NodeEvaluator evaluator, Node start, BlockPos target, int maxExpandedNodes, int minX, int maxX, int minZ, int maxZ, int minY, int maxY, int reachRange, IntersectionChecker intersectionChecker) {
        this.evaluator = evaluator;
        this.start = start;
        this.target = evaluator.getTarget(target.getX(), target.getY(), target.getZ());
        this.maxExpandedNodes = Math.max(1, maxExpandedNodes);
        this.minX = minX;
        this.maxX = maxX;
        this.minZ = minZ;
        this.maxZ = maxZ;
        this.minY = minY;
        this.maxY = maxY;
        this.reachRange = Math.max(0, reachRange);
        this.intersectionChecker = intersectionChecker;
        tracked(start).connected = true;
        start.g = 0.0F;
        // getBestH also makes the start the first best node. A search that never beats it ends
        // FAILED, not PARTIAL.
        start.h = getBestH(start);
        start.f = start.h;
        openSet.insert(start);
    }

    /**
     * Once finished, it only reports the stored outcome. While repairs are pending, each call
     * spends its slice on repair instead of search.
     */
    public Status step(int maxIterations) {
        if (finished) {
            if (result == null) {
                return Status.FAILED;
            }
            if (partialResult) {
                return Status.PARTIAL;
            }
            return intersectionResult != null ? Status.MERGED : Status.FOUND;
        }
        if (repairingTerrain()) { repairSlice(); return finished ? Status.FAILED : Status.IN_PROGRESS; }
        int iterations = Math.max(1, maxIterations);
        for (int i = 0; i < iterations; i++) {
            // With an empty open set, the best node found so far becomes a partial result, or the
            // search fails if that is still the start.
            if (openSet.isEmpty()) { stopReason = StopReason.EXHAUSTED; finished = true; return finishWithBestEffort(); }
            Node current = openSet.pop();
            if (queueObserver != null) queueObserver.changed(current.asBlockPos(), false);
            lastPopped = current;
            current.closed = true;

            // The goal test runs inside the node's read scope, so terrain it reads makes the node
            // a reader of those cells.
            if (terrainReads != null) terrainReads.beginNode(current.asBlockPos());
            boolean goal;
            try { goal = isGoal(current); } finally { if (terrainReads != null) terrainReads.endNode(); }
            // If a change was reported during the goal test or the intersection check, the node is
            // requeued so the repair can run before it is judged on stale terrain.
            if (pauseForRepair(current)) return Status.IN_PROGRESS;
            if (goal) { stopReason = StopReason.TARGET; result = current; finished = true; return Status.FOUND; }

            if (intersectionChecker != null) {
                IntersectionResult intersection = intersectionChecker.check(current);
                if (pauseForRepair(current)) return Status.IN_PROGRESS;
                if (intersection != null) {
                    stopReason = StopReason.MERGED;
                    result = current;
                    intersectionResult = intersection;
                    finished = true;
                    return Status.MERGED;
                }
            }
            // The count rises before expansion, so a budget of N expands at most N − 1 nodes.
            expandedNodes++;
            if (expandedNodes >= maxExpandedNodes) {
                stopReason = StopReason.NODE_LIMIT;
                finished = true;
                return finishWithBestEffort();
            }
            if (terrainReads != null) terrainReads.beginNode(current.asBlockPos());
            try { expand(current); } finally { if (terrainReads != null) terrainReads.endNode(); }
            // A change reported while expanding ends this slice early, so the next call repairs
            // before popping again.
            if (repairingTerrain()) return Status.IN_PROGRESS;
        }
        return Status.IN_PROGRESS;
    }

    /**
     * Undoes the pop: the node is marked open again and returned to the heap with the f it had.
     */
    private boolean pauseForRepair(Node current) {
        if (!repairingTerrain()) return false;
        current.closed = false;
        openSet.insert(current);
        if (queueObserver != null) queueObserver.changed(current.asBlockPos(), true);
        return true;
    }

    public List<BlockPos> buildPath() {
        return buildPath(result);
    }

    public List<BlockPos> buildBestPath() {
        return buildPath(result != null ? result : bestNode);
    }

    /**
     * Returns null while a repair is pending, after a terrain stop or invalid start, or when the
     * endpoint is not connected in the tree.
     */
    private List<BlockPos> buildPath(Node endpoint) {
        if (repairingTerrain() || stopReason == StopReason.TERRAIN_LIMIT || stopReason == StopReason.INVALID_START
                || endpoint == null || !isReachable(endpoint)) return null;
        List<Node> chain = new ArrayList<>();
        Set<Node> seen = new HashSet<>();
        for (Node current = endpoint; current != null; current = current.cameFrom) {
            // A repeated node means the cameFrom links loop, so no path is returned.
            if (!seen.add(current)) return null;
            chain.add(current);
        }
        Collections.reverse(chain);
        List<BlockPos> nodes = new ArrayList<>();
        if (!chain.isEmpty()) nodes.add(chain.get(0).asBlockPos());
        for (int i = 1; i < chain.size(); i++) {
            BlockPos pos = chain.get(i).asBlockPos();
            // Consecutive nodes at the same block position are collapsed into one entry.
            if (nodes.isEmpty() || !nodes.get(nodes.size() - 1).equals(pos)) {
                nodes.add(pos);
            }
        }
        return nodes;
    }

    /**
     * Safe to call twice. The evaluator is released and the tree is emptied, so isReachable is
     * false for every node afterwards.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (queueObserver != null) for (Node queued : openSet.getHeap()) queueObserver.changed(queued.asBlockPos(), false);
        queueObserver = null;
        evaluator.done();
        if (terrainReads != null) terrainReads.releaseReaders();
        searched.clear(); searchOrder.clear(); dirtyCells.clear(); repair = null;
    }

    public IntersectionResult getIntersection() {
        return intersectionResult;
    }

    public Node getLastPopped() {
        return lastPopped;
    }

    private void expand(Node current) {
        int count = evaluator.getNeighbors(neighbors, current);
        for (int i = 0; i < count; i++) {
            Node neighbor = neighbors[i];
            if (neighbor == null) continue;
            // Closed nodes are never reopened here; only a repair reopens them.
            if (neighbor.closed) { observeSkipped(neighbor, PathSearchRejection.CLOSED); continue; }
            if (!isWithinBounds(neighbor)) {
                if (evaluator instanceof LadderAwareNodeEvaluator ladder) ladder.reportSearchRejection(neighbor.x, neighbor.y, neighbor.z, PathSearchRejection.BOUNDS);
                continue;
            }

            float distance = current.distanceTo(neighbor);
            float walkedDistance = current.walkedDistance + distance;
            // Purely vertical moves have no horizontal distance, so they fall back to the full distance.
            float travelCost = horizontalWalkingCosts ? horizontalDistance(current, neighbor) : distance;
            if (travelCost == 0) travelCost = distance;
            float gCost = current.g + travelCost + neighbor.costMalus;
            // Only nodes already in the open set are compared. A node outside it and not closed,
            // such as one reset by repair, is always taken.
            if (neighbor.inOpenSet() && gCost >= neighbor.g) { observeSkipped(neighbor, PathSearchRejection.DOMINATED); continue; }

            // The tree link is made before the node is inserted, so every open node except the
            // start has a connected parent.
            link(neighbor, current);
            neighbor.cameFrom = current;
            neighbor.walkedDistance = walkedDistance;
            neighbor.g = gCost;
            // In horizontal mode the heuristic is not scaled. In normal mode a neighbor 4 blocks
            // away scores h = 6.
            neighbor.h = getBestH(neighbor) * (horizontalWalkingCosts ? 1.0F : HEURISTIC_WEIGHT);
            neighbor.f = neighbor.g + neighbor.h;
            if (neighbor.inOpenSet()) openSet.changeCost(neighbor, neighbor.f);
            else { openSet.insert(neighbor); if (queueObserver != null) queueObserver.changed(neighbor.asBlockPos(), true); }
        }
    }

    private void observeSkipped(Node node, PathSearchRejection reason) {
        if (evaluator instanceof LadderAwareNodeEvaluator ladder) ladder.reportSearchRejection(node.x, node.y, node.z, reason);
    }

    /**
     * A goal predicate, when set, replaces the distance test entirely. A node at (10,64,10) with
     * target (11,65,10) and reachRange 2 has a Manhattan distance of 2, so it counts as the goal.
     */
    private boolean isGoal(Node node) {
        if (goalPredicate != null) return goalPredicate.test(node);
        return node.distanceManhattan(target) <= reachRange
                || reachRange == 0 && evaluator instanceof LadderAwareNodeEvaluator surface
                && surface.sameSurfaceNode(node.asBlockPos(), target.asBlockPos());
    }

    /**
     * A repair in progress cannot be cut short, so the call reports IN_PROGRESS until the repair
     * ends.
     */
    public Status finishPartial() {
        if (finished) return step(1);
        if (repairingTerrain()) return Status.IN_PROGRESS;
        stopReason = StopReason.CALLER_LIMIT;
        finished = true;
        return finishWithBestEffort();
    }

    private Status finishWithBestEffort() {
        // The start alone is no progress, so it is never returned as a partial route.
        if (bestNode == null || bestNode == start) return Status.FAILED;
        result = bestNode;
        partialResult = true;
        return Status.PARTIAL;
    }

    /**
     * Returns the heuristic and, as a side effect, keeps the node closest to the target by 3D
     * distance, even in horizontal mode.
     */
    private float getBestH(Node node) {
        float dist = node.distanceTo(target);
        if (bestNode == null || dist < bestDistance) { bestDistance = dist; bestNode = node; }
        return horizontalWalkingCosts ? horizontalDistance(node, target) : dist;
    }

    /**
     * All six limits are inclusive, so a node on the box edge is still searched.
     */
    private boolean isWithinBounds(Node node) {
        int x = node.x;
        int y = node.y;
        int z = node.z;
        return x >= minX && x <= maxX
            && y >= minY && y <= maxY
            && z >= minZ && z <= maxZ;
    }
}
