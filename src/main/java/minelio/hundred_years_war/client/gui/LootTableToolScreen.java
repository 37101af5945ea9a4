/*
 * The loot-table tool's screen for one block. It shows whether the block is a loot container,
 * its current loot table and, inside a placed building, whether it is marked as one of the
 * building's loot containers. The server's tables can be searched; a row sets that table (SET),
 * its details button opens LootTableDetailScreen, and Clear removes the table (CLEAR). Every
 * change comes back as a fresh state through onStateUpdated.
 */
package minelio.hundred_years_war.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.LootTableToolActionPacket;
import minelio.hundred_years_war.main.network.packets.LootTableToolStatePacket;

/**
 * Keeps no copy of the widgets between rebuilds: the filter and page fields carry the search text
 * and current page across rebuildWidgets, and init recreates every button from them and the latest
 * state.
 */
public class LootTableToolScreen extends HywPanelScreen {
    private static final int ROW_HEIGHT = 22;

    private final BlockPos targetPos;
    /**
     * Null until a state for this block is known, which makes contents show the loading text and
     * init show no rows.
     */
    private LootTableToolStatePacket state;
    private String filter = "";
    private int page;

    public LootTableToolScreen(BlockPos targetPos) {
        super(null, Component.translatable("gui.hundred_years_war.loot_table_tool.title"), 340, 280);
        this.targetPos = targetPos;
        // The cached packet can belong to a different block, so it is reused only when its
        // position matches; otherwise the screen waits for the server's answer.
        LootTableToolStatePacket cached = ClientPacketHandler.getLatestLootTableToolState();
        if (cached != null && targetPos.equals(cached.getTargetPos())) {
            state = cached;
        }
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    /**
     * Called with each fresh state for this block; the page is clamped because the new table list
     * may be shorter. Example: on page 3 with a list that now fills 2 pages, page becomes min(3,
     * 1) = 1; with no tables pages() is 0 and page becomes 0.
     */
    public void onStateUpdated(LootTableToolStatePacket packet) {
        state = packet;
        page = Math.min(page, Math.max(0, pages() - 1));
        rebuildWidgets();
    }

    /**
     * Case-insensitive substring match on the full id text (namespace and path), keeping the
     * server's order; a blank or all-space filter keeps every table. It is recomputed on each
     * call, so pages() and init always see the current filter.
     */
    private List<ResourceLocation> filtered() {
        if (state == null) {
            return List.of();
        }
        String needle = filter.trim().toLowerCase(Locale.ROOT);
        List<ResourceLocation> result = new ArrayList<>();
        for (ResourceLocation id : state.getAvailableLootTables()) {
            if (needle.isEmpty() || id.toString().toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(id);
            }
        }
        return result;
    }

    private int listTop() {
        // The list starts below the two status lines and the search box, which sits 36 down and is
        // 16 high.
        return UIStyle.getContentTop(top) + 56;
    }

    private int rowsPerPage() {
        // Rows that fit between the list top and the bottom button row, less a 4-pixel margin,
        // never fewer than one. Example: 180 pixels of space gives (180 - 4) / 22 = 8 rows.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - listTop() - 4) / ROW_HEIGHT);
    }

    private int pages() {
        // Rounds up. Example: 17 tables at 8 rows per page gives (17 + 7) / 8 = 3 pages; an empty
        // list gives 0.
        return (filtered().size() + rowsPerPage() - 1) / rowsPerPage();
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int right = UIStyle.getContentRight(left, panelWidth);
        EditBox search = addRenderableWidget(new EditBox(font, x, UIStyle.getContentTop(top) + 36, panelWidth - 24, 16,
                Component.translatable("gui.hundred_years_war.loot_table_tool.search")));
        search.setHint(Component.translatable("gui.hundred_years_war.loot_table_tool.search"));
        // The text is restored before the responder is set, so refilling the box after a rebuild
        // does not fire it.
        search.setValue(filter);
        search.setResponder(value -> {
            // Typing resets to the first page, since the old page may lie past the end of the
            // narrower list; unchanged values skip the rebuild.
            if (!value.equals(filter)) {
                filter = value;
                page = 0;
                rebuildWidgets();
            }
        });
        setInitialFocus(search);
        // Rows appear only for a loot container; for other blocks, or while loading, only the
        // search box and bottom buttons are built.
        if (state != null && state.isContainer()) {
            List<ResourceLocation> tables = filtered();
            int y = listTop();
            // Slice of the filtered list for this page. Example: page 1 with 8 rows shows indexes
            // 8 to 15, cut short at the list's end.
            int start = page * rowsPerPage();
            for (int i = start; i < Math.min(tables.size(), start + rowsPerPage()); i++) {
                ResourceLocation id = tables.get(i);
                // The row leaves 58 pixels on the right for the 54-wide details button and a
                // 4-pixel gap; the row of the table already set is inactive.
                button(x, y, right - x - 58, Component.literal(id.toString()),
                        () -> ClientPacketHandler.sendLootTableToolAction(LootTableToolActionPacket.Action.SET, targetPos, id))
                        .active = !id.equals(state.getCurrentLootTableId());
                button(right - 54, y, 54, Component.translatable("gui.hundred_years_war.loot_table_tool.details"),
                        () -> openDetails(id));
                y += ROW_HEIGHT;
            }
        }
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        // Paging buttons exist only with more than one page; "<" is inactive on the first page and
        // ">" on the last.
        if (pages() > 1) {
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        // Clear is inactive while loading and when the block has no table.
        button(x + 60, buttonY, 70, Component.translatable("gui.hundred_years_war.loot_table_tool.clear"),
                () -> ClientPacketHandler.sendLootTableToolAction(LootTableToolActionPacket.Action.CLEAR, targetPos, null))
                .active = state != null && state.getCurrentLootTableId() != null;
        button(right - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    /**
     * The detail screen gets this screen as parent, so closing it can return here; it is opened
     * before the request for its data is sent.
     */
    private void openDetails(ResourceLocation id) {
        minecraft.setScreen(new LootTableDetailScreen(this, targetPos, id));
        ClientPacketHandler.sendLootTableToolDetailsRequest(targetPos, id);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        label(g, Component.translatable("gui.hundred_years_war.loot_table_tool.target",
                targetPos.getX(), targetPos.getY(), targetPos.getZ()), x, y, w, RetroUIStyle.TEXT);
        // Checked in order: no state yet, not a container, no table, then the current table's id.
        Component status;
        if (state == null) {
            status = Component.translatable("ui.hundred_years_war.loading");
        } else if (!state.isContainer()) {
            status = Component.translatable("gui.hundred_years_war.loot_table_tool.not_container");
        } else if (state.getCurrentLootTableId() == null) {
            status = Component.translatable("gui.hundred_years_war.loot_table_tool.no_table");
        } else {
            status = Component.translatable("gui.hundred_years_war.loot_table_tool.current", state.getCurrentLootTableId().toString());
        }
        label(g, status, x, y + 12, w, RetroUIStyle.MUTED);
        // The marked or unmarked line appears only for blocks inside a placed building.
        if (state != null && state.isInPlacedBuilding()) {
            label(g, Component.translatable(state.isMarkedLootContainer()
                    ? "gui.hundred_years_war.loot_table_tool.marked" : "gui.hundred_years_war.loot_table_tool.unmarked"),
                    x, y + 24, w, RetroUIStyle.ACCENT);
        }
    }
}
