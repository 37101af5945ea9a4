// Stand-in for net.minecraft.nbt.visitors.FieldSelector: names one field (path, expected type, name) a scan should keep.
package net.minecraft.nbt.visitors;

import java.util.List;
import net.minecraft.nbt.TagType;

public record FieldSelector(List<String> path, TagType<?> type, String name) {
    public FieldSelector(TagType<?> type, String name) { this(List.of(), type, name); }
    public FieldSelector(String parent, TagType<?> type, String name) { this(List.of(parent), type, name); }
    public FieldSelector(String parent, String parent2, TagType<?> type, String name) { this(List.of(parent, parent2), type, name); }
}
