// Stand-in for net.minecraft.nbt.IntArrayTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class IntArrayTag implements Tag {
}
