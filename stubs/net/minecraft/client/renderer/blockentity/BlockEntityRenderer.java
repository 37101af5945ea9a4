// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
}
