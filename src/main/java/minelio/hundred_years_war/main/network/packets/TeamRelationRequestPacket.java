/*
 * The client asks for a team's relations toward every other player and team; the server answers
 * with TeamRelationResponsePacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class TeamRelationRequestPacket {
    private final UUID teamUUID;

    public TeamRelationRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    /**
     * Writes only the team UUID; decode reads the same sixteen bytes back.
     */
    public static void encode(TeamRelationRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
    }

    public static TeamRelationRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamRelationRequestPacket(buf.readUUID());
    }

    /**
     * The response is built inside the queued work and sent only to the sending player. If there
     * is no sender, or create finds no team and returns null, the request is dropped without a
     * message.
     */
    public static void handle(TeamRelationRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                TeamRelationResponsePacket response = TeamRelationResponsePacket.create(packet.teamUUID);
                if (response != null) {
                    ServerPacketHandler.sendToPlayer(response, player);
                }
            }
        });
        // Marked handled right away, whether or not the queued work later sends anything.
        context.setPacketHandled(true);
    }
}
