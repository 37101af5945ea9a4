/*
 * Every team for the team join screen, keyed by team UUID: name, member count, owner's name and
 * the requesting player's relation toward the team (FRIENDLY for the player's own teams).
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.Collections;
import java.util.LinkedHashMap;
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

public class TeamListResponsePacket {
    private final Map<UUID, TeamInfo> teams;

    public TeamListResponsePacket(Map<UUID, TeamInfo> teams) {
        // Copying into a LinkedHashMap keeps the caller's entry order, which the encode loop
        // writes out; the unmodifiable wrapper blocks changes made through getTeams.
        this.teams = Collections.unmodifiableMap(new LinkedHashMap<>(teams));
    }

    public static TeamListResponsePacket create(UUID playerUUID) {
        Map<UUID, TeamInfo> teams = new LinkedHashMap<>();
        // Teams appear in the iteration order of getAllTeams.
        for (Map.Entry<UUID, TeamRelationData> entry : RelationSystem.getAllTeams().entrySet()) {
            TeamRelationData team = entry.getValue();
            String ownerName = "";
            // The first OWNER entry found supplies the owner's name; a team with no OWNER entry
            // shows an empty owner name.
            for (Map.Entry<UUID, TeamRelationData.MemberType> member : team.getAllMembers().entrySet()) {
                if (member.getValue() == TeamRelationData.MemberType.OWNER) {
                    ownerName = TeamMembersResponsePacket.nameOf(member.getKey());
                    break;
                }
            }
            // memberCount is the size of the whole member map, so the owner and admins are counted
            // too; e.g. an owner, one admin and two members give 4.
            teams.put(entry.getKey(), new TeamInfo(team.getTeamName(), team.getAllMembers().size(), ownerName,
                    RelationSystem.getPlayerRelationWithTeam(playerUUID, entry.getKey())));
        }
        return new TeamListResponsePacket(teams);
    }

    public static void encode(TeamListResponsePacket packet, FriendlyByteBuf buf) {
        // Wire layout for each team: UUID, name, member count as a VarInt, owner name, then the
        // relation enum. writeEnum sends the ordinal, so RelationType must list its constants in
        // the same order on client and server.
        buf.writeVarInt(packet.teams.size());
        for (Map.Entry<UUID, TeamInfo> entry : packet.teams.entrySet()) {
            TeamInfo info = entry.getValue();
            buf.writeUUID(entry.getKey());
            buf.writeUtf(info.teamName);
            buf.writeVarInt(info.memberCount);
            buf.writeUtf(info.ownerName);
            buf.writeEnum(info.relation);
        }
    }

    public static TeamListResponsePacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        Map<UUID, TeamInfo> teams = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            UUID teamUUID = buf.readUUID();
            // Arguments are evaluated left to right, so the name, count, owner and relation are
            // read in encode order; a repeated team UUID overwrites the earlier entry.
            teams.put(teamUUID, new TeamInfo(buf.readUtf(), buf.readVarInt(), buf.readUtf(),
                    buf.readEnum(RelationSystem.RelationType.class)));
        }
        return new TeamListResponsePacket(teams);
    }

    public static void handle(TeamListResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamListResponse(packet)));
        context.setPacketHandled(true);
    }

    public Map<UUID, TeamInfo> getTeams() {
        return teams;
    }

    /**
     * One immutable row per team; null names become empty strings, while the relation is stored as
     * given.
     */
    public static class TeamInfo {
        private final String teamName;
        private final int memberCount;
        private final String ownerName;
        private final RelationSystem.RelationType relation;

        public TeamInfo(String teamName, int memberCount, String ownerName, RelationSystem.RelationType relation) {
            this.teamName = teamName == null ? "" : teamName;
            this.memberCount = memberCount;
            this.ownerName = ownerName == null ? "" : ownerName;
            this.relation = relation;
        }

        public String getTeamName() {
            return teamName;
        }

        public int getMemberCount() {
            return memberCount;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public RelationSystem.RelationType getRelation() {
            return relation;
        }
    }
}
