/*
 * Builds the cannon's part tree and animates it each frame: createBodyLayer defines the geometry,
 * the constructor looks up parts by the names given there, setupAnim poses them and renderToBuffer
 * draws them. Wheel spin is kept per entity UUID in a static map shared by all instances, so the
 * accumulated angle carries across frames and model instances until clearUnusedEntities empties
 * it. setupAnim has to run before renderToBuffer in a frame, because it first resets the root and
 * barrel and then adds recoil and swell offsets on top of that rest pose. Drawing tries the
 * RigidModelMesh first and uses the plain part tree only when that call returns false.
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
import minelio.hundred_years_war.main.entity.entities.siege.CannonEntity;

public class CannonModel extends HierarchicalModel<CannonEntity> implements RigidModel {
	/**
	 * Built in the constructor from the parts subtree; renderToBuffer hands drawing to it first.
	 */
	private final RigidModelMesh rigidMesh;

	@Override
	public RigidModelMesh rigidMesh() {
		return rigidMesh;
	}

	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "cannon"), "main");
	/**
	 * The "parts" subtree, used as the model root instead of the unnamed mesh root; its z carries
	 * the recoil offset.
	 */
	private final ModelPart parts;
	/**
	 * The mainTube part under cannon; setupAnim scales it and moves its y for the firing swell.
	 */
	private final ModelPart barrel;

	// 轮子旋转数据结构
	private static class WheelRotationData {
		/**
		 * Accumulated spin in degrees, not radians; it only grows or shrinks by steps and is
		 * converted when applied to zRot.
		 */
		public float leftWheelRotation = 0;
		public float rightWheelRotation = 0;
		/**
		 * Wall-clock millis of the last accepted step; because it starts at 0, the first setupAnim
		 * for a new entity always takes a step.
		 */
		public long lastUpdateTime = 0;
	}

	// 使用 UUID 作为 key 存储每个实体的轮子旋转数据
	private static final Map<UUID, WheelRotationData> entityWheelRotations = new HashMap<>();

	/**
	 * Minimum gap between wheel steps for one entity. Above 100 frames per second the extra frames
	 * reapply the stored angle unchanged; below it every frame takes one step, scaled by the time
	 * elapsed, so the wheel's visual speed does not follow the frame rate.
	 */
	private static final long UPDATE_INTERVAL_MS = 10;

	/**
	 * Expects the tree from createBodyLayer, with parts at the top and cannon/mainTube beneath it.
	 * The three names handed to the mesh are the barrel and the two wheels, the children that
	 * setupAnim moves.
	 */
	public CannonModel(ModelPart root) {
		this.parts = root.getChild("parts");
		this.barrel = parts.getChild("cannon").getChild("mainTube");
		this.rigidMesh = new RigidModelMesh(parts, Set.of(
			"mainTube", "wheel_l", "wheel_r"
		));
	}

	/**
	 * Defines the whole cannon as one tree on a 256 by 256 texture. Only parts hangs off the mesh
	 * root; the body, belts, mount and barrel sit under cannon, while both wheels are direct
	 * children of parts, so the cannon's tilt does not apply to the wheels and each wheel spins
	 * about its own pivot.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// Lifted by 24 and turned a quarter turn (-1.5708 rad) about Y; every child offset, and
		// the recoil along z in setupAnim, is measured in this turned frame.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, -1.5708F, 0.0F));

		// cannon pivots at (-20,-10,0) and tilts by 0.1309 rad about Z, which tilts the barrel,
		// belts and mount with it; the eight boxes here are 1 by 1 in cross-section.
		PartDefinition cannon = parts.addOrReplaceChild("cannon", CubeListBuilder.create().texOffs(0, 190).addBox(-22.0F, -17.0F, -5.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 190).addBox(-22.0F, -17.0F, 4.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 190).addBox(-22.0F, -7.0F, 4.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 190).addBox(-22.0F, -7.0F, -5.0F, 53.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 196).addBox(31.0F, -18.0F, -6.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 196).addBox(31.0F, -7.0F, -6.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 196).addBox(31.0F, -18.0F, 5.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
				.texOffs(0, 196).addBox(31.0F, -7.0F, 5.0F, 17.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-20.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.1309F));

		// belt1 and belt3 further down carry identical boxes and sub-bones and differ only in
		// their x offset, -11 versus 17.
		PartDefinition belt1 = cannon.addOrReplaceChild("belt1", CubeListBuilder.create().texOffs(40, 122).addBox(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(118, 114).addBox(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(-11.0F, -19.0F, 7.0F));

		PartDefinition bone2 = belt1.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offset(0.0F, 19.3F, -16.2F));

		bone2.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

		bone2.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Same three cubes as bone2, but turned by 3.1416 rad about Y so they face the opposite
		// way from bone2's.
		PartDefinition bone3 = belt1.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

		bone3.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

		bone3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// Mount is attached to cannon and is never moved by setupAnim, so it only follows the
		// cannon's fixed tilt and the root's recoil.
		cannon.addOrReplaceChild("mount", CubeListBuilder.create().texOffs(117, 53).addBox(7.0F, 8.0F, -7.0F, 11.0F, 5.0F, 14.0F, new CubeDeformation(0.0F))
				.texOffs(0, 83).addBox(-57.0F, 9.0F, -13.0F, 9.0F, 7.0F, 26.0F, new CubeDeformation(0.0F))
				.texOffs(0, 81).addBox(11.0F, -8.0F, -2.0F, 5.0F, 24.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(2, 2).addBox(-68.0F, 8.0F, -8.0F, 75.0F, 6.0F, 16.0F, new CubeDeformation(0.0F))
				.texOffs(2, 118).addBox(-5.0F, -6.0F, -5.0F, 5.0F, 14.0F, 10.0F, new CubeDeformation(0.0F))
				.texOffs(70, 112).addBox(0.0F, -1.0F, -8.0F, 7.0F, 9.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(53.0F, -14.0F, 0.0F));

		// mainTube pivots at (20,-4,0) in cannon space; the swell in setupAnim scales it about
		// this pivot.
		cannon.addOrReplaceChild("mainTube", CubeListBuilder.create().texOffs(4, 43).addBox(-42.0F, -3.0F, -4.0F, 53.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(0, 68).addBox(-42.0F, -12.0F, 4.0F, 53.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(4, 29).addBox(-42.0F, -14.0F, -4.0F, 53.0F, 2.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(0, 53).addBox(-42.0F, -12.0F, -6.0F, 53.0F, 9.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(70, 83).addBox(11.0F, -13.0F, -7.0F, 17.0F, 10.0F, 14.0F, new CubeDeformation(0.0F))
				.texOffs(0, 175).addBox(11.0F, -15.0F, -5.0F, 17.0F, 2.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offset(20.0F, -4.0F, 0.0F));

		PartDefinition belt3 = cannon.addOrReplaceChild("belt3", CubeListBuilder.create().texOffs(40, 122).addBox(-1.0F, 0.0F, -11.0F, 2.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
				.texOffs(118, 114).addBox(-1.0F, 18.6F, -15.0F, 2.0F, 1.0F, 16.0F, new CubeDeformation(0.0F)), PartPose.offset(17.0F, -19.0F, 7.0F));

		PartDefinition bone6 = belt3.addOrReplaceChild("bone6", CubeListBuilder.create(), PartPose.offset(0.0F, 19.3F, -16.2F));

		bone6.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

		bone6.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		PartDefinition bone7 = belt3.addOrReplaceChild("bone7", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 19.3F, 2.2F, 0.0F, 3.1416F, 0.0F));

		bone7.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(157, 122).addBox(-1.0F, -0.5F, 0.0F, 2.0F, 1.0F, 7.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.3F, 1.1F, 1.5708F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(119, 134).addBox(0.0F, 0.0F, -10.0F, 2.0F, 1.0F, 10.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, -16.5F, 2.4F, 1.3875F, 0.0F, 0.0F));

		bone7.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(44, 126).addBox(-1.0F, -0.5F, -2.0F, 2.0F, 1.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, -17.5393F, 4.1464F, 0.7854F, 0.0F, 0.0F));

		// The left wheel's pivot is its hub box; setting zRot on wheel_l turns every spoke and rim
		// segment under it around this point.
		PartDefinition wheel_l = parts.addOrReplaceChild("wheel_l", CubeListBuilder.create().texOffs(112, 157).addBox(-2.0F, -2.0F, -2.5F, 4.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -12.0F, -15.5F));

		// main is pushed +32.5 along z while its children sit at -31.8889 or -31, leaving the
		// spokes about 0.61 and the rim 1.5 from the hub's z.
		PartDefinition main = wheel_l.addOrReplaceChild("main", CubeListBuilder.create().texOffs(130, 44).addBox(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, 0.0F, 32.5F));

		// Eight spokes at odd multiples of 0.3927 rad around Z; the rim follows as eight segments
		// at multiples of 0.7854 rad, alternating between no inflation and 0.03125.
		main.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(8, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

		main.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(0, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

		main.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(44, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

		main.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(36, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

		main.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(28, 158).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

		main.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(156, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

		main.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(148, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

		main.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(76, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

		main.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(146, 131).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

		main.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(28, 146).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

		main.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(142, 145).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

		main.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(114, 145).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

		main.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(0, 143).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

		main.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(132, 106).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

		main.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(132, 100).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

		// The right wheel mirrors the left at z 14.5 instead of -15.5, and its hub box starts at
		// -1.5 rather than -2.5 in z.
		PartDefinition wheel_r = parts.addOrReplaceChild("wheel_r", CubeListBuilder.create().texOffs(130, 157).addBox(-2.0F, -2.0F, -1.5F, 4.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(-20.0F, -12.0F, 14.5F));

		PartDefinition main2 = wheel_r.addOrReplaceChild("main2", CubeListBuilder.create().texOffs(146, 137).addBox(-5.0F, -12.0F, -34.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, 0.0F, 32.5F));

		main2.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(52, 166).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.1781F));

		main2.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(164, 157).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -1.9635F));

		main2.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(162, 86).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -2.7489F));

		main2.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(162, 72).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 2.7489F));

		main2.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(100, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.9635F));

		main2.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(92, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 1.1781F));

		main2.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(84, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, 0.3927F));

		main2.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(16, 161).addBox(-1.0F, -11.0F, -1.0F, 2.0F, 12.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.8889F, 0.0F, 0.0F, -0.3927F));

		main2.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(84, 155).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -0.7854F));

		main2.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(0, 155).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -1.5708F));

		main2.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(28, 152).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -2.3562F));

		main2.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(142, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, -3.1416F));

		main2.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(114, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 2.3562F));

		main2.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(56, 151).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 1.5708F));

		main2.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(0, 149).addBox(-5.0F, -12.0F, -3.0F, 10.0F, 2.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -31.0F, 0.0F, 0.0F, 0.7854F));

		return LayerDefinition.create(meshdefinition, 256, 256);
	}

	/**
	 * Unpacks the packed ARGB int into float channels for the rigid mesh: red from bits 16 to 23,
	 * green 8 to 15, blue 0 to 7, and alpha from the top byte via an unsigned shift so it never
	 * comes out negative; 0xFFFFFFFF gives 1,1,1,1. When the mesh reports it drew, the part tree
	 * is skipped, so the cannon is drawn only once.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay, (color >> 16 & 0xFF) / 255F, (color >> 8 & 0xFF) / 255F, (color & 0xFF) / 255F, (color >>> 24) / 255F))
			return;

		// The fallback path passes the packed color straight to the part tree.
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Returns parts rather than the mesh root, so HierarchicalModel's part lookups and rendering
	 * start at this subtree.
	 */
	@NotNull
	@Override
	public ModelPart root() {
		return parts;
	}

	@Override
	public void setupAnim(CannonEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
	                      float netHeadYaw, float headPitch) {
		// These resets must come before the += steps below: parts.z and barrel.y are offset from
		// the rest pose, so without them the recoil and swell would pile up every frame.
		parts.resetPose();
		barrel.resetPose();

		// 预览渲染时保持固定姿态，不播放旋转动画
		if (RenderingEntityTracker.isPreviewRendering()) {
			// Preview returns before the map lookup, so previews neither create nor advance
			// per-entity wheel data and show no recoil or swell.
			parts.getChild("wheel_l").zRot = 0f;
			parts.getChild("wheel_r").zRot = 0f;
			return;
		}

		// 获取或创建该实体的轮子旋转数据
		UUID entityId = entity.getUUID();
		// The entry is made on first sight and reused on later frames; since the map is static,
		// every model instance sees the same entry.
		WheelRotationData rotationData = entityWheelRotations.computeIfAbsent(entityId, k -> new WheelRotationData());

		// 分别计算X和Z轴的移动量
		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		// Only horizontal motion counts; vertical speed never turns the wheels.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		// Compared against the squared speed, so it stands for a horizontal speed of 0.01.
		double speedThreshold = 0.0001;

		// 计算轮子旋转量
		float leftWheelRotationToAdd = 0f;
		float rightWheelRotationToAdd = 0f;

		// 检查是否应该更新轮子旋转（每10ms更新一次）
		long currentTime = System.currentTimeMillis();
		long timeDelta = currentTime - rotationData.lastUpdateTime;
		// When false, both to-add values stay 0 and the stored angle is reapplied unchanged.
		boolean shouldUpdate = timeDelta >= UPDATE_INTERVAL_MS;

		if (shouldUpdate) {
			// Stamped before the speed test, so even a step that adds nothing (standing still, no
			// turn) restarts the interval. Speeds are per game tick (50 ms), so the step is scaled
			// by the ticks elapsed; the very first step counts as one tick.
			float tickFraction = rotationData.lastUpdateTime == 0 ? 1.0f : timeDelta / 50.0f;
			rotationData.lastUpdateTime = currentTime;

			// Moving: speed sets the base rate and the body yaw change picks the faster side.
			// Example: speedSq 0.01 gives speed 0.1 and a base of -3.5 degrees; a yaw change of +2
			// makes left -4.375 and right -1.75, while a change within 0.1 either way gives both
			// -3.5.
			if (speedSq > speedThreshold) {
				// 先检查旋转
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);

				// 由水平速度算出基础转速
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35.0f;

				// 判断左右转弯，超过0.1度的旋转算转弯
				double turnThreshold = 0.1;
				if (rotationDifference > turnThreshold) {
					// 左轮快转，右轮慢转
					leftWheelRotationToAdd  =  wheelRotationSpeed * 1.25f;
					rightWheelRotationToAdd =  wheelRotationSpeed * 0.5f;
				} else if (rotationDifference < -turnThreshold){
					// 左轮慢转，右轮快转
					leftWheelRotationToAdd  =  wheelRotationSpeed * 0.5f;
					rightWheelRotationToAdd =  wheelRotationSpeed * 1.25f;
				} else {                                                   // 直行
					leftWheelRotationToAdd  =  wheelRotationSpeed;
					rightWheelRotationToAdd =  wheelRotationSpeed;
				}
			} else {
				// 检查原地旋转
				float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);

				// 设置基础速度值
				float baseSpeed = 1.0f;
				// 使用平方根计算轮子旋转速度
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference * baseSpeed));

				// 设置阈值，避免微小的旋转变化
				float turnThreshold = 0.5f;

				// 判断转向，两侧轮子反向转动
				if (rotationDifference > turnThreshold) {
					// Standing still: the wheels spin opposite ways at the square root of the
					// wrapped yaw change, so a turn from 359 to 1 counts as +2, not -358. Example:
					// +4 degrees gives -2, so left -2 and right +2; a change of 0.5 or less leaves
					// both at 0.
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -turnThreshold) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}

			// 累加轮子旋转角度
			rotationData.leftWheelRotation += leftWheelRotationToAdd * tickFraction;
			rotationData.rightWheelRotation += rightWheelRotationToAdd * tickFraction;
		}

		// 应用轮子旋转（角度转弧度）
		ModelPart wheelL = parts.getChild("wheel_l");
		ModelPart wheelR = parts.getChild("wheel_r");
		// 0.0174533 converts degrees to radians; an accumulated -90 degrees becomes about -1.5708
		// rad.
		wheelL.zRot = rotationData.leftWheelRotation * 0.0174533F;
		wheelR.zRot = rotationData.rightWheelRotation * 0.0174533F;

		// The kick and the swell both read this same recoil age, so they stay in step.
		float age = entity.getFiringRecoilAge(0, ageInTicks);
		float kick = SiegeRecoilAnimation.kick(age, 1.2f, 15.0f);
		// A kick of 1 pushes parts 3.5 units along its z and adds 3.5/12, about 0.29 rad, to each
		// wheel. These wheel additions are never stored in the map, so the next frame's angle
		// starts again from the stored value.
		float recoil = 3.5f * kick;
		parts.z += recoil;
		wheelL.zRot += recoil / 12.0f;
		wheelR.zRot += recoil / 12.0f;

		// 开火时炮管的膨胀效果
		float pressure = 0.018f * SiegeRecoilAnimation.pressure(age);
		barrel.yScale = 1.0f + pressure;      // Y 轴缩放膨胀
		barrel.zScale = 1.0f + pressure;      // Z 轴缩放膨胀
		barrel.y += 8.0f * pressure;          // 随膨胀上移 Y 位置
	}

	/**
	 * Drops every entity's entry, so each wheel restarts from 0 degrees with a new entry on its
	 * next setupAnim; nothing else in this class removes entries.
	 */
	public static void clearUnusedEntities() {
		// 清理所有轮子数据，让它们从头开始
		entityWheelRotations.clear();
	}
}
