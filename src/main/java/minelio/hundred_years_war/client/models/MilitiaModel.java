/*
 * Militia model: the shared humanoid geometry, with the left arm raised into the block pose while
 * an item is in use and the defensive block overlay from HywHumanoidModelAnimations. The bandit and
 * desert raider soldier models extend it and reuse its layer definition.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MilitiaModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "militia"), "main");

    public MilitiaModel(ModelPart root) {
        this(root, false);
    }

    public MilitiaModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Set before the parent animation so its arm-pose step applies the block pose.
        this.leftArmPose = entity.isUsingItem() ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }
}
