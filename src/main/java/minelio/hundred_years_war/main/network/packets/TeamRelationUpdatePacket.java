/*
 * Relation changes of a team, made by its owner or an admin in the team relation screen: per
 * target the team's new relation toward it. The server sets each one for the team and for every
 * member, the same relations a player takes over from the team on joining, then sends the sender
 * the refreshed team relations; setRelation syncs the online players involved.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashMap;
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

public class TeamRelationUpdatePacket {
    private final UUID teamUUID;
    private final Map<UUID, RelationSystem.RelationType> relationUpdates = new LinkedHashMap<>();

    public TeamRelationUpdatePacket(UUID teamUUID) {
        this.teamUUID = teamUUID;
    }

    public void addRelationUpdate(UUID targetUUID, RelationSystem.RelationType relation) {
        relationUpdates.put(targetUUID, relation);
    }

    public static void encode(TeamRelationUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
        buf.writeVarInt(packet.relationUpdates.size());
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeEnum(entry.getValue());
        }
    }

    public static TeamRelationUpdatePacket decode(FriendlyByteBuf buf) {
        TeamRelationUpdatePacket packet = new TeamRelationUpdatePacket(buf.readUUID());
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            packet.addRelationUpdate(buf.readUUID(), buf.readEnum(RelationSystem.RelationType.class));
        }
        return packet;
    }

    public static void handle(TeamRelationUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, TeamRelationUpdatePacket packet) {
        TeamRelationData team = RelationSystem.getTeamRelationData(packet.teamUUID);
        if (team == null || !team.isMember(player.getUUID())
                || team.getMemberType(player.getUUID()) == TeamRelationData.MemberType.MEMBER) {
            player.sendSystemMessage(Component.translatable("message.hundred_years_war.team_no_permission"));
            return;
        }
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            UUID target = entry.getKey();
            // The team's own members are not set against each other.
            if (target.equals(packet.teamUUID) || team.isMember(target)) {
                continue;
            }
            RelationSystem.setRelation(packet.teamUUID, target, entry.getValue());
            for (UUID member : team.getAllMembers().keySet()) {
                RelationSystem.setRelation(member, target, entry.getValue());
            }
        }
        TeamRelationResponsePacket response = TeamRelationResponsePacket.create(packet.teamUUID);
        if (response != null) {
            ServerPacketHandler.sendToPlayer(response, player);
        }
    }
}
