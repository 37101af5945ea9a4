// Stand-in for net.minecraft.tags.ItemTags: the host type the mod compiles and runs against.
package net.minecraft.tags;

public class ItemTags {
}
