// Stand-in for net.minecraft.world.level.block.BushBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public abstract class BushBlock extends Block {
}
