/*
 * Rigid frame of a ship or bridge surface: an origin and three orthonormal axes in world space.
 * Local x runs sideways, y up and z forward, so world(local) = origin + x·lx + y·ly + z·lz and
 * local(world) projects the offset from the origin onto the axes. ship builds the frame the
 * galley renderer uses: yaw about the vertical (degrees, Minecraft convention, 0 facing +z), then
 * pitch about local x, then roll about local z. WORLD is the identity frame used for shore
 * anchors.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import net.minecraft.world.phys.Vec3;

/** Ship-local to world transform; axes are unit length and at right angles. */
public record NavyFrame(Vec3 origin, Vec3 x, Vec3 y, Vec3 z) {
    public static final NavyFrame WORLD = new NavyFrame(Vec3.ZERO,
            new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D));

    /**
     * Frame at origin turned by yaw, then pitch, then roll (all in degrees), the same order the
     * galley renderer applies them.
     */
    public static NavyFrame ship(Vec3 origin, float yaw, float pitch, float roll) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double rollRad = Math.toRadians(roll);
        return new NavyFrame(origin,
                rotate(new Vec3(1.0D, 0.0D, 0.0D), yawRad, pitchRad, rollRad),
                rotate(new Vec3(0.0D, 1.0D, 0.0D), yawRad, pitchRad, rollRad),
                rotate(new Vec3(0.0D, 0.0D, 1.0D), yawRad, pitchRad, rollRad));
    }

    /**
     * Applies roll about z, pitch about x and then the yaw turn about the vertical; a yaw of 90
     * turns local +z (forward) to world -x, like an entity facing west.
     */
    private static Vec3 rotate(Vec3 v, double yaw, double pitch, double roll) {
        double cr = Math.cos(roll), sr = Math.sin(roll);
        double x1 = v.x * cr - v.y * sr;
        double y1 = v.x * sr + v.y * cr;
        double z1 = v.z;
        double cp = Math.cos(pitch), sp = Math.sin(pitch);
        double y2 = y1 * cp - z1 * sp;
        double z2 = y1 * sp + z1 * cp;
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        return new Vec3(x1 * cy - z2 * sy, y2, x1 * sy + z2 * cy);
    }

    /** World position of a point given in this frame. */
    public Vec3 world(Vec3 local) {
        return origin.add(direction(local));
    }

    /** Point in this frame of a world position. */
    public Vec3 local(Vec3 world) {
        Vec3 offset = world.subtract(origin);
        return new Vec3(offset.dot(x), offset.dot(y), offset.dot(z));
    }

    /** World direction of a vector given in this frame; the origin does not apply. */
    public Vec3 direction(Vec3 local) {
        return x.scale(local.x).add(y.scale(local.y)).add(z.scale(local.z));
    }

    /**
     * Angle in radians of the turn that carries this frame's axes onto the other's, from the trace
     * of the relative rotation.
     */
    public double rotationDistance(NavyFrame other) {
        double trace = x.dot(other.x) + y.dot(other.y) + z.dot(other.z);
        return Math.acos(Math.max(-1.0D, Math.min(1.0D, (trace - 1.0D) * 0.5D)));
    }

    /**
     * Frame part way to another: the origin is interpolated linearly, the axes are interpolated
     * and made orthonormal again (x first, then z against x, y completing the frame).
     */
    public NavyFrame interpolate(NavyFrame other, double t) {
        Vec3 newOrigin = origin.add(other.origin.subtract(origin).scale(t));
        Vec3 newX = lerp(x, other.x, t);
        Vec3 newZ = lerp(z, other.z, t);
        if (newX.lengthSqr() < 1.0E-12 || newZ.lengthSqr() < 1.0E-12) {
            // Opposed axes have no midpoint direction; the nearer frame is used as it is.
            return t < 0.5D ? new NavyFrame(newOrigin, x, y, z) : new NavyFrame(newOrigin, other.x, other.y, other.z);
        }
        newX = newX.normalize();
        newZ = newZ.subtract(newX.scale(newZ.dot(newX))).normalize();
        Vec3 newY = newZ.cross(newX);
        return new NavyFrame(newOrigin, newX, newY, newZ);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(t));
    }
}
