/*
 * Reports whether a living entity is running a Better Combat attack animation; entities not
 * implementing HywBetterCombatAttackAnimationAccess always report false.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.world.entity.LivingEntity;

public class BetterCombatClientIntegration {

    public static boolean hasActiveAttackAnimation(LivingEntity entity) {
        return entity instanceof HywBetterCombatAttackAnimationAccess access
                && access.hyw$hasActiveBetterCombatAttackAnimation();
    }
}
