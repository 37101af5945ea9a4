// Stand-in for net.minecraft.nbt.DoubleTag: an immutable double tag (id 6).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(6, "double", "TAG_Double");
    private final double data;

    DoubleTag(double data) { this.data = data; }
    /**
     * This stub always allocates a new tag, while vanilla returns a shared ZERO instance for 0.0;
     * only identity comparisons see the difference.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public byte getId() { return 6; }
    @Override public TagType<DoubleTag> getType() { return TYPE; }
    @Override public DoubleTag copy() { return this; }
    @Override public int sizeInBytes() { return 16; }
    @Override public long getAsLong() { return (long) Math.floor(data); }
    @Override public int getAsInt() { return (int) Math.floor(data); }
    @Override public short getAsShort() { return (short) ((int) Math.floor(data) & 0xFFFF); }
    @Override public byte getAsByte() { return (byte) ((int) Math.floor(data) & 0xFFFF); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof DoubleTag t && data == t.data; }
    @Override public int hashCode() { return Double.hashCode(data); }
}
