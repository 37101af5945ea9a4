/*
 * Routes an army's march orders to one of two backends: fleets go to a FleetMarchController owned
 * by this object, and land armies go to the static MarchFormationManager keyed by army id.
 * syncFormation() pushes the general, eligible soldiers and destination into the formation manager
 * on each call. It stops the formation whenever succession, deployment or ownership rules forbid
 * marching. tick() then walks the queued waypoints, moving to the next one when the current one is
 * reached and clearing the destination once the status reads idle.
 */
package minelio.hundred_years_war.main.army;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;

final class ArmyMarchController {
    private final ArmyManager manager;
    private final FleetMarchController fleets;
    /**
     * Autonomous army ids already stopped once by syncFormation(); only the first sync of each
     * such army during this controller's life stops its formation order.
     */
    private final Set<UUID> restored = new HashSet<>();

    ArmyMarchController(ArmyManager manager) { this.manager = manager; this.fleets = new FleetMarchController(manager); }

    void reset(UUID id) { ArmyData.Army army = manager.data.armies.get(id); if (army != null && army.isFleet()) fleets.reset(army); else MarchFormationManager.renewArmyOrder(id); }

    void setMoveAttack(ArmyData.Army army, boolean attack) { if (army.isFleet()) fleets.setMoveAttack(army, attack); else MarchFormationManager.setArmyMoveAttack(army.id, attack); }

    boolean isMoveAttack(ArmyData.Army army) { return army.isFleet() ? army.fleetMarchAttack : MarchFormationManager.isArmyMoveAttack(army.id); }

    void commandIdentity(ArmyData.Army army) { if (army.isFleet()) fleets.commandIdentity(army); else MarchFormationManager.setArmyCommandIdentity(army.id, army.destination); }

    boolean hold(ArmyData.Army army) { return army.isFleet() ? fleets.hold(army) : MarchFormationManager.holdArmy(army.id); }

    boolean hasRoute(ArmyData.Army army) { return army.isFleet() ? fleets.hasRoute(army) : MarchFormationManager.hasRetainedArmyRoute(army.id); }

    boolean waypointReached(ArmyData.Army army) { return army.isFleet() ? fleets.waypointReached(army) : MarchFormationManager.armyWaypointReached(army.id); }

    /**
     * Drops queued waypoints and their attack flags before stopping, so tick() cannot resume the
     * march from them.
     */
    void halt(ArmyData.Army army) {
        army.marchWaypoints.clear();
        army.marchWaypointAttacks.clear();
        if (army.isFleet()) fleets.hold(army);
        else pauseForDeployment(army);
    }

    /**
     * Besides stopping the formation, this clears the general's own goals and path and sets its
     * home to the block it stands on.
     */
    void pauseForDeployment(ArmyData.Army army) {
        if (army.isFleet()) { fleets.pause(army); return; }
        MarchFormationManager.stopArmy(army.id);
        if (manager.general(army) instanceof BaseCombatEntity entity) {
            entity.clearCommandedGoals();
            entity.getNavigation().stop();
            entity.setHomePosition(entity.blockPosition());
        }
    }

    /**
     * The checks run in order: a possessed general wins over background marching, which wins over
     * a missing destination, and only then is the formation manager asked.
     */
    String status(ArmyData.Army army) {
        if (army.isFleet()) return fleets.status(army);
        ArmyData.Unit general = manager.data.units.get(army.general);
        if (general != null && general.presence == ArmyData.Presence.POSSESSED) return "controlled";
        if (manager.worldSimulation.backgroundMarching(army)) return "marching";
        if (army.destination == null) return "idle";
        return MarchFormationManager.armyStatus(army.id);
    }

    boolean syncFormation(ArmyData.Army army, LivingEntity general) {
        if (army.isFleet()) return fleets.sync(army, general);
        // Each refusal below stops the land formation and returns false, so no old order keeps
        // moving the soldiers.
        if (army.successionCheckpointPending || !army.successionReinforcements.isEmpty()) { MarchFormationManager.stopArmy(army.id); return false; }
        ArmyData.Unit generalRecord = manager.data.units.get(army.general);
        if (generalRecord == null || generalRecord.operation != ArmyData.Operation.NONE) { MarchFormationManager.stopArmy(army.id); return false; }
        if (army.deployment != ArmyData.Deployment.IDLE || !(general instanceof BaseCombatEntity entity)
                || !general.isAlive() || !army.owner.equals(entity.getOwnerUUID())) { MarchFormationManager.stopArmy(army.id); return false; }
        if (army.autonomous && restored.add(army.id)) MarchFormationManager.stopArmy(army.id);
        // Only units present in the world with no operation running, whose entity is loaded and in
        // the general's level, join the formation.
        List<BaseCombatEntity> soldiers = manager.members(army).stream().filter(unit ->
            unit.presence == ArmyData.Presence.WORLD && unit.operation == ArmyData.Operation.NONE)
            .map(manager::entity).filter(Objects::nonNull).filter(unit -> unit.level() == general.level()).toList();
        Vec3 destination = army.destination == null ? null : Vec3.atBottomCenterOf(army.destination);
        // For non-autonomous armies whose destination chunk is already loaded, the target height
        // becomes the surface ignoring leaves. getChunkNow does not load chunks, and dimensions
        // with a ceiling keep the stored height.
        if (!army.autonomous && destination != null && general.level() instanceof ServerLevel level
                && level.getChunkSource().getChunkNow(army.destination.getX() >> 4, army.destination.getZ() >> 4) != null
                && !level.dimensionType().hasCeiling()) {
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                army.destination.getX(), army.destination.getZ());
            destination = new Vec3(destination.x, y, destination.z);
        }
        MarchFormationManager.syncArmy(army.id, army.owner, general, soldiers, destination);
        // A pending succession resume reapplies the saved attack-move flag once, then clears the
        // marker and marks the data dirty.
        if (army.successionResumePending) { MarchFormationManager.setArmyMoveAttack(army.id, army.successionAttackMove); army.successionResumePending = false; manager.data.setDirty(); }
        return true;
    }

    void tick(ArmyData.Army army, LivingEntity general, long now) {
        if (army.deployment != ArmyData.Deployment.IDLE || general == null) return;
        if (army.successionCheckpointPending || !army.successionReinforcements.isEmpty()) return;
        if (army.destination == null) return;
        // On reaching a waypoint the next one becomes the destination; its paired attack flag is
        // used if present, otherwise the march is a plain move.
        if (!army.marchWaypoints.isEmpty() && waypointReached(army)) {
            army.destination = army.marchWaypoints.removeFirst(); commandIdentity(army);
            boolean attack = !army.marchWaypointAttacks.isEmpty() && army.marchWaypointAttacks.removeFirst();
            setMoveAttack(army, attack); manager.data.setDirty(); return;
        }
        // Once the backend reports idle the destination is cleared, so later ticks return early
        // until a new order arrives.
        if ("idle".equals(status(army))) { army.destination = null; manager.data.setDirty(); }
    }
}
