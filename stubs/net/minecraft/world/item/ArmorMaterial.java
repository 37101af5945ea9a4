// Stand-in for net.minecraft.world.item.ArmorMaterial: the host type the mod compiles and runs against.
package net.minecraft.world.item;

public record ArmorMaterial() {
}
