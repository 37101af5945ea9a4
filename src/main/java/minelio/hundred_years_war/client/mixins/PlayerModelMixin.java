/*
 * Makes the player model hold a handgonne or matchlock in the crossbow-hold pose, for the main
 * hand on the entity's main arm and the off hand on the other arm.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.main.item.HandgonneItem;
import minelio.hundred_years_war.main.item.MatchlockItem;

@Mixin(PlayerModel.class)
public class PlayerModelMixin<T extends LivingEntity> {

    /**
     * Injected at HEAD so the poses are already set when the rest of setupAnim reads them. This
     * hook only overrides them, so a hand without a firearm keeps whatever pose it already had.
     * The main hand is mapped to the entity's main arm and the off hand to the other arm.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("HEAD"))
    private void setupAnimHandgonne(LivingEntity livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        PlayerModel<LivingEntity> model = (PlayerModel<LivingEntity>) (Object) this;
        ItemStack mainHandItem = livingEntity.getItemInHand(InteractionHand.MAIN_HAND);
        ItemStack offHandItem = livingEntity.getItemInHand(InteractionHand.OFF_HAND);

        boolean mainHandHasFirearm = mainHandItem.getItem() instanceof HandgonneItem || mainHandItem.getItem() instanceof MatchlockItem;
        boolean offHandHasFirearm = offHandItem.getItem() instanceof HandgonneItem || offHandItem.getItem() instanceof MatchlockItem;

        boolean rightHanded = livingEntity.getMainArm() == HumanoidArm.RIGHT;

        if (rightHanded ? mainHandHasFirearm : offHandHasFirearm) {
            model.rightArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
        if (rightHanded ? offHandHasFirearm : mainHandHasFirearm) {
            model.leftArmPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;
        }
    }
}
