// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
