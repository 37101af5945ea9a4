/*
 * The client asks to found a team with the given name. The server refuses a blank or overlong
 * name, a name already taken and a player who already belongs to a team; otherwise it creates the
 * team with the sender as owner. Either way the sender gets a TeamCreateResponsePacket; on success
 * also the refreshed team info and relation sync.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamCreateRequestPacket {
    private static final int MAX_NAME_LENGTH = 32;

    private final String name;

    public TeamCreateRequestPacket(String name) {
        this.name = name == null ? "" : name;
    }

    public static void encode(TeamCreateRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.name, 256);
    }

    public static TeamCreateRequestPacket decode(FriendlyByteBuf buf) {
        return new TeamCreateRequestPacket(buf.readUtf(256));
    }

    public static void handle(TeamCreateRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamCreateRequestPacket packet) {
        String teamName = packet.name.trim();
        String error = null;
        if (teamName.isEmpty() || teamName.length() > MAX_NAME_LENGTH) {
            error = "message.hundred_years_war.team_create_invalid_name";
        } else if (!RelationSystem.getPlayerTeams(player.getUUID()).isEmpty()) {
            error = "message.hundred_years_war.team_create_already_in_team";
        } else {
            for (TeamRelationData team : RelationSystem.getAllTeams().values()) {
                if (team.getTeamName().equalsIgnoreCase(teamName)) {
                    error = "message.hundred_years_war.team_create_name_taken";
                    break;
                }
            }
        }
        if (error != null) {
            ServerPacketHandler.sendToPlayer(new TeamCreateResponsePacket(false, error, null), player);
            return;
        }
        TeamRelationData team = RelationSystem.createTeam(teamName, player.getUUID());
        ServerPacketHandler.sendToPlayer(new TeamCreateResponsePacket(true,
                "message.hundred_years_war.team_create_success", team.getUUID()), player);
        ServerPacketHandler.sendToPlayer(TeamInfoResponsePacket.create(player.getUUID()), player);
        ServerPacketHandler.sendRelationSync(player);
    }
}
