/*
 * Draws a wither skeleton spellcaster with the vanilla wither skeleton texture, scaled to 1.2
 * times size. Armor uses HywSkeletonModel baked from the wither skeleton armor layers, and
 * charge-spell and spellbook accessory layers are added on top. After the normal render, a
 * compatibility helper draws extra spell visuals with the same pose stack and buffer.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.IronChargeSpellLayer;
import minelio.hundred_years_war.client.renderer.layers.IronSpellbookAccessoryLayer;
import minelio.hundred_years_war.client.utils.HywIronSpellNpcVisualCompat;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonMageEntity;

public class HywWitherSkeletonMageRenderer extends HumanoidMobRenderer<HywWitherSkeletonMageEntity, HywSkeletonModel<HywWitherSkeletonMageEntity>> {

    private static final ResourceLocation WITHER_SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/wither_skeleton.png");

    public HywWitherSkeletonMageRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        // Unlike the plain skeleton mage, these armor models are typed HywSkeletonModel instances,
        // so no raw casts are needed.
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_INNER_ARMOR)),
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    @Override
    public void render(HywWitherSkeletonMageEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Runs after super.render has restored the pose stack, so the 1.2 body scale does not
        // carry into the helper's drawing.
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(HywWitherSkeletonMageEntity entity) {
        return WITHER_SKELETON_LOCATION;
    }

    @Override
    protected void scale(HywWitherSkeletonMageEntity entity, PoseStack poseStack, float partialTicks) {
        // Applied during the body render before the model is drawn, so body, armor and layers all
        // grow by the same factor. A 2-block-tall base model renders about 2.4 blocks tall.
        poseStack.scale(1.2F, 1.2F, 1.2F);
    }
}
