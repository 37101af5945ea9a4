// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu: the host type the mod compiles and runs against.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
