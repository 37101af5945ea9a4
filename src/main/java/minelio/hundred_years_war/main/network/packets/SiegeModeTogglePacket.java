/*
 * Carries one flag from client to server asking that every entity in the sender's current
 * selection switch siege mode on or off. decode reads exactly the single boolean that encode
 * writes. handle queues handlePacket with the sending player and marks the packet handled.
 * handlePacket walks the selection's UUIDs, resolves each one near the player, and passes the flag
 * to entities that implement SiegeMode.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.siege.SiegeMode;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class SiegeModeTogglePacket {
    /**
     * Channel id under which this packet is registered and matched.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "siege_mode_toggle");
    private final boolean siegeModeActive;

    public SiegeModeTogglePacket(boolean siegeModeActive) {
        this.siegeModeActive = siegeModeActive;
    }

    public boolean isSiegeModeActive() {
        return siegeModeActive;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.siegeModeActive);
    }

    public static SiegeModeTogglePacket decode(FriendlyByteBuf buf) {
        boolean siegeModeActive = buf.readBoolean();
        return new SiegeModeTogglePacket(siegeModeActive);
    }

    public static void handlePacket(ServerPlayer player, SiegeModeTogglePacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection != null) {
            List<UUID> entityUUIDs = selection.getEntityUUIDs();
            for (UUID uuid : entityUUIDs) {
                // The lookup is limited to 200 blocks around the player; a UUID that is not found
                // there yields no entity, so both instanceof checks below fail and that UUID is
                // skipped.
                Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
                // Shield crossbowmen and galleys only switch mode for players who control them
                if ((entity instanceof FrenchShieldCrossbowmanEntity || entity instanceof AbstractGalleyEntity) && !ServerRelationHelper.hasControlOver(player, entity)) {
                    continue;
                }
                if (entity instanceof SiegeMode) {
                    // Combat entities lose their patrol points whenever the mode is set, whether
                    // it is being enabled or disabled.
                    if (entity instanceof BaseCombatEntity combatEntity) {
                        combatEntity.clearPatrolPoints();
                    }
                    ((SiegeMode) entity).setSiegeModeEnabled(packet.siegeModeActive);
                }
            }
        }
    }

    public static void handle(SiegeModeTogglePacket packet, Supplier<PacketContext> contextSupplier) {
        PacketContext context = contextSupplier.get();
        // The sender is read inside the queued work, and a null sender makes the work do nothing.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
