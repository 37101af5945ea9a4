// Stand-in for net.minecraft.client.gui.narration.NarratedElementType: the host type the mod compiles and runs against.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
}
