/*
 * The player's stored banner, sent when asked for and after a save. The client caches it and
 * refreshes an open banner editor.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.LegacyItemStackBuffer;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Wraps one ItemStack that is written and read through LegacyItemStackBuffer, so both sides depend
 * on that helper's format. handle queues work that calls ClientPacketHandler.onPlayerBannerSync
 * through NeoForgeDistExecutor only on the client dist. The client handler then reads the stack
 * through getBannerStack.
 */
public class PlayerBannerSyncPacket {
    private final ItemStack bannerStack;

    public PlayerBannerSyncPacket(ItemStack bannerStack) {
        // Null becomes ItemStack.EMPTY, and any other stack is copied, so changes the server makes
        // to its stored stack after building the packet do not alter what is sent.
        this.bannerStack = bannerStack == null ? ItemStack.EMPTY : bannerStack.copy();
    }

    public static void encode(PlayerBannerSyncPacket packet, FriendlyByteBuf buf) {
        LegacyItemStackBuffer.writeItem(buf, packet.bannerStack);
    }

    public static PlayerBannerSyncPacket decode(FriendlyByteBuf buf) {
        return new PlayerBannerSyncPacket(LegacyItemStackBuffer.readItem(buf));
    }

    public static void handle(PlayerBannerSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onPlayerBannerSync(packet)));
        context.setPacketHandled(true);
    }

    public ItemStack getBannerStack() {
        return bannerStack;
    }
}
