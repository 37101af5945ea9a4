/*
 * Changes how held items are drawn on living entities by injecting at the start of
 * ItemInHandLayer's render and its per-arm renderArmWithItem. onRender runs first for each entity:
 * it stores ageInTicks for the Beastlord helpers and hides items at the HIDDEN level of detail.
 * For spinning, whirlwind, vertical-spear and priest poses it draws both hands itself and cancels
 * the vanilla layer. Otherwise vanilla calls renderArmWithItem per arm, where onRenderArmWithItem
 * handles the Beastlord axe and horn, the siege-engineer spyglass, boss scaling and charge
 * weapons. Every custom path pushes and pops its own pose, so the caller's matrix stack comes back
 * unchanged.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HeadedModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.models.BeastlordAxeGrip;
import minelio.hundred_years_war.client.models.BeastlordVisuals;
import minelio.hundred_years_war.client.render.HeldItemLodHelper;
import minelio.hundred_years_war.client.utils.BetterCombatClientIntegration;
import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;
import minelio.hundred_years_war.main.entity.entities.PriestEntity;
import minelio.hundred_years_war.main.entity.entities.SpearManEntity;
import minelio.hundred_years_war.main.entity.entities.bandits.BanditExecutionerEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderBossEntity;
import minelio.hundred_years_war.main.entity.entities.desertraiders.DesertRaiderSandDancerEntity;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;

/**
 * Generic parameters repeat those of ItemInHandLayer so the render injection can receive the
 * entity typed as T.
 */
@Mixin(ItemInHandLayer.class)
public class ItemInHandLayerMixin<T extends LivingEntity, M extends EntityModel<T> & ArmedModel> {
    /**
     * Uniform scale for every item a DesertRaiderBossEntity holds. It is applied after the hand
     * transform, so the item shrinks around the grip point. Being below 1, it draws boss items
     * smaller than the standard size.
     */
    private static final float DESERT_RAIDER_BOSS_HELD_ITEM_SCALE = 0.8333333F;

    /**
     * The layer's own item renderer, shadowed so every custom path draws through the same renderer
     * vanilla uses.
     */
    @Shadow
    private ItemInHandRenderer itemInHandRenderer;

    /**
     * ageInTicks of the entity being rendered, written by onRender before the per-arm calls and
     * read there by the Beastlord grip and horn helpers. It keeps the last rendered entity's
     * value, so it is only meaningful within one render call.
     */
    @Unique
    private float hyw$beastlordAgeInTicks;

