/*
 * Relation record for one player that also carries the player's name, stored as string tags next
 * to the UUID.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class PlayerRelationData extends RelationData {
    private String playerName;

    public PlayerRelationData(UUID uuid, String playerName) {
        super(uuid);
        this.playerName = playerName;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public CompoundTag saveToNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("UUID", uuid.toString());
        tag.putString("PlayerName", playerName);
        return tag;
    }

    @Override
    public void loadFromNbt(CompoundTag tag) {
        // The UUID is set by the constructor; loading only reads the name back from the tag.
        playerName = tag.getString("PlayerName");
    }
}
