/*
 * Poses the archer model for drawing a bow while its entity is using an item, and clears both arm
 * poses otherwise.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.main.entity.entities.ArcherEntity;

public class ArcherModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    /**
     * Main and slim variants of the archer layer share the same geometry builders from the parent
     * model.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer"), "main");
    public static final ModelLayerLocation SLIM_LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "archer"), "slim");

    public ArcherModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    public static LayerDefinition createSlimBodyLayer() {
        return HywHumanoidModel.createSlimBodyLayer();
    }

    @Override
    public void setupAnim(T livingEntity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The cast means this model may only be used for ArcherEntity instances while they are
        // using an item. A use angle of 0 forces the head pitch to -45 before the parent applies
        // it.
        if (livingEntity.isUsingItem() && ((ArcherEntity)livingEntity).getUseAngle() == 0) {
            headPitch = -45.0F;
        }

        // Both arm poses are reassigned on every call, so no pose carries over from a previous
        // frame.
        if (livingEntity.isUsingItem()) {
            this.rightArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            this.leftArmPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
        } else {
            this.rightArmPose = HumanoidModel.ArmPose.EMPTY;
            this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        }

        super.setupAnim(livingEntity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
