// Stand-in for net.minecraft.client.renderer.item.ItemProperties: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
