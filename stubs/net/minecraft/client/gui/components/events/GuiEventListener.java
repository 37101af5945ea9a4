// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
