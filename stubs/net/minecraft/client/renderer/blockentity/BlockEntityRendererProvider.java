// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity> {
}
