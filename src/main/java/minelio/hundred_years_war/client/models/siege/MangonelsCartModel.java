/*
 * Packed mangonel on its cart: bed, folded throwing arm and frame, plain boxes on a 128x128
 * texture. The four wheels roll as the cart is drawn.
 */
package minelio.hundred_years_war.client.models.siege;

import java.util.Set;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;

public class MangonelsCartModel extends RigidSiegeModel<MangonelsEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mangonels_cart"), "main");
    /**
     * Wheel names for rollWheels, matching the children BombardCartModel.addWheels creates.
     */
    private static final String[] WHEELS = {"wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2"};

    public MangonelsCartModel(ModelPart root) {
        // Only the wheels move; the arm stays in its folded baked pose.
        super(root, Set.of(WHEELS));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset of 24 puts the ground at y 0 inside "parts"; root() returns this node.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The bed is 3 thick at y -12..-9 and 44 long, longer than the bombard cart's 40.
        parts.addOrReplaceChild("bed", CubeListBuilder.create().texOffs(0, 0).addBox(-10.0F, -12.0F, -22.0F, 20.0F, 3.0F, 44.0F), PartPose.ZERO);
        // Two uprights at x -9..-6 and 6..9 stand from the bed top (y -12) up to -24, leaving a
        // 12-wide gap for the arm.
        parts.addOrReplaceChild("frame", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-9.0F, -24.0F, -4.0F, 3.0F, 12.0F, 8.0F)
                .texOffs(0, 48).addBox(6.0F, -24.0F, -4.0F, 3.0F, 12.0F, 8.0F), PartPose.ZERO);
        // The 4x4 arm lies flat along z through the gap between the uprights (x -2..2, y -18..-14)
        // and runs the full 40 length.
        parts.addOrReplaceChild("arm", CubeListBuilder.create().texOffs(0, 70).addBox(-2.0F, -2.0F, -20.0F, 4.0F, 4.0F, 40.0F),
                PartPose.offset(0.0F, -16.0F, 0.0F));
        // Reuses the bombard cart wheels, with axles at z ±15 to suit the longer bed.
        BombardCartModel.addWheels(parts, -15.0F);
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset first, so the wheel rotations are rebuilt rather than carried over from the last
        // frame.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        // The wheels turn with the distance walked, via limbSwing.
        this.rollWheels(limbSwing, WHEELS);
    }
}
