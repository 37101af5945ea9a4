/*
 * Empty marker for siege engines; pathing, formations, targeting and descriptions treat any implementer as a siege unit.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface SiegeUnit {
}
