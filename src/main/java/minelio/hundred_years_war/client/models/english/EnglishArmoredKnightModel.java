/*
 * English armored knight model. The armored layer adds plate boxes (pauldrons, a breastplate and a
 * crest on the helm) to the shared humanoid geometry; the plain layer is the bare humanoid, used at
 * equipment level 1. Posing, including the couched lance while charging, comes from
 * MountedLancerRiderModel.
 */
package minelio.hundred_years_war.client.models.english;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import minelio.hundred_years_war.client.models.HywHumanoidModel;
import minelio.hundred_years_war.client.models.mounted.MountedLancerRiderModel;

public class EnglishArmoredKnightModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    /**
     * Both locations use the same resource path and differ only in layer name, "main" or "plain",
     * so each needs its own registered layer definition.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "english_armored_knight"), "main");
    public static final ModelLayerLocation PLAIN_LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "english_armored_knight"), "plain");

    public EnglishArmoredKnightModel(ModelPart root) {
        // Always built with false as the second argument; the class offers no constructor that
        // changes it.
        super(root, false);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = HywHumanoidModel.createMesh(CubeDeformation.NONE, false);
        PartDefinition root = mesh.getRoot();
        PartDefinition head = root.getChild("head");
        PartDefinition body = root.getChild("body");
        // Each extra box is a child of the part it sits on, so it follows that part's animation.
        // The crest is a 1-wide, 6-deep ridge spanning y -11..-8 from the head pivot.
        head.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(24, 0)
                .addBox(-0.5F, -11.0F, -3.0F, 1.0F, 3.0F, 6.0F), PartPose.ZERO);
        // The breastplate matches the 8x12x4 body box but is inflated by 0.5 on every side, so it
        // wraps the body.
        body.addOrReplaceChild("breastplate", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.ZERO);
        // The pauldrons are 5x4x5 and mirror each other in X: -3.5..1.5 on the right arm,
        // -1.5..3.5 on the left. Each uses its own texture patch.
        root.getChild("right_arm").addOrReplaceChild("right_pauldron", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-3.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        root.getChild("left_arm").addOrReplaceChild("left_pauldron", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    public static LayerDefinition createPlainBodyLayer() {
        // The plain layer adds no plate boxes and reuses the shared humanoid definition as is.
        return HywHumanoidModel.createBodyLayer();
    }
}
