/*
 * Renders the Chinese war junk entity with a model baked from its own layer location, one fixed
 * mod texture and a ShipAppearanceLayer keyed by "chinese_war_junk". Orientation is handed wholly
 * to GalleyRenderPose, and size follows the entity's model scale on each frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.ChineseWarJunkModel;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseWarJunkEntity;

public final class ChineseWarJunkRenderer
        extends NavyMobRenderer<ChineseWarJunkEntity, ChineseWarJunkModel<ChineseWarJunkEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file comes from the mod's assets; one location
     * shared by all instances.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/chinese_war_junk.png");

    public ChineseWarJunkRenderer(final EntityRendererProvider.Context context) {
        // The 6 is handed to NavyMobRenderer unchanged.
        super(context, new ChineseWarJunkModel<>(context.bakeLayer(ChineseWarJunkModel.LAYER_LOCATION)), 6);
        // The key matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "chinese_war_junk"));
    }

    @Override
    public ResourceLocation getTextureLocation(final ChineseWarJunkEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final ChineseWarJunkEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // No super call, and age, bodyYaw and scale go unused, so the pose depends only on the
        // ship and partialTick via GalleyRenderPose.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final ChineseWarJunkEntity ship, final PoseStack pose, final float partialTick) {
        // One factor for x, y and z keeps proportions; a value of 2 doubles each dimension, 1
        // changes nothing.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
