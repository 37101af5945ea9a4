/*
 * Models one oriented box of a ship's hull and answers collision queries against Minecraft
 * axis-aligned boxes and against other parts, using the separating axis theorem. The constructor
 * works out an axis-aligned envelope and the fifteen test axes once. Every query first rejects on
 * the envelope, then projects both shapes onto the axes. The static, depth and escape queries
 * share the same projection helpers, while the sweep and clip methods turn per-axis projections
 * into entry and exit times over one movement step. Parts are immutable: transforms and moves
 * return new parts.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An oriented box forming one piece of a ship's collision shape, tested with
 * the separating axis theorem.
 */
public final class ShipPart {
    /**
     * Axes are often not unit length, so this tolerance is multiplied by the axis length where it
     * is compared with projections, which makes it a world-distance tolerance of EPS.
     */
    private static final double EPS = 1.0e-7;
    private static final Vec3[] WORLD = {
            new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)
    };

    private final Vec3 center;
    /**
     * Half extents along the local x, y and z axes respectively.
     */
    private final Vec3 half;
    /** Rotated local axes. */
    private final Vec3 x, y, z;
    /** Conservative, axis-aligned skin used by every broad test. */
    private final AABB envelope;
    /**
     * Fifteen axes for testing this box against any AABB: three world axes, three local axes and
     * nine local-by-world cross products, none normalized. A cross product is zero when a local
     * axis is parallel to a world axis, which is why queries skip near-zero axes.
     */
    private final Vec3[] separatingAxes;

    public ShipPart(Vec3 center, Vec3 half, Vec3 x, Vec3 y, Vec3 z) {
        this.center = center; this.half = half; this.x = x; this.y = y; this.z = z;
        // These run after the fields are assigned because radius reads half and the local axes.
        // The projection onto a world axis is the envelope's half-width: half (2,1,1) with
        // x=(0,0,1), y=(0,1,0), z=(-1,0,0) gives rx=1 and rz=2.
        double rx = radius(WORLD[0]);
        double ry = radius(WORLD[1]);
        double rz = radius(WORLD[2]);
        this.envelope = new AABB(center.x - rx, center.y - ry, center.z - rz,
                center.x + rx, center.y + ry, center.z + rz);
        this.separatingAxes = makeAxes();
    }

    public Vec3 center() { return center; }
    public Vec3 half() { return half; }
    public Vec3 x() { return x; }
    public Vec3 y() { return y; }
    public Vec3 z() { return z; }

    /**
     * The center is mapped as a point and the axes as directions, and the half extents are kept
     * because the frame is applied as a rigid move.
     */
    public ShipPart transform(NavyFrame frame) {
        return new ShipPart(frame.world(center), half, frame.direction(x),
                frame.direction(y), frame.direction(z));
    }

    /**
     * Rotates the center about the vertical line through the local origin and then offsets it by
     * origin; sin and cos must belong to the same angle or the axes stop being perpendicular.
     */
    public ShipPart transform(Vec3 origin, double sin, double cos) {
        return new ShipPart(origin.add(rotate(center, sin, cos)), half, rotate(x, sin, cos),
                rotate(y, sin, cos), rotate(z, sin, cos));
    }

    public ShipPart move(Vec3 delta) {
        return new ShipPart(center.add(delta), half, x, y, z);
    }

    /**
     * Rotation about Y that leaves y untouched: (1,0,0) with sin=1, cos=0 becomes (0,0,1).
     */
    public static Vec3 rotate(Vec3 local, double sin, double cos) {
        return new Vec3(local.x * cos - local.z * sin, local.y,
                local.x * sin + local.z * cos);
    }

    /** Conservative enlarged part covering the given translation and yaw turn. */
    public ShipPart sweptEnvelope(Vec3 translation, double yawRadians, double rotationRadius) {
        // Spin bound from the yaw and the rotation radius: a yaw of π with radius 4 gives
        // 2*4*sin(π/4) ≈ 5.66.
        double maxSpin = 2.0 * rotationRadius * Math.sin(Math.abs(yawRadians) * .25);
        Vec3 expansion = new Vec3(sweepRadius(x, translation, maxSpin),
                sweepRadius(y, translation, maxSpin), sweepRadius(z, translation, maxSpin));
        // The center stays put, and each half extent grows by that axis's sweep radius, so the
        // result is still a plain part that the usual tests accept.
        return new ShipPart(center, half.add(expansion), x, y, z);
    }

    private static double sweepRadius(Vec3 axis, Vec3 translation, double maxSpin) {
        // Half the translation projected on the axis, plus the spin bound scaled by the axis's
        // horizontal length, because yaw only moves points in the horizontal plane.
        return 0.5 * Math.abs(axis.dot(translation)) + maxSpin * Math.hypot(axis.x, axis.z);
    }

    /** Axis-aligned bounding box of the part; never mistake this for exact collision. */
    public AABB envelope() { return envelope; }

    /**
     * Half-length of this box projected on the axis; the result scales with the axis length, as do
     * center-distance dot products, so comparisons need no normalizing.
     */
    private double radius(Vec3 axis) {
        return half.x * Math.abs(x.dot(axis))
                + half.y * Math.abs(y.dot(axis))
                + half.z * Math.abs(z.dot(axis));
    }

    /**
     * The same projection for an AABB, using its half sizes along the world axes.
     */
    private static double radius(AABB box, Vec3 axis) {
        return 0.5 * (box.maxX - box.minX) * Math.abs(axis.x)
                + 0.5 * (box.maxY - box.minY) * Math.abs(axis.y)
                + 0.5 * (box.maxZ - box.minZ) * Math.abs(axis.z);
    }

    private Vec3[] makeAxes() {
        Vec3[] result = new Vec3[15];
        System.arraycopy(WORLD, 0, result, 0, 3);
        result[3] = x; result[4] = y; result[5] = z;
        int i = 6;
        for (Vec3 a : new Vec3[]{x, y, z})
            for (Vec3 b : WORLD) result[i++] = a.cross(b);
        return result;
    }

    public boolean intersects(AABB box) {
        // The cheap envelope rejection comes first; the SAT loop runs only for boxes near the
        // part.
        if (!envelope().intersects(box)) return false;
        Vec3 distance = box.getCenter().subtract(center);
        for (Vec3 axis : separatingAxes) {
            if (axis.lengthSqr() < 1.0e-14) continue;
            // A gap within the scaled tolerance counts as separation, so parts that only touch do
            // not intersect.
            if (Math.abs(distance.dot(axis)) >= radius(axis) + radius(box, axis) - EPS * axis.length()) return false;
        }
        return true;
    }

    public boolean intersects(ShipPart other) {
        if (!envelope().intersects(other.envelope())) return false;
        Vec3 distance = other.center.subtract(center);
        Vec3[] mine = {x, y, z}, theirs = {other.x, other.y, other.z};
        for (Vec3 axis : mine) if (separates(other, distance, axis)) return false;
        for (Vec3 axis : theirs) if (separates(other, distance, axis)) return false;
        // Part-against-part uses its own fifteen axes (three per box and nine cross products),
        // built per call because they depend on both orientations.
        for (Vec3 a : mine) for (Vec3 b : theirs) if (separates(other, distance, a.cross(b))) return false;
        return true;
    }

    /**
     * Shortest flat separation: the escape vector is restricted to the
     * horizontal plane.
     */
    public Vec3 horizontalSeparation(AABB box) {
        if (!intersects(box)) return Vec3.ZERO;
        Vec3 distance = box.getCenter().subtract(center);
        Vec3 best = Vec3.ZERO;
        double bestLength = Double.POSITIVE_INFINITY;
        for (Vec3 axis : separatingAxes) {
            // Axes with almost no horizontal part, such as world Y, are skipped because they
            // cannot give a flat escape.
            double horizontal = axis.horizontalDistanceSqr();
            if (horizontal < 1.0e-12) continue;
            double dot = distance.dot(axis);
            double overlap = radius(axis) + radius(box, axis) - Math.abs(dot);
            // The escape is the axis's horizontal projection h, scaled so that escape·axis equals
            // the overlap plus a small margin. With world X and an overlap of 0.3, the escape is
            // about (±0.30002, 0, 0).
            double scale = (overlap + 2.0e-5 * axis.length()) / horizontal;
            // The sign pushes the box toward the side its center already lies on.
            Vec3 escape = new Vec3(axis.x, 0.0, axis.z).scale(dot < 0.0 ? -scale : scale);
            if (escape.lengthSqr() < bestLength) { bestLength = escape.lengthSqr(); best = escape; }
        }
        return best;
    }

    /** Shortest escape across all SAT axes. */
    public Vec3 separation(AABB box) {
        if (!intersects(box)) return Vec3.ZERO;
        Vec3 distance = box.getCenter().subtract(center);
        Vec3 best = Vec3.ZERO;
        double bestLength = Double.POSITIVE_INFINITY;
        for (Vec3 axis : separatingAxes) {
            double length = axis.lengthSqr();
            if (length < 1.0e-12) continue;
            double dot = distance.dot(axis);
            double overlap = radius(axis) + radius(box, axis) - Math.abs(dot)
                    + 2.0e-5 * Math.sqrt(length);
            // Dividing by the squared length makes escape·axis equal the overlap, so the escape
            // length is the true penetration along that direction: axis (2,0,0) with overlap 0.6
            // gives a length of 0.3.
            double scale = overlap / length;
            Vec3 escape = axis.scale(dot < 0.0 ? -scale : scale);
            if (escape.lengthSqr() < bestLength) {
                bestLength = escape.lengthSqr();
                best = escape;
            }
        }
        return best;
    }

    /** Contact time, contact normal, and whether the shapes already overlap. */
    public record Contact(double time, Vec3 normal, boolean overlapping) {}

    /** Swept SAT for an axis-aligned box moving by {@code movement}. */
    public Contact sweepBody(AABB body, Vec3 movement) {
        if (!envelope.intersects(body.expandTowards(movement).inflate(EPS))) return null;
        // Offset from this part's center to the body's center; the body's projection at step
        // fraction t is distance + speed*t.
        Vec3 delta = body.getCenter().subtract(center);
        Vec3 contact = Vec3.ZERO;
        double enter = Double.NEGATIVE_INFINITY, leave = Double.POSITIVE_INFINITY;
        boolean overlap = true;
        for (Vec3 axis : separatingAxes) {
            double length = axis.length();
            if (length < EPS) continue;
            double distance = delta.dot(axis);
            double reach = radius(axis) + radius(body, axis);
            double speed = movement.dot(axis);
            // Any axis with depth at or below tolerance means the shapes are not already
            // overlapping at the start.
            if (reach - Math.abs(distance) <= EPS * length) overlap = false;
            // With no motion along an axis, a gap there can never close during this step, so no
            // contact is possible.
            if (Math.abs(speed) < EPS * length) {
                if (Math.abs(distance) >= reach - EPS * length) return null;
                continue;
            }
            // The shapes overlap on this axis while |distance + speed*t| < reach, which gives
            // these two boundary times. Example: distance -5, reach 3, speed 4 give 0.5 and 2.
            double a = (-reach - distance) / speed;
            double b = (reach - distance) / speed;
            double in = Math.min(a, b), out = Math.max(a, b);
            // The latest-entering axis sets the contact normal, unit length and opposite to the
            // body's motion along it.
            if (in > enter) { enter = in; contact = axis.scale((speed > 0.0 ? -1 : 1) / length); }
            leave = Math.min(leave, out);
            if (enter > leave) return null;
        }
        if (overlap) return new Contact(0, Vec3.ZERO, true);
        // A contact counts only if it starts within this step (0 to 1) and the overlap interval
        // has not already ended.
        if (leave <= EPS || enter < -EPS || enter > 1) return null;
        return new Contact(Math.max(0, enter), contact, false);
    }

    /** Swept rigid collision against another part; the normal points away from {@code other}. */
    public Contact sweep(ShipPart other, Vec3 movement) {
        if (!envelope.expandTowards(movement).inflate(EPS).intersects(other.envelope)) return null;
        // Offset from other to this, so a normal signed by distance points away from other.
        Vec3 delta = center.subtract(other.center);
        Vec3[] axes = new Vec3[15];
        Vec3[] mine = {x, y, z}, theirs = {other.x, other.y, other.z};
        System.arraycopy(mine, 0, axes, 0, 3);
        System.arraycopy(theirs, 0, axes, 3, 3);
        int i = 6;
        for (Vec3 a : mine) for (Vec3 b : theirs) axes[i++] = a.cross(b);

        double enter = Double.NEGATIVE_INFINITY, leave = Double.POSITIVE_INFINITY;
        double surface = Double.POSITIVE_INFINITY;
        Vec3 contact = Vec3.ZERO, surfaceNormal = Vec3.ZERO;
        boolean overlap = true;
        for (Vec3 raw : axes) {
            double length = raw.length();
            if (length < EPS) continue;
            // Axes are normalized here, so depth, reach and EPS are all plain world distances.
            Vec3 axis = raw.scale(1 / length);
            double reach = radius(axis) + other.radius(axis);
            double distance = delta.dot(axis), speed = movement.dot(axis);
            double depth = reach - Math.abs(distance);
            // A depth at or below EPS on any axis means the parts were not already overlapping.
            if (depth <= EPS) overlap = false;
            // The shallowest mostly horizontal axis becomes the escape direction when already overlapping.
            if (axis.horizontalDistanceSqr() > .25 && depth < surface) {
                surface = depth; surfaceNormal = axis.scale(distance < 0 ? -1 : 1);
            }
            if (Math.abs(speed) < EPS) {
                if (Math.abs(distance) >= reach - EPS) return null;
                continue;
            }
            double a = (-reach - distance) / speed;
            double b = (reach - distance) / speed;
            double in = Math.min(a, b), out = Math.max(a, b);
            // Moving positively along the axis means approaching from its negative side, so the
            // negated axis points away from other.
            if (in > enter) { enter = in; contact = axis.scale(speed > 0 ? -1 : 1); }
            leave = Math.min(leave, out);
            if (enter > leave) return null;
        }
        // If no axis had a horizontal part above one half, surfaceNormal stays zero.
        if (overlap) return new Contact(0, surfaceNormal, true);
        if (leave <= EPS || enter < -EPS || enter > 1) return null;
        return new Contact(Math.max(0, enter), contact, false);
    }

    public double overlapDepth(ShipPart other) {
        if (!envelope.intersects(other.envelope)) return 0;
        Vec3 distance = other.center.subtract(center);
        Vec3[] mine = {x, y, z}, theirs = {other.x, other.y, other.z};
        double best = Double.POSITIVE_INFINITY;
        for (Vec3 a : mine) best = Math.min(best, depth(other, distance, a));
        for (Vec3 b : theirs) best = Math.min(best, depth(other, distance, b));
        for (Vec3 a : mine) for (Vec3 b : theirs) best = Math.min(best, depth(other, distance, a.cross(b)));
        // The smallest per-axis penetration is the depth; separation on any axis makes the minimum
        // negative, which clamps to 0.
        return Math.max(0, best);
    }

    private double depth(ShipPart other, Vec3 distance, Vec3 axis) {
        double length = axis.length();
        // Dividing by the length gives a world distance; degenerate cross products return infinity
        // so they never win the minimum.
        return length < EPS ? Double.POSITIVE_INFINITY
                : (radius(axis) + other.radius(axis) - Math.abs(distance.dot(axis))) / length;
    }

    private boolean separates(ShipPart other, Vec3 distance, Vec3 axis) {
        return axis.lengthSqr() > 1.0e-14
                && Math.abs(distance.dot(axis)) >= radius(axis) + other.radius(axis) - EPS * axis.length();
    }

    /**
     * Swept Separating Axis Theorem for an AABB moving along one world axis;
     * returns how much of the movement is allowed before touching this part.
     */
    public double clip(Direction.Axis axis, AABB entity, double movement) {
        // A near-zero movement is reported as no movement.
        if (Math.abs(movement) < EPS) return 0;
        Vec3 delta = new Vec3(axis == Direction.Axis.X ? movement : 0,
                axis == Direction.Axis.Y ? movement : 0, axis == Direction.Axis.Z ? movement : 0);
        // The envelope is tested against the entity's whole swept box, so a miss lets the full
        // movement through.
        if (!envelope().intersects(entity.expandTowards(delta).inflate(EPS))) return movement;
        Vec3 distance = entity.getCenter().subtract(center);
        double enter = Double.NEGATIVE_INFINITY, leave = Double.POSITIVE_INFINITY;
        for (Vec3 separator : separatingAxes) {
            if (separator.lengthSqr() < 1.0e-14) continue;
            double d = distance.dot(separator), reach = radius(separator) + radius(entity, separator);
            double speed = delta.dot(separator);
            if (Math.abs(speed) < EPS * separator.length()) {
                if (Math.abs(d) >= reach - EPS * separator.length()) return movement;
                continue;
            }
            double in = (-reach - d) / speed, out = (reach - d) / speed;
            enter = Math.max(enter, Math.min(in, out));
            leave = Math.min(leave, Math.max(in, out));
            if (enter > leave) return movement;
        }
        // Full movement is returned when there is no contact this step and also when the entity
        // already overlaps at the start, so an entity inside a part is not held in place.
        if (leave <= EPS || enter < -EPS || enter > 1) return movement;
        // Stops EPS of world distance before contact: movement 2 with entry 0.5 gives about
        // 0.99999995.
        return movement * Math.max(0, enter - EPS / Math.abs(movement));
    }

    public double distanceToSqr(Vec3 source) {
        Vec3 local = source.subtract(center);
        // Clamped distances past each face, measured in local coordinates; a point inside gives 0.
        // The local axes are treated as unit length.
        double dx = Math.max(0, Math.abs(local.dot(x)) - half.x);
        double dy = Math.max(0, Math.abs(local.dot(y)) - half.y);
        double dz = Math.max(0, Math.abs(local.dot(z)) - half.z);
        return dx * dx + dy * dy + dz * dz;
    }

    /** Strictly interior point test. */
    public boolean contains(Vec3 source) {
        Vec3 local = source.subtract(center);
        // Points exactly on a face return false.
        return Math.abs(local.dot(x)) < half.x && Math.abs(local.dot(y)) < half.y
                && Math.abs(local.dot(z)) < half.z;
    }

    public Vec3 clipRay(Vec3 source, Vec3 to) {
        Vec3 local0 = source.subtract(center), local1 = to.subtract(center);
        AABB localBox = new AABB(-half.x, -half.y, -half.z, half.x, half.y, half.z);
        // The ray is expressed in local coordinates so the Minecraft AABB clip can do the slab
        // test.
        Vec3 start = new Vec3(local0.dot(x), local0.dot(y), local0.dot(z));
        // A ray starting inside the part hits at its start point.
        if (localBox.contains(start)) return source;
        Vec3 end = new Vec3(local1.dot(x), local1.dot(y), local1.dot(z));
        // The local hit point maps back to world space through the axes; a miss yields null.
        return localBox.clip(start, end)
                .map(p -> center.add(x.scale(p.x)).add(y.scale(p.y)).add(z.scale(p.z)))
                .orElse(null);
    }

    public Vec3 surfaceNormal(Vec3 source) {
        Vec3 local = source.subtract(center);
        double dx = Math.abs(Math.abs(local.dot(x)) - half.x);
        double dy = Math.abs(Math.abs(local.dot(y)) - half.y);
        double dz = Math.abs(Math.abs(local.dot(z)) - half.z);
        // Picks the face closest to the point, inside or out. Example: local (0.9, 0.2, 0) with
        // half (1,1,1) gives dx=0.1, so the normal is +x.
        Vec3 axis = dx < dy && dx < dz ? x : dy < dz ? y : z;
        return axis.scale(local.dot(axis) < 0 ? -1 : 1);
    }
}
