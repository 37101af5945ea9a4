// Stand-in for net.minecraft.nbt.LongTag: an immutable long tag (id 4).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(4, "long", "TAG_Long");
    private final long data;

    LongTag(long data) { this.data = data; }
    /**
     * This stub always creates a new tag, while vanilla hands out cached shared instances for
     * values from -128 to 1024, so identity comparisons differ.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public byte getId() { return 4; }
    @Override public TagType<LongTag> getType() { return TYPE; }
    @Override public LongTag copy() { return this; }
    @Override public int sizeInBytes() { return 16; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) (data & 0xFFFFL); }
    @Override public byte getAsByte() { return (byte) (data & 0xFFFFL); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongTag t && data == t.data; }
    @Override public int hashCode() { return Long.hashCode(data); }
}
