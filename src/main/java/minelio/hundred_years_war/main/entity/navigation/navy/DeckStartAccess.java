/*
 * Finds and remembers a short hop that takes a mob from where its body really stands on a ship
 * deck to a usable point on the deck navigation mesh, then checks later path steps against that
 * hop. prepare tries a mesh access point first, then a fixed-prop entry with a larger fall
 * allowance, and stores the result per mob. permits looks through that history, newest first, for
 * a record whose ship profile, body size, step and fall still match and whose geometry still
 * continues the hop. It then asks the already-built mesh to certify the entry. executionFall uses
 * permits to pick the larger recovery fall, so prepare must run before permits can ever succeed.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBounds;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;

final class DeckStartAccess {
    /**
     * Wraps a ship-local point of the body's actual position; the constructor is private, so only
     * this class can build one and hand it to the mesh access queries.
     */
    static final class ActualSource {
        private final Vec3 point;

        private ActualSource(Vec3 point) {
            this.point = point;
        }

        Vec3 point() {
            return point;
        }
    }

    /**
     * One recorded hop from an origin anchor to its entry. It keeps the ship profile, body
     * identity, size and movement limits from when it was made, so permits can reject it once any
     * of them change. sourceDrop caps how far the hop may fall.
     */
    private record Access(
            NavyAnchor from,
            NavyAnchor to,
            ShipCollisionProfile model,
            UUID body,
            float width,
            float height,
            double step,
            double drop,
            double sourceDrop
    ) {
    }

    /**
     * Weak keys let a mob's history vanish with the mob. The map is wrapped as synchronized, but
     * compound updates still lock on it explicitly.
     */
    private static final Map<Mob, ArrayDeque<Access>> ENTRIES = Collections.synchronizedMap(new WeakHashMap<>());

    private DeckStartAccess() {
    }

    /**
     * Returns null both when no hop is needed and when none can be found.
     */
    static @Nullable NavyAnchor prepare(Mob mob, NavyAnchor origin, DeckNavMesh mesh, boolean returnable) {
        // Only anchors whose surface is the ship itself qualify.
        if (origin == null || origin.isWorld() || !origin.ship().equals(origin.surface())) return null;
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), origin.ship());
        if (owner == null || !owner.isAlive()) return null;

        Entity body = DeckTraversal.body(mob);
        NavyAnchor actual = DeckActorOrigins.actualFor(mob, origin);
        if (actual == null
                || !origin.ship().equals(actual.ship())
                || !origin.surface().equals(actual.surface())) return null;
        // Tilt is the angle between the ship's up axis and world up. The clamp keeps acos defined
        // when rounding pushes y slightly past 1, which would otherwise give NaN.
        double tilt = Math.acos(Math.max(-1.0, Math.min(1.0, owner.getNavyFrame().y().y)));
        // If the recorded origin matches the actual spot and the mesh can already plan there, the
        // mob is already on the mesh and needs no hop.
        if (matchesOrigin(origin.local(), actual.local())
                && mesh.planningSegment(actual.local(), actual.local(), body.getBbWidth(), body.getBbHeight(), tilt)) {
            return null;
        }

        double sourceDrop = 0.75;
        Vec3 point = mesh.nearestActualAccess(
                new ActualSource(actual.local()),
                body.getBbWidth(),
                body.getBbHeight(),
                tilt,
                DeckTraversal.fall(mob, returnable)
        );
        // Falls back to a fixed-prop entry, which is allowed the larger recovery fall.
        if (point == null) {
            point = fixedPropEntry(
                    new ActualSource(actual.local()),
                    mesh,
                    owner.getNavyFrame(),
                    NavyCollision.hullBounds(owner),
                    body.getBoundingBox(),
                    body.getBbWidth(),
                    body.getBbHeight(),
                    DeckTraversal.step(mob),
                    recoveryFall(mob, returnable)
            );
            if (point != null) {
                // The allowed drop grows to the real height above the prop entry. For example, 1.4
                // above gives 1.4, but it never goes below 0.75.
                sourceDrop = Math.max(0.75, actual.local().y - point.y);
                NavyPathPerf.count(NavyPathPerf.current(), "actualPropStartAccess", 1L);
            }
        }
        if (point == null) return null;

        NavyAnchor entry = new NavyAnchor(origin.ship(), origin.surface(), point);
        Access access = new Access(origin, entry, ShipCollisionProfile.get(owner), body.getUUID(), body.getBbWidth(),
                body.getBbHeight(), DeckTraversal.step(mob), DeckTraversal.fall(mob, returnable), sourceDrop);
        synchronized (ENTRIES) {
            ArrayDeque<Access> entries = ENTRIES.computeIfAbsent(mob, ignored -> new ArrayDeque<>());
            // A new record replaces any older one from the same origin. The oldest records are
            // then trimmed, so the deque holds at most four after the add.
            entries.removeIf(old -> old.from.equals(origin));
            while (entries.size() >= 4) entries.removeFirst();
            entries.addLast(access);
        }
        return entry;
    }

    static boolean permits(Mob mob, NavyAnchor from, NavyAnchor to, boolean returnable) {
        if (from == null || to == null || from.isWorld() || to.isWorld()
                || !from.ship().equals(from.surface())
                || !from.ship().equals(to.ship())
                || !from.surface().equals(to.surface())) return false;
        AbstractGalleyEntity owner = NavyIndex.get(mob.level(), from.ship());
        if (owner == null || !owner.isAlive()) return false;
        Entity body = DeckTraversal.body(mob);
        // The body must be standing on the same ship surface right now.
        NavyAnchor support = NavyPlatformService.anchor(body);
        if (support == null || !from.ship().equals(support.ship())
                || !from.surface().equals(support.surface())) return false;
        Vec3 actual = owner.getNavyFrame().local(body.position());
        Access matching = null;
        synchronized (ENTRIES) {
            ArrayDeque<Access> entries = ENTRIES.get(mob);
            if (entries != null) {
                // Walks newest first, so the latest matching record wins.
                Iterator<Access> iterator = entries.descendingIterator();
                while (iterator.hasNext()) {
                    Access access = iterator.next();
                    // The profile is compared by reference, so a rebuilt profile invalidates the
                    // record. Any change in size, step or fall also skips it.
                    if (access.model != ShipCollisionProfile.get(owner)
                            || !access.body.equals(body.getUUID())
                            || access.width != body.getBbWidth()
                            || access.height != body.getBbHeight()
                            || access.step != DeckTraversal.step(mob)
                            || access.drop != DeckTraversal.fall(mob, returnable)
                            || !continuesEntry(access.from, access.to, from, to, actual,
                            access.height, recoveryFall(mob, returnable), access.sourceDrop)) continue;
                    matching = access;
                    break;
                }
            }
        }
        if (matching == null) return false;

        // Never waits for the mesh. If it is still building or has failed, the answer is false.
        CompletableFuture<DeckNavMesh> mesh = DeckNavMesh.prepare(matching.model);
        if (!mesh.isDone() || mesh.isCompletedExceptionally()) return false;
        double tilt = Math.acos(Math.max(-1.0, Math.min(1.0, owner.getNavyFrame().y().y)));
        // The entry must be a certified standing spot on the same layer as the actual position.
        return mesh.join().certifiedSegment(to.local(), to.local(), matching.width, matching.height, tilt)
                && mesh.join().sameActualEntryLayer(actual, to.local(), matching.width);
    }

    /**
     * The larger of the ordinary traversal fall and the mob's own maximum fall distance.
     */
    private static double recoveryFall(Mob mob, boolean returnable) {
        return Math.max(DeckTraversal.fall(mob, returnable), mob.getMaxFallDistance());
    }

    /**
     * Grants the recovery fall only while the body's real anchor still passes permits toward this
     * entry.
     */
    static double executionFall(Mob mob, NavyAnchor entry, boolean returnable, double ordinaryFall) {
        NavyAnchor actual = NavyPlatformService.actualAnchor(DeckTraversal.body(mob));
        return permits(mob, actual, entry, returnable)
                ? recoveryFall(mob, returnable)
                : ordinaryFall;
    }

    static @Nullable Vec3 fixedPropEntry(
            @Nullable ActualSource source,
            DeckNavMesh mesh,
            NavyFrame frame,
            NavyBounds hull,
            AABB body,
            double width,
            double height,
            double step,
            double drop
    ) {
        if (source == null || !Double.isFinite(step) || step < 0.0 || !NavyCollision.supports(hull, body)) {
            return null;
        }
        // The feet point is the bottom centre of the bounding box.
        Vec3 feet = new Vec3((body.minX + body.maxX) * 0.5, body.minY, (body.minZ + body.maxZ) * 0.5);
        if (!matchesOrigin(source.point(), frame.local(feet))) return null;
        Vec3 entry = mesh.nearestActualPropAccess(
                source,
                width,
                height,
                Math.acos(Math.max(-1.0, Math.min(1.0, frame.y().y))),
                drop
        );
        if (entry == null) return null;
        // Projects the entry onto the hull, searching at least 0.35 or step plus 0.03. For
        // example, a step of 0.6 searches 0.63.
        Vec3 projected = NavySurfaceQuery.project(hull, frame.world(entry), width, height,
                Math.max(0.35, step + 0.03));
        // Rejects the projection if its local height differs from the entry by more than 0.08. It
        // also rejects it if it lies above the feet, lies further below them than drop, or the
        // straight sweep from the feet to it is blocked.
        if (projected == null
                || Math.abs(frame.local(projected).y - entry.y) > 0.08
                || feet.y < projected.y
                || feet.y - projected.y > drop + 0.0001
                || !NavyGroundClearance.sweepClear(hull, feet, projected, width, height)) return null;
        return entry;
    }

    static boolean matchesOrigin(Vec3 recorded, Vec3 actual) {
        // 0.0144 is 0.12 squared, so both the horizontal and vertical tolerance are 0.12.
        return recorded.subtract(actual).horizontalDistanceSqr() <= 0.0144
                && Math.abs(recorded.y - actual.y) <= 0.12;
    }

    static boolean matchesEntry(
            NavyAnchor recordedFrom,
            NavyAnchor recordedTo,
            NavyAnchor from,
            NavyAnchor to
    ) {
        return recordedFrom != null && recordedTo != null && recordedFrom.equals(from) && recordedTo.equals(to);
    }

    static double projectionRange(double height) {
        // The radius is at least 2 and otherwise twice the body height. For example, a height of
        // 1.8 allows 3.6.
        return Math.max(2.0, 2.0 * height);
    }

    static boolean continuesEntry(
            NavyAnchor recordedFrom,
            NavyAnchor recordedTo,
            NavyAnchor from,
            NavyAnchor to,
            Vec3 actual,
            double height,
            double drop
    ) {
        // Uses the default source drop of 0.75.
        return continuesEntry(recordedFrom, recordedTo, from, to, actual, height, drop, 0.75);
    }

    static boolean continuesEntry(
            NavyAnchor recordedFrom,
            NavyAnchor recordedTo,
            NavyAnchor from,
            NavyAnchor to,
            Vec3 actual,
            double height,
            double drop,
            double sourceDrop
    ) {
        if (recordedFrom == null || recordedTo == null || from == null || actual == null
                || !recordedTo.equals(to)
                || !recordedFrom.ship().equals(from.ship())
                || !recordedFrom.surface().equals(from.surface())
                || height <= 0.0 || !Double.isFinite(height)
                || !Double.isFinite(drop) || drop < 0.0
                || !Double.isFinite(sourceDrop) || sourceDrop < 0.0) return false;
        // Either the step is exactly the recorded hop, or its start lies within origin tolerance
        // of the body's actual position.
        if (!matchesEntry(recordedFrom, recordedTo, from, to)
                && !matchesOrigin(from.local(), actual)) return false;

        // The fall is positive when the body is above the entry, and up to 0.12 below it is
        // tolerated. For example, actual y 3.0 and entry y 2.0 give a fall of 1.0, which needs
        // min(sourceDrop, drop) of about 1.0 or more.
        double fall = actual.y - recordedTo.local().y;
        double range = projectionRange(height);
        return actual.subtract(recordedTo.local()).horizontalDistanceSqr() <= range * range
                && fall >= -0.12
                && fall <= Math.min(sourceDrop, drop) + 0.0001;
    }
}
