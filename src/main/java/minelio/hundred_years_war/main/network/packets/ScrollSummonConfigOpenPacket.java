/*
 * Opens the scroll summon settings screen with the player's current scroll summon config.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

/**
 * The wire format is whatever ScrollSummonConfig.encode writes; the update packet uses the same
 * encode/decode pair, so changing the config format changes both packets.
 */
public class ScrollSummonConfigOpenPacket {
    private final ScrollSummonConfig config;

    public ScrollSummonConfigOpenPacket(ScrollSummonConfig config) {
        this.config = config;
    }

    public static void encode(ScrollSummonConfigOpenPacket packet, FriendlyByteBuf buf) {
        // Only the config is sent, with no length or version prefix, so decode must consume
        // exactly what ScrollSummonConfig.encode wrote.
        packet.config.encode(buf);
    }

    public static ScrollSummonConfigOpenPacket decode(FriendlyByteBuf buf) {
        return new ScrollSummonConfigOpenPacket(ScrollSummonConfig.decode(buf));
    }

    public static void handle(ScrollSummonConfigOpenPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The screen is opened from the queued work, and the ClientPacketHandler call is wrapped
        // for Dist.CLIENT only.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onScrollSummonConfigOpen(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Read by the client handler to fill the screen.
     */
    public ScrollSummonConfig getConfig() {
        return config;
    }
}
