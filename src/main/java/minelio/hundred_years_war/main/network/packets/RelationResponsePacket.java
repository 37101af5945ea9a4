/*
 * The relation list answered to RelationRequestPacket: one entry per player (name, the requesting
 * player's relation toward them and theirs back) and one per team (name, both relation directions
 * and the team's members with their roles). The server fills it through addRelationInfo and
 * addTeamInfo; the maps keep insertion order and are read live, so the server can ask whether a
 * team was already added. The client caches the packet and refreshes the relation screens.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

/**
 * Two insertion-ordered maps keyed by UUID hold the player rows and the team rows. addRelationInfo
 * and addTeamInfo fill them, and both getters return the live maps rather than copies. encode
 * writes the player section first: the count, then for each entry the UUID, the name and both
 * relation enums. It then writes the team section, where each team also carries its member count
 * and its member UUID and role pairs. decode reads the same layout to rebuild the packet, and
 * handle passes it to ClientPacketHandler.onRelationResponse on the client dist.
 */
public class RelationResponsePacket {
    /**
     * A later addRelationInfo for the same UUID replaces the earlier entry but keeps its first
     * position, as LinkedHashMap does on re-insertion.
     */
    private final Map<UUID, RelationInfo> relationInfoMap = new LinkedHashMap<>();
    private final Map<UUID, TeamInfo> teamInfoMap = new LinkedHashMap<>();

    public RelationResponsePacket() {
    }

    public void addRelationInfo(UUID playerUUID, String playerName, RelationSystem.RelationType myRelation,
                                RelationSystem.RelationType theirRelation) {
        // The map is keyed by the other player's UUID; the requester's relation comes first and
        // the other player's relation second.
        relationInfoMap.put(playerUUID, new RelationInfo(playerName, myRelation, theirRelation));
    }

    /**
     * playerTeams lists the requesting player's teams; the player's membership is already part of
     * the member map, so it is not sent separately.
     */
    public void addTeamInfo(UUID teamUUID, String teamName, RelationSystem.RelationType myRelation,
                            Map<UUID, TeamRelationData.MemberType> members, List<UUID> playerTeams,
                            RelationSystem.RelationType theirRelation) {
        // A repeated team UUID replaces the earlier TeamInfo in place, keeping the team's first
        // position.
        teamInfoMap.put(teamUUID, new TeamInfo(teamName, myRelation, members, theirRelation));
    }

    public Map<UUID, RelationInfo> getRelationInfoMap() {
        return relationInfoMap;
    }

    public Map<UUID, TeamInfo> getTeamInfoMap() {
        return teamInfoMap;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(relationInfoMap.size());
        for (Map.Entry<UUID, RelationInfo> entry : relationInfoMap.entrySet()) {
            RelationInfo info = entry.getValue();
            buf.writeUUID(entry.getKey());
            buf.writeUtf(info.playerName);
            // writeEnum sends the constant's ordinal, so client and server must have the
            // RelationType constants in the same order; reordering them changes which relation the
            // client sees.
            buf.writeEnum(info.myRelation);
            buf.writeEnum(info.theirRelation);
        }
        buf.writeVarInt(teamInfoMap.size());
        for (Map.Entry<UUID, TeamInfo> entry : teamInfoMap.entrySet()) {
            TeamInfo info = entry.getValue();
            buf.writeUUID(entry.getKey());
            buf.writeUtf(info.teamName);
            buf.writeEnum(info.myRelation);
            buf.writeEnum(info.theirRelation);
            // The member count comes before the members, so decode knows how many UUID and role
            // pairs belong to this team before the next team starts.
            buf.writeVarInt(info.members.size());
            for (Map.Entry<UUID, TeamRelationData.MemberType> member : info.members.entrySet()) {
                buf.writeUUID(member.getKey());
                buf.writeEnum(member.getValue());
            }
        }
    }

    public static RelationResponsePacket decode(FriendlyByteBuf buf) {
        RelationResponsePacket packet = new RelationResponsePacket();
        int players = buf.readVarInt();
        for (int i = 0; i < players; i++) {
            UUID uuid = buf.readUUID();
            // Arguments are evaluated left to right, so the name and the two relation enums are
            // read in the order encode wrote them.
            packet.addRelationInfo(uuid, buf.readUtf(), buf.readEnum(RelationSystem.RelationType.class),
                    buf.readEnum(RelationSystem.RelationType.class));
        }
        int teams = buf.readVarInt();
        for (int i = 0; i < teams; i++) {
            UUID teamUUID = buf.readUUID();
            String teamName = buf.readUtf();
            RelationSystem.RelationType myRelation = buf.readEnum(RelationSystem.RelationType.class);
            RelationSystem.RelationType theirRelation = buf.readEnum(RelationSystem.RelationType.class);
            int memberCount = buf.readVarInt();
            Map<UUID, TeamRelationData.MemberType> members = new LinkedHashMap<>();
            for (int j = 0; j < memberCount; j++) {
                members.put(buf.readUUID(), buf.readEnum(TeamRelationData.MemberType.class));
            }
            // Puts the team into teamInfoMap directly instead of calling addTeamInfo, which also
            // asks for a playerTeams list that the wire format does not carry. TeamInfo still
            // copies the freshly read member map.
            packet.teamInfoMap.put(teamUUID, new TeamInfo(teamName, myRelation, members, theirRelation));
        }
        return packet;
    }

    public static void handle(RelationResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onRelationResponse(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Holds one player row; the getters return the values exactly as given to the constructor,
     * except that a null name becomes an empty string.
     */
    public static class RelationInfo {
        private final String playerName;
        private final RelationSystem.RelationType myRelation;
        private final RelationSystem.RelationType theirRelation;

        public RelationInfo(String playerName, RelationSystem.RelationType myRelation,
                            RelationSystem.RelationType theirRelation) {
            // Null names become empty strings so encode's writeUtf always has a value; the
            // relation fields are kept as given.
            this.playerName = playerName == null ? "" : playerName;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
        }

        public String getPlayerName() {
            return playerName;
        }

        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }
    }

    public static class TeamInfo {
        private final String teamName;
        private final RelationSystem.RelationType myRelation;
        /**
         * Maps each member UUID to its role, in the order the source map iterated; a null source
         * becomes an empty map.
         */
        private final Map<UUID, TeamRelationData.MemberType> members;
        private final RelationSystem.RelationType theirRelation;

        public TeamInfo(String teamName, RelationSystem.RelationType myRelation,
                        Map<UUID, TeamRelationData.MemberType> members, RelationSystem.RelationType theirRelation) {
            this.teamName = teamName == null ? "" : teamName;
            this.myRelation = myRelation;
            // Copied, so the cached client packet does not follow later changes of the server's
            // member map.
            this.members = members == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(members));
            this.theirRelation = theirRelation;
        }

        public String getTeamName() {
            return teamName;
        }

        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }

        /**
         * Returns an unmodifiable map, so code on the client cannot edit the members of a cached
         * team.
         */
        public Map<UUID, TeamRelationData.MemberType> getMembers() {
            return members;
        }
    }
}
