/*
 * Structure attempt debug overlay for one player: whether it is on, the dimension the attempts
 * belong to, and one box per attempted structure placement. Each box is written in X, Z, Y order
 * (min then max of each), as the generation manager builds it. Switching off sends an empty list.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Client-bound packet holding the overlay state for one dimension.
 */
public class StructureAttemptDebugPacket {
    private final boolean enabled;
    private final ResourceLocation dimension;
    private final List<AttemptBounds> attempts;

    /**
     * Components are in the same X, Z, Y order as on the wire, so positional construction in
     * decode matches encode.
     */
    public record AttemptBounds(int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
    }

    public StructureAttemptDebugPacket(boolean enabled, ResourceLocation dimension, List<AttemptBounds> attempts) {
        this.enabled = enabled;
        this.dimension = dimension;
        // A null list becomes empty; List.copyOf makes an unmodifiable copy and throws
        // NullPointerException on a null box.
        this.attempts = attempts == null ? List.of() : List.copyOf(attempts);
    }

    /**
     * Layout: enabled flag, dimension, VarInt box count, then six 4-byte ints per box; decode
     * reads them back in the same order.
     */
    public static void encode(StructureAttemptDebugPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.enabled);
        buf.writeResourceLocation(packet.dimension);
        buf.writeVarInt(packet.attempts.size());
        for (AttemptBounds attempt : packet.attempts) {
            buf.writeInt(attempt.minX());
            buf.writeInt(attempt.maxX());
            buf.writeInt(attempt.minZ());
            buf.writeInt(attempt.maxZ());
            buf.writeInt(attempt.minY());
            buf.writeInt(attempt.maxY());
        }
    }

    public static StructureAttemptDebugPacket decode(FriendlyByteBuf buf) {
        boolean enabled = buf.readBoolean();
        ResourceLocation dimension = buf.readResourceLocation();
        int count = buf.readVarInt();
        // Only the starting capacity is capped at 4096, so a large claimed count does not allocate
        // a huge array up front; for a count of 10000 the list starts at 4096 and grows while all
        // 10000 boxes are still read.
        List<AttemptBounds> attempts = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            // Arguments are evaluated left to right, so the six reads fill minX, maxX, minZ, maxZ,
            // minY, maxY in wire order.
            attempts.add(new AttemptBounds(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt()));
        }
        // The constructor copies the list again into an unmodifiable list.
        return new StructureAttemptDebugPacket(enabled, dimension, attempts);
    }

    public static void handle(StructureAttemptDebugPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The overlay is updated inside the queued work, through a ClientPacketHandler call
        // wrapped for Dist.CLIENT only.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onStructureAttemptDebug(packet)));
        context.setPacketHandled(true);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    /**
     * Returns the unmodifiable list made in the constructor.
     */
    public List<AttemptBounds> attempts() {
        return attempts;
    }
}
