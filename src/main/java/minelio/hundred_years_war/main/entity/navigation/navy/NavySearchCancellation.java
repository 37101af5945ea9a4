/*
 * Captures a mob's command, goal queue, target and surface positions, and on cancellation compares
 * an earlier snapshot with a fresh one. From that comparison it writes the trigger, calling
 * frames, a reason, the list of changes and a context map into a performance trace. capture()
 * produces the before-snapshot that record() compares with, and both do nothing unless the trace
 * is live. reason() reduces the trigger and changes to one label by fixed precedence. movement()
 * adds position deltas only where comparing the same body, ship or surface makes sense.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.goals.PrioritizedGoal;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;

/** Diagnostics only: records into a performance trace why a navy path search was cancelled. */
final class NavySearchCancellation {
    private NavySearchCancellation() {}

    /**
     * Where an entity stands: its navigation anchor, its body's id and world position, and on a
     * ship the owning ship's frame and the surface frame; both frames stay null for world anchors.
     */
    private record Position(@Nullable NavyAnchor anchor, UUID body, Vec3 world, @Nullable NavyFrame carrier, @Nullable NavyFrame surface) {}
    /**
     * A goal queue is summarised by its full size, a rolling hash of every goal's identity and the
     * identities of at most the first 16 goals.
     */
    private record QueueState(int size, int identityHash, List<String> first) {}

    record Snapshot(long tick, String command, QueueState queue, @Nullable UUID enemy, UUID body, Position source,
                    @Nullable Position enemyPosition) {}

    /**
     * Returns null when the trace is not live; mobs that are not BaseCombatEntity record no
     * command and an empty queue, and take their enemy from mob.getTarget().
     */
    static @Nullable Snapshot capture(NavyPathPerf.Trace trace, Mob mob) {
        if (!NavyPathPerf.live(trace)) return null;
        BaseCombatEntity unit = mob instanceof BaseCombatEntity combat ? combat : null;
        PrioritizedGoal command = unit == null ? null : unit.getCurrentCommandedGoal();
        Entity enemy = unit == null ? mob.getTarget() : unit.getHywTarget();
        List<String> queue = new ArrayList<>();
        int count = 0, hash = 1;
        if (unit != null) for (PrioritizedGoal order : unit.getGoalQueue()) {
            // 31*h+x over identity hashes depends on order, so reordering the same goals also
            // changes the hash.
            hash = 31 * hash + System.identityHashCode(order.goal);
            // count still rises for every goal, so size covers the whole queue even past 16.
            if (count++ < 16) queue.add(identity(order.goal));
        }
        return new Snapshot(mob.level().getGameTime(), identity(command == null ? null : command.goal), new QueueState(count, hash, List.copyOf(queue)),
                enemy == null ? null : enemy.getUUID(), DeckTraversal.body(mob).getUUID(), position(mob), enemy == null ? null : position(enemy));
    }

