/*
 * Makes one of the sender's stored squads its current selection. handle reads the player's squad
 * list from the shared SelectionSystem map, checks the requested slot, and resolves the squad's
 * UUIDs in the player's level, keeping only BaseCombatEntity instances. When at least one
 * resolves, it replaces the player's selection with them and sends a SquadPacket back to that
 * player.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.selection.SelectionSystem;

public class SquadSelectPacket {
    private final int squadNumber;

    public SquadSelectPacket(int squadNumber) {
        this.squadNumber = squadNumber;
    }

    public static void encode(SquadSelectPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.squadNumber);
    }

    public static SquadSelectPacket decode(FriendlyByteBuf buf) {
        int squadNumber = buf.readInt();
        return new SquadSelectPacket(squadNumber);
    }

    public static void handle(SquadSelectPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        // Unlike the other handlers in these packets, the sender is read before the work is queued
        // and then captured by the lambda.
        ServerPlayer player = context.getSender();

        context.enqueueWork(() -> {
            if (player != null) {
                List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.getUUID());

                // The bounds check rejects negative or too-large numbers, and a slot inside range
                // can still be null because SquadCreatePacket pads unused slots with nulls.
                if (playerSquads != null && packet.squadNumber >= 0 && packet.squadNumber < playerSquads.size()) {
                    SelectionSystem.Squad selectedSquad = playerSquads.get(packet.squadNumber);
                    if (selectedSquad != null) {
                        ServerLevel world = (ServerLevel) ((EntityAccessor) player).getLevel();

                        List<BaseCombatEntity> selectedEntities = new ArrayList<>();
                        for (UUID entityUUID : selectedSquad.getEntityUUIDs()) {
                            Entity entity = world.getEntity(entityUUID);
                            // Members that are not found, or are not combat entities, are left out
                            // of the new selection.
                            if (entity instanceof BaseCombatEntity baseEntity) {
                                selectedEntities.add(baseEntity);
                            }
                        }

                        // If no member resolves, the old selection stays and no reply is sent.
                        if (!selectedEntities.isEmpty()) {
                            SelectionSystem.Selection newSelection = new SelectionSystem.Selection(selectedEntities);
                            SelectionSystem.getSelections().put(player, newSelection);
                            // The reply lists every stored UUID of the squad, including ones that
                            // were left out of the selection above.
                            SquadPacket responsePacket = new SquadPacket(selectedSquad.getEntityUUIDs());
                            ServerPacketHandler.sendToPlayer(responsePacket, player);
                        }
                    }
                }
            }
        });

        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
