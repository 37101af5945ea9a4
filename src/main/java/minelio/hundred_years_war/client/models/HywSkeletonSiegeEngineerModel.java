/*
 * Skeleton siege engineer: skeleton geometry with the engineer's operating pose. As in
 * SiegeEngineerModel, StandingVehicleAnimationHelper prepares the pose before the base animation
 * and finishes it afterwards.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonSiegeEngineerEntity;

/**
 * Skeleton geometry with the engineer's operating pose; it is built from the same 64x32 skeleton
 * layer as HywSkeletonModel.
 */
public class HywSkeletonSiegeEngineerModel extends HywSkeletonModel<HywSkeletonSiegeEngineerEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "hyw_skeleton_siege_engineer"), "main");

    public HywSkeletonSiegeEngineerModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        return HywSkeletonModel.createBodyLayer();
    }

    @Override
    public void setupAnim(HywSkeletonSiegeEngineerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // prepareEngineerPose runs before the skeleton animation and finalizeEngineerPose after
        // it. Whatever the finalize step sets therefore outlasts what HywSkeletonModel.setupAnim
        // applies, including its aggressive weapon-arm pose and the generic charge overlay.
        // Swapping the calls would let those overwrite the engineer's pose.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
