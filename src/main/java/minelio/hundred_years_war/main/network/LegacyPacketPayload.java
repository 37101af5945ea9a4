/*
 * The one NeoForge payload every mod packet travels in, both ways: the packet's id (its lowered
 * simple class name under the mod namespace) and the bytes its own encoder wrote. The codec writes
 * the id as a resource location and the bytes as a length-prefixed array, so the receiving side can
 * look the id up in ServerPacketHandler's table and decode the bytes with the matching packet.
 */
package minelio.hundred_years_war.main.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LegacyPacketPayload(ResourceLocation packetId, byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LegacyPacketPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("hundred_years_war", "legacy_packet"));

    public static final StreamCodec<RegistryFriendlyByteBuf, LegacyPacketPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeResourceLocation(payload.packetId());
                buf.writeByteArray(payload.data());
            },
            buf -> new LegacyPacketPayload(buf.readResourceLocation(), buf.readByteArray()));

    @Override
    public CustomPacketPayload.Type<LegacyPacketPayload> type() {
        return TYPE;
    }
}
