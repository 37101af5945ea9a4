/*
 * Builds and animates the model of the ribauldequin siege entity. Its wheels roll with the
 * entity's horizontal motion and turning, and each of its five barrels kicks back when it fires.
 * createBodyLayer builds the part tree once, and the constructor looks up the wheel parent and the
 * barrels in that tree by name. Each frame, setupAnim resets the pose, adds to the wheel angles
 * kept for that entity, then applies barrel recoil and shifts the whole body back. Wheel angles
 * live in a static map keyed by entity UUID, so each entity keeps its own roll even though one
 * model draws them all. renderToBuffer draws through the rigid mesh first and falls back to the
 * ordinary part tree.
 */
package minelio.hundred_years_war.client.models.siege;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.RibauldequinEntity;

/**
 * A HierarchicalModel whose pose is rebuilt from scratch in every setupAnim call, apart from the
 * wheel angles, which persist in entityWheelRotations.
 */
public class RibauldequinModel extends HierarchicalModel<RibauldequinEntity> implements RigidModel {
    /**
     * Built in the constructor from the parts subtree and the names of exactly the parts setupAnim
     * moves (both wheels and the five tubes); renderToBuffer tries it before the plain part
     * render.
     */
    private final RigidModelMesh rigidMesh;

    @Override
    public RigidModelMesh rigidMesh() {
        return rigidMesh;
    }
    /**
     * Registration key for createBodyLayer's layer, under the mod namespace with layer name
     * "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war","ribauldequin"),"main");
    /**
     * The only child of the mesh root; every other part hangs below it, so it serves as both the
     * animation root and the render root.
     */
    private final ModelPart parts;
    /**
     * Ordered tube5, tube3, tube, tube2, tube4, which by their x offsets (12, 6, 0, -6, -12) runs
     * from +x to -x. The array index is the barrel index passed to getFiringRecoilAge, so
     * reordering it changes which barrel recoils for which shot.
     */
    private final ModelPart[] barrels;

    /**
     * Accumulated wheel angles per entity UUID, in degrees. An entry is added the first time a
     * non-preview frame animates that entity and is removed only when clearUnusedEntities empties
     * the whole map.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap between two additions to an entity's wheel angles; frames that come
     * sooner reuse the stored angles unchanged.
     */
    private static final long UPDATE_INTERVAL_MS = 10; // 更新间隔(毫秒)

    /**
     * Mutable per-entity wheel state. Both rotations are running sums in degrees, and
     * lastUpdateTime is a System.currentTimeMillis stamp that starts at 0, so the first frame
     * always updates.
     */
    private static class WheelRotationData {
        public float leftWheelRotation = 0.0F;
        public float rightWheelRotation = 0.0F;
        public long lastUpdateTime = 0;
    }

    /**
     * Looks up "parts", "tubes" and the five tube children by the names createBodyLayer gives
     * them; renaming a part there without changing it here makes getChild fail when the model is
     * constructed.
     */
    public RibauldequinModel(ModelPart root) {
        this.parts = root.getChild("parts");
        ModelPart tubes = parts.getChild("tubes");
        // Barrel order matters: index i here is the firing index handed to the entity for recoil
        // timing.
        this.barrels = new ModelPart[]{
                tubes.getChild("tube5"),
                tubes.getChild("tube3"),
                tubes.getChild("tube"),
                tubes.getChild("tube2"),
                tubes.getChild("tube4")
        };
        // The name set lists the wheels and all five tubes, matching the parts whose pose
        // setupAnim changes every frame.
        this.rigidMesh = new RigidModelMesh(
                parts,
                Set.of("wheel_l", "wheel_r", "tube", "tube2", "tube3", "tube4", "tube5")
        );
    }

