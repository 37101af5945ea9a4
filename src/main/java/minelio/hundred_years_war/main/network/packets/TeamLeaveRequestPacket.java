/*
 * The client leaves a team. RelationSystem.leaveTeam hands ownership on or disbands a team whose
 * owner was alone. The sender gets a chat message, the refreshed team info and relation sync; the
 * remaining online members get a relation sync.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamLeaveRequestPacket {
    private final UUID teamUUID;

    public TeamLeaveRequestPacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public static void encode(TeamLeaveRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
    }

    public static TeamLeaveRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamLeaveRequestPacket(buf.readUUID());
    }

    public static void handle(TeamLeaveRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamLeaveRequestPacket packet) {
        TeamRelationData team = RelationSystem.getTeamRelationData(packet.teamUUID);
        if (team == null) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_not_found"));
            return;
        }
        // The name is captured before leaving, because the messages below still need it after
        // leaveTeam may have disbanded the team.
        String teamName = team.getTeamName();
        // The other members are copied before leaveTeam changes the member map. Keys are unique,
        // so remove drops the sender's single entry, and a sender who is not in the team leaves
        // the list unchanged.
        List<UUID> others = new ArrayList<>(team.getAllMembers().keySet());
        others.remove(player.getUUID());
        // On failure the sender gets only the chat message, and no one is resynced.
        if (!RelationSystem.leaveTeam(player.getUUID(), packet.teamUUID)) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_leave_failed", teamName));
            return;
        }
        player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_left", teamName));
        // The team info is built after leaving, so it reflects the sender's state without this
        // team.
        ServerPacketHandler.sendToPlayer(TeamInfoResponsePacket.create(player.getUUID()), player);
        ServerPacketHandler.sendRelationSync(player);
        // Each player in the copied list is resynced through RelationSystem by UUID alone, without
        // a ServerPlayer lookup here.
        for (UUID other : others) {
            RelationSystem.syncRelationsToClient(other);
        }
    }
}
