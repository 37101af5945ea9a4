/*
 * Outlines the storage area a warehouse control block searches for storage blocks (left, right, forward and up/down ranges) in light blue while the block's range display is on, like the workstation renderers do for
 * their work areas. The outline is drawn from a long way off, since ranges can be large.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;

public class WarehouseControlRenderer implements BlockEntityRenderer<WarehouseControlBlockEntity> {
    public WarehouseControlRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WarehouseControlBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight,
            int combinedOverlay) {
        if (!blockEntity.isShowRange()) {
            return;
        }
        AABB area = blockEntity.getWorkArea();
        if (area == null) {
            return;
        }
        BlockPos pos = blockEntity.getBlockPos();
        AABB relative = area.move(-pos.getX(), -pos.getY(), -pos.getZ());
        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), relative, 0.3f, 0.8f, 1.0f, 1.0f);
    }

    @Override
    public boolean shouldRenderOffScreen(WarehouseControlBlockEntity blockEntity) {
        return blockEntity.isShowRange();
    }

    @Override
    public int getViewDistance() {
        return 256;
    }
}
