/*
 * Models a pavise as a thin upright box turned about the vertical axis by a yaw. The inherited
 * AABB fields hold the world-aligned box that encloses it, which serves broad-phase checks. The
 * constructor stores the sine and cosine so toLocal and toWorld can move points between world
 * space and the shield's own frame, where the shield is always the fixed LOCAL box. intersectsBox,
 * intersectsShield and clipMovement share one set of separating axes and the projectedRadius
 * helpers. Sliced collision boxes, a merged VoxelShape and a rotated ray box are built lazily on
 * first use and then cached.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rotated rectangular shield volume used by projectiles, AI queries and movement.
 */
public final class PaviseBounds extends AABB {
    /**
     * Sizes in blocks in the shield's own frame: 0.875 wide along local x, 0.125 deep along local
     * z, and 1.375 tall upward from the origin.
     */
    public static final double HALF_WIDTH = 0.4375D;
    public static final double HALF_DEPTH = 0.0625D;
    public static final double HEIGHT = 1.375D;

    /**
     * The shield in its own frame, centred horizontally on the origin with its base at local y 0;
     * ray clipping and containment tests run against this box.
     */
    private static final AABB LOCAL = new AABB(-HALF_WIDTH, 0.0D, -HALF_DEPTH,
            HALF_WIDTH, HEIGHT, HALF_DEPTH);

    /**
     * Held weakly so these bounds never keep the shield entity reachable; null until withShield is
     * called.
     */
    private WeakReference<PaviseEntity> shield;

    public PaviseBounds withShield(PaviseEntity entity) {
        this.shield = new WeakReference<>(entity);
        return this;
    }

    /**
     * Passage is granted only while the owner is still reachable and agrees, so bounds with no
     * owner, or whose owner has been collected, block every entity.
     */
    public boolean allowsPassage(Entity entity) {
        PaviseEntity owner = shield == null ? null : shield.get();
        return owner != null && owner.allowsPassage(entity);
    }

    private final Vec3 origin;
    private final double sin;
    private final double cos;
    /**
     * World X, Y and Z, then the shield's width axis (cos, 0, sin) and depth axis (-sin, 0, cos).
     * Every box tested here is either world-aligned or turned only about Y, so the cross-product
     * axes of a general box test collapse onto these five.
     */
    private final Vec3[] collisionAxes;
    /**
     * The three caches below stay null until their getter first runs, and are then reused because
     * the shield's pose is final.
     */
    private List<AABB> collisionBoxes;
    private VoxelShape collisionShape;
    private AABB raycastBox;
    /**
     * Slack used so faces that only touch count as apart, and so near-zero moves and
     * near-axis-aligned yaws are treated as exact.
     */
    private static final double COLLISION_EPSILON = 0.0000001D;

    /**
     * Yaw is in degrees. For example, yaw 90 gives sin 1 and cos about 0, so the shield's width
     * runs along world z.
     */
    public PaviseBounds(Vec3 origin, float yaw) {
        this(origin, Math.sin(Math.toRadians(yaw)), Math.cos(Math.toRadians(yaw)));
    }

