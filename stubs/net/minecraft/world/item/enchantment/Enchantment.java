// Stand-in for net.minecraft.world.item.enchantment.Enchantment: the host type the mod compiles and runs against.
package net.minecraft.world.item.enchantment;

public record Enchantment() {
}
