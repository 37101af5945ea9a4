/*
 * The client asks for every team; the server answers with TeamListResponsePacket, carrying the
 * sender's relation toward each team.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

/**
 * The request carries no payload: encode writes nothing and decode ignores the buffer, so the
 * packet's arrival alone triggers the answer.
 */
public class TeamListRequestPacket {

    public TeamListRequestPacket() {
    }

    public static void encode(TeamListRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static TeamListRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamListRequestPacket();
    }

    public static void handle(TeamListRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The answer is built from the sender's UUID inside the queued work; when the
                // context reports no sender, nothing is sent.
                ServerPacketHandler.sendToPlayer(TeamListResponsePacket.create(player.getUUID()), player);
            }
        });
        context.setPacketHandled(true);
    }
}
