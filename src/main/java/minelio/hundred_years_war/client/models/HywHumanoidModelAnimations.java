/*
 * Static pose helpers that overwrite arm rotations, in radians, on a humanoid model whose base
 * animation has already run. Each helper checks entity state first: BaseCombatEntity flags, the
 * held items, handedness, and whether Better Combat is playing an attack. If a check fails, the
 * helper returns without touching the model. Callers must run these after the base setupAnim, or
 * it will overwrite them. Defensive blocking picks a pike, dual-wield or single-weapon layout, and
 * the crossed block pose reuses the dual-wield one.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.DualFormArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywWitherSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.MilitiaEntity;
import minelio.hundred_years_war.main.entity.entities.ShieldmanEntity;
import minelio.hundred_years_war.main.item.PaviseShieldItem;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public final class HywHumanoidModelAnimations {
    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private HywHumanoidModelAnimations() {
    }

    /**
     * Raises the off-hand arm only while a BaseCombatEntity reports its shield raised above. It
     * sets all three rotations absolutely, replacing whatever the base animation produced.
     */
    public static void applyShieldGuardPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof BaseCombatEntity unit) || !unit.isShieldRaisedAbove()) {
            return;
        }

        // The shield is held in the arm opposite the main arm.
        boolean useLeftArm = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart shieldArm = useLeftArm ? model.leftArm : model.rightArm;

        ItemStack offhand = entity.getOffhandItem();
        // A vanilla shield or a pavise gets 90 degrees and any other off-hand item gets 100. The
        // next line turns this into radians, so 90 becomes about -1.571 once negated.
        float raiseDegrees = offhand.is(Items.SHIELD) || (offhand.getItem() instanceof PaviseShieldItem)
            ? 90.0F
            : 100.0F;
        shieldArm.xRot = -raiseDegrees * ((float) Math.PI / 180F);
        // The yaw and roll signs flip with the chosen arm, so the pose mirrors for left-handed and
        // right-handed entities.
        shieldArm.yRot = useLeftArm ? 0.4F : -0.4F;
        shieldArm.zRot = useLeftArm ? -0.3F : 0.3F;
    }

    /**
     * Lifts the right arm overhead with a slow sway while a BaseCombatEntity is charging. Every
     * check below must pass, or the model keeps its base pose.
     */
    public static void applyGenericChargePose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof BaseCombatEntity unit)) {
            return;
        }
        // An attack, a swing, the block pose, Epic Fight or a Better Combat attack animation all
        // take precedence over the charge pose.
        if (!unit.isGenericCharging()
            || !unit.canUseGenericCharge()
            || unit.isAttacking()
            || entity.swinging
            || unit.isDefensiveBlockPoseActive()
            || unit.usingEpicFight()
            || BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }
        // Only right-handed entities qualify, because only rightArm is written below.
        if (entity.getMainArm() != HumanoidArm.RIGHT) {
            return;
        }

        boolean supportsChargePose = entity instanceof MilitiaEntity
            || entity instanceof ShieldmanEntity
            || entity instanceof DualFormArcherEntity
            || entity instanceof HywSkeletonEntity
            || entity instanceof HywWitherSkeletonEntity;
        if (!supportsChargePose) {
            return;
        }

        ItemStack mainHandStack = entity.getMainHandItem();
        ItemStack offhandStack = entity.getOffhandItem();
        if (!WeaponTypeHelper.isSingleHandedMeleeWeapon(mainHandStack)) {
            return;
        }
        // The off hand must be empty or hold something shield-like, so dual-wielders are excluded.
        if (!offhandStack.isEmpty() && !WeaponTypeHelper.isShieldLikeItem(offhandStack)) {
            return;
        }
        if (entity.isUsingItem() && entity.getUsedItemHand() == InteractionHand.MAIN_HAND) {
            return;
        }

        // -1.8849558 rad is -108 degrees. The cosine adds ±0.15 rad with a period of 2π/0.09,
        // about 70 ticks. The yaw 0.15707964 is 9 degrees.
        model.rightArm.xRot = -1.8849558F + Mth.cos(ageInTicks * 0.09F) * 0.15F;
        model.rightArm.yRot = 0.15707964F;
        model.rightArm.zRot = 0.0F;
    }

    /**
     * Holds an axe ready while a BaseCombatEntity has a target and is not swinging or in the block
     * pose.
     */
    public static void applyAxeReadyPose(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (entity instanceof BaseCombatEntity combatEntity && combatEntity.isDefensiveBlockPoseActive()) {
            return;
        }
        if (!(entity instanceof BaseCombatEntity combatEntity)
            || !combatEntity.getHasTarget()
            || entity.swinging) {
            return;
        }

        ItemStack mainHand = entity.getMainHandItem();
        if (mainHand.isEmpty() || !WeaponTypeHelper.isAxeLikeWeapon(mainHand)) {
            return;
        }
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }

        // With attackTime fixed at 1.0, both swingSin and easedSwingSin are sin(π), which is about
        // 0. The added terms therefore barely change xRot, leaving mostly the sway.
        float attackTime = 1.0F;
        float swingSin = Mth.sin(attackTime * (float) Math.PI);
        float easedSwingSin = Mth.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        model.rightArm.zRot = 0.0F;
        model.rightArm.yRot = 0.15707964F;

        HumanoidArm humanoidArm = entity.getMainArm();
        // Both branches write rightArm. A right-handed entity gets the raised sway of the charge
        // pose. Otherwise the arm swings ±0.5 rad around rest at 0.19 rad per tick.
        if (humanoidArm == HumanoidArm.RIGHT) {
            model.rightArm.xRot = -1.8849558F + Mth.cos(ageInTicks * 0.09F) * 0.15F;
            model.rightArm.xRot += swingSin * 2.2F - easedSwingSin * 0.4F;
        } else {
            model.rightArm.xRot = Mth.cos(ageInTicks * 0.19F) * 0.5F;
            model.rightArm.xRot += swingSin * 1.2F - easedSwingSin * 0.4F;
        }
        // bobArms layers the idle arm bob over the rotations just set.
        AnimationUtils.bobArms(model.rightArm, model.leftArm, ageInTicks);
    }

    /**
     * Block pose for a BaseCombatEntity whose defensive block flag is set. It steps aside for
     * actual shield use, Better Combat attacks and charge-only weapons.
     */
    public static void applyDefensiveBlockPose(HumanoidModel<?> model, LivingEntity entity) {
        if (!(entity instanceof BaseCombatEntity combatEntity) || !combatEntity.isDefensiveBlockPoseActive()) {
            return;
        }

        // While the entity is using an item and holds a shield-like off-hand item, the model's own
        // shield pose is left in place.
        if (entity.isUsingItem() && WeaponTypeHelper.isShieldLikeItem(entity.getOffhandItem())) {
            return;
        }
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }

        ItemStack offhand = entity.getOffhandItem();
        // The entity counts as dual-wielding when the off hand holds anything that is not
        // shield-like.
        boolean dualWieldMelee = !offhand.isEmpty() && !WeaponTypeHelper.isShieldLikeItem(offhand);
        if (WeaponTypeHelper.isChargeOnlyWeapon(entity.getMainHandItem())) {
            return;
        }

        // The pike arms are chosen by main arm. The support arm is posed only when the off hand is
        // empty, so an occupied off hand keeps its base pose.
        if (WeaponTypeHelper.isPikeLikeWeapon(entity.getMainHandItem())) {
            boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
            ModelPart weaponArm = rightHanded ? model.rightArm : model.leftArm;
            ModelPart supportArm = rightHanded ? model.leftArm : model.rightArm;
            weaponArm.xRot = -1.25F;
            weaponArm.yRot = rightHanded ? -0.35F : 0.35F;
            weaponArm.zRot = rightHanded ? -0.85F : 0.85F;
            if (offhand.isEmpty()) {
                supportArm.xRot = -1.35F;
                supportArm.yRot = rightHanded ? 0.45F : -0.45F;
                supportArm.zRot = rightHanded ? 0.35F : -0.35F;
            }
        } else if (dualWieldMelee) {
            applyDualWieldBlockPose(model);
        } else {
            // This branch writes rightArm regardless of main arm.
            applySingleWeaponBlockPose(model);
        }
    }

    public static void applyCrossedBlockPose(HumanoidModel<?> model) {
        applyDualWieldBlockPose(model);
    }

    /**
     * Crosses both arms mirror-wise with a wider yaw (0.95 rad) than the dual-wield block (0.55
     * rad).
     */
    public static void applySkillChargeCrossedPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.25F;
        model.rightArm.yRot = -0.95F;
        model.rightArm.zRot = 0.55F;
        model.leftArm.xRot = -1.25F;
        model.leftArm.yRot = 0.95F;
        model.leftArm.zRot = -0.55F;
    }

    private static void applySingleWeaponBlockPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.05F;
        model.rightArm.yRot = -0.65F;
        model.rightArm.zRot = 0.25F;
    }

    /**
     * The two arms are exact mirrors: the yaw and roll signs flip and the pitch stays shared.
     */
    private static void applyDualWieldBlockPose(HumanoidModel<?> model) {
        model.rightArm.xRot = -1.05F;
        model.rightArm.yRot = -0.55F;
        model.rightArm.zRot = 0.35F;
        model.leftArm.xRot = -1.05F;
        model.leftArm.yRot = 0.55F;
        model.leftArm.zRot = -0.35F;
    }
}
