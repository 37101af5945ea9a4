/*
 * Renders the English transport ship entity with a model baked from its own layer location, a
 * single mod texture and a ShipAppearanceLayer keyed by "english_transport_ship". Orientation is
 * handed entirely to GalleyRenderPose, while size tracks the entity's own model scale, read again
 * on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.EnglishTransportShipModel;
import minelio.hundred_years_war.main.entity.entities.navy.EnglishTransportShipEntity;

public final class EnglishTransportShipRenderer
        extends NavyMobRenderer<EnglishTransportShipEntity, EnglishTransportShipModel<EnglishTransportShipEntity>> {

    /**
     * Namespaced to hundred_years_war, so the path resolves inside the mod's assets and is shared
     * by every instance.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/english_transport_ship.png");

    public EnglishTransportShipRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed straight through to NavyMobRenderer.
        super(context, new EnglishTransportShipModel<>(context.bakeLayer(EnglishTransportShipModel.LAYER_LOCATION)), 6);
        // The key string is the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "english_transport_ship"));
    }

    @Override
    public ResourceLocation getTextureLocation(final EnglishTransportShipEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final EnglishTransportShipEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // No super call, and age, bodyYaw and scale are unused, leaving GalleyRenderPose to pose
        // the hull from only the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final EnglishTransportShipEntity ship, final PoseStack pose, final float partialTick) {
        // One factor for x, y and z; for example 1.5 makes the ship half again as long, tall and
        // wide.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
