/*
 * A siege weapon that only acts while crewed. Without operational crew it keeps no owner of its
 * own for relations, and spawn points, structure capture and NPC relation commands leave it out.
 */
package minelio.hundred_years_war.main.entity.entities.siege;

public interface CrewOperatedSiegeWeapon {
    boolean hasOperationalCrew();
}
