// Stand-in for net.minecraft.world.inventory.ClickType: how a slot of a menu is clicked (the two kinds the stand-in's screens send).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
