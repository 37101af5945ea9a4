/*
 * Renders the English galley entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "english_galley". Orientation is handed wholly to
 * GalleyRenderPose, and size follows the entity's model scale on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.EnglishGalleyModel;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishGalleyEntity;

public final class EnglishGalleyRenderer extends NavyMobRenderer<EnglishGalleyEntity, EnglishGalleyModel<EnglishGalleyEntity>> {

    /**
     * Namespaced to hundred_years_war, so this resolves within the mod's assets; one location
     * shared by every galley.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/english_galley.png");

    public EnglishGalleyRenderer(final EntityRendererProvider.Context context) {
        // The 6 goes to NavyMobRenderer unchanged.
        super(context, new EnglishGalleyModel<>(context.bakeLayer(EnglishGalleyModel.LAYER_LOCATION)), 6);
        // The key matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "english_galley"));
    }

    @Override
    public ResourceLocation getTextureLocation(final EnglishGalleyEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final EnglishGalleyEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // No super call, and age, bodyYaw and scale are unused, so the whole rotation is
        // GalleyRenderPose's, driven by the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final EnglishGalleyEntity ship, final PoseStack pose, final float partialTick) {
        // The same factor on all three axes keeps proportions; a model scale of 0.5 halves every
        // dimension.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
