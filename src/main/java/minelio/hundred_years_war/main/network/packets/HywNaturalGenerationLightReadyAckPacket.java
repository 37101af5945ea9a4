/*
 * The client's answer to HywNaturalGenerationLightCompletePacket: the region's sections were
 * refreshed. The server records the acknowledgement for the sending player in the generation
 * manager of the player's level.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.generation.NearbyStructureGenerationManager;
import minelio.hundred_years_war.main.network.PacketContext;

public record HywNaturalGenerationLightReadyAckPacket(UUID regionId) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeUUID(regionId);
    }

    public static HywNaturalGenerationLightReadyAckPacket decode(FriendlyByteBuf buf) {
        return new HywNaturalGenerationLightReadyAckPacket(buf.readUUID());
    }

    public void handle(Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                NearbyStructureGenerationManager.get(player.serverLevel()).acknowledgeClientLightReady(player, regionId);
            }
        });
        context.setPacketHandled(true);
    }
}
