// Stand-in for net.minecraft.client.renderer.item.ItemPropertyFunction: the host type the mod compiles and runs against.
package net.minecraft.client.renderer.item;

public interface ItemPropertyFunction {
}
