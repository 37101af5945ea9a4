/*
 * The pending join applications of one team: the team's UUID and, per applicant, the player's
 * UUID and name. Owners and admins accept or reject them through TeamManageRequestPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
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
 * Instances hold only final fields, and the applicant list is copied when the packet is built, so
 * code holding the list it was built from cannot change a packet's contents afterwards.
 */
public class TeamApplicationsResponsePacket {
    private final UUID teamUUID;
    private final List<Applicant> applicants;

    public TeamApplicationsResponsePacket(UUID teamUUID, List<Applicant> applicants) {
        this.teamUUID = teamUUID;
        // List.copyOf throws a NullPointerException for a null list or a null element, so callers
        // must not pass null applicants; the copy is unmodifiable, so getApplicants cannot be used
        // to change the packet.
        this.applicants = List.copyOf(applicants);
    }

    /**
     * The team's current applicants; an unknown team gives an empty list.
     */
    public static TeamApplicationsResponsePacket create(UUID teamUUID) {
        // Applicants follow the iteration order of the team's application collection; for an
        // unknown team the list stays empty, but the packet still carries the requested team UUID.
        List<Applicant> applicants = new ArrayList<>();
        TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
        if (team != null) {
            for (UUID applicant : team.getApplications()) {
                applicants.add(new Applicant(applicant, TeamMembersResponsePacket.nameOf(applicant)));
            }
        }
        return new TeamApplicationsResponsePacket(teamUUID, applicants);
    }

    public static void encode(TeamApplicationsResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
        // Wire layout: team UUID, applicant count as a VarInt, then for each applicant its UUID
        // followed by its name; decode reads the fields back in exactly this order.
        buf.writeVarInt(packet.applicants.size());
        for (Applicant applicant : packet.applicants) {
            buf.writeUUID(applicant.playerUUID);
            buf.writeUtf(applicant.playerName);
        }
    }

    public static TeamApplicationsResponsePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        int count = buf.readVarInt();
        // The minimum only caps the initial capacity, so a large count read from the buffer does
        // not preallocate a large array; the list still grows to hold all count entries, e.g. a
        // count of 2000 starts at 1024 and expands.
        List<Applicant> applicants = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the UUID is read before the
            // name, matching encode.
            applicants.add(new Applicant(buf.readUUID(), buf.readUtf()));
        }
        return new TeamApplicationsResponsePacket(teamUUID, applicants);
    }

    public static void handle(TeamApplicationsResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamApplicationsResponse(packet)));
        // The packet is marked handled as soon as the work is queued; the client callback runs
        // later, from the queued work.
        context.setPacketHandled(true);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public List<Applicant> getApplicants() {
        return applicants;
    }

    public static class Applicant {
        private final UUID playerUUID;
        private final String playerName;

        public Applicant(UUID playerUUID, String playerName) {
            this.playerUUID = playerUUID;
            // A null name becomes an empty string, so encode never passes null to writeUtf.
            this.playerName = playerName == null ? "" : playerName;
        }

        public UUID getPlayerUUID() {
            return playerUUID;
        }

        public String getPlayerName() {
            return playerName;
        }
    }
}
