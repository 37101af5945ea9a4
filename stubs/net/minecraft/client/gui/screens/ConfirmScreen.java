// Stand-in for net.minecraft.client.gui.screens.ConfirmScreen: the host type the mod compiles and runs against.
package net.minecraft.client.gui.screens;

public class ConfirmScreen extends Screen {
}
