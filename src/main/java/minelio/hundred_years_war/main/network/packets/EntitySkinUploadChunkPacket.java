/*
 * One piece of a skin image the client uploads after the server asked for it with
 * EntitySkinUploadRequestPacket: the transfer id from that request, the piece's index, the number
 * of pieces and the bytes. Pieces stay under the server-bound payload limit; the server's skin
 * manager puts them together and checks the image.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.PacketContext;

public class EntitySkinUploadChunkPacket {
    /**
     * Largest piece, well under the 32767-byte limit of a server-bound custom payload.
     */
    public static final int MAX_CHUNK_BYTES = 30000;

    private final UUID transferId;
    private final int chunkIndex;
    private final int chunkCount;
    private final byte[] data;

    public EntitySkinUploadChunkPacket(UUID transferId, int chunkIndex, int chunkCount, byte[] data) {
        if (data.length > MAX_CHUNK_BYTES) {
            throw new IllegalArgumentException("Skin upload chunk too large: " + data.length);
        }
        this.transferId = transferId;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.data = data;
    }

    public static void encode(EntitySkinUploadChunkPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeVarInt(packet.chunkIndex);
        buf.writeVarInt(packet.chunkCount);
        buf.writeByteArray(packet.data);
    }

    public static EntitySkinUploadChunkPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUploadChunkPacket(buf.readUUID(), buf.readVarInt(), buf.readVarInt(),
                buf.readByteArray(MAX_CHUNK_BYTES));
    }

    public static void handle(EntitySkinUploadChunkPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                EntitySkinSyncServerManager.handleUploadChunk(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public UUID getTransferId() {
        return transferId;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public byte[] getData() {
        return data;
    }
}
