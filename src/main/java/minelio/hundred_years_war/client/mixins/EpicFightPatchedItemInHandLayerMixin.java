/*
 * Stops Epic Fight's item-in-hand layer from drawing a charge weapon in the main hand when
 * ChargeWeaponHelper says the entity uses custom charge-weapon rendering. The redirect answers the
 * layer's main-hand lookup with an empty stack in that case, so the layer draws nothing for that
 * hand. Every other stack passes through unchanged.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import minelio.hundred_years_war.client.utils.ChargeWeaponHelper;

@Pseudo
@Mixin(targets = "yesman/epicfight/client/renderer/patched/layer/PatchedItemInHandLayer", remap = false)
public abstract class EpicFightPatchedItemInHandLayerMixin {
    /**
     * ordinal = 0 swaps only the first getMainHandItem call in renderLayer; any later call in that
     * method still sees the real stack.
     */
    @Redirect(method = "renderLayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getMainHandItem()Lnet/minecraft/world/item/ItemStack;", ordinal = 0), remap = true, require = 0)
    @Dynamic("Epic Fight optional class/method; unavailable to IDE without mod classpath")
    private ItemStack hyw$skipEpicFightChargeMainHandRender(LivingEntity entity) {
        ItemStack stack = entity.getMainHandItem();
        return ChargeWeaponHelper.shouldUseChargeWeaponCustomRender(entity) && ChargeWeaponHelper.isChargeWeapon(stack) ? ItemStack.EMPTY : stack;
    }
}
