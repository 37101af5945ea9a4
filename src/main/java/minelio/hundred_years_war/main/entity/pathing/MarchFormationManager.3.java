/*
 * Keeps the server-side march columns for each level, each moving a group of combat units
 * together, and provides the calls that create, reroute, merge, hand over and dissolve them.
 * Player commands arrive through followTarget, marchPlayer, dissolveSelected and
 * beforeExternalCommand. Army logic drives columns through syncArmy, renewArmyOrder,
 * borrowArmyMarch and stopArmy, and reads them back through armyStatus and the waypoint queries.
 * All of them share the static COLUMNS map, and an army's column is found by scanning every level
 * for an active column that holds a selection group tagged with that army. Orders that must wait
 * behind earlier ones go into a group's pending queue instead of being applied at once.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

/**
 * Every member shown here is static, so each call reads and changes the one shared COLUMNS map and
 * the columns inside it.
 */
public final class MarchFormationManager {
    // Active march columns, keyed by the level they move in.
    private static final Map<ServerLevel, List<Column>> COLUMNS = new IdentityHashMap<>();

    // A set of units that were ordered together, optionally on behalf of an army.
    private static final class SelectionGroup {
        /**
         * Key under which the group sits in a column's selectionGroups, and the id passed to
         * Column.enqueue.
         */
        private final UUID id;
        /**
         * Null for plain player selections; armyColumn, separateArmy and enqueueArmyDestination
         * match groups against it.
         */
        private final UUID army;
        private final UUID owner;
        /**
         * Starts at Long.MIN_VALUE; beforeExternalCommand sets it to one tick past the current
         * game time.
         */
        private long restoredAt = Long.MIN_VALUE;
        private long navalCommandRevision;
        /**
         * Set when an outside command takes the group over and cleared again by renewArmyOrder.
         * syncArmy treats a column whose army group is manual as player-commanded and only trims
         * and tops up its roster.
         */
        private boolean manual;
        /**
         * Set on every group by beforeExternalCommand. mergeFollowing skips columns whose groups
         * are all suspended, and enqueueArmyDestination counts it as a sign the army is already
         * under outside command.
         */
        private boolean suspended;
        private UUID routeContinuationToken;
        /**
         * Always cleared together with pending whenever the group's queued orders are dropped.
         */
        private final Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        /**
         * Queued march orders for this group; renewArmyOrder and beforeExternalCommand empty it.
         */
        private final Deque<Column.MarchOrder> pending = new ArrayDeque<>();

        private SelectionGroup(UUID id, UUID army, UUID owner) {
            this.id = id;
            this.army = army;
            this.owner = owner;
        }
    }

    /**
     * Queues the position for every group of the army, but only when its column is active and at
     * least one army member is already under other command. That holds when the column follows a
     * player, the member's group is manual or suspended, or the unit has a queued goal other than
     * the member's own march goal. Returns false and queues nothing otherwise.
     */
    public static boolean enqueueArmyDestination(ServerPlayer player, UUID army, BlockPos position, boolean attack) {
        Column column = armyColumn(army);
        if (column == null || !column.active
                || column.members.stream().noneMatch(member -> army.equals(member.selectionGroup.army)
                && (column.followingPlayer || member.selectionGroup.manual || member.selectionGroup.suspended
                || member.unit.getGoalQueue().stream().anyMatch(command ->
                command.goal != member.goal)))) {
            return false;
        }
        // Control is checked over every army member before anything is queued, so a refused order
        // leaves all groups untouched.
        if (!column.members.stream().filter(member -> army.equals(member.selectionGroup.army))
                .allMatch(member -> ServerRelationHelper.hasControlOver(player, member.unit))) {
            return false;
        }
        // Each group of the army in the column gets its own order for the same point, the bottom
        // centre of the block.
        for (SelectionGroup group : column.selectionGroups.values()) {
            if (army.equals(group.army)) {
                column.enqueue(group.id, new Column.MarchOrder(Vec3.atBottomCenterOf(position), attack));
            }
        }
        return true;
    }

    /**
     * True while the army column is not held, has a route, and at least one member still holds its
     * commanded goal according to Member.stillCommanded.
     */
    public static boolean hasRetainedArmyRoute(UUID id) {
        Column column = armyColumn(id);
        return column != null && !column.held && column.route != null
                && column.members.stream().anyMatch(Member::stillCommanded);
    }

