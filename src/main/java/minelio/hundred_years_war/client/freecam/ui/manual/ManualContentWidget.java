/*
 * Shows one manual page in a scrollable, focusable box. setContent lays the page out at a width
 * divided by the text scale, and rendering scales it back up. Scroll is kept in screen pixels and
 * is always clamped to 0..maxScroll by setScroll, which every input path goes through. Mouse
 * wheel, scrollbar dragging and arrow, page, home and end keys all change that one value. The
 * thumb position and size are worked out from it on each frame.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class ManualContentWidget extends AbstractWidget {

    private static final int PADDING = 8;

    private static final int LINE_HEIGHT = 14;

    private ManualPage content;

    /**
     * Set from setContent; every scroll step and the content height are multiplied by it.
     */
    private float textScale = 1.0f;

    /**
     * Screen pixels from the top, in the range 0..maxScroll().
     */
    private double scroll;

    private boolean draggingScrollbar;

    /**
     * Distance from the thumb's top to the grab point, so the thumb does not jump under the cursor
     * while it is dragged.
     */
    private double dragOffset;

    public ManualContentWidget(int x, int y, int width, int height, Component title) {
        super(x, y, width, height, title);
    }

    public void setContent(Component title, Component text, float scale) {
        this.setMessage(title);
        this.textScale = scale;
        // Subtracts both paddings and the 8-pixel scrollbar column, then divides by the scale.
        // Width 200 at scale 0.5 lays out at (200-16-8)/0.5 = 352 units.
        int textWidth = Math.max(1, (int) ((this.width - PADDING * 2 - 8) / scale));
        this.content = ManualContentParser.layoutContent(
                text,
                textWidth,
                Minecraft.getInstance().font,
                LINE_HEIGHT
        );
        // Re-clamps the old scroll to the new content's range.
        this.setScroll(this.scroll);
    }

    private int viewportHeight() {
        return Math.max(1, this.height - PADDING * 2);
    }

    /**
     * Content height is in unscaled units, so it is scaled before the viewport is subtracted. The
     * result is 0 when the content fits or none is set.
     */
    private double maxScroll() {
        return this.content == null
                ? 0
                : Math.max(0, this.content.getContentHeight() * this.textScale - this.viewportHeight());
    }

    private void setScroll(double value) {
        this.scroll = Mth.clamp(value, 0, this.maxScroll());
    }

    /**
     * Returns 0 rather than dividing by zero when there is nothing to scroll.
     */
    public double getScrollFraction() {
        return this.maxScroll() == 0 ? 0 : this.scroll / this.maxScroll();
    }

    public void setScrollFraction(double fraction) {
        this.setScroll(fraction * this.maxScroll());
    }

    private int trackTop() {
        return this.getY() + PADDING;
    }

    /**
     * The thumb is proportional to the visible share: viewport 100 and maxScroll 300 give
     * 100*100/400 = 25. It is at least 16 and never taller than the track.
     */
    private int thumbHeight() {
        double fullHeight = this.viewportHeight() + this.maxScroll();
        return Math.min(
                this.viewportHeight(),
                Math.max(16, (int) (this.viewportHeight() * this.viewportHeight() / fullHeight))
        );
    }

    private int thumbTop() {
        // The thumb travels over the track length minus its own height, in proportion to the
        // scroll fraction.
        return this.trackTop() + (int) ((this.viewportHeight() - this.thumbHeight()) * this.getScrollFraction());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UIStyle.drawInsetBox(graphics, this.getX(), this.getY(), this.width, this.height);
        if (this.isFocused()) {
            graphics.renderOutline(this.getX(), this.getY(), this.width, this.height, 0xFFF0F0F0);
        }
        if (this.content == null) return;
        // The scissor's right edge stops 9 pixels short, so the text is clipped before the
        // scrollbar column.
        graphics.enableScissor(
                this.getX() + 1, this.getY() + PADDING,
                this.getX() + this.width - 9, this.getY() + this.height - PADDING
        );
        graphics.pose().pushPose();
        // The translation by -scroll comes before scale, so scroll stays in screen pixels. The
        // visible range passed below is divided back into unscaled content units.
        graphics.pose().translate(this.getX() + PADDING, this.getY() + PADDING - this.scroll, 0);
        graphics.pose().scale(this.textScale, this.textScale, 1);
        this.content.renderVisible(graphics, 0, 0, 0xFFF0F0F0, (int) (this.scroll / this.textScale),
                (int) Math.ceil((this.scroll + this.viewportHeight()) / this.textScale));
        graphics.pose().popPose();
        graphics.disableScissor();
        if (this.maxScroll() > 0) {
            int x = this.getX() + this.width - 7;
            graphics.fill(x, this.trackTop(), x + 3, this.trackTop() + this.viewportHeight(), 0xFF383838);
            graphics.fill(x, this.thumbTop(), x + 3, this.thumbTop() + this.thumbHeight(),
                    this.isHoveredOrFocused() ? 0xFFF0F0F0 : 0xFFB8B8B8);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double delta) {
        if (!this.visible || !this.isMouseOver(mouseX, mouseY)) return false;
        if (delta != 0) {
            // One wheel notch moves three scaled lines.
            this.setScroll(this.scroll - delta * LINE_HEIGHT * this.textScale * 3);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.visible || !this.active || button != 0 || !this.isMouseOver(mouseX, mouseY)) return false;
        // Only the rightmost 10 pixels start a drag. Any left click inside the box is still
        // consumed below.
        if (this.maxScroll() > 0 && mouseX >= this.getX() + this.width - 10) {
            this.draggingScrollbar = true;
            // A press on the thumb keeps the grab point; a press elsewhere on the track centres
            // the thumb on the cursor.
            this.dragOffset = mouseY >= this.thumbTop() && mouseY <= this.thumbTop() + this.thumbHeight()
                    ? mouseY - this.thumbTop() : this.thumbHeight() / 2.0;
            this.dragThumb(mouseY);
        }
        return true;
    }

    private void dragThumb(double mouseY) {
        int travel = this.viewportHeight() - this.thumbHeight();
        // Maps the thumb top linearly onto scroll: with a travel of 75, a thumb 30 pixels below
        // the track gives 30/75 of maxScroll. setScroll clamps any overshoot.
        if (travel > 0) this.setScroll((mouseY - this.trackTop() - this.dragOffset) / travel * this.maxScroll());
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button != 0 || !this.draggingScrollbar) return false;
        this.dragThumb(mouseY);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Reports the release as handled only when it ends a scrollbar drag.
        boolean wasDragging = this.draggingScrollbar;
        this.draggingScrollbar = false;
        return wasDragging;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!this.isFocused() || !this.visible) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> this.setScroll(this.scroll - LINE_HEIGHT * this.textScale);
            case GLFW.GLFW_KEY_DOWN -> this.setScroll(this.scroll + LINE_HEIGHT * this.textScale);
            // Page keys move by one viewport less one line, so one line stays in view across the
            // jump.
            case GLFW.GLFW_KEY_PAGE_UP -> this.setScroll(this.scroll - this.viewportHeight() + LINE_HEIGHT * this.textScale);
            case GLFW.GLFW_KEY_PAGE_DOWN, GLFW.GLFW_KEY_SPACE -> this.setScroll(this.scroll + this.viewportHeight() - LINE_HEIGHT * this.textScale);
            case GLFW.GLFW_KEY_HOME -> this.setScroll(0);
            case GLFW.GLFW_KEY_END -> this.setScroll(this.maxScroll());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, this.getMessage());
        output.add(NarratedElementType.USAGE, Component.translatable("ui.hundred_years_war.manual.reading_help"));
    }
}
