/*
 * Dismount command of the command wheel: every selected unit the sender controls gets off what it
 * rides, the same way as the control screen's dismount button.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class DismountSelectedPacket {

    /**
     * The packet carries no data: encode writes nothing and decode builds a fresh instance, so the
     * action comes from the sender's current server-side selection.
     */
    public DismountSelectedPacket() {
    }

    public static void encode(DismountSelectedPacket packet, FriendlyByteBuf buf) {
    }

    public static DismountSelectedPacket decode(FriendlyByteBuf buf) {
        return new DismountSelectedPacket();
    }

    public static void handle(DismountSelectedPacket packet, Supplier<PacketContext> ctx) {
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
        // A player with no selection gets nothing and no message.
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }
        for (UUID uuid : selection.getEntityUUIDs()) {
            // Only units within 200 blocks of the player are found; selected units farther away
            // are skipped and stay mounted.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            // Non-combat entities and units the player has no control over are skipped silently,
            // so a mixed selection dismounts only the player's own units.
            if (entity instanceof BaseCombatEntity combatEntity
                    && ServerRelationHelper.hasControlOver(player, combatEntity)) {
                // EntityDismountPacket.dismount is the same static routine the control screen's
                // path uses, so a change there changes both commands.
                EntityDismountPacket.dismount(combatEntity);
            }
        }
    }
}
