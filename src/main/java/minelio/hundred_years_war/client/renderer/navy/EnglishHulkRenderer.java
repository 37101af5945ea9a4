/*
 * Renders the English hulk entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "english_hulk". Rotation is handed entirely to
 * GalleyRenderPose, and size comes from the entity's model scale on each frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.EnglishHulkModel;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishHulkEntity;

public final class EnglishHulkRenderer extends NavyMobRenderer<EnglishHulkEntity, EnglishHulkModel<EnglishHulkEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file is found among the mod's assets and shared by
     * all hulks.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/english_hulk.png");

    public EnglishHulkRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed to NavyMobRenderer unchanged.
        super(context, new EnglishHulkModel<>(context.bakeLayer(EnglishHulkModel.LAYER_LOCATION)), 6);
        // The key is the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "english_hulk"));
    }

    @Override
    public ResourceLocation getTextureLocation(final EnglishHulkEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final EnglishHulkEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass rotation is replaced; age, bodyYaw and scale are ignored, so only the
        // ship and partialTick feed GalleyRenderPose.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final EnglishHulkEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling from getModelScale; 2 doubles each dimension, 1 keeps the model as
        // built.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
