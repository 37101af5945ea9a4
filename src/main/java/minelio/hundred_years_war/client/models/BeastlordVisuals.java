package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

import minelio.hundred_years_war.client.army.ArmyPossessionClient;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastlordEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class BeastlordVisuals {

    private BeastlordVisuals() {
    }

    /**
     * Returns the entity itself when it is a beastlord, or the appearance entity of a possessing
     * client player; otherwise null. Callers compare the result against the rendered entity to
     * tell the direct case from the possessed one.
     */
    private static BanditBeastlordEntity unit(LivingEntity rendered) {
        if (rendered instanceof BanditBeastlordEntity boss) {
            return boss;
        }
        if (rendered instanceof AbstractClientPlayer player
                && ArmyPossessionClient.appearanceEntity(player) instanceof BanditBeastlordEntity boss) {
            return boss;
        }
        return null;
    }

    /**
     * True only for a right-handed beastlord whose main-hand stack is the greataxe and counts as
     * the boss's intrinsic equipment.
     */
    private static boolean usesAxe(LivingEntity rendered) {
        BanditBeastlordEntity boss = unit(rendered);
        ItemStack stack = rendered.getMainHandItem();
        return boss != null
                && rendered.getMainArm() == HumanoidArm.RIGHT
                && stack.is(HywItemRegistry.BEASTLORD_GREATAXE.get())
                && boss.isIntrinsicEquipmentStack(stack);
    }

    /**
     * The `==` check matches only the exact off-hand instance, so an equal copy of the horn drawn
     * elsewhere is rejected. The horn counts only in the left hand of a right-main-arm beastlord.
     */
    public static boolean usesHorn(LivingEntity rendered, ItemStack stack, HumanoidArm hand) {
        BanditBeastlordEntity boss = unit(rendered);
        return boss != null
                && hand == HumanoidArm.LEFT
                && rendered.getMainArm() == HumanoidArm.RIGHT
                && stack == rendered.getOffhandItem()
                && stack.is(HywItemRegistry.BEASTLORD_WAR_HORN.get())
                && boss.isIntrinsicEquipmentStack(stack);
    }

    /**
     * Gives the ticks elapsed in the current beast skill, with partial-tick smoothing. A possessed
     * player always gets 0 because unit returns the appearance entity, not the player. A null boss
     * also gets 0, since `rendered != null` short-circuits first.
     */
    static float hornProgress(LivingEntity rendered, float age) {
        BanditBeastlordEntity boss = unit(rendered);
        if (rendered != boss
                || !boss.isUsingBeastSkill()
                || BetterCombatClientIntegration.hasActiveAttackAnimation(rendered)) {
            return 0.0F;
        }
        // The summoning skill runs 30 ticks and the other skill runs 20, so progress counts up as
        // skillTicks counts down. Example: duration 20, skillTicks 15 and partial 0.5 give 5.5.
        int duration = boss.isSummoning() ? 30 : 20;
        float partial = Mth.clamp(age - rendered.tickCount, 0.0F, 1.0F);
        return Mth.clamp(duration - boss.getSkillTicks() + partial, 0.0F, duration);
    }

    /**
     * Maps progress to a 0..1 raise that is complete at 8 ticks; progress 4 gives 0.5.
     */
    private static float hornRaise(LivingEntity rendered, float age) {
        return Mth.clamp(hornProgress(rendered, age) / 8.0F, 0.0F, 1.0F);
    }

    /**
     * Rotates the horn from the rest orientation toward the call orientation by the raise
     * fraction. After 8 ticks it also rolls up to π about the (6, 1, 0) axis, reaching the full
     * roll at 12 ticks. The translate, rotate, scale and translate steps must keep this order,
     * because each one acts in the space left by the previous step.
     */
    public static void applyHornGrip(PoseStack pose, LivingEntity rendered, float age) {
        float progress = hornProgress(rendered, age);
        float raise = Mth.clamp(progress / 8.0F, 0.0F, 1.0F);
        pose.translate(2.0F / 32.0F, 0.56737F, -4.0F / 32.0F);
        Quaternionf rest = new Quaternionf()
                .rotationZYX(0.0F, -(float)Math.PI / 2.0F, (float)Math.PI)
                .rotateZ(-0.012499349F);
        Quaternionf call = new Quaternionf()
                .rotationZYX(-0.8734478F,
                        0.34065047F,
                        -3.086581F)
                .rotateZ(-0.012499349F);
        // Smoothstep roll that starts once the horn is fully raised.
        float roll = Mth.clamp((progress - 8.0F) / 4.0F, 0.0F, 1.0F);
        // Smoothstep easing: at progress 10, roll = 0.5, and 0.5·0.5·(3−1) stays 0.5; at progress
        // 9, 0.25 becomes about 0.156.
        roll = roll * roll * (3.0F - 2.0F * roll);
        pose.mulPose(rest.slerp(call, raise).rotateAxis((float)Math.PI * roll, 6.0F, 1.0F, 0.0F));
        pose.translate(-0.016893212F, 0.1520389F, 0.0F);
        float displayCompensation = 0.98287773F;
        pose.scale(displayCompensation, displayCompensation, displayCompensation);
        pose.translate(0.0F, -6.0F / 32.0F, -2.0F / 32.0F);
    }

    public static void apply(HumanoidModel<?> model, LivingEntity rendered, float age) {
        BanditBeastlordEntity boss = unit(rendered);
        if (boss == null) {
            return;
        }

        // Spreads the legs 2° outward, only while standing normally, so riding, crouching and
        // swimming poses are left alone.
        if (!model.riding && !model.crouching && model.swimAmount == 0.0F) {
            model.rightLeg.zRot += 2.0F * (float)Math.PI / 180.0F;
            model.leftLeg.zRot -= 2.0F * (float)Math.PI / 180.0F;
        }

        // A Better Combat animation owns the arms here, so any stored horn pose is cleared and
        // every later override is skipped.
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(rendered)) {
            BeastlordAxeGrip.clearHornPose(rendered);
            return;
        }

        // When the two-hand grip has posed the arms, the horn and one-hand swing overrides must
        // not run.
        if (BeastlordAxeGrip.applyTwoHandPose(model, rendered, age)) {
            return;
        }

        if (usesHorn(rendered, rendered.getOffhandItem(), HumanoidArm.LEFT)
                && boss.isUsingBeastSkill()
                && rendered == boss) {
            float raise = hornRaise(rendered, age);
            model.body.yRot = 0.0F;
            model.leftArm.x = model.leftArm.getInitialPose().x;
            model.leftArm.y = model.leftArm.getInitialPose().y;
            model.leftArm.z = model.leftArm.getInitialPose().z;
            // The arm lifts up to -115° in X and -80° in Z, scaled by raise; the head is zeroed
            // and the hat copied so both stay facing forward.
            model.leftArm.xRot = -2.0071287F * raise;
            model.leftArm.yRot = 0.0F;
            model.leftArm.zRot = -1.3962634F * raise;
            model.head.xRot = 0.0F;
            model.head.yRot = 0.0F;
            model.hat.copyFrom(model.head);
            return;
        }

        if (!usesAxe(rendered)) {
            return;
        }

        // Stays -1 unless a swing is active. The direct beastlord reads its attack AnimationState
        // (accumulated time / 100). A possessed player maps its 0..1 attack progress onto the same
        // 0..14 timeline.
        float elapsed = -1.0F;
        if (rendered == boss && boss.getStartAttacking() && boss.attackAnimationState.isStarted()) {
            boss.attackAnimationState.updateTime(age, 1.0F);
            elapsed = boss.attackAnimationState.getAccumulatedTime() / 100.0F;
        } else if (rendered != boss && rendered.swinging) {
            elapsed = rendered.getAttackAnim(Mth.clamp(age - rendered.tickCount, 0.0F, 1.0F)) * 14.0F;
        }
        if (elapsed < 0.0F) {
            return;
        }

        // Resets the arm positions and body twist so the vanilla swing offsets don't stack on the
        // keyframed angles.
        model.body.yRot = 0.0F;
        model.rightArm.x = model.rightArm.getInitialPose().x;
        model.rightArm.z = model.rightArm.getInitialPose().z;
        model.leftArm.x = model.leftArm.getInitialPose().x;
        model.leftArm.z = model.leftArm.getInitialPose().z;

        float[] from;
        float[] to;
        float blend;
        // Timeline: 0–4 rest→windup, 4–6 windup→sweep, 6–10 sweep→follow, 10–14 follow→rest, held
        // at rest after 14. Example: elapsed 5 gives blend 0.5 between WINDUP and SWEEP, so the X
        // angle is 87.5°.
        if (elapsed < 4.0F) {
            from = REST;
            to = WINDUP;
            blend = elapsed / 4.0F;
        } else if (elapsed < 6.0F) {
            from = WINDUP;
            to = SWEEP;
            blend = (elapsed - 4.0F) / 2.0F;
        } else if (elapsed < 10.0F) {
            from = SWEEP;
            to = FOLLOW;
            blend = (elapsed - 6.0F) / 4.0F;
        } else {
            from = FOLLOW;
            to = REST;
            blend = Mth.clamp((elapsed - 10.0F) / 4.0F, 0.0F, 1.0F);
        }
        // Converts degrees to radians; X and Y are negated and Z is not, so the keyframe tables
        // store positive lift values.
        model.rightArm.xRot = -Mth.lerp(blend, from[0], to[0]) * 0.017453292F;
        model.rightArm.yRot = -Mth.lerp(blend, from[1], to[1]) * 0.017453292F;
        model.rightArm.zRot = Mth.lerp(blend, from[2], to[2]) * 0.017453292F;
    }

    /**
     * Keyframe arm angles in degrees, ordered {x, y, z}.
     */
    private static final float[] REST = {0.0F, 0.0F, 4.0F};
    private static final float[] WINDUP = {110.0F, -10.0F, 8.0F};
    private static final float[] SWEEP = {65.0F, -25.0F, 5.0F};
    private static final float[] FOLLOW = {15.0F, -20.0F, 5.0F};
}
