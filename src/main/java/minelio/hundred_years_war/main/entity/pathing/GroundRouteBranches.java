/*
 * Builds a balanced binary tree over route indices, where each branch holds the bounding box of
 * its positions. A query walks depth-first, left before right, and prunes branches that end before
 * the minimum index or lie beyond the radius, so the first leaf reached is the smallest index
 * within range. Each call to step pops one branch, so a query can be spread over many calls, and
 * result stays -1 if nothing matches.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.core.BlockPos;

/** Bounding-box tree over a route, used to find the earliest route index near a target. */
final class GroundRouteBranches {
    private final Branch root;
    GroundRouteBranches(List<BlockPos> route) { root = route.isEmpty() ? null : build(route, 0, route.size() - 1); }
    /**
     * Negative minimums are clamped to 0, and the radius is squared once for comparison.
     */
    Query query(BlockPos target, int minimum, double radius) { return new Query(root, target, Math.max(0, minimum), radius*radius); }

    private static Branch build(List<BlockPos> nodes, int first, int last) {
        if (first == last) { BlockPos p = nodes.get(first); return new Branch(first,last,p.getX(),p.getY(),p.getZ(),p.getX(),p.getY(),p.getZ(),null,null); }
        // Indices 0..4 split into 0..2 and 3..4.
        int middle = (first + last) >>> 1; Branch a = build(nodes, first, middle), b = build(nodes, middle + 1, last);
        return new Branch(first,last,Math.min(a.minX,b.minX),Math.min(a.minY,b.minY),Math.min(a.minZ,b.minZ),
            Math.max(a.maxX,b.maxX),Math.max(a.maxY,b.maxY),Math.max(a.maxZ,b.maxZ),a,b);
    }

    private record Branch(int first,int last,int minX,int minY,int minZ,int maxX,int maxY,int maxZ,Branch left,Branch right) {
        double distanceSquared(BlockPos p) {
            // The gap is zero on any axis where the point lies inside the box: for a box with x
            // from 2 to 5, point x 7 gives dx 2.
            double dx = Math.max(0, Math.max(minX - (double)p.getX(), p.getX() - (double)maxX));
            double dy = Math.max(0, Math.max(minY - (double)p.getY(), p.getY() - (double)maxY));
            double dz = Math.max(0, Math.max(minZ - (double)p.getZ(), p.getZ() - (double)maxZ));
            return dx*dx + dy*dy + dz*dz;
        }
    }

    static final class Query {
        private final ArrayDeque<Branch> pending = new ArrayDeque<>(); private final BlockPos target; private final int first; private final double radiusSquared; private int result=-1;
        private Query(Branch root, BlockPos target, int first, double radiusSquared) { this.target=target; this.first=first; this.radiusSquared=radiusSquared; if (root!=null) pending.push(root); }
        void step() {
            if (done()) return; Branch branch=pending.pop();
            if (branch.last < first || branch.distanceSquared(target) > radiusSquared) return;
            // Left is pushed last so it pops first, which keeps smaller indices ahead. Clearing
            // pending makes done true.
            if (branch.first == branch.last) { result=branch.first; pending.clear(); }
            else { pending.push(branch.right); pending.push(branch.left); }
        }
        boolean done() { return pending.isEmpty(); } int result() { return result; }
    }
}
