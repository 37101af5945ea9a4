// Stand-in for net.minecraft.world.level.block.entity.BlockEntity: the host type the mod compiles and runs against.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
