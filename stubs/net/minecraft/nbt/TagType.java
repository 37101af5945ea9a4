// Stand-in for net.minecraft.nbt.TagType: identifies one kind of tag (id and names) and reads its payload.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public final class TagType<T extends Tag> {
    private final int id;
    private final String name;
    private final String prettyName;

    TagType(int id, String name, String prettyName) { this.id = id; this.name = name; this.prettyName = prettyName; }

    public int id() { return id; }
    public String getName() { return name; }

    @SuppressWarnings("unchecked")
    public T load(DataInput in, NbtAccounter accounter) throws IOException { return (T) TagTypes.read((byte) id, in, accounter); }

    @Override public String toString() { return name; }
}
