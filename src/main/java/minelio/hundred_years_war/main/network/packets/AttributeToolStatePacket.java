/*
 * Server reply to an attribute tool request. It echoes the request UUID, with a spawn-point flag,
 * a count, an NBT payload, a message of at most 128 characters and an applied flag. encode and
 * decode use the same field order, and a missing tag decodes as an empty compound. handle passes
 * the packet to a caller-supplied receiver.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public record AttributeToolStatePacket(UUID request,
                                       boolean spawnPoints,
                                       int count,
                                       CompoundTag data,
                                       String message,
                                       boolean applied) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "hundred_years_war",
            "attribute_tool_state"
    );

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeUUID(request);
        buffer.writeBoolean(spawnPoints);
        buffer.writeVarInt(count);
        buffer.writeNbt(data);
        buffer.writeUtf(message, 128);
        buffer.writeBoolean(applied);
    }

    public static AttributeToolStatePacket decode(FriendlyByteBuf buffer) {
        UUID request = buffer.readUUID();
        boolean spawn = buffer.readBoolean();
        int count = buffer.readVarInt();
        CompoundTag data = buffer.readNbt();
        // The message and applied flag are read inside the argument list, which Java evaluates
        // left to right, so they follow the tag as encode wrote them.
        return new AttributeToolStatePacket(
                request,
                spawn,
                count,
                data == null ? new CompoundTag() : data,
                buffer.readUtf(128),
                buffer.readBoolean()
        );
    }

    public void handle(Consumer<AttributeToolStatePacket> receiver) {
        receiver.accept(this);
    }
}
