/*
 * Draws a supply container screen entirely from filled rectangles, then prints stored supply,
 * supplied unit count, daily consumption and an estimated days-remaining figure. The numbers are
 * read from the menu on every frame, so the panel follows whatever the menu's getters report. The
 * convert button only sends a packet and changes nothing on the client. renderBg draws the frame
 * first and the text second, so the text sits on top. Each label is cut to fit before the value
 * column.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

/**
 * Client-side screen for the player supply GUI.
 * Renders a classic Minecraft-style interface with player inventory and supply storage.
 */
public class PlayerSupplyScreen extends AbstractContainerScreen<PlayerSupplyScreenHandler> {
    private static final int LABEL_COLOR = 0x404040;
    private static final int VALUE_COLOR = 0x404040;
    private static final int WARNING_COLOR = 0x804040;
    /**
     * With the label starting at x 10, a 90-pixel cap ends labels by x 100, leaving 10 pixels
     * before values at x 110.
     */
    private static final int LABEL_MAX_PIXEL_WIDTH = 90;
    private static final int LABEL_X_OFFSET = 10;
    private static final int VALUE_X_OFFSET = 110;
    private Button convertButton;

    public PlayerSupplyScreen(PlayerSupplyScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 202;
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        
        // Add "Convert" button
        convertButton = Button.builder(
                Component.translatable("gui.hundred_years_war.supply.convert"),
                button -> ClientPacketHandler.sendPlayerSupplyConvertPacket()
        )
        .pos(this.leftPos + 62, this.topPos + 56)
        .size(52, 20)
        .build();
        // Built after super.init(), so leftPos and topPos are already centered for the current
        // window size.
        addRenderableWidget(convertButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // Drawn after super.render so the tooltip lies over slots and widgets.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        drawGuiFrame(graphics);
        drawSupplyInfo(graphics);
    }

    private void drawGuiFrame(GuiGraphics graphics) {
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFFC6C6C6);

        // These four 1-pixel strips form the dark outline; the lighter fill that follows covers
        // everything inside them, so only the outline and that fill stay visible.
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + 1, 0xFF373737);
        graphics.fill(this.leftPos, this.topPos + this.imageHeight - 1, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + 1, this.topPos + this.imageHeight, 0xFF373737);
        graphics.fill(this.leftPos + this.imageWidth - 1, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xFF373737);

        graphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + this.imageHeight - 1, 0xFFE0E0E0);

        // Background band behind the food input slots
        graphics.fill(this.leftPos + 7, this.topPos + 30, this.leftPos + 169, this.topPos + 54, 0xFFF0F0F0);

        // Nine slots 18 pixels apart starting at x 8: the last starts at 152 and its border ends
        // at 169, matching the band's right edge.
        for (int i = 0; i < 9; i++) {
            int x = this.leftPos + 8 + i * 18;
            int y = this.topPos + 35;
            // Normal slot border
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
            graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
        }

        // This band holds the four text rows drawn at y 83, 92, 101 and 110.
        graphics.fill(this.leftPos + 7, this.topPos + 80, this.leftPos + 169, this.topPos + 118, 0xFFF0F0F0);

        int invY = this.topPos + 120;
        // The rows start at y 120, 138 and 156, so the last ends near 173, leaving a gap before
        // the hotbar row at 178.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = this.leftPos + 8 + col * 18;
                int y = invY + row * 18;
                graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
                graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
            }
        }

        for (int col = 0; col < 9; col++) {
            int x = this.leftPos + 8 + col * 18;
            int y = this.topPos + 178;
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF8B8B8B);
            graphics.fill(x, y, x + 16, y + 16, 0xFF373737);
        }
    }

    private void drawSupplyInfo(GuiGraphics graphics) {
        int labelX = this.leftPos + LABEL_X_OFFSET;
        int valueX = this.leftPos + VALUE_X_OFFSET;

        String storedText = getClampedLabel("gui.hundred_years_war.supply.stored");
        // %.0f rounds to whole numbers, for example 12.6 of 100 shows as "13 / 100".
        String supplyValue = String.format("%.0f / %.0f",
                this.menu.getStoredSupply(), this.menu.getMaxStoredSupply());
        graphics.drawString(this.font, storedText, labelX, this.topPos + 83, LABEL_COLOR, false);
        graphics.drawString(this.font, supplyValue, valueX, this.topPos + 83, VALUE_COLOR, false);

        String unitsText = getClampedLabel("gui.hundred_years_war.supply.supplied_units");
        String unitsValue = String.valueOf(this.menu.getSuppliedEntityCount());
        graphics.drawString(this.font, unitsText, labelX, this.topPos + 92, LABEL_COLOR, false);
        graphics.drawString(this.font, unitsValue, valueX, this.topPos + 92, VALUE_COLOR, false);

        String consumptionText = getClampedLabel("gui.hundred_years_war.supply.daily_consumption");
        double dailyConsumption = this.menu.getDailyConsumption();
        boolean consumptionClamped = this.menu.isDailyConsumptionClamped();
        // When the menu marks consumption as clamped, only the cap is shown, prefixed by ">", for
        // example a cap of 50 shows ">50.0".
        String consumptionValue = consumptionClamped
                ? ">" + String.format("%.1f", this.menu.getDailyConsumptionDisplayCap())
                : String.format("%.1f", dailyConsumption);
        graphics.drawString(this.font, consumptionText, labelX, this.topPos + 101, LABEL_COLOR, false);
        graphics.drawString(this.font, consumptionValue, valueX, this.topPos + 101, VALUE_COLOR, false);

        // Days remaining appear only for an unclamped, positive consumption and positive stock, so
        // the division never uses zero. For example, 30 stored at 4.0 per day shows "7.5".
        if (!consumptionClamped && dailyConsumption > 0 && this.menu.getStoredSupply() > 0) {
            String daysLeftText = getClampedLabel("gui.hundred_years_war.supply.days_remaining");
            String timeLeft = String.format("%.1f", this.menu.getStoredSupply() / dailyConsumption);
            graphics.drawString(this.font, daysLeftText, labelX, this.topPos + 110, LABEL_COLOR, false);
            graphics.drawString(this.font, timeLeft, valueX, this.topPos + 110, WARNING_COLOR, false);
        }
    }

    /**
     * Returns the translation unchanged if it is at most 90 pixels wide. Otherwise it drops one
     * trailing character at a time until the text plus "..." fits, and returns just "..." if no
     * prefix fits. Width is measured again on every pass.
     */
    private String getClampedLabel(String translationKey) {
        String text = Component.translatable(translationKey).getString();
        if (this.font.width(text) <= LABEL_MAX_PIXEL_WIDTH) {
            return text;
        }

        String clamped = text;
        int ellipsisWidth = this.font.width("...");
        while (!clamped.isEmpty() && this.font.width(clamped) + ellipsisWidth > LABEL_MAX_PIXEL_WIDTH) {
            clamped = clamped.substring(0, clamped.length() - 1);
        }
        return clamped.isEmpty() ? "..." : clamped + "...";
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, LABEL_COLOR, false);
        // Coordinates are relative to the panel's corner, so this caption sits at y 20, above the
        // slot band that starts at 30.
        graphics.drawString(this.font, Component.translatable("gui.hundred_years_war.supply.food_to_convert"), 8, 20, LABEL_COLOR, false);
    }
}
