// Stand-in for net.minecraft.nbt.IntTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class IntTag implements Tag {
}
