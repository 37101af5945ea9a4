/*
 * Draws the skeleton siege engineer on its own model with the vanilla skeleton texture, plus
 * skeleton-shaped armor and a layer that shows an item carried on the back. Unlike the generic
 * skeleton renderer, it is typed to one entity and one model class.
 */
package minelio.hundred_years_war.client.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.models.HywSkeletonSiegeEngineerModel;
import minelio.hundred_years_war.client.renderer.layers.SkeletonItemInBackLayer;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;

public class HywSkeletonSiegeEngineerRenderer extends HumanoidMobRenderer<HywSkeletonSiegeEngineerEntity, HywSkeletonSiegeEngineerModel> {

    private static final ResourceLocation SKELETON_LOCATION = ResourceLocation.parse("textures/entity/skeleton/skeleton.png");

    public HywSkeletonSiegeEngineerRenderer(EntityRendererProvider.Context context) {
        // The model is baked from the engineer's own layer location, not from the shared skeleton
        // layer.
        super(context, new HywSkeletonSiegeEngineerModel(context.bakeLayer(HywSkeletonSiegeEngineerModel.LAYER_LOCATION)), 0.5F);
        // Armor models are skeleton models cast raw to HumanoidModel, so the armor fits the thin
        // skeleton limbs.
        this.addLayer(new HumanoidArmorLayer(this,
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_INNER_ARMOR)),
                (HumanoidModel) new SkeletonModel(context.bakeLayer(ModelLayers.SKELETON_OUTER_ARMOR)), context.getModelManager()));
        // The back-item layer takes the item-in-hand renderer to draw carried stacks; it is added
        // after the armor, so it draws after it.
        this.addLayer(new SkeletonItemInBackLayer<>(this, context.getItemInHandRenderer()));
    }

    @Override
    public ResourceLocation getTextureLocation(HywSkeletonSiegeEngineerEntity entity) {
        return SKELETON_LOCATION;
    }
}
