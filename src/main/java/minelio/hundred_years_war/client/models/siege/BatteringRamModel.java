/*
 * Battering ram: a roofed timber frame on four wheels with the ram log hung beneath the roof,
 * plain boxes on a 128x128 texture. The wheels roll as the ram is pushed, and the log swings
 * forward and back over the first second of each attack.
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
import net.minecraft.util.Mth;

import minelio.hundred_years_war.main.entity.entities.siege.BatteringRamEntity;

/**
 * Poses are rebuilt from the baked definition each frame; only the wheels and the ram log move.
 */
public class BatteringRamModel extends RigidSiegeModel<BatteringRamEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "battering_ram"), "main");
    /**
     * Names of the wheel parts that rollWheels turns; each must match a child created in
     * createBodyLayer, or getChild will not find it.
     */
    private static final String[] WHEELS = {"wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2"};

    public BatteringRamModel(ModelPart root) {
        // Lists every part that setupAnim changes: the four wheels and the ram.
        super(root, Set.of("wheel_l1", "wheel_r1", "wheel_l2", "wheel_r2", "ram"));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // A y offset of 24 puts the model's ground at y 0 inside "parts", so the children below
        // use negative y for height; root() returns this node.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // Two side walls, 2 thick at x -10..-8 and 8..10, standing from y -26 down to -6 and 36
        // long; both share the same texture region.
        parts.addOrReplaceChild("frame", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-10.0F, -26.0F, -18.0F, 2.0F, 20.0F, 36.0F)
                .texOffs(0, 0).addBox(8.0F, -26.0F, -18.0F, 2.0F, 20.0F, 36.0F), PartPose.ZERO);
        // The roof spans 24x40, two units wider than the walls on each side and sitting directly
        // on their tops at y -26.
        parts.addOrReplaceChild("roof", CubeListBuilder.create().texOffs(0, 56).addBox(-12.0F, -30.0F, -20.0F, 24.0F, 4.0F, 40.0F),
                PartPose.ZERO);
        // The pivot at y -16 is where setupAnim's z shift and xRot act; the box is off-centre on
        // it, reaching 26 forward and 18 back.
        parts.addOrReplaceChild("ram", CubeListBuilder.create().texOffs(0, 100).addBox(-3.0F, -3.0F, -26.0F, 6.0F, 6.0F, 44.0F),
                PartPose.offset(0.0F, -16.0F, 0.0F));
        // Each wheel is 2 thick in x and 10 across in y and z, centred on its pivot so that xRot
        // spins it about its own axle; the same builder feeds all four wheels.
        CubeListBuilder wheel = CubeListBuilder.create().texOffs(96, 0).addBox(-1.0F, -5.0F, -5.0F, 2.0F, 10.0F, 10.0F);
        // Pivot height -5 equals the wheel radius, so the rim touches y 0, the ground; x 11 puts
        // it just outside the wall at x 10, and z -13 is the front axle.
        parts.addOrReplaceChild("wheel_l1", wheel, PartPose.offset(11.0F, -5.0F, -13.0F));
        parts.addOrReplaceChild("wheel_r1", wheel, PartPose.offset(-11.0F, -5.0F, -13.0F));
        parts.addOrReplaceChild("wheel_l2", wheel, PartPose.offset(11.0F, -5.0F, 13.0F));
        parts.addOrReplaceChild("wheel_r2", wheel, PartPose.offset(-11.0F, -5.0F, 13.0F));
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(BatteringRamEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Resetting first is required: the ram's z is changed with +=, so without a reset each
        // frame's offset would pile onto the last and the log would drift away.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        this.rollWheels(limbSwing, WHEELS);
        // Advances the attack animation's stored time up to this frame at normal speed; the result
        // is read as milliseconds just below.
        entity.attackAnimationState.updateTime(ageInTicks, 1.0F);
        long millis = entity.attackAnimationState.getAccumulatedTime();
        // Only the first 1000 ms of a started attack move the log; after that it stays at the
        // reset pose.
        if (entity.attackAnimationState.isStarted() && millis < 1000L) {
            // Drawn back over the first 0.6 s, then driven forward past rest.
            float t = millis / 1000.0F;
            // Positive z draws the log back. At t=0.3 it is 0.3/0.6*8=4 back; at t=0.6 both
            // branches give 8; at t=0.8 it is 8-0.2/0.4*14=1; just before t=1 it nears 8-14=-6,
            // six units past rest, and the next frame after 1000 ms puts it back at rest.
            this.parts.getChild("ram").z += t < 0.6F ? t / 0.6F * 8.0F : 8.0F - (t - 0.6F) / 0.4F * 14.0F;
            // sin(t*PI) is 0 at the start and end and peaks at t=0.5, so the log tips by at most
            // 0.05 rad mid-swing.
            this.parts.getChild("ram").xRot = Mth.sin(t * Mth.PI) * 0.05F;
        }
    }
}
