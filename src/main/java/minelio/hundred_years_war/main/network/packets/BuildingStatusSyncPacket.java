/*
 * Sends a building's completion fraction and status from the server to the client, where the
 * client handler applies them on the queued work. The id, a float and the status enum travel in
 * that order, written by encode and read back by the buffer constructor.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;

public class BuildingStatusSyncPacket {
    public enum Status {
        NORMAL,
        DAMAGED,
        REPAIRING,
        BUILDING
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "building_status_sync");

    private final UUID buildingId;
    private final float completion;
    private final Status status;

    public BuildingStatusSyncPacket(UUID buildingId, float completion, Status status) {
        this.buildingId = buildingId;
        this.completion = completion;
        // A null status is replaced by NORMAL, so encode always has an enum constant to write.
        this.status = status != null ? status : Status.NORMAL;
    }

    public BuildingStatusSyncPacket(FriendlyByteBuf buf) {
        this.buildingId = buf.readUUID();
        this.completion = buf.readFloat();
        this.status = buf.readEnum(Status.class);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(buildingId);
        buf.writeFloat(completion);
        buf.writeEnum(status);
    }

    public static BuildingStatusSyncPacket decode(FriendlyByteBuf buf) {
        return new BuildingStatusSyncPacket(buf);
    }

    public UUID getBuildingId() {
        return buildingId;
    }

    public float getCompletion() {
        return completion;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * This is an instance method that hands the packet itself to the client handler. The packet is
     * marked handled without waiting for that queued work.
     */
    public void handle(Supplier<PacketContext> ctx) {
        ctx.get().enqueueWork(() -> ClientPacketHandler.onBuildingStatusSync(this));
        ctx.get().setPacketHandled(true);
    }
}
