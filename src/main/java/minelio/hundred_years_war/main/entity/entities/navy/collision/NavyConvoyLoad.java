/*
 * Estimates how much towing a group slows the controlling galley and limits its turning. calculate
 * weighs the other ships' mass, increased when they lie crosswise to the heading, against the
 * controller's mass as drag. It weighs their moments of inertia about the controller against its
 * own as turning load. limits turns both ratios into factors. The Hull figures built here are also
 * used by NavyConvoyDynamics.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;

public record NavyConvoyLoad(float speedFactor, float maximumTurn) {
    /**
     * Full speed and no turn cap; turnStep passes any finite request through unchanged.
     */
    public static final NavyConvoyLoad NONE = new NavyConvoyLoad(
        1.0F, Float.POSITIVE_INFINITY);
    private static final double TOW_RESISTANCE = 0.3;
    private static final double CROSSWISE_RESISTANCE = 1.5;
    private static final Map<ShipCollisionProfile, Hull> HULLS =
        Collections.synchronizedMap(new IdentityHashMap<>());

    public float turnStep(float requested) {
        return Mth.clamp(requested, -maximumTurn, maximumTurn);
    }

    static NavyConvoyLoad calculate(AbstractGalleyEntity controller,
        List<AbstractGalleyEntity> group, Vec3 direction) {
        if (group.size() <= 1) return NONE;
        Hull own = hull(controller);
        // A near-zero direction falls back to the controller's own facing.
        Vec3 heading = direction.horizontalDistanceSqr() > 1.0E-12
            ? direction : forward(controller.getYRot());
        double drag = 0.0;
        double inertia = 0.0;
        double radius = 1.0;

        for (AbstractGalleyEntity member : group) {
            Vec3 offset = member.position().subtract(controller.position());
            ShipCollisionProfile profile = ShipCollisionProfile.get(member);
            // This runs before the controller is skipped, so the controller's own size counts too,
            // with a 16-block margin.
            radius = Math.max(radius,
                Math.sqrt(offset.horizontalDistanceSqr()) + profile.horizontalRadius() + 16.0);
            if (member == controller) continue;
            Hull load = hull(member);
            // Example: one towed ship of equal mass lying broadside gives drag 2.5m and a speed
            // factor of 1 / (1 + 0.3 × 2.5) ≈ 0.571; lined up with the heading it gives 1 / 1.3 ≈
            // 0.769.
            drag += load.mass * directionalResistance(member.getYRot(), heading);
            inertia += load.inertia(offset, member.getYRot());
        }
        return limits(own.mass, drag,
            own.inertia(Vec3.ZERO, controller.getYRot()), inertia, radius);
    }

    static NavyConvoyLoad limits(double ownMass, double dragMass,
        double ownInertia, double loadInertia, double radius) {
        // The inertia factor scales the 0.65-degree base turn, which is capped at 0.6 / radius
        // radians; a radius of 50 allows at most 0.012 rad, about 0.69°.
        float turn = Math.min(0.65F * factor(ownInertia, loadInertia),
            (float) Math.toDegrees(0.6 / Math.max(1.0, radius)));
        return new NavyConvoyLoad(factor(ownMass, dragMass), turn);
    }

    /**
     * Returns 1 with no load and falls toward 0 as load grows; a negative load counts as 0 and
     * capacity is floored at 1e-6.
     */
    static float factor(double capacity, double load) {
        return (float) (1.0 / (1.0
            + TOW_RESISTANCE * Math.max(0.0, load) / Math.max(1.0E-6, capacity)));
    }

    /**
     * Yaw 0 faces +Z and yaw 90 faces -X.
     */
    static Vec3 forward(float yaw) {
        double angle = Math.toRadians(yaw);
        return new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
    }

    static double directionalResistance(float yaw, Vec3 direction) {
        double lengthSquared = direction.horizontalDistanceSqr();
        if (lengthSquared <= 1.0E-12) return 1.0;
        // Cosine between the ship's facing and the heading, squared so that a ship facing backward
        // counts as aligned.
        double alignment = forward(yaw).dot(direction) / Math.sqrt(lengthSquared);
        // Ranges from 1 when aligned to 2.5 when broadside.
        return 1.0 + CROSSWISE_RESISTANCE
            * (1.0 - Mth.clamp(alignment * alignment, 0.0, 1.0));
    }

    private static Hull hull(AbstractGalleyEntity ship) {
        return HULLS.computeIfAbsent(ShipCollisionProfile.get(ship), NavyConvoyLoad::hull);
    }

    static Hull hull(ShipCollisionProfile profile) {
        AABB bounds = null;
        for (ShipPart part : profile.vesselParts()) {
            // Union of all part envelopes in the profile's local frame.
            bounds = bounds == null ? part.envelope() : bounds.minmax(part.envelope());
        }
        // A profile without parts gets unit mass and spread, centred on the origin.
        if (bounds == null) return new Hull(1.0, 1.0, 0.0, 0.0);
        double width = bounds.maxX - bounds.minX;
        double length = bounds.maxZ - bounds.minZ;
        // (w² + l²) / 12 is the squared radius of gyration of a uniform rectangle about its
        // centre; for example a 4 × 10 hull gives 116 / 12 ≈ 9.67.
        return new Hull(NavyContactResponse.mass(profile),
            (width * width + length * length) / 12.0,
            (bounds.minX + bounds.maxX) * 0.5, (bounds.minZ + bounds.maxZ) * 0.5);
    }

    record Hull(double mass, double centralRadiusSquared, double centerX, double centerZ) {
        double inertia(Vec3 offset, float yaw) {
            double angle = Math.toRadians(yaw);
            double sin = Math.sin(angle);
            double cos = Math.cos(angle);
            // Rotates the local centre by yaw, as NavyConvoyDynamics.solve does, then adds the
            // offset from the pivot.
            double x = offset.x + centerX * cos - centerZ * sin;
            double z = offset.z + centerX * sin + centerZ * cos;
            // Parallel-axis sum mass × (k² + d²), floored so that the result stays positive.
            return mass * Math.max(1.0E-6, centralRadiusSquared + x * x + z * z);
        }
    }
}