    /**
     * A reached waypoint is reported only for a column that is neither patrolling locally nor
     * army-idle; the reach test itself is Column.commandReached.
     */
    public static boolean armyWaypointReached(UUID id) {
        Column column = armyColumn(id);
        return column != null && !column.localPatrol && !column.armyIdle && column.commandReached();
    }

    /**
     * Following the player is followTarget with the player as both issuer and target, and no
     * queuing.
     */
    public static List<BaseCombatEntity> followPlayer(ServerPlayer player, List<BaseCombatEntity> selection) {
        return followTarget(player, selection, player, false);
    }

    /**
     * A puppet with an owner is identified by that owner, so a chain that reaches a player's
     * puppet and one that reaches the player compare equal; a puppet without an owner keeps its
     * own UUID.
     */
    private static UUID followIdentity(Entity target) {
        return target instanceof IPuppet puppet && puppet.getOwnerUUID() != null
                ? puppet.getOwnerUUID() : target.getUUID();
    }

    /**
     * Turns a follow identity back into the entity to steer toward. For an online player this is
     * their living puppet in the same level if there is one, else the player. A player who is dead
     * or in another level yields null. Other ids resolve through the level and must be alive.
     */
    private static Entity resolveFollowTarget(ServerLevel level, UUID id) {
        if (id == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        if (player != null) {
            if (player.level() != level || !player.isAlive()) {
                return null;
            }
            IPuppet puppet = PuppetManager.findPlayerPuppet(player);
            return puppet instanceof Entity entity && entity.isAlive() && entity.level() == level
                    ? entity : player;
        }
        Entity entity = level.getEntity(id);
        return entity != null && entity.isAlive() ? entity : null;
    }

    /**
     * Collects the UUIDs of the source column's units and asks whether following targetId would
     * lead back to one of them.
     */
    private static boolean followWouldCycle(Column source, UUID targetId) {
        Set<UUID> members = new HashSet<>();
        for (Member member : source.members) {
            members.add(member.unit.getUUID());
        }
        return followChainReaches(source.level, targetId, members);
    }

    /**
     * Walks the follow chain from targetId and returns true if it reaches a member. The next link
     * is taken from a following column that commands the current target, otherwise from the
     * target's own active follow target. It stops with false at an unresolvable link or at a
     * target that follows nothing. When an id repeats, visited.add fails and the loop ends with
     * next non-null, so any loop also counts as reaching. Example: A follows B and B follows A;
     * asking about A gives A, B, A again, and the result is true.
     */
    private static boolean followChainReaches(ServerLevel level, UUID targetId, Set<UUID> members) {
        Set<UUID> visited = new HashSet<>();
        UUID next = targetId;
        while (next != null && visited.add(next)) {
            Entity target = resolveFollowTarget(level, next);
            if (target == null) {
                return false;
            }
            // Both the resolved entity and the raw id are tested because an identity naming a
            // player can resolve to that player's puppet.
            if (members.contains(target.getUUID()) || members.contains(next)) {
                return true;
            }
            // Only the first active column that still commands the target is consulted.
            Column parent = COLUMNS.getOrDefault(level, List.of()).stream()
                    .filter(column -> column.active && column.members.stream()
                            .anyMatch(member -> member.unit == target && member.stillCommanded()))
                    .findFirst().orElse(null);
            if (parent != null && parent.followingPlayer) {
                next = parent.followTargetId;
                continue;
            }
            if (!(target instanceof BaseCombatEntity combat) || combat.getActiveFollowTargetEntity() == null) {
                return false;
            }
            next = followIdentity(combat.getActiveFollowTargetEntity());
        }
        return next != null;
    }

    /**
     * Admitted units are kept only if the player may lead, or if they are not yet in a column, and
     * if the target's chain does not already lead back to them. The player may lead when the
     * target is the player or a non-puppet combat unit they control. The kept units go under
     * temporary army control. Without lead rights they are returned untouched. Otherwise each
     * column they belong to follows the identity or gets a queued follow order, and same-target
     * columns are then merged.
     */
    public static List<BaseCombatEntity> followTarget(ServerPlayer player, List<BaseCombatEntity> selection,
                                                      Entity target, boolean queue) {
        if (target == null) {
            return List.of();
        }
        UUID identity = followIdentity(target);
        boolean mayLead = identity.equals(player.getUUID())
                || target instanceof BaseCombatEntity combat && !(combat instanceof IPuppet)
                && ServerRelationHelper.hasControlOver(player, combat);
        selection = admittedFollowSelection(player, selection, target).stream()
                .filter(unit -> (mayLead || !contains(unit))
                        && !followChainReaches(player.serverLevel(), identity, Set.of(followIdentity(unit))))
                .toList();
        ArmyManager.get(player.server).beginTemporaryControl(player, selection);
        List<BaseCombatEntity> remaining = new ArrayList<>(selection);
        if (!mayLead) {
            return remaining;
        }
        List<BaseCombatEntity> shared = sharedAdmittedSelection(player, selection, queue);
        for (Column column : commandColumns(player, shared)) {
            Set<UUID> groups = selectedGroups(column, shared);
            // A column's units leave the returned list before the cycle check, so the units of a
            // skipped column are not returned either.
            remaining.removeIf(unit -> column.members.stream().anyMatch(member -> member.unit == unit));
            if (followWouldCycle(column, identity)) {
                continue;
            }
            // When earlier orders are still waiting, a follow order carrying the identity is added
            // to each selected group's queue instead of switching the column now.
            if (queue && hasQueuedPredecessor(column, shared)) {
                for (UUID id : groups) {
                    column.enqueue(id, new Column.MarchOrder(null, false, identity, false));
                }
                continue;
            }
            // The issuing player becomes the controller, which mergeFollowing uses as part of its
            // merge key.
            column.controllerId = player.getUUID();
            column.beginFollowing(identity);
        }
        mergeFollowing(player.serverLevel());
        return remaining;
    }

    /**
     * The admission body is the existing puppet if there is one, else the player. A combat body
     * must be allowed to move to the ground target, and any other body must be able to reach the
     * world. The leader is whatever PuppetManager.createPuppetForPlayer returns, and the call
     * aborts unless that is a combat unit.
     */
    public static void marchPlayer(ServerPlayer player, BlockPos target, boolean queue) {
        IPuppet existingPuppet = PuppetManager.findPlayerPuppet(player);
        Entity body = existingPuppet instanceof Entity entity ? entity : player;
        if (body instanceof BaseCombatEntity actor
                && !ManualOrderAdmission.canMove(actor, CombatSurfaceTarget.ground(target))) {
            return;
        }
        if (!(body instanceof BaseCombatEntity) && !ManualOrderAdmission.canReachWorld(body)) {
            return;
        }
        IPuppet puppet = PuppetManager.createPuppetForPlayer(player);
        if (!(puppet instanceof BaseCombatEntity leader)) {
            return;
        }
        PuppetManager.keepAfterFreecam(leader);
        SelectionSystem.Selection selection = SelectionSystem.getSelection(player);
        // Admission is checked against the body, and puppets are dropped so the leader is never
        // among its own followers.
        List<BaseCombatEntity> selected = admittedFollowSelection(player, selection.getEntities(), body).stream().filter(
                unit -> !(unit instanceof IPuppet)).toList();
        if (!queue && !selected.isEmpty()) {
            // Only units that are not in any column are passed to start; then every selected unit
            // is set to follow the player.
            List<BaseCombatEntity> newcomers = selected.stream().filter(unit -> !contains(unit)).toList();
            if (!newcomers.isEmpty()) {
                start(player, newcomers);
            }
            followTarget(player, selected, player, false);
        }
        // Columns already following this player republish their follow constraint once the puppet
        // exists.
        for (Column column : COLUMNS.getOrDefault(player.serverLevel(), List.of())) {
            if (column.followingPlayer && player.getUUID().equals(column.followTargetId)) {
                column.publishFollowConstraint();
            }
        }
        // Snapshot of the leader's queued goals taken by reference, so goals added by the move
        // below can be told apart even if goal classes override equals.
        Set<Goal> previousGoals = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PrioritizedGoal command : leader.getGoalQueue()) {
            previousGoals.add(command.goal);
        }
        FormationManager.moveByFormationGroups(List.of(leader), target, 1, queue);
        // Only the move goals added by this order target the map surface.
        for (PrioritizedGoal command : leader.getGoalQueue()) {
            if (!previousGoals.contains(command.goal)
                    && command.goal instanceof MoveToBlockGoal move) {
                move.setMapSurfaceTarget(true);
            }
        }
        // The leader joins the player's selection, and the resulting UUID list is sent to the
        // client.
        selection.addEntity(leader);
        ServerPacketHandler.sendMarchSelection(player, selection.getEntityUUIDs());
    }

