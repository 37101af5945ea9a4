/*
 * Reveals one piece of hidden content to a player: the client adds the unlock key to its local set
 * of spoiler unlocks.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Client-bound packet whose only content is the unlock key.
 */
public class SpoilerUnlockPacket {
    private final ResourceLocation unlockKey;

    public SpoilerUnlockPacket(ResourceLocation unlockKey) {
        this.unlockKey = unlockKey;
    }

    public static void encode(SpoilerUnlockPacket packet, FriendlyByteBuf buf) {
        // Written as a resource location and read back with readResourceLocation, so the key keeps
        // its namespace and path.
        buf.writeResourceLocation(packet.unlockKey);
    }

    public static SpoilerUnlockPacket decode(FriendlyByteBuf buf) {
        return new SpoilerUnlockPacket(buf.readResourceLocation());
    }

    public static void handle(SpoilerUnlockPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The unlock is applied inside the queued work, through a ClientPacketHandler call wrapped
        // for Dist.CLIENT only.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onSpoilerUnlock(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Read by the client handler as the key to add to its unlock set.
     */
    public ResourceLocation getUnlockKey() {
        return unlockKey;
    }
}
