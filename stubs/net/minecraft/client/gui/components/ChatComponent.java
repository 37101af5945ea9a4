// Stand-in for net.minecraft.client.gui.components.ChatComponent: the chat box; messages are kept in a list.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) {
        messages.add(message);
    }

    private boolean isChatFocused() {
        return false;
    }
}
