/*
 * Empty marker for units that counter heavy units; unit descriptions list it among the unit's counters.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface CounterHeavy {
}
