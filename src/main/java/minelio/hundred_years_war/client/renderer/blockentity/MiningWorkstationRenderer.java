/*
 * Draws a white outline around a mining workstation's work area while its range display is on.
 * Every block entity it renders is appended to a static list shared by all instances of this
 * renderer. Other code can read which workstations were drawn through getRenderedEntities and
 * reset the record with clearRenderedEntities. Nothing here removes entries, so the list keeps
 * growing, one entry per render call, until that reset.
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

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;

public class MiningWorkstationRenderer implements BlockEntityRenderer<MiningWorkstationBlockEntity> {
    
    /**
     * Static, so entries from every mining workstation renderer land in the same list in render
     * order, duplicates included.
     */
    private static final List<MiningWorkstationBlockEntity> renderedEntities = new ArrayList<>();
    
    public MiningWorkstationRenderer(BlockEntityRendererProvider.Context context) {
    
    }
    
    @Override
    public void render(MiningWorkstationBlockEntity blockEntity,
                       float partialTicks,
                       PoseStack poseStack,
                       MultiBufferSource bufferSource,
                       int combinedLight,
                       int combinedOverlay) {
        // 只在显示范围开启时渲染边框
        if (blockEntity.isShowRange()) {
            AABB area = blockEntity.getWorkArea();
            // A null area draws no outline, but the entity is still recorded below.
            if (area != null) {
                // 设置边框颜色和透明度
                float red = 1.0f;
                float green = 1.0f;
                float blue = 1.0f;
                // Full alpha and white for both colour sets passed to renderLineBox, so every edge
                // of the box is opaque white.
                float alpha = 1.0f;
                
                // 计算相对于方块实体的偏移
                BlockPos pos = blockEntity.getBlockPos();
                // Shifts the area by minus the block position; an area from (-10,12,-10) to
                // (10,20,10) around a block at (0,12,0) becomes (-10,0,-10) to (10,8,10).
                AABB relativeAABB = area.move(-pos.getX(), -pos.getY(),
                                              -pos.getZ());
                
                // 渲染边框线
                LevelRenderer.renderLineBox(poseStack,
                                            bufferSource.getBuffer(RenderType.lines()),
                                            relativeAABB.minX,
                                            relativeAABB.minY,
                                            relativeAABB.minZ,
                                            relativeAABB.maxX,
                                            relativeAABB.maxY,
                                            relativeAABB.maxZ,
                                            red,
                                            green,
                                            blue,
                                            alpha,
                                            red,
                                            green,
                                            blue);
            }
        }
        
        // 添加到已渲染实体列表
        renderedEntities.add(blockEntity);
    }
    
    @Override
    public int getViewDistance() {
        // Set to 256 rather than the interface default so a large mining area is still outlined
        // when the block is far off.
        return 256;
    }
    
    /**
     * 获取所有已渲染的采矿工位实体
     */
    public static List<MiningWorkstationBlockEntity> getRenderedEntities() {
        // Returns the live list, not a copy, so the caller sees later additions and any clear.
        return renderedEntities;
    }
    
    /**
     * 清空已渲染实体列表
     */
    public static void clearRenderedEntities() {
        // Empties the shared list for every instance of this renderer at once.
        renderedEntities.clear();
    }
    
}
