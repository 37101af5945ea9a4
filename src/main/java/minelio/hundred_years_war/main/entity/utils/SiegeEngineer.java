/*
 * Empty marker for units that crew siege engines; engineer-operated engines seat only implementers
 * (and players), and the auto-mount goal only runs for them.
 */
package minelio.hundred_years_war.main.entity.utils;

public interface SiegeEngineer {
}
