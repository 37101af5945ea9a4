/*
 * Screen of a warehouse control block. The items stored in the warehouse's storage blocks are
 * listed as a scrollable 9 x 3 grid above the player inventory, from WarehouseDataSyncPacket
 * (updateItemData and updateSortState). Clicking an item requests it (shift for a stack, right
 * click for half). Side buttons cycle the sort key and order, deposit the carried stack or the
 * inventory, and open the range editor.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlScreenHandler;
import minelio.hundred_years_war.main.network.packets.warehouse.WarehouseItemData;

/**
 * The grid index scrollRow * 9 + row * 9 + column is used both for drawing in renderBg and for hit
 * testing in cellAt. The items list, capacity and sort state change only through the two update
 * methods.
 */
public class WarehouseControlScreen extends AbstractContainerScreen<WarehouseControlScreenHandler> {
    /**
     * The vanilla chest texture is used in two slices: the top part covers the 3 item rows, and
     * the part from v = 126 covers the player inventory.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
    private static final int COLUMNS = 9;
    private static final int ROWS = 3;
    private static final int GRID_X = 8;
    private static final int GRID_Y = 18;
    private static final int CELL = 18;
    private static final int LABEL_COLOR = 4210752;

    private List<WarehouseItemData> items = new ArrayList<>();
    private int totalCapacity;
    private int usedCapacity;
    /**
     * These defaults are shown until updateSortState arrives. The sort buttons only send a
     * request; their labels change when new sort state comes back through updateSortState.
     */
    private String sortType = "name";
    private boolean sortAscending = true;
    /**
     * First visible grid row, kept within 0..maxScrollRow().
     */
    private int scrollRow;
    private Button sortTypeButton;
    private Button sortOrderButton;

    public WarehouseControlScreen(WarehouseControlScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.inventoryLabelY = 72;
    }

    public void updateItemData(List<WarehouseItemData> displayItems, int totalCapacity, int usedCapacity) {
        // Keeps its own copy, so later changes to the caller's list do not affect the grid.
        this.items = new ArrayList<>(displayItems);
        this.totalCapacity = totalCapacity;
        this.usedCapacity = usedCapacity;
        // Clamps the scroll when the list shrinks. With 40 items (5 rows, max scroll 2) at scroll
        // 2, an update to 20 items (3 rows, max scroll 0) resets the scroll to 0 instead of
        // leaving blank rows.
        scrollRow = Math.min(scrollRow, maxScrollRow());
    }

    public void updateSortState(String sortType, boolean ascending) {
        this.sortType = sortType;
        this.sortAscending = ascending;
        // The buttons are null until init runs. Both are assigned together, so checking one is
        // enough.
        if (sortTypeButton != null) {
            sortTypeButton.setMessage(sortTypeLabel());
            sortOrderButton.setMessage(sortOrderLabel());
        }
    }

    private Component sortTypeLabel() {
        // The label is the translation under a key that ends with the sort type string as
        // received.
        return Component.translatable("ui.hundred_years_war.warehouse_control.sort." + sortType);
    }

    private Component sortOrderLabel() {
        return Component.literal(sortAscending ? "\u2191" : "\u2193");
    }

    private int maxScrollRow() {
        // Ceiling rows: 28 items fill 4 rows, so the most the grid can scroll is 1 row.
        int rows = (items.size() + COLUMNS - 1) / COLUMNS;
        return Math.max(0, rows - ROWS);
    }

