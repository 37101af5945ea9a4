// Stand-in for net.minecraft.nbt.LongArrayTag: a mutable long array tag (id 12).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * In this stub LongArrayTag is a plain Tag, while vanilla's is a collection tag of LongTag
 * elements that works as a list, so list operations such as add and remove are absent here.
 */
public class LongArrayTag implements Tag {
    public static final TagType<LongArrayTag> TYPE = new TagType<>(12, "long[]", "TAG_Long_Array");
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(List<Long> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    public long getLong(int i) { return data[i]; }
    public void setLong(int i, long v) { data[i] = v; }
    public boolean isEmpty() { return data.length == 0; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }
    @Override public byte getId() { return 12; }
    @Override public TagType<LongArrayTag> getType() { return TYPE; }
    @Override public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    @Override public int sizeInBytes() { return 24 + 8 * data.length; }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
