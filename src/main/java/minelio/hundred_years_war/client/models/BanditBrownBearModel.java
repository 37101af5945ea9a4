/*
 * Brown bear model for the beastlord's bear (boss content): head with snout and ears, a long body
 * and four legs, on a 128x64 texture. The legs follow the walk cycle and the head the look
 * direction; while the bear is aggressive the front legs lift slightly.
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

import minelio.hundred_years_war.main.entity.entities.bandits.BanditBrownBearEntity;

/**
 * Renders the beastlord's brown bear as a quadruped built directly on HierarchicalModel, so none
 * of the humanoid posing or overlays apply to it.
 */
public class BanditBrownBearModel extends HierarchicalModel<BanditBrownBearEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "bandit_brown_bear"), "main");

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightHindLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;

    public BanditBrownBearModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.rightHindLeg = root.getChild("right_hind_leg");
        this.leftHindLeg = root.getChild("left_hind_leg");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
    }

    /**
     * The head pivots at y 10, z -16, in front of the trunk. The body boxes are modelled upright
     * along -y, and the HALF_PI x rotation lays them down along z as a horizontal trunk.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.5F, -3.0F, -3.0F, 7.0F, 7.0F, 7.0F)
                .texOffs(0, 44).addBox(-2.5F, 1.0F, -6.0F, 5.0F, 3.0F, 3.0F)
                .texOffs(26, 0).addBox(-4.5F, -4.0F, -1.0F, 2.0F, 2.0F, 1.0F)
                .texOffs(26, 0).mirror().addBox(2.5F, -4.0F, -1.0F, 2.0F, 2.0F, 1.0F), PartPose.offset(0.0F, 10.0F, -16.0F));
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 19).addBox(-5.0F, -13.0F, -7.0F, 14.0F, 14.0F, 11.0F)
                .texOffs(39, 0).addBox(-4.0F, -25.0F, -7.0F, 12.0F, 12.0F, 10.0F),
                PartPose.offsetAndRotation(-2.0F, 9.0F, 12.0F, Mth.HALF_PI, 0.0F, 0.0F));
        // Each leg shape is built once and reused for its left and right leg. Hind legs are 8 deep
        // and front legs 6, with separate texture offsets.
        CubeListBuilder hindLeg = CubeListBuilder.create().texOffs(50, 22).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 8.0F);
        CubeListBuilder frontLeg = CubeListBuilder.create().texOffs(50, 40).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 10.0F, 6.0F);
        root.addOrReplaceChild("right_hind_leg", hindLeg, PartPose.offset(-4.5F, 14.0F, 6.0F));
        root.addOrReplaceChild("left_hind_leg", hindLeg, PartPose.offset(4.5F, 14.0F, 6.0F));
        root.addOrReplaceChild("right_front_leg", frontLeg, PartPose.offset(-3.5F, 14.0F, -8.0F));
        root.addOrReplaceChild("left_front_leg", frontLeg, PartPose.offset(3.5F, 14.0F, -8.0F));
        // All texture offsets above must fit inside this 128x64 texture.
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(BanditBrownBearEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Every part is reset to its baked pose first. Otherwise the aggressive lift, which
        // subtracts from xRot, would add up frame after frame.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // Pitch and yaw arrive in degrees and are converted to radians.
        this.head.xRot = headPitch * Mth.DEG_TO_RAD;
        this.head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        // The stride is a cosine swing scaled by limbSwingAmount. At amount 0 it is 0 and all legs
        // hang straight; at amount 1 and limbSwing 0 it reaches its peak of 1.4 rad.
        float stride = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // Legs move in diagonal pairs: right hind with left front, and left hind with right front,
        // each pair opposite the other.
        this.rightHindLeg.xRot = stride;
        this.leftHindLeg.xRot = -stride;
        this.rightFrontLeg.xRot = -stride;
        this.leftFrontLeg.xRot = stride;
        // An aggressive bear takes 0.3 rad off both front legs on top of the stride. Standing
        // still, both front legs end at -0.3.
        if (entity.isAggressive()) {
            this.rightFrontLeg.xRot -= 0.3F;
            this.leftFrontLeg.xRot -= 0.3F;
        }
    }
}
