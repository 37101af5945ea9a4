// Stand-in for net.minecraft.nbt.ListTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class ListTag extends java.util.AbstractList<Tag> implements Tag {
    private final java.util.List<Tag> list = new java.util.ArrayList<>();
    public Tag get(int i) { return list.get(i); }
    public int size() { return list.size(); }
}
