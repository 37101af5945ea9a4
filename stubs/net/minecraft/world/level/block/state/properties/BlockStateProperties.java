// Stand-in for net.minecraft.world.level.block.state.properties.BlockStateProperties: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.state.properties;

public class BlockStateProperties {
}
