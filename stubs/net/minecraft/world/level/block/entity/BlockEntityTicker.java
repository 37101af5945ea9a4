// Stand-in for net.minecraft.world.level.block.entity.BlockEntityTicker: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public interface BlockEntityTicker<T extends BlockEntity> {
}
