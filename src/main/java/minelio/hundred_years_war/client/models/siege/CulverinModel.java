/*
 * Defines and animates the client-side culverin model. A static builder lays out a barrel, two
 * spoked wheels and a trail support on a 512 by 512 texture, and each frame's animation turns that
 * part tree into poses. setupAnim first resets every part. It then reads the entity's horizontal
 * velocity and body-yaw change to advance per-entity wheel angles, which are kept in a static map
 * shared by all model instances. It applies the cannon pitch and finally layers a firing recoil on
 * top. renderToBuffer tries the rigid mesh first and falls back to the part tree only when that
 * call returns false, and clearUnusedEntities empties the wheel map so every culverin's wheels
 * restart from zero.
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

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.CulverinEntity;

/**
 * Model whose root is the "parts" child rather than the mesh root, so every pose change in
 * setupAnim, including the recoil shift on z, moves the whole carriage together.
 */
public class CulverinModel extends HierarchicalModel<CulverinEntity> implements RigidModel {

    /**
     * Built once in the constructor from the same "parts" tree that setupAnim poses, so the two
     * render paths in renderToBuffer share one set of part transforms.
     */
    private final RigidModelMesh rigidMesh;

    @Override
    public RigidModelMesh rigidMesh() {
        return rigidMesh;
    }

    /**
     * Key that pairs this model with the layer produced by createBodyLayer; the namespace, path
     * and "main" layer name must stay in step with wherever that layer is registered.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "culverin"), "main");
    /**
     * Root of the animated tree; every visible part hangs below it.
     */
    private final ModelPart parts;
    /**
     * Cached once because setupAnim writes its xRot twice per frame, first for pitch and then for
     * recoil.
     */
    private final ModelPart cannon;

    /**
     * Per-entity wheel state; both rotations are accumulated degrees that grow without bound, and
     * lastUpdateTime starts at 0 so the first setupAnim for a new entity always counts as due for
     * an update.
     */
    private static class WheelRotationData {
        public float leftWheelRotation = 0.0f;
        public float rightWheelRotation = 0.0f;
        public long lastUpdateTime = 0L;
    }

    /**
     * Static, so all model instances and all culverins share one map keyed by entity UUID; entries
     * are added on first animation and removed only when clearUnusedEntities clears the whole map.
     */
    private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

    /**
     * Minimum wall-clock gap between two wheel updates of the same entity, so repeated setupAnim
     * calls within 10 ms reuse the stored angles instead of adding another step.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Expects the baked root of the layer from createBodyLayer; getChild on a name missing from
     * that layer would fail here rather than at render time.
     */
    public CulverinModel(ModelPart root) {
        this.parts = root.getChild("parts");
        this.cannon = parts.getChild("cannon");
        // Names the three parts that setupAnim moves individually; support is left out and only
        // moves with the parts root.
        this.rigidMesh = new RigidModelMesh(parts, java.util.Set.of("cannon", "wheel_l", "wheel_r"));
    }

