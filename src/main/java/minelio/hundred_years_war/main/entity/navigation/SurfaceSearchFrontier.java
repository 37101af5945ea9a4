/*
 * Holds the state of a weighted A*-style search over surface block columns: an open queue ordered
 * by score, best known costs and heights, parent links, and the costs at which positions were
 * expanded. A caller seeds the origin, may also seed the end of a direct route, then repeatedly
 * polls a step, examines its neighbours and offers them back. best tracks the seeded or expanded
 * position horizontally closest to the goal. pathTo rebuilds a point list from the parent links
 * and switches to the stored direct prefix when the chain reaches its anchor.
 */
package minelio.hundred_years_war.main.entity.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Weighted best-first search frontier over surface block positions. */
class SurfaceSearchFrontier {
    // Inflates the octile distance estimate so nodes toward the goal are expanded first.
    private static final double HEURISTIC_WEIGHT = 1.5;

    record Step(BlockPos pos, double height, double cost, double score) {}

    /**
     * Ties on score go to the larger cost, so the node further along its path is taken first.
     */
    final PriorityQueue<Step> open = new PriorityQueue<>(
            Comparator.comparingDouble(Step::score)
                    .thenComparing(Comparator.comparingDouble(Step::cost).reversed()));
    final Map<BlockPos, Double> costs = new HashMap<>();
    final Map<BlockPos, Double> heights = new HashMap<>();
    private final Map<BlockPos, BlockPos> parents = new HashMap<>();
    private final Map<BlockPos, Double> expandedCosts = new HashMap<>();
    private final BlockPos target;
    private final double offset;
    private BlockPos directAnchor;
    private List<Vec3> directPrefix = List.of();
    BlockPos start;
    BlockPos best;
    int visited;

    SurfaceSearchFrontier(BlockPos target, double offset) {
        this.target = target;
        this.offset = offset;
    }

    BlockPos goal() {
        return target;
    }

    void seed(BlockPos origin, double height) {
        best = origin;
        start = origin;
        offer(origin, height, 0.0, null);
    }

    /**
     * Only a strictly cheaper cost replaces a position, and the old queue entry stays until poll
     * discards it. Reaching the direct anchor more cheaply by ordinary neighbours drops the direct
     * prefix, so the anchor's path then follows parent links.
     */
    boolean offer(BlockPos position, double height, double cost, BlockPos parent) {
        if (cost >= costs.getOrDefault(position, Double.POSITIVE_INFINITY)) {
            return false;
        }
        costs.put(position, cost);
        heights.put(position, height);
        if (parent == null) {
            parents.remove(position);
        } else {
            parents.put(position, parent);
        }
        if (position.equals(directAnchor)) {
            directAnchor = null;
            directPrefix = List.of();
        }
        open.add(new Step(position, height, cost,
                score(cost, position, goal())));
        return true;
    }

    /**
     * Seeds the end of a precomputed route as a root of its own, costed by summing edgeCost over
     * its points. It is rejected when the end lies in the start block, the prefix is empty, or the
     * anchor already has an equal or cheaper cost.
     */
    boolean seedDirect(List<Vec3> prefix, Vec3 end) {
        BlockPos anchor = BlockPos.containing(end);
        if (anchor.equals(start) || prefix.isEmpty()) {
            return false;
        }
        List<Vec3> points = new ArrayList<>(prefix);
        if (points.get(points.size() - 1).distanceToSqr(end) > 1.0e-12) {
            points.add(end);
        }
        double cost = 0.0;
        for (int i = 1; i < points.size(); i++) {
            cost += edgeCost(points.get(i - 1), points.get(i));
        }
        if (!offer(anchor, end.y, cost, null)) {
            return false;
        }
        directAnchor = anchor;
        directPrefix = List.copyOf(points);
        if (distance(anchor, goal()) < distance(best, goal())) {
            best = anchor;
        }
        return true;
    }

    /**
     * Returns null both when the queue is empty and when the head entry is stale, meaning its cost
     * exceeds the position's best cost or is not below a cost it was already expanded at. A stale
     * head is removed either way.
     */
    Step poll() {
        Step current = open.poll();
        if (current == null || current.cost() > costs.getOrDefault(
                current.pos(), Double.POSITIVE_INFINITY)
                || current.cost() >= expandedCosts.getOrDefault(
                        current.pos(), Double.POSITIVE_INFINITY)) {
            return null;
        }
        expandedCosts.put(current.pos(), current.cost());
        visited++;
        if (distance(current.pos(), goal()) < distance(best, goal())) {
            best = current.pos();
        }
        return current;
    }

    /**
     * Walks parents back from end, emitting each block at its offset centre and stored height. On
     * reaching the direct anchor it emits the stored prefix in reverse instead and stops, and the
     * final reversal makes the list run from start to end.
     */
    List<Vec3> pathTo(BlockPos end) {
        List<Vec3> points = new ArrayList<>();
        BlockPos current = end;
        while (current != null) {
            if (current.equals(directAnchor)) {
                for (int i = directPrefix.size() - 1; i >= 0; i--) {
                    points.add(directPrefix.get(i));
                }
                break;
            }
            points.add(new Vec3(current.getX() + offset,
                    heights.get(current), current.getZ() + offset));
            current = parents.get(current);
        }
        Collections.reverse(points);
        return points;
    }

    int directPrefixSize() {
        return directPrefix.size();
    }

    /**
     * Adds a quarter of the height change to the horizontal length; for example, a 3 by 4 offset
     * rising 2 costs 5 + 0.5 = 5.5.
     */
    static double edgeCost(Vec3 from, Vec3 to) {
        return Math.hypot(to.x - from.x, to.z - from.z)
                + Math.abs(to.y - from.y) * 0.25;
    }

    /**
     * Diagonal steps count √2 and straight steps 1. For example, dx 5 and dz 2 give about 5.83,
     * which the weight of 1.5 turns into about 8.74 added to the cost.
     */
    private static double score(double cost, BlockPos pos, BlockPos target) {
        double dx = Math.abs((double) target.getX() - pos.getX());
        double dz = Math.abs((double) target.getZ() - pos.getZ());
        double diagonal = Math.min(dx, dz);
        double straight = Math.max(dx, dz);
        double heuristic = straight + (Math.sqrt(2.0) - 1.0) * diagonal;
        return cost + HEURISTIC_WEIGHT * heuristic;
    }

    private static double distance(BlockPos left, BlockPos right) {
        return Math.hypot((double) left.getX() - right.getX(), (double) left.getZ() - right.getZ());
    }
}
