/*
 * Poses the beastlord greataxe and its horn on the client when the rendered entity is a
 * BanditBeastlordEntity, or a player whose ArmyPossessionClient appearance entity is one, holding
 * its intrinsic greataxe in the right hand. applyTwoHandPose rewrites both arm rotations for a
 * two-handed grip, and apply and applyHornPlacement transform the item PoseStack to match. All
 * three rebuild the same AxeFrame from attack keyframes, the attack clock and the horn phase. Only
 * applyTwoHandPose advances the horn clock kept in HORN_TRANSITIONS, so it must run before the
 * item passes that read it for the same age.
 */
package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import minelio.hundred_years_war.client.army.ArmyPossessionClient;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditBeastlordEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;

public final class BeastlordAxeGrip {
    /**
     * One-handed grip offset in model pixels; apply shifts it by the brace factor before dividing
     * by 16.
     */
    private static final float GRIP_X = -1.0F;
    private static final float GRIP_Y = 8.281873F;
    private static final float GRIP_Z = -2.5529115F;
    /**
     * Scale applied to the horn sprite's grip offset in applyHornPlacement.
     */
    private static final float HORN_SCALE = 0.5405828F;

    private BeastlordAxeGrip() {}

    /**
     * Resolves the beastlord behind the render: the entity itself, or the appearance entity of a
     * possessed player avatar. Anything else gives null, which callers check before using the
     * result.
     */
    private static BanditBeastlordEntity unit(LivingEntity rendered) {
        if (rendered instanceof BanditBeastlordEntity boss) return boss;
        if (rendered instanceof AbstractClientPlayer avatar
                && ArmyPossessionClient.appearanceEntity(avatar) instanceof BanditBeastlordEntity x) {
            return x;
        }
        return null;
    }

    /**
     * True only for the right-handed main-hand greataxe that the beastlord reports as intrinsic
     * equipment. The stack must be the very main-hand instance (==), so a copy never matches.
     * Swimming, fall flying or an active attack animation from BetterCombatClientIntegration all
     * fall back to normal rendering.
     */
    public static boolean applies(
            LivingEntity rendered,
            ItemStack stack,
            HumanoidArm hand
    ) {
        BanditBeastlordEntity beast = unit(rendered);
        return beast != null
                && hand == HumanoidArm.RIGHT && rendered.getMainArm() == HumanoidArm.RIGHT
                && stack == rendered.getMainHandItem()
                && stack.is(HywItemRegistry.BEASTLORD_GREATAXE.get())
                && beast.isIntrinsicEquipmentStack(stack) && !rendered.isSwimming()
                && !rendered.isFallFlying()
                && !BetterCombatClientIntegration.hasActiveAttackAnimation(rendered);
    }

    /**
     * Point on the axe model, in pixels, that applyTwoHandItem moves onto the frame grip; it is
     * subtracted last so this point ends up at the grip.
     */
    private static final Vector3f TWO_HAND_GRIP = new Vector3f(-1.0F, 9.743048F, -10.839646F);
    /**
     * Attack keys, each {time, grip x, grip y, grip z, hand angle in degrees}. Times run 0 to 14
     * in ascending order, which the key search in frame relies on.
     */
    private static final float[][] TWO_HAND_KEYS = {
            {0.0F, -9.0F, 3.0F, -8.0F, -165.0F},
            {4.0F, -9.0F, -1.0F, -8.0F, -155.0F},
            {6.0F, -9.0F, 3.0F, -8.5F, -170.0F},
            {10.0F, -9.0F, 3.8F, -8.0F, -170.0F},
            {14.0F, -9.0F, 3.0F, -8.0F, -165.0F}
    };

    /**
     * Rolls about Z by hand minus 45 degrees, then applies a fixed turn about the (1,1,0) axis;
     * for example hand -165 gives a Z roll of -210 degrees.
     */
    private static Quaternionf axeRotation(float hand) {
        return new Quaternionf().rotationZ((hand - 45.0F) * (float) (Math.PI / 180.0))
                .rotateAxis(-0.9599311F, 1.0F, 1.0F, 0.0F);
    }