    private PaviseBounds(Vec3 origin, double sin, double cos) {
        // Each half-extent of the enclosing box is |width axis component| times HALF_WIDTH plus
        // |depth axis component| times HALF_DEPTH. Yaw 0 gives 0.4375 on x and 0.0625 on z; yaw 45
        // gives about 0.354 on both.
        super(origin.x - extent(cos, sin), origin.y, origin.z - extent(sin, cos),
                origin.x + extent(cos, sin), origin.y + HEIGHT, origin.z + extent(sin, cos));
        this.origin = origin;
        this.sin = sin;
        this.cos = cos;
        this.collisionAxes = new Vec3[]{
                new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D),
                new Vec3(0.0D, 0.0D, 1.0D), new Vec3(cos, 0.0D, sin),
                new Vec3(-sin, 0.0D, cos)
        };
    }

    private static double extent(double widthAxis, double depthAxis) {
        return Math.abs(widthAxis) * HALF_WIDTH + Math.abs(depthAxis) * HALF_DEPTH;
    }

    /**
     * Applies the inverse rotation about the origin, with y taken relative to the shield's base.
     * At yaw 90, a world offset of dz 0.3 maps to local x 0.3, local z 0, and toWorld maps it
     * back.
     */
    private Vec3 toLocal(Vec3 point) {
        double dx = point.x - origin.x;
        double dz = point.z - origin.z;
        return new Vec3(dx * cos + dz * sin, point.y - origin.y, -dx * sin + dz * cos);
    }

    private Vec3 toWorld(Vec3 point) {
        return origin.add(point.x * cos - point.z * sin, point.y, point.x * sin + point.z * cos);
    }

    public List<AABB> collisionBoxes() {
        if (collisionBoxes == null) {
            List<AABB> boxes = new ArrayList<>();
            // When sin times cos is about 0, the yaw is a multiple of 90 degrees and one box is
            // exact. Otherwise the width is cut into 16 slices of 0.0547, each wrapped in the
            // world box around its four corners, so the stepped outline follows the diagonal
            // closely.
            int count = Math.abs(sin * cos) < COLLISION_EPSILON ? 1 : 16;
            for (int i = 0; i < count; i++) {
                double left = -HALF_WIDTH + HALF_WIDTH * 2.0D * i / count;
                double right = -HALF_WIDTH + HALF_WIDTH * 2.0D * (i + 1) / count;
                Vec3 a = toWorld(new Vec3(left, 0.0D, -HALF_DEPTH));
                Vec3 b = toWorld(new Vec3(left, 0.0D, HALF_DEPTH));
                Vec3 c = toWorld(new Vec3(right, 0.0D, -HALF_DEPTH));
                Vec3 d = toWorld(new Vec3(right, 0.0D, HALF_DEPTH));
                boxes.add(new AABB(
                        Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)), origin.y,
                        Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)),
                        Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)), origin.y + HEIGHT,
                        Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z))));
            }
            // The cached list is unmodifiable, so callers cannot change the shared slices.
            collisionBoxes = List.copyOf(boxes);
        }
        return collisionBoxes;
    }

    public VoxelShape collisionShape() {
        if (collisionShape == null) {
            // The slices are merged into one shape, which is then tagged with these bounds so code
            // that holds only the VoxelShape can get them back. The cast requires the shape
            // returned by Shapes.or to implement PaviseShapeAccess.
            VoxelShape shape = Shapes.empty();
            for (AABB box : collisionBoxes()) {
                shape = Shapes.or(shape, Shapes.create(box));
            }
            ((PaviseShapeAccess) shape).hyw$setPaviseBounds(this);
            collisionShape = shape;
        }
        return collisionShape;
    }

    private Vec3[] separatingAxes() {
        return collisionAxes;
    }

    /**
     * Half-length of the shield's projection onto an axis: half-width times the axis's share along
     * the width, plus half-depth times its share along the depth, plus half-height times its y
     * part. For world X at yaw 0 this gives 0.4375.
     */
    private double projectedRadius(Vec3 axis) {
        return HALF_WIDTH * Math.abs(axis.x * cos + axis.z * sin)
                + HALF_DEPTH * Math.abs(-axis.x * sin + axis.z * cos)
                + HEIGHT * 0.5D * Math.abs(axis.y);
    }

    private static double projectedRadius(AABB box, Vec3 axis) {
        return (box.maxX - box.minX) * 0.5D * Math.abs(axis.x)
                + (box.maxY - box.minY) * 0.5D * Math.abs(axis.y)
                + (box.maxZ - box.minZ) * 0.5D * Math.abs(axis.z);
    }

    public boolean intersectsBox(AABB box) {
        // The offset is taken from the shield's centre, half its height above the origin. On any
        // axis where the centres lie at least the summed radii apart, less epsilon, the boxes are
        // separated. Overlaps as small as the epsilon are therefore reported as no intersection.
        Vec3 offset = box.getCenter().subtract(origin.add(0.0D, HEIGHT * 0.5D, 0.0D));
        for (Vec3 axis : separatingAxes()) {
            if (Math.abs(offset.dot(axis)) >= projectedRadius(axis) + projectedRadius(box, axis) - COLLISION_EPSILON) {
                return false;
            }
        }
        return true;
    }

    public boolean intersectsShield(PaviseBounds other) {
        // Both shields have the same height, so the difference between their base origins equals
        // the difference between their centres. The world axes are tested twice, which does not
        // change the result.
        Vec3 offset = other.origin.subtract(origin);
        for (Vec3 axis : separatingAxes()) {
            if (Math.abs(offset.dot(axis)) >= projectedRadius(axis) + other.projectedRadius(axis) - COLLISION_EPSILON) {
                return false;
            }
        }
        for (Vec3 axis : other.separatingAxes()) {
            if (Math.abs(offset.dot(axis)) >= projectedRadius(axis) + other.projectedRadius(axis) - COLLISION_EPSILON) {
                return false;
            }
        }
        return true;
    }

    public double clipMovement(Direction.Axis movementAxis, AABB box, double movement) {
        // Tiny moves return 0 instead of the move itself, so they are dropped.
        if (Math.abs(movement) < COLLISION_EPSILON) {
            return 0.0D;
        }
        Vec3 delta = new Vec3(movementAxis == Direction.Axis.X ? movement : 0.0D,
                movementAxis == Direction.Axis.Y ? movement : 0.0D,
                movementAxis == Direction.Axis.Z ? movement : 0.0D);
        Vec3 offset = box.getCenter().subtract(origin.add(0.0D, HEIGHT * 0.5D, 0.0D));
        double enter = Double.NEGATIVE_INFINITY;
        double leave = Double.POSITIVE_INFINITY;
        for (Vec3 axis : separatingAxes()) {
            double center = offset.dot(axis);
            double radius = projectedRadius(axis) + projectedRadius(box, axis);
            double speed = delta.dot(axis);
            // The move does not change the gap along this axis. A gap that already exists here can
            // never close, so the full move is allowed.
            if (Math.abs(speed) < COLLISION_EPSILON) {
                if (Math.abs(center) >= radius - COLLISION_EPSILON) {
                    return movement;
                }
                continue;
            }
            // Fractions of the move at which the projected intervals start and stop overlapping on
            // this axis. The latest start and earliest stop across all axes give the contact
            // window.
            double first = (-radius - center) / speed;
            double last = (radius - center) / speed;
            enter = Math.max(enter, Math.min(first, last));
            leave = Math.min(leave, Math.max(first, last));
            if (enter > leave) {
                return movement;
            }
        }
        // The full move is allowed if contact has already ended, if the box already overlaps at
        // the start (so a stuck entity can move out), or if contact begins beyond this step.
        if (leave <= COLLISION_EPSILON || enter < -COLLISION_EPSILON || enter > 1.0D) {
            return movement;
        }
        // Backs off by epsilon in distance, turned into a fraction of the move, and clamps the
        // result at 0. Example: a yaw-0 shield at the origin, a box whose centre lies 1.0 along x
        // with summed radii 0.7375, and a move of -0.5 on X give enter 0.525, so about -0.2625 is
        // returned and the faces end up touching.
        double fraction = Math.max(0.0D, enter - COLLISION_EPSILON / Math.abs(movement));
        return movement * fraction;
    }

    public boolean blocksPath(Vec3 start, Vec3 end, double radius, double height) {
        // The shield is grown by the mover's radius. The padding scales by |sin| + |cos| because
        // the mover's square footprint is wider along the shield's axes at angles: 1x at yaw 0 and
        // about 1.414x at yaw 45.
        double horizontalPadding = radius * (Math.abs(sin) + Math.abs(cos));
        AABB clearance = new AABB(
                -HALF_WIDTH - horizontalPadding, -height + 0.0001D, -HALF_DEPTH - horizontalPadding,
                HALF_WIDTH + horizontalPadding, 1.3749D, HALF_DEPTH + horizontalPadding);
        Vec3 from = toLocal(start);
        Vec3 to = toLocal(end);
        // A path that starts inside is blocked only if it also ends inside, so units can always
        // walk out of the shield.
        if (clearance.contains(from)) {
            return clearance.contains(to);
        }
        return clearance.contains(to) || clearance.clip(from, to).isPresent();
    }

    @Override
    public Optional<Vec3> clip(Vec3 start, Vec3 end) {
        // Callers of the inherited clip get the exact rotated shape rather than the enclosing box.
        return raycastBox().clip(start, end);
    }

    public AABB raycastBox() {
        if (raycastBox == null) {
            // Keeps the enclosing box's bounds for broad checks, but answers clip and contains in
            // the shield's own frame.
            raycastBox = new AABB(minX, minY, minZ, maxX, maxY, maxZ) {
                @Override
                public Optional<Vec3> clip(Vec3 start, Vec3 end) {
                    Vec3 localStart = toLocal(start);
                    // A ray that starts inside hits at its own start point, at distance zero.
                    if (LOCAL.contains(localStart)) {
                        return Optional.of(start);
                    }
                    // The hit is found in the local frame and then rotated back to world
                    // coordinates.
                    return LOCAL.clip(localStart, toLocal(end)).map(PaviseBounds.this::toWorld);
                }

                @Override
                public boolean contains(double x, double y, double z) {
                    return LOCAL.contains(toLocal(new Vec3(x, y, z)));
                }
            };
        }
        return raycastBox;
    }
}
