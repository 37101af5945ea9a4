// Stand-in for net.minecraft.world.level.block.HorizontalDirectionalBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public abstract class HorizontalDirectionalBlock extends Block {
}
