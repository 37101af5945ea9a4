// Stand-in for net.minecraft.world.item.BlockItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class BlockItem extends Item {
}
