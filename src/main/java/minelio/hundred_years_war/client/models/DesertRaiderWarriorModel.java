/*
 * Humanoid model for a desert raider warrior that puts the left arm into the block pose whenever
 * the entity is using an item while holding a shield-like item in its off hand.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderWarriorModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_warrior"),
                    "main"
            );

    public DesertRaiderWarriorModel(ModelPart part) {
        super(part, false);
    }

    public DesertRaiderWarriorModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // Unlike the shieldman model, neither the used hand nor the main arm is checked, so using
        // the main-hand item while carrying a shield also counts, and the block pose always goes
        // to the left arm.
        boolean usingShield = entity.isUsingItem()
                && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        leftArmPose = usingShield
                ? net.minecraft.client.model.HumanoidModel.ArmPose.BLOCK
                : net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
