/*
 * Outlines a lumber workstation's work area in white while its range display is on, and records
 * every rendered block entity in a static list shared by all instances, which stays filled until
 * clearRenderedEntities is called.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;

public class LumberWorkstationRenderer implements BlockEntityRenderer<LumberWorkstationBlockEntity> {
    /**
     * Holds one entry per render call, repeats included, until cleared.
     */
    private static final List<LumberWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public LumberWorkstationRenderer(BlockEntityRendererProvider.Context context) {

    }

    @Override
    public void render(LumberWorkstationBlockEntity blockEntity, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        if (blockEntity.isShowRange()) {
            AABB area = blockEntity.getWorkArea();
            if (area != null) {
                // 设置边框颜色和透明度
                float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;
                // 渲染方框边框
                BlockPos pos = blockEntity.getBlockPos();
                // Moves the area into block-relative coordinates to match the pose stack, which
                // already sits at the block's origin.
                AABB relativeAABB = area.move(-pos.getX(), -pos.getY(), -pos.getZ());
                LevelRenderer.renderLineBox(poseStack, bufferSource.getBuffer(RenderType.lines()), relativeAABB.minX, relativeAABB.minY, relativeAABB.minZ, relativeAABB.maxX, relativeAABB.maxY, relativeAABB.maxZ, red, green, blue, alpha, red, green, blue);
            }
        }
        // Added whether or not an outline was drawn.
        renderedEntities.add(blockEntity);
    }

    public int getViewDistance() {
        // Overrides the interface method even without the annotation, since the signature matches,
        // and lets the outline render up to 256 blocks away.
        return 256;
    }

    public static List<LumberWorkstationBlockEntity> getRenderedEntities() {
        return renderedEntities;
    }

    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
}
