/*
 * French royal knight model in two equipment tiers. Tiers 1-2 add a breastplate over the shared
 * humanoid geometry; tier 3 adds pauldrons and a plume on the helm as well. Posing, including the
 * couched lance while charging, comes from MountedLancerRiderModel.
 */
package minelio.hundred_years_war.client.models.french;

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

public class FrenchRoyalKnightModel<T extends LivingEntity> extends MountedLancerRiderModel<T> {
    /**
     * The two tiers share one resource path and differ only in layer name, so the renderer can
     * bake either one from the same model class.
     */
    public static final ModelLayerLocation TIER_12_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_royal_knight"), "tier_12");
    public static final ModelLayerLocation TIER_3_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_royal_knight"), "tier_3");

    public FrenchRoyalKnightModel(ModelPart root) {
        // Always built with false as the second argument.
        super(root, false);
    }

    /**
     * Each call builds a new mesh, so tier 3 can add parts to its own copy without changing the
     * tier 1-2 layer.
     */
    private static MeshDefinition createArmoredMesh() {
        MeshDefinition mesh = HywHumanoidModel.createMesh(CubeDeformation.NONE, false);
        // The breastplate is the 8x12x4 body box inflated by 0.5, parented to body so it follows
        // the torso.
        mesh.getRoot().getChild("body").addOrReplaceChild("breastplate", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, new CubeDeformation(0.5F)), PartPose.ZERO);
        return mesh;
    }

    public static LayerDefinition createTier12BodyLayer() {
        return LayerDefinition.create(createArmoredMesh(), 64, 64);
    }

    /**
     * Tier 3 starts from the armored mesh, so it keeps the breastplate and adds the plume and
     * pauldrons on top.
     */
    public static LayerDefinition createTier3BodyLayer() {
        MeshDefinition mesh = createArmoredMesh();
        PartDefinition root = mesh.getRoot();
        // The plume box spans y -13..-8 and z -1..3, so it rises 5 units and sits toward the back
        // of the head.
        root.getChild("head").addOrReplaceChild("plume", CubeListBuilder.create().texOffs(24, 0)
                .addBox(-1.0F, -13.0F, -1.0F, 2.0F, 5.0F, 4.0F), PartPose.ZERO);
        // The pauldrons mirror each other in X (-3.5..1.5 on the right, -1.5..3.5 on the left),
        // each a 5x4x5 box on its own texture patch.
        root.getChild("right_arm").addOrReplaceChild("right_pauldron", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-3.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        root.getChild("left_arm").addOrReplaceChild("left_pauldron", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
