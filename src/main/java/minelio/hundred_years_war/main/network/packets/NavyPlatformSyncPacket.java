/*
 * Carries the server's verdict on a NavyMovePacket back to the client. It echoes the sequence,
 * surface and pose revision, and gives the authoritative local and world positions plus a flag
 * saying whether the client must correct itself. The vectors use NavyMovePacket's x, y, z double
 * layout. handle only passes the record to a supplied consumer.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public record NavyPlatformSyncPacket(int shipId, UUID shipUuid, UUID surfaceId, long poseRevision, int sequence,
        Vec3 local, Vec3 world, boolean correction) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_platform_sync");

    /**
     * Field order must match decode exactly, and the vector writes depend on NavyMovePacket.vector
     * keeping its layout.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(shipId); buf.writeUUID(shipUuid); buf.writeUUID(surfaceId); buf.writeLong(poseRevision);
        buf.writeInt(sequence); NavyMovePacket.vector(buf, local); NavyMovePacket.vector(buf, world);
        buf.writeBoolean(correction);
    }
    public static NavyPlatformSyncPacket decode(FriendlyByteBuf buf) {
        return new NavyPlatformSyncPacket(buf.readInt(), buf.readUUID(), buf.readUUID(), buf.readLong(),
                buf.readInt(), NavyMovePacket.vector(buf), NavyMovePacket.vector(buf), buf.readBoolean());
    }
    /**
     * Applying the sync is left entirely to the consumer.
     */
    public void handle(Consumer<NavyPlatformSyncPacket> receiver) { receiver.accept(this); }
}
