/*
 * Model for the desert raider commander. It raises the left arm into the vanilla block pose while
 * a shield-like off-hand item is in use, and otherwise leaves the base humanoid animation as it
 * is.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class DesertRaiderCommanderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider_commander"), "main"
    );

    public DesertRaiderCommanderModel(ModelPart root) {
        super(root, false);
    }

    public DesertRaiderCommanderModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Both conditions must hold: the entity is using an item and its off-hand is shield-like.
        // The right arm pose is never touched here.
        boolean usingShield = entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        this.leftArmPose = usingShield ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
