// Stand-in for net.minecraft.world.item.ArrowItem: arrow ammunition.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) { super(properties); }
}
