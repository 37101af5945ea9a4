/*
 * Zombie-style model for the giant entity that slows its leg swing to 80% and raises both arms
 * whenever the giant has a target or a position target.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelPart;

import minelio.hundred_years_war.main.entity.entities.HywGiantEntity;

public class HywGiantModel extends HywZombieModel<HywGiantEntity> {
    public HywGiantModel(ModelPart root) {
        super(root);
    }

    @Override
    public void setupAnim(HywGiantEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Scaling both swing values by 0.8 makes the stride slower and shorter than the parent's.
        super.setupAnim(entity, limbSwing * 0.8F, limbSwingAmount * 0.8F, ageInTicks, netHeadYaw, headPitch);
        boolean shouldRaiseArms = entity.getHasTarget() || entity.hasPositionTarget();
        AnimationUtils.animateZombieArms(this.leftArm, this.rightArm, shouldRaiseArms, this.attackTime, ageInTicks);
    }

}
