/*
 * One team's relations: for every other player and team (the team's own members left out) the
 * name, the team's relation toward it, its relation back toward the team, and whether it is a
 * team. The team relation screen edits the first and sends TeamRelationUpdatePacket.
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
import minelio.hundred_years_war.main.utils.PlayerRelationData;
import minelio.hundred_years_war.main.utils.RelationData;
import minelio.hundred_years_war.main.utils.RelationSystem;
import minelio.hundred_years_war.main.utils.TeamRelationData;

public class TeamRelationResponsePacket {
    private final UUID teamUUID;
    private final Map<UUID, RelationEntry> entries;

    public TeamRelationResponsePacket(UUID teamUUID, Map<UUID, RelationEntry> entries) {
        this.teamUUID = teamUUID;
        // Copies into a LinkedHashMap before wrapping it as unmodifiable. This keeps the caller's
        // insertion order, which encode follows when writing entries, and hides later changes to
        // the caller's map.
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /**
     * The team's relations toward all other known subjects, or null for an unknown team.
     */
    public static TeamRelationResponsePacket create(UUID teamUUID) {
        TeamRelationData team = RelationSystem.getTeamRelationData(teamUUID);
        if (team == null) {
            return null;
        }
        // Entries follow the iteration order of getAllRelationData.
        Map<UUID, RelationEntry> entries = new LinkedHashMap<>();
        for (Map.Entry<UUID, RelationData> entry : RelationSystem.getAllRelationData().entrySet()) {
            UUID target = entry.getKey();
            // The team's own UUID is skipped as well, so the team never lists itself as a target.
            if (target.equals(teamUUID) || team.isMember(target)) {
                continue;
            }
            RelationData data = entry.getValue();
            String name;
            boolean isTeam;
            if (data instanceof TeamRelationData otherTeam) {
                name = otherTeam.getTeamName();
                isTeam = true;
            } else if (data instanceof PlayerRelationData playerData) {
                // Only the stored player name is used here, with none of the online-name or UUID
                // fallback of TeamMembersResponsePacket.nameOf. A null name becomes an empty
                // string in RelationEntry.
                name = playerData.getPlayerName();
                isTeam = false;
            } else {
                // Relation data that is neither a team nor a player gets no entry.
                continue;
            }
            // The two lookups differ only in argument order. The first is the team toward the
            // target, stored as myRelation; the second is the target toward the team, stored as
            // theirRelation.
            entries.put(target, new RelationEntry(name, RelationSystem.getRelation(teamUUID, target),
                    RelationSystem.getRelation(target, teamUUID), isTeam));
        }
        return new TeamRelationResponsePacket(teamUUID, entries);
    }

    public static void encode(TeamRelationResponsePacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.teamUUID);
        // The entry count prefixes the list so decode knows how many records follow.
        buf.writeVarInt(packet.entries.size());
        for (Map.Entry<UUID, RelationEntry> entry : packet.entries.entrySet()) {
            RelationEntry value = entry.getValue();
            buf.writeUUID(entry.getKey());
            buf.writeUtf(value.name);
            // Both relations go out as enum ordinals, so RelationType order must be identical on
            // both sides.
            buf.writeEnum(value.myRelation);
            buf.writeEnum(value.theirRelation);
            buf.writeBoolean(value.team);
        }
    }

    public static TeamRelationResponsePacket decode(FriendlyByteBuf buf) {
        UUID teamUUID = buf.readUUID();
        int count = buf.readVarInt();
        // If the same target UUID arrives twice, put keeps only the later entry, so the map can
        // end up smaller than count.
        Map<UUID, RelationEntry> entries = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            UUID target = buf.readUUID();
            entries.put(target, new RelationEntry(buf.readUtf(), buf.readEnum(RelationSystem.RelationType.class),
                    buf.readEnum(RelationSystem.RelationType.class), buf.readBoolean()));
        }
        return new TeamRelationResponsePacket(teamUUID, entries);
    }

    /**
     * Hands the packet to the client handler only on the client side, once the context's queue
     * runs the work.
     */
    public static void handle(TeamRelationResponsePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onTeamRelationResponse(packet)));
        context.setPacketHandled(true);
    }

    public UUID getTeamUUID() {
        return teamUUID;
    }

    public Map<UUID, RelationEntry> getEntries() {
        return entries;
    }

    public static class RelationEntry {
        private final String name;
        /**
         * myRelation is the team's relation toward the target; theirRelation is the target's
         * relation toward the team.
         */
        private final RelationSystem.RelationType myRelation;
        private final RelationSystem.RelationType theirRelation;
        private final boolean team;

        public RelationEntry(String name, RelationSystem.RelationType myRelation,
                             RelationSystem.RelationType theirRelation, boolean team) {
            // A null name is stored as empty so writeUtf in encode always gets a string.
            this.name = name == null ? "" : name;
            this.myRelation = myRelation;
            this.theirRelation = theirRelation;
            this.team = team;
        }

        public String getName() {
            return name;
        }

        public RelationSystem.RelationType getMyRelation() {
            return myRelation;
        }

        public RelationSystem.RelationType getTheirRelation() {
            return theirRelation;
        }

        public boolean isTeam() {
            return team;
        }
    }
}
