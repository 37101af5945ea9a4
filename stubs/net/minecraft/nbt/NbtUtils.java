// Stand-in for net.minecraft.nbt.NbtUtils: UUID <-> int-array tags, data-version stamps, block state <-> NBT.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.SharedConstants;

public final class NbtUtils {
    private NbtUtils() {}

    public static IntArrayTag createUUID(UUID uuid) {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return new IntArrayTag(new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least });
    }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.size() != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type " + IntArrayTag.TYPE.getName() + ", but found " + (tag == null ? "null" : tag.getType().getName()) + ".");
        }
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) { return addDataVersion(tag, SharedConstants.getCurrentVersion().getDataVersion().getVersion()); }
    public static CompoundTag addDataVersion(CompoundTag tag, int version) {
        tag.putInt("DataVersion", version);
        return tag;
    }
    public static int getDataVersion(CompoundTag tag, int fallback) { return tag.contains("DataVersion", Tag.TAG_ANY_NUMERIC) ? tag.getInt("DataVersion") : fallback; }
}
