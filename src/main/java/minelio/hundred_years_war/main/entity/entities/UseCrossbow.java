/*
 * Empty marker for units that hold a crossbow-like weapon (crossbows, handgonnes, matchlocks).
 */
package minelio.hundred_years_war.main.entity.entities;

public interface UseCrossbow {
}