    /** Model-space right-hand grip, axe rotation, left-hand support point and horn phase. */
    private record AxeFrame(
            Vector3f grip,
            Quaternionf rotation,
            Vector3f support,
            float hornPhase
    ) {}

    /** Horn position and rotation, plus the sprite point held in the hand. */
    private record HornPose(
            Vector3f grip,
            Quaternionf rotation,
            Vector3f spriteGrip
    ) {}

    /** Left-arm pivot and rotation together with the horn pose it carries. */
    private record HornMotion(
            Vector3f armPivot,
            Quaternionf armRotation,
            HornPose item
    ) {}

    /**
     * Smoothstep: clamps to 0..1, then applies 3x² − 2x³. For example 0.5 stays 0.5, 0.25 becomes
     * 0.15625, and inputs outside the range stick at 0 or 1.
     */
    private static float smooth(float x) {
        x = net.minecraft.util.Mth.clamp(x, 0.0F, 1.0F);
        return x * x * (3.0F - 2.0F * x);
    }

    /**
     * Rebuilds the rotation a ModelPart applies, composed Z then Y then X, so points can be
     * carried into or out of that part's frame.
     */
    private static Quaternionf partRotation(ModelPart part) {
        return new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
    }

    /**
     * Two-handed only when applies holds for the main hand and the left hand is empty or carries
     * the horn that BeastlordVisuals handles; any other offhand item keeps the one-handed carry.
     */
    private static boolean twoHands(LivingEntity rendered) {
        return applies(rendered, rendered.getMainHandItem(), HumanoidArm.RIGHT)
                && (rendered.getOffhandItem().isEmpty()
                || BeastlordVisuals.usesHorn(rendered, rendered.getOffhandItem(), HumanoidArm.LEFT));
    }

    /** Client-local continuity for the horn arc. */
    private static final Map<LivingEntity, HornTransition> HORN_TRANSITIONS = new WeakHashMap<>();

    /**
     * Per-entity horn state. phase is the last horn phase and lastAge the age it was sampled at,
     * so the phase can be wound down by elapsed age after the skill ends.
     */
    private static final class HornTransition {
        float phase;
        float lastAge;

        HornTransition(float age) {
            this.lastAge = age;
        }
    }

    /**
     * Forgets the stored phase, so the next advancing call starts from nothing.
     */
    public static void clearHornPose(LivingEntity rendered) {
        HORN_TRANSITIONS.remove(rendered);
    }

    /**
     * Returns a phase from 0 to 8. With advance false it only reads the stored phase, so item
     * passes see what applyTwoHandPose computed. While the skill is active the phase follows
     * hornProgress, capped at 8. Once inactive it falls by the age elapsed since the last sample:
     * phase 5 at age 100 becomes 3 at age 102, and the entry is removed at 0.
     */
    private static float hornPhase(LivingEntity rendered, float age, boolean advance) {
        // With no horn in the left hand there is no phase; only the advancing call clears the
        // entry.
        if (!BeastlordVisuals.usesHorn(rendered, rendered.getOffhandItem(), HumanoidArm.LEFT)) {
            if (advance) HORN_TRANSITIONS.remove(rendered);
            return 0.0F;
        }

        HornTransition transition = HORN_TRANSITIONS.get(rendered);
        if (!advance) return transition == null ? 0.0F : transition.phase;

        BanditBeastlordEntity beast = unit(rendered);
        // A possessing avatar never compares equal to its appearance entity, so it never becomes
        // active and its phase only winds down.
        boolean active = rendered == beast
                && beast.isUsingBeastSkill()
                && !BetterCombatClientIntegration.hasActiveAttackAnimation(rendered);

        // With no entry and nothing active there is nothing to wind down, so no entry is created.
        if (transition == null) {
            if (!active) return 0.0F;
            transition = new HornTransition(age);
            HORN_TRANSITIONS.put(rendered, transition);
        }

        transition.phase = active
                ? Math.min(BeastlordVisuals.hornProgress(rendered, age), 8.0F)
                : Math.max(0.0F, transition.phase - Math.max(0.0F, age - transition.lastAge));
        transition.lastAge = age;

        if (!active && transition.phase == 0.0F) HORN_TRANSITIONS.remove(rendered);
        return transition.phase;
    }

