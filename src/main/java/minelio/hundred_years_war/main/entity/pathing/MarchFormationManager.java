/*
 * Keeps per-level lists of march columns and carries a unit's place in them across save and load
 * through NBT tags. saveMember finds the active column that holds a unit and writes its selection
 * group, leader, column flags, destinations, queued group orders, goal queue and naval roster
 * data. restoreMember reads that tag when the unit comes back, then finds or builds the matching
 * column and selection group. It applies column and group state only from a save at least as
 * recent as the one already applied. saveCommandQueue and restoreCommandQueue turn the goal queue
 * into tags and back, sharing one DeferredMarchOrderGoal.Order per token within a group, while
 * ignoresCollision lets marching units or the vehicles they steer pass through each other.
 */
package minelio.hundred_years_war.main.entity.pathing;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.army.ArmyIdleMovement;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.CastleGateMeleeAttackGoal;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.goals.ManualFollowOrderGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.NavyMoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.RestoredMarchAttackGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyDeckNavigator;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;
import minelio.hundred_years_war.main.entity.utils.FormationCombatStrategy;
import minelio.hundred_years_war.main.entity.utils.FormationManager;
import minelio.hundred_years_war.main.entity.utils.ManualOrderAdmission;
import minelio.hundred_years_war.main.entity.utils.ManualSurfaceMovement;
import minelio.hundred_years_war.main.entity.utils.MarchIntent;
import minelio.hundred_years_war.main.entity.utils.PathingTaskManagerRegistry;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.selection.SelectionSystem;
import minelio.hundred_years_war.main.utils.FreecamStateManager;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.PuppetManager;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class MarchFormationManager {
    // Active march columns, keyed by the level they move in.
    /**
     * Columns per level, keyed by the identity of the ServerLevel object; restoreMember creates a
     * level's list on demand, and saveMember reads with an empty default, so a level with no list
     * saves nothing.
     *
     * IdentityHashMap compares levels by reference. Each level's list can also hold inactive
     * columns, so every lookup below filters on column.active.
     *
     * Keyed by level identity; a level's entry is removed at the end of tickWorld once its list is
     * empty.
     */
    private static final Map<ServerLevel, List<Column>> COLUMNS = new IdentityHashMap<>();
    /**
	 * Keyed by order id in insertion order, so activations run oldest first; queuing the same id
	 * again replaces the request but keeps its place.
	 */
	private static final Map<ServerLevel, Map<UUID, DeferredActivation>> DEFERRED =
            new IdentityHashMap<>();

    private static final double JOIN_DISTANCE = 0.45;
    private record DeferredActivation(BaseCombatEntity unit,
            DeferredMarchOrderGoal.Order order) {
    }

    private MarchFormationManager() {
    }

    /**
     * Maps both entities to their combat members and compares the heads of their goal queues; it
     * only returns true when both heads are MarchFormationGoal instances and the first reports
     * ignoresEntryCollision against the second. Two bodies that resolve to the same unit, such as
     * a rider and the mount it steers, never count, and the check calls ignoresEntryCollision in
     * one direction only.
     */
    public static boolean ignoresCollision(Entity first, Entity second) {
        BaseCombatEntity firstMember = collisionMember(first);
        BaseCombatEntity secondMember = collisionMember(second);
        if (firstMember == null || secondMember == null
         || firstMember == secondMember) {
            return false;
        }
        PrioritizedGoal firstGoal = firstMember.getGoalQueue().peek();
        PrioritizedGoal secondGoal = secondMember.getGoalQueue().peek();

        return firstGoal != null && secondGoal != null
                && firstGoal.goal instanceof MarchFormationGoal firstMarch
                && secondGoal.goal instanceof MarchFormationGoal secondMarch
                && firstMarch.ignoresEntryCollision(secondMarch);
    }

    /**
     * Resolves the unit that owns a body's collision: the entity itself when it is a combat unit,
     * else the controlling passenger whose collision size target is this body, else the first such
     * passenger; null when none match.
     */
    private static BaseCombatEntity collisionMember(Entity body) {
        if (body instanceof BaseCombatEntity member) {
            return member;
        }
        if (body.getControllingPassenger() instanceof BaseCombatEntity rider
         && rider.getCollisionSizeTarget() == body) {
            return rider;
        }
        // A passenger whose collision size is taken from this vehicle counts as the member.
        for (Entity passenger : body.getPassengers()) {
            if (passenger instanceof BaseCombatEntity seat
             && seat.getCollisionSizeTarget() == body) {
                return seat;
            }
        }
        return null;
    }

    /**
     * The three-argument form leaves followTarget null.
     *
     * position is null for follow markers, and followTarget is null for point markers.
     */
    public record MarchCommand(Object identity, BlockPos position, boolean attack, Entity followTarget) {
        public MarchCommand(Object identity, BlockPos position, boolean attack) {
            this(identity, position, attack, null);
        }
    }

    // A set of units that were ordered together, optionally on behalf of an army.
    /**
     * One set of units commanded together inside a column, stored in the column's selectionGroups
     * under its id; several groups can share one column.
     *
     * A set of units commanded together inside a column. Its id is the key that splitGroups,
     * selectedGroups and per-group order queuing all use. manual is set to true when a player
     * takes over a column that belonged to an army.
     *
     * tokens and pending hold the group's queued orders; suspended and routeContinuationToken are
     * set when members yield to a queued order and are cleared when the deferred order is carried
     * out.
     *
     * A subset of a column's members that share queued orders. The pending deque holds the orders,
     * and tokens maps each order token to the one DeferredMarchOrderGoal.Order that all members of
     * the group reuse.
     *
     * A set of units selected together under one owner and optional army; members point back to
     * it, and it carries deferred order tokens and pending march orders that are cleared whenever
     * the group is re-adopted by addMembers.
     *
     * A selection group identified by its own id, its army and its owner; close passes owner and
     * id to the naval state to cancel that group's naval orders.
     */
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
         * Starts at Long.MIN_VALUE, so the first save restored into a new group always passes the
         * SavedAt comparison in restoreMember.
         *
         * Starts at Long.MIN_VALUE; beforeExternalCommand sets it to one tick past the current
         * game time.
         *
         * Starts at Long.MIN_VALUE and is set to the next game tick whenever the column takes a
         * new command or queues an order for this group.
         *
         * Starts at Long.MIN_VALUE, a value below any game time.
         *
         * Starts at the smallest long, so it compares as earlier than any real game time until it
         * is set.
         */
        private long restoredAt = Long.MIN_VALUE;
        /**
         * Set from the command revision of the saved naval snapshot in rememberNavalOrder.
         */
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
        /**
         * Cleared on every route reset; while all groups are suspended and any of them still holds
         * one, tick keeps the current route instead of resetting it, and a general without command
         * in player mode is not treated as gone while its group holds one.
         */
        private UUID routeContinuationToken;
        /**
         * One Order object per token id: members restored with the same token get the same
         * instance through computeIfAbsent, so fields saved by later members for a known token are
         * ignored.
         *
         * Always cleared together with pending whenever the group's queued orders are dropped.
         */
        private final Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        /**
         * Queued group orders, saved as GroupOrders; each entry may lack a position when it is a
         * follow or hold order.
         *
         * Queued march orders for this group; renewArmyOrder and beforeExternalCommand empty it.
         */
        private final Deque<Column.MarchOrder> pending = new ArrayDeque<>();

        private SelectionGroup(UUID id, UUID army, UUID owner) {
            this.id = id;
            this.army = army;
            this.owner = owner;
        }
    }

    private static final double FOLLOW_DISTANCE = 2.5;

    /**
     * Returns null when the unit sits in no active column of its level; the cast means it expects
     * a server-side level.
     */
    public static CompoundTag saveMember(BaseCombatEntity unit) {
        for (Column column : COLUMNS.getOrDefault((ServerLevel) unit.level(), List.of())) {
            if (!column.active) {
                continue;
            }
            for (Member member : column.members) {
                if (member.unit != unit) {
                    continue;
                }
                CompoundTag tag = new CompoundTag();
                tag.putUUID("Formation", member.selectionGroup.id);
                tag.putUUID("Owner", member.selectionGroup.owner);
                tag.putUUID("Controller", column.controllerId);
                // The group's general leads; without one the player is the leader.
                tag.putUUID("Leader", column.members.stream()
                        .filter(other -> other.selectionGroup == member.selectionGroup && other.isGeneral())
                        .map(other -> other.unit.getUUID())
                        .findFirst().orElse(column.playerId));
                if (member.selectionGroup.army != null) {
                    tag.putUUID("Army", member.selectionGroup.army);
                }
                tag.putBoolean("Manual", member.selectionGroup.manual);
                tag.putBoolean("Suspended", member.selectionGroup.suspended);
                // Naval columns store the unit's index in the roster order, others its index in
                // the member list; restoreMember sorts members by this value after every restore.
                tag.putInt("Rank", column.naval() ? column.navalRoster.order().indexOf(unit.getUUID())
                        : column.members.indexOf(member));
                // Game time of the save; restoreMember applies column and group state only when
                // this is not older than the save it applied last.
                tag.putLong("SavedAt", column.level.getGameTime());
                tag.putBoolean("Follow", column.followingPlayer);
                tag.putBoolean("Held", column.held);
                tag.putBoolean("Attack", column.attackMove);
                tag.putBoolean("ManualSurfaceDirection", column.manualSurfaceDirection);
                if (column.followTargetId != null) {
                    tag.putUUID("FollowTarget", column.followTargetId);
                }
                tag.putBoolean("Map", column.mapDestination);
                tag.putBoolean("Commanded", member.stillCommanded());
                if (column.armyDestination != null) {
                    tag.put("Destination", savePosition(column.armyDestination));
                }
                ListTag orders = new ListTag();
                for (Column.MarchOrder order : column.destinations) {
                    CompoundTag next = savePosition(order.position());
                    next.putBoolean("Attack", order.attack());
                    orders.add(next);
                }
                tag.put("Orders", orders);
                ListTag pending = new ListTag();
                for (Column.MarchOrder order : member.selectionGroup.pending) {
                    // Position-less orders get no X/Y/Z keys, which restoreMember detects with
                    // contains("X").
                    CompoundTag next = order.position() == null ? new CompoundTag() : savePosition(order.position());
                    next.putBoolean("Attack", order.attack());
                    next.putBoolean("Hold", order.hold());
                    next.putUUID("Token", order.token());
                    if (order.followTarget() != null) {
                        next.putUUID("FollowTarget", order.followTarget());
                    }
                    pending.add(next);
                }
                tag.put("GroupOrders", pending);
                tag.put("CommandQueue", saveCommandQueue(member));
                // Roster ids and both revisions let MarchNavalState reconcile hulls that load at
                // different times.
                if (column.naval()) {
                    ListTag expected = new ListTag();
                    for (UUID id : column.navalRoster.members(member.selectionGroup.id)) {
                        CompoundTag hull = new CompoundTag();
                        hull.putUUID("Unit", id);
                        expected.add(hull);
                    }
                    tag.put("NavalMembers", expected);
                    tag.putLong("NavalRosterRevision", column.navalRoster.revision(member.selectionGroup.id));
                    tag.putLong("NavalCommandRevision", member.selectionGroup.navalCommandRevision);
                }
                return tag;
            }
        }
        return null;
    }

    /**
     * Returns false only when the restore cannot happen yet: not a server level, reference entity
     * missing, dead or in another level, no naval authority, or an outdated naval command without
     * a loaded current holder. Every other path returns true, including those that drop the
     * formation or leave the unit untouched.
     */
    public static boolean restoreMember(BaseCombatEntity unit, net.minecraft.nbt.CompoundTag tag) {
        if (!(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        // Puppets always leave the formation on load.
        if (unit instanceof IPuppet) {
            unit.clearFormationGroup();
            unit.setFormationType("none");
            return true;
        }
        // Units not in a march formation, already placed in a column, or whose current group id
        // differs from the saved Formation id are left as they are.
        if (!"march".equals(unit.getFormationType()) || unit.getFormationGroupId() == null) {
            return true;
        }
        if (contains(unit)) {
            return true;
        }
        if (!tag.hasUUID("Owner") || !tag.hasUUID("Formation")
         || !unit.getFormationGroupId().equals(tag.getUUID("Formation"))) {
            return true;
        }

        UUID owner = tag.getUUID("Owner");
        // Controller falls back to the owner; army is null for a save without one.
        UUID controller = tag.hasUUID("Controller") ? tag.getUUID("Controller") : owner;
        UUID army = tag.hasUUID("Army") ? tag.getUUID("Army") : null;
        if (army != null && ArmyManager.get(level.getServer()).isAutonomousArmy(army)) {
            // Members of an autonomous army leave the march formation instead of being restored.
            unit.clearFormationGroup();
            unit.setFormationType("none");
            unit.setCommandHold(false);
            return true;
        }
        UUID leader = tag.hasUUID("Leader") ? tag.getUUID("Leader") : owner;
        // An army group that is neither manual nor following uses the saved leader entity, which
        // saveMember sets to a general or the player; otherwise the online controlling player is
        // the reference.
        Entity referenceEntity = army != null && !tag.getBoolean("Manual") && !tag.getBoolean("Follow")
                ? level.getEntity(leader) : level.getServer().getPlayerList().getPlayer(controller);
        LivingEntity reference = referenceEntity instanceof LivingEntity living ? living : null;
        if (reference == null || reference.level() != level || !reference.isAlive()) {
            return false;
        }
        // A player who no longer controls the unit gets no restore, but the call still counts as
        // handled.
        if (reference instanceof ServerPlayer player
         && !ServerRelationHelper.hasControlOver(player, unit)) {
            return true;
        }

        UUID id = tag.getUUID("Formation");
        List<Column> columns = COLUMNS.computeIfAbsent(level, ignored -> new ArrayList<>());
        // A column matches only when it is active, in the unit's domain, holds this group id and
        // that group has the same owner.
        Column column = columns.stream()
                .filter(candidate -> candidate.active && candidate.sameDomain(unit)
                        && candidate.selectionGroups.containsKey(id)
                        && candidate.selectionGroups.get(id).owner.equals(owner))
                .findFirst().orElse(null);
        // Missing revisions read as 0; getLong also yields 0 for an absent NavalCommandRevision
        // key.
        long navalRevision = tag.contains("NavalRosterRevision") ? tag.getLong("NavalRosterRevision") : 0L;
        long commandRevision = tag.getLong("NavalCommandRevision");
        MarchNavalState.Snapshot navalState = null;
        boolean currentNavalCommand = true;
        // Galleys rebuild the expected hull list from the save, add themselves, and let
        // MarchNavalState decide; a cancelled group or a list that excludes this hull drops the
        // unit's formation.
        if (unit instanceof AbstractGalleyEntity) {
            List<UUID> expected = new ArrayList<>();
            ListTag saved = tag.getList("NavalMembers", Tag.TAG_COMPOUND);
            for (int i = 0; i < saved.size(); i++) {
                if (saved.getCompound(i).hasUUID("Unit")) {
                    expected.add(saved.getCompound(i).getUUID("Unit"));
                }
            }
            if (!expected.contains(unit.getUUID())) {
                expected.add(unit.getUUID());
            }
            MarchNavalState authority = MarchNavalState.get(level.getServer());
            if (authority == null) {
                return false;
            }
            navalState = authority.observe(owner, id, navalRevision, commandRevision, expected);
            if (navalState.cancelled() || !navalState.expected().contains(unit.getUUID())) {
                unit.clearFormationGroup();
                unit.setFormationType("none");
                return true;
            }
            currentNavalCommand = commandRevision == navalState.commandRevision();
            // Example: saved command revision 3 with authority at 4 makes this false; the unit
            // then joins only a column whose group is already at 4 with a loaded member, and its
            // own column and group fields are not written.
            if (!currentNavalCommand) {
                // An outdated command revision is only restored into a group that already
                // holds the current revision and has a loaded member.
                if (column == null || column.selectionGroups.get(id).navalCommandRevision
                        != navalState.commandRevision()) {
                    return false;
                }
                SelectionGroup currentGroup = column.selectionGroups.get(id);
                boolean holderLoaded = column.members.stream().anyMatch(other -> other.selectionGroup == currentGroup
                        && other.unit.isAlive() && !other.unit.isRemoved()
                        && other.unit.level() == level
                        && currentGroup.id.equals(other.unit.getFormationGroupId()));
                if (!holderLoaded) {
                    return false;
                }
            }
        }
        // True for a galley when no column exists yet or its saved revision is above the group's,
        // letting it override even with an older SavedAt.
        boolean newerNavalCommand = navalState != null && (column == null
                || commandRevision > column.selectionGroups.get(id).navalCommandRevision);
        final Member member;
        if (column == null) {
            // Another column already uses the saved id as its runtime id.
            UUID runtimeId = columns.stream().anyMatch(candidate -> candidate.formationId.equals(id))
                    ? UUID.randomUUID() : id;
            column = new Column(reference, owner, army, List.of(), runtimeId);
            SelectionGroup restoredGroup = new SelectionGroup(id, army, owner);
            column.selectionGroups.put(id, restoredGroup);
            member = new Member(column, unit, restoredGroup);
            column.members.add(member);
            columns.add(column);
        } else {
            member = new Member(column, unit, column.selectionGroups.get(id));
            column.members.add(member);
        }

        // Example: a column last restored from a save at tick 1000 ignores a non-naval save from
        // tick 990 but takes one from tick 1000 or later.
        if (currentNavalCommand && (newerNavalCommand || tag.getLong("SavedAt") >= column.restoredAt)) {
            column.restoredAt = tag.getLong("SavedAt");
            column.leaderId = leader;
            column.controllerId = controller;
            column.followingPlayer = tag.getBoolean("Follow");
            column.held = tag.getBoolean("Held");
            column.attackMove = tag.getBoolean("Attack");
            column.manualSurfaceDirection = tag.getBoolean("ManualSurfaceDirection");
            // A following column without a saved target follows the owner.
            column.followTargetId = column.followingPlayer
                    ? (tag.hasUUID("FollowTarget") ? tag.getUUID("FollowTarget") : owner) : null;
            column.mapDestination = tag.getBoolean("Map");
            column.armyDestination = tag.contains("Destination", Tag.TAG_COMPOUND)
                    ? loadPosition(tag.getCompound("Destination")) : null;
            // Travel counts as ordered only when the column is not held, not following, and has a
            // destination.
            column.travelOrdered = !column.held && !column.followingPlayer && column.armyDestination != null;
            column.destinations.clear();
            ListTag orders = tag.getList("Orders", Tag.TAG_COMPOUND);
            // Reads at most MAX_COMMAND_ORDERS entries; entries with non-finite coordinates are
            // dropped by loadPosition.
            for (int i = 0; i < Math.min(MAX_COMMAND_ORDERS, orders.size()); i++) {
                CompoundTag order = orders.getCompound(i);
                Vec3 position = loadPosition(order);
                if (position != null) {
                    column.destinations.addLast(new Column.MarchOrder(position,
                            order.getBoolean("Attack")));
                }
            }
        }
        // Group state is only taken from a save that is not older than the one already restored.
        boolean currentGroupState = currentNavalCommand
                && (newerNavalCommand || tag.getLong("SavedAt") >= member.selectionGroup.restoredAt);
        if (navalState != null) {
            column.navalRoster.restore(id, navalState.expected(), navalState.revision());
            member.selectionGroup.navalCommandRevision = navalState.commandRevision();
        }
        if (currentGroupState) {
            member.selectionGroup.restoredAt = tag.getLong("SavedAt");
            // A column following the player always makes the group manual.
            member.selectionGroup.manual = tag.getBoolean("Manual") || column.followingPlayer;
            member.selectionGroup.suspended = tag.getBoolean("Suspended");
            member.selectionGroup.pending.clear();
            ListTag pending = tag.getList("GroupOrders", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(MAX_COMMAND_ORDERS, pending.size()); i++) {
                CompoundTag order = pending.getCompound(i);
                UUID follow = order.hasUUID("FollowTarget") ? order.getUUID("FollowTarget") : null;
                Vec3 position = order.contains("X") ? loadPosition(order) : null;
                // An order survives only with a position, a follow target or the hold flag; one
                // without a token gets a new random token, so it never matches an existing shared
                // Order.
                if (position != null || follow != null || order.getBoolean("Hold")) {
                    member.selectionGroup.pending.addLast(new Column.MarchOrder(position,
                            order.getBoolean("Attack"), follow, order.getBoolean("Hold"),
                            order.hasUUID("Token") ? order.getUUID("Token") : UUID.randomUUID()));
                }
            }
        }
        if (member.selectionGroup.manual) {
            // Manual groups detach the column from its army.
            column.armyId = null;
        }
        column.lastArmySync = level.getGameTime();
        member.savedRank = tag.getInt("Rank");
        if (column.naval()) {
            List<UUID> order = column.navalRoster.order();
            // Re-sorting on every restore puts members in saved order whatever order they load in;
            // in naval columns a unit missing from the roster gets index -1 and goes first.
            column.members.sort(Comparator.comparingInt(
                    value -> order.indexOf(value.unit.getUUID())));
        } else {
            column.members.sort(Comparator.comparingInt(value -> value.savedRank));
        }
        column.membersChanged();
        if (currentGroupState) {
            restoreCommandQueue(member, tag);
        } else {
            // Take the command queue from a loaded peer of the same group instead of the outdated save.
            Member representative = column.members.stream()
                    .filter(other -> other != member && other.selectionGroup == member.selectionGroup
                            && other.unit.isAlive() && !other.unit.isRemoved())
                    .findFirst().orElse(null);
            CompoundTag current = new net.minecraft.nbt.CompoundTag();
            if (representative != null) {
                current.put("CommandQueue", saveCommandQueue(representative));
            } else {
                current.putBoolean("Commanded", !member.selectionGroup.suspended);
            }
            restoreCommandQueue(member, current);
        }
        if (column.held) {
            unit.setCommandHold(true);
        }
        debug("restore owner={} unit={} formation={} rank={} follow={} held={} destination={}",
                owner, unit.getUUID(), id, member.savedRank, column.followingPlayer, column.held,
                column.armyDestination);
        return true;
    }

    /**
     * Logs only when march debugging is switched on, with a fixed prefix.
     */
    private static void debug(String message, Object... args) {
        if (HywLogger.ENABLE_MARCH_DEBUG) {
            HywLogger.LOGGER.info("March | " + message, args);
        }
    }

    /**
     * Caps saved goal queues and the restored destination, group order and queue lists.
     */
    private static final int MAX_COMMAND_ORDERS = 256;

    /**
     * Walks the goal queue in iteration order and writes one tag per entry. The march goal is
     * recognised by identity with the member's goal, and attack goals whose marker is missing or
     * dead are skipped. The first entry of any other kind ends the list. Example: [march, attack
     * on dead target, other goal, deferred] saves as [march].
     */
    private static ListTag saveCommandQueue(Member member) {
        ListTag queue = new ListTag();
        for (PrioritizedGoal entry : member.unit.getGoalQueue()) {
            if (queue.size() >= MAX_COMMAND_ORDERS) {
                break;
            }
            net.minecraft.nbt.CompoundTag command = new net.minecraft.nbt.CompoundTag();
            command.putInt("Priority", entry.priority);
            if (entry.goal == member.goal) {
                command.putString("Type", "march");
            } else if (entry.goal instanceof DeferredMarchOrderGoal ordered) {
                DeferredMarchOrderGoal.Order order = ordered.getOrder();
                command.putString("Type", "deferred");
                command.putUUID("Token", order.id());
                command.putBoolean("Attack", order.attack());
                command.putBoolean("Hold", order.hold());
                if (order.position() != null) {
                    // BlockPos.asLong packs the block coordinates into one long, read back with
                    // BlockPos.of.
                    command.putLong("Position", order.position().asLong());
                }
                if (order.followTarget() != null) {
                    command.putUUID("FollowTarget", order.followTarget());
                }
            } else if (entry.goal instanceof TargetAttackGoal attack) {
                Entity target = attack.getCommandMarkerEntity();
                if (target == null || !target.isAlive()) {
                    continue;
                }
                command.putString("Type", "attack");
                command.putUUID("Target", target.getUUID());
            } else if (entry.goal instanceof RestoredMarchAttackGoal restored) {
                command.putString("Type", "attack");
                command.putUUID("Target", restored.getTargetId());
            } else {
                // Stop at the first goal that cannot be saved.
                return queue;
            }
            queue.add(command);
        }
        return queue;
    }

    /**
     * Clears commanded goals first so a second restore does not stack duplicates, then rebuilds
     * from CommandQueue when present, else from the Commanded flag.
     */
    private static void restoreCommandQueue(Member member, CompoundTag state) {
        member.unit.clearCommandedGoals();
        if (state.contains("CommandQueue", Tag.TAG_LIST)) {
            ListTag queue = state.getList("CommandQueue", Tag.TAG_COMPOUND);
            for (int i = 0; i < Math.min(MAX_COMMAND_ORDERS, queue.size()); i++) {
                CompoundTag command = queue.getCompound(i);
                // Priority is clamped to 1..10: a saved 0, or a missing key, becomes 1 and 15
                // becomes 10.
                int priority = Math.max(1, Math.min(10, command.getInt("Priority")));
                switch (command.getString("Type")) {
                case "march" -> member.unit.addCustomGoal(priority, member.goal);
                case "deferred" -> {
                    if (!command.hasUUID("Token")) {
                        // In an arrow-switch block this break leaves only the switch, so the loop
                        // skips this entry and continues.
                        break;
                    }
                    UUID id = command.getUUID("Token");
                    // Members of one group share the Order for a token; a known token keeps its
                    // existing fields.
                    DeferredMarchOrderGoal.Order order = member.selectionGroup.tokens.computeIfAbsent(id,
                            ignored -> new DeferredMarchOrderGoal.Order(id, member.selectionGroup.id,
                                    command.contains("Position") ? BlockPos.of(command.getLong("Position")) : null,
                                    command.getBoolean("Attack"),
                                    command.hasUUID("FollowTarget") ? command.getUUID("FollowTarget") : null,
                                    command.getBoolean("Hold")));
                    member.unit.addCustomGoal(priority, new DeferredMarchOrderGoal(member.unit, order));
                }
                case "attack" -> {
                    if (command.hasUUID("Target")) {
                        member.unit.addCustomGoal(priority, new RestoredMarchAttackGoal(member.unit,
                                command.getUUID("Target")));
                    }
                }
                // An unknown entry stops the restore of the remaining queue.
                default -> {
                    // Ends the whole method, so entries after an unknown type are not restored.
                    return;
                }
                }
            }
        } else if (state.getBoolean("Commanded")) {
            // Priority 3 under attack-move, otherwise 1; each pending group order then becomes a
            // deferred goal at priority 1.
            member.unit.addCustomGoal(member.column.attackMove ? 3 : 1, member.goal);
            // Without a saved command queue the group's pending orders become deferred orders.
            for (Column.MarchOrder saved : member.selectionGroup.pending) {
                DeferredMarchOrderGoal.Order order = member.selectionGroup.tokens.computeIfAbsent(saved.token(),
                        tokenId -> new DeferredMarchOrderGoal.Order(tokenId,
                                member.selectionGroup.id,
                                saved.position() == null ? null : BlockPos.containing(saved.position()),
                                saved.attack(), saved.followTarget(), saved.hold()));
                member.unit.addCustomGoal(1, new DeferredMarchOrderGoal(member.unit, order));
            }
        }
    }

    private static CompoundTag savePosition(Vec3 position) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("X", position.x);
        tag.putDouble("Y", position.y);
        tag.putDouble("Z", position.z);
        return tag;
    }

    /**
     * Missing keys read as 0.0; any non-finite coordinate returns null, and callers drop that
     * order.
     */
    private static Vec3 loadPosition(CompoundTag tag) {
        Vec3 position = new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        return Double.isFinite(position.x) && Double.isFinite(position.y)
                && Double.isFinite(position.z) ? position : null;
    }

    private static boolean temporarilyUnloaded(BaseCombatEntity unit) {
        return unit.isRemoved() && (unit.getRemovalReason() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || unit.getRemovalReason() == Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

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
    /*
     * Every member shown here is static, so each call reads and changes the one shared COLUMNS map and
     * the columns inside it.
     */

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

	/*
	 * Keeps a list of marching columns for each server level and drives them once per world tick.
	 * Deferred march orders are queued by activateDeferredOrder and carried out at the start of
	 * tickWorld. Carrying one out splits the ordered selection group into its own column, applies
	 * hold, follow or destination to it, and re-adds the goals that were queued behind the order.
	 * tickWorld then detaches suspended groups, merges following columns, and ticks each column on a
	 * shared budget. Member ties one unit to its column and selection group and answers marker, intent
	 * and queue questions from the column's state.
	 */

	/**
	 * Returns no marker for hold orders, for follow targets that cannot be resolved, or for orders
	 * with no position; follow targets are only resolved on a server level.
	 */
	public static List<MarchCommand> commandMarkersForDeferred(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		if (order.hold()) return List.of();
		if (order.followTarget() != null && unit.level() instanceof ServerLevel level) {
			Entity target = resolveFollowTarget(level, order.followTarget());
			return target == null ? List.of() : List.of(new MarchCommand(order, null, false, target));
		}
		return order.position() == null ? List.of() : List.of(new MarchCommand(order, order.position(), order.attack()));
	}

	public static boolean activateDeferredOrder(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		// Returning true means nothing was queued; false means the order is carried out by a later
		// tickWorld.
		if (!(unit.level() instanceof ServerLevel level) || !contains(unit)) return true;
		DEFERRED.computeIfAbsent(level, ignored -> new LinkedHashMap<>())
				.put(order.id(), new DeferredActivation(unit, order));
		return false;
	}

	/**
	 * A true result drops the activation from DEFERRED; false keeps it so it is retried next tick.
	 */
	private static boolean performDeferredOrder(BaseCombatEntity unit, DeferredMarchOrderGoal.Order order) {
		if (!(unit.level() instanceof ServerLevel level) || !unit.isAlive() || unit.isRemoved()) return true;
		Column source = COLUMNS.getOrDefault(level, List.of()).stream()
				.filter(column -> column.active && column.selectionGroups.containsKey(order.formation())
						&& column.members.stream().anyMatch(candidate -> candidate.unit == unit))
				.findFirst().orElse(null);
		if (source == null) return true;
		// Participants are live members of the ordered group that still have this order anywhere
		// in their goal queue.
		List<Member> participants = source.members.stream()
				.filter(candidate -> candidate.selectionGroup.id.equals(order.formation())
						&& candidate.unit.isAlive() && !candidate.unit.isRemoved()
						&& candidate.unit.getGoalQueue().stream().anyMatch(entry -> entry.goal instanceof DeferredMarchOrderGoal deferred
								&& deferred.getOrder().id().equals(order.id())))
				.toList();
		// No participant still holds the order, so it was consumed or cancelled and the activation
		// is dropped.
		if (participants.stream().noneMatch(candidate -> candidate.unit.getGoalQueue().stream().anyMatch(entry -> entry.goal instanceof DeferredMarchOrderGoal deferred
				&& deferred.getOrder().id().equals(order.id())))) return true;
		Map<Member, List<PrioritizedGoal>> tails = new IdentityHashMap<>();
		// Every participant must have this order at the head of its queue; if one does not yet,
		// return false and wait, so the group splits only when all members are ready together.
		for (Member member : participants) {
			PrioritizedGoal first = member.unit.getGoalQueue().peek();
			if (first == null || !(first.goal instanceof DeferredMarchOrderGoal deferred)
					|| !deferred.getOrder().id().equals(order.id())) return false;
			tails.put(member, member.unit.getGoalQueue().stream().skip(1L).toList());
		}
		SelectionGroup sourceGroup = source.selectionGroups.get(order.formation());
		// The route is kept only for a plain position order whose id matches the continuation
		// token recorded by yieldQueuedCommand, and only while the source column still has a
		// route.
		boolean retainRoute = order.position() != null && !order.hold()
				&& order.followTarget() == null && order.id().equals(sourceGroup.routeContinuationToken)
				&& source.route != null;
		Column target = splitGroups(source, Set.of(order.formation()),
				retainRoute || (order.position() != null && !order.hold() && order.followTarget() == null));
		SelectionGroup group = target.selectionGroups.get(order.formation());
		// Clearing these stops detachSuspendedGroups from splitting this group again on the same
		// tick.
		group.routeContinuationToken = null;
		group.suspended = false;
		// Pending orders other than this one are saved here and put back after the order is
		// applied.
		List<Column.MarchOrder> later = group.pending.stream()
				.filter(value -> !value.token().equals(order.id())).toList();
		if (order.hold()) {
			target.hold();
		} else if (order.followTarget() != null) {
			// Following a target that would close a loop of columns falls back to holding.
			if (!followWouldCycle(target, order.followTarget())) {
				target.beginFollowing(order.followTarget());
			} else {
				target.hold();
			}
		} else if (order.position() != null) {
			// Only columns run for an army, and not under temporary control, go through the army
			// check.
			if (group.army != null && !target.temporaryControl) {
				ServerPlayer controller = level.getServer().getPlayerList().getPlayer(target.controllerId);
				// Only the owning controller's order is checked against the army's march state.
				if (controller != null && controller.getUUID().equals(group.owner)) {
					boolean accepted = retainRoute
							? ArmyManager.get(level.getServer())
									.continueMarchDestination(controller, group.army, order.position())
							: ArmyManager.get(level.getServer())
									.setMarchDestination(controller, group.army, order.position());
					// A rejected destination holds the column and returns true, so the activation
					// is dropped and the steps below do not run.
					if (!accepted) {
						debug("order_rejected owner={} army={} token={} reason=army_state_changed", target.controllerId, group.army, order.id());
						target.hold();
						return true;
					}
				}
			}
			// The fourth flag is the inverse of retainRoute.
			target.setDestination(Vec3.atBottomCenterOf(order.position()), false, order.attack(),
					!retainRoute, false);
			target.manualSurfaceDirection = true;
		}
		// Markers made after this point carry the order as their command identity.
		target.commandIdentity = order;
		group.pending.clear();
		group.pending.addAll(later);
		group.tokens.remove(order.id());
		// Put back each participant's goals that followed the deferred order, with their original
		// priorities.
		for (Member member : participants) {
			for (PrioritizedGoal entry : tails.get(member)) {
				member.unit.addCustomGoal(entry.priority, entry.goal);
			}
		}
		return true;
	}

	/**
	 * Only active columns with at least two groups are split; both collections are copied because
	 * splitGroups changes them during the loop.
	 */
	private static void detachSuspendedGroups(ServerLevel level) {
		for (Column column : new ArrayList<>(COLUMNS.getOrDefault(level, List.of()))) {
			if (!column.active || column.selectionGroups.size() < 2) continue;
			for (SelectionGroup group : new ArrayList<>(column.selectionGroups.values())) {
				// A group that recorded a continuation token keeps the route when it is split off.
				if (group.suspended) splitGroups(column, Set.of(group.id), group.routeContinuationToken != null);
			}
		}
	}

	/**
	 * The steps run in a fixed order: follow constraints, deferred orders, detaching suspended
	 * groups, merging followers, then the column ticks.
	 */
	public static void tickWorld(ServerLevel level) {
		MarchFollowConstraint.tick();
		Map<UUID, DeferredActivation> activations = DEFERRED.get(level);
		if (activations != null) {
			activations.values().removeIf(request -> performDeferredOrder(request.unit(), request.order()));
			if (activations.isEmpty()) DEFERRED.remove(level);
		}
		detachSuspendedGroups(level);
		mergeFollowing(level);
		List<Column> columns = COLUMNS.get(level);
		if (columns == null) return;
		// Rotating left by one moves the first column to the end, so a different column ticks
		// first each time; [A, B, C] becomes [B, C, A].
		if (columns.size() > 1) Collections.rotate(columns, -1);
		// The 192 budget is split evenly with integer division and never falls below 1: 5 columns
		// get 38 each, and 300 columns get 0, which is raised to 1.
		int budget = Math.max(1, 192 / Math.max(1, columns.size()));
		Iterator<Column> iterator = columns.iterator();
		while (iterator.hasNext()) {
			Column column = iterator.next();
			try {
				// A false tick ends the column. It is closed if it belongs to an army or its
				// controller is online in this level; otherwise it is suspended. It is removed
				// from the list in both cases.
				if (!column.tick(budget)) {
					if (column.armyId != null || (level.getServer().getPlayerList().getPlayer(column.controllerId) != null
							&& level.getServer().getPlayerList().getPlayer(column.controllerId).level() == level)) {
						column.close();
					} else {
						column.suspend();
					}
					iterator.remove();
				} else {
					column.publishFollowConstraint();
				}
			} catch (RuntimeException | LinkageError exception) {
				HywLogger.LOGGER.warn("March | stopped column for {} after a path update failed", column.playerId, exception);
				column.close();
				iterator.remove();
			}
		}
		if (columns.isEmpty()) COLUMNS.remove(level);
		// Debug paths are refreshed every 10 game ticks, and also right away when the last column
		// is gone.
		if (columns.isEmpty() || level.getGameTime() % 10L == 0L) GroupPathingManager.get(level).markDebugPathsDirty();
	}

	/**
	 * seen holds packed block positions, so a block shared by two routes is added only once.
	 */
	static void appendDebugPositions(ServerLevel level, LongOpenHashSet seen, List<BlockPos> positions) {
		List<Column> columns = COLUMNS.get(level);
		if (columns == null) return;
		for (Column column : columns) {
			appendDebugRoute(column.route, seen, positions);
			for (Member member : column.members) appendDebugRoute(member.joiningRoute, seen, positions);
		}
	}

	/**
	 * Each route node becomes a width by width square from its anchor; a node of width 3 adds up
	 * to 9 positions.
	 */
	private static void appendDebugRoute(MarchRoute route, LongOpenHashSet seen, List<BlockPos> positions) {
		if (route == null) return;
		for (int i = 0; i < route.size(); i++) {
			int width = route.width(i);
			BlockPos node = MarchPathSearch.anchor(route.point(i), width);
			for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) {
				BlockPos position = node.offset(x, 0, z);
				if (seen.add(position.asLong())) positions.add(position);
			}
		}
	}

	/**
	 * Columns are suspended, not closed, before every map is emptied.
	 */
	public static void clearAll() {
		for (List<Column> columns : COLUMNS.values()) for (Column column : columns) column.suspend();
		COLUMNS.clear();
		DEFERRED.clear();
		MarchFollowConstraint.clearAll();
	}

	/**
	 * Entry data kept per integer key in entryRosters, which is a TreeMap so its keys iterate in
	 * ascending order.
	 *
	 * Lane plan for one width class: span is the largest member footprint in the class, offsets
	 * are the lateral lane positions, and ledger records which unit UUID is registered to which
	 * lane index.
	 */
	private record EntryRoster(double span, double[] offsets, MarchColumnPlan ledger) {}
	/**
     * Result of replacementPrefix: the stretch of the old route that is kept, the route distance
     * cut from its start (which setDestination subtracts from each member's progress), and whether
     * that stretch was reversed.
     */
    private record RetainedRoute(MarchRoute route, double removed, boolean reverse) {}
	/**
	 * A lateral offset paired with the lane geometry built at that offset; entryLanes() only ever
	 * builds one of these.
	 *
	 * Pairs a lateral offset with the lane path that runs at that offset alongside the route.
	 *
	 * A lane a member may enter: its lateral offset, copied into member.lateral on admission, and
	 * the path that is projected onto and sampled to find entry points.
	 */
	private record EntryLane(double lateral, MarchLane path) {}
	/**
	 * One concrete approach to the full route: the lane, the progress along the
	 * route, the physical position and its distance.
	 *
	 * One candidate place to join the route: the lane, the distance along the route, the world
	 * point, and the straight-line distance from the member to that point, which is used for
	 * sorting.
	 *
	 * A candidate spot on one entry lane: its progress, the world position sampled there, and the
	 * straight distance from the member's position, which is the sort key for candidate lists.
	 */
	private record EntryPoint(EntryLane lane, double progress, Vec3 position, double distance) {}
	/**
	 * Collision extents of the moving body, each clamped to at least 0.01, plus the desired
	 * same-formation distance used for spacing.
	 *
	 * Snapshot of a member's body for spacing tests: height gives the vertical range, width and
	 * depth give the footprint, and desired is the spacing passed to MarchSpacing.
	 *
	 * Per-member snapshot of position and footprint, built once per updateLimits call and indexed
	 * like members, so every spacing test in one update sees the same positions.
	 */
	private record ParkingBody(Vec3 position, double width, double depth, double height, double desired) {}

	/**
	 * One unit's place in a march column. It holds its selection group, its goal, its entry and
	 * lane planning state, and the intent last computed for it.
	 *
	 * One unit's march state; unit and goal can be swapped by replaceEntity and restoreGoal, while
	 * selectionGroup is fixed for the member's lifetime.
	 *
	 * One unit's march state inside a Column. Its flags feed the state label in logState, and halt
	 * clears its movement.
	 */
	public static final class Member {
		private Column column;
		private final SelectionGroup selectionGroup;
		private BaseCombatEntity unit;
		private MarchFormationGoal goal;
		/** 仅供玩家手动示向复用滑跃状态；不会进入行军 guide 路径。 */
		private final ManualSurfaceMovement manualSurfaceMovement = new ManualSurfaceMovement();
		private Goal independentQueueGoal;
		private boolean combatActive;
		/**
		 * A member counts as active only while both this flag and its column's flag are set; see
		 * isActive.
		 */
		private boolean active = true;
		private boolean joined;
		private boolean onRoute;
		private String entryReason = "off_path";
		private boolean entryWaiting;
		private boolean preserveEntryLane;
		private boolean entryPrepared;
		private double entrySearchDistance;
		private int plannedWidth;
		/**
		 * -1 means no planned lane, so lane() and entryLanes() fall back to approachLateral.
		 */
		private int plannedLane = -1;
		private int plannedCount;
		private double plannedSpan;
		private double plannedOffset;
		private Vec3 admissionTarget;
		private double admissionProgress;
		private double approachLateral;
		/**
		 * Long.MIN_VALUE marks that the member is not currently waiting to enter.
		 */
		private long entryWaitingSince = Long.MIN_VALUE;
		private long lastJoinSlice = Long.MIN_VALUE;
		private List<EntryLane> entryLanes;
		private MarchRoute entryLaneSource;
		/** Game tick at which the entry lane is reviewed next. */
		private long nextLaneReview;
		/** Last scenario for which the entry review has already run. */
		private long laneReviewSignature = Long.MIN_VALUE;
		private double laneOffset;
		/**
		 * Step height and fall distance of the profile the current lane was built with; createLane
		 * drops reuse of the previous lane when either changes.
		 */
		private double laneStep = 9D / 8D;
		private int laneFall = 1;
		private EntryPoint nearestEntry;
		private List<EntryPoint> entryPointCache;
		private List<EntryLane> entryPointLanes;
		private Vec3 entryPointPosition;
		private double entryPointMinimum;
		private double entryQueueProgress;
		private boolean released;
		private double progress;
		private double limit;
		private final double speed = 1.0;
		/**
		 * getMovementSpeed never uses less than 0.01, whatever is stored here.
		 */
		private double movementSpeed = 0.01;
		private long nextJoinAttempt;
		private int failedEntries;
		private MarchPathSearch.Failure entryFailure;
		private Object failedEntryScene;
		private boolean expandedEntrySearch;
		private MarchTraversalProfile failedEntryProfile;
		private Vec3 failedEntryOrigin;
		private long nextEntryFailureCheck;
		private MarchRoute joiningRoute;
		private double joiningProgress;
		private int joiningCorridorNodes;
		private double lateral;
		/**
         * -1 means the member has no rank; logState checks both bounds before it reads layout.rows
         * with this value.
         */
        private int rank = -1;
		private int savedRank = Integer.MAX_VALUE;
		private int laneIndex;
		private double assignedFootprint;
		private double assignedHeight;
		private double assignedWidth;
		/**
         * -1 means no predecessor; blockedBy and speedLeader use the same -1 for none.
         */
        private int predecessor = -1;
		private int blockedBy = -1;
		private String lastDebugState = "";
		private long nextDebugTick;
		private String navigationBlockReason;
		private MarchRoute laneSource;
		private MarchLane lane;
		private double entryProgress;
		private boolean waitingForSpace;
		private boolean followingSlowed;
		private boolean catchingUp;
		/**
		 * -1 means no speed leader; restoreGoal resets it.
		 */
		private int speedLeader = -1;
		private Member intentAhead;
		private Member intentBlocker;
		private boolean intentUncertain;
		private Object intentCommand;
		private MarchRoute intentRoute;
		private MarchRoute spacingProbeRoute;
		private Vec3 spacingProbePosition;
		private double spacingProgress;
		private boolean parkingRequested;
		private Vec3 endpointAnchor;
		private boolean parked;
		private MarchRoute navigationRoute;
		private double navigationLimit;
		private boolean navigationBackwards;
		private GroupPath navigationPath;
		private boolean navigationPaused;
		/**
		 * -1 means stall tracking has not started, which makes follow() take a fresh baseline on
		 * its next call.
		 *
		 * -1 means no advance has been recorded; both halt and a retained-route remap reset it to
		 * -1.
		 */
		private long lastAdvanceTick = -1L;
		private double bestAdvance;
		private boolean trackingMain;
		private boolean trackingBackwards;
		private MarchRoute trackingEntry;
		private MarchNavalMember navalMovement;
		private boolean waitingForLeader;

		/**
		 * Uses the column's first selection group, or creates one keyed by the column's
		 * formationId with the column's army and player if it has none.
		 */
		private Member(Column column, BaseCombatEntity unit) {
			this(column, unit, column.selectionGroups.values().stream().findFirst().orElseGet(() ->
					column.selectionGroups.computeIfAbsent(column.formationId, id ->
							new SelectionGroup(id, column.armyId, column.playerId))));
		}

		private Member(Column column, BaseCombatEntity unit, SelectionGroup group) {
			this.column = column;
			this.selectionGroup = group;
			this.unit = unit;
			// Galleys get naval movement and are registered in the column's naval roster under
			// their group.
			if (unit instanceof AbstractGalleyEntity ship) {
				navalMovement = new MarchNavalMember(ship, group.id);
				column.navalRoster.register(unit.getUUID(), group.id);
			}
			unit.clearCombinedFormation();
			unit.assignFormationGroup(selectionGroup.id, "march");
			goal = new MarchFormationGoal(unit, this);
		}

		/**
		 * Follow markers have no position and are dropped here.
		 */
		public List<BlockPos> commandPositions() {
			return commandMarkers().stream()
					.map(MarchCommand::position).filter(Objects::nonNull).toList();
		}

		/**
		 * Markers come in order: the current follow or destination command, then the column's
		 * queued destinations, then the army's queued markers. The destination marker stays while
		 * the member is not parked, while the target is not yet reached, or while more
		 * destinations are queued.
		 */
		public List<MarchCommand> commandMarkers() {
			if (!isActive() || column.held || column.armyIdle) return List.of();
			List<MarchCommand> markers = new ArrayList<>();
			if (column.followingPlayer) {
				Entity target = commandFollowTarget();
				if (target != null) markers.add(new MarchCommand(column.commandIdentity, null, false, target));
			} else if (column.armyDestination != null && (!parked
					|| (column.naval() ? !column.navalCommandReached() : !column.routeReachedTarget) || !column.destinations.isEmpty())) {
				markers.add(new MarchCommand(column.commandIdentity, BlockPos.containing(column.armyDestination), column.attackMove));
			}
			for (Column.MarchOrder order : column.destinations) appendCommandMarker(markers, order);
			if (column.armyId != null && !column.temporaryControl) {
				markers.addAll(ArmyManager.get(column.level.getServer()).getQueuedMarchCommandMarkers(column.armyId));
			}
			return markers;
		}

		private void appendCommandMarker(List<MarchCommand> markers, Column.MarchOrder order) {
			if (order.hold()) return;
			if (order.followTarget() != null) {
				Entity target = resolveFollowTarget(column.level, order.followTarget());
				if (target != null) markers.add(new MarchCommand(order, null, false, target));
			} else if (order.position() != null) {
				markers.add(new MarchCommand(order, BlockPos.containing(order.position()), order.attack()));
			}
		}

		/**
		 * The checks run in order and the first match wins: inactive, held or suspended means
		 * waiting; combat comes before the crew check; a deck navigator comes before the release
		 * and route checks.
		 */
		public MarchIntent commandIntent() {
			if (!isActive() || column.held || column.armyIdle || selectionGroup.suspended || !stillCommanded()) {
				return MarchIntent.waiting();
			}
			if (yieldingToCombat()) return MarchIntent.entity(MarchIntent.Kind.COMBAT, unit.getHywTarget(), true);
			if (!unit.canExecuteCrewDependentLogic()) return MarchIntent.waiting();
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null) return deck.destination() == null ? MarchIntent.waiting()
					: MarchIntent.anchor(deck.destination(), column.attackMove);
			if (!released || column.paused || navigationBlockReason != null || waitingForLeader
					|| MarchFollowConstraint.isWaiting(unit)) return MarchIntent.waiting();
			if (navalMovement != null) return navalMovement.commandIntent(column.attackMove);
			if (column.route == null) return MarchIntent.waiting();
			// A unit not yet joined aims at the end of its joining route if it has one, otherwise
			// at its admission target, and reports WAIT while entry is waiting.
			if (!joined) {
				Vec3 point = admissionTarget;
				if (joiningRoute != null) point = joiningRoute.sample(joiningRoute.length());
				return point == null ? MarchIntent.waiting()
						: MarchIntent.point(entryWaiting ? MarchIntent.Kind.WAIT : MarchIntent.Kind.APPROACH,
								point, column.attackMove);
			}
			if (parked && column.routeReachedTarget && !column.followingPlayer) return MarchIntent.waiting();
			// Intent fields computed for an earlier command or route are stale, so the member
			// reports waiting until they are recomputed.
			if (intentCommand != column.commandIdentity || intentRoute != column.route) return MarchIntent.waiting();
			// While waiting for space the blocker is shown; otherwise the unit ahead is. A front
			// unit that has left the column or stopped taking part gives waiting.
			Member front = waitingForSpace && intentBlocker != null ? intentBlocker : intentAhead;
			if (front != null) {
				return front.column != column || !front.isActive() || !front.joined || !front.participating()
						|| !front.unit.isAlive() || front.unit.isRemoved() ? MarchIntent.waiting()
						: MarchIntent.entity(waitingForSpace ? MarchIntent.Kind.WAIT : MarchIntent.Kind.FOLLOW,
								front.unit, column.attackMove);
			}
			if (intentUncertain || waitingForSpace) return MarchIntent.waiting();
			Entity target = commandFollowTarget();
			if (target != null) return MarchIntent.entity(MarchIntent.Kind.DESTINATION, target, column.attackMove);
			return column.armyDestination == null ? MarchIntent.waiting()
					: MarchIntent.point(MarchIntent.Kind.DESTINATION, column.armyDestination, column.attackMove);
		}

		public Entity commandFollowTarget() {
			return !isActive() || column.held || !column.followingPlayer ? null
					: resolveFollowTarget(column.level, column.followTargetId);
		}

		public boolean isActive() {
			return active && column.active;
		}

		/**
		 * A deck unit whose next goal is a naval move may advance when the column has no
		 * destination or that destination cannot be projected onto the deck. Otherwise it may
		 * advance when suspended or held, or when no destinations are queued in the column or army
		 * and the command is reached.
		 */
		public boolean canAdvanceQueuedCommand() {
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null && unit.getGoalQueue().stream().skip(1L).findFirst()
					.map(entry -> entry.goal instanceof NavyMoveGoal).orElse(false)
					&& (column.armyDestination == null || deck.project(column.armyDestination) == null)) return true;
			if (selectionGroup.suspended || column.held) return true;
			return column.destinations.isEmpty() && (column.armyId == null || column.temporaryControl
					|| !ArmyManager.get(column.level.getServer()).hasQueuedMarchDestinations(column.armyId))
					&& column.commandReached();
		}

		/**
		 * There are two paths. An independent unit's reserved goal removes only this member from
		 * the column. Any other next goal suspends the whole selection group and halts the unit.
		 */
		public void yieldQueuedCommand() {
			PrioritizedGoal next = unit.getGoalQueue().stream().skip(1L).findFirst().orElse(null);
			if (next != null && next.goal == independentQueueGoal) {
				// 独立单位的保留项不是当前编队调度尾项；只释放本体，不能拆分/冻结共享状态。
				independentQueueGoal = null;
				column.cancelJoinSearch(this);
				releaseFormation();
				active = false;
				goal.releaseMovementSpeed();
				column.members.remove(this);
				column.membersChanged();
				return;
			}
			// Only a plain position order counts as a route continuation, and only while the
			// column has a route and is neither held nor on a local patrol.
			UUID continuation = next != null && next.goal instanceof DeferredMarchOrderGoal deferred
					&& deferred.getOrder().position() != null && deferred.getOrder().followTarget() == null
					&& !deferred.getOrder().hold() && column.route != null && !column.held && !column.localPatrol
					? deferred.getOrder().id() : null;
			// The first member to yield sets the token; a later member whose continuation differs
			// clears it, so the route is kept only when all yielding members agree.
			if (!selectionGroup.suspended) selectionGroup.routeContinuationToken = continuation;
			else if (!Objects.equals(selectionGroup.routeContinuationToken, continuation)) {
				selectionGroup.routeContinuationToken = null;
			}
			selectionGroup.suspended = true;
			halt();
			goal.releaseMovementSpeed();
		}

		/**
		 * Collision is ignored only between two released, participating members of the same
		 * active, unpaused column with a route, both still assigned to their selection group;
		 * MarchAdmission then decides by joined state, general status and shared entry column.
		 */
		public boolean ignoresEntryCollision(Member other) {
			return other != this && column == other.column && isActive() && other.isActive()
					&& column.route != null && !column.paused && released && other.released
					&& participating() && other.participating()
					&& selectionGroup.id.equals(unit.getFormationGroupId())
					&& other.selectionGroup.id.equals(other.unit.getFormationGroupId())
					&& MarchAdmission.ignoresCollision(joined, isGeneral(),
							other.joined, other.isGeneral(), sameEntryColumn(other));
		}

		private boolean sameEntryColumn(Member other) {
			return MarchAdmission.sameEntryColumn(plannedWidth, plannedLane, other.plannedWidth, other.plannedLane);
		}

		public boolean isReleased() {
			return released;
		}

		public boolean usesNavalMovement() {
			return navalMovement != null;
		}

		public void stopNavalMovement() {
			if (navalMovement != null) navalMovement.stop();
		}

		public boolean isHolding() {
			return column.held;
		}

		public boolean isAttackMove() {
			return column.attackMove;
		}

		/*
		 * Keeps each unit's march state inside a column and drives its per-tick movement. move() picks one
		 * of three modes: ships hand off to their naval mover, deck-navigated units steer straight at the
		 * army destination or followed entity, and land units either walk a connection route into the
		 * column (moveConnection) or follow the shared main route (follow). follow() checks a few nodes
		 * ahead for standable ground and watches for stalls against a best-advance mark. It issues
		 * GroupPath chunks of at most 16 blocks to the entity's navigation. Lane geometry is cached per
		 * route and lateral offset, and rebuilding it drops every cached entry point, so changes to offset
		 * or route must go through lane(). Switching into or out of combat yielding clears the joined
		 * state so the unit re-enters the route afterwards.
		 */

		/**
		 * Yields only during an attack-move in a column that is not held, and never while the
		 * selection group is suspended: for a siege hold, an ongoing gate breach, or a live target
		 * that can be reached and may be pursued.
		 */
		public boolean yieldingToCombat() {
			if (selectionGroup.suspended) {
				return false;
			}
			// Siege attack-move holds its position.
			if (column.attackMove && !column.held && unit.shouldHoldSiegeAttackMovePosition()) {
				return true;
			}
			// Keep yielding while the unit is breaching a gate.
			if (column.attackMove && !column.held && CastleGateMeleeAttackGoal.isBreaching(unit)) {
				return true;
			}
			LivingEntity target = unit.getHywTarget();
			return column.attackMove && !column.held && target != null && target.isAlive()
					&& unit.hasMoveAttackPursuitReachability(target) && unit.isMoveAttackPursuitAllowed(target);
		}

		/**
		 * True only when the group is active, the march goal is still queued, the column is not
		 * held, navigation is not blocked and the unit is not yielding to combat.
		 */
		private boolean participating() {
			return !selectionGroup.suspended && stillCommanded() && !column.held
					&& navigationBlockReason == null && !yieldingToCombat();
		}

		private void restoreGoal() {
			restoreGoal(false);
		}

		/**
		 * With preserveQueued false the filter keeps nothing, so every commanded goal is dropped;
		 * with true, every queued goal except the old march goal is re-added after the new march
		 * goal. The new goal gets priority 3 under attack-move, otherwise 1.
		 */
		private void restoreGoal(boolean preserveQueued) {
			followingSlowed = false;
			catchingUp = false;
			speedLeader = -1;
			List<PrioritizedGoal> queuedGoals = unit.getGoalQueue().stream()
					.filter(entry -> preserveQueued && entry.goal != goal)
					.toList();
			// Capture the follow target before the commanded goals are cleared so it
			// can be restored afterwards.
			Entity pendingFollow = preserveQueued ? unit.getActiveFollowTargetEntity() : null;
			unit.clearFollowTargets();
			unit.clearPatrolPoints();
			if (unit instanceof AbstractGalleyEntity ship) {
				ship.clearOwnCommandedGoals();
			} else {
				unit.clearCommandedGoals();
			}
			goal = new MarchFormationGoal(unit, this);
			unit.addCustomGoal(column.attackMove ? 3 : 1, goal);
			for (PrioritizedGoal entry : queuedGoals) {
				unit.addCustomGoal(entry.priority, entry.goal);
			}
			if (pendingFollow instanceof LivingEntity living) {
				unit.setFollowTarget(living);
			} else if (pendingFollow != null) {
				unit.setFollowVehicleTarget(pendingFollow);
			}
		}

		/**
		 * Acts only on a change between fighting and marching, so calling it every tick is cheap
		 * and repeated calls do not reset state again.
		 */
		private void updateCombatState() {
			boolean fighting = yieldingToCombat();
			if (fighting == combatActive) return;
			combatActive = fighting;
			// Remembers that the unit had joined before the switch, so the next entry can keep its
			// lane.
			preserveEntryLane |= joined;
			// The re-entry approach reuses the lateral offset the unit marched at.
			approachLateral = lateral;
			joined = false;
			entryWaitingSince = Long.MIN_VALUE;
			joiningRoute = null;
			waitingForLeader = false;
			waitingForSpace = false;
			parked = false;
			parkingRequested = false;
			resetLane();
			nextJoinAttempt = 0;
			goal.releaseMovementSpeed();
			// After combat, progress is re-projected over the whole route, because the unit may
			// have wandered anywhere along it.
			if (!fighting && column.route != null) {
				progress = entryProgress = lane().project(position(), 0, column.route.length());
			}
		}

		private boolean isGeneral() {
			return unit.isArmyGeneral()
					|| column.entityLed() && unit.getUUID().equals(column.leaderId);
		}

		/**
		 * Scales the base speed by MarchSpacing.paceScale for slowed following or catching up
		 * (factor 1.2). Catch-up speed is capped by the follow constraint's limit so a unit cannot
		 * outrun it.
		 */
		public double getMovementSpeed() {
			boolean moving = isActive() && !column.held && !column.paused;
			boolean catchAllowed = moving && joined && catchingUp && !waitingForSpace
					&& !parkingRequested && !waitingForLeader;
			double result = Math.max(0.01, movementSpeed) * MarchSpacing.paceScale(
					moving && joined && followingSlowed,
					catchAllowed,
					1.2);
			return catchAllowed ? Math.min(result, MarchFollowConstraint.speedLimit(unit)) : result;
		}

		/**
		 * Swaps in a new entity for this member. Naval registration is redone, and the roster
		 * order is rebuilt from the member list order. Entry restarts from the old progress
		 * because lane geometry depends on the body's size and traversal profile.
		 */
		public void replaceEntity(BaseCombatEntity entity) {
			stopNavalMovement();
			// The naval record is dropped only when the entity is really different; a re-spawned
			// entity with the same UUID keeps it.
			if (!unit.getUUID().equals(entity.getUUID())) {
				column.forgetNavalUnit(unit.getUUID());
			}
			unit = entity;
			navalMovement = entity instanceof AbstractGalleyEntity ship
					? new MarchNavalMember(ship, selectionGroup.id) : null;
			if (navalMovement != null) {
				column.navalRoster.register(unit.getUUID(), selectionGroup.id);
			}
			column.navalRoster.order(column.members.stream()
					.map(member -> member.unit.getUUID()).toList());
			column.navalCompletedCommand = null;
			unit.assignFormationGroup(selectionGroup.id, "march");
			joined = false;
			entryProgress = progress;
			joiningRoute = null;
			resetLane();
		}

		private Vec3 position() {
			return SableEntityRotationCompat.getLongDistancePathingPosition(unit.getPathingPositionTarget());
		}

		/**
		 * Requires the pathing body to be in water, able to float, and a finite water-floor level
		 * at the point's block.
		 */
		private boolean swimmingAt(Vec3 point) {
			return unit.getPathingPositionTarget().isInWater()
					&& unit.getNavigation().canFloat()
					&& Double.isFinite(PathNodeSurfaceHelper.waterFloorLevel(
					column.level, BlockPos.containing(point)));
		}

		/**
		 * At least 0.5 so narrow bodies still reserve lane space.
		 */
		private double width() {
			Entity target = unit.getCollisionSizeTarget();
			return Math.max(0.5, (target == null ? unit : target).getBbWidth());
		}

		/** Collision box and desired spacing of the moving body. */
		private ParkingBody parkingBody() {
			Entity body = unit.getCollisionSizeTarget();
			if (body == null) body = unit;
			AABB bounds = body.getBoundingBox();
			return new ParkingBody(position(), Math.max(0.01, bounds.getXsize()),
					Math.max(0.01, bounds.getZsize()), Math.max(0.01, bounds.getYsize()),
					unit.getSameFormationDesiredDistance());
		}

		/**
		 * Progress along the lane used for spacing. Unjoined units re-project only
		 * near the last probe unless the route changed or they moved far.
		 */
		private double crowdingProgress(ParkingBody body) {
			// Joined units already carry exact progress; only unjoined ones need a projection.
			if (joined) return progress;
			// Example: last probe at progress 10 on an unchanged route, and the body moved under 4
			// blocks (16 squared), gives a search window of [7, 13]; otherwise the whole route [0,
			// length] is searched.
			boolean reacquire = spacingProbeRoute != column.route
					|| spacingProbePosition == null
					|| spacingProbePosition.distanceToSqr(body.position()) > 16.0;
			spacingProgress = lane().project(body.position(),
					reacquire ? 0.0 : Math.max(0.0, spacingProgress - 3.0),
					reacquire ? column.route.length() : Math.min(column.route.length(), spacingProgress + 3.0));
			spacingProbeRoute = column.route;
			spacingProbePosition = body.position();
			return spacingProgress;
		}

		private double footprint() {
			return MarchLayout.footprint(
					width(),
					GroupPathingManager.resolveClearanceWidth(unit),
					unit.getSameFormationDesiredDistance());
		}

		private MarchLane lane() {
			// Offset priority: the joined lateral, then the planned offset, then the approach
			// offset.
			double offset = joined ? lateral
					: plannedLane >= 0 ? plannedOffset : approachLateral;
			if (laneSource != column.route || lane == null || Math.abs(laneOffset - offset) > 1.0E-6) {
				// Reuse the previous lane geometry when only the route changed.
				MarchLane previous = Math.abs(laneOffset - offset) < 1.0E-6 ? lane : null;
				laneSource = column.route;
				laneOffset = offset;
				lane = createLane(offset, previous);
				// A new lane invalidates the last review, and the next review is scheduled for the
				// next tick.
				laneReviewSignature = Long.MIN_VALUE;
				nextLaneReview = column.level.getGameTime() + 1;
				// Cached entry data belongs to the old lane.
				entryLanes = null;
				entryPointCache = null;
				entryPointLanes = null;
				nearestEntry = null;
			}
			return lane;
		}

		private MarchLane createLane(double offset) {
			return createLane(offset, null);
		}

		/**
		 * Builds a lane at the given offset that uses this unit's width, height, clearance and
		 * traversal profile. Surface lookup, fit check, connectivity and surface sampling all come
		 * from this unit and one shared access object.
		 */
		private MarchLane createLane(double offset, MarchLane previous) {
			List<BaseCombatEntity> traveler = List.of(unit);
			MarchTraversalProfile profile = MarchPathSearch.nativeTraversalProfile(traveler);
			// Reusing old geometry built for a different step or fall limit could accept surfaces
			// this body cannot reach.
			if (laneStep != profile.stepHeight() || laneFall != profile.fallDistance()) {
				previous = null;
			}
			laneStep = profile.stepHeight();
			laneFall = profile.fallDistance();
			// One access object serves both the connectivity and surface checks of this lane.
			MarchPhysicalAccess access =
					new MarchPhysicalAccess(column.level, traveler, profile);
			return new MarchLane(column.route, offset,
					GroupPathingManager.resolveClearanceWidth(unit),
					point -> MarchClearance.surfacePosition(column.level, unit, point, width(),
							(unit.getCollisionSizeTarget() == null
									? unit : unit.getCollisionSizeTarget()).getBbHeight(),
							laneStep,
							MarchLane.lateralDropLimit(laneStep, laneFall)),
					point -> column.laneFits(this, point),
					access::connects,
					previous,
					access::surface,
					column.level::getGameTime);
		}

		/** The single entry lane: the planned or approach offset on the shared lane. */
		private List<EntryLane> entryLanes() {
			MarchLane shared = lane();
			// Rebuilt when the route changed or lane() produced a new lane object, so the entry
			// lane always wraps the current shared lane.
			if (entryLanes == null || entryLaneSource != column.route || entryLanes.get(0).path() != shared) {
				entryLaneSource = column.route;
				entryLanes = List.of(new EntryLane(
						plannedLane >= 0 ? plannedOffset : approachLateral, shared));
			}
			return entryLanes;
		}

		/**
		 * Changing the approach offset clears the lane and navigation route so the next lane()
		 * rebuilds at the new offset and the next follow() issues a fresh path.
		 */
		private void approach(EntryPoint target) {
			if (Math.abs(approachLateral - target.lane().lateral()) > 1.0E-6) {
				approachLateral = target.lane().lateral();
				lane = null;
				laneSource = null;
				navigationRoute = null;
			}
			entryProgress = target.progress();
		}

		/**
		 * Clears lane, intent and entry caches but leaves joined, progress and the current
		 * navigation path untouched; callers reset those themselves.
		 */
		private void resetLane() {
			endpointAnchor = null;
			lane = null;
			laneSource = null;
			navigationRoute = null;
			intentAhead = null;
			intentCommand = null;
			intentRoute = null;
			entryLanes = null;
			entryLaneSource = null;
			nearestEntry = null;
			onRoute = false;
			entryWaiting = false;
			entryPointCache = null;
			entryPointLanes = null;
			entryPointPosition = null;
			admissionTarget = null;
			entryPrepared = false;
		}

		private void releaseFormation() {
			releaseFormation(true);
		}

		/**
		 * With forget false, or when the unit is temporarily unloaded, the naval record is kept.
		 * The formation group is cleared only if the unit still belongs to this selection group,
		 * so a unit already moved to another group keeps its new assignment.
		 */
		private void releaseFormation(boolean forget) {
			stopNavalMovement();
			if (forget && !temporarilyUnloaded(unit)) {
				column.forgetNavalUnit(unit.getUUID());
			}
			if (entryFailure != null) {
				entryFailure.watch().close();
				entryFailure = null;
			}
			if (selectionGroup.id.equals(unit.getFormationGroupId())) {
				unit.clearFormationGroup();
				unit.setFormationType("none");
			}
		}

		/**
		 * Checks by identity whether the current march goal is still queued; restoreGoal replaces
		 * goal, so older instances no longer count.
		 */
		private boolean stillCommanded() {
			return unit.getGoalQueue().stream().anyMatch(entry -> entry.goal == goal);
		}

		/**
		 * Called each tick. Naval movers run only while released and crewed and stop otherwise.
		 * Deck units steer directly without lanes. Land units stop whenever the column is held,
		 * paused, blocked or has no route.
		 */
		public void move() {
			if (navalMovement != null) {
				if (isActive() && !column.held && released && !selectionGroup.suspended
						&& !yieldingToCombat() && unit.canExecuteCrewDependentLogic()) {
					navalMovement.move();
				} else {
					navalMovement.stop();
				}
				return;
			}
			NavyDeckNavigator deck = NavyDeckNavigator.of(unit);
			if (deck != null) {
				if (yieldingToCombat()) {
					return;
				}
				if (isActive() && !column.held && unit.canExecuteCrewDependentLogic()) {
					Entity follow = column.followingPlayer
							? resolveFollowTarget(column.level, column.followTargetId) : null;
					Vec3 target = follow == null ? column.armyDestination : follow.position();
					if (target == null) {
						halt();
						return;
					}
					// Manual surface steering takes over when it handled this tick.
					if (column.manualSurfaceDirection && !column.followingPlayer
							&& (!column.autonomous || column.temporaryControl)
							&& manualSurfaceMovement.tick(unit,
							NavyAnchor.shore(SableEntityRotationCompat.projectCommandPositionToWorld(unit.level(), target)), 1.0)) {
						return;
					}
					deck.request(target, 1.0, null);
					return;
				}
				halt();
				return;
			}
			// While the follow constraint holds the unit, keep the stall timer fresh.
			if (MarchFollowConstraint.isWaiting(unit)) {
				lastAdvanceTick = column.level.getGameTime();
				return;
			}
			logState();
			if (yieldingToCombat()) return;
			if (column.held) {
				halt();
				return;
			}
			// Unjoined members walk their connection route; joined members follow the main route.
			if (isActive() && released && !column.paused
					&& navigationBlockReason == null
					&& column.route != null && unit.canExecuteCrewDependentLogic()) {
				if (!joined) {
					// Refreshing the advance tick while waiting to enter keeps the wait from
					// counting as being stuck.
					if (entryWaiting) {
						lastAdvanceTick = column.level.getGameTime();
						halt();
						return;
					}
					moveConnection();
				} else if (waitingForSpace) {
					halt();
				} else if (column.atMarchEnd(this, limit)) {
					halt();
				} else {
					follow(column.route, progress, limit, true);
				}
			} else {
				halt();
			}
		}

		/**
		 * Follows the connection route toward the main route. Progress never goes backwards while
		 * the issued forward path on this route reports consumed nodes. It is re-projected in a
		 * small window, e.g. from 10 over [9.75, 14].
		 */
		private void moveConnection() {
			if (joiningRoute == null) {
				halt();
				return;
			}
			if (navigationRoute == joiningRoute && navigationPath != null && !navigationBackwards) {
				joiningProgress = Math.max(joiningProgress,
						MarchRoute.consumedProgress(navigationPath));
			}
			joiningProgress = joiningRoute.project(position(), Math.max(0.0, joiningProgress - 0.25),
					Math.min(joiningRoute.length(), joiningProgress + 4.0));
			// Drifting more than 2.5 blocks (6.25 squared) from the projected point drops the
			// route and allows a new attempt at once.
			if (position().distanceToSqr(joiningRoute.sample(joiningProgress)) > 6.25) {
				joiningRoute = null;
				nextJoinAttempt = 0;
				halt();
				return;
			}
			// Once the remaining length and distance to the endpoint count as arrived, the
			// connection is finished and the member halts.
			if (MarchSpacing.reachedConnection(joiningRoute.length() - joiningProgress,
					MarchRoute.arrivalDistanceSquared(position(),
							joiningRoute.sample(joiningRoute.length()),
							swimmingAt(joiningRoute.sample(joiningRoute.length()))))) {
				joiningRoute = null;
				halt();
				return;
			}
			follow(joiningRoute, joiningProgress, joiningRoute.length(), false);
		}

		/**
		 * Walks source from start toward end, which may lie behind start for backwards travel.
		 * lanes true means the main route with lane positions; false means a connection route with
		 * plain surface positions.
		 */
		private void follow(MarchRoute source, double start, double end, boolean lanes) {
			boolean backwards = end < start;
			int current = source.indexAt(start);
			// Checks the next three nodes ahead in travel direction, clamped to the route ends.
			for (int n = 1; n <= 3; n++) {
				int index = Math.max(0, Math.min(source.size() - 1, current + (backwards ? -n : n)));
				boolean corridorNode = source == column.route;
				// Main-route nodes must be standable for the column; connection nodes must fit
				// this member's lane.
				if (corridorNode ? !column.canStandAt(source.point(index))
						: !column.laneFits(this, source.point(index))) {
					if (source == column.route) {
						column.invalidateRoute(index);
					} else {
						joiningRoute = null;
						failedEntries++;
						nextJoinAttempt = 0;
						halt();
					}
					return;
				}
			}
			long now = column.level.getGameTime();
			// Tracking restarts on first use, on a mode, direction or connection-route change, on
			// a real advance beyond 0.25, or on a jump back of more than 4. Example moving forward
			// from best 10: start 10.3 or 5 resets the timer, start 9 does not.
			if (lastAdvanceTick < 0 || trackingMain != lanes || trackingBackwards != backwards
					|| (!lanes && trackingEntry != source)
					|| (backwards ? start < bestAdvance - 0.25 : start > bestAdvance + 0.25)
					|| (backwards ? start > bestAdvance + 4.0 : start < bestAdvance - 4.0)) {
				lastAdvanceTick = now;
				bestAdvance = start;
				trackingMain = lanes;
				trackingBackwards = backwards;
				trackingEntry = lanes ? null : source;
			}
			// About 8 blocks' worth of ticks at current speed, at least 80. Example: speed 0.05
			// gives 160 ticks, speed 0.2 gives 80 because of the floor.
			long timeout = Math.max(80, (long) Math.ceil(8.0 / Math.max(0.005, getMovementSpeed())));
			// Units already within 0.75 of the target are never treated as stuck.
			if (now - lastAdvanceTick >= timeout && Math.abs(end - start) > 0.75) {
				debug("stuck owner={} unit={} kind={} pos={} progress={} target={} cursor={} action=reconnect",
						column.playerId, unit.getUUID(), lanes ? "main" : "entry", position(), start, end,
						navigationPath == null ? -1 : navigationPath.getNextNodeIndex());
				if (lanes) {
					joined = false;
					// Re-entry resumes at the next route node after the stuck position.
					entryProgress = source.distance(Math.min(source.size() - 1, source.indexAt(start) + 1));
				}
				joiningRoute = null;
				nextJoinAttempt = now + 20L;
				halt();
				return;
			}
			boolean navigationFinished = unit.getNavigation().isDone();
			boolean geometryChanged = navigationRoute != source
					|| (backwards ? navigationLimit < end - 0.01 : navigationLimit > end + 0.01);
			// A route or limit change does not force a new path if the unfinished part of the
			// current path still matches the new geometry.
			if (geometryChanged && navigationPath != null && navigationBackwards == backwards
					&& source.matchesRemaining(navigationPath, end, (distance, point) -> lanes
					? column.lanePosition(this, distance, point)
					: column.physicalAccess().surface(point))) {
				// The remaining path still matches the new geometry; keep it.
				navigationRoute = source;
				geometryChanged = false;
			}
			// The next chunk is requested only when the issued limit falls short of end and the
			// current path is nearly consumed.
			boolean extendChunk = !navigationPaused && navigationPath != null
					&& (backwards ? navigationLimit > end + 0.01 : navigationLimit < end - 0.01)
					&& MarchRoute.readyForNextChunk(navigationPath, position(),
							swimmingAt(navigationPath.getEntityPosAtNode(
									unit, navigationPath.getNodeCount() - 1)));
			// A new path is also issued when the navigation finished or now holds another path,
			// unless the path is paused.
			boolean replace = extendChunk
					|| geometryChanged
					|| navigationPath == null
					|| navigationBackwards != backwards
					|| !navigationPaused && (navigationFinished || unit.getNavigation().getPath() != navigationPath);
			if (replace) {
				// Issue at most 16 blocks of route per chunk.
				double issuedEnd = backwards
						? Math.max(end, start - 16.0)
						: Math.min(end, start + 16.0);
				GroupPath candidate = source.navigationPath(start, issuedEnd, (distance, point) -> lanes
						? column.lanePosition(this, distance, point)
						: column.physicalAccess().surface(point));
				Vec3 actual = position();
				// When the path cannot start from the actual position, the member leaves the route
				// and retries after 20 ticks.
				if (!MarchRoute.preparePreciseDeparture(candidate, actual,
						point -> MarchRoute.canFollowShortcut(unit, actual, point))) {
					Entity movement = unit.getPathingPositionTarget();
					if (movement == null) movement = unit;
					// A pending chunk extension while airborne keeps the current path.
					if (extendChunk && !geometryChanged && navigationRoute == source
							&& !navigationFinished && unit.getNavigation().getPath() == navigationPath
							&& !movement.onGround() && !swimmingAt(actual)
							&& !(movement instanceof LivingEntity living && living.onClimbable())) {
						return;
					}
					debug("departure_blocked owner={} unit={} kind={} pos={} start={} target={} action=reconnect",
							column.playerId, unit.getUUID(), lanes ? "main" : "entry",
							actual, candidate.getEntityPosAtNode(unit, 0),
							candidate.getNextEntityPos(unit));
					// Resume entry from the current progress.
					if (lanes) {
						joined = false;
						entryProgress = start;
					}
					joiningRoute = null;
					navigationPath = null;
					navigationRoute = null;
					nextJoinAttempt = now + 20L;
					halt();
					return;
				}
				navigationPath = candidate;
				navigationRoute = source;
				navigationLimit = issuedEnd;
				navigationBackwards = backwards;
				SableEntityRotationCompat.markLongDistancePath(unit, navigationPath);
				unit.getNavigation().moveTo(navigationPath, 1.0);
				// Keeps a reference to the path object navigation actually holds, so the identity
				// checks on later ticks match.
				if (unit.getNavigation().getPath() instanceof GroupPath accepted
						&& navigationPath.sameAs(accepted)) {
					navigationPath = accepted;
				}
				debug("navigate owner={} unit={} kind={} reason={} start={} end={} nodes={}",
						column.playerId, unit.getUUID(), lanes ? "main" : "entry",
						geometryChanged ? "geometry" : navigationFinished
								? "finished" : "replaced",
						start, issuedEnd, navigationPath.getNodeCount());
			} else if (navigationPaused) {
				unit.getNavigation().moveTo(navigationPath, 1.0);
			}
			navigationPaused = false;
		}

        /*
         * Keeps marching columns of combat units moving together along shared routes. A Column holds its
         * members, the entity that leads them, queued destinations and selection groups. Command methods
         * such as setDestination, hold, beginFollowing and enqueue rewrite that shared state and then
         * restore each member's goal. A Member carries one unit's progress along the route, its lane and
         * its waiting flags, which logState turns into one debug label and halt uses to freeze the unit in
         * place. Naval members are ordered through a separate roster that is kept in the same order as the
         * member list.
         */

        /**
         * Builds one label from a priority chain in which the first true test wins. A held column
         * reads "holding" even when navigation is also blocked, and "endpoint" is reported only
         * when no waiting or entry state applies.
         */
        private void logState() {
            if (!HywLogger.ENABLE_MARCH_DEBUG)
                return;
            String state = column.held ? "holding"
                    : yieldingToCombat() ? "combat"
                    : navigationBlockReason != null ? "navigation_blocked:" + navigationBlockReason
                    : column.paused ? "column_paused"
                    : column.route == null ? "planning"
                    : !released ? "await_route_release"
                    : waitingForLeader ? "ahead_of_leader"
                    : parkingRequested ? (parked ? "parked" : "parking")
                    : waitingForSpace ? "waiting"
                    : !joined ? (entryWaiting ? (onRoute ? "await_admission" : "entry_queue")
                    : joiningRoute == null ? "await_entry" : "entering")
                    : followingSlowed ? "following_slow"
                    : catchingUp ? "catching_up"
                    : progress >= limit - 0.35 ? "endpoint" : "moving";
            // Logging is throttled per member. A repeated label is logged again only after 100
            // ticks, so "moving" logged at tick 1000 stays silent until tick 1100, while a change
            // to "waiting" at tick 1010 is logged at once.
            long now = column.level.getGameTime();
            if (state.equals(lastDebugState) && now < nextDebugTick)
                return;
            lastDebugState = state;
            nextDebugTick = now + 100L;
            debug("state owner={} army={} formation={} unit={} rank={} row={} laneId={} lane={} state={} predecessor={} blocker={} pos={} progress={} limit={} joined={} navDone={} cursor={} nodes={} entryProgress={} entryLength={} next={} mode={} leader={} requested={} routeLength={} reached={} general={} leaderProgressLimit={} speedLeader={} slowed={} followScale={} onRoute={} entryReason={} entryDistance={}",
                    column.playerId, column.armyId, column.formationId, unit.getUUID(), rank,
                    active && rank >= 0 && rank < column.layout.rows.length ? column.layout.rows[rank] : -1,
                    laneIndex, lateral, state, predecessor, blockedBy, position(), progress, limit, joined,
                    unit.getNavigation().isDone(), navigationPath == null ? -1 : navigationPath.getNextNodeIndex(),
                    navigationPath == null ? 0 : navigationPath.getNodeCount(), joiningProgress,
                    joiningRoute == null ? -1.0 : joiningRoute.length(),
                    navigationPath == null || navigationPath.isDone() ? null : navigationPath.getNextEntityPos(unit),
                    column.followingPlayer ? "follow_player" : column.armyDestination == null ? "idle" : "destination",
                    column.entityLed() ? column.leaderId : null, column.requestedPlayerPosition,
                    column.route == null ? -1.0 : column.route.length(), column.routeReachedTarget, isGeneral(),
                    column.leaderGate().progressLimit(), speedLeader, followingSlowed,
                    MarchSpacing.paceScale(followingSlowed, catchingUp, 1.2),
                    onRoute, entryReason, nearestEntry == null ? -1.0 : nearestEntry.distance());
        }

        /**
         * Stops every movement channel the unit has: naval, manual surface, path navigation and
         * cross-domain movement. It then sets the wanted position to the unit's own position at
         * speed 0, so the move control has no target left to walk to.
         */
        private void halt() {
            stopNavalMovement();
            manualSurfaceMovement.stopped();
            lastAdvanceTick = -1L;
            // The path is checked before navigation is stopped. It is marked paused only when the
            // navigation is still running this member's own unfinished navigationPath.
            if (navigationPath != null && unit.getNavigation().getPath() == navigationPath
                    && !unit.getNavigation().isDone()) {
                navigationPaused = true;
            }
            unit.getNavigation().stop();
            unit.stopCrossDomainMovement();
            unit.getMoveControl().setWantedPosition(position().x, position().y, position().z, 0.0);
        }
	}

    /**
     * One formation: its leader, its members, its current route and the commands it is carrying
     * out. All command methods mutate this shared state.
     *
     * One formation's march: its owner, leader, members, order queue, route, searches and naval
     * roster, advanced by tick.
     *
     * Mutable state for one marching formation on a single ServerLevel, owned by playerId and
     * keyed by formationId in logs and follow constraints.
     *
     * State for one formation's march, covering the route, its members and their entry searches.
     * Every method reads and writes the same fields with no locking.
     *
     * A single marching column that owns its route, its members and every pending search.
     * Route-dependent methods expect route to be non-null.
     */
    private static final class Column {
        private final ServerLevel level;
        /**
         * Compared with unit and general owner UUIDs in army mode, and also written into leaderId
         * when the leader leaves the column.
         */
        private final UUID playerId;
        /**
         * Looked up as an online player when the column has no army; that player's control decides
         * which units stay members.
         */
        private UUID controllerId;
        /**
         * Entity looked up as the leader in army mode; that entity must be a BaseCombatEntity
         * owned by playerId or tick fails.
         */
        private UUID leaderId;
        private final UUID formationId;
        private long restoredAt = Long.MIN_VALUE;

        /**
         * One queued order. The shorter constructors give each order a fresh random token, so two
         * orders to the same place stay distinct. A null position is allowed and is turned into a
         * null block position in enqueue.
         *
         * The shorter constructors default to no follow target, no hold and a fresh random token,
         * so two orders to the same position with the same flags still differ as records.
         */
        private record MarchOrder(Vec3 position, boolean attack,
                                  UUID followTarget, boolean hold, UUID token) {
            private MarchOrder(Vec3 position, boolean attack) {
                this(position, attack, null, false);
            }

            private MarchOrder(Vec3 position, boolean attack, UUID followTarget, boolean hold) {
                this(position, attack, followTarget, hold, UUID.randomUUID());
            }
        }

        /**
         * Orders appended behind the current one. setDestination caps this deque at 256 entries
         * and silently drops any order beyond that.
         *
         * Queued orders; tick only takes the head once commandReached reports the current command
         * done.
         */
        private final Deque<MarchOrder> destinations = new ArrayDeque<>();
        private boolean held;
        private boolean attackMove;
        private boolean manualSurfaceDirection;
        private boolean followingPlayer;
        /**
         * Resolved again on every use through resolveFollowTarget, so a follow target that unloads
         * simply yields no destination.
         */
        private UUID followTargetId;
        /**
         * Replaced with a new Object whenever a command restarts the march, so holders of the old
         * object can tell the command changed by an identity check.
         *
         * Replaced by the order just taken from the queue each time tick advances it.
         *
         * Compared by reference with navalCompletedCommand, so a naval command stays reached until
         * this object is replaced by a new one.
         *
         * A fresh object that is compared only by identity; updateFollowingSpeed stamps it onto
         * each ordered member's intentCommand.
         */
        private Object commandIdentity = new Object();
        /**
         * Insertion-ordered; membersChanged drops any group no member and no naval roster entry
         * refers to.
         *
         * Insertion order is kept, so close cancels naval orders group by group in the order the
         * groups were added.
         */
        private final Map<UUID, SelectionGroup> selectionGroups = new LinkedHashMap<>();
        private UUID armyId;
        /**
         * In army mode tick stops, returning false, once more than 40 ticks pass without this
         * being refreshed.
         */
        private long lastArmySync;
        private Vec3 marchOrigin;
        private Vec3 armyDestination;
        private boolean mapDestination;
        private boolean travelOrdered;

        /**
         * leaderId is set from the commanding entity in the constructor, so this is true only when
         * a general or another non-owner entity leads.
         */
        private boolean entityLed() { return !leaderId.equals(playerId); }
        private boolean gatedByLeader() {
            // True while any general member still follows this column's command.
            return members.stream().anyMatch(member -> member.isGeneral() && member.stillCommanded());
        }
        /**
         * UUIDs of living army units removed from the column after leaving command; while
         * non-empty, a column with no members still ticks true.
         */
        private final Set<UUID> armyOverrides = new HashSet<>();
        private final List<Member> members = new ArrayList<>();
        private final MarchNavalRoster navalRoster = new MarchNavalRoster();
        /**
         * Wraps the followed galley so rank 0 can follow it like a predecessor. It is kept while
         * the same ship is followed and stopped once the target is no longer a galley.
         */
        private MarchNavalMember navalFollowAnchor;
        /**
         * Cleared whenever membership, the naval roster or the leader route changes.
         *
         * Holds the commandIdentity for which all naval roster ships were once seen settled, which
         * makes completion stick for that command.
         */
        private Object navalCompletedCommand;

        /**
         * && binds tighter than ||: the column is naval if the naval roster has entries, or if
         * there is at least one member and every member is a galley. An empty column with an empty
         * roster is not naval.
         */
        private boolean naval() { return !navalRoster.isEmpty() || !members.isEmpty()
                && members.stream().allMatch(member -> member.unit instanceof AbstractGalleyEntity); }
        /**
         * A unit matches the column's domain only if it is a galley exactly when the column is
         * naval.
         */
        private boolean sameDomain(BaseCombatEntity unit) { return naval() == unit instanceof AbstractGalleyEntity; }
        private boolean active = true;
        /**
         * Set when naval authority is missing or no member is navalReady after a naval tick.
         */
        private boolean paused;
        private MarchRoute route;
        /**
         * Keyed by Member object identity. Each value is an open search that has to be closed when
         * it is dropped, as pruneJoinSearches does.
         *
         * Pending entry searches, keyed by member identity; updateEntryPosition starts no new
         * approach for a member that has an entry here.
         *
         * Keyed by Member identity; cancelJoinSearch closes each search before removing it, so no
         * search is dropped while still open.
         */
        private final Map<Member, MarchPathSearch> joinSearches = new IdentityHashMap<>();
        /**
         * Destination last handed to a search or naval tick. navalCommandReached uses it to check
         * that the follow target has not moved more than one block since then.
         */
        private Vec3 requestedPlayerPosition;
        private Vec3 initialPlayerPosition;
        private static final int PLAN_INTERVAL = 20;
        private long nextPatrol;
        /**
         * Game tick before which an unfinished search does not publish a snapshot route.
         */
        private long nextPublication;
        /**
         * Earliest game time for the next replan; 0 forces a replan on the next tick.
         *
         * Earliest game tick at which planning may run again. Budget shortages, terrain changes
         * and retries push it forward.
         */
        private long nextPlan;
        private int width;
        private int height;
        private int corridorWidth;
        private MarchLayout layout;
        /**
         * Query key for the failure cache. destination, profile and preferredWidth are compared
         * before a repeat search, and from is used to measure a result's gain.
         */
        private record MainQuery(Vec3 from, Vec3 destination, MarchTraversalProfile profile, int preferredWidth,
                                 String reserved) {
        }

        /**
         * One in-flight search with its request id, base route, splice index, start tick, query
         * and the origin it was planned from.
         *
         * Record of an in-flight main search. When base is non-null, its result is spliced onto
         * base at the splice index rather than used on its own.
         */
        private record MainSearch(long id, MarchPathSearch search, MarchRoute base, int splice, Vec3 destination,
                                 long started, MainQuery query, Vec3 executionOrigin) {
        }

        private long patrolStarted;

        /**
         * Per-member footprints, in member order, as last used to pack rows.
         */
        private double[] footprints = new double[0];
        /**
         * Interleaved per-member sizes: index 2i holds the width and 2i+1 the physical height of
         * member i.
         */
        private double[] sizes = new double[0];
        /**
         * Total route distance cut off the front by trimTail, so this value plus a member's
         * progress gives distance from the original route start.
         */
        private double routeOriginDistance;
        /**
         * Starts true so entry columns are assigned as soon as the first route exists.
         *
         * Starts true and is set again by installRoute. It is cleared only once assignEntryColumns
         * has rebuilt the rosters.
         */
        private boolean entryPlanDirty = true;
        /**
         * Keyed by width class. prepareEntryColumn looks up a roster by member.plannedWidth, so
         * that class must have been built here first.
         */
        private final Map<Integer, EntryRoster> entryRosters = new TreeMap<>();
        /**
         * Forces the next refreshClearance to treat the layout as changed even when no measurement
         * differs.
         */
        private boolean layoutDirty;
        private MarchTraversalProfile traversalProfile;
        private MarchPhysicalAccess physicalAccess;
        /**
         * Game time of the cached physicalAccess; the cache is rebuilt when this differs from the
         * current time.
         *
         * Reset to Long.MIN_VALUE whenever the traversal profile changes.
         */
        private long physicalAccessTick = Long.MIN_VALUE;
        /**
		 * Together with generalEntryTick and generalEntryProgress, caches the result of
		 * generalEntryFloor for one route object and one game tick; the route is compared by
		 * reference.
		 */
		private MarchRoute generalEntryRoute;
        private MainSearch mainSearch;
        /**
         * Trimmed to member positions every 10 ticks and closed once the destination is completed
         * and all route members are parked.
         */
        private MarchSearchWindow searchWindow;
        /**
         * failedMainQuery, failedMainSearch and failedMainExecutionOrigin form a single cache
         * entry: all are set together and then used to skip an identical search.
         *
         * Together with failedMainSearch and failedMainExecutionOrigin, this records the last
         * failed main search; canAdvanceFailedMain compares it with the current head, and
         * clearMainFailure drops it.
         */
        private MainQuery failedMainQuery;
        private MarchPathSearch.Failure failedMainSearch;
        private Vec3 failedMainExecutionOrigin;
        private boolean autonomous;
        private Vec3 idleAnchor;
        private boolean armyIdle;
        /**
         * While set, the next accepted main search result first cancels the patrol and join
         * searches and clears the route, so that result is installed from scratch.
         */
        private boolean localPatrol;
        private boolean temporaryControl;
        private MarchPathSearch patrolSearch;
        /**
         * Pre-incremented for each new MainSearch, so the first request id is 1.
         */
        private long nextRequestId;
        /**
         * Compared with the live destination to decide whether the current march is complete.
         *
         * Destination of the last applied or final result. A later unreached result for the same
         * destination is only taken if its endpoint is closer.
         */
        private Vec3 appliedDestination;
        private boolean routeReachedTarget;

        /**
         * Reset at the start of every tick.
         *
         * Starts at Long.MIN_VALUE so the first call always computes.
         */
        private long generalEntryTick = Long.MIN_VALUE;
		private double generalEntryProgress;

        /**
         * Player-owned column with no army; it uses the player's own UUID as the owner.
         */
        private Column(ServerPlayer player, List<BaseCombatEntity> units) {
            this(player, player.getUUID(), null, units);
        }

        private Column(LivingEntity player, UUID owner, UUID army, List<BaseCombatEntity> units) {
            this(player, owner, army, units, UUID.randomUUID());
        }

        /**
         * The leader defaults to the commanding entity. For a column with no army, the first
         * non-puppet army general among the units takes over as leader. Puppets never become
         * members. Members are sorted relative to the commander first, and the naval roster is
         * then ordered from that sorted list so both orders agree.
         */
        private Column(LivingEntity player, UUID owner, UUID army, List<BaseCombatEntity> units, UUID id) {
            formationId = id;
            level = (ServerLevel) player.level();
            playerId = owner;
            controllerId = owner;
            leaderId = player.getUUID();
            armyId = army;
            if (army == null) {
                BaseCombatEntity selectedLeader = units.stream().filter(unit -> !(unit instanceof IPuppet))
                        .filter(BaseCombatEntity::isArmyGeneral).findFirst().orElse(null);
                if (selectedLeader != null) {
                    leaderId = selectedLeader.getUUID();
                }
            }
            // Player groups follow their owner unless the owner is in freecam; army groups wait
            // for explicit destinations.
            followingPlayer = army == null && !FreecamStateManager.isPlayerInFreecam(owner);
            followTargetId = followingPlayer ? owner : null;
            // The commander's long-distance pathing position is used both as the first player
            // position and as the march origin.
            initialPlayerPosition = SableEntityRotationCompat.getLongDistancePathingPosition(player);
            for (BaseCombatEntity unit : units) {
                if (!(unit instanceof IPuppet))
                    members.add(new Member(this, unit));
            }
            members.sort(insertionOrder(player));
            navalRoster.order(members.stream().map(member -> member.unit.getUUID()).toList());
            marchOrigin = initialPlayerPosition;
            refreshClearance();
            logOrder("create");
        }

        /**
         * Default overload: restart the route. Through the next overload this also means queued
         * goals are not preserved.
         */
        private void setDestination(Vec3 destination, boolean queue, boolean attack) {
            setDestination(destination, queue, attack, true);
        }

        private void setDestination(Vec3 destination, boolean queue, boolean attack, boolean restartRoute) {
            // Queued goals are preserved only when the route is not restarted.
            setDestination(destination, queue, attack, restartRoute, !restartRoute);
        }

        /**
         * Either appends an order or replaces the current command. When the order replaces the
         * command, the method tries to keep the part of the current route the joined members
         * already stand on. Failing that, it keeps the route but drops the search when no restart
         * is asked and no local patrol runs, or else resets the leader route.
         */
        private void setDestination(Vec3 destination, boolean queue, boolean attack,
                                    boolean restartRoute, boolean preserveQueued) {
            // The restore mark is one tick ahead, and every selection group copies it below.
            restoredAt = level.getGameTime() + 1L;
            // Queuing only applies while the column is already moving, either following or with a
            // destination, and is not held. Otherwise the order replaces the current command.
            if (queue && !held && (followingPlayer || armyDestination != null)) {
                if (destinations.size() < 256) {
                    destinations.addLast(new MarchOrder(destination, attack));
                    debug("append owner={} target={} attack={} remaining={} routePresent={}", playerId, destination, attack,
                            destinations.size(), route != null);
                }
                return;
            }
            // A new command ends any finished naval command, any published follow constraint and
            // any manual surface steering.
            navalCompletedCommand = null;
            MarchFollowConstraint.clear(formationId);
            manualSurfaceDirection = false;
            for (Member member : members)
                member.manualSurfaceMovement.stopped();
            if (restartRoute)
                commandIdentity = new Object();
            followingPlayer = false;
            followTargetId = null;
            // Orders queued per group belong to the old command and are dropped with it.
            selectionGroups.values().forEach(group -> {
                group.pending.clear();
                group.tokens.clear();
                group.restoredAt = restoredAt;
            });
            mapDestination = false;
            travelOrdered = true;
            held = false;
            attackMove = attack;
            destinations.clear();
            armyDestination = destination;
            // Computed after the new destination is stored but before members resume.
            // resumeMembers is told a route is kept, so promoting a general only marks the layout
            // dirty and does not throw away the retained route.
            RetainedRoute retained = restartRoute ? replacementPrefix(destination) : null;
            resumeMembers(preserveQueued, !restartRoute || retained != null);
            if (retained != null) {
                cancelSearch("replacement_prefix");
                route = retained.route();
                entryPlanDirty = true;
                routeOriginDistance = 0.0;
                routeReachedTarget = false;
                appliedDestination = null;
                requestedPlayerPosition = null;
                for (Member member : members) {
                    // Progress is shifted onto the retained route and clamped. With removed 12,
                    // progress 20 and retained length 10, the result is 8; if the route is
                    // reversed, the result then becomes 10 - 8 = 2.
                    member.progress = Math.max(0.0,
                            Math.min(route.length(), member.progress - retained.removed()));
                    if (retained.reverse()) {
                        member.progress = route.length() - member.progress;
                        // A reversed route swaps the progress axis and mirrors every lane side.
                        member.preserveEntryLane |= member.joined;
                        member.lateral = -member.lateral;
                        // A planned lane is mirrored across the lane count, so lane 0 of 3 becomes
                        // lane 2, and its offset changes sign.
                        if (member.plannedLane >= 0) {
                            member.plannedLane = member.plannedCount - 1 - member.plannedLane;
                            member.plannedOffset = -member.plannedOffset;
                        }
                        member.approachLateral = member.lateral;
                        member.joined = false;
                        member.entryWaitingSince = Long.MIN_VALUE;
                    }
                    member.entryProgress = member.progress;
                    member.resetLane();
                    member.lastAdvanceTick = -1L;
                    member.navigationPath = null;
                    member.navigationPaused = false;
                    member.joiningRoute = null;
                    member.waitingForSpace = false;
                    member.parked = false;
                    member.parkingRequested = false;
                    member.blockedBy = -1;
                    member.limit = route.length();
                }
            } else if (!restartRoute && !localPatrol) {
                cancelMainSearch();
                routeReachedTarget = false;
            } else {
                resetLeaderRoute();
            }
            // Zero makes the next planning pass due at once.
            nextPlan = 0L;
            rememberNavalOrders();
            logOrder("move");
        }

        /**
         * Returns null, meaning nothing is kept, unless all of these hold: a route of at least two
         * points exists, there is no local patrol, and some joined, participating member stands on
         * it. The head is the furthest progress. The route's last horizontal segment up to the
         * head is compared with the horizontal direction from the head to the new destination.
         */
        private RetainedRoute replacementPrefix(Vec3 destination) {
            if (route == null || localPatrol || route.size() < 2) return null;
            List<Member> joined = members.stream()
                    .filter(member -> member.joined && member.participating()).toList();
            if (joined.isEmpty()) return null;
            double head = joined.stream().mapToDouble(member -> member.progress).max().orElse(0.0);
            int end = route.indexAt(head);
            // Moves the end index one point further when a next point exists and the distance at
            // end is below head plus 0.25.
            if (end + 1 < route.size() && route.distance(end) < head + 0.25) end++;
            if (end == 0) return null;
            Vec3 forward = route.point(end).subtract(route.point(end - 1)).multiply(1, 0, 1).normalize();
            Vec3 next = destination.subtract(route.sample(head)).multiply(1, 0, 1);
            double alignment = next.normalize().dot(forward);
            // Rejects a destination within 1 block horizontally (squared length below 1) or one
            // that is more than 60 degrees off the route line in both directions, where the
            // absolute cosine is below 0.5. For example, forward (1,0,0) against a destination
            // bearing of (0,0,1) gives alignment 0 and nothing is kept.
            if (next.lengthSqr() < 1.0 || Math.abs(alignment) < 0.5) return null;
            for (Member member : joined) {
                Vec3 point = member.lane().sample(member.progress);
                // Every joined member must stand within 2 blocks of its lane point (squared
                // distance 4), and the segment from it to that point must fit, or nothing is kept.
                if (member.position().distanceToSqr(point) > 4.0
                        || !laneSegmentFits(member, member.position(), point)) return null;
            }
            // The rear of the kept stretch is the route index at the lowest member progress. It
            // must lie before the end index, otherwise no stretch remains.
            int first = route.indexAt(joined.stream().mapToDouble(member -> member.progress)
                    .min().orElse(0.0));
            if (first >= end) return null;
            double removed = route.distance(first);
            // Cuts the route after end, then drops everything before first. removed is the route
            // distance at first, which members' progress is later reduced by.
            MarchRoute occupied = route.splice(end, List.of()).trimBefore(first);
            // A negative alignment means the new destination lies behind the head, so the kept
            // stretch is walked backwards.
            boolean reverse = alignment < 0.0;
            // A reversed stretch is dropped if the destination lies ahead of the rear segment's
            // horizontal direction, or if physical access cannot connect each point back to the
            // one before it.
            if (reverse && destination.subtract(route.point(first))
                    .dot(route.point(first + 1).subtract(route.point(first)).multiply(1, 0, 1)) > 0.0) return null;
            if (reverse) for (int i = 1; i < occupied.size(); i++) {
                if (!physicalAccess().connects(occupied.point(i), occupied.point(i - 1))) return null;
            }
            return new RetainedRoute(reverse ? occupied.reversedKeepingSides() : occupied, removed, reverse);
        }

        private void resumeMembers() { resumeMembers(false); }

        private void resumeMembers(boolean preserveQueued) { resumeMembers(preserveQueued, false); }

        /**
         * Clears every group's suspension and route continuation token, then restores each
         * member's goal. When the owner leads, the first army general among the members takes the
         * lead and moves to index 0. The route is then either kept with a dirty layout or reset.
         */
        private void resumeMembers(boolean preserveQueued, boolean retainRoute) {
            for (SelectionGroup group : selectionGroups.values()) {
                group.suspended = false;
                group.routeContinuationToken = null;
            }
            for (Member member : members)
                member.restoreGoal(preserveQueued);
            if (!entityLed()) {
                Member leader = members.stream().filter(member -> member.unit.isArmyGeneral())
                        .findFirst().orElse(null);
                if (leader != null) {
                    leaderId = leader.unit.getUUID();
                    members.remove(leader);
                    members.add(0, leader);
                    if (retainRoute && route != null) layoutDirty = true;
                    else resetLeaderRoute();
                }
            }
        }

        /**
         * Stops the column where it stands. It drops follow state, destinations and every group's
         * queued orders, and resets the leader route. Each member then has its goal restored, is
         * halted, gives up its movement speed and is flagged to hold.
         */
        private void hold() {
            restoredAt = level.getGameTime() + 1L;
            held = true;
            attackMove = false;
            followingPlayer = false;
            followTargetId = null;
            MarchFollowConstraint.clear(formationId);
            selectionGroups.values().forEach(group -> {
                group.pending.clear();
                group.tokens.clear();
                group.restoredAt = restoredAt;
            });
            // Clearing travelOrdered and armyDestination means a later queued setDestination
            // replaces the command instead of appending, because the queue test needs an active
            // destination or follow.
            travelOrdered = false;
            armyDestination = null;
            destinations.clear();
            resetLeaderRoute();
            for (SelectionGroup group : selectionGroups.values())
                group.suspended = false;
            for (Member member : members) {
                member.restoreGoal();
                member.halt();
                member.goal.releaseMovementSpeed();
                member.unit.setCommandHold(true);
            }
            rememberNavalOrders();
        }

        private void logOrder(String reason) {
            if (!HywLogger.ENABLE_MARCH_DEBUG)
                return;
            debug("order owner={} reason={} follow={} target={} destination={} members={} groups={}",
                    playerId, reason, followingPlayer, followTargetId, armyDestination, members.size(),
                    selectionGroups.size());
        }

        /**
         * Starts or continues following a target. The loop over groups runs in both cases: for
         * groups tied to an army it clears the army's march destination, unless control is
         * temporary. It also marks every group manual and empties its queue.
         */
        private void beginFollowing(UUID target) {
            restoredAt = level.getGameTime() + 1L;
            // Continuing means the column already follows this same target and is not held. In
            // that case the route and leader are kept, and only queued goals are trimmed.
            boolean continuing = followingPlayer && !held && target.equals(followTargetId);
            for (SelectionGroup group : selectionGroups.values()) {
                if (group.army != null && !temporaryControl) {
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerId);
                    // The army destination is cleared only when the owner is online; otherwise
                    // that step is skipped.
                    if (owner != null)
                        ArmyManager.get(level.getServer()).clearMarchDestination(owner, group.army);
                }
                group.manual = true;
                group.restoredAt = restoredAt;
                group.pending.clear();
                group.tokens.clear();
            }
            if (continuing) {
                for (SelectionGroup group : selectionGroups.values())
                    group.suspended = false;
                for (Member member : members) {
                    // Members that no longer follow the column's command get their goal restored.
                    // Commanded members keep their running march goal but lose everything else
                    // queued.
                    if (!member.stillCommanded()) {
                        member.restoreGoal();
                    } else {
                        // Drop queued orders but keep the member's current march goal.
                        member.unit.getGoalQueue().removeIf(entry -> entry.goal != member.goal);
                    }
                }
                rememberNavalOrders();
                publishFollowConstraint();
                return;
            }
            // A new follow detaches the column from its army and from any destination, and starts
            // a fresh command identity.
            MarchFollowConstraint.clear(formationId);
            armyId = null;
            armyIdle = false;
            autonomous = false;
            held = false;
            attackMove = false;
            followingPlayer = true;
            followTargetId = target;
            travelOrdered = false;
            mapDestination = false;
            armyDestination = null;
            destinations.clear();
            commandIdentity = new Object();
            resumeMembers();
            resetLeaderRoute();
            rememberNavalOrders();
            publishFollowConstraint();
            logOrder("follow");
        }

        /**
         * Queues an order for one selection group. queuedCount is the highest number of deferred
         * march goals held by any member of the group; at 256 or more, or with an unknown group,
         * the order is dropped.
         */
        private void enqueue(UUID groupId, MarchOrder order) {
            SelectionGroup group = selectionGroups.get(groupId);
            long queuedCount = members.stream().filter(member -> member.selectionGroup == group)
                    .mapToLong(member -> member.unit.getGoalQueue().stream()
                            .filter(entry -> entry.goal instanceof DeferredMarchOrderGoal).count())
                    .max().orElse(0L);
            if (group == null || queuedCount >= 256L) return;
            group.restoredAt = level.getGameTime() + 1L;
            group.pending.addLast(order);
            // The token keeps the Order object unique, so a re-queued order with the same token
            // reuses the existing Order and does not create a new one. A null position becomes a
            // null block position.
            DeferredMarchOrderGoal.Order queuedOrder = group.tokens.computeIfAbsent(order.token(),
                    id -> new DeferredMarchOrderGoal.Order(id, group.id,
                            order.position() == null ? null : BlockPos.containing(order.position()),
                            order.attack(), order.followTarget(), order.hold()));
            // Each living member of the group gets its own DeferredMarchOrderGoal at priority 1,
            // and all of these goals share the one Order.
            for (Member member : members) {
                if (member.selectionGroup == group && member.unit.isAlive())
                    member.unit.addCustomGoal(1, new DeferredMarchOrderGoal(member.unit, queuedOrder));
            }
            rememberNavalOrder(group);
        }

        /**
         * Caps speed only when the column follows a combat entity, using that entity's formation
         * speed. When it follows a player, follows nothing, or the target cannot be found, the
         * result is positive infinity, meaning no cap.
         */
        private double followSpeedLimit() {
            Entity target = followingPlayer
                    ? MarchFormationManager.resolveFollowTarget(level, followTargetId) : null;
            return target instanceof BaseCombatEntity combat
                    ? FormationManager.getEntityFormationSpeed(combat) : Double.POSITIVE_INFINITY;
        }

        /*
         * Keeps the state of marching columns, in which a controlling player or an army leader moves a set
         * of combat units along a shared route. Each Column owns its members, a queue of march orders, the
         * active route and search state, and the selection groups its units came from. Each tick advances
         * the order queue, drops members that died or slipped out of control, and sends naval columns to
         * their own logic. For land columns it then checks navigation, replans every 20 ticks, splits the
         * tick budget among searches, and updates progress, entries and limits. Naval membership and
         * orders are mirrored into MarchNavalState snapshots, and the roster takes back the expected
         * members and revisions they return.
         */

        /**
         * Publishes or clears this column's follow constraint on the followed entity: it is
         * cleared for naval columns, when not following, held or inactive, when the target is not
         * a BaseCombatEntity, or when no commanded, unsuspended member remains.
         */
        private void publishFollowConstraint() {
            if (naval()) {
                MarchFollowConstraint.clear(formationId);
                return;
            }
            Entity target = followingPlayer && !held && active
                    ? MarchFormationManager.resolveFollowTarget(level, followTargetId)
                    : null;
            if (!(target instanceof BaseCombatEntity combat)
                    || members.stream().noneMatch(member -> member.stillCommanded() && !member.selectionGroup.suspended)) {
                MarchFollowConstraint.clear(formationId);
                return;
            }
            Vec3 position = SableEntityRotationCompat.getLongDistancePathingPosition(combat.getPathingPositionTarget());
            double gap = Double.POSITIVE_INFINITY;
            boolean connected = false;
            // Without a route the gap stays infinite and the target counts as unconnected; with
            // one, the target is projected onto the route starting 2 blocks behind the head,
            // clamped at 0.
            if (route != null) {
                double projected = route.project(position, Math.max(0.0D, headProgress() - 2.0D), route.length());
                Vec3 onRoute = route.sample(projected);
                // Connected means the target lies within 2 blocks of its projection (squared
                // distance 4) and the short segment between them is physically passable.
                connected = position.distanceToSqr(onRoute) <= 4.0D
                    && laneSegmentFitsForFollow(onRoute, position);
                // Route distance ahead of the head plus the off-route offset; for example, head at
                // 30, projection at 35 and an offset of 1.5 give a gap of 6.5, while a projection
                // behind the head only counts the offset.
                gap = Math.max(0.0D, projected - headProgress()) + position.distanceTo(onRoute);
            }
            // The last argument is the position of the joined participating member with the most
            // progress, or null if none has joined.
            MarchFollowConstraint.publish(combat, formationId,
                    members.stream()
                            .filter(member -> member.stillCommanded()
                                    && !member.selectionGroup.suspended)
                            .map(member -> member.unit)
                            .toList(),
                    corridorWidth,
                    gap,
                    connected,
                    members.stream()
                            .filter(member -> member.participating() && member.joined)
                            .max(Comparator.comparingDouble(member -> member.progress))
                            .map(Member::position)
                            .orElse(null));
        }

        private boolean laneSegmentFitsForFollow(Vec3 from, Vec3 to) {
            return physicalAccess().connects(from, to);
        }

        /**
         * Built at most once per game tick from the current traversal units, using the stored
         * traversal profile if one exists and otherwise deriving one from those units.
         */
        private MarchPhysicalAccess physicalAccess() {
            if (physicalAccess == null || physicalAccessTick != level.getGameTime()) {
                List<BaseCombatEntity> travelers = traversalUnits();
                MarchTraversalProfile profile = traversalProfile == null
                        ? MarchPathSearch.traversalProfile(travelers)
                        : traversalProfile;
                physicalAccess = new MarchPhysicalAccess(level, travelers, profile);
                physicalAccessTick = level.getGameTime();
            }
            return physicalAccess;
        }

        /**
         * Drops the route, all searches and the naval follow anchor, and clears per-member lane,
         * entry, progress and navigation state so the next plan starts from scratch; the idle
         * anchor becomes the general's position, or the march origin if there is no general.
         */
        private void resetLeaderRoute() {
            navalCompletedCommand = null;
            if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }
            selectionGroups.values().forEach(group -> group.routeContinuationToken = null);
            Member leader = general();
            idleAnchor = leader == null ? marchOrigin : leader.position();
            localPatrol = false;
            // Staggers patrols: the next one comes 20 to 99 ticks from now, so a formation whose
            // hash gives 35 mod 80 patrols 55 ticks later.
            nextPatrol = level.getGameTime() + 20L + Math.floorMod(formationId.hashCode(), 80);
            cancelSearch("route_reset");
            route = null;
            routeOriginDistance = 0.0D;
            requestedPlayerPosition = null;
            appliedDestination = null;
            routeReachedTarget = false;
            nextPlan = 0L;
            paused = false;
            layoutDirty = true;
            entryPlanDirty = true;
            for (Member member : members) {
                if (member.navalMovement != null) {
                    member.navalMovement.resetOrder();
                }
                member.plannedLane = -1;
                member.followingSlowed = false;
                member.catchingUp = false;
                member.speedLeader = -1;
                member.waitingForLeader = false;
                member.released = false;
                // Must run before joined is cleared below: members already on the route keep their
                // entry lane through the reset.
                member.preserveEntryLane |= member.joined;
                // Copied before resetLane so the approach keeps the last lateral offset.
                member.approachLateral = member.lateral;
                member.joined = false;
                member.entryWaitingSince = Long.MIN_VALUE;
                member.joiningRoute = null;
                member.limit = 0.0D;
                member.entryProgress = 0.0D;
                member.progress = 0.0D;
                member.parkingRequested = false;
                member.parked = false;
                member.waitingForSpace = false;
                member.blockedBy = -1;
                member.nextJoinAttempt = 0L;
                member.failedEntries = 0;
                member.joiningProgress = 0.0D;
                member.joiningCorridorNodes = 0;
                member.resetLane();
                // Only commanded units not yielding to combat are stopped, so fighting units keep
                // moving.
                if (member.stillCommanded() && !member.yieldingToCombat()) {
                    member.halt();
                }
                member.navigationPath = null;
                member.navigationPaused = false;
                member.navigationBackwards = false;
                member.navigationLimit = 0.0D;
                member.trackingEntry = null;
                member.lastAdvanceTick = -1L;
            }
        }

        /**
         * Orders newcomers: the general first, then by squared distance to the player's
         * long-distance pathing position, with the unit UUID as a deterministic tie-break.
         */
        private Comparator<Member> insertionOrder(LivingEntity player) {
            Vec3 destination = SableEntityRotationCompat.getLongDistancePathingPosition(player);
            return Comparator
                    .<Member>comparingInt(member -> member.isGeneral() ? 0 : 1)
                    .thenComparingDouble(member -> member.position().distanceToSqr(destination))
                    .thenComparing(member -> member.unit.getUUID());
        }

        /**
         * With no original groups, every addition becomes a Member under a new selection group.
         */
        private void addMembers(LivingEntity player, List<BaseCombatEntity> additions) {
            addMembers(player, additions, Map.of());
        }

        /**
         * Units whose UUID maps to an original group rejoin that group with its pending orders and
         * tokens wiped and suspension lifted; putIfAbsent keeps a group already registered under
         * that id. The merged order then replaces the member list.
         */
        private void addMembers(
                LivingEntity player,
                List<BaseCombatEntity> additions,
                Map<UUID, SelectionGroup> originalGroups
        ) {
            List<Member> incoming = new ArrayList<>();
            for (BaseCombatEntity unit : additions) {
                SelectionGroup original = originalGroups.get(unit.getUUID());
                if (original == null) {
                    incoming.add(new Member(this, unit));
                } else {
                    original.pending.clear();
                    original.tokens.clear();
                    original.suspended = false;
                    selectionGroups.putIfAbsent(original.id, original);
                    incoming.add(new Member(this, unit, original));
                }
            }
            List<Member> merged = MarchLayout.mergeOrder(members, incoming, insertionOrder(player));
            members.clear();
            members.addAll(merged);
            MarchFormationManager.debug("membership owner={} action=add added={} total={}",
                    playerId, incoming.size(), members.size());
            membersChanged();
            // When refreshClearance reports true, the existing route is discarded and members are
            // halted so a route fitting the new traversal needs is planned.
            if (refreshClearance()) {
                rebuildForTraversalChange();
            }
            // Goals are attached only after membership and clearance are updated, at priority 1.
            for (Member member : incoming) {
                member.unit.addCustomGoal(1, member.goal);
            }

            rememberNavalOrders();
        }

        /**
         * Called after any membership change: prunes orphaned selection groups, reorders the naval
         * roster to match member order, persists naval membership, cancels searches and marks the
         * layout dirty.
         */
        private void membersChanged() {
            navalCompletedCommand = null;

            // A group survives while either a member or a naval roster entry still refers to it.
            selectionGroups.keySet().removeIf(id -> !navalRoster.containsGroup(id)
                    && members.stream().noneMatch(member -> member.selectionGroup.id.equals(id)));
            navalRoster.order(members.stream().map(member -> member.unit.getUUID()).toList());
            rememberNavalMembership();
            cancelSearch("membership_changed");
            layoutDirty = true;
            MarchFormationManager.debug("membership owner={} action=reindex remaining={}",
                    playerId, members.size());
        }

        /**
         * A lighter reset than resetLeaderRoute: the route and join state go, but progress, lanes
         * and the naval anchor are untouched; nextPlan 0 makes the next tick replan at once.
         */
        private void rebuildForTraversalChange() {
            cancelSearch();
            route = null;
            routeOriginDistance = 0.0D;
            nextPlan = 0L;
            requestedPlayerPosition = null;
            routeReachedTarget = false;
            MarchFormationManager.debug("replan owner={} reason=stricter_traversal minimum={} height={}",
                    playerId, width, height);
            for (Member member : members) {
                member.joined = false;
                member.joiningRoute = null;
                member.waitingForSpace = false;
                member.parkingRequested = false;
                member.parked = false;
                if (member.stillCommanded() && !member.yieldingToCombat()) {
                    member.halt();
                }
            }
        }

        /**
         * Returns false when the column is inactive, its army sync is stale, the controller or
         * leader is missing, dead or in another level, or the army leader is not owned by
         * playerId. With no members left, it returns true only if naval ships or army overrides
         * remain; naval columns return the naval tick's result; otherwise it returns true.
         */
        private boolean tick(int budget) {
            generalEntryTick = Long.MIN_VALUE;
            if (!active) {
                return false;
            }
            // Following a target that would form a follow cycle turns into a hold.
            if (followingPlayer && MarchFormationManager.followWouldCycle(this, followTargetId)) {
                hold();
            }
            // Once the current command is reached, the next queued order becomes the command:
            // following ends, the order's position becomes the army destination, and members
            // resume if the attack flag changed.
            if (!destinations.isEmpty() && commandReached()) {
                cancelMainSearch();
                MarchOrder next = destinations.removeFirst();
                commandIdentity = next;
                followingPlayer = false;
                followTargetId = null;
                MarchFollowConstraint.clear(formationId);
                mapDestination = false;
                travelOrdered = true;
                armyDestination = next.position();
                if (attackMove != next.attack()) {
                    attackMove = next.attack();
                    resumeMembers(true);
                }
                // Army columns not under temporary control also move the army's stored march
                // destination forward.
                if (armyId != null && !temporaryControl) {
                    ArmyManager.get(level.getServer()).advanceMarchDestination(
                            armyId, BlockPos.containing(armyDestination));
                }
                routeReachedTarget = false;
                nextPlan = 0L;

                rememberNavalOrders();
            }
            if (armyId != null
                    && level.getGameTime() - lastArmySync > 40L) {
                return false;
            }
            // The reference entity is the online controller when there is no army and the leader
            // entity in army mode.
            Entity resolved = armyId == null
                    ? level.getServer().getPlayerList().getPlayer(controllerId)
                    : level.getEntity(leaderId);
            if (!(resolved instanceof LivingEntity player)
                    || player.level() != level
                    || !player.isAlive()) {
                return false;
            }
            if (armyId != null
                    && (!(player instanceof BaseCombatEntity general)
                    || !playerId.equals(general.getOwnerUUID()))) {
                return false;
            }
            // A member leaves if it died, was removed, changed level or formation group, or left
            // the controller's control or the owner's ownership; army units still alive but no
            // longer commanded are kept as overrides.
            boolean removed = members.removeIf(candidate -> {
                boolean remove = !candidate.unit.isAlive()
                        || candidate.unit.isRemoved()
                        || candidate.unit.level() != level
                        || !candidate.selectionGroup.id.equals(candidate.unit.getFormationGroupId())
                        || (armyId == null
                        ? !ServerRelationHelper.hasControlOver(level.getServer().getPlayerList().getPlayer(controllerId),
                        candidate.unit)
                        : !playerId.equals(candidate.unit.getOwnerUUID()));
                if (remove) {
                    if (armyId != null && candidate.unit.isAlive() && !candidate.stillCommanded()) {
                        armyOverrides.add(candidate.unit.getUUID());
                    }
                    candidate.releaseFormation();
                    candidate.active = false;
                    candidate.goal.releaseMovementSpeed();
                }
                return remove;
            });

            reconcileNavalRoster();
            if (members.isEmpty()) {
                return !navalRoster.isEmpty() || (armyId != null && !armyOverrides.isEmpty());
            }
            // If the general vanished in entity-led mode, or in player mode lost command without a
            // continuation token, leadership falls back to playerId and no member waits for a
            // leader.
            if (entityLed() && (general() == null
                    || (armyId == null && !general().stillCommanded()
                    && general().selectionGroup.routeContinuationToken == null))) {
                MarchFormationManager.debug("leader owner={} mode=absent reason=leader_left_column", playerId);
                leaderId = playerId;
                for (Member member : members) {
                    member.waitingForLeader = false;
                }
                membersChanged();
            }
            if (removed) {
                membersChanged();
            }
            // Naval columns skip all land route logic below.
            if (naval()) {
                return tickNaval();
            }
            if (refreshClearance()) {
                rebuildForTraversalChange();
            }
            for (Member member : members) {
                member.updateCombatState();
            }
            // Every group suspended while one still holds a continuation token: the route is kept
            // as it is for when the group resumes.
            if (!held && route != null
                    && selectionGroups.values().stream().allMatch(group -> group.suspended)
                    && selectionGroups.values().stream()
                    .anyMatch(group -> group.routeContinuationToken != null)) {
                return true;
            }
            // Held, or nothing left under command: an existing route is reset fully, otherwise
            // only pending searches are cancelled.
            if (held || members.stream().noneMatch(Member::stillCommanded)) {
                if (route != null) {
                    resetLeaderRoute();
                } else {
                    cancelSearch();
                }
                return true;
            }

            long now = level.getGameTime();
            // Search window upkeep runs every 10 ticks, staggered per formation.
            if (searchWindow != null
                    && Math.floorMod(now + formationId.hashCode(), 10) == 0) {
                searchWindow.retainMembers(
                        members.stream().map(Member::position).toList(), width);
                if (mainSearch == null && route != null && routeReachedTarget) {
                    // After the target is reached with no main search running, search area far
                    // from the head's route point is released.
                    searchWindow.releaseDistantSearchArea(route.sample(headProgress()));
                }
            }

            // Members that cannot navigate on their own are taken off the route.
            boolean available = false;
            for (Member member : members) {
                // The first failing check decides the reason: missing crew, standing on a naval
                // deck, navigation dependent on another entity, or a coordinate space unfit for
                // long-distance pathing relative to the player.
                String reason = !member.unit.canExecuteCrewDependentLogic()
                        ? "crew_unavailable"
                        : NavyDeckNavigator.of(member.unit) != null
                        ? "naval_surface"
                        : !member.unit.canUseIndependentNavigation()
                        ? "dependent_navigation"
                        : !SableEntityRotationCompat.shouldUseLongDistancePathing(member.unit, player.blockPosition())
                        ? "coordinate_space"
                        : null;
                // Logs only when a member's reason changes, not on every tick.
                if (!Objects.equals(reason, member.navigationBlockReason)) {
                    MarchFormationManager.debug("navigation_availability owner={} army={} formation={} unit={} general={} reason={}",
                            playerId, armyId, formationId, member.unit.getUUID(), member.isGeneral(),
                            reason == null ? "ready" : reason);
                }
                member.navigationBlockReason = reason;
                if (reason != null) {
                    cancelJoinSearch(member);
                    member.joiningRoute = null;
                    member.joined = false;
                    member.endpointAnchor = null;
                    // Units on a naval surface are detached from the route but not halted.
                    if (!"naval_surface".equals(reason)) {
                        member.halt();
                    }
                } else if (member.stillCommanded()) {
                    available = true;
                }
            }
            // With no commanded member able to navigate, the column pauses: limits freeze at
            // current progress, movement stops and searches are cancelled.
            paused = !available;
            if (paused) {
                for (Member member : members) {
                    member.limit = member.progress;
                    if (member.stillCommanded() && NavyDeckNavigator.of(member.unit) == null) {
                        member.halt();
                    }
                }
                cancelSearch();
                return true;
            }

            // Map destinations take their height from the surface heightmap when the target chunk
            // is loaded and the dimension has no ceiling; shifting by 4 turns block coordinates
            // into chunk coordinates.
            if (mapDestination
                    && armyDestination != null
                    && !level.dimensionType().hasCeiling()) {
                BlockPos target = BlockPos.containing(armyDestination);
                if (level.getChunkSource().getChunkNow(target.getX() >> 4, target.getZ() >> 4) != null) {
                    armyDestination = new Vec3(
                        armyDestination.x,
                        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, target.getX(), target.getZ()),
                        armyDestination.z);
                }
            }
            Entity followTarget = followingPlayer
                ? MarchFormationManager.resolveFollowTarget(level, followTargetId)
                : null;
            // A vanished follow target stops all commanded members and withdraws the follow
            // constraint.
            if (followingPlayer && followTarget == null) {
                for (Member member : members) {
                    if (member.stillCommanded()) {
                        member.halt();
                    }
                }
                MarchFollowConstraint.clear(formationId);
                return true;
            }
            Vec3 destination = followingPlayer
                ? SableEntityRotationCompat.getLongDistancePathingPosition(
                followTarget instanceof BaseCombatEntity combat
                    ? combat.getPathingPositionTarget()
                    : followTarget)
                : armyDestination;
            if (destination == null) {
                return true;
            }

            if (mainSearch != null) {
                mainSearch.search().setFollowPosition(followingPlayer ? destination : null);
            }

            if (route != null) {
                updateProgress();
            }
            // Complete only for fixed destinations whose route reached the exact destination last
            // applied.
            boolean completedDestination = !followingPlayer
                    && routeReachedTarget
                    && destination.equals(appliedDestination);
            if (completedDestination && allRouteMembersParked() && searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            // Replans at most every 20 ticks, never for an autonomous idle army or a completed
            // march.
            if ((!autonomous || !armyIdle) && !completedDestination && now >= nextPlan) {
                nextPlan = now + 20L;
                // If the follow target moved 4 or more blocks (squared distance 16) from the
                // search's destination, the partial route found so far is published before the
                // search is cancelled and restarted.
                if (followingPlayer && mainSearch != null
                        && destination.distanceToSqr(mainSearch.destination()) >= 16.0D) {
                    publishMainSearch(mainSearch, mainSearch.search().snapshotRoute(), false, false);
                    MarchFormationManager.debug("search_retarget owner={} formation={} from={} to={}",
                            playerId, formationId, mainSearch.destination(), destination);
                    cancelMainSearch("follow_target_moved");
                }
                requestedPlayerPosition = destination;
                if (mainSearch == null) {
                    // A following column with a route may turn around toward the target before
                    // searching.
                    if (followingPlayer && route != null) {
                        turnAroundIfNeeded(destination);
                    }
                    beginSearch(destination);
                }
            }
            pruneJoinSearches();

            // The tick budget is scaled down by the size of the searched corridor.
            int searchBudget = Math.max(1, budget / Math.max(1, corridorWidth * corridorWidth * height / 2));
            int perSearchBudget = Math.max(1, searchBudget / (mainSearch == null ? 1 : 2));
            int mainBudget = Math.max(1,
                    (budget / Math.max(1, width * width * height / 2)) / 2);
            advanceMainSearch(mainBudget);
            advancePatrol(perSearchBudget, now);
            // Entry columns are reassigned only when marked dirty, so not on every tick.
            if (route != null && entryPlanDirty) {
                assignEntryColumns();
            }
            if (route != null) {
                for (Member member : members) {
                    reviewLaneGeometry(member, now);
                }
            }

            advanceJoinSearch(perSearchBudget, now);
            if (route == null) {
                return true;
            }
            updateProgress();
            admitEntries();
            updateEntryQueue();
            // Limits aim at the route's last point while patrolling locally, at the applied
            // destination for fixed marches, and at the live target while following.
            updateLimits(localPatrol
                ? route.point(route.size() - 1)
                : !followingPlayer && appliedDestination != null
                ? appliedDestination : destination);
            applyEntrySpeed();
            if (route != null) {
                trimTail();
            }
            return true;
        }

        /**
         * Drops one ship from the naval roster and re-saves its group's membership, using the
         * group owner, or playerId if the group is gone; the snapshot's expected members and
         * revision are restored into the roster. The completed naval command is cleared either
         * way.
         */
        private void forgetNavalUnit(UUID id) {
            UUID groupId = navalRoster.group(id);
            if (groupId == null) {
                return;
            }
            navalRoster.remove(id);
            SelectionGroup group = selectionGroups.get(groupId);
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state != null) {
                MarchNavalState.Snapshot saved = state.membership(group == null ? playerId : group.owner, groupId,
                        navalRoster.members(groupId), level.getGameTime());
                navalRoster.restore(groupId, saved.expected(), saved.revision());
            }
            navalCompletedCommand = null;
        }

        /**
         * For naval columns, persists each group's current roster and restores the expected
         * members and revision the saved state returns; does nothing without a naval state.
         */
        private void rememberNavalMembership() {
            if (!naval()) {
                return;
            }
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state == null) {
                return;
            }
            for (SelectionGroup group : selectionGroups.values()) {
                MarchNavalState.Snapshot saved = state.membership(group.owner, group.id,
                        navalRoster.members(group.id), level.getGameTime());
                navalRoster.restore(group.id, saved.expected(), saved.revision());
            }
        }

        /**
         * Persists the group's current command, restores expected membership and revision, and
         * records the snapshot's command revision on the group.
         */
        private void rememberNavalOrder(SelectionGroup group) {
            if (!naval() || group == null) {
                return;
            }
            MarchNavalState state = MarchNavalState.get(level.getServer());
            if (state == null) {
                return;
            }
            MarchNavalState.Snapshot saved = state.command(group.owner, group.id,
                    navalRoster.members(group.id), level.getGameTime());
            navalRoster.restore(group.id, saved.expected(), saved.revision());
            group.navalCommandRevision = saved.commandRevision();
        }

        private void rememberNavalOrders() {
            if (!naval()) {
                return;
            }
            for (SelectionGroup group : selectionGroups.values()) {
                rememberNavalOrder(group);
            }
        }

        /**
         * Roster entries whose ship is unloaded or removed are kept; only loaded entities that are
         * not living galleys in the same formation group, or that the controller no longer
         * controls or playerId no longer owns, are forgotten.
         */
        private void reconcileNavalRoster() {
            ServerPlayer controller = level.getServer().getPlayerList().getPlayer(controllerId);
            for (UUID id : navalRoster.order()) {
                Entity actual = level.getEntity(id);
                if (actual == null || actual.isRemoved()) {
                    continue;
                }
                if (!(actual instanceof AbstractGalleyEntity ship)
                        || !ship.isAlive()
                        || !navalRoster.group(id).equals(ship.getFormationGroupId())
                        || (armyId == null
                        ? controller == null || !ServerRelationHelper.hasControlOver(controller, ship)
                        : !playerId.equals(ship.getOwnerUUID()))) {
                    forgetNavalUnit(id);
                }
            }
        }

        /**
         * Ready when navalBlockReason returns no reason.
         */
        private boolean navalReady(Member member) {
            return navalBlockReason(member) == null;
        }

        /*
         * Runs marching columns of combat units, keeping per-column state for one owner and formation:
         * members, the shared route, the path search in progress, the naval roster and the row layout.
         * Land columns call refreshClearance to rebuild the traversal profile and repack rows through
         * assignRows. They then start a budgeted main search with beginSearch, step it through
         * advanceMainSearch and publish partial or final routes. Naval columns instead run tickNaval,
         * which chains ships in roster order behind a leader or a followed galley. commandReached reads
         * this shared state to decide when the current order is done. nextPlan and nextPublication are
         * game-tick gates shared by these calls.
         */
        /*
         * Final holder class; all the state shown lives in the nested Column type.
         */

        // Returns null when the member's ship may move under this command, otherwise the blocking reason.
        private String navalBlockReason(Member member) {
            PrioritizedGoal active = member.unit.getCurrentCommandedGoal();
            // Checks run in a fixed order and the first failure names the reason. A ship that is
            // both in combat and at the player's helm therefore reports combat.
            if (member.navalMovement == null) {
                return "missing_naval_movement";
            }
            if (member.unit.isRemoved() || !member.unit.isAlive()) {
                return "removed";
            }
            if (member.unit.level() != level) {
                return "other_level";
            }
            if (member.selectionGroup.suspended) {
                return "group_suspended";
            }
            if (active == null || active.goal != member.goal) {
                return "other_command";
            }
            if (member.yieldingToCombat()) {
                return "combat";
            }
            if (!member.unit.canExecuteCrewDependentLogic()) {
                return "crew_unavailable";
            }
            if (!member.unit.canUseIndependentNavigation()) {
                return "navigation_unavailable";
            }
            if (member.navalMovement.ship.isPlayerOperating()) {
                return "player_helm";
            }
            if (NavyConvoy.movementLocked(member.navalMovement.ship)) {
                return "convoy_locked";
            }
            return member.navalMovement.ship.isSailingEnabled() ? null : "sailing_disabled";
        }

        /**
         * Advances every ship one step and always returns true. Follow constraints for this
         * formation are cleared first, so they are rebuilt from scratch on every tick.
         */
        private boolean tickNaval() {
            MarchFollowConstraint.clear(formationId);
            // Without naval authority every ship is stopped and unreleased, and the column is
            // marked paused.
            if (MarchNavalState.get(level.getServer()) == null) {
                for (Member member : members) {
                    member.released = false;
                    member.stopNavalMovement();
                    if (member.navalMovement != null) {
                        member.navalMovement.logState(formationId, member.rank, "authority_unavailable", armyDestination, false);
                    }
                }
                paused = true;
                return true;
            }

            // Snapshots each ship and clears released before chaining, so only ships found ready
            // this tick end up released.
            for (Member member : members) {
                member.updateCombatState();
                member.released = false;
                if (member.navalMovement != null) {
                    member.navalMovement.record();
                }
            }

            // When following, the destination is the target's long-distance pathing position,
            // using a combat entity's own pathing target. An unresolved target gives null.
            // Otherwise the army destination is used.
            Entity target = followingPlayer ? resolveFollowTarget(level, followTargetId) : null;
            Vec3 destination = followingPlayer
                    ? target == null ? null
                            : SableEntityRotationCompat.getLongDistancePathingPosition(target instanceof BaseCombatEntity combat
                                    ? combat.getPathingPositionTarget() : target)
                    : armyDestination;

            // Holding, or having nowhere to go, stops all ships and logs why, and leaves paused as
            // it was.
            if (held || destination == null) {
                for (Member member : members) {
                    member.stopNavalMovement();
                    if (member.navalMovement != null) {
                        member.navalMovement.logState(formationId, member.rank, held ? "holding" : "missing_destination", destination, false);
                    }
                }
                return true;
            }

            requestedPlayerPosition = destination;
            // Indexes loaded members by UUID, because the roster order may name units that are not
            // loaded in this column.
            Map<UUID, Member> loaded = new HashMap<>();
            for (Member member : members) {
                loaded.put(member.unit.getUUID(), member);
            }

            MarchNavalMember previous = null;
            boolean previousSettled = false;
            // A galley target becomes the predecessor of rank 0, and is counted settled once its
            // navigation is done.
            if (target instanceof AbstractGalleyEntity ship) {
                if (navalFollowAnchor == null || navalFollowAnchor.ship != ship) {
                    navalFollowAnchor = new MarchNavalMember(ship, formationId);
                }
                navalFollowAnchor.record();
                previous = navalFollowAnchor;
                previousSettled = ship.getNavigation().isDone();
            } else if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }

            // Rank counts roster slots, missing ones included, and a missing slot breaks the
            // chain. For roster [A, missing B, C], A leads at rank 0 and C gets rank 2 with no
            // predecessor, so it waits with missing_predecessor.
            int rank = 0;
            for (UUID id : navalRoster.order()) {
                Member member = loaded.get(id);
                if (member == null || member.navalMovement == null) {
                    previous = null;
                    previousSettled = false;
                    rank++;
                    continue;
                }
                MarchNavalMember motion = member.navalMovement;
                member.rank = rank;
                member.navigationBlockReason = navalBlockReason(member);
                boolean ready = member.navigationBlockReason == null;
                member.released = ready;
                member.parked = false;
                // A blocked ship waits. Rank 0 leads only when no anchor exists. Every other ship
                // follows the ship before it.
                if (!ready) {
                    motion.waitForMember();
                } else if (rank == 0 && navalFollowAnchor == null) {
                    motion.lead(destination, followingPlayer, level.getGameTime());
                } else if (previous == null) {
                    motion.waitForMember("missing_predecessor");
                } else {
                    motion.follow(previous, previousSettled, BlockPos.containing(destination), level.getGameTime());
                }
                // Links are made even for ships that are waiting, so the chain order survives a
                // temporary block.
                if (previous != null) {
                    motion.linkAfter(previous);
                }
                // Only a ready and settled ship counts as parked, and that flag becomes the
                // settled signal for the next ship.
                member.parked = ready && motion.settled();
                previous = motion;
                previousSettled = member.parked;
                rank++;
            }
            paused = members.stream().noneMatch(this::navalReady);
            for (Member member : members) {
                if (member.navalMovement != null) {
                    member.navalMovement.logState(formationId, member.rank, member.navigationBlockReason, destination, member.parked);
                }
            }
            return true;
        }

        /**
         * Decides whether the naval part of a command is complete. It is never complete without
         * authority, and always complete while holding.
         */
        private boolean navalCommandReached() {
            if (MarchNavalState.get(level.getServer()) == null) {
                return false;
            }
            if (held) {
                return true;
            }
            if (followingPlayer) {
                Entity target = resolveFollowTarget(level, followTargetId);
                // Fails if the follow target has moved more than one block (squared distance 1.0)
                // from the position used this tick. For a non-galley target, the roster head must
                // also be within three blocks horizontally, so Y is zeroed and squared distance
                // 9.0 is compared.
                if (target == null || requestedPlayerPosition == null
                        || target.position().distanceToSqr(requestedPlayerPosition) > 1.0) {
                    return false;
                }
                if (!(target instanceof AbstractGalleyEntity)) {
                    UUID head = navalRoster.order().stream().findFirst().orElse(null);
                    Member first = members.stream().filter(member -> member.unit.getUUID().equals(head)).findFirst().orElse(null);
                    if (first == null || first.position().multiply(1.0, 0.0, 1.0)
                            .distanceToSqr(requestedPlayerPosition.multiply(1.0, 0.0, 1.0)) > 9.0) {
                        return false;
                    }
                }
            }

            // A unit counts as present only if it is alive, on this level and still in its
            // selection group. A missing roster unit therefore keeps the command open.
            Set<UUID> present = new HashSet<>();
            Set<UUID> arrived = new HashSet<>();
            for (Member member : members) {
                if (!member.unit.isRemoved() && member.unit.isAlive() && member.unit.level() == level
                        && member.selectionGroup.id.equals(member.unit.getFormationGroupId())) {
                    present.add(member.unit.getUUID());
                }
            }
            if (!navalRoster.allPresent(present)) {
                return false;
            }
            // Once latched, completion no longer needs every ship to stay settled.
            if (navalCompletedCommand == commandIdentity) {
                return true;
            }
            for (Member member : members) {
                if (navalReady(member) && member.navalMovement.settled()) {
                    arrived.add(member.unit.getUUID());
                }
            }
            if (!navalRoster.allPresent(arrived)) {
                return false;
            }
            navalCompletedCommand = commandIdentity;
            return true;
        }

        /**
         * The land command is complete at once when holding or when there is neither a destination
         * nor a follow target. Naval columns delegate to navalCommandReached.
         */
        private boolean commandReached() {
            if (held || armyDestination == null && !followingPlayer) {
                return true;
            }
            if (naval()) {
                return navalCommandReached();
            }
            if (route == null || !routeReachedTarget) {
                return false;
            }
            if (followingPlayer) {
                Entity target = resolveFollowTarget(level, followTargetId);
                if (target == null) {
                    return false;
                }
                Vec3 actual = SableEntityRotationCompat.getLongDistancePathingPosition(target instanceof BaseCombatEntity combat
                        ? combat.getPathingPositionTarget() : target);
                Vec3 endpoint = route.sample(route.length());
                // When following, the route end must lie within two blocks (squared distance 4.0)
                // of the target, and the lane segment between them must fit.
                if (actual.distanceToSqr(endpoint) > 4.0 || !laneSegmentFitsForFollow(endpoint, actual)) {
                    return false;
                }
            }
            // Needs one joined member asking to park within 0.75 of the head. With head 40.0, a
            // member at 39.3 qualifies and one at 39.2 does not.
            double head = headProgress();
            return members.stream().anyMatch(member -> member.participating() && member.joined
                    && member.parkingRequested && member.progress >= head - 0.75
                    && atMarchEnd(member, member.limit));
        }

        /**
         * Returns null when leaderId names no member of this column.
         */
        private Member general() {
            return members.stream().filter(member -> member.unit.getUUID().equals(leaderId)).findFirst().orElse(null);
        }

        /**
         * Feeds the gate only with generals that are still commanded. Progress is snapped to the
         * full route length once a general sits at the march end, so small overshoot or undershoot
         * does not matter.
         */
        private MarchLeaderGate leaderGate() {
            var gate = new MarchLeaderGate();
            for (Member member : members) {
                if (member.isGeneral() && member.stillCommanded()) {
                    double progress = route != null && member.joined && atMarchEnd(member, route.length())
                            ? route.length()
                            : member.progress;
                    gate.include(member.joined, progress);
                }
            }
            return gate;
        }

        private boolean allRouteMembersParked() {
            // Requires at least one participating member, so an empty column never counts as all
            // parked.
            return routeReachedTarget && members.stream().anyMatch(Member::participating)
                    && members.stream().filter(Member::participating).allMatch(member -> member.parked);
        }

        private boolean allLeadersParked() {
            return gatedByLeader() && members.stream()
                    .filter(member -> member.isGeneral() && member.stillCommanded())
                    .allMatch(member -> member.participating() && member.parked);
        }

        /**
         * Chooses where a fresh search starts. An idle autonomous army starts at its general. An
         * idle commanded army starts at the member farthest from the destination, or at
         * marchOrigin when there are no members. Otherwise it uses the participating member
         * nearest the destination that the start probe resolves, falling back to the nearest one
         * or to marchOrigin.
         */
        private Vec3 closestStart(Vec3 destination) {
            if (armyIdle && autonomous && general() != null) {
                return general().position();
            }
            if (armyIdle && !autonomous) {
                return members.stream().max(Comparator.comparingDouble(
                        member -> member.position().distanceToSqr(destination))).map(Member::position).orElse(marchOrigin);
            }
            List<BaseCombatEntity> travelers = traversalUnits();
            List<Member> candidates = members.stream()
                    .filter(Member::participating)
                    .sorted(Comparator.comparingDouble(member -> member.position().distanceToSqr(destination)))
                    .toList();
            var probe = MarchPathSearch.startProbe(level, travelers);
            for (Member member : candidates) {
                if (probe.resolve(member.position()) != null) {
                    return member.position();
                }
            }
            return candidates.isEmpty() ? marchOrigin : candidates.get(0).position();
        }

        /**
         * Projects the destination onto the route and resets the leader route when the head is six
         * or more ahead of it. With head 30 and projection 20 the gap is 10 and the route resets;
         * with projection 25 the gap is 5 and the route is kept.
         */
        private void turnAroundIfNeeded(Vec3 destination) {
            double targetProgress = route.project(destination, 0.0, route.length());
            if (headProgress() - targetProgress < 6.0) {
                return;
            }
            resetLeaderRoute();
            debug("reroot owner={} reason=destination_behind_column", playerId);
        }

        /**
         * Travelers are the members with no navigation block reason plus a followed combat entity,
         * added only once.
         */
        private List<BaseCombatEntity> traversalUnits() {
            List<BaseCombatEntity> travelers = new ArrayList<>(members.stream()
                    .filter(member -> member.navigationBlockReason == null)
                    .map(member -> member.unit)
                    .toList());
            Entity target = followingPlayer ? resolveFollowTarget(level, followTargetId) : null;
            if (target instanceof BaseCombatEntity combat && !travelers.contains(combat)) {
                travelers.add(combat);
            }
            return travelers;
        }

        /**
         * Rebuilds the traversal profile and sizes and returns true only when a replan is needed.
         * Naval columns never use it.
         */
        private boolean refreshClearance() {
            if (naval()) {
                return false;
            }
            var nextProfile = MarchPathSearch.nativeTraversalProfile(traversalUnits());
            for (Member member : members) {
                // Each member's follow constraint profile is merged into the native one, so the
                // column moves within everyone's limits.
                nextProfile = MarchFollowConstraint.combine(nextProfile, MarchFollowConstraint.profile(member.unit));
            }
            int nextWidth = nextProfile.width();
            int nextHeight = nextProfile.height();
            int nextCorridor = MarchLayout.corridorWidth(ServerModConfig.INSTANCE.getMarchWidth(), nextWidth);
            double[] nextFootprints = members.stream().mapToDouble(Member::footprint).toArray();
            double[] nextSizes = new double[members.size() * 2];
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                var target = member.unit.getCollisionSizeTarget();
                nextSizes[i * 2] = member.width();
                nextSizes[i * 2 + 1] = (target == null ? member.unit : target).getBbHeight();
            }
            // Any difference in measurements, profile or layout presence triggers a repack.
            // Arrays.equals compares the footprints and sizes element by element.
            boolean changed = layoutDirty
                    || layout == null
                    || width != nextWidth
                    || height != nextHeight
                    || corridorWidth != nextCorridor
                    || !Arrays.equals(footprints, nextFootprints)
                    || !Arrays.equals(sizes, nextSizes)
                    || !nextProfile.equals(traversalProfile);
            if (!changed) {
                return false;
            }
            // Replans only when the new profile restricts an existing one. A first profile or a
            // looser one just repacks the rows.
            boolean replan = traversalProfile != null && nextProfile.restricts(traversalProfile);
            debug("traversal_update owner={} previous={} current={}", playerId, traversalProfile, nextProfile);
            traversalProfile = nextProfile;
            physicalAccessTick = Long.MIN_VALUE;
            sizes = nextSizes;
            footprints = nextFootprints;
            width = nextWidth;
            height = nextHeight;
            corridorWidth = nextCorridor;
            // The running search used the old profile, so it is cancelled before the rows are
            // reassigned.
            cancelSearch("traversal_changed");
            assignRows(replan);
            layoutDirty = false;
            return replan;
        }

        /**
         * Repacks rows and resets every member's per-layout state. Ranks follow list order, and a
         * general in slot 0 of an entity-led column is flagged to the packer.
         */
        private void assignRows(boolean replan) {
            entryPlanDirty = true;
            layout = MarchLayout.pack(corridorWidth, footprints, !members.isEmpty() && entityLed()
                    && members.get(0).isGeneral());
            for (int i = 0; i < members.size(); i++) {
                Member member = members.get(i);
                // A lane counts as changed when the member never had a rank or any of its
                // footprint, height or width differs from the assigned values.
                boolean laneChanged = member.rank < 0
                        || member.assignedFootprint != footprints[i]
                        || member.assignedHeight != sizes[i * 2 + 1]
                        || member.assignedWidth != sizes[i * 2];
                int previousRank = member.rank;
                member.rank = i;
                // A member that has not joined loses its lane index and must pick a lane again.
                member.laneIndex = member.joined ? member.laneIndex : -1;
                member.predecessor = -1;
                member.assignedFootprint = footprints[i];
                member.assignedHeight = sizes[i * 2 + 1];
                member.assignedWidth = sizes[i * 2];
                member.waitingForSpace = false;
                member.parkingRequested = false;
                member.parked = false;
                member.blockedBy = -1;
                if (laneChanged) {
                    member.resetLane();
                    member.joiningRoute = null;
                    member.entryProgress = member.progress;
                    member.nextJoinAttempt = 0L;
                    if (route != null && member.joined) {
                        // A joined member that no longer fits its lane has to re-enter the route.
                        boolean transverseReconciliation = replan
                                || Math.abs(member.lateral) + member.footprint() * 0.5
                                        > corridorWidth * 0.5 + 1e-06
                                || !laneSegmentFits(member, member.position(), member.lane().sample(member.progress));
                        if (transverseReconciliation) {
                            member.preserveEntryLane = true;
                            member.approachLateral = member.lateral;
                            member.joined = false;
                        }
                    }
                }
                debug("rank owner={} rank={} oldRank={} unit={} row={} laneId={} lateral={} predecessor={} activation={} tail={} laneChanged={} released={}",
                        playerId,
                        i,
                        previousRank,
                        member.unit.getUUID(),
                        layout.rows[i],
                        member.laneIndex,
                        member.lateral,
                        member.predecessor,
                        layout.activation[i],
                        i == members.size() - 1,
                        laneChanged,
                        member.released);
            }
        }

        /**
         * Checks clearance at one spot using integer clearance dimensions from GroupPathingManager
         * and the physical height of the collision size target when there is one.
         */
        private boolean laneFits(Member member, Vec3 position) {
            var reference = member.unit;
            int memberWidth = GroupPathingManager.resolveClearanceWidth(reference);
            int memberHeight = GroupPathingManager.resolveClearanceHeight(reference);
            var target = reference.getCollisionSizeTarget();
            double memberPhysicalHeight = (target == null ? reference : target).getBbHeight();
            return MarchClearance.fits(level, reference, position, memberWidth, memberHeight, member.width(), memberPhysicalHeight);
        }

        /**
         * Tests a straight connection for this single unit under its own native traversal profile,
         * not the column's combined profile.
         */
        private boolean laneSegmentFits(Member member, Vec3 a, Vec3 b) {
            var traveler = List.of(member.unit);
            return new MarchPhysicalAccess(
                    level,
                    traveler,
                    MarchPathSearch.nativeTraversalProfile(traveler)).connects(a, b);
        }

        /**
         * Furthest progress among participating, released and joined members, or 0 when there are
         * none.
         */
        private double headProgress() {
            return members.stream()
                    .filter(member -> member.participating() && member.released && member.joined)
                    .mapToDouble(member -> member.progress)
                    .max()
                    .orElse(0);
        }

        /**
         * Allows only one main search at a time. If the MARCH budget lane cannot spare two units
         * this tick, planning is retried on the next tick. The scope closes through
         * try-with-resources.
         */
        private void beginSearch(Vec3 destination) {
            if (mainSearch != null) {
                return;
            }
            try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                if (!work.take(2)) {
                    nextPlan = level.getGameTime() + 1;
                    return;
                }
                beginSearchBudgeted(destination);
            }
        }

        private void beginSearchBudgeted(Vec3 destination) {
            requestedPlayerPosition = destination;
            List<BaseCombatEntity> travelers = traversalUnits();
            if (travelers.isEmpty()) {
                return;
            }
            // A cached failure is cleared as soon as any part of the query differs or progress has
            // become possible.
            if (failedMainSearch != null) {
                // Do not repeat a search that already failed for the same query while its terrain is unchanged.
                if (failedMainQuery.destination().equals(destination)
                        && failedMainQuery.profile().equals(MarchPathSearch.traversalProfile(travelers))
                        && failedMainQuery.preferredWidth() == corridorWidth
                        && !canAdvanceFailedMain()
                        && failedMainSearch.watch().validFor(travelers)) {
                    return;
                }
                clearMainFailure();
            }
            int splice = -1;
            List<Vec3> reserved = new ArrayList<>();
            Vec3 start;
            // Without a route, or on a local patrol, the search starts fresh from closestStart and
            // that start is recorded as marchOrigin. Otherwise it extends the current route from a
            // splice point.
            if (route == null || localPatrol) {
                start = closestStart(destination);
                marchOrigin = start;
            } else {
                // Occupied progress is the furthest joined member, even one not yet released,
                // falling back to headProgress.
                double occupied = members.stream()
                        .filter(member -> member.participating() && member.joined)
                        .mapToDouble(member -> member.progress)
                        .max()
                        .orElse(headProgress());
                splice = followingPlayer
                        ? route.forwardSpliceIndex(occupied, 4.0)
                        : route.size() - 1;
                start = route.point(splice);
                // If the splice point is more than 24 ahead of the head, extension waits five
                // ticks so the column can catch up.
                if (route.distance(splice) - headProgress() > 24.0) {
                    nextPlan = level.getGameTime() + 5;
                    return;
                }
                // Route points before the splice are passed as reserved and fingerprinted into the
                // query.
                for (int i = 0; i < splice; i++) {
                    reserved.add(route.point(i));
                }
            }
            if (searchWindow == null) {
                searchWindow = new MarchSearchWindow(level);
            }
            // The window keeps all member positions inside it. Until it is ready for this start,
            // destination and width, the search retries each tick.
            searchWindow.retainMembers(members.stream().map(Member::position).toList(), width);
            if (!searchWindow.ready(start, destination, corridorWidth)) {
                nextPlan = level.getGameTime() + 1;
                return;
            }
            var query = new MainQuery(
                    start,
                    destination,
                    MarchPathSearch.traversalProfile(travelers),
                    corridorWidth,
                    MarchSearchContext.fingerprint(reserved));
            var pending = MarchPathSearch.mainSegment(
                    level,
                    travelers,
                    start,
                    destination,
                    reserved,
                    corridorWidth,
                    formationId,
                    followingPlayer ? destination : null);
            // The base route is null for a local patrol. The execution origin is the start for a
            // fresh search, or otherwise the current head position on the route.
            mainSearch = new MainSearch(
                    ++nextRequestId,
                    pending,
                    localPatrol ? null : route,
                    splice,
                    destination,
                    level.getGameTime(),
                    query,
                    route == null ? start : route.sample(headProgress()));
            // The first snapshot may be published 20 ticks after the search starts.
            nextPublication = level.getGameTime() + 20;
            debug("search owner={} request={} active=1 from={} to={} preferred={} minimum={} splice={}",
                    playerId,
                    nextRequestId,
                    start,
                    destination,
                    corridorWidth,
                    width,
                    splice);
        }

        /**
         * Steps the pending search within the given budget and publishes its route. It retries
         * wider windows on exhaustion, caches failures, and schedules the next plan.
         */
        private void advanceMainSearch(int budget) {
            MainSearch pending = mainSearch;
            if (pending == null) {
                return;
            }
            long now = level.getGameTime();
            // Changed terrain invalidates the main search, the join search and the failure cache,
            // and planning resumes two ticks later.
            if (pending.search().terrainChanged()) {
                cancelMainSearch("terrain_changed");
                cancelJoinSearch();
                clearMainFailure();
                nextPlan = now + 2;
                return;
            }
            boolean finished = pending.search().step(budget);
            if (!finished && now < nextPublication) {
                return;
            }
            // A finished search publishes its result. An unfinished one publishes its snapshot,
            // and the snapshot is also used when the result is null.
            MarchRoute replacement = finished
                    ? pending.search().resultRoute()
                    : pending.search().snapshotRoute();
            if (replacement == null) {
                replacement = pending.search().snapshotRoute();
            }
            boolean reached = finished && pending.search().reachedTarget();
            // A snapshot already ready for the next window closes the segment early and is treated
            // as finished.
            if (!finished && pending.search().readyForNextWindow(replacement)) {
                pending.search().finishSegment();
                finished = true;
                replacement = pending.search().resultRoute();
                reached = pending.search().reachedTarget();
            }
            // Useful means at least four blocks of gain. Starting 50 from the destination with a
            // last point 47 away gains 3, which is not useful.
            boolean useful = replacement != null && replacement.size() > 1
                    && pending.query().from().distanceTo(pending.destination())
                    - replacement.point(replacement.size() - 1).distanceTo(pending.destination())
                    >= 4.0;
            // An exhausted, useless and unreached result is retried instead of published, if new
            // terrain has loaded or the window can still grow.
            if (finished
                    && !reached
                    && !useful
                    && pending.search().stopReason() == GroupPathfinder.StopReason.EXHAUSTED) {
                boolean retryLoaded = pending.search().hasNewTerrain();
                if (retryLoaded || searchWindow != null && searchWindow.expand()) {
                    debug("window_retry owner={} formation={} reason={} padding={}",
                            playerId,
                            formationId,
                            retryLoaded
                                    ? "new_loaded_terrain"
                                    : "expand_detour",
                            searchWindow == null ? -1 : searchWindow.padding());
                    clearMainFailure();
                    cancelMainSearch("window_retry");
                    nextPlan = now + 1;
                    return;
                }
            }
            publishMainSearch(pending, replacement, reached, finished);
            double remaining = route == null ? 0.0 : Math.max(0.0, route.length() - headProgress());
            // Snapshots are published every 5 ticks when at most 8 of route remain ahead of the
            // head, and every 20 ticks otherwise.
            nextPublication = now + (remaining <= 8.0 ? 5 : 20);
            if (!finished) {
                return;
            }
            // A failure replaces any cached one, and its watch is kept so the identical query can
            // be skipped until the terrain changes.
            MarchPathSearch.Failure failure = pending.search().takeFailure();
            if (failure != null) {
                clearMainFailure();
                failedMainQuery = pending.query();
                failedMainSearch = failure;
                failedMainExecutionOrigin = pending.executionOrigin();
                failure.watch().retainUntilChanged();
                debug("failure_cache_store owner={} reason={} bytes={}",
                        playerId,
                        failure.reason(),
                        failure.watch().retainedBytes());
            }
            debug("search_finished owner={} army={} formation={} reason={} from={} destination={} routeLength={}",
                    playerId,
                    armyId,
                    formationId,
                    pending.search().stopReason(),
                    pending.query().from(),
                    pending.destination(),
                    route == null ? 0.0 : route.length());
            cancelMainSearch("finished");
            // The next plan is at least one tick away and never sooner than 20 ticks after this
            // search started.
            nextPlan = Math.max(now + 1, pending.started() + 20);
        }

        /*
         * Coordinates a marching formation's shared route and how each unit gets onto it. A Column holds
         * the route, its members and one open entry path search for each unit still making its way to the
         * route. publishMainSearch decides whether a preview or final main search result replaces the
         * route, extends it or is ignored, and installRoute resets every member when the route is swapped
         * wholesale. assignEntryColumns sorts members into width classes with balanced lateral lanes.
         * advanceJoinSearch spends a per-call pathing budget to start and step entry searches toward lane
         * entry points, and mayRetryEntry holds back units whose widened search has already failed.
         */

        /**
         * A result is considered only if it has at least two nodes or reached the target; anything
         * else is logged as no_progress. It is dropped when it ends at the current endpoint
         * without being strictly shorter. It is also dropped when it is unreached, targets the
         * same destination and has no closer endpoint, or when it is a preview that would reroute
         * ground joined members already use. A final result always gets past that last check.
         */
        private void publishMainSearch(MainSearch pending, MarchRoute replacement, boolean reached, boolean finished) {
            String phase = finished ? "final" : "preview";
            if (replacement != null && (replacement.size() >= 2 || reached)) {
                // Because route becomes null here, every comparison below is skipped and the
                // candidate goes through installRoute.
                if (localPatrol) {
                    cancelPatrolSearch();
                    cancelJoinSearch();
                    route = null;
                    localPatrol = false;
                }
                MarchRoute candidate = pending.base() == null ? replacement
                        : pending.base().splice(pending.splice(), replacement);
                // Endpoints count as equal when their squared distance is under 1e-08, that is,
                // within 1e-4 blocks.
                boolean sameEndpoint = route != null
                        && candidate.point(candidate.size() - 1).distanceToSqr(route.point(route.size() - 1)) < 1e-08;
                // To count as shorter, the candidate must also start at the same point and be more
                // than 0.0001 shorter. Float noise therefore never causes a swap.
                boolean shorterSameEndpoint = sameEndpoint && candidate.point(0).distanceToSqr(route.point(0)) < 1e-08
                        && candidate.length() + 0.0001 < route.length();
                if (sameEndpoint && !shorterSameEndpoint) {
                    // A final result still records its destination and reached flag, even though
                    // the current route is kept.
                    if (finished) {
                        appliedDestination = pending.destination();
                        routeReachedTarget = reached;
                    }
                    debug("result owner={} request={} phase={} applied=false reason=same_endpoint reached={}",
                            playerId, pending.id(), phase, reached);
                    return;
                }
                if (route != null && !shorterSameEndpoint && !reached
                        && pending.destination().equals(appliedDestination)
                        && !MarchRoute.isCloserEndpoint(route.point(route.size() - 1),
                        candidate.point(candidate.size() - 1), pending.destination())) {
                    debug("result owner={} request={} phase={} applied=false reason=no_closer_endpoint",
                            playerId, pending.id(), phase);
                    return;
                }
                // Count the leading nodes the current route and the candidate share.
                int common = 0;
                if (route != null) {
                    // Stops at the first node whose position or width differs, so common is the
                    // length of the shared prefix.
                    for (; common < route.size() && common < candidate.size()
                            && route.point(common).equals(candidate.point(common))
                            && route.width(common) == candidate.width(common); common++) {}
                }
                // Farthest progress reached by any joined, participating member, or 0.0 when none
                // has joined.
                double occupied = members.stream()
                        .filter(member -> member.participating() && member.joined)
                        .mapToDouble(member -> member.progress).max().orElse(0.0);
                boolean identical = route != null && common == route.size() && common == candidate.size();
                // The shared prefix must cover the whole current route, or end at least one block
                // beyond occupied. For example, with occupied 12.0, a prefix ending at 13.5 keeps
                // the occupied part but one ending at 12.5 does not. With common 0 it never does.
                boolean keepsOccupied = route != null && common > 0
                        && (common == route.size() || route.distance(common - 1) >= occupied + 1.0);
                // Previews that would branch inside used ground are refused. A final result gets
                // past this check and is installed with a full reset.
                if (route != null && !identical && !keepsOccupied && !finished) {
                    debug("result owner={} request={} phase={} nodes={} length={} applied=false reason=occupied_branch",
                            playerId, pending.id(), phase, replacement.size(), replacement.length());
                    return;
                }
                if (!identical) {
                    // The route is swapped in place, so joined members keep their progress. Only
                    // unjoined members whose entry lies past the unchanged prefix are re-projected
                    // and have their join searches cancelled.
                    if (route != null && keepsOccupied) {
                        double unchanged = route.distance(common - 1);
                        route = candidate;
                        for (Member member : members) {
                            if (!member.joined && member.entryProgress > unchanged) {
                                cancelJoinSearch(member);
                                member.joiningRoute = null;
                                member.entryProgress = route.project(member.position(), 0.0, route.length());
                                member.progress = member.entryProgress;
                                // Clears any retry delay so the member can start a new entry
                                // search on the next pass.
                                member.nextJoinAttempt = 0L;
                            }
                        }
                    } else {
                        // Branching inside the shared ground or replacing an empty route means
                        // every member has to re-enter, so all join searches are closed first.
                        cancelJoinSearch();
                        installRoute(candidate);
                    }
                }
                appliedDestination = pending.destination();
                routeReachedTarget = reached;
                debug("result owner={} request={} phase={} reached={} nodes={} length={} applied=true identical={}",
                        playerId, pending.id(), phase, reached, replacement.size(), replacement.length(), identical);
                return;
            }
            debug("result owner={} request={} phase={} nodes={} applied=false reason=no_progress",
                    playerId, pending.id(), phase, replacement == null ? 0 : replacement.size());
        }

        /**
         * Every member becomes released and unjoined and gets an entry progress projected onto the
         * whole new route. Members that were joined keep preserveEntryLane set, and their current
         * lateral becomes their approach lateral. Units still under command and not yielding to
         * combat are halted. entryPlanDirty asks for the lane rosters to be rebuilt.
         */
        private void installRoute(MarchRoute replacement) {
            route = replacement;
            entryPlanDirty = true;
            routeOriginDistance = 0.0;
            for (Member member : members) {
                member.released = true;
                // The OR assignment keeps a true flag set by an earlier install.
                member.preserveEntryLane |= member.joined;
                member.approachLateral = member.lateral;
                member.joined = false;
                // Long.MIN_VALUE marks the waiting time as unset. advanceJoinSearchBudgeted stamps
                // it the next time the member waits.
                member.entryWaitingSince = Long.MIN_VALUE;
                member.waitingForLeader = false;
                member.resetLane();
                member.entryProgress = route.project(member.position(), 0.0, route.length());
                member.progress = member.entryProgress;
                member.joined = false;
                member.joiningRoute = null;
                member.waitingForSpace = false;
                member.parkingRequested = false;
                member.parked = false;
                if (member.stillCommanded() && !member.yieldingToCombat()) {
                    member.halt();
                }
            }
        }

        /**
         * Samples the member's own lane at the given distance along it.
         */
        private Vec3 lanePosition(Member member, double distance, Vec3 point) {
            return member.lane().sample(distance);
        }

        /**
         * An entry search is kept only while its member is still in the column, released,
         * participating, not joined and not on the route. Every other search is closed and
         * removed.
         */
        private void pruneJoinSearches() {
            Iterator<Map.Entry<Member, MarchPathSearch>> iterator = joinSearches.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Member, MarchPathSearch> entry = iterator.next();
                Member member = entry.getKey();
                if (members.contains(member) && !member.joined && !member.onRoute && member.released
                        && member.participating()) {
                    continue;
                }
                entry.getValue().close();
                iterator.remove();
            }
        }

        /**
         * Members are grouped by clearance width, clamped to at least 1, and the TreeMap processes
         * the classes in ascending order. Each class gets lanes from the corridor width and its
         * largest footprint. A member keeps its old lane only if its recorded plan still matches,
         * and the registered members are then rebalanced.
         */
        private void assignEntryColumns() {
            Map<Integer, List<Member>> classes = new TreeMap<>();
            for (Member member : members) {
                int widthClass = Math.max(1, GroupPathingManager.resolveClearanceWidth(member.unit));
                classes.computeIfAbsent(widthClass, ignored -> new ArrayList<>()).add(member);
            }
            // Rosters and their ledgers are rebuilt from nothing on every call. Only members
            // judged compatible below are registered again right away.
            entryRosters.clear();
            for (Map.Entry<Integer, List<Member>> entry : classes.entrySet()) {
                double span = entry.getValue().stream().mapToDouble(Member::footprint).max()
                        .orElse(entry.getKey().intValue());
                double[] offsets = MarchAdmission.lanes(corridorWidth, span);
                EntryRoster roster = new EntryRoster(span, offsets, new MarchColumnPlan(offsets.length));
                entryRosters.put(entry.getKey(), roster);
                for (Member member : entry.getValue()) {
                    // The old lane index is only meaningful if the class, the lane count and the
                    // span are all unchanged, with the span compared within 1e-6. Otherwise the
                    // index could point at a different offset.
                    boolean compatible = member.plannedLane >= 0 && member.plannedWidth == entry.getKey().intValue()
                            && member.plannedCount == offsets.length && Math.abs(member.plannedSpan - span) < 1e-06;
                    if (compatible) {
                        roster.ledger().register(member.unit.getUUID(), member.plannedLane);
                    } else {
                        // The member is left unplanned. It gets a lane later, in
                        // prepareEntryColumn, through the ledger's choose.
                        clearEntryAssignment(member);
                    }
                    // Recorded after the compatibility check, so the next rebuild compares against
                    // this plan.
                    member.plannedWidth = entry.getKey().intValue();
                    member.plannedCount = offsets.length;
                    member.plannedSpan = span;
                }
                // Move members from the fullest lane to the emptiest until the lanes are balanced.
                while (roster.ledger().count(roster.ledger().mostLoaded())
                        - roster.ledger().count(roster.ledger().leastLoaded()) > 1) {
                    int from = roster.ledger().mostLoaded();
                    int to = roster.ledger().leastLoaded();
                    // The member chosen to move is unjoined before joined, since false sorts
                    // first, and has no active search or joining route before one that does. Ties
                    // go to the member closest to the target lane's offset, then to the lowest
                    // rank. The fullest lane always has a registered member of this class, so
                    // orElseThrow finds one.
                    Member moved = entry.getValue().stream()
                            .filter(member -> member.plannedLane == from)
                            .min(Comparator.comparing((Member member) -> member.joined)
                            .thenComparing(member -> joinSearches.containsKey(member)
                            || member.joiningRoute != null)
                            .thenComparingDouble(member -> entryDistance(member, offsets[to]))
                            .thenComparingInt(member -> member.rank)).orElseThrow();
                    roster.ledger().remove(moved.unit.getUUID());
                    clearEntryAssignment(moved);
                    // The member is registered into the target lane and bound, so its offset and
                    // approach lateral follow the move.
                    bindEntryColumn(moved, roster, roster.ledger().register(moved.unit.getUUID(), to));
                }
                debug("entry_plan owner={} formation={} widthClass={} lanes={} registered={}",
                        playerId, formationId, entry.getKey(), offsets.length,
                        Arrays.toString(roster.ledger().counts()));
            }
            entryPlanDirty = false;
        }

        /**
         * Setting plannedLane to -1 is what makes prepareEntryColumn choose a fresh lane. Any
         * running join search is closed as well.
         */
        private void clearEntryAssignment(Member member) {
            cancelJoinSearch(member);
            member.plannedLane = -1;
            member.laneIndex = -1;
            member.joiningRoute = null;
            member.joined = false;
            member.preserveEntryLane = false;
            member.nextJoinAttempt = 0L;
            member.lastAdvanceTick = -1L;
            member.resetLane();
        }

        /**
         * Returns the squared distance, so callers take its square root. The member is projected
         * onto the route, with generals held at or past generalEntryFloor, and offset sideways by
         * the lane offset as clipped for the member's width at that node. A route must be set.
         */
        private double entryDistance(Member member, double offset) {
            Vec3 actual = member.position();
            double progress = route.project(actual, member.isGeneral() ? generalEntryFloor() : 0.0, route.length());
            double clipped = MarchLane.offsetAt(route, route.indexAt(progress), offset, member.plannedWidth);
            return actual.distanceToSqr(route.sample(progress).add(route.side(progress).scale(clipped)));
        }

        /**
         * Copies the roster's lane data onto the member. plannedWidth is not set here, so the
         * caller must already have set it to this roster's class.
         */
        private void bindEntryColumn(Member member, EntryRoster roster, int lane) {
            member.plannedLane = lane;
            member.laneIndex = lane;
            member.plannedCount = roster.offsets().length;
            member.plannedSpan = roster.span();
            member.plannedOffset = roster.offsets()[lane];
            member.approachLateral = member.plannedOffset;
            member.resetLane();
        }

        /**
         * When no lane is planned, squared distances are measured from the member to each lane's
         * offset point at its projected progress, and the ledger picks the lane. Every path then
         * marks the member prepared and refreshes its entry position, which can put it on the
         * route.
         */
        private void prepareEntryColumn(Member member) {
            if (member.plannedLane < 0) {
                EntryRoster roster = entryRosters.get(member.plannedWidth);
                double[] distances = new double[roster.offsets().length];
                Vec3 actual = member.position();
                double progress = route.project(actual, member.isGeneral() ? generalEntryFloor() : 0.0, route.length());
                Vec3 center = route.sample(progress);
                Vec3 side = route.side(progress);
                int node = route.indexAt(progress);
                for (int lane = 0; lane < distances.length; lane++) {
                    double offset = MarchLane.offsetAt(route, node, roster.offsets()[lane], member.plannedWidth);
                    distances[lane] = actual.distanceToSqr(center.add(side.scale(offset)));
                }
                int lane = roster.ledger().choose(member.unit.getUUID(), distances);
                bindEntryColumn(member, roster, lane);
                debug("entry_assign owner={} formation={} unit={} widthClass={} lane={} registered={}",
                        playerId, formationId, member.unit.getUUID(), member.plannedWidth, lane,
                        Arrays.toString(roster.ledger().counts()));
            }
            member.entryPrepared = true;
            updateEntryPosition(member);
        }

        /**
         * Returns at most limit members and keeps their input order. The first pass takes only the
         * first member of each column, and the second fills the remaining places from the rest in
         * order.
         */
        private List<Member> differentEntryColumns(List<Member> ordered, int limit) {
            List<Member> selected = new ArrayList<>();
            Set<Long> columns = new HashSet<>();
            // First pick at most one member per (width class, lane) column, then fill up in order.
            for (Member member : ordered) {
                // The width class goes in the high 32 bits and the lane in the low 32 bits. The
                // mask keeps lane -1 from sign-extending over the width. Width 2 with lane 1 gives
                // 0x0000000200000001, and all unplanned members of one class share a single key.
                long key = (long) member.plannedWidth << 32 | member.plannedLane & 0xffffffffL;
                if (columns.add(key)) {
                    selected.add(member);
                }
                if (selected.size() == limit) {
                    return selected;
                }
            }
            for (Member member : ordered) {
                if (!selected.contains(member)) {
                    selected.add(member);
                }
                if (selected.size() == limit) {
                    break;
                }
            }
            return selected;
        }

        /**
         * Does nothing without a route or members. The MARCH budget scope is opened with
         * try-with-resources so it is always closed, and nothing runs when it has no budget.
         */
        private void advanceJoinSearch(int budget, long now) {
            if (route != null && !members.isEmpty()) {
                try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                    if (!work.available()) {
                        return;
                    }
                    advanceJoinSearchBudgeted(budget, now, work);
                }
                return;
            }
        }

        private void advanceJoinSearchBudgeted(int budget, long now, PathingBudget.Scope work) {
            // Units still needing entry: participating, released, not joined, not on the route and
            // not in the entry wait.
            List<Member> waiting = members.stream()
                    .filter(member -> member.participating() && member.released
                    && !member.joined && !member.onRoute && !member.entryWaiting)
                    .toList();
            for (Member member : waiting) {
                // Uses the known nearest entry distance when there is one. Otherwise it uses the
                // square root of entryDistance to the planned offset, or to the centre line
                // (offset 0.0) when no lane is planned yet.
                member.entrySearchDistance = member.nearestEntry == null
                        ? Math.sqrt(entryDistance(member, member.plannedLane < 0 ? 0.0 : member.plannedOffset))
                        : member.nearestEntry.distance();
                if (member.entryWaitingSince == Long.MIN_VALUE) {
                    member.entryWaitingSince = now;
                }
            }
            // The smallest waiting footprint feeds the parallelism calculation. It falls back to
            // 1.0 when nobody is waiting.
            double smallest = waiting.stream().mapToDouble(Member::footprint).min().orElse(1.0);
            int parallelism = MarchAdmission.parallelSearches(corridorWidth, smallest, budget, waiting.size());
            // When parallelism is zero, no search is started or stepped during this call.
            if (parallelism == 0) {
                return;
            }
            // Generals first, then by admission priority, then by rank.
            List<Member> starting = differentEntryColumns(waiting.stream()
                    .filter(candidate -> candidate.joiningRoute == null
                    && now >= candidate.nextJoinAttempt && !joinSearches.containsKey(candidate)
                    && mayRetryEntry(candidate, now))
                    .sorted(Comparator.comparing((Member candidate) -> !candidate.isGeneral())
                    .thenComparingDouble(candidate -> MarchAdmission.priority(candidate.entrySearchDistance,
                    now - candidate.entryWaitingSince))
                    .thenComparingInt(candidate -> candidate.rank)).toList(), parallelism);
            for (Member member : starting) {
                // Starting a search costs 2 budget units. Once the budget cannot cover that, no
                // more searches start, but the existing ones are still stepped below.
                if (!work.take(2L)) {
                    break;
                }
                prepareEntryColumn(member);
                // prepareEntryColumn may have put the member straight onto the route, so no search
                // is needed.
                if (member.onRoute) {
                    continue;
                }
                // Besides entryPoints, every route node on every entry lane at or past the floor
                // is added as a target.
                List<EntryPoint> targets = entryPoints(member, member.position());
                double entryFloor = member.isGeneral() ? generalEntryFloor() : 0.0;
                for (EntryLane lane : member.entryLanes()) {
                    for (int node = 0; node < route.size(); node++) {
                        double progress = route.distance(node);
                        if (!(progress < entryFloor)) {
                            Vec3 point = lane.path().sample(progress);
                            targets.add(new EntryPoint(lane, progress, point, member.position().distanceTo(point)));
                        }
                    }
                }
                targets.sort(Comparator.comparingDouble(EntryPoint::distance));
                // Each failed entry moves on to the next-nearest target.
                EntryPoint target = targets.get(Math.floorMod(member.failedEntries, targets.size()));
                member.approach(target);
                List<BaseCombatEntity> traveler = List.of(member.unit);
                member.expandedEntrySearch = member.entryFailure != null;
                // After a recorded failure, the wider completeRoute search with limit 160 is used.
                // Otherwise the search is bounded by the target distance plus 8 blocks.
                MarchPathSearch search = member.expandedEntrySearch
                        ? MarchPathSearch.completeRoute(level, traveler, member.position(), target.position(),
                        List.of(), GroupPathingManager.resolveClearanceWidth(member.unit), 160)
                        : new MarchPathSearch(level, traveler, member.position(), target.position(), List.of(),
                        target.distance() + 8.0, GroupPathingManager.resolveClearanceWidth(member.unit));
                // The route and lanes are captured in locals so the callback keeps testing against
                // the route this search was started for, even if the column's route is replaced
                // later.
                MarchRoute entrySource = route;
                List<EntryLane> lanes = List.copyOf(member.entryLanes());
                double minimumEntry = member.isGeneral() ? generalEntryFloor() : 0.0;
                MarchPhysicalAccess access = new MarchPhysicalAccess(level, traveler,
                        MarchPathSearch.traversalProfile(traveler));
                search.observeTerrain(access);
                // The box encloses every lane sample at every route node. It is inflated by
                // 2.0001, just past the two-block reach that findJoinProgress allows, so the
                // callback can reject distant positions cheaply. entryLanes must not be empty.
                Vec3 first = lanes.get(0).path().sample(0.0);
                AABB bounds = new AABB(first, first);
                for (EntryLane lane : lanes) {
                    for (int node = 0; node < entrySource.size(); node++) {
                        Vec3 point = lane.path().sample(entrySource.distance(node));
                        bounds = bounds.minmax(new AABB(point, point));
                    }
                }
                AABB entryBounds = bounds.inflate(2.0001);
                // For each explored foot position, returns the nearest lane join as progress plus
                // lateral, or null when there is none or the position lies outside the box.
                search.acceptLaneEntries(feet -> {
                    if (!entryBounds.contains(feet)) {
                        return null;
                    }
                    MarchPathSearch.EntryConnection result = null;
                    double nearest = Double.POSITIVE_INFINITY;
                    for (EntryLane lane : lanes) {
                        double progress = findJoinProgress(entrySource, lane.path(), access, feet, minimumEntry);
                        if (!Double.isFinite(progress)) {
                            continue;
                        }
                        double distance = feet.distanceToSqr(lane.path().sample(progress));
                        if (distance < nearest) {
                            nearest = distance;
                            result = new MarchPathSearch.EntryConnection(progress, lane.lateral());
                        }
                    }
                    return result;
                });
                search.trace(formationId, member.unit.getUUID());
                joinSearches.put(member, search);
                // The start time is stamped so the least-recently-stepped ordering below places
                // this new search after older ones.
                member.lastJoinSlice = now;
                debug("entry_search owner={} formation={} rank={} unit={} from={} to={} candidateLanes={}",
                        playerId, formationId, member.rank, member.unit.getUUID(), member.position(), target.position(),
                        lanes.size());
            }
            // Searches are stepped in order of oldest last slice, then lowest rank, with the same
            // column spread and limit as starts.
            List<Member> advancing = differentEntryColumns(waiting.stream().filter(joinSearches::containsKey)
                    .sorted(Comparator.comparingLong((Member candidate) -> candidate.lastJoinSlice)
                    .thenComparingInt(candidate -> candidate.rank)).toList(), parallelism);
            for (int index = 0; index < advancing.size(); index++) {
                Member member = advancing.get(index);
                MarchPathSearch search = joinSearches.get(member);
                member.lastJoinSlice = now;
                // When the terrain changes, the search is dropped and a new attempt is allowed
                // from now + 2.
                if (search.terrainChanged()) {
                    cancelJoinSearch(member);
                    member.nextJoinAttempt = now + 2L;
                } else {
                    // Each search gets a slice of the budget chosen by its position in the list.
                    // step returns true once the search is done, and the result is then handed to
                    // finishJoinSearch.
                    int slice = MarchAdmission.searchSlice(budget, advancing.size(), index);
                    if (search.step(slice)) {
                        finishJoinSearch(member, search, now);
                    }
                }
            }
        }

        /**
         * First tries the projection of feet onto the lane between minimum and the route length.
         * That is accepted if it is within 2 blocks (squared distance at most 4.0) and physically
         * connected. Otherwise it takes the nearest connected lane node at or past minimum within
         * that reach. Returns NaN when none qualifies, which callers test with isFinite.
         */
        private double findJoinProgress(MarchRoute source, MarchLane lane, MarchPhysicalAccess access, Vec3 feet,
                double minimum) {
            double projected = lane.project(feet, minimum, source.length());
            Vec3 point = lane.sample(projected);
            if (feet.distanceToSqr(point) <= 4.0 && access.connects(feet, point)) {
                return projected;
            }
            // Fall back to the nearest reachable lane node within two blocks.
            double nearest = Double.POSITIVE_INFINITY;
            double result = Double.NaN;
            for (int i = 0; i < source.size(); i++) {
                double progress = source.distance(i);
                if (!(progress < minimum)) {
                    Vec3 candidate = lane.sample(progress);
                    double distance = feet.distanceToSqr(candidate);
                    if (distance <= 4.0 && distance < nearest && access.connects(feet, candidate)) {
                        result = progress;
                        nearest = distance;
                    }
                }
            }
            return result;
        }

        /**
         * Builds a value compared with equals to tell whether the entry situation has changed. It
         * holds the corridor width, the planned offset and the route nodes within 256 blocks of
         * the failed origin (65536 is 256 squared). It is an empty list when there is no route.
         */
        private Object entryScene(Member member) {
            if (route == null) {
                return List.of();
            }
            List<Vec3> nearby = new ArrayList<>();
            for (int i = 0; i < route.size(); i++) {
                Vec3 point = route.point(i);
                if (point.distanceToSqr(member.failedEntryOrigin) <= 65536.0) {
                    nearby.add(point);
                }
            }
            return List.of(Integer.valueOf(corridorWidth), Double.valueOf(member.plannedOffset), nearby);
        }

        /**
         * Only a failure of the widened search holds a member back. Otherwise, or once the
         * situation has changed, the failure watch is closed and cleared, so the next search is
         * bounded again.
         */
        private boolean mayRetryEntry(Member member, long now) {
            if (member.entryFailure == null) {
                return true;
            }
            if (!member.expandedEntrySearch) {
                return true;
            }
            // While the watch is valid and the member has not moved to a new origin, nothing is
            // rechecked before nextEntryFailureCheck.
            if (member.entryFailure.watch().valid()
                    && !PathSearchPolicy.newOrigin(member.failedEntryOrigin, member.position())
                    && now < member.nextEntryFailureCheck) {
                return false;
            }
            // Sets the next check for 20 past now, so the scene comparison below runs at most that
            // often unless the watch becomes invalid or the member moves.
            member.nextEntryFailureCheck = now + 20L;
            boolean sameScene = member.failedEntryScene.equals(entryScene(member));
            // The retry stays blocked when the scene, the origin and the traversal profile are all
            // unchanged and the watch still holds for this unit.
            if (sameScene && !PathSearchPolicy.newOrigin(member.failedEntryOrigin, member.position())
                    && member.failedEntryProfile.equals(MarchPathSearch.traversalProfile(List.of(member.unit)))
                    && member.entryFailure.watch().validFor(List.of(member.unit))) {
                return false;
            }
            member.entryFailure.watch().close();
            member.entryFailure = null;
            member.expandedEntrySearch = false;
            return true;
        }

		/*
		 * Coordinates how units of one march column get onto and stay on a shared route. A Column holds
		 * its members, the route with its lanes, and the layout and corridor sizes. Released members that
		 * have not joined look for entry points, walk searched or direct joining routes, queue behind one
		 * another, and are admitted onto a lane where no joined body blocks the spot. Joined members then
		 * advance their progress along the route and drop back to entry if they stray too far. All of this
		 * works through shared Member fields such as joined, onRoute, nearestEntry, entryProgress,
		 * progress and movementSpeed, so each step relies on the ones before it having set these.
		 */

		/**
		 * Takes in a finished entry search: it records or clears the failure, adopts the resolved
		 * entry lane and progress when the target was reached, builds joiningRoute from the
		 * result, counts unusable results and sets when the next attempt may start.
		 */
		private void finishJoinSearch(
				Member member,
				MarchPathSearch search,
				long now) {
			// A new outcome replaces any earlier failure, so the earlier failure's watch is closed
			// before it is dropped.
			MarchPathSearch.Failure failure = search.takeFailure();
			if (member.entryFailure != null) {
				member.entryFailure.watch().close();
			}
			member.entryFailure = null;
			if (failure != null) {
				member.entryFailure = failure;
				// The origin, scene and traversal profile are kept as they were when the failure
				// happened.
				member.failedEntryOrigin = member.position();
				member.failedEntryScene = entryScene(member);
				member.failedEntryProfile = MarchPathSearch.traversalProfile(List.of(member.unit));
				failure.watch().ownedBy(member.unit);
			}
			List<Vec3> extension = search.result();
			MarchRoute extensionRoute = search.resultRoute();
			boolean reached = search.reachedTarget();
			// Entry data is only adopted when the search reached its target and resolved a finite
			// progress; otherwise the earlier approach lateral and entry progress are kept.
			if (reached
					&& Double.isFinite(search.resolvedEntryProgress())) {
				// A lateral change of more than 1e-6 clears lane and laneSource so that a lane
				// kept for the old lateral is not reused.
				if (Math.abs(member.approachLateral
						- search.resolvedEntryLateral()) > 1e-6) {
					member.lane = null;
					member.laneSource = null;
				}
				member.approachLateral = search.resolvedEntryLateral();
				member.navigationRoute = null;
				member.entryProgress = search.resolvedEntryProgress();
				debug("entry_connected owner={} formation={} unit={} progress={} target={}",
						playerId, formationId, member.unit.getUUID(),
						member.entryProgress, member.lane().sample(member.entryProgress));
			}
			debug("result owner={} kind=entry formation={} unit={} reached={} "
							+ "reason={} expanded={} nodes={} length={} details={}",
					playerId, formationId, member.unit.getUUID(), reached,
					search.stopReason(), search.expandedNodes(), extension.size(),
					extensionRoute == null ? 0.0 : extensionRoute.length(),
					HywLogger.ENABLE_MARCH_DEBUG && !reached ? search.debugSummary() : "");
			// Debug only: counts route nodes narrower than the preferred corridor width.
			if (HywLogger.ENABLE_MARCH_DEBUG && extensionRoute != null) {
				int narrow = 0;
				for (int i = 0; i < extensionRoute.size(); i++) {
					if (extensionRoute.width(i) < corridorWidth) {
						narrow++;
					}
				}
				debug("width owner={} preferred={} minimum={} narrowNodes={}",
						playerId, corridorWidth, width, narrow);
			}
			// The search is over, so it is cancelled and any old joining route is cleared before a
			// new one is built from its result.
			cancelJoinSearch(member);
			member.joiningRoute = null;
			member.joiningCorridorNodes = extension.size();
			if (extensionRoute != null) {
				// The entry point comes from entryProgress, which may have just been replaced by
				// the search result.
				Vec3 entry = member.lane().sample(member.entryProgress);
				if (reached) {
					MarchPhysicalAccess access = new MarchPhysicalAccess(
							level,
							List.of(member.unit),
							MarchPathSearch.traversalProfile(List.of(member.unit)));
					// The height used for surface placement is the collision target's height,
					// falling back to the unit's own height when there is none.
					Entity body = member.unit.getCollisionSizeTarget();
					double bodyHeight = body == null
							? member.unit.getBbHeight()
							: body.getBbHeight();
					// If the unit can move straight from where it stands to the entry, the
					// searched route is replaced by a two-point route with the unit's clearance
					// width at both ends; otherwise the searched route's end is aligned onto the
					// entry and its start is joined to the current position.
					if (access.connects(member.position(), entry)) {
						int clearance = GroupPathingManager.resolveClearanceWidth(member.unit);
						extensionRoute = new MarchRoute(
								List.of(member.position(), entry),
								List.of(clearance, clearance));
					} else {
						extensionRoute = MarchEntryPath.align(extensionRoute, entry,
								route.side(member.entryProgress),
								point -> MarchClearance.surfacePosition(level, member.unit,
										point, member.width(), bodyHeight),
								access::standable, access::connects);
						extensionRoute = MarchEntryPath.depart(extensionRoute,
								member.position(), access::connects);
					}
				}
				Vec3 last = extensionRoute.point(extensionRoute.size() - 1);
				// An unreached route is kept as partial progress; a reached one is kept if it ends
				// within 0.001 blocks of the entry (squared 1e-6), else a straight last-to-entry
				// leg is spliced on when that move connects, and otherwise joiningRoute stays
				// null.
				if (!reached || last.distanceToSqr(entry) < 1.0e-6) {
					member.joiningRoute = extensionRoute;
				} else if (new MarchPhysicalAccess(
						level, List.of(member.unit),
						MarchPathSearch.traversalProfile(List.of(member.unit)))
								.connects(last, entry)) {
					member.joiningRoute = extensionRoute.splice(
							extensionRoute.size() - 1,
							new MarchRoute(
									List.of(last, entry),
									List.of(GroupPathingManager.resolveClearanceWidth(member.unit),
											GroupPathingManager.resolveClearanceWidth(member.unit))));
				}
			}
			// A route shorter than 0.25 whose end is at least 0.25 blocks (squared 0.0625) from
			// the unit is rebuilt as a direct leg from the actual position; that leg is as long as
			// that distance, so it passes the length check below.
			if (member.joiningRoute != null
					&& member.joiningRoute.length() < 0.25) {
				Vec3 endpoint = member.joiningRoute.point(
						member.joiningRoute.size() - 1);
				Vec3 actual = member.position();
				if (actual.distanceToSqr(endpoint) >= 0.0625 && new MarchPhysicalAccess(
						level, List.of(member.unit),
						MarchPathSearch.traversalProfile(List.of(member.unit)))
								.connects(actual, endpoint)) {
					int clearance = GroupPathingManager.resolveClearanceWidth(member.unit);
					member.joiningRoute = new MarchRoute(
							List.of(actual, endpoint),
							List.of(clearance, clearance));
				}
			}
			// A missing or too short route counts as a failed entry; any usable route resets the
			// counter.
			if (member.joiningRoute == null
					|| member.joiningRoute.length() < 0.25) {
				member.joiningRoute = null;
				member.failedEntries++;
				debug("entry_retry owner={} unit={} failedEntries={} entry={} reason=empty_or_unusable",
						playerId, member.unit.getUUID(),
						member.failedEntries, member.entryProgress);
			} else {
				member.failedEntries = 0;
			}
			member.joiningProgress = 0.0;
			// The next attempt waits 40 after a reached search and 60 after an unreached one,
			// counted from now.
			member.nextJoinAttempt = now + (reached ? 40 : 60);
		}
		/**
		 * Whether the unit's collision body, with its clearance, fits at the given position.
		 */
		private boolean canStandAt(BaseCombatEntity unit, Vec3 position) {
			// Without a collision size target, the unit's own bounding box is tested.
			Entity body = unit.getCollisionSizeTarget();
			if (body == null) {
				body = unit;
			}
			return MarchClearance.fits(
					level,
					unit,
					position,
					GroupPathingManager.resolveClearanceWidth(unit),
					GroupPathingManager.resolveClearanceHeight(unit),
					body.getBbWidth(),
					body.getBbHeight());
		}

		/**
		 * Uses the column-wide physical access rather than a single unit's clearance.
		 */
		private boolean canStandAt(Vec3 position) {
			return physicalAccess().standable(position);
		}

		/**
		 * Gives every member the same speed, the lowest formation speed capped by followSpeedLimit
		 * and by each member's follow limit (0.01 before the caps when there are no members).
		 * Unjoined members only have their entry position refreshed; joined members advance
		 * progress and are checked against their lane.
		 */
		private void updateProgress() {
			double minSpeed = members.stream()
					.mapToDouble(m -> FormationManager.getEntityFormationSpeed(m.unit))
					.min()
					.orElse(0.01);
			minSpeed = Math.min(minSpeed, followSpeedLimit());
			for (Member member : members) {
				minSpeed = Math.min(minSpeed,
						MarchFollowConstraint.speedLimit(member.unit));
			}
			for (Member member : members) {
				double speed = minSpeed;
				member.movementSpeed = speed;
				// movementSpeed is set even for members that are skipped here.
				if (!member.participating() || !member.released) {
					continue;
				}
				if (!member.joined) {
					if (!member.entryPrepared) {
						member.entryReason = "await_column_prepare";
						continue;
					}
					updateEntryPosition(member);
					continue;
				}
				// The admission check projects within 3.0 of admissionProgress, clamped to the
				// route; 0.2025 is 0.45 squared.
				if (member.admissionTarget != null) {
					double actual = member.lane().project(member.position(),
							Math.max(0.0, member.admissionProgress - 3.0),
							Math.min(route.length(), member.admissionProgress + 3.0));
					// The admission target is dropped once the member is close to it or has moved past it.
					if (member.position().distanceToSqr(member.admissionTarget) <= 0.2025
							|| actual > member.admissionProgress + 0.45) {
						member.admissionTarget = null;
					}
				}
				// A member is tracking when its navigation path follows this very route; its
				// direction then comes from navigationBackwards, otherwise from whether its limit
				// lies behind its progress.
				boolean trackingRoute = member.joined
						&& member.navigationRoute == route
						&& member.navigationPath != null;
				boolean backwards = member.joined && (trackingRoute
						? member.navigationBackwards
						: member.limit < member.progress);
				if (trackingRoute) {
					// Progress only moves in the direction of travel: forwards it takes the larger
					// value, backwards the smaller, so consumed path never pulls it back.
					double consumed = MarchRoute.consumedProgress(
							member.navigationPath);
					member.progress = backwards
							? Math.min(member.progress, consumed)
							: Math.max(member.progress, consumed);
				}
				double center = member.joined
						? member.progress
						: member.entryProgress;
				// The projection window reaches 3.0 ahead and 0.25 behind in the direction of
				// travel; forwards from center 10 it is [9.75, 13], backwards [7, 10.25], clamped
				// to the route.
				double projected = member.lane().project(member.position(),
						Math.max(0.0, center - (backwards ? 3.0 : 0.25)),
						Math.min(route.length(), center + (backwards ? 0.25 : 3.0)));
				Vec3 entryPoint = member.lane().sample(projected);
				double separation = MarchRoute.arrivalDistanceSquared(
						member.position(), entryPoint,
						member.swimmingAt(entryPoint));
				// Within 0.45 blocks of its lane point the member's progress snaps to the
				// projection and it counts as joined.
				double allowedDistance = JOIN_DISTANCE;
				if (separation <= allowedDistance * allowedDistance) {
					member.progress = projected;
					if (member.isGeneral() && !member.joined) {
						debug("leader_entered owner={} unit={} progress={}",
								playerId, member.unit.getUUID(), member.progress);
					}
					member.joined = true;
					member.joiningRoute = null;
					continue;
				}
				// A joined member that drifted too far from its lane leaves the column and
				// re-enters from its projected progress, keeping its lane.
				if (member.joined && separation > Math.max(2.5, allowedDistance)
						* Math.max(2.5, allowedDistance)) {
					member.preserveEntryLane = true;
					member.approachLateral = member.lateral;
					member.joined = false;
					// Long.MIN_VALUE makes updateEntryPosition start a fresh wait time on its next
					// run.
					member.entryWaitingSince = Long.MIN_VALUE;
					member.entryProgress = projected;
					member.progress = projected;
				}
			}
		}
		/**
		 * Finds the lowest progress at which the general may enter: 1.0 past the furthest
		 * commanded non-general member standing near the route, clamped to the route length. Near
		 * means within corridorWidth/2 + width + 1 horizontally and 2.5 vertically; with
		 * corridorWidth 4 and width 1 that reach is 4, so a member at progress 12 gives 13. With
		 * no such member the floor is 1.0.
		 */
		private double generalEntryFloor() {
		    long now = level.getGameTime();
		    if (generalEntryRoute == route && generalEntryTick == now) {
		        return generalEntryProgress;
		    }

		    double front = 0.0;
		    for (Member member : members) {
		        if (member.isGeneral() || !member.stillCommanded()) {
		            continue;
		        }
		        double actual = route.project(member.position(), 0.0, route.length());
		        Vec3 point = route.sample(actual);
		        double reach = corridorWidth * 0.5 + member.width() + 1.0;
		        if (member.position().subtract(point).horizontalDistanceSqr() <= reach * reach
		                && Math.abs(member.position().y - point.y) <= 2.5) {
		            front = Math.max(front, actual);
		        }
		    }

		    generalEntryRoute = route;
		    generalEntryTick = now;
		    generalEntryProgress = Math.min(route.length(), front + 1.0);
		    return generalEntryProgress;
		}

		/**
		 * Builds candidate entry points for each entry lane: the projection at or after the
		 * minimum, plus the route vertices one segment either side sampled on that lane, all
		 * sorted nearest first. Results are cached on the member, keyed by the lane list's
		 * identity, equal position and the same minimum, and a new mutable copy is returned each
		 * time so callers never change the cache.
		 */
		private List<EntryPoint> entryPoints(Member member, Vec3 position) {
		    List<EntryLane> lanes = member.entryLanes();
		    double minimum = member.isGeneral() ? generalEntryFloor() : 0.0;
		    if (member.entryPointCache != null
		            && member.entryPointLanes == lanes
		            && position.equals(member.entryPointPosition)
		            && minimum == member.entryPointMinimum) {
		        return new ArrayList<>(member.entryPointCache);
		    }
		    List<EntryPoint> points = new ArrayList<>();
		    for (EntryLane candidate : lanes) {
		        double progress = candidate.path().project(position, minimum, route.length());
		        Vec3 point = candidate.path().sample(progress);
		        points.add(new EntryPoint(candidate, progress, point,
		                position.distanceTo(point)));
		        // Neighbouring vertices are added so a spot near a bend is still offered; vertices
		        // below the minimum or equal to the projection are skipped.
		        int segment = route.indexAt(progress);
		        for (int node = Math.max(0, segment - 1);
		             node <= Math.min(route.size() - 1, segment + 1); node++) {
		            double vertexProgress = route.distance(node);
		            if (vertexProgress < minimum
		                    || Math.abs(vertexProgress - progress) < 1.0e-6) {
		                continue;
		            }
		            Vec3 vertex = candidate.path().sample(vertexProgress);
		            points.add(new EntryPoint(candidate, vertexProgress, vertex,
		                    position.distanceTo(vertex)));
		        }
		    }
		    points.sort(Comparator.comparingDouble(EntryPoint::distance));
		    member.entryPointCache = List.copyOf(points);
		    member.entryPointLanes = lanes;
		    member.entryPointPosition = position;
		    member.entryPointMinimum = minimum;
		    return points;
		}

		/**
		 * Relies on at least one entry point, since the nearest is taken from index 0.
		 */
		private void updateEntryPosition(Member member) {
		    List<EntryPoint> points = entryPoints(member, member.position());
		    member.nearestEntry = points.get(0);
		    member.onRoute = false;
		    member.entryReason = "off_path";
		    // The member counts as on route when any candidate lies within the arrival radius for
		    // the larger of its footprint and planned span, and the lane segment to it fits.
		    for (EntryPoint candidate : points) {
		        double radius = MarchAdmission.arrivalRadius(
		                Math.max(member.footprint(), member.plannedSpan));
		        if (member.position()
		                .subtract(candidate.position())
		                .horizontalDistanceSqr() <= radius * radius
		                && laneSegmentFits(member, member.position(), candidate.position())) {
		            member.onRoute = true;
		            member.entryReason = "ready";
		            break;
		        }
		    }
		    // Queue order value: entry progress minus distance, so progress 20 at distance 3 ranks
		    // as 17, behind a member at progress 18 and distance 0.
		    member.entryQueueProgress = member.nearestEntry.progress()
		        - member.nearestEntry.distance();
        if (member.entryWaitingSince == Long.MIN_VALUE) {
            member.entryWaitingSince = level.getGameTime();
        }
        // On route the member approaches the nearest entry directly; off route it only does so
        // when neither a joining route nor a pending search would take it there.
        if (member.onRoute) {
            cancelJoinSearch(member);
            member.joiningRoute = null;
            member.approach(member.nearestEntry);
        } else if (member.joiningRoute == null
                && !joinSearches.containsKey(member)) {
            member.approach(member.nearestEntry);
        }
    }

    /**
     * Rejects an entry spot if, for any other joined participating member, either its current
     * position or its admission target (a target admitted in this pass takes precedence) overlaps
     * vertically and the move to the spot crosses that body, or the spot or current position is
     * within the side span and closer than the desired spacing.
     */
    private boolean entrySpace(Member member, EntryPoint candidate,
            Map<Member, ParkingBody> bodies,
            Map<Member, Vec3> admitted) {
        ParkingBody own = bodies.get(member);
        Vec3 side = route.side(candidate.progress());
        for (Member other : members) {
            if (other == member || !other.joined || !other.participating()) {
                continue;
            }
            ParkingBody front = bodies.get(other);
            for (Vec3 occupied : List.of(front.position(),
                    admitted.getOrDefault(other,
                            other.admissionTarget == null
                                    ? front.position()
                                    : other.admissionTarget))) {
                // Vertical overlap of the ranges [y, y + height] for the target spot and for the
                // member's actual position.
                boolean targetLevel = candidate.position().y
                        < occupied.y + front.height()
                        && candidate.position().y + own.height() > occupied.y;
                boolean actualLevel = own.position().y
                        < occupied.y + front.height()
                        && own.position().y + own.height() > occupied.y;
                if (!targetLevel && !actualLevel) {
                    continue;
                }
                Vec3 targetDelta = candidate.position().subtract(occupied);
                Vec3 actualDelta = own.position().subtract(occupied);
                if ((actualLevel || targetLevel)
                        && MarchAdmission.crossesBody(
                                actualDelta.x, actualDelta.z,
                                targetDelta.x, targetDelta.z,
                                own.width(), own.depth(),
                                front.width(), front.depth())) {
                    return false;
                }
                // Half the summed widths projected on the side vector's x and half the summed
                // depths on its z; for side (1, 0, 0) it is (own width + other width) / 2.
                double span = Math.abs(side.x)
                        * (own.width() + front.width()) * 0.5
                        + Math.abs(side.z)
                        * (own.depth() + front.depth()) * 0.5;
                if (Math.abs(targetDelta.dot(side)) < span - 1e-4
                        && ((targetLevel && MarchSpacing.nearBodies(
                                targetDelta.x, targetDelta.z,
                                own.desired(), front.desired(), false))
                                || (actualLevel && MarchSpacing.nearBodies(
                                        actualDelta.x, actualDelta.z,
                                        own.desired(), front.desired(), false)))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Admits waiting on-route members to a free entry point. Bodies are taken once for the pass;
     * waiting members are ordered generals first, then those keeping their entry lane, then higher
     * entryQueueProgress, then lower rank, and each admitted target is recorded so later members
     * in the same pass avoid it.
     */
    private void admitEntries() {
        Map<Member, ParkingBody> bodies = new IdentityHashMap<>();
        for (Member member : members) {
            bodies.put(member, member.parkingBody());
        }
        Map<Member, Vec3> admitted = new IdentityHashMap<>();
        List<Member> waiting = members.stream()
                .filter(Member::participating)
                .filter(member -> member.released && !member.joined && member.onRoute)
                .sorted(Comparator.comparing((Member member) -> !member.isGeneral())
                		.thenComparing(member -> !member.preserveEntryLane)
                        .thenComparingDouble(member -> -member.entryQueueProgress)
                        .thenComparingInt(member -> member.rank))
                .toList();
        for (Member member : waiting) {
            if (member.plannedLane < 0) {
                continue;
            }
            if (!leaderGate().allowsEntry(member.isGeneral())) {
                member.entryReason = "leader_not_entered";
                continue;
            }
            List<EntryPoint> choices = entryPoints(member, member.position());
            List<EntryPoint> available = new ArrayList<>();
            // Only points within 2.0 blocks are tried, and only the nearest point per lane that
            // passes the checks is kept; entryReason ends with the last rejection seen.
            for (EntryPoint choice : choices) {
                if (choice.distance() > 2.0
                        || available.stream().anyMatch(point -> point.lane() == choice.lane())) {
                    continue;
                }
                if (!laneSegmentFits(member, member.position(), choice.position())) {
                    member.entryReason = "connection_blocked";
                    continue;
                }
                if (!entrySpace(member, choice, bodies, admitted)) {
                    member.entryReason = "space_occupied";
                    continue;
                }
                available.add(choice);
            }
            if (available.isEmpty()) {
                continue;
            }
            available.sort(Comparator.comparingDouble(EntryPoint::distance));
            // The loop always takes the first, nearest spot and breaks; admission sets lane,
            // progress and admission target and clears parking, waiting and navigation state so
            // the member starts clean on its lane.
            for (EntryPoint choice : available) {
                member.lateral = choice.lane().lateral();
                member.lane = choice.lane().path();
                member.laneSource = route;
                member.laneIndex = member.plannedLane;
                member.progress = member.entryProgress = choice.progress();
                member.admissionTarget = choice.position();
                member.admissionProgress = choice.progress();
                member.joined = true;
                member.entryReason = "admitted";
                member.endpointAnchor = null;
                member.waitingForSpace = false;
                member.parked = false;
                member.parkingRequested = false;
                member.entryWaiting = false;
    			member.preserveEntryLane = false;
                			member.entryWaitingSince = Long.MIN_VALUE;
                member.joiningRoute = null;
                member.navigationRoute = null;
                member.lastAdvanceTick = -1;
                member.failedEntries = 0;
                cancelJoinSearch(member);
                admitted.put(member, choice.position());
                debug("entry_admitted owner={} formation={} unit={} lateral={} progress={}",
                        playerId, formationId, member.unit.getUUID(),
                        member.lateral, member.progress);
                break;
            }
        }
    }

    /**
     * Marks members that must wait for entry. All unjoined on-route members wait; then each other
     * waiting non-general, in queue order, waits too when a waiting member ahead in the same entry
     * column stands in its path. Because members ahead are handled first, a member marked here can
     * in turn hold up the ones behind it.
     */
    private void updateEntryQueue() {
        List<Member> waiting = members.stream()
                .filter(Member::participating)
                .filter(member -> member.released && !member.joined && member.nearestEntry != null)
                .sorted(Comparator
                        .comparingDouble((Member member) -> -member.entryQueueProgress)
                        .thenComparingInt(member -> member.rank))
                .toList();
        for (Member member : members) {
            member.entryWaiting = !member.joined && member.onRoute;
        }
        for (Member back : waiting) {
            if (back.entryWaiting || back.isGeneral()) {
                continue;
            }
            ParkingBody body = back.parkingBody();
            Vec3 direction = back.nearestEntry.position().subtract(body.position());
            // The direction is flattened to the horizontal; a member right above its entry point
            // gets a zero vector and is skipped.
            direction = new Vec3(direction.x, 0.0, direction.z).normalize();
            if (direction.horizontalDistanceSqr() < 1.0e-6) {
                continue;
            }
            for (Member front : waiting) {
                if (!front.entryWaiting || !back.sameEntryColumn(front)
                        || !MarchAdmission.ahead(back.entryQueueProgress,
                                front.entryQueueProgress)) {
                    continue;
                }
                ParkingBody other = front.parkingBody();
                Vec3 delta = other.position().subtract(body.position());
                // The front member must be within 2.0 blocks vertically and more than 0.05 ahead
                // along the heading.
                if (Math.abs(delta.y) > 2.0
                        || delta.dot(direction) <= 0.05) {
                    continue;
                }
                // cross is the front body's sideways distance from the back member's heading line,
                // compared with the half-summed footprint along that line.
                double cross = Math.abs(delta.x * direction.z
                        - delta.z * direction.x);
                double span = Math.abs(direction.z)
                        * (body.width() + other.width()) * 0.5
                        + Math.abs(direction.x)
                        * (body.depth() + other.depth()) * 0.5;
                if (cross < span
                        && Math.abs(back.nearestEntry.progress()
                                - front.nearestEntry.progress()) <= 4.0
                        && MarchSpacing.nearBodies(delta.x, delta.z,
                                body.desired(), other.desired(), true)) {
                    back.entryWaiting = true;
                    break;
                }
            }
        }
    }

    /**
     * Scales by 1.2 the speed of unjoined prepared members near their entry point. The range is
     * the larger of 48 times the formation speed and 1.5 times the diagonal of corridor width and
     * deepest activation; speed 0.25 gives 12, corridor 4 with depth 3 gives 7.5, so the range is
     * 12. It only has an effect on a movementSpeed already set by updateProgress.
     */
    private void applyEntrySpeed() {
        if (route == null || layout == null) {
            return;
        }
        double depth = Arrays.stream(layout.activation)
                .max()
                .orElse(0.0);
        double envelope = Math.hypot(corridorWidth,
                depth);
        for (Member member : members) {
            if (!member.participating() || !member.released
                    || member.joined || !member.entryPrepared) {
                continue;
            }
            double normal = FormationManager.getEntityFormationSpeed(member.unit);
            double range = Math.max(40.0 * normal * 1.2,
                    envelope * 1.5);
            Vec3 entry = member.lane().sample(member.entryProgress);
            if (member.position().subtract(entry).horizontalDistanceSqr()
                    <= range * range) {
                member.movementSpeed *= 1.2;
            }
        }
    }

		/**
		 * Releases participating members, starting their entry and progress at their projection
		 * onto the whole route; nextJoinAttempt 0 lets the first join attempt start without delay.
		 */
		private void releaseMembers() {
			for (Member member : members) {
				if (member.participating() && !member.released) {
					member.entryProgress = route.project(member.position(), 0.0, route.length());
					member.progress = member.entryProgress;
					member.released = true;
					member.nextJoinAttempt = 0;
					debug("release owner={} rank={} unit={} entry={}",
							playerId, member.rank, member.unit.getUUID(), member.entryProgress);
				}
			}
		}

		/**
		 * Whether a back member is close behind a joined front member: within 2.0 blocks
		 * vertically, the front no more than 0.4 behind in progress, the progress gap within
		 * parking reach plus 3.0, and the bodies near by the spacing rule.
		 */
		private boolean nearMember(Member member,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody,
				boolean retainingGap) {
			if (!front.released || !front.joined
					|| Math.abs(frontBody.position().y
							- backBody.position().y) > 2.0) {
				return false;
			}
			if (front.progress + 0.4 < member.progress) {
				return false;
			}
			double reach = MarchSpacing.parkingReach(
					backBody.width(), backBody.depth(),
					frontBody.width(), frontBody.depth(),
					backBody.desired(), frontBody.desired());
			if (Math.abs(front.progress - member.progress)
					> reach + 3.0) {
				return false;
			}
			Vec3 delta = backBody.position()
					.subtract(frontBody.position());
			return MarchSpacing.nearBodies(
					delta.x,
					delta.z,
					backBody.desired(),
					frontBody.desired(),
					retainingGap);
		}

		/**
		 * Uses the front member's own progress as the place to test for a merged section.
		 */
		private boolean sharesEffectiveLane(
				Member back,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody) {
			return sharesEffectiveLane(
					back, front, backBody, frontBody, front.progress);
		}

		/**
		 * Two members share a lane when their column footprints overlap sideways, using the
		 * approach lateral for members not yet joined, or else when their lanes merge at
		 * frontProgress for the given body sizes.
		 */
		private boolean sharesEffectiveLane(
				Member back,
				Member front,
				ParkingBody backBody,
				ParkingBody frontBody,
				double frontProgress) {
			if (MarchParking.overlapsColumns(
					back.joined
							? back.lateral
							: back.approachLateral,
					back.assignedFootprint,
					front.joined
							? front.lateral
							: front.approachLateral,
					front.assignedFootprint)) {
				return true;
			}
			return back.lane().sharesMergedSection(
					front.lane(),
					frontProgress,
					backBody.width(),
					backBody.depth(),
					frontBody.width(),
					frontBody.depth());
		}

        /*
         * Keeps a column of combat units marching along one shared route and adjusts each member's limit,
         * parking and speed every update. updateLimits is the per-update step: it releases members,
         * snapshots their bodies, decides who is at the march end or stopped, asks MarchParking for
         * blockers, then lets updateFollowingSpeed choose speed leaders before it writes each member's
         * limit and probes the route ahead. reviewLaneGeometry, trimTail and advancePatrol reshape the
         * route or the lanes. The cancel methods close pending path searches. close tears the column down,
         * and suspend saves member state around a close that leaves naval orders alone.
         */
        /*
         * Only nested private types are declared here, so all state lives in Column and SelectionGroup
         * instances.
         */

        /**
         * Projects each marching member onto its lane and orders members head first by that
         * projected progress. It records parking and ahead intents, then gives each follower at
         * most one speed leader and one state, either slowed or catching up. The slowed and
         * catching flags from the previous call are passed back in as hysteresis.
         */
        private void updateFollowingSpeed(List<ParkingBody> bodies, int[] parking) {
            boolean[] previouslySlowed = new boolean[members.size()];
            boolean[] previouslyCatching = new boolean[members.size()];
            double[] actualProgress = new double[members.size()];
            List<Integer> ordered = new ArrayList<>();
            // Largest layout activation value, or 0 when there is no layout or it is empty. With
            // corridorWidth 3 and a reference of 4, speedClearance is hypot(3,4) = 5.
            double speedReference = layout == null
                    ? 0.0
                    : Arrays.stream(layout.activation).max().orElse(0.0);
            double speedClearance = Math.hypot(corridorWidth, speedReference);

            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                previouslySlowed[index] = member.followingSlowed;
                previouslyCatching[index] = member.catchingUp;
                member.catchingUp = false;
                member.followingSlowed = false;
                member.speedLeader = -1;
                // Flags are reset before this check, so skipped members end with no leader and no
                // slowing. Their actualProgress stays 0 and they never enter ordered.
                if (!member.participating() || !member.released || !member.joined) {
                    continue;
                }
                ordered.add(index);
                // The projection is limited to three blocks either side of recorded progress and
                // clamped to the route. For example, progress 1.5 on a 10-block route searches [0,
                // 4.5].
                actualProgress[index] = member.lane().project(bodies.get(index).position(),
                        Math.max(0.0, member.progress - 3.0),
                        Math.min(route.length(), member.progress + 3.0));
            }
            // Sorted with the highest projected progress first, so position 0 is the head; equal
            // progress falls back to UUID order, which keeps ties stable from one update to the
            // next.
            ordered.sort(Comparator.comparingDouble((Integer index) -> actualProgress[index])
                    .reversed()
                    .thenComparing(index -> members.get(index).unit.getUUID()));
            // Intents are cleared on every member, not only ordered ones, so a member that drops
            // out keeps no stale blocker or command.
            for (Member member : members) {
                member.intentBlocker = null;
                member.intentAhead = null;
                member.intentUncertain = false;
                member.intentCommand = null;
                member.intentRoute = null;
            }

            // Record each member's parking blocker, tied peers in its lane and the member ahead of it.
            for (int back = 0; back < ordered.size(); back++) {
                int index = ordered.get(back);
                Member member = members.get(index);
                member.intentCommand = commandIdentity;
                member.intentRoute = route;
                if (parking[index] >= 0) {
                    member.intentBlocker = members.get(parking[index]);
                }
                // Earlier entries are never behind this member, so the scan stops at the first
                // peer more than 0.05 ahead; peers within that band on a shared lane are both
                // marked uncertain.
                for (int peer = back - 1; peer >= 0; peer--) {
                    int peerIndex = ordered.get(peer);
                    if (actualProgress[peerIndex] - actualProgress[index] > 0.05) {
                        break;
                    }
                    Member other = members.get(peerIndex);
                    if (sharesEffectiveLane(member, other, bodies.get(index),
                            bodies.get(peerIndex), actualProgress[peerIndex])) {
                        other.intentUncertain = true;
                        member.intentUncertain = true;
                    }
                }
                // The first earlier member that MarchSpacing counts as ahead and that shares the
                // lane becomes intentAhead; members ahead on other lanes are passed over.
                for (int front = back - 1; front >= 0; front--) {
                    int aheadIndex = ordered.get(front);
                    if (!MarchSpacing.isAhead(actualProgress[index], actualProgress[aheadIndex])) {
                        continue;
                    }
                    Member ahead = members.get(aheadIndex);
                    if (sharesEffectiveLane(member, ahead, bodies.get(index),
                            bodies.get(aheadIndex), actualProgress[aheadIndex])) {
                        member.intentAhead = ahead;
                        break;
                    }
                }
            }

            // Starts at 1 because the head has nobody ahead. Members with any parking result other
            // than -1 keep their parked handling and get no speed leader.
            for (int back = 1; back < ordered.size(); back++) {
                int index = ordered.get(back);
                Member member = members.get(index);
                if (parking[index] != -1 || member.waitingForLeader) {
                    continue;
                }
                ParkingBody body = bodies.get(index);
                // Search reach ahead is the larger of 48 formation-speed units and 1.5 times
                // speedClearance. At speed 0.25 with clearance 5 that is max(12, 7.5) = 12.
                double predecessorLimit = Math.max(
                        40.0
                                * FormationManager.getEntityFormationSpeed(member.unit)
                                * 1.2,
                        speedClearance * 1.5);
                for (int front = back - 1; front >= 0; front--) {
                    int aheadIndex = ordered.get(front);
                    Member ahead = members.get(aheadIndex);
                    double aheadGap = actualProgress[aheadIndex] - actualProgress[index];
                    // Later entries are even further ahead, so once one is beyond reach none can
                    // qualify.
                    if (aheadGap > predecessorLimit) {
                        break;
                    }
                    if (!MarchSpacing.isAhead(actualProgress[index], actualProgress[aheadIndex])) {
                        continue;
                    }
                    ParkingBody frontBody = bodies.get(aheadIndex);
                    if (!sharesEffectiveLane(member, ahead, body, frontBody, actualProgress[aheadIndex])) {
                        continue;
                    }
                    // The nearest shared-lane member ahead becomes the leader; every branch below
                    // then breaks, so no farther member is considered.
                    member.speedLeader = aheadIndex;
                    Vec3 footprint = body.position().subtract(frontBody.position());
                    // Reach at which the two bodies touch along the lane, plus three blocks of
                    // slack.
                    double contactAlong = MarchSpacing.parkingReach(body.width(),
                            body.depth(), frontBody.width(), frontBody.depth(),
                            body.desired(), frontBody.desired()) + 3.0;
                    // Slowed only when within contact reach along the lane, no more than two
                    // blocks apart vertically, and horizontally near; the previous slowed flag is
                    // passed in as hysteresis so the state does not flicker.
                    if (aheadGap <= contactAlong
                            && Math.abs(footprint.y) <= 2.0
                            && MarchSpacing.nearBodies(footprint.x, footprint.z,
                            body.desired(), frontBody.desired(), previouslySlowed[index])) {
                        member.followingSlowed = true;
                        break;
                    }
                    // The target gap is the larger of the desired spacing and the mean body depth;
                    // depths 1 and 2 give at least 1.5.
                    double catchUpGap = Math.max(
                            MarchSpacing.desiredGap(body.desired(), frontBody.desired()),
                            (body.depth() + frontBody.depth()) * 0.5);
                    member.catchingUp = MarchSpacing.shouldCatchUp(aheadGap,
                            footprint.horizontalDistanceSqr(), catchUpGap,
                            previouslyCatching[index], predecessorLimit);
                    break;
                }
            }
        }

        /**
         * Reports whether a joined member has finished at distance end. It returns true when the
         * member has overshot a shortened end, when its previous endpoint anchor still holds, or
         * when MarchParking accepts its remaining distance and offset.
         */
        private boolean atMarchEnd(Member member, double end) {
            if (route == null || !member.joined) {
                return false;
            }
            // Applies only when end was shortened below the route length; passing it by more than
            // 0.35 counts as arrived.
            if (end < route.length()
                    && member.progress > end + 0.35) {
                return true;
            }
            Vec3 endpoint = member.lane().sample(end);
            Vec3 offset = member.position().subtract(endpoint);
            if (MarchParking.retainsEndpoint(member.endpointAnchor, endpoint,
                    offset.horizontalDistanceSqr(), offset.y)) {
                return true;
            }
            // A member swimming at the endpoint with less than one block of vertical error is
            // treated as level with it.
            double verticalOffset = member.swimmingAt(member.lane().sample(end))
                    && Math.abs(offset.y) < 1.0 ? 0.0 : offset.y;
            return MarchParking.atEndpoint(end - member.progress,
                    offset.horizontalDistanceSqr(), verticalOffset, member.parkingRequested);
        }

        /**
         * Per-update step; route must be non-null. When following a player whose destination is
         * within two blocks of the route end, the end is pulled back 2.5 blocks so the column
         * stops short; a 30-block route ends at 27.5, and a very short one clamps at 0.
         */
        private void updateLimits(Vec3 destination) {
            double end = route.length();
            if (followingPlayer && route.sample(end).distanceToSqr(destination) < 4.0) {
                end = Math.max(0.0, end - 2.5);
            }
            releaseMembers();

            boolean[] leaderMembers = new boolean[members.size()];
            boolean[] endpoints = new boolean[members.size()];
            boolean[] stopped = new boolean[members.size()];
            boolean[] nearPlayerEndpoint = new boolean[members.size()];
            // Snapshot taken after releaseMembers, so newly released members are included.
            List<ParkingBody> parkingBodies = members.stream().map(Member::parkingBody).toList();
            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                leaderMembers[index] = member.isGeneral();
                // Cleared here for every member before the parking decision, so the blocker lambda
                // and updateFollowingSpeed read the value this loop leaves.
                member.waitingForLeader = false;
                if (!member.participating() || !member.released || !member.joined) {
                    // Members outside the march lose their anchor, so retainsEndpoint cannot reuse
                    // an old endpoint when they rejoin.
                    member.endpointAnchor = null;
                    continue;
                }

                // Near the player's endpoint means within 2.5 blocks of end along the route,
                // within 2 blocks vertically, and horizontally close under MarchSpacing, with last
                // update's parking request as hysteresis.
                nearPlayerEndpoint[index] = followingPlayer
                        && end - member.progress < 2.5
                        && Math.abs(destination.y - member.position().y) < 2.0
                        && MarchSpacing.nearPredecessor(member.position().subtract(destination).horizontalDistanceSqr(),
                        2.5, member.parkingRequested);
                boolean atMarchEnd = atMarchEnd(member, end);
                // The lane point at end is kept as the anchor that the next atMarchEnd call passes
                // to retainsEndpoint.
                member.endpointAnchor = atMarchEnd
                        ? member.lane().sample(end)
                        : null;
                endpoints[index] = atMarchEnd || nearPlayerEndpoint[index];
                // Stopped means parking was already requested last update and navigation has
                // finished.
                stopped[index] = member.parkingRequested
                        && member.unit.getNavigation().isDone();
            }
            // A back member may be blocked by a front one only if the back member is not a general
            // or the front one is, so generals yield only to generals. Both members must be active
            // in the march, near each other and on a shared lane.
            int[] parking = MarchParking.blockers(endpoints, stopped, (back, front) -> {
                Member member = members.get(back);
                Member blocker = members.get(front);
                ParkingBody memberBody = parkingBodies.get(back);
                ParkingBody blockerBody = parkingBodies.get(front);
                return (!leaderMembers[back] || leaderMembers[front])
                        && member.participating()
                        && blocker.participating()
                        && member.released
                        && member.joined
                        && !member.waitingForLeader
                        && !blocker.waitingForLeader
                        && nearMember(member, blocker, memberBody, blockerBody,
                        member.waitingForSpace)
                        && sharesEffectiveLane(member, blocker, memberBody, blockerBody);
            });
            // Speed leaders are chosen after parking, so parked members are skipped there.
            updateFollowingSpeed(parkingBodies, parking);
            for (int index = 0; index < members.size(); index++) {
                Member member = members.get(index);
                // Released members that have not joined still get limit and parking state, but
                // they skip the route probe below.
                if (!member.participating() || !member.released) {
                    continue;
                }
                member.limit = end;
                member.blockedBy = -1;
                member.parkingRequested = parking[index] != -1;
                member.parked = member.parkingRequested && stopped[index];
                boolean waitingForSpace = member.parkingRequested;
                if (waitingForSpace) {
                    // blockedBy holds the blocking member's index, -2 for parking near the
                    // player's endpoint, -3 for other endpoint parking, and -1 when not waiting.
                    member.blockedBy = parking[index] >= 0
                            ? parking[index]
                            : nearPlayerEndpoint[index]
                            ? -2
                            : -3;
                }
                member.waitingForSpace = waitingForSpace;
                member.logState();

                if (!member.joined) {
                    continue;
                }
                // Probes the next three route points in the direction of travel, backwards when
                // limit is behind progress, clamped to the route. The first point that cannot be
                // stood on invalidates the route and ends this update, so later members are not
                // processed.
                int current = route.indexAt(member.progress);
                int direction = member.limit < member.progress ? -1 : 1;
                for (int offset = 1; offset <= 3; offset++) {
                    int checked = Math.max(0, Math.min(route.size() - 1,
                            current + direction * offset));
                    if (!canStandAt(route.point(checked))) {
                        invalidateRoute(checked);
                        return;
                    }
                }
            }
        }

        /**
         * The route point shifted sideways by the member's lane offset, scaled by
         * MarchLane.offsetAt for the unit's clearance width, then moved to a standable surface. A
         * boat's height is used when the unit reports a collision-size target.
         */
        private Vec3 preferredLanePoint(Member member, int routeIndex) {
            double laneDistance = route.distance(routeIndex);
            Vec3 routePoint = route.point(routeIndex);
            double lateralOffset = MarchLane.offsetAt(route, routeIndex, member.laneOffset,
                    GroupPathingManager.resolveClearanceWidth(member.unit));
            Vec3 candidate = routePoint.add(route.side(laneDistance).scale(lateralOffset));
            Entity boat = member.unit.getCollisionSizeTarget();
            double clearanceHeight = (boat == null ? member.unit : boat).getBbHeight();
            return MarchClearance.surfacePosition(level, member.unit, candidate, member.width(),
                    clearanceHeight, member.laneStep,
                    MarchLane.lateralDropLimit(member.laneStep, member.laneFall));
        }

        /**
         * Runs only for a lane built from the current route when a review is due, staggered by
         * UUID hash and repeated at most every 20 ticks. It compares up to four lane samples ahead
         * of the member with their preferred points and rebuilds the lane when a sample or segment
         * does not fit, or when a better point fits.
         */
        private void reviewLaneGeometry(Member member, long now) {
            if (!member.participating() || member.lane == null
                    || member.laneSource != route
                    || !MarchAdmission.laneReviewDue(now, member.nextLaneReview,
                    member.unit.getUUID().hashCode())) {
                return;
            }
            member.nextLaneReview = now + 20L;
            MarchLane currentLane = member.lane;
            // Unjoined members are reviewed from their entry progress, because they have no route
            // progress yet.
            int start = route.indexAt(member.joined ? member.progress : member.entryProgress);
            int direction = member.joined && member.limit < member.progress ? -1 : 1;
            long signature = 1L;
            boolean rebuild = false;
            int previous = -1;
            for (int offset = 0; offset <= 3; offset++) {
                int index = Math.max(0, Math.min(route.size() - 1, start + direction * offset));
                // Near the route ends clamping repeats an index, so sampling stops there instead
                // of testing it twice.
                if (index == previous) {
                    break;
                }
                previous = index;
                Vec3 actual = currentLane.sample(route.distance(index));
                Vec3 ideal = preferredLanePoint(member, index);
                boolean actualFits = laneFits(member, actual);
                // When the lane already sits on the preferred point, the same fit result is
                // reused.
                boolean idealFits = actual.equals(ideal) ? actualFits : laneFits(member, ideal);
                boolean actualSegment = true;
                boolean idealSegment = true;
                if (offset > 0) {
                    int previousIndex = Math.max(0, Math.min(route.size() - 1,
                            index - direction));
                    Vec3 previousPoint = currentLane.sample(route.distance(previousIndex));
                    // Segments whose two ends both lie on route centre points are not rechecked.
                    if (!actual.equals(route.point(index))
                            || !previousPoint.equals(route.point(previousIndex))) {
                        actualSegment = laneSegmentFits(member, previousPoint, actual);
                    }
                }
                // A correction only counts when the segments to the neighbouring
                // corrected samples also fit.
                if (!actual.equals(ideal) && idealFits) {
                    for (int neighbor : new int[] {index - 1, index + 1}) {
                        if (neighbor < 0 || neighbor >= route.size()) {
                            continue;
                        }
                        Vec3 neighborIdeal = preferredLanePoint(member, neighbor);
                        if (!laneFits(member, neighborIdeal)) {
                            // If a neighbour's preferred point does not fit, the segment is tested
                            // against the lane's current point there instead.
                            neighborIdeal = currentLane.sample(route.distance(neighbor));
                        }
                        idealSegment &= neighbor < index
                                ? laneSegmentFits(member, neighborIdeal, ideal)
                                : laneSegmentFits(member, ideal, neighborIdeal);
                    }
                }
                // A 31-multiplier hash over indices, points and four flag bits (1, 2, 4, 8) that
                // identifies the reviewed situation.
                signature = 31L * signature + index;
                signature = 31L * signature + actual.hashCode();
                signature = 31L * signature + ideal.hashCode();
                signature = 31L * signature + (actualFits ? 1 : 0)
                        + (idealFits ? 2 : 0) + (actualSegment ? 4 : 0)
                        + (idealSegment ? 8 : 0);
                // && binds tighter than ||, so a lane that differs from its preferred point only
                // triggers a rebuild when that point and its neighbour segments fit.
                rebuild |= !actualFits || !actualSegment || !actual.equals(ideal)
                        && idealFits && idealSegment;
            }
            // The signature is stored even when nothing is rebuilt, so an unchanged situation is
            // not rebuilt at the next review.
            if (!rebuild || signature == member.laneReviewSignature) {
                member.laneReviewSignature = signature;
                return;
            }

            MarchLane rebuilt = member.createLane(member.laneOffset);
            // The lane is swapped only if its shape changed; the navigation and entry caches built
            // from the old lane are dropped with it.
            if (!rebuilt.sameShape(currentLane)) {
                member.lane = rebuilt;
                member.navigationRoute = null;
                member.entryLanes = null;
                member.entryPointCache = null;
                member.entryPointLanes = null;
                member.nearestEntry = null;
            }
            member.laneReviewSignature = signature;
        }

        /**
         * The parameter is a route node index that shadows the field; this.route is the route
         * itself. All members stop where they are and searches are cancelled. A block beyond the
         * head's node keeps the route up to the last standable node; otherwise the leader route is
         * reset. nextPlan 0 asks for replanning.
         */
        private void invalidateRoute(int route) {
            MarchFollowConstraint.forgetConnection(formationId);
            MarchFormationManager.debug("blocked owner={} node={} position={} head={} minimum={}",
                    playerId, route, this.route.point(route),
                    headProgress(), width);
            for (Member dispatched : members) {
                dispatched.limit = dispatched.progress;
                if (dispatched.participating()) {
                    dispatched.halt();
                }
            }
            cancelSearch("body_blocked");
            int trustedHead = this.route.indexAt(headProgress());
            if (route > trustedHead) {
                int trustedTail = trustedHead;
                // Extends from the head's node while nodes stay standable. Head at node 5, block
                // at 9, nodes 6 and 7 standable and 8 not, gives trustedTail 7.
                for (int safe = trustedHead + 1; safe < route
                        && canStandAt(this.route.point(safe)); safe++) {
                    trustedTail = safe;
                }
                this.route = this.route.splice(trustedTail, List.of(this.route.point(trustedTail)));
            } else {
                resetLeaderRoute();
            }
            routeReachedTarget = false;
            nextPlan = 0L;
        }

        /**
         * Runs only with no pending searches and every member released and joined. It drops nodes
         * more than four blocks behind the rearmost member and shifts every member's distances by
         * the removed length, clamping entryProgress at 0.
         */
        private void trimTail() {
            if (!joinSearches.isEmpty() || mainSearch != null
                    || members.stream().anyMatch(member -> !member.released || !member.joined)) {
                return;
            }
            double minimum = members.stream().mapToDouble(member -> member.progress).min().orElse(0.0);
            int removeBefore = route.indexAt(Math.max(0.0, minimum - 4.0));
            // Trimming waits until at least 32 nodes can go, so small trims are batched.
            if (removeBefore < 32) {
                return;
            }
            double removedDistance = route.distance(removeBefore);
            route = route.trimBefore(removeBefore);
            routeOriginDistance += removedDistance;
            for (Member member : members) {
                member.progress -= removedDistance;
                member.limit -= removedDistance;
                member.entryProgress = Math.max(0.0, member.entryProgress - removedDistance);
            }
        }

        /**
         * Plans idle patrol routes for an autonomous column while its army is idle and no member
         * is yielding to combat. A finished search installs its route, and otherwise a new search
         * is started around idleAnchor once the chunks are loaded and the march budget allows.
         */
        private void advancePatrol(int budget, long now) {
            if (!autonomous || !armyIdle || held
                    || members.stream().anyMatch(Member::yieldingToCombat)) {
                return;
            }
            // A column on a non-patrol route waits until every route member is parked before
            // patrolling.
            if (route != null && !localPatrol && (!armyIdle || !allRouteMembersParked())) {
                return;
            }
            // A running search is stepped within budget. Only a search that reached its target
            // yields a route, and routes of one block or less are ignored.
            if (patrolSearch != null) {
                if (!patrolSearch.step(budget)) {
                    return;
                }
                MarchRoute planned = patrolSearch.reachedTarget() ? patrolSearch.resultRoute() : null;
                cancelPatrolSearch();
                // The next patrol comes 160 to 239 ticks later, offset by the formation's hash so
                // columns do not all replan together.
                nextPatrol = now + 160L + Math.floorMod(formationId.hashCode(), 80);
                if (planned != null && planned.length() > 1.0) {
                    cancelJoinSearch();
                    installRoute(planned);
                    localPatrol = true;
                    routeReachedTarget = false;
                    patrolStarted = now;
                }
                return;
            }
            if (now < nextPatrol) {
                return;
            }
            // A patrol in progress gets up to 400 ticks for members to park before another is
            // planned.
            if (localPatrol && now - patrolStarted < 400L
                    && members.stream().anyMatch(member -> member.participating() && !member.parked)) {
                return;
            }
            Member leader = general();
            if (leader == null || !leader.stillCommanded()) {
                return;
            }
            // Set before the later checks, so any early return retries after 100 ticks.
            nextPatrol = now + 100L;
            // Fixed on the first patrol, so later patrols are chosen relative to the same anchor.
            if (idleAnchor == null) {
                idleAnchor = leader.position();
            }
            Path destination = ArmyIdleMovement.findPath(leader.unit, idleAnchor, 10);
            if (destination == null || destination.getEndNode() == null) {
                return;
            }
            Vec3 target = Vec3.atBottomCenterOf(destination.getEndNode().asBlockPos());
            Vec3 leaderPosition = leader.position();
            int scanMargin = 18 + corridorWidth;
            // Subtraction binds before the shift, so the padded block range becomes chunk
            // coordinates. x from 100 to 130 with margin 20 gives chunks 5 to 9. Any unloaded
            // chunk cancels the attempt.
            int minX = Mth.floor(Math.min(leaderPosition.x, target.x)) - scanMargin >> 4;
            int maxX = Mth.floor(Math.max(leaderPosition.x, target.x)) + scanMargin >> 4;
            int minZ = Mth.floor(Math.min(leaderPosition.z, target.z)) - scanMargin >> 4;
            int maxZ = Mth.floor(Math.max(leaderPosition.z, target.z)) + scanMargin >> 4;
            for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++) {
                for (int chunkX = minX; chunkX <= maxX; chunkX++) {
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return;
                    }
                }
            }
            // Needs two budget units; without them it retries next tick. The scope is closed by
            // try-with-resources.
            try (PathingBudget.Scope cost = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
                if (!cost.take(2L)) {
                    nextPatrol = now + 1L;
                    return;
                }
                patrolSearch = MarchPathSearch.completeRoute(level,
                        members.stream().map(member -> member.unit).toList(),
                        leaderPosition, target, List.of(), corridorWidth, 16);
            }
        }

        private void cancelPatrolSearch() {
            if (patrolSearch != null) {
                patrolSearch.close();
            }
            patrolSearch = null;
        }

        private void cancelJoinSearch(Member member) {
            MarchPathSearch search = joinSearches.remove(member);
            if (search != null) {
                search.close();
            }
        }

        private void cancelJoinSearch() {
            joinSearches.values().forEach(MarchPathSearch::close);
            joinSearches.clear();
        }

        private void cancelMainSearch() {
            cancelMainSearch("controller_update");
        }

        /**
         * Logs the request before closing its search.
         */
        private void cancelMainSearch(String reason) {
            if (mainSearch != null) {
                MarchFormationManager.debug("search_cancel owner={} army={} formation={} request={} reason={} from={} destination={}",
                        playerId, armyId, formationId, mainSearch.id(), reason,
                        mainSearch.query().from(), mainSearch.destination());
                mainSearch.search().close();
                mainSearch = null;
            }
        }

        private void cancelSearch() {
            cancelSearch("controller_update");
        }

        /**
         * Closes the window and debug view, then patrol, join and main searches; the reason is
         * passed only to the main search log.
         */
        private void cancelSearch(String reason) {
            if (searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            MarchSearchDebug.remove(level, formationId);
            cancelPatrolSearch();
            cancelJoinSearch();
            cancelMainSearch(reason);
        }

        /**
         * Captures the state of each living member whose save is non-null, then closes without
         * cancelling naval orders. Afterwards it gives those units back their saved formation
         * group and pending march state, so they can rejoin a march.
         */
        private void suspend() {
            java.util.IdentityHashMap<BaseCombatEntity, CompoundTag> states = new java.util.IdentityHashMap<>();
            for (Member member : members) {
                CompoundTag state = MarchFormationManager.saveMember(member.unit);
                if (state != null && member.unit.isAlive()) {
                    states.put(member.unit, state);
                }
            }
            close(false);
            states.forEach((unit, state) -> {
                unit.assignFormationGroup(state.getUUID("Formation"), "march");
                unit.setPendingMarchState(state);
            });
        }

        /**
         * True only when a failed query exists and the origin a new search would start from has
         * changed. With no route it compares against the closest start; with a route, both the
         * head position and the submit node must differ. The submit node is four blocks ahead when
         * following a player, else the last node.
         */
        private boolean canAdvanceFailedMain() {
            if (failedMainQuery == null) {
                return false;
            }
            if (route == null) {
                return PathSearchPolicy.newOrigin(failedMainQuery.from(), closestStart(failedMainQuery.destination()));
            }
            int submitted = followingPlayer
                    ? route.forwardSpliceIndex(headProgress(), 4.0)
                    : route.size() - 1;
            return PathSearchPolicy.newOrigin(failedMainExecutionOrigin, route.sample(headProgress()))
                    && PathSearchPolicy.newOrigin(failedMainQuery.from(), route.point(submitted));
        }

        /**
         * Closes the failure's watch before forgetting it.
         */
        private void clearMainFailure() {
            if (failedMainSearch != null) {
                failedMainSearch.watch().close();
            }
            failedMainSearch = null;
            failedMainQuery = null;
        }

        private void close() {
            close(true);
        }

        /**
         * Naval orders are cancelled per selection group only when asked. The window is nulled
         * after closing, so cancelSearch does not close it again. Members that are still commanded
         * are halted, stripped of commanded goals and set to hold. route is cleared last because
         * the earlier steps may still read it.
         */
        private void close(boolean cancelNaval) {
            if (cancelNaval && naval()) {
                MarchNavalState navalState = MarchNavalState.get(level.getServer());
                if (navalState != null) {
                    for (SelectionGroup group : selectionGroups.values()) {
                        navalState.cancel(group.owner, group.id, level.getGameTime());
                    }
                }
            }
            if (navalFollowAnchor != null) {
                navalFollowAnchor.stop();
                navalFollowAnchor = null;
            }
            MarchFollowConstraint.clear(formationId);
            if (searchWindow != null) {
                searchWindow.close();
                searchWindow = null;
            }
            clearMainFailure();
            active = false;
            cancelSearch();
            for (Member member : members) {
                member.releaseFormation(false);
                member.active = false;
                member.goal.releaseMovementSpeed();
                if (member.stillCommanded()) {
                    member.halt();
                    member.unit.clearCommandedGoals();
                    member.unit.setCommandHold(true);
                }
            }
            route = null;
        }
    }
}
