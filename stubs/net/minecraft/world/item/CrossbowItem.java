// Stand-in for net.minecraft.world.item.CrossbowItem: a crossbow with its charge time.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }

    /** The stand-in's crossbows load no projectiles, so none is charged. */
    public static boolean isCharged(ItemStack stack) { return false; }

    public static int getChargeDuration(ItemStack stack, LivingEntity entity) { return 25; }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return getChargeDuration(stack, entity) + 3; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }

    @Override public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }

    @Override public int getDefaultProjectileRange() { return 8; }
}
