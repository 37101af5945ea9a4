/*
 * Stores the sender's current selection as numbered squad 0 to 9. handle queues handlePacket,
 * which pads the player's squad list with nulls up to the requested slot and puts a new Squad
 * built from the selection's UUIDs into that slot. It then records puppet squad state for that
 * slot when any selected entity is a puppet owned by the player, and clears it otherwise. The
 * squad lists live in the shared SelectionSystem map keyed by player UUID, where SquadSelectPacket
 * later reads them.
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

import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.mixins.EntityAccessor;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.PuppetStateHandler;

public class SquadCreatePacket {
    private final int squadNumber;

    public SquadCreatePacket(int squadNumber) {
        this.squadNumber = squadNumber;
    }

    public static void encode(SquadCreatePacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.squadNumber);
    }

    public static SquadCreatePacket decode(FriendlyByteBuf buf) {
        int squadNumber = buf.readInt();
        return new SquadCreatePacket(squadNumber);
    }

    public static void handle(SquadCreatePacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    public static void handlePacket(ServerPlayer player, SquadCreatePacket packet) {
        int number = packet.squadNumber;
        SelectionSystem.Selection currentSelection = SelectionSystem.getSelection(player);
        // The command wheel creates squads 0 to 9.
        if (currentSelection != null && number >= 0 && number <= 9) {
            // Ensures the player has a list before it is fetched on the next line.
            SelectionSystem.getSquads().computeIfAbsent(player.getUUID(), k -> new ArrayList<>());
            List<SelectionSystem.Squad> playerSquads = SelectionSystem.getSquads().get(player.getUUID());
            // Padding keeps set() in range: with an empty list and number 3, four slots are added,
            // indices 0 to 2 stay null, and the squad goes into slot 3.
            while (playerSquads.size() <= number) {
                playerSquads.add(null);
            }
            List<UUID> entityUUIDs = currentSelection.getEntityUUIDs();
            SelectionSystem.Squad squad = new SelectionSystem.Squad(entityUUIDs);
            // Replaces whatever squad was stored in this slot before.
            playerSquads.set(number, squad);
            // The squad is stored either way; only the puppet state depends on this check.
            if (containsPuppetEntity(player, entityUUIDs)) {
                PuppetStateHandler.updatePuppetSquadState(player.getUUID(), number, entityUUIDs);
            } else {
                PuppetStateHandler.clearPuppetSquadState(player.getUUID(), number);
            }
        }
    }

    private static boolean containsPuppetEntity(ServerPlayer player, List<UUID> entityUUIDs) {
        // UUIDs are resolved only in the player's own level, so entities found nowhere in it do
        // not count as puppets.
        ServerLevel serverWorld = (ServerLevel) ((EntityAccessor) player).getLevel();
        for (UUID entityUUID : entityUUIDs) {
            Entity entity = serverWorld.getEntity(entityUUID);
            // A puppet owned by someone else does not count.
            if (entity instanceof IPuppet puppet && player.getUUID().equals(puppet.getOwnerUUID())) {
                return true;
            }
        }
        return false;
    }

    public int getNumber() {
        return squadNumber;
    }
}
