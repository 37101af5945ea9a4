// Stand-in for net.minecraft.client.model.HorseModel: horse part tree (body, head group, legs, baby legs, tail, saddle and riding parts).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

public class HorseModel<T extends AbstractHorse> extends EntityModel<T> {
    protected final ModelPart body;
    protected final ModelPart headParts;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightHindBabyLeg;
    private final ModelPart leftHindBabyLeg;
    private final ModelPart rightFrontBabyLeg;
    private final ModelPart leftFrontBabyLeg;
    private final ModelPart tail;
    private final ModelPart[] saddleParts;
    private final ModelPart[] ridingParts;

    public HorseModel(ModelPart root) {
        body = root.getChild("body");
        headParts = root.getChild("head_parts");
        rightHindLeg = root.getChild("right_hind_leg");
        leftHindLeg = root.getChild("left_hind_leg");
        rightFrontLeg = root.getChild("right_front_leg");
        leftFrontLeg = root.getChild("left_front_leg");
        rightHindBabyLeg = root.getChild("right_hind_baby_leg");
        leftHindBabyLeg = root.getChild("left_hind_baby_leg");
        rightFrontBabyLeg = root.getChild("right_front_baby_leg");
        leftFrontBabyLeg = root.getChild("left_front_baby_leg");
        tail = body.getChild("tail");
        ModelPart saddle = body.getChild("saddle");
        ModelPart leftMouth = headParts.getChild("left_saddle_mouth");
        ModelPart rightMouth = headParts.getChild("right_saddle_mouth");
        ModelPart leftLine = headParts.getChild("left_saddle_line");
        ModelPart rightLine = headParts.getChild("right_saddle_line");
        ModelPart headSaddle = headParts.getChild("head_saddle");
        ModelPart mouthSaddleWrap = headParts.getChild("mouth_saddle_wrap");
        saddleParts = new ModelPart[] {saddle, leftMouth, rightMouth, headSaddle, mouthSaddleWrap};
        ridingParts = new ModelPart[] {leftLine, rightLine};
    }

