/*
 * Adjusts HumanoidModel.setupAnim for entities that StandingVehicleAnimationHelper says should
 * stand on a vehicle, and for IronMageEntity holding staff-pose items. The head injection saves
 * the riding flag and clears it for standing entities, so vanilla posing treats them as not
 * riding. The return injection then adds standing-vehicle motion and staff arm poses and restores
 * the flag. The two fields carry state from head to return within one call.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;
import minelio.hundred_years_war.main.entity.entities.IronMageEntity;
import minelio.hundred_years_war.main.utils.IronsSpellbooksIntegration;

@Mixin(HumanoidModel.class)
public class HumanoidModelMixin {
   /**
    * Riding flag saved at the head; written back only when ridingStateModified is true, so
    * unmodified calls never touch the model's flag.
    */
   private boolean originalRidingState = false;
   private boolean ridingStateModified = false;

    /**
     * 在setupAnim开始前，临时移除riding状态来防止骑马动画
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
   private void onSetupAnimStart(LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
      HumanoidModel<?> self = (HumanoidModel<?>)(Object)this;
      this.originalRidingState = self.riding;
      this.ridingStateModified = false;
      if (StandingVehicleAnimationHelper.shouldUseStandingPose(livingEntity)) {
         self.riding = false;
         this.ridingStateModified = true;
      }
   }

    /**
     * 在setupAnim结束后，恢复原始的riding状态
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("RETURN"))
   private void onSetupAnimEnd(LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
      HumanoidModel<?> self = (HumanoidModel<?>)(Object)this;
      if (StandingVehicleAnimationHelper.shouldUseStandingPose(livingEntity)) {
         StandingVehicleAnimationHelper.applyStandingVehicleMotion(self, livingEntity, ageInTicks);
      }

      if (livingEntity instanceof IronMageEntity) {
         this.applyIronMageStaffArmPose(self, livingEntity);
      }

      // Restoring comes last, after the standing motion and staff pose have been applied while
      // riding was still cleared.
      if (this.ridingStateModified) {
         self.riding = this.originalRidingState;
      }
   }

    private void applyIronMageStaffArmPose(HumanoidModel<?> model, LivingEntity entity) {
        HumanoidArm mainArm = entity.getMainArm();
        this.applyStaffArmPoseIfNeeded(model, entity.getMainHandItem(), mainArm);
        // The off hand belongs to the arm opposite the main arm, so a left-handed mage's off-hand
        // staff poses the right arm.
        this.applyStaffArmPoseIfNeeded(model, entity.getOffhandItem(), mainArm.getOpposite());
   }

    private void applyStaffArmPoseIfNeeded(HumanoidModel<?> model, ItemStack stack, HumanoidArm arm) {
        if (!IronsSpellbooksIntegration.isStaffArmPoseItem(stack)) {
            return;
        }

        ModelPart modelArm = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Blends 85% of the way from the current pitch toward -0.8975979 plus half the head pitch.
        // With arm and head pitch at 0, the result is 0.85 × -0.8975979 ≈ -0.763.
        modelArm.xRot = Mth.lerp(0.85F, modelArm.xRot, -0.8975979F + model.head.xRot / 2.0F);
   }
}
