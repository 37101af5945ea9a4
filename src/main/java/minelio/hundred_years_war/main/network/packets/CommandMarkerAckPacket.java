/*
 * Server-to-client reply that carries, for one request id, the dimension the snapshots came from
 * and one NBT snapshot per unit UUID. encode writes the id, the dimension, an entry count and then
 * UUID/NBT pairs, and decode reads them back in the same order. handle simply passes the packet to
 * a consumer supplied by the caller.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record CommandMarkerAckPacket(long requestId,
                                     ResourceLocation dimension,
                                     Map<UUID, CompoundTag> snapshots) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war",
            "command_marker_ack");

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(requestId);
        buf.writeResourceLocation(dimension);
        buf.writeVarInt(snapshots.size());
        snapshots.forEach((id, snapshot) -> {
            buf.writeUUID(id);
            buf.writeNbt(snapshot);
        });
    }

    public static CommandMarkerAckPacket decode(FriendlyByteBuf buf) {
        long request = buf.readLong();
        ResourceLocation dimension = buf.readResourceLocation();
        int size = buf.readVarInt();
        // The count is capped at 32 entries, the same limit the request packet enforces, so a bad
        // length is rejected before any entry is read.
        if (size < 0 || size > 32) throw new IllegalArgumentException("Invalid command marker batch");
        Map<UUID, CompoundTag> snapshots = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            UUID id = buf.readUUID();
            CompoundTag snapshot = buf.readNbt();
            // A null NBT read becomes an empty tag, so receivers never see null snapshots, and the
            // LinkedHashMap keeps the wire order.
            snapshots.put(id, snapshot == null ? new CompoundTag() : snapshot);
        }
        return new CommandMarkerAckPacket(request, dimension, snapshots);
    }

    public void handle(Consumer<CommandMarkerAckPacket> receiver) {
        receiver.accept(this);
    }
}
