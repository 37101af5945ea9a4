// Stand-in for net.minecraft.nbt.FloatTag: the host type the mod compiles and runs against.
package net.minecraft.nbt;

public class FloatTag implements Tag {
}
