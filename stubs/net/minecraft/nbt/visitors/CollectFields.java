// Stand-in for net.minecraft.nbt.visitors.CollectFields: the host type the mod compiles and runs against.
package net.minecraft.nbt.visitors;

public class CollectFields {
}
