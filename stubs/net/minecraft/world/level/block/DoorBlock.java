// Stand-in for net.minecraft.world.level.block.DoorBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
}
