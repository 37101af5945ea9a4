/*
 * Renders the French galley entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "french_galley". Rotation is handed entirely to
 * GalleyRenderPose, and size comes from the entity's model scale on each frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.FrenchGalleyModel;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleyEntity;

/** 法国桨帆船（加利）渲染器。 */
public final class FrenchGalleyRenderer extends NavyMobRenderer<FrenchGalleyEntity, FrenchGalleyModel<FrenchGalleyEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file is found among the mod's assets and shared by
     * every galley.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/french_galley.png");

    public FrenchGalleyRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed to NavyMobRenderer unchanged.
        super(context, new FrenchGalleyModel<>(context.bakeLayer(FrenchGalleyModel.LAYER_LOCATION)), 6);
        // The key is the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "french_galley"));
    }

    @Override
    public ResourceLocation getTextureLocation(final FrenchGalleyEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final FrenchGalleyEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass rotation is replaced; age, bodyYaw and scale are unused, so only the ship
        // and partialTick feed GalleyRenderPose.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final FrenchGalleyEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling from getModelScale; 2 doubles each dimension, 1 keeps the model as
        // built.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
