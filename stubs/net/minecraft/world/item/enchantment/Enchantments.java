// Stand-in for net.minecraft.world.item.enchantment.Enchantments: the host type the mod compiles and runs against.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
