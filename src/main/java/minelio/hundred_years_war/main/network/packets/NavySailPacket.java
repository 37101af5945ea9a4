/*
 * Lets a client raise or lower a customizable ship's sail. The server resolves the ship by id and
 * confirms the UUID. It then requires the player to be within 200 blocks, to have relation control
 * over the ship, and to be either riding it or to have it selected. Only then does it set the sail
 * state.
 */
package minelio.hundred_years_war.main.network.packets;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import minelio.hundred_years_war.main.entity.entities.navy.CustomizableShipEntity;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public record NavySailPacket(int shipId, UUID shipUuid, boolean raised) {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("hundred_years_war", "navy_sail");

    public void encode(FriendlyByteBuf buf) {
        buf.writeInt(shipId);
        buf.writeUUID(shipUuid);
        buf.writeBoolean(raised);
    }

    public static NavySailPacket decode(FriendlyByteBuf buf) {
        return new NavySailPacket(buf.readInt(), buf.readUUID(), buf.readBoolean());
    }

    public static void handle(ServerPlayer player, NavySailPacket packet) {
        if (player == null || !player.isAlive() || player.isSpectator() || packet.shipId < 0) return;
        Entity found = player.level().getEntity(packet.shipId);
        // 200.0 * 200.0 compares squared distance, so the limit is 200 blocks. A reused entity id
        // fails the UUID check.
        if (!(found instanceof CustomizableShipEntity ship) || !ship.isAlive() || ship.isRemoved()
                || ship.level() != player.level() || !ship.getUUID().equals(packet.shipUuid)
                || player.distanceToSqr(ship) > 200.0 * 200.0
                || !ServerRelationHelper.hasControlOver(player, ship)) return;
        // Having control over the ship is not enough; the player must also be aboard it or have it
        // in their current selection set.
        boolean controlsShip = player.getVehicle() == ship
                || SelectionSystem.getSelection(player).getEntityUUIDs().contains(ship.getUUID());
        if (!controlsShip) return;
        ship.setSailRaised(packet.raised);
    }

    /**
     * Simply forwards to handle; both entry points run the same checks.
     */
    public static void handlePacket(ServerPlayer player, NavySailPacket packet) {
        handle(player, packet);
    }
}