    @Override
    protected void init() {
        super.init();
        // The side buttons sit 4 px to the right of the panel and are stacked 22 px apart.
        int x = leftPos + imageWidth + 4;
        int y = topPos + 4;
        sortTypeButton = addRenderableWidget(Button.builder(sortTypeLabel(),
                b -> ClientPacketHandler.sendWarehouseSortChange(menu.getBlockPos(), true, false)).bounds(x, y, 56, 18).build());
        sortOrderButton = addRenderableWidget(Button.builder(sortOrderLabel(),
                b -> ClientPacketHandler.sendWarehouseSortChange(menu.getBlockPos(), false, true)).bounds(x, y + 22, 56, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.warehouse_control.deposit"),
                b -> ClientPacketHandler.sendWarehouseItemDeposit(menu.getBlockPos())).bounds(x, y + 44, 56, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.warehouse_control.range"), b -> {
            WarehouseControlBlockEntity warehouse = menu.getBlockEntity();
            if (warehouse != null) {
                minecraft.setScreen(new WarehouseControlRangeScreen(warehouse));
            }
        }).bounds(x, y + 66, 56, 18).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        int index = cellAt(mouseX, mouseY);
        // Over a filled grid cell, the stored item's tooltip replaces the usual slot tooltip.
        if (index >= 0) {
            graphics.renderTooltip(font, items.get(index).getItem(), mouseX, mouseY);
        } else {
            renderTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, ROWS * CELL + 17);
        // The lower slice starts right under the item rows, at 3 * 18 + 17 = 71.
        graphics.blit(TEXTURE, leftPos, topPos + ROWS * CELL + 17, 0, 126, imageWidth, 96);
        int start = scrollRow * COLUMNS;
        // Draws at most 27 entries, starting at scrollRow * 9, and stops early at the end of the
        // list.
        for (int i = 0; i < ROWS * COLUMNS && start + i < items.size(); i++) {
            WarehouseItemData data = items.get(start + i);
            int x = leftPos + GRID_X + (i % COLUMNS) * CELL;
            int y = topPos + GRID_Y + (i / COLUMNS) * CELL;
            graphics.renderItem(data.getItem(), x, y);
            String count = compactCount(data.getCount());
            graphics.pose().pushPose();
            // The count is lifted to z 200 so it is drawn over the item model.
            graphics.pose().translate(0, 0, 200);
            // The count is right-aligned to the cell's edge at x + 17.
            graphics.drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFF, true);
            graphics.pose().popPose();
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, LABEL_COLOR, false);
        String capacity = usedCapacity + "/" + totalCapacity;
        graphics.drawString(font, capacity, imageWidth - 8 - font.width(capacity), 6, LABEL_COLOR, false);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, LABEL_COLOR, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int index = cellAt(mouseX, mouseY);
        // Only left (0) and right (1) clicks request items. Right click sets the half flag, and
        // Shift is read at the moment of the click. The stack sent is a copy of the displayed one.
        if (index >= 0 && (button == 0 || button == 1)) {
            ItemStack request = items.get(index).getItem().copy();
            ClientPacketHandler.sendWarehouseItemRequest(menu.getBlockPos(), request, hasShiftDown(), button == 1);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel counts only above the bottom of the grid, whatever the x position. Each event
        // moves one row by the sign: scrolling up (positive scrollY) lowers scrollRow.
        if (scrollY != 0 && mouseY < topPos + GRID_Y + ROWS * CELL) {
            scrollRow = Math.max(0, Math.min(maxScrollRow(), scrollRow - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int cellAt(double mouseX, double mouseY) {
        double localX = mouseX - leftPos - GRID_X;
        double localY = mouseY - topPos - GRID_Y;
        // Anything outside the 162 x 54 grid returns -1.
        if (localX < 0 || localY < 0 || localX >= COLUMNS * CELL || localY >= ROWS * CELL) {
            return -1;
        }
        // Example: with scrollRow 1, localY 20 (row 1) and localX 40 (column 2), the index is 9 +
        // 9 + 2 = 20.
        int index = scrollRow * COLUMNS + (int) (localY / CELL) * COLUMNS + (int) (localX / CELL);
        // Empty cells past the end of the list return -1, so they give no tooltip and no request.
        return index < items.size() ? index : -1;
    }

    /**
     * Counts above 999 shortened: 1500 shows as 1.5k, 12000 as 12k.
     */
    private static String compactCount(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        if (count < 10000) {
            // Covers 1000..9999 with one decimal and a dot whatever the locale. %.1f rounds, so
            // 9999 shows as "10.0k".
            return String.format(java.util.Locale.ROOT, "%.1fk", count / 1000.0);
        }
        // Integer division truncates, so 12999 shows as 12k.
        return (count / 1000) + "k";
    }
}
