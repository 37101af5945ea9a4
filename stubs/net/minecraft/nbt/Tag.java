// Stand-in for net.minecraft.nbt.Tag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public interface Tag {
}