    /**
     * Runs before each per-arm draw. The first branch that handles the item cancels, so vanilla
     * does not draw it a second time; unmatched items fall through to vanilla placement.
     */
    @Inject(method = "renderArmWithItem(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/world/entity/HumanoidArm;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V", at = @At("HEAD"), cancellable = true)
    private void onRenderArmWithItem(
            LivingEntity livingEntity,
            ItemStack itemStack,
            ItemDisplayContext itemDisplayContext,
            HumanoidArm humanoidArm,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int packedLight,
            CallbackInfo ci
    ) {
        // The axe check comes before the horn check, so a stack that satisfies both gets the axe
        // grip. The pattern match needs a HumanoidModel; with any other parent model the axe case
        // is skipped and the later branches are tried.
        if (BeastlordAxeGrip.applies(livingEntity, itemStack, humanoidArm)
                && ((ItemInHandLayer) (Object) this).getParentModel() instanceof HumanoidModel<?> axeModel) {
            poseStack.pushPose();
            axeModel.translateToHand(humanoidArm, poseStack);
            // The Beastlord grip goes between the hand translation and the standard item
            // orientation, so it moves the hand frame rather than the item's own axes.
            BeastlordAxeGrip.apply(poseStack, axeModel, livingEntity, hyw$beastlordAgeInTicks);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            poseStack.translate(0.0625F, 0.125F, -0.625F);
            // Drawn with the left-hand flag false even when the arm is the left one.
            this.itemInHandRenderer.renderItem(livingEntity, itemStack, itemDisplayContext, false, poseStack, multiBufferSource, packedLight);
            poseStack.popPose();
            ci.cancel();
            return;
        }
        // Unlike the axe, the horn is drawn for any parent model. Humanoid models go through the
        // horn placement helper, with no translateToHand here. Other models fall back to
        // translateToHand and then the horn grip, using the ArmedModel bound on the layer's model
        // type.
        if (BeastlordVisuals.usesHorn(livingEntity, itemStack, humanoidArm)) {
            poseStack.pushPose();
            if (((ItemInHandLayer) (Object) this).getParentModel() instanceof HumanoidModel<?> hornModel) {
                BeastlordAxeGrip.applyHornPlacement(poseStack, hornModel, livingEntity, hyw$beastlordAgeInTicks);
            } else {
                ((ArmedModel) ((ItemInHandLayer) (Object) this).getParentModel()).translateToHand(humanoidArm, poseStack);
                BeastlordVisuals.applyHornGrip(poseStack, livingEntity, hyw$beastlordAgeInTicks);
            }
            // The left-hand flag is always true for the horn, whichever arm holds it.
            this.itemInHandRenderer.renderItem(livingEntity, itemStack, itemDisplayContext, true, poseStack, multiBufferSource, packedLight);
            poseStack.popPose();
            ci.cancel();
            return;
        }

        // The == test against getUseItem moves the spyglass to the face only while this very stack
        // is in use, and swingTime 0 keeps it in the hand during a swing. If renderArmWithSpyglass
        // returns false because the model has no head, nothing is cancelled and the later checks
        // still run.
        if (livingEntity instanceof SiegeEngineer
                && itemStack.is(Items.SPYGLASS)
                && livingEntity.getUseItem() == itemStack
                && livingEntity.swingTime == 0
                && renderArmWithSpyglass(livingEntity, itemStack, humanoidArm, poseStack, multiBufferSource, packedLight)) {
            ci.cancel();
            return;
        }

        // Every boss item that reaches this point is drawn through the scaled path. During the
        // whirlwind, onRender has already cancelled the vanilla layer, so its per-arm calls do not
        // reach this.
        if (livingEntity instanceof DesertRaiderBossEntity) {
            renderScaledBossHeldItem(
                    livingEntity,
                    itemStack,
                    itemDisplayContext,
                    humanoidArm,
                    poseStack,
                    multiBufferSource,
                    packedLight
            );
            ci.cancel();
            return;
        }

        // Under the custom-render condition, this layer does not draw the charge weapon at all.
        // Because == compares identity, only the exact main-hand stack object is skipped and the
        // off-hand item still renders.
        ItemStack mainHandItem = livingEntity.getMainHandItem();
        if (ChargeWeaponHelper.shouldUseChargeWeaponCustomRender(livingEntity)
                && ChargeWeaponHelper.isChargeWeapon(mainHandItem)
                && itemStack == mainHandItem) {
            ci.cancel();
        }
    }

    /**
     * Draws the spyglass at the face instead of the hand and reports whether it did. It returns
     * false without drawing anything when the parent model is not a HeadedModel.
     */
    private boolean renderArmWithSpyglass(
            LivingEntity livingEntity,
            ItemStack itemStack,
            HumanoidArm humanoidArm,
            PoseStack poseStack,
            MultiBufferSource multiBufferSource,
            int packedLight
    ) {
        if (((ItemInHandLayer) (Object) this).getParentModel() instanceof HeadedModel headedModel) {
            poseStack.pushPose();

            ModelPart head = headedModel.getHead();
            // Head pitch is clamped in radians, about -30 to 90 degrees, only while its transform
            // is applied and is then restored. This keeps the spyglass from swinging past the face
            // at extreme pitches and leaves the model's real pose unchanged for anything drawn
            // afterwards.
            float originalXRot = head.xRot;
            head.xRot = Mth.clamp(head.xRot, -0.5235988F, 1.5707964F);
            head.translateAndRotate(poseStack);
            head.xRot = originalXRot;

            // translateToHead moves into the head-item frame, which is why the item is drawn with
            // ItemDisplayContext.HEAD. The sideways offset of 2.5/16 = 0.15625 is mirrored by arm:
            // positive for the right arm, negative for the left.
            CustomHeadLayer.translateToHead(poseStack, false);
            boolean leftHand = humanoidArm == HumanoidArm.LEFT;
            poseStack.translate((leftHand ? -2.5F : 2.5F) / 16.0F, -0.0625F, 0.0F);
            this.itemInHandRenderer.renderItem(
                    livingEntity,
                    itemStack,
                    ItemDisplayContext.HEAD,
                    false,
                    poseStack,
                    multiBufferSource,
                    packedLight
            );
            poseStack.popPose();
            return true;
        }
        return false;
    }

