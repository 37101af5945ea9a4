/*
 * The Conqueror's Staff, the mod's creative summoning tool (and the icon of its creative tab).
 * Holding it counts as holding a summon item for the creative summon indicator; using it opens
 * the scroll summon configuration (owner, level, hold and strategy for creative scroll summons)
 * for players in creative mode.
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class ConquerorsStaffItem extends Item {
    public ConquerorsStaffItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            if (serverPlayer.isCreative()) {
                ServerPacketHandler.sendScrollSummonConfigOpen(serverPlayer);
            } else {
                serverPlayer.displayClientMessage(Component.translatable("message.hundred_years_war.conquerors_staff.creative_only"), true);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
