// Stand-in for net.minecraft.world.entity.player.Inventory: the host type the mod compiles and runs against.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Inventory implements Container {
}
