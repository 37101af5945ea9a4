/*
 * Draws a white outline around a breeding workstation's work area while its range display is on.
 * It also records every block entity it is asked to render in a static list. That list is shared
 * by all instances and emptied only by clearRenderedEntities, so code reading it sees every
 * workstation drawn since the last clear.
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

import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;

public class BreedingWorkstationRenderer implements BlockEntityRenderer<BreedingWorkstationBlockEntity> {

    /**
     * Keeps insertion order with no duplicate check; a workstation drawn on three frames between
     * clears appears three times.
     */
    private static final List<BreedingWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public BreedingWorkstationRenderer(BlockEntityRendererProvider.Context context) {
        // Empty constructor - we don't use any special rendering context
    }

    @Override
    public void render(BreedingWorkstationBlockEntity blockEntity,
                       float partialTicks,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int combinedLight,
                       int combinedOverlay) {
        // 只在显示范围开启时渲染边框
        if (blockEntity.isShowRange()) {
            AABB area = blockEntity.getWorkArea();
            if (area != null) {
                // 边框颜色：白色
                float red = 1.0f;
                float green = 1.0f;
                float blue = 1.0f;
                float alpha = 1.0f;

                // 计算相对于方块实体的偏移
                BlockPos pos = blockEntity.getBlockPos();
                // The pose stack already sits at the block's origin, so the area is shifted by the
                // block position; an area from (100,64,200) to (110,70,210) around a block at
                // (105,64,205) becomes (-5,0,-5) to (5,6,5).
                AABB relativeAABB = area.move(-pos.getX(), -pos.getY(), -pos.getZ());

                // 渲染边框线
                LevelRenderer.renderLineBox(poseStack,
                                            bufferSource.getBuffer(RenderType.lines()),
                                            relativeAABB.minX, relativeAABB.minY, relativeAABB.minZ,
                                            relativeAABB.maxX, relativeAABB.maxY, relativeAABB.maxZ,
                                            red, green, blue, alpha, red, green, blue);
            }
        }

        // 添加到已渲染实体列表
        renderedEntities.add(blockEntity);
    }

    @Override
    public int getViewDistance() {
        // Raised above the interface default so a wide work area stays outlined while the block
        // itself is far away.
        return 256;
    }

    /**
     * 获取所有已渲染的繁殖工位实体
     */
    public static List<BreedingWorkstationBlockEntity> getRenderedEntities() {
        // Returns the live list itself, so the caller sees later additions and any clear.
        return renderedEntities;
    }

    /**
     * 清空已渲染实体列表
     */
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
}
