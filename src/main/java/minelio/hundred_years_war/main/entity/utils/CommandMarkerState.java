/*
 * Turns a combat unit's queued goals, naval position targets, patrol points and active follow
 * target into an NBT snapshot whose "Commands" list holds one marker entry per command. Each entry
 * carries a numeric Id that stays the same for as long as the same goal object, march command
 * identity, patrol anchor or follow target persists. captureEntries walks the goal queue and maps
 * each known goal kind to an entry. capture(BaseCombatEntity) then appends naval and follow
 * entries, and withRevision stamps a counter that rises only when the content changes.
 * Counter-issued Ids come from the single nextId field, so they do not repeat within one instance.
 */
package minelio.hundred_years_war.main.entity.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.goals.CombatSurfaceMoveGoal;
import minelio.hundred_years_war.main.entity.goals.DeferredMarchOrderGoal;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.goals.FormMoveGoal;
import minelio.hundred_years_war.main.entity.goals.MarchFormationGoal;
import minelio.hundred_years_war.main.entity.goals.MoveToBlockGoal;
import minelio.hundred_years_war.main.entity.goals.NavyBoardingGoal;
import minelio.hundred_years_war.main.entity.goals.NavyMoveGoal;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.goals.RestoredMarchAttackGoal;
import minelio.hundred_years_war.main.entity.goals.TargetAttackGoal;
import minelio.hundred_years_war.main.entity.pathing.MarchFormationManager;
import minelio.hundred_years_war.main.utils.HywLogger;

/**
 * Converts queued commands to command marker entries with stable IDs and tracks snapshot revisions.
 */
public final class CommandMarkerState {
    /**
     * Keyed by identity, so two distinct goal objects get separate Ids even if they compare equal;
     * pruned to the goals still queued after every capture.
     */
    private final IdentityHashMap<Goal, Long> ids = new IdentityHashMap<>();
    /**
     * Keyed by MarchCommand.identity() objects rather than by goals, so a march goal's individual
     * destinations each keep their own Id.
     */
    private final IdentityHashMap<Object, Long> marchIds = new IdentityHashMap<>();
    /**
     * Pre-incremented at every use, so the first issued Id is 1, well apart from the fixed
     * Long.MIN_VALUE-based bombard and unload Ids.
     */
    private long nextId;
    /**
     * Holds a copy taken before "Revision" is added, so it compares directly against the next
     * freshly built snapshot.
     */
    private CompoundTag previousSnapshot = new CompoundTag();
    private long revision;
    /**
     * Together with followCommandId, this keeps one Id for the unit's active follow target while
     * that target's UUID stays the same.
     */
    private UUID followTargetId;
    private long followCommandId;
    /**
     * Unlike the identity maps, this is a HashMap, so patrol anchors are matched by NavyAnchor
     * equality.
     */
    private final Map<NavyAnchor, Long> patrolIds = new HashMap<>();

