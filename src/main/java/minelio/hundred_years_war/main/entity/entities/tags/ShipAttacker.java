/*
 * Empty marker interface with no members; implementing it is all a class must do.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface ShipAttacker {
}
