/*
 * Shared range editor of the lumber, farming and fishing workstations. The block entity's ranges
 * are copied into scratch values that repeat buttons change within the station's limits; only
 * Confirm hands them to the subclass, which sends its workstation's range packet. Left and right
 * are columns beside the block, forward is how far the area reaches in front of it, and the
 * optional vertical range (fishing) is signed, negative reaching below the block.
 */
package minelio.hundred_years_war.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;
import minelio.hundred_years_war.client.screen.widgets.RepeatButton;
import minelio.hundred_years_war.main.blocks.workstation.WorkstationBlockEntity;

/**
 * Subclasses supply the limits through the constructor and implement apply. The scratch fields are
 * protected so that apply can read them.
 */
abstract class WorkstationRangeScreen extends HywPanelScreen {
    private static final int ROW_HEIGHT = 24;

    protected final WorkstationBlockEntity blockEntity;
    private final int maxSide;
    private final int maxForward;
    private final int minVertical;
    private final int maxVertical;
    private final boolean hasVertical;
    /**
     * Scratch copies of the block entity's ranges. Stepping changes only these until Confirm.
     */
    protected int rangeLeft;
    protected int rangeRight;
    protected int rangeForward;
    protected int rangeVertical;
    protected boolean showRange;
    private final List<RepeatButton> repeatButtons = new ArrayList<>();

    protected WorkstationRangeScreen(WorkstationBlockEntity blockEntity, Component title, int maxSide, int maxForward,
                                     boolean hasVertical, int minVertical, int maxVertical) {
        // Has no parent screen. The panel grows from 176 to 200 px when the vertical row is
        // present.
        super(null, title, 240, hasVertical ? 200 : 176);
        this.blockEntity = blockEntity;
        this.maxSide = maxSide;
        this.maxForward = maxForward;
        this.hasVertical = hasVertical;
        this.minVertical = minVertical;
        this.maxVertical = maxVertical;
        this.rangeLeft = blockEntity.getWorkRangeLeft();
        this.rangeRight = blockEntity.getWorkRangeRight();
        // Forward comes from getWorkRangeUp and vertical from getWorkRangeDown. Loaded values are
        // not clamped until a step is taken.
        this.rangeForward = blockEntity.getWorkRangeUp();
        this.rangeVertical = blockEntity.getWorkRangeDown();
        this.showRange = blockEntity.isShowRange();
    }

    /**
     * Sends the confirmed ranges for this kind of workstation.
     */
    protected abstract void apply();

    @Override
    protected void init() {
        super.init();
        // rebuildWidgets calls init again, so the list is cleared to stop render from ticking
        // buttons that were removed.
        repeatButtons.clear();
        int y = UIStyle.getContentTop(top);
        // Each step clamps to 0..maxSide. A value loaded out of range is pulled in on the first
        // press: with maxSide 8, a loaded 10 stepped down gives clamp(9, 0, 8) = 8.
        stepper(y, () -> rangeLeft = Mth.clamp(rangeLeft - 1, 0, maxSide), () -> rangeLeft = Mth.clamp(rangeLeft + 1, 0, maxSide));
        stepper(y + ROW_HEIGHT, () -> rangeRight = Mth.clamp(rangeRight - 1, 0, maxSide), () -> rangeRight = Mth.clamp(rangeRight + 1, 0, maxSide));
        stepper(y + ROW_HEIGHT * 2, () -> rangeForward = Mth.clamp(rangeForward - 1, 0, maxForward), () -> rangeForward = Mth.clamp(rangeForward + 1, 0, maxForward));
        if (hasVertical) {
            // The vertical bounds come from the constructor and may be negative.
            stepper(y + ROW_HEIGHT * 3, () -> rangeVertical = Mth.clamp(rangeVertical - 1, minVertical, maxVertical),
                    () -> rangeVertical = Mth.clamp(rangeVertical + 1, minVertical, maxVertical));
        }
        int x = UIStyle.getContentLeft(left);
        // The toggle sits under the last stepper row, which is row 3 or row 4.
        int toggleY = y + ROW_HEIGHT * (hasVertical ? 4 : 3);
        // Rebuilds to swap the label. The scratch values survive because init never resets them.
        button(x, toggleY, panelWidth - 24, showRangeLabel(), () -> {
            showRange = !showRange;
            rebuildWidgets();
        });
        int buttonY = UIStyle.getBottomButtonY(top, panelHeight);
        button(x, buttonY, 70, Component.translatable("ui.hundred_years_war.confirm"), () -> {
            // Hands the values over before closing. Cancel closes without apply, which throws the
            // changes away.
            apply();
            onClose();
        });
        button(UIStyle.getContentRight(left, panelWidth) - 60, buttonY, 60, Component.translatable("ui.hundred_years_war.cancel"), this::onClose);
    }

    private Component showRangeLabel() {
        return Component.translatable(showRange ? "ui.hundred_years_war.workstation.hide_range" : "ui.hundred_years_war.workstation.show_range");
    }

    private void stepper(int y, Runnable minus, Runnable plus) {
        int rightEdge = UIStyle.getContentRight(left, panelWidth);
        // The value is centred at valueX + 19 = right - 43, between the "-" button at right - 86
        // and the "+" button at right - 20.
        RepeatButton minusButton = addRenderableWidget(new RepeatButton(rightEdge - 86, y, 20, 20, Component.literal("-"), minus));
        RepeatButton plusButton = addRenderableWidget(new RepeatButton(rightEdge - 20, y, 20, 20, Component.literal("+"), plus));
        repeatButtons.add(minusButton);
        repeatButtons.add(plusButton);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The repeat buttons are ticked once per frame before drawing, so held repeats keep
        // running.
        for (RepeatButton button : repeatButtons) {
            button.tick();
        }
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    protected void contents(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = UIStyle.getContentLeft(left);
        int valueX = UIStyle.getContentRight(left, panelWidth) - 62;
        // The labels are 6 px lower than the 20 px stepper buttons on the same row.
        int y = UIStyle.getContentTop(top) + 6;
        row(g, "ui.hundred_years_war.workstation.range_left", rangeLeft, x, valueX, y);
        row(g, "ui.hundred_years_war.workstation.range_right", rangeRight, x, valueX, y + ROW_HEIGHT);
        row(g, "ui.hundred_years_war.workstation.range_forward", rangeForward, x, valueX, y + ROW_HEIGHT * 2);
        if (hasVertical) {
            row(g, "ui.hundred_years_war.workstation.range_vertical", rangeVertical, x, valueX, y + ROW_HEIGHT * 3);
        }
        // Width counts the block's own column: left 2, right 3 and forward 4 give 6 x 5 = 30. The
        // vertical range is not counted.
        int area = (rangeLeft + rangeRight + 1) * (rangeForward + 1);
        label(g, Component.translatable("ui.hundred_years_war.workstation.range_area", rangeLeft + rangeRight + 1, rangeForward + 1, area),
                x, UIStyle.getBottomButtonY(top, panelHeight) - 14, panelWidth - 24, RetroUIStyle.MUTED);
    }

    private void row(GuiGraphics g, String key, int value, int x, int valueX, int y) {
        // The label width stops 30 px before the value column.
        label(g, Component.translatable(key), x, y, valueX - x - 30, RetroUIStyle.TEXT);
        UIStyle.drawScaledCenteredString(g, font, Component.literal(String.valueOf(value)), valueX + 19, y, RetroUIStyle.ACCENT, 1.0F);
    }
}
