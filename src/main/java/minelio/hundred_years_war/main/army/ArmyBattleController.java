/*
 * Groups a deployed army's loaded units into squads of up to sixteen and gives each squad a rally
 * point laid out around the army position. On every twentieth tick it moves each squad through its
 * stages: forming at the rally, advancing, then engaging a chosen enemy, a breachable gate or the
 * objective. Defending squads that stray too far are sent back. The squad list is rebuilt lazily
 * from the army's saved battleSquads tag and written back after each full pass. Each squad
 * remembers the goals it issued, so it only clears or replaces its own orders. Separate entry
 * points grant pursuit of an enemy and let a galley carry squad members on a time-limited
 * automatic boarding move.
 */
package minelio.hundred_years_war.main.army;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.goals.CastleGateMeleeAttackGoal;
import minelio.hundred_years_war.main.entity.goals.MoveGoal;
import minelio.hundred_years_war.main.entity.goals.NavyAttackMoveBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.entity.utils.CombatAlertCoordinator;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceOrders;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationCombatTactics;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.MeleeCapableRangedAttacker;
import minelio.hundred_years_war.main.entity.utils.SiegeEngineer;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Holds per-army squad state in memory. Only what save writes into army.battleSquads survives a
 * reload; every other squad field starts fresh.
 */
final class ArmyBattleController {
    /**
     * Largest squad size. tick slices newly grouped units into batches of this size, and restore
     * drops saved members past it.
     */
    private static final int SQUAD_SIZE = 16;
    /**
     * Horizontal leash for defending armies, always compared squared (112 * 112 = 12544). It
     * limits enemy choice, boarding destinations and pursuit, and it decides when a defending
     * squad must return.
     */
    private static final double DEFENSE_RADIUS = 112.0;

    /**
     * Mutable state for one squad. Only id, rally, surfaceRally, advancing, returning, members and
     * homes are saved. On restore, ordered is rebuilt from advancing and every other field starts
     * empty.
     */
    private static final class Squad {
        /**
         * Not final because restore replaces it with the saved id. tick also passes it to
         * assignFormationGroup as the formation group id.
         */
        UUID id = UUID.randomUUID();
        final List<UUID> members = new ArrayList<>();
        BlockPos rally;
        BlockPos target;
        CombatSurfaceTarget surfaceRally;
        CombatSurfaceTarget surfaceTarget;
        /**
         * surfacePlan is the squad's current movement plan. pursuitPlan and pursuitEnemy cache a
         * separate plan that pursuitPermission builds toward the enemy being chased.
         */
        CombatSurfaceOrders.Plan surfacePlan;
        CombatSurfaceOrders.Plan pursuitPlan;
        UUID pursuitEnemy;
        /**
         * The boarding fields are filled by automaticBoardingDestination and reset together by
         * expireBoarding whenever the galley binding lapses.
         */
        CombatSurfaceOrders.Plan boardingPlan;
        CombatSurfaceOrders.Plan boardingPursuit;
        UUID boardingEnemy;
        WeakReference<AbstractGalleyEntity> boardingSource;
        WeakReference<Goal> boardingCommand;
        final Set<UUID> boardingMembers = new HashSet<>();
        /**
         * Tick deadline for the boarding binding, set to now + 60 each time a boarding move is
         * accepted.
         */
        long boardingUntil;
        /**
         * The surface each member stood on when the squad first saw it. Return plans and the
         * naval-return distance use it, and putIfAbsent keeps the first value.
         */
        final Map<UUID, CombatSurfaceTarget> homes = new HashMap<>();
        /**
         * Weak references to the goals this squad issued, keyed by member. Order checks compare
         * goals by identity against these. A goal whose reference was cleared no longer matches
         * and therefore counts as foreign.
         */
        final Map<UUID, List<WeakReference<Goal>>> commands = new HashMap<>();
        /**
         * Time of the last forming order. The advance waits at least 60 ticks after it, and up to
         * 400 while formation targets are still unreached.
         */
        long formedAt;
        /**
         * Time of the last successful order. It throttles reissue to one order every 40 ticks and
         * bounds the assembly wait to 400 ticks.
         */
        long lastOrder;
        UUID enemy;
        UUID gate;
        boolean advancing;
        boolean ordered;
        boolean holding;
        boolean returning;
        /**
         * Forces the next pass to issue a fresh order even when the current order still looks like
         * a match. It is cleared once an order goes out or the squad settles into a hold.
         */
        boolean retargeting;
        /**
         * Weak identity set of entities already sent on the campaign attack, so
         * issueCampaignAttack orders each entity only once. Removing an entity from it makes the
         * campaign attack order that entity again.
         */
        final Set<BaseCombatEntity> campaignOrdered = Collections.newSetFromMap(new WeakHashMap<>());
    }

    private final ArmyManager manager;
    /**
     * Keyed by army id. Entries are created in tick through restore and dropped by clear.
     */
    private final Map<UUID, List<Squad>> squads = new HashMap<>();

    ArmyBattleController(ArmyManager manager) {
        this.manager = manager;
    }

    /**
     * Linear search for the squad that lists the entity. Returns null when the army has no squads
     * or the entity belongs to none of them.
     */
    private Squad squad(ArmyData.Army army, BaseCombatEntity entity) {
        return squads.getOrDefault(army.id, List.of()).stream()
            .filter(group -> group.members.contains(entity.getUUID()))
            .findFirst()
            .orElse(null);
    }

    /**
     * A unit qualifies only if it belongs to a squad that is not returning, uses the automatic
     * combat strategy, and has no forced target, follow target or patrol. A held unit qualifies
     * only under formation hold or automatic pavise cover. Its current and queued goals must all
     * be ones this squad issued. A unit with no goals at all passes that last check.
     */
    boolean canAutomaticallyBoard(ArmyData.Army army, BaseCombatEntity unit) {
        Squad squad = squad(army, unit);
        if (squad == null
            || squad.returning
            || !unit.isAutoCombatStrategy()
            || unit.isForceAttackTarget()
            || unit.getFollowTarget() != null
            || unit.getFollowVehicleTarget() != null
            || !unit.getPatrolPoints().isEmpty()
            || !unit.getNavyPatrolPoints().isEmpty()) {
            return false;
        }
        // Shield crossbowmen that deploy pavises on their own may be holding for cover, and that
        // hold is not treated as an order.
        boolean cover = unit instanceof FrenchShieldCrossbowmanEntity shield
            && shield.isAutomaticPaviseDeployment();
        if ((unit.commandHold() || unit.isHolding()) && !unit.isFormationHold() && !cover) {
            return false;
        }
        // Any single goal from another source, such as a player order, makes the unit ineligible.
        List<WeakReference<Goal>> owned = squad.commands.getOrDefault(unit.getUUID(), List.of());
        return (unit.getCurrentCommandedGoal() == null
            || owned.stream().anyMatch(ref -> ref.get() == unit.getCurrentCommandedGoal().goal))
            && unit.getGoalQueue().stream()
            .allMatch(order -> owned.stream().anyMatch(ref -> ref.get() == order.goal));
    }

