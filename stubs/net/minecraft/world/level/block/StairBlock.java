// Stand-in for net.minecraft.world.level.block.StairBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public class StairBlock extends Block {
}
