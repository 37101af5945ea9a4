/*
 * The command wheel asks how many units each of the sender's squads still has. The server counts,
 * per squad number, the squad's units that are alive in the sender's level and answers with
 * SquadCountSyncPacket.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class SquadCountRequestPacket {

    public SquadCountRequestPacket() {
    }

    public static void encode(SquadCountRequestPacket packet, FriendlyByteBuf buf) {
    }

    public static SquadCountRequestPacket decode(FriendlyByteBuf buf) {
        return new SquadCountRequestPacket();
    }

    public static void handle(SquadCountRequestPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player) {
        Map<Integer, Integer> counts = new HashMap<>();
        List<SelectionSystem.Squad> squads = SelectionSystem.getSquads().get(player.getUUID());
        if (squads != null) {
            // The squad number is its index in the player's list, as SquadSelectPacket reads it.
            for (int i = 0; i < squads.size(); i++) {
                SelectionSystem.Squad squad = squads.get(i);
                if (squad == null) {
                    continue;
                }
                int alive = 0;
                for (UUID uuid : squad.getEntityUUIDs()) {
                    Entity entity = player.serverLevel().getEntity(uuid);
                    if (entity instanceof BaseCombatEntity && entity.isAlive()) {
                        alive++;
                    }
                }
                counts.put(i, alive);
            }
        }
        ServerPacketHandler.sendToPlayer(new SquadCountSyncPacket(counts), player);
    }
}
