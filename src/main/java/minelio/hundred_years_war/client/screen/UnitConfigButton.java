/*
 * Makes a CustomButton that can draw a thin underline when selected and can left-align its label.
 * The two fluent setters return the button so callers can chain them after construction.
 * renderWidget draws the normal button and then the underline. renderString places the label and
 * draws it through UIStyle, clipped to the inner width.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.CustomButton;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public final class UnitConfigButton extends CustomButton {
    private boolean selected;
    private boolean leftAligned;

    // 创建移动实体配置按钮。
    public UnitConfigButton(int x, int y, int width, int height, Component message, Runnable action) {
        // Width and height are floored at 1, and the Runnable is wrapped into the press callback
        // the superclass expects.
        super(x, y, Math.max(1, width), Math.max(1, height), message, button -> action.run());
    }

    // 标记按钮是否处于选中状态。
    public UnitConfigButton selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    // 设置按钮文字是否左对齐显示。
    public UnitConfigButton leftAligned(boolean leftAligned) {
        this.leftAligned = leftAligned;
        return this;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderVanillaWidget(graphics, mouseX, mouseY, partialTick);
        // The underline is 1 pixel tall, sits 2 pixels above the bottom, is inset 2 pixels on each
        // side, and takes the widget's alpha. It is skipped for buttons 4 pixels or smaller in
        // either direction.
        if (selected && width > 4 && height > 4) {
            graphics.fill(getX() + 2, getY() + height - 2, getX() + width - 2, getY() + height - 1,
                    UIStyle.applyAlpha(0xFFFFFFFF, this.alpha));
        }
    }

    // 绘制移动实体配置按钮文本。
    public void renderString(GuiGraphics graphics, Font font, int color) {
        int left = getX();
        int top = getY();
        int padding = 3;
        int innerWidth = Math.max(1, width - padding * 2);
        // The label is centered unless left-aligned or wider than the inner width (width minus 6).
        // For example, a 100-wide button with 40-pixel text starts at left + 30, while 120-pixel
        // text starts at left + 3 and is clipped to 94 pixels.
        int textX = leftAligned || font.width(getMessage()) > innerWidth
                ? left + padding
                : left + (width - font.width(getMessage())) / 2;
        // Centered vertically, but never closer than 1 pixel to the top edge.
        int textY = top + Math.max(1, (height - font.lineHeight) / 2);
        UIStyle.drawScrollingClippedString(graphics, font, getMessage(),
                textX, textY, innerWidth, color, 1.0F);
    }
}
