/*
 * Builds the baked geometry for the trebuchets siege engine and draws and animates it each frame.
 * createBodyLayer describes a tree of named parts under a single "parts" node. The constructor
 * takes that node from the baked root and wraps it in a RigidModelMesh, passing the "bullet" name
 * and the attack animation. Each frame, setupAnim resets every pose, sets the bullet's visibility
 * from the entity, and applies the attack keyframes. renderToBuffer then offers the draw to the
 * rigid mesh first and falls back to plain part rendering when that returns false.
 */
package minelio.hundred_years_war.client.models;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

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

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.models.animation.TrebuchetsAnimation;
import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.main.entity.entities.siege.TrebuchetsEntity;

/**
 * Client model for the <code>trebuchets</code> siege engine.
 * <ul>
 *   <li>The <code>bullet</code> part is hidden when {@link TrebuchetsEntity#shouldShowBullets()} is false.</li>
 *   <li>{@link TrebuchetsAnimation#ATTACK} drives the attack animation.</li>
 * </ul>
 */
public class TrebuchetsModel extends HierarchicalModel<TrebuchetsEntity> implements RigidModel {

    /**
     * Hands out the mesh built once in the constructor, so every caller shares the same instance
     * for this model.
     */
    @Override
    public RigidModelMesh rigidMesh() {
        return rigidMesh;
    }

    /**
     * Key for registering and baking this model's layer: namespace "hundred_years_war", path
     * "trebuchets", layer "main". The baked root passed to the constructor is expected to come
     * from createBodyLayer under this key.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "trebuchets"), "main");

    /**
     * The "parts" child of the baked root, which holds all geometry. It is what root() returns, so
     * animation lookups and fallback rendering both start here.
     */
    private final ModelPart parts;
    /**
     * Built once from parts and kept for the model's lifetime; renderToBuffer tries it before the
     * part tree.
     */
    private final RigidModelMesh rigidMesh;

    /**
     * The child name "parts" must match the node created in createBodyLayer. The rigid mesh is
     * built here, after parts is assigned, because it is constructed from that part tree.
     */
    public TrebuchetsModel(ModelPart root) {
        this.parts = root.getChild("parts");
        // `bullet` is named separately; its visibility follows entity state in setupAnim.
        this.rigidMesh = new RigidModelMesh(parts, Set.of("bullet"), TrebuchetsAnimation.ATTACK);
    }

