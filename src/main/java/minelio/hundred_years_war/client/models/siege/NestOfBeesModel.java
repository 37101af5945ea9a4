/*
 * Builds the geometry of a two-wheeled cart that carries five hexagonal tubes, turns its wheels
 * from the entity's movement and turning, and draws it. createBodyLayer describes the part tree
 * once, and the constructor receives the baked tree registered under LAYER_LOCATION. The
 * constructor keeps the "parts" child and wraps it in a RigidModelMesh that is given the two wheel
 * names. On each frame, setupAnim advances a per-entity wheel angle, held in a static map shared
 * by all instances, at most once every UPDATE_INTERVAL_MS, and writes it to the wheels' xRot.
 * renderToBuffer then tries the rigid mesh first and falls back to normal part rendering, while
 * clearUnusedEntities empties the shared map.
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
import minelio.hundred_years_war.main.entity.entities.siege.NestOfBeesEntity;

/**
 * Nest of Bees Entity - 3D Model
 */
public class NestOfBeesModel extends HierarchicalModel<NestOfBeesEntity> implements RigidModel {
	/**
	 * Returns the one mesh built in the constructor, so every RigidModel caller gets the same
	 * instance on every render.
	 */
	@Override
	public RigidModelMesh rigidMesh() {
		return rigidMesh;
	}
	/**
	 * Identifies the layer whose baked root the constructor receives; createBodyLayer supplies the
	 * definition for it.
	 */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "nest_of_bees"), "main");
	/**
	 * The baked root carries no cubes or pose of its own, so this child, with its (0, -7, -10)
	 * offset, is everything that gets animated and drawn.
	 */
	private final ModelPart parts;
	/**
	 * Built once from parts together with the names of the only two parts that setupAnim moves;
	 * renderToBuffer tries it before drawing parts directly.
	 */
	private final RigidModelMesh rigidMesh;

	// Estado de rotación de ruedas por entidad y timestamp para controlar la frecuencia
	private static class WheelRotationData {
		/**
		 * Accumulated wheel angles in degrees with no wrapping; they change only by each accepted
		 * step's increment and become radians only when applied, and since a rotation of 370
		 * degrees looks the same as 10, growth is harmless.
		 */
		public float leftWheelRotation = 0.0f;
		public float rightWheelRotation = 0.0f;
		/**
		 * Wall-clock milliseconds of the last accepted step; because it starts at 0, the first
		 * setupAnim call for a new entity always passes the interval check.
		 */
		public long lastUpdateTime = 0;
	}

	/**
	 * Static, so every model instance shares it, and keyed by entity UUID so each cart keeps its
	 * own wheel angles across frames. setupAnim adds entries lazily, and only clearUnusedEntities
	 * removes them, all at once, after which the wheels restart from angle 0.
	 */
	private static final Map<java.util.UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

	// Intervalo de actualización (en milisegundos)
	private static final long UPDATE_INTERVAL_MS = 10;

	/**
	 * Expects the baked root to hold a child named "parts" that contains "wheel_l" and "wheel_r",
	 * as createBodyLayer builds it; the wheel names given to the mesh must stay in step with the
	 * names setupAnim looks up.
	 */
	public NestOfBeesModel(ModelPart root) {
		this.parts = root.getChild("parts");
		this.rigidMesh = new RigidModelMesh(parts, java.util.Set.of("wheel_l", "wheel_r"));
	}

	/**
	 * Describes the part tree: under "parts" sit the two wheels and "parts_main", which holds the
	 * frame, five tubes and four rope groups. The wheels are direct children of "parts" rather
	 * than of the tilted parts_main, so their xRot spins each one about its own pivot without
	 * picking up the body's tilt.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Every other part hangs from this node; its name is the one the constructor fetches, and
		// its offset moves the whole cart.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, -7.0F, -10.0F));

		// The left wheel's pivot sits at x 36.1176, and its boxes are placed around it; the first
		// rim segment spans x -2.1176 to 3.8824. The 9x4x4 axle and the 6x6 and 5x5 hub pieces run
		// along x, the axis xRot turns about, so they spin in place while the rim rolls.
		PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(560, 395).addBox(-2.1176F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F))
		.texOffs(326, 592).addBox(-7.1176F, -2.0F, -2.0F, 9.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(340, 600).addBox(1.8824F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(604, 231).addBox(-8.7176F, -2.5F, -2.5F, 2.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(36.1176F, 5.0F, 10.2F));

		// cube_r1 to cube_r8 are eight identical 1x25x4 spokes reaching from y -2 to -27, each
		// turned about x. Their angles of ±0.3927, ±1.1781, ±1.9635 and ±2.7489 are spaced 0.7854
		// (a quarter of pi) apart, half a step off the rim segments' angles.
		wheel_l.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(180, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		// The inflation values cycle through 0, 0.03125 and 0.0625 across neighbouring pieces, so
		// where boxes overlap, their faces sit a fraction apart instead of in the same plane.
		wheel_l.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(170, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(160, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(150, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(140, 592).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(568, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(558, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(548, 591).addBox(-1.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.3824F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		// cube_r9 to cube_r15 repeat one 6x2x22 box lying 24 to 26 units from the pivot, turned in
		// 0.7854 steps from 0.7854 up to 3.1416 and through the negatives; together with wheel_l's
		// unturned first box they close an eight-sided ring.
		wheel_l.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(468, 562).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(412, 562).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(560, 515).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(560, 491).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(560, 467).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(560, 443).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_l.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(560, 419).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.8824F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// This mirrors wheel_l across x = 0: the pivot is at -36.1176 and every box's x range is
		// negated, so the left rim's -2.1176 to 3.8824 becomes -3.8824 to 2.1176. Both wheels
		// therefore turn about one shared axis line and take xRot with the same sign.
		PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(566, 183).addBox(-3.8824F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F))
		.texOffs(596, 539).addBox(-1.8824F, -2.0F, -2.0F, 9.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(392, 601).addBox(-3.8824F, -3.0F, -3.0F, 2.0F, 6.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(606, 0).addBox(6.7176F, -2.5F, -2.5F, 2.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-36.1176F, 5.0F, 10.2F));

		// The right wheel's spokes and rim reuse the left wheel's angles. The spoke boxes start at
		// x 0.5 instead of -1.5, and the child offsets are the negated -2.3824 and -0.8824, so a
		// spoke spans -1.8824 to -0.8824 where its left twin spans 0.8824 to 1.8824.
		wheel_r.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(260, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 1.1781F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(250, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 1.9635F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(240, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 2.7489F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(230, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -2.7489F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(220, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -1.9635F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(210, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -1.1781F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(200, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, -0.3927F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(190, 592).addBox(0.5F, -27.0F, -2.0F, 1.0F, 25.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.3824F, 0.0F, 0.0F, 0.3927F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(580, 257).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 0.7854F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(308, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 1.5708F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(252, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 2.3562F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(196, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(140, 568).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -2.3562F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(524, 567).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

		wheel_r.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(566, 207).addBox(-3.0F, -26.0F, -11.0F, 6.0F, 2.0F, 22.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.8824F, 0.0F, 0.0F, -0.7854F, 0.0F, 0.0F));

		// The body group is tilted -0.2618 about x (a twelfth of pi) around a pivot at (0, 2, 11).
		// setupAnim never touches this group, so the frame, tubes and ropes keep that fixed angle
		// relative to the wheels.
		PartDefinition parts_main = parts.addOrReplaceChild("parts_main", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 2.0F, 11.0F, -0.2618F, 0.0F, 0.0F));

		// The frame boxes are symmetric about x = 9.5 in frame space; for example, the long rails
		// at 29.9 to 34.9 and -15.9 to -10.9 each lie 20.4 from that line. The -9.5 offset moves
		// this centre line onto parts_main's x = 0.
		PartDefinition frame = parts_main.addOrReplaceChild("frame", CubeListBuilder.create().texOffs(180, 0).addBox(10.0F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(180, 126).addBox(23.1F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(29.9F, 0.0F, -24.0F, 5.0F, 7.0F, 85.0F, new CubeDeformation(0.0F))
		.texOffs(992, 0).addBox(29.9F, 1.0F, -36.0F, 4.0F, 5.0F, 12.0F, new CubeDeformation(0.0F))
		.texOffs(992, 0).addBox(-14.9F, 1.0F, -36.0F, 4.0F, 5.0F, 12.0F, new CubeDeformation(0.0F))
		.texOffs(560, 326).addBox(-22.9F, -53.0F, 7.5F, 3.0F, 62.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(560, 257).addBox(38.9F, -53.0F, 7.5F, 3.0F, 62.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(560, 250).addBox(-19.0F, 2.0F, 54.0F, 57.0F, 2.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(412, 555).addBox(-24.0F, 2.0F, 9.5F, 67.0F, 4.0F, 3.0F, new CubeDeformation(0.0F))
		.texOffs(426, 244).addBox(-24.0F, -46.0F, 9.0F, 67.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(580, 305).addBox(29.9F, 3.0F, 61.0F, 5.0F, 3.0F, 21.0F, new CubeDeformation(0.0F))
		.texOffs(0, 92).addBox(-15.9F, 0.0F, -24.0F, 5.0F, 7.0F, 85.0F, new CubeDeformation(0.0F))
		.texOffs(580, 281).addBox(-15.9F, 3.0F, 61.0F, 5.0F, 3.0F, 21.0F, new CubeDeformation(0.0F))
		.texOffs(0, 184).addBox(-16.1F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F))
		.texOffs(180, 63).addBox(-3.0F, -2.0F, -24.0F, 12.0F, 2.0F, 61.0F, new CubeDeformation(0.0F)), PartPose.offset(-9.5F, 5.0F, -11.0F));

		// The frame's children use an x offset of 9.5, so their centred boxes, spanning -28.5 to
		// 28.5 or -29.5 to 29.5, share the same centre line. cube_r31 and cube_r32 are turned a
		// quarter turn about x, which moves their 2-unit thickness from y into z.
		frame.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(140, 555).addBox(-28.5F, -1.5F, -5.5F, 57.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -17.0F, 38.5F, 1.5708F, 0.0F, 0.0F));

		frame.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(276, 555).addBox(-28.5F, -1.5F, -5.5F, 57.0F, 2.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -5.5F, 38.5F, 1.5708F, 0.0F, 0.0F));

		// This 59x6x6 bar is turned 0.7854 about its own length axis, so its square cross-section
		// sits diagonally.
		frame.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(552, 555).addBox(-29.5F, -3.0F, -3.0F, 59.0F, 6.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5F, -48.7929F, 11.0F, 0.7854F, 0.0F, 0.0F));

		// Each tube has two 18x15 zero-depth end faces at z -26.5 and 23.5, plus six 10x1x60 slats
		// turned about z in steps of 1.0472 (a third of pi) to outline a hexagonal barrel. tube1
		// to tube5 repeat identical children and differ only in their own pose.
		PartDefinition tube1 = parts_main.addOrReplaceChild("tube1", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(20.0F, -5.5F, 1.5F));

		tube1.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube1.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		// Two slats carry -3.1416. This one, pivoted at y 16, maps its box's y range of 7.5 to 8.5
		// onto 16 minus that range, which is again 7.5 to 8.5, so it fills the unturned side that
		// no other slat covers.
		tube1.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube1.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube1.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube1.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// tube1 to tube3 form a row at y -5.5 with x offsets of 20, 0 and -20.
		PartDefinition tube2 = parts_main.addOrReplaceChild("tube2", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -5.5F, 1.5F));

		tube2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube2.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube2.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube2.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube2.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube2.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		PartDefinition tube3 = parts_main.addOrReplaceChild("tube3", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -5.5F, 1.5F));

		tube3.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube3.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube3.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube3.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// tube4 and tube5 form a second row at y -21. Their x offsets of ±10 fall midway between
		// the first row's positions, and each tube is given an extra -0.5236 turn about z.
		PartDefinition tube4 = parts_main.addOrReplaceChild("tube4", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.0F, -21.0F, 1.5F, 0.0F, 0.0F, -0.5236F));

		tube4.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube4.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube4.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube4.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube4.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube4.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		PartDefinition tube5 = parts_main.addOrReplaceChild("tube5", CubeListBuilder.create().texOffs(580, 567).addBox(-9.5F, -7.5F, -26.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F))
		.texOffs(568, 231).addBox(-9.0F, -7.5F, 23.5F, 18.0F, 15.0F, 0.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-10.0F, -21.0F, 1.5F, 0.0F, 0.0F, -0.5236F));

		tube5.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(286, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -1.0472F));

		tube5.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(280, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -2.0944F));

		tube5.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(466, 0).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 16.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube5.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(140, 250).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, -3.1416F));

		tube5.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(0, 247).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 2.0944F));

		tube5.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(146, 189).addBox(-5.0F, 7.5F, -23.0F, 10.0F, 1.0F, 60.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -12.5F, 0.0F, 0.0F, 1.0472F));

		// rope1 and rope2 hold the same seven strips and differ only in z offset, -24 and 15. The
		// strips pair up symmetrically about x = 24 in rope space, such as cube_r65 at 0 turned
		// 0.5236 against cube_r70 at 48 turned -0.5236, and the -24 offset brings that centre onto
		// x = 0.
		PartDefinition rope1 = parts_main.addOrReplaceChild("rope1", CubeListBuilder.create(), PartPose.offset(-24.0F, -18.0F, -24.0F));

		rope1.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(378, 568).addBox(-0.5F, -26.5F, -2.0F, 1.0F, 52.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 30.0F, 1.0F, 0.0F, 0.0F, 1.5708F));

		rope1.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(478, 586).addBox(0.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

		rope1.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(284, 592).addBox(0.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-5.2F, 18.9F, 0.0F, 0.0F, 0.0F, -0.2618F));

		rope1.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(392, 568).addBox(0.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(8.0F, -9.8F, 0.0F, 0.0F, 0.0F, 1.0472F));

		rope1.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(520, 591).addBox(-0.5F, -10.5F, -2.0F, 1.0F, 20.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(24.5F, -12.8F, 1.0F, 0.0F, 0.0F, -1.5708F));

		rope1.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(578, 597).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(40.0F, -9.8F, 0.0F, 0.0F, 0.0F, -1.0472F));

		rope1.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(464, 586).addBox(-1.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(48.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

		rope1.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(270, 592).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(53.2F, 18.9F, 0.0F, 0.0F, 0.0F, 0.2618F));

		// This uses the same child layout as rope1, moved to z 15.
		PartDefinition rope2 = parts_main.addOrReplaceChild("rope2", CubeListBuilder.create(), PartPose.offset(-24.0F, -18.0F, 15.0F));

		rope2.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(378, 568).addBox(-0.5F, -26.5F, -2.0F, 1.0F, 52.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(23.5F, 30.0F, 1.0F, 0.0F, 0.0F, 1.5708F));

		rope2.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(478, 586).addBox(0.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5236F));

		rope2.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(284, 592).addBox(0.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-5.2F, 18.9F, 0.0F, 0.0F, 0.0F, -0.2618F));

		rope2.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(392, 568).addBox(0.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(8.0F, -9.8F, 0.0F, 0.0F, 0.0F, 1.0472F));

		rope2.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(520, 591).addBox(-0.5F, -10.5F, -2.0F, 1.0F, 20.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(24.5F, -12.8F, 1.0F, 0.0F, 0.0F, -1.5708F));

		rope2.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(578, 597).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 11.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(40.0F, -9.8F, 0.0F, 0.0F, 0.0F, -1.0472F));

		rope2.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(464, 586).addBox(-1.0F, -9.0F, -1.0F, 1.0F, 23.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(48.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.5236F));

		rope2.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(270, 592).addBox(-1.0F, -7.0F, -1.0F, 1.0F, 19.0F, 6.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(53.2F, 18.9F, 0.0F, 0.0F, 0.0F, 0.2618F));

		// rope3 and rope4 mirror each other in x, with every box and child x negated, for example
		// 31.5 to 33.5 against -33.5 to -31.5. With part offsets of -14 and 14, rope3's base box
		// lands at 17.5 to 19.5 and rope4's at -19.5 to -17.5.
		PartDefinition rope3 = parts_main.addOrReplaceChild("rope3", CubeListBuilder.create().texOffs(158, 184).addBox(31.5F, 3.7716F, -2.2213F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offset(-14.0F, -43.2929F, 0.0F));

		rope3.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(606, 38).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(32.5F, 2.3716F, -3.0213F, 2.042F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(426, 601).addBox(-1.0F, -0.5F, -3.5F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(32.5F, -2.6284F, 2.0787F, 2.3562F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(604, 241).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(32.5F, 1.4716F, 3.0787F, -2.0857F, 0.0F, 0.0F));

		rope3.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(596, 547).addBox(27.5F, -4.0F, -3.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(4.0F, 0.2F, -0.1F, 0.7854F, 0.0F, 0.0F));

		PartDefinition rope4 = parts_main.addOrReplaceChild("rope4", CubeListBuilder.create().texOffs(146, 184).addBox(-33.5F, 3.7716F, -2.2213F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offset(14.0F, -43.2929F, 0.0F));

		rope4.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(408, 601).addBox(-1.0F, -0.5F, -3.5F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-32.5F, -2.6284F, 2.0787F, 2.3562F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(606, 31).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-32.5F, 1.4716F, 3.0787F, -2.0857F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(606, 17).addBox(-1.0F, -0.5F, -2.5F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(-32.5F, 2.3716F, -3.0213F, 2.042F, 0.0F, 0.0F));

		rope4.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(444, 601).addBox(-29.5F, -4.0F, -3.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.0F, 0.2F, -0.1F, 0.7854F, 0.0F, 0.0F));
		// Declares the texture sheet as 1024 by 1024, the size used to turn texOffs pixel
		// positions into UVs. The frame's texOffs of 992 on a 4x5x12 box uses u up to 992 +
		// 2*(12+4) = 1024, which is exactly the full width.
		return LayerDefinition.create(meshdefinition, 1024, 1024);
	}

	/**
	 * Turns only the two wheels. It fetches or creates the entity's accumulated angles, adds an
	 * increment from horizontal speed and body yaw change at most once per UPDATE_INTERVAL_MS, and
	 * always writes the stored angles, converted to radians, to both wheels. limbSwing,
	 * limbSwingAmount, ageInTicks, netHeadYaw and headPitch are unused.
	 */
	@Override
	public void setupAnim(NestOfBeesEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// IMPORTANTE: Saltar la lógica pesada durante el renderizado de preview
		if (RenderingEntityTracker.isPreviewRendering()) {
			// Reset the wheels to their default position
			parts.getChild("wheel_l").xRot = 0.0F;
			parts.getChild("wheel_r").xRot = 0.0F;
			// Returning here skips the map entirely, so preview draws neither create entries nor
			// advance stored angles; the next normal call rewrites xRot from the map.
			return; // Salir inmediatamente sin procesar rotaciones
		}

		// The map is keyed by UUID, so a stored angle follows this entity across frames and across
		// model instances.
		java.util.UUID entityId = entity.getUUID();

		// Obtener o crear los datos de rotación específicos para esta entidad
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, k -> new WheelRotationData());

		// Detectar velocidad efectiva usando el movimiento de la entidad en XZ
		double vx = entity.getDeltaMovement().x;
		// Only horizontal motion counts; the y component of the velocity never turns the wheels.
		double vz = entity.getDeltaMovement().z;
		double speedSq = vx * vx + vz * vz;
		// The squared speed is compared against this squared threshold, so 0.0001 corresponds to a
		// horizontal speed of 0.01 per tick.
		final double speedThreshold = 0.0001;

		// Both increments start at 0, so a standing entity whose yaw changes by no more than 0.5
		// degrees adds nothing.
		float leftWheelRotationToAdd = 0.0f;
		float rightWheelRotationToAdd = 0.0f;

		// Control de frecuencia - actualizar ruedas solo cada UPDATE_INTERVAL_MS milisegundos
		long currentTime = System.currentTimeMillis();
		// Steps are gated by real elapsed time, not ticks. At 60 frames per second every frame,
		// about 16 ms apart, steps; at 200 frames per second only about every other frame does.
		// Each step is scaled by the game ticks (50 ms) elapsed, so turning per second does not
		// follow the frame rate.
		long timeDelta = currentTime - rotationData.lastUpdateTime;

		// Solo actualizar si ha pasado suficiente tiempo
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

		// Solo procesar rotaciones de ruedas si debe actualizarse
		if (shouldUpdate) {
			// The timestamp is updated before the increment is computed, so the next window is
			// measured from this step. The very first step counts as one tick.
			float tickFraction = rotationData.lastUpdateTime == 0 ? 1.0f : timeDelta / 50.0f;
			rotationData.lastUpdateTime = currentTime;

			if (speedSq > speedThreshold) {
				// Comportamiento con movimiento
				float bodyYawDelta = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// This is the number of degrees to add per tick: speed times 35, negated. For
				// example, vx 0.1 and vz 0 give speedSq 0.01, which is above the threshold, so
				// base is -3.5.
				float base = -(float)Math.sqrt(speedSq) * 35.0f;
				// While moving and turning by more than 0.1 degrees, the wheel on one side takes
				// 1.25 times base and the other 0.5 times. With base -3.5 and a positive delta,
				// the left wheel adds -4.375 and the right adds -1.75.
				if (bodyYawDelta > 0.1) {
					leftWheelRotationToAdd = 1.25f * base;
					rightWheelRotationToAdd = 0.5f * base;
				} else if (bodyYawDelta < -0.1) {
					leftWheelRotationToAdd = 0.5f * base;
					rightWheelRotationToAdd = 1.25f * base;
				} else {
					// When moving with a yaw change within ±0.1, both wheels take the same
					// increment.
					leftWheelRotationToAdd = base;
					rightWheelRotationToAdd = base;
				}
			} else {
				// Comportamiento parado: rotar en el sitio según el delta de yaw
				float bodyYawDelta = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
				// When standing, the step size comes from the yaw change alone, as minus its
				// square root; a delta of 4 degrees gives speed -2.
				float speed = -(float)Math.sqrt(Math.abs(bodyYawDelta * 1.0f));
				// A turn above 0.5 degrees adds speed to the left wheel and -speed to the right,
				// so they counter-rotate. With delta 4, the left adds -2 and the right adds +2.
				if (bodyYawDelta > 0.5f) {
					// rueda izquierda hacia atrás (negativa), derecha hacia delante (positiva)
					leftWheelRotationToAdd = speed;
					rightWheelRotationToAdd = -speed;
				} else if (bodyYawDelta < -0.5f) {
					// rueda izquierda hacia delante (positiva), derecha hacia atrás (negativa)
					leftWheelRotationToAdd = -speed;
					// A turn below -0.5 swaps the signs: delta -4 still gives speed -2, so the
					// left adds +2 and the right adds -2.
					rightWheelRotationToAdd = speed;
				}
			}

			// Acumular
			rotationData.leftWheelRotation += leftWheelRotationToAdd * tickFraction;
			// Totals change only inside the gated block, so calls between windows reuse the
			// previous totals and the wheels hold still for that frame.
			rotationData.rightWheelRotation += rightWheelRotationToAdd * tickFraction;
		}

		// Aplicar las rotaciones (mantener los valores actuales si shouldUpdate es false)
		ModelPart wheelLeft = this.parts.getChild("wheel_l");
		// The wheels are looked up by name on every call, and these names must match both
		// createBodyLayer and the set given to RigidModelMesh.
		ModelPart wheelRight = this.parts.getChild("wheel_r");

		// 0.0174533 is pi/180, which turns the stored degrees into radians. The negation cancels
		// the negative base, so motion in any horizontal direction increases xRot; for example, a
		// stored -3.5 gives xRot 0.0611.
		wheelLeft.xRot = -rotationData.leftWheelRotation * 0.0174533F;
		wheelRight.xRot = -rotationData.rightWheelRotation * 0.0174533F;
	}

	/**
	 * Returns the "parts" child as the top of the hierarchy, the same part that the fallback in
	 * renderToBuffer draws.
	 */
	@Override
	public ModelPart root() {
		return parts;
	}

	/**
	 * Unpacks the color as ARGB into 0 to 1 floats for the rigid mesh. If rigidMesh.render returns
	 * true, nothing else is drawn; otherwise the parts tree is drawn with the packed color
	 * unchanged. For example, 0xFF808080 gives red, green and blue of 128/255 ≈ 0.502 and alpha
	 * 1.0.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Alpha uses >>> so the top byte is read unsigned. With >>, 0xFF808080, a negative int,
		// would yield -1, giving an alpha of -1/255.
		if (rigidMesh.render(
				poseStack,
				vertexConsumer,
				packedLight,
				packedOverlay,
				((color >> 16) & 0xFF) / 255.0f,
				((color >> 8) & 0xFF) / 255.0f,
				(color & 0xFF) / 255.0f,
				(color >>> 24) / 255.0f
		)) return; // fast path
		// This is reached only when the rigid mesh returns false, and it draws the same tree with
		// the wheel xRot values that setupAnim just set.
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color); // fallback
	}

	// Limpia el estado de rotación de todas las entidades
	public static void clearUnusedEntities() {
		// Drops the stored angles of every entity at once, including entities still being drawn,
		// so their wheels restart from 0 on the next setupAnim call.
		entityWheelRotations.clear();
	}
}
