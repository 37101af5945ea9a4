// Stand-in for net.minecraft.nbt.NbtUtils: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class NbtUtils {
}
