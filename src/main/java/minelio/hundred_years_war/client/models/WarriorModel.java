/*
 * Reuses the standard humanoid layer and its animation for a warrior. After the parent has run, it
 * overrides the right arm into a raised-axe pose in one case only: the entity is a
 * BaseCombatEntity with a target, is not in the defensive block pose, is not swinging, holds an
 * axe-like main-hand item, and has no Better Combat attack animation playing. Idle arm bobbing is
 * then added on top.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * WarriorModel——战士的自定义3D模型
 * <p>
 * 继承自HywHumanoidModel，
 * 并新增了对斧类武器的持斧姿势支持。
 */
public class WarriorModel<T extends LivingEntity> extends HywHumanoidModel<T> {
    /**
     * Identifies the warrior layer; createBodyLayer returns the shared humanoid mesh for it.
     */
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "warrior"), "main");

    /**
     * 构造函数——使用传统粗壮臂型
     */
    public WarriorModel(ModelPart root) {
        // Uses the classic-width arms (slim = false).
        this(root, false);
    }

    /**
     * 构造函数——支持纤细臂型切换
     */
    public WarriorModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    /**
     * 获取模型层定义，复用HywHumanoidModel的标准人型身体部件
     */
    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    /**
     * 摆动动画逻辑——在父类HywHumanoidModel基础上，
     * 新增了有目标时斧类武器的举斧姿势
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (entity instanceof BaseCombatEntity combatEntity
                && combatEntity.getHasTarget()
                && !combatEntity.isDefensiveBlockPoseActive()
                && !entity.swinging) {
            ItemStack mainHandItem = entity.getMainHandItem();
            if (!mainHandItem.isEmpty() && WeaponTypeHelper.isAxeLikeWeapon(mainHandItem)) {
                // Tested after the axe check, so the parent's arms are kept while a Better Combat
                // attack plays.
                if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
                    return;
                }
                // With attackTime fixed at 1.0, both sin(π) terms below come out about zero, so
                // the pose rests on the constant and the cosine sway.
                float attackTime = 1.0F;

                float sinAttack = Mth.sin(attackTime * Mth.PI);
                float sinAttackSq = Mth.sin(
                        (1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * Mth.PI);

                // 斧类武器的特殊举斧姿势（从上方劈下）
                this.rightArm.zRot = 0.0F;
                this.rightArm.yRot = 0.15707964F; // 9度

                var mainArm = entity.getMainArm();
                if (mainArm == HumanoidArm.RIGHT) {
                    // About -108 degrees on the right arm, plus a ±0.15 rad sway with a period of
                    // 2π/0.09, about 70 ticks.
                    this.rightArm.xRot = -1.8849558F + Mth.cos(ageInTicks * 0.09F) * 0.15F;
                    this.rightArm.xRot += sinAttack * 2.2F - sinAttackSq * 0.4F;
                } else {
                    // For a left main arm, the right arm only swings ±0.5 rad around zero, with a
                    // period of about 33 ticks.
                    this.rightArm.xRot = Mth.cos(ageInTicks * 0.19F) * 0.5F;
                    this.rightArm.xRot += sinAttack * 1.2F - sinAttackSq * 0.4F;
                }

                AnimationUtils.bobArms(this.rightArm, this.leftArm, ageInTicks);
            }
        }
    }
}
