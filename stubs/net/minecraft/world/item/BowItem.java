// Stand-in for net.minecraft.world.item.BowItem: a bow, drawn for up to 72000 ticks.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }

    @Override public Predicate<ItemStack> getAllSupportedProjectiles() { return ARROW_ONLY; }

    @Override public int getDefaultProjectileRange() { return 15; }
}
