// Stand-in for net.minecraft.world.item.context.BlockPlaceContext: the host type the mod compiles and runs against.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
