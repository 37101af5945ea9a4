/*
 * Renders the Japanese transport ship with its baked model, one texture for every instance, shadow
 * radius 6.0 and a ShipAppearanceLayer named "japanese_transport_ship". It adds nothing to
 * NavyMobRenderer beyond these choices, the shared galley pose and a uniform scale from the
 * entity.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.JapaneseTransportShipModel;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseTransportShipEntity;

public final class JapaneseTransportShipRenderer extends NavyMobRenderer<JapaneseTransportShipEntity, JapaneseTransportShipModel<JapaneseTransportShipEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/japanese_transport_ship.png");

    public JapaneseTransportShipRenderer(EntityRendererProvider.Context context) {
        super(context, new JapaneseTransportShipModel<>(context.bakeLayer(JapaneseTransportShipModel.LAYER_LOCATION)), 6.0f);
        addLayer(new ShipAppearanceLayer<>(this, "japanese_transport_ship"));
    }

    @Override
    public ResourceLocation getTextureLocation(JapaneseTransportShipEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(JapaneseTransportShipEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // The yaw, age and scale parameters go unused; yaw is interpolated inside GalleyRenderPose
        // from the entity, then draft and rocking are applied.
        GalleyRenderPose.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void scale(JapaneseTransportShipEntity entity, PoseStack poseStack, float partialTick) {
        // Same factor on all three axes keeps the model's proportions.
        poseStack.scale(entity.getModelScale(), entity.getModelScale(), entity.getModelScale());
    }
}
