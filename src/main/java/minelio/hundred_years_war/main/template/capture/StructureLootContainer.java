/*
 * Lets a container block entity report whether it still holds a structure loot table.
 */
package minelio.hundred_years_war.main.template.capture;

public interface StructureLootContainer {
    boolean hyw$hasStructureLootTable();
}
