// Stand-in for net.minecraft.client.gui.components.ChatComponent: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
