// Stand-in for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: the host type the mod compiles and runs against.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
}
