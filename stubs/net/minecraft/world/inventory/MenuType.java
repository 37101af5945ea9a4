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

    /** NeoForge's menu type extension: the client builds the menu from the extra data the server wrote when opening it, if any. */
    public T create(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf extraData) {
        return extraData != null && constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> factory ? factory.create(containerId, inventory, extraData) : create(containerId, inventory);
    }
}
