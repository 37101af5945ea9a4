/*
 * The client asks for the pending join applications of the team it manages. The server picks the
 * first of the sender's teams where the sender is owner or admin and answers with
 * TeamApplicationsResponsePacket; a sender who manages no team gets nothing.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamApplicationsRequestPacket {

    public TeamApplicationsRequestPacket() {
    }

    public static void encode(TeamApplicationsRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static TeamApplicationsRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamApplicationsRequestPacket();
    }

    public static void handle(TeamApplicationsRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                for (UUID teamUUID : RelationSystem.getPlayerTeams(player.getUUID())) {
                    TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
                    if (team != null && team.getMemberType(player.getUUID()) != TeamRelationData.MemberType.MEMBER) {
                        ServerPacketHandler.sendToPlayer(TeamApplicationsResponsePacket.create(teamUUID), player);
                        return;
                    }
                }
            }
        });
        context.setPacketHandled(true);
    }
}
