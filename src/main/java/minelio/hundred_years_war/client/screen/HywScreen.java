/*
 * Stops the background that the parent render would draw while widgets are being drawn, so a
 * subclass frame drawn before super.render is not covered over. When called outside render, it
 * draws the transparent in-world background if a level is loaded and the default background
 * otherwise.
 */
package minelio.hundred_years_war.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class HywScreen extends Screen {
    private boolean renderingWidgets;

    protected HywScreen(Component title) { super(title); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderingWidgets = true;
        try {
            super.render(graphics, mouseX, mouseY, partialTick);
        } finally {
            renderingWidgets = false;
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderingWidgets) return;
        if (minecraft != null && minecraft.level != null) renderTransparentBackground(graphics);
        else super.renderBackground(graphics, mouseX, mouseY, partialTick);
    }

    protected void renderBlurredBackground(float partialTick) {}
}
