/*
 * The client applies to join a team. The server records the application on the team, tells the
 * sender in chat, and notifies the team's online owner and admins, who accept or reject it through
 * TeamManageRequestPacket. A player already in that team, or an unknown team, gets a chat message
 * and nothing else.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamJoinRequestPacket {
    private final UUID teamUUID;

    public TeamJoinRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public static void encode(TeamJoinRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
    }

    public static TeamJoinRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamJoinRequestPacket(buf.readUUID());
    }

    public static void handle(TeamJoinRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamJoinRequestPacket packet) {
        TeamRelationData team = RelationSystem.getTeamRelationData(packet.teamUUID);
        if (team == null) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }
        if (team.isMember(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_already_member",
                    team.getTeamName()));
            return;
        }
        // The applicant needs a relation record so the team screens can show a name for it.
        RelationSystem.getOrCreatePlayerRelationData(player.getUUID(), player.getName().getString());
        team.addApplication(player.getUUID());
        player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_application_sent",
                team.getTeamName()));

        for (Map.Entry<UUID, TeamRelationData.MemberType> member : team.getAllMembers().entrySet()) {
            if (member.getValue() == TeamRelationData.MemberType.MEMBER) {
                continue;
            }
            ServerPlayer manager = player.server.getPlayerList().getPlayer(member.getKey());
            if (manager != null) {
                manager.sendSystemMessage(Component.translatable("message.hundred_years_war.team_application_received",
                        player.getName().getString(), team.getTeamName()));
                ServerPacketHandler.sendToPlayer(TeamApplicationsResponsePacket.create(packet.teamUUID), manager);
            }
        }
    }
}