    /**
     * Offers a destination to the squads whose members crew the ship. Each squad not bound to a
     * different galley turns its eligible crew into a party. The party gets a plan, reused or
     * newly prepared, issued at priority 3, and the squad is bound to this ship for 60 ticks.
     * Returns true if at least one squad accepted.
     */
    boolean automaticBoardingDestination(
        ArmyData.Army army,
        AbstractGalleyEntity ship,
        CombatSurfaceTarget destination,
        List<BaseCombatEntity> crew,
        BaseCombatEntity keeper,
        long now
    ) {
        // A null destination point is refused. A defending army also refuses any point beyond
        // DEFENSE_RADIUS of its position.
        Vec3 point = destination.position(ship.level());
        if (point == null || army.defending
            && ArmyManager.horizontalDistanceSquared(army.position, point) > DEFENSE_RADIUS * DEFENSE_RADIUS) {
            return false;
        }
        boolean accepted = false;
        for (Squad squad : squads.getOrDefault(army.id, List.of())) {
            // Expiring first releases a stale binding to an earlier ship, so this ship can take
            // the squad over.
            expireBoarding(squad, now);
            AbstractGalleyEntity previous = squad.boardingSource == null
                ? null
                : squad.boardingSource.get();
            // A squad serves one galley at a time. It is skipped while it stays validly bound to a
            // different ship.
            if (previous != null && previous != ship) {
                continue;
            }
            // The keeper stays aboard, so it drops any order this squad gave it.
            if (keeper != null
                && squad.members.contains(keeper.getUUID())
                && onShipGroup(ship, keeper)
                && canAutomaticallyBoard(army, keeper)) {
                clearOwnedBoardingMember(squad, keeper);
            }
            // The party is made of this squad's crew members other than the keeper that have AI,
            // may run crew logic and carry no foreign orders. Each must either already board from
            // this same ship or stand on the ship or a galley connected to it.
            List<BaseCombatEntity> party = crew.stream()
                .filter(unit -> unit != keeper
                    && squad.members.contains(unit.getUUID())
                    && !unit.isNoAi()
                    && unit.canExecuteCrewDependentLogic()
                    && canAutomaticallyBoard(army, unit)
                    && (
                        previous == ship && squad.boardingMembers.contains(unit.getUUID())
                            || onShipGroup(ship, unit)
                    ))
                .distinct()
                .toList();
            if (party.isEmpty()) {
                continue;
            }
            // The plan is reused when it covers exactly this party and its center is within 0.5 of
            // the destination, so repeated offers do not reissue orders. Otherwise a new plan is
            // prepared.
            boolean same = CombatSurfaceOrders.matches(squad.boardingPlan, party)
                && squad.boardingPlan.center().sameTarget(destination, 0.5);
            CombatSurfaceOrders.Plan plan = same
                ? squad.boardingPlan
                : CombatSurfaceOrders.prepare(party, destination);
            // A plan whose readiness is DENIED leaves this squad unbound and untouched.
            if (CombatSurfaceOrders.readiness(plan) == CombatSurfaceOrders.PursuitPermission.DENIED) {
                continue;
            }
            if (!same) {
                // The plan is issued at priority 3, the same priority expireBoarding expects on
                // the ship's own move goal. If issuing fails, the squad stays unbound.
                if (!CombatSurfaceOrders.issue(plan, 3, true)) {
                    continue;
                }
                for (BaseCombatEntity unit : party) {
                    // putIfAbsent keeps the earliest known home, so a unit that boards repeatedly
                    // still returns to where it first stood.
                    squad.homes.putIfAbsent(unit.getUUID(), CombatSurfaceTarget.capture(unit));
                }
                rememberSurfaceOrders(squad, party);
                squad.boardingPlan = plan;
            }
            // The binding is refreshed on every acceptance, even when the plan is reused, which
            // pushes the deadline to now + 60. The ship's current goal is captured so
            // expireBoarding can tell when the ship's command changes.
            squad.boardingSource = new WeakReference<>(ship);
            squad.boardingCommand = new WeakReference<>(ship.getCurrentCommandedGoal().goal);
            squad.boardingUntil = now + 60L;
            // Membership is replaced outright by this party, so earlier members not in it stop
            // counting as boarding members.
            squad.boardingMembers.clear();
            party.forEach(unit -> squad.boardingMembers.add(unit.getUUID()));
            accepted = true;
        }
        return accepted;
    }

    /**
     * True when the unit's captured surface is naval and anchored either on this ship or on a
     * galley that NavyIndex resolves and NavyConnections places in the same component as this
     * ship.
     */
    private static boolean onShipGroup(AbstractGalleyEntity ship, BaseCombatEntity unit) {
        CombatSurfaceTarget support = CombatSurfaceTarget.capture(unit);
        if (support == null || !support.isNaval()) {
            return false;
        }
        if (support.anchor().ship().equals(ship.getUUID())) {
            return true;
        }
        AbstractGalleyEntity carrier = NavyIndex.get(
            ship.level(),
            support.anchor().ship()
        );
        return carrier != null && NavyConnections.sameComponent(ship, carrier);
    }

    /**
     * Clears the unit's orders only when at least one goal came from this squad, every goal came
     * from this squad, and the unit has no forced target, follow target, hold or patrol. Anything
     * else means another source owns the unit, so it is left alone.
     */
    private static void clearOwnedBoardingMember(Squad squad, BaseCombatEntity unit) {
        List<WeakReference<Goal>> owned = squad.commands.getOrDefault(unit.getUUID(), List.of());
        boolean hasOwned = (unit.getCurrentCommandedGoal() != null
            && owned.stream().anyMatch(ref -> ref.get() == unit.getCurrentCommandedGoal().goal))
            || unit.getGoalQueue().stream()
            .anyMatch(order -> owned.stream().anyMatch(ref -> ref.get() == order.goal));
        boolean onlyOwned = (unit.getCurrentCommandedGoal() == null
            || owned.stream().anyMatch(ref -> ref.get() == unit.getCurrentCommandedGoal().goal))
            && unit.getGoalQueue().stream()
            .allMatch(order -> owned.stream().anyMatch(ref -> ref.get() == order.goal));
        if (hasOwned && onlyOwned && !unit.isForceAttackTarget()
            && unit.getFollowTarget() == null
            && unit.getFollowVehicleTarget() == null
            && !unit.commandHold()
            && !unit.isHolding()
            && unit.getPatrolPoints().isEmpty()
            && unit.getNavyPatrolPoints().isEmpty()) {
            CombatSurfaceOrders.clearKeepingTarget(unit);
            // After the clear, the unit's commands entry is replaced with whatever remember now
            // records for it. The unit is also dropped from campaignOrdered so a campaign attack
            // will order it again.
            squad.commands.putAll(CombatSurfaceOrders.remember(List.of(unit)));
            squad.campaignOrdered.remove(unit);
        }
    }

    /**
     * Keeps the binding only while the ship is alive, loaded and AI-driven under the automatic
     * strategy, is not recall-frozen, player-operated or held, and is still running the same
     * priority-3 MoveGoal captured at acceptance, up to boardingUntil inclusive. Failing any
     * check, it releases the members' owned orders and resets every boarding field. A squad with
     * no binding always takes the release path, which does nothing when the set is empty.
     */
    private void expireBoarding(Squad squad, long now) {
        AbstractGalleyEntity ship = squad.boardingSource == null
            ? null
            : squad.boardingSource.get();
        PrioritizedGoal command = ship == null
            ? null
            : ship.getCurrentCommandedGoal();
        if (ship != null
            && ship.isAlive()
            && !ship.isRemoved()
            && !ship.isNoAi()
            && !ship.isArmyRecallFrozen()
            && !ship.isPlayerOperating()
            && ship.isAutoCombatStrategy()
            && !ship.commandHold()
            && !ship.isHolding()
            && command != null
            && command.priority == 3
            && command.goal instanceof MoveGoal
            && squad.boardingCommand != null
            && squad.boardingCommand.get() == command.goal
            && now <= squad.boardingUntil) {
            return;
        }
        // Members whose record or entity can no longer be found are not cleared, but the clear
        // below still drops them from the set.
        for (UUID id : squad.boardingMembers) {
            BaseCombatEntity unit = manager.entity(manager.data.units.get(id));
            if (unit != null) {
                clearOwnedBoardingMember(squad, unit);
            }
        }
        squad.boardingMembers.clear();
        squad.boardingPlan = null;
        squad.boardingSource = null;
        squad.boardingCommand = null;
        squad.boardingPursuit = null;
        squad.boardingEnemy = null;
    }

