/*
 * Unload order for the sender's selected transports (siege towers, galleys and other
 * UnloadPassengerable units): a position where the passengers get off, or a cancel that clears
 * the unload target. Same wire form as BombardPositionPacket. Without queue mode the units' other
 * orders are dropped first; patrol routes are always cleared, and a position the transport cannot
 * unload at is ignored.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.siege.UnloadPassengerable;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.network.PacketContext;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public class UnloadPassengersPacket {
    /**
     * For a cancel this is null, because decode throws the sent coordinates away.
     */
    private final Vec3 position;
    private final boolean cancel;
    private final boolean queueMode;

    public UnloadPassengersPacket(Vec3 position, boolean cancel, boolean queueMode) {
        this.position = position;
        this.cancel = cancel;
        this.queueMode = queueMode;
    }

    public static void encode(UnloadPassengersPacket packet, FriendlyByteBuf buf) {
        // Zero coordinates are written for a null position so the byte layout is the same for
        // every packet; decode ignores them when cancel is set.
        Vec3 position = packet.position != null ? packet.position : Vec3.ZERO;
        buf.writeDouble(position.x);
        buf.writeDouble(position.y);
        buf.writeDouble(position.z);
        buf.writeBoolean(packet.cancel);
        buf.writeBoolean(packet.queueMode);
    }

    public static UnloadPassengersPacket decode(FriendlyByteBuf buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        boolean cancel = buf.readBoolean();
        boolean queueMode = buf.readBoolean();
        // After decoding, a non-cancel packet always has a position and a cancel never has one.
        return new UnloadPassengersPacket(cancel ? null : new Vec3(x, y, z), cancel, queueMode);
    }

    public static void handle(UnloadPassengersPacket packet, Supplier<PacketContext> ctx) {
        PacketContext context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                handlePacket(player, packet);
            }
        });
        context.setPacketHandled(true);
    }

    private static void handlePacket(ServerPlayer player, UnloadPassengersPacket packet) {
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        if (selection == null) {
            return;
        }
        for (UUID uuid : selection.getEntityUUIDs()) {
            // Units that are not found within 200 blocks of the player come back as non-transports
            // and are skipped by the check below, as are units the player does not control.
            Entity entity = SelectionSystem.getEntityByUUIDWithinRadius(player, uuid, 200);
            if (!(entity instanceof UnloadPassengerable transport)
                    || !ServerRelationHelper.hasControlOver(player, entity)) {
                continue;
            }
            // The position check runs before any orders are cleared, so a unit that cannot unload
            // at the given spot keeps all its current orders.
            if (!packet.cancel && (packet.position == null || !transport.canUnloadAtPosition(packet.position))) {
                continue;
            }
            // Only combat entities have orders or patrols cleared; any other unloading transport
            // just gets its unload target set or cleared.
            if (entity instanceof BaseCombatEntity combatEntity) {
                if (!packet.queueMode) {
                    // Galleys use the exact variant of the formation hook and clear only their own
                    // commanded goals. Other units use the general hook and clearCommandedGoals.
                    if (combatEntity instanceof AbstractGalleyEntity ship) {
                        MarchFormationManager.beforeExternalCommandExact(player, List.of(ship));
                        ship.clearOwnCommandedGoals();
                    } else {
                        MarchFormationManager.beforeExternalCommand(player, List.of(combatEntity));
                        combatEntity.clearCommandedGoals();
                    }
                }
                // Patrol points are cleared even in queue mode, because this line sits outside the
                // queue-mode check.
                combatEntity.clearPatrolPoints();
            }
            if (packet.cancel) {
                transport.setUnloadTarget(null);
            } else {
                transport.updateUnloadTarget(packet.position);
            }
        }
    }
}
