// Stand-in for net.minecraft.world.item.ItemDisplayContext: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public enum ItemDisplayContext {
}
