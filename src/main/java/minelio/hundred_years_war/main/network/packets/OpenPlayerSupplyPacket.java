/*
 * Command wheel's player supply entry: the server opens the player supply menu, which shows the
 * player's own supply and takes food to convert.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

public class OpenPlayerSupplyPacket {
    /**
     * One provider is shared by every request; it keeps no per-player state because createMenu
     * builds a new handler on each call.
     */
    private static final MenuProvider MENU_PROVIDER = new MenuProvider() {
        @Override
        public Component getDisplayName() {
            // The title is a translation key, so the text shown depends on the client's language
            // files.
            return Component.translatable("screen.hundred_years_war.player_supply");
        }

        @Override
        public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player player) {
            // The menu is built only from the sync id and the opening player's inventory; the
            // player argument is not passed on.
            return new PlayerSupplyScreenHandler(syncId, playerInventory);
        }
    };

    /**
     * The packet has no payload: encode writes nothing and decode reads nothing, so its arrival
     * alone is the request.
     */
    public OpenPlayerSupplyPacket() {
    }

    public static void encode(OpenPlayerSupplyPacket packet, FriendlyByteBuf buf) {
    }

    public static OpenPlayerSupplyPacket decode(FriendlyByteBuf buf) {
        return new OpenPlayerSupplyPacket();
    }

    public static void handle(OpenPlayerSupplyPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only a packet with a sending player opens the menu; otherwise the queued work does
            // nothing.
            if (player != null) {
                player.openMenu(MENU_PROVIDER);
            }
        });
        context.setPacketHandled(true);
    }
}
