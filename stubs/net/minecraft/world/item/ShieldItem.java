// Stand-in for net.minecraft.world.item.ShieldItem: a shield, raised on use for up to 72000 ticks (LivingEntity.isBlocking).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Vanilla shields also take plank repairs and show banner patterns; this stub has neither.
 */
public class ShieldItem extends Item {
    public ShieldItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    public EquipmentSlot getEquipmentSlot() { return EquipmentSlot.OFFHAND; }
}