    /**
     * Builds the geometry in model units. The parts root sits 24 units down, and the cannon and
     * both wheel hubs share the offset y = -19, z = -8, so the barrel and wheels stay aligned on
     * one axle.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));
        // Boxes alternate between no inflation and 0.03125 inflation where they overlap, so
        // touching faces do not lie in exactly the same plane.
        PartDefinition cannon = parts.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, -6.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        .texOffs(0, 0).addBox(-3.0F, -7.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.03125F))
        .texOffs(0, 192).addBox(-3.0F, -13.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        .texOffs(0, 192).addBox(-3.0F, -12.0F, -54.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.03125F))
        .texOffs(344, 430).addBox(-3.0F, -12.0F, 41.0F, 6.0F, 6.0F, 10.0F, new CubeDeformation(0.0F))
        .texOffs(172, 326).addBox(-5.0F, -14.0F, 51.0F, 10.0F, 9.0F, 5.0F, new CubeDeformation(0.0F))
        .texOffs(202, 96).addBox(-6.0F, -5.0F, -27.0F, 12.0F, 4.0F, 84.0F, new CubeDeformation(0.0F))
        .texOffs(202, 184).addBox(3.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
        .texOffs(0, 288).addBox(4.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
        .texOffs(172, 354).addBox(-6.0F, -7.0F, -27.0F, 2.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
        .texOffs(202, 269).addBox(-6.0F, -6.0F, -27.0F, 3.0F, 1.0F, 84.0F, new CubeDeformation(0.0F))
        .texOffs(344, 354).addBox(-6.0F, -1.0F, -20.0F, 12.0F, 3.0F, 55.0F, new CubeDeformation(0.0F))
        .texOffs(394, 96).addBox(-5.0F, -7.0F, 57.0F, 10.0F, 5.0F, 11.0F, new CubeDeformation(0.0F))
        .texOffs(376, 346).addBox(-4.0F, -7.0F, 68.0F, 8.0F, 5.0F, 2.0F, new CubeDeformation(0.0F))
        .texOffs(172, 288).addBox(-1.0F, -16.0F, 60.0F, 2.0F, 32.0F, 4.0F, new CubeDeformation(0.0F))
        .texOffs(124, 373).addBox(6.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new CubeDeformation(0.0F))
        .texOffs(376, 327).addBox(-6.0F, 2.0F, -7.0F, 12.0F, 2.0F, 12.0F, new CubeDeformation(0.0F))
        .texOffs(376, 299).addBox(-11.0F, -12.0F, -7.0F, 5.0F, 16.0F, 12.0F, new CubeDeformation(0.0F))
        , PartPose.offset(0.0F, -19.0F, -8.0F));

        // cube_r1 to cube_r4 reuse one 95-long strip turned a quarter turn (1.5708 rad) about Z,
        // standing it on edge as a side wall of the barrel at x = -2, -3, 3 and 4.
        PartDefinition cube_r1 = cannon.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(202, 0).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-2.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r2 = cannon.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(202, 0).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r3 = cannon.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 96).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(3.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r4 = cannon.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(0, 96).addBox(-3.0F, -1.0F, -75.0F, 6.0F, 1.0F, 95.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(4.0F, -9.0F, 21.0F, 0.0F, 0.0F, -1.5708F));

        // Hub at x = 17.5 on the carriage's side; its own rim segment at zero rotation plus seven
        // rotated copies below complete an eight-piece rim.
        PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(394, 112).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        .texOffs(172, 340).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
        , PartPose.offset(17.5F, -19.0F, -8.0F));

        // Eight spokes reach from -2 to -19 in y, so the wheel radius is about 19; their X
        // rotations are odd multiples of 0.3927 rad (22.5 degrees), which puts them at 45-degree
        // intervals offset from the rim joints.
        PartDefinition cube_r5 = wheel_l.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(434, 133).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r6 = wheel_l.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(434, 112).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r7 = wheel_l.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(406, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r8 = wheel_l.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(396, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r9 = wheel_l.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(386, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r10 = wheel_l.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(376, 430).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r11 = wheel_l.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(158, 373).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r12 = wheel_l.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(184, 288).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        // Rim segments sit 2 units thick at radius 17 to 19 and are rotated in 0.7854 rad (45
        // degree) steps, and together with the hub's unrotated segment they close the circle.
        PartDefinition cube_r13 = wheel_l.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(404, 36).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r14 = wheel_l.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(404, 18).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r15 = wheel_l.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(404, 0).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r16 = wheel_l.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(124, 401).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r17 = wheel_l.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(394, 166).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r18 = wheel_l.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(394, 148).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r19 = wheel_l.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(394, 130).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Mirror of wheel_l at x = -17.5, turned half a circle (3.1416 rad) about Y so the same
        // geometry faces outward on the other side; that half-turn is why setupAnim flips the sign
        // of its xRot.
        PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(404, 54).addBox(-2.5F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        .texOffs(428, 340).addBox(-6.5F, -3.0F, -3.0F, 8.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-17.5F, -19.0F, -8.0F, 0.0F, 3.1416F, 0.0F));

        // Same spoke and rim angles as the left wheel, with different texture offsets.
        PartDefinition cube_r20 = wheel_r.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(20, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r21 = wheel_r.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(10, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r22 = wheel_r.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(0, 437).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r23 = wheel_r.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(436, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

        PartDefinition cube_r24 = wheel_r.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(436, 90).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

        PartDefinition cube_r25 = wheel_r.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(426, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

        PartDefinition cube_r26 = wheel_r.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(416, 435).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r27 = wheel_r.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(434, 154).addBox(-1.5F, -19.0F, -2.0F, 1.0F, 17.0F, 4.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

        PartDefinition cube_r28 = wheel_r.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(124, 419).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

        PartDefinition cube_r29 = wheel_r.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(416, 273).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r30 = wheel_r.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(416, 255).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r31 = wheel_r.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(384, 412).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r32 = wheel_r.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(344, 412).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r33 = wheel_r.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(410, 299).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.03125F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r34 = wheel_r.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(404, 72).addBox(-1.0F, -19.0F, -8.0F, 4.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-1.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Trail support placed toward +z behind the wheels; it is not animated on its own.
        PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create().texOffs(376, 341).addBox(-24.0F, -3.5F, -7.0F, 22.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
        .texOffs(376, 248).addBox(-24.0F, -2.0F, 9.0F, 22.0F, 1.0F, 6.0F, new CubeDeformation(0.0F))
        .texOffs(376, 277).addBox(-26.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new CubeDeformation(0.03125F))
        .texOffs(376, 255).addBox(-2.0F, -4.0F, 0.0F, 2.0F, 4.0F, 18.0F, new CubeDeformation(0.03125F))
        , PartPose.offset(13.0F, -0.5F, 54.0F));

        // Long rails tilted down by 0.2618 rad (15 degrees) about X, with their offset undoing
        // most of the support's own offset.
        PartDefinition cube_r35 = support.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(424, 412).addBox(1.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new CubeDeformation(0.0F))
        .texOffs(424, 317).addBox(26.0F, -7.0F, -12.0F, 3.0F, 10.0F, 13.0F, new CubeDeformation(0.0F))
        .texOffs(376, 184).addBox(1.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new CubeDeformation(0.0F))
        .texOffs(0, 373).addBox(26.0F, -5.0F, 1.0F, 3.0F, 5.0F, 59.0F, new CubeDeformation(0.0F))
        , PartPose.offsetAndRotation(-28.0F, -15.5F, -58.0F, -0.2618F, 0.0F, 0.0F));
        // Texture size must match the 512 by 512 image; every texOffs above is a pixel position
        // within it.
        return LayerDefinition.create(meshdefinition, 512, 512);
    }

    /**
     * The packed color is ARGB. For 0x80FF0000, red = 255/255 = 1.0, green and blue = 0, and alpha
     * uses >>> so the set top bit gives 128/255 ≈ 0.50 instead of a negative value.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // When the rigid mesh reports it drew the model, the part tree is skipped so the carriage
        // is not drawn twice.
        if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f, (color >>> 24) / 255f)) {
            return;
        }
        // Fallback path draws the same posed part tree with the packed color unchanged.
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Returns "parts" instead of the mesh root, so root().getAllParts() in setupAnim covers
     * exactly the parts this model poses.
     */
    public @NotNull ModelPart root() {
        return parts;
    }

