/*
 * Humanoid model for desert raiders that clears both arm poses each frame and, for a dual-form
 * archer using its item, switches both arms to the bow-and-arrow pose. The poses are assigned
 * before calling the parent so its animation pass sees them.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class DesertRaiderModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER_LOCATION =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hundred_years_war", "desert_raider"),
                    "main"
            );

    public DesertRaiderModel(ModelPart part) {
        this(part, false);
    }

    public DesertRaiderModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        boolean isUsingItem = entity.isUsingItem();
        // Reset on every call so a pose set for an earlier frame never carries over; entities that
        // are not dual-form archers always end up with empty arms.
        rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;
        leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.EMPTY;

        if (entity instanceof minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity archer) {
            // While the item is in use with a use angle of exactly 0, the head pitch is overridden
            // to -45, tilting the head upward.
            if (isUsingItem && archer.getUseAngle() == 0) {
                headPitch = -45.0F;
            }
            if (isUsingItem) {
                rightArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.BOW_AND_ARROW;
                leftArmPose = net.minecraft.client.model.HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
        }
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
