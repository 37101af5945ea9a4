/*
 * Draws a skeleton spellcaster with the vanilla skeleton texture on HywSkeletonModel. On top of
 * the body it adds skeleton-shaped armor, a charge-spell layer and a spellbook accessory layer.
 * After the normal render, a compatibility helper draws extra spell visuals using the same pose
 * stack, buffer and partial tick.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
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
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMageEntity;

public class HywSkeletonMageRenderer extends HumanoidMobRenderer<HywSkeletonMageEntity, HywSkeletonModel<HywSkeletonMageEntity>> {

    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonMageRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        // Raw HumanoidArmorLayer with SkeletonModel instances cast to HumanoidModel, so the armor
        // takes the thinner skeleton proportions rather than player ones.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)), context.getModelManager()));
        // These layers are added after the armor, so they draw after it in the layer list.
        this.addLayer(new IronChargeSpellLayer<>(this));
        this.addLayer(new IronSpellbookAccessoryLayer<>(this, context.getItemRenderer()));
    }

    @Override
    public void render(HywSkeletonMageEntity entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
        // Called after super.render, once the pose stack is back in its outer state, so the
        // helper's drawing does not inherit the body's transforms.
        HywIronSpellNpcVisualCompat.renderSpellHelper(entity, poseStack, buffer, partialTicks);
    }

    @Override
    public ResourceLocation getTextureLocation(HywSkeletonMageEntity entity) {
        return SKELETON_LOCATION;
    }
}
