/*
 * Paces reinforcement waves for an army by picking stored reserves into pendingWave and deploying
 * them while the field has room. tick first prunes pendingWave of units that no longer qualify.
 * When the queue is empty it either starts a 40-tick cooldown after a finished wave or builds the
 * next batch. Batches come from the config's predefined waves in cursor order, otherwise from a
 * weighted random pick by class priority. Landing then deploys queued units one at a time,
 * rechecking fieldLimit after each. report emits sampled debug lines describing why a tick
 * stopped.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.utils.HywLogger;

final class ArmyWaveDeployment {
    private ArmyWaveDeployment() {}

    /**
     * Generals never count toward fieldLimit, while possessed units do.
     */
    static boolean countsAsPresent(ArmyData.Unit unit, UUID army) {
        return army.equals(unit.army) && unit.alive() && unit.role!=ArmyData.Role.GENERAL
                && (unit.presence==ArmyData.Presence.WORLD || unit.presence==ArmyData.Presence.POSSESSED);
    }

    static boolean selectableReserve(ArmyData.Unit unit, UUID army) {
        return army.equals(unit.army) && unit.alive() && unit.role==ArmyData.Role.RESERVE
                && unit.presence==ArmyData.Presence.STORED
                && unit.operation==ArmyData.Operation.NONE;
    }

    static boolean requiresReinforcementArea(ArmyData.Army army) {
        return !army.isFleet() && army.autonomous && !army.npcCampaign;
    }

    /**
     * Requires no general but a recorded death position, with no succession checkpoint or queued
     * succession reinforcements, so it cannot overlap the succession flow.
     */
    static boolean canDeployWithoutLeader(ArmyData.Army army) {
        return army.npcCampaign && army.autonomous && army.autoDeploy
                && !army.archived && army.worldPhase==ArmyData.WorldPhase.MATERIALIZED
                && army.worldDeploymentFailure.isEmpty()
                && army.deployment==ArmyData.Deployment.IDLE
                && army.general==null && army.deathPosition!=null
                && !army.successionCheckpointPending
                && army.successionReinforcements.isEmpty();
    }

    /**
     * True only for an NPC campaign army that has neither produced a wave nor advanced its
     * predefined-wave cursor; tick lets such a wave skip its per-army 20-tick slot.
     */
    static boolean immediateFirstWave(ArmyData.Army army) {
        return army.npcCampaign && army.wave == 0 && army.reinforcements.cursor == 0;
    }

    static void report(ArmyManager manager, ArmyData.Army army, String reason, int requested) {
        if (!HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG) return;
        var now = manager.server.overworld().getGameTime();
        // Logs at most once per 100 ticks per army, at a phase taken from the id hash so armies
        // spread out. floorMod keeps negative hashes within 0 to 99.
        if (Math.floorMod(now, 100) != Math.floorMod(army.id.hashCode(), 100)) return;
        var snapshot = manager.members(army);
        long present = snapshot.stream().filter(unit -> countsAsPresent(unit, army.id)).count();
        long reserves = snapshot.stream().filter(unit -> selectableReserve(unit, army.id)).count();
        // Maps each non-empty problem value of stored reserves to how many reserves carry it.
        var problems = snapshot.stream()
                .filter(unit -> army.id.equals(unit.army) && unit.role==ArmyData.Role.RESERVE
                        && unit.presence==ArmyData.Presence.STORED && !unit.problem.isEmpty())
                .collect(Collectors.groupingBy(unit -> unit.problem, Collectors.counting()));
        HywLogger.LOGGER.info(
                "ArmyWave | army={} name={} deployment={} worldPhase={} general={} autoDeploy={} reason={} "
                        + "ownPresent={}/{} ownReserves={} requested={} pending={} wave={} cursor={} problems={}",
                army.id, army.name, army.deployment, army.worldPhase, army.general, army.autoDeploy, reason,
                present, army.fieldLimit, reserves, requested, army.pendingWave.size(),
                army.wave, army.reinforcements.cursor, problems
        );
    }

    static void tick(ArmyManager manager, ArmyData.Army army) {
        var snapshot = manager.members(army);

        // Recorded before pruning so that a queue emptied by pruning this tick starts the cooldown
        // instead of selecting a new wave at once.
        boolean landingStarted = !army.pendingWave.isEmpty();
        if (army.pendingWave.removeIf(id -> {
            var unit = manager.data.units.get(id);
            return unit==null || !unit.alive() || !army.id.equals(unit.army)
                    || unit.role!=ArmyData.Role.RESERVE || unit.presence!=ArmyData.Presence.STORED;
        })) manager.data.setDirty();

        long now = manager.server.overworld().getGameTime();
        if (army.pendingWave.isEmpty()) {
            if (landingStarted) {
                army.nextWaveAt=now+40;
                manager.data.setDirty();
                report(manager, army, "cooldown", 0);
                return;
            }
            if (now < army.nextWaveAt) { report(manager, army, "cooldown", 0); return; }
            // Apart from the immediate first wave, selection runs only when now mod 20 equals the
            // id hash mod 20, about once a second per army.
            if (!immediateFirstWave(army) && now % 20 != Math.floorMod(army.id.hashCode(), 20)) return;
            int present = (int) snapshot.stream().filter(unit -> countsAsPresent(unit, army.id)).count();
            var reserves = snapshot.stream().filter(unit -> selectableReserve(unit, army.id))
                    .sorted(Comparator.comparing(unit -> unit.id)).toList();
            if (reserves.isEmpty()) {
                report(manager, army, "no_available_reserves", 0);
                return;
            }
            // Zero or negative when the field is full, which makes any non-empty batch too large.
            int capacity = army.fieldLimit-present;
            var config = army.reinforcements;
            var batch = new ArrayList<UUID>();
            // Walks the predefined waves from cursor, taking up to each entry's count of reserves
            // of that class key; an entry asking for 3 with 2 matching reserves takes 2. A wave
            // matching nothing advances the cursor and tries the next. An oversized wave returns
            // before cursor++, so it is retried later.
            while (config.cursor < config.waves.size()) {
                var predefined = config.waves.get(config.cursor);
                for (var entry : predefined.entries.entrySet()) reserves.stream()
                        .filter(unit -> ArmyReinforcements.key(unit).equals(entry.getKey()))
                        .limit(entry.getValue()).forEach(unit -> batch.add(unit.id));
                if (batch.size() > capacity && !batch.isEmpty()) {
                    report(manager, army, "capacity", batch.size());
                    return;
                }
                config.cursor++;
                manager.data.setDirty();
                if (!batch.isEmpty()) break;
            }
            if (batch.isEmpty()) {
                // Used once the predefined waves are exhausted. The random wave is drawn only if
                // all of it fits: waveSize 5 with 3 reserves and capacity 2 gives count 3, so the
                // tick waits.
                int count = Math.min(army.waveSize,reserves.size());
                if (capacity < count) {
                    report(manager, army, "capacity", count);
                    return;
                }
                // TreeMap keeps class keys sorted, so options and the weight walk follow a fixed
                // order.
                Map<String,List<ArmyData.Unit>> pools = new TreeMap<>();
                reserves.forEach(unit -> pools.computeIfAbsent(ArmyReinforcements.key(unit),ignored->new ArrayList<>()).add(unit));
                // Weighted pick among the classes sharing the highest priority
                for (int i=0;i<count;i++){
                    int priority=pools.keySet().stream().mapToInt(key->config.rule(key).priority()).max().orElse(0);
                    var options=pools.keySet().stream().filter(key->config.rule(key).priority()==priority).toList();
                    // The roll falls in zero up to the total weight, and the loop subtracts
                    // weights until the roll goes negative. Example: weights A=1 and B=3 with roll
                    // 2 give A then 1, B then -2, so B is chosen. Exhausted classes are removed,
                    // letting lower priorities compete later.
                    int roll=manager.server.overworld().random.nextInt(options.stream().mapToInt(key->config.rule(key).weight()).sum());
                    var selectedClass=options.get(0);
                    for(var key:options){
                        roll-=config.rule(key).weight();
                        if(roll<0){
                            selectedClass=key;
                            break;
                        }
                    }
                    var pool=pools.get(selectedClass);
                    batch.add(pool.remove(pool.size()-1).id);
                    if(pool.isEmpty()) pools.remove(selectedClass);
                }
            }
            army.pendingWave.addAll(batch);
            army.wave++;
            manager.data.setDirty();
        }

        // Uses the snapshot from the start of the tick; a full field keeps the wave queued.
        long landingPresent=snapshot.stream().filter(unit -> countsAsPresent(unit, army.id)).count();
        if(landingPresent >= army.fieldLimit){
            report(manager, army, "capacity", army.pendingWave.size());
            return;
        }
        if(army.npcCampaign && !army.pendingWave.isEmpty())
            manager.tickets.requestArea(army.dimension,BlockPos.containing(army.position),1);
        // Autonomous non-fleet armies outside NPC campaigns wait until the deployment planner
        // reports the reinforcement area ready, and the wave stays queued meanwhile.
        if(requiresReinforcementArea(army) && !army.pendingWave.isEmpty() && !manager.deploymentPlanner.prepareReinforcements(army)){
            report(manager, army, "terrain_pending", army.pendingWave.size());
            return;
        }
        // Iterates a copy because successful deployments remove ids. Units no longer selectable
        // are skipped here and removed by the next tick's pruning.
        for(var id:List.copyOf(army.pendingWave)){
            var unit=manager.data.units.get(id);
            long current=manager.members(army).stream().filter(member->countsAsPresent(member,army.id)).count();
            if(current>=army.fieldLimit) break;
            if(unit==null || !selectableReserve(unit,army.id)) continue;
            if(manager.deployUnit(unit,army)){
                army.pendingWave.remove(id);
                // In led land armies without formation deployment, a new soldier on the general's
                // level drops its follow targets and commanded goals. It is then sent toward the
                // general's current target, or the general itself, under its formation id or else
                // the army id.
                if(!army.isFleet() && !army.autonomous && !army.formationDeployment && manager.entity(unit) instanceof BaseCombatEntity soldier
                        && manager.general(army) instanceof LivingEntity leader && soldier.level()==leader.level()){
                    var desired=leader instanceof Mob mob && mob.getTarget()!=null?mob.getTarget():leader;
                    soldier.clearFollowTargets();
                    soldier.clearCommandedGoals();
                    soldier.setCommandHold(false);
                    var landing=new MoveToBlockGoal(soldier,1.0,unit.formation==null?army.id:unit.formation,true,false);
                    landing.setTargetPos(desired.blockPosition());
                    soldier.addCustomGoal(3,landing);
                }
                manager.data.setDirty();
            }
        }
        // The cooldown also starts when the whole wave landed this tick.
        if(army.pendingWave.isEmpty()){
            army.nextWaveAt=now+40;
            manager.data.setDirty();
        }
        report(manager, army, army.pendingWave.isEmpty()?"wave_complete":"landing", army.pendingWave.size());
    }
}
