// Stand-in for net.minecraft.world.item.ItemStack: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class ItemStack {
}
