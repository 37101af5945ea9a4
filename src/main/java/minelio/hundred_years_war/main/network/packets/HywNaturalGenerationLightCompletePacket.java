/*
 * Tells a client that natural structure generation finished lighting one region, given by its id
 * and chunk range in one dimension. The client marks the region's render sections dirty and answers
 * with HywNaturalGenerationLightReadyAckPacket carrying the same region id.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public record HywNaturalGenerationLightCompletePacket(ResourceKey<Level> dimension, UUID regionId,
                                                      int minChunkX, int maxChunkX,
                                                      int minChunkZ, int maxChunkZ) {

    public void encode(FriendlyByteBuf buf) {
        buf.writeResourceLocation(dimension.location());
        buf.writeUUID(regionId);
        buf.writeInt(minChunkX);
        buf.writeInt(maxChunkX);
        buf.writeInt(minChunkZ);
        buf.writeInt(maxChunkZ);
    }

    public static HywNaturalGenerationLightCompletePacket decode(FriendlyByteBuf buf) {
        return new HywNaturalGenerationLightCompletePacket(
                ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation()), buf.readUUID(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public void handle(Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onHywNaturalGenerationLightComplete(this)));
        context.setPacketHandled(true);
    }
}
