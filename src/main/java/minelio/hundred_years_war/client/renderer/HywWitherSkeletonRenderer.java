/*
 * Renders the mod's wither skeleton like the wither skeleton mage without its spell layers: the
 * skeleton model at 1.2 times size with the vanilla wither skeleton texture, armour baked from the
 * wither skeleton armour layers, and the item carried on the back.
 */
package minelio.hundred_years_war.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonEntity;

public class HywWitherSkeletonRenderer extends HumanoidMobRenderer<HywWitherSkeletonEntity, HywSkeletonModel<HywWitherSkeletonEntity>> {
    private static final ResourceLocation WITHER_SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/wither_skeleton.png");

    public HywWitherSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5F);
        this.addLayer(new HumanoidArmorLayer<>(this,
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_INNER_ARMOR)),
                new HywSkeletonModel<>(context.bakeLayer(ModelLayers.WITHER_SKELETON_OUTER_ARMOR)),
                context.getModelManager()));
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywWitherSkeletonEntity entity) {
        return WITHER_SKELETON_LOCATION;
    }

    @Override
    protected void scale(HywWitherSkeletonEntity entity, PoseStack poseStack, float partialTicks) {
        poseStack.scale(1.2F, 1.2F, 1.2F);
    }
}
