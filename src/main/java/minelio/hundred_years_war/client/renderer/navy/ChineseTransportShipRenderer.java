/*
 * Renders the Chinese transport ship entity with a model baked from its own layer location, a
 * single mod texture and a ShipAppearanceLayer keyed by "chinese_transport_ship". Rotation is
 * handed entirely to GalleyRenderPose, while size tracks the entity's own model scale, read again
 * on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.ChineseTransportShipModel;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseTransportShipEntity;

public final class ChineseTransportShipRenderer
        extends NavyMobRenderer<ChineseTransportShipEntity, ChineseTransportShipModel<ChineseTransportShipEntity>> {

    /**
     * Namespaced to hundred_years_war, so the path is resolved within the mod's assets and shared
     * by every instance.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/chinese_transport_ship.png");

    public ChineseTransportShipRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed straight to NavyMobRenderer.
        super(context, new ChineseTransportShipModel<>(context.bakeLayer(ChineseTransportShipModel.LAYER_LOCATION)), 6);
        // The key string is the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "chinese_transport_ship"));
    }

    @Override
    public ResourceLocation getTextureLocation(final ChineseTransportShipEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final ChineseTransportShipEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass rotation is replaced rather than extended; age, bodyYaw and scale are
        // unused, leaving GalleyRenderPose to pose the hull from the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final ChineseTransportShipEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling from getModelScale on all three axes; for example 1.5 makes the ship
        // half again as long, tall and wide.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
