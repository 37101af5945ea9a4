/*
 * Model for crossbow units. While the entity is using an item, both arms take the vanilla
 * crossbow-charge pose. Otherwise the arm rotations from the base animation are replaced with the
 * vanilla crossbow hold, mirrored by main arm.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class CrossbowmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "crossbowman"), "main"
    );

    /**
     * Defaults to the non-slim arm width.
     */
    public CrossbowmanModel(ModelPart root) {
        this(root, false);
    }

    public CrossbowmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // The arm poses are set before super so the base animation applies the charge pose. They
        // are never reset here, so a later call keeps the last pose that was set.
        if (entity.isUsingItem()) {
            this.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            this.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        if (!entity.isUsingItem()) {
            // Zeroes the arm X/Y rotations before the hold helper poses them, so walk swing
            // doesn't leak into the aiming pose.
            this.rightArm.xRot = 0f;
            this.rightArm.yRot = 0f;
            this.leftArm.xRot = 0f;
            this.leftArm.yRot = 0f;
            // The boolean passed to animateCrossbowHold picks which arm holds the crossbow;
            // right-handed passes true.
            boolean isRightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            if (isRightHanded) {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, true);
            } else {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, false);
            }
        }
    }
}
