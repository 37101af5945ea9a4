// Stand-in for net.minecraft.nbt.NbtOps: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class NbtOps {
}
