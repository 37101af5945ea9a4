/*
 * Edits a warehouse controller's work range on the client. The constructor copies the block
 * entity's ranges and show-range flag into temporary fields. The ±buttons change only those
 * fields, within the block entity's maximums. Every frame, `render` draws a grid preview and text
 * built from the temporary values. Confirm sends them to the server through ClientPacketHandler
 * and closes, while cancel closes without sending; the show-range button sends its flag
 * immediately.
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
import minelio.hundred_years_war.main.blocks.warehouse.WarehouseControlBlockEntity;

/** 仓库控制器工作范围配置界面 */
public class WarehouseControlRangeScreen extends HywScreen {
    private static final int GUI_WIDTH = 256;
    private static final int GUI_HEIGHT = 200;
    /**
     * Supplies the starting values, the per-side maximums, the position used in packets and the
     * storage count, which is read again on every frame.
     */
    private final WarehouseControlBlockEntity blockEntity;
    
    // 范围配置
    private int tempRangeLeft;
    private int tempRangeRight;
    private int tempRangeUp;
    /**
     * Unlike the other three sides this may be negative; it ranges from -10 up to the block
     * entity's maximum, and a negative value means below the workstation.
     */
    private int tempRangeDown;
    private boolean tempShowRange;
    
    // 预览区域
    private static final int PREVIEW_SIZE = 120;
    /**
     * Each block is 8 pixels in the preview, so the 120-pixel width holds 15 columns.
     */
    private static final int CELL_SIZE = 8;
    /**
     * Kept separately from the widget list so `render` can tick every repeat button each frame.
     */
    private final List<RepeatButton> repeatButtons = new ArrayList<>();
    
    public WarehouseControlRangeScreen(WarehouseControlBlockEntity blockEntity) {
        super(Component.literal(""));
        this.blockEntity = blockEntity;
        
        // 初始化临时范围值
        this.tempRangeLeft = blockEntity.getWorkRangeLeft();
        this.tempRangeRight = blockEntity.getWorkRangeRight();
        this.tempRangeUp = blockEntity.getWorkRangeUp();
        this.tempRangeDown = blockEntity.getWorkRangeDown();
        this.tempShowRange = blockEntity.isShowRange();
    }
    
