// Stand-in for net.minecraft.nbt.TagParser: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class TagParser {
}
