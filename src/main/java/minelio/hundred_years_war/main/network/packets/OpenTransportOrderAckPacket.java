/*
 * The client's acknowledgement of OpenTransportOrderSyncPacket. The server opens the transport
 * order menu stored under the request id, if it is still pending.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenTransportOrderAckPacket {
    /**
     * The request id echoed back from OpenTransportOrderSyncPacket; it is the whole payload and
     * the only key the server uses to find the pending menu.
     */
    private final UUID requestId;

    public OpenTransportOrderAckPacket(UUID requestId) {
        this.requestId = requestId;
    }

    public static void encode(OpenTransportOrderAckPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.requestId);
    }

    public static OpenTransportOrderAckPacket decode(FriendlyByteBuf buf) {
        return new OpenTransportOrderAckPacket(buf.readUUID());
    }

    public static void handle(OpenTransportOrderAckPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            // The sender is checked only for being present; it is not handed to
            // handleTransportOrderAck, which gets the packet and so works from the request id
            // alone.
            if (context.getSender() != null) {
                ServerPacketHandler.handleTransportOrderAck(packet);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Read by the server handler to look up the pending order menu.
     */
    public UUID getRequestId() {
        return requestId;
    }
}
