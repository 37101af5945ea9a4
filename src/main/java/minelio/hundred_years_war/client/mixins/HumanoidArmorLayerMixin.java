/*
 * Changes how humanoid armor is drawn for this mod's units and for players possessing one, always
 * judging a possessing player by the appearance entity. At the head of renderArmorPiece it cancels
 * pieces that should be hidden; otherwise it records the entity and shrinks vanilla chest or head
 * armor on skeleton units by pushing a pose. After setPartVisibility it hides those chestplates'
 * arms. The renderModel redirect picks a translucent type for stealthy entities. The return
 * injection pops the pose and clears the entity.
 */
package minelio.hundred_years_war.client.mixins;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import minelio.hundred_years_war.client.army.ArmyPossessionClient;
import minelio.hundred_years_war.client.render.StealthRenderHelper;
import minelio.hundred_years_war.client.render.skin.EntitySkinPreviewManager;
import minelio.hundred_years_war.client.render.skin.EntitySkinResolver;
import minelio.hundred_years_war.client.utils.ClientRelationHelper;
import minelio.hundred_years_war.client.utils.RenderingEntityTracker;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonArcherEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonLightCavalryEntity;
import minelio.hundred_years_war.main.entity.entities.HywSkeletonMountedArcherEntity;
import minelio.hundred_years_war.main.entity.entities.english.EnglishUnit;
import minelio.hundred_years_war.main.entity.entities.french.FrenchUnit;
import minelio.hundred_years_war.main.utils.RelationSystem;

