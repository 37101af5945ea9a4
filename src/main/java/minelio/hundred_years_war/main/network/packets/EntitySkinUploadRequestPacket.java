/*
 * Server-to-client request asking the client to upload a skin image for an entity. A transfer UUID
 * identifies the exchange, and the request carries the skin id and the expected pixel width and
 * height. The static encode and decode methods define the wire order, and the constructor clamps
 * the skin id so both sides stay within the same length limit. handle queues client-only work that
 * passes the packet to ClientPacketHandler.onEntitySkinUploadRequest, which reads the fields
 * through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class EntitySkinUploadRequestPacket {
    /**
     * Used both to clamp in the constructor and as the writeUtf/readUtf bound, so a clamped id
     * always fits on the wire.
     */
    private static final int MAX_SKIN_ID_LENGTH = 512;

    private final UUID transferId;
    private final int entityId;
    private final String skinId;
    private final int expectedWidth;
    private final int expectedHeight;

    public EntitySkinUploadRequestPacket(UUID transferId, int entityId, String skinId, int expectedWidth, int expectedHeight) {
        this.transferId = transferId;
        this.entityId = entityId;
        // The width and height are stored as given, with no range check here.
        this.skinId = clampSkinId(skinId);
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    public UUID getTransferId() {
        return transferId;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getSkinId() {
        return skinId;
    }

    public int getExpectedWidth() {
        return expectedWidth;
    }

    public int getExpectedHeight() {
        return expectedHeight;
    }

    public static void encode(EntitySkinUploadRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUUID(packet.transferId);
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, MAX_SKIN_ID_LENGTH);
        // Width and height are sent as VarInts, so small sizes take fewer bytes than a fixed int.
        buf.writeVarInt(packet.expectedWidth);
        buf.writeVarInt(packet.expectedHeight);
    }

    public static EntitySkinUploadRequestPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinUploadRequestPacket(
            buf.readUUID(),
            buf.readInt(),
            buf.readUtf(MAX_SKIN_ID_LENGTH),
            buf.readVarInt(),
            buf.readVarInt());
    }

    public static void handle(EntitySkinUploadRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() ->
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.onEntitySkinUploadRequest(packet)
            )
        );
        context.setPacketHandled(true);
    }

    /**
     * A null id becomes "", and a 600-character id keeps only its first 512 characters.
     */
    private static String clampSkinId(String skinId) {
        if (skinId == null) {
            return "";
        }
        return skinId.length() > MAX_SKIN_ID_LENGTH ? skinId.substring(0, MAX_SKIN_ID_LENGTH) : skinId;
    }
}