    public static MeshDefinition createBodyMesh(CubeDeformation grow) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 32).addBox(-5.0F, -8.0F, -17.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.05F)),
                PartPose.offset(0.0F, 11.0F, 5.0F));
        PartDefinition head = root.addOrReplaceChild("head_parts",
                CubeListBuilder.create().texOffs(0, 35).addBox(-2.05F, -6.0F, -2.0F, 4.0F, 12.0F, 7.0F),
                PartPose.offsetAndRotation(0.0F, 4.0F, -12.0F, Mth.PI / 6.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 13).addBox(-3.0F, -11.0F, -2.0F, 6.0F, 5.0F, 7.0F, grow), PartPose.ZERO);
        head.addOrReplaceChild("mane", CubeListBuilder.create().texOffs(56, 36).addBox(-1.0F, -11.0F, 5.01F, 2.0F, 16.0F, 2.0F, grow), PartPose.ZERO);
        head.addOrReplaceChild("upper_mouth", CubeListBuilder.create().texOffs(0, 25).addBox(-2.0F, -11.0F, -7.0F, 4.0F, 5.0F, 5.0F, grow), PartPose.ZERO);
        head.addOrReplaceChild("left_saddle_mouth", CubeListBuilder.create().texOffs(29, 5).addBox(2.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, grow), PartPose.ZERO);
        head.addOrReplaceChild("right_saddle_mouth", CubeListBuilder.create().texOffs(29, 5).addBox(-3.0F, -9.0F, -6.0F, 1.0F, 2.0F, 2.0F, grow), PartPose.ZERO);
        head.addOrReplaceChild("left_saddle_line", CubeListBuilder.create().texOffs(32, 2).addBox(3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, grow),
                PartPose.rotation(-Mth.PI / 6.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("right_saddle_line", CubeListBuilder.create().texOffs(32, 2).addBox(-3.1F, -6.0F, -8.0F, 0.0F, 3.0F, 16.0F, grow),
                PartPose.rotation(-Mth.PI / 6.0F, 0.0F, 0.0F));
        head.addOrReplaceChild("head_saddle", CubeListBuilder.create().texOffs(1, 1).addBox(-3.0F, -11.0F, -1.9F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.22F)), PartPose.ZERO);
        head.addOrReplaceChild("mouth_saddle_wrap", CubeListBuilder.create().texOffs(19, 0).addBox(-2.0F, -11.0F, -4.0F, 4.0F, 5.0F, 2.0F, new CubeDeformation(0.2F)), PartPose.ZERO);
        body.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(42, 36).addBox(-1.5F, 0.0F, 0.0F, 3.0F, 14.0F, 4.0F, grow),
                PartPose.offsetAndRotation(0.0F, -5.0F, 2.0F, Mth.PI / 6.0F, 0.0F, 0.0F));
        body.addOrReplaceChild("saddle", CubeListBuilder.create().texOffs(26, 0).addBox(-5.0F, -8.0F, -9.0F, 10.0F, 9.0F, 9.0F, new CubeDeformation(0.5F)), PartPose.ZERO);
        CubeListBuilder leg = CubeListBuilder.create().texOffs(48, 21).addBox(-2.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, grow);
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(4.0F, 14.0F, -10.0F));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-4.0F, 14.0F, -10.0F));
        CubeDeformation baby = grow.extend(0.0F, 5.5F, 0.0F);
        CubeListBuilder babyLeg = CubeListBuilder.create().texOffs(48, 21).addBox(-2.0F, -1.01F, -1.9F, 4.0F, 11.0F, 4.0F, baby);
        root.addOrReplaceChild("left_hind_baby_leg", babyLeg, PartPose.offset(4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("right_hind_baby_leg", babyLeg, PartPose.offset(-4.0F, 14.0F, 7.0F));
        root.addOrReplaceChild("left_front_baby_leg", babyLeg, PartPose.offset(4.0F, 14.0F, -10.0F));
        root.addOrReplaceChild("right_front_baby_leg", babyLeg, PartPose.offset(-4.0F, 14.0F, -10.0F));
        return mesh;
    }

    /**
     * Saddle and rein parts are always hidden here. Minecraft shows the saddle parts when the
     * horse is saddled, and the reins when it is also being ridden.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (ModelPart part : saddleParts) part.visible = false;
        for (ModelPart part : ridingParts) part.visible = false;
        body.y = 11.0F;
    }

    /**
     * Only leg swing, tail tilt and the adult or baby leg swap are set here, so head_parts keeps
     * its mesh pose. Minecraft also turns the head toward the look angles here and poses eating
     * and rearing.
     */
    @Override
    public void prepareMobModel(T entity, float limbSwing, float limbSwingAmount, float partialTick) {
        super.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTick);
        float swing = Mth.cos(limbSwing * 0.6662F + Mth.PI) * 0.8F * limbSwingAmount;
        leftHindLeg.xRot = swing;
        rightHindLeg.xRot = -swing;
        leftFrontLeg.xRot = -swing;
        rightFrontLeg.xRot = swing;
        tail.xRot = Mth.PI / 6.0F + limbSwingAmount * 0.75F;
        boolean baby = young;
        rightHindBabyLeg.copyFrom(rightHindLeg);
        leftHindBabyLeg.copyFrom(leftHindLeg);
        rightFrontBabyLeg.copyFrom(rightFrontLeg);
        leftFrontBabyLeg.copyFrom(leftFrontLeg);
        rightHindLeg.visible = leftHindLeg.visible = rightFrontLeg.visible = leftFrontLeg.visible = !baby;
        rightHindBabyLeg.visible = leftHindBabyLeg.visible = rightFrontBabyLeg.visible = leftFrontBabyLeg.visible = baby;
    }

    /**
     * Every part is drawn at full size whatever young is; Minecraft draws a baby horse's head and
     * body scaled down.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart part : new ModelPart[] {headParts, body, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg,
                rightHindBabyLeg, leftHindBabyLeg, rightFrontBabyLeg, leftFrontBabyLeg}) {
            part.render(poseStack, consumer, light, overlay, color);
        }
    }
}
