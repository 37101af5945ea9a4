// Stand-in for net.minecraft.nbt.ShortTag: an immutable short tag (id 2).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(2, "short", "TAG_Short");
    private final short data;

    ShortTag(short data) { this.data = data; }
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public byte getId() { return 2; }
    @Override public TagType<ShortTag> getType() { return TYPE; }
    @Override public ShortTag copy() { return this; }
    @Override public int sizeInBytes() { return 10; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return (byte) (data); }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ShortTag t && data == t.data; }
    @Override public int hashCode() { return Short.hashCode(data); }
}
