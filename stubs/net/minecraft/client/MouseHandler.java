// Stand-in for net.minecraft.client.MouseHandler: the cursor, buttons and wheel of the game window (the launcher plays the window's callbacks): passed to the open screen or the game, and the movement while grabbed turns the player.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A button (GLFW: 0 left, 1 right, 2 middle; action 1 press, 0 release): to the open screen at the cursor, else to the key mappings on that button. */
    private void onPress(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen == null) {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), action == 1);
        } else if (action == 1) {
            screen.mouseClicked(guiX(), guiY(), button);
        } else {
            screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    /** The wheel: to the open screen at the cursor. */
    private void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().getWindow()) return;
        if (minecraft.screen != null) minecraft.screen.mouseScrolled(guiX(), guiY(), xOffset, yOffset);
    }

    /** The cursor moved to window pixel x y; while the mouse is grabbed the movement is gathered to turn the player. */
    private void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow()) return;
        if (mouseGrabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
        if (minecraft.screen != null) minecraft.screen.mouseMoved(guiX(), guiY());
    }

    /** Each frame: the gathered movement turns the player, scaled by the sensitivity option (0.5 turns by 0.15 degrees a pixel). */
    public void turnPlayer(double movementTime) {
        double sensitivity = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = sensitivity * sensitivity * sensitivity * 8.0;
        double dx = accumulatedDX * scale;
        double dy = accumulatedDY * scale;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.player != null) minecraft.player.turn(dx, dy);
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }
}
