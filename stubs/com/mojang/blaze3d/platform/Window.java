// Stand-in for com.mojang.blaze3d.platform.Window: the game window's size (a fixed 854x480 at GUI scale 2; there is no real window).
package com.mojang.blaze3d.platform;

public final class Window {
    private final long window;
    private final int width = 854;
    private final int height = 480;
    private final double guiScale = 2.0;

    public Window(long handle) {
        this.window = handle;
    }

    public long getWindow() {
        return window;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
