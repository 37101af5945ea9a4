/*
 * The on-screen buttons of the RTS camera, a small column at the top right: the mod's main menu,
 * the command wheel, build mode and leaving freecam. The build-mode toolbar is part of the same
 * click handling. Clicks arrive in window pixels from the mouse hook; a click on a button runs it
 * and is consumed.
 */
package minelio.hundred_years_war.client.freecam.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import minelio.hundred_years_war.client.freecam.Freecam;
import minelio.hundred_years_war.client.freecam.config.keys.HotKeyManager;
import minelio.hundred_years_war.client.freecam.ui.wheel.CommandWheelHandler;

public final class UIButtonOverlay {
    private static final int BUTTON_WIDTH = 64;
    private static final int BUTTON_HEIGHT = 14;
    private static final int MARGIN = 6;
    /**
     * The array index also drives press and the build-mode highlight (index 2), so all three must
     * keep the same order.
     */
    private static final String[] LABEL_KEYS = {
            "ui.hundred_years_war.overlay.menu",
            "ui.hundred_years_war.overlay.wheel",
            "ui.hundred_years_war.overlay.build",
            "ui.hundred_years_war.overlay.exit"
    };

    private UIButtonOverlay() {
    }

    public static void render(GuiGraphics graphics) {
        if (!Freecam.isEnabled()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The cursor comes in window pixels and goes through the same conversion as clicks, so
        // hover and click agree on the hit area.
        double[] mouse = BuildModeHUD.toGui(minecraft.mouseHandler.xpos(), minecraft.mouseHandler.ypos());
        for (int i = 0; i < LABEL_KEYS.length; i++) {
            int x = buttonX();
            int y = buttonY(i);
            // Bounds are half-open, so a point on a button's right or bottom edge does not count
            // as a hit.
            boolean hovered = mouse[0] >= x && mouse[0] < x + BUTTON_WIDTH && mouse[1] >= y && mouse[1] < y + BUTTON_HEIGHT;
            // The build button also stays lit while build mode is on, even without hover.
            boolean on = i == 2 && HotKeyManager.isBuildModeEnabled();
            UIStyle.renderButtonFrame(graphics, x, y, BUTTON_WIDTH, BUTTON_HEIGHT, true, hovered || on,
                    0xFF404040, 0x80202020, 0xB0505050);
            UIStyle.drawScaledCenteredString(graphics, minecraft.font, Component.translatable(LABEL_KEYS[i]),
                    x + BUTTON_WIDTH / 2, y + 4, 0xFFF0F0F0, 0.75F);
        }
    }

    public static boolean handleClick(double windowX, double windowY) {
        if (!Freecam.isEnabled()) {
            return false;
        }
        // The build-mode toolbar is checked first, and any click it takes never reaches the
        // buttons.
        if (BuildModeHUD.handleClick(windowX, windowY)) {
            return true;
        }
        double[] gui = BuildModeHUD.toGui(windowX, windowY);
        int x = buttonX();
        // All buttons share one x range, so a click outside that column is rejected before any row
        // is tested.
        if (gui[0] < x || gui[0] >= x + BUTTON_WIDTH) {
            return false;
        }
        for (int i = 0; i < LABEL_KEYS.length; i++) {
            int y = buttonY(i);
            if (gui[1] >= y && gui[1] < y + BUTTON_HEIGHT) {
                press(i);
                return true;
            }
        }
        // A click in the 3-pixel gap between buttons is not consumed.
        return false;
    }

    private static void press(int index) {
        Minecraft minecraft = Minecraft.getInstance();
        switch (index) {
            case 0 -> minecraft.setScreen(new CustomUI());
            case 1 -> CommandWheelHandler.getInstance().openCommandWheel();
            case 2 -> HotKeyManager.toggleBuildMode();
            // The default branch handles index 3, the exit button, by toggling freecam off.
            default -> Freecam.toggle();
        }
    }

    private static int buttonX() {
        // Right-aligned in GUI-scaled pixels: with a scaled width of 480, the buttons start at 480
        // - 64 - 6 = 410.
        return Minecraft.getInstance().getWindow().getGuiScaledWidth() - BUTTON_WIDTH - MARGIN;
    }

    private static int buttonY(int index) {
        // Buttons are spaced 17 pixels apart, 14 high with a 3-pixel gap, so they start at y = 6,
        // 23, 40 and 57.
        return MARGIN + index * (BUTTON_HEIGHT + 3);
    }
}
