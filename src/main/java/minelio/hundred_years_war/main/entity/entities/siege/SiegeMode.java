/*
 * Units with a siege mode that the player toggles, such as packing and assembling an engine,
 * planting a pavise or readying a ship's guns against walls.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

public interface SiegeMode {
    boolean isSiegeModeEnabled();

    void setSiegeModeEnabled(boolean enabled);
}
