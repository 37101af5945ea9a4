/*
 * Engineer model that wraps the base humanoid animation between two helper calls, one that
 * prepares the pose before and one that finalizes it after. It defines no layer location of its
 * own and returns the shared humanoid geometry.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

public class SiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public SiegeEngineerModel(ModelPart root) {
        this(root, false);
    }

    public SiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The order is kept on purpose: the finalize step runs after super.setupAnim, so nothing
        // the base animation writes can overwrite its result.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
