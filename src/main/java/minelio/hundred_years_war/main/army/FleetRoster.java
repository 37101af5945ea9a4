/*
 * Fleet-specific roster work. succeed hands a fleet whose flagship was lost (or that has none) to
 * another ship: the nearest living resident ship in the world, else the nearest reserve in the
 * world, else a stored ship; the fleet then stands where the new flagship is. sendCrew answers the
 * crew screen of one ship with everyone standing aboard it.
 */
package minelio.hundred_years_war.main.army;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.ArmyActionPacket;
import minelio.hundred_years_war.main.network.packets.ArmyStatePacket;

/** 舰队旗舰继承与船员查询。 */
final class FleetRoster {
    private FleetRoster() {}

    /**
     * Makes another ship of the fleet its general. fallen is the lost flagship, or null when the
     * fleet simply has none. False when no ship qualifies; nothing changes then.
     */
    static boolean succeed(ArmyManager manager, ArmyData.Army army, ArmyData.Unit fallen) {
        if (army.archived) return false;
        Vec3 origin = fallen != null ? fallen.position : army.position;
        ArmyData.Unit successor = manager.members(army).stream()
                .filter(unit -> fallen == null || !unit.id.equals(fallen.id))
                .filter(unit -> unit.alive() && unit.naval && unit.operation == ArmyData.Operation.NONE
                        && (unit.role == ArmyData.Role.RESIDENT || unit.role == ArmyData.Role.RESERVE)
                        && (unit.presence == ArmyData.Presence.WORLD || unit.presence == ArmyData.Presence.STORED))
                .min(Comparator.<ArmyData.Unit>comparingInt(unit -> unit.presence == ArmyData.Presence.WORLD ? 0 : 1)
                        .thenComparingInt(unit -> unit.role == ArmyData.Role.RESIDENT ? 0 : 1)
                        .thenComparingDouble(unit -> ArmyManager.horizontalDistanceSquared(unit.position, origin))
                        .thenComparing(unit -> unit.id))
                .orElse(null);
        if (successor == null) return false;
        successor.role = ArmyData.Role.GENERAL;
        successor.resetOrdersOnLoad = true;
        army.general = successor.id;
        army.deathPosition = null;
        army.deathDimension = null;
        BaseCombatEntity flagship = manager.entity(successor);
        if (flagship != null) {
            successor.position = flagship.position();
            successor.dimension = flagship.level().dimension().location().toString();
            flagship.setArmyGeneral(true);
            manager.resetOrders(successor, flagship);
        }
        army.position = successor.position;
        army.dimension = successor.dimension;
        manager.invalidateMembership();
        manager.data.setDirty();
        return true;
    }

    /**
     * Replies with kind fleet_crew for the ship named first in the packet's units: Available and
     * the Crew list when the ship is in the world and the player owns the fleet, else a Reason
     * (stored, forbidden or unavailable). The packet's page is echoed as Request.
     */
    static void sendCrew(ArmyManager manager, ServerPlayer player, ArmyActionPacket packet) {
        CompoundTag reply = new CompoundTag();
        reply.putString("Kind", "fleet_crew");
        if (packet.army() != null) reply.putUUID("Army", packet.army());
        UUID shipId = packet.units().isEmpty() ? null : packet.units().get(0);
        if (shipId != null) reply.putUUID("Ship", shipId);
        reply.putInt("Request", packet.page());
        ArmyData.Army army = packet.army() == null ? null : manager.data.armies.get(packet.army());
        ArmyData.Unit ship = shipId == null ? null : manager.data.units.get(shipId);
        String reason = "";
        if (army == null || ship == null || !army.id.equals(ship.army)) reason = "unavailable";
        else if (!army.owner.equals(player.getUUID())) reason = "forbidden";
        else if (ship.presence == ArmyData.Presence.STORED) reason = "stored";
        else if (!(manager.entity(ship) instanceof AbstractGalleyEntity galley)) reason = "unavailable";
        else {
            ListTag crew = new ListTag();
            for (Entity entity : NavyPlatformService.onboardEntities(galley)) {
                if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
                crew.add(crewEntry(manager, living));
            }
            reply.put("Crew", crew);
        }
        reply.putBoolean("Available", reason.isEmpty());
        if (!reason.isEmpty()) reply.putString("Reason", reason);
        ServerPacketHandler.sendArmyState(player, new ArmyStatePacket(reply));
    }

    private static CompoundTag crewEntry(ArmyManager manager, LivingEntity living) {
        ArmyData.Unit unit = manager.data.units.get(living.getUUID());
        CompoundTag entry = unit != null ? unit.summary() : new CompoundTag();
        entry.putUUID("Id", living.getUUID());
        entry.putString("Type", EntityType.getKey(living.getType()).toString());
        entry.putString("CustomName", living.hasCustomName() ? living.getCustomName().getString() : "");
        entry.putBoolean("Player", living instanceof Player);
        UUID owner = living instanceof Player player ? player.getUUID()
                : living instanceof BaseCombatEntity combatant ? combatant.getOwnerUUID() : null;
        if (owner != null) entry.putUUID("Owner", owner);
        else entry.remove("Owner");
        ArmyData.Army army = unit == null || unit.army == null ? null : manager.data.armies.get(unit.army);
        entry.putString("ArmyName", army == null ? "" : army.name);
        entry.putFloat("Health", living.getHealth());
        entry.putFloat("MaxHealth", living.getMaxHealth());
        if (living instanceof BaseCombatEntity combatant) entry.putInt("EquipmentTier", combatant.getEquipmentLevel());
        return entry;
    }
}
