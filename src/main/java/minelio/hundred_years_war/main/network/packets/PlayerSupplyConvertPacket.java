/*
 * Convert button of the player supply screen: the food placed in the screen's slots becomes supply
 * in the player's own store. Only acts while the sender has that screen open.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.supply.PlayerSupplyScreenHandler;

public class PlayerSupplyConvertPacket {

    public PlayerSupplyConvertPacket() {
    }

    public static void encode(PlayerSupplyConvertPacket packet, FriendlyByteBuf buf) {
    }

    public static PlayerSupplyConvertPacket decode(FriendlyByteBuf buf) {
        return new PlayerSupplyConvertPacket();
    }

    public static void handle(PlayerSupplyConvertPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null && player.containerMenu instanceof PlayerSupplyScreenHandler handler) {
                handler.convertToSupply(player);
            }
        });
        context.setPacketHandled(true);
    }
}
