// Stand-in for net.minecraft.client.gui.components.Button: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public class Button extends AbstractWidget {
}
