/*
 * Decides whether a hit on a living entity produces blood, then sends the effect with a size tier,
 * a start point on the victim's box and a horizontal direction. onDamage filters out bloodless
 * victims and small or non-combat hits and rolls a chance by tier. It takes the direction from
 * projectile motion or the source position and places the origin where the projectile or the
 * attacker's line of sight meets the box. The result goes to ServerPacketHandler.sendCombatBlood.
 */
package minelio.hundred_years_war.main.utils;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.HywSkeletonHorseEntity;
import minelio.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/** Decides when damage produces combat blood, and where and in which direction it appears. */
public final class CombatBloodEffects {
    private static final TagKey<EntityType<?>> NO_BLOOD = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "no_blood")
    );

    /**
     * Emission chance per tier index 0, 1 and 2; tier 2 skips the roll and always emits.
     */
    private static final float[] CHANCES = {0.30F, 0.60F, 1.00F};

    private CombatBloodEffects() {
    }

    public static boolean hasNoBlood(final LivingEntity victim) {
        return victim instanceof SiegeUnit
                || victim instanceof AbstractSkeleton
                || victim instanceof SkeletonHorse
                || victim instanceof HywSkeletonHorseEntity
                || victim.getType().is(EntityTypeTags.SKELETONS)
                || victim.getType().is(NO_BLOOD);
    }

    public static void onDamage(final LivingEntity victim, final DamageSource source, final float amount,
            final boolean fatal) {
        if (!(victim.level() instanceof final ServerLevel level) || hasNoBlood(victim)) {
            return;
        }
        // Fatal damage skips the amount, finiteness and combat-source checks as well as the five
        // percent threshold below.
        if (!fatal && (!(amount > 0.0F) || !Float.isFinite(amount) || !HywDamageModifierHelper.isCombatDamageSource(source))) {
            return;
        }

        // Max health is floored at Float.MIN_NORMAL to avoid dividing by zero. With 20 max health,
        // 3 damage gives 0.15, tier 1 and a 60 percent roll; 0.8 damage gives 0.04 and no blood.
        final float fraction = amount / Math.max(Float.MIN_NORMAL, victim.getMaxHealth());
        if (!fatal && fraction < 0.05F) {
            return;
        }

        final int amountIndex = fatal || fraction >= 0.30F ? 2 : fraction >= 0.10F ? 1 : 0;
        final RandomSource random = victim.getRandom();
        if (amountIndex < 2 && random.nextFloat() >= CHANCES[amountIndex]) {
            return;
        }

        final AABB bounds = victim.getBoundingBox();
        final Vec3 center = bounds.getCenter();
        final Entity direct = source.getDirectEntity();
        final Vec3 sourcePosition = source.getSourcePosition();
        final Vec3 projectileMotion = direct instanceof Projectile ? direct.getDeltaMovement() : Vec3.ZERO;
        // Horizontal projectile motion is preferred, then the line from the source position to the
        // centre; with neither, a random yaw is used.
        final Vec3 flightDirection = projectileMotion.horizontalDistanceSqr() > 1.0E-6
                ? projectileMotion
                : sourcePosition != null ? center.subtract(sourcePosition) : Vec3.ZERO;
        Vec3 direction = new Vec3(flightDirection.x, 0.0, flightDirection.z);
        if (direction.lengthSqr() < 1.0E-6) {
            final double yaw = random.nextDouble() * Math.PI * 2.0;
            direction = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        } else {
            direction = direction.normalize();
        }

        // The default origin sits on the side of the box facing the incoming hit, pulled back from
        // the centre by 45 percent of the width.
        Vec3 origin = center.subtract(direction.scale(victim.getBbWidth() * 0.45));
        // The segment the projectile covers this tick is clipped against the box, and a projectile
        // already inside uses its own position; melee hits cast an 8 block ray from the attacker's
        // eye along its look.
        if (direct instanceof Projectile && projectileMotion.lengthSqr() > 1.0E-6) {
            final Vec3 before = direct.position();
            final Vec3 after = before.add(projectileMotion);
            origin = bounds.clip(before, after).orElse(origin);
            if (bounds.contains(before)) {
                origin = before;
            }
        } else if (source.getEntity() instanceof final LivingEntity attacker) {
            final Vec3 eye = attacker.getEyePosition();
            final Vec3 reach = eye.add(attacker.getLookAngle().scale(8.0));
            origin = bounds.clip(eye, reach).orElse(origin);
        }

        // Jitter spans at most 0.15 horizontally, or 0.12 for a 0.6-wide victim, and 18 percent of
        // height vertically, then is clamped back into the box; the direction is then turned by up
        // to 0.25 radians either way.
        final double jitter = Math.min(0.15, victim.getBbWidth() * 0.20);
        origin = new Vec3(
                Mth.clamp(origin.x + (random.nextDouble() - 0.5) * jitter, bounds.minX, bounds.maxX),
                Mth.clamp(origin.y + (random.nextDouble() - 0.5) * victim.getBbHeight() * 0.18,
                        bounds.minY, bounds.maxY),
                Mth.clamp(origin.z + (random.nextDouble() - 0.5) * jitter, bounds.minZ, bounds.maxZ)
        );
        direction = direction.yRot((random.nextFloat() - 0.5F) * 0.5F);
        ServerPacketHandler.sendCombatBlood(level, victim, amountIndex, origin, direction);
    }
}
