// Stand-in for net.minecraft.client.gui.components.CycleButton: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public class CycleButton<T> extends AbstractWidget {
}
