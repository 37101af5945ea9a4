/*
 * Picks attack targets for a mob from a chosen set of nearby candidates and lets a relation check
 * decide which ones are hostile. canUse runs at most once every 20 game ticks, and each mob gets
 * its own phase offset within that period. findTarget gathers players, combat entities, tame
 * animals and support horses inside the follow box. The nearest candidate that passes
 * targetConditions, which carry the relation predicate, becomes the target. start can log the
 * choice before handing it to the parent goal.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.BaseCombatSupport;
import minelio.hundred_years_war.main.utils.CombatTargetingHelper;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class RelationAwareTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Long.MIN_VALUE means no scan has been scheduled yet; the first server-side call replaces it
     * with a phased start time.
     */
    private long nextScanGameTime = Long.MIN_VALUE;

    public RelationAwareTargetGoal(Mob mob) {
        // The predicate ends up in targetConditions and is applied when the nearest candidate is
        // chosen. Because canUse is overridden, the parent's random interval of 20 does not gate
        // scanning here.
        super(mob, LivingEntity.class, 20, true, false,
                target -> CombatTargetingHelper.canRelationAwareMobTarget(mob, target));
    }

    @Override
    public boolean canUse() {
        if (!this.shouldAttemptTargetScan()) {
            return false;
        }

        this.findTarget();
        boolean result = this.target != null;
        // A failed scan is logged only on ticks where tickCount is a multiple of 40, which keeps
        // the debug output down.
        if (HywLogger.ENABLE_RELATION_TARGET_DEBUG && (result || this.mob.tickCount % 40 == 0)) {
            HywLogger.relationTargetInfo(HywLogger.LOGGER,
                    "[RelationTargetDebug] relation_goal_can_use mob={} result={} selected_target={} current_target={} mob_identity={} target_identity={}",
                    ServerRelationHelper.describeEntity(this.mob),
                    result,
                    ServerRelationHelper.describeEntity(this.target),
                    ServerRelationHelper.describeEntity(this.mob.getTarget()),
                    ServerRelationHelper.describeRelationIdentity(this.mob),
                    ServerRelationHelper.describeRelationIdentity(this.target));
        }
        return result;
    }

    private boolean shouldAttemptTargetScan() {
        // Scans happen only on the server; client copies never pick targets.
        if (this.mob.level() == null || this.mob.level().isClientSide) {
            return false;
        }
        long gameTime = this.mob.level().getGameTime();
        if (this.nextScanGameTime == Long.MIN_VALUE) {
            // The offset spreads the first scans of many mobs over the 20-tick period rather than
            // running them all on the same tick.
            this.nextScanGameTime = gameTime + getScanPhaseOffset();
        }
        if (gameTime < this.nextScanGameTime) {
            return false;
        }
        // Each scan that goes ahead books the next one exactly 20 game ticks later, whether or not
        // it finds a target.
        this.nextScanGameTime = gameTime + SCAN_INTERVAL_TICKS;
        return true;
    }

    private int getScanPhaseOffset() {
        int hash = this.mob.getUUID().hashCode() * 31 + this.mob.getId();
        // floorMod keeps the result in 0–19 even when the hash is negative; for example a hash of
        // -7 gives 13.
        return Math.floorMod(hash, SCAN_INTERVAL_TICKS);
    }

    @Override
    protected void findTarget() {
        double followDistance = this.getFollowDistance();
        AABB searchArea = this.getTargetSearchArea(followDistance);
        List<LivingEntity> candidates = this.collectRelationAwareCandidates(searchArea);
        // The stale target is cleared when nothing qualifies, so canUse then reports false.
        if (candidates.isEmpty()) {
            this.target = null;
            return;
        }

        // Picks the candidate nearest the mob's eye position among those that pass
        // targetConditions; this can still be null when none pass.
        this.target = this.mob.level().getNearestEntity(candidates, this.targetConditions, this.mob,
                this.mob.getX(), this.mob.getEyeY(), this.mob.getZ());
    }

    private List<LivingEntity> collectRelationAwareCandidates(AABB searchArea) {
        // A linked set drops any entity found by more than one query and keeps the order in which
        // entities were first found.
        LinkedHashSet<LivingEntity> candidates = new LinkedHashSet<>();

        // Players are taken from the level's player list and tested against the box by hand rather
        // than found by an area query.
        for (Player player : this.mob.level().players()) {
            if (this.isAliveCandidate(player) && player.getBoundingBox().intersects(searchArea)) {
                candidates.add(player);
            }
        }

        candidates.addAll(this.mob.level().getEntitiesOfClass(
                BaseCombatEntity.class,
                searchArea,
                this::isAliveCandidate));

        // Only tame animals are candidates; wild ones are never collected.
        candidates.addAll(this.mob.level().getEntitiesOfClass(
                TamableAnimal.class,
                searchArea,
                target -> this.isAliveCandidate(target) && target.isTame()));

        // A horse is included only if it also implements BaseCombatSupport.
        candidates.addAll(this.mob.level().getEntitiesOfClass(
                Horse.class,
                searchArea,
                target -> this.isAliveCandidate(target) && target instanceof BaseCombatSupport));

        return new ArrayList<>(candidates);
    }

    private boolean isAliveCandidate(@Nullable Entity target) {
        // Rejects non-living entities, the mob itself, dead entities, and entities the helper says
        // to ignore as independent combat targets.
        return target instanceof LivingEntity livingEntity
                && target != this.mob
                && livingEntity.isAlive()
                && !CombatTargetingHelper.shouldIgnoreAsIndependentCombatTarget(livingEntity);
    }

    @Override
    public void start() {
        if (HywLogger.ENABLE_RELATION_TARGET_DEBUG) {
            HywLogger.relationTargetInfo(HywLogger.LOGGER,
                    "[RelationTargetDebug] relation_goal_start mob={} target={} mob_identity={} target_identity={}",
                    ServerRelationHelper.describeEntity(this.mob),
                    ServerRelationHelper.describeEntity(this.target),
                    ServerRelationHelper.describeRelationIdentity(this.mob),
                    ServerRelationHelper.describeRelationIdentity(this.target));
        }
        // The parent start sets the chosen target on the mob.
        super.start();
    }
}
