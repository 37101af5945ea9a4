/*
 * Poses a spear-carrying humanoid each frame in two passes: the shared humanoid animation runs
 * first with damped limb swing, and spear-specific arm and leg offsets are then laid on top. Three
 * checks are made up front: whether the offhand shield is raised, whether a Better Combat attack
 * animation is playing, and whether the entity is riding a horse. These checks, together with the
 * early returns, pick the mounted, defensive-block or pike branch.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

/**
 * 枪将模型。
 * 持枪姿态和防御/格挡姿态都在这里处理。
 */
public class SpearManModel<T extends SpearManEntity> extends HywHumanoidModel<T> {

    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "spear_man"),
            "main"
    );

    public SpearManModel(ModelPart root) {
        // Defaults slim to false.
        this(root, false);
    }

    public SpearManModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    public static LayerDefinition createBodyLayer() {
        return HywHumanoidModel.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // A shield counts only while the entity is actively using an item with a shield-like
        // offhand; merely carrying one leaves this false.
        boolean usingShield = entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem());
        boolean hasActiveBetterCombatAttackAnimation = BetterCombatClientIntegration.hasActiveAttackAnimation(entity);
        boolean mounted = entity.getVehicle() instanceof AbstractHorse;
        // 左臂只在实际举盾时使用格挡姿态。
        this.leftArmPose = usingShield ? HumanoidModel.ArmPose.BLOCK : HumanoidModel.ArmPose.EMPTY;
        // Passing one sixth of the swing amount makes the base walk cycle far smaller; the pike
        // branch below multiplies leg pitch by 6 to restore the legs only.
        super.setupAnim(entity, limbSwing, limbSwingAmount / 6.0f, ageInTicks, netHeadYaw, headPitch);

        if (mounted) {
            // 骑马时保留基础姿态，不再叠加持枪姿态。
            return;
        }

        // The defensive pose applies only when no shield is raised and no attack animation plays,
        // and returning here skips every pike adjustment.
        if (entity.isDefensiveBlockPoseActive() && !usingShield && !hasActiveBetterCombatAttackAnimation) {
            HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
            return;
        }

        ItemStack heldWeapon = entity.getMainHandItem();
        if (!heldWeapon.isEmpty() && WeaponTypeHelper.isPikeLikeWeapon(heldWeapon)) {
            // Better Combat 攻击动画播放时，不叠加持枪待战的手臂补偿。
            if (entity.shouldHoldWeaponVertically() && !hasActiveBetterCombatAttackAnimation) {
                // These absolute values replace whatever the base pass set, fixing the right arm
                // for a vertical carry.
                this.rightArm.xRot = -0.8F;
                this.rightArm.yRot = 0.1F;
                this.rightArm.zRot = 0.0F;
            } else if (!hasActiveBetterCombatAttackAnimation) {
                // These are added to the base pose rather than replacing it, so the walk cycle
                // still shows through the right arm.
                this.rightArm.xRot += -0.15F;
                this.rightArm.yRot += -0.15F;
                this.rightArm.zRot += -0.15F;
                this.rightArm.x += 0.25F;
                this.rightArm.z += 2F;
                this.leftLeg.xRot *= 6.0F;
                this.rightLeg.xRot *= 6.0F;
                if (!usingShield) {
                    // Left pitch follows the already-adjusted right arm: a base right xRot of 0.2
                    // becomes 0.05, giving the left arm -0.45.
                    this.leftArm.xRot = this.rightArm.xRot - 0.5F;
                    this.leftArm.yRot += 0.5F;
                    this.leftArm.zRot += 0.5F;
                    this.leftArm.x += -2F;
                    this.leftArm.y += 1F;
                    this.leftArm.z += -2F;
                }
            }
        }
        // Every unmounted path that did not return early reaches this call, so whatever it sets
        // lands after the pike offsets.
        HywHumanoidModelAnimations.applyDefensiveBlockPose(this, entity);
    }
}
