/*
 * Draws the French war cog: the constructor bakes its model layer, passes 6.0 as the shadow radius
 * and adds a ShipAppearanceLayer named "french_war_cog", and one static texture serves every
 * instance. Bridges, appearance set-up and culling come from NavyMobRenderer.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.FrenchWarCogModel;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchWarCogEntity;

public final class FrenchWarCogRenderer extends NavyMobRenderer<FrenchWarCogEntity, FrenchWarCogModel<FrenchWarCogEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/french_war_cog.png");

    public FrenchWarCogRenderer(EntityRendererProvider.Context context) {
        super(context, new FrenchWarCogModel<>(context.bakeLayer(FrenchWarCogModel.LAYER_LOCATION)), 6.0f);
        addLayer(new ShipAppearanceLayer<>(this, "french_war_cog"));
    }

    @Override
    public ResourceLocation getTextureLocation(FrenchWarCogEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(FrenchWarCogEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // The rotationYaw, ageInTicks and scale arguments are unused; GalleyRenderPose reads yaw,
        // draft and rocking from the entity itself.
        GalleyRenderPose.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void scale(FrenchWarCogEntity entity, PoseStack poseStack, float partialTick) {
        // One factor on all three axes, so the hull keeps its proportions.
        poseStack.scale(entity.getModelScale(), entity.getModelScale(), entity.getModelScale());
    }
}
