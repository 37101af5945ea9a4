/*
 * Humanoid model for a desert raider siege engineer that wraps the shared humanoid animation
 * between two helper calls, one that prepares an engineer pose before it and one that finalizes
 * the pose after it.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class DesertRaiderSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public DesertRaiderSiegeEngineerModel(ModelPart part) {
        this(part, false);
    }

    public DesertRaiderSiegeEngineerModel(ModelPart part, boolean slim) {
        super(part, slim);
    }

    public static net.minecraft.client.model.geom.builders.LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // The order matters: preparation must come before the parent animation and finalization
        // after it, so the finalize step acts on the pose the parent produced.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
