/*
 * Coordinates one shared combat reaction per formation group: a member being hit, spotting a
 * hostile, hearing of one from a neighbour, or asking to board creates or refreshes a per-level
 * Response that holds the member list, home positions, the current enemy and a movement plan.
 * Members' own ticks then call tick, which runs at most once per 20 clock ticks per group. Each
 * run checks that every member may still respond, points members at the enemy, issues movement
 * plans through CombatSurfaceOrders, and finally walks the group home and drops the record. Issued
 * goals are kept as weak references, so any goal outside that set counts as a foreign order that
 * blocks or ends the response. Full requests are throttled per group through NEXT_REQUEST, and
 * clear wipes both level-keyed maps for a server.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.french.FrenchShieldCrossbowmanEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.tags.NonCombatUnit;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.NavyAttackMoveBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.NavyMoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.pathing.GroupPathingManager;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.FormationTypes;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class FormationCombatResponse {
    /**
     * Clock ticks an enemy stays relevant after its last refresh; once now reaches threatUntil,
     * tick switches the group to returning.
     */
    private static final int THREAT_MEMORY = 100;
    /**
     * Horizontal radius around the group's home, always compared squared (112 * 112 = 12544),
     * beyond which a new enemy is refused or an active group turns back.
     */
    private static final double MAX_RESPONSE_DISTANCE = 112.0;

    // A formation group (or combined formation) belonging to one owner.
    private record Group(UUID id, UUID owner, boolean combined) {
    }

    /**
     * One live Response per group per level. The weak keys let a discarded level drop its entries
     * without an explicit clear.
     */
    private static final Map<ServerLevel, Map<Group, Response>> RESPONSES = new WeakHashMap<>();
    /**
     * Earliest clock tick at which a group may run another full request. It is set to now + 20, so
     * heavy membership and access checks happen at most once per 20 ticks per group.
     */
    private static final Map<ServerLevel, Map<Group, Long>> NEXT_REQUEST = new WeakHashMap<>();

    /**
     * Shared state of one group's reaction. returning is only ever set to true, so a response that
     * starts returning stays that way until it is removed. moved becomes true once orders have
     * been issued at least once.
     */
    private static final class Response {
        final List<UUID> members = new ArrayList<>();
        /**
         * Goals this response issued, per member, held weakly so goals the entity has dropped can
         * be collected; matching is by identity in owns.
         */
        final Map<UUID, List<WeakReference<Goal>>> commands = new HashMap<>();
        /**
         * Members that had formation hold when captured; tick turns the flag back on for them
         * after a return finishes.
         */
        final Set<UUID> formationHolds = new HashSet<>();
        CombatSurfaceTarget home;
        final Map<UUID, CombatSurfaceTarget> homes = new HashMap<>();
        UUID enemy;
        CombatSurfaceTarget waypoint;
        CombatSurfaceTarget boardingDestination;
        CombatSurfaceOrders.Plan plan;
        long nextTick;
        long threatUntil;
        long lastOrder;
        long lastMembershipCheck;
        long boardingUntil;
        boolean returning;
        boolean moved;
    }

    private FormationCombatResponse() {
    }

    public static boolean grouped(BaseCombatEntity unit) {
        return group(unit) != null;
    }

    /**
     * A combined formation id takes precedence over a plain formation group, and a plain group
     * counts only while its formation type is active. Because the record includes the owner, units
     * sharing a group id but with different owners get separate responses.
     */
    private static Group group(BaseCombatEntity unit) {
        if (unit.getCombinedFormationId() != null) {
            return new Group(unit.getCombinedFormationId(), unit.getOwnerUUID(), true);
        }
        return unit.getFormationGroupId() != null && FormationTypes.isActive(unit.getFormationType())
                ? new Group(unit.getFormationGroupId(), unit.getOwnerUUID(), false)
                : null;
    }

    /**
     * Returns true when the threat is handled at group or army level: tactically managed units are
     * left to the army code, and grouped units file a retaliation request. It returns true even if
     * that request is refused, so false means only an ungrouped, unmanaged unit.
     */
    public static boolean onThreat(BaseCombatEntity unit, LivingEntity attacker) {
        if (ArmyManager.isTacticallyManaged(unit)) {
            return true;
        }
        if (!grouped(unit)) {
            return false;
        }
        request(unit, attacker, true);
        return true;
    }

    /**
     * Only valid or forced targets that the unit can see or already fight are reported. The
     * request is a non-retaliation one, so it will not pull the group away from a remembered
     * previous enemy.
     */
    public static void onObservedTarget(BaseCombatEntity unit, LivingEntity enemy) {
        if (unit.isValidOrForcedAttackTarget(enemy)
                && (unit.hasLineOfSight(enemy) || FormationCombatTactics.canFight(unit, enemy))) {
            request(unit, enemy, false);
        }
    }

    /**
     * Starts a boarding response, or refreshes one, toward the destination. It never takes over a
     * response that is chasing an enemy; that case returns false. The witness becomes the stored
     * enemy, so the boarding stays known in tick only while the witness is alive.
     */
    public static boolean requestBoarding(BaseCombatEntity source,
                                          CombatSurfaceTarget destination,
                                          LivingEntity witness) {
        if (!(source.level() instanceof ServerLevel level) || !grouped(source)
                || ArmyManager.isTacticallyManaged(source) || destination == null
                || destination.position(level) == null || witness == null
                || !witness.isAlive() || witness.isRemoved()) {
            return false;
        }
        Group group = group(source);
        Map<Group, Response> responses = RESPONSES.computeIfAbsent(level, ignored -> new HashMap<>());
        Response response = responses.get(group);
        // An existing combat response has priority over boarding.
        if (response != null && response.boardingDestination == null) {
            return false;
        }
        long now = SimulationClock.now(level.getServer());
        Map<Group, Long> requests = NEXT_REQUEST.computeIfAbsent(level, ignored -> new HashMap<>());
        if (response != null) {
            // The expiry is extended before the throttle check, so repeated calls within 20 ticks
            // still keep the boarding alive for another 60 ticks.
            response.boardingUntil = now + 60L;
        }
        if (now < requests.getOrDefault(group, 0L)) {
            // While throttled, success is reported only if a response already exists to carry the
            // request.
            return response != null;
        }
        requests.put(group, now + 20L);
        List<BaseCombatEntity> members = response == null
                ? loadedMembers(source, level)
                : resolveMembers(source, level, response);
        // Effectively final copy for the lambda, since response is reassigned below.
        Response previous = response;
        // Boarding eligibility is used, so members in automatic formation hold may take part; a
        // single ineligible member refuses the whole request.
        if (members.isEmpty() || members.stream().anyMatch(member -> !mayRespond(member, previous, true, false))) {
            return false;
        }
        if (response == null) {
            response = new Response();
            // The boarding home is the source's own position rather than the group centre. A null
            // capture aborts before anything is stored.
            response.home = CombatSurfaceTarget.capture(source);
            if (response.home == null) {
                return false;
            }
            for (BaseCombatEntity member : members) {
                response.members.add(member.getUUID());
                response.homes.put(member.getUUID(), CombatSurfaceTarget.capture(member));
                if (member.isFormationHold()) {
                    response.formationHolds.add(member.getUUID());
                }
            }
            response.lastMembershipCheck = now;
            responses.put(group, response);
        }
        // A destination that does not match the current one (sameTarget tolerance 1.0) invalidates
        // the plan and the issued goals; the same destination keeps them so members are not
        // re-ordered.
        if (response.boardingDestination == null
                || !response.boardingDestination.sameTarget(destination, 1.0)) {
            clearOwnedCommands(response, members);
            response.plan = null;
            response.waypoint = null;
        }
        response.boardingDestination = destination;
        response.enemy = witness.getUUID();
        response.threatUntil = now + THREAT_MEMORY;
        response.boardingUntil = now + 60L;
        // Pulls the group's next tick forward so the next member tick acts on the new destination
        // at once.
        response.nextTick = Math.min(response.nextTick, now);
        return true;
    }

    /**
     * Core path for combat requests. It filters the source, applies the per-group throttle,
     * resolves or creates members, vetoes on any ineligible member, checks target access and range
     * from home, and then either keeps a still-relevant previous enemy or switches to the new one.
     * It returns true whenever the group is or stays engaged.
     */
    private static boolean request(BaseCombatEntity source, LivingEntity enemy, boolean retaliation) {
        if (!(source.level() instanceof ServerLevel level)
                || !FormationCombatTactics.isKnownEnemy(source, enemy)
                || !source.isAutoCombatStrategy()
                || ArmyManager.isTacticallyManaged(source)) {
            return false;
        }
        Group group = group(source);
        if (group == null) {
            return false;
        }
        Map<Group, Response> responses = RESPONSES.computeIfAbsent(level, ignored -> new HashMap<>());
        Response response = responses.get(group);
        Response existing = response;
        long now = SimulationClock.now(level.getServer());
        Map<Group, Long> nextRequests = NEXT_REQUEST.computeIfAbsent(level, ignored -> new HashMap<>());
        // While throttled, a repeat report of the current enemy still extends threat memory;
        // reports of any other enemy are ignored.
        if (now < nextRequests.getOrDefault(group, 0L)) {
            if (response != null && Objects.equals(response.enemy, enemy.getUUID())) {
                response.threatUntil = now + THREAT_MEMORY;
            }
            return response != null;
        }
        // Expired throttle entries across all groups are pruned before this group's new one is
        // written.
        nextRequests.values().removeIf(until -> now >= until);
        nextRequests.put(group, now + 20L);
        List<BaseCombatEntity> members;
        if (response == null) {
            members = loadedMembers(source, level);
        } else {
            // Periodically pick up formation members that joined after the response started.
            if (now - response.lastMembershipCheck >= 100L) {
                // The new-member scan runs only every 100 ticks, because loadedMembers walks every
                // entity in the level.
                for (BaseCombatEntity member : loadedMembers(source, level)) {
                    if (!response.members.contains(member.getUUID())) {
                        response.members.add(member.getUUID());
                        response.homes.put(member.getUUID(), CombatSurfaceTarget.capture(member));
                        if (member.isFormationHold()) {
                            response.formationHolds.add(member.getUUID());
                        }
                    }
                }
                response.lastMembershipCheck = now;
            }
            members = resolveMembers(source, level, response);
        }
        // One member that cannot respond, for example because it carries a foreign goal, vetoes
        // the whole group.
        if (members.isEmpty() || members.stream().anyMatch(member -> !mayRespond(member, existing))) {
            return false;
        }
        // At least one member must be able to select the enemy, and no member may be holding it as
        // a local target. A local target is left to that unit instead of the group.
        if (members.stream()
                .noneMatch(member -> CombatTargetAccess.evaluate(member, enemy).selectable())
                || members.stream().anyMatch(member -> CombatTargetAccess.keepsLocalTarget(member, enemy))) {
            return false;
        }
        Vec3 center = center(members);
        // A new response's home is the pathing position of the member nearest the centroid. An
        // existing response keeps the home it captured first.
        CombatSurfaceTarget home = response == null
                ? CombatSurfaceTarget.capture(members.stream()
                .min(Comparator.comparingDouble(member -> member.position().distanceToSqr(center)))
                .orElseThrow().getPathingPositionTarget())
                : response.home;
        Vec3 homePosition = home == null ? null : home.position(level);
        // Example: home at x 0, z 0 and enemy at x 80, z 80 gives 12800, which is over 12544, so
        // the request is refused.
        if (homePosition == null || horizontalDistanceSquared(homePosition, enemy.position())
                > MAX_RESPONSE_DISTANCE * MAX_RESPONSE_DISTANCE) {
            return false;
        }
        if (response == null) {
            response = new Response();
            response.home = home;
            for (BaseCombatEntity member : members) {
                response.homes.put(member.getUUID(), CombatSurfaceTarget.capture(member));
            }
            response.lastMembershipCheck = now;
            for (BaseCombatEntity member : members) {
                response.members.add(member.getUUID());
            }
            for (BaseCombatEntity member : members) {
                if (member.isFormationHold()) {
                    response.formationHolds.add(member.getUUID());
                }
            }
            responses.put(group, response);
        }
        // Stay on the current enemy while it is still reachable and actively relevant.
        if (response.enemy != null && !response.enemy.equals(enemy.getUUID())
                && level.getEntity(response.enemy) instanceof LivingEntity previous) {
            // The previous enemy is kept only if some member can still select it, and no member
            // would trade non-local access to it for local access to the new enemy.
            boolean synchronizedFallback = members.stream()
                    .anyMatch(member -> FormationCombatTactics.isKnownEnemy(member, previous)
                    && CombatTargetAccess.evaluate(member, previous).selectable())
                    && members.stream().noneMatch(member ->
                    CombatTargetAccess.evaluate(member, enemy) == CombatTargetAccess.Access.LOCAL
                            && CombatTargetAccess.evaluate(member, previous)
                            != CombatTargetAccess.Access.LOCAL);
            // Staying returns true without touching threatUntil. It happens when the previous
            // enemy recently attacked a member, or when this is not a retaliation and threat
            // memory has not yet expired.
            if (synchronizedFallback
                    && (members.stream().anyMatch(member ->
                    CombatAlertCoordinator.recentAttacker(member) == previous)
                    || !retaliation && now < response.threatUntil)) {
                return true;
            }
        }
        // A combat request always cancels a pending boarding together with its plan.
        if (response.boardingDestination != null) {
            response.boardingDestination = null;
            response.plan = null;
            response.waypoint = null;
        }
        // While returning, the enemy is not switched, but threat memory is still refreshed below;
        // returning itself stays set.
        if (!response.returning && !Objects.equals(response.enemy, enemy.getUUID())) {
            response.enemy = enemy.getUUID();
            response.waypoint = null;
            response.plan = null;
        }
        response.threatUntil = now + THREAT_MEMORY;
        return true;
    }

    /**
     * Full level scan for living, same-formation units, excluding crew reserved for boarding. The
     * source is included whenever sameFormation accepts it.
     */
    private static List<BaseCombatEntity> loadedMembers(BaseCombatEntity source, ServerLevel level) {
        List<BaseCombatEntity> members = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof BaseCombatEntity member && member.isAlive() && !member.isRemoved()
                    && FormationCombatStrategy.sameFormation(source, member)
                    && !NavyAttackMoveBoardingGoal.isReservedCrew(member)) {
                members.add(member);
            }
        }
        return members;
    }

    /**
     * Re-resolves stored members into three outcomes. An unloaded or removed entity is marked
     * missing but kept in the list. An entity that is dead, of another type or in another
     * formation is pruned together with its goals, hold flag and home. Reserved boarding crew is
     * kept but left out of the result.
     */
    private static List<BaseCombatEntity> resolveMembers(BaseCombatEntity source,
                                                         ServerLevel level,
                                                         Response response) {
        List<BaseCombatEntity> members = new ArrayList<>();
        boolean missing = false;
        for (Iterator<UUID> iterator = response.members.iterator(); iterator.hasNext(); ) {
            UUID id = iterator.next();
            Entity entity = level.getEntity(id);
            if (entity == null || entity.isRemoved()) {
                missing = true;
                continue;
            }
            if (!(entity instanceof BaseCombatEntity member) || !member.isAlive() || member.isRemoved()
                    || !FormationCombatStrategy.sameFormation(source, member)) {
                iterator.remove();
                response.commands.remove(id);
                response.formationHolds.remove(id);
                response.homes.remove(id);
                continue;
            }
            if (NavyAttackMoveBoardingGoal.isReservedCrew(member)) {
                continue;
            }
            members.add(member);
        }
        // An unloaded member makes the group incomplete, so the current orders are dropped.
        if (missing) {
            clearOwnedCommands(response, members);
            response.plan = null;
            response.waypoint = null;
            // The empty list tells callers to stop. tick tells this apart from a truly empty group
            // by checking response.members.
            return List.of();
        }
        return members;
    }

    /**
     * Boarding and transport rules both apply, so seated galley passengers whose AI is disabled
     * may still qualify.
     */
    public static boolean canBoard(BaseCombatEntity unit) {
        if (unit.level() instanceof ServerLevel level && grouped(unit)
                && !ArmyManager.isTacticallyManaged(unit)) {
            Map<Group, Response> responses = RESPONSES.get(level);
            Response response = responses == null ? null : responses.get(group(unit));
            return mayRespond(unit, response, true, true);
        }
        return false;
    }

    /**
     * True only while an unexpired boarding destination exists and the unit is still eligible
     * under boarding and transport rules.
     */
    public static boolean hasBoardingRequest(BaseCombatEntity unit) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        Map<Group, Response> responses = RESPONSES.get(level);
        Response response = responses == null ? null : responses.get(group(unit));
        return response != null && response.boardingDestination != null
                && SimulationClock.now(level.getServer()) < response.boardingUntil
                && mayRespond(unit, response, true, true);
    }

    /**
     * Boarding rules follow whether the response currently has a boarding destination.
     */
    private static boolean mayRespond(BaseCombatEntity unit, Response response) {
        return mayRespond(unit, response, response != null && response.boardingDestination != null, false);
    }

    /**
     * Decides whether a unit may take part. Dead or removed units, non-combat units, manual
     * strategy, recall freeze, disabled AI control, army management, forced targets, follow orders
     * and patrols all refuse. A galley passenger whose seat disables its AI is exempt from the
     * crew-logic and NoAi checks when transporting. Finally, every current and queued goal must be
     * one this response issued; with no response, any goal at all refuses.
     */
    private static boolean mayRespond(BaseCombatEntity unit,
                                      Response response,
                                      boolean boarding,
                                      boolean transporting) {
        boolean seated = transporting && unit.getVehicle() instanceof AbstractGalleyEntity ship
                && ship.getSeatForEntity(unit)
                .map(seat -> ship.shouldDisablePassengerAi(unit, seat))
                .orElse(false);
        if (!unit.isAlive() || unit.isRemoved() || unit instanceof NonCombatUnit
                || !unit.isAutoCombatStrategy() || (!seated && !unit.canExecuteCrewDependentLogic())
                || unit.isArmyRecallFrozen() || (unit.isNoAi() && !seated)
                || BaseCombatAiControl.isDisabled(unit.level().getServer())
                || ArmyManager.isTacticallyManaged(unit) || unit.isForceAttackTarget()
                || unit.getFollowTarget() != null || unit.getFollowVehicleTarget() != null
                || !unit.getPatrolPoints().isEmpty() || !unit.getNavyPatrolPoints().isEmpty()) {
            return false;
        }
        // Shield crossbowmen with automatic pavise deployment are not treated as held by their
        // hold state.
        boolean automaticCover = unit instanceof FrenchShieldCrossbowmanEntity shield
                && shield.isAutomaticPaviseDeployment();
        // During boarding, an automatic formation hold that is not actively holding does not
        // block.
        boolean automaticFormationHold = boarding && unit.isFormationHold() && !unit.isHolding();
        if ((unit.commandHold() || unit.isHolding()) && !automaticCover && !automaticFormationHold) {
            return false;
        }
        List<WeakReference<Goal>> owned = response == null ? List.of()
                : response.commands.getOrDefault(unit.getUUID(), List.of());
        if (unit.getCurrentCommandedGoal() != null && !owns(owned, unit.getCurrentCommandedGoal().goal)) {
            return false;
        }
        return unit.getGoalQueue().stream().allMatch(command -> owns(owned, command.goal));
    }

    /**
     * Called from member ticks; nextTick makes only the first caller in each 20-tick window do
     * work. The order matters: ending conditions come first, then threat upkeep, the return
     * decision, retargeting, and only then movement orders.
     */
    public static void tick(BaseCombatEntity caller) {
        if (!(caller.level() instanceof ServerLevel level) || !grouped(caller)) {
            return;
        }
        Map<Group, Response> responses = RESPONSES.get(level);
        if (responses == null) {
            return;
        }
        Group group = group(caller);
        Response response = responses.get(group);
        if (response == null) {
            return;
        }
        long now = SimulationClock.now(level.getServer());
        if (now < response.nextTick) {
            return;
        }
        response.nextTick = now + 20L;
        List<BaseCombatEntity> members = resolveMembers(caller, level, response);
        if (members.isEmpty()) {
            // The record is dropped only once every member has been pruned. Members that are
            // merely unloaded keep it waiting.
            if (response.members.isEmpty()) {
                finish(level, group, response, List.of(), false);
            }
            return;
        }
        // Any member becoming ineligible, for example because a player gave it an order, ends the
        // response and clears the goals it issued.
        if (members.stream().anyMatch(member -> !mayRespond(member, response))) {
            finish(level, group, response, members, true);
            return;
        }
        Vec3 center = center(members);
        Vec3 homePosition = response.home.position(level);
        LivingEntity enemy = response.enemy == null
                || !(level.getEntity(response.enemy) instanceof LivingEntity living) ? null : living;
        boolean boarding = response.boardingDestination != null;
        if (!boarding && !response.returning && enemy != null
                && members.stream().anyMatch(member -> CombatTargetAccess.keepsLocalTarget(member, enemy))) {
            finish(level, group, response, members, true);
            return;
        }
        if (boarding && now >= response.boardingUntil) {
            finish(level, group, response, members, true);
            return;
        }
        // A boarding that has moved and whose members are all idle is complete. It ends without
        // clearing, as nothing owned remains.
        if (boarding && response.moved && members.stream().allMatch(member ->
                member.getCurrentCommandedGoal() == null && member.getGoalQueue().isEmpty())) {
            finish(level, group, response, members, false);
            return;
        }
        // For boarding, known means the witness is alive and the destination resolves. For combat,
        // it means some member knows the enemy and may keep it as a target.
        boolean known = enemy != null && (boarding
                ? enemy.isAlive() && !enemy.isRemoved()
                  && response.boardingDestination.position(level) != null
                : members.stream().anyMatch(member ->
                FormationCombatTactics.isKnownEnemy(member, enemy)
                        && CombatTargetAccess.mayRetain(member, enemy)));
        if (boarding && known) {
            response.threatUntil = now + THREAT_MEMORY;
        }
        // Threat memory is refreshed only while some member is actually targeting and seeing the
        // enemy, so an enemy out of sight expires after THREAT_MEMORY ticks.
        if (known && members.stream().anyMatch(member ->
                member.getHywTarget() == enemy && member.hasLineOfSight(enemy))) {
            response.threatUntil = now + THREAT_MEMORY;
        }
        // Any of these conditions starts the return: the enemy is unknown, memory has expired,
        // home cannot be resolved, or the centre is beyond the response radius.
        boolean returning = response.returning || !known || now >= response.threatUntil
                || homePosition == null
                || horizontalDistanceSquared(homePosition, center)
                > MAX_RESPONSE_DISTANCE * MAX_RESPONSE_DISTANCE;
        if (returning && !response.returning) {
            response.returning = true;
            clearOwnedCommands(response, members);
            response.waypoint = null;
            response.plan = null;
        }
        // If any member's home needs naval movement, arrival is judged per member: same surface,
        // and within 4 blocks (16 squared) of its own home. Otherwise the group centre must be
        // within 4 blocks of the group home.
        boolean navalReturn = members.stream().anyMatch(member ->
                CombatSurfaceTarget.requiresNavalMovement(
                        member,
                        response.homes.get(member.getUUID())));
        boolean homeReached = homePosition != null && (!navalReturn
                ? horizontalDistanceSquared(homePosition, center) <= 16.0
                : members.stream().allMatch(member -> {
            CombatSurfaceTarget home = response.homes.get(member.getUUID());
            CombatSurfaceTarget current = CombatSurfaceTarget.capture(member);
            Vec3 position = home == null ? null : home.position(level);
            return position != null && current != null && current.sameSurface(home)
                    && horizontalDistanceSquared(position,
                    member.getPathingPositionTarget().position()) <= 16.0;
        }));
        // A return with no orders ever issued ends at once. Formation hold flags are restored
        // after finish, so clearing goals cannot undo them.
        if (response.returning && (!response.moved || homeReached)) {
            finish(level, group, response, members, true);
            for (BaseCombatEntity member : members) {
                if (response.formationHolds.contains(member.getUUID())) {
                    member.setFormationHold(true);
                }
            }
            return;
        }
        // The waypoint is home when returning, the destination when boarding, and otherwise the
        // enemy's current surface position.
        CombatSurfaceTarget waypoint = response.returning ? response.home
                : boarding ? response.boardingDestination
                  : CombatSurfaceTarget.capture(enemy);
        boolean staleSurface = response.waypoint != null
                && (waypoint == null || !response.waypoint.sameSurface(waypoint));
        // A surface change, or goals left without a plan, invalidates the current orders.
        if (staleSurface || (response.plan == null && !response.commands.isEmpty())) {
            clearOwnedCommands(response, members);
            response.plan = null;
            response.waypoint = null;
        }
        if (!response.returning) {
            // Members are pointed at the enemy when they can select it and are not holding it
            // locally, and when they either cannot fight their current target or are targeting
            // something else.
            for (BaseCombatEntity member : members) {
                if (member.isValidTarget(enemy)
                        && CombatTargetAccess.evaluate(member, enemy).selectable()
                        && !CombatTargetAccess.keepsLocalTarget(member, enemy)
                        && (!FormationCombatTactics.canFight(member, member.getHywTarget())
                        || !Objects.equals(member.getHywTarget(), enemy))) {
                    member.setHywTarget(enemy);
                }
            }
            long fighting = members.stream()
                    .filter(member -> FormationCombatTactics.canFight(member, enemy))
                    .count();
            boolean suppressed = members.stream().anyMatch(member -> {
                LivingEntity attacker = CombatAlertCoordinator.recentAttacker(member);
                return attacker != null && !FormationCombatTactics.canFight(member, attacker);
            });
            // Example: 5 members with 3 able to fight gives 6 >= 5, so no movement is ordered and
            // they fight in place; with 2 able, 4 < 5 and the group moves. Any member hit by
            // something it cannot fight forces movement.
            if (fighting * 2L >= members.size() && !suppressed) {
                if (response.plan != null && !CombatSurfaceOrders.remainsConnected(response.plan)) {
                    clearOwnedCommands(response, members);
                }
                return;
            }
        }
        // An unresolvable waypoint cancels owned movement but keeps the response for the next
        // tick.
        if (waypoint == null || waypoint.position(level) == null) {
            clearOwnedCommands(response, members);
            return;
        }
        boolean assembling = members.stream().anyMatch(BaseCombatEntity::isFormationMoveFirstStageActive);
        boolean moving = members.stream().anyMatch(member -> member.getCurrentCommandedGoal() != null);
        boolean searching = members.stream().anyMatch(GroupPathingManager::isSearching);
        CombatSurfaceTarget previousPoint = response.waypoint != null ? response.waypoint
                : response.plan == null ? null : response.plan.center();
        // A moving target is tolerated up to 64 while any member is path-searching, and otherwise
        // only up to 4, to avoid re-planning during a search.
        boolean targetMoved = previousPoint != null
                && !previousPoint.sameTarget(waypoint, searching ? 64.0 : 4.0);
        boolean surfaceChanged = previousPoint != null && !previousPoint.sameSurface(waypoint);
        if (response.plan == null && response.waypoint == null && !response.commands.isEmpty()) {
            clearOwnedCommands(response, members);
            moving = false;
        }
        if (surfaceChanged || (response.plan != null && !CombatSurfaceOrders.remainsConnected(response.plan))) {
            clearOwnedCommands(response, members);
            moving = false;
        }
        // The plan is rebuilt when it no longer matches the members, the target moved or changed
        // surface, or a member now needs naval movement that the plan lacks.
        if (!CombatSurfaceOrders.matches(response.plan, members)
                || targetMoved || surfaceChanged
                || (!response.plan.naval() && members.stream().anyMatch(member ->
                CombatSurfaceTarget.requiresNavalMovement(member, waypoint)))) {
            response.plan = response.returning
                    ? CombatSurfaceOrders.prepareReturn(members, response.homes, waypoint)
                    : CombatSurfaceOrders.prepare(members, waypoint);
        }
        // Orders wait until the plan is ready, which may take several ticks.
        if (!CombatSurfaceOrders.ready(response.plan)) {
            return;
        }
        // Members already moving toward a set waypoint are not re-ordered unless the target moved
        // and the formation is not still assembling.
        if (response.waypoint != null && moving && (!targetMoved || assembling)) {
            return;
        }
        // At least 40 ticks pass between successive order batches.
        if (now - response.lastOrder < 40L) {
            return;
        }
        for (BaseCombatEntity member : members) {
            if (member instanceof FrenchShieldCrossbowmanEntity shield) {
                shield.releaseAutomaticPaviseForTacticalMove();
            }
            if (response.returning) {
                member.setHywTarget(null);
            }
        }
        // The second argument is 1 for a return and 3 for an attack. A refused issue leaves the
        // state unchanged so the next tick retries.
        if (!CombatSurfaceOrders.issue(response.plan, response.returning ? 1 : 3, false)) {
            return;
        }
        // Remember the issued goals so later checks can tell them apart from player orders.
        response.commands.clear();
        // The snapshot covers both queued and current goals, because mayRespond and
        // clearOwnedCommands check both.
        for (BaseCombatEntity member : members) {
            List<WeakReference<Goal>> commands = new ArrayList<>();
            member.getGoalQueue().forEach(command -> commands.add(new WeakReference<>(command.goal)));
            if (member.getCurrentCommandedGoal() != null) {
                commands.add(new WeakReference<>(member.getCurrentCommandedGoal().goal));
            }
            response.commands.put(member.getUUID(), commands);
        }
        // The waypoint is recorded only after a successful issue; targetMoved and staleSurface
        // compare against it.
        response.waypoint = waypoint;
        response.moved = true;
        response.lastOrder = now;
    }

    public static boolean allowsPursuit(BaseCombatEntity unit, LivingEntity enemy) {
        return pursuitPermission(unit, enemy) == CombatSurfaceOrders.PursuitPermission.ALLOWED;
    }

    /**
     * Tactically managed units defer to the army manager, and ungrouped units may always pursue. A
     * matching manual attack-move is allowed as well. Otherwise pursuit needs an active,
     * non-returning response on this exact enemy whose plan centre lies within 4 of the enemy and
     * matches the eligible members.
     */
    public static CombatSurfaceOrders.PursuitPermission pursuitPermission(BaseCombatEntity unit,
                                                                          LivingEntity enemy) {
        if (ArmyManager.isTacticallyManaged(unit)) {
            return ArmyManager.autonomousPursuitPermission(unit, enemy);
        }
        if (!grouped(unit)) {
            return CombatSurfaceOrders.PursuitPermission.ALLOWED;
        }
        if (!(unit.level() instanceof ServerLevel level)) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        Map<Group, Response> responses = RESPONSES.get(level);
        Response response = responses == null ? null : responses.get(group(unit));
        PrioritizedGoal command = unit.getCurrentCommandedGoal();
        boolean responseOwned = response != null && command != null
                && owns(response.commands.getOrDefault(unit.getUUID(), List.of()), command.goal);
        if (enemy != null && allowsManualAttackMove(
                command,
                responseOwned,
                unit.commandHold() || unit.isHolding(),
                unit.isFormationMoveFirstStageActive()
                        || unit.shouldDeferPursuitInFormationMoveAttack())) {
            return CombatSurfaceOrders.PursuitPermission.ALLOWED;
        }
        if (response == null) {
            // With no response, the sighting is reported so a group response can start, and
            // pursuit is denied this time.
            onObservedTarget(unit, enemy);
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        if (enemy == null || response.returning || !Objects.equals(response.enemy, enemy.getUUID())
                || response.plan == null || !mayRespond(unit, response)) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        CombatSurfaceTarget target = CombatSurfaceTarget.capture(enemy);
        if (target == null || !response.plan.center().sameTarget(target, 4.0)) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        List<BaseCombatEntity> members = resolveMembers(unit, level, response);
        if (members.isEmpty() || members.stream().anyMatch(member -> !mayRespond(member, response))
                || !CombatSurfaceOrders.matches(response.plan, members)) {
            return CombatSurfaceOrders.PursuitPermission.DENIED;
        }
        // The final answer comes from the plan's readiness, so a plan still preparing does not
        // grant pursuit.
        return CombatSurfaceOrders.readiness(response.plan);
    }

    /**
     * True for a priority-3 player-style move that this response did not issue, while the unit is
     * not held or waiting on its formation. Navy moves always count; ground and formation moves
     * count only if manually directed and not automatic.
     */
    static boolean allowsManualAttackMove(PrioritizedGoal command,
                                          boolean responseOwned,
                                          boolean held,
                                          boolean formationWaiting) {
        return command != null && command.priority == 3 && !responseOwned && !held && !formationWaiting
                && (command.goal instanceof NavyMoveGoal
                || command.goal instanceof MoveToBlockGoal move
                && move.isManualSurfaceDirection() && !move.isAutomaticGroundOrder()
                || command.goal instanceof FormMoveGoal formation
                && formation.isManualSurfaceDirection() && !formation.isAutomaticGroundOrder());
    }

    /**
     * True when the unit's current or any queued goal is one this response issued.
     */
    public static boolean hasMovement(BaseCombatEntity unit) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        Map<Group, Response> responses = RESPONSES.get(level);
        Response response = responses == null ? null : responses.get(group(unit));
        if (response == null) {
            return false;
        }
        List<WeakReference<Goal>> commands = response.commands.getOrDefault(unit.getUUID(), List.of());
        return unit.getCurrentCommandedGoal() != null
                && owns(commands, unit.getCurrentCommandedGoal().goal)
                || unit.getGoalQueue().stream().anyMatch(command -> owns(commands, command.goal));
    }

    /**
     * Passes the enemy to at most limit other groups within 30 blocks (900 squared), nearest
     * first, with one request per group. The source's own group is seeded so it is skipped. Only
     * units whose group accepted are added to visited, and the return value is that count.
     */
    public static int share(LivingEntity source, LivingEntity enemy, Set<UUID> visited, int limit) {
        if (!(source.level() instanceof ServerLevel level) || enemy == null || limit <= 0) {
            return 0;
        }
        Set<Group> groups = new HashSet<>();
        if (source instanceof BaseCombatEntity unit && group(unit) != null) {
            groups.add(group(unit));
        }
        int accepted = 0;
        List<BaseCombatEntity> nearby = level.getEntitiesOfClass(BaseCombatEntity.class,
                source.getBoundingBox().inflate(30.0),
                unit -> unit.distanceToSqr(source) <= 900.0
                        && !visited.contains(unit.getUUID())
                        && grouped(unit)
                        && ServerRelationHelper.isRelationProtected(source, unit));
        nearby.sort(Comparator.comparingDouble(unit -> unit.distanceToSqr(source)));
        for (BaseCombatEntity nearbyUnit : nearby) {
            // Because of short-circuiting, a group already tried is never requested twice.
            if (!groups.add(group(nearbyUnit)) || !request(nearbyUnit, enemy, false)) {
                continue;
            }
            visited.add(nearbyUnit.getUUID());
            accepted++;
            if (accepted >= limit) {
                return accepted;
            }
        }
        return accepted;
    }

    /**
     * Clears a member only if every goal it has was issued here, it is not under a protected hold,
     * and it is not following anything. The map is emptied for all members afterwards, so skipped
     * members' goals count as foreign from then on.
     */
    private static void clearOwnedCommands(Response response, List<BaseCombatEntity> members) {
        for (BaseCombatEntity member : members) {
            List<WeakReference<Goal>> owned = response.commands.getOrDefault(member.getUUID(), List.of());
            boolean hasOwned = member.getCurrentCommandedGoal() != null
                    && owns(owned, member.getCurrentCommandedGoal().goal)
                    || member.getGoalQueue().stream().anyMatch(command -> owns(owned, command.goal));
            boolean protectedHold = (member.commandHold() || member.isHolding())
                    && (!(member instanceof FrenchShieldCrossbowmanEntity shield)
                    || !shield.isAutomaticPaviseDeployment());
            if (hasOwned && !protectedHold && member.getFollowTarget() == null
                    && member.getFollowVehicleTarget() == null
                    && member.getGoalQueue().stream().allMatch(command -> owns(owned, command.goal))
                    && (member.getCurrentCommandedGoal() == null
                    || owns(owned, member.getCurrentCommandedGoal().goal))) {
                CombatSurfaceOrders.clearKeepingTarget(member);
            }
        }
        response.commands.clear();
    }

    /**
     * Matching is by identity; a collected reference matches nothing.
     */
    private static boolean owns(List<WeakReference<Goal>> commands, Goal goal) {
        return commands.stream().anyMatch(reference -> reference.get() == goal);
    }

    /**
     * Only destroying removals count, so chunk unloading leaves members in place to be reported as
     * missing. A response left with no members is dropped along with its throttle entry.
     */
    public static void onRemoved(BaseCombatEntity unit, Entity.RemovalReason reason) {
        if (!reason.shouldDestroy() || !(unit.level() instanceof ServerLevel level)) {
            return;
        }
        Map<Group, Response> responses = RESPONSES.get(level);
        if (responses == null) {
            return;
        }
        UUID id = unit.getUUID();
        for (Iterator<Map.Entry<Group, Response>> iterator = responses.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Group, Response> entry = iterator.next();
            Response response = entry.getValue();
            if (!response.members.remove(id)) {
                continue;
            }
            response.commands.remove(id);
            response.formationHolds.remove(id);
            response.homes.remove(id);
            if (response.members.isEmpty()) {
                iterator.remove();
                Map<Group, Long> requests = NEXT_REQUEST.get(level);
                if (requests != null) {
                    requests.remove(entry.getKey());
                }
            }
        }
    }

    public static void clear(MinecraftServer server) {
        // Keys are copied first because removing from a map while iterating its live key set would
        // fail.
        for (ServerLevel level : new ArrayList<>(RESPONSES.keySet())) {
            if (level.getServer() == server) {
                RESPONSES.remove(level);
            }
        }
        NEXT_REQUEST.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * Removes the group's response. Its NEXT_REQUEST entry stays, so a fresh request for the group
     * waits until that entry expires.
     */
    private static void finish(ServerLevel level,
                               Group group,
                               Response response,
                               List<BaseCombatEntity> members,
                               boolean clear) {
        if (clear) {
            clearOwnedCommands(response, members);
        }
        RESPONSES.get(level).remove(group);
    }

    /**
     * Arithmetic mean of member positions, including height; callers pass only non-empty lists.
     */
    private static Vec3 center(List<BaseCombatEntity> members) {
        return members.stream().map(Entity::position).reduce(Vec3.ZERO, Vec3::add)
                .scale(1.0 / members.size());
    }

    /**
     * Ignores height, so range and arrival checks treat units on different levels as close if x
     * and z match.
     */
    private static double horizontalDistanceSquared(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return x * x + z * z;
    }
}
