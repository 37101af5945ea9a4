/*
 * Shared drawing helpers for the mod's windows, list boxes and buttons: the standard window with
 * its title strip, inset boxes, button frames, and text that is scaled, centred or, when it does
 * not fit, clipped and scrolled slowly back and forth. The content and button-row helpers give
 * every window the same margins. All methods draw at absolute GUI coordinates and keep no state.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class UIStyle {
    public static final int LIST_BUTTON_COLOR_HOVER = 0xFF505050;
    private static final int TITLE_HEIGHT = 25;
    private static final int CONTENT_MARGIN = 12;
    private static final int INSET_FILL = 0x90100D0A;
    private static final int INSET_BORDER = 0x80000000;
    private static final int INSET_HIGHLIGHT = 0x409B8354;
    /**
     * Scrolling text moves this many pixels per second and rests at each end.
     */
    private static final double SCROLL_SPEED = 20.0;
    private static final double SCROLL_PAUSE_SECONDS = 1.0;

    private UIStyle() {
    }

    public static void drawStandardWindow(GuiGraphics g, Font font, Component title, int x, int y, int w, int h) {
        RetroUIStyle.window(g, font, title, x, y, w, h);
    }

    public static void drawWindowFrame(GuiGraphics g, int x, int y, int w, int h) {
        RetroUIStyle.window(g, x, y, w, h);
    }

    /**
     * The strip covers the top 25 pixels inside the frame, with a divider below it and the title
     * centred.
     */
    public static void drawTitleBar(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        g.fill(x + 1, y + 1, x + w - 1, y + TITLE_HEIGHT, RetroUIStyle.SURFACE);
        g.fill(x + CONTENT_MARGIN, y + TITLE_HEIGHT, x + w - CONTENT_MARGIN, y + TITLE_HEIGHT + 1, RetroUIStyle.BORDER);
        drawScrollingClippedCenteredString(g, font, title, x + w / 2, y + 9, w - 36, RetroUIStyle.TEXT, 1.0F);
    }

    public static void drawInsetBox(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, INSET_FILL);
        g.fill(x, y, x + w, y + 1, INSET_BORDER);
        g.fill(x, y, x + 1, y + h, INSET_BORDER);
        g.fill(x, y + h - 1, x + w, y + h, INSET_HIGHLIGHT);
        g.fill(x + w - 1, y, x + w, y + h, INSET_HIGHLIGHT);
    }

    public static void drawString(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    public static void drawString(GuiGraphics g, Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public static void drawScaledCenteredString(GuiGraphics g, Font font, Component text, int centerX, int y, int color, float scale) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(centerX, y, 0.0F);
        pose.scale(scale, scale, 1.0F);
        g.drawString(font, text, -font.width(text) / 2, 0, color, false);
        pose.popPose();
    }

    /**
     * Draws the text from x at the given scale. Text wider than maxWidth is clipped to that width
     * and scrolls so every part of it is shown in turn.
     */
    public static void drawScrollingClippedString(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int color, float scale) {
        int textWidth = Math.round(font.width(text) * scale);
        if (textWidth <= maxWidth) {
            drawScaled(g, font, text, x, y, color, scale);
            return;
        }
        int lineHeight = Math.round(font.lineHeight * scale) + 1;
        g.enableScissor(x, y - 1, x + maxWidth, y + lineHeight);
        drawScaled(g, font, text, x - scrollOffset(textWidth - maxWidth), y, color, scale);
        g.disableScissor();
    }

    public static void drawScrollingClippedCenteredString(GuiGraphics g, Font font, Component text, int centerX, int y, int maxWidth, int color, float scale) {
        int textWidth = Math.round(font.width(text) * scale);
        if (textWidth <= maxWidth) {
            drawScaled(g, font, text, centerX - textWidth / 2, y, color, scale);
            return;
        }
        drawScrollingClippedString(g, font, text, centerX - maxWidth / 2, y, maxWidth, color, scale);
    }

    public static void renderButtonFrame(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hovered,
                                         int borderColor, int normalColor, int hoverColor) {
        int fill = !active ? 0xFF2A2A2A : hovered ? hoverColor : normalColor;
        g.fill(x, y, x + w, y + h, borderColor);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        if (active && hovered) {
            g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, RetroUIStyle.ACCENT);
        }
    }

    /**
     * Scales the colour's alpha by the factor; a colour given without alpha counts as opaque.
     * For example 0xFFFFFF at 0.5 gives 0x7FFFFFFF.
     */
    public static int applyAlpha(int color, float alpha) {
        int baseAlpha = color >>> 24;
        if (baseAlpha == 0) {
            baseAlpha = 0xFF;
        }
        int scaled = Math.max(0, Math.min(255, Math.round(baseAlpha * alpha)));
        return (scaled << 24) | (color & 0xFFFFFF);
    }

    public static int getContentLeft(int left) {
        return left + CONTENT_MARGIN;
    }

    public static int getContentRight(int left, int width) {
        return left + width - CONTENT_MARGIN;
    }

    public static int getContentTop(int top) {
        return top + TITLE_HEIGHT + 7;
    }

    public static int getContentBottom(int top, int height) {
        return top + height - 10;
    }

    public static int getBottomButtonY(int top, int height) {
        return top + height - 30;
    }

    private static void drawScaled(GuiGraphics g, Font font, Component text, int x, int y, int color, float scale) {
        if (scale == 1.0F) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        pose.scale(scale, scale, 1.0F);
        g.drawString(font, text, 0, 0, color, false);
        pose.popPose();
    }

    /**
     * Back-and-forth offset over the overflow, pausing at both ends.
     */
    private static int scrollOffset(int overflow) {
        double travel = overflow / SCROLL_SPEED;
        double period = 2 * (travel + SCROLL_PAUSE_SECONDS);
        double t = (Util.getMillis() / 1000.0) % period;
        double position;
        if (t < SCROLL_PAUSE_SECONDS) {
            position = 0;
        } else if (t < SCROLL_PAUSE_SECONDS + travel) {
            position = (t - SCROLL_PAUSE_SECONDS) / travel;
        } else if (t < 2 * SCROLL_PAUSE_SECONDS + travel) {
            position = 1;
        } else {
            position = 1 - (t - 2 * SCROLL_PAUSE_SECONDS - travel) / travel;
        }
        return (int) Math.round(position * overflow);
    }
}
