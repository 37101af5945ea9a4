/*
 * Live unit count per squad number, for the command wheel's squad buttons.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;

import minelio.hundred_years_war.client.network.ClientPacketHandler;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.utils.NeoForgeDistExecutor;

public class SquadCountSyncPacket {
    private final Map<Integer, Integer> squadCounts;

    public SquadCountSyncPacket(Map<Integer, Integer> squadCounts) {
        // Map.copyOf stores an unmodifiable copy, so later changes to the caller's map are not
        // seen and getSquadCounts cannot be used to change it; it throws NullPointerException if
        // any key or value is null.
        this.squadCounts = Map.copyOf(squadCounts);
    }

    public static void encode(SquadCountSyncPacket packet, FriendlyByteBuf buf) {
        // Layout is a VarInt entry count followed by key/value VarInt pairs; for {0=3, 2=0} that
        // is 2, then 0,3 and 2,0, in the map's iteration order, which decode does not depend on.
        buf.writeVarInt(packet.squadCounts.size());
        for (Map.Entry<Integer, Integer> entry : packet.squadCounts.entrySet()) {
            buf.writeVarInt(entry.getKey());
            buf.writeVarInt(entry.getValue());
        }
    }

    public static SquadCountSyncPacket decode(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        Map<Integer, Integer> squadCounts = new HashMap<>();
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the key VarInt is read before its value;
            // a repeated key keeps the last value read.
            squadCounts.put(buf.readVarInt(), buf.readVarInt());
        }
        return new SquadCountSyncPacket(squadCounts);
    }

    public static void handle(SquadCountSyncPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> NeoForgeDistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.onSquadCountSync(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Keys are squad numbers and values are live unit counts; the map cannot be modified.
     */
    public Map<Integer, Integer> getSquadCounts() {
        return squadCounts;
    }
}
