/*
 * Transport key pressed while holding a transport order: the server opens the order's menu for the
 * hand the client names, through the sync and acknowledge handshake. Any other item in that hand
 * does nothing.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.item.TransportOrderItem;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class TransportActionPacket {
    private final boolean isMainHand;

    public TransportActionPacket(boolean isMainHand) {
        this.isMainHand = isMainHand;
    }

    public static void encode(TransportActionPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.isMainHand);
    }

    public static TransportActionPacket decode(FriendlyByteBuf buf) {
        return new TransportActionPacket(buf.readBoolean());
    }

    public static void handle(TransportActionPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            InteractionHand hand = packet.isMainHand ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            ItemStack stack = player.getItemInHand(hand);
            if (!stack.isEmpty() && stack.getItem() instanceof TransportOrderItem) {
                ServerPacketHandler.sendOpenTransportOrderSync(player, hand, stack);
            }
        });
        context.setPacketHandled(true);
    }
}
