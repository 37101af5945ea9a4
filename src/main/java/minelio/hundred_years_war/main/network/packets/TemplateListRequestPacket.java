/*
 * The building placement screen asks for the template catalog; the server answers with every
 * template's metadata, structure groups included.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.TemplateManager;

/**
 * The packet carries no fields; its arrival alone is the request.
 */
public class TemplateListRequestPacket {

    public TemplateListRequestPacket() {
    }

    /**
     * Encode writes nothing and decode reads nothing, so the packet body is empty on the wire.
     */
    public static void encode(TemplateListRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static TemplateListRequestPacket decode(FriendlyByteBuf buf) {
        return new TemplateListRequestPacket();
    }

    /**
     * Answers only a player sender, with the full metadata collection from TemplateManager,
     * through ServerPacketHandler.sendTemplateList.
     */
    public static void handle(TemplateListRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                ServerPacketHandler.sendTemplateList(player, TemplateManager.getInstance().getAllMetadata());
            }
        });
        // Handled is set before the queued reply is sent.
        context.setPacketHandled(true);
    }
}