    /**
     * A new puppet starts with no formation group and formation type "none". Columns following the
     * owning player republish their constraint, because resolveFollowTarget now prefers the
     * puppet.
     */
    public static void puppetCreated(ServerPlayer player, BaseCombatEntity puppet) {
        puppet.clearFormationGroup();
        puppet.setFormationType("none");
        for (Column column : COLUMNS.getOrDefault(player.serverLevel(), List.of())) {
            if (column.followingPlayer && player.getUUID().equals(column.followTargetId)) {
                column.publishFollowConstraint();
            }
        }
    }

    /**
     * When the puppet is removed, the follow constraints of columns tracking the player are
     * cleared by formation id rather than republished.
     */
    public static void puppetRemoved(ServerPlayer player, BaseCombatEntity puppet) {
        for (Column column : COLUMNS.getOrDefault(player.serverLevel(), List.of())) {
            if (column.followingPlayer && player.getUUID().equals(column.followTargetId)) {
                MarchFollowConstraint.clear(column.formationId);
            }
        }
    }

    // Columns with the same controller, follow target and domain are folded into one host column.
    private static void mergeFollowing(ServerLevel level) {
        // Keyed by controller, follow target and naval flag; the first eligible column for a key
        // becomes the host.
        Map<String, Column> hosts = new HashMap<>();
        // Iterates over a copy so the level's list can change during the loop without breaking
        // iteration.
        for (Column column : new ArrayList<>(COLUMNS.getOrDefault(level, List.of()))) {
            // Columns that are inactive, held, not following, or have only suspended groups
            // neither host nor get merged.
            if (!column.active || column.held || !column.followingPlayer || column.followTargetId == null
                    || column.selectionGroups.values().stream().allMatch(group -> group.suspended)) {
                continue;
            }
            String key = column.controllerId + ":" + column.followTargetId + ":" + column.naval();
            Column host = hosts.putIfAbsent(key, column);
            // putIfAbsent returns null for the first column with a key. Later columns merge into
            // the host unless that would make the host follow a chain back into its own members.
            if (host == null || host == column || followWouldCycle(host, column.followTargetId)) {
                continue;
            }
            // Moved members are reset to unjoined, with no join route, a fresh lane and a join
            // attempt time of 0, so they rejoin the host's formation from the start.
            for (Member member : column.members) {
                member.column = host;
                member.joined = false;
                member.joiningRoute = null;
                member.resetLane();
                member.nextJoinAttempt = 0;
                host.members.add(member);
            }
            host.selectionGroups.putAll(column.selectionGroups);
            host.navalRoster.merge(column.navalRoster);
            // The source's members and groups are cleared before close, so close sees an empty
            // column.
            column.members.clear();
            column.selectionGroups.clear();
            column.close();
            host.membersChanged();
            // The route is rebuilt only when refreshClearance reports a change.
            if (host.refreshClearance()) {
                host.rebuildForTraversalChange();
            }
        }
    }

