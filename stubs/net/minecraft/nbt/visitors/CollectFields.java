// Stand-in for net.minecraft.nbt.visitors.CollectFields: a scan visitor that keeps only the selected fields (with their parents).
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class CollectFields extends CollectToTag {
    private final List<FieldSelector> selectors;

    public CollectFields(FieldSelector... selectors) { this.selectors = List.of(selectors); }

    @Override public void visitRoot(Tag root) {
        if (!(root instanceof CompoundTag source)) { result = null; return; }
        CompoundTag out = new CompoundTag();
        for (FieldSelector sel : selectors) {
            CompoundTag from = source, to = out;
            boolean found = true;
            for (String part : sel.path()) {
                if (!(from.get(part) instanceof CompoundTag next)) { found = false; break; }
                from = next;
                CompoundTag nextOut = to.get(part) instanceof CompoundTag existing ? existing : new CompoundTag();
                to.put(part, nextOut);
                to = nextOut;
            }
            Tag value = found ? from.get(sel.name()) : null;
            if (value != null && value.getId() == sel.type().id()) to.put(sel.name(), value.copy());
        }
        result = out;
    }
}
