/*
 * Model for the camel-mounted desert archer. Both arm poses are set before the base animation
 * runs: bow-and-arrow while an item is in use, empty otherwise.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.HywSkeletonArcherEntity;

public class DesertRaiderCamelArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_camel_archer"), "main"
    );

    public DesertRaiderCamelArcherModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderCamelArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * The pose fields are rewritten on every call, so a finished draw falls back to empty arms on
     * the next frame.
     */
    @Override
    public void setupAnim(T livingEntity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        if (livingEntity.isUsingItem()) {
            // Only a skeleton-archer entity with use angle 0 gets headPitch forced to -45, which
            // tilts the head up in place of the real look pitch.
            if (livingEntity instanceof HywSkeletonArcherEntity archerEntity && archerEntity.getUseAngle() == 0) {
                headPitch = -45;
            }

            this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        super.setupAnim(livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