    /**
     * Runs once per entity per frame, before vanilla loops over the arms. The spin, whirlwind,
     * vertical-spear and priest branches draw both hands themselves and cancel, so
     * renderArmWithItem and the per-arm hook are not reached for those entities in that frame.
     */
    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("HEAD"), cancellable = true)
    private void onRender(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo ci
    ) {
        // Stored before the HIDDEN check, so the field is updated for the current entity even when
        // nothing is drawn.
        hyw$beastlordAgeInTicks = ageInTicks;

        // At the HIDDEN level of detail no held item is drawn at all, including every custom path
        // below.
        if (HeldItemLodHelper.getLod(entity) == HeldItemLodHelper.HeldItemLod.HIDDEN) {
            ci.cancel();
            return;
        }

        if (
                entity instanceof BanditExecutionerEntity axeman &&
                        axeman.isSpinning()
        ) {
            // Stacks are chosen by arm, not by hand. With a left main arm, the right arm gets the
            // off-hand item and the left arm gets the main-hand item, so mainHandStack always
            // holds the right-arm stack.
            boolean mainHandRight = axeman.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? axeman.getMainHandItem() : axeman.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? axeman.getOffhandItem() : axeman.getMainHandItem();

            // The outer push and pop bracket both arm draws. Each helper also pushes its own pose,
            // so the right-arm transform does not leak into the left.
            poseStack.pushPose();
            renderExecutionerSpinHeldItem(
                    axeman,
                    mainHandStack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    HumanoidArm.RIGHT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            renderExecutionerSpinHeldItem(
                    axeman,
                    offHandStack,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    HumanoidArm.LEFT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            poseStack.popPose();
            ci.cancel();
            return;
        }

        // Same arm mapping as the executioner. The left arm is drawn with reverse grip, so its
        // item is turned around relative to the right one.
        if (entity instanceof DesertRaiderSandDancerEntity dancer && dancer.isSpinning()) {
            boolean mainHandRight = dancer.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? dancer.getMainHandItem() : dancer.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? dancer.getOffhandItem() : dancer.getMainHandItem();

            poseStack.pushPose();
            renderDesertRaiderSpinHeldItem(
                    dancer, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    HumanoidArm.RIGHT, poseStack, bufferSource, packedLight, false
            );
            renderDesertRaiderSpinHeldItem(
                    dancer, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    HumanoidArm.LEFT, poseStack, bufferSource, packedLight, true
            );
            poseStack.popPose();
            ci.cancel();
            return;
        }

        // The whirlwind uses the desert raider spin path, whose scale step shrinks the boss's
        // items just as renderScaledBossHeldItem does outside the whirlwind.
        if (entity instanceof DesertRaiderBossEntity boss && boss.isWhirlwind()) {
            boolean mainHandRight = boss.getMainArm() == HumanoidArm.RIGHT;
            ItemStack mainHandStack = mainHandRight ? boss.getMainHandItem() : boss.getOffhandItem();
            ItemStack offHandStack = mainHandRight ? boss.getOffhandItem() : boss.getMainHandItem();

            poseStack.pushPose();
            renderDesertRaiderSpinHeldItem(
                    boss, mainHandStack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    HumanoidArm.RIGHT, poseStack, bufferSource, packedLight, false
            );
            renderDesertRaiderSpinHeldItem(
                    boss, offHandStack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    HumanoidArm.LEFT, poseStack, bufferSource, packedLight, true
            );
            poseStack.popPose();
            ci.cancel();
            return;
        }

        else if (
                entity instanceof SpearManEntity spearManEntity &&
                        (spearManEntity.shouldHoldWeaponVertically() &&
                                !spearManEntity.isDefensiveBlockPoseActive() &&
                                !BetterCombatClientIntegration.hasActiveAttackAnimation(spearManEntity))
        ) {
            // Reached only when no spin branch returned. The vertical hold is skipped while
            // blocking or while BetterCombatClientIntegration reports an active attack animation,
            // so those poses keep the vanilla placement.
            boolean mainHandRight = spearManEntity.getMainArm() == HumanoidArm.RIGHT;
            ItemStack offhandStack = mainHandRight ? spearManEntity.getOffhandItem() : spearManEntity.getMainHandItem();
            ItemStack mainHandStack = mainHandRight ? spearManEntity.getMainHandItem() : spearManEntity.getOffhandItem();

            poseStack.pushPose();
            renderItemInHandForSpearman(
                    spearManEntity,
                    mainHandStack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    HumanoidArm.RIGHT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            renderItemInHandForSpearman(
                    spearManEntity,
                    offhandStack,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    HumanoidArm.LEFT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            poseStack.popPose();
            ci.cancel();
        }

        else if (
                entity instanceof PriestEntity priestEntity
        ) {
            // Every PriestEntity takes this path whatever its pose; only a cane in the left arm
            // gets a different angle.
            boolean mainHandRight = priestEntity.getMainArm() == HumanoidArm.RIGHT;
            ItemStack offhandStack = mainHandRight ? priestEntity.getOffhandItem() : priestEntity.getMainHandItem();
            ItemStack mainHandStack = mainHandRight ? priestEntity.getMainHandItem() : priestEntity.getOffhandItem();

            poseStack.pushPose();
            renderItemInHandForPriest(
                    priestEntity,
                    mainHandStack,
                    ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                    HumanoidArm.RIGHT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            renderItemInHandForPriest(
                    priestEntity,
                    offhandStack,
                    ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
                    HumanoidArm.LEFT,
                    poseStack,
                    bufferSource,
                    packedLight
            );
            poseStack.popPose();
            ci.cancel();
        }
    }

    /**
     * Draws one arm's stack with the standard hand placement. A right-arm pike or lance in the
     * vertical hold gets an extra tilt; an empty stack draws nothing.
     */
    private void renderItemInHandForSpearman(
            SpearManEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        if (!stack.isEmpty()) {
            poseStack.pushPose();
            ((ArmedModel) ((ItemInHandLayer) (Object) this).getParentModel()).translateToHand(arm, poseStack);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            boolean leftHand = arm == HumanoidArm.LEFT;
            // The x offset is mirrored by arm: +1/16 = 0.0625 for the right arm and -0.0625 for
            // the left.
            poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

            // Item kind is matched by a substring of the item's string form, so any item whose
            // name contains pike or lance qualifies.
            boolean isPikeOrLance = stack.getItem().toString().contains("pike") ||
                    stack.getItem().toString().contains("lance");

            // The caller's three pose checks are repeated and the tilt is limited to the right
            // arm, so the left-arm stack keeps the plain placement.
            if (entity.shouldHoldWeaponVertically() &&
                    !entity.isDefensiveBlockPoseActive() &&
                    !BetterCombatClientIntegration.hasActiveAttackAnimation(entity) &&
                    arm == HumanoidArm.RIGHT &&
                    isPikeOrLance) {
                // The shift of 0.5 comes after the 45 degree X rotation, so it runs along the
                // tilted Y axis.
                poseStack.mulPose(Axis.XP.rotationDegrees(45F));
                poseStack.translate(0.0F, 0.5F, 0.0F);
            }


            // The left-hand flag comes from the arm, so the renderer mirrors the item for the left
            // arm.
            this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
            poseStack.popPose();
        }
    }

    private void renderItemInHandForPriest(
            PriestEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        if (!stack.isEmpty()) {
            poseStack.pushPose();
            ((ArmedModel) ((ItemInHandLayer) (Object) this).getParentModel()).translateToHand(arm, poseStack);
            poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));


            boolean leftHand = arm == HumanoidArm.LEFT;
            poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);

            // Same substring matching as the spearman pike test.
            boolean isPriestCane = stack.getItem().toString().contains("priest_cane");


            // Only a left-arm cane gets the tilt; the right arm keeps the standard placement.
            if (leftHand && isPriestCane) {
                poseStack.mulPose(Axis.XP.rotationDegrees(45F));
                poseStack.translate(0.0F, 0.2F, -0.05F);
            }

            this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
            poseStack.popPose();
        }
    }

    // Bandit executioner spin
    private void renderExecutionerSpinHeldItem(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        // Empty hands return before any pose is pushed, so no push is left without its pop.
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        // Standard placement comes first, then the boss scale, which does nothing unless the
        // entity is a DesertRaiderBossEntity. Only after both does the spin reorientation apply.
        applyDefaultHeldItemTransform(entity, arm, poseStack);
        applyDesertRaiderBossHeldItemScale(entity, poseStack);

        // The Z turn followed by the X turn lays the item along a different axis of the hand frame
        // for the spin pose.
        poseStack.mulPose(Axis.ZP.rotationDegrees(90.0F));
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));

        boolean leftHand = arm == HumanoidArm.LEFT;
        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    // Desert raider spin (sand dancer spin, boss whirlwind)
    private void renderDesertRaiderSpinHeldItem(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            boolean reverseGrip
    ) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        applyDefaultHeldItemTransform(entity, arm, poseStack);
        applyDesertRaiderBossHeldItemScale(entity, poseStack);

        boolean leftHand = arm == HumanoidArm.LEFT;
        // reverseGrip is passed true only for the left-arm calls. A 180 degree turn about X
        // followed by one about Y equals a half turn about Z, which reverses both the item's x and
        // y axes in the hand frame.
        if (reverseGrip && leftHand) {
            poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        }

        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Shared standard placement: hand translation, the -90 degree X and 180 degree Y turns, then
     * the per-arm offset. The spearman and priest helpers repeat the same steps inline, so every
     * path starts from the same hand frame.
     */
    private void applyDefaultHeldItemTransform(LivingEntity entity, HumanoidArm arm, PoseStack poseStack) {
        ((ArmedModel) ((ItemInHandLayer) (Object) this).getParentModel()).translateToHand(arm, poseStack);
        poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        boolean leftHand = arm == HumanoidArm.LEFT;
        poseStack.translate((leftHand ? -1 : 1) / 16.0F, 0.125F, -0.625F);
    }

    /**
     * Boss items outside the whirlwind get the standard placement plus the boss scale, with no
     * reorientation.
     */
    private void renderScaledBossHeldItem(
            LivingEntity entity,
            ItemStack stack,
            ItemDisplayContext displayContext,
            HumanoidArm arm,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight
    ) {
        if (stack.isEmpty()) return;

        poseStack.pushPose();
        applyDefaultHeldItemTransform(entity, arm, poseStack);
        applyDesertRaiderBossHeldItemScale(entity, poseStack);
        boolean leftHand = arm == HumanoidArm.LEFT;
        this.itemInHandRenderer.renderItem(entity, stack, displayContext, leftHand, poseStack, bufferSource, packedLight);
        poseStack.popPose();
    }

    /**
     * Used by all three spin and scaled helpers. For any entity other than a
     * DesertRaiderBossEntity it leaves the pose unchanged.
     */
    private void applyDesertRaiderBossHeldItemScale(LivingEntity entity, PoseStack poseStack) {
        if (entity instanceof DesertRaiderBossEntity) {
            poseStack.scale(
                    DESERT_RAIDER_BOSS_HELD_ITEM_SCALE,
                    DESERT_RAIDER_BOSS_HELD_ITEM_SCALE,
                    DESERT_RAIDER_BOSS_HELD_ITEM_SCALE
            );
        }
    }
}
