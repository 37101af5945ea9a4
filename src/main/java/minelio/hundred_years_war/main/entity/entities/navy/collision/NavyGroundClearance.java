/*
 * Checks whether a box of a given width and height can move between two points without touching
 * any galley hull or live bridge span. clear finds candidate ships through NavyIndex using the
 * swept box. For each ship it reuses or rebuilds a Snapshot, cached weakly per ship and rebuilt
 * when the frame, the profile instance or the bridge poses change. Each Snapshot's Solid objects
 * remember their answers per Motion. segment splits any climb or drop into a vertical leg and a
 * horizontal leg, while failureStamp records a sorted, comparable picture of nearby ships and
 * their bridges.
 */
package minelio.hundred_years_war.main.entity.entities.navy.collision;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.navigation.navy.NavyPathPerf;

/** Exact requested-volume sweep against all real navy parts plus open bridges. */
public final class NavyGroundClearance {
    /**
     * Size cap for each Solid's answer cache; at the cap the oldest inserted Motion is evicted
     * before a new one is stored.
     */
    private static final int MAX_ANSWERS = 2_048;
    /**
     * Weak keys let an entry go once its ship is unreachable, and MapMaker weak keys compare ships
     * by identity; snapshot also locks this map around its check-and-put.
     */
    private static final Map<AbstractGalleyEntity, Snapshot> SNAPSHOTS =
            Collections.synchronizedMap(new MapMaker().weakKeys().makeMap());

    private NavyGroundClearance() {}

    /**
     * Uses a BaseCombatEntity's collision size target when it has one, otherwise the actor itself.
     */
    private static Entity body(Entity actor) {
        Entity target = actor instanceof BaseCombatEntity unit ? unit.getCollisionSizeTarget() : null;
        return target == null ? actor : target;
    }

    /**
     * True only when source lies within 1e-4 blocks of the body's current position (squared 1e-8)
     * and NavyPlatformService reports no actual anchor for it.
     */
    public static boolean actualWorldSource(Entity actor, Vec3 source) {
        Entity body = body(actor);
        return body.position().distanceToSqr(source) < 1.0E-8D && NavyPlatformService.actualAnchor(body) == null;
    }

    /** Prove a ground transition from its requested point without substituting a new source. */
    public static boolean sourceConnection(Entity actor, Vec3 source, Vec3 seed) {
        // Any source that is not the body's actual world position passes unchecked; otherwise the
        // body's own box is swept from source to seed with escape allowed.
        Entity body = body(actor);
        return !actualWorldSource(body, source)
                || clear(body, source, seed, body.getBbWidth(), body.getBbHeight(), true);
    }

    /**
     * Exact segment/box sweep. It never replaces source or target. Only an actual source may move out of an
     * overlapping part, and only while both requested volumes are no larger than the source body volume.
     */
    public static boolean clear(Entity actor, Vec3 from, Vec3 to,
                                double width, double height, boolean actualStart) {
        // Null or non-finite points and zero, negative or non-finite sizes are rejected before any
        // box is built.
        if (!validMotion(from, to, width, height)) return false;
        Entity body = body(actor);
        // Escape is allowed only from the body's real position and only when the requested box is
        // no larger than the body, with 1e-5 tolerance.
        boolean escape = actualStart && actualWorldSource(body, from)
                && width <= body.getBbWidth() + 1.0E-5D
                && height <= body.getBbHeight() + 1.0E-5D;
        // The union of start and end boxes only selects candidate ships; the exact test happens
        // per Snapshot.
        AABB sweep = box(from, width, height).minmax(box(to, width, height));
        count("groundNavyQueries");
        for (AbstractGalleyEntity ship : NavyIndex.query(body.level(), sweep)) {
            Snapshot snapshot = snapshot(ship);
            // The bridge id that NavyShoreHandoff returns for this body and ship is left out of
            // that ship's test.
            UUID ignored = NavyShoreHandoff.ignoredBridge(body, ship);
            // The first blocking ship ends the loop, and with no indexed ship nearby the motion is
            // clear.
            if (!snapshot.clear(from, to, width, height, escape, ignored)) {
                count("groundNavyRejected");
                return false;
            }
        }
        return true;
    }

