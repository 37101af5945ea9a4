/*
 * A button widget that replaces the vanilla look with a colored frame and text drawn at 85% size.
 * renderWidget draws the frame using one of three configurable colors, chosen by the active and
 * hover state. It then centers the label, or scrolls and clips it when it would not fit inside a
 * 4-pixel inset on each side. The press handler receives the button already typed as CustomButton.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class CustomButton extends Button {

    private int normalColor = -10461088;
    private int hoverColor = -8355712;
    private int borderColor = -12566464;
    private final OnPress onPress;

    public CustomButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        // The vanilla callback is adapted by casting the Button back to CustomButton. The cast
        // holds because this lambda is attached only in this constructor.
        super(x, y, width, height, message, button -> onPress.onPress((CustomButton) button), DEFAULT_NARRATION);
        this.onPress = onPress;
    }

    /**
     * All three colors are replaced together and take effect on the next rendered frame.
     */
    public void setColor(int normalColor, int hoverColor, int borderColor) {
        this.normalColor = normalColor;
        this.hoverColor = hoverColor;
        this.borderColor = borderColor;
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        UIStyle.renderButtonFrame(guiGraphics, this.getX(), this.getY(), this.width, this.height,
                this.active, this.isHoveredOrFocused(), this.borderColor, this.normalColor, this.hoverColor);

        Minecraft minecraft = Minecraft.getInstance();
        int textColor = this.active ? -986896 : -4671304;
        // The label color follows the widget's alpha, so the text fades with the widget.
        textColor = UIStyle.applyAlpha(textColor, this.alpha);

        int innerX = this.getX() + 4;
        int innerWidth = Math.max(1, this.width - 8);
        // A "..." label on a button 10 pixels tall or less is drawn 2 pixels higher than other
        // labels, so it fits the short button.
        int textY = "...".equals(this.getMessage().getString()) && this.height <= 10
                ? this.getY() + 2
                : this.getY() + 4;

        float scale = 0.85f; // 统一缩放比例
        // The fit check uses the scaled width. A label 100 pixels wide becomes 85, which fits a
        // 100-wide button (inner width 92) and is centered. A label 120 pixels wide becomes 102
        // and scrolls.
        int scaledTextWidth = Math.round(minecraft.font.width(this.getMessage()) * scale);

        if (scaledTextWidth > innerWidth) {
            UIStyle.drawScrollingClippedString(guiGraphics, minecraft.font, this.getMessage(),
                    innerX, textY, innerWidth, textColor, scale);
        } else {
            // 使用缩放居中绘制
            UIStyle.drawScaledCenteredString(guiGraphics, minecraft.font, this.getMessage(),
                    this.getX() + this.width / 2, textY, textColor, scale);
        }
    }

    protected final void renderVanillaWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.renderWidget(graphics, mouseX, mouseY, delta);
    }

    public interface OnPress {
        void onPress(CustomButton button);
    }
}
