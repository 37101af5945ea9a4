// Stand-in for net.minecraft.nbt.NbtAccounter: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class NbtAccounter {
}
