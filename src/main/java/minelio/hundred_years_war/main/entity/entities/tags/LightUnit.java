/*
 * Empty marker for lightly armoured units; unit descriptions show it as the light body type.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface LightUnit {
}
