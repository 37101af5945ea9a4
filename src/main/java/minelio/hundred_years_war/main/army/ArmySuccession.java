/*
 * Hands command of an idle army to the nearest surviving resident when its general falls, refills
 * the freed resident slots from reserves, and later lands the stored units among them. succeed
 * refreshes each live member's saved position, picks the successor through selectSuccessor,
 * promotes reserves to residents and raises a checkpoint flag. tick runs per army with the current
 * game time. It first waits for that checkpoint to be written, then prunes and deploys the queued
 * stored units around the new general while the army stays idle. All army and unit records are
 * shared through manager.data, and every change marks it dirty.
 */
package minelio.hundred_years_war.main.army;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;

final class ArmySuccession {
    private ArmySuccession() {}

    /**
     * Returns false with no changes when the army is archived, deployed or has no destination.
     * When no successor qualifies it also returns false, and only the refreshed positions remain
     * changed.
     */
    static boolean succeed(ArmyManager manager, ArmyData.Army army, ArmyData.Unit fallen) {
        if (army.archived || army.deployment!=ArmyData.Deployment.IDLE || army.destination ==null) return false;
        // Positions are refreshed first so the distance comparison in selectSuccessor uses where
        // loaded entities stand now rather than their last saved values.
        for (var unit : manager.members(army)) if (manager.entity(unit) instanceof BaseCombatEntity entity) {
            unit.position = entity.position();
            unit.dimension = entity.level().dimension().location().toString();
        }
        var survivors = manager.members(army);
        var successor = selectSuccessor(army, fallen, survivors);
        if (successor==null) return false;
        // The attack-move flag is captured only when no resume is pending yet, so a second general
        // falling before the resume keeps the intent recorded the first time.
        if (!army.successionResumePending) army.successionAttackMove = MarchFormationManager.isArmyMoveAttack(army.id);
        army.successionResumePending = true;
        successor.role = ArmyData.Role.GENERAL;
        successor.resetOrdersOnLoad = true;
        army.general = successor.id;
        army.deathPosition = null;
        army.deathDimension = null;
        if (manager.entity(successor) instanceof BaseCombatEntity leader) {
            successor.position = leader.position();
            manager.resetOrders(successor, leader);
        }
        army.position = successor.position;
        army.dimension = successor.dimension;
        // The successor was just switched to GENERAL, so it no longer counts as a resident and its
        // slot is refilled. Example: residentLimit 6 with 5 residents before promotion leaves 4,
        // giving missing 2; a surplus is clamped to 0, so limit(0) promotes nobody.
        var missing = Math.max(0, army.residentLimit - (int) survivors.stream().filter(unit -> unit.role==ArmyData.Role.RESIDENT).count());
        // Candidates are idle reserves not already queued in a wave, either stored or in the world
        // in the army's new dimension. In-world units come first, then higher reinforcement
        // priority, then id for a stable order.
        survivors.stream()
                .filter(unit -> unit.role==ArmyData.Role.RESERVE
                        && unit.operation==ArmyData.Operation.NONE
                        && !army.pendingWave.contains(unit.id)
                        && (unit.presence==ArmyData.Presence.STORED
                        || unit.presence==ArmyData.Presence.WORLD && army.dimension.equals(unit.dimension)))
                .sorted(Comparator.<ArmyData.Unit>comparingInt(unit -> unit.presence==ArmyData.Presence.WORLD ? 0 : 1)
                        .thenComparing(Comparator.<ArmyData.Unit>comparingInt(unit ->
                                army.reinforcements.rule(ArmyReinforcements.key(unit)).priority()
                        ).reversed())
                        .thenComparing(unit -> unit.id))
                .limit(missing).forEach(unit -> {
                    unit.role = ArmyData.Role.RESIDENT;
                    unit.resetOrdersOnLoad = true;
                    // Stored promotions are queued once each for tick to deploy; loaded in-world
                    // promotions get their orders reset immediately.
                    if (unit.presence==ArmyData.Presence.STORED) {
                        if (!army.successionReinforcements.contains(unit.id)) army.successionReinforcements.add(unit.id);
                    } else if (manager.entity(unit) instanceof BaseCombatEntity entity) manager.resetOrders(unit, entity);
                });
        manager.invalidateMembership();
        // This flag makes tick persist the new command state before any stored reinforcement is
        // deployed.
        army.successionCheckpointPending = true;
        manager.data.setDirty();
        return true;
    }

    /**
     * Chooses, among live idle residents of this army standing in the world in the fallen unit's
     * dimension, the one closest to the fallen unit's position, breaking ties by id. The fallen
     * unit is excluded, and the result is null when nobody qualifies.
     */
    static ArmyData.Unit selectSuccessor(ArmyData.Army army, ArmyData.Unit fallen, List<ArmyData.Unit> units) {
        return units.stream()
                .filter(unit -> army.id.equals(unit.army) && !unit.id.equals(fallen.id)
                        && unit.role==ArmyData.Role.RESIDENT && unit.alive()
                        && unit.presence==ArmyData.Presence.WORLD
                        && unit.operation==ArmyData.Operation.NONE
                        && fallen.dimension.equals(unit.dimension))
                .min(Comparator.<ArmyData.Unit>comparingDouble(unit -> unit.position.distanceToSqr(fallen.position))
                        .thenComparing(unit -> unit.id))
                .orElse(null);
    }

    static void tick(ArmyManager manager, ArmyData.Army army, long now) {
        if (army.successionCheckpointPending) {
            // While the checkpoint is pending, it is attempted only on ticks divisible by 20, and
            // the method returns until it succeeds, so nothing below runs before the save.
            if (now % 20 != 0 || !manager.data.checkpoint(manager.server)) return;
            army.successionCheckpointPending = false;
        }
        if (army.successionReinforcements.isEmpty()) return;
        // Drops queued ids whose unit is gone, dead, in another army, no longer resident, or
        // already in the world or possessed.
        if (army.successionReinforcements.removeIf(id -> {
            var unit = manager.data.units.get(id);
            return unit==null || !unit.alive() || !army.id.equals(unit.army)
                    || unit.role!=ArmyData.Role.RESIDENT
                    || unit.presence==ArmyData.Presence.WORLD
                    || unit.presence==ArmyData.Presence.POSSESSED;
        })) manager.data.setDirty();
        // Deployment proceeds only while the army is idle under a live general, and the army's
        // recorded position follows that general.
        if (army.deployment!=ArmyData.Deployment.IDLE) return;
        var leader = manager.general(army);
        if (leader==null || !leader.isAlive()) return;
        army.position = leader.position();
        army.dimension = leader.level().dimension().location().toString();
        manager.tickets.requestArea(army.dimension, BlockPos.containing(army.position), 10);
        for (var id : List.copyOf(army.successionReinforcements)) {
            var unit = manager.data.units.get(id);
            if (unit==null || unit.presence!=ArmyData.Presence.STORED || unit.operation!=ArmyData.Operation.NONE) continue;
            // Presence is recounted on every iteration because each successful deployment adds a
            // field member. Units that fail to deploy stay queued for a later tick.
            long present = manager.members(army).stream().filter(member -> member.role!=ArmyData.Role.GENERAL
                    && (member.presence==ArmyData.Presence.WORLD || member.presence==ArmyData.Presence.POSSESSED)).count();
            if (present >= army.fieldLimit) break;
            if (manager.deployUnit(unit, army)) {
                army.successionReinforcements.remove(id);
                manager.data.setDirty();
            }
        }
    }
}