    /**
     * Builds the frame for one render. It picks the attack time, interpolates the keys and adds
     * the idle bob. It then derives the left-hand support point, blends toward the horn-lift grip,
     * and finally applies crouch and riding offsets.
     */
    private static AxeFrame frame(
            HumanoidModel<?> model,
            LivingEntity rendered,
            float age,
            boolean advanceHornClock
    ) {
        BanditBeastlordEntity beast = unit(rendered);
        float progress = hornPhase(rendered, age, advanceHornClock);

        // Stays -1 when no attack plays; the idle bob checks this to tell idle from attacking.
        float elapsed = -1.0F;
        // The beastlord's own AnimationState keeps accumulated time in milliseconds, and dividing
        // by 100 maps it onto the 0 to 14 key scale. Only the advancing call steps the clock, so
        // it moves once per frame.
        if (rendered == beast && !beast.isUsingBeastSkill() && beast.getStartAttacking()
                && beast.attackAnimationState.isStarted()) {
            if (advanceHornClock) beast.attackAnimationState.updateTime(age, 1.0F);
            elapsed = beast.attackAnimationState.getAccumulatedTime() / 100.0F;
        } else if (rendered != beast && rendered.swinging) {
            elapsed = rendered.getAttackAnim(net.minecraft.util.Mth.clamp(
                    age - rendered.tickCount, 0.0F, 1.0F)) * 14.0F;
        }
        float attackAge = net.minecraft.util.Mth.clamp(elapsed, 0.0F, 14.0F);

        // At or past the last key the loop ends on the final pair, and smooth clamps t to 1 there.
        float[] from = TWO_HAND_KEYS[0];
        float[] to = TWO_HAND_KEYS[1];
        for (int i = 0; i < TWO_HAND_KEYS.length - 1; i++) {
            from = TWO_HAND_KEYS[i];
            to = TWO_HAND_KEYS[i + 1];
            if (attackAge <= to[0]) break;
        }
        // For example, attackAge 5 stops at keys 4 and 6, and t = smooth(0.5) = 0.5. The grip
        // becomes (-9, 1, -8.25) and hand becomes -162.5.
        float t = smooth((attackAge - from[0]) / (to[0] - from[0]));
        Vector3f grip = new Vector3f(
                net.minecraft.util.Mth.lerp(t, from[1], to[1]),
                net.minecraft.util.Mth.lerp(t, from[2], to[2]),
                net.minecraft.util.Mth.lerp(t, from[3], to[3]));
        float hand = net.minecraft.util.Mth.lerp(t, from[4], to[4]);

        /* Idle bob, applied only while no attack is playing. */
        float settle = 0.12F * net.minecraft.util.Mth.sin(age * 0.09F);
        // settle is also reused for the horn-lift grip below, so the bob continues while the horn
        // is out.
        if (elapsed < 0.0F) grip.y += settle;

        // The support point is copied before the horn blend moves grip, so the left hand keeps
        // following the attack keys. It needs its own crouch and riding offsets because grip only
        // gets them at the end.
        Vector3f supportGrip = new Vector3f(grip);
        if (model.crouching) supportGrip.y += 2.2F;
        if (model.riding) supportGrip.y -= 1.0F;
        // A fixed offset along the rotated axe from the grip, so the support point follows the axe
        // angle.
        Vector3f support = new Vector3f(-10.2F, -10.2F, 0.0F)
                .rotate(axeRotation(hand))
                .add(supportGrip);
        // While the horn is out, the axe is lifted to a rest grip over the first 3 phase units;
        // riding uses a different rest grip and angle.
        if (progress > 0.0F) {
            float lift = smooth(progress / 3.0F);
            grip.lerp(new Vector3f(model.riding ? -9.0F : -11.0F,
                    5.0F + settle, model.riding ? -9.0F : -7.5F), lift);
            hand = net.minecraft.util.Mth.lerp(lift, hand, model.riding ? -180.0F : -165.0F);
        }
        // Added after the horn blend so the crouch and riding offsets hold for every grip.
        if (model.crouching) grip.y += 2.2F;
        if (model.riding) grip.y -= 1.0F;
        return new AxeFrame(grip, axeRotation(hand), support, progress);
    }

