/*
 * Defines the geometry of a wheeled cart carrying an assembly of octagonal tube rings, and renders
 * and animates it for one entity type. createBodyLayer builds the whole part tree under a single
 * "parts" node on a 2048 by 2048 texture. The constructor takes the baked root, keeps that node,
 * and hands the cart and four wheel names to a RigidModelMesh. Each frame setupAnim turns the
 * entity's horizontal velocity and body-yaw change into accumulated wheel angles, stored in a
 * static map keyed by entity UUID, and writes them to the four wheels' xRot. renderToBuffer then
 * tries the rigid mesh first and draws the part tree only when that returns false; the map is
 * shared by all instances and emptied only by clearUnusedEntities.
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
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;

/**
 * Implements RigidModel by exposing the mesh built in the constructor; root() and renderToBuffer
 * both work on the "parts" node rather than on the baked root passed in.
 */
public class GreatBombardCartModel extends HierarchicalModel<GreatBombardEntity> implements RigidModel {

    /**
     * Built once per model instance from the "parts" subtree. renderToBuffer asks it to draw
     * first, so whenever its render call returns true the part tree is not drawn by
     * ModelPart.render at all.
     */
    private final RigidModelMesh rigidMesh;

    /**
     * Returns the same instance on every call; the field is final and set in the constructor, so
     * callers always get a non-null mesh.
     */
    @Override
    public RigidModelMesh rigidMesh() {
        return rigidMesh;
    }

    /**
     * Key under which the layer built by createBodyLayer is registered and later baked into the
     * ModelPart given to the constructor; the namespace, path and "main" layer name must match
     * that registration.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "great_bombard_cart"), "main");
    /**
     * The "parts" child of the baked root. Every getChild lookup in setupAnim starts here, so
     * renaming "parts", "cart" or any wheel in createBodyLayer without changing those lookups
     * makes them fail at runtime.
     */
    private final ModelPart parts;

    /**
     * Static, so every instance of this model shares it: one WheelRotationData per entity UUID,
     * created on the first non-preview setupAnim for that entity and kept until
     * clearUnusedEntities empties the whole map. Entries are never removed one at a time here.
     */
    private static final Map<java.util.UUID, WheelRotationData> entityWheelRotations = new HashMap<>();
    /**
     * Minimum wall-clock gap, in milliseconds, between two increments of an entity's wheel angles;
     * setupAnim calls closer together than this reuse the stored angles unchanged.
     */
    private static final long UPDATE_INTERVAL_MS = 10;

    /**
     * Per-entity mutable state, read and written only by setupAnim: two running totals in degrees
     * and the time of the last increment.
     */
    private static class WheelRotationData {
        /**
         * Running total in degrees for both left wheels; setupAnim only ever changes it by
         * addition, then negates it and converts it to radians when applying it.
         */
        public float leftWheelRotation = 0.0f;
        public float rightWheelRotation = 0.0f;
        /**
         * Milliseconds from System.currentTimeMillis; starting at 0 makes the first delta huge, so
         * the first setupAnim for a new entity always performs an increment.
         */
        public long lastUpdateTime = 0;
    }

    /**
     * Expects the root baked from createBodyLayer; getChild("parts") fails if the root lacks that
     * child, so this constructor cannot take a root built from some other layer definition.
     */
    public GreatBombardCartModel(ModelPart root) {
        this.parts = root.getChild("parts");
        // Set.of gives an immutable set and rejects duplicate names at construction. The five
        // names match parts created in createBodyLayer, with the wheels nested under "cart", so
        // renaming any of them there must be mirrored here.
        this.rigidMesh = new RigidModelMesh(parts, Set.of("cart", "wheel_l1", "wheel_l2", "wheel_r1", "wheel_r2"));
    }

