/*
 * Persists the ids of retired navy connections as saved data under one fixed name. get always
 * resolves it from the overworld's data storage, so all levels of a server share one set. retire
 * marks the data dirty only for a new id, and save writes each id as a compound in an "Edges"
 * list.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide record of retired navy connection ids. */
public final class NavyRetiredConnections extends SavedData {
    private final Set<UUID> retired = new HashSet<>();

    public NavyRetiredConnections() {
    }

    public NavyRetiredConnections(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = tag.getList("Edges", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Entries without an Id are skipped instead of failing the load.
            if (list.getCompound(i).hasUUID("Id")) {
                retired.add(list.getCompound(i).getUUID("Id"));
            }
        }
    }

    public static NavyRetiredConnections get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NavyRetiredConnections::new, NavyRetiredConnections::new, null),
                "hyw_retired_navy_connections");
    }

    public boolean contains(UUID edge) {
        return retired.contains(edge);
    }

    public void retire(UUID edge) {
        // A repeated id leaves the data clean, so nothing new needs saving.
        if (retired.add(edge)) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (UUID edge : retired) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", edge);
            list.add(entry);
        }
        tag.put("Edges", list);
        return tag;
    }
}
