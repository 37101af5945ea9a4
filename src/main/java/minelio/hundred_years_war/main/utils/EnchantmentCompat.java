/*
 * Reads and adds item enchantments by resource key through the registry-backed enchantment API.
 * The checks scan the stack's enchantment map for a holder that matches the key. enchantById looks
 * an id up in the live registry before applying it.
 */
package minelio.hundred_years_war.main.utils;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

public final class EnchantmentCompat {
    private EnchantmentCompat() {
    }

    public static boolean hasVanishingCurse(ItemStack stack) {
        return hasEnchantment(stack, Enchantments.VANISHING_CURSE);
    }

    public static boolean hasEnchantment(ItemStack stack, ResourceKey<Enchantment> enchantment) {
        return stack.getEnchantments().keySet().stream()
                .anyMatch(holder -> holder.is(enchantment));
    }

    public static int getEnchantmentLevel(ItemStack stack, ResourceKey<Enchantment> enchantment) {
        // Returns 0 when the stack lacks the enchantment, so callers can treat "absent" and "level
        // 0" alike.
        return stack.getEnchantments().entrySet().stream()
                .filter(entry -> entry.getKey().is(enchantment))
                .mapToInt(Object2IntMap.Entry::getIntValue)
                .findFirst()
                .orElse(0);
    }

    public static boolean enchantById(
            ItemStack stack,
            RegistryAccess registryAccess,
            ResourceLocation enchantmentId,
            int level
    ) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, enchantmentId);
        // An id that is not in the registry gives false and leaves the stack unchanged;
        // lookupOrThrow throws if the enchantment registry itself is missing.
        return registryAccess.lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(holder -> {
                    stack.enchant(holder, level);
                    return true;
                })
                .orElse(false);
    }
}
