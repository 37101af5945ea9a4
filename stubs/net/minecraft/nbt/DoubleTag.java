// Stand-in for net.minecraft.nbt.DoubleTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class DoubleTag implements Tag {
}
