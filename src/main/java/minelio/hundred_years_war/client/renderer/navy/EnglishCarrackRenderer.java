package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.EnglishCarrackModel;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishCarrackEntity;

/**
 * Renders the English carrack entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "english_carrack". Rotation is handed wholly to
 * GalleyRenderPose, and size comes from the entity's model scale every frame.
 */
public final class EnglishCarrackRenderer extends NavyMobRenderer<EnglishCarrackEntity, EnglishCarrackModel<EnglishCarrackEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file is found in the mod's assets and shared by all
     * carracks.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/english_carrack.png");

    public EnglishCarrackRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed through to NavyMobRenderer unchanged.
        super(context, new EnglishCarrackModel<>(context.bakeLayer(EnglishCarrackModel.LAYER_LOCATION)), 6);
        // The key string matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "english_carrack"));
    }

    @Override
    public ResourceLocation getTextureLocation(final EnglishCarrackEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final EnglishCarrackEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass version is not called and age, bodyYaw and scale are ignored, so
        // orientation comes only from GalleyRenderPose with the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final EnglishCarrackEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling from getModelScale; a value of 2 doubles length, height and width, 1
        // leaves the model as built.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
