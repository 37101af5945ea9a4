/*
 * Builds and animates the undead lord's skeleton-style mesh on a 128x128 texture, with iron chest
 * and shoulder pieces attached as children of the body and arms. Each frame, setupAnim resets
 * every part, runs the parent skeleton animation, and switches the iron pieces on or off against
 * the chest armor slot. It then overrides only the arm rotations by blending two key poses. A pose
 * is six degree values (right arm x/y/z, then left arm x/y/z); pose() eases between two of them
 * with smooth(). The entity's lord action number, action age, skill ticks or attack animation time
 * choose the pair and the progress.
 */
package minelio.hundred_years_war.client.models;

import net.minecraft.client.Minecraft;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.render.skin.EntitySkinPreviewManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.undead.UndeadLordEntity;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class UndeadLordModel extends HywSkeletonModel<UndeadLordEntity> {
    /**
     * Identifies the mesh that createBodyLayer defines; the renderer must bake that layer under
     * this location for the constructor's root to contain the child names looked up below.
     */
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "undead_lord"), "main");

    /**
     * These initializers run after super(root) has set body and the arms, so getChild can reach
     * into them; the names must match those added in createBodyLayer.
     */
    private final ModelPart ironChestplate = this.body.getChild("iron_chestplate");
    private final ModelPart ironRightShoulder = this.rightArm.getChild("iron_right_shoulder");
    private final ModelPart ironLeftShoulder = this.leftArm.getChild("iron_left_shoulder");

    public UndeadLordModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The 8x8x8 head cube is extended by a thin band around the top edge at y -8.5, a raised
        // front plate, and three short hanging boxes on each side at x -4.78 and 3.78 whose
        // negative y deformation shortens them.
        PartDefinition head = root.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                        .texOffs(65, 0).addBox(-4.5F, -8.5F, -4.6F, 9.0F, 1.5F, 0.7F)
                        .texOffs(86, 0).addBox(-4.5F, -8.5F, 3.9F, 9.0F, 1.5F, 0.7F)
                        .texOffs(107, 0).addBox(-4.5F, -8.5F, -3.9F, 0.7F, 1.5F, 7.8F)
                        .texOffs(73, 11).addBox(3.8F, -8.5F, -3.9F, 0.7F, 1.5F, 7.8F)
                        .texOffs(99, 11).addBox(-1.15F, -11.6F, -4.85F, 2.3F, 4.8F, 0.7F)
                        .texOffs(112, 11).addBox(-0.45F, -11.0F, -4.94F, 0.9F, 2.65F, 0.15F)
                        .texOffs(74, 36).addBox(-4.78F, -7.2F, 0.3F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F))
                        .texOffs(66, 36).addBox(-4.78F, -7.2F, 1.65F, 1.0F, 4.5F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F))
                        .texOffs(82, 36).addBox(-4.78F, -7.2F, 3.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F))
                        .texOffs(74, 36).addBox(3.78F, -7.2F, 0.3F, 1.0F, 3.0F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F))
                        .texOffs(66, 36).addBox(3.78F, -7.2F, 1.65F, 1.0F, 4.5F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F))
                        .texOffs(82, 36).addBox(3.78F, -7.2F, 3.0F, 1.0F, 4.0F, 1.0F, new CubeDeformation(0.0250016F, -0.18F, 0.0250016F)),
                PartPose.ZERO);
        // Pivoted at the top of the front plate (y -11.6, z -4.5) and rolled 0.7854 rad (45
        // degrees) about z, so the square plate stands on a corner.
        head.addOrReplaceChild("crown_tip",
                CubeListBuilder.create().texOffs(106, 11).addBox(-0.81F, -0.81F, -0.36F, 1.62F, 1.62F, 0.72F),
                PartPose.offsetAndRotation(0.0F, -11.6F, -4.5F, 0.0F, 0.0F, 0.7854F));

        root.addOrReplaceChild("hat",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)),
                PartPose.ZERO);

        PartDefinition body = root.addOrReplaceChild("body",
                CubeListBuilder.create()
                        .texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
                        .texOffs(0, 36).addBox(-3.25F, 7.0F, -2.0F, 6.5F, 4.0F, 4.0F, new CubeDeformation(-0.3F)),
                PartPose.ZERO);
        // As a child of body, the chestplate follows any body rotation; updateEmbeddedChestplate
        // toggles it together with both shoulder pieces.
        body.addOrReplaceChild("iron_chestplate",
                CubeListBuilder.create().texOffs(16, 80).addBox(-4.0F, -1.84F, -2.0F, 8.0F, 12.0F, 4.0F,
                        new CubeDeformation(0.3F, -1.24F, 0.46F)),
                PartPose.ZERO);

        // Shoulder pivots at x -5/5, y 2 are the initial pose that pose() copies back before each
        // override.
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
                CubeListBuilder.create().texOffs(40, 16).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offset(-5.0F, 2.0F, 0.0F));
        rightArm.addOrReplaceChild("iron_right_shoulder",
                CubeListBuilder.create().texOffs(40, 80).addBox(-2.75F, -2.88F, -2.0F, 4.0F, 12.0F, 4.0F,
                        new CubeDeformation(0.2575F, -0.5322F, 0.408F)),
                PartPose.ZERO);

        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
                CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offset(5.0F, 2.0F, 0.0F));
        leftArm.addOrReplaceChild("iron_left_shoulder",
                CubeListBuilder.create().texOffs(40, 80).mirror().addBox(-1.25F, -2.88F, -2.0F, 4.0F, 12.0F, 4.0F,
                        new CubeDeformation(0.2575F, -0.5322F, 0.408F)).mirror(false),
                PartPose.ZERO);

        root.addOrReplaceChild("right_leg",
                CubeListBuilder.create().texOffs(0, 16).addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offset(-2.0F, 12.0F, 0.0F));
        root.addOrReplaceChild("left_leg",
                CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.offset(2.0F, 12.0F, 0.0F));

        // All texOffs values, up to 112 across and 80 down, fit inside this 128x128 texture size.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(UndeadLordEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Rotations and pivots left from the previous frame are cleared first, because pose() and
        // the parent both write into these shared parts.
        this.head.resetPose();
        this.hat.resetPose();
        this.body.resetPose();
        this.rightArm.resetPose();
        this.leftArm.resetPose();
        this.rightLeg.resetPose();
        this.leftLeg.resetPose();

        // The parent runs before the overrides below, so any arm rotation written later wins.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

        // Runs before the Better Combat early return, so armor visibility still updates while that
        // animation plays.
        this.updateEmbeddedChestplate(entity);
        if (BetterCombatClientIntegration.hasActiveAttackAnimation(entity)) {
            return;
        }
        // Fraction of the current tick, clamped to 0..1 and added to skill ticks and action age so
        // blends move smoothly between ticks.
        float delta = Mth.clamp(ageInTicks - entity.tickCount, 0.0F, 1.0F);
        if (entity.isBlinkWindup()) {
            // Progress is (20 - skillTicks + delta) / 8: skillTicks 20 gives 0 (REST), 16 gives
            // 0.5, and 12 gives 1 (READY); smooth() clamps, so values outside that range hold the
            // end pose.
            this.pose(REST, READY, smooth((20 - entity.getSkillTicks() + delta) / 8.0F));
        } else if (entity.isSoulPulse()) {
            // Same scheme over 10 ticks from 28: skillTicks 28 gives REST, 23 gives halfway, and
            // 18 or fewer gives PULSE_CHARGE.
            this.pose(REST, PULSE_CHARGE, smooth((28 - entity.getSkillTicks() + delta) / 10.0F));
        } else if (entity.isBlinking()) {
            // While blinking, recovery ends in READY, not REST.
            this.blinkFollow(entity.getLordAction(), entity.getLordActionAge(delta), true);
        } else if (!entity.isUsingItem()) {
            float age = entity.getLordActionAge(delta);
            // Actions 1 to 4 each play for 6 ticks of action age; the return stops the generic
            // attack blend below from overwriting them.
            if (entity.getLordAction() >= 1 && entity.getLordAction() <= 4 && age >= 0.0F && age < 6.0F) {
                if (entity.getLordAction() == 4) {
                    // Action 4 snaps from charge to release within 1 tick, then settles for 5
                    // ticks; age 3.5 gives (3.5 - 1) / 5 = 0.5, about halfway back to REST.
                    if (age < 1.0F) {
                        this.pose(PULSE_CHARGE, PULSE_RELEASE, smooth(age));
                    } else {
                        this.pose(PULSE_RELEASE, REST, smooth((age - 1.0F) / 5.0F));
                    }
                } else {
                    this.blinkFollow(entity.getLordAction(), age, false);
                }
                return;
            }
        }
        // This fallback attack blend is skipped while a lord skill is in use, so the skill poses
        // above are kept.
        if (!entity.isUsingLordSkill() && entity.getStartAttacking() && entity.attackAnimationState.isStarted() && !entity.isUsingItem()) {
            entity.attackAnimationState.updateTime(ageInTicks, 1.0F);
            // Phases of this age: 0-3 REST to READY, 3-5 READY to HIT_RIGHT, 5-7 HIT_RIGHT to
            // FOLLOW_RIGHT, 7-12 back to REST, and REST is held after 12. At age 4, progress is (4
            // - 3) / 2 = 0.5.
            float age = entity.attackAnimationState.getAccumulatedTime() / 100.0F;
            if (age < 3.0F) {
                this.pose(REST, READY, smooth(age / 3.0F));
            } else if (age < 5.0F) {
                this.pose(READY, HIT_RIGHT, smooth((age - 3.0F) / 2.0F));
            } else if (age < 7.0F) {
                this.pose(HIT_RIGHT, FOLLOW_RIGHT, smooth((age - 5.0F) / 2.0F));
            } else {
                this.pose(FOLLOW_RIGHT, REST, smooth((age - 7.0F) / 5.0F));
            }
        }
    }

    /**
     * Iron pieces show unless chest armor counts as equipped. In preview rendering with a preview
     * skin, its hideArmor flag sets both flags. Otherwise, when the skin resolver hides armor, the
     * local player's creative or spectator mode or a CONTROL or FRIENDLY relation sets
     * forceHideIron. A true forceHideIron makes equipped false, so the iron pieces are then shown.
     */
    private void updateEmbeddedChestplate(UndeadLordEntity entity) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.CHEST);
        boolean allowNativeArmor = entity.isIntrinsicArmorVisible();
        boolean forceHideIron = false;
        EntitySkinPreviewManager.PreviewSkinState previewSkin = EntitySkinPreviewManager.getPreviewSkin(entity.getId());
        if (RenderingEntityTracker.isPreviewRendering() && previewSkin != null) {
            forceHideIron = previewSkin.hideArmor();
            allowNativeArmor = !previewSkin.hideArmor();
        } else if (EntitySkinResolver.shouldHideArmor(entity)) {
            Minecraft minecraft = Minecraft.getInstance();
            // With no local player, forceHideIron stays false.
            if (minecraft.player != null) {
                ClientRelationHelper relationHelper = ClientRelationHelper.getInstance();
                RelationSystem.RelationType relationType = relationHelper.getRelationWithPlayer(entity);
                forceHideIron = minecraft.player.isCreative()
                        || minecraft.player.isSpectator()
                        || relationType == RelationSystem.RelationType.CONTROL
                        || relationType == RelationSystem.RelationType.FRIENDLY;
            }
        }
        // The built-in iron pieces are hidden while a chest armor layer is rendered over them
        boolean equipped = !forceHideIron && stack.getItem() instanceof ArmorItem armorItem
                && armorItem.getEquipmentSlot() == EquipmentSlot.CHEST
                && (allowNativeArmor || !entity.isIntrinsicEquipmentStack(stack));
        boolean ironVisible = !equipped;
        this.ironChestplate.visible = ironVisible;
        this.ironRightShoulder.visible = ironVisible;
        this.ironLeftShoulder.visible = ironVisible;
    }

    /**
     * Action 1 blends HIT_RIGHT to FOLLOW_RIGHT, action 2 blends HIT_LEFT to FOLLOW_LEFT, and
     * action 3 blends HIT_FINISH to FOLLOW_RIGHT, each over 2 ticks. The recovery then lasts 5
     * ticks to READY when recovering, or 4 ticks to REST. Other actions or a negative age hold
     * READY.
     */
    private void blinkFollow(int action, float age, boolean recovering) {
        if (action < 1 || action > 3 || age < 0.0F) {
            this.pose(READY, READY, 0.0F);
            return;
        }
        float[] start = action == 2 ? HIT_LEFT : action == 3 ? HIT_FINISH : HIT_RIGHT;
        float[] follow = action == 2 ? FOLLOW_LEFT : FOLLOW_RIGHT;
        if (age < 2.0F) {
            this.pose(start, follow, smooth(age / 2.0F));
        } else {
            this.pose(follow, recovering ? READY : REST, smooth((age - 2.0F) / (recovering ? 5.0F : 4.0F)));
        }
    }

    /**
     * Body yaw and the arm pivots are restored to the initial pose first, so an offset set by the
     * parent animation cannot move the shoulders.
     */
    private void pose(float[] from, float[] to, float progress) {
        this.body.yRot = 0.0F;
        this.rightArm.x = this.rightArm.getInitialPose().x;
        this.rightArm.y = this.rightArm.getInitialPose().y;
        this.rightArm.z = this.rightArm.getInitialPose().z;
        this.leftArm.x = this.leftArm.getInitialPose().x;
        this.leftArm.y = this.leftArm.getInitialPose().y;
        this.leftArm.z = this.leftArm.getInitialPose().z;
        // Degrees become radians; x and y values are negated but z is not. READY's right x value
        // of 125 gives xRot = -125 degrees, about -2.18 rad.
        this.rightArm.xRot = -Mth.lerp(progress, from[0], to[0]) * Mth.DEG_TO_RAD;
        this.rightArm.yRot = -Mth.lerp(progress, from[1], to[1]) * Mth.DEG_TO_RAD;
        this.rightArm.zRot = Mth.lerp(progress, from[2], to[2]) * Mth.DEG_TO_RAD;
        this.leftArm.xRot = -Mth.lerp(progress, from[3], to[3]) * Mth.DEG_TO_RAD;
        this.leftArm.yRot = -Mth.lerp(progress, from[4], to[4]) * Mth.DEG_TO_RAD;
        this.leftArm.zRot = Mth.lerp(progress, from[5], to[5]) * Mth.DEG_TO_RAD;
    }

    /**
     * Smoothstep 3v² - 2v³ on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5. The ends
     * ease in and out, and inputs outside 0..1 hold the end pose.
     */
    private static float smooth(float value) {
        value = Mth.clamp(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    // Arm key poses in degrees: right arm x/y/z, left arm x/y/z
    private static final float[] REST = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    /**
     * READY is the pose that blink windup, blink recovery and the attack blend all pass through.
     */
    private static final float[] READY = {125.0F, -25.0F, -12.0F, 35.0F, 0.0F, -8.0F};
    private static final float[] HIT_RIGHT = {65.0F, -25.0F, -12.0F, 30.0F, 0.0F, -18.0F};
    private static final float[] HIT_LEFT = {65.0F, 25.0F, 16.0F, 35.0F, 0.0F, -8.0F};
    private static final float[] HIT_FINISH = {55.0F, -30.0F, -22.0F, 45.0F, 0.0F, -20.0F};
    private static final float[] FOLLOW_RIGHT = {20.0F, -25.0F, -12.0F, 12.0F, 0.0F, -10.0F};
    private static final float[] FOLLOW_LEFT = {25.0F, 20.0F, 12.0F, 12.0F, 0.0F, -10.0F};
    /**
     * PULSE_CHARGE and PULSE_RELEASE are the only poses with mirrored z values on the two arms:
     * +45/-45 and +70/-70.
     */
    private static final float[] PULSE_CHARGE = {55.0F, 0.0F, 45.0F, 55.0F, 0.0F, -45.0F};
    private static final float[] PULSE_RELEASE = {75.0F, 0.0F, 70.0F, 75.0F, 0.0F, -70.0F};
}
