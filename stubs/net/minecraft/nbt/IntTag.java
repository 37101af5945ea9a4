// Stand-in for net.minecraft.nbt.IntTag: an immutable int tag (id 3).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(3, "int", "TAG_Int");
    private final int data;

    IntTag(int data) { this.data = data; }
    /**
     * This stub always creates a new tag, while vanilla hands out cached shared instances for
     * values from -128 to 1024, so identity comparisons differ.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public byte getId() { return 3; }
    @Override public TagType<IntTag> getType() { return TYPE; }
    @Override public IntTag copy() { return this; }
    @Override public int sizeInBytes() { return 12; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return (short) (data & 0xFFFF); }
    @Override public byte getAsByte() { return (byte) (data & 0xFFFF); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntTag t && data == t.data; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
