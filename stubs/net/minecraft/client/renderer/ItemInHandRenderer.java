// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer: draws held items and the first-person hands; it works out which hands show, drawing does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ItemInHandRenderer {
    /**
     * Draws nothing in this stub; in Minecraft this renders the stack through the item renderer
     * with the given display context.
     */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
    }

    /** The first-person hands of a frame: the ones the held bow or crossbow leaves showing. */
    public void renderHandsWithItems(float partialTick, PoseStack poseStack, MultiBufferSource.BufferSource buffer, LocalPlayer player, int packedLight) {
        HandRenderSelection selection = evaluateWhichHandsToRender(player);
        // The main hand is always drawn as the right hand here, whereas Minecraft picks the side
        // from the player's main-arm setting, and also draws the bare arm and applies swing and
        // equip animation, none of which happens in this stub.
        if (selection.renderMainHand) renderItem(player, player.getMainHandItem(), ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, false, poseStack, buffer, packedLight);
        if (selection.renderOffHand) renderItem(player, player.getOffhandItem(), ItemDisplayContext.FIRST_PERSON_LEFT_HAND, true, poseStack, buffer, packedLight);
    }

    /** Both hands, unless a bow or crossbow is held: then the one in use, or the main hand alone with a charged crossbow there. */
    static HandRenderSelection evaluateWhichHandsToRender(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        boolean bow = main.is(Items.BOW) || off.is(Items.BOW);
        boolean crossbow = main.is(Items.CROSSBOW) || off.is(Items.CROSSBOW);
        if (!bow && !crossbow) return HandRenderSelection.RENDER_BOTH_HANDS;
        if (player.isUsingItem()) return selectionUsingItemWhileHoldingBowLike(player);
        return isChargedCrossbow(main) ? HandRenderSelection.RENDER_MAIN_HAND_ONLY : HandRenderSelection.RENDER_BOTH_HANDS;
    }

    private static HandRenderSelection selectionUsingItemWhileHoldingBowLike(LocalPlayer player) {
        ItemStack using = player.getUseItem();
        InteractionHand hand = player.getUsedItemHand();
        if (using.is(Items.BOW) || using.is(Items.CROSSBOW)) return hand == InteractionHand.MAIN_HAND ? HandRenderSelection.RENDER_MAIN_HAND_ONLY : HandRenderSelection.RENDER_OFF_HAND_ONLY;
        return hand == InteractionHand.MAIN_HAND && isChargedCrossbow(player.getOffhandItem()) ? HandRenderSelection.RENDER_MAIN_HAND_ONLY : HandRenderSelection.RENDER_BOTH_HANDS;
    }

    private static boolean isChargedCrossbow(ItemStack stack) {
        return stack.is(Items.CROSSBOW) && CrossbowItem.isCharged(stack);
    }

    enum HandRenderSelection {
        RENDER_BOTH_HANDS(true, true),
        RENDER_MAIN_HAND_ONLY(true, false),
        RENDER_OFF_HAND_ONLY(false, true);

        final boolean renderMainHand;
        final boolean renderOffHand;

        HandRenderSelection(boolean renderMainHand, boolean renderOffHand) {
            this.renderMainHand = renderMainHand;
            this.renderOffHand = renderOffHand;
        }
    }
}