    /**
     * Closes every column the selection commands and returns the selection widened with all
     * members of those columns, each listed once. Army columns also have their march destination
     * cleared in ArmyManager.
     */
    public static List<BaseCombatEntity> dissolveSelected(ServerPlayer player,
                                                          List<BaseCombatEntity> selection) {
        ArmyManager.get(player.server).beginTemporaryControl(player, selection);
        List<BaseCombatEntity> expanded = new ArrayList<>(selection);
        for (Column column : commandColumns(player, selection)) {
            for (Member member : column.members) {
                if (!expanded.contains(member.unit)) {
                    expanded.add(member.unit);
                }
            }
            if (column.armyId != null) {
                ArmyManager.get(player.server).clearMarchDestination(player, column.armyId);
            }
            column.close();
        }
        return expanded;
    }

    /**
     * Brings the army's column in line with the current leader, units and destination. It returns
     * at once if the leader is not in a server level. A column whose army group is manual is only
     * trimmed and topped up. Otherwise columns for the army in other levels are closed, and a
     * column with another owner or leader is replaced. Members that are no longer eligible are
     * released, new eligible units are cleared and added, and the destination or idle anchor is
     * applied.
     */
    public static void syncArmy(UUID armyId, UUID owner, LivingEntity leader,
                                List<BaseCombatEntity> units, Vec3 destination) {
        if (!(leader.level() instanceof ServerLevel level)) {
            return;
        }
        for (BaseCombatEntity unit : units) {
            // One unit failing restorePendingMarchState ends the whole sync, even after earlier
            // units have already been processed.
            if (!unit.restorePendingMarchState()) {
                return;
            }
        }
        Column commanded = armyColumn(armyId);
        if (commanded != null && commanded.level == level && commanded.selectionGroups.values().stream().anyMatch(
                group -> armyId.equals(group.army) && group.manual)) {
            commanded.lastArmySync = level.getGameTime();
            // The first group tagged with the army is the one trimmed and filled; orElseThrow
            // cannot fail because the enclosing check found such a group.
            SelectionGroup group = commanded.selectionGroups.values().stream()
                    .filter(value -> armyId.equals(value.army))
                    .findFirst()
                    .orElseThrow();
            // Group members missing from units are released and halted, and those still commanded
            // also lose their commanded goals.
            boolean removed = commanded.members.removeIf(member -> {
                if (member.selectionGroup != group || units.contains(member.unit)) {
                    return false;
                }
                member.releaseFormation();
                member.active = false;
                member.goal.releaseMovementSpeed();
                if (member.stillCommanded()) {
                    member.halt();
                    member.unit.clearCommandedGoals();
                }
                return true;
            });
            if (removed) {
                commanded.membersChanged();
            }
            // A unit is added only if it is not a puppet, is alive and not removed, is in this
            // level and owned by owner, is in no column, and has no formation group.
            for (BaseCombatEntity unit : units) {
                if (unit instanceof IPuppet || !unit.isAlive() || unit.isRemoved()
                        || unit.level() != level || !owner.equals(unit.getOwnerUUID())
                        || contains(unit) || unit.getFormationGroupId() != null) {
                    continue;
                }
                // putIfAbsent leaves an existing registration of the group untouched.
                commanded.selectionGroups.putIfAbsent(group.id, group);
                Member member = new Member(commanded, unit, group);
                commanded.members.add(member);
                member.restoreGoal();
                commanded.membersChanged();
            }
            return;
        }
        // Columns for this army in any other level are closed and removed, so the army keeps
        // columns only in its leader's level.
        for (Map.Entry<ServerLevel, List<Column>> entry : COLUMNS.entrySet()) {
            if (entry.getKey() != level) {
                entry.getValue().removeIf(column -> {
                    if (!armyId.equals(column.armyId)) {
                        return false;
                    }
                    column.close();
                    return true;
                });
            }
        }
        List<Column> columns = COLUMNS.computeIfAbsent(level, ignored -> new ArrayList<>());
        Column target = columns.stream()
                .filter(column -> column.active && armyId.equals(column.armyId))
                .findFirst()
                .orElse(null);
        // A column owned by another player or led by a different leader is discarded rather than
        // re-led.
        if (target != null && (!target.playerId.equals(owner) || !target.leaderId.equals(leader.getUUID()))) {
            target.close();
            columns.remove(target);
            target = null;
        }
        // distinct drops duplicates, so a unit listed twice is handled once.
        List<BaseCombatEntity> eligible = units.stream()
                .filter(unit -> !(unit instanceof IPuppet)
                        && unit.isAlive()
                        && !unit.isRemoved()
                        && unit.level() == level
                        && owner.equals(unit.getOwnerUUID()))
                .distinct()
                .toList();
        if (target != null) {
            // Unlike the manual path, released members here are only halted and keep their other
            // commanded goals.
            boolean removed = target.members.removeIf(member -> {
                if (eligible.contains(member.unit)) {
                    return false;
                }
                member.releaseFormation();
                member.active = false;
                member.goal.releaseMovementSpeed();
                if (member.stillCommanded()) {
                    member.halt();
                }
                return true;
            });
            if (removed) {
                target.membersChanged();
            }
        }
        Column existing = target;
        // Units the army has overridden, and units already in the column, are not re-added.
        List<BaseCombatEntity> additions = eligible.stream()
                .filter(unit -> existing == null
                        || (!existing.armyOverrides.contains(unit.getUUID())
                        && existing.members.stream().noneMatch(member -> member.unit == unit)))
                .toList();
        // Combat strategy is normalized over old and new members together, seeded with the first
        // existing member's attack strategy, or null for a new column.
        if (!additions.isEmpty()) {
            List<BaseCombatEntity> regrouped = new ArrayList<>(additions);
            if (target != null) {
                target.members.forEach(member -> regrouped.add(member.unit));
            }
            FormationCombatStrategy.normalizeAtGrouping(regrouped,
                    target != null && !target.members.isEmpty()
                            ? target.members.get(0).unit.getAttackStrategy() : null);
        }
        // Newcomers lose their pathing tasks, follow targets, commanded goals and patrol points
        // before joining; galleys clear only their own commanded goals.
        PathingTaskManagerRegistry.getInstance().clearTasksForEntities(additions);
        for (BaseCombatEntity unit : additions) {
            unit.clearFollowTargets();
            if (unit instanceof AbstractGalleyEntity ship) {
                ship.clearOwnCommandedGoals();
            } else {
                unit.clearCommandedGoals();
            }
            unit.clearPatrolPoints();
        }
        // A new column gets each member's goal added at priority 1, while an existing column takes
        // newcomers through addMembers.
        if (target == null && !additions.isEmpty()) {
            target = new Column(leader, owner, armyId, additions);
            columns.add(target);
            for (Member member : target.members) {
                member.unit.addCustomGoal(1, member.goal);
            }
        } else if (target != null && !additions.isEmpty()) {
            target.addMembers(leader, additions);
        }
        if (target != null) {
            if (!additions.isEmpty()) {
                FormationCombatStrategy.rememberFormation(target.members.stream()
                        .map(member -> member.unit).toList(), true);
            }
            target.lastArmySync = level.getGameTime();
            target.autonomous = ArmyManager.get(level.getServer()).isAutonomousArmy(armyId);
            // This runs only on the change into idle, because armyIdle is updated afterwards. The
            // leader's long-distance pathing position becomes the idle anchor and the main search
            // is cancelled.
            if (destination == null && !target.armyIdle) {
                target.idleAnchor = SableEntityRotationCompat.getLongDistancePathingPosition(leader);
                target.cancelMainSearch();
            }
            target.armyIdle = destination == null;
            // A changed destination is set with the column's current attack-move flag. With no
            // destination given and none remembered, the leader's position is set instead.
            // Example: with destination null and armyDestination already set, only armyIdle
            // changes.
            if (destination != null && !destination.equals(target.armyDestination)) {
                target.setDestination(destination, false, target.attackMove, false);
            } else if (target.armyDestination == null) {
                target.setDestination(SableEntityRotationCompat.getLongDistancePathingPosition(leader),
                        false, false, false);
            }
        }
    }

