/*
 * Chest-style screen shared by the lumber, farming, transport and crafting-store workstation
 * menus, in the look of the mining workstation screen: the station's 27-slot store above the
 * player inventory, built from slices of the vanilla chest texture, and a grey status strip at the
 * bottom with a line of status text and one action button.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.main.blocks.workstation.WorkstationScreenHandler;

abstract class WorkstationContainerScreen<T extends WorkstationScreenHandler<?>> extends AbstractContainerScreen<T> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");
    private static final int STATUS_Y = 170;
    private static final int LABEL_COLOR = 4210752;

    protected WorkstationContainerScreen(T handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 190;
    }

    /**
     * The status line drawn at the left of the strip, or null for none.
     */
    protected abstract Component statusText();

    protected abstract Component actionLabel();

    protected abstract void onAction();

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(actionLabel(), button -> onAction())
                .bounds(leftPos + imageWidth - 68, topPos + STATUS_Y + 2, 60, 16)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        int x = leftPos;
        int y = topPos;
        graphics.blit(TEXTURE, x, y, 0, 0, imageWidth, 17);
        graphics.blit(TEXTURE, x, y + 17, 0, 17, imageWidth, 54);
        graphics.blit(TEXTURE, x, y + 71, 0, 125, imageWidth, 4);
        graphics.blit(TEXTURE, x, y + 75, 0, 129, imageWidth, 95);
        graphics.fill(x, y + STATUS_Y, x + imageWidth, y + imageHeight, 0xFFC6C6C6);
        graphics.fill(x, y + STATUS_Y, x + imageWidth, y + STATUS_Y + 1, 0xFF373737);
        graphics.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, 0xFF373737);
        graphics.fill(x, y + STATUS_Y, x + 1, y + imageHeight, 0xFF373737);
        graphics.fill(x + imageWidth - 1, y + STATUS_Y, x + imageWidth, y + imageHeight, 0xFF373737);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, LABEL_COLOR, false);
        graphics.drawString(font, playerInventoryTitle, 8, 74, LABEL_COLOR, false);
        Component status = statusText();
        if (status != null) {
            graphics.drawString(font, status, 8, STATUS_Y + 6, LABEL_COLOR, false);
        }
    }
}
