/*
 * Sends a dimension and a set of long chunk keys to the client, where
 * ClientPacketHandler.onHywHiddenChunkRemove receives them on the work queue. The wire form is the
 * dimension's resource location, a varint count, then one long per key, and decode reads in the
 * same order.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public record HywHiddenChunkRemovePacket(ResourceKey<Level> dimension,
                                         Set<Long> chunkKeys) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war", "hyw_hidden_chunks_remove");

    public HywHiddenChunkRemovePacket {
        // A null set becomes empty; otherwise an unmodifiable copy is stored. Set.copyOf throws on
        // a null element and gives no defined iteration order.
        chunkKeys = chunkKeys == null ? Set.of() : Set.copyOf(chunkKeys);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension.location());
        buf.writeVarInt(chunkKeys.size());
        // Each key is written as a full 8-byte long, so 3 keys take 24 bytes after the count.
        for (long key : chunkKeys) {
            buf.writeLong(key);
        }
    }

    public static HywHiddenChunkRemovePacket decode(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(
                Registries.DIMENSION, buf.readResourceLocation());
        int count = buf.readVarInt();
        // Duplicate keys on the wire collapse into one entry. The compact constructor then copies
        // the set again, so the wire order is not kept.
        Set<Long> keys = new LinkedHashSet<>(count);
        for (int i = 0; i < count; i++) {
            keys.add(buf.readLong());
        }
        return new HywHiddenChunkRemovePacket(dimension, keys);
    }

    public void handle(Supplier<PacketContext> contextSupplier) {
        contextSupplier.get().enqueueWork(
                () -> ClientPacketHandler.onHywHiddenChunkRemove(this));
        // Marked handled right after queueing; the client handler runs later on the work queue.
        contextSupplier.get().setPacketHandled(true);
    }
}
