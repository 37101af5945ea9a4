/*
 * Lets the player edit a mining workstation's work range on a scratch copy before anything is
 * sent. The constructor copies the block entity's left, right, up, down and show-range values into
 * temp fields. Repeat buttons change those fields within fixed bounds, and each frame redraws a
 * grid preview and text labels from them. Only the confirm button passes the temp values to
 * ClientPacketHandler, keyed by the block position, and then closes. Cancel and the Escape-driven
 * onClose drop them without sending anything.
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
import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationBlockEntity;

/**
 * 挖矿工作站范围调整界面
 */
public class MiningWorkstationRangeScreen extends HywScreen {
    
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 200;
    
    /**
     * Read only twice: in the constructor to seed the temp values, and in applyChanges for its
     * block position. The screen never writes back to it.
     */
    private final MiningWorkstationBlockEntity blockEntity;
    
    // 临时存储调整中的范围值
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    /**
     * Seeded from getWorkRangeDown. It is the only signed range value: the height buttons keep it
     * in -50..50, and drawRangeInfo treats a negative value as a depth below.
     */
    private int tempHeight;
    private boolean tempShowRange;
    
    // 预览相关
    private static final int PREVIEW_SIZE = 120; // 预览区域大小
    private static final int CELL_SIZE = 8; // 每个格子的像素大小
    private static final int MAX_DISPLAY_RANGE = 8; // 最大显示范围
    
    // 用于跟踪重复按钮
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    
    // 范围限制
    private static final int MAX_RANGE_LEFT = 25;
    /**
     * These bounds are enforced only inside the plus-button lambdas in init; the minus buttons
     * stop at 0. The values read from the block entity are not clamped, so a larger stored value
     * stays until it is lowered.
     */
    private static final int MAX_RANGE_RIGHT = 25;
    private static final int MAX_RANGE_UP = 50;
    private static final int MAX_RANGE_DOWN = 50;
    private static final int MIN_RANGE_DOWN = -50;
    
    /**
     * Copies all five settings up front so that later edits never touch the block entity. The
     * change only leaves the screen through applyChanges.
     */
    public MiningWorkstationRangeScreen(MiningWorkstationBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        
        // 初始化临时值
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempHeight = blockEntity.getWorkRangeDown();
        this.tempShowRange = blockEntity.isShowRange();
    }
    
    @Override
    protected void init() {
        // Every button is placed relative to the screen centre, so the layout follows the window
        // size. Each RepeatButton is also kept in repeatButtons so render can tick it every frame.
        super.init();
        repeatButtons.clear();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // 四个方向的调整按钮
        // 左边
        RepeatButton leftPlusBtn = new RepeatButton(centerX - 120, centerY, 20, 20, Component.literal("+"), () -> {
            // A check-then-increment clamp: at 25 the press does nothing, so holding the repeat
            // button cannot go past the limit.
            if (tempRangeLeft < MAX_RANGE_LEFT) {
                tempRangeLeft++;
            }
        });
        this.addRenderableWidget(leftPlusBtn);
        repeatButtons.add(leftPlusBtn);
        
        RepeatButton leftMinusBtn = new RepeatButton(centerX - 95, centerY, 20, 20, Component.literal("-"), () -> {
            // The lower bound is 0, not negative. A side range of 0 still covers the workstation's
            // own column, as totalWidth's +1 shows.
            if (tempRangeLeft > 0) {
                tempRangeLeft--;
            }
        });
        this.addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);
        
