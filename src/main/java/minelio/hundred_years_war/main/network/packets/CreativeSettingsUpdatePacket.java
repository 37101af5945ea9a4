/*
 * The creative settings checkboxes: whether scroll summons are friendly to the player and whether
 * the player may command every unit. They only matter in creative mode, so a player who is not in
 * creative mode changes nothing. The new settings are synced back either way.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.utils.CreativeModeSettings;

public class CreativeSettingsUpdatePacket {
    private final boolean summonFriendly;
    private final boolean controlAllUnits;

    public CreativeSettingsUpdatePacket(boolean summonFriendly, boolean controlAllUnits) {
        this.summonFriendly = summonFriendly;
        this.controlAllUnits = controlAllUnits;
    }

    public static void encode(CreativeSettingsUpdatePacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.summonFriendly);
        buf.writeBoolean(packet.controlAllUnits);
    }

    public static CreativeSettingsUpdatePacket decode(FriendlyByteBuf buf) {
        return new CreativeSettingsUpdatePacket(buf.readBoolean(), buf.readBoolean());
    }

    public static void handle(CreativeSettingsUpdatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            if (player.isCreative()) {
                CreativeModeSettings.setSummonFriendly(player, packet.summonFriendly);
                CreativeModeSettings.setControlAllUnits(player, packet.controlAllUnits);
            }
            ServerPacketHandler.sendCreativeSettingsSync(player);
        });
        context.setPacketHandled(true);
    }
}
