// Stand-in for net.minecraft.nbt.visitors.CollectToTag: a scan visitor that keeps the whole scanned tag.
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.StreamTagVisitor;
import net.minecraft.nbt.Tag;

public class CollectToTag implements StreamTagVisitor {
    protected Tag result;

    @Override public void visitRoot(Tag root) { result = root == null ? null : root.copy(); }
    public Tag getResult() { return result; }
}
