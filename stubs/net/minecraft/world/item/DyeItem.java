// Stand-in for net.minecraft.world.item.DyeItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class DyeItem extends Item {
}
