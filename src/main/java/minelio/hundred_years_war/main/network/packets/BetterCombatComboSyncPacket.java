/*
 * Carries an entity's network id and a combo count to the client, where a client-side handler
 * applies them. The two values travel as two plain ints, written and read in the same order.
 * handle queues the work and marks the packet handled at once, and the queued task calls the
 * client handler only on the client side.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class BetterCombatComboSyncPacket {

    private final int entityId;
    private final int comboCount;

    public BetterCombatComboSyncPacket(int entityId, int comboCount) {
        this.entityId = entityId;
        this.comboCount = comboCount;
    }

    public static void encode(BetterCombatComboSyncPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.entityId);
        buf.writeInt(packet.comboCount);
    }

    public static BetterCombatComboSyncPacket decode(FriendlyByteBuf buf) {
        return new BetterCombatComboSyncPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(BetterCombatComboSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // The nested lambda hands the executor a supplier of a runnable, so the client handler is
        // reached only when the distribution is the client.
        context.enqueueWork(() -> {
            NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> ClientPacketHandler.onBetterCombatComboSync(packet));
        });
        context.setPacketHandled(true);
    }

    public int getEntityId() {
        return entityId;
    }

    public int getComboCount() {
        return comboCount;
    }
}
