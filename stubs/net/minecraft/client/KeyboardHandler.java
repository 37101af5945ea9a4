// Stand-in for net.minecraft.client.KeyboardHandler: passes a key event of the window to the open screen and, unless the screen took it, to the key mappings and the game bus (NeoForge's InputEvent.Key).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** action: 1 press, 0 release, 2 repeat (GLFW). */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen != null && (action == 0 ? screen.keyReleased(key, scanCode, modifiers) : screen.keyPressed(key, scanCode, modifiers))) return;
        if (screen == null) KeyMapping.set(com.mojang.blaze3d.platform.InputConstants.getKey(key, scanCode), action != 0); // the game's key mappings follow the key
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }
}