    /**
     * Scans every level and returns the first active column holding a group of the army.
     * IdentityHashMap gives no iteration order, so if several match, which one is returned is not
     * defined.
     */
    private static Column armyColumn(UUID armyId) {
        return COLUMNS.values().stream()
                .flatMap(Collection::stream)
                .filter(column -> column.active
                        && column.selectionGroups.values().stream().anyMatch(
                        group -> armyId.equals(group.army)))
                .findFirst()
                .orElse(null);
    }

    /**
     * Gathers the ids of the army's groups in its column and returns what splitGroups gives for
     * them, or null when the army has no column.
     */
    private static Column separateArmy(UUID armyId) {
        Column column = armyColumn(armyId);
        if (column == null) {
            return null;
        }
        Set<UUID> groups = new HashSet<>();
        for (SelectionGroup group : column.selectionGroups.values()) {
            if (armyId.equals(group.army)) {
                groups.add(group.id);
            }
        }
        return splitGroups(column, groups);
    }

    /**
     * Refreshes lastArmySync. On the first borrow, a patrolling or idle column is held, its patrol
     * search is cancelled, and the column becomes temporarily controlled, non-autonomous and not
     * idle. Later borrows only refresh the sync time. Returns false when the army has no column.
     */
    public static boolean borrowArmyMarch(UUID armyId) {
        Column column = armyColumn(armyId);
        if (column == null) {
            return false;
        }
        column.lastArmySync = column.level.getGameTime();
        if (!column.temporaryControl) {
            if (column.localPatrol || column.armyIdle) {
                column.hold();
            }
            column.cancelPatrolSearch();
            column.temporaryControl = true;
            column.autonomous = false;
            column.armyIdle = false;
        }
        return true;
    }

