/*
 * Lets callers ask whether the implementing object has an active attack animation.
 */
package minelio.hundred_years_war.client.utils;

public interface HywBetterCombatAttackAnimationAccess {
    boolean hyw$hasActiveBetterCombatAttackAnimation();
}
