/*
 * Empty marker for units that fight at range; formations, pavise cover and combat sounds test for it with instanceof.
 */
package minelio.hundred_years_war.main.entity.entities.tags;

public interface RangedUnit {
}
