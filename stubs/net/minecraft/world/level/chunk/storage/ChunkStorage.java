// Stand-in for net.minecraft.world.level.chunk.storage.ChunkStorage: chunk NBT storage; only the data version reader is used.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;

public class ChunkStorage {
    public static int getVersion(CompoundTag tag) { return tag.contains("DataVersion", 99) ? tag.getInt("DataVersion") : -1; }
}
