// Stand-in for net.minecraft.client.gui.components.Checkbox: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public class Checkbox extends AbstractWidget {
}
