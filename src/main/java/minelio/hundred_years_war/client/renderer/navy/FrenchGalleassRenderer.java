/*
 * Renders the French galleass entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "french_galleass". Orientation is handed wholly to
 * GalleyRenderPose, and size follows the entity's model scale on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.FrenchGalleassModel;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchGalleassEntity;

public final class FrenchGalleassRenderer extends NavyMobRenderer<FrenchGalleassEntity, FrenchGalleassModel<FrenchGalleassEntity>> {

    /**
     * Namespaced to hundred_years_war, so this resolves within the mod's assets; one location for
     * every galleass.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/french_galleass.png");

    public FrenchGalleassRenderer(final EntityRendererProvider.Context context) {
        // The 6 goes to NavyMobRenderer unchanged.
        super(context, new FrenchGalleassModel<>(context.bakeLayer(FrenchGalleassModel.LAYER_LOCATION)), 6);
        // The key matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "french_galleass"));
    }

    @Override
    public ResourceLocation getTextureLocation(final FrenchGalleassEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final FrenchGalleassEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // No super call, and age, bodyYaw and scale are ignored, so the whole rotation is
        // GalleyRenderPose's, driven by the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final FrenchGalleassEntity ship, final PoseStack pose, final float partialTick) {
        // The same factor on all three axes keeps proportions; a model scale of 0.5 halves every
        // dimension.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
