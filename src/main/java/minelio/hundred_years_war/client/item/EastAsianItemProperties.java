/*
 * Helpers for client item model predicates. copy re-registers another item's property functions on
 * a target item, and isSheathedInMainHand turns the katana sheath state into a 1 or 0 predicate.
 */
package minelio.hundred_years_war.client.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.client.models.eastasia.SamuraiKatanaVisuals;

public final class EastAsianItemProperties {

    private EastAsianItemProperties() {
    }

    public static void register() {

    }

    /**
     * Names are looked up in the minecraft namespace using a fresh stack of the source item. Names
     * with no registered function are skipped, and each found function is wrapped in a lambda that
     * delegates to it.
     */
    private static void copy(Item source, Item target, String... propertyNames) {
        for (String propertyName : propertyNames) {
            ResourceLocation id = ResourceLocation.withDefaultNamespace(propertyName);
            ItemPropertyFunction property = ItemProperties.getProperty(new ItemStack(source), id);
            if (property != null) {
                ItemProperties.register(target, id,
                        (stack, level, entity, seed) -> property.call(stack, level, entity, seed));
            }
        }
    }

    private static float isSheathedInMainHand(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        // Stacks are compared by identity, so only the exact main-hand instance counts; an equal
        // stack in another slot returns 0.
        return SamuraiKatanaVisuals.isSheathed(entity) && stack == entity.getMainHandItem() ? 1.0F : 0.0F;
    }
}
