/*
 * The scroll summon settings the player saved in the scroll summon screen: owner, level and the
 * other options of units summoned from blank scrolls in creative mode. The server stores them for
 * the player and syncs the creative settings back.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

public class ScrollSummonConfigUpdatePacket {
    private final ScrollSummonConfig config;

    public ScrollSummonConfigUpdatePacket(ScrollSummonConfig config) {
        this.config = config;
    }

    public static void encode(ScrollSummonConfigUpdatePacket packet, FriendlyByteBuf buf) {
        packet.config.encode(buf);
    }

    public static ScrollSummonConfigUpdatePacket decode(FriendlyByteBuf buf) {
        return new ScrollSummonConfigUpdatePacket(ScrollSummonConfig.decode(buf));
    }

    public static void handle(ScrollSummonConfigUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                CreativeModeSettings.setScrollSummonConfig(player, packet.config);
                ServerPacketHandler.sendCreativeSettingsSync(player);
            }
        });
        context.setPacketHandled(true);
    }
}
