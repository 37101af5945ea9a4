/*
 * Keeps, per mob, a short history of ship anchors the mob claimed, each stamped with the body's
 * identity, size, step height and maximum fall distance at capture. remember stores a claim only
 * when it matches where the body actually is on the ship, and actualFor later returns the body's
 * current anchor if a still-valid snapshot for the claimed anchor exists. A change of body, size,
 * step, fall distance or ship surface invalidates snapshots. The map holds mobs weakly and is
 * synchronized, and multi-step updates lock on it explicitly.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyPlatformService;

/**
 * Remembers, per mob, the naval anchors it claimed along with the body state at capture time.
 */
final class DeckActorOrigins {
    /**
     * Cap on snapshots per mob; when full, the oldest is dropped first.
     */
    private static final int MAX_SOURCES = 8;

    /**
     * True when the claimed anchor lies on the same ship surface as the actual one at the same local point.
     */
    static boolean matchesCapture(NavyAnchor claimed, NavyAnchor actual) {
        // A squared tolerance of 1e-12 means local positions must agree within 1e-6.
        return sameSurface(claimed, actual)
                && claimed.local().distanceToSqr(actual.local()) <= 1.0e-12D;
    }

    record Snapshot(
            NavyAnchor anchor,
            UUID body,
            float width,
            float height,
            double step,
            int fall) {
        boolean applies(NavyAnchor claimed, NavyAnchor actual, UUID currentBody,
                float currentWidth, float currentHeight, double currentStep, int currentFall) {
            return anchor.equals(claimed)
                    && sameSurface(anchor, actual)
                    && body.equals(currentBody)
                    && width == currentWidth
                    && height == currentHeight
                    && step == currentStep
                    && fall == currentFall;
        }
    }

    private static final Map<Mob, ArrayDeque<Snapshot>> SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DeckActorOrigins() { }

    static void remember(Mob mob, NavyAnchor claimed) {
        Entity body = DeckTraversal.body(mob);
        NavyAnchor actual = NavyPlatformService.actualAnchor(body);
        // A body that is not on a ship discards the mob's whole history.
        if (!naval(actual)) {
            synchronized (SOURCES) {
                SOURCES.remove(mob);
            }
            return;
        }

        // A claim that does not match the body's actual position is ignored and the history is
        // kept as is.
        if (!matchesCapture(claimed, actual)) {
            return;
        }

        Snapshot snapshot = new Snapshot(
                claimed,
                body.getUUID(),
                body.getBbWidth(),
                body.getBbHeight(),
                DeckTraversal.step(mob),
                mob.getMaxFallDistance());
        synchronized (SOURCES) {
            ArrayDeque<Snapshot> sources =
                    SOURCES.computeIfAbsent(mob, ignored -> new ArrayDeque<>());
            // Drops an older snapshot of the same anchor and any from another surface or body, so
            // the deque only holds entries for the current surface and body.
            sources.removeIf(old -> old.anchor.equals(claimed)
                    || !sameSurface(old.anchor, actual)
                    || !old.body.equals(body.getUUID()));
            while (sources.size() >= MAX_SOURCES) {
                sources.removeFirst();
            }
            sources.addLast(snapshot);
        }
    }

    @Nullable
    static NavyAnchor actualFor(Mob mob, NavyAnchor claimed) {
        Entity body = DeckTraversal.body(mob);
        NavyAnchor actual = NavyPlatformService.actualAnchor(body);
        UUID bodyId = body.getUUID();
        float width = body.getBbWidth();
        float height = body.getBbHeight();
        double step = DeckTraversal.step(mob);
        int fall = mob.getMaxFallDistance();
        synchronized (SOURCES) {
            ArrayDeque<Snapshot> sources = SOURCES.get(mob);
            if (sources == null) {
                return null;
            }
            // Passing each snapshot's own anchor makes the anchor test pass, so pruning checks
            // only surface, body, size, step and fall against the current state; exact float
            // comparison means any change to size or step prunes.
            sources.removeIf(old -> !old.applies(old.anchor, actual, bodyId, width, height, step, fall));
            if (sources.isEmpty()) {
                SOURCES.remove(mob);
                return null;
            }

            for (Snapshot source : sources) {
                if (source.anchor.equals(claimed)) {
                    // The body's current anchor is returned, not the claimed one.
                    return actual;
                }
            }
        }
        return null;
    }

    static boolean owns(Mob mob, NavyAnchor claimed) {
        return actualFor(mob, claimed) != null;
    }

    private static boolean naval(NavyAnchor point) {
        // A usable anchor must be non-null, finite and not a world anchor.
        return point != null && point.finite() && !point.isWorld();
    }

    private static boolean sameSurface(NavyAnchor first, NavyAnchor second) {
        return naval(first) && naval(second)
                && first.ship().equals(second.ship())
                && first.surface().equals(second.surface());
    }
}
