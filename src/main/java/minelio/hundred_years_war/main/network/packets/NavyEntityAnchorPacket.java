/*
 * Carries one entity's placement relative to a navy surface from one side to the other, along with
 * its rotation angles, foot offset and passenger and ground flags. The anchor is optional and is
 * written behind a presence flag. decode must read fields in exactly the order encode writes them.
 * handle only hands the decoded record to a caller-supplied consumer.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;

public record NavyEntityAnchorPacket(int entityId, UUID entityUuid, @Nullable NavyAnchor anchor, float yaw, float bodyYaw, float headYaw, float pitch, float footOffset, boolean passenger, boolean onGround) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_entity_anchor");

    /**
     * The boolean written before the anchor lets decode know whether anchor bytes follow; a null
     * anchor writes only that false flag.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeUUID(entityUuid);
        buf.writeBoolean(anchor != null);
        if (anchor != null) anchor.encode(buf);
        buf.writeFloat(yaw);
        buf.writeFloat(bodyYaw);
        buf.writeFloat(headYaw);
        buf.writeFloat(pitch);
        buf.writeFloat(footOffset);
        buf.writeBoolean(passenger);
        buf.writeBoolean(onGround);
    }

    /**
     * Reads in encode's order, so a false presence flag yields a null anchor and the next read is
     * yaw.
     */
    public static NavyEntityAnchorPacket decode(FriendlyByteBuf buf) {
        return new NavyEntityAnchorPacket(
                buf.readVarInt(), buf.readUUID(), buf.readBoolean() ? NavyAnchor.decode(buf) : null,
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean());
    }

    /**
     * Does no work itself; the consumer decides which thread and logic apply the anchor.
     */
    public void handle(Consumer<NavyEntityAnchorPacket> receiver) {
        receiver.accept(this);
    }

    @Override public @Nullable NavyAnchor anchor() { return anchor; }
}
