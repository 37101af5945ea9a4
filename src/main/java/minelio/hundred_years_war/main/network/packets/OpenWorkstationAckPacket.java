/*
 * The client's acknowledgement of OpenWorkstationSyncPacket. The server opens the menu stored under
 * the request id, if it is still pending and belongs to the sender's request.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class OpenWorkstationAckPacket {
    private final UUID requestId;

    public OpenWorkstationAckPacket(UUID requestId) {
        this.requestId = requestId;
    }

    public static void encode(OpenWorkstationAckPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.requestId);
    }

    public static OpenWorkstationAckPacket decode(FriendlyByteBuf buf) {
        return new OpenWorkstationAckPacket(buf.readUUID());
    }

    public static void handle(OpenWorkstationAckPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null) {
                ServerPacketHandler.handleWorkstationAck(packet);
            }
        });
        context.setPacketHandled(true);
    }

    public UUID getRequestId() {
        return requestId;
    }
}
