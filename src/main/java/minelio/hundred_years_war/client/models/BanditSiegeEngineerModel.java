/*
 * Humanoid model for the bandit siege engineer that wraps the standard humanoid animation in two
 * StandingVehicleAnimationHelper calls. One call prepares the engineer pose before setupAnim runs
 * and the other finalizes it afterwards, so the order prepare, base animation, finalize has to be
 * kept.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class BanditSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public BanditSiegeEngineerModel(ModelPart root) { this(root, false); }
    public BanditSiegeEngineerModel(ModelPart root, boolean slim) { super(root, slim); }
    public static LayerDefinition createBodyLayer() { return HywHumanoidModel.createBodyLayer(); }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
