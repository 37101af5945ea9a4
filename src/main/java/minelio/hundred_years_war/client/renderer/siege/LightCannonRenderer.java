/*
 * Draws the light cannon at 0.9375 of its model size, which is 15/16, with a per-entity texture
 * from the skin resolver. The same factor goes to the culling bounds, and the shadow radius is
 * 0.625.
 */
package minelio.hundred_years_war.client.renderer.siege;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.siege.LightCannonModel;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.main.entity.entities.siege.LightCannonEntity;

public class LightCannonRenderer extends SiegeMobRenderer<LightCannonEntity, LightCannonModel> {

    public LightCannonRenderer(EntityRendererProvider.Context context) {
        super(context, new LightCannonModel(context.bakeLayer(LightCannonModel.LAYER_LOCATION)), 0.625f);
        // This scale must match the 0.9375 in render so the visibility box fits the drawn cannon.
        includeVisualModel(model, 0.9375D);
    }

    @Override
    public @NotNull ResourceLocation getTextureLocation(LightCannonEntity animatable) {
        return EntitySkinResolver.resolveTexture(animatable, "light_cannon.png");
    }

    @Override
    public void render(LightCannonEntity animatable, float entityYaw, float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight) {
        // Push before scaling and pop after delegation so the 15/16 shrink does not affect later
        // entities.
        poseStack.pushPose();
        poseStack.scale(0.9375f, 0.9375f, 0.9375f);
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }
}
