/*
 * Player-shaped model for the puppet entities. It picks arm poses by puppet class before
 * PlayerModel animates, and for crossbow puppets it also rewrites the arms afterwards. The shared
 * defensive block pose is applied last, so it can override every branch.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.puppets.BowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.CrossbowPuppetEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.MeleePuppetEntity;

// Animates the puppet types: MeleePuppet, BowPuppet and CrossbowPuppet
public class PuppetModel<T extends LivingEntity> extends PlayerModel<T> {
    /**
     * The slim flag goes to PlayerModel and selects the arm width.
     */
    public PuppetModel(ModelPart modelPart, boolean slim) {
        super(modelPart, slim);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Melee puppets raise the left arm into the block pose only while using an item. The right
        // arm pose is not assigned here.
        if (entity instanceof MeleePuppetEntity) {
            if (entity.isUsingItem()) {
                this.leftArmPose = HumanoidModel.ArmPose.BLOCK;
            } else {
                this.leftArmPose = HumanoidModel.ArmPose.EMPTY;

            }
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } else if (entity instanceof BowPuppetEntity bowManEntity) {
            // While a bow is drawn at use angle 0, headPitch is replaced by -45 before it reaches
            // super. This tilts the head up at the moment the draw begins.
            if (bowManEntity.isUsingItem() && bowManEntity.getUseAngle() == 0) {
                headPitch = -45.0F;
            }

            if (bowManEntity.isUsingItem()) {
                this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
                this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else {
                this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
                this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
            }
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        } else if (entity instanceof CrossbowPuppetEntity) {
            // The charge pose is set only while an item is in use. Otherwise, after the base
            // animation, the arms are zeroed and the crossbow-hold animation positions them by
            // main arm.
            if (entity.isUsingItem()) {
                this.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
                this.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE;
            }
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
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
        } else {
            super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        }

        // Runs after every branch, and does nothing unless the entity is a BaseCombatEntity in its
        // defensive block pose.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }
}
