/*
 * Wraps the standard humanoid animation for the wood elf siege engineer.
 * StandingVehicleAnimationHelper prepares the engineer pose before the parent animation runs and
 * finalizes it after, so the parent's limb motion falls between the two steps.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.utils.StandingVehicleAnimationHelper;

/**
 * WoodElfSiegeEngineerModel——精灵攻城工程师的自定义3D模型
 * <p>
 * 继承自HywHumanoidModel，
 * 并在每次动画设置前后通过StandingVehicleAnimationHelper准备和收尾工程师姿势。
 */
public class WoodElfSiegeEngineerModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    public WoodElfSiegeEngineerModel(ModelPart root) {
        // Uses the classic-width arms (slim = false).
        this(root, false);
    }

    public WoodElfSiegeEngineerModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * 获取模型层定义，复用HywHumanoidModel的标准人型身体部件
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * 摆动动画逻辑——在工程师姿势的准备与收尾之间调用父类动画
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // The order matters: anything the helper finalizes after super.setupAnim overrides what
        // the parent wrote, and its preparation is in place before the parent runs.
        StandingVehicleAnimationHelper.prepareEngineerPose(this, entity);
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        StandingVehicleAnimationHelper.finalizeEngineerPose(this, entity);
    }
}
