/*
 * The building preview asks for a template's blocks; the server loads the template and answers
 * with TemplateDataResponsePacket. An unknown template gets no answer.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;

public class TemplateDataRequestPacket {
    private final String templateId;

    public TemplateDataRequestPacket(String templateId) {
        // A null id is stored as empty so encode can write it; handle treats the empty id as no
        // request and does nothing.
        this.templateId = templateId == null ? "" : templateId;
    }

    public static void encode(TemplateDataRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeUtf(packet.templateId);
    }

    public static TemplateDataRequestPacket decode(FriendlyByteBuf buf) {
        return new TemplateDataRequestPacket(buf.readUtf());
    }

    public static void handle(TemplateDataRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Nothing is sent when there is no sender or the id is empty, and the check comes
            // before any template loading is attempted.
            if (player == null || packet.templateId.isEmpty()) {
                return;
            }
            // loadTemplate is called again for each request that passes the checks above.
            HywStructureTemplate template = TemplateManager.getInstance().loadTemplate(packet.templateId);
            if (template != null) {
                // The requested id is passed along with the template so the reply can name the
                // template it answers.
                ServerPacketHandler.sendTemplateData(player, packet.templateId, template);
            }
        });
        // Set before the queued work has loaded anything.
        context.setPacketHandled(true);
    }
}
