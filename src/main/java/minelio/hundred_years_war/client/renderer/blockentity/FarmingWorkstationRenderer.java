/*
 * Draws a white outline around a farming workstation's work area while its range display is on. It
 * also appends each block entity it renders to a static list shared by every instance. Other code
 * reads that list through getRenderedEntities and empties it with clearRenderedEntities; nothing
 * here removes entries on its own.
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

import minelio.hundred_years_war.main.blocks.workstation.FarmingWorkstationBlockEntity;

public class FarmingWorkstationRenderer implements BlockEntityRenderer<FarmingWorkstationBlockEntity> {

    /**
     * Grows by one entry per render call and keeps repeats, so it must be cleared between reads to
     * hold each workstation once.
     */
    private static final List<FarmingWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public FarmingWorkstationRenderer(BlockEntityRendererProvider.Context context) {
        // Empty constructor - we don't use any special rendering context
    }

    @Override
    public void render(FarmingWorkstationBlockEntity blockEntity,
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
                // Converts the world-space area into coordinates around the block's origin; an
                // area from (0,60,0) to (8,64,8) around a block at (4,60,4) becomes (-4,0,-4) to
                // (4,4,4).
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
        // Larger than the interface default, so the outline remains visible from up to 256 blocks
        // away.
        return 256;
    }

    /**
     * 获取所有已渲染的农业工位实体
     */
    public static List<FarmingWorkstationBlockEntity> getRenderedEntities() {
        // No copy is made; a later clear empties the same list the caller holds.
        return renderedEntities;
    }

    /**
     * 清空已渲染实体列表
     */
    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
}
