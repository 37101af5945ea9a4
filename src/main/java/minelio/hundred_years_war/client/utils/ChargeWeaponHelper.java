/*
 * Classifies item stacks as charge weapons for client rendering. Lances are recognised by the
 * shared lance-like check and pike charges by identity against six registered items.
 * getChargeWeaponType combines the two tests, with lance taking precedence. Empty stacks never
 * count as charge weapons.
 */
package minelio.hundred_years_war.client.utils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.entity.entities.mounted.MountedLancerRiderEntity;
import minelio.hundred_years_war.main.registry.HywItemRegistry;
import minelio.hundred_years_war.main.utils.WeaponTypeHelper;

public class ChargeWeaponHelper {

    public static boolean isChargeWeapon(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return isLance(stack) || isPikeCharge(stack);
    }

    public static boolean isLance(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        return WeaponTypeHelper.isLanceLikeWeapon(stack);
    }

    public static boolean isGripCenteredLance(ItemStack stack) {
        return !stack.isEmpty() && false;
    }

    /**
     * The decision depends only on the entity type, not on the held item, and only
     * MountedLancerRiderEntity qualifies.
     */
    public static boolean shouldUseChargeWeaponCustomRender(LivingEntity entity) {
        return entity instanceof MountedLancerRiderEntity;
    }

    public static boolean isPikeCharge(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Items are compared by reference, so only these exact registered items match.
        return stack.getItem() == HywItemRegistry.WOODEN_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.STONE_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.IRON_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.GOLDEN_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.DIAMOND_PIKE_CHARGE.get()
                || stack.getItem() == HywItemRegistry.NETHERITE_PIKE_CHARGE.get();
    }

    /**
     * Lance is checked first, so an item passing both tests is reported as LANCE. An empty stack
     * yields NONE.
     */
    public static ChargeWeaponType getChargeWeaponType(ItemStack stack) {
        if (isLance(stack)) {
            return ChargeWeaponType.LANCE;
        }
        if (isPikeCharge(stack)) {
            return ChargeWeaponType.PIKE_CHARGE;
        }
        return ChargeWeaponType.NONE;
    }

    public enum ChargeWeaponType {
        NONE,
        LANCE,
        PIKE_CHARGE
    }
}
