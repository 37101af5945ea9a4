/*
 * Defines the mangonel's geometry and drives its pose each frame. createBodyLayer builds a tree
 * under one "parts" node: two side supports, crossbeams, a top support, a second axle, and a
 * tilted arm "roll1" that carries the basket and its loaded bullets. The constructor keeps the
 * baked "parts" node and wraps it in a RigidModelMesh together with the attack animation.
 * renderToBuffer lets that mesh draw first and falls back to ordinary part rendering only when it
 * reports false. setupAnim resets every pose, shows or hides the bullets, then applies the attack
 * animation, and those steps must keep that order.
 */
package minelio.hundred_years_war.client.models.siege;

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

import minelio.hundred_years_war.client.models.animation.MangonelsAnimation;
import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.main.entity.entities.siege.MangonelsEntity;

public class MangonelsModel extends HierarchicalModel<MangonelsEntity> implements RigidModel {
	/**
	 * Built once from the baked parts and the attack animation; renderToBuffer consults it before
	 * any normal part rendering.
	 */
	private final RigidModelMesh rigidMesh;
    @Override
    public RigidModelMesh rigidMesh() { return this.rigidMesh; }
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "mangonels"), "main");
	/**
	 * Holds the baked "parts" node, not the true root; root() hands out this node, so animation
	 * and part iteration all work from here downward.
	 */
	private final ModelPart parts;

	public MangonelsModel(ModelPart root) {
		// Requires the baked tree to contain the "parts" child that createBodyLayer adds;
		// ModelPart.getChild throws when the name is absent.
		this.parts = root.getChild("parts");
		// The three names repeat parts defined in createBodyLayer, with busket and bullets nested
		// under roll1; renaming any of them there puts this set out of step with the tree.
		this.rigidMesh = new RigidModelMesh(parts, Set.of("bullets", "busket", "roll1"), MangonelsAnimation.ATTACK);
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Shifts the whole tree 24 units down, the usual entity-model ground offset, so boxes
		// built upward into negative y stand on the ground line.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Its boxes span x 1 to 4 from a pivot at x 15, so this support occupies x 16 to 19;
		// right_support repeats the same boxes from x -20, giving x -19 to -16.
		parts.addOrReplaceChild("left_support", CubeListBuilder.create().texOffs(0, 53).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
		.texOffs(68, 118).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
		.texOffs(108, 8).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offset(15.0F, 0.0F, -32.0F));

		// Tilted 0.1309 rad, 7.5 degrees, about x. busket and bullets are its descendants, so any
		// rotation of this arm carries the basket and its load with it.
		PartDefinition roll1 = parts.addOrReplaceChild("roll1", CubeListBuilder.create().texOffs(6, 6).addBox(-2.0F, -5.0342F, -4.4779F, 4.0F, 3.0F, 44.0F, new CubeDeformation(0.0F))
		.texOffs(48, 55).addBox(-2.0F, -5.0342F, 39.5221F, 4.0F, 3.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(108, 0).addBox(-18.0F, -2.0F, -2.0F, 36.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(76, 140).addBox(-3.0F, -6.0F, -3.0F, 6.0F, 5.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(84, 151).addBox(19.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(0, 152).addBox(-21.0F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -6.9658F, -14.5221F, 0.1309F, 0.0F, 0.0F));

		// The pivot sits at z 55.0221 along the arm and the panel starts 9.5 back, at 45.5221,
		// exactly where the arm's second beam box ends (39.5221 + 6).
		PartDefinition busket = roll1.addOrReplaceChild("busket", CubeListBuilder.create().texOffs(0, 164).addBox(-3.0F, -2.0F, -9.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -3.0342F, 55.0221F));

		// cube_r1 to cube_r7 repeat the basket panel turned in 0.7854 rad steps about y around a
		// pivot 2 units back; pivot z -2 plus box z -7.5 equals busket's own z -9.5, so its
		// unrotated box closes an eight-sided wall.
		busket.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(166, 149).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.7854F, 0.0F));

		busket.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(166, 144).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 1.5708F, 0.0F));

		busket.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(166, 139).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 2.3562F, 0.0F));

		busket.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(166, 134).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 3.1416F, 0.0F));

		busket.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(56, 165).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -2.3562F, 0.0F));

		busket.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(162, 164).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -1.5708F, 0.0F));

		busket.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(148, 164).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 4.0F, 1.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, -0.7854F, 0.0F));

		// An empty, unoffset group whose eight panels tip 0.4363 rad about x before turning in the
		// same 0.7854 steps, forming a second, sloped ring; it also nests busket3.
		PartDefinition busket2 = busket.addOrReplaceChild("busket2", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		busket2.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(84, 163).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.7854F, 0.0F));

		busket2.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(16, 162).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 1.5708F, 0.0F));

		busket2.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(124, 160).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 2.3562F, 0.0F));

		busket2.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(156, 36).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 3.1416F, 0.0F));

		busket2.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(156, 29).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -2.3562F, 0.0F));

		busket2.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(156, 22).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -1.5708F, 0.0F));

		busket2.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(156, 15).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, -0.7854F, 0.0F));

		busket2.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(156, 8).addBox(-3.0F, -2.0F, -7.5F, 6.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.4363F, 0.0F, 0.0F));

		// Another empty group whose eight panels are turned 1.5708 rad about x, laying them flat
		// in a ring, again stepped 0.7854 rad about y.
		PartDefinition busket3 = busket2.addOrReplaceChild("busket3", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		busket3.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(160, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.7854F, 0.0F));

		busket3.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(148, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 1.5708F, 0.0F));

		busket3.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(12, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 2.3562F, 0.0F));

		busket3.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(0, 169).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 3.1416F, 0.0F));

		busket3.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(124, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.125F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -2.3562F, 0.0F));

		busket3.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(42, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.15625F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -1.5708F, 0.0F));

		busket3.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(30, 167).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, -0.7854F, 0.0F));

		busket3.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(166, 154).addBox(0.0F, -3.0F, -8.5F, 5.0F, 6.0F, 1.0F, new CubeDeformation(0.1875F)), PartPose.offsetAndRotation(0.0F, -2.0F, -2.0F, 1.5708F, 0.0F, 0.0F));

		// Three 5-unit cubes that all sample the same texture spot. setupAnim finds this group
		// through roll1, then busket, then bullets, so moving it elsewhere in the tree breaks that
		// lookup.
		PartDefinition bullets = busket.addOrReplaceChild("bullets", CubeListBuilder.create(), PartPose.offset(-2.9F, -1.5F, -2.5F));

		bullets.addOrReplaceChild("bullet3_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.48F));

		bullets.addOrReplaceChild("bullet2_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(5.4F, 0.0516F, 1.6109F, -0.4784F, 0.0403F, 0.0774F));

		bullets.addOrReplaceChild("bullet1_r1", CubeListBuilder.create().texOffs(236, 0).addBox(-2.5F, -2.5F, -2.5F, 5.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.4F, 3.0F, -2.0F, 0.1745F, 0.0F, 0.0F));

		// A 46-unit axle across x -23 to 23 at y -12, z 27; it hangs directly off parts, so the
		// arm's animation does not move it.
		PartDefinition roll2 = parts.addOrReplaceChild("roll2", CubeListBuilder.create().texOffs(102, 106).addBox(-23.0F, -2.0F, -2.0F, 46.0F, 4.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -12.0F, 27.0F));

		// Each builder places one bar at its pivot and a second 43 units away: pivot x 21.5 puts
		// bars at x 21 to 22 and, through the -43.5 box, at -22 to -21, both tilted 0.7854 rad;
		// cube_r25 mirrors this at -0.7854, crossing the bars at each axle end.
		roll2.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(144, 150).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(80, 151).addBox(-43.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(21.5F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		roll2.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(76, 151).addBox(-0.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(150, 134).addBox(42.5F, -11.5F, -0.5F, 1.0F, 23.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-21.5F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// From the pivot at x -19.5, boxes starting at x 3.5 and 32 wide span x -16 to 16, exactly
		// the gap between the supports' inner faces; cube_r26 to cube_r29 add four corner braces
		// turned 0.7854 rad about z.
		PartDefinition other = parts.addOrReplaceChild("other", CubeListBuilder.create().texOffs(0, 118).addBox(3.5F, -6.7071F, -0.5F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(108, 44).addBox(1.5F, -6.7071F, 59.5F, 36.0F, 3.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(0, 124).addBox(3.5F, -6.7071F, 45.5F, 32.0F, 4.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(-19.5F, -1.2929F, -28.5F));

		other.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(154, 144).addBox(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		other.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(16, 152).addBox(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(39.0F, 1.0F, 53.0F, 0.0F, 0.0F, -0.7854F));

		other.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(154, 134).addBox(-2.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 1.0F, 53.0F, 0.0F, 0.0F, 0.7854F));

		other.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(154, 154).addBox(-1.0F, -3.5F, -1.5F, 3.0F, 7.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(39.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		// Two 34-tall posts and a 44-wide beam; cube_r30 and cube_r32 are braces leaning 0.7854
		// rad in opposite directions about z, and cube_r31 holds two posts tilted back about x.
		PartDefinition top_support = parts.addOrReplaceChild("top_support", CubeListBuilder.create().texOffs(32, 130).addBox(6.0535F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.03125F))
		.texOffs(0, 106).addBox(-31.1465F, -9.8535F, -4.0F, 44.0F, 5.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(44, 130).addBox(-27.3464F, -10.8535F, -2.0F, 3.0F, 34.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offset(9.1464F, -23.1465F, -20.0F));

		top_support.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(100, 150).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -0.1F, 0.0F, 0.0F, -0.7854F));

		top_support.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(66, 140).addBox(-1.0F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(56, 130).addBox(33.2F, -11.5F, -2.0F, 2.0F, 22.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-26.2465F, 4.6465F, -8.0F, -0.7854F, 0.0F, 0.0F));

		top_support.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(112, 150).addBox(-2.0F, -9.5F, -1.0F, 4.0F, 20.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-18.0F, 0.0F, -0.1F, 0.0F, 0.0F, 0.7854F));

		parts.addOrReplaceChild("right_support", CubeListBuilder.create().texOffs(86, 53).addBox(1.0F, -13.0F, -7.0F, 3.0F, 13.0F, 40.0F, new CubeDeformation(0.0F))
		.texOffs(0, 130).addBox(1.0F, -9.0F, 33.0F, 3.0F, 9.0F, 13.0F, new CubeDeformation(0.0F))
		.texOffs(102, 114).addBox(1.0F, -15.0F, 46.0F, 3.0F, 15.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, 0.0F, -32.0F));
		// The 256 by 256 size must cover every texOffs: a 5x5x5 bullet box unwraps 2 × (5 + 5) =
		// 20 pixels wide, so its u of 236 reaches exactly 256.
		return LayerDefinition.create(meshdefinition, 256, 256);
	}

	/**
	 * When the rigid mesh reports true it has taken over drawing and the method returns; otherwise
	 * the part tree renders with the packed color passed on unchanged.
	 */
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Unpacks the ARGB int into 0-to-1 floats: 0xFF80FF00 gives red 128/255, green 1, blue 0,
		// alpha 1. Alpha uses the unsigned shift because it holds the sign bit; a signed shift of
		// 0xFF000000 would yield -1 instead of 255.
		if (this.rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
				((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f))
			return;
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Returns the "parts" node rather than the baked root, so getAllParts and the name-based
	 * lookups done by animate start here.
	 */
	@NotNull
	public ModelPart root() {
		return this.parts;
	}

	@Override
	public void setupAnim(MangonelsEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Resetting every pose first is required: the animation step adds its keyframe offsets
		// onto whatever pose a part holds, so skipping it would let rotations pile up frame after
		// frame.
		root().getAllParts().forEach(ModelPart::resetPose);

		// The loaded bullets in the bucket follow the entity's visibility flag
		ModelPart bullets = parts.getChild("roll1").getChild("busket").getChild("bullets");
		bullets.visible = entity.shouldShowBullets();

		// Samples MangonelsAnimation.ATTACK at ageInTicks against the entity's
		// attackAnimationState, which decides whether the clip plays and how far into it the pose
		// is taken.
		this.animate(entity.attackAnimationState, MangonelsAnimation.ATTACK, ageInTicks);
	}
}
