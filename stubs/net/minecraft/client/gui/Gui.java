// Stand-in for net.minecraft.client.gui.Gui: the in-game HUD; its chat, and its action-bar line, which prints as "[actionbar] <text>".
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }

    public void setOverlayMessage(net.minecraft.network.chat.Component message, boolean animateColor) {
        System.out.println("[actionbar] " + message.getString());
    }
}
