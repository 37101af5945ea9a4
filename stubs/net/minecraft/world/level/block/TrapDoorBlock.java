// Stand-in for net.minecraft.world.level.block.TrapDoorBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
}
