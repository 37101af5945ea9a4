/*
 * Empty marker for heavily armoured units; unit descriptions show it as the heavy body type.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface HeavyUnit {
}
