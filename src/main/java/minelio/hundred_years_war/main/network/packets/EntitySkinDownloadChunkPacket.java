/*
 * One piece of a stored skin image the server streams to a client that asked for it: the transfer
 * id, the skin id, the piece's index, the number of pieces and the bytes. The client's skin
 * manager puts the pieces together.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Server-to-client piece of a chunked skin transfer. encode writes the transfer UUID, then the
 * skin id capped at 512 characters, then index and count as VarInts, then the bytes with a length
 * prefix. decode reads them back in the same order, capping the byte array at MAX_CHUNK_BYTES. On
 * the client, handle passes the packet to ClientPacketHandler, and the getters expose the fields
 * for reassembly.
 */
public class EntitySkinDownloadChunkPacket {
    /**
     * Enforced when reading: decode rejects a longer array, so senders must split images into
     * pieces of at most this many bytes.
     */
    public static final int MAX_CHUNK_BYTES = 30000;

    private final UUID transferId;
    private final String skinId;
    private final int chunkIndex;
    private final int chunkCount;
    /**
     * Kept by reference as given; getData returns this same array.
     */
    private final byte[] data;

    public EntitySkinDownloadChunkPacket(UUID transferId, String skinId, int chunkIndex, int chunkCount, byte[] data) {
        this.transferId = transferId;
        this.skinId = skinId == null ? "" : skinId;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.data = data;
    }

    public static void encode(EntitySkinDownloadChunkPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeUtf(packet.skinId, EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH);
        // VarInts keep an index or count below 128 to a single byte.
        buf.writeVarInt(packet.chunkIndex);
        buf.writeVarInt(packet.chunkCount);
        buf.writeByteArray(packet.data);
    }

    public static EntitySkinDownloadChunkPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinDownloadChunkPacket(buf.readUUID(), buf.readUtf(EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH),
                buf.readVarInt(), buf.readVarInt(), buf.readByteArray(MAX_CHUNK_BYTES));
    }

    public static void handle(EntitySkinDownloadChunkPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Runs only on the client dist; the nested suppliers defer touching ClientPacketHandler
        // until that check has passed.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onEntitySkinDownloadChunk(packet)));
        context.setPacketHandled(true);
    }

    public UUID getTransferId() {
        return transferId;
    }

    public String getSkinId() {
        return skinId;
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
