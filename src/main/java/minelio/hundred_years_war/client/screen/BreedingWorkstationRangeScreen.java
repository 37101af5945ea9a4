/*
 * Edits a breeding workstation's work range to the left, to the right and upward, the
 * range-visibility flag, and the animal limit. All edits go to temporary copies taken from the
 * block entity when the screen is built. Confirm sends all five values in one packet and closes;
 * cancel or closing discards them, because the block entity is never written here. Hold-to-repeat
 * buttons step each value inside fixed bounds, and each frame draws a grid preview of the area
 * around the workstation's position.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.client.screen.widgets.RepeatButton;
import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationBlockEntity;

public class BreedingWorkstationRangeScreen extends HywScreen {
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 200;

    private final BreedingWorkstationBlockEntity blockEntity;

    /**
     * Working copies; nothing reaches the server until applyChanges runs.
     */
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    private boolean tempShowRange;
    private int tempMaxAnimals;

    /**
     * The preview is 120 px wide, which is 15 columns of CELL_SIZE 8.
     */
    private static final int PREVIEW_SIZE = 120;
    private static final int CELL_SIZE = 8;
    /**
     * Row index of the workstation's cell in the preview; the range rows end here and extend
     * upward.
     */
    private static final int MAX_DISPLAY_RANGE = 8;

    /**
     * Held so render can tick every repeat button each frame.
     */
    private final List<RepeatButton> repeatButtons = new ArrayList<>();

    /**
     * Step limits for the buttons; values already above them when loaded can only be lowered.
     */
    private static final int MAX_RANGE_LEFT = 8;
    private static final int MAX_RANGE_RIGHT = 8;
    private static final int MAX_RANGE_UP = 16;

    public BreedingWorkstationRangeScreen(BreedingWorkstationBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempShowRange = blockEntity.isShowRange();
        this.tempMaxAnimals = blockEntity.getMaxAnimals();
    }

    @Override
    protected void init() {
        super.init();
        repeatButtons.clear();

        int centerX = width / 2;
        int centerY = height / 2;

        // 左侧按钮
        RepeatButton leftPlusBtn = new RepeatButton(centerX - 120, centerY, 20, 20, Component.literal("+"), () -> {
            // Each button checks its bound before stepping, so holding it stops at the limit
            // instead of going past it.
            if (tempRangeLeft < MAX_RANGE_LEFT) tempRangeLeft++;
        });
        this.addRenderableWidget(leftPlusBtn);
        repeatButtons.add(leftPlusBtn);

        RepeatButton leftMinusBtn = new RepeatButton(centerX - 95, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeLeft > 0) tempRangeLeft--;
        });
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);

        // 右侧按钮
        RepeatButton rightMinusBtn = new RepeatButton(centerX + 75, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeRight > 0) tempRangeRight--;
        });
        this.addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);

        RepeatButton rightPlusBtn = new RepeatButton(centerX + 100, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeRight < MAX_RANGE_RIGHT) tempRangeRight++;
        });
        this.addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);

        // 上方按钮
        RepeatButton upPlusBtn = new RepeatButton(centerX - 10, centerY - 80, 20, 20, Component.literal("+"), () -> {
            if (tempRangeUp < MAX_RANGE_UP) tempRangeUp++;
        });
        this.addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);

        RepeatButton upMinusBtn = new RepeatButton(centerX - 10, centerY - 55, 20, 20, Component.literal("-"), () -> {
            if (tempRangeUp > 0) tempRangeUp--;
        });
        this.addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);

        // 动物限制按钮
        int buttonY = centerY + 75;
        RepeatButton animalsPlusBtn = new RepeatButton(centerX - 135, buttonY, 20, 20, Component.literal("+"), () -> {
            // The animal limit runs from 0 to 50.
            if (tempMaxAnimals < 50) tempMaxAnimals++;
        });
        this.addRenderableWidget(animalsPlusBtn);
        repeatButtons.add(animalsPlusBtn);

        RepeatButton animalsMinusBtn = new RepeatButton(centerX - 110, buttonY, 20, 20, Component.literal("-"), () -> {
            if (tempMaxAnimals > 0) tempMaxAnimals--;
        });
        this.addRenderableWidget(animalsMinusBtn);
        repeatButtons.add(animalsMinusBtn);

        // 确认/取消按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.lumber_workstation.confirm"), button -> {
            // The changes are sent before the screen closes.
            applyChanges();
            this.onClose();
        }).bounds(centerX - 50, centerY + 80, 40, 15).build());

        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.lumber_workstation.cancel"), button -> {
            this.onClose();
        }).bounds(centerX + 10, centerY + 80, 40, 15).build());

        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.lumber_workstation.reset"), button -> {
            // Reset restores the range and animal limit to 3, 3, 3 and 10 but leaves the
            // show-range flag as it is.
            tempRangeLeft = 3;
            tempRangeRight = 3;
            tempRangeUp = 3;
            tempMaxAnimals = 10;
        }).bounds(centerX - 20, centerY + 63, 40, 15).build());



        // The label is chosen from the flag at build time and swapped on each click, so it always
        // names the action the next click will take.
        this.addRenderableWidget(Button.builder(Component.translatable(
                tempShowRange ? "ui.hundred_years_war.lumber_workstation.hide_range" : "ui.hundred_years_war.lumber_workstation.show_range"
        ), button -> {
            tempShowRange = !tempShowRange;
            button.setMessage(Component.translatable(
                    tempShowRange ? "ui.hundred_years_war.lumber_workstation.hide_range" : "ui.hundred_years_war.lumber_workstation.show_range"
            ));
        }).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 更新所有重复按钮的状态
        for (RepeatButton button : repeatButtons) {
            // Repeat buttons are advanced once per rendered frame, before anything is drawn.
            button.tick();
        }

        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int centerX = width / 2;
        int centerY = height / 2;

        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);

        // Backdrop 280 by 200 px centred on the screen, in half-transparent black.
        graphics.fill(centerX - 140, centerY - 100,
                centerX + 140, centerY + 100,
                0x80000000);

        // The preview is drawn before the text and before super.render, so the labels and widgets
        // end up on top.
        drawRangePreview(graphics, centerX, centerY);

        drawRangeInfo(graphics, centerX, centerY);
        drawAnimalLimits(graphics, centerX, centerY);

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void drawRangePreview(GuiGraphics graphics, int centerX, int centerY) {
        int previewX = centerX - PREVIEW_SIZE / 2;
        int previewY = centerY - 30;

        int previewWidth = PREVIEW_SIZE;
        // The preview is 84 px high, which holds 10 full rows of 8 px: rows 0 to 9.
        int previewHeight = PREVIEW_SIZE - 36;

        graphics.fill(previewX - 2, previewY - 2,
                previewX + previewWidth + 2, previewY + previewHeight + 2,
                0xFF333333);

        graphics.fill(previewX, previewY,
                previewX + previewWidth, previewY + previewHeight,
                0xFF666666);

        int gridSize = CELL_SIZE;
        // Column 7 is the middle of columns 0 to 14, so the workstation sits at the horizontal
        // centre.
        int centerGridX = 7;                      // 第7格 (0-14)
        int centerGridY = MAX_DISPLAY_RANGE;      // 第8格 (底边)

        // 工作范围
        int rangeStartX = centerGridX - tempRangeLeft;
        int rangeEndX = centerGridX + tempRangeRight;
        // Larger up values give negative start rows; those cells fail the bounds check below.
        int rangeStartY = centerGridY - tempRangeUp;
        int rangeEndY = centerGridY; // 到底边（脚部）

        for (int x = rangeStartX; x <= rangeEndX; x++) {
            for (int y = rangeStartY; y <= rangeEndY; y++) {
                int gridX = previewX + x * gridSize;
                int gridY = previewY + y * gridSize;

                // Cells outside the box are skipped, so only up to 7 cells are shown on each side
                // and 8 upward. With left at 8, column -1 starts at previewX - 8 and is skipped;
                // with right at 8, column 15 ends at previewX + 128, past the 120 px edge.
                if (gridX >= previewX && gridX + gridSize <= previewX + previewWidth &&
                        gridY >= previewY && gridY + gridSize <= previewY + previewHeight) {

                    // The centre cell (column 7, row 8) always passes the bounds check, so the red
                    // marker is drawn at every range size.
                    if (x == centerGridX && y == centerGridY) {
                        // 第８格，脚站的地方是红色
                        graphics.fill(gridX, gridY + gridSize,
                                gridX + gridSize, gridY + 2 * gridSize,
                                0xFFFF0000);
                    }

                    // 半透明绿色
                    int alpha = 0x80;
                    // Alpha 0x80 shifted into the top byte gives 0x8000FF00, half-transparent
                    // green drawn over the grey box.
                    graphics.fill(gridX, gridY,
                            gridX + gridSize, gridY + gridSize,
                            (alpha << 24) | 0x00FF00);
                }
            }
        }
    }

    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.lumber_workstation.left", tempRangeLeft).getString(), centerX - 120, centerY - 25, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.lumber_workstation.right", tempRangeRight).getString(), centerX + 80, centerY - 25, 0xFFFFFF, false);
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.lumber_workstation.up", tempRangeUp).getString(), centerX - 15, centerY - 95, 0xFFFFFF, false);

        // The counts include the workstation's own column and row: left 3, right 3, up 3 gives a 7
        // by 4 area.
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalHeight = tempRangeUp + 1;

        graphics.drawCenteredString(font,
                Component.translatable("ui.hundred_years_war.lumber_workstation.work_area", totalWidth, totalHeight).getString(),
                centerX, centerY + 15, 0xFFFFFF);
    }

    private void drawAnimalLimits(GuiGraphics graphics, int centerX, int centerY) {
        int textY = centerY + 95;

        graphics.drawString(font,
                Component.translatable("ui.hundred_years_war.breeding_workstation.max_animals", tempMaxAnimals).getString(),
                centerX - 135, textY, 0xFFFFFF, false);
    }

    private void applyChanges() {
        // Only the position and values are sent; the block entity is not changed on this side.
        ClientPacketHandler.sendBreedingWorkstationRangePacket(
                blockEntity.getBlockPos(),
                tempRangeLeft, tempRangeRight, tempRangeUp,
                tempShowRange, tempMaxAnimals
        );
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the screen is open.
        return false;
    }
}
