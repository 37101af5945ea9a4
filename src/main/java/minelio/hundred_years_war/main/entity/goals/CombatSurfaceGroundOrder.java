/*
 * Marks whether a ground order was issued automatically.
 */
package minelio.hundred_years_war.main.entity.goals;

public interface CombatSurfaceGroundOrder {
    boolean isAutomaticGroundOrder();
}
