/*
 * Gives access to a unit's current command intent.
 */
package minelio.hundred_years_war.main.entity.utils;

/** Supplies the unit's current command intent. */
public interface MarchIntentProvider {
    MarchIntent commandIntent();
}
