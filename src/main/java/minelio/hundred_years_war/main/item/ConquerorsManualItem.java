/*
 * The Conqueror's Manual: using it opens the in-game manual (OpenManualPacket, which the client
 * answers by showing the manual screen).
 */
package minelio.hundred_years_war.main.item;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.main.network.packets.OpenManualPacket;

/**
 * Opens the in-game manual by sending OpenManualPacket to the using player from the server side.
 */
public class ConquerorsManualItem extends Item {
    public ConquerorsManualItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server-side player sends the packet, so the client call does nothing besides
        // the result below.
        if (player instanceof ServerPlayer serverPlayer) {
            OpenManualPacket.send(serverPlayer);
        }
        // Success on the client and consume on the server, so the click is not passed on to other
        // handling.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
