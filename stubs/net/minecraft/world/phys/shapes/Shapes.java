// Stand-in for net.minecraft.world.phys.shapes.Shapes: builds and combines collision shapes (joins are computed exactly on a grid of the boxes' edges).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    public static final double EPSILON = 1.0E-7;
    public static final AABB BLOCK_BOX = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    private static final VoxelShape EMPTY = new ArrayVoxelShape(List.of());
    private static final VoxelShape BLOCK = new ArrayVoxelShape(List.of(BLOCK_BOX));
    public static final VoxelShape INFINITY = new ArrayVoxelShape(List.of(new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY)));

    private Shapes() {}

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x0, y0, z0, x1, y1, z1);
    }
    public static VoxelShape create(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x1 - x0 < EPSILON || y1 - y0 < EPSILON || z1 - z0 < EPSILON) return empty();
        return new ArrayVoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }
    public static VoxelShape create(AABB box) { return create(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ); }

    /**
     * Unlike vanilla, where or joins the shapes through BooleanOp.OR and merges the result, this
     * stub only concatenates the two box lists, so overlapping or touching boxes stay separate
     * entries in toAabbs().
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new ArrayVoxelShape(all);
    }
    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) out = or(out, s);
        return out;
    }
    /**
     * Because optimize() returns the shape unchanged in this stub, join yields the raw grid cells,
     * with each run of inside cells along z kept as its own box, where vanilla merges them into
     * fewer boxes.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return joinUnoptimized(a, b, op).optimize(); }
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Invalid operation");
        if (op == BooleanOp.OR) return or(a, b);
        Grid g = new Grid(a, b);
        List<AABB> cells = new ArrayList<>();
        for (int i = 0; i + 1 < g.xs.length; i++) {
            for (int j = 0; j + 1 < g.ys.length; j++) {
                int runStart = -1;
                for (int k = 0; k + 1 <= g.zs.length; k++) {
                    boolean in = k + 1 < g.zs.length && g.cell(i, j, k, op);
                    if (in && runStart < 0) runStart = k;
                    if (!in && runStart >= 0) {
                        cells.add(new AABB(g.xs[i], g.ys[j], g.zs[runStart], g.xs[i + 1], g.ys[j + 1], g.zs[k]));
                        runStart = -1;
                    }
                }
            }
        }
        return cells.isEmpty() ? empty() : new ArrayVoxelShape(cells);
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) throw new IllegalArgumentException("Invalid operation");
        boolean ae = a.isEmpty(), be = b.isEmpty();
        if (ae || be) return op.apply(!ae, !be);
        Grid g = new Grid(a, b);
        for (int i = 0; i + 1 < g.xs.length; i++)
            for (int j = 0; j + 1 < g.ys.length; j++)
                for (int k = 0; k + 1 < g.zs.length; k++)
                    if (g.cell(i, j, k, op)) return true;
        return false;
    }
    public static double collide(Direction.Axis axis, AABB box, Iterable<VoxelShape> shapes, double movement) {
        for (VoxelShape s : shapes) {
            if (Math.abs(movement) < EPSILON) return 0.0;
            movement = s.collide(axis, box, movement);
        }
        return movement;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x0, double y0, double z0, double x1, double y1, double z1);
    }

    /** The cells cut by every box edge of two shapes; each cell is wholly inside or outside each shape. */
    private static final class Grid {
        final double[] xs, ys, zs;
        final VoxelShape a, b;

        Grid(VoxelShape a, VoxelShape b) {
            this.a = a; this.b = b;
            TreeSet<Double> x = new TreeSet<>(), y = new TreeSet<>(), z = new TreeSet<>();
            for (VoxelShape s : List.of(a, b)) {
                for (AABB box : s.boxes) {
                    x.add(box.minX); x.add(box.maxX); y.add(box.minY); y.add(box.maxY); z.add(box.minZ); z.add(box.maxZ);
                }
            }
            xs = x.stream().mapToDouble(Double::doubleValue).toArray();
            ys = y.stream().mapToDouble(Double::doubleValue).toArray();
            zs = z.stream().mapToDouble(Double::doubleValue).toArray();
        }

        boolean cell(int i, int j, int k, BooleanOp op) {
            double cx = (xs[i] + xs[i + 1]) / 2.0, cy = (ys[j] + ys[j + 1]) / 2.0, cz = (zs[k] + zs[k + 1]) / 2.0;
            return op.apply(a.containsPoint(cx, cy, cz), b.containsPoint(cx, cy, cz));
        }
    }
}
