/*
 * Decides when two friendly combat units at opposite stages of the same bridge crossing may pass
 * through each other. index splits a deck path's anchor list into Legs, one for each run of
 * anchors on a bridge surface, and gives each a travel direction. Progress is per-unit state that
 * follows a unit along its installed DeckPath. It is fed by waypointReached and stop, and through
 * current it reports a Stage saying whether the unit has arrived at the bridge entry. ignores
 * compares two units' stages and drops collision only when one has arrived and the other has not
 * on the same leg, and the units are linked by ownership, friendship or control but are not
 * enemies.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnection;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.utils.BaseCombatAiControl;
import minelio.hundred_years_war.main.utils.ServerRelationHelper;

public final class DeckBridgeEntryCollision {
    // Friendly units at opposite stages of the same bridge entry ignore each other's collision.
    record Leg(UUID owner, UUID bridge, int first, int last, int direction) {}
    /**
     * One unit's position on a leg; arrived turns true once the unit stands at or just past the
     * entry end.
     */
    record Stage(UUID owner, UUID bridge, int direction, boolean arrived) {}

    private DeckBridgeEntryCollision() {
    }

    /**
     * Scans the anchors once and groups each maximal run on the same non-deck surface of one ship
     * into a Leg; world anchors and deck anchors (ship equal to surface) start no leg. A run whose
     * direction is still 0 after both fallbacks is dropped.
     */
    static List<Leg> index(List<NavyAnchor> anchors) {
        List<Leg> result = new ArrayList<>();
        for (int i = 0; i < anchors.size(); i++) {
            NavyAnchor first = anchors.get(i);
            if (first.isWorld() || first.ship().equals(first.surface())) {
                continue;
            }
            int start = i;
            // Advances i to the last anchor of the run, so the outer loop resumes just after it.
            while (i + 1 < anchors.size() && sameSurface(first, anchors.get(i + 1))) {
                i++;
            }
            double along = anchors.get(i).local().z - first.local().z;
            // Sign of the change in local z, treating less than 1.0E-6 as none; for example, first
            // z 0.5 and last z 3.0 give along 2.5 and direction 1.
            int direction = Math.abs(along) > 1.0E-6 ? along > 0.0D ? 1 : -1 : 0;
            // A single-anchor or flat run takes its direction from the deck or world anchor just
            // before it: coming from the same ship means +1, otherwise -1.
            if (direction == 0 && start > 0) {
                NavyAnchor previous = anchors.get(start - 1);
                if (previous.isWorld() || previous.ship().equals(previous.surface())) {
                    direction = previous.ship().equals(first.ship()) ? 1 : -1;
                }
            }
            // If still undecided, the deck or world anchor just after the run decides with the
            // sign reversed: leaving onto the same ship means -1.
            if (direction == 0 && i + 1 < anchors.size()) {
                NavyAnchor next = anchors.get(i + 1);
                if (next.isWorld() || next.ship().equals(next.surface())) {
                    direction = next.ship().equals(first.ship()) ? -1 : 1;
                }
            }
            if (direction != 0)
                result.add(new Leg(first.ship(), first.surface(), start, i, direction));
        }
        return List.copyOf(result);
    }

    private static boolean sameSurface(NavyAnchor first, NavyAnchor second) {
        return first.ship().equals(second.ship()) && first.surface().equals(second.surface());
    }

    /**
     * True only for two stages with the same owner, bridge and direction where exactly one has
     * arrived; a null on either side gives false.
     */
    static boolean oppositeStages(@Nullable Stage first, @Nullable Stage second) {
        return first != null && second != null
                && first.owner.equals(second.owner)
                && first.bridge.equals(second.bridge)
                && first.direction == second.direction
                && first.arrived != second.arrived;
    }

    /**
     * Works on the server only. The bodies must differ, share a level, map to two distinct combat
     * units, and both units must have a deck navigator. Collision is then ignored when their
     * stages are opposite and the units are not enemies but share an owner UUID, or either is
     * friendly to the other, or a has a control relation to b.
     */
    public static boolean ignores(Entity first, Entity second) {
        if (first == second || first.level() != second.level() || first.level().isClientSide)
            return false;
        BaseCombatEntity a = member(first);
        BaseCombatEntity b = member(second);
        if (a == null || b == null || a == b)
            return false;
        BaseCombatNavigation aNav = NavyNavigation.owner(a);
        BaseCombatNavigation bNav = NavyNavigation.owner(b);
        NavyDeckNavigator aDeck = aNav == null ? null : aNav.existingDeck();
        NavyDeckNavigator bDeck = bNav == null ? null : bNav.existingDeck();
        if (aDeck == null || bDeck == null)
            return false;
        // b's stage needs no null check here because oppositeStages rejects null.
        Stage aStage = aDeck.bridgeEntryStage();
        if (aStage == null || !oppositeStages(aStage, bDeck.bridgeEntryStage()))
            return false;
        // Enemies always keep colliding.
        if (ServerRelationHelper.isEnemyRelation(a, b))
            return false;
        boolean friendly =
                a.getOwnerUUID() != null && a.getOwnerUUID().equals(b.getOwnerUUID())
                        || ServerRelationHelper.isFriendlyRelation(a, b)
                        || ServerRelationHelper.isFriendlyRelation(b, a)
                        || ServerRelationHelper.isControlRelation(a, b);
        return friendly;
    }

    /**
     * Maps a body to the combat unit it stands for: a galley maps to none and a combat unit to
     * itself. Any other entity maps to its controlling passenger, but only when that rider's
     * traversal body is this entity, as with a ridden mount.
     */
    @Nullable
    private static BaseCombatEntity member(Entity body) {
        if (body instanceof AbstractGalleyEntity)
            return null;
        if (body instanceof BaseCombatEntity unit)
            return unit;
        return body.getControllingPassenger() instanceof BaseCombatEntity rider
                && DeckTraversal.body(rider) == body
                ? rider
                : null;
    }

    /**
     * The relation test of ignores on its own, with no stage, level or client-side check.
     */
    static boolean friendlyPersonnel(Entity first, Entity second) {
        BaseCombatEntity a = member(first);
        BaseCombatEntity b = member(second);
        return a != null && b != null && !ServerRelationHelper.isEnemyRelation(a, b)
                && (a.getOwnerUUID() != null && a.getOwnerUUID().equals(b.getOwnerUUID())
                || ServerRelationHelper.isFriendlyRelation(a, b)
                || ServerRelationHelper.isFriendlyRelation(b, a)
                || ServerRelationHelper.isControlRelation(a, b));
    }

    /**
     * Per-unit bridge-entry state. route and leg name the DeckPath and Leg being followed, while
     * command and target hold the unit's commanded goal and target from when tracking began. Any
     * later change to those drops the route and stores it in rejected, so it is not picked up
     * again.
     */
    static final class Progress {
        private DeckPath route;
        private DeckPath rejected;
        private Leg leg;
        private Object command;
        private LivingEntity target;
        private NavyAnchor admittedEntry;
        /**
         * Set once the unit stands at or just past the entry end, or when an entry waypoint is
         * reached; opposite stages depend on this flag.
         */
        private boolean arrived;
        /**
         * Keeps an arrived stage alive after navigation stops, for as long as the target lives.
         */
        private boolean stopped;
        // Cached standing result, reused within one tick while body, box and support are unchanged.
        private long contactTick = Long.MIN_VALUE;
        private Entity contactBody;
        private AABB contactBox;
        private NavySurface contactSurface;
        private boolean standing;

        /**
         * Resets all tracking, including rejected; standing keeps its value, but contactTick is
         * reset so the next standing call recomputes it.
         */
        void clear() {
            rejected = null;
            route = null;
            leg = null;
            command = null;
            target = null;
            admittedEntry = null;
            stopped = false;
            arrived = false;
            contactTick = Long.MIN_VALUE;
            contactBody = null;
            contactBox = null;
            contactSurface = null;
        }

        /**
         * The cache is keyed on game tick, body, bounding box and support surface; a change in any
         * of them calls NavyPlatformService.standingNow again.
         */
        private boolean standing(BaseCombatEntity unit, Entity body) {
            long now = unit.level().getGameTime();
            NavySurface support = NavyPlatformService.supportSurface(body);
            AABB box = body.getBoundingBox();
            if (contactTick != now || contactBody != body || !box.equals(contactBox)
                    || !Objects.equals(support, contactSurface)) {
                contactTick = now;
                contactBody = body;
                contactBox = box;
                contactSurface = support;
                standing = NavyPlatformService.standingNow(body);
            }
            return standing;
        }

        /**
         * Called when navigation stops. An arrived stage with a living target is kept by setting
         * stopped, so current still reports it with no path installed; anything else is cleared.
         */
        void stop(BaseCombatEntity unit, @Nullable Path installed, boolean enabled) {
            Stage current = current(unit, installed, enabled);
            if (current != null && current.arrived && target != null && target.isAlive()) {
                stopped = true;
            } else {
                clear();
            }
        }

        /**
         * Records that an entry waypoint above index 0 was reached and marks the unit arrived on
         * that waypoint's leg. The call is ignored for a rejected path, for a waypoint with no
         * leg, and for units that cannot run crew logic or are holding.
         */
        void waypointReached(BaseCombatEntity unit, DeckPath path, int index) {
            if (index <= 0 || !path.entryWaypoint(index) || rejected == path)
                return;
            Leg selected = path.bridgeWaypoint(index);
            if (selected == null || !unit.canExecuteCrewDependentLogic()
                    || unit.commandHold()
                    || unit.isHolding())
                return;
            Object currentCommand =
                    unit.getCurrentCommandedGoal() == null ? null : unit.getCurrentCommandedGoal().goal;
            LivingEntity currentTarget = unit.getHywTarget();
            // The route is the same but the command or target changed, so tracking is dropped and
            // this path is rejected.
            if (route == path && (command != currentCommand || target != currentTarget)) {
                clear();
                rejected = path;
                return;
            }
            // A new path or a different leg restarts tracking with fresh command and target
            // snapshots.
            if (route != path || !selected.equals(leg)) {
                clear();
                route = path;
                leg = selected;
                command = currentCommand;
                target = currentTarget;
            }
            // Remember the entry waypoint that admitted this unit.
            admittedEntry = path.anchor(index);
            arrived = true;
            stopped = false;
        }

        // Whether the body stands close to the entry section of the bridge corridor near the admitted entry waypoint.
        private boolean nearAdmittedEntry(BaseCombatEntity unit, Entity body,
                                          NavyConnection edge, NavySurface surface) {
            if (admittedEntry == null)
                return false;
            // Gives up when the admitted entry has no world position, when the bridge's far frame
            // is missing, or when the body is more than 4 blocks away horizontally (16 is the
            // squared distance).
            Vec3 origin = admittedEntry.world(unit.level());
            NavyFrame endFrame = NavyConnections.endFrame(surface.owner(), edge, 1.0F);
            if (origin == null || endFrame == null
                    || origin.subtract(body.position()).horizontalDistanceSqr() > 16.0D)
                return false;
            List<Vec3> corridor = NavyConnections.route(surface.owner(), edge,
                    surface.owner().getNavyFrame(), endFrame);
            // The corridor is read as four points; a +1 leg enters along the segment from point 0
            // to point 1, and a -1 leg from point 3 to point 2.
            Vec3 start = corridor.get(leg.direction > 0 ? 0 : 3);
            Vec3 end = corridor.get(leg.direction > 0 ? 1 : 2);
            Vec3 delta = end.subtract(start);
            Vec3 offset = body.position().subtract(start);
            double run = delta.horizontalDistanceSqr();
            // Horizontal projection of the body onto that segment, clamped to its ends; a segment
            // shorter than 1.0E-4 is treated as its start point.
            double fraction = run < 1.0E-8D ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, (offset.x * delta.x + offset.z * delta.z) / run));
            Vec3 difference = body.position().subtract(start.lerp(end, fraction));
            // Sideways tolerance is half the body width plus 0.65, at least 1.25: width 0.6 gives
            // 0.95, so 1.25 applies. Vertical tolerance is step height plus 0.35, at least 0.8.
            double side = Math.max(1.25D, body.getBbWidth() * 0.5D + 0.65D);
            return difference.horizontalDistanceSqr() <= side * side
                    && Math.abs(difference.y) <= Math.max(0.8D, DeckTraversal.step(unit) + 0.35D);
        }

        /**
         * Returns this unit's Stage on its current bridge leg, or null when it is on none,
         * clearing state whenever a check fails. The installed path picks the leg to follow. Then
         * the body must touch the bridge or its source end, be near the entry, and stand where the
         * leg's connection allows traversal.
         */
        @Nullable
        Stage current(BaseCombatEntity unit, @Nullable Path installed, boolean enabled) {
            if (!enabled || !unit.isAlive() || unit.isRemoved()
                    || !unit.canExecuteCrewDependentLogic()
                    || unit.commandHold()
                    || unit.isHolding()
                    || BaseCombatAiControl.isDisabled(unit.level().getServer())) {
                clear();
                return null;
            }
            Object currentCommand =
                    unit.getCurrentCommandedGoal() == null ? null : unit.getCurrentCommandedGoal().goal;
            LivingEntity currentTarget = unit.getHywTarget();
            // A changed command or target ends the tracked route and rejects it.
            if (route != null && (command != currentCommand || target != currentTarget)) {
                DeckPath old = route;
                clear();
                rejected = old;
                return null;
            }
            // With a DeckPath installed, the stage follows the path's next bridge leg. Once no leg
            // remains, the old leg is kept only if this is the same route, the unit has arrived,
            // and the target is alive.
            if (installed instanceof DeckPath path) {
                if (path == rejected)
                    return null;
                Leg next = path.isDone() ? null : path.bridgeLeg();
                if (next != null) {
                    if (route != path || !next.equals(leg)) {
                        clear();
                        route = path;
                        leg = next;
                        command = currentCommand;
                        target = currentTarget;
                    }
                } else if (route != path || !arrived || target == null || !target.isAlive()) {
                    clear();
                    return null;
                }
                // A finished path counts as stopped, so the stage outlives the end of the path.
                stopped = path.isDone();
            } else if (!stopped || (installed != null && installed != route) || target == null || !target.isAlive()) {
                clear();
                return null;
            }
            if (route == null || leg == null)
                return null;
            Entity body = DeckTraversal.body(unit);
            // A body without physics, in water or lava, or riding something gets no stage.
            if (body.noPhysics || body.isInWater() || body.isInLava() || body.isPassenger()) {
                clear();
                return null;
            }
            NavyAnchor actual = NavyPlatformService.actualAnchor(body);
            // The surface is resolved from the leg's first anchor, which is on the bridge itself;
            // without bound parts its length is unknown.
            NavySurface surface = route.anchor(leg.first).resolve(unit.level());
            if (surface == null || surface.bounds().parts().isEmpty()) {
                clear();
                return null;
            }
            NavyConnection edge = surface.owner().getNavyConnections().stream()
                    .filter(link -> link.id().equals(leg.bridge)).findFirst().orElse(null);
            // The connection is found by the leg's bridge id among the surface owner's
            // connections, and it must allow traversal from the actual anchor.
            if (edge == null || !edge.allowsTraversal(actual)) {
                clear();
                return null;
            }
            // The source is the end the leg leaves from: from for a +1 leg, to for a -1 leg.
            UUID source = leg.direction > 0 ? edge.from() : edge.to();
            boolean bridgeContact = actual != null && sameSurface(actual, route.anchor(leg.first));
            // With no anchor, the body counts as at the source only when the source is the world
            // and the body is on the ground.
            boolean sourceContact = actual != null
                    ? actual.ship().equals(source) && actual.surface().equals(source)
                    : source.equals(NavyAnchor.WORLD) && body.onGround();
            if (!bridgeContact && !sourceContact) {
                clear();
                return null;
            }
            // Offset of the feet from the entry end of the bridge, in the bridge's local frame.
            double half = surface.bounds().parts().get(0).half().z - 0.03D;
            // With half 2.97 and direction 1, feet at local z -2.5 give offset z 0.47, that is
            // 0.47 past the entry end. For direction -1 the sign flips, so offset.z times
            // direction always grows onto the bridge.
            Vec3 offset = entryOffset(surface.frame().local(body.position()), half, leg.direction);
            // Either test is enough: the box around the entry end, or the corridor segment near
            // the admitted waypoint.
            if (!nearEntry(offset, leg.direction, body.getBbWidth(), DeckTraversal.step(unit))
                    && !nearAdmittedEntry(unit, body, edge, surface)) {
                clear();
                return null;
            }
            // Arrival needs an anchor, feet no more than 0.08 short of the entry end, and a
            // standing body; once set, it stays until cleared.
            if (!arrived && actual != null && offset.z * leg.direction >= -0.08D && standing(unit, body))
                arrived = true;
            return new Stage(leg.owner, leg.bridge, leg.direction, arrived);
        }
    }

    /**
     * Shifts the local feet position by direction times halfSpan along z, so that z 0 is the entry
     * end.
     */
    static Vec3 entryOffset(Vec3 feet, double halfSpan, int direction) {
        return feet.add(0.0D, 0.0D, direction * halfSpan);
    }

    /**
     * True within 4 blocks either side of the entry end along the bridge, within max(1.25, width/2
     * + 0.65) sideways and within max(0.8, step + 0.35) vertically; width 0.6 and step 0.6 give
     * 1.25 and 0.95.
     */
    static boolean nearEntry(Vec3 offset, int direction, double width, double step) {
        return Math.abs(offset.x) <= Math.max(1.25D, width * 0.5D + 0.65D)
                && offset.z * direction >= -4.0D
                && offset.z * direction <= 4.0D
                && Math.abs(offset.y) <= Math.max(0.8D, step + 0.35D);
    }
}
