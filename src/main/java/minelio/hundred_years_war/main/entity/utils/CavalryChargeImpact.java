/*
 * Records a charge target's motion at the moment of the hit, then later replaces that motion with
 * a cavalry knockback. The knockback is computed from that saved motion.
 */
package minelio.hundred_years_war.main.entity.utils;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;

public record CavalryChargeImpact(LivingEntity target, Vec3 motionBeforeHit) {
    public static CavalryChargeImpact capture(LivingEntity hitEntity) {
        LivingEntity target = hitEntity;
        // A player riding an IPuppet mount is swapped for the mount, so the mount takes the
        // impact.
        if (hitEntity instanceof Player player
                && player.getVehicle() instanceof LivingEntity vehicle
                && vehicle instanceof IPuppet) {
            target = vehicle;
        }
        return new CavalryChargeImpact(target, target.getDeltaMovement());
    }

    public void apply(LivingEntity attacker, double knockback) {
        // Only the server side applies it, and a removed target is left alone.
        if (target.level().isClientSide || target.isRemoved()) {
            return;
        }
        // Resistance is clamped to [0,1]. For example, knockback 1.0 with resistance 0.25 gives
        // 0.75, and full resistance exits early.
        double resistance = Mth.clamp(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0D, 1.0D);
        double effectiveKnockback = knockback * (1.0D - resistance);
        if (effectiveKnockback <= 0.0D) {
            return;
        }

        Vec3 awayFromAttacker = new Vec3(target.getX() - attacker.getX(), 0.0D, target.getZ() - attacker.getZ());
        // If attacker and target share the same X and Z, the attacker's flattened look direction
        // is used instead. If that is vertical too, +Z is used, so normalize never receives a zero
        // vector.
        if (awayFromAttacker.lengthSqr() < 1.0E-8D) {
            Vec3 look = attacker.getLookAngle();
            awayFromAttacker = new Vec3(look.x, 0.0D, look.z);
            if (awayFromAttacker.lengthSqr() < 1.0E-8D) {
                awayFromAttacker = new Vec3(0.0D, 0.0D, 1.0D);
            }
        }

        Vec3 horizontalKnockback = awayFromAttacker.normalize().scale(effectiveKnockback);
        // Built from the saved motion rather than the current one. With the attacker at (0,0) and
        // the target at (3,4), a knockback of 0.75 adds (0.45, 0.6) to half the old X and Z. A
        // grounded target gets lift capped at 0.4.
        target.setDeltaMovement(
                motionBeforeHit.x * 0.5D + horizontalKnockback.x,
                target.onGround() ? Math.min(0.4D, motionBeforeHit.y * 0.5D + effectiveKnockback) : motionBeforeHit.y,
                motionBeforeHit.z * 0.5D + horizontalKnockback.z);
        target.hasImpulse = true;
        target.hurtMarked = true;
    }
}
