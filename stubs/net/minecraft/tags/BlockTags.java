// Stand-in for net.minecraft.tags.BlockTags: the host type the mod compiles and runs against.
package net.minecraft.tags;

public class BlockTags {
}
