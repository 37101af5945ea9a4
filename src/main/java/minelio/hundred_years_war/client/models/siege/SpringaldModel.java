/*
 * Springald: a wheeled frame carrying a torsion bow and its bolt, plain boxes on a 128x128 texture.
 * The bolt shows while the entity reports it loaded, the bow arms snap forward during the first
 * quarter second of an attack, and the wheels roll as it is pushed.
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

import minelio.hundred_years_war.main.entity.entities.siege.SpringaldEntity;

public class SpringaldModel extends RigidSiegeModel<SpringaldEntity> {
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "springald"), "main");
    /**
     * Only two wheels, both on the rear axle.
     */
    private static final String[] WHEELS = {"wheel_l", "wheel_r"};

    public SpringaldModel(ModelPart root) {
        // Names every part setupAnim changes: the two wheels, both bow arms and the bolt shown as
        // "bullet".
        super(root, Set.of("wheel_l", "wheel_r", "bow_left", "bow_right", "bullet"));
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The offset of 24 puts the ground at y 0 inside "parts"; root() returns this node.
        PartDefinition parts = mesh.getRoot().addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // The 3-thick deck spans y -10..-7, and a 4x4 stock on top of it (y -14..-10) runs from z
        // -16 to 14 to carry the bolt.
        parts.addOrReplaceChild("frame", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.0F, -10.0F, -16.0F, 16.0F, 3.0F, 32.0F)
                .texOffs(0, 36).addBox(-2.0F, -14.0F, -16.0F, 4.0F, 4.0F, 30.0F), PartPose.ZERO);
        // Each arm pivots at the stock's front (z -12) and extends 14 outward from it; its baked
        // yRot of -0.35 sweeps it back.
        parts.addOrReplaceChild("bow_left", CubeListBuilder.create().texOffs(0, 72).addBox(0.0F, -1.0F, -1.0F, 14.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(2.0F, -13.0F, -12.0F, 0.0F, -0.35F, 0.0F));
        // A mirror image of the left arm: the box extends toward negative x, yRot is +0.35, and
        // mirror() flips the shared texture region.
        parts.addOrReplaceChild("bow_right", CubeListBuilder.create().texOffs(0, 72).mirror().addBox(-14.0F, -1.0F, -1.0F, 14.0F, 2.0F, 2.0F),
                PartPose.offsetAndRotation(-2.0F, -13.0F, -12.0F, 0.0F, 0.35F, 0.0F));
        // The 24-long bolt lies along the top of the stock, from z -14 to 10.
        parts.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(0, 80).addBox(-0.5F, -0.5F, -14.0F, 1.0F, 1.0F, 24.0F),
                PartPose.offset(0.0F, -15.0F, 0.0F));
        // Each wheel is 10 across, centred on its pivot so xRot spins it about its own axle.
        CubeListBuilder wheel = CubeListBuilder.create().texOffs(96, 0).addBox(-1.0F, -5.0F, -5.0F, 2.0F, 10.0F, 10.0F);
        // Pivot height -5 equals the radius, so the rim touches the ground; x ±9 clears the
        // 16-wide deck and z 8 places the axle toward the back.
        parts.addOrReplaceChild("wheel_l", wheel, PartPose.offset(9.0F, -5.0F, 8.0F));
        parts.addOrReplaceChild("wheel_r", wheel, PartPose.offset(-9.0F, -5.0F, 8.0F));
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(SpringaldEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset first: it restores the bows' baked ±0.35 sweep once the release window below has
        // passed, and clears last frame's wheel angles.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        this.rollWheels(limbSwing, WHEELS);
        // Visibility is set on every frame, so the bolt follows the entity's loaded state.
        this.parts.getChild("bullet").visible = entity.shouldShowBullets();
        // Advances the attack animation's stored time up to this frame at normal speed; it is read
        // as milliseconds below.
        entity.attackAnimationState.updateTime(ageInTicks, 1.0F);
        // For the first 250 ms of a started attack both arms are set straight out (yRot 0); on
        // later frames the reset puts them back at once, with no easing.
        if (entity.attackAnimationState.isStarted() && entity.attackAnimationState.getAccumulatedTime() < 250L) {
            this.parts.getChild("bow_left").yRot = 0.0F;
            this.parts.getChild("bow_right").yRot = 0.0F;
        }
    }
}
