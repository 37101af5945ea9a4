// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer: draws item stacks; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * getFoilBufferDirect ignores noEntity and withGlint, so no glint buffer is layered on as in the
 * game, and renderStatic draws nothing.
 */
public class ItemRenderer {
    public static VertexConsumer getFoilBufferDirect(MultiBufferSource buffer, RenderType renderType, boolean noEntity, boolean withGlint) {
        return buffer.getBuffer(renderType);
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay, PoseStack poseStack,
            MultiBufferSource buffer, Level level, int seed) {
    }

    /** Draws a model's quads for a stack (nothing is drawn here; mixins hook in). */
    public void renderModelLists(net.minecraft.client.resources.model.BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
            PoseStack poseStack, VertexConsumer buffer) {
    }

    public void renderQuadList(PoseStack poseStack, VertexConsumer buffer, java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads,
            ItemStack stack, int packedLight, int packedOverlay) {
    }
}
