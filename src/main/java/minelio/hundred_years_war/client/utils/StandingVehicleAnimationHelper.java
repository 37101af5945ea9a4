/*
 * Adjusts humanoid model poses on the client for entities riding vehicles. shouldUseStandingPose
 * decides whether a rider is drawn standing. That happens when its mount is a slamming boss, or
 * when its multi-seat seat has a STANDING pose. For siege engineers looking through a spyglass,
 * prepareEngineerPose sets the arm poses and crouching before the model animates.
 * finalizeEngineerPose then aims the spyglass arm along the head. applyStandingVehicleMotion adds
 * a walk-like limb swing to riders in standing engineer seats, driven by the mount's walk
 * animation or its turning rate.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.siege.EngineerOperatedSiegeEntity;
import minelio.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;

public final class StandingVehicleAnimationHelper {
    /**
     * Radian offsets for the spyglass arm relative to the head. Y is subtracted for the right arm
     * and added for the left, and X is subtracted from the head's pitch.
     */
    private static final float SPYGLASS_ROT_Y = 0.2617994f;
    private static final float SPYGLASS_ROT_X = 1.9198622f;
    private static final float SPYGLASS_CROUCH_EXTRA_X = 0.0f;

    private StandingVehicleAnimationHelper() {
    }

    /**
     * A slamming boss mount forces the standing pose whatever the seat is. A rider whose seat is
     * not found defaults to SITTING, so only an explicit STANDING seat returns true.
     */
    public static boolean shouldUseStandingPose(LivingEntity livingEntity) {
        if (isBossSlamPassenger(livingEntity)) {
            return true;
        }
        Entity vehicle = livingEntity.getVehicle();
        if (vehicle instanceof MultiSeatVehicle msv) {
            return msv.getSeatForEntity(livingEntity).map(MultiSeatVehicle.Seat::getPose).orElse(MultiSeatVehicle.SeatPose.SITTING) == MultiSeatVehicle.SeatPose.STANDING;
        }
        return false;
    }

    public static boolean isBossSlamPassenger(LivingEntity livingEntity) {
        Entity vehicle = livingEntity.getVehicle();
        return vehicle instanceof DesertRaiderBossEntity boss && boss.isSlamming();
    }

    /**
     * Sets only the pose enum, not rotations. The used hand is mapped to a physical arm, so
     * left-handed entities raise the correct side.
     */
    public static void applySpyglassArmPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!entity.isUsingItem()) {
            return;
        }
        InteractionHand hand = entity.getUsedItemHand();
        ItemStack item = entity.getItemInHand(hand);
        if (!item.is(Items.SPYGLASS)) {
            return;
        }
        HumanoidArm arm = getUsedArm(entity, hand);
        if (arm == HumanoidArm.RIGHT) {
            model.rightArmPose = HumanoidModel.ArmPose.SPYGLASS;
        } else {
            model.leftArmPose = HumanoidModel.ArmPose.SPYGLASS;
        }
    }

    /**
     * Both arm poses are reset to EMPTY first, so a pose set earlier on the same model does not
     * persist when no spyglass is in use.
     */
    public static void prepareEngineerPose(HumanoidModel<?> model, LivingEntity entity) {
        model.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        model.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        model.crouching = shouldUseEngineerCrouchPose(entity);
        applySpyglassArmPose(model, entity);
    }

    /**
     * Writes arm rotations directly, so these values would be replaced if the model's own
     * animation setup ran afterward. It applies only under the same crouch condition that
     * prepareEngineerPose uses.
     */
    public static void finalizeEngineerPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!shouldUseEngineerCrouchPose(entity)) {
            return;
        }
        if (!entity.isUsingItem() || !entity.getUseItem().is(Items.SPYGLASS)) {
            return;
        }
        // Pitch is the head pitch minus SPYGLASS_ROT_X, clamped to [-2.4, 3.3]. For example, a
        // head xRot of 0 gives about -1.92.
        float xRot = Mth.clamp(model.head.xRot - SPYGLASS_ROT_X - SPYGLASS_CROUCH_EXTRA_X, -2.4f, 3.3f);
        HumanoidArm arm = getUsedArm(entity, entity.getUsedItemHand());
        if (arm == HumanoidArm.RIGHT) {
            model.rightArm.xRot = xRot;
            model.rightArm.yRot = model.head.yRot - SPYGLASS_ROT_Y;
        } else {
            model.leftArm.xRot = xRot;
            model.leftArm.yRot = model.head.yRot + SPYGLASS_ROT_Y;
        }
    }

    /**
     * Adds to the existing limb rotations rather than replacing them. Only riders of standing
     * engineer seats whose mount is a LivingEntity are affected.
     */
    public static void applyStandingVehicleMotion(HumanoidModel<?> model, LivingEntity livingEntity, float animationTime) {
        if (!shouldAnimateStandingSeatMotion(livingEntity)) {
            return;
        }
        Entity vehicle = livingEntity.getVehicle();
        if (!(vehicle instanceof LivingEntity mountedLivingEntity)) {
            return;
        }

        float walkAmount = Mth.clamp(mountedLivingEntity.walkAnimation.speed(), 0.0f, 1.0f);
        float limbSwing = mountedLivingEntity.walkAnimation.position();
        float yawDelta = Mth.wrapDegrees(vehicle.getYRot() - vehicle.yRotO);
        // Turning alone contributes at most 0.18. A 30-degree yaw change gives 30 / 75 = 0.4,
        // which is clamped to 0.18.
        float turnAmount = Mth.clamp(Math.abs(yawDelta) / 75.0f, 0.0f, 0.18f);
        float motionAmount = Math.max(walkAmount, turnAmount);
        if (motionAmount < 0.01f) {
            return;
        }
        // When turning dominates, the phase comes from animationTime instead of the mount's limb
        // position. For example, walk 0.05 and turn 0.18 gives limbSwing = animationTime * 0.18.
        if (turnAmount > walkAmount + 0.01f) {
            limbSwing = animationTime * motionAmount;
        }
        // The PI offsets put the right arm in phase with the left leg, and the left arm with the
        // right leg. Arm amplitude works out to motionAmount radians, and leg amplitude to 1.4
        // times that.
        float rightArmSwing = Mth.cos(limbSwing * 0.6662f + (float) Math.PI) * 2.0f * motionAmount * 0.5f;
        float leftArmSwing = Mth.cos(limbSwing * 0.6662f) * 2.0f * motionAmount * 0.5f;
        float rightLegSwing = Mth.cos(limbSwing * 0.6662f) * 1.4f * motionAmount;
        float leftLegSwing = Mth.cos(limbSwing * 0.6662f + (float) Math.PI) * 1.4f * motionAmount;

        // An arm holding a raised spyglass keeps its aim instead of swinging.
        if (!isUsingMainhandSpyglass(livingEntity)) {
            model.rightArm.xRot += rightArmSwing;
        }
        if (!isUsingOffhandSpyglass(livingEntity)) {
            model.leftArm.xRot += leftArmSwing;
        }
        model.rightLeg.xRot += rightLegSwing;
        model.leftLeg.xRot += leftLegSwing;
    }

    private static boolean isUsingMainhandSpyglass(LivingEntity livingEntity) {
        return livingEntity.isUsingItem()
                && livingEntity.getUsedItemHand() == InteractionHand.MAIN_HAND
                && livingEntity.getMainHandItem().is(Items.SPYGLASS);
    }

    private static boolean isUsingOffhandSpyglass(LivingEntity livingEntity) {
        return livingEntity.isUsingItem()
                && livingEntity.getUsedItemHand() == InteractionHand.OFF_HAND
                && livingEntity.getOffhandItem().is(Items.SPYGLASS);
    }

    private static HumanoidArm getUsedArm(LivingEntity entity, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND) {
            return entity.getMainArm();
        }
        // The off hand is always the arm opposite the main arm.
        return entity.getMainArm() == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    private static boolean shouldUseEngineerCrouchPose(LivingEntity entity) {
        return entity instanceof SiegeEngineer
                && entity.getVehicle() instanceof EngineerOperatedSiegeEntity
                && entity.isUsingItem()
                && entity.getUseItem().is(Items.SPYGLASS);
    }

    /**
     * Narrower than shouldUseStandingPose: the seat must be both STANDING and ENGINEER type, and a
     * boss slam does not count.
     */
    private static boolean shouldAnimateStandingSeatMotion(LivingEntity livingEntity) {
        Entity vehicle = livingEntity.getVehicle();
        if (!(vehicle instanceof MultiSeatVehicle msv)) {
            return false;
        }
        return msv.getSeatForEntity(livingEntity)
                .map(seat -> seat.getPose() == MultiSeatVehicle.SeatPose.STANDING
                        && seat.getType() == MultiSeatVehicle.SeatType.ENGINEER)
                .orElse(false);
    }
}