    /** Rotates the arm's downward axis from the pivot towards the target point. */
    private static Quaternionf aimRotation(Vector3f pivot, Vector3f target, boolean left) {
        Vector3f offset = new Vector3f(target).sub(pivot);
        /* The left arm gets a small sideways bend. */
        float bend = left ? -1.8F : 0.0F;
        // Makes the rest vector (±1, downward, bend) about as long as the offset, with a floor of
        // 1. For a right arm with offset length 10, downward = √99 ≈ 9.95.
        float downward = (float) Math.sqrt(Math.max(1.0F, offset.lengthSquared() - 1.0F - bend * bend));
        return new Quaternionf().rotationTo(
                new Vector3f(left ? 1.0F : -1.0F, downward, bend), offset);
    }

    /** Places the arm at the pivot and converts the quaternion to its Euler angles. */
    private static void setArm(ModelPart arm, Vector3f pivot, Quaternionf rotation) {
        // Converts the quaternion to Euler angles in the same Z-Y-X order that partRotation
        // rebuilds, so the part reproduces the rotation. The asin argument is clamped against
        // rounding past ±1.
        float x = rotation.x;
        float y = rotation.y;
        float z = rotation.z;
        float w = rotation.w;
        arm.x = pivot.x;
        arm.y = pivot.y;
        arm.z = pivot.z;
        arm.xRot = (float) Math.atan2(
                2.0F * (w * x + y * z),
                1.0F - 2.0F * (x * x + y * y));
        arm.yRot = (float) Math.asin(net.minecraft.util.Mth.clamp(2.0F * (w * y - x * z), -1.0F, 1.0F));
        arm.zRot = (float) Math.atan2(
                2.0F * (w * z + x * y),
                1.0F - 2.0F * (y * y + z * z));
    }

    /** Copy of the frame's left-hand support point. */
    private static Vector3f supportPoint(AxeFrame frame) {
        return new Vector3f(frame.support());
    }

    /**
     * Fixed resting orientation of the horn, shared by the belt pose and the horn as it is raised.
     */
    private static Quaternionf hornRotation() {
        return new Quaternionf().rotationY(-0.61086524F)
                .rotateZ(-1.3962634F).rotateX(-2.0071287F)
                .rotateZ(-0.8734478F).rotateY(0.34065047F)
                .rotateX(-3.086581F).rotateZ(-0.012499349F)
                .rotateAxis((float) Math.PI, 6.0F, 1.0F, 0.0F);
    }

    /** Horn pose with its mouthpiece placed at the target point. */
    private static HornPose hornAtMouth(Vector3f target) {
        Quaternionf rotation = hornRotation();
        // Turns the mouthpiece offset into model space, so subtracting it from the target puts the
        // mouthpiece on the target.
        Vector3f mouthOffset = new Vector3f(3.7840796F, -2.7029138F, 0.0F).rotate(rotation);
        return new HornPose(
                new Vector3f(target).sub(mouthOffset),
                rotation,
                new Vector3f(7.5F, 7.5F, 0.0F));
    }

