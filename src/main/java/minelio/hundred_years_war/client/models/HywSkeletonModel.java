/*
 * Biped with the vanilla skeleton's thin limbs (64x32 skeleton texture), for the mod's skeleton
 * units. It is also built on the skeleton armour layers. A skeleton holding a bow while aggressive
 * aims it with both arms; one holding anything else while aggressive raises its weapon arm and
 * sways. The generic charge overlay from HywHumanoidModelAnimations runs last.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

public class HywSkeletonModel<T extends Mob> extends HumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "hyw_skeleton"), "main");

    public HywSkeletonModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        return SkeletonModel.createBodyLayer();
    }

    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
        this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        ItemStack mainHand = entity.getMainHandItem();
        if (mainHand.getItem() instanceof BowItem && entity.isAggressive()) {
            if (entity.getMainArm() == HumanoidArm.RIGHT) {
                this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            } else {
                this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
        }
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        ItemStack mainHand = entity.getMainHandItem();
        if (entity.isAggressive() && !(mainHand.getItem() instanceof BowItem)) {
            // Weapon arm raised and swinging with the attack, as vanilla skeletons do in melee.
            float swing = Mth.sin(this.attackTime * Mth.PI);
            float eased = Mth.sin((1.0F - (1.0F - this.attackTime) * (1.0F - this.attackTime)) * Mth.PI);
            ModelPart weaponArm = entity.getMainArm() == HumanoidArm.RIGHT ? this.rightArm : this.leftArm;
            weaponArm.zRot = 0.0F;
            weaponArm.yRot = (weaponArm == this.rightArm ? -1.0F : 1.0F) * (0.1F - swing * 0.6F);
            weaponArm.xRot = -Mth.HALF_PI - swing * 1.2F + eased * 0.4F;
            ModelPart otherArm = weaponArm == this.rightArm ? this.leftArm : this.rightArm;
            otherArm.zRot = 0.0F;
            otherArm.yRot = (weaponArm == this.rightArm ? 1.0F : -1.0F) * (0.1F - swing * 0.6F);
            otherArm.xRot = -0.4F;
        }
        HywHumanoidModelAnimations.applyGenericChargePose(this, entity, ageInTicks);
    }
}
