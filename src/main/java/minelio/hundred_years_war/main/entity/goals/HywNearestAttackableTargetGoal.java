/*
 * Finds a hostile target of the given class and assigns it, but replaces the current target only
 * when the candidate ranks better. Scans are throttled with a per-mob phase offset, and the
 * interval is doubled while the mob has no target. Candidates are ranked by CombatTargetAccess
 * priority and distance from the eye position; armed galleys first prefer hull targets and widen
 * the search to their cannon radius. canContinueToUse is always false, so each activation only
 * sets the target.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.utils.CombatTargetAccess;

public class HywNearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final BaseCombatEntity mob;
    protected final Class<T> targetType;
    protected final int scanInterval;
    protected final boolean mustSee;
    @Nullable
    protected final Predicate<LivingEntity> targetPredicate;
    @Nullable
    protected LivingEntity target;
    private long nextScanGameTime = Long.MIN_VALUE;

    public HywNearestAttackableTargetGoal(BaseCombatEntity mob, Class<T> targetType, int scanInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> targetPredicate) {
        this.mob = mob;
        this.targetType = targetType;
        this.scanInterval = Math.max(1, scanInterval);
        this.mustSee = mustSee;
        this.targetPredicate = targetPredicate;
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        if (!shouldAttemptTargetScan()) {
            return false;
        }
        LivingEntity selectedTarget = findTarget();
        this.target = selectedTarget;
        return shouldReplaceCurrentTarget(selectedTarget);
    }

    @Override
    public boolean canContinueToUse() {
        return false;
    }

    @Override
    public void start() {
        if (shouldReplaceCurrentTarget(target)) {
            mob.setHywTarget(target);
            // After a switch, the next scan is pushed a full interval away.
            nextScanGameTime = mob.level().getGameTime() + scanInterval;
        }
    }

    private boolean shouldReplaceCurrentTarget(@Nullable LivingEntity candidate) {
        LivingEntity current = mob.getHywTarget();
        if (!mob.canAcquireScannedTarget(candidate) || candidate == current || mob.isForceAttackTarget()) {
            return false;
        }
        // A dead, removed, other-level or no-longer-valid current target is always replaced.
        if (current == null || !current.isAlive() || current.isRemoved()
                || current.level() != mob.level() || !mob.isValidOrForcedAttackTarget(current)) {
            return true;
        }
        // A still-valid current target is only displaced by a candidate the mob can see.
        if (!mob.hasCombatTargetVisibility(candidate)) {
            return false;
        }
        if (mob instanceof AbstractGalleyEntity ship
                && ship.hasShipWeapons()) {
            boolean preferCandidate = ship.prioritizesHull(candidate);
            // The current target counts as a preferred hull only if it is still visible; when hull
            // preference differs, it alone decides.
            boolean preferCurrent = ship.prioritizesHull(current)
                    && mob.hasCombatTargetVisibility(current);
            if (preferCandidate != preferCurrent) {
                return preferCandidate;
            }
        }
        int candidatePriority = CombatTargetAccess.evaluate(mob, candidate).priority();
        int currentPriority = CombatTargetAccess.evaluate(mob, current).priority();
        // A lower priority value wins, and a negative current priority loses to any candidate.
        // Equal priorities go to the strictly closer candidate, e.g. 2 against 2 replaces only if
        // nearer, while 1 against 2 replaces outright.
        if (currentPriority >= 0 && candidatePriority == currentPriority) {
            return candidate.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ())
                    < current.distanceToSqr(mob.getX(), mob.getEyeY(), mob.getZ());
        }
        return currentPriority < 0 || candidatePriority < currentPriority;
    }

    protected boolean shouldAttemptTargetScan() {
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
        nextScanGameTime = gameTime + getCurrentScanInterval();
        return true;
    }

    protected int getCurrentScanInterval() {
        if (mob.getHywTarget() != null) {
            return scanInterval;
        }
        // Without a target the interval doubles, e.g. 10 becomes 20; the guard caps it at
        // Integer.MAX_VALUE instead of overflowing.
        return scanInterval > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : scanInterval * 2;
    }

    protected int getScanPhaseOffset() {
        int interval = getCurrentScanInterval();
        int hash = mob.getUUID().hashCode() * 31 + mob.getId();
        return Math.floorMod(hash, interval);
    }

    @Nullable
    protected LivingEntity findTarget() {
        double followDistance = getFollowDistance();
        if (mob instanceof AbstractGalleyEntity ship
                && ship.hasShipWeapons()) {
            // The search box is the union of the follow box and the ship box inflated by the
            // cannon radius. A range of -1 disables TargetingConditions' own distance test, and
            // the selector instead accepts targets within follow distance or inside the cannon
            // envelope.
            AABB area = getTargetSearchArea(followDistance).minmax(
                    ship.getBoundingBox().inflate(ship.cannonSearchRadius()));
            return findNearestTarget(area, createTargetingConditions(-1.0D,
                    target -> (ship.distanceToSqr(target) <= followDistance * followDistance
                            || ship.withinCannonEnvelope(target))
                            && (targetPredicate == null
                            || targetPredicate.test(target))));
        }
        return findNearestTarget(getTargetSearchArea(followDistance), followDistance, targetPredicate);
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    protected AABB getTargetSearchArea(double followDistance) {
        return mob.getBoundingBox().inflate(followDistance, getTargetSearchVerticalDistance(followDistance), followDistance);
    }

    protected double getTargetSearchVerticalDistance(double distance) {
        // A quarter of the distance, at least 4, or half of it for ranged mobs; e.g. a distance of
        // 16 gives 4 for melee and 8 for ranged.
        double verticalDistance = Math.max(0.25D * distance, 4.0D);
        if (mob instanceof RangedAttackMob) {
            verticalDistance = Math.max(0.5D * distance, 4.0D);
        }
        return verticalDistance;
    }

    @Nullable
    protected LivingEntity findNearestTarget(AABB searchArea, double range, @Nullable Predicate<LivingEntity> predicate) {
        return findNearestTarget(searchArea, createTargetingConditions(range, predicate));
    }

    @Nullable
    protected LivingEntity findNearestTarget(AABB searchArea, TargetingConditions conditions) {
        double originX = mob.getX();
        double originY = mob.getEyeY();
        double originZ = mob.getZ();
        List<T> candidates = mob.level().getEntitiesOfClass(targetType, searchArea, candidate -> candidate != mob && candidate.isAlive() && !candidate.isRemoved());
        if (candidates.isEmpty()) {
            return null;
        }
        // A single candidate skips ranking and only has to pass the conditions and the acquire
        // check.
        if (candidates.size() == 1) {
            T candidate = candidates.get(0);
            return conditions.test(mob, candidate) && mob.canAcquireScannedTarget(candidate) ? candidate : null;
        }
        if (mob instanceof AbstractGalleyEntity ship
                && ship.hasShipWeapons()) {
            // Armed galleys take the nearest qualifying galley hull first and fall back to general
            // ranking only if none qualifies.
            T nearestHull = null;
            double nearest = Double.POSITIVE_INFINITY;
            for (T candidate : candidates) {
                if (!(candidate instanceof AbstractGalleyEntity)) {
                    continue;
                }
                double distance = candidate.distanceToSqr(originX, originY, originZ);
                if (distance < nearest && conditions.test(ship, candidate)
                        && ship.canAcquireScannedTarget(candidate) && ship.prioritizesHull(candidate)) {
                    nearestHull = candidate;
                    nearest = distance;
                }
            }
            if (nearestHull != null) {
                return nearestHull;
            }
        }
        NearestTargetOrder order = new NearestTargetOrder(
                candidates.size(), index -> candidates.get(index).distanceToSqr(originX, originY, originZ));
        // Rejected candidates report -1 to the selector; a negative selected index means none was
        // chosen.
        int selected = order.select(index -> {
            T candidate = candidates.get(index);
            return conditions.test(mob, candidate) && mob.canAcquireScannedTarget(candidate)
                    ? CombatTargetAccess.evaluate(mob, candidate).priority()
                    : -1;
        });
        return selected < 0 ? null : candidates.get(selected);
    }

    protected TargetingConditions createTargetingConditions(double range, @Nullable Predicate<LivingEntity> predicate) {
        // Invisibility is not allowed to shrink the range, and line of sight is enforced only when
        // mustSee is set.
        TargetingConditions conditions = TargetingConditions.forCombat().range(range).ignoreInvisibilityTesting();
        if (!mustSee) {
            conditions.ignoreLineOfSight();
        }
        return conditions.selector(target -> target.isAlive() && (predicate == null || predicate.test(target)));
    }
}