    private static HornPose belt(HumanoidModel<?> model) {
        /* The horn hangs at the hip and follows the body part. */
        Vector3f mouth = new Vector3f(5.5F, 13.0F, 7.0F)
                .rotate(partRotation(model.body))
                .add(model.body.x, model.body.y, model.body.z);
        // The crouch shift is added in model space after the body rotation.
        if (model.crouching) mouth.add(0.0F, 2.5F, -4.0F);
        return hornAtMouth(mouth);
    }

    /** Aims the free left arm at a point while it handles the horn. */
    private static Quaternionf hornArm(Vector3f pivot, Vector3f target) {
        Vector3f offset = new Vector3f(target).sub(pivot);
        // 5.3225 equals 1.15² + 2², the squared side parts of the rest vector, so, as in
        // aimRotation, the rest vector's length tracks the offset's.
        float downward = (float) Math.sqrt(Math.max(1.0F, offset.lengthSquared() - 5.3225F));
        return new Quaternionf().rotationTo(new Vector3f(-1.15F, downward, -2.0F), offset);
    }

    /**
     * Phases 0 to 3 reach from the axe support point to the belt. Phases 3 to 8 carry the horn
     * from the belt to the mouth along an arc.
     */
    private static HornMotion hornMotion(HumanoidModel<?> model, AxeFrame frame) {
        float phase = frame.hornPhase();
        float lift = smooth(phase / 3.0F);
        float call = smooth((phase - 3.0F) / 5.0F);
        // Left shoulder pivot, lowered when crouching just as in applyTwoHandPose.
        Vector3f pivot = new Vector3f(5.0F, model.crouching ? 5.2F : 2.0F, 0.0F);
        HornPose belt = belt(model);
        Quaternionf toBelt = hornArm(pivot, belt.grip());

        if (phase <= 3.0F) {
            /* Reach from the axe support down to the horn at the belt. */
            Quaternionf idle = aimRotation(pivot, supportPoint(frame), true);
            // The outward Z swing peaks halfway: at phase 1.5, lift is 0.5 and the swing is the
            // full -1.134464 radians, returning to 0 at phase 3.
            return new HornMotion(pivot, new Quaternionf()
                    .rotationZ(-1.134464F * net.minecraft.util.Mth.sin((float) Math.PI * lift))
                    .mul(idle.slerp(toBelt, lift)), belt);
        }

        HornPose mouth = hornAtMouth(new Vector3f(0.0F, -1.5F + (model.crouching ? 4.2F : 0.0F), -4.5F));
        // raise is 0 at the belt and at the mouth and peaks at call 0.5, so the outward detour
        // only bulges mid-path.
        float raise = net.minecraft.util.Mth.sin((float) Math.PI * call);
        Vector3f hand = new Vector3f(belt.grip()).lerp(mouth.grip(), call)
                .add(10.0F * raise, -3.0F * raise, -6.0F * raise);
        /* Keep the hand on an arc around the shoulder between belt and mouth distance. */
        float reach = net.minecraft.util.Mth.lerp(call, belt.grip().distance(pivot), mouth.grip().distance(pivot));
        // Keeps the direction from the shoulder and rescales the distance to reach.
        hand.sub(pivot).normalize(reach).add(pivot);
        // call¹² stays near zero until the end. At call 0.9 the pull is 6 × 0.309 × 0.282 ≈ 0.52
        // pixels.
        hand.z -= 6.0F * raise * (float) Math.pow(call, 12.0);
        /* Shift the held point on the horn sprite during the raise. */
        float suck = smooth(1.5F * raise);
        // suck saturates at 1 once raise reaches 2/3.
        Vector3f mouthGrip = new Vector3f(7.5F + 3.5F * suck * suck, 7.5F + 4.5F * suck, 0.0F);

        // The horn keeps the belt rotation throughout; only its position and held sprite point
        // change.
        return new HornMotion(pivot, hornArm(pivot, hand),
                new HornPose(hand, belt.rotation(), mouthGrip));
    }

