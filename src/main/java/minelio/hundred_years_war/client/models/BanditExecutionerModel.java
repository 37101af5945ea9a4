/*
 * Humanoid model for bandit executioners. It applies the shared axe-ready pose every frame, and
 * while the entity is spinning it switches to a fixed whirlwind pose with both arms held straight
 * out.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;

public class BanditExecutionerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_executioner"),
        "main"
    );

    public BanditExecutionerModel(ModelPart root) {
        this(root, false);
    }

    public BanditExecutionerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The axe pose comes after the parent animation, and the whirlwind pose after that, so
        // each step overwrites the one before it.
        HywHumanoidModelAnimations.applyAxeReadyPose(this, livingEntity, ageInTicks);
        if (livingEntity instanceof BanditExecutionerEntity axeman && axeman.isSpinning()) {
            applyWhirlwindPose();
        }
    }

    private void applyWhirlwindPose() {
        // Body, head and leg yaw are zeroed so the pose points straight ahead of the entity.
        this.body.yRot = 0.0F;
        this.head.xRot = 0.0F;
        this.head.yRot = 0.0F;

        // An xRot of -π/2 lifts each arm level, pointing straight forward.
        this.rightArm.xRot = (float) -Math.PI / 2.0F;
        this.leftArm.xRot = (float) -Math.PI / 2.0F;
        this.rightArm.yRot = -0.22F;
        this.leftArm.yRot = 0.45F;
        this.rightArm.zRot = -0.08F;
        this.leftArm.zRot = 0.08F;

        this.rightLeg.yRot = 0.0F;
        this.leftLeg.yRot = 0.0F;

        // The hat is synced last, after the head has been reset.
        this.hat.copyFrom(this.head);
    }
}
