/*
 * The flatter look of the editor screens (spawn point editor, unit config editor): a window body,
 * a header band and inner panels, all plain fills with one-pixel borders.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * window and panel both fill a rectangle and trace it with outline, window first adding a
 * translucent shadow offset 2 pixels right and 3 down; header fills inside the one-pixel window
 * border and ends in an accent line on its last row.
 */
public final class EditorUIStyle {
    private static final int WINDOW_FILL = 0xE0181818;
    private static final int WINDOW_BORDER = 0xFF5A5A5A;
    private static final int HEADER_FILL = 0xFF2B2B2B;
    private static final int HEADER_LINE = 0xFF8A7A50;
    private static final int PANEL_FILL = 0xC0101010;
    private static final int PANEL_BORDER = 0xFF3A3A3A;

    private EditorUIStyle() {
    }

    public static void window(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x + 2, y + 3, x + w + 2, y + h + 3, 0x50000000);
        g.fill(x, y, x + w, y + h, WINDOW_FILL);
        outline(g, x, y, w, h, WINDOW_BORDER);
    }

    public static void header(GuiGraphics g, int x, int y, int w, int h) {
        // The fill stops at y + h and the next fill repaints its last row, so the accent line is
        // the header's bottom pixel row.
        g.fill(x + 1, y + 1, x + w - 1, y + h, HEADER_FILL);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, HEADER_LINE);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_FILL);
        outline(g, x, y, w, h, PANEL_BORDER);
    }

    private static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Four one-pixel strips, top, bottom, left and right, lie inside the rectangle, so the
        // outline adds nothing to its size.
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }
}
