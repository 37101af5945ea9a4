/*
 * Defines and animates the client-side model of a fixed ballista. createBodyLayer builds a tree of
 * boxes on a 128 by 128 texture, the constructor looks up the named parts in the baked tree, and
 * setupAnim poses them each frame from the entity. The tree has one child, "parts", which splits
 * into a static "support" frame and a "turret" that carries the bows, ropes, bolt, trigger and
 * stock. Each frame, setupAnim resets every pose, applies the attack keyframes, then aims the
 * turret and shows or hides the bolt. Drawing goes first through a RigidModelMesh built from the
 * same "parts" tree, and uses ordinary part rendering only when that mesh's render returns false.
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

import minelio.hundred_years_war.client.models.animation.FixedBallistaAnimation;
import minelio.hundred_years_war.client.render.mesh.RigidModel;
import minelio.hundred_years_war.client.render.mesh.RigidModelMesh;
import minelio.hundred_years_war.main.entity.entities.siege.FixedBallistaEntity;

/**
 * Hierarchical model that also exposes a rigid mesh through RigidModel. The ModelPart fields all
 * point into one shared tree, so changing a pose on any of them also moves that part's children.
 */
public class FixedBallistaModel extends HierarchicalModel<FixedBallistaEntity> implements RigidModel {
    /**
     * Built once in the constructor from the "parts" subtree. renderToBuffer tries it before the
     * ordinary part tree.
     */
    private final RigidModelMesh rigidMesh;
    @Override
    public RigidModelMesh rigidMesh() { return rigidMesh; }
    /**
     * Registry key made of the namespace "hundred_years_war", the path "fixed_ballista" and the
     * layer name "main".
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
        ResourceLocation.fromNamespaceAndPath("hundred_years_war", "fixed_ballista"), "main");
    /**
     * Each field below is the same ModelPart object its parent holds, looked up by name in the
     * constructor. Setting a rotation or visibility through a field therefore changes what the
     * parent renders.
     */
    private final ModelPart parts;
    private final ModelPart support;
    private final ModelPart nails;
    private final ModelPart bone5;
    private final ModelPart bone;
    private final ModelPart bone2;
    private final ModelPart bone3;
    private final ModelPart bone4;
    /**
     * setupAnim rotates this part every frame. Every bow, rope, bolt, trigger and stock part hangs
     * below it, so they all turn with it.
     */
    private final ModelPart turret;
    private final ModelPart rotate;
    private final ModelPart bow_left;
    private final ModelPart bow_left_1;
    private final ModelPart rope_left;
    private final ModelPart rope_left_1;
    private final ModelPart bow_right;
    private final ModelPart bow_right_1;
    private final ModelPart rope_right;
    private final ModelPart rope_right_1;
    /**
     * setupAnim sets its visibility each frame from the entity's bolt flag.
     */
    private final ModelPart bullet;
    private final ModelPart trigger;
    private final ModelPart base;
    private final ModelPart rope_mid;

    /**
     * Walks the baked tree with getChild, which throws when a name is absent. Every name here must
     * match a part added in createBodyLayer under the same parent. The cube_r children are not
     * cached and are reached only through their parents.
     */
    public FixedBallistaModel(ModelPart root) {
        this.parts = root.getChild("parts");
        this.support = this.parts.getChild("support");
        this.nails = this.support.getChild("nails");
        this.bone5 = this.support.getChild("bone5");
        this.bone = this.bone5.getChild("bone");
        this.bone2 = this.bone5.getChild("bone2");
        this.bone3 = this.bone5.getChild("bone3");
        this.bone4 = this.bone5.getChild("bone4");
        this.turret = this.parts.getChild("turret");
        this.rotate = this.turret.getChild("rotate");
        this.bow_left = this.turret.getChild("bow_left");
        this.bow_left_1 = this.bow_left.getChild("bow_left_1");
        this.rope_left = this.bow_left_1.getChild("rope_left");
        this.rope_left_1 = this.rope_left.getChild("rope_left_1");
        this.bow_right = this.turret.getChild("bow_right");
        this.bow_right_1 = this.bow_right.getChild("bow_right_1");
        this.rope_right = this.bow_right_1.getChild("rope_right");
        this.rope_right_1 = this.rope_right.getChild("rope_right_1");
        this.bullet = this.turret.getChild("bullet");
        this.trigger = this.turret.getChild("trigger");
        this.base = this.turret.getChild("base");
        this.rope_mid = this.turret.getChild("rope_mid");
        // Created last, after every part has been resolved. It receives the "parts" subtree, the
        // names "bullet" and "turret", and the attack animation, so renaming those parts or
        // changing the animation also affects the rigid mesh.
        this.rigidMesh = new RigidModelMesh(this.parts, Set.of("bullet", "turret"), FixedBallistaAnimation.ATTACK);
    }

