/*
 * Base for centred panel screens. init fits the requested size into the window and centres it.
 * render draws a dimming fill and the window frame, then the subclass's contents, then the widgets
 * through the parent render. Subclasses place buttons and labels relative to left and top, and
 * closing returns to the screen that was passed in.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public abstract class HywPanelScreen extends HywScreen {
    protected final Screen parent;
    protected int left, top, panelWidth, panelHeight;
    private final int preferredWidth, preferredHeight;

    protected HywPanelScreen(Screen parent, Component title, int width, int height) {
        super(title); this.parent = parent; preferredWidth = width; preferredHeight = height;
    }

    @Override protected void init() {
        // An 8-pixel margin is kept on each side. A 500-wide request in a 400-wide window becomes
        // 384 wide with left at 8.
        panelWidth = Math.min(preferredWidth, width - 16); panelHeight = Math.min(preferredHeight, height - 16);
        left = (width - panelWidth) / 2; top = (height - panelHeight) / 2;
    }

    protected CustomButton button(int x, int y, int w, Component text, Runnable action) {
        // The width is raised to at least 16 and the height is fixed at 20.
        return addRenderableWidget(new CustomButton(x, y, Math.max(16, w), 20, text, b -> action.run()));
    }
    protected void label(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // The width is kept at 1 or more so a panel squeezed to nothing never gives a zero or
        // negative clip width.
        UIStyle.drawScrollingClippedString(graphics, font, text, x, y, Math.max(1, width), color, 1f);
    }
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    protected void frame(GuiGraphics g) {
        g.fill(0, 0, width, height, 0x99000000);
        UIStyle.drawStandardWindow(g, font, title, left, top, panelWidth, panelHeight);
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn last so they appear above the frame and contents.
        frame(g); contents(g, mouseX, mouseY, partialTick); super.render(g, mouseX, mouseY, partialTick);
    }

    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
    public static Component text(String key, Object... args) { return Component.translatable("recruitment.hundred_years_war." + key, args); }
}
