/*
 * Draws the battering ram at 1.25 times its model size, with a per-entity texture from the skin
 * resolver. The constructor gives the same 1.25 to the shared culling bounds, so the box that
 * decides visibility matches what is drawn.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.BatteringRamModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;

public class BatteringRamRenderer extends SiegeMobRenderer<BatteringRamEntity, BatteringRamModel> {
    public BatteringRamRenderer(EntityRendererProvider.Context context) {
        super(context, new BatteringRamModel(context.bakeLayer(BatteringRamModel.LAYER_LOCATION)), 0.5f);
        // This scale must stay equal to the factor in render; if one changes alone, culling and
        // drawing disagree.
        includeVisualModel(model, 1.25D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(BatteringRamEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "battering_ram.png");
    }

    @Override
    public void render(BatteringRamEntity animatable, float entityYaw, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int packedLight) {
        // The push/pop pair keeps the enlargement from carrying over to anything drawn later on
        // the same pose stack.
        poseStack.pushPose();
        poseStack.scale(1.25f, 1.25f, 1.25f);
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