    public CompoundTag capture(BaseCombatEntity unit) {
        var snapshot = captureEntries(unit.getGoalQueue());
        PrioritizedGoal current = unit.getGoalQueue().peek();
        // Only the head of the queue contributes MarchIntent; march goals further back add markers
        // but no intent.
        if (current != null && current.goal instanceof MarchIntentProvider march) {
            snapshot.put("MarchIntent", march.commandIntent().save());
        }
        // Fixed sentinel Ids keep these two markers stable without using nextId; they are added
        // even when the list already holds 256 entries.
        addPositionMarker(snapshot, unit.getNavyPositionTargets().bombard(), "navyBombard", Long.MIN_VALUE + 1);
        addPositionMarker(snapshot, unit.getNavyPositionTargets().unload(), "navyUnload", Long.MIN_VALUE + 2);
        // Drops Ids for patrol points that were removed, so a re-added point receives a new Id.
        patrolIds.keySet().retainAll(unit.getNavyPatrolPoints());
        if (!unit.getNavyPatrolPoints().isEmpty()) {
            // getList yields an empty list when the queue produced no "Commands" key, which is why
            // the list is put back afterwards.
            var entries = snapshot.getList("Commands", Tag.TAG_COMPOUND);
            for (var point : unit.getNavyPatrolPoints()) {
                var entry = new CompoundTag();
                entry.putLong("Id", patrolIds.computeIfAbsent(point, ignored -> ++nextId));
                entry.putString("Type", "navyPatrol");
                entry.put("NavyAnchor", point.save());
                entries.add(entry);
            }
            snapshot.put("Commands", entries);
        }
        Entity target = unit.getActiveFollowTargetEntity();
        if (target != null && target.isAlive()) {
            // A new Id is issued only when the target UUID changes; losing the target clears
            // followTargetId below, so a returning target also gets a fresh Id.
            if (!target.getUUID().equals(followTargetId)) {
                followTargetId = target.getUUID();
                followCommandId = ++nextId;
            }
            var commands = snapshot.getList("Commands", Tag.TAG_COMPOUND);
            boolean alreadyQueued = false;
            // A followTarget entry may already come from a FollowEntityGoal, a boarding goal or a
            // march command; in that case no duplicate is added, though the Id above is still
            // reserved.
            for (int i = 0; i < commands.size(); i++) {
                if ("followTarget".equals(commands.getCompound(i).getString("Type"))) alreadyQueued = true;
            }
            // Patrol and position markers can already have pushed the list past 256, which also
            // blocks this entry.
            if (!alreadyQueued && commands.size() < 256) {
                var entry = new CompoundTag();
                entry.putLong("Id", followCommandId);
                entry.putString("Type", "followTarget");
                entry.putInt("Entity", target.getId());
                entry.putUUID("EntityUUID", target.getUUID());
                commands.add(entry);
                snapshot.put("Commands", commands);
            }
        } else {
            followTargetId = null;
        }
        return withRevision(snapshot);
    }

    /**
     * Shares Id maps and revision state with the unit overload, so alternating between the two
     * changes the snapshot and bumps the revision.
     */
    public CompoundTag capture(Collection<PrioritizedGoal> queue) {
        return withRevision(captureEntries(queue));
    }

    private static void addPositionMarker(CompoundTag snapshot, NavyAnchor point, String type, long id) {
        if (point == null) return;
        var entries = snapshot.getList("Commands", Tag.TAG_COMPOUND);
        var entry = new CompoundTag();
        entry.putLong("Id", id);
        entry.putString("Type", type);
        entry.put("NavyAnchor", point.save());
        entries.add(entry);
        snapshot.put("Commands", entries);
    }

