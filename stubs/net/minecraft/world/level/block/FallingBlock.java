// Stand-in for net.minecraft.world.level.block.FallingBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public abstract class FallingBlock extends Block {
}
