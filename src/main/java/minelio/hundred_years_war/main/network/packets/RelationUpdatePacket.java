/*
 * The relation changes the player applied in the relation screen: one entry per changed row, a
 * player or team UUID with the new relation of the sender toward it. The server sets each one,
 * then answers with a fresh relation sync and relation list.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.RelationSystem;

public class RelationUpdatePacket {
    private final Map<UUID, RelationSystem.RelationType> relationUpdates = new LinkedHashMap<>();

    public RelationUpdatePacket() {
    }

    public void addRelationUpdate(UUID targetUUID, RelationSystem.RelationType myRelation) {
        relationUpdates.put(targetUUID, myRelation);
    }

    public static void encode(RelationUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeVarInt(packet.relationUpdates.size());
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            buf.writeUUID(entry.getKey());
            buf.writeEnum(entry.getValue());
        }
    }

    public static RelationUpdatePacket decode(FriendlyByteBuf buf) {
        RelationUpdatePacket packet = new RelationUpdatePacket();
        int count = buf.readVarInt();
        for (int i = 0; i < count; i++) {
            packet.addRelationUpdate(buf.readUUID(), buf.readEnum(RelationSystem.RelationType.class));
        }
        return packet;
    }

    public static void handle(RelationUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, RelationUpdatePacket packet) {
        UUID playerUUID = player.getUUID();
        for (Map.Entry<UUID, RelationSystem.RelationType> entry : packet.relationUpdates.entrySet()) {
            // setRelation ignores the player's own UUID, NPC factions and the hostile subject, and
            // resyncs both sides itself.
            RelationSystem.setRelation(playerUUID, entry.getKey(), entry.getValue());
        }
        // Sends the relation sync again and the refreshed relation list.
        RelationRequestPacket.handlePacket(player);
    }
}
