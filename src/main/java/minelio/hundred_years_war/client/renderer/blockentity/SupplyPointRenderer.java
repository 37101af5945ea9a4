/*
 * Outlines the area a supply point serves (its supply range around the block) in gold while the block's range display is on, like the workstation renderers do for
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

import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

public class SupplyPointRenderer implements BlockEntityRenderer<SupplyPointBlockEntity> {
    public SupplyPointRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SupplyPointBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight,
            int combinedOverlay) {
        if (!blockEntity.isShowRange()) {
            return;
        }
        AABB area = blockEntity.getSupplyArea();
        if (area == null) {
            return;
        }
        BlockPos pos = blockEntity.getBlockPos();
        AABB relative = area.move(-pos.getX(), -pos.getY(), -pos.getZ());
        LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), relative, 1.0f, 0.85f, 0.2f, 1.0f);
    }

    @Override
    public boolean shouldRenderOffScreen(SupplyPointBlockEntity blockEntity) {
        return blockEntity.isShowRange();
    }

    @Override
    public int getViewDistance() {
        return 256;
    }
}
