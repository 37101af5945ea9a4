/*
 * Humanoid model for a firearm carrier that, after the shared humanoid animation, aims the weapon
 * while the entity is using an item and otherwise holds it in a crossbow-style rest pose.
 * Subclasses can override shouldPreserveBasePose to keep the parent's pose untouched.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HandgonneManModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "handgonne_man"), "main");

    public HandgonneManModel(ModelPart part) {
        this(part, false);
    }

    public HandgonneManModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Checked after the parent runs, so a subclass that returns true keeps the parent's pose;
        // this class always returns false.
        if (this.shouldPreserveBasePose(entity)) {
            return;
        }

        if (entity.isUsingItem()) {
            boolean isRightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            ModelPart firearmArm = isRightHanded ? this.rightArm : this.leftArm;
            ModelPart supportArm = isRightHanded ? this.leftArm : this.rightArm;
            // Both arms yaw 0.8 rad in opposite directions, with signs flipped by handedness; the
            // support arm is pitched 0.2 rad less, so with -0.97079635 it ends at about -0.7708.
            firearmArm.yRot = isRightHanded ? -0.8F : 0.8F;
            firearmArm.xRot = -0.97079635F;
            supportArm.yRot = isRightHanded ? 0.8F : -0.8F;
            supportArm.xRot = firearmArm.xRot + 0.2F;
        }

        if (!entity.isUsingItem()) {
            // Zeroing clears the rotations the parent left before the hold pose is applied.
            this.rightArm.xRot = 0.0f;
            this.rightArm.yRot = 0.0f;
            this.leftArm.xRot = 0.0f;
            this.leftArm.yRot = 0.0f;

            boolean isRightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            // The flag tells the crossbow hold which arm is the main arm; the two branches differ
            // only in that value.
            if (isRightHanded) {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, true);
            } else {
                AnimationUtils.animateCrossbowHold(this.rightArm, this.leftArm, this.head, false);
            }
        }
    }

    protected boolean shouldPreserveBasePose(T entity) {
        return false;
    }

}
