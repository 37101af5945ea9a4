/*
 * Snapshot of one player's relations for the client. createFor sorts every other subject into an
 * enemy, shared-control or friendly set. It also collects the relation points between NPC factions
 * and the player's own points toward each faction. The constructor stores immutable copies, and
 * encode writes the three sets and the nested point map with VarInt counts. decode reads them back
 * with size limits and clamps the points, and handle passes the packet to the server packet
 * handler.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.NpcFaction;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class RelationSyncPacket {
    public static final ResourceLocation RELATION_SYNC_PACKET_ID =
            ResourceLocation.fromNamespaceAndPath("hundred_years_war", "relation_sync_packet");

    private final Set<UUID> enemyUUIDs;
    private final Set<UUID> sharedControlUUIDs;
    private final Set<UUID> friendlyUUIDs;
    /**
     * Keyed by subject, then by target faction: one row per NPC faction plus one row keyed by the
     * player's own UUID.
     */
    private final Map<UUID, Map<UUID, Integer>> npcPoints;

    public RelationSyncPacket(
            Set<UUID> enemyUUIDs,
            Set<UUID> sharedControlUUIDs,
            Set<UUID> friendlyUUIDs,
            Map<UUID, Map<UUID, Integer>> npcPoints) {
        // Set.copyOf and Map.copyOf give unmodifiable copies and reject null elements, keys or
        // values, so the getters can return these fields directly.
        this.enemyUUIDs = Set.copyOf(enemyUUIDs);
        this.sharedControlUUIDs = Set.copyOf(sharedControlUUIDs);
        this.friendlyUUIDs = Set.copyOf(friendlyUUIDs);
        var snapshot = new HashMap<UUID, Map<UUID, Integer>>();
        // Each inner row is copied too, so the snapshot is unmodifiable at both levels.
        npcPoints.forEach((id, row) -> snapshot.put(id, Map.copyOf(row)));
        this.npcPoints = Map.copyOf(snapshot);
    }

    public Set<UUID> getEnemyUUIDs() { return enemyUUIDs; }
    public Set<UUID> getSharedControlUUIDs() { return sharedControlUUIDs; }
    public Set<UUID> getFriendlyUUIDs() { return friendlyUUIDs; }
    public Map<UUID, Map<UUID, Integer>> getNpcPoints() { return npcPoints; }

    public static RelationSyncPacket createFor(ServerPlayer player) {
        UUID self = player.getUUID();
        Set<UUID> enemies = new HashSet<>();
        Set<UUID> allies = new HashSet<>();
        Set<UUID> friends = new HashSet<>();

        for (UUID other : RelationSystem.getAllSubjectUUIDs()) {
            if (self.equals(other)) {
                continue;
            }
            RelationSystem.RelationType outgoing = RelationSystem.getRelation(self, other);
            RelationSystem.RelationType incoming = RelationSystem.getRelation(other, self);
            // Checks run in priority order: hostility in either direction wins, then being under
            // the other side's control, then any friendly link or own control. For example,
            // outgoing CONTROL with incoming HOSTILE lands in enemies, while outgoing CONTROL with
            // any other incoming value lands in friends. Subjects that match none of these are
            // left out of all three sets.
            if (outgoing == RelationSystem.RelationType.HOSTILE
                    || incoming == RelationSystem.RelationType.HOSTILE) {
                enemies.add(other);
            } else if (incoming == RelationSystem.RelationType.CONTROL) {
                allies.add(other);
            } else if (outgoing == RelationSystem.RelationType.FRIENDLY
                    || incoming == RelationSystem.RelationType.FRIENDLY
                    || outgoing == RelationSystem.RelationType.CONTROL) {
                friends.add(other);
            }
        }

        var npcPoints = new HashMap<UUID, Map<UUID, Integer>>();
        var personal = new HashMap<UUID, Integer>();
        // Each faction row covers every faction, including itself. With N factions there are N
        // rows of N entries plus the player's row of N, which decode's limits of N+1 rows and N
        // columns depend on.
        for (NpcFaction faction : NpcFaction.values()) {
            personal.put(faction.uuid(), RelationSystem.getRelationPoints(self, faction.uuid()));
            var row = new HashMap<UUID, Integer>();
            for (NpcFaction target : NpcFaction.values()) {
                row.put(
                        target.uuid(),
                        RelationSystem.getRelationPoints(faction.uuid(), target.uuid()));
            }
            npcPoints.put(faction.uuid(), row);
        }
        npcPoints.put(self, personal);
        return new RelationSyncPacket(enemies, allies, friends, npcPoints);
    }

    public static void encode(RelationSyncPacket msg, FriendlyByteBuf buf) {
        writeSet(buf, msg.enemyUUIDs);
        writeSet(buf, msg.sharedControlUUIDs);
        writeSet(buf, msg.friendlyUUIDs);
        // The outer count and the row sizes are VarInts, while the points themselves are full
        // ints.
        buf.writeVarInt(msg.npcPoints.size());
        msg.npcPoints.forEach((subject, row) -> {
            buf.writeUUID(subject);
            buf.writeVarInt(row.size());
            row.forEach((target, points) -> {
                buf.writeUUID(target);
                buf.writeInt(points);
            });
        });
    }

    public static RelationSyncPacket decode(FriendlyByteBuf buf) {
        Set<UUID> enemies = readSet(buf);
        Set<UUID> allies = readSet(buf);
        Set<UUID> friends = readSet(buf);
        Map<UUID, Map<UUID, Integer>> points = new HashMap<>();
        // These limits follow the shape createFor builds; anything larger throws during decode.
        int count = readCount(buf, NpcFaction.values().length + 1);
        for (int i = 0; i < count; i++) {
            UUID subject = buf.readUUID();
            Map<UUID, Integer> row = new HashMap<>();
            int columns = readCount(buf, NpcFaction.values().length);
            for (int j = 0; j < columns; j++) {
                // Points are clamped to -1000..1000 on receipt, so 1500 becomes 1000 and -2000
                // becomes -1000.
                row.put(buf.readUUID(), Math.max(-1000, Math.min(1000, buf.readInt())));
            }
            points.put(subject, row);
        }
        return new RelationSyncPacket(enemies, allies, friends, points);
    }

    private static void writeSet(FriendlyByteBuf buf, Set<UUID> ids) {
        buf.writeVarInt(ids.size());
        for (UUID id : ids) {
            buf.writeUUID(id);
        }
    }

    private static Set<UUID> readSet(FriendlyByteBuf buf) {
        // Caps each UUID set at 65,536 entries.
        int count = readCount(buf, 65_536);
        Set<UUID> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(buf.readUUID());
        }
        return ids;
    }

    private static int readCount(FriendlyByteBuf buf, int limit) {
        int count = buf.readVarInt();
        // This check also rejects a negative count.
        if (count < 0 || count > limit) {
            throw new IllegalArgumentException("Invalid relation snapshot size");
        }
        return count;
    }

    public void handle(Supplier<?> context) {
        ServerPacketHandler.handleRelationSync(this, context);
    }
}
