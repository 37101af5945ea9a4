// Stand-in for net.minecraft.client.gui.components.ChatComponent: the chat box; a message added to it prints as "[client-chat] <text>", apart from the server's "[chat]" lines.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        System.out.println("[client-chat] " + message.getString());
    }

    private boolean isChatFocused() {
        return false;
    }
}
