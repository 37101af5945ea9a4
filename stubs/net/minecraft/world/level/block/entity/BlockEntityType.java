// Stand-in for net.minecraft.world.level.block.entity.BlockEntityType: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
}
