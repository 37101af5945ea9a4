/*
 * The body a player rides in RTS freecam. It belongs to the player whose UUID it carries and that
 * player sits on it as its first passenger; formations, squads, armies and structure capture treat
 * it as that player rather than as a unit.
 */
package minelio.hundred_years_war.main.entity.entities.puppets;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public interface IPuppet {
    UUID getOwnerUUID();

    void setOwnerUUID(UUID ownerUUID);

    Entity getFirstPassenger();
}
