// Stand-in for net.minecraft.world.item.enchantment.Enchantment: an enchantment's description and maximum level.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
    public int getMaxLevel() { return maxLevel; }

    public int getMinLevel() { return 1; }
}
