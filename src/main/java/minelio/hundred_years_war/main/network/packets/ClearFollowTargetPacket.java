/*
 * Tells the client to clear the follow target for one entity UUID. The UUID is the only payload,
 * and the packet itself is passed to the client packet handler on the queued work.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class ClearFollowTargetPacket {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "clear_follow_target_packet");
    private final UUID entityUUID;

    public ClearFollowTargetPacket(UUID entityUUID) {
        this.entityUUID = entityUUID;
    }

    public ClearFollowTargetPacket(FriendlyByteBuf buf) {
        this.entityUUID = buf.readUUID();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(entityUUID);
    }

    public static ClearFollowTargetPacket decode(FriendlyByteBuf buf) {
        return new ClearFollowTargetPacket(buf);
    }

    public UUID getEntityUUID() {
        return entityUUID;
    }

    /**
     * The packet is marked handled right after queuing, before the client handler has run.
     */
    public void handle(Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketHandler.onClearFollowTarget(this));
        ctx.get().setPacketHandled(true);
    }
}
