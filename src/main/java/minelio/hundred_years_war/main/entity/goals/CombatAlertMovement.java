/*
 * Lets a movement report whether it is a combat-alert move, and be marked replaced.
 */
package minelio.hundred_years_war.main.entity.goals;

public interface CombatAlertMovement {
    boolean isCombatAlertMovement();

    boolean isCombatAlertReturnMovement();

    void markCombatAlertReplaced();
}
