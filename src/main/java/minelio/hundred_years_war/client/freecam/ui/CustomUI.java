/*
 * The mod's main menu, opened from the command wheel and returned to from the relation and manual
 * screens. It leads to the team menu, relations, the manual, the player banner editor and the
 * settings.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.ui.manual.ManualUI;
import minelio.hundred_years_war.client.screen.HywScreen;
import minelio.hundred_years_war.client.screen.HywSettingsScreen;

/**
 * init centres the fixed 200x210 window and stacks five navigation buttons 26 pixels apart from
 * the content top, with a close button on the bottom row; render then draws the window frame
 * beneath those widgets.
 */
public class CustomUI extends HywScreen {
    private static final int WINDOW_WIDTH = 200;
    private static final int WINDOW_HEIGHT = 210;
    private static final int BUTTON_WIDTH = 140;

    private int leftPos;
    private int topPos;

    public CustomUI() {
        super(Component.translatable("ui.hundred_years_war.custom_ui"));
    }

    @Override
    protected void init() {
        super.init();
        // Recomputed on every init, so the window stays centred after a resize; a 480-wide screen
        // gives a left edge of 140.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;
        int x = leftPos + (WINDOW_WIDTH - BUTTON_WIDTH) / 2;
        int y = UIStyle.getContentTop(topPos) + 2;
        // TeamUI, BannerEditorUI and the settings screen get this menu as their parent; RelationUI
        // and ManualUI are built without one.
        add(x, y, "ui.hundred_years_war.team", () -> minecraft.setScreen(new TeamUI(this)));
        add(x, y + 26, "ui.hundred_years_war.relations", () -> minecraft.setScreen(new RelationUI()));
        add(x, y + 52, "ui.hundred_years_war.manual", () -> minecraft.setScreen(new ManualUI()));
        add(x, y + 78, "ui.hundred_years_war.banner", () -> minecraft.setScreen(new BannerEditorUI(this)));
        add(x, y + 104, "ui.hundred_years_war.settings", () -> minecraft.setScreen(new HywSettingsScreen(this)));
        add(x, UIStyle.getBottomButtonY(topPos, WINDOW_HEIGHT), "ui.hundred_years_war.close", this::onClose);
    }

    private void add(int x, int y, String key, Runnable action) {
        addRenderableWidget(new CustomButton(x, y, BUTTON_WIDTH, 20, Component.translatable(key), button -> action.run()));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background, then window frame, then super.render, so the buttons are drawn on top of the
        // frame.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        UIStyle.drawStandardWindow(graphics, font, title, leftPos, topPos, WINDOW_WIDTH, WINDOW_HEIGHT);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // False keeps a singleplayer game running while this menu is open.
        return false;
    }
}
