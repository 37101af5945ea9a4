// Stand-in for net.minecraft.world.level.pathfinder.PathFinder: A* over the node evaluator's nodes towards one of several targets.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final Node[] neighbors = new Node[32];
    private int maxVisitedNodes;
    private final NodeEvaluator nodeEvaluator;
    private final BinaryHeap openSet = new BinaryHeap();

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    public NodeEvaluator getNodeEvaluator() { return nodeEvaluator; }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        openSet.clear();
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            if (start == null) return null;
            Map<Target, BlockPos> targetMap = new HashMap<>();
            for (BlockPos pos : targets) targetMap.put(nodeEvaluator.getTarget(pos.getX(), pos.getY(), pos.getZ()), pos);
            return findPath(start, targetMap, maxRange, accuracy, searchDepthMultiplier);
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path findPath(Node start, Map<Target, BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        Set<Target> targetSet = targets.keySet();
        start.g = 0.0F;
        start.h = getBestH(start, targetSet);
        start.f = start.h;
        openSet.clear();
        openSet.insert(start);
        List<Target> reached = new ArrayList<>(1);
        Node reachedNode = null;
        int visited = 0;
        int maxVisits = (int) (maxVisitedNodes * searchDepthMultiplier);
        while (!openSet.isEmpty()) {
            if (++visited >= maxVisits) break;
            Node current = openSet.pop();
            current.closed = true;
            for (Target t : targetSet) {
                if (current.distanceManhattan(t) <= accuracy) { t.setReached(); reached.add(t); }
            }
            if (!reached.isEmpty()) { reachedNode = current; break; }
            if (current.distanceTo(start) >= maxRange) continue;
            int n = nodeEvaluator.getNeighbors(neighbors, current);
            for (int i = 0; i < n; i++) {
                Node next = neighbors[i];
                float step = distance(current, next);
                next.walkedDistance = current.walkedDistance + step;
                float g = current.g + step + next.costMalus;
                if (next.walkedDistance < maxRange && (!next.inOpenSet() || g < next.g)) {
                    next.cameFrom = current;
                    next.g = g;
                    next.h = getBestH(next, targetSet) * 1.5F;
                    if (next.inOpenSet()) openSet.changeCost(next, next.g + next.h);
                    else { next.f = next.g + next.h; openSet.insert(next); }
                }
            }
        }
        // Builds the path from the node that reached a target, aimed at the first reached target,
        // while vanilla rebuilds a path from each reached target's best node and keeps the one
        // with fewest nodes.
        if (!reached.isEmpty()) {
            return reconstructPath(reachedNode, targets.get(reached.get(0)), true);
        }
        Path bestPath = null;
        for (Target t : targetSet) {
            if (t.getBestNode() == null) continue;
            Path p = reconstructPath(t.getBestNode(), targets.get(t), false);
            if (bestPath == null || p.getDistToTarget() < bestPath.getDistToTarget()
                    || p.getDistToTarget() == bestPath.getDistToTarget() && p.getNodeCount() < bestPath.getNodeCount()) {
                bestPath = p;
            }
        }
        return bestPath;
    }

    protected float distance(Node a, Node b) { return a.distanceTo(b); }

    private float getBestH(Node node, Set<Target> targets) {
        float best = Float.MAX_VALUE;
        for (Target t : targets) {
            float d = node.distanceTo(t);
            t.updateBest(d, node);
            best = Math.min(d, best);
        }
        return best;
    }

    private Path reconstructPath(Node end, BlockPos target, boolean reached) {
        List<Node> list = new ArrayList<>();
        for (Node n = end; n != null; n = n.cameFrom) list.add(0, n);
        return new Path(list, target, reached);
    }
}
