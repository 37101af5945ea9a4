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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.puppets.IPuppet;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.RestoredMarchAttackGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class MarchFormationManager {
    /**
     * Columns per level, keyed by the identity of the ServerLevel object; restoreMember creates a
     * level's list on demand, and saveMember reads with an empty default, so a level with no list
     * saves nothing.
     */
    private static final Map<ServerLevel, List<Column>> COLUMNS = new IdentityHashMap<>();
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
     */
    public record MarchCommand(Object identity, BlockPos position, boolean attack, Entity followTarget) {
        public MarchCommand(Object identity, BlockPos position, boolean attack) {
            this(identity, position, attack, null);
        }
    }

    /**
     * One set of units commanded together inside a column, stored in the column's selectionGroups
     * under its id; several groups can share one column.
     */
    private static final class SelectionGroup {
        private final UUID id;
        private final UUID army;
        private final UUID owner;
        /**
         * Starts at Long.MIN_VALUE, so the first save restored into a new group always passes the
         * SavedAt comparison in restoreMember.
         */
        private long restoredAt = Long.MIN_VALUE;
        private long navalCommandRevision;
        private boolean manual;
        private boolean suspended;
        private UUID routeContinuationToken;
        /**
         * One Order object per token id: members restored with the same token get the same
         * instance through computeIfAbsent, so fields saved by later members for a known token are
         * ignored.
         */
        private final Map<UUID, DeferredMarchOrderGoal.Order> tokens = new HashMap<>();
        /**
         * Queued group orders, saved as GroupOrders; each entry may lack a position when it is a
         * follow or hold order.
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
            ListTag saved = tag.getList("NavalMembers", 10);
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
            column.armyDestination = tag.contains("Destination", 10)
                    ? loadPosition(tag.getCompound("Destination")) : null;
            // Travel counts as ordered only when the column is not held, not following, and has a
            // destination.
            column.travelOrdered = !column.held && !column.followingPlayer && column.armyDestination != null;
            column.destinations.clear();
            ListTag orders = tag.getList("Orders", 10);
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
            ListTag pending = tag.getList("GroupOrders", 10);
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
        if (state.contains("CommandQueue", 9)) {
            ListTag queue = state.getList("CommandQueue", 10);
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
}
