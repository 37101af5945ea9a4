/*
 * Empty marker for mounted units; formation layout and unit descriptions test for it with instanceof.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CavalryUnit {
}
