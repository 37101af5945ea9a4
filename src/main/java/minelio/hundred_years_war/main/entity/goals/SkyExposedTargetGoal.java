/*
 * Picks targets for ranged units. It first runs the ordinary nearest-attackable search; if that
 * finds nothing and the shooter has open sky for lobbed shots, it searches again within attack
 * reach without line of sight. The second search accepts only targets that are themselves
 * sky-exposed, valid and visible under the unit's combat rules. The scan interval is raised to at
 * least 20 ticks, and construction rejects mobs that are not RangedAttackMob.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.utils.ProjectileVisibilityUtils;

public class SkyExposedTargetGoal extends HywNearestAttackableTargetGoal<LivingEntity> {
    // 最小扫描间隔
    private static final int MIN_SCAN_INTERVAL = 20; // 20 ticks 最小间隔
    
    private final BaseCombatEntity entity;

    public SkyExposedTargetGoal(
            BaseCombatEntity mob,
            Class<LivingEntity> targetType,
            int randomInterval,
            boolean mustSee,
            boolean mustReach,
            @Nullable Predicate<LivingEntity> targetPredicate) {
        // 扫描间隔不低于最小值
        super(mob, targetType, Math.max(MIN_SCAN_INTERVAL, randomInterval), mustSee, mustReach, targetPredicate);
        this.entity = mob;

        // The check must follow the super call, since that call has to come first; a mob that is
        // not a RangedAttackMob throws IllegalArgumentException.
        if (!(mob instanceof RangedAttackMob)) {
            throw new IllegalArgumentException("RangedAttackerTargetGoal 必须用于实现 RangedAttackMob 接口的实体");
        }
    }

    @Override
    protected LivingEntity findTarget() {
        LivingEntity nearestTarget = super.findTarget();
        // The fallback runs only when the normal search fails, so a target found by the ordinary
        // search always wins.
        if (nearestTarget == null && ProjectileVisibilityUtils.isEntitySkyExposedForLob(entity)) {
            double range = entity.getAttackReach();
            // The search box and the distance limit both use the unit's attack reach.
            AABB searchBox = this.getTargetSearchArea(range);

            return this.findNearestSkyExposedTarget(searchBox, range);
        }
        return nearestTarget;
    }

    private LivingEntity findNearestSkyExposedTarget(AABB searchBox, double range) {
        // 寻找最近的无视线暴露目标
        TargetingConditions conditions = TargetingConditions.forCombat()
                .range(range)
                .ignoreLineOfSight() // 不检查视线
                .selector(target -> target.isAlive() &&
                        isValidSkyExposedTarget(target));

        return findNearestTarget(searchBox, conditions);
    }

    private boolean isValidSkyExposedTarget(LivingEntity target) {
        // 排除创造模式和旁观模式的玩家
        if (target instanceof Player player) {
            if (player.isCreative() || player.isSpectator()) {
                return false;
            }
        }

        // 确保目标暴露于天空、有效且可见
        return ProjectileVisibilityUtils.isEntitySkyExposedForLob(target)
                && entity.isValidTarget(target) && entity.hasCombatTargetVisibility(target);
    }
}
