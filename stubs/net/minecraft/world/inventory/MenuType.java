// Stand-in for net.minecraft.world.inventory.MenuType: the host type the mod compiles and runs against.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
