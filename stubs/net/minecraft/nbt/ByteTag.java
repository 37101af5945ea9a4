// Stand-in for net.minecraft.nbt.ByteTag: an immutable byte tag (id 1), also used for booleans.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(1, "byte", "TAG_Byte");
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);
    private final byte data;

    ByteTag(byte data) { this.data = data; }
    /**
     * Only 0 and 1 come back as shared instances in this stub, while vanilla serves every byte
     * value from a cache of 256 shared instances, so identity checks on other values behave
     * differently.
     */
    public static ByteTag valueOf(byte data) { return data == 0 ? ZERO : data == 1 ? ONE : new ByteTag(data); }
    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public byte getId() { return 1; }
    @Override public TagType<ByteTag> getType() { return TYPE; }
    @Override public ByteTag copy() { return this; }
    @Override public int sizeInBytes() { return 9; }
    @Override public long getAsLong() { return data; }
    @Override public int getAsInt() { return data; }
    @Override public short getAsShort() { return data; }
    @Override public byte getAsByte() { return data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return data; }
    @Override public Number getAsNumber() { return data; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteTag t && data == t.data; }
    @Override public int hashCode() { return data; }
}
