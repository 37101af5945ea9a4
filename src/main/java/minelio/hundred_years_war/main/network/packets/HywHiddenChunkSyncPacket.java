/*
 * The visible rectangle of one dimension for one player: chunks outside it are hidden by the
 * client's terrain clip. Each of the four edges (west inclusive, east exclusive, north inclusive,
 * south exclusive, in chunk coordinates) may be open; on the wire each is a presence flag followed
 * by the value. UNBOUNDED, with all four open, clears the player's clip.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public record HywHiddenChunkSyncPacket(ResourceKey<Level> dimension, ChunkVisibilityBounds bounds) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension.location());
        ChunkVisibilityBounds value = bounds == null ? ChunkVisibilityBounds.UNBOUNDED : bounds;
        writeEdge(buf, value.westInclusive());
        writeEdge(buf, value.eastExclusive());
        writeEdge(buf, value.northInclusive());
        writeEdge(buf, value.southExclusive());
    }

    public static HywHiddenChunkSyncPacket decode(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        Integer west = readEdge(buf);
        Integer east = readEdge(buf);
        Integer north = readEdge(buf);
        Integer south = readEdge(buf);
        ChunkVisibilityBounds bounds = west == null && east == null && north == null && south == null
                ? ChunkVisibilityBounds.UNBOUNDED
                : new ChunkVisibilityBounds(west, east, north, south);
        return new HywHiddenChunkSyncPacket(dimension, bounds);
    }

    private static void writeEdge(FriendlyByteBuf buf, Integer edge) {
        buf.writeBoolean(edge != null);
        if (edge != null) {
            buf.writeInt(edge);
        }
    }

    private static Integer readEdge(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readInt() : null;
    }

    public void handle(Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onHywHiddenChunkSync(this)));
        context.setPacketHandled(true);
    }
}