@Pseudo
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
   /**
    * Set at the head of renderArmorPiece and cleared at its return. renderModel receives no
    * entity, so the render type redirect reads it from here.
    */
   @Unique
   private T currentLivingEntity;
   /**
    * True only while this layer has pushed a pose for the current piece, so the return injection
    * pops exactly once and never pops a pose it did not push.
    */
   @Unique
   private boolean appliedSkeletonArmorPose;

   public HumanoidArmorLayerMixin(RenderLayerParent<T, M> renderLayerParent) {
      super(renderLayerParent);
   }

   /**
    * A player with a non-null possession appearance is treated as that combat entity. Every other
    * entity, including a player without one, stands for itself.
    */
   @Unique
   private LivingEntity hyw$armorAppearance(LivingEntity entity) {
      if (entity instanceof AbstractClientPlayer player) {
         BaseCombatEntity appearance = ArmyPossessionClient.appearanceEntity(player);
         if (appearance != null) {
            return appearance;
         }
      }
      return entity;
   }

   /**
    * The four skeleton classes match directly. Any other type matches only if its registry id is
    * in the hundred_years_war namespace and its path contains "skeleton" but neither "horse" nor
    * "wither": "x_skeleton" passes, "skeleton_horse" fails.
    */
   @Unique
   private boolean isSkeletonEntity(LivingEntity entity) {
      entity = hyw$armorAppearance(entity);
      if (entity == null) {
         return false;
      } else if (!(entity instanceof HywSkeletonEntity) && !(entity instanceof HywSkeletonArcherEntity) && !(entity instanceof HywSkeletonMountedArcherEntity) && !(entity instanceof HywSkeletonLightCavalryEntity)) {
         ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
         if (entityId != null && "hundred_years_war".equals(entityId.getNamespace())) {
            String path = entityId.getPath();
            return path.contains("skeleton") && !path.contains("horse") && !path.contains("wither");
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Requires a skeleton appearance and the CHEST or HEAD slot. The stack, read from the rendered
    * entity rather than its appearance, must be an ArmorItem for that same slot with a
    * minecraft-namespace id, so armor from other namespaces keeps its normal fit.
    */
   @Unique
   private boolean shouldApplySkeletonArmorTransform(LivingEntity entity, EquipmentSlot equipmentSlot) {
      if (!this.isSkeletonEntity(entity)) {
         return false;
      } else if (equipmentSlot != EquipmentSlot.CHEST && equipmentSlot != EquipmentSlot.HEAD) {
         return false;
      } else {
         ItemStack itemStack = entity.getItemBySlot(equipmentSlot);
         if (!(itemStack.getItem() instanceof ArmorItem armorItem) || armorItem.getEquipmentSlot() != equipmentSlot) {
            return false;
         }
         ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(itemStack.getItem());
         return itemId != null && "minecraft".equals(itemId.getNamespace());
      }
   }

   /**
    * Hides every piece of an entity's armor. French and English appearances always hide it and
    * non-combat appearances never do; other combat entities go through preview skin,
    * EntitySkinResolver and then the viewer.
    */
   @Unique
   private boolean shouldHideCustomArmorLayer(LivingEntity entity) {
      LivingEntity appearance = hyw$armorAppearance(entity);
      if (!(appearance instanceof FrenchUnit) && !(appearance instanceof EnglishUnit)) {
         if (appearance instanceof BaseCombatEntity combatEntity) {
            EntitySkinPreviewManager.PreviewSkinState previewSkin = EntitySkinPreviewManager.getPreviewSkin(combatEntity.getId());
            // During preview rendering a stored preview skin decides alone, ignoring the resolver.
            if (RenderingEntityTracker.isPreviewRendering() && previewSkin != null) {
               return previewSkin.hideArmor();
            }
            if (!EntitySkinResolver.shouldHideArmor(combatEntity)) {
               return false;
            } else {
               // Once the skin asks to hide armor, it is hidden for creative or spectator viewers
               // and for the local player's own possessed body. It is also hidden for units whose
               // relation to the local player is CONTROL or FRIENDLY. With any other relation, or
               // no local player, the armor is drawn.
               Minecraft minecraft = Minecraft.getInstance();
               if (minecraft.player == null) {
                  return false;
               } else if (!minecraft.player.isCreative() && !minecraft.player.isSpectator()) {
                  if (entity instanceof AbstractClientPlayer && entity.getUUID().equals(minecraft.player.getUUID())) {
                     return true;
                  } else {
                     RelationSystem.RelationType relation = ClientRelationHelper.getInstance().getRelationWithPlayer(combatEntity);
                     return relation == RelationSystem.RelationType.CONTROL || relation == RelationSystem.RelationType.FRIENDLY;
                  }
               } else {
                  return true;
               }
            }
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Hides one armor-slot piece when the appearance is a combat entity with intrinsic armor
    * flagged invisible and the slot holds its intrinsic equipment. For a possessing player the
    * flag comes from ArmyPossessionClient. During preview rendering, a preview skin that keeps
    * armor overrides this.
    */
   @Unique
   private boolean shouldHideIntrinsicArmorPiece(LivingEntity entity, EquipmentSlot equipmentSlot) {
      LivingEntity appearance = hyw$armorAppearance(entity);
      if (appearance instanceof BaseCombatEntity combatEntity && equipmentSlot.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) {
         boolean armorVisible = entity instanceof AbstractClientPlayer player ? ArmyPossessionClient.intrinsicArmorVisible(player) : combatEntity.isIntrinsicArmorVisible();
         if (!armorVisible && combatEntity.isIntrinsicEquipmentStack(entity.getItemBySlot(equipmentSlot))) {
            if (RenderingEntityTracker.isPreviewRendering()) {
               EntitySkinPreviewManager.PreviewSkinState previewSkin = EntitySkinPreviewManager.getPreviewSkin(combatEntity.getId());
               if (previewSkin != null && !previewSkin.hideArmor()) {
                  return false;
               }
            }
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   @Inject(
      method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
      at = {@At("HEAD")},
      cancellable = true,
      remap = false
   )
   private void onRenderArmorPieceStart(
      PoseStack poseStack,
      MultiBufferSource multiBufferSource,
      T livingEntity,
      EquipmentSlot equipmentSlot,
      int light,
      A humanoidModel,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float ageInTicks,
      float netHeadYaw,
      float headPitch,
      CallbackInfo ci
   ) {
      // Either rule cancels the piece before any state is touched, so no pose is pushed on this
      // path.
      if (this.shouldHideIntrinsicArmorPiece(livingEntity, equipmentSlot) || this.shouldHideCustomArmorLayer(livingEntity)) {
         ci.cancel();
      } else {
         // Reset for every drawn piece so a flag left over from an earlier call cannot cause a
         // stray pop.
         this.currentLivingEntity = livingEntity;
         this.appliedSkeletonArmorPose = false;
         if (this.shouldApplySkeletonArmorTransform(livingEntity, equipmentSlot)) {
            boolean isChest = equipmentSlot == EquipmentSlot.CHEST;
            boolean isHead = equipmentSlot == EquipmentSlot.HEAD;
            if (isChest) {
               // Chest armor is drawn at 85% width and depth and 70% height, shifted 0.04 along Y.
               // The push is matched by the pop at return.
               poseStack.pushPose();
               this.appliedSkeletonArmorPose = true;
               poseStack.translate(0.0F, 0.04F, 0.0F);
               poseStack.scale(0.85F, 0.7F, 0.85F);
            } else if (isHead) {
               // Helmets are scaled uniformly to 0.9.
               poseStack.pushPose();
               this.appliedSkeletonArmorPose = true;
               poseStack.translate(0.0F, 0.0F, 0.0F);
               poseStack.scale(0.9F, 0.9F, 0.9F);
            }
         }
      }
   }

   /**
    * Runs just after vanilla setPartVisibility so it can override it: for skeletons in vanilla
    * chest armor both arm parts are switched off, and no sleeves are drawn.
    */
   @Inject(
      method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
      at = {
         @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;setPartVisibility(Lnet/minecraft/client/model/HumanoidModel;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            shift = At.Shift.AFTER,
            remap = false
         )
      },
      remap = false
   )
   private void onArmorPartVisibilitySet(
      PoseStack poseStack,
      MultiBufferSource multiBufferSource,
      T livingEntity,
      EquipmentSlot equipmentSlot,
      int light,
      A humanoidModel,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float ageInTicks,
      float netHeadYaw,
      float headPitch,
      CallbackInfo ci
   ) {
      if (this.shouldApplySkeletonArmorTransform(livingEntity, equipmentSlot) && equipmentSlot == EquipmentSlot.CHEST) {
         humanoidModel.rightArm.visible = false;
         humanoidModel.leftArm.visible = false;
      }
   }

   @Inject(
      method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
      at = {@At("RETURN")},
      remap = false
   )
   private void onRenderArmorPieceEnd(
      PoseStack poseStack,
      MultiBufferSource multiBufferSource,
      T livingEntity,
      EquipmentSlot equipmentSlot,
      int light,
      A humanoidModel,
      float limbSwing,
      float limbSwingAmount,
      float partialTick,
      float ageInTicks,
      float netHeadYaw,
      float headPitch,
      CallbackInfo ci
   ) {
      if (this.appliedSkeletonArmorPose) {
         poseStack.popPose();
         this.appliedSkeletonArmorPose = false;
      }

      // Cleared so a renderModel call outside renderArmorPiece sees null and keeps the vanilla
      // render type.
      this.currentLivingEntity = null;
   }

   @Redirect(
      method = "renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/model/Model;ILnet/minecraft/resources/ResourceLocation;)V",
      at = @At(
         value = "INVOKE",
         target = "Lnet/minecraft/client/renderer/RenderType;armorCutoutNoCull(Lnet/minecraft/resources/ResourceLocation;)Lnet/minecraft/client/renderer/RenderType;"
      ),
      remap = false
   )
   private RenderType hyw$useTranslucentArmorRenderType(ResourceLocation texture) {
      // Stealthy entities get StealthRenderHelper's translucent entity type for the armor texture;
      // otherwise vanilla armorCutoutNoCull is kept.
      return this.currentLivingEntity != null && StealthRenderHelper.shouldRenderTranslucent(this.currentLivingEntity)
         ? StealthRenderHelper.translucentEntityRenderType(texture)
         : RenderType.armorCutoutNoCull(texture);
   }
}
