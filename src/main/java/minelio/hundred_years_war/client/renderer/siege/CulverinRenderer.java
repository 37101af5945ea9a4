/*
 * Draws the culverin shrunk to 0.75 of its model size, with a per-entity texture from the skin
 * resolver. The constructor passes the same 0.75 to the culling bounds, so the visibility test
 * uses the smaller drawn size.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.CulverinModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;

public class CulverinRenderer extends SiegeMobRenderer<CulverinEntity, CulverinModel> {

    public CulverinRenderer(EntityRendererProvider.Context context) {
        super(context, new CulverinModel(context.bakeLayer(CulverinModel.LAYER_LOCATION)), 0.5f);
        // This value must track the scale in render, or the culling box would be larger than the
        // gun actually drawn.
        includeVisualModel(model, 0.75D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(CulverinEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "culverin.png");
    }

    @Override
    public void render(CulverinEntity animatable, float entityYaw, float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // Pushing first and popping after delegation confines the 0.75 shrink to this entity.
        poseStack.pushPose();
        poseStack.scale(0.75f, 0.75f, 0.75f);
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