    /**
     * Builds a fresh mesh on every call and returns it as a layer with a 2048 by 2048 texture, so
     * every texOffs plus its box's UV footprint must fit on that sheet. Each PartPose offset is
     * relative to the parent, and each part's rotation turns it and all its children around that
     * offset point.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Model Y grows downward in this pipeline, so putting the container 24 units down places
        // its origin at the entity's feet; every other part's position is measured from this node.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(),
                PartPose.offset(0.0F, 24.0F, 0.0F));

        // Empty group whose only role is to place bone22; its offset and bone22's x offset of 50.7
        // add up, so moving this whole group needs a change to this pose only.
        PartDefinition bone24 = parts.addOrReplaceChild("bone24", CubeListBuilder.create(),
                PartPose.offset(-25.428F, -29.0219F, 16.5F));

        // Three boxes share the same 30-unit width. The middle board spans z -47.5 to -0.5, and
        // the two thin bars sit at z -48.5 and -0.5, just beyond its two ends; the last bar is
        // also inflated by 0.03125 on every side by its CubeDeformation.
        PartDefinition bone22 = bone24.addOrReplaceChild("bone22",
                CubeListBuilder.create().texOffs(14, 805)
                        .addBox(-40.3192F, -25.0297F, -48.5F, 30.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)).texOffs(0, 609)
                        .addBox(-40.272F, -24.9781F, -47.5F, 30.0F, 1.0F, 47.0F, new CubeDeformation(0.0F)).texOffs(12, 836)
                        .addBox(-40.3192F, -25.0297F, -0.5F, 30.0F, 1.0F, 1.0F, new CubeDeformation(0.03125F)),
                PartPose.offset(50.7F, 0.0F, 0.0F));

        // 1.5708 rad is a quarter turn about Z, so these bars, laid along X, stand upright at
        // bone22's origin. cube_r2 repeats them with an x offset of -50.7, which cancels bone22's
        // own offset and puts them at bone24's origin.
        PartDefinition cube_r1 = bone22.addOrReplaceChild("cube_r1",
                CubeListBuilder.create().texOffs(12, 836).addBox(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)).texOffs(14, 805).addBox(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r2 = bone22.addOrReplaceChild("cube_r2",
                CubeListBuilder.create().texOffs(12, 836).addBox(-9.5F, -0.5F, -0.5F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)).texOffs(14, 805).addBox(-9.5F, -0.5F, -48.5F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-50.7F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // -0.9599 rad (about -55 degrees) tilts these boards about Z. cube_r4 and cube_r5 use
        // +0.9599, so the sloped pieces on the two sides mirror each other's tilt.
        PartDefinition cube_r3 = bone22.addOrReplaceChild("cube_r3",
                CubeListBuilder.create().texOffs(12, 836).addBox(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)).texOffs(0, 723).addBox(-19.0F, -1.0F, -33.0F, 11.0F, 1.0F, 47.0F,
                        new CubeDeformation(0.0F)).texOffs(14, 805).addBox(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(-34.872F, -30.9781F, -14.5F, 0.0F, 0.0F, -0.9599F));

        // Repeats cube_r3's two thin bars with the opposite tilt but leaves out the wide board;
        // that board's counterpart is cube_r5, a separate child with its own offset.
        PartDefinition cube_r4 = bone22.addOrReplaceChild("cube_r4",
                CubeListBuilder.create().texOffs(12, 836).addBox(-27.0F, -1.0F, 14.0F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.0F)).texOffs(14, 805).addBox(-27.0F, -1.0F, -34.0F, 19.0F, 1.0F, 1.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(4.328F, -2.3781F, -14.5F, 0.0F, 0.0F, 0.9599F));

        // Same 11 by 1 by 47 board as the second box of cube_r3, with its own texture region and
        // the opposite tilt. Its z start of -32 plus its -15.5 offset lands at -47.5, the same as
        // cube_r3's -33 plus -14.5 and bone22's main board.
        PartDefinition cube_r5 = bone22
                .addOrReplaceChild("cube_r5",
                        CubeListBuilder.create().texOffs(169, 628).addBox(-19.0F, -1.0F, -32.0F, 11.0F, 1.0F, 47.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.272F, -8.9781F, -15.5F, 0.0F, 0.0F, 0.9599F));

        // Empty group placed 90 along X and 23 up from the container; main_tube and "other" hang
        // from it. front_tube and rear_tube2 are offset -90 again, which brings the ring
        // assemblies back to the container's x origin.
        PartDefinition great_bombard5 = parts.addOrReplaceChild("great_bombard5", CubeListBuilder.create(),
                PartPose.offset(90.0F, -23.0F, 0.0F));

        // Holds both ring assemblies; its shift of 2 in Y and -9 in Z moves rear_tube2 and
        // front_tube together, so the two halves keep their relative placement when this pose
        // changes.
        PartDefinition main_tube = great_bombard5.addOrReplaceChild("main_tube", CubeListBuilder.create(),
                PartPose.offset(0.0F, 2.0F, -9.0F));

        // -1.5708 about X and 3.1416 about Z turn this group's local Z axis, along which its rings
        // are spaced, into the parent's vertical direction and flip it half a turn; every offset
        // inside is expressed in that rotated frame.
        PartDefinition rear_tube2 = main_tube.addOrReplaceChild("rear_tube2", CubeListBuilder.create(),
                PartPose.offsetAndRotation(-90.0F, 1.0F, 22.0F, -1.5708F, 0.0F, 3.1416F));

        // Each ring in this group is one box plus seven children with the same box, rotated about
        // local Z in 45-degree steps (±0.7854, ±1.5708, ±2.3562 and 3.1416 rad), so eight copies
        // of the segment are spread around that axis.
        PartDefinition great_bombard3 = rear_tube2.addOrReplaceChild("great_bombard3",
                CubeListBuilder.create().texOffs(24, 407).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, 23.0F));

        // Taken in angle order, the CubeDeformation values run 0, 0.03125, 0.0625, 0.09375 and
        // repeat, so angularly adjacent segments are inflated by different amounts and their faces
        // do not sit at exactly the same distance.
        PartDefinition cube_r6 = great_bombard3
                .addOrReplaceChild("cube_r6",
                        CubeListBuilder.create().texOffs(410, 132).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.0625F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r7 = great_bombard3
                .addOrReplaceChild("cube_r7",
                        CubeListBuilder.create().texOffs(410, 125).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.09375F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r8 = great_bombard3
                .addOrReplaceChild("cube_r8",
                        CubeListBuilder.create().texOffs(410, 118).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r9 = great_bombard3
                .addOrReplaceChild("cube_r9",
                        CubeListBuilder.create().texOffs(408, 355).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r10 = great_bombard3
                .addOrReplaceChild("cube_r10",
                        CubeListBuilder.create().texOffs(408, 348).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.0625F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r11 = great_bombard3
                .addOrReplaceChild("cube_r11",
                        CubeListBuilder.create().texOffs(408, 341).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.09375F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r12 = great_bombard3
                .addOrReplaceChild("cube_r12",
                        CubeListBuilder.create().texOffs(384, 264).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // Second ring, 28 units further along local Z than great_bombard3 (51 against 23), with a
        // slightly larger 12 by 6 by 3 segment; the same eight-way pattern follows.
        PartDefinition bone4 = rear_tube2.addOrReplaceChild("bone4",
                CubeListBuilder.create().texOffs(404, 82).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, 51.0F));

        // The children here are offset -2 in Z and start their box at -3, so they begin at -5 like
        // the parent box, and both are 3 deep; all eight segments cover the same slice, z -5 to
        // -2. Several later rings repeat this -2/-3 pairing.
        PartDefinition cube_r13 = bone4.addOrReplaceChild("cube_r13",
                CubeListBuilder.create().texOffs(372, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0625F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r14 = bone4.addOrReplaceChild("cube_r14",
                CubeListBuilder.create().texOffs(342, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.09375F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r15 = bone4.addOrReplaceChild("cube_r15",
                CubeListBuilder.create().texOffs(312, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r16 = bone4.addOrReplaceChild("cube_r16",
                CubeListBuilder.create().texOffs(404, 109).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r17 = bone4.addOrReplaceChild("cube_r17",
                CubeListBuilder.create().texOffs(404, 100).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0625F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r18 = bone4.addOrReplaceChild("cube_r18",
                CubeListBuilder.create().texOffs(404, 91).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.09375F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r19 = bone4.addOrReplaceChild("cube_r19",
                CubeListBuilder.create().texOffs(404, 73).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Long section, 24 deep. The children use offset -2 with box start 27, giving 25, which
        // equals the parent box start, so all eight staves span z 25 to 49 of this group, none of
        // them inflated.
        PartDefinition bone5 = rear_tube2.addOrReplaceChild("bone5",
                CubeListBuilder.create().texOffs(312, 117).addBox(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, -3.0F));

        // Changing only a child's Z offset or only its box start moves that stave off the span the
        // parent covers; each ring's pair of values has to be edited together.
        PartDefinition cube_r20 = bone5.addOrReplaceChild("cube_r20",
                CubeListBuilder.create().texOffs(0, 329).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r21 = bone5.addOrReplaceChild("cube_r21",
                CubeListBuilder.create().texOffs(312, 63).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r22 = bone5.addOrReplaceChild("cube_r22",
                CubeListBuilder.create().texOffs(312, 36).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r23 = bone5.addOrReplaceChild("cube_r23",
                CubeListBuilder.create().texOffs(312, 9).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r24 = bone5.addOrReplaceChild("cube_r24",
                CubeListBuilder.create().texOffs(324, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r25 = bone5.addOrReplaceChild("cube_r25",
                CubeListBuilder.create().texOffs(256, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r26 = bone5.addOrReplaceChild("cube_r26",
                CubeListBuilder.create().texOffs(312, 90).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Ring of 11 by 5 by 5 segments at local z 18. Here the children have no offset, so before
        // rotation their boxes sit exactly where the parent's does.
        PartDefinition bone6 = rear_tube2.addOrReplaceChild("bone6",
                CubeListBuilder.create().texOffs(384, 185).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offset(0.0F, -17.0F, 18.0F));

        PartDefinition cube_r27 = bone6.addOrReplaceChild("cube_r27",
                CubeListBuilder.create().texOffs(384, 245).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r28 = bone6.addOrReplaceChild("cube_r28",
                CubeListBuilder.create().texOffs(384, 235).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r29 = bone6.addOrReplaceChild("cube_r29",
                CubeListBuilder.create().texOffs(384, 225).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r30 = bone6.addOrReplaceChild("cube_r30",
                CubeListBuilder.create().texOffs(384, 215).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r31 = bone6.addOrReplaceChild("cube_r31",
                CubeListBuilder.create().texOffs(384, 205).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r32 = bone6.addOrReplaceChild("cube_r32",
                CubeListBuilder.create().texOffs(384, 195).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r33 = bone6.addOrReplaceChild("cube_r33",
                CubeListBuilder.create().texOffs(384, 175).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // Plate ring, 13 by 14 by 2, whose boxes reach from y 1 to 15, much closer to the axis
        // than the other rings. The children start their box at -1.84, -1.76 or -1.92 instead of
        // -2, staggering the plates slightly along Z.
        PartDefinition great_bombard4 = rear_tube2.addOrReplaceChild("great_bombard4",
                CubeListBuilder.create().texOffs(380, 137).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, 15.0F));

        // None of these plates is inflated; the differing Z starts alone keep their near faces at
        // different depths.
        PartDefinition cube_r34 = great_bombard4
                .addOrReplaceChild("cube_r34",
                        CubeListBuilder.create().texOffs(30, 382).addBox(-6.5F, 1.0F, -1.84F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r35 = great_bombard4
                .addOrReplaceChild("cube_r35",
                        CubeListBuilder.create().texOffs(0, 382).addBox(-6.5F, 1.0F, -1.76F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r36 = great_bombard4
                .addOrReplaceChild("cube_r36",
                        CubeListBuilder.create().texOffs(158, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r37 = great_bombard4
                .addOrReplaceChild("cube_r37",
                        CubeListBuilder.create().texOffs(128, 381).addBox(-6.5F, 1.0F, -1.92F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r38 = great_bombard4
                .addOrReplaceChild("cube_r38",
                        CubeListBuilder.create().texOffs(98, 381).addBox(-6.5F, 1.0F, -1.84F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r39 = great_bombard4
                .addOrReplaceChild("cube_r39",
                        CubeListBuilder.create().texOffs(68, 381).addBox(-6.5F, 1.0F, -1.76F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r40 = great_bombard4
                .addOrReplaceChild("cube_r40",
                        CubeListBuilder.create().texOffs(380, 121).addBox(-6.5F, 1.0F, -1.92F, 13.0F, 14.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // The parent box is written at x 33 under a group offset of -38, landing at x -5 like the
        // other long sections. The children add 38 back in their offset, so they rotate about x 0
        // and use the plain -5 start; their z offset 10 plus box start 27 gives 37, matching the
        // parent box start.
        PartDefinition bone7 = rear_tube2.addOrReplaceChild("bone7",
                CubeListBuilder.create().texOffs(136, 329).addBox(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(-38.0F, -17.0F, -3.0F));

        PartDefinition cube_r41 = bone7.addOrReplaceChild("cube_r41",
                CubeListBuilder.create().texOffs(0, 356).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.0625F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r42 = bone7.addOrReplaceChild("cube_r42",
                CubeListBuilder.create().texOffs(136, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.09375F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r43 = bone7.addOrReplaceChild("cube_r43",
                CubeListBuilder.create().texOffs(68, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r44 = bone7.addOrReplaceChild("cube_r44",
                CubeListBuilder.create().texOffs(340, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r45 = bone7.addOrReplaceChild("cube_r45",
                CubeListBuilder.create().texOffs(272, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.0625F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r46 = bone7.addOrReplaceChild("cube_r46",
                CubeListBuilder.create().texOffs(204, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.09375F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r47 = bone7.addOrReplaceChild("cube_r47",
                CubeListBuilder.create().texOffs(68, 329).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

        // Thin band, 11 by 1 by 2. The children are offset 0.5 in X, and their box starts move
        // between -5.8536 and -5 in X and between 11.5 and 12.5 in Y, so each rotated copy has its
        // own adjustment instead of a shared box.
        PartDefinition bone16 = rear_tube2.addOrReplaceChild("bone16",
                CubeListBuilder.create().texOffs(416, 181).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, 38.0F));

        // The first copy starts at y 12.5 against the parent's 12, and the others move in 0.3536
        // or 0.5 steps per angle. bone8, bone9 and bone10 under front_tube use identical per-angle
        // box coordinates.
        PartDefinition cube_r48 = bone16
                .addOrReplaceChild("cube_r48",
                        CubeListBuilder.create().texOffs(416, 217).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0625F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r49 = bone16
                .addOrReplaceChild("cube_r49",
                        CubeListBuilder.create().texOffs(416, 211).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.09375F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r50 = bone16
                .addOrReplaceChild("cube_r50",
                        CubeListBuilder.create().texOffs(416, 205).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r51 = bone16
                .addOrReplaceChild("cube_r51",
                        CubeListBuilder.create().texOffs(416, 199).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r52 = bone16
                .addOrReplaceChild("cube_r52",
                        CubeListBuilder.create().texOffs(416, 193).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0625F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r53 = bone16
                .addOrReplaceChild("cube_r53",
                        CubeListBuilder.create().texOffs(416, 187).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.09375F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r54 = bone16
                .addOrReplaceChild("cube_r54",
                        CubeListBuilder.create().texOffs(416, 175).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Second ring assembly, shifted -31 in Z from main_tube against rear_tube2's +22 and not
        // rotated, so its local Z stays horizontal; every ring below down to "other" uses the
        // eight-copy pattern.
        PartDefinition front_tube = main_tube.addOrReplaceChild("front_tube", CubeListBuilder.create(),
                PartPose.offset(-90.0F, 0.0F, -31.0F));

        // In this assembly the rings sit at local z -15 (great_bombard), -12 (bone), -7 (here), 9,
        // 19, 29 (the thin bands) and 51 (bone3), and bone2's long staves start at -3 plus -5, so
        // at -8.
        PartDefinition great_bombard2 = front_tube
                .addOrReplaceChild("great_bombard2",
                        CubeListBuilder.create().texOffs(0, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offset(0.0F, -17.0F, -7.0F));

        PartDefinition cube_r55 = great_bombard2
                .addOrReplaceChild("cube_r55",
                        CubeListBuilder.create().texOffs(402, 403).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r56 = great_bombard2
                .addOrReplaceChild("cube_r56",
                        CubeListBuilder.create().texOffs(402, 394).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        // Unlike its siblings, this copy is offset 0.5 in X and its box starts at -6.0 instead of
        // -6.5, so after the half turn its footprint is shifted relative to the other seven.
        PartDefinition cube_r57 = great_bombard2
                .addOrReplaceChild("cube_r57",
                        CubeListBuilder.create().texOffs(282, 402).addBox(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r58 = great_bombard2
                .addOrReplaceChild("cube_r58",
                        CubeListBuilder.create().texOffs(252, 402).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r59 = great_bombard2
                .addOrReplaceChild("cube_r59",
                        CubeListBuilder.create().texOffs(398, 305).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r60 = great_bombard2
                .addOrReplaceChild("cube_r60",
                        CubeListBuilder.create().texOffs(30, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r61 = great_bombard2
                .addOrReplaceChild("cube_r61",
                        CubeListBuilder.create().texOffs(150, 397).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // Same segment shape and child layout as rear_tube2's bone4, at the same local z 51, but
        // with its own texture regions and inflation order.
        PartDefinition bone3 = front_tube.addOrReplaceChild("bone3",
                CubeListBuilder.create().texOffs(372, 395).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offset(0.0F, -17.0F, 51.0F));

        PartDefinition cube_r62 = bone3.addOrReplaceChild("cube_r62",
                CubeListBuilder.create().texOffs(120, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r63 = bone3.addOrReplaceChild("cube_r63",
                CubeListBuilder.create().texOffs(90, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r64 = bone3.addOrReplaceChild("cube_r64",
                CubeListBuilder.create().texOffs(60, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r65 = bone3.addOrReplaceChild("cube_r65",
                CubeListBuilder.create().texOffs(396, 385).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0625F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r66 = bone3.addOrReplaceChild("cube_r66",
                CubeListBuilder.create().texOffs(396, 376).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r67 = bone3.addOrReplaceChild("cube_r67",
                CubeListBuilder.create().texOffs(396, 367).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r68 = bone3.addOrReplaceChild("cube_r68",
                CubeListBuilder.create().texOffs(342, 395).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Longest section, 54 deep. The usual -2 offset and -3 start on the children reach the
        // parent's -5, so all eight staves span z -5 to 49 of this group.
        PartDefinition bone2 = front_tube.addOrReplaceChild("bone2",
                CubeListBuilder.create().texOffs(128, 158).addBox(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, -3.0F));

        PartDefinition cube_r69 = bone2.addOrReplaceChild("cube_r69",
                CubeListBuilder.create().texOffs(128, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r70 = bone2
                .addOrReplaceChild("cube_r70",
                        CubeListBuilder.create().texOffs(0, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r71 = bone2
                .addOrReplaceChild("cube_r71",
                        CubeListBuilder.create().texOffs(256, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r72 = bone2
                .addOrReplaceChild("cube_r72",
                        CubeListBuilder.create().texOffs(256, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r73 = bone2
                .addOrReplaceChild("cube_r73",
                        CubeListBuilder.create().texOffs(128, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r74 = bone2
                .addOrReplaceChild("cube_r74",
                        CubeListBuilder.create().texOffs(0, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r75 = bone2
                .addOrReplaceChild("cube_r75",
                        CubeListBuilder.create().texOffs(0, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Ring with no inflation on any of its eight copies, unlike most of the others.
        PartDefinition bone = front_tube.addOrReplaceChild("bone",
                CubeListBuilder.create().texOffs(204, 329).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, -12.0F));

        PartDefinition cube_r76 = bone.addOrReplaceChild("cube_r76",
                CubeListBuilder.create().texOffs(384, 164).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r77 = bone.addOrReplaceChild("cube_r77",
                CubeListBuilder.create().texOffs(384, 153).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r78 = bone.addOrReplaceChild("cube_r78",
                CubeListBuilder.create().texOffs(382, 294).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r79 = bone.addOrReplaceChild("cube_r79",
                CubeListBuilder.create().texOffs(382, 283).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r80 = bone.addOrReplaceChild("cube_r80",
                CubeListBuilder.create().texOffs(382, 272).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r81 = bone.addOrReplaceChild("cube_r81",
                CubeListBuilder.create().texOffs(346, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r82 = bone.addOrReplaceChild("cube_r82",
                CubeListBuilder.create().texOffs(312, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // By angle, the copies at multiples of 90 degrees are 2 deep with 0.03125 inflation, while
        // the 45-degree ones are 2.125 deep with none, so adjacent segments differ in depth rather
        // than only in inflation.
        PartDefinition great_bombard = front_tube
                .addOrReplaceChild("great_bombard",
                        CubeListBuilder.create().texOffs(0, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offset(0.0F, -17.0F, -15.0F));

        PartDefinition cube_r83 = great_bombard
                .addOrReplaceChild("cube_r83",
                        CubeListBuilder.create().texOffs(36, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // The 2.125-deep copies start at -2.125, so their back face lines up with the 2-deep
        // copies' back face at z 0 and only their front reaches further.
        PartDefinition cube_r84 = great_bombard
                .addOrReplaceChild("cube_r84",
                        CubeListBuilder.create().texOffs(72, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r85 = great_bombard
                .addOrReplaceChild("cube_r85",
                        CubeListBuilder.create().texOffs(108, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r86 = great_bombard
                .addOrReplaceChild("cube_r86",
                        CubeListBuilder.create().texOffs(144, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r87 = great_bombard
                .addOrReplaceChild("cube_r87",
                        CubeListBuilder.create().texOffs(180, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r88 = great_bombard
                .addOrReplaceChild("cube_r88",
                        CubeListBuilder.create().texOffs(216, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r89 = great_bombard
                .addOrReplaceChild("cube_r89",
                        CubeListBuilder.create().texOffs(252, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

        // First of three thin bands at local z 9, 19 and 29, ten units apart.
        PartDefinition bone8 = front_tube.addOrReplaceChild("bone8",
                CubeListBuilder.create().texOffs(410, 145).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offset(0.0F, -17.0F, 9.0F));

        PartDefinition cube_r90 = bone8
                .addOrReplaceChild("cube_r90",
                        CubeListBuilder.create().texOffs(412, 55).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r91 = bone8
                .addOrReplaceChild("cube_r91",
                        CubeListBuilder.create().texOffs(412, 49).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r92 = bone8
                .addOrReplaceChild("cube_r92",
                        CubeListBuilder.create().texOffs(412, 43).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r93 = bone8
                .addOrReplaceChild("cube_r93",
                        CubeListBuilder.create().texOffs(412, 37).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r94 = bone8
                .addOrReplaceChild("cube_r94",
                        CubeListBuilder.create().texOffs(278, 411).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r95 = bone8
                .addOrReplaceChild("cube_r95",
                        CubeListBuilder.create().texOffs(252, 411).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r96 = bone8
                .addOrReplaceChild("cube_r96",
                        CubeListBuilder.create().texOffs(410, 139).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Repeats bone8's band ten units further along Z; bone10 adds another ten, and only
        // inflation and texture offsets differ among the three.
        PartDefinition bone9 = front_tube.addOrReplaceChild("bone9",
                CubeListBuilder.create().texOffs(412, 67).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F,
                        new CubeDeformation(0.03125F)),
                PartPose.offset(0.0F, -17.0F, 19.0F));

        PartDefinition cube_r97 = bone9
                .addOrReplaceChild("cube_r97",
                        CubeListBuilder.create().texOffs(414, 0).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r98 = bone9
                .addOrReplaceChild("cube_r98",
                        CubeListBuilder.create().texOffs(356, 413).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r99 = bone9
                .addOrReplaceChild("cube_r99",
                        CubeListBuilder.create().texOffs(330, 413).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r100 = bone9
                .addOrReplaceChild("cube_r100",
                        CubeListBuilder.create().texOffs(304, 413).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r101 = bone9
                .addOrReplaceChild("cube_r101",
                        CubeListBuilder.create().texOffs(402, 412).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r102 = bone9
                .addOrReplaceChild("cube_r102",
                        CubeListBuilder.create().texOffs(412, 264).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r103 = bone9
                .addOrReplaceChild("cube_r103",
                        CubeListBuilder.create().texOffs(412, 61).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        PartDefinition bone10 = front_tube.addOrReplaceChild("bone10",
                CubeListBuilder.create().texOffs(414, 12).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -17.0F, 29.0F));

        PartDefinition cube_r104 = bone10
                .addOrReplaceChild("cube_r104",
                        CubeListBuilder.create().texOffs(414, 255).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

        PartDefinition cube_r105 = bone10
                .addOrReplaceChild("cube_r105",
                        CubeListBuilder.create().texOffs(174, 414).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r106 = bone10
                .addOrReplaceChild("cube_r106",
                        CubeListBuilder.create().texOffs(414, 30).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

        PartDefinition cube_r107 = bone10
                .addOrReplaceChild("cube_r107",
                        CubeListBuilder.create().texOffs(414, 24).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r108 = bone10
                .addOrReplaceChild("cube_r108",
                        CubeListBuilder.create().texOffs(24, 414).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

        PartDefinition cube_r109 = bone10
                .addOrReplaceChild("cube_r109",
                        CubeListBuilder.create().texOffs(414, 18).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

        PartDefinition cube_r110 = bone10
                .addOrReplaceChild("cube_r110",
                        CubeListBuilder.create().texOffs(414, 6).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

        // Group placed at great_bombard5's own origin; its children are positioned from here, not
        // from main_tube, so they do not pick up main_tube's 2 and -9 offsets.
        PartDefinition other = great_bombard5.addOrReplaceChild("other", CubeListBuilder.create(),
                PartPose.offset(0.0F, 0.0F, 0.0F));

        // Empty group 40 up and 13 back; bone20 and bone19 under it each carry two 73-deep rails,
        // two brackets and a larger block.
        PartDefinition bone11 = other.addOrReplaceChild("bone11", CubeListBuilder.create(),
                PartPose.offset(0.0F, -40.0F, -13.0F));

        PartDefinition bone20 = bone11.addOrReplaceChild("bone20", CubeListBuilder.create(),
                PartPose.offset(-67.0F, 39.0F, -19.0F));

        // Every piece in bone20 and bone19 shares the -0.0436 rad pitch about X (about 2.5
        // degrees), each turned about its own offset point, so rails and brackets keep the same
        // small tilt.
        PartDefinition cube_r111 = bone20
                .addOrReplaceChild("cube_r111",
                        CubeListBuilder.create().texOffs(0, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        // Bracket pieces, 7 by 13 by 4, placed 28 units apart along Z (15 and 43), each with a
        // slightly different Y offset.
        PartDefinition cube_r112 = bone20
                .addOrReplaceChild("cube_r112",
                        CubeListBuilder.create().texOffs(180, 397).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -5.0F, 15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r113 = bone20
                .addOrReplaceChild("cube_r113",
                        CubeListBuilder.create().texOffs(60, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 43.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r114 = bone20
                .addOrReplaceChild("cube_r114",
                        CubeListBuilder.create().texOffs(0, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -6.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r115 = bone20
                .addOrReplaceChild("cube_r115",
                        CubeListBuilder.create().texOffs(252, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -6.0F, 1.0F, -0.0436F, 0.0F, 0.0F));

        // Same set of pieces as bone20 in a different placement: brackets 28 apart at z 0 and 28,
        // two 73-deep rails, and one 12-deep block, all with the same pitch.
        PartDefinition bone19 = bone11.addOrReplaceChild("bone19", CubeListBuilder.create(),
                PartPose.offset(-108.0F, 34.0F, -4.0F));

        PartDefinition cube_r116 = bone19
                .addOrReplaceChild("cube_r116",
                        CubeListBuilder.create().texOffs(82, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r117 = bone19
                .addOrReplaceChild("cube_r117",
                        CubeListBuilder.create().texOffs(104, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 1.0F, 28.0F, -0.0436F, 0.0F, 0.0F));

        // These rails sit 15 back at Y 5 and -1, six apart, while bone20's sit at Y 0 and -6; both
        // pairs use the same box.
        PartDefinition cube_r118 = bone19
                .addOrReplaceChild("cube_r118",
                        CubeListBuilder.create().texOffs(156, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, 5.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r119 = bone19
                .addOrReplaceChild("cube_r119",
                        CubeListBuilder.create().texOffs(156, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -1.0F, -15.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition cube_r120 = bone19
                .addOrReplaceChild("cube_r120",
                        CubeListBuilder.create().texOffs(290, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -1.0F, -14.0F, -0.0436F, 0.0F, 0.0F));

        PartDefinition bone14 = other.addOrReplaceChild("bone14", CubeListBuilder.create(),
                PartPose.offset(0.0F, -51.0F, -15.0F));

        PartDefinition bone15 = other.addOrReplaceChild("bone15", CubeListBuilder.create(),
                PartPose.offset(-2.0F, -51.0F, -15.0F));

        PartDefinition bone17 = other.addOrReplaceChild("bone17", CubeListBuilder.create(),
                PartPose.offset(-0.5F, -26.0F, -13.5F));

        PartDefinition bone12 = other.addOrReplaceChild("bone12", CubeListBuilder.create(),
                PartPose.offset(21.0F, -52.0F, -13.0F));

        // Group carrying only bone21, placed 53 along Z and 1 up. Its offset plus bone21's puts
        // the six-box block at x -74, y -11, z 27 relative to "other", before bone21's own
        // rotation.
        PartDefinition bone18 = other.addOrReplaceChild("bone18", CubeListBuilder.create(),
                PartPose.offset(-9.0F, -1.0F, 53.0F));

        // Six boxes in one part. The 1.5708 X and 0.7854 Y rotations (a quarter turn and an eighth
        // turn) reorient the whole block, so its box coordinates are in that rotated frame rather
        // than in bone18's.
        PartDefinition bone21 = bone18.addOrReplaceChild("bone21",
                CubeListBuilder.create().texOffs(256, 289).addBox(-41.0F, -14.0F, -11.0F, 54.0F, 6.0F, 9.0F,
                        new CubeDeformation(0.0F)).texOffs(256, 272).addBox(-41.0F, -7.0F, -11.0F, 54.0F, 8.0F, 9.0F,
                        new CubeDeformation(0.0F)).texOffs(380, 9).addBox(-28.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F,
                        new CubeDeformation(0.0F)).texOffs(380, 73).addBox(1.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F,
                        new CubeDeformation(0.0F)).texOffs(380, 97).addBox(-34.0F, -17.0F, -1.0F, 6.0F, 18.0F, 6.0F,
                        new CubeDeformation(0.0F)).texOffs(362, 367).addBox(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F,
                        new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-65.0F, -10.0F, -26.0F, 1.5708F, 0.7854F, 0.0F));

        PartDefinition bone13 = other.addOrReplaceChild("bone13", CubeListBuilder.create(),
                PartPose.offset(-23.0F, -52.0F, -13.0F));

        // Cart body: two 99-long side beams at x -27 and 22, a 49 by 3 by 89 deck, six 7-wide
        // planks laid 8 apart from x -23.5 to 16.5, and two 58-wide crossbeams at z -36.7 and
        // 30.3. Its wheels and walls are children, so they follow any pose applied to it, and its
        // name must stay "cart" for the lookups in the constructor and setupAnim.
        PartDefinition cart = parts.addOrReplaceChild("cart",
                CubeListBuilder.create().texOffs(1420, 200).addBox(-27.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F,
                        new CubeDeformation(0.03125F)).texOffs(1420, 92).addBox(22.0F, -4.4F, -49.7F, 5.0F, 9.0F, 99.0F,
                        new CubeDeformation(0.03125F)).texOffs(1420, 0).addBox(-25.0F, -5.4F, -44.7F, 49.0F, 3.0F,
                        89.0F, new CubeDeformation(0.0F)).texOffs(1628, 92)
                        .addBox(16.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1628, 182).addBox(8.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1628, 272).addBox(0.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1696, 0).addBox(-7.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1420, 308).addBox(-15.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1612, 362).addBox(-23.5F, -6.4F, -44.7F, 7.0F, 1.0F, 89.0F, new CubeDeformation(0.0F))
                        .texOffs(1820, 282).addBox(-29.0F, -2.4F, -36.7F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F))
                        .texOffs(1820, 298)
                        .addBox(-29.0F, -2.4F, 30.3F, 58.0F, 9.0F, 7.0F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, -16.6F, 0.7F));

        // Each wheel is a 5 by 10 by 25 board plus a 1 by 4 by 4 hub, with three children of the
        // same board size rotated -45, -90 and -135 degrees about X, so four boards cross in
        // 45-degree steps. The right wheels put the hub at x -3 and the left ones at x 2, on the
        // face away from the cart; setupAnim's xRot turns the wheel about this part's offset
        // point.
        PartDefinition wheel_r2 = cart.addOrReplaceChild("wheel_r2",
                CubeListBuilder.create().texOffs(1420, 0)
                        .addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)).texOffs(1968, 317)
                        .addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                PartPose.offset(-31.7273F, 4.6771F, 33.3691F));

        // The crossing boards are 4.52, 4.68 and 4.84 wide, each a little narrower than the 5-wide
        // main board and centred by its negative half-width start, so the four boards differ
        // slightly in thickness.
        PartDefinition cube_r121 = wheel_r2
                .addOrReplaceChild("cube_r121",
                        CubeListBuilder.create().texOffs(1972, 528)
                                .addBox(-2.26F, -7.8284F, -9.6716F, 4.52F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r122 = wheel_r2
                .addOrReplaceChild("cube_r122",
                        CubeListBuilder.create().texOffs(1972, 493)
                                .addBox(-2.34F, -5.0F, -8.5F, 4.68F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r123 = wheel_r2
                .addOrReplaceChild("cube_r123",
                        CubeListBuilder.create().texOffs(1972, 458)
                                .addBox(-2.42F, -2.1716F, -9.6716F, 4.84F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Sits at z -33.6309 against wheel_r2's 33.3691, so each pair of wheels is 67 units apart
        // along Z; the left pair mirrors them at x 31.2727.
        PartDefinition wheel_r1 = cart.addOrReplaceChild("wheel_r1",
                CubeListBuilder.create().texOffs(1600, 548)
                        .addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)).texOffs(1420, 0)
                        .addBox(-3.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offset(-31.7273F, 4.6771F, -33.6309F));

        PartDefinition cube_r124 = wheel_r1
                .addOrReplaceChild("cube_r124",
                        CubeListBuilder.create().texOffs(1720, 548)
                                .addBox(-2.26F, -7.8284F, -9.6716F, 4.52F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r125 = wheel_r1
                .addOrReplaceChild("cube_r125",
                        CubeListBuilder.create().texOffs(1968, 282)
                                .addBox(-2.34F, -5.0F, -8.5F, 4.68F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r126 = wheel_r1
                .addOrReplaceChild("cube_r126",
                        CubeListBuilder.create().texOffs(1660, 548)
                                .addBox(-2.42F, -2.1716F, -9.6716F, 4.84F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // wheel_l1 and wheel_l2 share the left total in setupAnim, as wheel_r1 and wheel_r2 share
        // the right, so wheels on one side always show the same angle.
        PartDefinition wheel_l2 = cart.addOrReplaceChild("wheel_l2",
                CubeListBuilder.create().texOffs(1480, 529)
                        .addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)).texOffs(1420, 0)
                        .addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offset(31.2727F, 4.6771F, 33.3691F));

        PartDefinition cube_r127 = wheel_l2
                .addOrReplaceChild("cube_r127",
                        CubeListBuilder.create().texOffs(1962, 35)
                                .addBox(-2.26F, -7.8284F, -9.6716F, 4.52F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r128 = wheel_l2
                .addOrReplaceChild("cube_r128",
                        CubeListBuilder.create().texOffs(1962, 0)
                                .addBox(-2.34F, -5.0F, -8.5F, 4.68F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r129 = wheel_l2
                .addOrReplaceChild("cube_r129",
                        CubeListBuilder.create().texOffs(1540, 529)
                                .addBox(-2.42F, -2.1716F, -9.6716F, 4.84F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Only this wheel has a rest rotation (1.5272 rad about X) in its pose, but setupAnim
        // assigns xRot on every call, the preview branch included, so that value is replaced
        // whenever setupAnim runs before a render.
        PartDefinition wheel_l1 = cart.addOrReplaceChild("wheel_l1",
                CubeListBuilder.create().texOffs(1420, 494)
                        .addBox(-2.5F, -5.0F, -12.5F, 5.0F, 10.0F, 25.0F, new CubeDeformation(0.0F)).texOffs(1420, 0)
                        .addBox(2.0F, -2.0F, -2.0F, 1.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(31.2727F, 4.6771F, -33.6309F, 1.5272F, 0.0F, 0.0F));

        PartDefinition cube_r130 = wheel_l1
                .addOrReplaceChild("cube_r130",
                        CubeListBuilder.create().texOffs(1420, 529)
                                .addBox(-2.26F, -7.8284F, -9.6716F, 4.52F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

        PartDefinition cube_r131 = wheel_l1
                .addOrReplaceChild("cube_r131",
                        CubeListBuilder.create().texOffs(1540, 494)
                                .addBox(-2.34F, -5.0F, -8.5F, 4.68F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r132 = wheel_l1
                .addOrReplaceChild("cube_r132",
                        CubeListBuilder.create().texOffs(1480, 494)
                                .addBox(-2.42F, -2.1716F, -9.6716F, 4.84F, 10.0F, 25.0F, new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.0F, -4.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

        // Side wall: four 3 by 28 by 5 posts at z -86, -60, -26 and 0, and three 91-long rails 6
        // apart in Y (-14, -8 and -2); the children add crossed braces.
        PartDefinition rightWall = cart.addOrReplaceChild("rightWall",
                CubeListBuilder.create().texOffs(1742, 583).addBox(-1.0F, -15.0F, -86.0F, 3.0F, 28.0F, 5.0F,
                        new CubeDeformation(0.0F)).texOffs(1804, 362).addBox(-2.0F, -14.0F, -86.0F, 1.0F, 5.0F, 91.0F,
                        new CubeDeformation(0.0F)).texOffs(1420, 398)
                        .addBox(-2.0F, -8.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F)).texOffs(1820, 90)
                        .addBox(-2.0F, -2.0F, -86.0F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F)).texOffs(1726, 583)
                        .addBox(-1.0F, -15.0F, -26.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                        .texOffs(1612, 308)
                        .addBox(-1.0F, -15.0F, 0.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                        .texOffs(1710, 583)
                        .addBox(-1.0F, -15.0F, -60.0F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.offset(26.0F, -8.4F, 40.3F));

        // Braces come in pairs at the same Z, one tilted +0.5236 and one -0.5236 rad about X (30
        // degrees each way) and offset 1 apart in X, so they cross. The pair centres sit at z
        // -10.6268, -40.6268 and -70.6268, 30 apart.
        PartDefinition cube_r133 = rightWall
                .addOrReplaceChild("cube_r133",
                        CubeListBuilder.create().texOffs(1988, 352).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.03125F)),
                        PartPose.offsetAndRotation(-0.5F, -4.0253F, -10.6268F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r134 = rightWall
                .addOrReplaceChild("cube_r134",
                        CubeListBuilder.create().texOffs(1536, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, -4.0253F, -10.6268F, -0.5236F, 0.0F, 0.0F));

        // Middle brace pair: 36 long instead of 28 and tilted 0.4363 rad (25 degrees) instead of
        // 0.5236.
        PartDefinition cube_r135 = rightWall
                .addOrReplaceChild("cube_r135",
                        CubeListBuilder.create().texOffs(1888, 0).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.5F, -4.0253F, -40.6268F, 0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r136 = rightWall
                .addOrReplaceChild("cube_r136",
                        CubeListBuilder.create().texOffs(1820, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, -4.0253F, -40.6268F, -0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r137 = rightWall
                .addOrReplaceChild("cube_r137",
                        CubeListBuilder.create().texOffs(1478, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.5F, -4.0253F, -70.6268F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r138 = rightWall
                .addOrReplaceChild("cube_r138",
                        CubeListBuilder.create().texOffs(1420, 564).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.5F, -4.0253F, -70.6268F, -0.5236F, 0.0F, 0.0F));

        // Opposite wall: the same post and rail spacing (posts 26, 34 and 26 apart, rails 6
        // apart), written around its own centre and turned 3.1416 rad about Y, so it faces the
        // other way at x -25.6923 against rightWall's 26.
        PartDefinition rightWall2 = cart.addOrReplaceChild("rightWall2",
                CubeListBuilder.create().texOffs(1758, 583).addBox(-0.8077F, -11.5652F, -45.4415F, 3.0F, 28.0F, 5.0F,
                        new CubeDeformation(0.0F)).texOffs(1820, 186).addBox(-1.8077F, -10.5652F, -45.4415F, 1.0F, 5.0F,
                        91.0F, new CubeDeformation(0.0F)).texOffs(1604, 452)
                        .addBox(-1.8077F, -4.5652F, -45.4415F, 1.0F, 5.0F, 91.0F, new CubeDeformation(0.0F))
                        .texOffs(1788, 458).addBox(-1.8077F, 1.4348F, -45.4415F, 1.0F, 5.0F, 91.0F,
                        new CubeDeformation(0.0F)).texOffs(2004, 70)
                        .addBox(-0.8077F, -11.5652F, 14.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                        .texOffs(2004, 103)
                        .addBox(-0.8077F, -11.5652F, 40.5585F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F))
                        .texOffs(2004, 136)
                        .addBox(-0.8077F, -11.5652F, -19.4415F, 3.0F, 28.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.offsetAndRotation(-25.6923F, -11.8348F, -0.2585F, 0.0F, 3.1416F, 0.0F));

        // Brace pairs here sit at z 29.93, -0.07 and -30.07 in the wall's own frame, again 30
        // apart, with the same 30, 25 and 30 degree pattern as rightWall's braces.
        PartDefinition cube_r139 = rightWall2
                .addOrReplaceChild("cube_r139",
                        CubeListBuilder.create().texOffs(1652, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.3077F, -0.5905F, 29.9317F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r140 = rightWall2
                .addOrReplaceChild("cube_r140",
                        CubeListBuilder.create().texOffs(1594, 583).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.6923F, -0.5905F, 29.9317F, -0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r141 = rightWall2
                .addOrReplaceChild("cube_r141",
                        CubeListBuilder.create().texOffs(1894, 314).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.3077F, -0.5905F, -0.0683F, 0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r142 = rightWall2
                .addOrReplaceChild("cube_r142",
                        CubeListBuilder.create().texOffs(1888, 39).addBox(-0.5F, -1.5F, -18.0F, 1.0F, 3.0F, 36.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.6923F, -0.5905F, -0.0683F, -0.4363F, 0.0F, 0.0F));

        PartDefinition cube_r143 = rightWall2
                .addOrReplaceChild("cube_r143",
                        CubeListBuilder.create().texOffs(1988, 414).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(-0.3077F, -0.5905F, -30.0683F, 0.5236F, 0.0F, 0.0F));

        PartDefinition cube_r144 = rightWall2
                .addOrReplaceChild("cube_r144",
                        CubeListBuilder.create().texOffs(1988, 383).addBox(-0.5F, -1.5F, -14.0F, 1.0F, 3.0F, 28.0F,
                                new CubeDeformation(0.0F)),
                        PartPose.offsetAndRotation(0.6923F, -0.5905F, -30.0683F, -0.5236F, 0.0F, 0.0F));

        // The 2048 by 2048 size is what texOffs coordinates are normalized against; cart and wall
        // offsets such as 1968 or 2004 fit only because of it, and a smaller sheet would push them
        // past the edge.
        return LayerDefinition.create(meshdefinition, 2048, 2048);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // Unpacks the ARGB int into floats: red from bits 16 to 23, green from 8 to 15, blue from
        // 0 to 7, and alpha from the top byte with an unsigned shift, so 0xFF stays 255 instead of
        // going negative. For 0xFF808080 that gives 128/255 ≈ 0.502 for each colour and 1.0 for
        // alpha.
        if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                (color >> 16 & 255) / 255.0f,
                (color >> 8 & 255) / 255.0f,
                (color & 255) / 255.0f,
                (color >>> 24) / 255.0f)) {
            // A true result means the rigid mesh has drawn the model; returning here keeps the
            // part tree from being drawn a second time on top of it.
            return;
        }
        // Fallback when the rigid mesh returns false: draws the whole "parts" tree with the packed
        // colour as given, using each part's current pose, including the wheel xRot values set by
        // setupAnim.
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    @Override
    public @NotNull ModelPart root() {
        // Returns the "parts" node rather than the baked root, so anything that walks the model
        // through root() starts one level down.
        return parts;
    }

    /**
     * Reads only the entity's UUID, delta movement and body yaw; limbSwing, ageInTicks and the
     * head angles are ignored. Wheel angles advance at most once per UPDATE_INTERVAL_MS of wall
     * time, by the game ticks elapsed since the last advance, so the same motion turns the wheels
     * equally far whatever the frame rate.
     */
    @Override
    public void setupAnim(final GreatBombardEntity entity, final float limbSwing, final float limbSwingAmount, final float ageInTicks, final float netHeadYaw, final float headPitch) {
        // Preview rendering zeroes all four wheel angles and returns before the map is touched, so
        // a preview neither creates an entry nor advances an entity's stored rotation or
        // timestamp.
        if (RenderingEntityTracker.isPreviewRendering()) {
            parts.getChild("cart").getChild("wheel_l1").xRot = 0f;
            parts.getChild("cart").getChild("wheel_l2").xRot = 0f;
            parts.getChild("cart").getChild("wheel_r1").xRot = 0f;
            parts.getChild("cart").getChild("wheel_r2").xRot = 0f;
            return;
        }

        // The UUID, not the model instance, keys the state, so an entity keeps its wheel angles
        // whichever instance of this model animates it.
        java.util.UUID entityId = entity.getUUID();

        // The first sighting of an entity creates zeroed state with lastUpdateTime 0, which makes
        // this same call perform an increment.
        WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, k -> new WheelRotationData());

