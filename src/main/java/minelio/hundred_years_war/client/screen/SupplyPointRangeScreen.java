/*
 * Shows a small centered panel for setting a supply point's range, from 1 to 500, and whether that
 * range is shown, then sends both values to the server. The constructor clamps the starting range
 * through SupplyPointBlockEntity. init builds the text box and buttons. render redraws the panel
 * every frame and colors the limit hint from parseRange. apply sends the packet only when
 * parseRange accepts the text. Cancel, or a successful apply, returns to the screen that opened
 * this one.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.SupplyPointBlockEntity;

/**
 * 补给站范围配置界面。
 */
public class SupplyPointRangeScreen extends HywScreen {
    private static final int PANEL_WIDTH = 180;
    private static final int PANEL_HEIGHT = 124;
    private static final int LABEL_COLOR = 0xE0E0E0;
    private static final int ERROR_COLOR = 0xFF5555;

    private final Screen parent;
    private final BlockPos blockPos;
    /**
     * Already passed through clampSupplyRange; it is used only to fill the text box in init.
     */
    private final int initialRange;
    /**
     * Flipped locally by the toggle button and sent only by a successful apply, so cancelling
     * discards the change.
     */
    private boolean showRange;
    private EditBox rangeBox;

    // 创建补给站范围配置界面，并记录当前方块、范围和显示范围状态。
    public SupplyPointRangeScreen(Screen parent, BlockPos blockPos, int currentRange, boolean showRange) {
        super(Component.translatable("gui.hundred_years_war.supply.range.title"));
        this.parent = parent;
        this.blockPos = blockPos;
        this.initialRange = SupplyPointBlockEntity.clampSupplyRange(currentRange);
        this.showRange = showRange;
    }

    @Override
    protected void init() {
        // render repeats this centering, so widget offsets and the drawn frame stay aligned. For
        // example, a width of 420 gives left = (420 - 180) / 2 = 120.
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;

        this.rangeBox = new EditBox(
                this.font,
                left + 18,
                top + 34,
                144,
                18,
                Component.translatable("gui.hundred_years_war.supply.range.label")
        );
        // Limits input to the digit count of 500, which is 3 characters.
        this.rangeBox.setMaxLength(String.valueOf(500).length());
        this.rangeBox.setValue(String.valueOf(this.initialRange));
        // Any edit whose result is neither empty nor an integer from 1 to 500 is refused. For
        // example, typing 6 after 50 gives 506 and is rejected. Empty is allowed so the box can be
        // cleared, and parseRange then treats it as invalid.
        this.rangeBox.setFilter(value -> {
            if (value.isEmpty()) {
                return true;
            }
            try {
                int range = Integer.parseInt(value);
                return range >= 1
                        && range <= 500;
            } catch (NumberFormatException exception) {
                return false;
            }
        });
        this.addRenderableWidget(this.rangeBox);
        this.setInitialFocus(this.rangeBox);

        // The label names the action that a click performs, so it reads "hide" while the range is
        // shown; the button relabels itself after each flip.
        this.addRenderableWidget(Button.builder(this.getShowRangeMessage(), button -> {
            this.showRange = !this.showRange;
            button.setMessage(this.getShowRangeMessage());
        }).pos(left + 18, top + 66).size(PANEL_WIDTH - 36, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.hundred_years_war.common.apply"),
                button -> this.apply()
        ).pos(left + 18, top + 94).size(68, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.hundred_years_war.common.cancel"),
                button -> this.onClose()
        ).pos(left + PANEL_WIDTH - 86, top + 94).size(68, 20).build());
    }

    // 根据当前范围显示状态返回范围按钮文本。
    private Component getShowRangeMessage() {
        return Component.translatable(this.showRange
                ? "gui.hundred_years_war.supply.hide_range"
                : "gui.hundred_years_war.supply.show_range");
    }

    // 校验输入后发送补给站范围配置包。
    private void apply() {
        // Null for an empty or out-of-range box; then nothing is sent and the screen stays open.
        Integer range = this.parseRange();
        if (range == null) {
            return;
        }
        // Sent before onClose, because onClose replaces this screen with the parent.
        ClientPacketHandler.sendSupplyRangeConfigPacket(this.blockPos, range, this.showRange);
        this.onClose();
    }

    // 解析输入框中的补给站范围。
    private Integer parseRange() {
        try {
            // Also called every frame from render, so it must stay free of side effects.
            int range = Integer.parseInt(this.rangeBox.getValue());
            if (range < 1
                    || range > 500) {
                return null;
            }
            return range;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        int left = (this.width - PANEL_WIDTH) / 2;
        int top = (this.height - PANEL_HEIGHT) / 2;
        // A translucent fill, then four 1-pixel border strips along the top, bottom, left and
        // right edges.
        guiGraphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xE0202020);
        guiGraphics.fill(left, top, left + PANEL_WIDTH, top + 1, 0xFF707070);
        guiGraphics.fill(left, top + PANEL_HEIGHT - 1, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF707070);
        guiGraphics.fill(left, top, left + 1, top + PANEL_HEIGHT, 0xFF707070);
        guiGraphics.fill(left + PANEL_WIDTH - 1, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF707070);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, top + 10, LABEL_COLOR);
        guiGraphics.drawString(
                this.font,
                Component.translatable("gui.hundred_years_war.supply.range.label"),
                left + 18,
                top + 24,
                LABEL_COLOR,
                false
        );
        // The 1–500 hint turns red whenever parseRange rejects the current text; with the filter
        // in place that mainly means an empty box.
        guiGraphics.drawString(
                this.font,
                Component.translatable(
                        "gui.hundred_years_war.supply.range.limit",
                        1,
                        500
                ),
                left + 18,
                top + 55,
                this.parseRange() == null ? ERROR_COLOR : LABEL_COLOR,
                false
        );
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // minecraft is null until the screen has been initialised, so nothing happens before then.
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
