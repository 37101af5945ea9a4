/*
 * Model for bow-armed desert raiders. Both arm poses are chosen before the base animation runs:
 * bow-and-arrow while an item is in use, empty otherwise.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;

public class DesertRaiderArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_archer"), "main"
    );

    public DesertRaiderArcherModel(ModelPart root) {
        this(root, false);
    }

    public DesertRaiderArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * The pose fields are written on every call, so nothing carries over between frames.
     */
    @Override
    public void setupAnim(T livingEntity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        if (livingEntity.isUsingItem()) {
            if (livingEntity instanceof ArcherEntity) {
                final ArcherEntity archerEntity = (ArcherEntity) livingEntity;
                // When the archer's use angle is 0, headPitch is forced to -45 before being passed
                // down, so the head tilts up instead of following the real look pitch.
                if (archerEntity.getUseAngle() == 0){
                    headPitch = -45;
                }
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
