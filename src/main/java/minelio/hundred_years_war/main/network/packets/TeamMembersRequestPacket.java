/*
 * The client asks for the member list of a team; the server answers with
 * TeamMembersResponsePacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class TeamMembersRequestPacket {
    private final UUID teamUUID;

    public TeamMembersRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    /**
     * The team UUID is the whole payload: writeUUID writes it as sixteen bytes, and decode reads
     * them back in the same order.
     */
    public static void encode(TeamMembersRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
    }

    public static TeamMembersRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamMembersRequestPacket(buf.readUUID());
    }

    /**
     * Runs the lookup later through the context's work queue and replies only to the sender. If
     * there is no sender, or create finds no team and returns null, the work ends without any
     * reply.
     */
    public static void handle(TeamMembersRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                TeamMembersResponsePacket response = TeamMembersResponsePacket.create(packet.teamUUID);
                if (response != null) {
                    ServerPacketHandler.sendToPlayer(response, player);
                }
            }
        });
        // Set as soon as the work is queued, before the lookup has run, so it says nothing about
        // whether a reply was sent.
        context.setPacketHandled(true);
    }
}
