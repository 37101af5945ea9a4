/*
 * Renders the Japanese atakebune through NavyMobRenderer with its baked model, a 6.0 shadow
 * radius, a ShipAppearanceLayer named "japanese_atakebune" and a single texture for all instances.
 * Each frame the hull pose is delegated to GalleyRenderPose and the scale is taken from the
 * entity.
 */
package minelio.hundred_years_war.client.renderer.navy;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.navy.JapaneseAtakebuneModel;
import minelio.hundred_years_war.main.entity.entities.navy.JapaneseAtakebuneEntity;

public final class JapaneseAtakebuneRenderer extends NavyMobRenderer<JapaneseAtakebuneEntity, JapaneseAtakebuneModel<JapaneseAtakebuneEntity>> {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "textures/entity/navy/japanese_atakebune.png");

    public JapaneseAtakebuneRenderer(EntityRendererProvider.Context context) {
        super(context, new JapaneseAtakebuneModel<>(context.bakeLayer(JapaneseAtakebuneModel.LAYER_LOCATION)), 6.0f);
        addLayer(new ShipAppearanceLayer<>(this, "japanese_atakebune"));
    }

    @Override
    public ResourceLocation getTextureLocation(JapaneseAtakebuneEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void setupRotations(JapaneseAtakebuneEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick, float scale) {
        // Vanilla's yaw and age values are ignored; the shared pose interpolates the entity's own
        // previous and current yaw and adds draft and rocking.
        GalleyRenderPose.apply(entity, poseStack, partialTick);
    }

    @Override
    protected void scale(JapaneseAtakebuneEntity entity, PoseStack poseStack, float partialTick) {
        poseStack.scale(entity.getModelScale(), entity.getModelScale(), entity.getModelScale());
    }
}
