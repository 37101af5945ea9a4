// Stand-in for net.minecraft.world.level.chunk.storage.ChunkStorage: chunk NBT storage; only the data version reader is used.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.nbt.CompoundTag;

public class ChunkStorage {
    public static void injectDatafixingContext(CompoundTag tag, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, String generatorType) {
        CompoundTag context = new CompoundTag();
        context.putString("dimension", dimension.location().toString());
        if (generatorType != null) context.putString("generator", generatorType);
        tag.put("__context", context);
    }

    public static int getVersion(CompoundTag tag) { return tag.contains("DataVersion", 99) ? tag.getInt("DataVersion") : -1; }
}
