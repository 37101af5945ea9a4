/*
 * Lays out manual text and inline pictures as one scrollable page. Key placeholders are resolved
 * first, and the text is then split at image markers. Each run of text is wrapped to the width
 * with the font. Each image is placed at the current line position, and empty lines are added to
 * reserve its height, so the text after it starts below the picture. The result is a ManualPage
 * holding the wrapped lines, the images and the line height shared by both.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ManualContentParser {
    /**
     * Group 1 is the texture name, group 2 the optional width, and groups 3 and 4 the signed x and
     * y offsets, which must come in that order.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile(
            "\\[img\\|u=([^|]+)(?:\\|w=(\\d+))?\\|dx=(-?\\d+)\\|dy=(-?\\d+)\\]"
    );

    private ManualContentParser() {
    }

    public static ManualPage layoutContent(Component content, int width, Font font, int lineHeight) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<ManualImage> images = new ArrayList<>();
        String text = ManualDynamicTextResolver.resolve(content.getString());
        Matcher matcher = IMAGE_PATTERN.matcher(text);
        int end = 0;
        while (matcher.find()) {
            addText(text.substring(end, matcher.start()), width, font, lines);
            // A marker with no width takes the full content width; any width is then clamped into
            // 1..width.
            int requestedWidth = matcher.group(2) == null ? width : Integer.parseInt(matcher.group(2));
            int imageWidth = Math.max(1, Math.min(width, requestedWidth));
            // Keeps the image inside the column: with width 200, image 150 and dx 80, offsetX
            // becomes 50. A negative dx becomes 0.
            int offsetX = Math.max(0, Math.min(width - imageWidth, Integer.parseInt(matcher.group(3))));
            int offsetY = Math.max(0, Integer.parseInt(matcher.group(4)));
            ManualImage image = ManualImage.createWithLineHeight(
                    matcher.group(1),
                    lineHeight,
                    1,
                    offsetX,
                    lines.size() * lineHeight + offsetY,
                    imageWidth
            );
            images.add(image);
            // Ceiling division of image height plus offset. Height 30, offsetY 5 and lineHeight 14
            // give 48 / 14 = 3 lines; the loop then adds one more as a gap.
            int reservedLines = (image.getHeight() + offsetY + lineHeight - 1) / lineHeight;
            for (int i = 0; i < reservedLines + 1; i++) {
                lines.add(FormattedCharSequence.EMPTY);
            }
            end = matcher.end();
        }
        addText(text.substring(end), width, font, lines);
        return new ManualPage(lines, images, lineHeight);
    }

    private static void addText(String text, int width, Font font, List<FormattedCharSequence> lines) {
        if (!text.isEmpty()) {
            // Clamping the width to at least 1 keeps the wrap call from getting a zero or negative
            // width.
            lines.addAll(font.split(Component.literal(text), Math.max(1, width)));
        }
    }
}
