/*
 * Renders the skeleton mounted archer like HywSkeletonRenderer: the skeleton model with the
 * vanilla skeleton texture, skeleton-proportioned armour, and the item carried on the back.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMountedArcherEntity;

public class SkeletonMountedArcherRenderer extends HumanoidMobRenderer<HywSkeletonMountedArcherEntity, HywSkeletonModel<HywSkeletonMountedArcherEntity>> {
    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SkeletonMountedArcherRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5F);
        // The raw casts let SkeletonModel serve as the armour model, as in HywSkeletonRenderer.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)), context.getModelManager()));
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywSkeletonMountedArcherEntity entity) {
        return SKELETON_LOCATION;
    }
}
