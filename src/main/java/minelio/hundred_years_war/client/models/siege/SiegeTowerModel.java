/*
 * Siege tower: a tall timber tower with a top platform, a front drawbridge and four wheels, plain
 * boxes on a 128x128 texture. The wheels roll as the tower is pushed.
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

import minelio.hundred_years_war.main.entity.entities.siege.SiegeTowerEntity;

public class SiegeTowerModel extends RigidSiegeModel<SiegeTowerEntity> {
    /**
     * Layer key for "siege_tower"; the baked root must contain the "parts" node built below.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "siege_tower"), "main");
    /**
     * Wheel names for rollWheels; they must match the four children created in createBodyLayer.
     */
    private static final String[] WHEELS = {"wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2"};

    public SiegeTowerModel(ModelPart root) {
        // Only the wheels move; the tower, platform and bridge keep their baked poses.
        super(root, Set.of(WHEELS));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset of 24 puts the ground at y 0 inside "parts"; root() returns this node.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The 24-square tower body runs from y -8 up to -64, starting 8 above the ground, which is
        // the top of the wheels (radius 4 about y -4).
        parts.addOrReplaceChild("tower", CubeListBuilder.create().texOffs(0, 0).addBox(-12.0F, -64.0F, -12.0F, 24.0F, 56.0F, 24.0F), PartPose.ZERO);
        // The platform sits directly on the tower top at y -64 and overhangs it by 2 on every
        // side.
        parts.addOrReplaceChild("platform", CubeListBuilder.create().texOffs(0, 80).addBox(-14.0F, -68.0F, -14.0F, 28.0F, 4.0F, 28.0F),
                PartPose.ZERO);
        // The bridge hinge sits at z -13, just in front of the tower face at -12. The quarter turn
        // about x (1.5708 rad) stands the 14-long deck upright against the front, so the bridge is
        // shown raised; it is not animated.
        parts.addOrReplaceChild("bridge", CubeListBuilder.create().texOffs(0, 112).addBox(-10.0F, -2.0F, -1.0F, 20.0F, 2.0F, 14.0F),
                PartPose.offsetAndRotation(0.0F, -62.0F, -13.0F, 1.5708F, 0.0F, 0.0F));
        // Each wheel is 2 thick and 8 across, centred on its pivot so xRot spins it about its own
        // axle.
        CubeListBuilder wheel = CubeListBuilder.create().texOffs(96, 0).addBox(-1.0F, -4.0F, -4.0F, 2.0F, 8.0F, 8.0F);
        // Pivot height -4 equals the radius, so the rim touches the ground; x ±13 is just outside
        // the tower sides at ±12, and the axles sit at z ±9.
        parts.addOrReplaceChild("wheel_l1", wheel, PartPose.offset(13.0F, -4.0F, -9.0F));
        parts.addOrReplaceChild("wheel_r1", wheel, PartPose.offset(-13.0F, -4.0F, -9.0F));
        parts.addOrReplaceChild("wheel_l2", wheel, PartPose.offset(13.0F, -4.0F, 9.0F));
        parts.addOrReplaceChild("wheel_r2", wheel, PartPose.offset(-13.0F, -4.0F, 9.0F));
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(SiegeTowerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset clears last frame's wheel angles before they are set again.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        // The wheels turn with the distance walked, via limbSwing.
        this.rollWheels(limbSwing, WHEELS);
    }
}
