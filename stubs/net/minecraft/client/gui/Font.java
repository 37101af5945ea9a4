// Stand-in for net.minecraft.client.gui.Font: text metrics with fixed glyph widths; drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;
    /**
     * Widths are fixed here: 4 for a space and 6 for any other code point, so "ab c" measures 6 +
     * 6 + 4 + 6 = 22, unlike the real font, whose widths come from its glyph data.
     */
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> codePoint == ' ' ? 4.0F : 6.0F);

    public int width(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(FormattedText.of(text)));
    }

    public int width(FormattedText text) {
        return (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedCharSequence text) {
        float[] width = {0.0F};
        text.accept((position, style, codePoint) -> {
            width[0] += codePoint == ' ' ? 4.0F : 6.0F;
            return true;
        });
        return (int) Math.ceil(width[0]);
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            List<FormattedCharSequence> parts = new ArrayList<>();
            line.visit((style, piece) -> {
                parts.add(FormattedCharSequence.forward(piece, style));
                return Optional.empty();
            }, Style.EMPTY);
            lines.add(FormattedCharSequence.composite(parts));
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /**
     * Draws nothing, unlike the real font, which writes glyph quads into the buffer; it only
     * returns the start x plus the measured width.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffer,
            DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean dropShadow, Matrix4f pose, MultiBufferSource buffer,
            DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
