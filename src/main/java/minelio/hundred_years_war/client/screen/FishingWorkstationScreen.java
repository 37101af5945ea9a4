/*
 * Draws the container screen for the fishing workstation menu by cutting the vanilla chest texture
 * into pieces, giving three container rows above the player inventory, and adds a flat bordered
 * strip at the bottom. The labels show the block entity's work range as three counts. A button in
 * the strip swaps this screen for the range editor of the same block entity. Both the range text
 * and the button's action are skipped when the menu has no block entity.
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

import minelio.hundred_years_war.main.blocks.workstation.FishingWorkstationScreenHandler;

public class FishingWorkstationScreen extends AbstractContainerScreen<FishingWorkstationScreenHandler> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public FishingWorkstationScreen(FishingWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // The height is the sum of the pieces drawn in renderBg: a 17-pixel header, three 18-pixel
        // rows (54), a 4-pixel separator, the 95-pixel inventory section and a 20-pixel strip, so
        // 17+54+4+95+20 = 190.
        this.imageHeight = 190;
        this.imageWidth = 176;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float deltaTicks) {
        // The tooltip is drawn after the parent render so it lies above the slots and labels.
        super.render(context, mouseX, mouseY, deltaTicks);
        this.renderTooltip(context, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics context, float deltaTicks, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShaderTexture(0, TEXTURE);

        // These are the top-left corner that centres the 176x190 image in the window.
        int i = (this.width - this.imageWidth) / 2;
        int j = (this.height - this.imageHeight) / 2;

        // Header
        context.blit(TEXTURE, i, j, 0, 0, this.imageWidth, 17);

        // 3 rows of inventory
        context.blit(TEXTURE, i, j + 17, 0, 17, this.imageWidth, 3 * 18);

        // Player inventory
        context.blit(TEXTURE, i, j + 17 + 3 * 18, 0, 125, this.imageWidth, 4);
        // Rows 71 to 125 of the texture are skipped. The 4-pixel edge at v=125 closes the
        // container right after three rows, and the inventory at v=129 follows directly below it.
        context.blit(TEXTURE, i, j + 17 + 3 * 18 + 4, 0, 129, this.imageWidth, 95);

        // Bottom panel for range info and button
        context.fill(i, j + imageHeight - 20, i + imageWidth, j + imageHeight, 0xFFC6C6C6);
        // One-pixel dark lines on the top, bottom, left and right edges frame the grey strip that
        // spans y 170 to 190 of the image.
        context.fill(i, j + imageHeight - 20, i + imageWidth, j + imageHeight - 19, 0xFF373737);
        context.fill(i, j + imageHeight - 1, i + imageWidth, j + imageHeight, 0xFF373737);
        context.fill(i, j + imageHeight - 20, i + 1, j + imageHeight, 0xFF373737);
        context.fill(i + imageWidth - 1, j + imageHeight - 20, i + imageWidth, j + imageHeight, 0xFF373737);
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        context.drawString(this.font, this.title, 8, 6, 4210752, false);
        // At y=74 the inventory title sits just above the inventory section, which starts at y 75.
        context.drawString(this.font, this.playerInventoryTitle, 8, 74, 4210752, false);

        // Range information
        if (this.menu.getBlockEntity() != null) {
            // The width counts both sides plus the workstation's own column, so a left of 3 and a
            // right of 2 give 6.
            int rangeX = this.menu.getBlockEntity().getWorkRangeLeft() + this.menu.getBlockEntity().getWorkRangeRight() + 1;
            int rangeY = this.menu.getBlockEntity().getWorkRangeUp() + 1;
            // The absolute value is used, so a down of -2 or of 2 both give 3.
            int rangeZ = Math.abs(this.menu.getBlockEntity().getWorkRangeDown()) + 1;

            // The three counts fill the translated string's arguments in X, Y, Z order.
            String rangeText = Component.translatable("ui.hundred_years_war.lumber_workstation.work_range", rangeX, rangeY, rangeZ).getString();
            // At y=175 the text falls inside the bottom strip.
            context.drawString(this.font, rangeText, 8, 175, 4210752, false);
        }
    }

    @Override
    protected void init() {
        // After the parent init sets leftPos and topPos, the button is placed at x offset 176-68 =
        // 108 and ends at 168, 8 pixels from the right edge. Its y offset is 190-18 = 172 and it
        // is 16 tall, so it sits inside the 170–190 strip.
        super.init();

        // Add "Adjust Range" button in the bottom right
        this.addRenderableWidget(
            Button.builder(Component.translatable("ui.hundred_years_war.lumber_workstation.adjust_range"), button -> {
                openRangeAdjustmentGUI();
            }).bounds(this.leftPos + this.imageWidth - 68, this.topPos + imageHeight - 18, 60, 16).build()
        );
    }

    /**
     * When the menu has no block entity the button stays clickable but does nothing.
     */
    private void openRangeAdjustmentGUI() {
        if (this.menu.getBlockEntity() != null) {
            this.minecraft.setScreen(new FishingWorkstationRangeScreen(this.menu.getBlockEntity()));
        }
    }
}
