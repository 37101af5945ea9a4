/*
 * Declares how a ship reports and resets its national or default appearance.
 */
package minelio.hundred_years_war.main.entity.entities.navy;

public interface ShipVariant {
    boolean isNationalVariant();

    void applyDefaultAppearance(boolean nationalVariant);
}
