/*
 * Renders the Chinese baochuan ship entity with a model baked from its own layer location, one
 * fixed mod texture and a ShipAppearanceLayer keyed by "chinese_baochuan". Orientation is handed
 * wholly to GalleyRenderPose, and size comes from the entity's model scale on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.ChineseBaochuanModel;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseBaochuanEntity;

public final class ChineseBaochuanRenderer
        extends NavyMobRenderer<ChineseBaochuanEntity, ChineseBaochuanModel<ChineseBaochuanEntity>> {

    /**
     * Namespaced to hundred_years_war, so the file is looked up among the mod's assets, and all
     * instances share this one location.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/chinese_baochuan.png");

    public ChineseBaochuanRenderer(final EntityRendererProvider.Context context) {
        // The 6 is passed through to NavyMobRenderer unchanged.
        super(context, new ChineseBaochuanModel<>(context.bakeLayer(ChineseBaochuanModel.LAYER_LOCATION)), 6);
        // The key string matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "chinese_baochuan"));
    }

    @Override
    public ResourceLocation getTextureLocation(final ChineseBaochuanEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final ChineseBaochuanEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // The superclass version is not called and age, bodyYaw and scale go unused, so the whole
        // rotation comes from GalleyRenderPose using only the ship and partialTick.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final ChineseBaochuanEntity ship, final PoseStack pose, final float partialTick) {
        // Uniform scaling on all three axes from getModelScale, read each frame; a value of 2
        // doubles every dimension, 1 leaves the model as built.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
