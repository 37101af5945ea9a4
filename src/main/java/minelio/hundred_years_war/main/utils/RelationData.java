/*
 * Base record of one relation subject (a player or a team), keyed by its UUID. Subclasses add
 * their own fields and write themselves to NBT; RelationSystem stores each record in relations.dat
 * under "RelationData" with a "DataType" tag naming the subclass.
 */
package minelio.hundred_years_war.main.utils;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public abstract class RelationData {
    protected final UUID uuid;

    protected RelationData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public abstract CompoundTag saveToNbt();

    public abstract void loadFromNbt(CompoundTag tag);
}
