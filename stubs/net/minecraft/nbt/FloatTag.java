// Stand-in for net.minecraft.nbt.FloatTag: an immutable float tag (id 5).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(5, "float", "TAG_Float");
    private final float data;

    FloatTag(float data) { this.data = data; }
    /**
     * This stub always allocates a new tag, while vanilla returns a shared ZERO instance for 0.0F;
     * only identity comparisons see the difference.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public byte getId() { return 5; }
    @Override public TagType<FloatTag> getType() { return TYPE; }
    @Override public FloatTag copy() { return this; }
    @Override public int sizeInBytes() { return 12; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) Math.floor(data); }
    @Override public short getAsShort() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    @Override public byte getAsByte() { return (byte) ((int) Math.floor(data) & 0xFFFF); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof FloatTag t && data == t.data; }
    @Override public int hashCode() { return Float.hashCode(data); }
}
