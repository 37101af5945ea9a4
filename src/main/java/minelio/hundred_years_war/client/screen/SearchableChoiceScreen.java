/*
 * Shows a paged, searchable list of choices read from a supplier, one button per item. Typing in
 * the search box stores the query, resets to the first page and rebuilds the rows, while the arrow
 * buttons move between pages. Every 20 ticks, and once on init, the refresh callback runs and the
 * rows are rebuilt from a fresh read of the supplier. Clicking a row checks that the item is still
 * present in the supplier before passing it to the choose callback.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class SearchableChoiceScreen<T> extends HywPanelScreen {
    /**
     * Read again on every rebuild and on every row click, so the list and the presence check
     * always see current data.
     */
    private final Supplier<List<T>> source;
    private final Function<T, Component> name;
    private final Consumer<T> choose;
    private final Runnable refresh;
    private final List<CustomButton> rows = new ArrayList<>();
    private final Component empty;
    private EditBox search;
    /**
     * Kept across init calls, so re-initialising the screen restores the typed search text.
     */
    private String query = "";
    private int page;
    private int ticks;
    /**
     * Starts at 1 so the page label reads "1 / 1" and the next button clamps correctly before the
     * first rebuild.
     */
    private int pages = 1;

    public SearchableChoiceScreen(Screen parent, Component title, Supplier<List<T>> source, Function<T, Component> name, Consumer<T> choose, Runnable refresh, Component empty) {
        super(parent, title, 360, 300);
        this.source = source;
        this.name = name;
        this.choose = choose;
        this.refresh = refresh;
        this.empty = empty;
    }

    @Override
    protected void init() {
        super.init();
        search = addRenderableWidget(new EditBox(font, left + 16, top + 32, panelWidth - 32, 18, Component.translatable("ui.hundred_years_war.search")));
        search.setMaxLength(64);
        search.setValue(query);
        search.setHint(Component.translatable("ui.hundred_years_war.search"));
        // The page goes back to 0 because a narrower filter can leave the current page beyond the
        // new last page.
        search.setResponder(value -> {query = value; page = 0; rebuildRows();});
        button(left + 16, top + panelHeight - 32, 28, Component.literal("‹"), () -> {page = Math.max(0, page - 1); rebuildRows();});
        // Clamped against the page count from the last rebuild.
        button(left + 48, top + panelHeight - 32, 28, Component.literal("›"), () -> {page = Math.min(pages - 1, page + 1); rebuildRows();});
        button(left + panelWidth - 94, top + panelHeight - 32, 78, text("back"), this::onClose);
        setInitialFocus(search);
        // Refresh runs before the first rebuild so the initial rows come from updated data.
        refresh.run();
        rebuildRows();
    }

    /**
     * Tags that both carry a UUID "Id" match by that id alone, so a refreshed copy with other
     * changed fields still counts as the same choice. Any other values fall back to
     * Objects.equals.
     */
    private boolean sameChoice(T current, T previous) {
        if (current instanceof CompoundTag currentTag && previous instanceof CompoundTag previousTag
                && currentTag.hasUUID("Id") && previousTag.hasUUID("Id")) {
            return currentTag.getUUID("Id").equals(previousTag.getUUID("Id"));
        }
        return Objects.equals(current, previous);
    }

    private void rebuildRows() {
        // Old row buttons must leave the widget list first, or each rebuild would stack
        // duplicates.
        rows.forEach(this::removeWidget);
        rows.clear();
        // A blank query gives an empty needle, and contains("") is true, so every entry passes the
        // filter.
        String needle = query.strip().toLowerCase(Locale.ROOT);
        List<T> entries = source.get().stream()
                .filter(value -> name.apply(value).getString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        // Rows per page, never below 1. With panelHeight 300 this is (300 - 104) / 24 = 8.
        int count = Math.max(1, (panelHeight - 104) / 24);
        // Ceiling division, for example 17 entries at 8 per page gives (17 + 7) / 8 = 3 pages. An
        // empty list still gives 1 page.
        pages = Math.max(1, (entries.size() + count - 1) / count);
        // Pulls the page back when a refresh or filter has shrunk the list.
        page = Math.min(page, pages - 1);
        for (int row = 0; row < count && page * count + row < entries.size(); row++) {
            T value = entries.get(page * count + row);
            rows.add(button(left + 16, top + 62 + row * 24, panelWidth - 32, name.apply(value), () -> {
                // The item may have left the supplier since its row was built, so choose runs only
                // if it is still there. The rows are rebuilt either way.
                if (source.get().stream().anyMatch(current -> sameChoice(current, value))) {
                    choose.accept(value);
                }
                rebuildRows();
            }));
        }
    }

    @Override
    public void tick() {
        if (++ticks % 20 == 0) {
            refresh.run();
            rebuildRows();
        }
    }

    @Override
    protected void contents(GuiGraphics g, int x, int y, float delta) {
        UIStyle.drawInsetBox(g, left + 12, top + 58, panelWidth - 24, panelHeight - 96);
        // No rows with a blank query shows the caller's empty text, and with a query shows the
        // no-results text.
        if (rows.isEmpty()) {
            label(g, query.isBlank() ? empty : text("no_results"), left + 18, top + 72, panelWidth - 36, 0xB8B8B8);
        }
        label(g, Component.literal((page + 1) + " / " + pages), left + 84, top + panelHeight - 26, panelWidth - 188, 0xB8B8B8);
    }
}
