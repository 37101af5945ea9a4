/*
 * Base for attribute editor screens that show a searchable, scrolling list of keys. Subclasses
 * supply the entries, their names and values, the details action, a footer and a status line. init
 * rebuilds the search box and the list, keeping the search text and scroll position across
 * re-initialisation such as a resize. refreshList filters entries case-insensitively by key or by
 * display name and rebuilds rows only when the result changes. Each row shows a name, marked "* "
 * when changed, a value line, and a 40px details button.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public abstract class AttributeEditorListScreen extends AttributeEditorScreen {
    /**
     * Sets the list's item height, its minimum height and the mouse-wheel step.
     */
    private static final int ROW_HEIGHT = 24;

    /**
     * Kept as a field so that the filter survives when init rebuilds the widgets.
     */
    private String searchText = "";
    private List<String> filtered = List.of();
    private AttributeList list;

    protected AttributeEditorListScreen(Screen parent, Component title, boolean spawnPointStyle) {
        super(parent, title, spawnPointStyle, spawnPointStyle ? 300 : 320, spawnPointStyle ? 220 : 240);
    }

    protected abstract List<String> entries();
    protected abstract Component entryName(String key);
    protected abstract Component entryValue(String key);
    protected abstract void openDetails(String key);
    protected Component detailLabel() { return tr("details"); }
    protected boolean canEdit() { return true; }
    protected boolean changed(String key) { return false; }
    protected abstract void addFooter();
    protected Component status() { return Component.empty(); }

    @Override
    protected void init() {
        // Captures the old list's scroll before it is replaced, so the position can be restored
        // after the rebuild.
        double scroll = list == null ? 0 : list.getScrollAmount();
        super.init();

        EditBox search = new EditBox(font, left + 10, top + 26, panelWidth - 20, 18, tr("search"));
        search.setMaxLength(128);
        search.setHint(tr("search"));
        search.setValue(searchText);
        // Any edit to the search text jumps the list back to the top before filtering.
        search.setResponder(value -> {
            searchText = value;
            if (list != null) list.setScrollAmount(0);
            refreshList();
        });
        addRenderableWidget(search);

        // The list fills the panel between the search box and the footer but is never shorter than
        // one row; panelHeight 220 gives 124px.
        list = new AttributeList(left + 10, top + 52, panelWidth - 20, Math.max(ROW_HEIGHT, panelHeight - 96));
        addRenderableWidget(list);
        // Cleared so that refreshList always fills the new list, even when the matches equal the
        // previous result.
        filtered = List.of();
        addFooter();
        refreshList();
        // Clamps the restored scroll to the new list's maximum, which may be smaller after a
        // resize or a new filter.
        list.setScrollAmount(Math.max(0, Math.min(scroll, list.getMaxScroll())));
    }

    protected final void refreshList() {
        if (list == null) return;
        // An empty query matches every entry, because any string contains "".
        String query = searchText.toLowerCase(Locale.ROOT);
        List<String> matches = entries().stream()
                .filter(key -> key.toLowerCase(Locale.ROOT).contains(query)
                        || entryName(key).getString().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        // Unchanged results keep the existing rows, their buttons and the scroll position.
        if (!matches.equals(filtered)) {
            filtered = matches;
            list.updateEntries(matches);
        }
        // Button enablement is reapplied on every refresh, so a change in canEdit takes effect
        // without rebuilding rows.
        for (AttributeRow row : list.children()) row.details.active = canEdit();
    }

    @Override
    protected void contents(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The inset box is 2px larger than the list on each side.
        UIStyle.drawInsetBox(graphics, left + 8, top + 50, panelWidth - 16, Math.max(ROW_HEIGHT, panelHeight - 96) + 4);
        label(graphics, status(), left + 10, top + panelHeight - 37, panelWidth - 20, textColor());
    }

    private class AttributeList extends ContainerObjectSelectionList<AttributeRow> {
        AttributeList(int x, int y, int width, int height) {
            super(AttributeEditorListScreen.this.minecraft, width, height, y, ROW_HEIGHT);
            setX(x);
        }
        @Override protected void renderListBackground(GuiGraphics graphics) {}
        @Override protected void renderListSeparators(GuiGraphics graphics) {}
        @Override protected int getScrollbarPosition() { return getX() + width - 6; }
        @Override public int getRowLeft() { return getX() + 2; }
        /**
         * Row width leaves 12px on the right for the scrollbar placed 6px from the edge.
         */
        @Override public int getRowWidth() { return width - 12; }
        void updateEntries(List<String> keys) {
            double scroll = getScrollAmount();
            replaceEntries(keys.stream().map(AttributeRow::new).toList());
            // Keeps the scroll position across the replacement, clamped to the new maximum.
            setScrollAmount(Math.max(0, Math.min(scroll, getMaxScroll())));
        }
        @Override public boolean mouseScrolled(double x, double y, double horizontal, double delta) {
            if (!isMouseOver(x, y)) return false;
            // One wheel notch moves half a row; a delta of 1 scrolls 12px up, clamped to the
            // list's range.
            setScrollAmount(Math.max(0, Math.min(getMaxScroll(), getScrollAmount() - delta * ROW_HEIGHT / 2)));
            return true;
        }
    }

    private class AttributeRow extends ContainerObjectSelectionList.Entry<AttributeRow> {
        private final String key;
        private final Button details;

        AttributeRow(String key) {
            this.key = key;
            // The button is created at 0,0 and placed by render, because row positions change as
            // the list scrolls.
            this.details = new AttributeEditorButton(0, 0, 40, 20, detailLabel(), () -> openDetails(key));
            details.setTooltip(Tooltip.create(entryName(key)));
            details.active = canEdit();
        }
        @Override public List<? extends GuiEventListener> children() { return List.of(details); }
        @Override public List<? extends NarratableEntry> narratables() { return List.of(details); }

        @Override
        public void render(GuiGraphics graphics, int index, int y, int x, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float delta) {
            // The hover highlight stops 44px short of the right edge, leaving the details button
            // uncovered.
            if (hovered) graphics.fill(x, y, x + width - 44, y + ROW_HEIGHT - 1, 0x40FFFFFF);
            label(graphics, Component.literal(changed(key) ? "* " : "").append(entryName(key)), x + 2, y + 1, width - 48, 0xFFF0F0F0);
            label(graphics, entryValue(key), x + 2, y + 12, width - 48, 0xFFA0A0A0);
            details.setX(x + width - 40);
            details.setY(y);
            // Outside the list the button gets an off-screen mouse position, so rows scrolled past
            // the list's edge do not show a hover state.
            boolean inList = list.isMouseOver(mouseX, mouseY);
            details.render(graphics, inList ? mouseX : -1, inList ? mouseY : -1, delta);
        }
    }
}
