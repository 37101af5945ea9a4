/*
 * Renders the Chinese junk entity with a model baked from its own layer location, one fixed mod
 * texture and a ShipAppearanceLayer keyed by "chinese_junk". Rotation is handed wholly to
 * GalleyRenderPose, and size follows the entity's model scale on every frame.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.ChineseJunkModel;
import minelio.hundred_years_war.main.entity.entities.navy.ChineseJunkEntity;

public final class ChineseJunkRenderer extends NavyMobRenderer<ChineseJunkEntity, ChineseJunkModel<ChineseJunkEntity>> {

    /**
     * Namespaced to hundred_years_war, so this resolves inside the mod's assets; one shared
     * location for every junk.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/chinese_junk.png");

    public ChineseJunkRenderer(final EntityRendererProvider.Context context) {
        // The 6 goes to NavyMobRenderer unchanged.
        super(context, new ChineseJunkModel<>(context.bakeLayer(ChineseJunkModel.LAYER_LOCATION)), 6);
        // The key matches the texture file's base name.
        this.addLayer(new ShipAppearanceLayer<>(this, "chinese_junk"));
    }

    @Override
    public ResourceLocation getTextureLocation(final ChineseJunkEntity ship) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(
            final ChineseJunkEntity ship,
            final PoseStack pose,
            final float age,
            final float bodyYaw,
            final float partialTick,
            final float scale
    ) {
        // No super call, and age, bodyYaw and scale are ignored, so orientation depends only on
        // the ship and partialTick through GalleyRenderPose.
        GalleyRenderPose.apply(ship, pose, partialTick);
    }

    @Override
    protected void scale(final ChineseJunkEntity ship, final PoseStack pose, final float partialTick) {
        // Same factor on x, y and z, so proportions hold; a model scale of 0.5 halves every
        // dimension.
        pose.scale(ship.getModelScale(), ship.getModelScale(), ship.getModelScale());
    }
}
