/*
 * Keeps the marching columns of combat units for each server level and turns player commands into
 * column changes: starting a march, moving, following and stopping. start filters and expands the
 * selection, then startColumn moves the chosen units out of whatever column holds them and into a
 * matching column or a new one, attaching each member's march goal. Move and stop commands first
 * use commandColumns and splitGroups to cut the selected selection groups out of their column, so
 * only those groups obey; the new column copies the source's command state. All columns live in
 * the static COLUMNS map, and units and levels are matched by reference, not by equality. Army
 * orders go through ArmyManager, which can refuse a destination.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.goals.ManualFollowOrderGoal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class MarchFormationManager {
    /**
     * IdentityHashMap compares levels by reference. Each level's list can also hold inactive
     * columns, so every lookup below filters on column.active.
     */
    private static final Map<ServerLevel, List<Column>> COLUMNS = new IdentityHashMap<>();

    /**
     * A set of units commanded together inside a column. Its id is the key that splitGroups,
     * selectedGroups and per-group order queuing all use. manual is set to true when a player
     * takes over a column that belonged to an army.
     */
    private static final class SelectionGroup {
        private final UUID id;
        private final UUID army;
        private final UUID owner;
        private long restoredAt = Long.MIN_VALUE;
        private long navalCommandRevision;
        private boolean manual;
        private boolean suspended;
        private UUID routeContinuationToken;
        private final Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        private final Deque<Column.MarchOrder> pending = new ArrayDeque<>();

        private SelectionGroup(UUID id, UUID army, UUID owner) {
            this.id = id;
            this.army = army;
            this.owner = owner;
        }
    }

    /**
     * Every unit must pass the checks in order: filtering, the naval availability check, restoring
     * its march state and the navigation check. The walkers and the ships that pass then march in
     * separate columns.
     */
    public static void start(ServerPlayer player, List<BaseCombatEntity> selected) {
        // expandSelection first adds the rest of each touched selection group. The filter then
        // drops puppets, dead units, units on another level and units the player does not control,
        // and distinct() removes duplicates.
        List<BaseCombatEntity> units = expandSelection(player, selected).stream()
                .filter(candidate -> candidate != null
                        && !(candidate instanceof IPuppet)
                        && candidate.isAlive()
                        && candidate.level() == player.level()
                        && ServerRelationHelper.hasControlOver(player, candidate))
                .distinct().toList();
        if (units.isEmpty()) {
            return;
        }
        // Ships need MarchNavalState on this server. Without it the player is warned, the ships
        // are dropped and the walkers still march.
        if (units.stream().anyMatch(AbstractGalleyEntity.class::isInstance)
                && MarchNavalState.get(player.server) == null) {
            player.displayClientMessage(Component.translatable("msg.hyw.march_unavailable"), false);
            units = units.stream().filter(candidate -> !(candidate instanceof AbstractGalleyEntity)).toList();
            if (units.isEmpty()) {
                return;
            }
        }
        // A galley whose march state cannot be restored is reset to no formation and skipped. Any
        // other unit that fails stops the whole start before any column is touched.
        for (BaseCombatEntity unit : units) {
            if (!unit.restorePendingMarchState()) {
                if (unit instanceof AbstractGalleyEntity) {
                    unit.setPendingMarchState(null);
                    unit.clearFormationGroup();
                    unit.setFormationType("none");
                    continue;
                }
                return;
            }
        }
        // Temporary control is taken before the navigation check, so it stays in place even when
        // the march is then refused below.
        ArmyManager.get(player.server).beginTemporaryControl(player, units);
        // A single unit that cannot navigate on its own, or that cannot use long-distance pathing
        // toward the player's block, refuses the march for the whole selection.
        if (units.stream().anyMatch(candidate -> !candidate.canUseIndependentNavigation()
                || !SableEntityRotationCompat.shouldUseLongDistancePathing(candidate, player.blockPosition()))) {
            player.displayClientMessage(Component.translatable("msg.hyw.march_unavailable"), false);
            return;
        }
        // Walkers and ships march in separate columns.
        List<BaseCombatEntity> ships = units.stream()
                .filter(AbstractGalleyEntity.class::isInstance).toList();
        List<BaseCombatEntity> walkers = units.stream()
                .filter(candidate -> !(candidate instanceof AbstractGalleyEntity)).toList();
        // Walkers are placed before ships, each list through its own startColumn call.
        if (!walkers.isEmpty()) {
            startColumn(player, walkers);
        }
        if (!ships.isEmpty()) {
            startColumn(player, ships);
        }
    }

    /**
     * Detaches the units from any army command, merges them into a matching column or a new one,
     * clears their old orders and installs their march goals.
     */
    private static void startColumn(ServerPlayer player, List<BaseCombatEntity> units) {
        // When every member of a column is selected, commandColumns returns that same column. An
        // army column taken over here loses its army link and becomes manual under this player.
        // Its army's march destination is cleared only when the column was not under temporary
        // control.
        for (Column previous : commandColumns(player, units)) {
            if (previous.armyId != null) {
                if (!previous.temporaryControl) {
                    ArmyManager.get(player.server).clearMarchDestination(player, previous.armyId);
                }
                previous.selectionGroups.values().forEach(group -> group.manual = true);
                previous.armyId = null;
                previous.armyIdle = false;
                previous.autonomous = false;
                previous.controllerId = player.getUUID();
            }
        }
        List<Column> columns = COLUMNS.computeIfAbsent(player.serverLevel(), ignored -> new ArrayList<>());
        // A null target means the units will form a new column.
        Column target = findColumn(player, units, columns);
        // Units that are already live, commanded members of the target need no move. With no
        // target, every unit counts as an addition.
        List<BaseCombatEntity> additions = units.stream()
                .filter(candidate -> target == null || target.members.stream()
                        .noneMatch(entry -> entry.unit == candidate && entry.stillCommanded()))
                .toList();
        if (!additions.isEmpty()) {
            List<BaseCombatEntity> regrouped = new ArrayList<>(additions);
            if (target != null) {
                target.members.forEach(entry -> regrouped.add(entry.unit));
            }
            // The combat strategy is normalized over the additions plus the target's current
            // members. The target's first member supplies the reference strategy; a new column
            // passes null.
            FormationCombatStrategy.normalizeAtGrouping(
                    regrouped,
                    target != null && !target.members.isEmpty()
                            ? target.members.get(0).unit.getAttackStrategy()
                            : null);
        }
        // Each added unit's current selection group is recorded before the removal loop below
        // takes it out of its old column, so addMembers can keep it in that group.
        Map<UUID, SelectionGroup> incomingGroups = new HashMap<>();
        for (Column previous : columns) {
            for (Member member : previous.members) {
                if (additions.contains(member.unit)) {
                    incomingGroups.put(member.unit.getUUID(), member.selectionGroup);
                }
            }
        }
        // When the target is naval, the naval-roster entries of the moving ships' groups are
        // handed to the target along with their selection groups. Those members then release their
        // formation with false, and all other removed members with true.
        for (Column column : columns) {
            Set<UUID> transferredNavalGroups = target != null && target.naval()
                    ? column.members.stream()
                            .filter(entry -> entry.navalMovement != null && additions.contains(entry.unit))
                            .map(entry -> entry.selectionGroup.id)
                            .collect(Collectors.toSet())
                    : Set.of();
            if (!transferredNavalGroups.isEmpty()) {
                column.navalRoster.transfer(target.navalRoster, transferredNavalGroups,
                        column.selectionGroups, target.selectionGroups);
            }
            // The target is also in this list, so a stale, uncommanded entry for the same unit
            // inside the target is removed here as well. Removed members are deactivated and their
            // movement speed released. membersChanged runs only if something was actually removed.
            boolean removed = column.members.removeIf(entry -> {
                if (!additions.contains(entry.unit)) {
                    return false;
                }
                entry.releaseFormation(!transferredNavalGroups.contains(entry.selectionGroup.id));
                entry.active = false;
                entry.goal.releaseMovementSpeed();
                return true;
            });
            if (removed) {
                column.membersChanged();
            }
        }
        // Old pathing tasks, follow targets, patrol points and commanded goals are cleared so the
        // march goal does not compete with earlier orders. Ships clear only their own commanded
        // goals.
        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(additions);
        for (BaseCombatEntity unit : additions) {
            unit.clearFollowTargets();
            unit.clearPatrolPoints();
            if (unit instanceof AbstractGalleyEntity ship) {
                ship.clearOwnCommandedGoals();
            } else {
                unit.clearCommandedGoals();
            }
        }
        // In a new column each member's goal goes in at priority 1, and only then are the naval
        // orders remembered.
        if (target == null) {
            Column column = new Column(player, additions);
            columns.add(column);
            for (Member member : column.members) {
                member.unit.addCustomGoal(1, member.goal);
            }
            column.rememberNavalOrders();
        } else if (!additions.isEmpty()) {
            target.addMembers(player, additions, incomingGroups);
            if (!target.entityLed()) { // A general among the additions takes the lead.
                BaseCombatEntity general = additions.stream()
                        .filter(BaseCombatEntity::isArmyGeneral)
                        .findFirst()
                        .orElse(null);
                // The general is moved to index 0, the position other code reads as the lead
                // member (see the strategy lookup above and the reference in splitGroups). The
                // leader route is then rebuilt.
                if (general != null) {
                    target.leaderId = general.getUUID();
                    Member member = target.general();
                    target.members.remove(member);
                    target.members.add(0, member);
                    target.resetLeaderRoute();
                }
            }
        }
        // The formation is remembered for the full unit list, including units that were already in
        // the target.
        if (!additions.isEmpty()) {
            FormationCombatStrategy.rememberFormationForPlayer(player, units);
        }
    }

    /**
     * True only when the unit is an active member of an active column, matched by reference.
     */
    public static boolean contains(BaseCombatEntity unit) {
        return COLUMNS.values().stream().flatMap(Collection::stream)
                .anyMatch(column -> column.active && column.members.stream()
                        .anyMatch(member -> member.unit == unit && member.isActive()));
    }

    /**
     * Unlike contains, this does not require the member itself to be active, only that it belongs
     * to an active column with a travel order.
     */
    public static boolean hasTravelOrder(BaseCombatEntity unit) {
        return COLUMNS.values().stream().flatMap(Collection::stream)
                .anyMatch(column -> column.active && column.travelOrdered
                        && column.members.stream().anyMatch(member -> member.unit == unit));
    }

    /**
     * A column qualifies if it is active, holds at least one selected unit, and the player
     * commands it. Because && binds tighter than ||, the all-members control check applies only to
     * the temporary-army-control branch. A controller or original player qualifies even without
     * control over every member.
     */
    private static List<Column> selectedColumns(ServerPlayer player, List<BaseCombatEntity> selection) {
        return COLUMNS.getOrDefault(player.serverLevel(), List.of()).stream()
                .filter(column -> column.active
                        && (column.controllerId.equals(player.getUUID())
                                || column.playerId.equals(player.getUUID())
                                || column.selectionGroups.values().stream()
                                        .anyMatch(group -> group.army != null
                                                && ArmyManager.get(player.server).hasTemporaryControl(player, group.army))
                                        && column.members.stream()
                                                .allMatch(member -> ServerRelationHelper.hasControlOver(player, member.unit)))
                        && column.members.stream().anyMatch(member -> selection.contains(member.unit)))
                .toList();
    }

    /**
     * Group ids of the selected members only. One selected unit is enough to pull in its whole
     * group's id.
     */
    private static Set<UUID> selectedGroups(Column column, List<BaseCombatEntity> selection) {
        Set<UUID> groups = new HashSet<>();
        for (Member member : column.members) {
            if (selection.contains(member.unit)) {
                groups.add(member.selectionGroup.id);
            }
        }
        return groups;
    }

    /**
     * Selecting any member of a group in a column the player commands adds the
     * group's other living, controlled members on the player's level.
     */
    public static List<BaseCombatEntity> expandSelection(
            ServerPlayer player, List<BaseCombatEntity> selection) {
        // The original selection is kept as given, in order and including any entries that fail
        // the checks. Qualifying group mates are appended once each. For example, selecting one
        // unit of a three-unit group returns all three units.
        List<BaseCombatEntity> expanded = new ArrayList<>(selection);
        for (Column column : selectedColumns(player, selection)) {
            Set<UUID> groups = selectedGroups(column, selection);
            for (Member member : column.members) {
                if (groups.contains(member.selectionGroup.id)
                        && member.unit.isAlive()
                        && member.unit.level() == player.level()
                        && ServerRelationHelper.hasControlOver(player, member.unit)
                        && !expanded.contains(member.unit)) {
                    expanded.add(member.unit);
                }
            }
        }
        return expanded;
    }

    /**
     * Each returned column is either the whole original column, when every group in it was
     * selected, or a new split holding only the selected groups. The player becomes its controller
     * in either case.
     */
    private static List<Column> commandColumns(ServerPlayer player, List<BaseCombatEntity> selection) {
        List<Column> result = new ArrayList<>();
        for (Column column : selectedColumns(player, selection)) {
            Set<UUID> groups = selectedGroups(column, selection);
            Column split = splitGroups(column, groups, true);
            // The commanding player takes control of the split column.
            split.controllerId = player.getUUID();
            result.add(split);
        }
        return result;
    }

    private static Column splitGroups(Column source, Set<UUID> ids) {
        return splitGroups(source, ids, false);
    }

    /**
     * Moves the given group ids into a new column that copies the source's command state. The
     * source's route is kept only when asked and when the source has a route and is not on a local
     * patrol.
     */
    private static Column splitGroups(Column source, Set<UUID> ids, boolean retainRoute) {
        retainRoute = retainRoute && source.route != null && !source.localPatrol;
        // When every member and every naval roster entry already belongs to the given ids, nothing
        // is split and the source itself is returned.
        if (source.members.stream().allMatch(entry -> ids.contains(entry.selectionGroup.id))
                && source.navalRoster.order().stream()
                        .allMatch(navalId -> ids.contains(source.navalRoster.group(navalId)))) {
            return source;
        }
        // The new column is built around the controlling player if that player is online,
        // otherwise around the source's first member.
        LivingEntity reference = source.level.getServer().getPlayerList()
                .getPlayer(source.controllerId);
        if (reference == null) {
            reference = source.members.get(0).unit;
        }
        UUID id = UUID.randomUUID();
        Column split = new Column(reference, source.playerId, null, List.of(), id);
        split.controllerId = source.controllerId;
        split.followingPlayer = source.followingPlayer;
        split.followTargetId = source.followTargetId;
        split.held = source.held;
        split.attackMove = source.attackMove;
        split.manualSurfaceDirection = source.manualSurfaceDirection;
        split.armyDestination = source.armyDestination;
        split.travelOrdered = source.travelOrdered;
        split.commandIdentity = source.commandIdentity;
        split.mapDestination = source.mapDestination;
        split.temporaryControl = source.temporaryControl;
        if (retainRoute) {
            // Keep the source's planned route and its geometry.
            split.route = source.route;
            split.routeOriginDistance = source.routeOriginDistance;
            split.routeReachedTarget = source.routeReachedTarget;
            split.appliedDestination = source.appliedDestination;
            split.requestedPlayerPosition = source.requestedPlayerPosition;
            split.marchOrigin = source.marchOrigin;
            split.width = source.width;
            split.height = source.height;
            split.corridorWidth = source.corridorWidth;
            split.traversalProfile = source.traversalProfile;
        }
        // The queued destinations are copied whether or not the route is kept.
        split.destinations.addAll(source.destinations);
        // Naval roster entries are transferred before the members move, so the ships' groups
        // arrive in the split together with their ships.
        source.navalRoster.transfer(split.navalRoster, ids);
        for (UUID idToMove : ids) {
            SelectionGroup group = source.selectionGroups.get(idToMove);
            if (group != null) {
                split.selectionGroups.put(idToMove, group);
            }
        }
        // The loop runs over a copy because members are removed from the source during the
        // iteration. Each moved member is repointed to the split, and any join search it had in
        // the source is cancelled.
        for (Member member : new ArrayList<>(source.members)) {
            if (!ids.contains(member.selectionGroup.id)) {
                continue;
            }
            source.members.remove(member);
            split.members.add(member);
            split.selectionGroups.put(member.selectionGroup.id, member.selectionGroup);
            member.column = split;
            source.cancelJoinSearch(member);
        }
        // Removing the ids also drops groups that had no members left in the source.
        source.selectionGroups.keySet().removeAll(ids);
        source.membersChanged();
        // A general in the split leads it; otherwise the player does.
        split.leaderId = split.members.stream().filter(Member::isGeneral)
                .map(entry -> entry.unit.getUUID()).findFirst().orElse(split.playerId);
        // This second membersChanged runs after leaderId is chosen, so the split's member update
        // sees the final leader.
        split.membersChanged();
        // A kept route is rebuilt only when refreshClearance reports a change for the split's new
        // members. A split without a kept route plans a fresh leader route.
        if (retainRoute) {
            if (split.refreshClearance()) {
                split.rebuildForTraversalChange();
            }
        } else {
            split.resetLeaderRoute();
        }
        // The split is registered on the source's level so later lookups find it.
        COLUMNS.computeIfAbsent(source.level, ignored -> new ArrayList<>()).add(split);
        return split;
    }

    /**
     * True when any member of a selected group still has goals in its queue, meaning a queued
     * order must wait its turn.
     */
    private static boolean hasQueuedPredecessor(Column column, List<BaseCombatEntity> selection) {
        Set<UUID> groups = selectedGroups(column, selection);
        return column.members.stream().anyMatch(member -> groups.contains(member.selectionGroup.id)
                && !member.unit.getGoalQueue().isEmpty());
    }

    /**
     * Expands the selection and keeps only the units that are allowed to move
     * to the given ground target.
     */
    public static List<BaseCombatEntity> admittedMoveSelection(
            ServerPlayer player, List<BaseCombatEntity> selection, BlockPos target) {
        // A missing target or an empty selection admits nothing. Otherwise the selection is
        // expanded and each unit is checked against a ground target at the block.
        if (target == null || selection == null || selection.isEmpty()) {
            return List.of();
        }
        CombatSurfaceTarget destination = CombatSurfaceTarget.ground(target);
        return expandSelection(player, selection).stream()
                .filter(unit -> unit != null && unit.isAlive()
                        && unit.level() == player.level()
                        && ServerRelationHelper.hasControlOver(player, unit)
                        && ManualOrderAdmission.canMove(unit, destination))
                .toList();
    }

    /**
     * Same filtering as admittedMoveSelection, but each unit is checked for whether it may follow
     * the target entity.
     */
    public static List<BaseCombatEntity> admittedFollowSelection(
            ServerPlayer player, List<BaseCombatEntity> selection, Entity target) {
        if (target == null || selection == null || selection.isEmpty()) {
            return List.of();
        }
        return expandSelection(player, selection).stream()
                .filter(unit -> unit != null && unit.isAlive()
                        && unit.level() == player.level()
                        && ServerRelationHelper.hasControlOver(player, unit)
                        && ManualOrderAdmission.canFollow(unit, target))
                .toList();
    }

    /**
     * A group is partial when some living, unremoved member was not accepted. Its accepted members
     * become independent. For example, if three of a four-unit group are accepted and the fourth
     * is alive, those three leave the shared list. Without queuing they are pulled out of their
     * columns at once; with queuing they are only left out of shared.
     */
    private static List<BaseCombatEntity> sharedAdmittedSelection(
            ServerPlayer player, List<BaseCombatEntity> accepted, boolean queue) {
        List<BaseCombatEntity> shared = new ArrayList<>(accepted);
        List<BaseCombatEntity> independent = new ArrayList<>();
        for (Column column : selectedColumns(player, accepted)) {
            for (UUID id : selectedGroups(column, accepted)) {
                boolean partial = column.members.stream().anyMatch(entry ->
                        entry.selectionGroup.id.equals(id)
                                && entry.unit.isAlive()
                                && !entry.unit.isRemoved()
                                && !accepted.contains(entry.unit));
                if (!partial) {
                    continue;
                }
                for (Member member : column.members) {
                    if (member.selectionGroup.id.equals(id)
                            && accepted.contains(member.unit)) {
                        shared.remove(member.unit);
                        independent.add(member.unit);
                    }
                }
            }
        }
        if (!queue) {
            beforeExternalCommandExact(player, independent);
        }
        return shared;
    }

    /**
     * Takes the accepted units out of the player's columns, releasing their
     * formation so that they act on their own.
     */
    public static List<BaseCombatEntity> beforeExternalCommandExact(
            ServerPlayer player, List<BaseCombatEntity> accepted) {
        // Both the column list and the member list are copied because members are removed while
        // iterating. The accepted list is returned as it was given.
        for (Column column : new ArrayList<>(selectedColumns(player, accepted))) {
            boolean changed = false;
            for (Member member : new ArrayList<>(column.members)) {
                if (accepted.contains(member.unit)) {
                    column.cancelJoinSearch(member);
                    member.releaseFormation();
                    member.active = false;
                    member.goal.releaseMovementSpeed();
                    column.members.remove(member);
                    changed = true;
                }
            }
            if (changed) {
                column.membersChanged();
            }
        }
        return accepted;
    }

    /**
     * Each actor's new queued goal is found as the first goal absent from the snapshot taken
     * before dispatch. It is recorded only once, and only if no goal is recorded yet. Columns on
     * every level are searched.
     */
    public static void finishManualMoveDispatch(
            List<BaseCombatEntity> actors, Set<Goal> previous) {
        for (List<Column> columns : COLUMNS.values()) {
            for (Column column : columns) {
                for (Member member : column.members) {
                    if (actors.contains(member.unit)
                            && member.independentQueueGoal == null) {
                        member.unit.getGoalQueue().stream()
                                .filter(entry -> !previous.contains(entry.goal))
                                .findFirst()
                                .ifPresent(entry -> member.independentQueueGoal = entry.goal);
                    }
                }
            }
        }
    }

    /**
     * Queued follows append a ManualFollowOrderGoal at priority 1. The snapshot taken just before
     * lets finishManualMoveDispatch identify that new goal. An immediate follow clears goals and
     * patrols, then follows living targets with setFollowTarget and any other entity with
     * setFollowVehicleTarget.
     */
    public static void issueOrdinaryFollow(
            BaseCombatEntity actor, Entity target, boolean queue) {
        if (!ManualOrderAdmission.canFollow(actor, target)) {
            return;
        }
        if (queue) {
            Set<Goal> previous = ManualSurfaceMovement.existingCommands(List.of(actor));
            actor.addCustomGoal(1, new ManualFollowOrderGoal(actor, target));
            finishManualMoveDispatch(List.of(actor), previous);
        } else if (actor instanceof AbstractGalleyEntity ship) {
            ship.clearOwnCommandedGoals();
            ship.clearPatrolPoints();
            if (target instanceof LivingEntity living) {
                actor.setFollowTarget(living);
            } else {
                actor.setFollowVehicleTarget(target);
            }
        } else {
            actor.clearCommandedGoals();
            actor.clearPatrolPoints();
            if (target instanceof LivingEntity living) {
                actor.setFollowTarget(living);
            } else {
                actor.setFollowVehicleTarget(target);
            }
        }
    }

    /**
     * Plain move, without attack-move.
     */
    public static List<BaseCombatEntity> moveSelected(ServerPlayer player, List<BaseCombatEntity> selection, BlockPos target, boolean queue) {
        return moveSelected(player, selection, target, queue, false);
    }

    /**
     * Returns the admitted units that no commanded column handled, for the caller to order
     * separately. Independent members of partial groups stay in that list.
     */
    public static List<BaseCombatEntity> moveSelected(ServerPlayer player, List<BaseCombatEntity> selection, BlockPos target, boolean queue, boolean attack) {
        selection = admittedMoveSelection(player, selection, target);
        ArmyManager.get(player.server).beginTemporaryControl(player, selection);
        List<BaseCombatEntity> remaining = new ArrayList<>(selection);
        List<BaseCombatEntity> shared = sharedAdmittedSelection(player, selection, queue);
        for (Column column : commandColumns(player, shared)) {
            remaining.removeIf(unit -> column.members.stream().anyMatch(member -> member.unit == unit));
            // An army column not under temporary control gets its destination from ArmyManager. If
            // ArmyManager refuses, the column is skipped, yet its units were already removed from
            // the returned list.
            if (column.armyId != null && !column.temporaryControl && !queue
                    && !ArmyManager.get(player.server).setMarchDestination(player, column.armyId, target)) {
                continue;
            }
            // A queued move with no pending predecessor falls through and runs immediately.
            // Vec3.atBottomCenterOf adds 0.5 to x and z: block (10, 64, -3) becomes (10.5, 64,
            // -2.5).
            if (queue && hasQueuedPredecessor(column, shared)) {
                // Queue behind the orders the selected groups still carry.
                for (UUID id : selectedGroups(column, shared)) {
                    column.enqueue(id, new Column.MarchOrder(Vec3.atBottomCenterOf(target), attack));
                }
                continue;
            }
            column.setDestination(Vec3.atBottomCenterOf(target), false, attack);
            // The player commanded every member of this column directly.
            column.manualSurfaceDirection = true;
        }
        return remaining;
    }

    /**
     * Queued stops leave the columns unsplit and enqueue a hold order for each selected group.
     * Units outside any column are returned.
     */
    public static List<BaseCombatEntity> stopSelected(ServerPlayer player, List<BaseCombatEntity> selection, boolean queue) {
        if (!queue) {
            return stopSelected(player, selection);
        }
        ArmyManager.get(player.server).beginTemporaryControl(player, selection);
        List<BaseCombatEntity> remaining = new ArrayList<>(selection);
        for (Column column : selectedColumns(player, selection)) {
            remaining.removeIf(unit -> column.members.stream().anyMatch(member -> member.unit == unit));
            // Each selected group queues a hold order.
            for (UUID id : selectedGroups(column, selection)) {
                column.enqueue(id, new Column.MarchOrder(null, false, null, true));
            }
        }
        return remaining;
    }

    /**
     * Immediate stop: the selected groups are split off, their army destination is always cleared,
     * and the column holds.
     */
    public static List<BaseCombatEntity> stopSelected(ServerPlayer player, List<BaseCombatEntity> selection) {
        ArmyManager.get(player.server).beginTemporaryControl(player, selection);
        List<BaseCombatEntity> remaining = new ArrayList<>(selection);
        for (Column column : commandColumns(player, selection)) {
            remaining.removeIf(unit -> column.members.stream().anyMatch(member -> member.unit == unit));
            if (column.armyId != null) {
                ArmyManager.get(player.server).clearMarchDestination(player, column.armyId);
            }
            column.hold();
        }
        return remaining;
    }

    /**
     * Acts only when the player's puppet is a combat entity. Its goals are cleared, its navigation
     * stopped and command hold set.
     */
    public static void holdPlayerMarch(ServerPlayer player) {
        IPuppet puppet = PuppetManager.findPlayerPuppet(player);
        if (puppet instanceof BaseCombatEntity unit) {
            if (unit instanceof AbstractGalleyEntity ship) {
                ship.clearOwnCommandedGoals();
            } else {
                unit.clearCommandedGoals();
            }
            unit.getNavigation().stop();
            unit.setCommandHold(true);
        }
    }

    /** Tags the army's column with the given command identity. */
    public static void setArmyCommandIdentity(UUID id, Object identity) {
        // Does nothing if the army has no column. Unlike holdArmy, this only looks the column up
        // and does not separate it.
        Column column = armyColumn(id);
        if (column != null) {
            column.commandIdentity = identity;
        }
    }

    /**
     * Returns false when separateArmy yields no column; otherwise that column is held.
     */
    public static boolean holdArmy(UUID id) {
        Column column = separateArmy(id);
        if (column == null) {
            return false;
        }
        column.hold();
        return true;
    }

    public static boolean isArmyMoveAttack(UUID id) {
        Column column = armyColumn(id);
        return column != null && column.attackMove;
    }

    /**
     * Members are resumed only when the mode actually changes, so they pick up the new attack
     * setting. Setting the same value does nothing.
     */
    public static void setArmyMoveAttack(UUID id, boolean attack) {
        Column column = separateArmy(id);
        if (column != null && column.attackMove != attack) {
            column.attackMove = attack;
            column.resumeMembers(true);
        }
    }

}
