/*
 * Store of the lumber workstation, with its work area in the status strip and a button to the
 * range editor.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.LumberWorkstationScreenHandler;

public class LumberWorkstationScreen extends WorkstationContainerScreen<LumberWorkstationScreenHandler> {
    public LumberWorkstationScreen(LumberWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected Component statusText() {
        // Returns null while the menu has no block entity, as the farming screen does.
        LumberWorkstationBlockEntity be = menu.getBlockEntity();
        return be == null ? null : Component.translatable("ui.hundred_years_war.workstation.work_range",
                be.getWorkRangeLeft() + be.getWorkRangeRight() + 1, be.getWorkRangeUp() + 1);
    }

    @Override
    protected Component actionLabel() {
        return Component.translatable("ui.hundred_years_war.workstation.adjust_range");
    }

    @Override
    protected void onAction() {
        if (menu.getBlockEntity() != null) {
            minecraft.setScreen(new LumberWorkstationRangeScreen(menu.getBlockEntity()));
        }
    }
}
