/*
 * The flat button of the attribute editor screens: a dark body, a one-pixel border that lights up
 * on hover, and the label scaled to fit.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.RetroUIStyle;
import minelio.hundred_years_war.client.freecam.ui.UIStyle;

public class AttributeEditorButton extends Button {
    public AttributeEditorButton(int x, int y, int width, int height, Component message, Runnable action) {
        super(x, y, width, height, message, button -> action.run(), DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean hovered = isHoveredOrFocused();
        UIStyle.renderButtonFrame(g, getX(), getY(), width, height, active, hovered,
                hovered && active ? RetroUIStyle.ACCENT : 0xFF4A4A4A, 0xFF262626, 0xFF383838);
        int color = UIStyle.applyAlpha(active ? RetroUIStyle.TEXT : 0xFF7A7A7A, alpha);
        UIStyle.drawScrollingClippedCenteredString(g, Minecraft.getInstance().font, getMessage(),
                getX() + width / 2, getY() + (height - 7) / 2, width - 6, color, 0.85F);
    }
}
