// Stand-in for net.minecraft.nbt.visitors.CollectToTag: the host type the mod compiles and runs against.
package net.minecraft.nbt.visitors;

public class CollectToTag {
}
