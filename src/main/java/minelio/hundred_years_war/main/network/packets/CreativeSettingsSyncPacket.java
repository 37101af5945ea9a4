/*
 * Carries two creative-mode flags and a ScrollSummonConfig to the client, where they are handed to
 * the client packet handler. The static encode and decode methods define the wire format, and they
 * must stay in step with each other. handle queues the work on the receiving side's main thread.
 * That work runs only on the client distribution, so on a dedicated server the handler does
 * nothing. The client-side step only unpacks the three values and forwards them to
 * ClientPacketHandler.onCreativeSettingsSync.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;
import minelio.hundred_years_war.main.utils.ScrollSummonConfig;

public class CreativeSettingsSyncPacket {
    private final boolean summonFriendly;
    private final boolean controlAllUnits;
    private final ScrollSummonConfig scrollSummonConfig;

    public CreativeSettingsSyncPacket(boolean summonFriendly, boolean controlAllUnits, ScrollSummonConfig scrollSummonConfig) {
        this.summonFriendly = summonFriendly;
        this.controlAllUnits = controlAllUnits;
        this.scrollSummonConfig = scrollSummonConfig;
    }

    /**
     * Writes two booleans and then the config, which is the exact order decode reads them in, so
     * reordering either side corrupts every field after the change. scrollSummonConfig must be
     * non-null, because encode calls it directly.
     */
    public static void encode(CreativeSettingsSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.summonFriendly);
        buf.writeBoolean(packet.controlAllUnits);
        packet.scrollSummonConfig.encode(buf);
    }

    public static CreativeSettingsSyncPacket decode(FriendlyByteBuf buf) {
        boolean summonFriendly = buf.readBoolean();
        boolean controlAllUnits = buf.readBoolean();
        ScrollSummonConfig config = ScrollSummonConfig.decode(buf);
        return new CreativeSettingsSyncPacket(summonFriendly, controlAllUnits, config);
    }

    /**
     * The packet is marked handled straight away, before the queued work runs. The client-only
     * runner wraps handlePacket so that client classes are touched only on Dist.CLIENT.
     */
    public static void handle(CreativeSettingsSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() ->
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                handlePacket(packet)
            )
        );
        context.setPacketHandled(true);
    }

    /**
     * 处理数据包（客户端）
     */
    private static void handlePacket(CreativeSettingsSyncPacket packet) {
        ClientPacketHandler.onCreativeSettingsSync(packet.isSummonFriendly(), packet.isControlAllUnits(), packet.getScrollSummonConfig());
    }

    public boolean isSummonFriendly() {
        return summonFriendly;
    }

    public boolean isControlAllUnits() {
        return controlAllUnits;
    }

    public ScrollSummonConfig getScrollSummonConfig() {
        return scrollSummonConfig;
    }
}
