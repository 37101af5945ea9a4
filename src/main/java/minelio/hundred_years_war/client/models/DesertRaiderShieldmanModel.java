/*
 * Humanoid model for a desert raider shieldman that puts the shield arm into the block pose while
 * the entity is using a shield-like item held in its off hand, and leaves both arms empty
 * otherwise. The poses are decided before the parent animation runs.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderShieldmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_shieldman"),
                    "main"
            );

    public DesertRaiderShieldmanModel(ModelPart part) {
        this(part, false);
    }

    public DesertRaiderShieldmanModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // All three checks are needed: an off-hand shield that is merely held, or a main-hand item
        // being used, does not count as blocking.
        boolean usingShield = entity.isUsingItem()
                && entity.getUsedItemHand() == net.minecraft.world.InteractionHand.OFF_HAND
                && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        // The shield arm is the one opposite the main arm, so a left-handed entity blocks with its
        // right arm.
        net.minecraft.world.entity.HumanoidArm shieldSide = entity.getMainArm().getOpposite();
        // When blocking, exactly one arm gets BLOCK and the other is reset to EMPTY.
        leftArmPose = usingShield && shieldSide == net.minecraft.world.entity.HumanoidArm.LEFT
                ? net.minecraft.client.model.HumanoidModel.ArmPose.BLOCK
                : net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
        rightArmPose = usingShield && shieldSide == net.minecraft.world.entity.HumanoidArm.RIGHT
                ? net.minecraft.client.model.HumanoidModel.ArmPose.BLOCK
                : net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
