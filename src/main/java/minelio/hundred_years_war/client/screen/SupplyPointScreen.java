/*
 * Screen of a supply point: its 3 x 3 food store (food put in is converted to supply), the stored
 * and maximum supply, and transfers between the point and the player's own supply
 * (SupplyTransferPacket) for the amount typed in. The range button opens SupplyPointRangeScreen
 * with the point's current range and display flag.
 */
package minelio.hundred_years_war.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.supply.SupplyPointScreenHandler;

public class SupplyPointScreen extends AbstractContainerScreen<SupplyPointScreenHandler> {
    /**
     * The 3 × 3 background of the vanilla dispenser, which matches the point's nine food slots.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/dispenser.png");
    /**
     * 4210752 is 0x404040, a dark grey used for every label.
     */
    private static final int LABEL_COLOR = 4210752;

    private EditBox amountBox;
    /**
     * Kept outside the box so the typed amount survives init being rerun, which recreates the box;
     * starts at 10.
     */
    private String amountText = "10";

    public SupplyPointScreen(SupplyPointScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        amountBox = addRenderableWidget(new EditBox(font, leftPos + 8, topPos + 17, 48, 14,
                Component.translatable("ui.hundred_years_war.supply_point.amount")));
        amountBox.setMaxLength(8);
        amountBox.setValue(amountText);
        // Allows only digits with at most one decimal point, so "12.5", "12.", ".5" and "" pass
        // while signs and exponents are refused; negative amounts can't be typed.
        amountBox.setFilter(text -> text.matches("[0-9]*(\\.[0-9]*)?"));
        amountBox.setResponder(text -> amountText = text);
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.supply_point.deposit"),
                b -> transfer(true)).bounds(leftPos + 8, topPos + 34, 48, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.supply_point.withdraw"),
                b -> transfer(false)).bounds(leftPos + 8, topPos + 50, 48, 14).build());
        // Opens the range editor with the menu's current range and display flag, and this screen
        // as parent.
        addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.supply_point.range"),
                b -> minecraft.setScreen(new SupplyPointRangeScreen(this, menu.getBlockPos(), menu.getSupplyRange(), menu.isShowRange())))
                .bounds(leftPos + imageWidth - 54, topPos + 50, 46, 14).build());
    }

    /**
     * "" and "." fail to parse and send nothing, while "12." parses as 12.0. Only a finite amount
     * above 0 is sent, so "0" does nothing.
     */
    private void transfer(boolean deposit) {
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return;
        }
        if (amount > 0 && Double.isFinite(amount)) {
            ClientPacketHandler.sendSupplyTransferPacket(menu.getBlockPos(), amount, deposit);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Typing into the amount box must not close the screen on the inventory key.
        if (amountBox != null && amountBox.isFocused() && keyCode != 256) {
            return amountBox.keyPressed(keyCode, scanCode, modifiers) || amountBox.canConsumeInput();
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the screen so they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Binds the textured shader with an untinted colour before drawing the background.
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        // Copies the texture from its origin at the container's size, placed at leftPos and
        // topPos.
        graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the container's top-left corner.
        graphics.drawString(font, title, 8, 6, LABEL_COLOR, false);
        graphics.drawString(font, playerInventoryTitle, 8, 72, LABEL_COLOR, false);
        // The root locale keeps the decimal format fixed across languages. "%.0f" rounds, so 12.6
        // of 100 shows as "13/100".
        String stored = String.format(java.util.Locale.ROOT, "%.0f/%.0f", menu.getStoredSupply(), menu.getMaxStoredSupply());
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.supply_point.stored"), 122, 18, LABEL_COLOR, false);
        graphics.drawString(font, stored, 122, 28, LABEL_COLOR, false);
        graphics.drawString(font, Component.translatable("ui.hundred_years_war.supply_point.range_value", menu.getSupplyRange()), 122, 40, LABEL_COLOR, false);
    }
}
