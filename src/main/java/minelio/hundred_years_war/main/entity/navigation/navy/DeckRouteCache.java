/*
 * Keeps, per level, a first-in-first-out list of recently offered deck routes together with the
 * body profile each was planned for. offer validates and deduplicates a route, evicts the oldest
 * entries to stay within the route and node caps, and bumps a revision counter. probe snapshots
 * the entries newest first into a Probe. Probe.advance spends a budget across calls, scanning
 * matching routes for a node near the start and a later node near the target. It then splices the
 * best stretch between the start and the target. Entries older than LIFETIME_TICKS are pruned on
 * every access.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.ShipCollisionProfile;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;

// Per-level cache of recent deck routes, reused for requests that start and end near a cached route.
final class DeckRouteCache {
    private static final int MAX_ROUTES = 128;
    private static final int MAX_NODES = 8192;
    /**
     * Routes longer than this are never cached.
     */
    private static final int MAX_HINT_NODES = 254;
    private static final long LIFETIME_TICKS = 200; // 10 seconds
    private static final double CONNECTOR_RANGE = 6;
    private static final double CONNECTOR_RANGE_SQR = CONNECTOR_RANGE * CONNECTOR_RANGE;
    /**
     * Weak keys let a level's cache be dropped once the level is no longer referenced elsewhere.
     */
    private static final Map<Level, State> WORLDS = new WeakHashMap<>();

    private record Profile(
        UUID ship,
        ShipCollisionProfile geometry,
        double width,
        double height,
        double step,
        double drop,
        boolean returnable
    ) {
        /**
         * Geometry is compared by reference, so a different collision profile object for the same
         * ship no longer matches old entries.
         */
        boolean matches(Profile other) {
            return ship.equals(other.ship)
                && geometry == other.geometry
                && width == other.width
                && height == other.height
                && step == other.step
                && drop == other.drop
                && returnable == other.returnable;
        }
    }

    private record Entry(Profile profile, List<NavyAnchor> route, int routeHash, AABB bounds, long created) {
    }

    private static final class State {
        final ArrayDeque<Entry> entries = new ArrayDeque<>();
        long revision;
        int nodes;

        /**
         * Entries are kept in creation order, so pruning from the front stops at the first live
         * one. Example: an entry created at 100 survives at tick 300 and is dropped at 301.
         * Entries created after now are also dropped.
         */
        void prune(long now) {
            while (!entries.isEmpty()
                && (now < entries.getFirst().created || now - entries.getFirst().created > LIFETIME_TICKS)) {
                removeFirst();
            }
        }

        void removeFirst() {
            // Keeps nodes equal to the total size of all cached routes.
            nodes -= entries.removeFirst().route.size();
        }
    }

    private DeckRouteCache() {
    }

    /**
     * Null unless the anchor is a finite deck anchor whose surface resolves to a deck; the drop
     * value depends on returnable.
     */
    @Nullable private static Profile profile(Mob mob, NavyAnchor anchor, boolean returnable) {
        if (!deckAnchor(anchor)) {
            return null;
        }
        NavySurface surface = anchor.resolve(mob.level());
        if (surface == null || !surface.isDeck()) {
            return null;
        }
        Entity body = DeckTraversal.body(mob);
        return new Profile(
            anchor.ship(),
            ShipCollisionProfile.get(surface.owner()),
            body.getBbWidth(),
            body.getBbHeight(),
            DeckTraversal.step(mob),
            DeckTraversal.fall(mob, returnable),
            returnable
        );
    }

    private static boolean deckAnchor(@Nullable NavyAnchor anchor) {
        // Only anchors on the ship's own surface qualify.
        return anchor != null && anchor.finite() && !anchor.isWorld() && anchor.ship().equals(anchor.surface());
    }

    static void offer(Mob mob, List<NavyAnchor> route, boolean returnable) {
        // Client-side levels are skipped, as are routes with fewer than 2 nodes or more than
        // MAX_HINT_NODES nodes.
        if (mob.level().isClientSide || route.size() < 2 || route.size() > MAX_HINT_NODES) {
            return;
        }
        Profile profile = profile(mob, route.get(0), returnable);
        if (profile == null) {
            return;
        }
        // Bounds are in deck-local coordinates. Every anchor must be a deck anchor on the same
        // ship, or nothing is cached.
        AABB bounds = new AABB(route.get(0).local(), route.get(0).local());
        for (NavyAnchor anchor : route) {
            if (!deckAnchor(anchor) || !profile.ship.equals(anchor.ship())) {
                return;
            }
            bounds = bounds.minmax(new AABB(anchor.local(), anchor.local()));
        }

        Level level = mob.level();
        State state = WORLDS.computeIfAbsent(level, ignored -> new State());
        state.prune(level.getGameTime());
        // The hash is a cheap filter before the full profile and list comparison.
        int routeHash = route.hashCode();
        for (Entry entry : state.entries) {
            if (entry.routeHash == routeHash && entry.profile.matches(profile) && entry.route.equals(route)) {
                return;
            }
        }
        // Evicts the oldest entries until there is room for one more entry and its nodes.
        while (!state.entries.isEmpty() && (state.entries.size() >= MAX_ROUTES || state.nodes + route.size() > MAX_NODES)) {
            state.removeFirst();
        }
        state.entries.addLast(new Entry(profile, List.copyOf(route), routeHash, bounds, level.getGameTime()));
        state.nodes += route.size();
        // Revision advances only when an entry is actually added.
        state.revision++;
    }

    /**
     * Returns 0 for a level that has never cached a route; pruning here does not change the
     * revision.
     */
    static long revision(Level level) {
        State state = WORLDS.get(level);
        if (state == null) {
            return 0;
        }
        state.prune(level.getGameTime());
        return state.revision;
    }

    /**
     * If start and target are not deck anchors on the same ship, or there is no cache, the Probe
     * is born finished and its result stays null.
     */
    static Probe probe(Mob mob, NavyAnchor start, NavyAnchor target, boolean returnable) {
        Profile profile = profile(mob, start, returnable);
        State state = WORLDS.get(mob.level());
        if (profile == null || state == null || !deckAnchor(target) || !start.ship().equals(target.ship())) {
            return new Probe(List.of(), null, start, target);
        }
        state.prune(mob.level().getGameTime());
        List<Entry> entries = new ArrayList<>(state.entries.size());
        // Newest entries are copied first, so fresher routes are tried first.
        Iterator<Entry> iterator = state.entries.descendingIterator();
        while (iterator.hasNext()) {
            entries.add(iterator.next());
        }
        return new Probe(List.copyOf(entries), profile, start, target);
    }

    static final class Probe {
        private final List<Entry> entries;
        private final Profile profile;
        private final NavyAnchor start;
        private final NavyAnchor target;
        private int entryIndex;
        private int nodeIndex;
        private int startIndex = -1;
        private int bestStart = -1;
        private int bestEnd = -1;
        /**
         * distance is the length along the current route up to nodeIndex. startScore is the
         * start's straight gap to the chosen start node minus the route distance already covered
         * at that node.
         */
        private double distance;
        private double startScore = Double.POSITIVE_INFINITY;
        private double bestScore = Double.POSITIVE_INFINITY;
        private Entry current;
        private List<NavyAnchor> result;
        private boolean finished;

        private Probe(List<Entry> entries, @Nullable Profile profile, NavyAnchor start, NavyAnchor target) {
            this.entries = entries;
            this.profile = profile;
            this.start = start;
            this.target = target;
            this.finished = entries.isEmpty();
        }

        /**
         * Each call does at most 8 visits, each an entry test or a node step costing 2 budget
         * units. It stops early when the budget or the deadline runs out and resumes from
         * entryIndex and nodeIndex next time. It returns true once a result is built or all
         * entries have been rejected.
         */
        boolean advance(PathingBudget.Scope budget, long deadline) {
            int platformVisits = 0;
            while (!finished && platformVisits < 8 && budget.available() && System.nanoTime() < deadline) {
                if (current == null) {
                    if (entryIndex >= entries.size()) {
                        finished = true;
                        break;
                    }
                    if (!budget.take(2)) {
                        break;
                    }
                    platformVisits++;
                    Entry entry = entries.get(entryIndex++);
                    // An entry is skipped unless its profile matches, its last node lies within 6
                    // of the target, and the start lies inside its bounds grown by 6.
                    if (!entry.profile.matches(profile)
                        || entry.route.get(entry.route.size() - 1).local().distanceToSqr(target.local()) > CONNECTOR_RANGE_SQR
                        || !entry.bounds.inflate(CONNECTOR_RANGE).contains(start.local())) {
                        continue;
                    }
                    current = entry;
                    nodeIndex = 0;
                    distance = 0;
                    bestStart = bestEnd = startIndex = -1;
                    startScore = bestScore = Double.POSITIVE_INFINITY;
                }

                // The first route that yields any valid start-end pair ends the probe; otherwise
                // scanning moves to the next entry.
                if (nodeIndex >= current.route.size()) {
                    if (bestStart >= 0) {
                        buildResult();
                        finished = true;
                    }
                    current = null;
                    continue;
                }
                // Checked again because the entry test above may have used the last visit.
                if (platformVisits >= 8 || !budget.take(2)) {
                    break;
                }
                platformVisits++;
                Vec3 point = current.route.get(nodeIndex).local();
                if (nodeIndex > 0) {
                    distance += current.route.get(nodeIndex - 1).local().distanceTo(point);
                }
                double from = point.distanceToSqr(start.local());
                // Picks the in-range node that minimises the start gap minus the covered distance.
                // Because this is updated before the end test below, the end node may equal the
                // start node.
                if (from <= CONNECTOR_RANGE_SQR && Math.sqrt(from) - distance < startScore) {
                    startScore = Math.sqrt(from) - distance;
                    startIndex = nodeIndex;
                }
                double to = point.distanceToSqr(target.local());
                // score is the full detour length: start to start node, along the route, then to
                // the target. Example: start 2 away from a node at distance 3, and a node at
                // distance 10 that is 1 from the target, give -1 + 10 + 1 = 10 = 2 + 7 + 1.
                double score = startScore + distance + Math.sqrt(to);
                if (startIndex >= 0 && to <= CONNECTOR_RANGE_SQR && score < bestScore) {
                    bestScore = score;
                    bestStart = startIndex;
                    bestEnd = nodeIndex;
                }
                nodeIndex++;
            }
            return finished;
        }

        private void buildResult() {
            // Builds start, the chosen stretch, then target, with append skipping consecutive
            // equal anchors.
            List<NavyAnchor> candidate = new ArrayList<>(bestEnd - bestStart + 3);
            candidate.add(start);
            for (int i = bestStart; i <= bestEnd; i++) {
                append(candidate, current.route.get(i));
            }
            append(candidate, target);
            // When the last route node equals the target, append skips the target; this puts the
            // caller's target instance at the end.
            candidate.set(candidate.size() - 1, target);
            result = List.copyOf(candidate);
        }

        private static void append(List<NavyAnchor> route, NavyAnchor next) {
            if (!route.get(route.size() - 1).equals(next)) {
                route.add(next);
            }
        }

        /**
         * Null until the probe finishes with a match.
         */
        @Nullable List<NavyAnchor> result() {
            return result;
        }
    }
}