    /**
     * Builds the unbaked part tree. Every pose offset is relative to the parent's pivot, and
     * rotations are radians applied about that pivot. For example, 1.5708 is a quarter turn,
     * 3.1416 a half turn and 2.3562 three eighths of a turn.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.getRoot();

        // Sits at (7.9, 21.2, 0). The turret below subtracts 7.9 on x, so its pivot lands at x = 0
        // and y = 21.2 - 13.3294 = 7.8706 in root space.
        PartDefinition parts = partdefinition.addOrReplaceChild("parts", CubeListBuilder.create(), PartPose.offset(7.9F, 21.2F, 0.0F));

        // Static frame made of a long beam and an upright post. It is a sibling of turret, not a
        // child, so aiming the turret never moves it.
        PartDefinition support = parts.addOrReplaceChild("support", CubeListBuilder.create().texOffs(40, 24).addBox(-19.9F, 0.5F, -1.5F, 24.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(30, 59).addBox(-9.4F, -13.5F, -1.5F, 3.0F, 15.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, 0.0F, 0.0F));

        // cube_r1 and cube_r2 are the same 10-long strut turned by -3π/4 and +3π/4 about z and
        // placed 15.8 apart on x, so they mirror each other. cube_r3 and cube_r4 repeat the pair
        // along z.
        PartDefinition cube_r1 = support.addOrReplaceChild("cube_r1", CubeListBuilder.create().texOffs(42, 18).addBox(-1.0F, -1.0F, -1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -2.3562F));

        PartDefinition cube_r2 = support.addOrReplaceChild("cube_r2", CubeListBuilder.create().texOffs(42, 18).addBox(-9.0F, -1.0F, -1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-15.8F, 0.0F, 0.0F, 0.0F, 0.0F, 2.3562F));

        PartDefinition cube_r3 = support.addOrReplaceChild("cube_r3", CubeListBuilder.create().texOffs(42, 18).addBox(-9.0F, -1.0F, -1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.9F, 0.0F, 7.8F, 1.5708F, -0.7854F, 1.5708F));

        PartDefinition cube_r4 = support.addOrReplaceChild("cube_r4", CubeListBuilder.create().texOffs(42, 18).addBox(-9.0F, -1.0F, -1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.9F, 0.6F, -7.1F, 1.5708F, 0.7854F, 1.5708F));

        // Inflated by 0.03125 on every side, so it renders slightly larger than its 23 by 2 by 3
        // size. Its quarter turn about y lays it along z, at right angles to the first beam.
        PartDefinition cube_r5 = support.addOrReplaceChild("cube_r5", CubeListBuilder.create().texOffs(40, 29).addBox(-12.0F, -2.0F, -1.0F, 23.0F, 2.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-8.4F, 2.5F, -0.5F, 0.0F, 1.5708F, 0.0F));

        // Empty group. Its children's large negative z offsets mostly cancel its own: cube_r6 sits
        // at z 17.85 - 16.6 = 1.25 relative to support.
        PartDefinition nails = support.addOrReplaceChild("nails", CubeListBuilder.create(), PartPose.offset(-9.35F, 4.1F, 17.85F));

        PartDefinition cube_r6 = nails.addOrReplaceChild("cube_r6", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.4F, -8.9F, -16.6F, -0.7592F, 0.0F, 0.0F));

        PartDefinition cube_r7 = nails.addOrReplaceChild("cube_r7", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, -8.9F, -19.1F, 2.3824F, 0.0F, 3.1416F));

        PartDefinition cube_r8 = nails.addOrReplaceChild("cube_r8", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.1F, -8.8F, -17.8F, 0.0F, -1.5708F, -0.7592F));

        PartDefinition cube_r9 = nails.addOrReplaceChild("cube_r9", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 1.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(2.9F, -8.8F, -17.8F, 0.0F, 1.5708F, 0.7592F));

        PartDefinition cube_r10 = nails.addOrReplaceChild("cube_r10", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(10.8F, -2.5F, -17.8F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r11 = nails.addOrReplaceChild("cube_r11", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, -2.5F, -8.6F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r12 = nails.addOrReplaceChild("cube_r12", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-7.9F, -2.5F, -17.8F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r13 = nails.addOrReplaceChild("cube_r13", CubeListBuilder.create().texOffs(0, 0).addBox(-0.5F, -1.5F, -0.5F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.5F, -2.5F, -27.2F, 0.0F, 1.5708F, 0.0F));

        // Group of four corner pieces built from one pair of boxes. bone2 is turned by π about y,
        // and bone3 and bone4 by -π/2 and +π/2, so the same shapes appear in four orientations.
        PartDefinition bone5 = support.addOrReplaceChild("bone5", CubeListBuilder.create(), PartPose.offset(-8.9F, 4.3F, -0.5F));

        PartDefinition bone = bone5.addOrReplaceChild("bone", CubeListBuilder.create(), PartPose.offset(1.0F, -1.95F, -9.05F));

        PartDefinition cube_r14 = bone.addOrReplaceChild("cube_r14", CubeListBuilder.create().texOffs(18, 68).addBox(8.0F, -4.0F, -1.0F, 2.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 1.95F, 9.15F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r15 = bone.addOrReplaceChild("cube_r15", CubeListBuilder.create().texOffs(42, 59).addBox(7.0F, -2.0F, -2.0F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.0F, 2.05F, 8.05F, 0.0F, 1.5708F, 0.0F));

        PartDefinition bone2 = bone5.addOrReplaceChild("bone2", CubeListBuilder.create(), PartPose.offsetAndRotation(1.0F, -1.95F, 9.75F, 0.0F, 3.1416F, 0.0F));

        PartDefinition cube_r16 = bone2.addOrReplaceChild("cube_r16", CubeListBuilder.create().texOffs(18, 68).addBox(-1.85F, -2.05F, -2.0F, 2.0F, 3.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(42, 59).addBox(-1.75F, 0.05F, -3.0F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.0333F, 0.0F, -0.9F, 0.0F, 1.5708F, 0.0F));

        PartDefinition bone3 = bone5.addOrReplaceChild("bone3", CubeListBuilder.create(), PartPose.offsetAndRotation(10.45F, -1.95F, 0.7F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r17 = bone3.addOrReplaceChild("cube_r17", CubeListBuilder.create().texOffs(18, 68).addBox(8.0F, -4.0F, -1.1F, 2.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.1F, 1.95F, 9.05F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r18 = bone3.addOrReplaceChild("cube_r18", CubeListBuilder.create().texOffs(42, 59).addBox(7.0F, -2.0F, -2.0F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-1.2F, 2.05F, 7.95F, 0.0F, 1.5708F, 0.0F));

        PartDefinition bone4 = bone5.addOrReplaceChild("bone4", CubeListBuilder.create(), PartPose.offsetAndRotation(-8.45F, -1.95F, 0.7F, 0.0F, 1.5708F, 0.0F));

        PartDefinition cube_r19 = bone4.addOrReplaceChild("cube_r19", CubeListBuilder.create().texOffs(18, 68).addBox(-10.0F, -4.0F, -1.0F, 2.0F, 3.0F, 4.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 1.95F, 9.05F, 0.0F, -1.5708F, 0.0F));

        PartDefinition cube_r20 = bone4.addOrReplaceChild("cube_r20", CubeListBuilder.create().texOffs(42, 59).addBox(-9.0F, -2.0F, -2.1F, 2.0F, 1.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(1.2F, 2.05F, 7.95F, 0.0F, -1.5708F, 0.0F));

        // Pivot used for aiming. setupAnim assigns its yRot and xRot each frame after resetting
        // the pose, so any rest rotation added here would be overwritten. Keep it a pure offset.
        PartDefinition turret = parts.addOrReplaceChild("turret", CubeListBuilder.create(), PartPose.offset(-7.9F, -13.3294F, -0.1021F));

        // Boxes with a width of 0 are flat planes. This group's pivot sits 14.3021 back along z
        // from the turret pivot.
        PartDefinition rotate = turret.addOrReplaceChild("rotate", CubeListBuilder.create().texOffs(16, 71).addBox(3.2F, -0.5F, -0.5F, 0.0F, 5.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(8, 71).addBox(3.1F, 3.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(8, 71).addBox(-6.1F, 3.5F, -0.5F, 3.0F, 1.0F, 1.0F, new CubeDeformation(0.0F))
                .texOffs(16, 71).addBox(-3.2F, -0.5F, -0.5F, 0.0F, 5.0F, 1.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -1.4706F, 14.3021F));

        PartDefinition cube_r21 = rotate.addOrReplaceChild("cube_r21", CubeListBuilder.create().texOffs(66, 70).addBox(0.9F, -1.0F, -1.5F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(66, 70).addBox(-2.3F, -1.0F, -1.5F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.2F, 0.0F, 0.0F, -1.5708F, 0.0F, 0.0F));

        PartDefinition cube_r22 = rotate.addOrReplaceChild("cube_r22", CubeListBuilder.create().texOffs(66, 70).addBox(1.0F, -1.0F, -1.5F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(66, 70).addBox(-2.0F, -1.0F, -1.5F, 1.0F, 2.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 3.1416F, 0.0F, 0.0F));

        PartDefinition cube_r23 = rotate.addOrReplaceChild("cube_r23", CubeListBuilder.create().texOffs(0, 71).addBox(-1.0F, -0.5F, -1.5F, 2.0F, 2.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.5F, -0.6F, 3.1416F, 0.0F, 0.0F));

        // bow_left and bow_right share the same offset and mirror each other: x values change sign
        // and y and z rotations are negated. For example, cube_r24 sits at x 0.9 with y rotation
        // -0.3487, and cube_r29 at -0.9 with 0.3487.
        PartDefinition bow_left = turret.addOrReplaceChild("bow_left", CubeListBuilder.create(), PartPose.offset(0.0F, -0.8706F, -6.9979F));

        PartDefinition cube_r24 = bow_left.addOrReplaceChild("cube_r24", CubeListBuilder.create().texOffs(58, 60).addBox(0.0F, -1.0F, 1.0F, 8.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(0.9F, 0.4F, -3.4F, 0.0159F, -0.3487F, -0.0464F));

        // The outer bow segment pivots 9.4 out from bow_left. Rotating it in an animation bends
        // this limb and carries the rope parts nested below it.
        PartDefinition bow_left_1 = bow_left.addOrReplaceChild("bow_left_1", CubeListBuilder.create(), PartPose.offset(9.4F, 0.0F, 0.0F));

        PartDefinition cube_r25 = bow_left_1.addOrReplaceChild("cube_r25", CubeListBuilder.create().texOffs(42, 21).addBox(-1.0F, -1.0F, 1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0188F, -0.6541F, -0.0524F));

        PartDefinition rope_left = bow_left_1.addOrReplaceChild("rope_left", CubeListBuilder.create(), PartPose.offset(4.2F, -1.0F, 5.6F));

        // cube_r26 and cube_r27 are identical boxes offset from each other by 0.3 on y.
        PartDefinition cube_r26 = rope_left.addOrReplaceChild("cube_r26", CubeListBuilder.create().texOffs(4, 0).addBox(5.0F, -2.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 1.8F, -5.0F, 0.097F, -0.9245F, -0.0638F));

        PartDefinition cube_r27 = rope_left.addOrReplaceChild("cube_r27", CubeListBuilder.create().texOffs(4, 0).addBox(5.0F, -2.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-2.0F, 2.1F, -5.0F, 0.097F, -0.9245F, -0.0638F));

        PartDefinition rope_left_1 = rope_left.addOrReplaceChild("rope_left_1", CubeListBuilder.create(), PartPose.offset(-6.2721F, -0.7461F, 5.0269F));

        // A height of 0 makes this a flat strip, 1 wide and 19 long.
        PartDefinition cube_r28 = rope_left_1.addOrReplaceChild("cube_r28", CubeListBuilder.create().texOffs(0, 24).addBox(-0.5F, 0.0F, -9.5F, 1.0F, 0.0F, 19.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.097F, -0.9245F, -0.0638F));

        PartDefinition bow_right = turret.addOrReplaceChild("bow_right", CubeListBuilder.create(), PartPose.offset(0.0F, -0.8706F, -6.9979F));

        PartDefinition cube_r29 = bow_right.addOrReplaceChild("cube_r29", CubeListBuilder.create().texOffs(58, 60).addBox(-8.0F, -1.0F, 1.0F, 8.0F, 1.0F, 2.0F, new CubeDeformation(0.03125F)), PartPose.offsetAndRotation(-0.9F, 0.4F, -3.4F, 0.0159F, 0.3487F, 0.0464F));

        PartDefinition bow_right_1 = bow_right.addOrReplaceChild("bow_right_1", CubeListBuilder.create(), PartPose.offset(-9.4F, 0.0F, 0.0F));

        PartDefinition cube_r30 = bow_right_1.addOrReplaceChild("cube_r30", CubeListBuilder.create().texOffs(42, 21).addBox(-9.0F, -1.0F, 1.0F, 10.0F, 1.0F, 2.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, 0.0188F, 0.6541F, 0.0524F));

        PartDefinition rope_right = bow_right_1.addOrReplaceChild("rope_right", CubeListBuilder.create(), PartPose.offset(-4.2F, -1.0F, 5.6F));

        // mirror() flips the texture mapping for this box only. mirror(false) turns it back off,
        // so any later box added to the same builder is unaffected.
        PartDefinition cube_r31 = rope_right.addOrReplaceChild("cube_r31", CubeListBuilder.create().texOffs(4, 0).mirror().addBox(-6.0F, -2.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(2.0F, 2.1F, -5.0F, 0.097F, 0.9245F, 0.0638F));

        PartDefinition cube_r32 = rope_right.addOrReplaceChild("cube_r32", CubeListBuilder.create().texOffs(4, 0).mirror().addBox(-6.0F, -2.0F, 0.0F, 1.0F, 1.0F, 3.0F, new CubeDeformation(0.0F)).mirror(false), PartPose.offsetAndRotation(2.0F, 1.8F, -5.0F, 0.097F, 0.9245F, 0.0638F));

        PartDefinition rope_right_1 = rope_right.addOrReplaceChild("rope_right_1", CubeListBuilder.create(), PartPose.offset(6.2721F, -0.7461F, 5.0269F));

        PartDefinition cube_r33 = rope_right_1.addOrReplaceChild("cube_r33", CubeListBuilder.create().texOffs(0, 24).addBox(-6.0F, -1.0F, 0.0F, 1.0F, 0.0F, 19.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-4.2721F, 1.6461F, -10.0269F, 0.097F, 0.9245F, 0.0638F));

        // A width of 0 makes this a single vertical plane. cube_r34 adds the same plane turned a
        // quarter turn about z, which gives a crossed pair. Hiding bullet also hides cube_r34,
        // because children render through their parent.
        PartDefinition bullet = turret.addOrReplaceChild("bullet", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -1.55F, -10.5F, 0.0F, 3.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offset(0.0F, -2.2206F, -4.0979F));

        PartDefinition cube_r34 = bullet.addOrReplaceChild("cube_r34", CubeListBuilder.create().texOffs(0, 0).addBox(0.0F, -2.0F, -10.0F, 0.0F, 3.0F, 21.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(-0.5F, 0.05F, -0.5F, 0.0F, 0.0F, 1.5708F));

        // trigger and base share the offset (1.5, -2.1706, -3.5979), so their boxes line up in the
        // same local space.
        PartDefinition trigger = turret.addOrReplaceChild("trigger", CubeListBuilder.create().texOffs(66, 18).addBox(-2.0F, -1.0F, 10.0F, 1.0F, 3.0F, 3.0F, new CubeDeformation(0.03125F)), PartPose.offset(1.5F, -2.1706F, -3.5979F));

        // Several boxes reuse a texture region at mirrored x positions, such as 0,44 and 42,0, so
        // the same texels appear on both sides. Boxes inflated by 0.03125 render slightly larger
        // than their listed size.
        PartDefinition base = turret.addOrReplaceChild("base", CubeListBuilder.create().texOffs(0, 44).addBox(-3.0F, 0.0F, -1.6F, 1.0F, 2.0F, 14.0F, new CubeDeformation(0.03125F))
                .texOffs(30, 44).addBox(-3.2F, -0.7F, 7.3F, 1.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(42, 0).addBox(0.0F, 0.3F, -2.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F))
                .texOffs(40, 34).addBox(-3.0F, 1.9F, -2.0F, 3.0F, 1.0F, 15.0F, new CubeDeformation(0.0F))
                .texOffs(58, 63).addBox(-2.5F, 1.2F, -6.4F, 2.0F, 2.0F, 5.0F, new CubeDeformation(0.03125F))
                .texOffs(56, 70).addBox(-2.5F, 0.6F, -6.0F, 2.0F, 1.0F, 3.0F, new CubeDeformation(0.0F))
                .texOffs(0, 60).addBox(0.6F, -0.1F, 12.4F, 1.0F, 3.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(30, 50).addBox(-4.5F, 2.0F, 12.3F, 6.0F, 1.0F, 8.0F, new CubeDeformation(0.0F))
                .texOffs(58, 50).addBox(-3.0F, 2.3F, 11.2F, 3.0F, 1.0F, 9.0F, new CubeDeformation(0.0F))
                .texOffs(30, 44).addBox(-0.8F, -0.7F, 7.3F, 1.0F, 2.0F, 4.0F, new CubeDeformation(0.0F))
                .texOffs(42, 0).addBox(-4.0F, 0.3F, -2.0F, 1.0F, 3.0F, 15.0F, new CubeDeformation(0.0F))
                .texOffs(0, 44).addBox(-1.0F, 0.0F, -1.6F, 1.0F, 2.0F, 14.0F, new CubeDeformation(0.03125F))
                .texOffs(18, 60).addBox(-0.6F, 0.2F, -6.5F, 1.0F, 3.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(18, 60).addBox(-3.4F, 0.2F, -6.5F, 1.0F, 3.0F, 5.0F, new CubeDeformation(0.0F))
                .texOffs(0, 60).addBox(-4.6F, -0.1F, 12.4F, 1.0F, 3.0F, 8.0F, new CubeDeformation(0.0F)), PartPose.offset(1.5F, -2.1706F, -3.5979F));

        PartDefinition rope_mid = turret.addOrReplaceChild("rope_mid", CubeListBuilder.create(), PartPose.offset(0.0F, -2.1706F, 14.1021F));

        PartDefinition cube_r35 = rope_mid.addOrReplaceChild("cube_r35", CubeListBuilder.create().texOffs(42, 66).addBox(-0.5F, -0.5F, -3.5F, 1.0F, 0.0F, 6.0F, new CubeDeformation(0.0F)), PartPose.offsetAndRotation(0.0F, 0.0F, -2.5F, -0.1047F, 0.0F, 0.0F));

        // Texture size of 128 by 128. All texOffs values above are pixel positions in that image.
        return LayerDefinition.create(meshdefinition, 128, 128);
    }

    @Override
    public void setupAnim(FixedBallistaEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Restores every part reachable from parts to its initial pose first. animate adds
        // keyframe values on top of the current pose, so without this reset the offsets would
        // build up from frame to frame.
        this.root().getAllParts().forEach(ModelPart::resetPose);
        // Keyframe time comes from ageInTicks together with the entity's attackAnimationState.
        // Nothing is applied while that state is not started.
        this.animate(entity.attackAnimationState, FixedBallistaAnimation.ATTACK, ageInTicks);
        // Assigned after animate, so this replaces any rotation the attack keyframes put on turret
        // itself. Degrees are converted to radians: a yaw of 90 gives 90 × π/180 ≈ 1.5708.
        this.turret.yRot = entity.getTurretYaw() * ((float) Math.PI / 180F);
        // Pitch is negated, so a visual pitch of 30 degrees gives an xRot of about -0.5236.
        this.turret.xRot = -entity.getVisualTurretPitch() * ((float) Math.PI / 180F);
        // Setting visibility on bullet also covers its child cube_r34 in the ordinary part
        // rendering.
        this.bullet.visible = entity.shouldShowBolt();
    }

    @NotNull
    @Override
    public ModelPart root() {
        // Returns the "parts" child rather than the tree root passed to the constructor. That root
        // holds only this child, so getAllParts in setupAnim still reaches every part.
        return this.parts;
    }

    /**
     * color is packed ARGB. The rigid mesh gets float channels: red from bits 16 to 23, green from
     * 8 to 15, blue from 0 to 7. Alpha uses an unsigned shift, so 0xFF808080, which is negative as
     * an int, gives alpha 255 → 1.0 and each colour 128 → about 0.502. A signed shift would give
     * -1 instead.
     */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // Falls back to the part tree when the rigid mesh did not render
        if (rigidMesh.render(
                poseStack,
                vertexConsumer,
                packedLight,
                packedOverlay,
                ((color >> 16) & 0xFF) / 255.0f,
                ((color >> 8) & 0xFF) / 255.0f,
                (color & 0xFF) / 255.0f,
                (color >>> 24) / 255.0f
        )) {
            // A true result means the rigid mesh has already drawn the model, so also drawing the
            // part tree would draw it twice.
            return;
        }
        // Reached only when the rigid mesh returns false. Draws the tree from parts and passes the
        // packed color on unchanged.
        this.parts.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
    }
}
