/*
 * Containers around the player for the loot table tool's outlines: each container's position and
 * whether it carries a loot table.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * The server's reply to a render request. It holds the containers to outline and passes them to
 * the client handler.
 */
public class LootTableToolRenderDataPacket {
    private final List<RenderTarget> renderTargets;

    public record RenderTarget(BlockPos pos, boolean hasLootTable) {
    }

    public LootTableToolRenderDataPacket(List<RenderTarget> renderTargets) {
        // The targets are copied into an unmodifiable list, and null targets are rejected.
        this.renderTargets = List.copyOf(renderTargets);
    }

    public static void encode(LootTableToolRenderDataPacket packet, FriendlyByteBuf buf) {
        // The size is written first, then each target's position and flag; decode reads them back
        // in the same order.
        buf.writeVarInt(packet.renderTargets.size());
        for (RenderTarget target : packet.renderTargets) {
            buf.writeBlockPos(target.pos());
            buf.writeBoolean(target.hasLootTable());
        }
    }

    public static LootTableToolRenderDataPacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // Math.min caps only the starting capacity at 65536. All count targets are still read.
        List<RenderTarget> targets = new ArrayList<>(Math.min(count, 65536));
        for (int i = 0; i < count; i++) {
            targets.add(new RenderTarget(buf.readBlockPos(), buf.readBoolean()));
        }
        return new LootTableToolRenderDataPacket(targets);
    }

    public static void handle(LootTableToolRenderDataPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onLootTableToolRenderData(packet)));
        context.setPacketHandled(true);
    }

    public List<RenderTarget> getRenderTargets() {
        return renderTargets;
    }
}
