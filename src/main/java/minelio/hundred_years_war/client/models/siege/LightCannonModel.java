/*
 * Builds and animates a wheeled light-cannon model from a tree of cubes: two wheels, a pitching
 * barrel that carries the base and lever, and a fixed support frame. The constructor looks up by
 * name the children that createBodyLayer defines, so the two must agree. Each frame, setupAnim
 * resets every pose under parts and then rebuilds it. It turns the wheels by angles kept per
 * entity UUID in a static map, tilts the barrel, and adds firing recoil. renderToBuffer tries
 * rigidMesh first and draws the plain part tree only when that call reports it drew nothing.
 * clearUnusedEntities empties the shared wheel map.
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
import minelio.hundred_years_war.main.entity.entities.siege.LightCannonEntity;

public class LightCannonModel extends HierarchicalModel<LightCannonEntity> implements RigidModel {

	/**
	 * Built in the constructor over parts, with barrel, wheelLeft and wheelRight named as the
	 * pieces that move, since setupAnim changes exactly those three rotations.
	 */
	private final RigidModelMesh rigidMesh;

	@Override
	public RigidModelMesh rigidMesh() { return this.rigidMesh; }

	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "light_cannon"),"main");
	/**
	 * The only child of the mesh root, offset (0, 24, 13); root() returns it, so the pose reset
	 * and the recoil shift both act on this node and everything under it.
	 */
	private final ModelPart parts;
	private final ModelPart wheels;
	private final ModelPart wheelRight;
	private final ModelPart wheelLeft;
	private final ModelPart barrel;
	private final ModelPart base;
	private final ModelPart lever;
	private final ModelPart support;
	private final ModelPart supportLeft;
	private final ModelPart supportRight;
	private final ModelPart supportMiddle;

	// 角度每次 pose 都会被重置，所以累计的轮子转角存这里，跨帧保留。
	private static class WheelRotationData {
		/**
		 * Degrees summed over every update so far; the value is never wrapped, so it keeps growing
		 * while the cannon moves.
		 */
		private float leftWheelRotation;
		private float rightWheelRotation;
		/**
		 * Wall-clock milliseconds of the last accumulation; a new entry starts at 0, so its first
		 * setupAnim always passes the interval check.
		 */
		private long lastUpdateTime;
	}
	/**
	 * Static, so all model instances share it. It holds one entry per animated entity UUID, and
	 * entries are only ever removed together by clearUnusedEntities.
	 */
	private static final Map<UUID, WheelRotationData> ENTITY_WHEEL_ROTATIONS = new HashMap<>();
	/**
	 * Angles are added at most once per 10 ms of wall-clock time; a frame drawn sooner reuses the
	 * stored angles and adds nothing.
	 */
	private static final long UPDATE_INTERVAL_MS = 10;

	/**
	 * The lookups follow the tree that createBodyLayer builds (base under barrel, lever under
	 * base), so renaming or moving a part there breaks construction here.
	 */
	public LightCannonModel(ModelPart root) {
		this.parts = root.getChild("parts");
		this.wheels = parts.getChild("wheels");
		this.wheelRight = wheels.getChild("wheelRight");
		this.wheelLeft = wheels.getChild("wheelLeft");
		this.barrel = parts.getChild("barrel");
		this.base = barrel.getChild("base");
		this.lever = base.getChild("lever");
		this.support = parts.getChild("support");
		this.supportLeft = support.getChild("supportLeft");
		this.supportRight = support.getChild("supportRight");
		this.supportMiddle = support.getChild("supportMiddle");
		this.rigidMesh = new RigidModelMesh(parts, Set.of("barrel", "wheelLeft", "wheelRight"));
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The wheel, barrel and support offsets below are all relative to this node, so moving it
		// moves the whole cannon.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 13.0F));

		PartDefinition wheels = parts.addOrReplaceChild("wheels", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// wheelRight mirrors wheelLeft: same boxes with negated x offsets and mirrored UVs. Its
		// spoke cubes are rotated about X in steps of 0.7854 rad (π/4), giving eight spokes around
		// the hub.
		PartDefinition wheelRight = wheels.addOrReplaceChild("wheelRight", CubeListBuilder.create().texOffs(98, 0).mirror().addBox(-1.1538F, -0.4691F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.01F)).mirror(false)
				.texOffs(120, 0).mirror().addBox(-1.1538F, -3.5193F, -8.4497F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offset(-8.8462F, -8.4304F, -13.0F));

		PartDefinition cube_r1 = wheelRight.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, -5.2871F, -5.2678F, -0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r2 = wheelRight.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 5.2484F, -5.2678F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r3 = wheelRight.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, -5.2871F, 5.2678F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r4 = wheelRight.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 5.2484F, 5.2678F, 2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r5 = wheelRight.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, -0.0193F, 7.4497F, 3.1416F, 0.0F, 0.0F));

		PartDefinition cube_r6 = wheelRight.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(98, 0).mirror().addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.02F)).mirror(false)
				.texOffs(110, 14).mirror().addBox(-1.0F, -1.5F, -1.5F, 6.0F, 3.0F, 3.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 0.0309F, 0.0F, 2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r7 = wheelRight.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(98, 0).mirror().addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.03F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 0.0309F, 0.0F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r8 = wheelRight.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(98, 0).mirror().addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.01F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 0.0309F, 0.0F, 1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r9 = wheelRight.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, -7.4691F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r10 = wheelRight.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(120, 0).mirror().addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offsetAndRotation(-0.1538F, 7.4304F, 0.0F, 1.5708F, 0.0F, 0.0F));

		PartDefinition wheelLeft = wheels.addOrReplaceChild("wheelLeft", CubeListBuilder.create().texOffs(98, 0).addBox(-0.8462F, -0.4691F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.01F))
				.texOffs(120, 0).addBox(-0.8462F, -3.5193F, -8.4497F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.offset(8.8462F, -8.4304F, -13.0F));

		PartDefinition cube_r11 = wheelLeft.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1538F, -5.2871F, -5.2678F, -0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r12 = wheelLeft.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1538F, 5.2484F, -5.2678F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r13 = wheelLeft.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1538F, -5.2871F, 5.2678F, -2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r14 = wheelLeft.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1538F, 5.2484F, 5.2678F, 2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r15 = wheelLeft.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.offsetAndRotation(0.1538F, -0.0193F, 7.4497F, 3.1416F, 0.0F, 0.0F));

		PartDefinition cube_r16 = wheelLeft.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(98, 0).addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.02F))
				.texOffs(110, 14).addBox(-5.0F, -1.5F, -1.5F, 6.0F, 3.0F, 3.0F, new CubeDeformation(0.01F)), PartPose.offsetAndRotation(0.1538F, 0.0309F, 0.0F, 2.3562F, 0.0F, 0.0F));

		PartDefinition cube_r17 = wheelLeft.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(98, 0).addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.03F)), PartPose.offsetAndRotation(0.1538F, 0.0309F, 0.0F, 0.7854F, 0.0F, 0.0F));

		PartDefinition cube_r18 = wheelLeft.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(98, 0).addBox(-1.0F, -0.5F, -6.5F, 2.0F, 1.0F, 13.0F, new CubeDeformation(-0.01F)), PartPose.offsetAndRotation(0.1538F, 0.0309F, 0.0F, 1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r19 = wheelLeft.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.offsetAndRotation(0.1538F, -7.4691F, 0.0F, -1.5708F, 0.0F, 0.0F));

		PartDefinition cube_r20 = wheelLeft.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(120, 0).addBox(-1.0F, -3.5F, -1.0F, 2.0F, 7.0F, 2.0F, new CubeDeformation(0.01F)), PartPose.offsetAndRotation(0.1538F, 7.4304F, 0.0F, 1.5708F, 0.0F, 0.0F));

		// The barrel's pivot sits at (0, -13.5, -12.5) from parts, so setting barrel.xRot pitches
		// the tube, base and lever together about that point.
		PartDefinition barrel = parts.addOrReplaceChild("barrel", CubeListBuilder.create().texOffs(24, 0).addBox(-3.5F, -4.0F, -23.5F, 7.0F, 7.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(24, 9).addBox(-2.0F, -2.5F, 18.5F, 4.0F, 4.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(24, 17).addBox(-3.0F, -3.5F, 22.5F, 6.0F, 6.0F, 2.0F, new CubeDeformation(0.25F)), PartPose.offset(0.0F, -13.5F, -12.5F));

		// The 40-long Y extent of both boxes is laid along Z by the 1.5708 rad (π/2) turn. The two
		// boxes share one size, but the first is inflated by 0.25 and uses another texture region,
		// so it draws as an outer shell.
		PartDefinition cube_r21 = barrel.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(104, 82).addBox(-3.0F, -17.0F, -3.0F, 6.0F, 40.0F, 6.0F, new CubeDeformation(0.25F))
				.texOffs(0, 0).addBox(-3.0F, -17.0F, -3.0F, 6.0F, 40.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, -0.5F, -4.5F, 1.5708F, 0.0F, 0.0F));

		PartDefinition base = barrel.addOrReplaceChild("base", CubeListBuilder.create().texOffs(33, 3).addBox(-4.0F, 1.0F, -12.0F, 8.0F, 4.0F, 38.0F, new CubeDeformation(0.0F))
				.texOffs(17, 79).addBox(-3.0F, 1.0F, 26.0F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.0F))
				.texOffs(39, 79).addBox(-2.0F, 1.0F, 31.0F, 4.0F, 4.0F, 2.0F, new CubeDeformation(0.0F))
				.texOffs(10, 110).addBox(-5.0F, -1.0F, -6.0F, 10.0F, 7.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

		// An empty group placed at the rear of the base; its only cube, cube_r22, is tilted back
		// by 0.0873 rad.
		PartDefinition lever = base.addOrReplaceChild("lever", CubeListBuilder.create(), PartPose.offset(0.0F, 1.0F, 31.25F));

		PartDefinition cube_r22 = lever.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(0, 105).addBox(-1.0F, -10.0F, -1.5F, 2.0F, 20.0F, 3.0F, new CubeDeformation(-0.1F)), PartPose.offsetAndRotation(0.0F, 2.5F, -2.5F, -0.0873F, 0.0F, 0.0F));

		PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// supportLeft is tipped by -0.2443 rad, and its child cube_r23 turns by +0.2443 rad, so
		// that rear segment ends up level relative to parts.
		PartDefinition supportLeft = support.addOrReplaceChild("supportLeft", CubeListBuilder.create().texOffs(0, 52).addBox(-1.0F, -2.0F, 4.0F, 2.0F, 4.0F, 23.0F, new CubeDeformation(0.0F))
				.texOffs(0, 52).addBox(-1.0F, -3.0F, -3.0F, 2.0F, 6.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.5F, -8.5F, -13.0F, -0.2443F, 0.0F, 0.0F));

		PartDefinition cube_r23 = supportLeft.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(0, 79).addBox(-1.0F, -2.0F, -12.5F, 2.0F, 4.0F, 13.0F, new CubeDeformation(0.01F)), PartPose.offsetAndRotation(0.0F, -2.9646F, 38.6448F, 0.2443F, 0.0F, 0.0F));

		PartDefinition supportRight = support.addOrReplaceChild("supportRight", CubeListBuilder.create().texOffs(0, 52).mirror().addBox(-1.0F, -2.0F, 4.0F, 2.0F, 4.0F, 23.0F, new CubeDeformation(0.0F)).mirror(false)
				.texOffs(0, 52).mirror().addBox(-1.0F, -3.0F, -3.0F, 2.0F, 6.0F, 7.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(-6.5F, -8.5F, -13.0F, -0.2443F, 0.0F, 0.0F));

		PartDefinition cube_r24 = supportRight.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(0, 79).mirror().addBox(-1.0F, -2.0F, -12.5F, 2.0F, 4.0F, 13.0F, new CubeDeformation(0.01F)).mirror(false), PartPose.offsetAndRotation(0.0F, -2.9646F, 38.6448F, 0.2443F, 0.0F, 0.0F));

		PartDefinition supportMiddle = support.addOrReplaceChild("supportMiddle", CubeListBuilder.create().texOffs(0, 99).addBox(-8.0F, -2.0F, -1.0F, 16.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
				.texOffs(0, 96).addBox(-8.0F, -2.0F, -10.0F, 16.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -0.5F, 22.0F));

		// All texOffs above must fall inside this 128 by 128 texture.
		return LayerDefinition.create(meshdefinition, 128, 128);
	}

	@Override
	public void setupAnim(LightCannonEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Needed because the recoil code below uses += and -= on parts.z and the xRot values;
		// without the reset those offsets would pile up each frame.
		this.root().getAllParts().forEach(ModelPart::resetPose);
		// 预览渲染时跳过轮子转动和后坐动画
		if (RenderingEntityTracker.isPreviewRendering()) return;
		// First sight of a UUID creates zeroed angles with lastUpdateTime 0.
		WheelRotationData rotationData = ENTITY_WHEEL_ROTATIONS.computeIfAbsent(entity.getUUID(), k -> new WheelRotationData());

		double velocityX = entity.getDeltaMovement().x;
		double velocityZ = entity.getDeltaMovement().z;
		// Only horizontal motion counts; vertical velocity never turns the wheels.
		double speedSq = velocityX * velocityX + velocityZ * velocityZ;
		float leftWheelRotationToAdd = 0f;
		float rightWheelRotationToAdd = 0f;
		// The update rate follows real time rather than ageInTicks. For example, two frames 4 ms
		// apart give one accumulation, not two.
		long currentTime = System.currentTimeMillis();
		if (currentTime - rotationData.lastUpdateTime >= UPDATE_INTERVAL_MS) {
			// Speeds are per game tick (50 ms), so each update adds the ticks elapsed since the
			// previous one; the very first update counts as one tick.
			float tickFraction = rotationData.lastUpdateTime == 0L ? 1.0f : (currentTime - rotationData.lastUpdateTime) / 50.0f;
			rotationData.lastUpdateTime = currentTime;
			// wrapDegrees keeps a body-yaw crossing like 350 to 10 as +20 rather than -340, so its
			// sign tells the turn direction.
			float rotationDifference = Mth.wrapDegrees(entity.yBodyRot - entity.yBodyRotO);
			// A threshold of 0.0001 on the squared speed means a horizontal speed of 0.01.
			if (speedSq > 0.0001) {
				// Speed 0.2 gives -7 degrees per tick. On a positive turn, left then adds -8.75
				// and right adds -3.5, so the outer wheel rolls faster.
				float wheelRotationSpeed = -(float) Math.sqrt(speedSq) * 35f;
				if (rotationDifference > 0.1f) {
					leftWheelRotationToAdd = wheelRotationSpeed * 1.25f;
					rightWheelRotationToAdd = wheelRotationSpeed * 0.5f;
				} else if (rotationDifference < -0.1f) {
					leftWheelRotationToAdd = wheelRotationSpeed * 0.5f;
					rightWheelRotationToAdd = wheelRotationSpeed * 1.25f;
				} else {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			} else {
				// A turn on the spot: a yaw change of 4 gives magnitude 2. With a change above
				// 0.5, left adds -2 and right adds +2, so the wheels counter-rotate. A change
				// within ±0.5 adds nothing.
				float wheelRotationSpeed = -(float) Math.sqrt(Math.abs(rotationDifference));
				if (rotationDifference > 0.5f) {
					leftWheelRotationToAdd = wheelRotationSpeed;
					rightWheelRotationToAdd = -wheelRotationSpeed;
				} else if (rotationDifference < -0.5f) {
					leftWheelRotationToAdd = -wheelRotationSpeed;
					rightWheelRotationToAdd = wheelRotationSpeed;
				}
			}
			rotationData.leftWheelRotation += leftWheelRotationToAdd * tickFraction;
			rotationData.rightWheelRotation += rightWheelRotationToAdd * tickFraction;
		}

		// Stored degrees are negated and turned into radians. Because of the reset above, these
		// are absolute angles, not increments.
		wheelLeft.xRot = -rotationData.leftWheelRotation * Mth.DEG_TO_RAD;
		wheelRight.xRot = -rotationData.rightWheelRotation * Mth.DEG_TO_RAD;

		// The entity's barrel pitch in degrees, negated, becomes the barrel's X rotation.
		barrel.xRot = -entity.getBarrelPitch() * Mth.DEG_TO_RAD;

		// 开炮后坐: 整体后移, 轮子随之滚动
		float age = entity.getFiringRecoilAge(0, ageInTicks);
		// g scales the recoil. The shift applied to parts is 2.4·g model units back along Z.
		float g = SiegeRecoilAnimation.kick(age, 0.9f, 11f);
		parts.z += 2.4f * g;
		// The extra wheel turn is distance over radius: 8.43 matches the wheels' pivot height of
		// 8.4304, so a 2.4 shift adds about 0.285 rad, and the wheels roll with the slide instead
		// of skidding.
		wheelLeft.xRot -= 2.4f * g / 8.43f;
		wheelRight.xRot -= 2.4f * g / 8.43f;
		// A second kick with its own arguments is scaled to at most a small angle and subtracted
		// on top of the pitch set above.
		barrel.xRot -= 0.012f * SiegeRecoilAnimation.kick(age, 0.6f, 5f);  // 炮口上翘
	}

	/**
	 * Drops every entry, not just stale ones. Any entity drawn again afterwards restarts its wheel
	 * angles from zero.
	 */
	public static void clearUnusedEntities() {
		ENTITY_WHEEL_ROTATIONS.clear();
	}

	@Override
	public @NotNull ModelPart root() {
		return parts;
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		float r = ((color >> 16) & 0xFF) / 255f;
		float g = ((color >> 8) & 0xFF) / 255f;
		float b = (color & 0xFF) / 255f;
		float a = (color >>> 24) / 255f;
		// A true result means rigidMesh drew the model. Otherwise the part tree is drawn with the
		// original packed color.
		if (rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay, r, g, b, a)) return;
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

}
