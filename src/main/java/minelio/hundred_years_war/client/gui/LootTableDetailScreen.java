/*
 * What one loot table yields, as the server sampled it: for each item, how many of the sample
 * rolls produced it and the smallest and largest stack. Shown for the block the tool screen was
 * opened on; onDetailsUpdated fills it when the answer arrives.
 */
package minelio.hundred_years_war.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.HywPanelScreen;
import minelio.hundred_years_war.main.network.packets.LootTableToolDetailsPacket;

public class LootTableDetailScreen extends HywPanelScreen {
    private static final int ROW_HEIGHT = 20;

    private final BlockPos targetPos;
    private final ResourceLocation lootTableId;
    private LootTableToolDetailsPacket details;
    private int page;

    public LootTableDetailScreen(Screen parent, BlockPos targetPos, ResourceLocation lootTableId) {
        super(parent, Component.translatable("gui.hundred_years_war.loot_table_tool.details_title"), 320, 260);
        this.targetPos = targetPos;
        this.lootTableId = lootTableId;
        // A cached packet is reused only when both the block position and the table id match;
        // otherwise details stays null and the screen shows the loading line.
        LootTableToolDetailsPacket cached = ClientPacketHandler.getLatestLootTableToolDetails();
        if (cached != null && targetPos.equals(cached.getTargetPos()) && lootTableId.equals(cached.getLootTableId())) {
            details = cached;
        }
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public ResourceLocation getLootTableId() {
        return lootTableId;
    }

    /**
     * The page goes back to 0 because the new list may have fewer pages, and rebuildWidgets
     * recreates the paging buttons, whose presence depends on pages().
     */
    public void onDetailsUpdated(LootTableToolDetailsPacket packet) {
        details = packet;
        page = 0;
        rebuildWidgets();
    }

    private List<LootTableToolDetailsPacket.Entry> entries() {
        // With no details the list is empty, so pages() is 0 and no paging buttons are built.
        return details == null ? List.of() : details.getEntries();
    }

    private int rowsPerPage() {
        // The rows fit between the content top and the bottom button row, less the 30 pixels of
        // the two heading lines, with at least 1: 150 pixels give (150 - 30) / 20 = 6 rows.
        return Math.max(1, (UIStyle.getBottomButtonY(top, panelHeight) - UIStyle.getContentTop(top) - 30) / ROW_HEIGHT);
    }

    private int pages() {
        // Rounds up, so 13 entries at 6 rows give 3 pages and 0 entries give 0.
        return (entries().size() + rowsPerPage() - 1) / rowsPerPage();
    }

    @Override
    protected void init() {
        super.init();
        int x = UIStyle.getContentLeft(left);
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        // The arrow buttons are built only when there is more than one page. Their active flags
        // are set when they are built, and each press rebuilds the widgets so the flags follow the
        // new page.
        if (pages() > 1) {
            button(x, buttonY, 24, Component.literal("<"), () -> { page = Math.max(0, page - 1); rebuildWidgets(); }).active = page > 0;
            button(x + 28, buttonY, 24, Component.literal(">"), () -> { page = Math.min(pages() - 1, page + 1); rebuildWidgets(); }).active = page < pages() - 1;
        }
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.back"), this::onClose);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int w = panelWidth - 24;
        int y = UIStyle.getContentTop(top);
        label(g, Component.literal(lootTableId.toString()), x, y, w, RetroUIStyle.ACCENT);
        if (details == null) {
            label(g, Component.translatable("ui.hundred_years_war.loading"), x, y + 14, w, RetroUIStyle.MUTED);
            return;
        }
        // Only the divisor of the percentage is raised to at least 1, so a zero roll count cannot
        // divide by zero, while the heading still shows the raw count.
        int rolls = Math.max(1, details.getSampleRolls());
        label(g, Component.translatable("gui.hundred_years_war.loot_table_tool.sample_rolls", details.getSampleRolls()), x, y + 14, w, RetroUIStyle.MUTED);
        // Skips the two heading lines, which are the same 30 pixels that rowsPerPage reserves.
        y += 30;
        int start = page * rowsPerPage();
        List<LootTableToolDetailsPacket.Entry> entries = entries();
        for (int i = start; i < Math.min(entries.size(), start + rowsPerPage()); i++) {
            LootTableToolDetailsPacket.Entry entry = entries.get(i);
            ItemStack icon = new ItemStack(BuiltInRegistries.ITEM.get(entry.itemId()));
            g.renderItem(icon, x, y + 1);
            // The name gets w - 130 so it stops before the count column at w - 106 and the
            // percentage column at w - 60.
            label(g, icon.getHoverName(), x + 20, y + 5, w - 130, RetroUIStyle.TEXT);
            // Shows a single number when every stack had the same size, such as "3", and a range
            // such as "1-4" otherwise.
            String count = entry.minCount() == entry.maxCount() ? String.valueOf(entry.minCount())
                    : entry.minCount() + "-" + entry.maxCount();
            label(g, Component.literal(count), x + w - 106, y + 5, 40, RetroUIStyle.MUTED);
            // The share of rolls that produced the item, for example 37 of 200 rolls gives 18.5%.
            // Locale.ROOT keeps the decimal point the same in every locale.
            label(g, Component.literal(String.format(java.util.Locale.ROOT, "%.1f%%", 100.0 * entry.rollsWithItem() / rolls)),
                    x + w - 60, y + 5, 60, RetroUIStyle.TEXT);
            y += ROW_HEIGHT;
        }
    }
}
