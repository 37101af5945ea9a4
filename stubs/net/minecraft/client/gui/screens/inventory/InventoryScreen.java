// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen: the host type the mod compiles and runs against.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class InventoryScreen extends AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
}
