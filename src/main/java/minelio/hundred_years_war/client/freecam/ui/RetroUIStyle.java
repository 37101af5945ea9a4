/*
 * Static drawing helpers for a dark, bordered look. panel fills a rectangle and draws a one-pixel
 * border; window adds a drop shadow, corner accent bars and, in one variant, a title strip; button
 * builds a CustomButton that paints itself with the same colours. Every method draws into the
 * given GuiGraphics at absolute pixel coordinates, and nothing is stored between calls.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class RetroUIStyle {
    public static final int PANEL = 0x78241F18;
    public static final int SURFACE = 0x70332E24;
    public static final int HOVER = 0xAA66583E;
    public static final int BORDER = 0x709B8354;
    public static final int ACCENT = 0xFFCFAD6C;
    public static final int TEXT = 0xFFE5D4AE;
    public static final int MUTED = 0xFFBBA985;

    private RetroUIStyle() {}

    /**
     * The border is four one-pixel fills drawn over the body, so it lies inside the w by h area
     * rather than around it.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL);
        g.fill(x, y, x + w, y + 1, BORDER);
        g.fill(x, y + h - 1, x + w, y + h, BORDER);
        g.fill(x, y, x + 1, y + h, BORDER);
        g.fill(x + w - 1, y, x + w, y + h, BORDER);
    }

    /**
     * The title strip covers the top 25 pixels inside the border, with a divider at y + 25 inset
     * 12 pixels on each side. The title is centered at y + 9 and clipped to w - 36 pixels.
     */
    public static void window(GuiGraphics g, Font font, Component title, int x, int y, int w, int h) {
        windowBackground(g, x, y, w, h);
        g.fill(x + 1, y + 1, x + w - 1, y + 25, SURFACE);
        g.fill(x + 12, y + 25, x + w - 12, y + 26, BORDER);
        windowHighlights(g, x, y, w, h);
        UIStyle.drawScrollingClippedCenteredString(g, font, title, x + w / 2, y + 9, w - 36, TEXT, 1.0F);
    }

    /**
     * Same frame without the title strip or divider.
     */
    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        windowBackground(g, x, y, w, h);
        windowHighlights(g, x, y, w, h);
    }

    private static void windowBackground(GuiGraphics g, int x, int y, int w, int h) {
        // The shadow is offset 3 pixels right and 4 down and is drawn first, so the window body
        // covers it except along its lower and right edges.
        g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0x45000000);
        g.fill(x, y, x + w, y + h, 0xC0241F18);
        panel(g, x, y, w, h);
    }

    private static void windowHighlights(GuiGraphics g, int x, int y, int w, int h) {
        // Draws 9-by-2 accent bars at all four corners; the left bars start at x and the right
        // bars at x + w - 9.
        for (int edge : new int[]{x, x + w - 9}) {
            g.fill(edge, y, edge + 9, y + 2, ACCENT);
            g.fill(edge, y + h - 2, edge + 9, y + h, ACCENT);
        }
    }

    public static CustomButton button(int x, int y, int w, Component label, Runnable action) {
        // Width is clamped to at least 16 and height is fixed at 20; the click handler ignores the
        // button argument and just runs the action.
        return new CustomButton(x, y, Math.max(16, w), 20, label, ignored -> action.run()) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
                // Inactive buttons get their own fill, active ones switch between the hover and
                // surface colours. The bottom line uses the accent colour only when the button is
                // active and hovered or focused, and the label is drawn at 0.85 scale, clipped to
                // the width minus 12.
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), !active ? 0x4420201D : isHoveredOrFocused() ? HOVER : SURFACE);
                g.fill(getX(), getY() + getHeight() - 1, getX() + getWidth(), getY() + getHeight(), active && isHoveredOrFocused() ? ACCENT : BORDER);
                UIStyle.drawScrollingClippedCenteredString(g, Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 6, getWidth() - 12, active ? TEXT : MUTED, 0.85F);
            }
        };
    }
}