        double velocityX = entity.getDeltaMovement().x;
        double velocityZ = entity.getDeltaMovement().z;
        // Only X and Z are used, so vertical motion such as falling never turns the wheels; the
        // value stays squared until a square root is actually needed.
        double speedSq = velocityX * velocityX + velocityZ * velocityZ;
        // Compared with the squared speed, so the real cut-off is a horizontal speed of 0.01, the
        // square root of 1.0E-4; at or below it the turning-in-place branch runs instead.
        double speedThreshold = 1.0E-4;

        // Both stay 0 unless a branch below sets them, so a stationary entity that is not turning
        // adds nothing even when an update runs.
        float leftWheelRotationToAdd = 0.0f;
        float rightWheelRotationToAdd = 0.0f;
        boolean shouldUpdate = false;

        // Wall-clock milliseconds, not ageInTicks or partial ticks, so the throttle follows real
        // time and frame timing rather than game ticks.
        long currentTime = System.currentTimeMillis();
        // For a fresh entry this is the full epoch millisecond count, far above 10, which is why
        // the first call always updates.
        long timeDelta = currentTime - rotationData.lastUpdateTime;
        // Example: with calls 16 ms apart every call updates; with calls 4 ms apart the deltas 4
        // and 8 fall short and 12 passes, so only every third call updates. Each update adds the
        // per-tick step scaled by the elapsed time over one 50 ms tick.
        shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

