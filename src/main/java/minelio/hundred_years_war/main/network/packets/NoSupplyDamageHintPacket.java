/*
 * Signals the client to show a hint about damage dealt without supply. It has no payload, so
 * encode writes nothing and decode just creates an empty instance. On receipt, the work is queued
 * onto the main thread and runs only on the client distribution.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class NoSupplyDamageHintPacket {
    public NoSupplyDamageHintPacket() {
    }

    public static void encode(NoSupplyDamageHintPacket packet, FriendlyByteBuf buf) {
    }

    public static NoSupplyDamageHintPacket decode(FriendlyByteBuf buf) {
        return new NoSupplyDamageHintPacket();
    }

    /**
     * The nested supplier keeps the client handler class from being touched on a dedicated server.
     * The packet is marked handled right away, even though the real work runs later.
     */
    public static void handle(NoSupplyDamageHintPacket packet, java.util.function.Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() ->
                NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> handlePacket(packet)));
        context.setPacketHandled(true);
    }

    private static void handlePacket(NoSupplyDamageHintPacket packet) {
        ClientPacketHandler.onNoSupplyDamageHint(packet);
    }
}