    private CompoundTag captureEntries(Collection<PrioritizedGoal> queue) {
        // An empty queue forgets every goal and march Id and returns a tag without "Commands";
        // patrol and follow Ids are left untouched.
        if (queue.isEmpty()) {
            ids.clear();
            marchIds.clear();
            return new CompoundTag();
        }
        var snapshot = new CompoundTag();
        var entries = new ListTag();
        // Selects the actual pathing destination instead of the requested command position for the
        // goal kinds that expose both.
        boolean actual = HywLogger.ENABLE_COMMAND_MARKER_ACTUAL_TARGETS;
        Set<Goal> live = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> liveMarchCommands = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PrioritizedGoal command : queue) {
            var goal = command.goal;
            // The goal is recorded as live before the 256-entry cap, so goals past the cap keep
            // their Ids for when earlier ones finish.
            live.add(goal);
            if (entries.size() >= 256
                    && !(goal instanceof MarchFormationGoal || goal instanceof DeferredMarchOrderGoal)) continue;
            if (goal instanceof NavyMoveGoal navyMove) {
                var entry = new CompoundTag();
                entry.putLong("Id", ids.computeIfAbsent(goal, ignored -> ++nextId));
                // Priority 3 marks an attack-move; every other priority becomes a plain target
                // marker.
                entry.putString("Type", command.priority == 3 ? "attackTarget" : "target");
                entry.put("NavyAnchor", (actual ? navyMove.destination() : navyMove.marker()).save());
                entries.add(entry);
                continue;
            }
            if (goal instanceof CombatSurfaceMoveGoal surfaceMove) {
                var entry = new CompoundTag();
                entry.putLong("Id", ids.computeIfAbsent(goal, ignored -> ++nextId));
                entry.putString("Type", command.priority == 3 ? "attackTarget" : "target");
                // A naval destination is stored as an anchor, and any other destination as a
                // packed ground BlockPos.
                if (surfaceMove.destination().isNaval()) entry.put("NavyAnchor", surfaceMove.destination().anchor().save());
                else entry.putLong("Pos", surfaceMove.groundMarker().asLong());
                entries.add(entry);
                continue;
            }
            BlockPos pos = null;
            Entity target = null;
            // March goals expand into one entry per march command instead of one entry per goal.
            List<MarchFormationManager.MarchCommand> marchCommands =
                    goal instanceof MarchFormationGoal march ? march.getCommandMarkers()
                    : goal instanceof DeferredMarchOrderGoal deferred ? deferred.getCommandMarkers()
                    : null;
            if (marchCommands != null) {
                for (var destination : marchCommands) {
                    // Identities are marked live before the cap and dead-target checks, so a
                    // skipped command keeps its Id.
                    liveMarchCommands.add(destination.identity());
                    if (entries.size() >= 256) continue;
                    var entry = new CompoundTag();
                    entry.putLong("Id", marchIds.computeIfAbsent(destination.identity(), ignored -> ++nextId));
                    entry.putBoolean("March", true);
                    Entity followTarget = destination.followTarget();
                    if (followTarget != null) {
                        if (!followTarget.isAlive()) continue;
                        entry.putString("Type", "followTarget");
                        entry.putInt("Entity", followTarget.getId());
                        entry.putUUID("EntityUUID", followTarget.getUUID());
                    } else if (destination.position() != null) {
                        entry.putString("Type", destination.attack() ? "formAttackTarget" : "formTarget");
                        entry.putLong("Pos", destination.position().asLong());
                    } else continue;
                    entries.add(entry);
                }
                continue;
            }
            String type;
            if (goal instanceof MoveToBlockGoal move) {
                pos = actual ? move.getCommandMarkerPosition() : move.getRequestedCommandPosition();
                type = command.priority == 3 ? "attackTarget" : "target";
            } else if (goal instanceof FormMoveGoal formMove) {
                pos = actual ? formMove.getCommandMarkerPosition() : formMove.getRequestedCommandPosition();
                type = command.priority == 3 ? "formAttackTarget" : "formTarget";
            } else if (goal instanceof NavyBoardingGoal navyBoarding) {
                target = navyBoarding.getCommandMarkerEntity();
                var requestedPos = navyBoarding.getCommandMarkerPosition();
                // BlockPos.containing floors each coordinate of the requested position.
                pos = requestedPos == null ? null : BlockPos.containing(requestedPos);
                type = target == null ? "target" : "followTarget";
            } else if (goal instanceof TargetAttackGoal attack) {
                target = attack.getCommandMarkerEntity();
                type = "entityTarget";
            } else if (goal instanceof RestoredMarchAttackGoal restoredAttack) {
                target = restoredAttack.getCommandMarkerEntity();
                type = "entityTarget";
            } else if (goal instanceof FollowEntityGoal follow) {
                target = follow.getCommandMarkerEntity();
                type = "followTarget";
            } else {
                continue;
            }
            // Entries need a position or a living entity; for example, a TargetAttackGoal whose
            // target died is skipped, while its goal Id survives through the live set.
            if (pos == null && (target == null || !target.isAlive())) continue;
            var entry = new CompoundTag();
            entry.putLong("Id", ids.computeIfAbsent(goal, ignored -> ++nextId));
            entry.putString("Type", type);
            if (goal instanceof MarchIntentProvider) entry.putBoolean("March", true);
            if (pos != null) entry.putLong("Pos", pos.asLong());
            if (target != null) {
                entry.putInt("Entity", target.getId());
                entry.putUUID("EntityUUID", target.getUUID());
            }
            entries.add(entry);
        }
        // Prunes Ids of goals and march commands that have left the queue, so the maps do not grow
        // without bound.
        ids.keySet().retainAll(live);
        marchIds.keySet().retainAll(liveMarchCommands);
        snapshot.put("Commands", entries);
        return snapshot;
    }

    private CompoundTag withRevision(CompoundTag snapshot) {
        // Comparison happens before "Revision" is added. Capturing the same queue twice therefore
        // leaves the revision unchanged, and any content change raises it by one.
        if (!snapshot.equals(previousSnapshot)) {
            previousSnapshot = snapshot.copy();
            ++revision;
        }
        snapshot.putLong("Revision", revision);
        return snapshot;
    }
}
