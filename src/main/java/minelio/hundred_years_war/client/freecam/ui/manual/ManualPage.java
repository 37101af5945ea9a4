/*
 * A laid-out manual page: wrapped text lines, with images positioned in page coordinates, at a
 * fixed line height. Only the lines and images that overlap a requested vertical range are drawn,
 * which lets a scrolling view skip everything off screen.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class ManualPage {
    private final List<FormattedCharSequence> wrappedContent;

    private final List<ManualImage> images;

    private final int contentHeight;

    private final int lineHeight;

    public ManualPage(List<FormattedCharSequence> wrappedContent, List<ManualImage> images, int lineHeight) {
        this.wrappedContent = wrappedContent;
        this.images = images;
        // Height comes from the line count alone. This works because the parser has already added
        // blank lines covering each image.
        this.contentHeight = wrappedContent.size() * lineHeight;
        this.lineHeight = lineHeight;
    }

    public List<ManualImage> getImages() {
        return this.images;
    }

    public List<FormattedCharSequence> getWrappedContent() {
        return this.wrappedContent;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public void render(GuiGraphics guiGraphics, int x, int y, int color) {
        this.renderVisible(guiGraphics, x, y, color, 0, this.contentHeight);
    }

    public void renderVisible(
            GuiGraphics guiGraphics, int x, int y, int color, int visibleTop, int visibleBottom
    ) {
        Font font = Minecraft.getInstance().font;
        int firstLine = Math.max(0, visibleTop / this.lineHeight);
        int lastLine = Math.min(this.wrappedContent.size(), visibleBottom / this.lineHeight + 1);
        for (int i = firstLine; i < lastLine; i++) {
            UIStyle.drawString(
                    guiGraphics,
                    font,
                    this.wrappedContent.get(i),
                    x,
                    y + i * this.lineHeight,
                    color,
                    false
            );
        }
        for (ManualImage image : this.images) {
            // An image is drawn when its vertical span touches the range. Its offsetY is measured
            // from the page top, in the same units as the range.
            if (image.getOffsetY() + image.getHeight() >= visibleTop && image.getOffsetY() <= visibleBottom) {
                image.render(guiGraphics, x, y);
            }
        }
    }

    public void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        for (ManualImage image : this.images) {
            image.renderTooltip(guiGraphics, mouseX, mouseY, x, y);
        }
    }
}
