/*
 * Sends the server's freecam limits to the client: the survival range, the boundary warning
 * distance and whether RTS freecam is allowed. The values travel as two doubles and a boolean, in
 * that order. handle queues their delivery to ClientPacketHandler.onFreecamSettingsSync, which
 * reads them back through the getters.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

/**
 * Synchronizes server freecam range settings to the client.
 */
public class FreecamSettingsSyncPacket {
    private final double survivalRange;
    private final double boundaryWarningDistance;
    private final boolean rtsFreecamAllowed;

    public FreecamSettingsSyncPacket(double survivalRange, double boundaryWarningDistance, boolean rtsFreecamAllowed) {
        this.survivalRange = survivalRange;
        this.boundaryWarningDistance = boundaryWarningDistance;
        this.rtsFreecamAllowed = rtsFreecamAllowed;
    }

    public static void encode(FreecamSettingsSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeDouble(packet.survivalRange);
        buf.writeDouble(packet.boundaryWarningDistance);
        buf.writeBoolean(packet.rtsFreecamAllowed);
    }

    public static FreecamSettingsSyncPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads follow the order in which encode
        // writes them.
        return new FreecamSettingsSyncPacket(buf.readDouble(), buf.readDouble(), buf.readBoolean());
    }

    public static void handle(FreecamSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The work goes through NeoForgeDistExecutor with Dist.CLIENT, and the nested lambda keeps
        // the ClientPacketHandler call inside code that runs only when the inner supplier is
        // invoked.
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(FreecamSettingsSyncPacket packet) {
        ClientPacketHandler.onFreecamSettingsSync(packet);
    }

    public double getSurvivalRange() {
        return survivalRange;
    }

    public double getBoundaryWarningDistance() {
        return boundaryWarningDistance;
    }

    public boolean isRtsFreecamAllowed() {
        return rtsFreecamAllowed;
    }
}
