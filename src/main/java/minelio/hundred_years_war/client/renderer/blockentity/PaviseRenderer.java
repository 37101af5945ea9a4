/*
 * Draws the shield stored in a pavise block entity, standing upright at the centre of the lower
 * block and turned to match the block's FACING property. Nothing is drawn when the stored stack is
 * empty or when the entity belongs to the upper half, so a two-block pavise gets exactly one
 * shield.
 */
package minelio.hundred_years_war.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import minelio.hundred_years_war.client.render.PaviseItemRenderer;
import minelio.hundred_years_war.main.blocks.pavise.PaviseBlock;
import minelio.hundred_years_war.main.blocks.pavise.PaviseBlockEntity;

/**
 * Renders the upright shield on the {@link PaviseBlock} base block.
 * Only the lower half renders.
 */
public class PaviseRenderer implements BlockEntityRenderer<PaviseBlockEntity> {

    public PaviseRenderer(BlockEntityRendererProvider.Context ctx) { /* no-op */ }

    @Override
    public void render(PaviseBlockEntity bet, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ItemStack shield = bet.getShield();
        if (shield.isEmpty()) return;
        // Only render once (lower half).
        if (bet.getBlockState().getValue(PaviseBlock.HALF) == DoubleBlockHalf.UPPER) return;

        poseStack.pushPose();
        // Position the shield at the center of the lower block, facing the block's direction.
        poseStack.translate(0.5, 0.5, 0.5);
        // Turning by 180 minus the facing's Y rotation makes the shield face the block's
        // direction, e.g. south (0°) gives a 180° turn and north (180°) gives none; the earlier
        // translate makes this pivot on the block centre.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - bet.getBlockState().getValue(PaviseBlock.FACING).toYRot()));
        PaviseItemRenderer.renderDeployed(shield, poseStack, bufferSource, packedLight, packedOverlay, bet.getLevel(), 0);
        poseStack.popPose();
    }

    /**
     * Returning true keeps the shield drawn even when the lower block's own bounds leave the view.
     */
    @Override
    public boolean shouldRenderOffScreen(PaviseBlockEntity bet) { return true; }
}
