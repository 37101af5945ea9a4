// Stand-in for net.minecraft.util.datafix.DataFixTypes: kinds of saved data the fixer upgrades.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, HOTBAR, OPTIONS, STRUCTURE, STATS, SAVED_DATA, ADVANCEMENTS, POI_CHUNK, WORLD_GEN_SETTINGS, ENTITY_CHUNK;

    public CompoundTag update(DataFixer fixer, CompoundTag tag, int fromVersion, int toVersion) { return fixer.update(this, tag, fromVersion, toVersion); }
    public CompoundTag updateToCurrentVersion(DataFixer fixer, CompoundTag tag, int fromVersion) {
        return update(fixer, tag, fromVersion, SharedConstants.getCurrentVersion().getDataVersion().getVersion());
    }
}
