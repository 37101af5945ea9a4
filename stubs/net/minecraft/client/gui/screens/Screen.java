// Stand-in for net.minecraft.client.gui.screens.Screen: the host type the mod compiles and runs against.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class Screen implements GuiEventListener {
}
