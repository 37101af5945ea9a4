/*
 * Shows a small choice dialog for a building tool stack: one button opens BuildingSaveScreen to
 * save a new building, another opens BuildingPlaceScreen with its second argument true to
 * overwrite one, and a third cancels. The two choice buttons replace the screen directly, so only
 * Cancel or Escape goes through onClose and resets the tool's save state.
 */
package minelio.hundred_years_war.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.main.item.BuildingToolItem;

public class BuildingSaveModeScreen extends HywScreen {
    private static final int WINDOW_WIDTH = 280;
    private static final int WINDOW_HEIGHT = 110;

    private final ItemStack toolStack;

    public BuildingSaveModeScreen(ItemStack toolStack) {
        super(Component.translatable("gui.hundred_years_war.building_save_mode.title"));
        this.toolStack = toolStack;
    }

    @Override
    protected void init() {
        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        // The two 115-wide buttons at offsets 20 and 145 leave 10 pixels between them and 20 at
        // each side of the 280-wide window.
        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.building_save_mode.save_new"), button ->
                minecraft.setScreen(new BuildingSaveScreen(toolStack)))
            .pos(startX + 20, startY + 34)
            .size(115, 20)
            .build());

        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.building_save_mode.overwrite"), button ->
                minecraft.setScreen(new BuildingPlaceScreen(toolStack, true)))
            .pos(startX + 145, startY + 34)
            .size(115, 20)
            .build());

        // Offset 110 plus half of the 60 width gives 140, the window's horizontal centre.
        addRenderableWidget(Button.builder(Component.translatable("gui.hundred_years_war.common.cancel"), button ->
                this.onClose())
            .pos(startX + 110, startY + 72)
            .size(60, 20)
            .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);

        int startX = (this.width - WINDOW_WIDTH) / 2;
        int startY = (this.height - WINDOW_HEIGHT) / 2;

        graphics.fill(startX - 2, startY - 2, startX + WINDOW_WIDTH + 2, startY + WINDOW_HEIGHT + 2, 0xFF000000);
        graphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xFFC6C6C6);
        // The same border and body fills as the options dialog, with a title bar 20 pixels tall.
        graphics.fill(startX + 2, startY + 2, startX + WINDOW_WIDTH - 2, startY + 22, 0xFF4A4A4A);

        graphics.drawCenteredString(font, title, width / 2, startY + 8, 0xFFF0F0F0);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Resets the save state held on the tool stack through BuildingToolItem before the default
        // close runs.
        BuildingToolItem.resetSaveState(toolStack);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