    /**
     * The order is load-bearing. The reset clears last frame's xRot values and the recoil added to
     * parts.z, which would otherwise pile up each frame, and the pitch is assigned before recoil
     * adds to it.
     */
    @Override
    public void setupAnim(CulverinEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        this.root().getAllParts().forEach(ModelPart::resetPose);

        // В режиме превью используем статическую анимацию
        if (RenderingEntityTracker.isPreviewRendering()) {
            return;
        }

        // Wheel state is looked up per entity, so several culverins on screen keep separate angles
        // even though the model instance is shared.
        UUID entityId = entity.getUUID();
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, k -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Only horizontal motion counts; falling or rising never turns the wheels.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // Compared against the squared speed, so the real cutoff is a horizontal speed of 0.01 per
        // tick.
        double speedThreshold = 0.0001;

        float leftWheelRotationToAdd = 0.0f;
        float rightWheelRotationToAdd = 0.0f;

        // Wall-clock time, not ageInTicks, drives the update gate, so a paused or lagging game
        // still advances wheels at most once per 10 ms.
        long currentTime = System.currentTimeMillis();
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The timestamp is stored even when the cart is still and nothing is added, so the
            // gate measures time since the last check, not since the last movement.
            // Velocity and yaw change are per game tick (50 ms), so the added angles are scaled by
            // the ticks elapsed since the previous update; the very first update counts as one tick.
            float tickFraction = rotationData.lastUpdateTime == 0L ? 1.0f : timeDelta / 50.0f;
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // wrapDegrees keeps the yaw change in -180 to 180, so crossing the 360 to 0
                // boundary reads as a small turn instead of a near-full spin.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Example: speed 0.1 gives -0.1 × 35 = -3.5 degrees per tick. Turning with a
                // positive yaw change above 0.1 adds -4.375 to the left wheel and -1.75 to the
                // right, while driving straight adds -3.5 to both.
                float wheelRotationSpeed = -(float)Math.sqrt(speedSq) * 35.0f;

                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = 0.5f * wheelRotationSpeed;
                    rightWheelRotationToAdd = 1.25f * wheelRotationSpeed;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Slower than the threshold, only turning in place moves the wheels, and they spin
                // in opposite directions like a pivot.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // Example: a yaw change of 4 degrees gives -sqrt(4) = -2, so the left wheel gains
                // -2 and the right +2. Changes within ±0.5 add nothing, so small yaw jitter does
                // not twitch a parked cart.
                float wheelRotationSpeed = -(float)Math.sqrt(Math.abs(rotationDifference * 1.0f));

                if (rotationDifference > 0.5) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.5) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Accumulated without wrapping; only the sine and cosine of the final radians matter,
            // so growth has no visible effect until float precision runs out.
            rotationData.leftWheelRotation += leftWheelRotationToAdd * tickFraction;
            rotationData.rightWheelRotation += rightWheelRotationToAdd * tickFraction;
        }

        // Looked up by name every frame; these names must match the ones in createBodyLayer and in
        // the rigid mesh set.
        ModelPart wheelLeft = this.parts.getChild("wheel_l");
        ModelPart wheelRight = this.parts.getChild("wheel_r");

        // 0.0174533 is pi/180, turning accumulated degrees into radians. Because wheel_r is built
        // with a half-turn about Y, its local X axis points the other way, so negating only the
        // left value makes equal stored values roll both wheels the same direction in the world.
        wheelLeft.xRot = -rotationData.leftWheelRotation * 0.0174533F;
        wheelRight.xRot = rotationData.rightWheelRotation * 0.0174533F;

        // Cannon pitch in degrees is negated and converted with PI/180, and it is assigned rather
        // than added, which is why it comes after the reset and before recoil.
        this.cannon.xRot = -entity.getCannonPitch() * (Mth.PI / 180F);

        // Firing recoil
        float age = entity.getFiringRecoilAge(0, ageInTicks);
        // The kick result is scaled by 3 into model units of backward travel; the other kick call
        // below uses different parameters for the barrel tilt.
        float recoil = 3.0f * SiegeRecoilAnimation.kick(age, 1.4f, 16.0f);
        // Shifts the whole parts root, so barrel, wheels and support slide back together; the
        // reset at the top of the method removes this shift before the next frame.
        this.parts.z += recoil;
        // Dividing by 19, the spoke length from hub to rim, turns the backward slide into a
        // rolling angle in radians. The opposite signs on the two wheels follow the same half-turn
        // mirroring as the xRot assignment above.
        wheelLeft.xRot -= recoil / 19.0f;
        wheelRight.xRot += recoil / 19.0f;
        // A small extra tilt is added on top of the pitch set above, with its own timing
        // parameters, so the muzzle lifts briefly while the carriage slides.
        this.cannon.xRot -= 0.006f * SiegeRecoilAnimation.kick(age, 0.8f, 7.0f);
    }

    /**
     * Clears every entity's wheel state, not just ones that are gone; a culverin still in view
     * then restarts from zero rotation and is updated on its next setupAnim call, since
     * lastUpdateTime resets to 0.
     */
    public static void clearUnusedEntities() {
        entityWheelRotations.clear();
    }
}
