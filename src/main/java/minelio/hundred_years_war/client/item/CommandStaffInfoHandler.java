/*
 * Draws seven translated command-staff control hints, right-aligned in the bottom-right corner of
 * the GUI, while the local player holds a command staff in the main hand. Every hint goes through
 * drawScaledString, which draws text shrunk by FONT_SCALE inside a pushed pose. getScaledWidth
 * applies the same factor, so the right alignment matches the drawn size. renderCommandStaffInfo
 * is the entry point and draws nothing when the staff check fails.
 */
package minelio.hundred_years_war.client.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.CommandStaffItem;

public class CommandStaffInfoHandler {

    private static CommandStaffInfoHandler instance;
    /**
     * Gap between the block and the screen's right and bottom edges, also added above each row.
     */
    private static final int PADDING = 5;
    /**
     * Unscaled row height; after FONT_SCALE it becomes 9.6 GUI pixels.
     */
    private static final int ITEM_HEIGHT = 12;
    private static final float FONT_SCALE = 0.8f;

    private CommandStaffInfoHandler() {
    }

    public static CommandStaffInfoHandler getInstance() {
        if (instance == null) {
            instance = new CommandStaffInfoHandler();
        }
        return instance;
    }

    /**
     * Translatable components resolve in the client language when drawn; a key with no translation
     * is shown as the key text.
     */
    private Component getLeftClickInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.left_click");
    }

    private Component getRightClickShortInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.right_click_short");
    }

    private Component getRightClickLongInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.right_click_long");
    }

    private Component getShiftRightClickShortInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.shift_right_click_short");
    }

    private Component getShiftRightClickLongInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.shift_right_click_long");
    }

    private Component getMiddleClickInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.middle_click");
    }

    private Component getLookDownRightClickInfo() {
        return Component.translatable("control.hundred_years_war.command_staff.look_down_right_click");
    }

    /**
     * Translating before scaling keeps x and y in unscaled GUI coordinates while the glyphs shrink
     * around that point. flush submits the buffered text before the pose is popped.
     */
    private void drawScaledString(GuiGraphics graphics, Font font, Component text, float x, float y, int color) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(FONT_SCALE, FONT_SCALE, 1.0f);
        graphics.drawString(font, text, 0, 0, color);
        graphics.flush();
        pose.popPose();
    }

    private int getScaledWidth(Font font, Component text) {
        // The result is truncated: a width of 100 gives 80, and 101 gives 80 (80.8).
        return (int)(font.width(text) * FONT_SCALE);
    }

    /**
     * The player is null outside a world, in which case no hints are drawn.
     */
    public boolean isHoldingCommandStaff() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;

        ItemStack mainHandItem = mc.player.getMainHandItem();
        return !mainHandItem.isEmpty() && mainHandItem.getItem() instanceof CommandStaffItem;
    }

    public void renderCommandStaffInfo(GuiGraphics graphics) {
        if (!isHoldingCommandStaff()) return;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        Font font = mc.font;

        // 计算总行数：左键 + 右键短 + 右键长 + Shift+右键短 + Shift+右键长 + 中键 + 面朝下+右键
        int totalLines = 7;
        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        // The sum is truncated once: (int)(7 × 9.6) + 10 = 67 + 10 = 77.
        int totalHeight = (int)(totalLines * scaledItemHeight) + PADDING * 2;

        // 位于屏幕右下角
        int baseY = screenHeight - totalHeight - PADDING;
        // Example: with a scaled height of 240, baseY = 240 − 77 − 5 = 158, and the first row is
        // drawn at y = 163.
        int currentY = baseY;

        // 左键操作
        Component leftClickText = getLeftClickInfo();
        // The right edge of the text lands PADDING from the screen edge. Example: width 427 and
        // text width 100 give x = 427 − 5 − 80 = 342.
        drawScaledString(graphics, font, leftClickText,
                screenWidth - PADDING - getScaledWidth(font, leftClickText),
                currentY + PADDING, 0xFFFFFF);
        // The step is truncated to 9, so rows sit 9 pixels apart rather than 9.6, leaving the last
        // row slightly above the reserved height.
        currentY += (int)scaledItemHeight;

        // 右键短按操作
        Component rightClickShortText = getRightClickShortInfo();
        drawScaledString(graphics, font, rightClickShortText,
                screenWidth - PADDING - getScaledWidth(font, rightClickShortText),
                currentY + PADDING, 0xFFFFFF);
        currentY += (int)scaledItemHeight;

        // 右键长按操作
        Component rightClickLongText = getRightClickLongInfo();
        drawScaledString(graphics, font, rightClickLongText,
                screenWidth - PADDING - getScaledWidth(font, rightClickLongText),
                currentY + PADDING, 0xFFFFFF);
        currentY += (int)scaledItemHeight;

        // Shift+右键短按操作
        Component shiftRightClickShortText = getShiftRightClickShortInfo();
        drawScaledString(graphics, font, shiftRightClickShortText,
                screenWidth - PADDING - getScaledWidth(font, shiftRightClickShortText),
                currentY + PADDING, 0xFFFFFF);
        currentY += (int)scaledItemHeight;

        // Shift+右键长按操作
        Component shiftRightClickLongText = getShiftRightClickLongInfo();
        drawScaledString(graphics, font, shiftRightClickLongText,
                screenWidth - PADDING - getScaledWidth(font, shiftRightClickLongText),
                currentY + PADDING, 0xFFFFFF);
        currentY += (int)scaledItemHeight;

        // 中键操作
        Component middleClickText = getMiddleClickInfo();
        drawScaledString(graphics, font, middleClickText,
                screenWidth - PADDING - getScaledWidth(font, middleClickText),
                currentY + PADDING, 0xFFFFFF);
        currentY += (int)scaledItemHeight;

        // 面朝下 + 右键操作
        Component lookDownRightClickText = getLookDownRightClickInfo();
        // The last row does not advance currentY, since nothing follows it.
        drawScaledString(graphics, font, lookDownRightClickText,
                screenWidth - PADDING - getScaledWidth(font, lookDownRightClickText),
                currentY + PADDING, 0xFFFFFF);
    }
}
