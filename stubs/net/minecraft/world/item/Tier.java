// Stand-in for net.minecraft.world.item.Tier: a tool material's durability, speed, damage and enchantability.
package net.minecraft.world.item;

public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
