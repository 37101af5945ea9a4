/*
 * Store of the transport workstation, with the number of routes in the status strip and a button
 * to edit them.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationBlockEntity;
import minelio.hundred_years_war.main.blocks.workstation.TransportWorkstationScreenHandler;

/**
 * Fills the three hooks of the shared container screen from the menu's block entity. Each hook
 * copes with a null block entity.
 */
public class TransportWorkstationScreen extends WorkstationContainerScreen<TransportWorkstationScreenHandler> {
    public TransportWorkstationScreen(TransportWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected Component statusText() {
        TransportWorkstationBlockEntity be = menu.getBlockEntity();
        // The count is read again on every label draw. A null block entity gives null, so the
        // strip shows no text.
        return be == null ? null : Component.translatable("ui.hundred_years_war.transport.route_count", be.getTransportData().getRoutes().size());
    }

    @Override
    protected Component actionLabel() {
        return Component.translatable("ui.hundred_years_war.transport.edit_routes");
    }

    @Override
    protected void onAction() {
        TransportWorkstationBlockEntity be = menu.getBlockEntity();
        // Opens the editor with this screen as its parent, the block's position and its current
        // data. If there is no block entity, the click does nothing.
        if (be != null) {
            minecraft.setScreen(new TransportRoutesScreen(this, be.getBlockPos(), be.getTransportData()));
        }
    }
}
