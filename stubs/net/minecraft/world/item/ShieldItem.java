// Stand-in for net.minecraft.world.item.ShieldItem: a shield, raised for up to 72000 ticks.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.OFFHAND; }
}
