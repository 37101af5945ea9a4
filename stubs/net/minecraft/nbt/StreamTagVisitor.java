// Stand-in for net.minecraft.nbt.StreamTagVisitor: receives a tag read from storage (here: the whole root at once).
package net.minecraft.nbt;

public interface StreamTagVisitor {
    void visitRoot(Tag root);
}
