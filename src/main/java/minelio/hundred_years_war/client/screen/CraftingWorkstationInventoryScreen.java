/*
 * Store of the crafting workstation (materials and products). Its button goes back to the recipe
 * screen through OpenCraftingRecipePacket.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.CraftingWorkstationInventoryScreenHandler;

/**
 * A workstation container screen whose action button is labelled with the recipe key and reports
 * no status text.
 */
public class CraftingWorkstationInventoryScreen extends WorkstationContainerScreen<CraftingWorkstationInventoryScreenHandler> {
    public CraftingWorkstationInventoryScreen(CraftingWorkstationInventoryScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected Component statusText() {
        // Null here means this screen supplies no status line of its own.
        return null;
    }

    @Override
    protected Component actionLabel() {
        return Component.translatable("ui.hundred_years_war.crafting_workstation.recipe");
    }

    @Override
    protected void onAction() {
        // The menu's block position tells the request which workstation's recipes to open.
        ClientPacketHandler.sendOpenCraftingRecipe(menu.getBlockPos());
    }
}
