/*
 * Wolf-shaped model for the bandit war hound, laid out on the 64x32 vanilla wolf texture the
 * renderer uses: head with ears and snout, body, mane, four legs and a tail. Legs trot with the
 * walk cycle, the head follows the look direction and the tail is held raised.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

public class WarHoundModel<T extends LivingEntity> extends HierarchicalModel<T> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "war_hound"), "main");

    /**
     * Only parts that setupAnim moves are kept as fields; body and upper_body keep their baked
     * poses after each reset.
     */
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;
    private final ModelPart tail;

    public WarHoundModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
        this.tail = root.getChild("tail");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Head pivot (0, 13.5, -7). The boxes are a 6x6x4 skull, two 2x2x1 ears at y -5..-3
        // sharing one texture patch, and a 3x3x4 snout reaching forward to z -5.
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.0F, -3.0F, -2.0F, 6.0F, 6.0F, 4.0F)
                .texOffs(16, 14).addBox(-3.0F, -5.0F, 0.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(16, 14).addBox(1.0F, -5.0F, 0.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(0, 10).addBox(-1.5F, -0.02F, -5.0F, 3.0F, 3.0F, 4.0F), PartPose.offset(0.0F, 13.5F, -7.0F));
        // The 9-long body box is built along Y and rotated a quarter turn about X, so it lies
        // along Z.
        root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(18, 14).addBox(-3.0F, -2.0F, -3.0F, 6.0F, 9.0F, 6.0F),
                PartPose.offsetAndRotation(0.0F, 14.0F, 2.0F, Mth.HALF_PI, 0.0F, 0.0F));
        // The mane box spans x -3..5; with the pivot at x -1 it is centred, -4..4, and it gets the
        // same quarter-turn tilt as the body.
        root.addOrReplaceChild("upper_body", CubeListBuilder.create().texOffs(21, 0).addBox(-3.0F, -3.0F, -3.0F, 8.0F, 6.0F, 7.0F),
                PartPose.offsetAndRotation(-1.0F, 14.0F, -3.0F, Mth.HALF_PI, 0.0F, 0.0F));
        // One builder serves all four legs, so they share one cube and one texture patch and
        // differ only in pivot. The box spans x 0..2, so pivot -2.5 covers -2.5..-0.5 and pivot
        // 0.5 covers 0.5..2.5.
        CubeListBuilder leg = CubeListBuilder.create().texOffs(0, 18).addBox(0.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F);
        root.addOrReplaceChild("right_hind_leg", leg, PartPose.offset(-2.5F, 16.0F, 7.0F));
        root.addOrReplaceChild("left_hind_leg", leg, PartPose.offset(0.5F, 16.0F, 7.0F));
        root.addOrReplaceChild("right_front_leg", leg, PartPose.offset(-2.5F, 16.0F, -4.0F));
        root.addOrReplaceChild("left_front_leg", leg, PartPose.offset(0.5F, 16.0F, -4.0F));
        // The 1.2 rad (about 69°) pitch tilts the 8-long tail so it is held raised. resetPose
        // restores this every frame, so setupAnim changes only its yaw.
        root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(9, 18).addBox(0.0F, 0.0F, -1.0F, 2.0F, 8.0F, 2.0F),
                PartPose.offsetAndRotation(-1.0F, 12.0F, 8.0F, 1.2F, 0.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The reset comes first so that the fixed tilts of the body, mane and tail come back, and
        // no rotation from the last frame survives.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // The look angles arrive in degrees and parts take radians.
        this.head.xRot = headPitch * Mth.DEG_TO_RAD;
        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        // At limbSwingAmount 1 the stride swings between ±1.4 rad (about 80°); at 0 every leg
        // hangs straight.
        float stride = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // The right hind and left front legs share a sign, and so do the other two, so diagonal
        // pairs move together in a trot.
        this.rightHindLeg.xRot = stride;
        this.leftHindLeg.xRot = -stride;
        this.rightFrontLeg.xRot = -stride;
        this.leftFrontLeg.xRot = stride;
        // The tail yaw is half the stride: ±0.7 rad at full walk speed, in phase with the right
        // hind leg.
        this.tail.yRot = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount * 0.5F;
    }
}
