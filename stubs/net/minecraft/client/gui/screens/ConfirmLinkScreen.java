// Stand-in for net.minecraft.client.gui.screens.ConfirmLinkScreen: the host type the mod compiles and runs against.
package net.minecraft.client.gui.screens;

public class ConfirmLinkScreen extends ConfirmScreen {
}
