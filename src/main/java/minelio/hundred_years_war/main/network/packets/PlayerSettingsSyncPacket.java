/*
 * The player's saved formation choice, sent at login: the current formation and the last one that
 * was not "none". The client hands both to the command wheel.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Two formation names are written as UTF strings in a fixed order, current first and last-non-none
 * second, and decode reads them back in that same order. Swapping the order on only one side would
 * swap the two values on the client. handle passes the decoded packet to
 * ClientPacketHandler.onPlayerSettingsSync only on the client dist, and the two getters feed that
 * handler.
 */
public class PlayerSettingsSyncPacket {
    private final String currentFormation;
    private final String lastNonNoneFormation;

    public PlayerSettingsSyncPacket(String currentFormation, String lastNonNoneFormation) {
        // Null names become empty strings so encode always has a string to write, and the client
        // receives an empty name wherever the server had none.
        this.currentFormation = currentFormation == null ? "" : currentFormation;
        this.lastNonNoneFormation = lastNonNoneFormation == null ? "" : lastNonNoneFormation;
    }

    public static void encode(PlayerSettingsSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.currentFormation);
        buf.writeUtf(packet.lastNonNoneFormation);
    }

    public static PlayerSettingsSyncPacket decode(FriendlyByteBuf buf) {
        return new PlayerSettingsSyncPacket(buf.readUtf(), buf.readUtf());
    }

    public static void handle(PlayerSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onPlayerSettingsSync(packet)));
        context.setPacketHandled(true);
    }

    public String getCurrentFormation() {
        return currentFormation;
    }

    public String getLastNonNoneFormation() {
        return lastNonNoneFormation;
    }
}
