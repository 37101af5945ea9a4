/*
 * Draws the siege tower at 1.2 times its model size, with a per-entity texture from the skin
 * resolver. The constructor gives the same 1.2 to the culling bounds so the visibility box matches
 * the enlarged tower.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.SiegeTowerModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

public class SiegeTowerRenderer extends SiegeMobRenderer<SiegeTowerEntity, SiegeTowerModel> {
    public SiegeTowerRenderer(EntityRendererProvider.Context context) {
        super(context, new SiegeTowerModel(context.bakeLayer(SiegeTowerModel.LAYER_LOCATION)), 0.5f);
        // This must stay equal to the factor in render, or the tower could be culled while still
        // partly on screen.
        includeVisualModel(model, 1.2D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(SiegeTowerEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "siege_tower.png");
    }

    @Override
    public void render(SiegeTowerEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // The push/pop pair confines the 1.2 scale to this entity's drawing.
        poseStack.pushPose();
        poseStack.scale(1.2f, 1.2f, 1.2f);
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
