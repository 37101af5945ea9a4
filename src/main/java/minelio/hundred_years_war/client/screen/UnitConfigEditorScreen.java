/*
 * Defines the base look for the unit-config editor dialogs: a dimmed backdrop, a window with a
 * 16-pixel header holding the title, and compact fixed-height buttons. Subclasses get this chrome
 * by overriding nothing, since HywPanelScreen calls `frame` and `button`.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.EditorUIStyle;

public abstract class UnitConfigEditorScreen extends HywPanelScreen {
    protected UnitConfigEditorScreen(Screen parent, Component title, int preferredWidth, int preferredHeight) {
        super(parent, title, preferredWidth, preferredHeight);
    }

    @Override
    protected CustomButton button(int x, int y, int width, Component label, Runnable action) {
        // Every button is a UnitConfigButton, 12 pixels tall, and never narrower than 12 pixels
        // even if a caller passes a smaller or negative width.
        return addRenderableWidget(new minelio.hundred_years_war.client.screen.UnitConfigButton(
                x,
                y,
                Math.max(12, width),
                12,
                label,
                action
        ));
    }

    @Override
    protected void frame(GuiGraphics g) {
        // Darkens the whole screen with translucent black before the window is drawn, so the
        // backdrop sits under the panel.
        g.fill(0, 0, this.width, this.height, 0x88000000);
        EditorUIStyle.window(g, left, top, panelWidth, panelHeight);
        EditorUIStyle.header(g, left, top, panelWidth, 16);
        // The title is inset 6 pixels on each side and 5 down, so it fits inside the 16-pixel
        // header.
        label(g, title, left + 6, top + 5, panelWidth - 12, 0xFF222222);
    }

    /**
     * Static, so other code can draw inset boxes in the same style without an editor instance.
     */
    public static void panel(GuiGraphics g, int x, int y, int width, int height) {
        EditorUIStyle.panel(g, x, y, width, height);
    }
}
