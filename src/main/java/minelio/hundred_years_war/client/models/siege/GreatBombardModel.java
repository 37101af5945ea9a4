/*
 * Defines and animates the client-side model of the great bombard entity. createBodyLayer builds
 * the mesh once as a fixed tree: a "parts" node with a pitched "main_tube" barrel and an "other"
 * group that the barrel's motion never touches. The constructor looks up "parts" and the barrel in
 * the baked tree and wraps "parts" in a RigidModelMesh. Each frame, setupAnim must run before
 * renderToBuffer so the barrel's recoil squash and shift are in place when either render path
 * draws it. Rendering tries the rigid mesh first and walks the ModelPart tree only when that call
 * reports it did not draw.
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
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.siege.GreatBombardEntity;

/**
 * Implements both the vanilla hierarchical model contract and RigidModel, so callers can draw it
 * through the part tree or through the mesh returned by rigidMesh(). The single type argument ties
 * setupAnim to GreatBombardEntity, whose state and recoil age drive the barrel.
 */
public class GreatBombardModel extends HierarchicalModel<GreatBombardEntity> implements RigidModel {
	/**
	 * Built in the constructor from the same "parts" subtree that root() returns, so both render
	 * paths cover the same geometry. It is final and is never rebuilt, so it reflects the tree as
	 * it stood at construction.
	 */
	private final RigidModelMesh rigidMesh;

    /**
     * Exposes the mesh built in the constructor; it is the same instance that renderToBuffer tries
     * first.
     */
    @Override
    public RigidModelMesh rigidMesh() {
        return rigidMesh;
    }

    /**
     * The namespace "hundred_years_war", the path "great_bombard" and the layer name "main" must
     * match the key under which createBodyLayer is registered, or baking the root passed to the
     * constructor will fail to find this layer.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "great_bombard"), "main");
	/**
	 * The node directly under the baked root; root() returns it, and the fallback render draws
	 * from it, so every piece must sit below "parts" to be drawn.
	 */
	private final ModelPart parts;
	/**
	 * The only part setupAnim moves. Its pose changes are made in place on this shared ModelPart,
	 * so they affect both the fallback render and anything else that reads the tree.
	 */
	private final ModelPart barrel;

	/**
	 * The child names must match those added in createBodyLayer; ModelPart.getChild throws if a
	 * name is missing, so renaming a node there without changing it here breaks construction. The
	 * barrel is looked up before the mesh is built, and the set passed to RigidModelMesh names the
	 * same "main_tube" child that setupAnim animates.
	 */
	public GreatBombardModel(ModelPart root) {
		this.parts = root.getChild("parts");
		this.barrel = parts.getChild("main_tube");
        this.rigidMesh = new RigidModelMesh(this.parts, Set.of("main_tube"));
	}

