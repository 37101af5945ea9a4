/*
 * Draws the Japanese junk entity: a baked JapaneseJunkModel, a fixed texture shared by all
 * instances, shadow radius 6.0 and a ShipAppearanceLayer keyed "japanese_junk". Hull posing goes
 * through GalleyRenderPose, and NavyMobRenderer adds the bridges and culling.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.JapaneseJunkModel;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseJunkEntity;

public final class JapaneseJunkRenderer extends NavyMobRenderer<JapaneseJunkEntity, JapaneseJunkModel<JapaneseJunkEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/japanese_junk.png");

    public JapaneseJunkRenderer(EntityRendererProvider.Context context) {
        super(context, new JapaneseJunkModel<>(context.bakeLayer(JapaneseJunkModel.LAYER_LOCATION)), 6.0f);
        addLayer(new ShipAppearanceLayer<>(this, "japanese_junk"));
    }

    @Override
    public ResourceLocation getTextureLocation(JapaneseJunkEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(JapaneseJunkEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // Ignores the passed rotationYaw; GalleyRenderPose sinks the hull by its draft, turns it
        // by the interpolated yaw and rocks it.
        GalleyRenderPose.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void scale(JapaneseJunkEntity entity, PoseStack poseStack, float partialTick) {
        // getModelScale is applied equally on x, y and z.
        poseStack.scale(entity.getModelScale(), entity.getModelScale(), entity.getModelScale());
    }
}
