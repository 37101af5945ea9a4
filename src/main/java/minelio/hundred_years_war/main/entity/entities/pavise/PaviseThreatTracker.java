/*
 * Decides whether a pavise really shields its unit, using three kinds of evidence: recent enemy
 * projectile hits, the unit's own visible target lying behind the shield, and nearby enemy ranged
 * mobs attacking the unit. Hits are stored as estimated source positions that expire in game time.
 * A shield judged useful is remembered until its latest evidence expires, so cover lasts briefly
 * after threats stop. Both memories hold at most eight entries and drop the oldest first.
 */
package minelio.hundred_years_war.main.entity.entities.pavise;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.DefensiveDirection;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

final class PaviseThreatTracker {
    /**
     * Evidence lasts 100 game ticks, which is 5 seconds at 20 ticks per second.
     */
    private static final int MEMORY_TICKS = 100;
    private static final int MAX_MEMORIES = 8;
    private static final double OBSERVATION_RANGE = 64.0D;
    private final BaseCombatEntity unit;

    /**
     * source is null when the attacker is unknown, and such entries are never merged with one
     * another.
     */
    private record Incoming(UUID source, Vec3 position, long until) {}

    private final ArrayDeque<Incoming> incoming = new ArrayDeque<>();
    private final Map<UUID, Long> usefulUntil = new LinkedHashMap<>();
    /**
     * Shooter list cached between scans that are at least 20 ticks apart.
     */
    private List<Mob> nearby = List.of();
    private int nextScan;

    PaviseThreatTracker(BaseCombatEntity unit) {
        this.unit = unit;
    }

    void onProjectileHit(DamageSource source, Entity impact) {
        // Only server-side projectile damage is recorded. When the damage has no attacker, the
        // projectile's owner is used instead. Damage from living attackers that are not enemies is
        // ignored, while unknown or non-living attackers are still recorded.
        if (unit.level().isClientSide || !unit.isAlive()) return;
        if (!(source.getDirectEntity() instanceof Projectile)
                && !source.is(DamageTypeTags.IS_PROJECTILE)) return;
        Entity attacker = source.getEntity();
        if (attacker == null && source.getDirectEntity() instanceof Projectile projectile) {
            attacker = projectile.getOwner();
        }
        if (attacker instanceof LivingEntity living
                && !ServerRelationHelper.isEnemyRelation(unit, living)) return;

        Vec3 position;
        // The source is estimated by stepping 32 blocks back from the impact along the
        // projectile's direction of travel. A projectile with almost no speed falls back to the
        // attacker's position, or to the damage source's position.
        if (source.getDirectEntity() instanceof Projectile projectile
                && projectile.getDeltaMovement().lengthSqr() > 1.0E-8D) {
            position = DefensiveDirection.worldPosition(impact)
                    .subtract(projectile.getDeltaMovement().normalize().scale(32.0D));
        } else {
            position = attacker == null ? source.getSourcePosition() : DefensiveDirection.worldPosition(attacker);
        }
        if (position == null || !Double.isFinite(position.lengthSqr())) return;

        long now = unit.level().getGameTime();
        UUID id = attacker == null ? null : attacker.getUUID();
        // Expired entries are dropped, and any earlier entry from the same attacker is replaced,
        // so each known attacker keeps only its latest position.
        incoming.removeIf(threat -> now >= threat.until
                || (id != null && id.equals(threat.source)));
        while (incoming.size() >= MAX_MEMORIES) incoming.removeFirst();
        incoming.addLast(new Incoming(id, position, now + MEMORY_TICKS));
    }

    boolean useful(PaviseEntity shield) {
        if (unit.level().isClientSide || !shield.isAlive() || shield.level() != unit.level()) {
            return false;
        }
        long now = unit.level().getGameTime();
        incoming.removeIf(threat -> now >= threat.until);
        // Expired shield memories are dropped here, so a shield with no fresh evidence is already
        // forgotten when false is returned below.
        usefulUntil.values().removeIf(until -> now >= until);

        long until = usefulUntil.getOrDefault(shield.getUUID(), 0L);
        LivingEntity target = unit.getHywTarget();
        // Covering the unit's own target, while that target is attackable and in view, renews
        // usefulness for 100 ticks.
        if (shield.coversTarget(target) && unit.isValidOrForcedAttackTarget(target)
                && unit.getSensing().hasLineOfSight(target)) {
            until = now + MEMORY_TICKS;
        }
        for (Incoming threat : incoming) {
            // A remembered hit from a direction the shield covers keeps the shield useful until
            // that hit expires.
            if (shield.coversPosition(threat.position)) {
                until = Math.max(until, threat.until);
            }
        }
        if (unit.tickCount >= nextScan) {
            nextScan = unit.tickCount + 20;
            nearby = unit.level().getEntitiesOfClass(Mob.class,
                    unit.getBoundingBox().inflate(OBSERVATION_RANGE), this::isAttackingShooter);
        }
        for (Mob shooter : nearby) {
            // The cached shooters are checked again because the list can be up to 20 ticks old.
            if (isAttackingShooter(shooter) && shield.coversTarget(shooter)
                    && shooter.getSensing().hasLineOfSight(unit)) {
                until = now + MEMORY_TICKS;
                break;
            }
        }
        if (now >= until) return false;
        // Re-insert so the most recently proven shields survive eviction at the cap.
        usefulUntil.remove(shield.getUUID());
        while (usefulUntil.size() >= MAX_MEMORIES) {
            // LinkedHashMap keeps insertion order, so the first key is the entry inserted longest
            // ago.
            usefulUntil.remove(usefulUntil.keySet().iterator().next());
        }
        usefulUntil.put(shield.getUUID(), until);
        return true;
    }

    private boolean isAttackingShooter(Mob shooter) {
        // A shooter must be an alive enemy ranged mob within 64 blocks on the same level. A unit
        // that can switch modes must be in ranged mode.
        if (!shooter.isAlive() || shooter.isRemoved() || shooter.level() != unit.level()
                || shooter.distanceToSqr(unit) > OBSERVATION_RANGE * OBSERVATION_RANGE
                || !(shooter instanceof RangedAttackMob)
                || shooter instanceof MeleeCapableRangedAttacker mixed && !mixed.isUsingRanged()
                || !ServerRelationHelper.isEnemyRelation(unit, shooter)) {
            return false;
        }
        // Combat units count if either of their target fields points at this unit, they are not
        // under a move-only order and this unit is within their attack range. Other mobs count
        // only if their target is this unit.
        if (shooter instanceof BaseCombatEntity combat) {
            return (combat.getHywTarget() == unit || combat.getTarget() == unit)
                    && !combat.shouldMoveOnly()
                    && combat.isTargetWithinAttackRange(unit);
        }
        return shooter.getTarget() == unit;
    }
}