	/**
	 * Every ring of the barrel follows one pattern: a base box plus seven children rotated about Z
	 * by 90°, 135°, 180°, -135°, -90°, -45° and 45°. Together they give eight staves around the
	 * part's pivot. The small CubeDeformation values (0, 0.03125, 0.0625, 0.09375) differ between
	 * neighbouring staves, so faces that would overlap do not fall on the same plane. Returns a
	 * 512 by 512 texture layout, and every texOffs plus its box's unwrapped size must fit inside
	 * it.
	 */
	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// The 24-unit downward offset on this node is the pivot for everything else. All later
		// offsets are relative to it or to its descendants.
		PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(0.0F, 24.0F, 0.0F));

		// Pivot at (0, 2, -9) with xRot -0.0873 rad, a few degrees nose-down. setupAnim reads this
		// xRot back after resetPose to direct the recoil shift, so changing the pitch here changes
		// the direction the barrel slides.
		PartDefinition main_tube = parts.addOrReplaceChild("main_tube", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 2.0F, -9.0F, -0.0873F, 0.0F, 0.0F));

		// Placed 60 units behind the barrel pivot and turned π about Y. Its rings are therefore
		// built with the same local coordinates as the front ones but face the other way along the
		// tube.
		PartDefinition rear_tube2 = main_tube.addOrReplaceChild("rear_tube2", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 0.0F, 60.0F, 0.0F, 3.1416F, 0.0F));

		// The rings under rear_tube2 share a y of -17 with the front rings, so all of them sit on
		// one axis. The staves start 9 units off that axis; for example, box y runs 9 to 14, so
		// each stave spans 9 to 14 units from the centre line once it is rotated.
		PartDefinition great_bombard3 = rear_tube2.addOrReplaceChild("great_bombard3", CubeListBuilder.create().texOffs(24, 407).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 23.0F));

		// Rotations are about this child's own pivot at (0, 0, 0), which coincides with
		// great_bombard3's pivot. That makes each copy a pure spin of the base box around the tube
		// axis.
		great_bombard3.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(410, 132).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		great_bombard3.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(410, 125).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		great_bombard3.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(410, 118).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		great_bombard3.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(408, 355).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		great_bombard3.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(408, 348).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		great_bombard3.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(408, 341).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		great_bombard3.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(384, 264).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 5.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Base box z starts at -5, while the children use -3 with a pivot z of -2. Both land at
		// -5, so the rotated staves line up with the base one.
		PartDefinition bone4 = rear_tube2.addOrReplaceChild("bone4", CubeListBuilder.create().texOffs(404, 82).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 51.0F));

		bone4.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(372, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone4.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(342, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone4.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(312, 404).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone4.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(404, 109).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone4.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(404, 100).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone4.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(404, 91).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone4.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(404, 73).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Long staves, 24 units deep. Children start at z 27 with pivot z -2, which ends at 25 and
		// matches the base box. None are inflated, so overlap between neighbours is handled only
		// by the flanking rings' inflation.
		PartDefinition bone5 = rear_tube2.addOrReplaceChild("bone5", CubeListBuilder.create().texOffs(312, 117).addBox(-5.0F, 9.0F, 25.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));

		bone5.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(0, 329).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone5.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(312, 63).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone5.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(312, 36).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone5.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(312, 9).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone5.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(324, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone5.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(256, 314).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone5.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(312, 90).addBox(-5.0F, 9.0F, 27.0F, 10.0F, 3.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Ring boxes here are 11 wide and start at y 8.5, half a unit closer to the axis than the
		// 12-wide rings around them.
		PartDefinition bone6 = rear_tube2.addOrReplaceChild("bone6", CubeListBuilder.create().texOffs(384, 185).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, 18.0F));

		bone6.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(384, 245).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		bone6.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(384, 235).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		bone6.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(384, 225).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		bone6.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(384, 215).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		bone6.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(384, 205).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		bone6.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(384, 195).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		bone6.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(384, 175).addBox(-5.5F, 8.5F, -3.0F, 11.0F, 5.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// This ring is 14 tall and starts at y 1, so it reaches much closer to the axis than the
		// others. The children replace inflation with slightly different z starts (-1.84, -1.76,
		// -1.92 against -2.0), which keeps adjacent faces apart in depth.
		PartDefinition great_bombard4 = rear_tube2.addOrReplaceChild("great_bombard4", CubeListBuilder.create().texOffs(380, 137).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, 15.0F));

		great_bombard4.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(30, 382).addBox(-6.5F, 1.0F, -1.84F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		great_bombard4.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(0, 382).addBox(-6.5F, 1.0F, -1.76F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		great_bombard4.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(158, 381).addBox(-6.5F, 1.0F, -2.0F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		great_bombard4.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(128, 381).addBox(-6.5F, 1.0F, -1.92F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		great_bombard4.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(98, 381).addBox(-6.5F, 1.0F, -1.84F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		great_bombard4.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(68, 381).addBox(-6.5F, 1.0F, -1.76F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		great_bombard4.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(380, 121).addBox(-6.5F, 1.0F, -1.92F, 13.0F, 14.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Base box x starts at 33 with a node offset of -38, giving -5. The children add a pivot x
		// of 38, so -38 + 38 - 5 is also -5. In z, -3 + 37 gives 34, and -3 + 10 + 27 gives 34 as
		// well. Changing either offset alone would split the base stave from the rotated ones.
		PartDefinition bone7 = rear_tube2.addOrReplaceChild("bone7", CubeListBuilder.create().texOffs(136, 329).addBox(33.0F, 5.0F, 37.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offset(-38.0F, -17.0F, -3.0F));

		bone7.addOrReplaceChild("cube_r36", CubeListBuilder.create().texOffs(0, 356).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 1.5708F));

		bone7.addOrReplaceChild("cube_r37", CubeListBuilder.create().texOffs(136, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 2.3562F));

		bone7.addOrReplaceChild("cube_r38", CubeListBuilder.create().texOffs(68, 355).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -3.1416F));

		bone7.addOrReplaceChild("cube_r39", CubeListBuilder.create().texOffs(340, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -2.3562F));

		bone7.addOrReplaceChild("cube_r40", CubeListBuilder.create().texOffs(272, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -1.5708F));

		bone7.addOrReplaceChild("cube_r41", CubeListBuilder.create().texOffs(204, 341).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.09375F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, -0.7854F));

		bone7.addOrReplaceChild("cube_r42", CubeListBuilder.create().texOffs(68, 329).addBox(-5.0F, 5.0F, 27.0F, 10.0F, 2.0F, 24.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(38.0F, 0.0F, 10.0F, 0.0F, 0.0F, 0.7854F));

		// Forward half of the tube, 39 units ahead of the barrel pivot. Its rings are laid out in
		// the same local pattern as rear_tube2's, but without the π yaw.
		PartDefinition front_tube = main_tube.addOrReplaceChild("front_tube", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, -39.0F));

		// All seven children of this ring use pivot x 0 except cube_r45.
		PartDefinition great_bombard2 = front_tube.addOrReplaceChild("great_bombard2", CubeListBuilder.create().texOffs(0, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, -7.0F));

		great_bombard2.addOrReplaceChild("cube_r43", CubeListBuilder.create().texOffs(402, 403).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		great_bombard2.addOrReplaceChild("cube_r44", CubeListBuilder.create().texOffs(402, 394).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		// The box starts at x -6.0 instead of -6.5, but the pivot is x 0.5. After the π spin, x
		// -6..7 maps to -7..6, and the pivot shift gives -6.5..6.5, the same footprint as its
		// siblings.
		great_bombard2.addOrReplaceChild("cube_r45", CubeListBuilder.create().texOffs(282, 402).addBox(-6.0F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		great_bombard2.addOrReplaceChild("cube_r46", CubeListBuilder.create().texOffs(252, 402).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		great_bombard2.addOrReplaceChild("cube_r47", CubeListBuilder.create().texOffs(398, 305).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		great_bombard2.addOrReplaceChild("cube_r48", CubeListBuilder.create().texOffs(30, 398).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		great_bombard2.addOrReplaceChild("cube_r49", CubeListBuilder.create().texOffs(150, 397).addBox(-6.5F, 9.0F, -3.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Same size and offset (y -17, z 51) as bone4 under rear_tube2. It differs only in texture
		// offsets and inflation pattern.
		PartDefinition bone3 = front_tube.addOrReplaceChild("bone3", CubeListBuilder.create().texOffs(372, 395).addBox(-6.0F, 9.0F, -5.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, 51.0F));

		bone3.addOrReplaceChild("cube_r50", CubeListBuilder.create().texOffs(120, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone3.addOrReplaceChild("cube_r51", CubeListBuilder.create().texOffs(90, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone3.addOrReplaceChild("cube_r52", CubeListBuilder.create().texOffs(60, 397).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone3.addOrReplaceChild("cube_r53", CubeListBuilder.create().texOffs(396, 385).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone3.addOrReplaceChild("cube_r54", CubeListBuilder.create().texOffs(396, 376).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone3.addOrReplaceChild("cube_r55", CubeListBuilder.create().texOffs(396, 367).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone3.addOrReplaceChild("cube_r56", CubeListBuilder.create().texOffs(342, 395).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// The longest staves, 54 units deep. The base z of -5 equals the children's -3 plus pivot
		// -2, so all eight staves begin and end at the same depth.
		PartDefinition bone2 = front_tube.addOrReplaceChild("bone2", CubeListBuilder.create().texOffs(128, 158).addBox(-5.0F, 9.0F, -5.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -3.0F));

		bone2.addOrReplaceChild("cube_r57", CubeListBuilder.create().texOffs(128, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone2.addOrReplaceChild("cube_r58", CubeListBuilder.create().texOffs(0, 272).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone2.addOrReplaceChild("cube_r59", CubeListBuilder.create().texOffs(256, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone2.addOrReplaceChild("cube_r60", CubeListBuilder.create().texOffs(256, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone2.addOrReplaceChild("cube_r61", CubeListBuilder.create().texOffs(128, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone2.addOrReplaceChild("cube_r62", CubeListBuilder.create().texOffs(0, 215).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone2.addOrReplaceChild("cube_r63", CubeListBuilder.create().texOffs(0, 158).addBox(-5.0F, 9.0F, -3.0F, 10.0F, 3.0F, 54.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Pivot z is -12. The children keep pivot (0, 0, 0), so their staves share this ring's
		// depth exactly.
		PartDefinition bone = front_tube.addOrReplaceChild("bone", CubeListBuilder.create().texOffs(204, 329).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -17.0F, -12.0F));

		bone.addOrReplaceChild("cube_r64", CubeListBuilder.create().texOffs(384, 164).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		bone.addOrReplaceChild("cube_r65", CubeListBuilder.create().texOffs(384, 153).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		bone.addOrReplaceChild("cube_r66", CubeListBuilder.create().texOffs(382, 294).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		bone.addOrReplaceChild("cube_r67", CubeListBuilder.create().texOffs(382, 283).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		bone.addOrReplaceChild("cube_r68", CubeListBuilder.create().texOffs(382, 272).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		bone.addOrReplaceChild("cube_r69", CubeListBuilder.create().texOffs(346, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		bone.addOrReplaceChild("cube_r70", CubeListBuilder.create().texOffs(312, 144).addBox(-6.0F, 9.0F, -3.0F, 12.0F, 6.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Front-most ring at z -15 under front_tube. The uninflated children (cube_r72, 74, 76,
		// 77) are 2.125 deep starting at -2.125, while the inflated ones are 2 deep. This
		// alternates how far each stave reaches in z.
		PartDefinition great_bombard = front_tube.addOrReplaceChild("great_bombard", CubeListBuilder.create().texOffs(0, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, -15.0F));

		// texOffs (36, 448) is the second of a row at v 448 stepping 36 in u. A 13 × 7 × 2 box
		// unwraps to 30 × 9 texels, so this row ends by v 457, within the 512 height.
		great_bombard.addOrReplaceChild("cube_r71", CubeListBuilder.create().texOffs(36, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5708F));

		great_bombard.addOrReplaceChild("cube_r72", CubeListBuilder.create().texOffs(72, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

		great_bombard.addOrReplaceChild("cube_r73", CubeListBuilder.create().texOffs(108, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1416F));

		great_bombard.addOrReplaceChild("cube_r74", CubeListBuilder.create().texOffs(144, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

		great_bombard.addOrReplaceChild("cube_r75", CubeListBuilder.create().texOffs(180, 448).addBox(-6.5F, 9.0F, -2.0F, 13.0F, 7.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5708F));

		great_bombard.addOrReplaceChild("cube_r76", CubeListBuilder.create().texOffs(216, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.7854F));

		great_bombard.addOrReplaceChild("cube_r77", CubeListBuilder.create().texOffs(252, 448).addBox(-6.5F, 9.0F, -2.125F, 13.0F, 7.0F, 2.125F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7854F));

		// Thin bands hang directly off main_tube rather than front_tube or rear_tube2, at z -30,
		// -20, -10 and 30. They move with the barrel's recoil but not with either half's own
		// offset.
		PartDefinition bone8 = main_tube.addOrReplaceChild("bone8", CubeListBuilder.create().texOffs(410, 145).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, -30.0F));

		// Unlike the tube rings, these children pivot at x 0.5 and vary their box origins per
		// angle. Editing one band's numbers without the matching ones in bone9, bone10 and bone16
		// will make the bands uneven.
		bone8.addOrReplaceChild("cube_r78", CubeListBuilder.create().texOffs(412, 55).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone8.addOrReplaceChild("cube_r79", CubeListBuilder.create().texOffs(412, 49).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone8.addOrReplaceChild("cube_r80", CubeListBuilder.create().texOffs(412, 43).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone8.addOrReplaceChild("cube_r81", CubeListBuilder.create().texOffs(412, 37).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone8.addOrReplaceChild("cube_r82", CubeListBuilder.create().texOffs(278, 411).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone8.addOrReplaceChild("cube_r83", CubeListBuilder.create().texOffs(252, 411).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone8.addOrReplaceChild("cube_r84", CubeListBuilder.create().texOffs(410, 139).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Same band as bone8, 10 units further back.
		PartDefinition bone9 = main_tube.addOrReplaceChild("bone9", CubeListBuilder.create().texOffs(412, 67).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, -20.0F));

		bone9.addOrReplaceChild("cube_r85", CubeListBuilder.create().texOffs(414, 0).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone9.addOrReplaceChild("cube_r86", CubeListBuilder.create().texOffs(356, 413).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone9.addOrReplaceChild("cube_r87", CubeListBuilder.create().texOffs(330, 413).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone9.addOrReplaceChild("cube_r88", CubeListBuilder.create().texOffs(304, 413).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone9.addOrReplaceChild("cube_r89", CubeListBuilder.create().texOffs(402, 412).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone9.addOrReplaceChild("cube_r90", CubeListBuilder.create().texOffs(412, 264).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone9.addOrReplaceChild("cube_r91", CubeListBuilder.create().texOffs(412, 61).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Same band again at z -10.
		PartDefinition bone10 = main_tube.addOrReplaceChild("bone10", CubeListBuilder.create().texOffs(414, 12).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, -10.0F));

		bone10.addOrReplaceChild("cube_r92", CubeListBuilder.create().texOffs(414, 255).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone10.addOrReplaceChild("cube_r93", CubeListBuilder.create().texOffs(174, 414).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone10.addOrReplaceChild("cube_r94", CubeListBuilder.create().texOffs(414, 30).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone10.addOrReplaceChild("cube_r95", CubeListBuilder.create().texOffs(414, 24).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone10.addOrReplaceChild("cube_r96", CubeListBuilder.create().texOffs(24, 414).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone10.addOrReplaceChild("cube_r97", CubeListBuilder.create().texOffs(414, 18).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone10.addOrReplaceChild("cube_r98", CubeListBuilder.create().texOffs(414, 6).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Band at z 30, behind the barrel pivot. There is no band between -10 and 30 on main_tube
		// itself.
		PartDefinition bone16 = main_tube.addOrReplaceChild("bone16", CubeListBuilder.create().texOffs(416, 181).addBox(-5.5F, 12.0F, -5.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offset(0.0F, -17.0F, 30.0F));

		bone16.addOrReplaceChild("cube_r99", CubeListBuilder.create().texOffs(416, 217).addBox(-5.5F, 12.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 1.5708F));

		bone16.addOrReplaceChild("cube_r100", CubeListBuilder.create().texOffs(416, 211).addBox(-5.1464F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 2.3562F));

		bone16.addOrReplaceChild("cube_r101", CubeListBuilder.create().texOffs(416, 205).addBox(-5.0F, 12.0F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -3.1416F));

		bone16.addOrReplaceChild("cube_r102", CubeListBuilder.create().texOffs(416, 199).addBox(-5.1464F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -2.3562F));

		bone16.addOrReplaceChild("cube_r103", CubeListBuilder.create().texOffs(416, 193).addBox(-5.5F, 11.5F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -1.5708F));

		bone16.addOrReplaceChild("cube_r104", CubeListBuilder.create().texOffs(416, 187).addBox(-5.8536F, 11.6464F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, -0.7854F));

		bone16.addOrReplaceChild("cube_r105", CubeListBuilder.create().texOffs(416, 175).addBox(-5.8536F, 12.3536F, -3.0F, 11.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.5F, 0.0F, -2.0F, 0.0F, 0.0F, 0.7854F));

		// Sibling of main_tube under parts, at zero offset. Nothing below it inherits the barrel's
		// pitch, scale or recoil shift.
		PartDefinition other = parts.addOrReplaceChild("other", CubeListBuilder.create(), PartPose.offset(0.0F, 0.0F, 0.0F));

		// One node carries several fixed boxes, all moved by its offset of (0, -40, -13). The two
		// 6 × 18 × 6 boxes sit at x 15..21 and -20..-14.
		PartDefinition bone11 = other.addOrReplaceChild("bone11", CubeListBuilder.create().texOffs(312, 0).addBox(-23.0F, 36.0F, -18.0F, 46.0F, 4.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(256, 272).addBox(-27.0F, 32.0F, 55.0F, 54.0F, 8.0F, 9.0F, new CubeDeformation(0.0F))
		.texOffs(256, 289).addBox(-27.0F, 25.0F, 55.0F, 54.0F, 6.0F, 9.0F, new CubeDeformation(0.0F))
		.texOffs(380, 73).addBox(15.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(380, 97).addBox(-20.0F, 22.0F, 65.0F, 6.0F, 18.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(256, 304).addBox(-26.0F, -20.0F, -3.0F, 52.0F, 6.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(0, 407).addBox(-3.0F, -21.0F, -4.0F, 6.0F, 8.0F, 6.0F, new CubeDeformation(0.0F))
		.texOffs(416, 297).addBox(-3.0F, -4.0F, -2.0F, 6.0F, 3.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -40.0F, -13.0F));

		// Each child here holds a mirrored pair. With pivot x -15, boxes at -5..0 and 30..35 land
		// at -20..-15 and 15..20, symmetric about x 0. The shared xRot of -0.0436 tilts both rails
		// together.
		bone11.addOrReplaceChild("cube_r106", CubeListBuilder.create().texOffs(156, 79).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.03125F))
		.texOffs(0, 79).addBox(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-15.0F, 33.0F, -1.0F, -0.0436F, 0.0F, 0.0F));

		// Same pair as cube_r106 but six units lower (pivot y 39), with no inflation.
		bone11.addOrReplaceChild("cube_r107", CubeListBuilder.create().texOffs(156, 0).addBox(-5.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(30.0F, -9.0F, -17.0F, 5.0F, 6.0F, 73.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 39.0F, -1.0F, -0.0436F, 0.0F, 0.0F));

		// Boxes -6..1 and 29..36 at pivot x -15 land at -21..-14 and 14..21.
		bone11.addOrReplaceChild("cube_r108", CubeListBuilder.create().texOffs(290, 367).addBox(-6.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F))
		.texOffs(252, 367).addBox(29.0F, -10.0F, -20.0F, 7.0F, 14.0F, 12.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 33.0F, 0.0F, -0.0436F, 0.0F, 0.0F));

		bone11.addOrReplaceChild("cube_r109", CubeListBuilder.create().texOffs(416, 223).addBox(0.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F))
		.texOffs(382, 413).addBox(40.0F, -10.0F, -15.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-20.4F, 38.0F, 65.0F, -0.0436F, 0.0F, 0.0F));

		// This and cube_r111 use the same pose apart from pivot x ±22.5. Each is turned -π/2 about
		// Y, so the thin box's long side runs along z.
		bone11.addOrReplaceChild("cube_r110", CubeListBuilder.create().texOffs(416, 239).addBox(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));

		bone11.addOrReplaceChild("cube_r111", CubeListBuilder.create().texOffs(188, 381).addBox(-0.5F, -5.0F, -3.0F, 1.0F, 11.0F, 5.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(22.5F, 32.4813F, 55.2295F, 0.0F, -1.5708F, 0.0F));

		// Pivot x is 20 here rather than -15. Boxes -6..1 and -41..-34 therefore land at 14..21
		// and -21..-14, the same x spans as cube_r108 and cube_r113.
		bone11.addOrReplaceChild("cube_r112", CubeListBuilder.create().texOffs(60, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(104, 406).addBox(-41.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(20.0F, 35.0F, 42.0F, -0.0436F, 0.0F, 0.0F));

		// Pivot x -15 with boxes -6..1 and 29..36 gives -21..-14 and 14..21, matching cube_r112
		// one node over but at different y and z.
		bone11.addOrReplaceChild("cube_r113", CubeListBuilder.create().texOffs(82, 406).addBox(-6.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(180, 397).addBox(29.0F, -10.0F, -14.0F, 7.0F, 13.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.0F, 34.0F, 14.0F, -0.0436F, 0.0F, 0.0F));

		// Boxes at x 1..2 with zero x offset. bone15's boxes at 0..1 with offset -2 land at
		// -2..-1, so the two frames straddle x 0 symmetrically.
		other.addOrReplaceChild("bone14", CubeListBuilder.create().texOffs(60, 382).addBox(1.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(200, 381).addBox(1.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.03125F))
		.texOffs(284, 417).addBox(1.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(294, 417).addBox(1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -51.0F, -15.0F));

		// Mirror of bone14 across x 0; see the x arithmetic there.
		other.addOrReplaceChild("bone15", CubeListBuilder.create().texOffs(64, 382).addBox(0.0F, -1.0F, -1.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(394, 413).addBox(0.0F, -1.0F, 3.0F, 1.0F, 12.0F, 1.0F, new CubeDeformation(0.03125F))
		.texOffs(418, 151).addBox(0.0F, 10.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(418, 156).addBox(0.0F, -1.0F, 0.0F, 1.0F, 1.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offset(-2.0F, -51.0F, -15.0F));

		// Offset (-0.5, -26, -13.5) applies to all seven boxes and to the five rotated children
		// below.
		PartDefinition bone17 = other.addOrReplaceChild("bone17", CubeListBuilder.create().texOffs(252, 417).addBox(-2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(262, 417).addBox(2.5F, -27.0F, -2.5F, 1.0F, 5.0F, 4.0F, new CubeDeformation(0.0F))
		.texOffs(408, 362).addBox(-1.5F, -25.0F, -1.5F, 4.0F, 2.0F, 2.0F, new CubeDeformation(0.0F))
		.texOffs(174, 406).addBox(0.0F, -15.0F, -1.0F, 1.0F, 6.0F, 1.0F, new CubeDeformation(0.0F))
		.texOffs(398, 413).addBox(12.6536F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.03125F))
		.texOffs(200, 414).addBox(-12.6464F, 4.8524F, 0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.03125F))
		.texOffs(418, 161).addBox(0.0F, -10.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(-0.5F, -26.0F, -13.5F));

		// Paired with cube_r118: opposite z rotations (±0.6545) and pivots about 6.35 units either
		// side of bone17's origin.
		bone17.addOrReplaceChild("cube_r114", CubeListBuilder.create().texOffs(56, 407).addBox(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new CubeDeformation(0.0625F)), PartPose.offsetAndRotation(-5.8464F, -3.1476F, 1.0F, 0.0F, 0.0F, 0.6545F));

		// Rotated π/2 about Z, so the 11-long box lies horizontally across the frame, 23.5761
		// units below bone17's pivot.
		bone17.addOrReplaceChild("cube_r115", CubeListBuilder.create().texOffs(280, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.5001F, 23.5761F, 1.0F, 0.0F, 0.0F, 1.5708F));

		// Mirrored with cube_r117 by pivot x (-8.4999 against 9.5001) and by opposite z rotations
		// of 0.7418.
		bone17.addOrReplaceChild("cube_r116", CubeListBuilder.create().texOffs(276, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-8.4999F, 19.5761F, 1.0F, 0.0F, 0.0F, -0.7418F));

		bone17.addOrReplaceChild("cube_r117", CubeListBuilder.create().texOffs(272, 417).addBox(-0.5F, -5.5F, -0.5F, 1.0F, 11.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(9.5001F, 19.5761F, 1.0F, 0.0F, 0.0F, 0.7418F));

		// Mirror of cube_r114 (see there); it is the only one of the pair without inflation.
		bone17.addOrReplaceChild("cube_r118", CubeListBuilder.create().texOffs(52, 407).addBox(-0.5F, -10.5F, -0.5F, 1.0F, 21.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(6.8536F, -3.1476F, 1.0F, 0.0F, 0.0F, -0.6545F));

		// Offset x 21. Its boxes at x 0.5..1.5 land at 21.5..22.5, mirroring bone13's at
		// -22.5..-21.5.
		PartDefinition bone12 = other.addOrReplaceChild("bone12", CubeListBuilder.create().texOffs(380, 37).addBox(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F))
		.texOffs(126, 406).addBox(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new CubeDeformation(0.0F))
		.texOffs(238, 329).addBox(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(416, 270).addBox(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(21.0F, -52.0F, -13.0F));

		// A 58-tall post hanging up from pivot y 53, leaning -0.1309 rad. cube_r120 starts 20
		// units further back and leans +0.1309, so the two converge toward the top.
		bone12.addOrReplaceChild("cube_r119", CubeListBuilder.create().texOffs(204, 367).addBox(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));

		bone12.addOrReplaceChild("cube_r120", CubeListBuilder.create().texOffs(216, 367).addBox(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		// Two 6 × 17 × 11 boxes under one offset of (-9, -1, 53), which puts them at x 9..15 and
		// -14..-8.
		other.addOrReplaceChild("bone18", CubeListBuilder.create().texOffs(362, 367).addBox(18.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F))
		.texOffs(380, 9).addBox(-5.0F, -15.0F, -12.0F, 6.0F, 17.0F, 11.0F, new CubeDeformation(0.0F)), PartPose.offset(-9.0F, -1.0F, 53.0F));

		// Same boxes as bone12 with different texture offsets, placed at x -23 instead of 21.
		PartDefinition bone13 = other.addOrReplaceChild("bone13", CubeListBuilder.create().texOffs(380, 55).addBox(0.5F, 39.0F, -9.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F))
		.texOffs(150, 406).addBox(0.5F, 24.0F, -7.0F, 1.0F, 3.0F, 11.0F, new CubeDeformation(0.0F))
		.texOffs(416, 279).addBox(2.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F))
		.texOffs(416, 288).addBox(-1.0F, -2.0F, -5.0F, 1.0F, 2.0F, 7.0F, new CubeDeformation(0.0F)), PartPose.offset(-23.0F, -52.0F, -13.0F));

		// Same pose as cube_r119 on the other side; cube_r122 pairs with it as cube_r120 does with
		// cube_r119.
		bone13.addOrReplaceChild("cube_r121", CubeListBuilder.create().texOffs(240, 367).addBox(-2.0F, -58.0F, -1.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, -12.0F, -0.1309F, 0.0F, 0.0F));

		bone13.addOrReplaceChild("cube_r122", CubeListBuilder.create().texOffs(228, 367).addBox(-2.0F, -58.0F, -2.0F, 2.0F, 58.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.0F, 53.0F, 8.0F, 0.1309F, 0.0F, 0.0F));

		// The 512 × 512 size must match the texture bound when this layer is drawn, because
		// texOffs values are in texels of this size.
		return LayerDefinition.create(meshdefinition, 512, 512);
	}

	/**
	 * Splits the packed ARGB int into floats for the rigid mesh. Red, green and blue come from
	 * bits 16–23, 8–15 and 0–7. Alpha uses the unsigned shift >>> so a fully opaque 0xFFFFFFFF
	 * (which is -1) gives 255 and 1.0; a signed >> would give -1 and a negative alpha. When the
	 * mesh call returns true the method stops there, so the part tree is not drawn a second time.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // The rigid mesh path draws the whole model when available; otherwise fall back to the part tree
        if (this.rigidMesh.render(poseStack, vertexConsumer, packedLight, packedOverlay,
                ((color >> 16) & 0xFF) / 255.0F,
                ((color >> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F)) return;
		// Fallback when the rigid mesh reports it did not draw. The packed color is passed through
		// unchanged, and only the "parts" subtree is drawn. Because createBodyLayer puts every
		// piece under "parts", that subtree is the whole model.
		parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}

	/**
	 * Returns "parts" rather than the baked root given to the constructor. HierarchicalModel
	 * operations that walk from root() therefore start one level down, which still reaches every
	 * piece.
	 */
	@Override
	public @NotNull ModelPart root() {
		return this.parts;
	}

	/**
	 * Runs before each render and rewrites only the barrel's pose. For example, if kick returns
	 * 1.0, axialContraction is 0.07 and zScale becomes 0.93. rearOffset is then 47 × 0.07 = 3.29.
	 * With the layer's xRot of -0.0873, cos ≈ 0.9962 and sin ≈ -0.0872, so y rises by about 0.29
	 * (2 to ≈2.29) and z by about 3.28 (-9 to ≈-5.72).
	 */
	@Override
	public void setupAnim(GreatBombardEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// Must come first. The y and z changes below are added to the current values, so without
		// restoring the baked pose each frame the offsets would accumulate and the barrel would
		// drift further every frame.
		this.barrel.resetPose();
		// Preview rendering and any state other than ASSEMBLED leave the barrel at its rest pose,
		// right after the reset. No recoil is computed for them.
		if (RenderingEntityTracker.isPreviewRendering() || entity.getCurrentState() != GreatBombardEntity.BombardState.ASSEMBLED) return;
		// The recoil curve is driven by this age, which the entity reports from the render-time
		// ageInTicks. kick then maps it with the 1.2 and 15.0 parameters to the recoil amount.
		float age = entity.getFiringRecoilAge(0, ageInTicks);
		float recoil = SiegeRecoilAnimation.kick(age, 1.2F, 15.0F);
		// Scales the recoil to at most 7% shortening per unit of recoil. A recoil of 0 leaves
		// zScale at exactly 1.0 and both offsets at 0.
		float axialContraction = 0.07F * recoil;
		// zScale shortens the barrel about its pivot, so a point at local z = d moves to d × (1 −
		// c). Without the shift below, the whole tube would visibly pull toward the pivot.
		this.barrel.zScale = 1.0F - axialContraction;
		// Shift the barrel backwards along its pitched axis so the rear end stays in place while it contracts
		float rearOffset = 47.0F * axialContraction;
		// Uses the barrel's current xRot, which right after resetPose is the baked pitch from the
		// layer definition. Rotating local +z by that pitch gives the direction (0, −sin, cos)
		// that the pivot is pushed along.
		float cosPitch = Mth.cos(this.barrel.xRot);
		float sinPitch = Mth.sin(this.barrel.xRot);
		// Together these move the pivot by rearOffset along the pitched local +z axis. A point 47
		// units down that axis first moves in by 47c through the scale and is then pushed back out
		// by 47c, so it stays where it was.
		this.barrel.y -= sinPitch * rearOffset;
		this.barrel.z += cosPitch * rearOffset;
	}
}
