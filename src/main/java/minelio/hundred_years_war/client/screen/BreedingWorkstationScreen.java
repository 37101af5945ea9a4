/*
 * Draws the breeding workstation's container screen from pieces of the vanilla 54-slot chest
 * texture: a header, three slot rows, a divider and the player inventory. A 20 px strip is added
 * below for the work-range summary and an adjust-range button. The summary is read from the menu's
 * block entity each frame. The button replaces this screen with the range editor for that same
 * block entity.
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

import minelio.hundred_years_war.main.blocks.workstation.BreedingWorkstationScreenHandler;

public class BreedingWorkstationScreen extends AbstractContainerScreen<BreedingWorkstationScreenHandler> {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public BreedingWorkstationScreen(BreedingWorkstationScreenHandler handler,
                                     Inventory inventory, Component title) {
        super(handler, inventory, title);
        // 190 is the 170 px taken from the texture plus the 20 px strip. The size is set before
        // init, which uses it to work out leftPos and topPos.
        this.imageHeight = 190;
        this.imageWidth = 176;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        // Drawn after the widgets so hovered-slot tooltips appear on top.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float delta, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);

        // These are the same values as leftPos and topPos, computed from the current size.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Source rows 17 to 125 of the texture, the chest rows beyond the third, are skipped; the
        // pieces stack 17 + 54 + 4 + 95 = 170 px.
        graphics.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 17);
        graphics.blit(TEXTURE, x, y + 17, 0, 17, this.imageWidth, 54);
        graphics.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 4);
        graphics.blit(TEXTURE, x, y + 75, 0, 129, this.imageWidth, 95);
        // Grey fill for the extra strip, then 1 px dark lines on its top, bottom, left and right
        // edges.
        graphics.fill(x, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        graphics.fill(x, y + 170, x + this.imageWidth, y + 171, 0xFF373737);
        graphics.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737);
        graphics.fill(x, y + 170, x + 1, y + this.imageHeight, 0xFF373737);
        graphics.fill(x + this.imageWidth - 1, y + 170, x + this.imageWidth, y + this.imageHeight, 0xFF373737);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label positions are relative to the panel's top-left corner; y 74 places the inventory
        // title above the three-row layout's player slots.
        graphics.drawString(font, this.title, 8, 6, 0x404040, false);
        graphics.drawString(font, this.playerInventoryTitle, 8, 74, 0x404040, false);

        // Without a block entity, the range line is left out.
        if (this.menu.getBlockEntity() != null) {
            String rangeText = Component.translatable("ui.hundred_years_war.lumber_workstation.work_range",
                    menu.getBlockEntity().getWorkRangeLeft() + menu.getBlockEntity().getWorkRangeRight() + 1,
                    menu.getBlockEntity().getWorkRangeUp() + 1,
                    1).getString();
            graphics.drawString(font, rangeText, 8, 175, 0x404040, false);
        }
    }

    @Override
    protected void init() {
        super.init();

        this.addRenderableWidget(Button.builder(
                Component.translatable("ui.hundred_years_war.lumber_workstation.adjust_range"),
                button -> openRangeAdjustmentGUI()
        ).bounds(this.leftPos + imageWidth - 68, this.topPos + 172, 60, 16).build());
    }

    private void openRangeAdjustmentGUI() {
        if (this.menu.getBlockEntity() != null) {
            this.minecraft.setScreen(new BreedingWorkstationRangeScreen(this.menu.getBlockEntity()));
        }
    }
}
