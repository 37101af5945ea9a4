/*
 * Draws the fixed ballista at its model's own size, with a per-entity texture from the skin
 * resolver. Its shadow radius of 0.6 is a little wider than the 0.5 used by most of the other
 * siege renderers.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.FixedBallistaModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.FixedBallistaEntity;

public class FixedBallistaRenderer extends SiegeMobRenderer<FixedBallistaEntity, FixedBallistaModel> {
    public FixedBallistaRenderer(EntityRendererProvider.Context context) {
        super(context, new FixedBallistaModel(context.bakeLayer(FixedBallistaModel.LAYER_LOCATION)), 0.6f);
        // Scale 1.0 matches the factor applied in render, so culling uses the model's own extent.
        includeVisualModel(model, 1.0D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(FixedBallistaEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "fixed_ballista.png");
    }

    @Override
    public void render(FixedBallistaEntity animatable, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // A factor of 1.0 leaves the size unchanged. If it is ever altered, the value given to
        // includeVisualModel in the constructor has to follow.
        poseStack.scale(1.0f, 1.0f, 1.0f);
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
