// Stand-in for net.minecraft.nbt.CompoundTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
