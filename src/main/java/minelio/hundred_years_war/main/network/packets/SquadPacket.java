/*
 * Sends a list of squad member UUIDs from server to client. encode writes the count as an int,
 * then each UUID; decode reads them back in the same order. handle queues the client-side handler
 * only when the packet is received on the client, and marks it handled in either case.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class SquadPacket {
    private final List<UUID> entityUUIDs;

    /**
     * Keeps the given list itself, not a copy.
     */
    public SquadPacket(List<UUID> entityUUIDs) {
        this.entityUUIDs = entityUUIDs;
    }

    public List<UUID> getEntityUUIDs() {
        return entityUUIDs;
    }

    public static void encode(SquadPacket packet, FriendlyByteBuf buf) {
        // The count is a fixed four-byte int, and decode must read it the same way.
        buf.writeInt(packet.entityUUIDs.size());
        for (UUID uuid : packet.entityUUIDs) {
            buf.writeUUID(uuid);
        }
    }

    public static SquadPacket decode(FriendlyByteBuf buf) {
        int size = buf.readInt();
        List<UUID> entityUUIDs = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entityUUIDs.add(buf.readUUID());
        }
        return new SquadPacket(entityUUIDs);
    }

    public static void handle(SquadPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        if (context.getDirection().getReceptionSide().isClient()) {
            // Received on the server, the packet is only marked handled and nothing else happens.
            context.enqueueWork(packet::handlePacket);
        }
        context.setPacketHandled(true);
    }

    private void handlePacket() {
        ClientPacketHandler.onSquad(this);
    }
}
