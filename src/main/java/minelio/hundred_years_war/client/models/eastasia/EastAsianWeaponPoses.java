/*
 * Poses a unit's limbs around a two-handed guandao, naginata or katana and works out where that
 * item sits. apply first rules out states with no held pose. It then picks a grip point and a
 * shaft axis for the style and stance, aims the arms so the palms reach the grip, twists them to
 * cradle the shaft and sets the legs. Finally it turns the axis into an item rotation and origin.
 * Several steps add to part angles, so parts must be reset before each call.
 */
package minelio.hundred_years_war.client.models.eastasia;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;

/** Static item poses for Eastern spear and sword presentations. */
public final class EastAsianWeaponPoses {
    /**
     * weapon is the exact item path, in the hundred_years_war namespace, that the main hand must
     * hold; NONE is rejected before that comparison.
     */
    public enum Style {
        NONE(""),
        GUANDAO("chinese_guandao"),
        KATANA("japanese_katana"),
        NAGINATA("japanese_naginata");

        private final String weapon;

        Style(String weapon) {
            this.weapon = weapon;
        }
    }

    public record HeldPose(Vector3f origin, Quaternionf rotation) {
    }

    private EastAsianWeaponPoses() {
    }

    /**
     * Poses the model's arms and legs around the held weapon and returns the item transform,
     * or null when no held pose applies.
     */
    @Nullable
    public static HeldPose apply(HumanoidModel<?> model, BaseCombatEntity entity, Style style, float walking,
                                 float ageInTicks) {
        // A sheathed katana gets no held pose; the free arm only swings slightly outward, mirrored
        // for left-handed units.
        if (SamuraiKatanaVisuals.isSheathed(entity)) {
            if (entity.getOffhandItem().isEmpty()) {
                var freeArm = entity.getMainArm() == HumanoidArm.RIGHT ? model.leftArm : model.rightArm;
                freeArm.zRot += entity.getMainArm() == HumanoidArm.RIGHT ? -0.22f : 0.22f;
            }
            return null;
        }
        if (style == Style.NONE || entity.getMainHandItem().isEmpty() || !entity.getOffhandItem().isEmpty()
                || entity.isUsingItem() || entity.usingEpicFight() || entity.isPassenger() || entity.isSwimming()
                || entity.isFallFlying() || entity.getSwimAmount(0) > 0 || entity.isCrouching()
                || BetterCombatClientIntegration.hasActiveAttackAnimation(entity))
            return null;

        ResourceLocation item = BuiltInRegistries.ITEM.getKey(entity.getMainHandItem().getItem());
        if (!item.getNamespace().equals("hundred_years_war") || !item.getPath().equals(style.weapon))
            return null;
        // Guandao and naginata drop their pose entirely while blocking or attacking. A katana
        // keeps it while blocking, and during a swing it only draws the support arm in.
        if (style != Style.KATANA && (entity.isDefensiveBlockPoseActive() || entity.swinging || model.attackTime > 0 || entity.isAttacking()))
            return null;
        if (style == Style.KATANA && !entity.isDefensiveBlockPoseActive() && (entity.swinging || model.attackTime > 0 || entity.isAttacking())) {
            applyKatanaSupportSwing(model, entity.getMainArm());
            return null;
        }

        boolean rightHanded = entity.getMainArm() == HumanoidArm.RIGHT;
        float side = rightHanded ? 1.0f : -1.0f;
        boolean slim = model instanceof HywHumanoidModel<?> humanoid && humanoid.isSlim();
        // Resting means no target, a walk amount below 0.05 and a horizontal speed below 0.01,
        // since 0.0001 is that speed squared.
        boolean resting = style != Style.KATANA && !entity.getHasTarget() && Math.abs(walking) < 0.05f && entity.getDeltaMovement().horizontalDistanceSqr() < 0.0001;
        // Idle sway of ±0.018 units, with a period of about 90 ticks (2π / 0.07).
        float breath = Mth.sin(ageInTicks * 0.07f) * 0.018f;
        float handOffset = slim ? 0.5f : 1.0f;
        float shaftHandOffset = handOffset + 0.35f;
        Vector3f grip;
        Vector3f axis;
        // The katana is held in front of the chest, and the left hand sits 2 units back along the
        // blade axis from the grip, offset 2.4 units sideways from the right.
        if (style == Style.KATANA) {
            grip = new Vector3f(0f, 6f + breath, -5.5f);
            axis = new Vector3f(0f, -0.70710677f, -0.70710677f).normalize();
            if (entity.isDefensiveBlockPoseActive()) {
                model.body.yRot = 0f;
                model.rightArm.setPos(-5f, slim ? 2.5f : 2f, 0f);
                model.leftArm.setPos(5f, slim ? 2.5f : 2f, 0f);
                grip.set(-3f, 4.5f + breath, -6.3f);
                axis.set(0.55f, -0.75f, -0.35f).normalize();
            }
            alignPalm(model.rightArm, new Vector3f(grip).add(-1.2f, 0f, 0f), -handOffset);
            alignPalm(model.leftArm, new Vector3f(axis).mul(-2f).add(grip).add(1.2f, 0f, 0f), handOffset);
        } else if (resting) {
            var carry = model.rightArm;
            carry.xRot = -0.92f + breath;
            carry.yRot = 0f;
            carry.zRot = 0f;
            grip = new Vector3f(-shaftHandOffset, 9.5f, 0f).rotateX(carry.xRot).add(carry.x, carry.y, carry.z);
            axis = new Vector3f(0f, -1f, 0f);
            alignPolearmGrip(carry, axis, -shaftHandOffset, 9.5f);
            model.leftArm.zRot = -0.06f;
        } else {
            model.body.yRot = -0.7f;
            turnShoulder(model.rightArm, model.body.yRot);
            turnShoulder(model.leftArm, model.body.yRot);
            grip = new Vector3f(7f, (slim ? 11.9f : 11.4f) + breath, 1.9f);
            axis = new Vector3f(-0.4f, -0.35f, -0.847f).normalize();
            alignPalm(model.leftArm, grip, shaftHandOffset, 10.45f);
            alignPalm(model.rightArm, new Vector3f(axis).mul(13.8f).add(grip), -shaftHandOffset, 9.5f);
            alignPolearmGrip(model.rightArm, axis, -shaftHandOffset, 9.5f);
            alignPolearmGrip(model.leftArm, axis, shaftHandOffset, 10.45f);
        }
        if (!resting) {
            // The stance fades as the unit walks: a walk amount of 0.1 gives planted 0.6, and 0.25
            // or more gives 0.
            float planted = 1f - Mth.clamp(Math.abs(walking) * 4f, 0f, 1f);
            boolean katana = style == Style.KATANA;
            // The katana leads with the off-hand-side leg, for example the left leg when
            // right-handed; polearms always lead with the right leg.
            var lead = katana ? rightHanded ? model.leftLeg : model.rightLeg : model.rightLeg;
            var rear = katana ? rightHanded ? model.rightLeg : model.leftLeg : model.leftLeg;
            float stanceSide = katana ? side : -1f;
            lead.yRot += 0.12f * stanceSide * planted;
            rear.yRot -= 0.12f * stanceSide * planted;
            lead.z -= (katana ? 0.8f : 1.6f) * planted;
            rear.z += (katana ? 0.4f : 0.8f) * planted;
        }

        // Removes the part of across that runs along axis, so the two vectors are perpendicular
        // before the frame below is built.
        var across = style == Style.KATANA ? new Vector3f(0f, -axis.z, axis.y) : new Vector3f(0f, 0f, -1f);
        across.sub(new Vector3f(axis).mul(across.dot(axis))).normalize();
        float diagonal = Mth.SQRT_OF_TWO / 2f;
        // The first two columns sum to √2 × axis, so the item's (1,1,0) diagonal points along the
        // shaft or blade; the third column completes the frame.
        var spriteRotation = new Matrix3f()
                .setColumn(0, new Vector3f(axis).sub(across).mul(diagonal))
                .setColumn(1, new Vector3f(axis).add(across).mul(diagonal))
                .setColumn(2, new Vector3f(axis).cross(across))
                .getNormalizedRotation(new Quaternionf());
        var displayRotation = style == Style.KATANA
                ? new Quaternionf().rotationXYZ(0f, -Mth.HALF_PI, 0.9599311f)
                : new Quaternionf().rotationXYZ(-Mth.PI / 4f, -Mth.HALF_PI, 0f);
        // Multiplying itemRotation by displayRotation gives back spriteRotation.
        var itemRotation = spriteRotation.mul(new Quaternionf(displayRotation).conjugate());
        // The anchor is the item-space point that must land on the grip. Polearms shift it down
        // the item's diagonal by lowerGrip, which is 13 unless resting, where it follows the grip
        // height.
        var anchor = new Vector3f(0f, -2f, 2f);
        if (style != Style.KATANA) {
            float lowerGrip = 13f;
            if (resting)
                lowerGrip = grip.y + (style == Style.GUANDAO ? 20.03033f : 20.734835f) - 24f;
            anchor.add(new Vector3f(diagonal, diagonal, 0f).rotate(displayRotation).mul(-lowerGrip));
        }
        // Chosen so that origin plus the rotated anchor equals the grip.
        var origin = anchor.rotate(itemRotation).negate().add(grip);
        return new HeldPose(origin, itemRotation);
    }

