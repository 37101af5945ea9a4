/*
 * Gun-holding pose for the matchlock man, applied after the base humanoid animation so its arm
 * rotations override it. While an item is in use, both arms aim forward, with yaw mirrored by main
 * arm. Otherwise the arms are zeroed and the crossbow-hold animation positions them.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class MatchlockManModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "matchlock_man"), "main");

    public MatchlockManModel(ModelPart root) {
        this(root, false);
    }

    public MatchlockManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (entity.isUsingItem()) {
            boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            // The forearm is the main arm and the backarm is the other one. Their yaws are
            // opposite in sign, so both turn toward the same aim line.
            ModelPart forearm = rightHanded ? this.rightArm : this.leftArm;
            ModelPart backarm = rightHanded ? this.leftArm : this.rightArm;
            forearm.yRot = (rightHanded ? -0.8F : 0.8F);
            // -0.97079635 rad is about -55.6 degrees. The back arm is 0.2 rad less raised, at
            // about -0.77.
            forearm.xRot = -0.97079635F;
            backarm.yRot = (rightHanded ? 0.8F : -0.8F);
            backarm.xRot = forearm.xRot + 0.2F;
        }
        // When not in use, the weapon is held crossbow-style. The boolean tells
        // animateCrossbowHold which arm is the main one, and the head part is passed so head pitch
        // can shape the arms.
        if (!entity.isUsingItem()) {
            this.rightArm.xRot = 0.0F;
            this.rightArm.yRot = 0.0F;
            this.leftArm.xRot = 0.0F;
            this.leftArm.yRot = 0.0F;
            boolean isRightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            if (isRightHanded) {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, true);
            } else {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, false);
            }
        }

    }
}
