// Stand-in for net.neoforged.neoforge.common.extensions.IMenuTypeExtension: the host type the mod compiles and runs against.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface IMenuTypeExtension<T extends AbstractContainerMenu> {
}
