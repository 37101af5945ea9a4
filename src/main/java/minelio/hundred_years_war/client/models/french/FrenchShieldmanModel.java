/*
 * Plumed French shieldman model: the shieldman posing on the shared humanoid geometry with a plume
 * box on the helm. The tier-3 variant has a taller plume and pauldrons. FrenchShieldmanRenderer
 * picks one of the two by the entity's texture path.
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
import minelio.hundred_years_war.client.models.ShieldmanModel;

public class FrenchShieldmanModel<T extends LivingEntity> extends ShieldmanModel<T> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_shieldman"), "plumed");
    public static final ModelLayerLocation TIER_3_LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "french_shieldman"), "tier_3_plumed");

    public FrenchShieldmanModel(ModelPart root) {
        // Always built with false as the second argument.
        super(root, false);
    }

    /**
     * The plume's base is fixed at y -8 and it extends upward by plumeHeight, so 4 gives a top at
     * -12 and 6 gives a top at -14. The z range -1..3 sets it back from the front. A new mesh is
     * built on each call.
     */
    private static MeshDefinition createPlumedMesh(float plumeHeight) {
        MeshDefinition mesh = HywHumanoidModel.createMesh(CubeDeformation.NONE, false);
        mesh.getRoot().getChild("head").addOrReplaceChild("plume", CubeListBuilder.create().texOffs(24, 0)
                .addBox(-1.0F, -8.0F - plumeHeight, -1.0F, 2.0F, plumeHeight, 4.0F), PartPose.ZERO);
        return mesh;
    }

    public static LayerDefinition createPlumedLayer() {
        // The standard plume is 4 units tall.
        return LayerDefinition.create(createPlumedMesh(4.0F), 64, 64);
    }

    /**
     * Tier 3 differs only in its 6-unit plume and the two pauldrons added below.
     */
    public static LayerDefinition createTier3PlumedLayer() {
        MeshDefinition mesh = createPlumedMesh(6.0F);
        PartDefinition root = mesh.getRoot();
        // The pauldrons match the knight models: mirrored 5x4x5 boxes parented to each arm so they
        // follow the arm poses.
        root.getChild("right_arm").addOrReplaceChild("right_pauldron", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-3.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        root.getChild("left_arm").addOrReplaceChild("left_pauldron", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1.5F, -2.5F, -2.5F, 5.0F, 4.0F, 5.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
