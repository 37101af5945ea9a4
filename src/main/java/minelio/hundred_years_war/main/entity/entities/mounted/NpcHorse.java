package minelio.hundred_years_war.main.entity.entities.mounted;

/**
 * Marker interface for NPC-owned horses.
 */
public interface NpcHorse {
}
