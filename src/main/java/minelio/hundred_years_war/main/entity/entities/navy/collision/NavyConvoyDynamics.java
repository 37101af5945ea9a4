/*
 * Merges the steering intents of a group of linked galleys into one rigid-body motion that the
 * whole group shares. solve turns each ship into a Body: its hull centre in world space, its mass
 * and moment of inertia, its speed cap, and the velocity its intent gives that centre. project
 * then keeps the total linear and angular momentum to get one velocity and one turn rate. It
 * scales both down for group size, the fastest member's speed cap and how far the group reaches.
 * Hull figures come from NavyConvoyLoad and are cached per collision profile.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public final class NavyConvoyDynamics {
    /**
     * Velocity is flattened to the horizontal plane, and a null or non-finite vector becomes zero;
     * yawStep is clamped to ±0.65 degrees, and NaN or infinity becomes 0.
     */
    public record Intent(Vec3 velocity, float yawStep, boolean braking) {
        public Intent {
            velocity = horizontal(velocity);
            yawStep = Float.isFinite(yawStep)
                ? Math.max(-0.65F, Math.min(0.65F, yawStep))
                : 0.0F;
        }
    }

    /**
     * movement is the shared velocity and yawStep the turn in degrees, both already scaled by
     * coordination; a stopped group reports coordination 1.0.
     */
    public record Motion(Vec3 center, Vec3 movement, float yawStep, double coordination) {}

    /**
     * center is the hull centre in world space and origin the entity position; inertia is about
     * the body's own centre and spin is in radians.
     */
    record Body(Vec3 center, Vec3 origin, double mass, double inertia, double outerRadius,
        double maximumSpeed, Vec3 velocity, double spin) {}

    private static final Intent IDLE = new Intent(Vec3.ZERO, 0.0F, false);
    private static final double COORDINATION_LOSS = 0.05;
    private static final double EPSILON = 1.0E-10;
    /**
     * Keyed by profile identity, not equals; the synchronized wrapper lets several threads share
     * one cache.
     */
    private static final Map<ShipCollisionProfile, NavyConvoyLoad.Hull> HULLS =
        Collections.synchronizedMap(new IdentityHashMap<>());

    private NavyConvoyDynamics() {}

    public static Motion solve(List<AbstractGalleyEntity> group,
        Map<AbstractGalleyEntity, Intent> intents) {
        if (group.isEmpty()) return stopped(Vec3.ZERO);
        // Groups of more than 16 ships do not move and get a zero motion centred on the first
        // listed ship.
        if (group.size() > 16) {
            return stopped(group.get(0).position());
        }

        List<AbstractGalleyEntity> members = new ArrayList<>(group);
        // Sorting by UUID fixes the summation order, so the same group gives the same
        // floating-point result whatever order the list arrives in.
        members.sort(Comparator.comparing(Entity::getUUID));
        Set<UUID> seen = new HashSet<>();
        List<Body> bodies = new ArrayList<>();

        for (AbstractGalleyEntity ship : members) {
            if (!seen.add(ship.getUUID())) continue;
            ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
            NavyConvoyLoad.Hull hull = HULLS.computeIfAbsent(profile, NavyConvoyLoad::hull);
            // Hull centre relative to the entity origin, rotated by the ship's yaw
            double yaw = Math.toRadians(ship.getYRot());
            double sin = Math.sin(yaw);
            double cos = Math.cos(yaw);
            double offsetX = hull.centerX() * cos - hull.centerZ() * sin;
            double offsetZ = hull.centerX() * sin + hull.centerZ() * cos;
            // A negative cap becomes zero, and bounded then returns zero velocity for that ship.
            double maximum = Math.max(0.0F, ship.getMaximumSailingSpeed());
            Intent intent = intents.getOrDefault(ship, IDLE);
            // A map can hold an explicit null value, which getOrDefault returns unchanged.
            if (intent == null) intent = IDLE;
            double spin = Math.toRadians(intent.yawStep());
            Vec3 velocity = bounded(intent.velocity(), maximum);
            // Turning about the origin moves the hull centre tangentially
            velocity = velocity.add(-spin * offsetZ, 0.0, spin * offsetX);
            double mass = hull.mass();
            // The floor keeps inertia positive for a degenerate hull.
            double radiusSquared = Math.max(1.0E-6, hull.centralRadiusSquared());
            bodies.add(new Body(ship.position().add(offsetX, 0.0, offsetZ), ship.position(),
                mass, mass * radiusSquared, profile.horizontalRadius(), maximum, velocity, spin));
        }

        return project(bodies);
    }

    static Motion project(List<Body> bodies) {
        double mass = 0.0;
        double maximumSpeed = 0.0;
        Vec3 center = Vec3.ZERO;
        Vec3 velocity = Vec3.ZERO;
        for (Body body : bodies) {
            mass += body.mass;
            if (Double.isFinite(body.maximumSpeed)) {
                // The group may move as fast as its fastest member; if every cap is zero, any
                // translation is scaled to zero.
                maximumSpeed = Math.max(maximumSpeed, body.maximumSpeed);
            }
            center = center.add(body.center.scale(body.mass));
            velocity = velocity.add(body.velocity.scale(body.mass));
        }
        if (!Double.isFinite(mass) || mass <= 0.0) return stopped(Vec3.ZERO);
        center = center.scale(1.0 / mass);
        velocity = velocity.scale(1.0 / mass);

        // Angular momentum and moment of inertia about the combined centre of mass
        double inertia = 0.0;
        double torque = 0.0;
        double outerRadius = 1.0;
        for (Body body : bodies) {
            Vec3 offset = body.center.subtract(center);
            // Parallel-axis theorem: own inertia plus mass times squared distance to the group
            // centre.
            inertia += body.inertia + body.mass * offset.horizontalDistanceSqr();
            torque += body.inertia * body.spin + body.mass * cross(offset, body.velocity);
            // Reach is measured from each entity origin, and it starts at 1 so that the spin limit
            // never divides by less than 1.
            outerRadius = Math.max(outerRadius,
                body.origin.subtract(center).horizontalDistance() + body.outerRadius);
        }
        double spin = torque / Math.max(EPSILON, inertia);
        if (!finite(center) || !finite(velocity) || !Double.isFinite(spin)) {
            return stopped(center);
        }

        double coordination = 1.0 / (1.0 + COORDINATION_LOSS * (bodies.size() - 1));
        double scale = coordination;
        double speed = velocity.horizontalDistance();
        if (speed > maximumSpeed) scale *= maximumSpeed / speed;
        // The turn limit is 0.65 degrees (about 0.0113 rad) or 0.6 / outerRadius, which keeps the
        // far edge moving at most 0.6 per step; for a reach of 100 the second wins at 0.006 rad.
        double maximumSpin = Math.min(
            Math.toRadians(0.65F),
            0.6 / outerRadius);
        // This check uses the scale already reduced for speed, and because one scale applies to
        // both, a turn limit also slows translation.
        if (Math.abs(spin * scale) > maximumSpin) {
            scale *= maximumSpin / Math.abs(spin * scale);
        }
        return new Motion(center, velocity.scale(scale),
            (float) Math.toDegrees(spin * scale), coordination);
    }

    /**
     * Horizontal cross product whose sign matches the tangential velocity added in solve: offset
     * (x, z) with spin ω gives ω(x² + z²).
     */
    private static double cross(Vec3 first, Vec3 second) {
        return first.x * second.z - first.z * second.x;
    }

    /**
     * Only the horizontal speed is compared, and the direction is kept when the vector is
     * shortened.
     */
    private static Vec3 bounded(Vec3 velocity, double maximum) {
        if (!Double.isFinite(maximum) || maximum <= 0.0) return Vec3.ZERO;
        double speed = velocity.horizontalDistance();
        return speed > maximum ? velocity.scale(maximum / speed) : velocity;
    }

    private static Vec3 horizontal(Vec3 value) {
        return value != null && finite(value)
            ? new Vec3(value.x, 0.0, value.z) : Vec3.ZERO;
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    private static Motion stopped(Vec3 center) {
        return new Motion(finite(center) ? center : Vec3.ZERO, Vec3.ZERO, 0.0F, 1.0);
    }
}
