/*
 * Base for the attribute tool screens. init fits a centred panel of the preferred size into the
 * window with an 8px margin. render dims the world, draws either a flat dark frame with a centred
 * title or the shared window frame and title bar, then the subclass contents, then the widgets.
 * Closing returns to the parent screen, and the game is never paused.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public abstract class AttributeEditorScreen extends HywScreen {
    protected final Screen parent;
    protected final boolean spawnPointStyle;
    protected int left;
    protected int top;
    protected int panelWidth;
    protected int panelHeight;
    private final int preferredWidth;
    private final int preferredHeight;

    protected AttributeEditorScreen(Screen parent, Component title, boolean spawnPointStyle, int width, int height) {
        super(title);
        this.parent = parent;
        this.spawnPointStyle = spawnPointStyle;
        this.preferredWidth = width;
        this.preferredHeight = height;
    }

    public static Component tr(String key, Object... args) {
        // All tool text shares the attribute_tool.hundred_years_war translation prefix.
        return Component.translatable("attribute_tool.hundred_years_war." + key, args);
    }

    @Override
    protected void init() {
        // A 320×240 preference in a 300px-wide window gives panelWidth 284 and left 8.
        panelWidth = Math.min(preferredWidth, width - 16);
        panelHeight = Math.min(preferredHeight, height - 16);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
    }

    protected Button button(int x, int y, int width, Component label, Runnable action) {
        // Every button made here is 20px tall and is registered as a renderable widget.
        return addRenderableWidget(new AttributeEditorButton(x, y, width, 20, label, action));
    }

    protected void label(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        // The width is clamped to at least 1 for the clipped, scrolling draw call.
        UIStyle.drawScrollingClippedString(graphics, font, text, x, y, Math.max(1, width), color, 1f);
    }

    protected int textColor() {
        // Light text goes with the dark spawn-point panel, and dark text goes with the shared
        // window frame.
        return spawnPointStyle ? 0xFFFFFFFF : 0xFF303030;
    }

    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float delta) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Covers the whole screen with a translucent black overlay before the panel is drawn.
        graphics.fill(0, 0, width, height, 0x99000000);
        if (spawnPointStyle) {
            graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xE0303030);
            graphics.fill(left + 1, top + 1, left + panelWidth - 1, top + panelHeight - 1, 0xE0101010);
            UIStyle.drawScrollingClippedCenteredString(graphics, font, title, left + panelWidth / 2,
                    top + 8, panelWidth - 24, 0xFFFFFFFF, 1f);
        } else {
            UIStyle.drawWindowFrame(graphics, left, top, panelWidth, panelHeight);
            UIStyle.drawTitleBar(graphics, font, title, left, top, panelWidth);
        }
        // Contents are drawn before super.render so that the widgets appear on top of them.
        contents(graphics, mouseX, mouseY, delta);
        super.render(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
