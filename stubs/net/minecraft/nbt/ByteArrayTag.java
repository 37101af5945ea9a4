// Stand-in for net.minecraft.nbt.ByteArrayTag: a mutable byte array tag (id 7).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * In this stub ByteArrayTag is a plain Tag, while vanilla's is a collection tag of ByteTag
 * elements that works as a list, so list operations such as add, set and remove are absent here.
 */
public class ByteArrayTag implements Tag {
    public static final TagType<ByteArrayTag> TYPE = new TagType<>(7, "byte[]", "TAG_Byte_Array");
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    public byte getByte(int i) { return data[i]; }
    public boolean isEmpty() { return data.length == 0; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public byte getId() { return 7; }
    @Override public TagType<ByteArrayTag> getType() { return TYPE; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public int sizeInBytes() { return 24 + 1 * data.length; }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
