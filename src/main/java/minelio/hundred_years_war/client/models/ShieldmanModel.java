/*
 * Shieldman model whose only added behaviour is putting the left arm into the vanilla block pose
 * while an item is in use. All other posing comes from HywHumanoidModel.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ShieldmanModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "shieldman"), "main");

    public ShieldmanModel(ModelPart root) {
        this(root, false);
    }

    public ShieldmanModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The pose is set before super because the base animation reads it. The left arm is used
        // regardless of main arm. Resetting it to EMPTY keeps the block pose from carrying into
        // frames where nothing is in use.
        if (entity.isUsingItem()) {
            this.leftArmPose = HumanoidModel.ArmPose.BLOCK;
        } else {
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
