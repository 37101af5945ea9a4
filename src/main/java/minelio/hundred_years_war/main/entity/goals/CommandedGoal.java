/*
 * Marks a goal that a player or the army issued as an order and that runs through a unit's goal
 * queue. executeNext ends the order and lets the unit start the next queued one;
 * updateEntityReference rebinds a saved order to a new body, as when a freecam puppet is
 * replaced. Orders aimed at an entity or a formation report it for the command markers; the
 * defaults report nothing.
 */
package minelio.hundred_years_war.main.entity.goals;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

public interface CommandedGoal {
    void executeNext();

    void updateEntityReference(BaseCombatEntity newEntity);

    default Entity getCommandMarkerEntity() {
        return null;
    }

    /**
     * Gives every unit that got the same order in one batch a shared marker id.
     */
    default void setCommandMarkerBatch(UUID batch) {
    }

    default UUID getCommandMarkerFormation() {
        return null;
    }

    default UUID getCommandMarkerCenterAnchor() {
        return null;
    }
}