    /**
     * The tests run in order and the first match wins. Example: a column with a route, no
     * destinations and every member parked reports "idle" if routeReachedTarget is set, else
     * "blocked".
     */
    public static String armyStatus(UUID armyId) {
        Column column = armyColumn(armyId);
        if (column == null) {
            return "loading";
        }
        if (column.localPatrol && !column.armyIdle) {
            return "loading";
        }
        if (column.armyId != null && column.route == null) {
            return "loading";
        }
        if (column.members.stream().anyMatch(member ->
                member.participating() && !member.joined)) {
            return "joining";
        }
        if (!column.destinations.isEmpty()) {
            return "marching";
        }
        if (!column.members.isEmpty() && column.members.stream().allMatch(member -> member.parked)) {
            return column.routeReachedTarget ? "idle" : "blocked";
        }
        if (column.paused) {
            return "blocked";
        }
        return column.route == null ? "loading" : "marching";
    }

    /**
     * Gives the army's groups a column of their own and clears all player-issued state: following,
     * queued orders and tokens, overrides, destinations, attack move, surface direction and army
     * destination. commandIdentity gets a fresh Object distinct from any earlier one. Then the
     * leader route is reset and the members resume.
     */
    public static void renewArmyOrder(UUID armyId) {
        Column column = separateArmy(armyId);
        if (column == null) {
            return;
        }
        MarchFollowConstraint.clear(column.formationId);
        column.armyId = armyId;
        column.followingPlayer = false;
        column.followTargetId = null;
        column.selectionGroups.values().forEach(group -> {
            group.manual = false;
            group.pending.clear();
            group.tokens.clear();
        });
        column.armyOverrides.clear();
        column.destinations.clear();
        column.attackMove = false;
        column.manualSurfaceDirection = false;
        column.armyDestination = null;
        column.commandIdentity = new Object();
        column.resetLeaderRoute();
        column.resumeMembers();
    }

