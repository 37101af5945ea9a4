/*
 * Swept-body test for march moves: whether a body of the given width and height, whose feet travel
 * in a straight line from one point to another, overlaps a collision box anywhere along the way.
 * The box is grown by the body's half width on both horizontal axes and by its height below, so the
 * body reduces to its foot point and the move to a segment tested against the grown box.
 */
package minelio.hundred_years_war.main.entity.pathing;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class MarchBodySweep {
    private MarchBodySweep() {
    }

    static boolean intersects(Vec3 from, Vec3 to, AABB box, double width, double height) {
        double half = width * 0.5D;
        double[] min = {box.minX - half, box.minY - height, box.minZ - half};
        double[] max = {box.maxX + half, box.maxY, box.maxZ + half};
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double enter = 0.0D;
        double exit = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12D) {
                // No motion on this axis: the foot must lie strictly inside the grown slab.
                if (start[axis] <= min[axis] || start[axis] >= max[axis]) return false;
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter >= exit) return false;
        }
        return true;
    }
}