    /**
     * Returns false, and drops the horn state, when the two-handed pose does not apply. Otherwise
     * it advances the horn and attack clocks through frame. It aims the right arm at the grip and
     * the left arm at either the support point or along the horn motion.
     */
    public static boolean applyTwoHandPose(HumanoidModel<?> model, LivingEntity rendered, float age) {
        if (!twoHands(rendered)) {
            HORN_TRANSITIONS.remove(rendered);
            return false;
        }
        // Body yaw is zeroed because the arm pivots below are fixed positions that ignore any body
        // turn.
        model.body.yRot = 0.0F;
        AxeFrame frame = frame(model, rendered, age, true);
        float pivotY = model.crouching ? 5.2F : 2.0F;
        Vector3f rightPivot = new Vector3f(-5.0F, pivotY, 0.0F);
        setArm(model.rightArm, rightPivot, aimRotation(rightPivot, frame.grip(), false));

        if (frame.hornPhase() > 0.0F) {
            HornMotion motion = hornMotion(model, frame);
            setArm(model.leftArm, motion.armPivot(), motion.armRotation());
            /* Keep the head level while the horn is in use. */
            model.head.xRot = 0.0F;
            model.head.yRot = 0.0F;
            // The hat copies the head so both stay aligned after the reset.
            model.hat.copyFrom(model.head);
        } else {
            Vector3f leftPivot = new Vector3f(5.0F, pivotY, 0.0F);
            setArm(model.leftArm, leftPivot, aimRotation(leftPivot, supportPoint(frame), true));
        }
        return true;
    }

    /**
     * Reads the frame without advancing it, so it relies on applyTwoHandPose having run for the
     * same age. Outside the two-handed pose, an active horn is handed to BeastlordVisuals at the
     * left hand; otherwise the horn hangs on the belt.
     */
    public static void applyHornPlacement(PoseStack pose, HumanoidModel<?> model,
                                          LivingEntity rendered, float age) {
        HornPose target;
        if (twoHands(rendered)) {
            AxeFrame frame = frame(model, rendered, age, false);
            target = frame.hornPhase() > 0.0F
                    ? hornMotion(model, frame).item() : belt(model);
        } else {
            if (BeastlordVisuals.hornProgress(rendered, age) > 0.0F) {
                model.translateToHand(HumanoidArm.LEFT, pose);
                BeastlordVisuals.applyHornGrip(pose, rendered, age);
                return;
            }
            target = belt(model);
        }

        // The grip is in model pixels; dividing by 16 gives the block units the PoseStack uses.
        pose.translate(target.grip().x / 16.0F, target.grip().y / 16.0F,
                target.grip().z / 16.0F);
        pose.mulPose(target.rotation());
        /* Sprite point -> sprite center in model pixels, scaled to the horn. */
        pose.translate(-(target.spriteGrip().x - 8.0F) * HORN_SCALE / 16.0F,
                (target.spriteGrip().y - 8.0F) * HORN_SCALE / 16.0F, 0.0F);
        float scale = 0.98287773F;
        pose.scale(scale, scale, scale);
        pose.translate(0.0F, -0.1875F, -0.0625F);
    }

    /** Moves the item from the right arm's frame to the two-handed axe grip. */
    private static void applyTwoHandItem(PoseStack pose, HumanoidModel<?> model, LivingEntity rendered, float age) {
        // The pose starts in the right arm's frame, so the grip is carried into it by subtracting
        // the arm pivot and applying the inverse arm rotation.
        AxeFrame frame = frame(model, rendered, age, false);
        Quaternionf armInverse = partRotation(model.rightArm).conjugate();
        Vector3f localGrip = new Vector3f(frame.grip())
                .sub(model.rightArm.x, model.rightArm.y, model.rightArm.z)
                .rotate(armInverse);
        /* Undo the vanilla held-item rotation. */
        Quaternionf vanillaInverse = new Quaternionf()
                .rotationX((float) (-Math.PI / 2.0))
                .rotateY((float) (Math.PI / 2.0))
                .rotateZ(0.9599311F).conjugate();
        pose.translate(localGrip.x / 16.0F, localGrip.y / 16.0F, localGrip.z / 16.0F);
        // The order is: undo the arm rotation, apply the axe rotation, then undo the held-item
        // rotation. mul changes armInverse in place.
        pose.mulPose(armInverse.mul(frame.rotation()).mul(vanillaInverse));
        pose.translate(-TWO_HAND_GRIP.x / 16.0F, -TWO_HAND_GRIP.y / 16.0F,
                -TWO_HAND_GRIP.z / 16.0F);
    }

