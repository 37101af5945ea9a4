/*
 * Draws six right-aligned hint lines about mouse controls in the bottom-right corner of the screen
 * at 0.8 scale. renderMouseControlInfo reads the GUI-scaled window size and sizes a block for six
 * rows. For each row it builds a translated Component, measures its scaled width and hands it to
 * drawScaledString. Key names come from HotKeyManager's select, move and camera bindings. The
 * select and move names are shortened to LMB or RMB when they are the default mouse buttons. The
 * only state is the lazily created shared instance, so the method can be called every frame in any
 * order.
 */
package minelio.hundred_years_war.client.freecam.ui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;

/**
 * 鼠标控制信息处理器
 * 负责鼠标控制信息的生成和渲染
 */
public class MouseControlInfoHandler {
    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static MouseControlInfoHandler instance;
    private static final int PADDING = 5;
    /**
     * Unscaled row pitch; after scaling each row moves down (int)(12 * 0.8) = (int)9.6 = 9 pixels.
     */
    private static final int ITEM_HEIGHT = 12; // 字体的高度，稍微紧凑一点
    /**
     * Applied both to the pose stack when drawing and to measured widths, so right alignment uses
     * the same scale as the drawn glyphs.
     */
    private static final float FONT_SCALE = 0.8f; // 字体缩小系数

    private MouseControlInfoHandler() {
    }

    /**
     * 获取单例实例
     */
    public static MouseControlInfoHandler getInstance() {
        if (instance == null) {
            instance = new MouseControlInfoHandler();
        }
        return instance;
    }

    /**
     * 格式化按键名称，转换为简写
     */
    private String formatKeyName(String keyName, boolean isLeftMouse) {
        // The flag only chooses which default to recognise, so a left-button name passed with
        // false comes back unchanged.
        if (isLeftMouse) {
            // 左键(单击/长按)使用LMB
            if (keyName.equals("button.mouse.left") || keyName.equalsIgnoreCase("Left Button")) {
                return "LMB";
            }
            // 如果不是默认鼠标左键，保持原样显示
            return keyName;
        } else {
            // 右键(单击/长按)使用RMB
            if (keyName.equals("button.mouse.right") || keyName.equalsIgnoreCase("Right Button")) {
                return "RMB";
            }
            // 如果不是默认鼠标右键，保持原样显示
            return keyName;
        }
    }

    /**
     * 获取左键单击信息
     */
    private Component getLeftMouseShortInfo() {
        // The select-command binding drives both left-click hints, so a rebinding shows up on the
        // next rendered frame.
        String leftKeyName = HotKeyManager.getSelectCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        return Component.translatable("control.hundred_years_war.left_mouse_short", formattedKeyName);
    }

    /**
     * 获取左键长按信息
     */
    private Component getLeftMouseLongInfo() {
        // Uses the same binding as the short hint; only the translation key differs.
        String leftKeyName = HotKeyManager.getSelectCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(leftKeyName, true);
        return Component.translatable("control.hundred_years_war.left_mouse_long", formattedKeyName);
    }

    /**
     * 获取右键单击信息
     */
    private Component getRightMouseShortInfo() {
        // The move-command binding drives both right-click hints.
        String rightKeyName = HotKeyManager.getMoveCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return Component.translatable("control.hundred_years_war.right_mouse_short", formattedKeyName);
    }

    /**
     * 获取右键长按信息
     */
    private Component getRightMouseLongInfo() {
        String rightKeyName = HotKeyManager.getMoveCommandKey().getTranslatedKeyMessage().getString();
        String formattedKeyName = formatKeyName(rightKeyName, false);
        return Component.translatable("control.hundred_years_war.right_mouse_long", formattedKeyName);
    }

    /**
     * 获取鼠标中键信息
     */
    private Component getMiddleMouseInfo() {
        // Passes the key's Component itself rather than a string, so no LMB/RMB shortening applies
        // to this row.
        return Component.translatable("control.hundred_years_war.middle_mouse", HotKeyManager.getCameraControlKey().getTranslatedKeyMessage());
    }

    /**
     * 获取鼠标滚轮信息
     */
    private Component getMouseWheelInfo() {
        return Component.translatable("control.hundred_years_war.mouse_wheel");
    }