    private static String identity(@Nullable Object value) {
        // Simple class name plus identity hash, so both snapshots name the same goal object with
        // the same string; null becomes none.
        return value == null ? "none" : value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value));
    }

    private static Position position(Entity entity) {
        // Combat units are tracked through their traversal body, whose id and position are
        // recorded.
        Entity body = entity instanceof BaseCombatEntity unit ? DeckTraversal.body(unit) : entity;
        CombatSurfaceTarget captured = CombatSurfaceTarget.capture(entity);
        NavyAnchor anchor = captured == null ? null : captured.navigationAnchor(entity.level());
        // Surface frames are resolved only for ship anchors; world anchors and uncaptured entities
        // leave both frames null.
        NavySurface surface = anchor == null || anchor.isWorld() ? null : anchor.resolve(entity.level());
        return new Position(anchor, body.getUUID(), body.position(), surface == null ? null : surface.owner().getNavyFrame(),
                surface == null ? null : surface.frame());
    }

    static void record(NavyPathPerf.Trace trace, @Nullable Snapshot before, Mob mob, String trigger,
                       NavyAnchor queryTarget, @Nullable NavyAnchor nextTarget) {
        if (!NavyPathPerf.live(trace)) return;
        NavyPathPerf.detail(trace, "cancelTrigger", trigger);
        // Keeps at most four frames from this mod's classes outside the navy navigation package,
        // each as class.method:line.
        NavyPathPerf.detail(trace, "cancelCaller", StackWalker.getInstance().walk(frames -> frames
                .filter(frame -> frame.getClassName().startsWith("minelio.hundred_years_war.") && !frame.getClassName().startsWith("minelio.hundred_years_war.main.entity.navigation.navy."))
                .limit(4).map(frame -> frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber()).toList()));
        Snapshot after = capture(trace, mob);
        // Without both snapshots nothing can be compared, so the trigger alone becomes the reason.
        if (before == null || after == null) { NavyPathPerf.detail(trace, "cancelReason", trigger); return; }
        List<String> changes = new ArrayList<>();
        if (!before.command.equals(after.command)) changes.add("command_changed");
        if (!before.queue.equals(after.queue)) changes.add("command_queue_changed");
        if (!Objects.equals(before.enemy, after.enemy)) changes.add("target_changed");
        if (!before.body.equals(after.body)) changes.add("body_changed");
        if (differentSurface(before.source.anchor, after.source.anchor)) changes.add("source_surface_changed");
        // A target surface change counts only when the same enemy appears in both snapshots.
        boolean sameEnemy = before.enemy != null && before.enemy.equals(after.enemy);
        if (sameEnemy && before.enemyPosition != null && after.enemyPosition != null
                && differentSurface(before.enemyPosition.anchor, after.enemyPosition.anchor)) changes.add("target_surface_changed");
        // A query target on another ship or surface is a surface change; any other difference on
        // the same surface counts as a move.
        if (nextTarget != null && differentSurface(queryTarget, nextTarget)) changes.add("query_target_surface_changed");
        else if (nextTarget != null && !queryTarget.equals(nextTarget)) changes.add("query_target_moved");
        NavyPathPerf.detail(trace, "cancelReason", reason(trigger, changes));
        NavyPathPerf.detail(trace, "cancelChanges", List.copyOf(changes));
        // Insertion order is kept so the trace lists the fields in this order.
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("sampleTicks", after.tick - before.tick);
        context.put("oldCommand", before.command); context.put("newCommand", after.command);
        context.put("oldQueue", before.queue); context.put("newQueue", after.queue);
        context.put("oldEnemy", before.enemy); context.put("newEnemy", after.enemy); context.put("sameEnemy", sameEnemy);
        context.put("oldBody", before.body); context.put("newBody", after.body);
        context.put("queryTarget", queryTarget); context.put("nextTarget", nextTarget);
        // Source deltas require the same body, and enemy deltas require the same enemy.
        movement(context, "source", before.source, after.source, before.body.equals(after.body));
        movement(context, "enemy", before.enemyPosition, after.enemyPosition, sameEnemy);
        NavyPathPerf.detail(trace, "cancelContext", context);
    }

    private static String reason(String trigger, List<String> changes) {
        // Triggers that replace or invalidate a running request count as retargeting.
        boolean retarget = trigger.equals("pursuit_update") || trigger.equals("pursuit_context_invalid")
                || trigger.equals("request_replaced") || trigger.equals("hybrid_request_replaced") || trigger.equals("probe_replaced");
        // Command changes take precedence, e.g. pursuit_update with both command_changed and
        // target_changed reports command_changed.
        if (retarget || trigger.equals("command_request")) {
            if (changes.contains("command_changed")) return "command_changed";
            if (changes.contains("command_queue_changed")) return "command_queue_changed";
        }
        // A command request without any command change is reported as a takeover.
        if (trigger.equals("command_request")) return "command_takeover";
        if (retarget) {
            if (changes.contains("target_changed")) return "target_changed";
            if (changes.contains("body_changed")) return "body_changed";
            if (changes.contains("target_surface_changed") || changes.contains("query_target_surface_changed")) return "target_surface_changed";
            if (changes.contains("query_target_moved")) return "target_moved";
        }
        // Other triggers, and retargets with no matching change, report the trigger itself.
        return trigger;
    }

    private static boolean differentSurface(@Nullable NavyAnchor a, @Nullable NavyAnchor b) {
        // A missing anchor on either side never counts as a different surface.
        return a != null && b != null && (!a.ship().equals(b.ship()) || !a.surface().equals(b.surface()));
    }

    private static String kind(@Nullable Position point) {
        NavyAnchor anchor = point == null ? null : point.anchor;
        // An anchor whose ship and surface ids match is reported as a deck, otherwise as a bridge.
        return anchor == null ? "unknown" : anchor.isWorld() ? "world" : anchor.ship().equals(anchor.surface()) ? "deck" : "bridge";
    }

    private static void movement(Map<String, Object> data, String name, @Nullable Position old, @Nullable Position now, boolean sameEntity) {
        data.put(name + "Surface", kind(old) + "->" + kind(now));
        data.put(name + "Before", old == null ? null : old.anchor); data.put(name + "After", now == null ? null : now.anchor);
        data.put(name + "BodyBefore", old == null ? null : old.body); data.put(name + "BodyAfter", now == null ? null : now.body);
        // Deltas are written only when the same entity is seen through the same body in both
        // snapshots.
        if (!sameEntity || old == null || now == null || !old.body.equals(now.body)) return;
        data.put(name + "WorldDelta", now.world.subtract(old.world));
        // The local delta needs both anchors on one surface; if either anchor is missing or the
        // ships differ, nothing further is written.
        if (old.anchor != null && now.anchor != null && !differentSurface(old.anchor, now.anchor)) data.put(name + "LocalDelta", now.anchor.local().subtract(old.anchor.local()));
        else if (old.anchor == null || now.anchor == null || !old.anchor.ship().equals(now.anchor.ship())) return;
        // Reached only with both anchors on the same ship; records the change in ship-frame local
        // position, origin, rotation in degrees and y() value.
        if (old.carrier != null && now.carrier != null) {
            data.put(name + "CarrierLocalDelta", now.carrier.local(now.world).subtract(old.carrier.local(old.world)));
            data.put(name + "CarrierDelta", now.carrier.origin().subtract(old.carrier.origin()));
            data.put(name + "CarrierRotationDeg", Math.toDegrees(old.carrier.rotationDistance(now.carrier)));
            data.put(name + "CarrierUpBefore", old.carrier.y()); data.put(name + "CarrierUpAfter", now.carrier.y());
        }
        // Surface frame deltas also require both anchors on the same surface.
        if (old.anchor == null || now.anchor == null || differentSurface(old.anchor, now.anchor)) return;
        if (old.surface != null && now.surface != null) {
            data.put(name + "SurfaceDelta", now.surface.origin().subtract(old.surface.origin()));
            data.put(name + "SurfaceRotationDeg", Math.toDegrees(old.surface.rotationDistance(now.surface)));
        }
    }
}
