// Stand-in for net.minecraft.world.level.block.state.BlockBehaviour: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
