/*
 * Empty marker for units that fight with a shield; formation layout puts implementers that are not
 * ranged or siege units in the front line.
 */
package minelio.hundred_years_war.main.entity.entities;

public interface UseShield {
}
