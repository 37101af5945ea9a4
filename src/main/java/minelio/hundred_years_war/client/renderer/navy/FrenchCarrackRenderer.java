/*
 * Renders the French carrack entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "french_carrack". Rotation is handed wholly to
 * GalleyRenderPose, and size comes from the entity's model scale every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.FrenchCarrackModel;
import minelio.hundred_years_war.main.entity.entities.navy.FrenchCarrackEntity;

public final class FrenchCarrackRenderer extends NavyMobRenderer<FrenchCarrackEntity, FrenchCarrackModel<FrenchCarrackEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file is looked up in the mod's assets and shared by
     * all carracks.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/french_carrack.png");

    public FrenchCarrackRenderer(final EntityRendererProvider.Context context) {
        // The 6 is handed to NavyMobRenderer unchanged.
        super(context, new FrenchCarrackModel<>(context.bakeLayer(FrenchCarrackModel.LAYER_LOCATION)), 6);
        // The key string matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "french_carrack"));
    }

    @Override
    public ResourceLocation getTextureLocation(final FrenchCarrackEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final FrenchCarrackEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass version is not called and age, bodyYaw and scale go unused, so
        // orientation comes only from GalleyRenderPose with the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final FrenchCarrackEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling from getModelScale; a value of 2 doubles length, height and width, 1
        // leaves the model unchanged.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
