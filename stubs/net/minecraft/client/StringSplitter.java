// Stand-in for net.minecraft.client.StringSplitter: measures text and wraps styled text into lines (fixed glyph widths).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    public float stringWidth(FormattedText text) {
        float[] width = {0.0F};
        text.visit((style, piece) -> {
            // Every code point counts, § formatting codes included, while the game applies those
            // codes as style changes and does not measure them.
            piece.codePoints().forEach(cp -> width[0] += widthProvider.getWidth(cp, style));
            return Optional.empty();
        }, Style.EMPTY);
        return width[0];
    }

    /** Breaks at newlines and, when a line grows wider than maxWidth, after the last space (or mid-word if there is none). */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style baseStyle) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        // Here too, § codes stay plain characters with widths of their own.
        text.visit((style, piece) -> {
            piece.codePoints().forEach(cp -> {
                chars.add(new int[] {cp});
                styles.add(style);
            });
            return Optional.empty();
        }, baseStyle);
        List<FormattedText> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            float width = 0.0F;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < chars.size()) {
                int cp = chars.get(end)[0];
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                float w = widthProvider.getWidth(cp, styles.get(end));
                if (width + w > maxWidth && end > start) break;
                if (cp == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int cut = end;
            int next = end;
            if (newline) {
                next = end + 1;
            } else if (end < chars.size() && lastSpace > start) {
                cut = lastSpace;
                next = lastSpace + 1;
            }
            lines.add(piece(chars, styles, start, cut));
            start = next;
            if (newline && start == chars.size()) lines.add(FormattedText.EMPTY);
        }
        return lines;
    }

    private static FormattedText piece(List<int[]> chars, List<Style> styles, int from, int to) {
        List<FormattedText> parts = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            StringBuilder run = new StringBuilder();
            while (i < to && styles.get(i).equals(style)) run.appendCodePoint(chars.get(i++)[0]);
            parts.add(FormattedText.of(run.toString(), style));
        }
        return FormattedText.composite(parts);
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
