/*
 * The requesting player's team: its UUID (null when the player is in no team), name, owner's
 * name, the names of its plain members and of its admins, and the names of pending applicants.
 * create builds it from the relation system for one player; the team screens read it from the
 * client's cache.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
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

public class TeamInfoResponsePacket {
    private final UUID teamUUID;
    private final String teamName;
    private final String ownerName;
    private final List<String> members;
    private final List<String> admins;
    private final List<String> pendingApplications;

    public TeamInfoResponsePacket(UUID teamUUID, String teamName, String ownerName, List<String> members,
                                  List<String> admins, List<String> pendingApplications) {
        this.teamUUID = teamUUID;
        this.teamName = teamName == null ? "" : teamName;
        this.ownerName = ownerName == null ? "" : ownerName;
        // List.copyOf rejects a null list or a null element and returns an unmodifiable copy, so
        // callers cannot change the lists the getters below return.
        this.members = List.copyOf(members);
        this.admins = List.copyOf(admins);
        this.pendingApplications = List.copyOf(pendingApplications);
    }

    /**
     * The player's first team as RelationSystem reports it, or an empty answer for a player in no
     * team.
     */
    public static TeamInfoResponsePacket create(UUID playerUUID) {
        UUID teamUUID = RelationSystem.getPlayerTeamUUID(playerUUID);
        // A player in no team and a team UUID with no team data both lead to the empty answer,
        // whose null UUID tells the client the player has no team.
        TeamRelationData team = teamUUID == null ? null : RelationSystem.getTeamRelationData(teamUUID);
        if (team == null) {
            return new TeamInfoResponsePacket(null, "", "", List.of(), List.of(), List.of());
        }
        String ownerName = "";
        List<String> members = new ArrayList<>();
        List<String> admins = new ArrayList<>();
        // Names follow the iteration order of getAllMembers, and each entry goes into exactly one
        // bucket by its role; if the map held more than one OWNER, the last one seen would set
        // ownerName.
        for (Map.Entry<UUID, TeamRelationData.MemberType> entry : team.getAllMembers().entrySet()) {
            String name = TeamMembersResponsePacket.nameOf(entry.getKey());
            switch (entry.getValue()) {
                case OWNER -> ownerName = name;
                case ADMIN -> admins.add(name);
                case MEMBER -> members.add(name);
            }
        }
        // Applicants are sent as names only; TeamApplicationsResponsePacket carries their UUIDs
        // for accepting or rejecting.
        List<String> applications = new ArrayList<>();
        for (UUID applicant : team.getApplications()) {
            applications.add(TeamMembersResponsePacket.nameOf(applicant));
        }
        return new TeamInfoResponsePacket(teamUUID, team.getTeamName(), ownerName, members, admins, applications);
    }

    public static void encode(TeamInfoResponsePacket packet, FriendlyByteBuf buf) {
        // Wire layout: a presence flag, the UUID when present, the team name, the owner name, then
        // the member, admin and application lists, each written as a VarInt count followed by its
        // strings.
        buf.writeBoolean(packet.teamUUID != null);
        if (packet.teamUUID != null) {
            buf.writeUUID(packet.teamUUID);
        }
        buf.writeUtf(packet.teamName);
        buf.writeUtf(packet.ownerName);
        writeNames(buf, packet.members);
        writeNames(buf, packet.admins);
        writeNames(buf, packet.pendingApplications);
    }

    public static TeamInfoResponsePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readBoolean() ? buf.readUUID() : null;
        // Java evaluates arguments left to right, so the two names and then the three lists are
        // read in the order encode wrote them; reordering these arguments would swap fields.
        return new TeamInfoResponsePacket(teamUUID, buf.readUtf(), buf.readUtf(), readNames(buf), readNames(buf),
                readNames(buf));
    }

    static void writeNames(FriendlyByteBuf buf, List<String> names) {
        // Shared list layout: the size as a VarInt, then each string. An empty list is written as
        // a single zero VarInt and decodes back to an empty list.
        buf.writeVarInt(names.size());
        for (String name : names) {
            buf.writeUtf(name);
        }
    }

    static List<String> readNames(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Capping the capacity at 1024 is only a hint that guards against a large count read from
        // the buffer; the loop still reads all count strings.
        List<String> names = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            names.add(buf.readUtf());
        }
        return names;
    }

    public static void handle(TeamInfoResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamInfoResponse(packet)));
        context.setPacketHandled(true);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public List<String> getMembers() {
        return members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public List<String> getPendingApplications() {
        return pendingApplications;
    }
}
