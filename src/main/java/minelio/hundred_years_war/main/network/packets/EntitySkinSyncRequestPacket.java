/*
 * The client lacks the image of a player-uploaded skin it has to draw on a unit and asks the
 * server for it; the server streams the stored image back as EntitySkinDownloadChunkPackets.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.entity.skin.EntitySkinSyncServerManager;
import minelio.hundred_years_war.main.network.PacketContext;

public class EntitySkinSyncRequestPacket {
    private final int entityId;
    private final String skinId;

    public EntitySkinSyncRequestPacket(int entityId, String skinId) {
        this.entityId = entityId;
        this.skinId = skinId == null ? "" : skinId;
    }

    public static void encode(EntitySkinSyncRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeUtf(packet.skinId, EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH);
    }

    public static EntitySkinSyncRequestPacket decode(FriendlyByteBuf buf) {
        return new EntitySkinSyncRequestPacket(buf.readInt(), buf.readUtf(EntitySkinUpdatePacket.MAX_SKIN_ID_LENGTH));
    }

    public static void handle(EntitySkinSyncRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                EntitySkinSyncServerManager.handleSyncRequest(player, packet.entityId, packet.skinId);
            }
        });
        context.setPacketHandled(true);
    }
}
