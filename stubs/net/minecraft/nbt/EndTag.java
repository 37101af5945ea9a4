// Stand-in for net.minecraft.nbt.EndTag: the end marker tag (id 0).
package net.minecraft.nbt;

import java.io.DataOutput;

public class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = new TagType<>(0, "end", "TAG_End");
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public void write(DataOutput out) {}
    @Override public byte getId() { return 0; }
    @Override public TagType<EndTag> getType() { return TYPE; }
    @Override public EndTag copy() { return this; }
    @Override public int sizeInBytes() { return 8; }
    @Override public String toString() { return getAsString(); }
}
