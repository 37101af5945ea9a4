// Stand-in for net.minecraft.nbt.IntArrayTag: a mutable int array tag (id 11).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * In this stub IntArrayTag is a plain Tag, while vanilla's is a collection tag of IntTag elements
 * that works as a list, so list operations such as add and remove are absent here.
 */
public class IntArrayTag implements Tag {
    public static final TagType<IntArrayTag> TYPE = new TagType<>(11, "int[]", "TAG_Int_Array");
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    public int[] getAsIntArray() { return data; }
    public int size() { return data.length; }
    public int getInt(int i) { return data[i]; }
    public void setInt(int i, int v) { data[i] = v; }
    public boolean isEmpty() { return data.length == 0; }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }
    @Override public byte getId() { return 11; }
    @Override public TagType<IntArrayTag> getType() { return TYPE; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public int sizeInBytes() { return 24 + 4 * data.length; }
    @Override public String toString() { return getAsString(); }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntArrayTag t && Arrays.equals(data, t.data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
