// Stand-in for net.minecraft.world.level.block.state.BlockState: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state;

public class BlockState {
}
