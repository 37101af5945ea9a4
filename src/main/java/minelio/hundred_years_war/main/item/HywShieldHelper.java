/*
 * Reports whether a stack is non-empty and holds this mod's HywShieldItem, which is the shield
 * type treated as decoratable.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.world.item.ItemStack;

/**
 * 判断物品是否为可装饰的本模组盾牌。
 */
public final class HywShieldHelper {
    private HywShieldHelper() {
    }

    public static boolean isDecoratableShield(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof HywShieldItem;
    }
}
