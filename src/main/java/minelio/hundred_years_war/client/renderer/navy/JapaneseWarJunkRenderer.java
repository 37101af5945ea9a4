/*
 * Draws the Japanese war junk: its model is baked from JapaneseWarJunkModel.LAYER_LOCATION, the
 * shadow radius is 6.0 and a ShipAppearanceLayer named "japanese_war_junk" is attached, while the
 * texture never varies by instance. Pose, scale, bridges and culling follow the shared navy path.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.JapaneseWarJunkModel;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseWarJunkEntity;

public final class JapaneseWarJunkRenderer extends NavyMobRenderer<JapaneseWarJunkEntity, JapaneseWarJunkModel<JapaneseWarJunkEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/japanese_war_junk.png");

    public JapaneseWarJunkRenderer(EntityRendererProvider.Context context) {
        super(context, new JapaneseWarJunkModel<>(context.bakeLayer(JapaneseWarJunkModel.LAYER_LOCATION)), 6.0f);
        addLayer(new ShipAppearanceLayer<>(this, "japanese_war_junk"));
    }

    @Override
    public ResourceLocation getTextureLocation(JapaneseWarJunkEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(JapaneseWarJunkEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // rotationYaw is not used; GalleyRenderPose derives yaw, draft and rocking from the entity
        // for this partial tick.
        GalleyRenderPose.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void scale(JapaneseWarJunkEntity entity, PoseStack poseStack, float partialTick) {
        // A single uniform factor from the entity, applied on every axis.
        poseStack.scale(entity.getModelScale(), entity.getModelScale(), entity.getModelScale());
    }
}
