// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment lookups on stacks; no enchantment effects run.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {

    /** Durability change after enchantment effects; no effect (such as unbreaking) is modelled, so the change is returned as is. */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) { return damage; }
}
