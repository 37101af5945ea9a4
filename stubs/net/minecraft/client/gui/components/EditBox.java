// Stand-in for net.minecraft.client.gui.components.EditBox: the host type the mod compiles and runs against.
package net.minecraft.client.gui.components;

public class EditBox extends AbstractWidget {
}
