/*
 * Road network debug overlay for one player: whether it is shown and the node positions to draw.
 * Hiding sends the flag with whatever node list the caller gives.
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
 * The flag and the node list are encoded as a boolean, a var-int count and one block position per
 * node. decode reads the same layout back into a new packet. handle passes that packet to
 * ClientPacketHandler.onRoadNodeDebug on the client dist, and the handler reads it through
 * isEnabled and getNodes.
 */
public class RoadNodeDebugPacket {
    private final boolean enabled;
    private final List<BlockPos> nodes;

    public RoadNodeDebugPacket(boolean enabled, List<BlockPos> nodes) {
        this.enabled = enabled;
        // Null becomes an empty list; any other list goes through List.copyOf, which makes an
        // unmodifiable copy and throws on a null position.
        this.nodes = nodes == null ? List.of() : List.copyOf(nodes);
    }

    public static void encode(RoadNodeDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        buf.writeVarInt(packet.nodes.size());
        for (BlockPos node : packet.nodes) {
            buf.writeBlockPos(node);
        }
    }

    public static RoadNodeDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        int count = buf.readVarInt();
        // Only the initial capacity is capped at 4096; every counted position is still read. A
        // list of 5000 nodes starts with capacity 4096 and grows as the rest are added.
        List<BlockPos> nodes = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            nodes.add(buf.readBlockPos());
        }
        return new RoadNodeDebugPacket(enabled, nodes);
    }

    public static void handle(RoadNodeDebugPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onRoadNodeDebug(packet)));
        context.setPacketHandled(true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<BlockPos> getNodes() {
        return nodes;
    }
}
