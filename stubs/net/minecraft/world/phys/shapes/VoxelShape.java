// Stand-in for net.minecraft.world.phys.shapes.VoxelShape: a collision shape kept as a union of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class VoxelShape {
    protected final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public double min(Direction.Axis axis) {
        double v = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) v = Math.min(v, b.min(axis));
        return v;
    }
    public double max(Direction.Axis axis) {
        double v = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) v = Math.max(v, b.max(axis));
        return v;
    }
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }
    public VoxelShape move(double x, double y, double z) {
        if (isEmpty()) return Shapes.empty();
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new ArrayVoxelShape(moved);
    }
    /**
     * Returns this shape unchanged in this stub; vanilla's optimize rebuilds the shape and merges
     * adjacent boxes.
     */
    public VoxelShape optimize() { return this; }

    /** How far box may move along axis (up to movement) before it touches this shape. */
    public double collide(Direction.Axis axis, AABB box, double movement) {
        if (Math.abs(movement) < Shapes.EPSILON) return 0.0;
        for (AABB s : boxes) {
            if (!overlapsOtherAxes(axis, s, box)) continue;
            if (movement > 0.0) {
                double gap = s.min(axis) - box.max(axis);
                if (gap >= -Shapes.EPSILON && gap < movement) movement = Math.max(0.0, gap);
            } else {
                double gap = s.max(axis) - box.min(axis);
                if (gap <= Shapes.EPSILON && gap > movement) movement = Math.min(0.0, gap);
            }
        }
        return Math.abs(movement) < Shapes.EPSILON ? 0.0 : movement;
    }
    private static boolean overlapsOtherAxes(Direction.Axis axis, AABB a, AABB b) {
        for (Direction.Axis other : Direction.Axis.values()) {
            if (other == axis) continue;
            if (a.max(other) - Shapes.EPSILON <= b.min(other) || b.max(other) - Shapes.EPSILON <= a.min(other)) return false;
        }
        return true;
    }

    /** Ray test of the segment from..to (world coordinates) against this shape placed at pos. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        Vec3 probe = from.add(delta.scale(0.001)).subtract(pos.getX(), pos.getY(), pos.getZ());
        for (AABB b : boxes) {
            // An inside hit here reports from as its location, while vanilla reports the
            // world-space probe point a thousandth of the way from from toward to.
            if (b.contains(probe)) return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        }
        return AABB.clip(boxes, from, to, pos);
    }

    boolean containsPoint(double x, double y, double z) {
        for (AABB b : boxes) if (x > b.minX && x < b.maxX && y > b.minY && y < b.maxY && z > b.minZ && z < b.maxZ) return true;
        return false;
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
