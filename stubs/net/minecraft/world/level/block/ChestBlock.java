// Stand-in for net.minecraft.world.level.block.ChestBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public class ChestBlock extends BaseEntityBlock {
}