    /**
     * 绘制缩放后的文字
     *
     * @param guiGraphics GUI图形上下文
     * @param font        字体渲染器
     * @param text        要绘制的文字
     * @param x           X坐标
     * @param y           Y坐标
     * @param color       颜色
     */
    private void drawScaledString(GuiGraphics guiGraphics, Font font, Component text, float x, float y, int color) {
        PoseStack poseStack = guiGraphics.pose();
        // Push and pop bracket the transform so the translate and scale do not leak into later
        // draws.
        poseStack.pushPose();
        // Translating before scaling keeps x and y in unscaled screen coordinates and shrinks only
        // the glyphs, so drawing at 0,0 lands at x,y.
        poseStack.translate(x, y, 0.0f);
        poseStack.scale(FONT_SCALE, FONT_SCALE, 1.0f);
        UIStyle.drawString(guiGraphics, font, text, 0, 0, color);
        poseStack.popPose();
    }

    /**
     * 获取缩放后的字体宽度
     *
     * @param font 字体渲染器
     * @param text 文字
     * @return 缩放后的宽度
     */
    private int getScaledWidth(Font font, Component text) {
        // The cast truncates, so a width of 101 gives 80.8 → 80, and the right edge can end up to
        // one pixel short of the padding line.
        return (int) (font.width(text) * FONT_SCALE);
    }

    /**
     * 渲染鼠标控制信息
     *
     * @param guiGraphics GUI图形上下文
     */
    public void renderMouseControlInfo(GuiGraphics guiGraphics) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        Font font = minecraft.font;

        // 计算总高度（使用缩放后的字体高度）
        float scaledItemHeight = ITEM_HEIGHT * FONT_SCALE;
        // 6 × 9.6 = 57.6 truncates to 57, and adding 10 gives 67.
        int totalHeight = (int) (6 * scaledItemHeight) + 10; // 顶部和底部留出空间

        // 向上偏移内容，避免超出屏幕
        int startY = screenHeight - totalHeight - PADDING;

        // 绘制鼠标中键信息
        Component middleMouseText = getMiddleMouseInfo();
        // With a screen height of 240, startY is 240 − 67 − 5 = 168, so the rows start at 173,
        // 182, 191, 200, 209 and 218.
        int middleMouseY = startY + 5;
        // Subtracting the scaled width from the padded right edge right-aligns every line to the
        // same x.
        drawScaledString(guiGraphics, font, middleMouseText,
                screenWidth - PADDING - getScaledWidth(font, middleMouseText),
                middleMouseY, 0xFFFFFF);

        // 绘制鼠标右键长按信息
        Component rightMouseLongText = getRightMouseLongInfo();
        // Each row advances by the truncated 9 rather than 9.6. Rows run from top to bottom as
        // middle, right-long, left-long, right-short, left-short and wheel.
        int rightMouseLongY = middleMouseY + (int) scaledItemHeight;
        drawScaledString(guiGraphics, font, rightMouseLongText,
                screenWidth - PADDING - getScaledWidth(font, rightMouseLongText),
                rightMouseLongY, 0xFFFFFF);

        // 绘制鼠标左键长按信息
        Component leftMouseLongText = getLeftMouseLongInfo();
        int leftMouseLongY = rightMouseLongY + (int) scaledItemHeight;
        drawScaledString(guiGraphics, font, leftMouseLongText,
                screenWidth - PADDING - getScaledWidth(font, leftMouseLongText),
                leftMouseLongY, 0xFFFFFF);

        // 绘制鼠标右键单击信息
        Component rightMouseShortText = getRightMouseShortInfo();
        int rightMouseShortY = leftMouseLongY + (int) scaledItemHeight;
        drawScaledString(guiGraphics, font, rightMouseShortText,
                screenWidth - PADDING - getScaledWidth(font, rightMouseShortText),
                rightMouseShortY, 0xFFFFFF);

        // 绘制鼠标左键单击信息
        Component leftMouseShortText = getLeftMouseShortInfo();
        int leftMouseShortY = rightMouseShortY + (int) scaledItemHeight;
        drawScaledString(guiGraphics, font, leftMouseShortText,
                screenWidth - PADDING - getScaledWidth(font, leftMouseShortText),
                leftMouseShortY, 0xFFFFFF);

        // 绘制鼠标滚轮信息
        Component mouseWheelText = getMouseWheelInfo();
        int mouseWheelY = leftMouseShortY + (int) scaledItemHeight;
        drawScaledString(guiGraphics, font, mouseWheelText,
                screenWidth - PADDING - getScaledWidth(font, mouseWheelText),
                mouseWheelY, 0xFFFFFF);
    }

}
