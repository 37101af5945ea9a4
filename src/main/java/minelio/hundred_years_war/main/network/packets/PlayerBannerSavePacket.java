/*
 * The banner the player designed in the banner editor, used for the heraldry of the player's
 * armies. The server keeps a single banner item of it in the player banner store and syncs the
 * stored banner back; anything that is not a banner is refused and the stored banner is resent.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;

import minelio.hundred_years_war.main.banner.PlayerBannerData;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;

public class PlayerBannerSavePacket {
    private final ItemStack bannerStack;

    public PlayerBannerSavePacket(ItemStack bannerStack) {
        this.bannerStack = bannerStack == null ? ItemStack.EMPTY : bannerStack;
    }

    public static void encode(PlayerBannerSavePacket packet, FriendlyByteBuf buf) {
        LegacyItemStackBuffer.writeItem(buf, packet.bannerStack);
    }

    public static PlayerBannerSavePacket decode(FriendlyByteBuf buf) {
        return new PlayerBannerSavePacket(LegacyItemStackBuffer.readItem(buf));
    }

    public static void handle(PlayerBannerSavePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, PlayerBannerSavePacket packet) {
        if (packet.bannerStack.isEmpty() || !(packet.bannerStack.getItem() instanceof BannerItem)) {
            ServerPacketHandler.sendPlayerBannerSync(player);
            return;
        }
        PlayerBannerData.get(player.serverLevel()).setBanner(player.getUUID(), packet.bannerStack);
        ServerPacketHandler.sendPlayerBannerSync(player);
    }
}
