/*
 * Classifies the side of a combat unit a hit came from as front, above or neither. It works in
 * world coordinates from SableEntityRotationCompat so that rotated frames are handled. classify
 * builds a vector toward the damage origin, tests it first for a steep upward angle and then
 * against a horizontal cone around the unit's facing.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class DefensiveDirection {
    public enum Side { NONE, FRONT, ABOVE }
    private DefensiveDirection() {}

    public static Vec3 worldPosition(Entity entity) {
        return SableEntityRotationCompat.projectCommandPositionToWorld(entity.level(),
                SableEntityRotationCompat.getEntityLogicalPosition(entity));
    }

    /**
     * The facing is the yaw with zero pitch, projected to world space. The result compares the
     * horizontal cosine of the angle between the facing and toward against cosine, so 0.5 accepts
     * up to 60 degrees either side. A zero horizontal length returns false, and the 1e-7 slack
     * makes the boundary inclusive.
     */
    public static boolean inHorizontalCone(Entity entity, float yaw, Vec3 toward, double cosine) {
        Vec3 local = SableEntityRotationCompat.projectLocalDirectionToWorld(entity, Vec3.directionFromRotation(0, yaw));
        double length = Math.sqrt(toward.horizontalDistanceSqr() * local.horizontalDistanceSqr());
        return length > 1.0e-8 && (local.x * toward.x + local.z * toward.z) / length >= cosine - 1.0e-7;
    }

    public static Side classify(BaseCombatEntity unit, DamageSource source) {
        Vec3 toward;
        Entity direct = source.getDirectEntity();
        // Reversing a moving projectile's velocity points back along its flight path toward where
        // it came from.
        if (direct instanceof Projectile && direct.getDeltaMovement().lengthSqr() > 1.0e-8) {
            toward = direct.getDeltaMovement().scale(-1.0);
        } else if (direct != null) {
            Vec3 shooter = worldPosition(direct);
            if (direct instanceof LivingEntity living) shooter = shooter.add(0.0, living.getEyeHeight(), 0.0);
            // Eye-to-eye vector, so height differences between attacker and unit count toward the
            // ABOVE test.
            toward = shooter.subtract(worldPosition(unit).add(0.0, unit.getEyeHeight(), 0.0));
        } else if (source.getSourcePosition() != null) {
            toward = source.getSourcePosition().subtract(worldPosition(unit).add(0.0, unit.getEyeHeight(), 0.0));
        } else {
            return Side.NONE;
        }
        if (!Double.isFinite(toward.lengthSqr()) || toward.lengthSqr() < 1.0e-8) return Side.NONE;
        // ABOVE needs an elevation of at least 45 degrees; for example, toward (1, 1, 0) has y 1
        // and horizontal length 1, so it is ABOVE.
        if (toward.y > 0.0 && toward.y >= Math.sqrt(toward.horizontalDistanceSqr())) return Side.ABOVE;
        // Boundary-inclusive 120 degree front cone.
        return inHorizontalCone(unit, unit.getCurrentRot(), toward, 0.5) ? Side.FRONT : Side.NONE;
    }
}
