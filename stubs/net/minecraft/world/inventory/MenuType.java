// Stand-in for net.minecraft.world.inventory.MenuType: the host type the mod compiles and runs against.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /** Builds the menu for a window id and the opening player's inventory. */
    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, net.minecraft.world.entity.player.Inventory inventory);
    }

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return constructor.create(containerId, inventory);
    }
}
