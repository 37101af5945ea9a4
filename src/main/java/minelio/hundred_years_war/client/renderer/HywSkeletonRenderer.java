/*
 * Draws skeleton-style units for any BaseCombatEntity using HywSkeletonModel and the vanilla
 * skeleton texture. A skeleton-shaped armor layer and a layer that shows an item carried on the
 * back sit on top of the body.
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
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/**
 * Typed on BaseCombatEntity rather than one entity class, so one renderer can be registered for
 * several entity types.
 */
public class HywSkeletonRenderer extends HumanoidMobRenderer<BaseCombatEntity, HywSkeletonModel<BaseCombatEntity>> {

    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new HywSkeletonModel<>(context.bakeLayer(HywSkeletonModel.LAYER_LOCATION)), 0.5f);
        // The raw casts let SkeletonModel serve as the armor model, giving the armor skeleton limb
        // proportions.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)), context.getModelManager()));
        // The back-item layer receives the item-in-hand renderer, which it needs to draw stacks.
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(BaseCombatEntity entity) {
        return SKELETON_LOCATION;
    }
}
