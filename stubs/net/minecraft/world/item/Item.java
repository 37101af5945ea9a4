// Stand-in for net.minecraft.world.item.Item: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public class Item {
}
