/*
 * Unbind button of the transport order screen: the transport order in the player's hand (main hand
 * first) forgets its workstation, and the stack is synced back to the client.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.PacketContext;

/**
 * The packet has no payload; the server acts on whatever the sender is holding when the work runs.
 */
public class UnbindTransportOrderPacket {

    public UnbindTransportOrderPacket() {
    }

    public static void encode(UnbindTransportOrderPacket packet, FriendlyByteBuf buf) {
    }

    public static UnbindTransportOrderPacket decode(FriendlyByteBuf buf) {
        return new UnbindTransportOrderPacket();
    }

    public static void handle(UnbindTransportOrderPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // InteractionHand.values() gives the main hand before the off hand, and the return
            // after the first match means at most one order is unbound per packet.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = player.getItemInHand(hand);
                // An empty hand or any other item is skipped. If neither hand holds a transport
                // order, nothing changes and nothing is synced.
                if (held.getItem() instanceof TransportOrderItem) {
                    TransportOrderItem.unbindWorkstation(held);
                    player.getInventory().setChanged();
                    TransportOrderItem.syncStackToClient(player);
                    return;
                }
            }
        });
        context.setPacketHandled(true);
    }
}
