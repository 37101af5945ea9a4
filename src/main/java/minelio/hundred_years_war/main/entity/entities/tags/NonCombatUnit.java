/*
 * Empty marker for units that never fight, such as workers; combat alerts, attack orders, armies and recruitment skip any implementer.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface NonCombatUnit {
}
