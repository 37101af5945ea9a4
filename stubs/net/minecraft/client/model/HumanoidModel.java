// Stand-in for net.minecraft.client.model.HumanoidModel: the seven-part biped; setupAnim poses head, limbs and arm poses.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel, HeadedModel {
    private static final float DEG = (float) (Math.PI / 180.0);
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public ArmPose leftArmPose = ArmPose.EMPTY;
    public ArmPose rightArmPose = ArmPose.EMPTY;
    public boolean crouching;
    public float swimAmount;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::entityCutoutNoCull);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        head = root.getChild("head");
        hat = root.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    public static MeshDefinition createMesh(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow),
                PartPose.offset(0.0F, yOffset, 0.0F));
        root.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, grow.extend(0.5F)),
                PartPose.offset(0.0F, yOffset, 0.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, grow),
                PartPose.offset(0.0F, yOffset, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
                PartPose.offset(-5.0F, 2.0F + yOffset, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
                PartPose.offset(5.0F, 2.0F + yOffset, 0.0F));
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
                PartPose.offset(-1.9F, 12.0F + yOffset, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
                PartPose.offset(1.9F, 12.0F + yOffset, 0.0F));
        return mesh;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(head);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    /**
     * Head and body parts are drawn unscaled even when young is true. Minecraft scales them down
     * for a young model.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart part : headParts()) part.render(poseStack, consumer, light, overlay, color);
        for (ModelPart part : bodyParts()) part.render(poseStack, consumer, light, overlay, color);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * DEG;
        // swimAmount is never read in this stub. Minecraft blends the head and limbs toward a
        // swimming pose by it, and it handles the spin-attack pose.
        head.xRot = entity.isFallFlying() ? -(float) Math.PI / 4.0F : headPitch * DEG;
        body.yRot = 0.0F;
        rightArm.x = -5.0F;
        rightArm.z = 0.0F;
        leftArm.x = 5.0F;
        leftArm.z = 0.0F;
        float swing = limbSwing * 0.6662F;
        // Minecraft divides these arm and leg swings by a factor taken from the speed while
        // fall-flying, so fast flight keeps the limbs still; here they are never scaled.
        rightArm.xRot = Mth.cos(swing + Mth.PI) * limbSwingAmount;
        leftArm.xRot = Mth.cos(swing) * limbSwingAmount;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        rightArm.zRot = 0.0F;
        leftArm.zRot = 0.0F;
        rightLeg.xRot = Mth.cos(swing) * 1.4F * limbSwingAmount;
        leftLeg.xRot = Mth.cos(swing + Mth.PI) * 1.4F * limbSwingAmount;
        rightLeg.yRot = 0.005F;
        leftLeg.yRot = -0.005F;
        rightLeg.zRot = 0.005F;
        leftLeg.zRot = -0.005F;
        if (riding) {
            rightArm.xRot -= Mth.PI / 5.0F;
            leftArm.xRot -= Mth.PI / 5.0F;
            rightLeg.xRot = -1.4F;
            rightLeg.yRot = Mth.PI / 10.0F;
            rightLeg.zRot = 0.08F;
            leftLeg.xRot = -1.4F;
            leftLeg.yRot = -Mth.PI / 10.0F;
            leftLeg.zRot = -0.08F;
        }
        // The right arm is always posed before the left here. Minecraft orders the two calls by
        // main arm, used hand and two-handed poses, so a bow or crossbow pose on one side is not
        // overwritten by the other arm's pose.
        poseArm(true, rightArmPose, entity);
        poseArm(false, leftArmPose, entity);
        setupAttackAnimation(entity, ageInTicks);
        if (crouching) {
            body.xRot = 0.5F;
            rightArm.xRot += 0.4F;
            leftArm.xRot += 0.4F;
            rightLeg.z = 4.0F;
            leftLeg.z = 4.0F;
            rightLeg.y = 12.2F;
            leftLeg.y = 12.2F;
            head.y = 4.2F;
            body.y = 3.2F;
            leftArm.y = 5.2F;
            rightArm.y = 5.2F;
        } else {
            body.xRot = 0.0F;
            rightLeg.z = 0.0F;
            leftLeg.z = 0.0F;
            rightLeg.y = 12.0F;
            leftLeg.y = 12.0F;
            head.y = 0.0F;
            body.y = 0.0F;
            leftArm.y = 2.0F;
            rightArm.y = 2.0F;
        }
        if (rightArmPose != ArmPose.SPYGLASS) AnimationUtils.bobModelPart(rightArm, ageInTicks, 1.0F);
        if (leftArmPose != ArmPose.SPYGLASS) AnimationUtils.bobModelPart(leftArm, ageInTicks, -1.0F);
        hat.copyFrom(head);
    }

    private void poseArm(boolean right, ArmPose pose, T entity) {
        ModelPart arm = right ? rightArm : leftArm;
        float side = right ? 1.0F : -1.0F;
        switch (pose) {
            case EMPTY -> arm.yRot = 0.0F;
            case BLOCK -> {
                arm.xRot = arm.xRot * 0.5F - 0.94F;
                arm.yRot = -side * Mth.PI / 6.0F;
            }
            case ITEM -> {
                arm.xRot = arm.xRot * 0.5F - Mth.PI / 10.0F;
                arm.yRot = 0.0F;
            }
            case THROW_SPEAR -> {
                arm.xRot = arm.xRot * 0.5F - Mth.PI;
                arm.yRot = 0.0F;
            }
            case BOW_AND_ARROW -> {
                // The right-handed layout is used whichever side holds the bow. Minecraft mirrors
                // the extra 0.4 yaw onto the right arm for a left-hand bow.
                rightArm.yRot = -0.1F + head.yRot;
                leftArm.yRot = 0.1F + head.yRot + 0.4F;
                rightArm.xRot = -Mth.HALF_PI + head.xRot;
                leftArm.xRot = -Mth.HALF_PI + head.xRot;
            }
            case CROSSBOW_CHARGE -> AnimationUtils.animateCrossbowCharge(rightArm, leftArm, entity, right);
            case CROSSBOW_HOLD -> AnimationUtils.animateCrossbowHold(rightArm, leftArm, head, right);
            case SPYGLASS -> {
                arm.xRot = Mth.clamp(head.xRot - 1.92F - (entity.isCrouching() ? 0.26F : 0.0F), -2.4F, 3.3F);
                arm.yRot = head.yRot - side * 0.26F;
            }
            case TOOT_HORN -> {
                arm.xRot = Mth.clamp(head.xRot, -1.2F, 1.2F) - 1.48F;
                arm.yRot = head.yRot - side * Mth.PI / 6.0F;
            }
            case BRUSH -> {
                arm.xRot = arm.xRot * 0.5F - Mth.PI / 5.0F;
                arm.yRot = 0.0F;
            }
        }
    }

    protected void setupAttackAnimation(T entity, float ageInTicks) {
        if (attackTime <= 0.0F) return;
        // The swing always goes to the main arm here. Minecraft moves the other arm when the off
        // hand is swinging.
        HumanoidArm arm = entity.getMainArm();
        ModelPart part = getArm(arm);
        body.yRot = Mth.sin(Mth.sqrt(attackTime) * Mth.TWO_PI) * 0.2F;
        if (arm == HumanoidArm.LEFT) body.yRot *= -1.0F;
        rightArm.z = Mth.sin(body.yRot) * 5.0F;
        rightArm.x = -Mth.cos(body.yRot) * 5.0F;
        leftArm.z = -Mth.sin(body.yRot) * 5.0F;
        leftArm.x = Mth.cos(body.yRot) * 5.0F;
        rightArm.yRot += body.yRot;
        leftArm.yRot += body.yRot;
        leftArm.xRot += body.yRot;
        float eased = 1.0F - attackTime;
        eased = 1.0F - eased * eased * eased * eased;
        float lift = Mth.sin(eased * Mth.PI);
        float follow = Mth.sin(attackTime * Mth.PI) * -(head.xRot - 0.7F) * 0.75F;
        part.xRot -= lift * 1.2F + follow;
        part.yRot += body.yRot * 2.0F;
        part.zRot += Mth.sin(attackTime * Mth.PI) * -0.4F;
    }

    public void copyPropertiesTo(HumanoidModel<T> other) {
        super.copyPropertiesTo(other);
        other.leftArmPose = leftArmPose;
        other.rightArmPose = rightArmPose;
        other.crouching = crouching;
        other.head.copyFrom(head);
        other.hat.copyFrom(hat);
        other.body.copyFrom(body);
        other.rightArm.copyFrom(rightArm);
        other.leftArm.copyFrom(leftArm);
        other.rightLeg.copyFrom(rightLeg);
        other.leftLeg.copyFrom(leftLeg);
    }

    public void setAllVisible(boolean visible) {
        head.visible = visible;
        hat.visible = visible;
        body.visible = visible;
        rightArm.visible = visible;
        leftArm.visible = visible;
        rightLeg.visible = visible;
        leftLeg.visible = visible;
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        getArm(arm).translateAndRotate(poseStack);
    }

    protected ModelPart getArm(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArm : rightArm;
    }

    @Override
    public ModelPart getHead() {
        return head;
    }

    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, THROW_SPEAR, CROSSBOW_CHARGE, CROSSBOW_HOLD, SPYGLASS, TOOT_HORN, BRUSH
    }
}
