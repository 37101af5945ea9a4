/*
 * Draws the workstation's container screen and links it to the range editor. The background is
 * built from slices of the vanilla 54-slot chest texture, stacked to fit a 190 px tall frame, with
 * a flat grey status strip added at the bottom. The labels read the menu's block entity each frame
 * to show the current work range. A button in that strip replaces this screen with
 * MiningWorkstationRangeScreen for the same block entity.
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

import minelio.hundred_years_war.main.blocks.workstation.MiningWorkstationScreenHandler;

public class MiningWorkstationScreen extends AbstractContainerScreen<MiningWorkstationScreenHandler> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/generic_54.png");

    public MiningWorkstationScreen(MiningWorkstationScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
        // 20 px is added beyond the 170 px of stacked texture slices to make room for the status
        // strip drawn in renderBg.
        this.imageHeight = 190; // Slightly taller than standard chest
        this.imageWidth = 176;
    }

    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // The tooltip is drawn after super.render so that item tooltips sit above the slots and
        // labels.
        super.render(context, mouseX, mouseY, delta);
        this.renderTooltip(context, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics context, float delta, int mouseX, int mouseY) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);

        // Centres the frame. This gives the same values as leftPos and topPos for this imageWidth
        // and imageHeight.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Draw the top part of the container
        context.blit(TEXTURE, x, y, 0, 0, this.imageWidth, 17);
        
        // Draw the slot rows (reusing chest slot texture)
        context.blit(TEXTURE, x, y + 17, 0, 17, this.imageWidth, 54);
        // The slices stack to 17 + 54 + 4 + 95 = 170 px. The 54 px slice is three 18 px slot rows,
        // and the texture rows between v=71 and v=125 are skipped.
        context.blit(TEXTURE, x, y + 71, 0, 125, this.imageWidth, 4);  // Small gap
        context.blit(TEXTURE, x, y + 75, 0, 129, this.imageWidth, 95); // Player inventory
        
        // Draw workstation status area background (expanded to fit button)
        int statusY = 170; 
        
        // Fills rows 170..190 in grey, then draws a 1 px dark top, bottom, left and right edge
        // around them.
        context.fill(x, y + statusY, x + this.imageWidth, y + this.imageHeight, 0xFFC6C6C6);
        context.fill(x, y + statusY, x + this.imageWidth, y + statusY + 1, 0xFF373737);
        context.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF373737);
        context.fill(x, y + statusY, x + 1, y + this.imageHeight, 0xFF373737);
        context.fill(x + this.imageWidth - 1, y + statusY, x + this.imageWidth, y + this.imageHeight, 0xFF373737);
    }

    @Override
    protected void renderLabels(GuiGraphics context, int mouseX, int mouseY) {
        context.drawString(this.font, this.title, 8, 6, 4210752, false);
        context.drawString(this.font, this.playerInventoryTitle, 8, 74, 4210752, false);
        
        // Draw work range information
        if (this.menu.getBlockEntity() != null) {
            // Example: left 3, right 3, up 3, down -1 give "7, 4, 2". Depth uses the absolute
            // value, so -1 and 1 show the same.
            int rangeWidth = this.menu.getBlockEntity().getWorkRangeLeft() + this.menu.getBlockEntity().getWorkRangeRight() + 1;
            int rangeHeight = this.menu.getBlockEntity().getWorkRangeUp() + 1; // 上方范围 + 中心行
            int rangeDepth = Math.abs(this.menu.getBlockEntity().getWorkRangeDown()) + 1; // 取绝对值
            String rangeText = Component.translatable("ui.hundred_years_war.mining_workstation.work_range", 
                rangeWidth, rangeHeight, rangeDepth).getString();
            // The label is at y 175 inside the status strip, to the left of the adjust button,
            // which starts at x 108.
            context.drawString(this.font, rangeText, 8, 175, 4210752, false);
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Add the range adjustment button to the bottom right
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.mining_workstation.adjust_range"), button -> {
            openRangeAdjustmentGUI();
        })
        .bounds(this.leftPos + this.imageWidth - 68, this.topPos + 172, 60, 16)
        .build());
    }
    
    private void openRangeAdjustmentGUI() {
        // If the menu has no block entity, the button does nothing and this screen stays open.
        if (this.menu.getBlockEntity() != null) {
            this.minecraft.setScreen(new MiningWorkstationRangeScreen(this.menu.getBlockEntity()));
        }
    }
}
