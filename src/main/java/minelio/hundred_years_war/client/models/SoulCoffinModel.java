/*
 * Soul coffin model (boss content): an upright coffin box with a separate lid on a 64x64 texture.
 * The coffin bobs slowly in the air, and its lid swings open while the coffin is attacking.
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

import minelio.hundred_years_war.main.entity.entities.siege.SoulCoffinEntity;

/**
 * The entity's netHeadYaw turns the whole coffin. An aggressive entity opens the lid. Nothing in
 * setupAnim reads limb swing, so walking does not change the pose.
 */
public class SoulCoffinModel extends HierarchicalModel<SoulCoffinEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "soul_coffin"), "main");

    /**
     * The baked root passed to the constructor: root() returns it, and setupAnim resets every part
     * under it each frame.
     */
    private final ModelPart root;
    private final ModelPart coffin;
    private final ModelPart lid;

    public SoulCoffinModel(ModelPart root) {
        this.root = root;
        this.coffin = root.getChild("coffin");
        // The lid is looked up under coffin, not under root, matching the nesting in
        // createBodyLayer, so it inherits the coffin's bob and yaw.
        this.lid = this.coffin.getChild("lid");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The pivot sits at y 24 and the box runs from -30 to 0 above it, giving a coffin 30 tall,
        // 12 wide and 6 deep that stands on its pivot.
        PartDefinition coffin = root.addOrReplaceChild("coffin", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-6.0F, -30.0F, -3.0F, 12.0F, 30.0F, 6.0F), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The hinge pivot (-6, 0, -3) lies on the coffin's front-left edge. The box runs x 0..12
        // from it, and its z of -3 + (-2..0) puts the 2-deep lid just in front of the front face,
        // so a yRot swings it open like a door.
        coffin.addOrReplaceChild("lid", CubeListBuilder.create().texOffs(36, 0)
                .addBox(0.0F, -30.0F, -2.0F, 12.0F, 30.0F, 2.0F), PartPose.offset(-6.0F, 0.0F, -3.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return this.root;
    }

    @Override
    public void setupAnim(SoulCoffinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // The reset is needed because the bob below adds to coffin.y; without it the offset would
        // pile up every frame and the lid would stay open once set.
        this.root.getAllParts().forEach(ModelPart::resetPose);
        // The coffin bobs ±1.5 units, one cycle every 2π / 0.1 ≈ 62.8 ticks.
        this.coffin.y += Mth.sin(ageInTicks * 0.1F) * 1.5F;
        this.coffin.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        // When not aggressive the reset pose is kept, so the lid closes; -0.9 rad is about 52°.
        if (entity.isAggressive()) {
            this.lid.yRot = -0.9F;
        }
    }
}