    /**
     * Part names in this tree are load-bearing. setupAnim walks main_roll, main_roll2, roll_load,
     * roll_load2, sub_roll1 and bullet by name, and the constructor names "bullet" again, so
     * renaming or re-parenting any of them breaks those lookups. Rotation arguments are in
     * radians: 1.5708 is a quarter turn and 0.7854 an eighth. CubeDeformation(0.03125F) inflates a
     * box by that amount on each side.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Empty grouping node whose offset shifts the whole machine. Every child below is
        // positioned relative to this point.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(-20.9203F, 21.2F, -21.0797F));

        // Base frame. Its cube_r children lie flat on the ground plane, turned only about the Y
        // axis, for example -0.7854 and 2.6616 radians.
        PartDefinition support1 = parts.addOrReplaceChild("support1", CubeListBuilder.create().texOffs(0, 0).addBox(18.9203F, 0.8F, -38.9203F, 4.0F, 4.0F, 172.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, 0.0F, 0.0F));

        support1.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(492, 139).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(27.9203F, 2.8F, 21.0797F, 0.0F, 1.5708F, 0.0F));

        support1.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(528, 273).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, -0.7854F, 0.0F));

        support1.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(0, 441).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.0F, 0.0F, 48.0F, 0.0F, -2.6616F, 0.0F));

        support1.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(492, 432).addBox(-2.0F, -1.0F, -63.0F, 4.0F, 2.0F, 93.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(49.0F, 0.0F, 48.0F, 0.0F, 2.6616F, 0.0F));

        support1.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(528, 336).addBox(-2.0F, -1.0F, -31.0F, 4.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(42.0F, 0.0F, 0.0F, 0.0F, 0.7854F, 0.0F));

        support1.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(492, 153).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, 129.0797F, 0.0F, 3.1416F, 0.0F));

        support1.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(492, 146).addBox(-4.0F, -1.5F, -2.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 3.3F, -33.9203F, 0.0F, 3.1416F, 0.0F));

        support1.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(492, 132).addBox(-4.0F, -2.0F, 54.0F, 8.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(13.9203F, 2.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

        support1.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 176).addBox(-2.0F, -2.0F, -67.0F, 4.0F, 4.0F, 134.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.9203F, 0.8F, 21.0797F, 0.0F, -1.5708F, 0.0F));

        // The two main supports mirror each other across the X axis. Here the boxes start at
        // +16.5263 with node offset -16.606, while the left side uses -21.5263 and 58.4466. The
        // brace rolls are likewise -0.9599 here and +0.9599 on the left. A change to one side
        // needs the mirrored change on the other to keep the frame symmetric.
        PartDefinition right_main_support = parts.addOrReplaceChild("right_main_support", CubeListBuilder.create().texOffs(246, 314).addBox(16.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(232, 559).addBox(17.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(-16.606F, -14.4846F, 18.3797F));

        right_main_support.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(528, 415).addBox(-10.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.9599F));

        right_main_support.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(646, 527).addBox(-14.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, 0.0873F));

        right_main_support.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(598, 56).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

        right_main_support.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(598, 0).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

        PartDefinition left_main_support = parts.addOrReplaceChild("left_main_support", CubeListBuilder.create().texOffs(194, 441).addBox(-21.5263F, -58.7154F, -2.3F, 5.0F, 78.0F, 10.0F, new CubeDeformation(0.0F))
                .texOffs(346, 559).addBox(-22.5263F, 10.2846F, -23.3F, 5.0F, 3.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offset(58.4466F, -14.4846F, 18.3797F));

        left_main_support.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(528, 421).addBox(-30.0F, 0.0F, 1.2F, 40.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.9599F));

        left_main_support.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(646, 535).addBox(-8.0F, -1.5F, -3.0F, 22.0F, 3.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.6163F, 9.9153F, 3.2F, 0.0F, 0.0F, -0.0873F));

        left_main_support.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(108, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, 14.8287F, -1.0908F, 0.0F, 0.0F));

        left_main_support.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(0, 604).addBox(-1.0F, -2.0F, -26.0F, 2.0F, 4.0F, 52.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.4263F, -10.9308F, -9.1713F, 1.0908F, 0.0F, 0.0F));

        // Four boxes make two 42-wide cross bars at z -58 and -25 and two 124-long beams. Its
        // three cube_r children are turned a quarter turn about Z, so their 122-long boxes stand
        // on edge.
        PartDefinition rail = parts.addOrReplaceChild("rail", CubeListBuilder.create().texOffs(528, 399).addBox(-25.7F, 0.5F, -58.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.03125F))
                .texOffs(276, 176).addBox(-13.7F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F))
                .texOffs(528, 407).addBox(-25.7F, 0.5F, -25.0F, 42.0F, 2.0F, 6.0F, new CubeDeformation(0.03125F))
                .texOffs(276, 304).addBox(2.3F, -1.5F, -63.0F, 2.0F, 4.0F, 124.0F, new CubeDeformation(0.0F)), PartPose.offset(25.6203F, -5.7F, 60.0797F));

        rail.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(352, 0).addBox(-1.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

        rail.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(246, 432).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-9.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        rail.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(0, 314).addBox(0.0F, -2.0F, -62.0F, 1.0F, 5.0F, 122.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

        // Axle node placed high on the frame (y -67.2). Everything that swings (arm, sling,
        // bullet, counterweight) descends from here.
        PartDefinition main_roll = parts.addOrReplaceChild("main_roll", CubeListBuilder.create().texOffs(352, 168).addBox(-22.5F, -2.0F, -2.0F, 45.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(20.4203F, -67.2F, 21.0797F));

        // Arm pitched -0.3491 rad at rest. Its stacked boxes run out to z 149 (80 + 69). The sling
        // hangs from that far end, and the counterweight sits at the short negative-z end.
        PartDefinition main_roll2 = main_roll.addOrReplaceChild("main_roll2", CubeListBuilder.create().texOffs(598, 112).addBox(-12.5F, -3.0F, -3.0F, 26.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
                .texOffs(624, 399).addBox(-4.5F, -5.0F, -11.0F, 10.0F, 10.0F, 22.0F, new CubeDeformation(0.0F))
                .texOffs(492, 527).addBox(-3.5F, -4.0F, 11.0F, 8.0F, 8.0F, 69.0F, new CubeDeformation(0.0F))
                .texOffs(528, 127).addBox(-2.5F, -3.0F, 80.0F, 6.0F, 6.0F, 69.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, -7.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, 5.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(514, 643).addBox(-10.5F, -7.0F, 19.0F, 22.0F, 14.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(0, 536).addBox(-6.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
                .texOffs(352, 127).addBox(-8.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
                .texOffs(224, 441).addBox(-6.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(116, 536).addBox(5.5F, -6.0F, -12.0F, 2.0F, 12.0F, 56.0F, new CubeDeformation(0.0F))
                .texOffs(224, 456).addBox(5.5F, -5.0F, -17.0F, 2.0F, 10.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(228, 499).addBox(5.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(228, 510).addBox(-6.5F, -4.0F, -20.0F, 2.0F, 8.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(422, 127).addBox(7.5F, -4.0F, -9.0F, 2.0F, 8.0F, 33.0F, new CubeDeformation(0.0F))
                .texOffs(450, 168).addBox(-13.5F, -1.5F, -18.0F, 28.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.3491F, 0.0F, 0.0F));

        // Sling line attached near the arm tip at z 147.1545. Its +0.4363 pitch on top of the
        // arm's -0.3491 leaves it tilted about +0.0872 relative to main_roll.
        PartDefinition roll_load = main_roll2.addOrReplaceChild("roll_load", CubeListBuilder.create().texOffs(528, 202).addBox(-0.5F, -0.5F, -68.5F, 1.0F, 1.0F, 70.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 3.0485F, 147.1545F, 0.4363F, 0.0F, 0.0F));

        // Placed at z -68.2773, which is the far end of roll_load's 70-long box (from -68.5 to
        // 1.5). The sling chain therefore continues from the tip of the line with a further
        // -0.2182 pitch.
        PartDefinition roll_load2 = roll_load.addOrReplaceChild("roll_load2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, -68.2773F, -0.2182F, 0.0F, 0.0F));

        roll_load2.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(348, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, -0.1745F, 0.1F));

        roll_load2.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(282, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.2773F, -0.1745F, 0.1745F, -0.1F));

        // Pouch node. Its cube_r children are plates rotated ±0.9599 rad about X, and ±1.5708
        // about Z for the side plates, forming the cradle that the bullet sits in.
        PartDefinition sub_roll1 = roll_load2.addOrReplaceChild("sub_roll1", CubeListBuilder.create().texOffs(224, 471).addBox(-4.5F, 1.8682F, -3.424F, 9.0F, 8.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -5.0F, -30.7227F));

        sub_roll1.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(246, 419).addBox(-6.5F, -7.0355F, -4.0355F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 10.3F, 4.5F, 0.9599F, 0.0F, 0.0F));

        sub_roll1.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(492, 127).addBox(-5.3682F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, -1.5708F));

        sub_roll1.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(246, 414).addBox(-6.5F, 1.0315F, -2.6131F, 13.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 2.0F, -0.9599F, 0.0F, 0.0F));

        sub_roll1.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(246, 424).addBox(-6.6318F, -7.5335F, -3.3243F, 12.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-6.0F, 6.0F, 4.4F, 0.9599F, 0.0F, 1.5708F));

        // Empty node 11 units below the pouch whose two children are 1×1×32 cords. Their mirrored
        // Y and Z rotations (±0.2089, ±0.1031) make the cords splay symmetrically.
        PartDefinition sub_roll2 = sub_roll1.addOrReplaceChild("sub_roll2", CubeListBuilder.create(), PartPose.offset(0.0F, 11.0F, 0.0F));

        sub_roll2.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(588, 604).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, -0.2089F, 0.1031F));

        sub_roll2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(216, 614).addBox(-0.5F, -0.5F, -32.5F, 1.0F, 1.0F, 32.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.0F, 31.0F, 0.1583F, 0.2089F, -0.1031F));

        // The projectile is a 6×6×6 cube and a child of the pouch, so it follows every animated
        // swing of the arm and sling. Only its visibility is switched; its pose comes from its
        // parents.
        sub_roll1.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(246, 402).addBox(-3.0F, -2.1318F, -11.924F, 6.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 6.5F, 9.5F));

        // Counterweight attached at z -16.5 on the short side of the arm. Its +0.3491 pitch
        // cancels main_roll2's -0.3491, so at rest the weight boxes are level relative to
        // main_roll.
        PartDefinition roll_weight = main_roll2.addOrReplaceChild("roll_weight", CubeListBuilder.create().texOffs(460, 604).addBox(-14.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F))
                .texOffs(640, 637).addBox(-14.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F))
                .texOffs(588, 637).addBox(5.0F, 30.5F, -8.5F, 9.0F, 2.0F, 17.0F, new CubeDeformation(0.0F))
                .texOffs(524, 604).addBox(5.0F, 14.5F, -11.5F, 9.0F, 16.0F, 23.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -16.5F, 0.3491F, 0.0F, 0.0F));

        // These bands sit near the texture origin (offsets around 53,6 to 53,15), far from the
        // other parts' offsets, and the 0.03125 inflation keeps them just outside the surfaces
        // they wrap.
        roll_weight.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(53, 15).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.03125F))
                .texOffs(53, 6).addBox(2.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.03125F))
                .texOffs(53, 12).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.03125F))
                .texOffs(53, 9).addBox(-16.5F, -1.5F, 0.0F, 2.0F, 3.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(7.5F, -1.7F, 0.0F, -1.5708F, 0.0F, 0.0F));

        roll_weight.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(25, 45).addBox(-0.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(7, 103).addBox(-3.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(7, 84).addBox(-19.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(19, 84).addBox(-22.5F, -1.5F, -1.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, 2.0F, 0.3491F, 0.0F, 0.0F));

        roll_weight.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(11, 84).addBox(-0.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(23, 84).addBox(-3.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(21, 45).addBox(-19.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(15, 84).addBox(-22.5F, -1.5F, 0.0F, 2.0F, 19.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.5F, -0.3F, -2.0F, -0.3491F, 0.0F, 0.0F));
        // Texture offsets reach past 600, for example 646,535, so the atlas size is declared
        // 1024×1024. A smaller size would map UVs outside the declared texture.
        return LayerDefinition.create(meshdefinition, 1024, 1024);
    }

    /**
     * Packed color is ARGB. It is split into four 0 to 1 floats for the rigid mesh and passed
     * unchanged to the fallback.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // Channels are taken by shifting and masking. For 0x80FF0000: red = 0xFF/255 = 1.0, green
        // = 0, blue = 0, alpha = 0x80/255 ≈ 0.502. The unsigned shift plus the 0xff mask keeps the
        // alpha byte from becoming negative.
        if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                ((color >>> 16) & 0xff) / 255.0f, ((color >>> 8) & 0xff) / 255.0f,
                (color & 0xff) / 255.0f, ((color >>> 24) & 0xff) / 255.0f)) {
            // A true result means the rigid mesh has drawn the model, so returning here avoids
            // drawing the part tree a second time.
            return;
        }
        // Fallback when the rigid mesh reports it did not render: the ordinary recursive draw of
        // the part tree, using the poses set in setupAnim.
        parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }

    /**
     * Returns parts rather than the mesh root. HierarchicalModel's animate and part lookups search
     * from this node, so animation channels must name parts inside this subtree.
     */
    @Override
    public @NotNull ModelPart root() {
        return this.parts;
    }

    /**
     * Order matters here. Poses are reset first, then visibility is set, then keyframes are
     * applied on top of the reset pose.
     */
    @Override
    public void setupAnim(TrebuchetsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part to its baked pose each frame. Animated offsets are applied on top of
        // the current pose, so skipping this would let rotations carry over between frames.
        root().getAllParts().forEach(ModelPart::resetPose);

        // Walks the exact hierarchy built in createBodyLayer. Any missing name along this chain
        // means the bullet cannot be found.
        ModelPart bullets = parts.getChild("main_roll")
                .getChild("main_roll2")
                .getChild("roll_load")
                .getChild("roll_load2")
                .getChild("sub_roll1")
                .getChild("bullet");
        // Written every frame from the entity, so the bullet reappears as soon as
        // shouldShowBullets() returns true again. No other code in this model changes visible.
        bullets.visible = entity.shouldShowBullets();

        // ageInTicks serves as the animation clock. The pose follows attackAnimationState only
        // while the entity has that state running.
        this.animate(entity.attackAnimationState, TrebuchetsAnimation.ATTACK, ageInTicks);
    }
}