    /** Places the greataxe in the right hand, carried upright outside of attacks. */
    public static void apply(PoseStack pose, HumanoidModel<?> model, LivingEntity rendered, float age) {
        // The two-handed case is handled entirely by applyTwoHandItem; otherwise only beastlord
        // renders continue.
        if (twoHands(rendered)) {
            applyTwoHandItem(pose, model, rendered, age);
            return;
        }
        BanditBeastlordEntity beast = unit(rendered);
        if (beast == null) return;

        // Same attack timing as frame, but this pass never steps the clock.
        float elapsed = -1.0F;
        if (rendered == beast && !beast.isUsingBeastSkill() && beast.getStartAttacking()
                && beast.attackAnimationState.isStarted()) {
            elapsed = beast.attackAnimationState.getAccumulatedTime() / 100.0F;
        } else if (rendered != beast && rendered.swinging) {
            elapsed = rendered.getAttackAnim(net.minecraft.util.Mth.clamp(
                    age - rendered.tickCount, 0.0F, 1.0F)) * 14.0F;
        }

        // braced is 1 at rest, fades over the first 4 units of an attack, stays 0 from 4 to 10,
        // and returns over 10 to 14. Elapsed 2 and elapsed 12 both give 0.5, which smoothing
        // leaves at 0.5.
        float braced;
        if (elapsed < 0.0F) {
            braced = 1.0F;
        } else if (elapsed < 4.0F) {
            braced = 1.0F - elapsed / 4.0F;
        } else if (elapsed > 10.0F) {
            braced = net.minecraft.util.Mth.clamp((elapsed - 10.0F) / 4.0F, 0.0F, 1.0F);
        } else {
            braced = 0.0F;
        }
        braced = braced * braced * (3.0F - 2.0F * braced);
        // Riding always uses the unbraced pose.
        if (model.riding) braced = 0.0F;

        Quaternionf armInverse = new Quaternionf()
                .rotationZYX(model.rightArm.zRot, model.rightArm.yRot, model.rightArm.xRot).conjugate();
        Quaternionf target = new Quaternionf()
                .rotationZ(-0.2617994F).rotateY((float) (Math.PI / 2.0)).rotateZ(-2.3561945F);
        /* Inverse of the vanilla held-item rotation. */
        Quaternionf vanilla = new Quaternionf()
                .rotationX((float) (-Math.PI / 2.0)).rotateY((float) (Math.PI / 2.0))
                .rotateZ(0.9599311F).conjugate();
        // correction takes the item from the arm's frame to the upright carry. The slerp from
        // identity below blends by braced between the plain held item and that carry.
        Quaternionf correction = armInverse.mul(target).mul(vanilla);
        // Crouch offsets scale with bracing and vanish when standing.
        float crouch = model.crouching ? braced : 0.0F;

        // At braced 1 without crouching this moves by (-3.4, 8.281873, about -2.6) pixels; at
        // braced 0 it moves by (-1, 9.081873, -3.1529117).
        pose.translate((GRIP_X - 2.4F * braced) / 16.0F,
                (GRIP_Y + 0.8F * (1.0F - braced) - 0.6F * crouch) / 16.0F,
                (-3.1529117F + 0.5529116F * braced - 0.3F * crouch) / 16.0F);
        pose.mulPose(new Quaternionf().slerp(correction, braced));
        pose.translate(0.0625F, -0.51761705F, 0.15955697F);
    }
}