        if (shouldUpdate) {
            // The timestamp is refreshed before the branch; the very first update of an entity
            // counts as one tick.
            float tickFraction = rotationData.lastUpdateTime == 0 ? 1.0f : timeDelta / 50.0f;
            rotationData.lastUpdateTime = currentTime;

            if (speedSq > speedThreshold) {
                // wrapDegrees maps the yaw change into the -180 to 180 range, so a turn from 359
                // to 1 degrees counts as +2 rather than -358 and selects the right turning branch.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                // The square root of speedSq has no sign, so moving in any horizontal direction
                // turns the wheels the same way; the minus sign sets that way. Example: speed 0.1
                // gives -0.1 * 35 = -3.5 degrees per tick.
                float wheelRotationSpeed = (float) -Math.sqrt(speedSq) * 35.0f;

                // A yaw change above 0.1 degrees counts as a turn: left wheels get 1.25 times the
                // step and right wheels 0.5 times, so a step of -3.5 adds -4.375 on the left and
                // -1.75 on the right. The negative branch swaps the factors, and changes within
                // ±0.1 give both sides the plain step.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
                    rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
                } else {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            } else {
                // Below the speed cut-off only turning in place moves the wheels, with a step
                // equal to the negated square root of the yaw change: a 4-degree change gives -2
                // and a 0.25-degree change gives -0.5.
                float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
                float wheelRotationSpeed = (float) -Math.sqrt(Math.abs(rotationDifference * 1.0f));

                // The sides get opposite signs, so they turn against each other: a yaw change of
                // +4 adds -2 on the left and +2 on the right, and the negative branch flips both.
                // A change inside ±0.1 leaves both additions at 0.
                if (rotationDifference > 0.1) {
                    leftWheelRotationToAdd = wheelRotationSpeed;
                    rightWheelRotationToAdd = -wheelRotationSpeed;
                } else if (rotationDifference < -0.1) {
                    leftWheelRotationToAdd = -wheelRotationSpeed;
                    rightWheelRotationToAdd = wheelRotationSpeed;
                }
            }

            // Totals are in degrees and change only through these additions; nothing here wraps
            // them to 360, and since xRot is an angle, a large total shows the same orientation as
            // its value modulo 360.
            rotationData.leftWheelRotation += leftWheelRotationToAdd * tickFraction;
            rotationData.rightWheelRotation += rightWheelRotationToAdd * tickFraction;
        }

