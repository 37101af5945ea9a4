/*
 * Routes every ItemStack.is(Item) call inside three first-person hand-selection methods through
 * one static method. As written it returns exactly what the original call would, so which hands
 * render and the charged-crossbow check behave as in vanilla.
 */
package minelio.hundred_years_war.client.mixins;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ItemInHandRenderer.class)
public abstract class ChineseRepeatingCrossbowFirstPersonMixin {
    /**
     * One redirect covers all three methods, so a change to the method below affects hand choice
     * while using a bow-like item and the charged-crossbow test alike.
     */
    @Redirect(
            method = {
                    "evaluateWhichHandsToRender(Lnet/minecraft/client/player/LocalPlayer;)Lnet/minecraft/client/renderer/ItemInHandRenderer$HandRenderSelection;",
                    "selectionUsingItemWhileHoldingBowLike(Lnet/minecraft/client/player/LocalPlayer;)Lnet/minecraft/client/renderer/ItemInHandRenderer$HandRenderSelection;",
                    "isChargedCrossbow(Lnet/minecraft/world/item/ItemStack;)Z"
            },
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;is(Lnet/minecraft/world/item/Item;)Z")
    )
    private static boolean hyw$recognizeRepeatingCrossbowForHands(ItemStack stack, Item item) {
        // A stack that does not match the requested item always yields false, including when that
        // item is the vanilla crossbow.
        if (!stack.is(item)) {
            if (item == Items.CROSSBOW) {
            }
            return false;
        }
        return true;
    }
}
