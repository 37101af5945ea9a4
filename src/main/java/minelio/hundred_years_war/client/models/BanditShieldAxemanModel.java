/*
 * Humanoid model for the bandit shield axeman. It raises the left arm into a blocking pose while
 * the entity is using an item and its offhand holds a shield-like item. It then runs the base
 * humanoid animation and overlays an axe ready pose from HywHumanoidModelAnimations.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class BanditShieldAxemanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "bandit_shield_axeman"),
            "main"
    );

    public BanditShieldAxemanModel(ModelPart root) { this(root, false); }
    public BanditShieldAxemanModel(ModelPart root, boolean slim) { super(root, slim); }
    public static LayerDefinition createBodyLayer() { return HywHumanoidModel.createBodyLayer(); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        boolean block = entity.isUsingItem()
                && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        // Assigned on every call and before super.setupAnim reads it, so a BLOCK pose from an
        // earlier frame never lingers once the entity stops blocking.
        this.leftArmPose = block ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Runs after the base animation so the axe pose adjusts the arm rotations that setupAnim
        // has just produced.
        HywHumanoidModelAnimations.applyAxeReadyPose(this, entity, ageInTicks);
    }
}
