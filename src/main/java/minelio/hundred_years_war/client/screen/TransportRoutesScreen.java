/*
 * Route editor of a transport workstation, opened from the workstation and from a bound transport
 * order. It edits a copy of the routes: each row shows the target position and filter, the
 * amount per run can be stepped (0 moves as much as fits), and routes can be moved up or removed.
 * Save sends the whole list with TransportDataUpdatePacket for the workstation's position.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.data.TransportData;

/**
 * Rows are paged, and init and contents must take the same slice of the list (start = page *
 * rowsPerPage()) so that each row's buttons line up with the text drawn for it. Every edit changes
 * only the local routes object until Save sends it.
 */
public class TransportRoutesScreen extends HywPanelScreen {
    private static final int ROW_HEIGHT = 24;
    private static final int AMOUNT_STEP = 8;
    /**
     * Upper bound for a route's amount per run: 64 * 27 = 1728. Stepping never goes past it.
     */
    private static final int MAX_AMOUNT = 64 * 27;

    private final BlockPos workstationPos;
    /**
     * Filled in the constructor with new Route objects in a list that belongs to this screen.
     * Stepping, reordering and removing never change the source's list, and Back throws the edits
     * away.
     */
    private final TransportData routes = new TransportData();
    /**
     * Zero-based page index, pulled back inside 0..pages()-1 after a removal.
     */
    private int page;

    public TransportRoutesScreen(Screen parent, BlockPos workstationPos, TransportData source) {
        super(parent, Component.translatable("ui.hundred_years_war.transport.routes_title"), 320, 250);
        this.workstationPos = workstationPos;
        // A null source leaves the list empty, so contents shows the no-routes line.
        if (source != null) {
            for (TransportData.Route route : source.getRoutes()) {
                routes.getRoutes().add(new TransportData.Route(route.target(), route.filter(), route.amount()));
            }
        }
    }

    private List<TransportData.Route> list() {
        return routes.getRoutes();
    }

    private int rowsPerPage() {
        // Takes the height between the content top and the bottom buttons, subtracts 18 for the
        // workstation header line, and divides by 24 per row. For example, a 180 px gap gives (180
        // - 18) / 24 = 6 rows. The value is at least 1, so pages() never divides by zero.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - UIStyle.getContentTop(top) - 18) / ROW_HEIGHT);
    }

    private int pages() {
        // Ceiling division: 13 routes at 6 per page gives (13 + 5) / 6 = 3 pages. An empty list
        // gives 0 pages.
        return (list().size() + rowsPerPage() - 1) / rowsPerPage();
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int right = UIStyle.getContentRight(left, panelWidth);
        // The 14 px offset matches the header line that contents draws above the rows.
        int y = UIStyle.getContentTop(top) + 14;
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(list().size(), start + rowsPerPage()); i++) {
            // The lambdas capture the absolute list index, not the position on the page.
            final int index = i;
            // The "-" and "+" buttons sit on either side of the amount text, which is centred at
            // right - 87. changeAmount does not rebuild the widgets because contents reads the
            // list every frame.
            button(right - 124, y, 20, Component.literal("-"), () -> changeAmount(index, -AMOUNT_STEP));
            button(right - 70, y, 20, Component.literal("+"), () -> changeAmount(index, AMOUNT_STEP));
            // The first route cannot move up.
            button(right - 46, y, 20, Component.literal("^"), () -> moveUp(index)).active = index > 0;
            button(right - 22, y, 22, Component.literal("x"), () -> {
                list().remove(index);
                // Clamps the page after a removal. With 7 routes at 6 per page, removing the last
                // one from page 1 leaves 1 page, so page becomes 0. An empty list gives max(0, -1)
                // = 0.
                page = Math.min(page, Math.max(0, pages() - 1));
                // Rebuilds because the indices captured by later rows' buttons have shifted.
                rebuildWidgets();
            });
            y += ROW_HEIGHT;
        }
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        if (pages() > 1) {
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        button(x + 60, buttonY, 70, Component.translatable("ui.hundred_years_war.save"), () -> {
            // The screen closes right after sending. Back closes without sending, so unsaved edits
            // are lost.
            ClientPacketHandler.sendTransportDataUpdate(workstationPos, routes);
            onClose();
        });
        button(right - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    private void changeAmount(int index, int delta) {
        TransportData.Route route = list().get(index);
        // Clamps to 0..1728. An amount of 4 stepped down by 8 becomes 0, which is shown as the all
        // text; 1725 stepped up by 8 becomes 1728.
        int amount = Math.max(0, Math.min(MAX_AMOUNT, route.amount() + delta));
        // Replaces the entry with a new Route, because the code reads the fields only through
        // accessors.
        list().set(index, new TransportData.Route(route.target(), route.filter(), amount));
    }

    private void moveUp(int index) {
        if (index > 0) {
            // Removing the route and re-inserting it one place earlier swaps it with its
            // predecessor. A route at the top of a page moves onto the previous page.
            TransportData.Route route = list().remove(index);
            list().add(index - 1, route);
            rebuildWidgets();
        }
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int right = UIStyle.getContentRight(left, panelWidth);
        int y = UIStyle.getContentTop(top);
        label(g, Component.translatable("ui.hundred_years_war.transport.workstation",
                workstationPos.getX(), workstationPos.getY(), workstationPos.getZ()), x, y, panelWidth - 24, RetroUIStyle.ACCENT);
        y += 14;
        // With no routes, only the message is drawn and the row loop is skipped.
        if (list().isEmpty()) {
            label(g, Component.translatable("ui.hundred_years_war.transport.no_routes"), x, y + 6, panelWidth - 24, RetroUIStyle.MUTED);
            return;
        }
        int start = page * rowsPerPage();
        for (int i = start; i < Math.min(list().size(), start + rowsPerPage()); i++) {
            TransportData.Route route = list().get(i);
            BlockPos target = route.target();
            // Numbers are absolute and 1-based, so with 6 rows per page the second page starts at
            // "7.".
            label(g, Component.literal((i + 1) + ". " + target.getX() + ", " + target.getY() + ", " + target.getZ()),
                    x, y + 6, right - x - 150, RetroUIStyle.TEXT);
            if (!route.filter().isEmpty()) {
                // An empty filter draws no icon.
                g.renderItem(route.filter(), right - 146, y + 2);
            }
            // An amount of 0 shows the all text instead of a number.
            UIStyle.drawScaledCenteredString(g, font, route.amount() == 0
                    ? Component.translatable("ui.hundred_years_war.transport.amount_all")
                    : Component.literal(String.valueOf(route.amount())), right - 87, y + 6, RetroUIStyle.TEXT, 0.85F);
            y += ROW_HEIGHT;
        }
    }
}