        // 右边
        RepeatButton rightMinusBtn = new RepeatButton(centerX + 75, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeRight > 0) {
                tempRangeRight--;
            }
        });
        this.addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);
        
        RepeatButton rightPlusBtn = new RepeatButton(centerX + 100, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeRight < MAX_RANGE_RIGHT) {
                tempRangeRight++;
            }
        });
        this.addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);
        
        // 上边
        RepeatButton upPlusBtn = new RepeatButton(centerX - 10, centerY - 80, 20, 20, Component.literal("+"), () -> {
            if (tempRangeUp < MAX_RANGE_UP) {
                tempRangeUp++;
            }
        });
        this.addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);
        
        RepeatButton upMinusBtn = new RepeatButton(centerX - 10, centerY - 55, 20, 20, Component.literal("-"), () -> {
            if (tempRangeUp > 0) {
                tempRangeUp--;
            }
        });
        this.addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);
        
        // 高度调整（负数表示下方挖矿范围）
        RepeatButton heightPlusBtn = new RepeatButton(centerX - 135, centerY + 75, 20, 20, Component.literal("+"), () -> {
            // Unlike the side ranges, this value crosses zero. Starting at -1, three presses of
            // minus give -4, which is shown as a depth of 4.
            if (tempHeight < 50) { // 最大50
                tempHeight++;
            }
        });
        this.addRenderableWidget(heightPlusBtn);
        repeatButtons.add(heightPlusBtn);
        
        RepeatButton heightMinusBtn = new RepeatButton(centerX - 110, centerY + 75, 20, 20, Component.literal("-"), () -> {
            if (tempHeight > -50) { // 最小-50
                tempHeight--;
            }
        });
        this.addRenderableWidget(heightMinusBtn);
        repeatButtons.add(heightMinusBtn);
        
        // 确定按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.confirm"), button -> {
            // The packet is sent before the screen closes, so the temp values are still the ones
            // the player set.
            applyChanges();
            this.onClose();
        })
        .bounds(centerX - 50, centerY + 80, 40, 15)
        .build());
        
        // 取消按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.cancel"), button -> {
            // Cancel closes without calling applyChanges, which discards every temp edit.
            this.onClose();
        })
        .bounds(centerX + 10, centerY + 80, 40, 15)
        .build());
        
        // 重置按钮
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.reset"), button -> {
            // Restores the defaults for the ranges and height only. tempShowRange and the
            // show/hide button label stay as they are.
            tempRangeLeft = 3;
            tempRangeRight = 3;
            tempRangeUp = 3;
            tempHeight = -1;
        })
        .bounds(centerX - 20, centerY + 63, 40, 15)
        .build());
        
        // 显示/隐藏范围按钮
        Button showHideButton = Button.builder(Component.translatable(tempShowRange ? "ui.hundred_years_war.mining_workstation.hide_range" : "ui.hundred_years_war.mining_workstation.show_range"), button -> {
            // The label is rebuilt on each toggle so that it always names the action the next
            // click will take: "hide" while the range is shown.
            tempShowRange = !tempShowRange;
            button.setMessage(Component.translatable(tempShowRange ? "ui.hundred_years_war.mining_workstation.hide_range" : "ui.hundred_years_war.mining_workstation.show_range"));
        })
        .bounds(centerX + 30, centerY + 63, 60, 15)
        .build();
        this.addRenderableWidget(showHideButton);
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 更新按钮状态
        for (RepeatButton button : repeatButtons) {
            // Repeat buttons are ticked from render rather than from a tick method, so how often
            // they update follows the frame rate.
            button.tick();
        }
        
        // Drawing order matters here: background, then the translucent panel, title, preview and
        // info, and last super.render. The buttons therefore sit on top of the panel.
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        
        // 绘制主背景框
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        // A 280x200 half-transparent black box centred on the screen, behind the preview and
        // labels.
        graphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
        // 绘制标题
        graphics.drawCenteredString(this.font, this.title, centerX, centerY - 90, 0xFFFFFF);
        
        // 绘制预览区域
        drawRangePreview(graphics, centerX, centerY);
        
        // 绘制当前范围信息
        drawRangeInfo(graphics, centerX, centerY);
        
        // 渲染控件
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * 绘制范围预览
     */
    private void drawRangePreview(GuiGraphics graphics, int centerX, int centerY) {
        // The preview's top-left corner is at centre minus (60, 30). It is 120 px wide and is laid
        // out on a 15x15 grid of 8 px cells.
        int previewX = centerX - 60;
        int previewY = centerY - 30;
        // 120 - 36 = 84 px of height, so only rows 0..9 fit fully (9*8+8 = 80 ≤ 84). Row 10 would
        // end at 88.
        int actualPreviewHeight = PREVIEW_SIZE - 36; // 减少36像素的预览高度
        
        // 绘制预览背景
        graphics.fill(previewX - 2, previewY - 2, previewX + PREVIEW_SIZE + 2, previewY + actualPreviewHeight + 2, 0xFF333333);
        graphics.fill(previewX, previewY, previewX + PREVIEW_SIZE, previewY + actualPreviewHeight, 0xFF666666);
        
        // 绘制网格
        int gridCount = 15; // 15x15网格
        // 120 / 15 = 8 px per cell. Columns 0..14 fill the width exactly.
        int cellSize = PREVIEW_SIZE / gridCount;
        
        int centerGridX = gridCount / 2; // 7
        int centerGridY = gridCount / 2; // 7
        centerGridY++; // Move the highlighted grid position down by one (from 7 to 8)
        
        // 计算实际范围，使用实际的tempRange值
        int actualLeft = tempRangeLeft;
        int actualRight = tempRangeRight;
        int actualUp = tempRangeUp;
        
        // 计算绘制范围
        int startX = centerGridX - actualLeft;
        int endX = centerGridX + actualRight;
        int startY = centerGridY - actualUp;
        // The green area always ends on row 8 (the shifted centre row) and grows upward by
        // tempRangeUp rows. The height value is not drawn in the preview.
        int endY = centerGridY;
        
        // 绘制工作范围区域
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                int cellX = previewX + x * cellSize;
                int cellY = previewY + y * cellSize;
                
                // 确保在预览区域内
                if (cellX >= previewX && cellX + cellSize <= previewX + PREVIEW_SIZE && 
                    cellY >= previewY && cellY + cellSize <= previewY + actualPreviewHeight) {
                    // 绘制半透明的绿色方块表示工作范围
                    graphics.fill(cellX, cellY, cellX + cellSize, cellY + cellSize, 0x8000FF00);
                }
            }
        }
        
        // 绘制工作站位置（红色方块，位于中心行下方一格）
        int workstationCellX = previewX + centerGridX * cellSize;
        // With centerGridY = 8, this is previewY + 64. The red square is then drawn one cell
        // lower, on row 9, just under the green area.
        int workstationCellY = previewY + centerGridY * cellSize;
        // The bounds are tested on the shifted cell (y + 8 .. y + 16). Row 9 ends at 80 ≤ 84 + 8,
        // so the red cell is always drawn at the current grid size.
        if (workstationCellX >= previewX && workstationCellX + cellSize <= previewX + PREVIEW_SIZE && 
            workstationCellY + cellSize >= previewY && workstationCellY + 2 * cellSize <= previewY + actualPreviewHeight + cellSize) {
            graphics.fill(workstationCellX, workstationCellY + cellSize, workstationCellX + cellSize, workstationCellY + 2 * cellSize, 0xFFFF0000);
        }
        
        // 检查是否超出预览界面范围并显示提示
        int totalWidth = actualLeft + actualRight + 1;
        int totalDepth = actualUp + 1;
        int workAreaPixelX = previewX + startX * cellSize;
        int workAreaPixelY = previewY + startY * cellSize;
        int workAreaPixelWidth = totalWidth * cellSize;
        int workAreaPixelHeight = totalDepth * cellSize;
        
        // There is no test for the bottom edge because the area always ends on row 8, which is
        // inside the box.
        boolean exceedsLeft = workAreaPixelX < previewX;
        boolean exceedsRight = workAreaPixelX + workAreaPixelWidth > previewX + PREVIEW_SIZE;
        boolean exceedsUp = workAreaPixelY < previewY;
        
        // 在预览区域边缘显示超出范围的提示
        if (exceedsLeft) {
            // Example: left = 10 gives startX = -3, so the area begins 24 px left of previewX, and
            // the label reads "+3" (range - 7).
            int exceedCells = (previewX - workAreaPixelX) / cellSize;
            graphics.drawString(this.font, "+" + exceedCells, previewX + 2, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        if (exceedsRight) {
            // Example: left = 3 and right = 10 give an area starting at +32 px, 14 cells wide, so
            // it ends at +144. The label is (144 - 120) / 8 = "+3", which is right - 7.
            int exceedCells = (workAreaPixelX + workAreaPixelWidth - (previewX + PREVIEW_SIZE)) / cellSize;
            graphics.drawString(this.font, "+" + exceedCells, previewX + PREVIEW_SIZE - 20, previewY + PREVIEW_SIZE / 2, 0xFFFF00, false);
        }
        if (exceedsUp) {
            // Example: up = 10 gives startY = -2, so the label is "+2". Up to 8 rows above the
            // centre row fit before this shows.
            int exceedCells = (previewY - workAreaPixelY) / cellSize;
            graphics.drawString(this.font, "+" + exceedCells, previewX + PREVIEW_SIZE / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }
    
    /**
     * 绘制范围信息
     */
    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        // 左边信息
        graphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.left", tempRangeLeft).getString(), centerX - 120, centerY - 25, 0xFFFFFF, false);
        
        // 右边信息
        graphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.right", tempRangeRight).getString(), centerX + 80, centerY - 25, 0xFFFFFF, false);
        
        // 上边信息
        graphics.drawString(this.font, Component.translatable("ui.hundred_years_war.mining_workstation.up", tempRangeUp).getString(), centerX - 15, centerY - 95, 0xFFFFFF, false);
        
        // 高度信息（负数表示下方挖矿范围）
        String heightText = tempHeight >= 0 ? 
            Component.translatable("ui.hundred_years_war.mining_workstation.height_up", tempHeight).getString() : 
            Component.translatable("ui.hundred_years_war.mining_workstation.height_down", -tempHeight).getString();
        // The sign decides the translation key. tempHeight = -4 uses height_down with 4, and 0 or
        // more uses height_up as is.
        graphics.drawString(this.font, heightText, centerX - 135, centerY + 95, 0xFFFFFF, false);
        
        // 总范围信息
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        // Width counts the centre column plus both sides, and depth counts the centre row plus the
        // rows above. With 3/3/3 the label reads 7 by 4.
        int totalDepth = tempRangeUp + 1;
        graphics.drawCenteredString(this.font, 
            Component.translatable("ui.hundred_years_war.mining_workstation.work_area", totalWidth, totalDepth).getString(), 
            centerX, centerY + 15, 0xFFFFFF);
    }
    
    /**
     * 应用更改
     */
    private void applyChanges() {
        // 发送网络包到服务端
        ClientPacketHandler.sendMiningWorkstationRangePacket(
            blockEntity.getBlockPos(), 
            tempRangeLeft,
            tempRangeRight,
            tempRangeUp,
            tempHeight,
            tempShowRange
        );
    }
    
    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