    private static boolean finite(Vec3 point) {
        return point != null
                && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    private static boolean validMotion(Vec3 from, Vec3 to, double width, double height) {
        return finite(from) && finite(to) && width > 0.0D && height > 0.0D
                && Double.isFinite(width) && Double.isFinite(height);
    }

    /**
     * Feet-centred box, width wide in x and z, shrunk at top and bottom by min(0.0002, height/10).
     * For example, width 0.6 and height 1.8 at y 64 give x ±0.3 and y 64.0002 to 65.7998.
     */
    static AABB box(Vec3 feet, double width, double height) {
        double half = width * 0.5D;
        double inset = Math.min(0.0002D, height * 0.1D);
        return new AABB(feet.x - half, feet.y + inset, feet.z - half,
                feet.x + half, feet.y + height - inset, feet.z + half);
    }

    private static void count(String name) {
        NavyPathPerf.count(NavyPathPerf.current(), name, 1L);
    }

    /**
     * Record equality over position, yaw and alive, so an unchanged ship yields an equal pose.
     */
    record BasePose(Vec3 position, float yaw, boolean alive) {
        static BasePose of(AbstractGalleyEntity ship) {
            return new BasePose(ship.position(), ship.getYRot(), ship.isAlive());
        }
    }

    /**
     * The topology key plus far-end frame; Snapshot.matches compares lists of these to detect
     * stale bridge solids.
     */
    record BridgePose(NavyConnection edge, NavyFrame end) {}

    record BridgeSolid(UUID id, Solid solid) {}

    /**
     * Captured inputs with the solids built from them; matches needs an equal frame, the same
     * profile instance and equal bridge poses.
     */
    static final class Snapshot {
        final NavyFrame frame;
        final ShipCollisionProfile profile;
        final java.util.List<BridgePose> poses;
        final Solid hull;
        final java.util.List<BridgeSolid> bridges;

        Snapshot(NavyFrame frame, ShipCollisionProfile profile, java.util.List<BridgePose> poses,
                 Solid hull, java.util.List<BridgeSolid> bridges) {
            this.frame = frame;
            this.profile = profile;
            this.poses = poses;
            this.hull = hull;
            this.bridges = bridges;
        }

        boolean matches(NavyFrame frame, ShipCollisionProfile profile,
                        java.util.List<BridgePose> poses) {
            return this.frame.equals(frame)
                    && this.profile == profile
                    && this.poses.equals(poses);
        }

        boolean clear(Vec3 from, Vec3 to, double width, double height,
                      boolean escape, @Nullable UUID ignored) {
            // The hull is tested first; a null ignored id never equals a bridge id, so then every
            // bridge is tested.
            if (!hull.clear(from, to, width, height, escape)) return false;
            for (BridgeSolid bridge : bridges) {
                if (bridge.id.equals(ignored)) continue;
                if (!bridge.solid.clear(from, to, width, height, escape)) return false;
            }
            return true;
        }
    }

    /**
     * Cache key whose record equality makes repeated queries with equal points, sizes and escape
     * flag share one answer.
     */
    private record Motion(Vec3 from, Vec3 to, double width, double height, boolean escape) {}

    /**
     * One NavyBounds with its answer memo, locked per instance; computations counts cache misses.
     */
    static final class Solid {
        private final NavyBounds bounds;
        private final Map<Motion, Boolean> answers = new LinkedHashMap<>();
        int computations;

        Solid(NavyBounds bounds) {
            this.bounds = bounds;
        }

        synchronized boolean clear(Vec3 from, Vec3 to, double width, double height, boolean escape) {
            Motion key = new Motion(from, to, width, height, escape);
            Boolean known = answers.get(key);
            if (known != null) {
                count("groundNavyCacheHit");
                return known;
            }
            count("groundNavyCacheMiss");
            computations++;
            boolean clear = segment(bounds, from, to, width, height, escape);
            // Removing the first key in insertion order keeps the map at no more than MAX_ANSWERS
            // entries.
            if (answers.size() >= MAX_ANSWERS) {
                answers.remove(answers.keySet().iterator().next());
            }
            answers.put(key, clear);
            return clear;
        }
    }

    /**
     * Uncached sweep against the given bounds, with validation and no escape.
     */
    public static boolean sweepClear(NavyBounds bounds, Vec3 from, Vec3 to,
                                     double width, double height) {
        return validMotion(from, to, width, height)
                && segment(bounds, from, to, width, height, false);
    }

    /**
     * A climb goes up first at the source's x and z, then across at the target height. A drop goes
     * across at the source height, then down. For example, (0,64,0) to (3,65,0) runs
     * (0,64,0)→(0,65,0)→(3,65,0). Only the first leg starts at the source, so only it gets escape,
     * and height differences within 1e-5 count as level.
     */
    private static boolean segment(NavyBounds bounds, Vec3 from, Vec3 to,
                                   double width, double height, boolean escape) {
        if (to.y > from.y + 1.0E-5D) {
            Vec3 raised = new Vec3(from.x, to.y, from.z);
            return straight(bounds, from, raised, width, height, escape)
                    && straight(bounds, raised, to, width, height, false);
        }
        if (to.y < from.y - 1.0E-5D) {
            Vec3 above = new Vec3(to.x, from.y, to.z);
            return straight(bounds, from, above, width, height, escape)
                    && straight(bounds, above, to, width, height, false);
        }
        return straight(bounds, from, to, width, height, escape);
    }

    private static boolean straight(NavyBounds bounds, Vec3 from, Vec3 to,
                                    double width, double height, boolean escape) {
        AABB start = box(from, width, height);
        AABB end = box(to, width, height);
        Vec3 delta = to.subtract(from);
        // Parts are queried over the union of start and end boxes, inflated by 1e-7, and the start
        // box is swept along delta against each one.
        for (ShipPart part : bounds.queryParts(start.minmax(end).inflate(1.0E-7D))) {
            count("groundNavyPartTests");
            ShipPart.Contact contact = part.sweepBody(start, delta);
            if (contact == null) continue;
            // An overlapping start may be passed through only if the end box is clear of that
            // part. The horizontal separation must also be at most max(0.25, width/2), and the
            // motion must point along it (dot > 1e-8). For width 0.6 the limit is 0.3, so the
            // squared length is at most 0.09.
            if (escape && contact.overlapping() && !part.intersects(end)) {
                Vec3 outward = part.horizontalSeparation(start);
                if (outward.lengthSqr() <= Math.pow(Math.max(0.25D, width * 0.5D), 2.0D)
                        && delta.dot(outward) > 1.0E-8D) {
                    count("groundNavySourceEscape");
                    continue;
                }
            }
            return false;
        }
        return true;
    }

    /** Bridge edge and the pose of the ship at its far end, captured for one collision stamp. */
    record FailureBridge(NavyConnection edge, @Nullable BasePose other) {
        public @Nullable BasePose other() { return other; }
    }

    /**
     * The profile is compared by identity in both equals and hashCode, and the other components by
     * value.
     */
    record FailureShip(UUID id, BasePose base, ShipCollisionProfile profile,
                       java.util.List<FailureBridge> bridges) {
        @Override public boolean equals(Object other) {
            return other instanceof FailureShip ship
                    && id.equals(ship.id) && base.equals(ship.base)
                    && profile == ship.profile && bridges.equals(ship.bridges);
        }

        @Override public int hashCode() {
            return Objects.hash(id, base, System.identityHashCode(profile), bridges);
        }
    }

    public record FailureStamp(java.util.List<FailureShip> ships) {
        public FailureStamp {
            ships = java.util.List.copyOf(ships);
        }

        /**
         * Fixed size estimate of 64 plus 192 per ship and 128 per bridge; for example, ships with
         * 1 and 3 bridges give 64 + 320 + 576 = 960.
         */
        public long retainedBytes() {
            return 64L + ships.stream()
                    .mapToLong(ship -> 192L + (long) ship.bridges.size() * 128L)
                    .sum();
        }
    }

    /**
     * Every indexed ship in bounds is recorded with all its connections, unfiltered. The far pose
     * is null for shore edges or unindexed ships. Sorting bridges by edge id and ships by UUID
     * makes equal world states give equal stamps whatever order the index returns.
     */
    public static FailureStamp failureStamp(Level world, AABB bounds) {
        java.util.List<FailureShip> ships = new java.util.ArrayList<>();
        for (AbstractGalleyEntity ship : NavyIndex.query(world, bounds)) {
            java.util.List<FailureBridge> bridges = new java.util.ArrayList<>();
            for (NavyConnection edge : ship.getNavyConnections()) {
                AbstractGalleyEntity other = edge.shore() ? null : NavyIndex.get(world, edge.to());
                bridges.add(new FailureBridge(edge.topologyKey(),
                        other == null ? null : BasePose.of(other)));
            }
            bridges.sort(Comparator.comparing(bridge -> bridge.edge.id()));
            ships.add(new FailureShip(ship.getUUID(), BasePose.of(ship),
                    ShipCollisionProfile.get(ship), java.util.List.copyOf(bridges)));
        }
        ships.sort(Comparator.comparing(FailureShip::id));
        return new FailureStamp(ships);
    }

    /**
     * Bridge poses are built outside the lock. A dead ship gets none. Only outgoing edges with a
     * span count, and non-shore edges also need an indexed, alive far ship. Under the lock a
     * matching previous snapshot is reused; otherwise new solids are built, and bridges whose
     * surface is null are omitted.
     */
    private static Snapshot snapshot(AbstractGalleyEntity ship) {
        NavyFrame frame = ship.getNavyFrame();
        ShipCollisionProfile profile = ShipCollisionProfile.get(ship);
        java.util.List<BridgePose> bridges = new java.util.ArrayList<>();
        if (ship.isAlive()) {
            for (NavyConnection edge : ship.getNavyConnections()) {
                if (!edge.from().equals(ship.getUUID()) || !edge.hasSpan()) continue;
                AbstractGalleyEntity other = edge.shore()
                        ? null : NavyIndex.get(ship.level(), edge.to());
                if (!edge.shore() && (other == null || !other.isAlive())) continue;
                NavyFrame end = NavyConnections.endFrame(ship, edge, 1.0F);
                if (end != null) bridges.add(new BridgePose(edge.topologyKey(), end));
            }
        }
        synchronized (SNAPSHOTS) {
            Snapshot previous = SNAPSHOTS.get(ship);
            if (previous != null && previous.matches(frame, profile, bridges)) return previous;
            java.util.List<BridgeSolid> spans = new java.util.ArrayList<>();
            for (BridgePose bridge : bridges) {
                NavySurface surface = NavyConnections.bridge(ship, bridge.edge, frame, bridge.end);
                if (surface != null) {
                    spans.add(new BridgeSolid(bridge.edge.id(), new Solid(surface.walkingBounds())));
                }
            }
            Snapshot created = new Snapshot(frame, profile, java.util.List.copyOf(bridges),
                    new Solid(NavyCollision.hullBounds(ship)), java.util.List.copyOf(spans));
            SNAPSHOTS.put(ship, created);
            count("groundNavySnapshots");
            return created;
        }
    }
}
