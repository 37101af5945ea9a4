// Stand-in for net.minecraft.world.level.block.BaseEntityBlock: the host type the mod compiles and runs against.
package net.minecraft.world.level.block;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
}
