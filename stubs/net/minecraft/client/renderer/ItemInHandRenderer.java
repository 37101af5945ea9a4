// Stand-in for net.minecraft.client.renderer.ItemInHandRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
