/*
 * Shows a scrollable Minecraft GUI list of table-of-contents rows with indentation, expand markers
 * and selection highlighting, and sends mouse and keyboard input back to the owner through
 * callbacks. The owner fills it through setEntries, which measures the widest row and re-clamps
 * scrolling. The selected node is read from the supplier every time it is needed rather than
 * stored here. Row clicks go through activate, while clicks on a scrollbar track start a drag that
 * mouseDragged continues and mouseReleased ends. Every scroll change passes through setScroll, so
 * both offsets stay whole numbers within range.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class TableOfContentsWidget extends AbstractWidget {
    private static final int SCROLLBAR_SIZE = 5;
    private static final int SCROLLBAR_GAP = 2;
    private static final int ROW_PADDING = 5;
    private static final int INDENT_WIDTH = 8;
    private static final int EXPANDER_WIDTH = 8;

    private final float textScale;
    /**
     * Twenty font units scaled and rounded up, for example textScale 0.75 gives 15 px per row.
     */
    private final int rowHeight;
    private final Supplier<ManualNode> selected;
    private final Consumer<ManualNode> onSelect;
    private final BiConsumer<ManualNode, Boolean> onExpansion;
    /**
     * Immutable copy, empty until setEntries runs, so maxScrollY is 0 before then.
     */
    private List<ManualTableOfContentsEntry> entries = List.of();
    /**
     * Screen-pixel width of the widest row, never less than the viewport width.
     */
    private int contentWidth;
    private double scrollX;
    private double scrollY;
    private boolean draggingHorizontal;
    private boolean draggingVertical;
    /**
     * Distance from the thumb's leading edge to the point where it was grabbed, kept so the thumb
     * does not jump under the pointer while dragging.
     */
    private double dragOffset;

    public TableOfContentsWidget(
            final int x,
            final int y,
            final int width,
            final int height,
            final float textScale,
            final Supplier<ManualNode> selected,
            final Consumer<ManualNode> onSelect,
            final BiConsumer<ManualNode, Boolean> onExpansion
    ) {
        super(x, y, width, height, Component.translatable("ui.hundred_years_war.manual.toc"));
        this.textScale = textScale;
        this.rowHeight = (int) Math.ceil(20.0F * textScale);
        this.selected = selected;
        this.onSelect = onSelect;
        this.onExpansion = onExpansion;
    }

    /**
     * The viewport is inset 2 px on each side; the 4 subtracted in viewportWidth and
     * viewportHeight covers both insets.
     */
    private int viewportLeft() {
        return getX() + 2;
    }

    private int viewportTop() {
        return getY() + 2;
    }

    private int viewportWidth() {
        // Room for both scrollbars is always reserved, even when one is not needed; the floor of 1
        // keeps later divisions defined on tiny widgets. Example: width 120 gives 120-4-5-2 = 109.
        return Math.max(1, this.width - 4 - SCROLLBAR_SIZE - SCROLLBAR_GAP);
    }

    private int viewportHeight() {
        return Math.max(1, this.height - 4 - SCROLLBAR_SIZE - SCROLLBAR_GAP);
    }

    private int verticalTrackX() {
        return viewportLeft() + viewportWidth() + SCROLLBAR_GAP;
    }

    private int horizontalTrackY() {
        return viewportTop() + viewportHeight() + SCROLLBAR_GAP;
    }

    private double maxScrollX() {
        return Math.max(0, this.contentWidth - viewportWidth());
    }

    private double maxScrollY() {
        // Total row height minus what fits, for example 10 rows of 15 px in a 109 px viewport
        // gives 150-109 = 41; zero when everything fits.
        return Math.max(0, this.entries.size() * this.rowHeight - viewportHeight());
    }

    public double getHorizontalScroll() {
        return this.scrollX;
    }

    public double getScrollAmount() {
        return this.scrollY;
    }

    public void setScroll(final double horizontal, final double vertical) {
        // Flooring keeps rows and text on whole pixels; clamping keeps both offsets within 0 to
        // the current maximum.
        this.scrollX = Math.floor(Mth.clamp(horizontal, 0.0D, maxScrollX()));
        this.scrollY = Math.floor(Mth.clamp(vertical, 0.0D, maxScrollY()));
    }

    private int labelLeft(final ManualTableOfContentsEntry entry) {
        // Measured in unscaled font units: padding, one indent per depth level, plus the expander
        // column for expandable rows. Depth 2 and expandable gives 5+16+8 = 29.
        return ROW_PADDING + entry.depth() * INDENT_WIDTH + (entry.expandable() ? EXPANDER_WIDTH : 0);
    }

    private int rowRight(final ManualTableOfContentsEntry entry) {
        // Label end plus a 6-unit margin, scaled to screen pixels and rounded up, so it can be
        // compared with the viewport width.
        return (int) Math.ceil((labelLeft(entry) + Minecraft.getInstance().font.width(entry.title()) + 6) * this.textScale);
    }

    public void setEntries(final List<ManualTableOfContentsEntry> entries) {
        this.entries = List.copyOf(entries);
        // Starting from the viewport width keeps contentWidth from shrinking below it when every
        // label is short.
        this.contentWidth = viewportWidth();
        for (final ManualTableOfContentsEntry entry : entries) {
            this.contentWidth = Math.max(this.contentWidth, rowRight(entry));
        }
        // Re-clamps the current offsets, because a shorter or narrower list lowers both maximums.
        setScroll(this.scrollX, this.scrollY);
    }

    /**
     * Entries are matched by identity; if the node is not listed, nothing scrolls.
     */
    public void reveal(final ManualNode node) {
        for (int index = 0; index < this.entries.size(); index++) {
            if (this.entries.get(index).node() != node) {
                continue;
            }
            double vertical = this.scrollY;
            final int top = index * this.rowHeight;
            // Scrolls only as far as needed: up so the row's top is visible, or down so its bottom
            // is, and stays put if the row is already fully shown.
            if (top < vertical) {
                vertical = top;
            } else if (top + this.rowHeight > vertical + viewportHeight()) {
                vertical = top + this.rowHeight - viewportHeight();
            }
            // Aligns the label's right end with the viewport's right edge; for short labels the
            // result is negative and setScroll clamps it to 0.
            setScroll(rowRight(this.entries.get(index)) - viewportWidth(), vertical);
            return;
        }
    }

    private int thumbSize(final boolean horizontal) {
        final int viewport = horizontal ? viewportWidth() : viewportHeight();
        final double max = horizontal ? maxScrollX() : maxScrollY();
        // The thumb shrinks with the hidden amount but stays between 12 px and the full track.
        // Example: viewport 109, max 41 gives 109*109/150 = 79.
        return Math.min(viewport, Math.max(12, (int) ((double) viewport * viewport / (viewport + max))));
    }

    private int thumbStart(final boolean horizontal) {
        final int start = horizontal ? viewportLeft() : viewportTop();
        final int viewport = horizontal ? viewportWidth() : viewportHeight();
        final double max = horizontal ? maxScrollX() : maxScrollY();
        final double scroll = horizontal ? this.scrollX : this.scrollY;
        // Maps the scroll offset linearly onto the track's free travel; with max 41, scroll 41 and
        // travel 30 the thumb sits 30 px from the track start.
        return start + (max == 0.0D ? 0 : (int) ((viewport - thumbSize(horizontal)) * scroll / max));
    }

    /**
     * Returns -1 outside the viewport or below the last row; the row index includes the vertical
     * scroll.
     */
    private int rowAt(final double mouseX, final double mouseY) {
        if (mouseX < viewportLeft()
                || mouseX >= viewportLeft() + viewportWidth()
                || mouseY < viewportTop()
                || mouseY >= viewportTop() + viewportHeight()) {
            return -1;
        }
        final int index = (int) ((mouseY - viewportTop() + this.scrollY) / this.rowHeight);
        return index < this.entries.size() ? index : -1;
    }

    @Override
    protected void renderWidget(
            final GuiGraphics graphics,
            final int mouseX,
            final int mouseY,
            final float partialTick
    ) {
        UIStyle.drawInsetBox(graphics, getX(), getY(), this.width, this.height);
        final int left = viewportLeft();
        final int top = viewportTop();
        final int hovered = rowAt(mouseX, mouseY);
        // The outer scissor clips every row and highlight to the viewport.
        graphics.enableScissor(left, top, left + viewportWidth(), top + viewportHeight());
        final int first = (int) (this.scrollY / this.rowHeight);
        // Only rows that intersect the viewport are drawn: first is the floor of scroll over row
        // height, last is exclusive, rounded up and capped at the list size.
        final int last = Math.min(this.entries.size(), (int) Math.ceil((this.scrollY + viewportHeight()) / this.rowHeight));
        for (int i = first; i < last; i++) {
            final ManualTableOfContentsEntry entry = this.entries.get(i);
            final int y = top + i * this.rowHeight - (int) this.scrollY;
            // Selection is compared by identity against the supplier's current value.
            final boolean current = entry.node() == this.selected.get();
            if (current || hovered == i) {
                graphics.fill(left, y, left + viewportWidth(), y + this.rowHeight, current ? 0x665F849C : 0x30FFFFFF);
            }
            if (current) {
                // A 2 px accent bar at the left edge marks the selected row.
                graphics.fill(left, y, left + 2, y + this.rowHeight, 0xFFF0F0F0);
            }
            // Centers the 9-unit font height, scaled, within the row, at least 1 px below the row
            // top.
            final int textY = y + Math.max(1, (this.rowHeight - (int) Math.ceil(9.0F * this.textScale)) / 2);
            // The inner scissor starts 3 px in, so labels scrolled to the left never cover the
            // accent bar; it is closed again after each row.
            graphics.enableScissor(left + 3, top, left + viewportWidth(), top + viewportHeight());
            graphics.pose().pushPose();
            // The pose translates by the horizontal scroll in screen pixels and then scales, so
            // the x positions below are in unscaled font units.
            graphics.pose().translate(left - (int) this.scrollX, textY, 0.0F);
            graphics.pose().scale(this.textScale, this.textScale, 1.0F);
            final int color = current || hovered == i ? 0xFFF0F0F0 : 0xFFB8B8B8;
            if (entry.expandable()) {
                // The plus or minus glyph sits in the expander column between the indent and
                // labelLeft.
                graphics.drawString(Minecraft.getInstance().font, entry.expanded() ? "-" : "+", ROW_PADDING + entry.depth() * INDENT_WIDTH, 0, color, false);
            }
            graphics.drawString(Minecraft.getInstance().font, entry.title(), labelLeft(entry), 0, color, false);
            graphics.pose().popPose();
            graphics.disableScissor();
        }
        // An empty list shows a placeholder message instead of rows.
        if (this.entries.isEmpty()) {
            UIStyle.drawScrollingClippedString(
                    graphics,
                    Minecraft.getInstance().font,
                    Component.translatable("ui.hundred_years_war.manual.no_results"),
                    left + ROW_PADDING - 1,
                    top + ROW_PADDING,
                    viewportWidth() - ROW_PADDING - 3,
                    0xFFB8B8B8,
                    this.textScale
            );
        }
        // Closes the outer scissor before the scrollbars, which lie outside the viewport.
        graphics.disableScissor();
        drawScrollbar(graphics, true);
        drawScrollbar(graphics, false);
    }

    private void drawScrollbar(final GuiGraphics graphics, final boolean horizontal) {
        final int x = horizontal ? viewportLeft() : verticalTrackX();
        final int y = horizontal ? horizontalTrackY() : viewportTop();
        final int w = horizontal ? viewportWidth() : SCROLLBAR_SIZE;
        final int h = horizontal ? SCROLLBAR_SIZE : viewportHeight();
        graphics.fill(x, y, x + w, y + h, 0xFF282828);
        // The thumb is dimmed on an axis that cannot scroll.
        final int color = (horizontal ? maxScrollX() : maxScrollY()) == 0.0D
                ? 0xFF484848
                : isHoveredOrFocused() ? 0xFFF0F0F0 : 0xFFB8B8B8;
        if (horizontal) {
            graphics.fill(thumbStart(true), y, thumbStart(true) + thumbSize(true), y + h, color);
        } else {
            graphics.fill(x, thumbStart(false), x + w, thumbStart(false) + thumbSize(false), color);
        }
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Only the left button is handled; any left click inside the widget is consumed, even one
        // that hits no row or track.
        if (!this.active || !this.visible || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // Hits are tested against each track's rectangle, so the corner square between the two
        // tracks starts no drag.
        this.draggingHorizontal = mouseX >= viewportLeft() && mouseX < viewportLeft() + viewportWidth()
                && mouseY >= horizontalTrackY() && mouseY < horizontalTrackY() + SCROLLBAR_SIZE;
        this.draggingVertical = mouseX >= verticalTrackX() && mouseX < verticalTrackX() + SCROLLBAR_SIZE
                && mouseY >= viewportTop() && mouseY < viewportTop() + viewportHeight();
        if (this.draggingHorizontal || this.draggingVertical) {
            final double pointer = this.draggingHorizontal ? mouseX : mouseY;
            final int start = thumbStart(this.draggingHorizontal);
            final int size = thumbSize(this.draggingHorizontal);
            // Grabbing the thumb keeps the grab point; clicking elsewhere on the track centers the
            // thumb on the pointer, and the view jumps there at once.
            this.dragOffset = pointer >= start && pointer < start + size ? pointer - start : size / 2.0D;
            dragThumb(pointer, this.draggingHorizontal);
        } else {
            final int index = rowAt(mouseX, mouseY);
            if (index >= 0) {
                playDownSound(Minecraft.getInstance().getSoundManager());
                activate(this.entries.get(index));
            }
        }
        return true;
    }

    /**
     * Expandable entries only toggle their expansion and are never selected through this path;
     * other entries are selected.
     */
    private void activate(final ManualTableOfContentsEntry entry) {
        if (entry.expandable()) {
            this.onExpansion.accept(entry.node(), !entry.expanded());
        } else {
            this.onSelect.accept(entry.node());
        }
    }

    private void dragThumb(final double pointer, final boolean horizontal) {
        final int start = horizontal ? viewportLeft() : viewportTop();
        final int travel = (horizontal ? viewportWidth() : viewportHeight()) - thumbSize(horizontal);
        // When the thumb fills the track there is no travel and dividing by it would be
        // meaningless.
        if (travel <= 0) {
            return;
        }
        // The fraction of travel covered, which setScroll clamps. Example: pointer 15 px past
        // start plus dragOffset with travel 30 gives 0.5, that is half the maximum scroll.
        final double amount = (pointer - start - this.dragOffset) / travel;
        if (horizontal) {
            setScroll(amount * maxScrollX(), this.scrollY);
        } else {
            setScroll(this.scrollX, amount * maxScrollY());
        }
    }

    @Override
    public boolean mouseDragged(
            final double mouseX,
            final double mouseY,
            final int button,
            final double dx,
            final double dy
    ) {
        // No bounds check here, so a started drag keeps working after the pointer leaves the
        // widget.
        if (button == 0 && (this.draggingHorizontal || this.draggingVertical)) {
            dragThumb(this.draggingHorizontal ? mouseX : mouseY, this.draggingHorizontal);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        if (button != 0) {
            return false;
        }
        final boolean dragging = this.draggingHorizontal || this.draggingVertical;
        // Both drag flags are cleared on any left release; true is returned only when a drag
        // actually ended.
        this.draggingHorizontal = this.draggingVertical = false;
        return dragging;
    }

    @Override
    public boolean mouseScrolled(
            final double mouseX,
            final double mouseY,
            final double horizontalAmount,
            final double delta
    ) {
        if (!this.active || !this.visible || !isMouseOver(mouseX, mouseY) || delta == 0.0D && horizontalAmount == 0.0D) {
            return false;
        }
        // With Shift held, the vertical wheel moves horizontally instead.
        final double horizontal = horizontalAmount + (Screen.hasShiftDown() ? delta : 0.0D);
        // Each wheel step moves three rows' height; positive amounts lower the offset, toward the
        // top or left.
        setScroll(this.scrollX - horizontal * this.rowHeight * 3.0D, this.scrollY - (Screen.hasShiftDown() ? 0.0D : delta * this.rowHeight * 3.0D));
        return true;
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // Keys are handled only while focused and while there is at least one row.
        if (!isFocused() || this.entries.isEmpty()) {
            return false;
        }
        // Index of the selected row, or -1 when the selection is not listed; if the node appears
        // more than once, the last match wins.
        int index = -1;
        for (int i = 0; i < this.entries.size(); i++) {
            if (this.entries.get(i).node() == this.selected.get()) {
                index = i;
            }
        }
        // With no listed selection the first row acts as current, and Up or Down then select row
        // 0.
        final ManualTableOfContentsEntry entry = this.entries.get(Math.max(0, index));
        switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> this.onSelect.accept(this.entries.get(Math.max(0, index - 1)).node());
            case GLFW.GLFW_KEY_DOWN -> this.onSelect.accept(this.entries.get(Math.min(this.entries.size() - 1, index + 1)).node());
            case GLFW.GLFW_KEY_HOME -> this.onSelect.accept(this.entries.get(0).node());
            case GLFW.GLFW_KEY_END -> this.onSelect.accept(this.entries.get(this.entries.size() - 1).node());
            // Page keys scroll by one viewport height without changing the selection.
            case GLFW.GLFW_KEY_PAGE_UP -> setScroll(this.scrollX, this.scrollY - viewportHeight());
            case GLFW.GLFW_KEY_PAGE_DOWN -> setScroll(this.scrollX, this.scrollY + viewportHeight());
            case GLFW.GLFW_KEY_RIGHT -> {
                // Right expands a collapsed entry; on an already expanded entry it moves to the
                // next row, its first child.
                if (entry.expandable() && !entry.expanded()) {
                    this.onExpansion.accept(entry.node(), true);
                } else if (entry.expanded() && index + 1 < this.entries.size()) {
                    this.onSelect.accept(this.entries.get(index + 1).node());
                }
            }
            case GLFW.GLFW_KEY_LEFT -> {
                // Left collapses an expanded entry; otherwise it selects the parent node, if there
                // is one.
                if (entry.expandable() && entry.expanded()) {
                    this.onExpansion.accept(entry.node(), false);
                } else if (entry.node().hasParent()) {
                    this.onSelect.accept(entry.node().getParent());
                }
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> activate(entry);
            // Unhandled keys return false so other listeners can use them.
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        // Narration reads the widget title, then the selected entry with its expanded or collapsed
        // state, then a usage hint.
        output.add(NarratedElementType.TITLE, getMessage());
        for (final ManualTableOfContentsEntry entry : this.entries) {
            if (entry.node() != this.selected.get()) {
                continue;
            }
            // The title is copied before appending, so the entry's own title stays unchanged.
            Component title = entry.title().copy();
            if (entry.expandable()) {
                title = title.copy().append(" ").append(Component.translatable(entry.expanded()
                        ? "ui.hundred_years_war.manual.expanded"
                        : "ui.hundred_years_war.manual.collapsed"));
            }
            output.add(NarratedElementType.TITLE, title);
            break;
        }
        output.add(NarratedElementType.USAGE, Component.translatable("ui.hundred_years_war.manual.tree_help"));
    }
}