    @Override
    protected void init() {
        super.init();
        repeatButtons.clear();
        int centerX = width / 2;
        int centerY = height / 2;
        
        // 左侧范围控制
        RepeatButton leftPlusBtn = new RepeatButton(centerX - 120, centerY, 20, 20, Component.literal("+"), () -> {
            // Each plus button stops at the block entity's maximum for its side, and each minus
            // button stops at 0, except the bottom one, which stops at -10.
            if (tempRangeLeft < blockEntity.getMaxRangeLeft()) {
                tempRangeLeft++;
            }
        });
        addRenderableWidget(leftPlusBtn);
        repeatButtons.add(leftPlusBtn);
        
        RepeatButton leftMinusBtn = new RepeatButton(centerX - 95, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeLeft > 0) {
                tempRangeLeft--;
            }
        });
        addRenderableWidget(leftMinusBtn);
        repeatButtons.add(leftMinusBtn);
        
        // 右侧范围控制
        RepeatButton rightMinusBtn = new RepeatButton(centerX + 75, centerY, 20, 20, Component.literal("-"), () -> {
            if (tempRangeRight > 0) {
                tempRangeRight--;
            }
        });
        addRenderableWidget(rightMinusBtn);
        repeatButtons.add(rightMinusBtn);
        
        RepeatButton rightPlusBtn = new RepeatButton(centerX + 100, centerY, 20, 20, Component.literal("+"), () -> {
            if (tempRangeRight < blockEntity.getMaxRangeRight()) {
                tempRangeRight++;
            }
        });
        addRenderableWidget(rightPlusBtn);
        repeatButtons.add(rightPlusBtn);
        
        // 上方范围控制
        RepeatButton upPlusBtn = new RepeatButton(centerX - 10, centerY - 80, 20, 20, Component.literal("+"), () -> {
            if (tempRangeUp < blockEntity.getMaxRangeUp()) {
                tempRangeUp++;
            }
        });
        addRenderableWidget(upPlusBtn);
        repeatButtons.add(upPlusBtn);
        
        RepeatButton upMinusBtn = new RepeatButton(centerX - 10, centerY - 55, 20, 20, Component.literal("-"), () -> {
            if (tempRangeUp > 0) {
                tempRangeUp--;
            }
        });
        addRenderableWidget(upMinusBtn);
        repeatButtons.add(upMinusBtn);

        // 底部高度控制（负值代表向下）
        RepeatButton heightPlusBtn = new RepeatButton(centerX - 135, centerY + 75, 20, 20, Component.literal("+"), () -> {
            if (tempRangeDown < blockEntity.getMaxRangeDown()) {
                tempRangeDown++;
            }
        });
        addRenderableWidget(heightPlusBtn);
        repeatButtons.add(heightPlusBtn);

        RepeatButton heightMinusBtn = new RepeatButton(centerX - 110, centerY + 75, 20, 20, Component.literal("-"), () -> {
            if (tempRangeDown > -10) { // 最小-10
                tempRangeDown--;
            }
        });
        addRenderableWidget(heightMinusBtn);
        repeatButtons.add(heightMinusBtn);

        // 确认和取消按钮
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.warehouse_control.confirm"), button -> {
            // The changes are applied before closing, so the packet carries the edited values.
            applyChanges();
            onClose();
        }).bounds(centerX - 50, centerY + 80, 40, 15).build());
        
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.warehouse_control.cancel"), button -> {
            // Closes without sending, so pending range edits are discarded. A show-range toggle
            // was already sent when it was clicked.
            onClose();
        }).bounds(centerX + 10, centerY + 80, 40, 15).build());
        
        // 重置按钮
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.warehouse_control.reset"), button -> {
            // Only resets the local values; nothing reaches the server until confirm is pressed.
            tempRangeLeft = 3;
            tempRangeRight = 3;
            tempRangeUp = 3;
            tempRangeDown = -3;
        }).bounds(centerX - 20, centerY + 63, 40, 15).build());
        
        // 显示范围按钮
        addRenderableWidget(Button.builder(
            Component.translatable(tempShowRange ? "ui.hundred_years_war.warehouse_control.hide_range" : "ui.hundred_years_war.warehouse_control.show_range"), 
            button -> {
                tempShowRange = !tempShowRange;
                button.setMessage(Component.translatable(tempShowRange ? "ui.hundred_years_war.warehouse_control.hide_range" : "ui.hundred_years_war.warehouse_control.show_range"));
                
                // 立即发送网络包到服务器
                ClientPacketHandler.sendWarehouseRangeUpdate(
                    blockEntity.getBlockPos(),
                    blockEntity.getWorkRangeLeft(),
                    blockEntity.getWorkRangeRight(),
                    blockEntity.getWorkRangeUp(),
                    blockEntity.getWorkRangeDown(),
                    tempShowRange
                );
            }).bounds(centerX + 30, centerY + 63, 60, 15).build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Repeat buttons are advanced once per rendered frame, before anything is drawn.
        for (RepeatButton b : repeatButtons) b.tick();
        renderBackground(graphics, mouseX, mouseY, partialTick);
        
        int centerX = width / 2;
        int centerY = height / 2;
        
        // 绘制背景
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 0.8F);
        // A translucent 280×200 box centred on the screen behind the controls.
        graphics.fill(centerX - 140, centerY - 100, centerX + 140, centerY + 100, 0x80000000);
        
        // 绘制标题
        graphics.drawCenteredString(font, title, centerX, centerY - 90, 0xFFFFFF);
        
        // 绘制范围预览
        drawRangePreview(graphics, centerX, centerY);
        
        // 绘制范围信息
        drawRangeInfo(graphics, centerX, centerY);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        
        // Called last so the widgets draw on top of the box and the preview.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    private void drawRangePreview(GuiGraphics graphics, int centerX, int centerY) {
        int previewX = centerX - PREVIEW_SIZE / 2;
        // The visible preview area is 120 pixels wide and 84 tall (PREVIEW_SIZE - 36), with its
        // top 30 pixels above the screen centre.
        int previewY = centerY - 30;
        
        // 绘制预览区域边框
        graphics.fill(previewX - 2, previewY - 2, 
                     previewX + PREVIEW_SIZE + 2, previewY + PREVIEW_SIZE - 36 + 2, 
                     0xFF333333);
        graphics.fill(previewX, previewY, 
                     previewX + PREVIEW_SIZE, previewY + PREVIEW_SIZE - 36, 
                     0xFF666666);
        
        // 以工作台为中心绘制网格
        int centerGridX = PREVIEW_SIZE / CELL_SIZE / 2; // 7
        // This is the workstation's row. The 84-pixel height holds rows 0 to 9, so rows up to 8
        // fit as well as the marker drawn in row 9.
        int centerGridY = 8;
        
        // 绘制工作范围网格（X/Z）
        int gridLeft = centerGridX - tempRangeLeft;
        int gridRight = centerGridX + tempRangeRight;
        int gridTop = centerGridY - tempRangeUp;
        // The bottom edge is fixed at the workstation row, so the down/height value never changes
        // the preview.
        int gridBottom = centerGridY; // 实线高度：上方范围越大，线越长；下方始终触及工作台
        
        for (int x = gridLeft; x <= gridRight; x++) {
            for (int y = gridTop; y <= gridBottom; y++) {
                int pixelX = previewX + x * CELL_SIZE;
                int pixelY = previewY + y * CELL_SIZE;
                
                // 确保在预览区域内
                if (pixelX >= previewX && pixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
                    pixelY >= previewY && pixelY + CELL_SIZE <= previewY + PREVIEW_SIZE - 36) {
                    
                    graphics.fill(pixelX, pixelY, pixelX + CELL_SIZE, pixelY + CELL_SIZE, 0x8000FF00);
                }
            }
        }
        
        // 高亮工作台位置
        int workstationPixelX = previewX + centerGridX * CELL_SIZE;
        int workstationPixelY = previewY + centerGridY * CELL_SIZE;
        if (workstationPixelX >= previewX && workstationPixelX + CELL_SIZE <= previewX + PREVIEW_SIZE &&
            workstationPixelY + CELL_SIZE >= previewY && workstationPixelY + 2 * CELL_SIZE <= previewY + PREVIEW_SIZE - 36 + CELL_SIZE) {
            graphics.fill(workstationPixelX, workstationPixelY + CELL_SIZE, 
                         workstationPixelX + CELL_SIZE, workstationPixelY + 2 * CELL_SIZE, 
                         0xFFFF0000);
        }
        
        // 绘制范围边界信息
        int width = tempRangeLeft + tempRangeRight + 1;
        int depth = tempRangeUp + 1;
        
        // 检查是否超出预览区域
        int pixelX1 = previewX + gridLeft * CELL_SIZE;
        int pixelY1 = previewY + gridTop * CELL_SIZE;
        int pixelWidth = width * CELL_SIZE;
        int pixelHeight = depth * CELL_SIZE;
        
        // Overflow is measured in cells hidden beyond each edge. Left shows tempRangeLeft - 7 (10
        // gives "+3"), right shows tempRangeRight - 7, and top shows tempRangeUp - 8 (12 gives
        // "+4"). The bottom needs no check because it is fixed.
        boolean exceedsLeft = pixelX1 < previewX;
        boolean exceedsRight = pixelX1 + pixelWidth > previewX + PREVIEW_SIZE;
        boolean exceedsTop = pixelY1 < previewY;
        
        if (exceedsLeft) {
            int extra = (previewX - pixelX1) / CELL_SIZE;
            graphics.drawString(font, "+" + extra, previewX + 2, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsRight) {
            int extra = (pixelX1 + pixelWidth - (previewX + PREVIEW_SIZE)) / CELL_SIZE;
            graphics.drawString(font, "+" + extra, previewX + PREVIEW_SIZE - 20, previewY + 60, 0xFFFF00, false);
        }
        if (exceedsTop) {
            int extra = (previewY - pixelY1) / CELL_SIZE;
            graphics.drawString(font, "+" + extra, previewX + PREVIEW_SIZE / 2 - 5, previewY + 2, 0xFFFF00, false);
        }
    }
    
    private void drawRangeInfo(GuiGraphics graphics, int centerX, int centerY) {
        // 左侧范围信息
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.warehouse_control.left", tempRangeLeft).getString(), 
                           centerX - 120, centerY - 25, 0xFFFFFF, false);
        
        // 右侧范围信息
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.warehouse_control.right", tempRangeRight).getString(), 
                           centerX + 80, centerY - 25, 0xFFFFFF, false);
        
        // 上方范围信息
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.warehouse_control.up", tempRangeUp).getString(), 
                           centerX - 15, centerY - 95, 0xFFFFFF, false);
        
        // 底面高度信息（负值表示向下）
        String heightText = tempRangeDown >= 0
                ? Component.translatable("ui.hundred_years_war.warehouse_control.height_up", tempRangeDown).getString()
                : Component.translatable("ui.hundred_years_war.warehouse_control.height_down", -tempRangeDown).getString();
        graphics.drawString(font, heightText, centerX - 135, centerY + 95, 0xFFFFFF, false);
        
        // 总范围信息
        int totalWidth = tempRangeLeft + tempRangeRight + 1;
        int totalDepth = tempRangeUp + 1;
        // The height counts the upward range, the magnitude of the down value and the workstation
        // row. The reset values 3 and -3 give 7, alongside a width of 7 and a depth of 4; because
        // of `Math.abs`, +3 and -3 give the same height.
        int totalHeight = tempRangeUp + Math.abs(tempRangeDown) + 1;
        graphics.drawCenteredString(font, Component.translatable("ui.hundred_years_war.warehouse_control.work_range", totalWidth, totalDepth, totalHeight).getString(), 
                                   centerX, centerY + 15, 0xFFFFFF);
        
        // 存储方块数量信息
        int storageCount = blockEntity.getStorageBlockCount();
        graphics.drawCenteredString(font, Component.translatable("ui.hundred_years_war.warehouse_control.storage_blocks", storageCount).getString(), 
                                   centerX, centerY + 35, 0xFFFFFF);
    }
    
    /**
     * The screen never writes to the block entity itself; all four temporary ranges and the flag
     * go only into the packet.
     */
    private void applyChanges() {
        // 发送网络包更新范围配置
        ClientPacketHandler.sendWarehouseRangeUpdate(
            blockEntity.getBlockPos(),
            tempRangeLeft,
            tempRangeRight,
            tempRangeUp,
            tempRangeDown,
            tempShowRange
        );
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
