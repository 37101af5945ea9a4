/*
 * Screen of a held transport order (a slotless menu): the workstation it is bound to and its
 * routes. From here the routes can be edited (saved to the bound workstation and every order
 * bound to it) or the order unbound from its workstation.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.workstation.TransportOrderScreenHandler;
import minelio.hundred_years_war.main.data.TransportData;

public class TransportOrderScreen extends AbstractContainerScreen<TransportOrderScreenHandler> {
    public TransportOrderScreen(TransportOrderScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // Set in the constructor because init, through super.init, centres leftPos and topPos from
        // these sizes.
        this.imageWidth = 220;
        this.imageHeight = 130;
    }

    @Override
    protected void init() {
        super.init();
        // Read once to set both buttons' active flags; the edit handler reads it again when
        // clicked.
        BlockPos bound = menu.getBoundWorkstation();
        int x = leftPos + 12;
        // Both buttons share a row 30 pixels above the window's bottom edge.
        int y = topPos + imageHeight - 30;
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.transport.edit_routes"), button -> {
            if (menu.getBoundWorkstation() != null) {
                // The routes editor gets this screen as parent, the bound position and the menu's
                // transport data.
                minecraft.setScreen(new TransportRoutesScreen(this, menu.getBoundWorkstation(), menu.getTransportData()));
            }
        }).bounds(x, y, 90, 20).build()).active = bound != null;
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.transport.unbind"), button -> {
            // Only sends the unbind request and closes; the change itself is made by whatever
            // handles the packet.
            ClientPacketHandler.sendUnbindTransportOrder();
            onClose();
        }).bounds(leftPos + imageWidth - 102, y, 90, 20).build()).active = bound != null;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the shared window frame and title in place of a texture, since the menu has no
        // slots.
        UIStyle.drawStandardWindow(graphics, font, title, leftPos, topPos, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = 12;
        int y = 34;
        int width = imageWidth - 24;
        BlockPos bound = menu.getBoundWorkstation();
        Component boundText = bound == null
                ? Component.translatable("ui.hundred_years_war.transport.unbound")
                : Component.translatable("ui.hundred_years_war.transport.workstation", bound.getX(), bound.getY(), bound.getZ());
        UIStyle.drawScrollingClippedString(graphics, font, boundText, x, y, width, RetroUIStyle.TEXT, 1.0F);
        TransportData data = menu.getTransportData();
        // Shows a route count of 0 when the menu has no transport data.
        int count = data == null ? 0 : data.getRoutes().size();
        UIStyle.drawScrollingClippedString(graphics, font, Component.translatable("ui.hundred_years_war.transport.route_count", count),
                x, y + 14, width, RetroUIStyle.MUTED, 1.0F);
        // Only the first route's target is listed; the full set is seen in the routes editor.
        if (data != null && !data.getRoutes().isEmpty()) {
            BlockPos first = data.getRoutes().get(0).target();
            UIStyle.drawScrollingClippedString(graphics, font, Component.translatable("ui.hundred_years_war.transport.first_route",
                    first.getX(), first.getY(), first.getZ()), x, y + 28, width, RetroUIStyle.MUTED, 1.0F);
        }
    }
}
