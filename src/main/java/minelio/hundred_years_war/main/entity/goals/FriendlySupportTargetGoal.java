/*
 * Chooses a friendly entity matching the predicate and makes it the mob's target. Scans are
 * throttled to one per scanInterval ticks, with a per-mob phase offset that spreads mobs across
 * different ticks. Each scan ranks visible living candidates by lowest health ratio, then by
 * nearest distance, and can include the mob itself. The goal is one-shot: canContinueToUse is
 * always false, so start only assigns the target.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class FriendlySupportTargetGoal extends Goal {
    private final BaseCombatEntity mob;
    private final int scanInterval;
    private final boolean includeSelf;
    private final Predicate<LivingEntity> predicate;
    @Nullable
    private LivingEntity target;
    /**
     * MIN_VALUE means no scan has been scheduled yet; the first check schedules the first scan at
     * the current time plus the phase offset.
     */
    private long nextScanGameTime = Long.MIN_VALUE;

    public FriendlySupportTargetGoal(BaseCombatEntity mob, int scanInterval, boolean includeSelf, Predicate<LivingEntity> predicate) {
        this.mob = mob;
        this.scanInterval = Math.max(1, scanInterval);
        this.includeSelf = includeSelf;
        this.predicate = predicate;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!shouldAttemptTargetScan()) {
            return false;
        }
        LivingEntity selectedTarget = findTarget();
        this.target = selectedTarget;
        // Starts only when the choice differs from the current target, so an unchanged pick is not
        // reassigned.
        return selectedTarget != null && selectedTarget != mob.getHywTarget();
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        if (target != null) {
            mob.setHywTarget(target);
        }
    }

    private boolean shouldAttemptTargetScan() {
        if (mob.level() == null || mob.level().isClientSide || mob.isForceAttackTarget()) {
            return false;
        }
        long gameTime = mob.level().getGameTime();
        if (nextScanGameTime == Long.MIN_VALUE) {
            nextScanGameTime = gameTime + getScanPhaseOffset();
        }
        if (gameTime < nextScanGameTime) {
            return false;
        }
        nextScanGameTime = gameTime + scanInterval;
        return true;
    }

    private int getScanPhaseOffset() {
        int hash = mob.getUUID().hashCode() * 31 + mob.getId();
        // floorMod keeps the offset within [0, scanInterval) even for a negative hash; e.g. a hash
        // of -7 with an interval of 20 gives 13 ticks.
        return Math.floorMod(hash, scanInterval);
    }

    @Nullable
    private LivingEntity findTarget() {
        LivingEntity selfCandidate = includeSelf && predicate.test(mob) ? mob : null;
        double range = Math.max(1.0, mob.getAttributeValue(Attributes.FOLLOW_RANGE));
        // Horizontal reach is the follow range, at least 1; vertical reach is half of that, at
        // least 4.
        AABB searchArea = mob.getBoundingBox().inflate(range, Math.max(4.0, range * 0.5), range);
        List<LivingEntity> candidates = mob.level().getEntitiesOfClass(LivingEntity.class, searchArea, entity ->
                entity != mob && entity.isAlive() && predicate.test(entity) && mob.getSensing().hasLineOfSight(entity));
        return candidates.stream()
                .min(Comparator.comparingDouble(FriendlySupportTargetGoal::healthRatio)
                        .thenComparingDouble(mob::distanceToSqr))
                .map(candidate -> selfCandidate != null && compareSupportTargets(candidate, selfCandidate) >= 0 ? selfCandidate : candidate)
                .orElse(selfCandidate);
    }

    private int compareSupportTargets(LivingEntity left, LivingEntity right) {
        int healthCompare = Double.compare(healthRatio(left), healthRatio(right));
        if (healthCompare != 0) {
            return healthCompare;
        }
        return Double.compare(mob.distanceToSqr(left), mob.distanceToSqr(right));
    }

    private static double healthRatio(LivingEntity entity) {
        float maxHealth = entity.getMaxHealth();
        // Non-positive max health counts as full health, which sorts last and avoids dividing by
        // zero.
        if (maxHealth <= 0.0f) {
            return 1.0;
        }
        return entity.getHealth() / maxHealth;
    }
}
