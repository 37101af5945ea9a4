/*
 * Priest model, also the base of the iron mage model. It chooses arm poses before the base
 * humanoid animation runs, then overrides the left arm afterwards.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.PriestEntity;

public class PriestModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "priest"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "priest"), "slim");

    public PriestModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only a PriestEntity that is using an item gets the spear-throw pose on its right arm;
        // every other case clears both poses. The poses must be set before super.setupAnim, which
        // reads them during animation.
        if (entity instanceof PriestEntity priest && priest.isUsingItem()) {
            this.rightArmPose = HumanoidModel.ArmPose.THROW_SPEAR;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        } else {
            this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // After the base animation, a PriestEntity's left arm pitch is forced to -0.8 rad and its
        // roll to 0. Yaw is nudged by 0.1 on top of the base value instead of replaced.
        if (entity instanceof PriestEntity) {
            this.leftArm.xRot = -0.8F;
            this.leftArm.yRot += 0.1F;
            this.leftArm.zRot = 0.0F;
        }
    }
}
