/*
 * Outlines a fishing workstation's work area in white while its range display is on, and records
 * each rendered block entity in a static list shared by all instances. getRenderedEntities exposes
 * that list and clearRenderedEntities empties it.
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

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationBlockEntity;

public class FishingWorkstationRenderer implements BlockEntityRenderer<FishingWorkstationBlockEntity> {

    /**
     * Every render call appends here, with no removal except clearRenderedEntities.
     */
    private static final List<FishingWorkstationBlockEntity> renderedEntities = new ArrayList<>();

    public FishingWorkstationRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(FishingWorkstationBlockEntity blockEntity,
                       float partialTicks,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int combinedLight,
                       int combinedOverlay) {
        if (blockEntity.isShowRange()) {
            AABB area = blockEntity.getWorkArea();
            if (area != null) {
                // The same white values are passed again as the second colour set, so every edge
                // of the box draws in one colour.
                float red = 1.0f, green = 1.0f, blue = 1.0f, alpha = 1.0f;

                BlockPos pos = blockEntity.getBlockPos();
                // The area is shifted by minus the block position because the pose stack is
                // already at the block's origin.
                AABB relativeAABB = area.move(-pos.getX(), -pos.getY(), -pos.getZ());

                LevelRenderer.renderLineBox(poseStack,
                                            bufferSource.getBuffer(RenderType.lines()),
                                            relativeAABB.minX, relativeAABB.minY, relativeAABB.minZ,
                                            relativeAABB.maxX, relativeAABB.maxY, relativeAABB.maxZ,
                                            red, green, blue, alpha, red, green, blue);
            }
        }

        // Recorded even when the range is hidden or the area is null, so the list covers every
        // rendered workstation, not only outlined ones.
        renderedEntities.add(blockEntity);
    }

    @Override
    public int getViewDistance() {
        // Raised above the interface default so the outline stays drawn when the block is far
        // away.
        return 256;
    }

    public static void clearRenderedEntities() {
        renderedEntities.clear();
    }
    
    public static List<FishingWorkstationBlockEntity> getRenderedEntities() {
        return renderedEntities;
    }
}