    /**
     * Anything other than ALLOWED, including non-DENIED readiness values, counts as no pursuit.
     */
    boolean allowsPursuit(ArmyData.Army army, BaseCombatEntity unit, LivingEntity enemy) {
        return pursuitPermission(army, unit, enemy)
            == CombatSurfaceOrders.PursuitPermission.ALLOWED;
    }

    /**
     * Boarding members are judged against a pursuit plan built from the boarding party alone.
     * Other units need a squad that is ordered, advancing and not returning and, outside NPC
     * campaigns, chasing this exact enemy. Every active member of that squad must be free of
     * foreign orders. The result combines the squad surface plan's readiness with the pursuit
     * plan's readiness.
     */
    CombatSurfaceOrders.PursuitPermission pursuitPermission(
        ArmyData.Army army,
        BaseCombatEntity unit,
        LivingEntity enemy
    ) {
        // An enemy that is dead, removed or in another level is refused, as is every request while
        // the army is not deployed.
        if (enemy == null
            || !enemy.isAlive()
            || enemy.isRemoved()
            || enemy.level() != unit.level()
            || army.deployment != ArmyData.Deployment.DEPLOYED) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        // The same lookup as squad(), written out inline.
        Squad squad = squads.getOrDefault(army.id, List.of()).stream()
            .filter(candidate -> candidate.members.contains(unit.getUUID()))
            .findFirst()
            .orElse(null);
        // Reserved boarding crew never pursue.
        if (NavyAttackMoveBoardingGoal.isReservedCrew(unit)) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        if (squad != null && squad.boardingMembers.contains(unit.getUUID())) {
            // The binding is expired first so a lapsed boarding move cannot grant pursuit.
            // Membership is then checked again because expiry may have cleared it.
            expireBoarding(squad, SimulationClock.now(manager.server));
            if (squad.boardingMembers.contains(unit.getUUID())
                && canAutomaticallyBoard(army, unit)) {
                if (army.defending
                    && ArmyManager.horizontalDistanceSquared(army.position, enemy.position())
                        > DEFENSE_RADIUS * DEFENSE_RADIUS) {
                    return CombatSurfaceOrders.PursuitPermission.DENIED;
                }
                // The party is rebuilt from unit records. A missing entity shrinks the list, and
                // that size mismatch, or any member that can no longer board, denies the whole
                // party.
                List<BaseCombatEntity> party = squad.boardingMembers.stream()
                    .map(manager.data.units::get)
                    .map(manager::entity)
                    .filter(Objects::nonNull)
                    .toList();
                if (party.size() != squad.boardingMembers.size() || party.stream()
                    .anyMatch(member -> !ArmyManager.canAutomaticallyBoard(member))) {
                    return CombatSurfaceOrders.PursuitPermission.DENIED;
                }
                CombatSurfaceTarget destination = CombatSurfaceTarget.capture(enemy);
                if (destination == null) {
                    return CombatSurfaceOrders.PursuitPermission.DENIED;
                }
                // The boarding pursuit plan is rebuilt when the enemy changes, the party changes,
                // or the enemy has moved more than 1.0 from the plan center. Otherwise the cached
                // plan is reused.
                if (!Objects.equals(squad.boardingEnemy, enemy.getUUID())
                    || !CombatSurfaceOrders.matches(squad.boardingPursuit, party)
                    || !squad.boardingPursuit.center().sameTarget(destination, 1.0)) {
                    squad.boardingPursuit = CombatSurfaceOrders.prepare(party, destination);
                    squad.boardingEnemy = enemy.getUUID();
                }
                return CombatSurfaceOrders.readiness(squad.boardingPursuit);
            }
        }
        // Campaign squads may chase any enemy. Other squads chase only the enemy chooseEnemy
        // picked for them.
        if (squad == null
            || !squad.ordered
            || !squad.advancing
            || squad.returning
            || !army.npcCampaign
                && !Objects.equals(squad.enemy, enemy.getUUID())) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        List<BaseCombatEntity> members = new ArrayList<>();
        // A member with no record, or an active member that is unloaded, removed or in another
        // level, denies pursuit and drops the pursuit plan. Inactive members (dead, moved to
        // another army, out of the world or on an operation) are skipped.
        for (UUID id : squad.members) {
            ArmyData.Unit member = manager.data.units.get(id);
            if (member == null) {
                squad.pursuitPlan = null;
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            if (!member.alive()
                || !army.id.equals(member.army)
                || member.presence != ArmyData.Presence.WORLD
                || member.operation != ArmyData.Operation.NONE) {
                continue;
            }
            BaseCombatEntity entity = manager.entity(member);
            if (entity == null
                || entity.level() != unit.level()
                || entity.isRemoved()) {
                squad.pursuitPlan = null;
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            // Boarding members are handled by the boarding pursuit above.
            if (squad.boardingMembers.contains(id)
                || NavyAttackMoveBoardingGoal.isReservedCrew(entity)) {
                continue;
            }
            // One member with a forced target, follow target or patrol blocks pursuit for the
            // whole squad.
            if (entity.isForceAttackTarget()
                || entity.getFollowTarget() != null
                || entity.getFollowVehicleTarget() != null
                || !entity.getPatrolPoints().isEmpty()
                || !entity.getNavyPatrolPoints().isEmpty()) {
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            boolean automaticCover = entity instanceof FrenchShieldCrossbowmanEntity shield
                && shield.isAutomaticPaviseDeployment();
            if ((entity.commandHold() || entity.isHolding()) && !automaticCover) {
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            List<WeakReference<Goal>> owned = squad.commands.getOrDefault(id, List.of());
            // A member whose current or queued goal did not come from this squad also blocks
            // pursuit for everyone.
            if (entity.getCurrentCommandedGoal() != null
                && owned.stream().noneMatch(ref -> ref.get() == entity.getCurrentCommandedGoal().goal)
                || entity.getGoalQueue().stream().anyMatch(order -> owned.stream()
                    .noneMatch(ref -> ref.get() == order.goal))) {
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            members.add(entity);
        }
        CombatSurfaceTarget target = CombatSurfaceTarget.capture(enemy);
        // The asking unit must itself be in the eligible list. A unit skipped above as boarding or
        // reserved crew is therefore denied here.
        if (!members.contains(unit) || target == null) {
            squad.pursuitPlan = null;
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        var permission = CombatSurfaceOrders.PursuitPermission.ALLOWED;
        // Outside campaigns, the squad's own surface plan must cover the same members and aim
        // within 4.0 of the enemy, and its readiness caps the final answer.
        if (!army.npcCampaign) {
            if (!CombatSurfaceOrders.matches(squad.surfacePlan, members)
                || !squad.surfacePlan.center().sameTarget(target, 4.0)) {
                return CombatSurfaceOrders.PursuitPermission.DENIED;
            }
            permission = CombatSurfaceOrders.readiness(squad.surfacePlan);
            if (permission == CombatSurfaceOrders.PursuitPermission.DENIED) {
                return permission;
            }
        }
        // The pursuit plan is rebuilt on a new enemy, changed membership, or enemy drift past 1.0.
        // It is also rebuilt when a non-naval plan faces a member who now needs naval movement to
        // reach the target.
        if (!Objects.equals(squad.pursuitEnemy, enemy.getUUID())
            || !CombatSurfaceOrders.matches(squad.pursuitPlan, members)
            || !squad.pursuitPlan.center().sameTarget(target, 1.0)
            || !squad.pursuitPlan.naval()
                && members.stream().anyMatch(member ->
                    CombatSurfaceTarget.requiresNavalMovement(member, target))) {
            squad.pursuitPlan = CombatSurfaceOrders.prepare(members, target);
            squad.pursuitEnemy = enemy.getUUID();
        }
        // ALLOWED from the pursuit plan returns the surface-plan permission; any other pursuit
        // result wins. For example, a surface plan that is ready but not ALLOWED combined with an
        // ALLOWED pursuit plan yields the surface value.
        var result = CombatSurfaceOrders.readiness(squad.pursuitPlan);
        return result == CombatSurfaceOrders.PursuitPermission.ALLOWED
            ? permission
            : result;
    }

    /**
     * Resets the saved squad tag even when no squads are held in memory. Then, for every loaded
     * member of the removed squads, it dissolves the formation and group, drops commanded goals
     * and lifts command hold.
     */
    void clear(ArmyData.Army army) {
        army.battleSquads = new ListTag();
        List<Squad> removed = squads.remove(army.id);
        if (removed == null) {
            return;
        }
        for (Squad squad : removed) {
            for (UUID id : squad.members) {
                ArmyData.Unit unit = manager.data.units.get(id);
                BaseCombatEntity entity = unit == null ? null : manager.entity(unit);
                if (entity == null) continue;
                if (entity.getFormationUUID() != null) {
                    // This clears the whole formation by its id, which affects every unit sharing
                    // it.
                    FormationManager.clearFormation(entity.getFormationUUID());
                }
                entity.clearFormationGroup();
                entity.clearCommandedGoals();
                entity.setCommandHold(false);
            }
        }
    }

    /**
     * Runs the squad state machine for one army at time now. Restoration happens on the first
     * qualifying call, while grouping, ordering and saving run only on ticks divisible by 20.
     */
    void tick(ArmyData.Army army, long now) {
        // Fleets are skipped entirely, as are armies that are neither autonomous nor
        // formation-deployed, and any army that is not deployed.
        if (army.isFleet()) {
            return;
        }
        if (army.autonomous || army.formationDeployment) {
            if (army.deployment != ArmyData.Deployment.DEPLOYED) return;
        } else return;
        List<Squad> group = squads.computeIfAbsent(army.id, ignored -> restore(army));
        // For example, now = 40 continues and now = 41 returns.
        if (now % 20L != 0L) return;
        // A squad is dropped only when none of its members is still alive in this army. Dead
        // members stay listed in surviving squads.
        group.removeIf(s -> s.members.stream().noneMatch(id -> {
            ArmyData.Unit u = manager.data.units.get(id);
            return u != null && u.alive() && army.id.equals(u.army);
        }));
        Set<UUID> assigned = new HashSet<>();
        group.forEach(s -> assigned.addAll(s.members));
        // New units are grouped when no wave is pending, when no squads exist, or every 100 ticks
        // regardless.
        if (army.pendingWave.isEmpty() || group.isEmpty() || now % 100L == 0L) {
            // Candidates are non-general units in the world, not on an operation, not yet in any
            // squad, and loaded. Sorting by reinforcement key and then id keeps the batches
            // deterministic.
            List<ArmyData.Unit> fresh = manager.members(army).stream()
                .filter(u -> u.role != ArmyData.Role.GENERAL
                    && u.presence == ArmyData.Presence.WORLD
                    && u.operation == ArmyData.Operation.NONE
                    && !assigned.contains(u.id)
                    && manager.entity(u) != null)
                .sorted(Comparator.comparing(ArmyReinforcements::key)
                    .thenComparing(u -> u.id))
                .toList();
            // For example, 35 fresh units form squads of 16, 16 and 3.
            for (int offset = 0; offset < fresh.size(); offset += SQUAD_SIZE) {
                Squad squad = new Squad();
                int slot = 0;
                // The occupied set is rebuilt from group on each batch. Each new squad is added to
                // group at the end of its iteration, so later batches also skip its rally.
                Set<BlockPos> occupied = new HashSet<>();
                group.forEach(s -> occupied.add(s.rally));
                do {
                    // The slot number grows until rally yields a position no other squad uses.
                    squad.rally = rally(army, slot++);
                } while (occupied.contains(squad.rally));
                squad.formedAt = now;
                List<ArmyData.Unit> batch = fresh.subList(
                    offset,
                    Math.min(offset + SQUAD_SIZE, fresh.size())
                );
                // Members are normalized as a batch before their orders are wiped, and every
                // member ends up in a line formation group under the squad id.
                FormationCombatStrategy.normalizeAtGrouping(
                    batch.stream().map(manager::entity).toList()
                );
                for (ArmyData.Unit unit : batch) {
                    squad.members.add(unit.id);
                    BaseCombatEntity entity = manager.entity(unit);
                    entity.clearFollowTargets();
                    entity.clearCommandedGoals();
                    entity.clearCombinedFormation();
                    entity.clearFormationGroup();
                    entity.setCommandHold(false);
                    entity.assignFormationGroup(squad.id, "line");
                }
                FormationCombatStrategy.rememberFormation(
                    batch.stream().map(manager::entity).toList(),
                    true
                );
                // Autonomous squads record homes and a rally surface. The rally is the first naval
                // surface found among the members, so a squad grouped aboard a ship rallies on it;
                // otherwise it is the ground at the rally position.
                if (army.autonomous) {
                    for (ArmyData.Unit unit : batch) {
                        squad.homes.put(
                            unit.id,
                            CombatSurfaceTarget.capture(manager.entity(unit))
                        );
                    }
                    squad.surfaceRally = batch.stream()
                        .map(manager::entity)
                        .map(CombatSurfaceTarget::capture)
                        .filter(Objects::nonNull)
                        .filter(CombatSurfaceTarget::isNaval)
                        .findFirst()
                        .orElse(CombatSurfaceTarget.ground(squad.rally));
                }
                group.add(squad);
            }
        }
        for (Squad squad : group) {
            // Boarding bindings are checked on every pass, so a lapsed binding returns its units
            // to this loop.
            expireBoarding(squad, now);
            // Active loaded members only. Boarding members and reserved crew are left to the
            // boarding logic.
            List<BaseCombatEntity> entities = squad.members.stream()
                .map(manager.data.units::get)
                .filter(Objects::nonNull)
                .filter(u -> u.alive()
                    && army.id.equals(u.army)
                    && u.presence == ArmyData.Presence.WORLD
                    && u.operation == ArmyData.Operation.NONE)
                .map(manager::entity)
                .filter(Objects::nonNull)
                .filter(entity -> !squad.boardingMembers.contains(entity.getUUID())
                    && !NavyAttackMoveBoardingGoal.isReservedCrew(entity))
                .toList();
            if (entities.isEmpty()) continue;
            // Wait until every active member is loaded in the army's dimension.
            boolean missingMember = squad.members.stream().anyMatch(id -> {
                ArmyData.Unit u = manager.data.units.get(id);
                if (u == null) return true;
                if (!u.alive()
                    || !army.id.equals(u.army)
                    || u.presence != ArmyData.Presence.WORLD
                    || u.operation != ArmyData.Operation.NONE) return false;
                BaseCombatEntity member = manager.entity(u);
                return member == null || member.level() != manager.level(army.dimension);
            });
            // Autonomous squads drop their owned orders and wait. retargeting guarantees a fresh
            // order once every member is loaded again.
            if (army.autonomous && missingMember) {
                clearOwnedSurfaceOrders(squad, entities);
                squad.retargeting = true;
                continue;
            }
            if (army.autonomous) {
                for (BaseCombatEntity entity : entities) {
                    squad.homes.putIfAbsent(
                        entity.getUUID(),
                        CombatSurfaceTarget.capture(entity)
                    );
                }
            }

            // A plan whose members no longer stay connected is dropped with the squad's owned
            // orders.
            if (squad.surfacePlan != null
                && !CombatSurfaceOrders.remainsConnected(squad.surfacePlan)) {
                clearOwnedSurfaceOrders(squad, entities);
                squad.retargeting = true;
            }
            // NPC campaign squads skip forming, targeting and defense and are sent straight at the
            // campaign objective.
            if (army.autonomous && army.npcCampaign) {
                issueCampaignAttack(army, squad, entities);
                continue;
            }

            // Centroid of the active members. entities is non-empty at this point, so the division
            // is safe.
            Vec3 center = entities.stream()
                .map(Entity::position)
                .reduce(Vec3.ZERO, Vec3::add)
                .scale(1.0 / entities.size());
            UUID previousEnemy = squad.enemy;
            // chooseEnemy also rewrites squad.enemy, which is why the previous value is read
            // first. Non-autonomous armies never pick an enemy.
            LivingEntity enemy = army.autonomous ? chooseEnemy(army, squad, entities, center, now) : null;
            boolean enemyChanged = !Objects.equals(previousEnemy, squad.enemy);
            // Threatened means the enemy is within 64 blocks horizontally or has recently hurt any
            // member.
            boolean threatened = enemy != null && (
                ArmyManager.horizontalDistanceSquared(center, enemy.position()) <= 64.0 * 64.0
                    || entities.stream().anyMatch(e -> recentlyHurtBy(e, enemy))
            );
            // The forming stage runs once per squad. When not threatened, members march to the
            // rally. A ground rally waits for its chunk tickets, while a naval rally does not.
            if (!squad.ordered) {
                if (!threatened) {
                    if (squad.surfaceRally == null
                        || !squad.surfaceRally.isNaval()) {
                        if (!ArmyChunkTickets.ready(
                            manager.level(army.dimension),
                            squad.rally)
                        ) {
                            continue;
                        }
                    }
                    if (army.autonomous) {
                        // The return plan is rebuilt only when the member set changed, so a plan
                        // that is still getting ready survives across passes.
                        if (!CombatSurfaceOrders.matches(squad.surfacePlan, entities)) {
                            squad.surfacePlan = CombatSurfaceOrders.prepareReturn(
                                entities,
                                squad.homes,
                                squad.surfaceRally == null
                                    ? CombatSurfaceTarget.ground(squad.rally)
                                    : squad.surfaceRally
                            );
                        }
                        if (!CombatSurfaceOrders.ready(squad.surfacePlan)) {
                            continue;
                        }
                        // Naval rally plans are issued at priority 1. Ground rallies form a line
                        // at the rally point facing the objective.
                        if (squad.surfacePlan.naval()) {
                            if (!CombatSurfaceOrders.issue(
                                squad.surfacePlan,
                                1,
                                true
                            )) {
                                continue;
                            }
                        } else {
                            CombatSurfaceOrders.issueGroundOrder(
                                entities,
                                () -> FormationManager.formAtTargetCenter(
                                    entities,
                                    "line",
                                    squad.rally,
                                    facing(army)
                                )
                            );
                        }
                        rememberSurfaceOrders(squad, entities);
                    } else {
                        FormationManager.formAtTargetCenter(entities, "line", squad.rally, facing(army));
                    }
                }
                // ordered is set even when the squad skipped the rally because it was threatened.
                squad.formedAt = now;
                squad.ordered = true;
            }
            // The advance waits at least 60 ticks after forming and up to 400 while some member
            // with a commanded goal has not reached its formation target. A threat ends the wait
            // at once and clears tactical orders so members can react.
            if (!squad.advancing) {
                boolean ready = entities.stream().allMatch(e ->
                    e.getCurrentCommandedGoal() == null
                        || FormationManager.targetReachAll(e.getFormationUUID())
                );
                if (!threatened && (now - squad.formedAt < 60L
                    || !ready && now - squad.formedAt < 400L)) {
                    continue;
                }
                squad.advancing = true;
                if (threatened) clearTacticalOrders(entities);
            }

            // Non-autonomous squads only form and then hold in place. They never pick targets.
            if (!army.autonomous) {
                if (!squad.holding) {
                    FormationManager.hold(entities);
                    squad.holding = true;
                }
                continue;
            }

            boolean wasReturning = squad.returning;
            Vec3 rallyPosition = squad.surfaceRally == null
                ? Vec3.atBottomCenterOf(squad.rally)
                : squad.surfaceRally.position(manager.level(army.dimension));
            // If any member needs naval movement to reach its home, rally distance becomes the
            // largest squared distance between a member's home and its pathing position. It is
            // infinite when some member is off its home surface or has no resolvable home.
            boolean navalReturn = entities.stream().anyMatch(entity ->
                CombatSurfaceTarget.requiresNavalMovement(
                    entity,
                    squad.homes.get(entity.getUUID())
                )
            );
            double rallyDistance = rallyPosition == null
                ? Double.POSITIVE_INFINITY
                : ArmyManager.horizontalDistanceSquared(rallyPosition, center);
            if (navalReturn) {
                rallyDistance = 0.0;
                for (BaseCombatEntity entity : entities) {
                    CombatSurfaceTarget home = squad.homes.get(entity.getUUID());
                    CombatSurfaceTarget current = CombatSurfaceTarget.capture(entity);
                    Vec3 point = home == null ? null : home.position(entity.level());
                    if (point == null || current == null || !current.sameSurface(home)) {
                        rallyDistance = Double.POSITIVE_INFINITY;
                        break;
                    }
                    rallyDistance = Math.max(
                        rallyDistance,
                        ArmyManager.horizontalDistanceSquared(
                            point,
                            entity.getPathingPositionTarget().position()
                        )
                    );
                }
            }
            // The anchor distance is measured from army.position to the squad centroid.
            squad.returning = shouldReturn(
                army.defending,
                squad.returning,
                ArmyManager.horizontalDistanceSquared(army.position, center),
                rallyDistance,
                enemy != null
            );
            boolean returningChanged = wasReturning != squad.returning;
            // Entering or leaving the return, or changing enemy while advancing, forces a new
            // order.
            if (returningChanged || enemyChanged && !squad.returning) {
                squad.retargeting = true;
            }
            // Switching between returning and advancing discards tactical orders and cached
            // targets, so the next order is built for the new mode.
            if (returningChanged) {
                clearTacticalOrders(entities);
                squad.target = null;
                squad.surfaceTarget = null;
                squad.surfacePlan = null;
            }
            // Target priority: the rally while returning, otherwise the enemy's surface, otherwise
            // the objective for armies that are not defending. Null means the squad holds.
            CombatSurfaceTarget surfaceTarget = squad.returning
                ? (squad.surfaceRally == null
                    ? CombatSurfaceTarget.ground(squad.rally)
                    : squad.surfaceRally)
                : enemy != null
                    ? CombatSurfaceTarget.capture(enemy)
                    : !army.defending && army.objective != null
                    ? CombatSurfaceTarget.ground(army.objective)
                    : null;
            BlockPos target = surfaceTarget == null
                ? null
                : surfaceTarget.blockPosition(manager.level(army.dimension));
            CombatSurfaceTarget selectedSurfaceTarget = surfaceTarget;
            // The move counts as naval when any member needs naval movement to reach the target.
            boolean naval = surfaceTarget != null && entities.stream().anyMatch(e ->
                CombatSurfaceTarget.requiresNavalMovement(e, selectedSurfaceTarget)
            );
            // When the target moves to a different surface, owned orders and the plan are dropped
            // before re-planning.
            if (squad.surfaceTarget != null && (
                surfaceTarget == null
                    || !squad.surfaceTarget.sameSurface(surfaceTarget)
            )) {
                clearOwnedSurfaceOrders(squad, entities);
                squad.surfacePlan = null;
                squad.retargeting = true;
            }
            // Gates are considered only for ground advances by attacking squads that are not
            // returning.
            GateAdvance gateAdvance = !naval && !army.defending && !squad.returning && target != null
                ? chooseGateAdvance(squad, entities, center, target, now)
                : null;
            UUID gateId = gateAdvance == null ? null : gateAdvance.gate().getUUID();
            // Choosing, changing or abandoning a gate forces a new order.
            if (!Objects.equals(squad.gate, gateId)) {
                squad.gate = gateId;
                squad.retargeting = true;
            }
            if (gateAdvance != null) {
                target = gateAdvance.position();
                surfaceTarget = CombatSurfaceTarget.ground(target);
            }
            // A surface target with no resolvable block position drops owned orders and waits for
            // a later pass.
            if (surfaceTarget != null && target == null) {
                clearOwnedSurfaceOrders(squad, entities);
                continue;
            }
            // With nothing to move toward, the squad holds its formation and clears retargeting so
            // it does not reissue orders.
            if (target == null) {
                hold(squad, entities);
                squad.retargeting = false;
                continue;
            }

            // Members on command hold without a custom held position are released before the squad
            // moves.
            List<BaseCombatEntity> held = entities.stream()
                .filter(e -> e.commandHold() && !e.usesCustomHeldPosition())
                .toList();
            boolean wasHolding = squad.holding || !held.isEmpty();
            if (wasHolding) {
                held.forEach(BaseCombatEntity::clearCommandedGoals);
                squad.holding = false;
            }

            // Every member that can fight the enemy is pointed at it.
            if (!squad.returning && enemy != null) {
                for (BaseCombatEntity entity : entities) {
                    if (FormationCombatTactics.canFight(entity, enemy)) {
                        entity.setHywTarget(enemy);
                    }
                }
            }
            // With no enemy, a member counts as fighting when it can fight its current target.
            int fighting = (int) entities.stream()
                .filter(e -> enemy == null
                    ? canFightCurrentTarget(e)
                    : e.getHywTarget() == enemy
                        && FormationCombatTactics.canFight(e, enemy))
                .count();
            // A ranged member hurt by the enemy but unable to fight back signals suppression,
            // which makes the squad move even when enough members are fighting.
            boolean suppressed = enemy != null && entities.stream().anyMatch(e ->
                isRanged(e)
                    && recentlyHurtBy(e, enemy)
                    && !FormationCombatTactics.canFight(e, enemy)
            );
            // For example, 5 fighting out of 10 members is enough and no order is issued; 4 out of
            // 9 is not, since 8 < 9. A member striking a gate also holds the current order.
            if (!squad.returning
                && (enoughFighters(fighting, entities.size()) && !suppressed
                    || entities.stream().anyMatch(CastleGateMeleeAttackGoal::isStrikingGate))) {
                continue;
            }

            boolean hasOrder = entities.stream().anyMatch(e -> e.getCurrentCommandedGoal() != null);
            // Assembling counts only within 400 ticks of the last order, so a formation stuck in
            // its first stage is eventually re-ordered.
            boolean assembling = entities.stream()
                .anyMatch(BaseCombatEntity::isFormationMoveFirstStageActive)
                && now - squad.lastOrder < 400L;
            BlockPos waypoint = target;
            CombatSurfaceTarget destination = surfaceTarget;
            boolean surfaceChanged = squad.surfaceTarget != null
                && !squad.surfaceTarget.sameSurface(destination);
            if (surfaceChanged) {
                clearOwnedSurfaceOrders(squad, entities);
                squad.surfacePlan = null;
                squad.retargeting = true;
                hasOrder = false;
            }
            // Reached means the centroid is within 6 blocks (36 squared) of the last ordered
            // block.
            boolean reached = squad.target != null
                && ArmyManager.horizontalDistanceSquared(
                    center,
                    Vec3.atBottomCenterOf(squad.target)
                ) <= 36.0;
            // A squad that reached the same waypoint with no forced change needs no new order.
            if (!squad.retargeting && !squad.returning
                && reached && waypoint.equals(squad.target)) {
                continue;
            }
            // While any member is still searching for a path, the current order is kept as long as
            // the target stays within 64 blocks rather than 4. Orders are also throttled to one
            // every 40 ticks unless the squad just switched mode or left a hold.
            boolean searching = entities.stream().anyMatch(GroupPathingManager::isSearching);
            // Ground orders wait for the waypoint's chunks; naval orders do not.
            if (!squad.retargeting && !returningChanged && !wasHolding && hasOrder
                && (assembling || squad.target != null
                    && squad.surfaceTarget != null
                    && squad.surfaceTarget.sameTarget(destination, searching ? 64.0 : 4.0))
                || !returningChanged && !wasHolding && now - squad.lastOrder < 40L
                || !naval
                    && !ArmyChunkTickets.ready(manager.level(army.dimension), waypoint)
            ) {
                continue;
            }

            // The plan is rebuilt when the members differ, when the center drifts more than 4.0
            // from the destination, or when the move needs naval transport but the plan is not
            // naval.
            if (!CombatSurfaceOrders.matches(squad.surfacePlan, entities)
                || !squad.surfacePlan.center().sameTarget(destination, 4.0)
                || !squad.surfacePlan.naval() && naval) {
                squad.surfacePlan = squad.returning
                    ? CombatSurfaceOrders.prepareReturn(entities, squad.homes, destination)
                    : CombatSurfaceOrders.prepare(entities, destination);
            }
            if (!CombatSurfaceOrders.ready(squad.surfacePlan)) {
                continue;
            }
            // Returning members drop their combat target so they do not stop to fight on the way
            // back.
            if (squad.returning) {
                entities.forEach(e -> e.setHywTarget(null));
            }

            // Returns are issued at priority 1 and attacks at priority 3. A failed issue leaves
            // the previous target and timers unchanged, so the next pass tries again.
            if (!CombatSurfaceOrders.issue(squad.surfacePlan, squad.returning ? 1 : 3, true)) {
                continue;
            }
            rememberSurfaceOrders(squad, entities);
            squad.surfaceTarget = destination;
            squad.target = waypoint;
            squad.retargeting = false;
            squad.lastOrder = now;
        }
        // The squads are written back after every full pass. save marks the data dirty only when
        // something changed.
        save(army, group);
    }

    /**
     * Orders each entity once. Siege engineers are stripped of orders and marked without being
     * given a move. The rest get a priority-3 plan to the campaign objective and are marked only
     * after it issues, so a failed issue is retried on a later pass.
     */
    private void issueCampaignAttack(
        ArmyData.Army army,
        Squad squad,
        List<BaseCombatEntity> entities
    ) {
        List<BaseCombatEntity> fresh = entities.stream()
            .filter(e -> !squad.campaignOrdered.contains(e))
            .toList();
        if (fresh.isEmpty()) {
            return;
        }
        for (BaseCombatEntity entity : fresh) {
            if (entity instanceof SiegeEngineer) {
                entity.clearFollowTargets();
                entity.clearPatrolPoints();
                entity.clearCommandedGoals();
                entity.clearCombinedFormation();
                entity.clearFormationGroup();
                entity.setCommandHold(false);
                squad.campaignOrdered.add(entity);
            }
        }
        fresh = fresh.stream()
            .filter(entity -> !(entity instanceof SiegeEngineer))
            .toList();
        if (fresh.isEmpty()) {
            return;
        }
        BlockPos objective = manager.campaigns.attackObjective(army);
        if (objective == null) {
            return;
        }
        CombatSurfaceTarget destination = CombatSurfaceTarget.ground(objective);
        // A tolerance of 0.0 rebuilds the plan whenever the objective moves at all.
        if (!CombatSurfaceOrders.matches(squad.surfacePlan, fresh)
            || !squad.surfacePlan.center().sameTarget(destination, 0.0)) {
            squad.surfacePlan = CombatSurfaceOrders.prepare(fresh, destination);
        }
        if (!CombatSurfaceOrders.ready(squad.surfacePlan)) {
            return;
        }
        // Follow targets, patrols and hold are cleared before issuing, so they stay cleared even
        // if the issue fails.
        for (BaseCombatEntity entity : fresh) {
            entity.clearFollowTargets();
            entity.clearPatrolPoints();
            entity.setCommandHold(false);
        }
        if (!CombatSurfaceOrders.issue(squad.surfacePlan, 3, true)) {
            return;
        }
        rememberSurfaceOrders(squad, fresh);
        squad.campaignOrdered.addAll(fresh);
        squad.ordered = true;
        squad.advancing = true;
        squad.holding = false;
        squad.returning = false;
        squad.retargeting = false;
    }

    /**
     * Armies that are not defending never return. A squad already returning keeps returning until
     * its rally distance falls to 64 or less (8 blocks). Otherwise it starts returning when its
     * centroid is beyond DEFENSE_RADIUS, or when it has no enemy and is more than 8 blocks from
     * its rally. For example, an anchor distance of 120 squared (14400) is greater than 12544, so
     * the squad returns.
     */
    static boolean shouldReturn(
        boolean defending,
        boolean returning,
        double anchorDistanceSquared,
        double rallyDistanceSquared,
        boolean hasEnemy
    ) {
        if (!defending) {
            return false;
        }
        if (returning) {
            return rallyDistanceSquared > 64.0;
        }
        return anchorDistanceSquared > DEFENSE_RADIUS * DEFENSE_RADIUS
            || !hasEnemy && rallyDistanceSquared > 64.0;
    }

    /**
     * At least half the members must be fighting, and zero members is never enough. For example, 3
     * of 6 gives 6 >= 6, which is true.
     */
    static boolean enoughFighters(int fighting, int members) {
        return members > 0 && fighting * 2 >= members;
    }

    /**
     * Units with a custom held position are spared only while they have no current or queued goal;
     * everyone else has their commanded goals cleared.
     */
    private static void clearTacticalOrders(List<BaseCombatEntity> entities) {
        entities.stream()
            .filter(e -> !e.usesCustomHeldPosition()
                || e.getCurrentCommandedGoal() != null
                || !e.getGoalQueue().isEmpty())
            .forEach(BaseCombatEntity::clearCommandedGoals);
    }

    /**
     * Applies the hold once until squad.holding is reset. Units with a custom held position keep
     * their own setup.
     */
    private static void hold(Squad squad, List<BaseCombatEntity> entities) {
        if (!squad.holding) {
            List<BaseCombatEntity> ordinary = entities.stream()
                .filter(e -> !e.usesCustomHeldPosition())
                .toList();
            ordinary.forEach(BaseCombatEntity::clearCommandedGoals);
            FormationManager.hold(ordinary);
            ordinary.forEach(entity -> entity.setFormationHold(true));
            squad.holding = true;
        }
    }

    private static boolean canFightCurrentTarget(BaseCombatEntity entity) {
        return FormationCombatTactics.canFight(entity, entity.getHywTarget());
    }

    /**
     * putAll replaces any earlier entries for these entities, so only the newest issued goals
     * count as owned.
     */
    private static void rememberSurfaceOrders(
        Squad squad,
        List<BaseCombatEntity> entities
    ) {
        squad.commands.putAll(CombatSurfaceOrders.remember(entities));
    }

    /**
     * Clears a unit only when it has an owned goal, all of its goals are owned, and it has no
     * follow target or hold. Regardless of that, it forgets the squad's commands for every given
     * entity and drops the surface and pursuit plans.
     */
    private static void clearOwnedSurfaceOrders(
        Squad squad,
        List<BaseCombatEntity> entities
    ) {
        for (BaseCombatEntity entity : entities) {
            List<WeakReference<Goal>> owned =
                squad.commands.getOrDefault(entity.getUUID(), List.of());
            PrioritizedGoal current = entity.getCurrentCommandedGoal();
            boolean hasOwned = (
                current != null && owned.stream()
                    .anyMatch(ref -> ref.get() == current.goal)
            ) || entity.getGoalQueue().stream().anyMatch(
                order -> owned.stream().anyMatch(ref -> ref.get() == order.goal)
            );
            if (hasOwned
                && entity.getFollowTarget() == null
                && entity.getFollowVehicleTarget() == null
                && !entity.commandHold()
                && !entity.isHolding()
                && (current == null || owned.stream()
                    .anyMatch(ref -> ref.get() == current.goal))
                && entity.getGoalQueue().stream().allMatch(
                    order -> owned.stream()
                        .anyMatch(ref -> ref.get() == order.goal))) {
                CombatSurfaceOrders.clearKeepingTarget(entity);
                squad.campaignOrdered.remove(entity);
            }
        }
        entities.forEach(entity -> squad.commands.remove(entity.getUUID()));
        squad.surfacePlan = null;
        squad.pursuitPlan = null;
        squad.pursuitEnemy = null;
    }

    /**
     * Ranged mobs count as ranged unless they can also melee and are currently fighting in melee.
     */
    private static boolean isRanged(BaseCombatEntity entity) {
        return entity instanceof RangedAttackMob
            && (!(entity instanceof MeleeCapableRangedAttacker mixed)
                || mixed.isUsingRanged());
    }

    /**
     * True when the coordinator reports the enemy as the recent attacker, or when the enemy was
     * the last mob to hurt the entity within 100 ticks of the entity's own tick count.
     */
    private static boolean recentlyHurtBy(BaseCombatEntity entity, LivingEntity enemy) {
        return enemy != null
            && (CombatAlertCoordinator.recentAttacker(entity) == enemy
                || entity.getLastHurtByMob() == enemy
                    && entity.tickCount - entity.getLastHurtByMobTimestamp() <= 100);
    }

    /**
     * A gate together with the block the squad should march to in order to breach it.
     */
    private record GateAdvance(CastleGateEntity gate, BlockPos position) {
    }

    /**
     * Uses the member nearest the centroid as the representative and searches gates in the box
     * from its position to the objective, widened by 32 horizontally and 8 vertically. A gate
     * qualifies when a member can breach it and its approach point is within 128 blocks. The
     * lowest-scoring gate wins and null means no gate applies.
     */
    private GateAdvance chooseGateAdvance(
        Squad squad,
        List<BaseCombatEntity> entities,
        Vec3 center,
        BlockPos objective,
        long now
    ) {
        BaseCombatEntity representative = entities.stream()
            .min(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)))
            .orElseThrow();
        Vec3 origin = representative.getPathingPositionTarget().position();
        Vec3 destination = Vec3.atBottomCenterOf(objective);
        // Half the widest pathing body among the members, passed to the gate as the clearance for
        // its approach point.
        double radius = entities.stream()
            .mapToDouble(e -> e.getPathingPositionTarget().getBbWidth() * 0.5)
            .max()
            .orElse(0.3);
        GateAdvance selected = null;
        double best = Double.POSITIVE_INFINITY;
        for (CastleGateEntity gate : GateIndex.query(
            representative.level(),
            new AABB(origin, destination).inflate(32.0, 8.0, 32.0)
        )) {
            if (entities.stream().noneMatch(gate::canBeBreachedBy)) {
                continue;
            }
            Vec3 approach = gate.approachPosition(origin, radius);
            if (ArmyManager.horizontalDistanceSquared(origin, approach) > 128.0 * 128.0) {
                continue;
            }
            boolean previous = gate.getUUID().equals(squad.gate);
            boolean blocksRoute = gate.geometry().panel(gate.getProgress())
                .clip(origin.add(0.0, 1.0, 0.0), destination.add(0.0, 1.0, 0.0))
                .isPresent();
            // A gate that was not chosen before and does not block the line is skipped.
            if (!previous && !blocksRoute
                || !previous && blocksRoute
                    && approach.distanceTo(destination) > origin.distanceTo(destination) + 32.0) {
                continue;
            }
            // The score is the detour length through the approach point. A previously chosen gate
            // scores -1, so it is kept for as long as it stays eligible.
            double score = origin.distanceTo(approach) + approach.distanceTo(destination);
            if (previous) {
                score = -1.0;
            }
            if (score < best) {
                best = score;
                selected = new GateAdvance(gate, BlockPos.containing(approach));
            }
        }
        return selected;
    }

    /**
     * Collects candidates from members' targets and attackers, plus every live world unit in this
     * dimension owned by an enemy and belonging to an existing army that is not archived. It keeps
     * those that are alive, in the first member's level, within 112 blocks of the army (256 when
     * not defending) and known as an enemy by some member. The result is also stored in
     * squad.enemy.
     */
    private LivingEntity chooseEnemy(
        ArmyData.Army army,
        Squad squad,
        List<BaseCombatEntity> entities,
        Vec3 center,
        long now
    ) {
        // The linked set removes duplicates while keeping discovery order.
        Set<LivingEntity> candidates = new LinkedHashSet<>();
        for (BaseCombatEntity entity : entities) {
            if (entity.getHywTarget() != null) candidates.add(entity.getHywTarget());
            if (entity.getTarget() != null) candidates.add(entity.getTarget());
            LivingEntity attacker = CombatAlertCoordinator.recentAttacker(entity);
            if (attacker != null) candidates.add(attacker);
            if (entity.getLastHurtByMob() != null
                && recentlyHurtBy(entity, entity.getLastHurtByMob())) {
                candidates.add(entity.getLastHurtByMob());
            }
        }
        for (ArmyData.Unit unit : manager.data.units.values()) {
            if (!unit.alive()
                || unit.presence != ArmyData.Presence.WORLD
                || !army.dimension.equals(unit.dimension)
                || !ServerRelationHelper.isEnemyRelationByUUID(army.owner, unit.owner)
                || unit.army == null
                || !manager.data.armies.containsKey(unit.army)
                || manager.data.armies.get(unit.army).archived) {
                continue;
            }
            BaseCombatEntity enemy = manager.entity(unit);
            if (enemy != null) candidates.add(enemy);
        }
        double radius = army.defending ? DEFENSE_RADIUS : 256.0;
        List<LivingEntity> eligible = candidates.stream()
            .filter(enemy -> enemy.isAlive()
                && !enemy.isRemoved()
                && enemy.level() == entities.get(0).level()
                && ArmyManager.horizontalDistanceSquared(army.position, enemy.position())
                    <= radius * radius
                && entities.stream().anyMatch(e -> FormationCombatTactics.isKnownEnemy(e, enemy)))
            .toList();
        LivingEntity attacker = eligible.stream()
            .filter(enemy -> entities.stream()
                .anyMatch(e -> recentlyHurtBy(e, enemy)))
            .min(Comparator.comparingDouble(e -> center.distanceToSqr(e.position())))
            .orElse(null);
        LivingEntity previous = eligible.stream()
            .filter(enemy -> enemy.getUUID().equals(squad.enemy))
            .findFirst()
            .orElse(null);
        // Selection order: the previous enemy if it recently hurt a member, then the nearest
        // recent attacker, then the previous enemy, then the nearest eligible candidate.
        LivingEntity selected = previous != null && entities.stream()
            .anyMatch(e -> recentlyHurtBy(e, previous))
            ? previous
            : attacker != null
                ? attacker
                : previous != null
                    ? previous
                    : eligible.stream()
                        .min(Comparator.comparingDouble(e -> center.distanceToSqr(e.position())))
                        .orElse(null);
        squad.enemy = selected == null ? null : selected.getUUID();
        return selected;
    }

    /**
     * Rebuilds squads from the saved tag. Entries without an Id or Rally are skipped, and a
     * missing SurfaceRally falls back to the ground at the rally. Because ordered mirrors
     * advancing, a squad saved mid-advance does not form up again, while one saved earlier repeats
     * its forming stage.
     */
    private static List<Squad> restore(ArmyData.Army army) {
        List<Squad> result = new ArrayList<>();
        for (Tag entry : army.battleSquads) {
            CompoundTag tag = (CompoundTag) entry;
            if (!tag.hasUUID("Id") || !tag.contains("Rally")) continue;
            Squad squad = new Squad();
            squad.id = tag.getUUID("Id");
            squad.rally = BlockPos.of(tag.getLong("Rally"));
            squad.surfaceRally = tag.contains("SurfaceRally")
                ? CombatSurfaceTarget.load(tag.getCompound("SurfaceRally"))
                : CombatSurfaceTarget.ground(squad.rally);
            squad.advancing = tag.getBoolean("Advancing");
            squad.returning = tag.getBoolean("Returning");
            squad.ordered = squad.advancing;
            // Type 10 is the NBT compound tag type. Members past SQUAD_SIZE are dropped, and a
            // home is loaded only when one was saved.
            for (Tag member : tag.getList("Members", Tag.TAG_COMPOUND)) {
                UUID id = ArmyData.uuid((CompoundTag) member, "Id");
                if (id != null && squad.members.size() < SQUAD_SIZE) {
                    squad.members.add(id);
                    if (((CompoundTag) member).contains("SurfaceHome")) {
                        squad.homes.put(
                            id,
                            CombatSurfaceTarget.load(
                                ((CompoundTag) member).getCompound("SurfaceHome")
                            )
                        );
                    }
                }
            }
            result.add(squad);
        }
        return result;
    }

    /**
     * Writes only the persistent squad fields. The comparison with the existing tag avoids marking
     * the data dirty on passes where nothing changed.
     */
    private void save(ArmyData.Army army, List<Squad> groups) {
        ListTag state = new ListTag();
        for (Squad squad : groups) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Id", squad.id);
            tag.putLong("Rally", squad.rally.asLong());
            if (squad.surfaceRally != null) {
                tag.put("SurfaceRally", squad.surfaceRally.save());
            }
            tag.putBoolean("Advancing", squad.advancing);
            tag.putBoolean("Returning", squad.returning);
            ListTag members = new ListTag();
            for (UUID id : squad.members) {
                CompoundTag member = new CompoundTag();
                member.putUUID("Id", id);
                CombatSurfaceTarget home = squad.homes.get(id);
                if (home != null) {
                    member.put("SurfaceHome", home.save());
                }
                members.add(member);
            }
            tag.put("Members", members);
            state.add(tag);
        }
        if (!state.equals(army.battleSquads)) {
            army.battleSquads = state;
            manager.data.setDirty();
        }
    }

    /**
     * Yaw in degrees from the army position toward its objective, computed as atan2(-x, z). With
     * no objective the direction is +z, giving 0. An objective due east (+x) gives atan2(-1, 0),
     * which is -90.
     */
    private static float facing(ArmyData.Army army) {
        Vec3 direction = army.objective == null
            ? new Vec3(0.0, 0.0, 1.0)
            : Vec3.atBottomCenterOf(army.objective).subtract(army.position);
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * Even slots go left and odd slots go right. Every four slots step 22 blocks further out, and
     * slots 2 and 3 of each four sit 14 blocks behind. For example, slot 0 is lateral -10 and
     * depth 0, slot 3 is +10 and -14, and slot 4 is -32 and 0. The offset is rotated by the facing
     * yaw.
     */
    private static BlockPos rally(ArmyData.Army army, int slot) {
        double yaw = Math.toRadians(facing(army));
        double lateral = (slot % 2 == 0 ? -1 : 1) * (10 + (slot / 4) * 22);
        double depth = (slot / 2 % 2) * -14;
        return BlockPos.containing(army.position.add(
            Math.cos(yaw) * lateral - Math.sin(yaw) * depth,
            0.0,
            Math.sin(yaw) * lateral + Math.cos(yaw) * depth
        ));
    }
}