        // Looked up by name on every call, after the update block, so the stored totals are
        // applied even on calls where the throttle skipped the increment.
        ModelPart wheelLeft1 = parts.getChild("cart").getChild("wheel_l1");
        ModelPart wheelLeft2 = parts.getChild("cart").getChild("wheel_l2");
        ModelPart wheelRight1 = parts.getChild("cart").getChild("wheel_r1");
        ModelPart wheelRight2 = parts.getChild("cart").getChild("wheel_r2");

        // 0.0174533 converts degrees to radians (about π/180), and the minus sign reverses the
        // stored direction; a left total of -90 gives xRot = 90 * 0.0174533 ≈ 1.5708.
        wheelLeft1.xRot = -rotationData.leftWheelRotation * 0.0174533f;
        wheelLeft2.xRot = -rotationData.leftWheelRotation * 0.0174533f;
        wheelRight1.xRot = -rotationData.rightWheelRotation * 0.0174533f;
        wheelRight2.xRot = -rotationData.rightWheelRotation * 0.0174533f;
    }

    /**
     * Clears the stored wheel rotation data of all entities.
     */
    public static void clearUnusedEntities() {
        // Drops every entity's entry, including ones still being animated; the next setupAnim for
        // such an entity starts again from zero, so its wheels jump back to rest before turning
        // resumes.
        entityWheelRotations.clear();
    }
}