    public static boolean hasArmy(UUID armyId) {
        return armyColumn(armyId) != null;
    }

    /**
     * Closes the column separateArmy returns for the army's groups; does nothing when the army has
     * none.
     */
    public static void stopArmy(UUID armyId) {
        Column column = separateArmy(armyId);
        if (column != null) {
            column.close();
        }
    }

    /**
     * Returns the largest active non-army column that is in the first selected unit's domain,
     * controlled by the player, and made up only of selected units. An empty selection matches
     * nothing.
     */
    private static Column findColumn(ServerPlayer player,
                                     List<BaseCombatEntity> selected,
                                     List<Column> columns) {
        return columns.stream()
                .filter(column -> column.active && column.armyId == null
                        && !selected.isEmpty() && column.sameDomain(selected.get(0))
                        && column.controllerId.equals(player.getUUID())
                        && !column.members.isEmpty()
                        && column.members.stream().allMatch(
                        member -> selected.contains(member.unit)))
                .max(Comparator.comparingInt(column -> column.members.size()))
                .orElse(null);
    }

    /**
     * Readies every column touched by the expanded selection for an order from elsewhere. Army
     * destinations are cleared in ArmyManager unless the column is under temporary control. Every
     * group becomes manual and suspended, with its queues dropped. The column loses its army link,
     * following, destinations and route.
     */
    public static List<BaseCombatEntity> beforeExternalCommand(ServerPlayer player,
                                                               List<BaseCombatEntity> selection) {
        List<BaseCombatEntity> expanded = expandSelection(player, selection);
        for (Column column : commandColumns(player, expanded)) {
            for (SelectionGroup group : column.selectionGroups.values()) {
                if (group.army != null && !column.temporaryControl) {
                    ArmyManager.get(player.server).clearMarchDestination(player, group.army);
                }
                group.manual = true;
            }
            column.armyId = null;
            column.armyIdle = false;
            column.autonomous = false;
            MarchFollowConstraint.clear(column.formationId);
            column.followingPlayer = false;
            column.followTargetId = null;
            column.armyDestination = null;
            column.travelOrdered = false;
            column.destinations.clear();
            column.resetLeaderRoute();
            for (SelectionGroup group : column.selectionGroups.values()) {
                group.suspended = true;
                group.pending.clear();
                group.tokens.clear();
                // restoredAt lands one tick after the current game time.
                group.restoredAt = column.level.getGameTime() + 1L;
            }
            // Naval orders are remembered only after all of the column's state above has been
            // cleared.
            column.rememberNavalOrders();
        }
        return expanded;
    }

}
