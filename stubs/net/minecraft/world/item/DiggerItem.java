// Stand-in for net.minecraft.world.item.DiggerItem: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class DiggerItem extends Item {
}
