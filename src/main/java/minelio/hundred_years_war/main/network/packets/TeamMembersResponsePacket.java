/*
 * The members of one team: the team's UUID and name and, per member, the player's UUID, name and
 * role. Roles mirror the team's member types one to one. nameOf is the shared name lookup of the
 * team packets: the name kept in the relation system, else an online player's name, else the UUID.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.ServerManager;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamMembersResponsePacket {
    private final UUID teamUUID;
    private final String teamName;
    private final List<Member> members;

    public TeamMembersResponsePacket(UUID teamUUID, String teamName, List<Member> members) {
        this.teamUUID = teamUUID;
        // A null team name becomes an empty string because encode passes it to writeUtf, which
        // needs a real string.
        this.teamName = teamName == null ? "" : teamName;
        // List.copyOf makes an unmodifiable copy and rejects null elements. Later changes to the
        // caller's list do not reach the packet, and getMembers cannot be used to edit it.
        this.members = List.copyOf(members);
    }

    /**
     * The team's current members, or null for an unknown team.
     */
    public static TeamMembersResponsePacket create(UUID teamUUID) {
        TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
        if (team == null) {
            return null;
        }
        List<Member> members = new ArrayList<>();
        for (Map.Entry<UUID, TeamRelationData.MemberType> entry : team.getAllMembers().entrySet()) {
            // Roles are mapped by constant name, so a MemberType constant with no Role of the same
            // name would make valueOf throw. Members come in the iteration order of getAllMembers.
            members.add(new Member(entry.getKey(), nameOf(entry.getKey()), Member.Role.valueOf(entry.getValue().name())));
        }
        return new TeamMembersResponsePacket(teamUUID, team.getTeamName(), members);
    }

    /**
     * Tries three sources in order: a stored player name that is not null, not empty and not
     * "Unknown"; then the name of the player if online; otherwise the UUID text. For example, an
     * offline player stored as "Unknown" is shown by their UUID string.
     */
    static String nameOf(UUID playerUUID) {
        RelationData data = RelationSystem.getRelationData(playerUUID);
        if (data instanceof PlayerRelationData playerData && playerData.getPlayerName() != null
                && !playerData.getPlayerName().isEmpty() && !"Unknown".equals(playerData.getPlayerName())) {
            return playerData.getPlayerName();
        }
        MinecraftServer server = ServerManager.getServer();
        // A missing server is treated like an offline player, so the UUID text is returned.
        ServerPlayer online = server == null ? null : server.getPlayerList().getPlayer(playerUUID);
        return online != null ? online.getName().getString() : playerUUID.toString();
    }

    public static void encode(TeamMembersResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
        buf.writeUtf(packet.teamName);
        // The member count comes first so decode knows how many UUID, name and role triples to
        // read.
        buf.writeVarInt(packet.members.size());
        for (Member member : packet.members) {
            buf.writeUUID(member.playerUUID);
            buf.writeUtf(member.playerName);
            // writeEnum sends the ordinal, so both sides must share the same Role constant order.
            buf.writeEnum(member.role);
        }
    }

    public static TeamMembersResponsePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        String teamName = buf.readUtf();
        int count = buf.readVarInt();
        // The initial capacity is capped at 1024 so a large count read from the wire does not
        // preallocate a huge list; the loop still reads all count members.
        List<Member> members = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            members.add(new Member(buf.readUUID(), buf.readUtf(), buf.readEnum(Member.Role.class)));
        }
        return new TeamMembersResponsePacket(teamUUID, teamName, members);
    }

    /**
     * Passes the packet to the client handler on the client side only. The nested supplier keeps
     * ClientPacketHandler from being referenced when the code runs elsewhere.
     */
    public static void handle(TeamMembersResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamMembersResponse(packet)));
        context.setPacketHandled(true);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamName() {
        return teamName;
    }

    public List<Member> getMembers() {
        return members;
    }

    public static class Member {
        /**
         * Declaration order is part of the wire format, since roles travel as ordinals, and the
         * names must match MemberType for create.
         */
        public enum Role {
            OWNER,
            ADMIN,
            MEMBER
        }

        private final UUID playerUUID;
        private final String playerName;
        private final Role role;

        public Member(UUID playerUUID, String playerName, Role role) {
            this.playerUUID = playerUUID;
            // A null name is stored as empty so encode can write it.
            this.playerName = playerName == null ? "" : playerName;
            this.role = role;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public String getPlayerName() {
            return playerName;
        }

        public Role getRole() {
            return role;
        }
    }
}
