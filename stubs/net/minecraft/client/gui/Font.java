// Stand-in for net.minecraft.client.gui.Font: the host type the mod compiles and runs against.
package net.minecraft.client.gui;

public class Font {
}