    /**
     * Describes the whole geometry on a 512x512 texture: a root "parts" group holding two wheels,
     * a support frame, a "tubes" block with five barrels, and a handle. Rotations are in radians,
     * and each texOffs picks the texture region for the boxes that follow it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // The y offset of 24 puts the model's local origin at ground level in the usual entity
        // model space; every other part is placed relative to this group.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

        // The left wheel is a hub box plus one rim segment at its own pose, with 15 children.
        // Eight spokes are rotated about x in 22.5-degree steps (±0.3927, ±1.1781, ±1.9635,
        // ±2.7489), and seven more rim segments sit at 45-degree steps, so the rim closes into
        // eight pieces around the hub.
        PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(0, 323).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
                .texOffs(40, 323).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(22.5F, -19.0F, -8.0F));

        // Spokes reach from y -19 to -2 around the hub, so -19 is the rim radius. setupAnim
        // divides the backward shift by this same 19 to turn distance into a roll angle.
        PartDefinition cube_r1 = wheel_l.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(90, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r2 = wheel_l.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(80, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r3 = wheel_l.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(220, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r4 = wheel_l.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(210, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r5 = wheel_l.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(200, 362).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r6 = wheel_l.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(338, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r7 = wheel_l.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(328, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r8 = wheel_l.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(318, 355).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        // Rim segments are offset -1.5 in x to line up with the hub's outer rim box. Every other
        // segment is inflated by 0.03125 so that overlapping neighbours do not share coplanar
        // faces.
        PartDefinition cube_r9 = wheel_l.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 341).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r10 = wheel_l.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(308, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r11 = wheel_l.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(268, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r12 = wheel_l.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(40, 337).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r13 = wheel_l.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(156, 329).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r14 = wheel_l.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(116, 329).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r15 = wheel_l.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(228, 326).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The right wheel mirrors the left at x -22.5 and is turned π about y, which flips its
        // local x axis. That is why setupAnim gives the right wheel's xRot the opposite sign from
        // the left for the same roll.
        PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(196, 344).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
                .texOffs(196, 329).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

        PartDefinition cube_r16 = wheel_r.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(170, 367).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r17 = wheel_r.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(160, 367).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r18 = wheel_r.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(150, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r19 = wheel_r.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(140, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r20 = wheel_r.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(130, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r21 = wheel_r.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(120, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r22 = wheel_r.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(110, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r23 = wheel_r.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(100, 365).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r24 = wheel_r.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(236, 355).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r25 = wheel_r.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(40, 355).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r26 = wheel_r.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(348, 353).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r27 = wheel_r.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(348, 335).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r28 = wheel_r.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(348, 317).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r29 = wheel_r.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(120, 347).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r30 = wheel_r.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(80, 347).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // The support frame is static: it is not in the rigid mesh's name set and setupAnim never
        // touches it, so it moves only with the parts group's recoil shift.
        PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create()
                .texOffs(300, 194).addBox(5.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new CubeDeformation(0.0F))
                .texOffs(300, 282).addBox(-5.0F, 0.0F, -13.0F, 10.0F, 8.0F, 27.0F, new CubeDeformation(0.0F))
                .texOffs(0, 359).addBox(-5.0F, 1.0F, 24.0F, 10.0F, 4.0F, 10.0F, new CubeDeformation(0.03125F))
                .texOffs(300, 148).addBox(4.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new CubeDeformation(0.0F))
                .texOffs(300, 102).addBox(-11.9F, 5.6F, -23.0F, 7.0F, 5.0F, 41.0F, new CubeDeformation(0.0F))
                .texOffs(300, 238).addBox(-16.0F, 0.0F, -19.0F, 11.0F, 8.0F, 36.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -23.0F, 0.0F));

        PartDefinition cube_r31 = support.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(160, 362).addBox(-8.0F, 2.0F, 8.0F, 16.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(268, 317).addBox(-9.8F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F))
                .texOffs(308, 317).addBox(7.0F, 1.0F, -3.0F, 3.0F, 3.0F, 17.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.1F, 18.0F, 46.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r32 = support.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(76, 317).addBox(-16.0F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new CubeDeformation(0.0F))
                .texOffs(228, 306).addBox(0.8F, 0.0F, -3.0F, 5.0F, 5.0F, 15.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.1F, 7.6F, 19.0F, -0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r33 = support.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(136, 306).addBox(-15.0F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new CubeDeformation(0.0F))
                .texOffs(182, 306).addBox(1.8F, 0.0F, -3.0F, 4.0F, 4.0F, 19.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.6F, 14.0F, 30.0F, -0.3054F, 0.0F, 0.0F));

        PartDefinition cube_r34 = support.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(276, 355).addBox(-5.0F, 0.0F, 0.0F, 10.0F, 5.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 14.0F, -0.0873F, 0.0F, 0.0F));

        // The tubes block carries the barrel mount boxes; its five children are the barrels that
        // setupAnim pushes back along their own yaw.
        PartDefinition tubes = parts.addOrReplaceChild("tubes", CubeListBuilder.create().texOffs(0, 306).addBox(-14.0F, -3.0F, 24.0F, 28.0F, 7.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(76, 306).addBox(-13.0F, -3.0F, 20.0F, 26.0F, 7.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -27.0F, -23.0F));

        // Each barrel is a hollow square of four 49-long slats: two side slats on the barrel
        // itself, and two children turned -π/2 about z to form the top and bottom. The slats run
        // from z -42 to 7, so a barrel points toward -z and recoil pushes it toward +z.
        PartDefinition tube = tubes.addOrReplaceChild("tube", CubeListBuilder.create().texOffs(100, 0).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F))
                .texOffs(0, 0).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, 0.0F, 20.0F));

        // The ±0.5 y offsets place the rotated top and bottom slats flush against the side slats.
        PartDefinition cube_r35 = tube.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(100, 51).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r36 = tube.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(0, 51).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        // The side barrels fan out symmetrically: tube2 and tube3 are yawed ±0.1309 at x ±6, and
        // tube4 and tube5 ±0.2182 at x ±12. setupAnim's recoil follows each barrel's yRot, so
        // changing these angles also changes its kick direction.
        PartDefinition tube2 = tubes.addOrReplaceChild("tube2", CubeListBuilder.create().texOffs(100, 102).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F))
                .texOffs(100, 153).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-6.0F, 0.0F, 21.0F, 0.0F, 0.1309F, 0.0F));

        PartDefinition cube_r37 = tube2.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(0, 153).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r38 = tube2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(0, 102).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition tube3 = tubes.addOrReplaceChild("tube3", CubeListBuilder.create().texOffs(200, 51).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F))
                .texOffs(200, 153).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(6.0F, 0.0F, 21.0F, 0.0F, -0.1309F, 0.0F));

        PartDefinition cube_r39 = tube3.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(200, 102).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r40 = tube3.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(200, 0).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition tube4 = tubes.addOrReplaceChild("tube4", CubeListBuilder.create().texOffs(100, 204).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F))
                .texOffs(0, 255).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-12.0F, 0.0F, 23.0F, 0.0F, 0.2182F, 0.0F));

        PartDefinition cube_r41 = tube4.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(200, 204).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r42 = tube4.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(0, 204).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition tube5 = tubes.addOrReplaceChild("tube5", CubeListBuilder.create().texOffs(200, 255).addBox(-1.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F))
                .texOffs(300, 51).addBox(0.5F, -1.0F, -42.0F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(12.0F, 0.0F, 23.0F, 0.0F, -0.2182F, 0.0F));

        PartDefinition cube_r43 = tube5.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(300, 0).addBox(-2.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r44 = tube5.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(100, 255).addBox(1.0F, -1.0F, -18.5F, 1.0F, 2.0F, 49.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -23.5F, 0.0F, 0.0F, -1.5708F));

        // The handle is two posts with angled braces above and below, tilted ±0.3491 about x; it
        // is not animated.
        PartDefinition handle = parts.addOrReplaceChild("handle", CubeListBuilder.create().texOffs(116, 317).addBox(-1.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new CubeDeformation(0.03125F))
                .texOffs(122, 317).addBox(-12.0F, -8.0F, -2.0F, 1.0F, 8.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(6.0F, -16.0F, 30.0F));

        PartDefinition cube_r45 = handle.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(268, 309).addBox(-12.0F, 6.0F, -2.0F, 12.0F, 1.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(86, 337).addBox(-1.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(80, 337).addBox(-12.0F, 0.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

        PartDefinition cube_r46 = handle.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(68, 323).addBox(-1.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(128, 317).addBox(-12.0F, -6.0F, -2.0F, 1.0F, 6.0F, 2.0F, new CubeDeformation(0.0F))
                .texOffs(268, 306).addBox(-12.0F, -7.0F, -2.0F, 12.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -8.0F, 0.0F, 0.3491F, 0.0F, 0.0F));

        // The texture size must match the 512x512 sheet the texOffs values were laid out for, or
        // the UVs shift.
        return LayerDefinition.create(meshdefinition, 512, 512);
    }

    /**
     * Called before each render. It rebuilds the pose from the initial one, advances this entity's
     * wheel angles, then layers on barrel recoil and a body shift that also nudges the wheels.
     */
    @Override
    public void setupAnim(RibauldequinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Barrel x/z and parts.z are changed with +=, so without these resets the offsets would
        // pile up frame after frame. The barrels are reset on their own because resetting parts
        // covers only that part.
        this.parts.resetPose();
        for (ModelPart barrel : barrels) {
            barrel.resetPose();
        }

        // While isPreviewRendering is true, the wheels are zeroed and nothing else runs: no map
        // entry is created, stored angles do not advance, and recoil is not applied.
        if (RenderingEntityTracker.isPreviewRendering()) {
            this.parts.getChild("wheel_l").xRot = 0;
            this.parts.getChild("wheel_r").xRot = 0;
            return;
        }

        // Keying by UUID keeps each entity's roll separate while this one model instance draws all
        // of them.
        UUID entityId = entity.getUUID();
        WheelRotationData rotData = entityWheelRotations.computeIfAbsent(entityId,
                k -> new WheelRotationData());

        // Only horizontal velocity counts, so falling or climbing alone never rolls the wheels.
        double motionX = entity.getDeltaMovement().x;
        double motionZ = entity.getDeltaMovement().z;
        double horizontalSpeedSq = motionX * motionX + motionZ * motionZ;

        // Compared against the squared speed, so the threshold is a speed of 0.01 per tick; below
        // it the entity counts as standing and can only turn in place.
        double movingThreshold = 0.0001; // 移动判断阈值
        float newLeftWheelAngle = 0.0f;
        float newRightWheelAngle = 0.0f;

        // Timing uses wall-clock milliseconds, not ageInTicks. Wheel angles therefore advance once
        // per rendered frame, at most once every 10 ms, by the game ticks (50 ms) elapsed since the
        // last advance.
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - rotData.lastUpdateTime;
        boolean shouldUpdateRotation = timeDiff >= UPDATE_INTERVAL_MS;

        // The stamp is updated before the angle is computed, so the next update waits a full
        // interval even when this one adds nothing.
        if (shouldUpdateRotation) {
            // The very first advance counts as one tick.
            float tickFraction = rotData.lastUpdateTime == 0 ? 1.0F : timeDiff / 50.0F;
            rotData.lastUpdateTime = currentTime;
            if (horizontalSpeedSq > movingThreshold) {
                // wrapDegrees folds the body-yaw change since the last tick into [-180, 180), so
                // crossing 359 to 0 degrees counts as a 1-degree turn and not a 359-degree one.
                float yawDelta = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Roll per tick is 35 degrees per unit of speed, made negative for the forward
                // direction. Example: motion (0.3, 0.4) gives speed 0.5 and forwardAngle -17.5.
                float forwardAngle = -(float) Math.sqrt(horizontalSpeedSq) * 35.0F;
                // While moving and turning by more than 0.1 degrees, the wheel on the outside of
                // the turn rolls 1.25 times and the inner one 0.5 times. Example: with -17.5 and a
                // positive turn, left gets -21.875 and right -8.75.
                if (yawDelta > 0.1) {
                    newLeftWheelAngle = forwardAngle * 1.25F;
                    newRightWheelAngle = forwardAngle * 0.50F;
                } else if (yawDelta < -0.1) {
                    newLeftWheelAngle = forwardAngle * 0.50F;
                    newRightWheelAngle = forwardAngle * 1.25F;
                } else {
                    newLeftWheelAngle = forwardAngle;
                    newRightWheelAngle = forwardAngle;
                }
            } else {
                // Standing still, the wheels counter-rotate with the square root of the turn, so
                // small turns still show visible motion while large ones grow slowly. Example: a
                // 4-degree turn gives -2 for one wheel and +2 for the other.
                float yawDelta = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                float rotationAngle = -(float) Math.sqrt(Math.abs(yawDelta * 1.0F));
                // The dead band is wider here (0.5 rather than 0.1), and inside it both new angles
                // stay 0, so a stationary entity with jitter in its yaw keeps its wheels still.
                if (yawDelta > 0.5) {
                    newLeftWheelAngle = rotationAngle;
                    newRightWheelAngle = -rotationAngle;
                } else if (yawDelta < -0.5) {
                    newLeftWheelAngle = -rotationAngle;
                    newRightWheelAngle = rotationAngle;
                }
            }
            // The sums are never wrapped, so they grow without bound as long as the entity keeps
            // moving in one direction.
            rotData.leftWheelRotation = (rotData.leftWheelRotation + newLeftWheelAngle * tickFraction);
            rotData.rightWheelRotation = (rotData.rightWheelRotation + newRightWheelAngle * tickFraction);
        }

        // The wheel xRot values are set outright every frame from the stored sums, so they need no
        // reset; the recoil nudge further down then adjusts them with -= and +=.
        ModelPart leftWheel = this.parts.getChild("wheel_l");
        ModelPart rightWheel = this.parts.getChild("wheel_r");
        // 0.0174533 converts degrees to radians. The left wheel's angle is negated and the right's
        // is not, because wheel_r is turned π about y, so both roll the same way in the world.
        leftWheel.xRot = -rotData.leftWheelRotation * 0.0174533F;
        rightWheel.xRot = rotData.rightWheelRotation * 0.0174533F;


        // 桶炮后坐力动画
        float barrelBackAmount = 0.0F;

        // 应用后坐力到桶组
        for (int i = 0; i < barrels.length; i++) {
            ModelPart barrel = barrels[i];
            // The entity supplies a per-barrel age since that barrel's last shot; the index
            // follows the barrels array order, from +x to -x.
            float recoilAge = entity.getFiringRecoilAge(i, ageInTicks);

            // The kick amount scales both the barrel's slide and its share of the body shift
            // below.
            float recoil = SiegeRecoilAnimation.kick(recoilAge, 0.6F, 6.0F);

            // 应用桶的后坐力（沿桶的轴向后移）
            float xOffset = Mth.sin(barrel.yRot) * 1.3F * recoil;
            // Moves the barrel up to 1.3 units along its own yaw toward +z, which is backward
            // because barrels point toward -z. Example: the centre tube has yRot 0, so it moves
            // 1.3 * recoil in z only.
            float zOffset = Mth.cos(barrel.yRot) * 1.3F * recoil;

            // Added to the pose that resetPose restored, so the shift is relative to the barrel's
            // built position.
            barrel.x += xOffset;
            barrel.z += zOffset;

            // 计算后坐力造成的膨胀效果
            float pressure = 0.015F * SiegeRecoilAnimation.pressure(recoilAge);
            // Scales the barrel's cross-section by up to 1.5% of the pressure value while leaving
            // its length (zScale) alone; the values are assigned outright, so they cannot
            // accumulate.
            barrel.xScale = 1.0F + pressure;
            barrel.yScale = 1.0F + pressure;
            
            // 累加后坐力
            barrelBackAmount += recoil;
        }

        float maxBackwardDistance = 0.4F;
        // The summed kick of all barrels is capped at 1.5 before scaling, so the body slides back
        // at most 0.6 units however many barrels fire together. Example: two barrels at full kick
        // sum to 2, are capped to 1.5, and give 0.6.
        float backForce = maxBackwardDistance * Math.min(1.5F, barrelBackAmount);

        // 应用后退效果
        this.parts.z += backForce;

        // 更新轮子的旋转
        leftWheel.xRot -= backForce / 19.0F;
        // Turns the shift into wheel roll by dividing by the rim radius of 19: a shift of 0.6 adds
        // about 0.0316 rad. The signs are opposite for the same reason as the xRot lines above,
        // since wheel_r is turned π.
        rightWheel.xRot += backForce / 19.0F;
    }

    /**
     * Gives HierarchicalModel the "parts" group rather than the mesh root; nothing is lost,
     * because "parts" is the root's only child.
     */
    public ModelPart root() {
        return this.parts;
    }

    /**
     * Takes color as a packed ARGB int and unpacks it into the float channels the rigid mesh
     * expects, while the fallback path takes the packed int as it is.
     */
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer,
                               int packedLight, int packedOverlay, int color) {
        // The red, green and blue channels come from bits 16-23, 8-15 and 0-7. Alpha uses >>> so
        // that 0xFFFFFFFF gives 255/255 = 1.0; with a signed shift it would give -1. When the
        // rigid mesh reports true it has drawn the model and the part tree is skipped.
        if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                (color >> 16 & 255) / 255.0f, (color >> 8 & 255) / 255.0f,
                (color & 255) / 255.0f, (color >>> 24) / 255.0f)) {
            return;
        }
        // Reached only when the rigid mesh reports false. The part tree is then drawn with the
        // pose setupAnim left on it.
        this.parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }


    /**
     * Drops every entity's wheel state, not just that of entities gone from the world; each
     * entity's wheels then start again from 0 on its next animated frame.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
        // 这是一个简单的实现，更复杂的版本需要跟踪最后一次使用时间
    }
}