    /**
     * The support arm copies the weapon arm's pitch plus 0.15 rad, then turns toward the body,
     * mirrored by side.
     */
    private static void applyKatanaSupportSwing(HumanoidModel<?> model, HumanoidArm mainArm) {
        boolean right = mainArm == HumanoidArm.RIGHT;
        var weaponArm = right ? model.rightArm : model.leftArm;
        var supportArm = right ? model.leftArm : model.rightArm;
        float side = right ? 1f : -1f;
        supportArm.xRot = weaponArm.xRot + 0.15f;
        supportArm.yRot += side * 0.75f;
        supportArm.zRot += side * 0.25f;
        // Move the support arm inward toward the weapon hand during the katana swing.
        supportArm.x -= side * 2f;
        supportArm.y += 0.5f;
        supportArm.z -= 1f;
    }

    /**
     * Rotates the shoulder pivot about the body's vertical axis. For example, angle -0.7 moves
     * (-5, 2, 0) to about (-3.82, 2, -3.22).
     */
    private static void turnShoulder(ModelPart arm, float angle) {
        var pivot = new Vector3f(arm.x, arm.y, arm.z).rotateY(angle);
        arm.setPos(pivot.x, pivot.y, pivot.z);
    }

    /**
     * Keeps the direction the arm points and only rolls it about that direction, so its local Z
     * lines up with the shaft's component across the arm. A shaft parallel to the arm leaves it
     * untouched, and the sign flip keeps the roll within a quarter turn. The result is converted
     * back into the same Z-Y-X angles it was read from.
     */
    private static void alignPolearmGrip(ModelPart arm, Vector3f shaft, float palmX, float palmY) {
        var rotation = new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot);
        var palmDirection = new Vector3f(palmX, palmY, 0f).rotate(rotation).normalize();
        var gripAxis = new Vector3f(0f, 0f, 1f).rotate(rotation);
        var channel = new Vector3f(shaft).sub(new Vector3f(palmDirection).mul(shaft.dot(palmDirection)));
        if (channel.lengthSquared() < 1.0e-6f)
            return;
        channel.normalize();
        if (channel.dot(gripAxis) < 0f)
            channel.negate();
        float twist = (float) Math.atan2(palmDirection.dot(new Vector3f(gripAxis).cross(channel)), gripAxis.dot(channel));
        rotation = new Quaternionf().rotationAxis(twist, palmDirection).mul(rotation);
        var matrix = new Matrix3f().set(rotation);
        arm.xRot = (float) Math.atan2(matrix.m12(), matrix.m22());
        arm.yRot = (float) Math.asin(Mth.clamp(-matrix.m02(), -1f, 1f));
        arm.zRot = (float) Math.atan2(matrix.m01(), matrix.m00());
    }

    private static void alignPalm(ModelPart arm, Vector3f grip, float palmX) {
        alignPalm(arm, grip, palmX, 8f);
    }

    /**
     * Aims the palm offset (palmX, palmY) at grip, then moves the shoulder pivot so the palm lands
     * exactly on grip. The arm is shifted rather than stretched. A grip within about 0.03 units of
     * the pivot leaves the arm as it is, and the clamp keeps acos from returning NaN.
     */
    private static void alignPalm(ModelPart arm, Vector3f grip, float palmX, float palmY) {
        var direction = new Vector3f(grip).sub(arm.x, arm.y, arm.z);
        if (direction.lengthSquared() < 1e-3f)
            return;
        direction.normalize((float) Math.sqrt(palmY * palmY + palmX * palmX));
        arm.xRot = -(float) Math.acos(Mth.clamp(direction.y / palmY, -1f, 1f));
        arm.yRot = (float) (Math.atan2(direction.x, direction.z) - Math.atan2(palmX, palmY * Math.sin(arm.xRot)));
        arm.zRot = 0f;
        var palm = new Vector3f(palmX, palmY, 0f).rotate(new Quaternionf().rotationYXZ(arm.yRot, arm.xRot, 0));
        arm.setPos(grip.x - palm.x, grip.y - palm.y, grip.z - palm.z);
    }
}
