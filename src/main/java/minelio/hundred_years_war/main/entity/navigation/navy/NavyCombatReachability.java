/*
 * Finds and caches mixed ship-deck and ground routes that take one mob to a navy anchor. Each
 * query returns a ready path, or null with the deferred flag telling whether the answer is still
 * pending. Up to four incremental probe searches are kept, keyed by origin, destination, body
 * profile, returnable policy and rescue mode. Each query advances the nearest matching probe one
 * step and reuses a finished route for destinations within four blocks by appending a ground or
 * deck leg. Failed searches keep a certificate and obstacle snapshots so the negative answer is
 * reused until they change. take records installed paths, maintain evicts idle probes and closeAll
 * releases everything.
 */
package minelio.hundred_years_war.main.entity.navigation.navy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.CastleGateEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyAnchor;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyCollision;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyFrame;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShore;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurface;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavySurfaceQuery;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.entity.goals.FollowEntityGoal;
import minelio.hundred_years_war.main.entity.navigation.BaseCombatNavigation;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.entity.pathing.ReturnableGround;
import minelio.hundred_years_war.main.entity.utils.CombatSurfaceTarget;

final class NavyCombatReachability {

    /**
     * Cap on live probes; when it is reached, query closes and evicts the probe with the oldest
     * usedAt before adding a new one.
     */
    private static final int MAX_PROBES = 4;

    private final Mob mob;
    private final BaseCombatNavigation host;
    private final NavyDeckNavigator deck;
    private final List<Probe> probes = new ArrayList<>();
    /**
     * Body profile recorded by take for each path the navigation installed; query's fast path
     * reuses the installed hybrid path only while this still equals the current profile. The whole
     * map is dropped once it passes 16 entries.
     */
    private final Map<Path, Object> installedProfiles = new WeakHashMap<>();

    /**
     * Memo of one NavyRouteEvidence.connect answer; ready reuses it only within the same game tick
     * and only while proof revision, origin, feet position, current leg, its cursor and policy are
     * all unchanged. ready keeps the tri-state answer, including null.
     */
    private record Connection(long tick, long revision, NavyAnchor origin, Vec3 feet, Path current, int cursor, boolean policy, @Nullable Boolean ready) {
    }

    /**
     * Weak keys let a route's memo vanish once nothing else holds the route.
     */
    private final Map<NavyHybridPath, Connection> connections = new WeakHashMap<>();
    /**
     * Set on every query: true means null was returned because the answer is still pending (search
     * unfinished, budget refused, or a proof undecided), so callers must not read that null as
     * unreachable.
     */
    private boolean deferred;

    /**
     * One incremental hybrid search plus the state needed to reuse it: an extension to a nearby
     * destination, a recorded failure with its obstacle snapshots, and rescue-join bookkeeping.
     * completedAt and checkedAt use Long.MIN_VALUE to mean "not yet".
     */
    private static final class Probe {
        final NavyAnchor origin;
        final NavyAnchor destination;
        final Object profile;
        final boolean returnable;
        final boolean rescue;
        final NavyHybridSearch search;
        /**
         * The search result extended with a suffix leg to a destination near, but not equal to,
         * the probed one; a replaced extension is discarded first.
         */
        NavyHybridPath adjusted;
        /**
         * True once a proven rescue route could not be joined from the water; from then on the
         * search result is ignored and the probe serves only as a recorded failure.
         */
        boolean rescueJoinFailed;
        boolean rescueRebased;
        /**
         * Bounds, obstacle snapshot and body position captured when the rescue join failed; the
         * failure stays valid only while a fresh snapshot of these bounds equals the stored one.
         */
        AABB rescueJoinBounds;
        Object rescueJoinObstacles;
        Vec3 rescueJoinOrigin;
        ExhaustedPathResult failure;
        Object failureObstacles;
        final Object environment;
        /**
         * Game tick before which the full failure revalidation is skipped; query pushes it 20
         * ticks ahead each time it runs.
         */
        long nextFailureCheck;
        long usedAt;
        long completedAt = Long.MIN_VALUE;
        long checkedAt = Long.MIN_VALUE;

        Probe(Mob mob, NavyDeckNavigator deck, NavyAnchor origin, NavyAnchor destination, Object profile, boolean returnable, boolean rescue, long now) {
            this.origin = origin;
            this.destination = destination;
            this.profile = profile;
            this.returnable = returnable;
            this.rescue = rescue;
            this.usedAt = now;
            // Snapshot of the world around both ends taken at creation, compared later to decide
            // whether a recorded failure still holds.
            this.environment = environment(mob, origin, destination, returnable);
            this.search = new NavyHybridSearch(mob, deck, origin, destination, returnable, "hybrid_probe", false, true);
        }

        /**
         * Releases the failure certificate, the extension and the search; callers must remove the
         * probe from the list afterwards.
         */
        void close(String trigger) {
            if (failure != null) {
                failure.close();
            }
            if (adjusted != null) {
                adjusted.close();
            }
            search.close(trigger);
        }
    }

    NavyCombatReachability(Mob mob, BaseCombatNavigation host, NavyDeckNavigator deck) {
        this.mob = mob;
        this.host = host;
        this.deck = deck;
    }

    boolean deferred() {
        return deferred;
    }

    /**
     * Checks only the first rescue probe for this destination that is not returnable and holds a
     * failure, and touches its usedAt so maintain keeps it alive. Returns true when that failure
     * still applies: the body is still near where it failed, the profile (with policy false) is
     * unchanged, the certificate is valid for this unit, and the search and join obstacle
     * snapshots are unchanged.
     */
    boolean retainRescueFailure(NavyAnchor destination) {
        for (Probe probe : probes) {
            if (probe.rescue && same(probe.destination, destination) && !probe.returnable && probe.failure != null) {
                probe.usedAt = mob.level().getGameTime();
                return sameRescueFailureOrigin(probe)
                        && Objects.equals(probe.profile, profile(false))
                        && probe.failure.validFor(mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of())
                        && Objects.equals(probe.failureObstacles, probe.search.failureObstacleState())
                        && (!probe.rescueJoinFailed || Objects.equals(probe.rescueJoinObstacles, rescueJoinObstacles(probe.rescueJoinBounds)));
            }
        }
        return false;
    }

    /**
     * Closes and removes every rescue probe aimed at exactly this destination, whatever its state.
     */
    void cancelRescue(NavyAnchor destination) {
        var iterator = probes.iterator();
        while (iterator.hasNext()) {
            Probe probe = iterator.next();
            if (probe.rescue && same(probe.destination, destination)) {
                probe.close("rescue_cancelled");
                iterator.remove();
            }
        }
    }

    /**
     * Disposes all probes and forgets every profile and connection memo, leaving the object as it
     * was when constructed.
     */
    void closeAll() {
        for (Probe probe : probes) {
            probe.close("queries_disposed");
        }
        probes.clear();
        installedProfiles.clear();
        connections.clear();
        deferred = false;
    }

    /**
     * The immutable list compares element by element, so two profiles match only when body class,
     * width, height, step height, allowed fall (which depends on policy) and float ability all
     * match.
     */
    private Object profile(boolean policy) {
        Entity body = DeckTraversal.body(mob);
        return List.of(
                body.getClass(),
                body.getBbWidth(),
                body.getBbHeight(),
                DeckTraversal.step(mob),
                DeckTraversal.fall(mob, policy),
                host.canFloat()
        );
    }

    /**
     * Combines the deck environment in both directions with the frames of the ships connected to
     * each end, so moving or reshaping either ship group changes the value.
     */
    private static Object environment(Mob mob, NavyAnchor origin, NavyAnchor destination, boolean policy) {
        return List.of(DeckSearch.environment(mob, origin, destination, policy),
                DeckSearch.environment(mob, destination, origin, policy), frames(mob, origin), frames(mob, destination));
    }

    /**
     * Lists UUID and frame for every ship in the anchor's connected group; an anchor whose surface
     * no longer resolves yields an empty list.
     */
    private static Object frames(Mob mob, NavyAnchor anchor) {
        NavySurface surface = anchor.resolve(mob.level());
        return surface == null ? List.of() : NavyConnections.component(surface.owner()).stream()
                .map(ship -> List.of(ship.getUUID(), ship.getNavyFrame()))
                .toList();
    }

    /**
     * Called with the path the navigation installs. A probe that produced this route, either as
     * its search result or as its extension, hands the route over and is removed; the route's
     * profile is then recorded for query's fast path.
     */
    void take(Path route) {
        var iterator = probes.iterator();
        while (iterator.hasNext()) {
            Probe probe = iterator.next();
            if (route == null || (probe.search.result() != route && probe.adjusted != route)) {
                continue;
            }
            // Ownership moves to the caller here, before close, so closing the probe does not
            // close the route now in use.
            probe.search.takeResult();
            // An extension that was not the route taken would otherwise be left on the shared
            // result, so its suffix is discarded.
            if (probe.adjusted != null && probe.adjusted != route) {
                probe.adjusted.discardExtension();
            }
            probe.adjusted = null;
            probe.close("proof_consumed");
            iterator.remove();
            break;
        }
        if (route != null) {
            // A crude bound on the map: all entries are dropped at once rather than evicted one by
            // one.
            if (installedProfiles.size() > 16) {
                installedProfiles.clear();
            }
            // Returnable policy comes from the route itself; paths that are neither deck nor
            // hybrid record the non-returnable profile.
            boolean policy = route instanceof DeckPath path && path.returnable();
            if (route instanceof NavyHybridPath mixed) {
                policy = mixed.returnable();
            }
            installedProfiles.put(route, profile(policy));
        }
    }

    /**
     * A probe untouched for more than 40 game ticks is closed; if the mob is removed, every probe
     * is closed.
     */
    void maintain() {
        long now = mob.level().getGameTime();
        var iterator = probes.iterator();
        while (iterator.hasNext()) {
            Probe probe = iterator.next();
            if (mob.isRemoved() || now - probe.usedAt > 40L) {
                probe.close(mob.isRemoved() ? "unit_removed" : "probe_idle");
                iterator.remove();
            }
        }
    }

    @Nullable
    Path query(NavyAnchor destination) {
        // Uses the returnable policy whenever the mob has a returnable pursuit target.
        return query(destination, ReturnableGround.pursuitTarget(mob) != null);
    }

    @Nullable
    Path query(NavyAnchor destination, boolean policy) {
        return query(destination, policy, false);
    }

    @Nullable
    Path queryRescue(NavyAnchor destination) {
        // Rescue queries always use the non-returnable policy and keep their probes apart from
        // ordinary ones.
        return query(destination, false, true);
    }

    @Nullable
    private Path query(NavyAnchor destination, boolean policy, boolean swimming) {
        // Cleared first so each call reports only its own pending state.
        deferred = false;
        maintain();
        CombatSurfaceTarget captured = CombatSurfaceTarget.capture(mob);
        if (captured == null || destination == null || !destination.finite() || destination.world(mob.level()) == null) {
            return null;
        }
        // The origin is the naval anchor under the mob, or a shore anchor at its body position
        // when it is not on a ship.
        NavyAnchor origin = captured.isNaval() ? captured.navigationAnchor(mob.level()) : NavyAnchor.shore(DeckTraversal.body(mob).position());
        Object profile = profile(policy);
        NavyHybridPath mixed = deck.hybridPath();
        // Fast path: reuse the hybrid path the deck navigator already follows when it was
        // installed with this exact profile, aims at this destination, can still be followed from
        // here, has its current leg on the origin's surface and uses this policy throughout. If it
        // is not ready, probing continues below.
        if (mixed != null && mixed.hasProof() && Objects.equals(installedProfiles.get(mixed), profile) && same(mixed.destination(), destination) && mixed.canFollow(origin) && currentSurface(mixed.current(), origin) && samePolicy(mixed, policy)) {
            Boolean ready = ready(mixed, origin, policy);
            if (Boolean.TRUE.equals(ready)) {
                return mixed;
            }
            if (ready == null) {
                deferred = true;
                return null;
            }
        }
        // Purely world-to-world trips are left to ordinary navigation unless the deck navigator
        // demands a complete proof for a mixed order.
        if (origin.isWorld() && destination.isWorld() && (!deck.requiresCompleteProof() || !deck.hasMixedOrder())) {
            return null;
        }
        long now = mob.level().getGameTime();
        Probe selected = null;
        double nearest = Double.POSITIVE_INFINITY;
        var iterator = probes.iterator();
        while (iterator.hasNext()) {
            Probe candidate = iterator.next();
            // Picks the nearest probe of the same mode whose destination lies on the same surface
            // within four blocks: an offset of 3 blocks gives 9 and qualifies, 5 blocks gives 25
            // and is skipped. Probes skipped for distance are neither checked nor removed.
            if (candidate.rescue == swimming && sameSurface(candidate.destination, destination)) {
                double distance = candidate.destination.local().distanceToSqr(destination.local());
                if (distance > 16.0D || distance >= nearest) {
                    continue;
                }
                // The origin may drift at most one block, or four blocks for rescue, before a new
                // search is needed.
                boolean valid = sameSurface(candidate.origin, origin)
                        && candidate.origin.local().distanceToSqr(origin.local()) <= (swimming ? 16 : 1)
                        && Objects.equals(candidate.profile, profile)
                        && candidate.returnable == policy;
                // A probe whose rescue join failed only serves rescue queries, as a recorded
                // failure.
                valid &= !candidate.rescueJoinFailed || swimming;
                NavyHybridPath result = candidate.rescueJoinFailed ? null : candidate.search.result();
                if (candidate.search.finished()) {
                    // The failure is captured the first time a finished search is seen, whether
                    // here or after advance below.
                    if (candidate.completedAt == Long.MIN_VALUE) {
                        candidate.completedAt = now;
                        if (result == null) {
                            candidate.failure = candidate.search.failureSummary();
                            candidate.failureObstacles = candidate.search.failureObstacleState();
                        }
                    }
                    // Obstacles on a successful result are refreshed at most once per tick,
                    // however many queries arrive.
                    if (result != null && candidate.checkedAt != now) {
                        candidate.checkedAt = now;
                        result.refreshObstacles();
                    }
                    // A failure is reused only for the exact destination it was searched for,
                    // never for a nearby one, and only while its certificate says valid.
                    if (result == null) {
                        valid &= same(candidate.destination, destination)
                                && candidate.failure != null
                                && candidate.failure.valid();
                        valid &= !swimming || sameRescueFailureOrigin(candidate);
                        valid &= !candidate.rescueJoinFailed || Objects.equals(candidate.rescueJoinObstacles,
                                rescueJoinObstacles(candidate.rescueJoinBounds));
                        // The costly checks (certificate for this unit, obstacle state,
                        // environment) run at most once every 20 ticks; between them the cheap
                        // checks alone keep the failure.
                        if (valid && now >= candidate.nextFailureCheck) {
                            candidate.nextFailureCheck = now + 20L;
                            valid = candidate.failure.validFor(mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of())
                                    && Objects.equals(candidate.failureObstacles, candidate.search.failureObstacleState())
                                    && Objects.equals(candidate.environment, environment(mob, origin, destination, policy));
                        }
                    } else {
                        valid &= result.canFollow(origin);
                    }
                }
                // Invalid probes are closed and dropped at once so they cannot be chosen later.
                if (!valid) {
                    candidate.close("probe_invalidated");
                    iterator.remove();
                    continue;
                }
                selected = candidate;
                nearest = distance;
            }
        }
        if (selected == null) {
            if (probes.size() >= MAX_PROBES) {
                Probe oldest = probes.stream().min(Comparator.comparingLong(probe -> probe.usedAt)).orElseThrow();
                oldest.close("probe_capacity");
                probes.remove(oldest);
            }
            selected = new Probe(mob, deck, origin, destination, profile, policy, swimming, now);
            probes.add(selected);
        }
        selected.usedAt = now;
        // Each query advances the chosen search one step, so a long search spreads over many ticks
        // while deferred stays true.
        selected.search.advance();
        deferred = !selected.search.finished();
        if (selected.search.finished() && selected.completedAt == Long.MIN_VALUE) {
            selected.completedAt = now;
            if (selected.search.result() == null) {
                selected.failure = selected.search.failureSummary();
                selected.failureObstacles = selected.search.failureObstacleState();
            }
        }
        // A failed rescue join masks any search result, so such a probe never yields a route.
        NavyHybridPath result = selected.rescueJoinFailed ? null : selected.search.result();
        if (result == null || !result.canReach() || !result.canFollow(origin)) {
            return null;
        }
        // Rescue routes must prove first; only a proven route is then checked for a join from the
        // water, otherwise the proof's false or null is the answer.
        Boolean rescueProof = swimming ? result.prove() : null;
        Boolean ready = swimming ? (Boolean.TRUE.equals(rescueProof) ? ready(result, origin, policy, selected.origin, true) : rescueProof) : ready(result, origin, policy, selected.origin);
        if (!Boolean.TRUE.equals(ready)) {
            if (ready == null) {
                deferred = true;
            } else if (Boolean.TRUE.equals(rescueProof) && !selected.rescueRebased) {
                selected.close("rescue_origin_rebased");
                probes.remove(selected);
                Probe rebased = new Probe(mob, deck, origin, destination, profile, policy, swimming, now);
                rebased.rescueRebased = true;
                probes.add(rebased);
                deferred = true;
            } else if (!Boolean.TRUE.equals(rescueProof) || !retainRejectedRescueJoin(selected, result)) {
                selected.close("rescue_join_rejected");
                probes.remove(selected);
            }
            return null;
        }
        // The search reached exactly this destination, so no extension is needed.
        if (same(result.destination(), destination)) {
            return result;
        }
        // An extension built on an earlier call is reused when it still targets this destination
        // and can be followed.
        if (selected.adjusted != null && same(selected.adjusted.destination(), destination) && selected.adjusted.canFollow(origin)) {
            ready = ready(selected.adjusted, origin, policy, selected.origin);
            if (Boolean.TRUE.equals(ready)) {
                return selected.adjusted;
            }
            if (ready == null) {
                deferred = true;
                return null;
            }
        }
        // Budget cost grows with the gap to bridge: nearest is a squared distance, so a 3-block
        // offset gives 9, sqrt 3, cost 2 + 30 = 32. World destinations draw from the local lane,
        // deck destinations from the deck lane.
        try (PathingBudget.Scope budget = PathingBudget.open(mob.level(),
                destination.isWorld() ? PathingBudget.Lane.LOCAL : PathingBudget.Lane.DECK)) {
            if (!budget.take(2L + (long) Math.ceil(Math.sqrt(nearest) * 10.0D))) {
                deferred = true;
                return null;
            }
            // The suffix starts where the final leg of the found route ends.
            Path last = result.legs().get(result.legs().size() - 1);
            ExhaustedPathResult certificate = null;
            AABB certificateBounds = null;
            Path suffix;
            // For a world destination the suffix is a straight ground leg to a landing spot
            // reachable within step height plus 0.03 up and the smaller of 1.25 and the fall limit
            // plus 0.03 down, and only if the shore join connects.
            if (destination.isWorld()) {
                Entity body = DeckTraversal.body(mob);
                Vec3 from = last.getEntityPosAtNode(body, last.getNodeCount() - 1);
                Vec3 to = NavyShore.landingForBody(body, destination.local(), DeckTraversal.step(mob) + 0.03D, Math.min(1.25D, DeckTraversal.fall(mob, policy)) + 0.03D);
                if (to == null || !NavyShorePathJoin.connected(mob, body, from, to, policy)) {
                    return null;
                }
                suffix = new NavyHybridPath.GroundLeg(List.of(from, to));
                if (!(mob instanceof BaseCombatEntity unit) || !(mob.level() instanceof ServerLevel level)) {
                    return null;
                }
                // The certificate covers both end bodies, stretched vertically by the larger of
                // step and capped fall plus 0.05, so block changes along the join invalidate the
                // extension.
                AABB bounds = NavySurfaceQuery.body(from, body.getBbWidth(), body.getBbHeight())
                        .minmax(NavySurfaceQuery.body(to, body.getBbWidth(), body.getBbHeight()))
                        .inflate(0.0D, Math.max(DeckTraversal.step(mob), Math.min(1.25D, DeckTraversal.fall(mob, policy))) + 0.05D, 0.0D);
                certificateBounds = bounds;
                PathTerrainDependencies reads = new PathTerrainDependencies();
                reads.observeConnection(new Vec3(bounds.minX, bounds.minY, bounds.minZ),
                        new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ), 0.0D, 0.0D);
                // Attached to the extended path so it lapses when terrain inside those bounds
                // changes.
                certificate = new ExhaustedPathResult(level, bounds, (int) Math.ceil(body.getBbWidth()), BlockPos.containing(from), List.of(unit), reads);
                certificate.ownedBy(unit);
                certificate.retainUntilChanged();
                certificate.finish(false);
            } else {
                // For a deck destination the suffix is a direct deck leg, accepted only when the
                // last leg is a deck path and the planned connection is confirmed; an undecided
                // plan defers instead of failing.
                if (!(last instanceof DeckPath previous)) {
                    return null;
                }
                NavyAnchor from = previous.anchor(previous.getNodeCount() - 1);
                Boolean connection = DeckTraversal.planned(mob, from, destination, policy);
                if (!Boolean.TRUE.equals(connection)) {
                    deferred = connection == null;
                    return null;
                }
                suffix = new DeckPath(mob.level(), List.of(from, destination), policy);
            }
            // Only one extension per probe: the previous one is discarded before being replaced.
            if (selected.adjusted != null) {
                selected.adjusted.discardExtension();
            }
            selected.adjusted = result.extended(suffix, destination,
                    BlockPos.containing(destination.world(mob.level())), certificate,
                    mob instanceof BaseCombatEntity unit ? unit : null, certificateBounds);
            ready = ready(selected.adjusted, origin, policy, selected.origin);
            deferred = ready == null;
            return Boolean.TRUE.equals(ready) ? selected.adjusted : null;
        }
    }

    /**
     * Turns a proven but unjoinable rescue route into a recorded failure, but only for a probe
     * already rebased once, on a server level, with a current leg that has nodes. The certificate
     * spans from the body to the next node, widened by step plus one block vertically and two
     * blocks in width, then inflated by one. The route is closed and the probe kept so
     * retainRescueFailure can reuse the result.
     */
    private boolean retainRejectedRescueJoin(Probe probe, NavyHybridPath route) {
        if (!probe.rescueRebased || !(mob instanceof BaseCombatEntity unit) || !(mob.level() instanceof ServerLevel level) || route.current() == null || route.current().getNodeCount() == 0) {
            return false;
        }
        Entity body = DeckTraversal.body(mob);
        Path current = route.current();
        Vec3 from = body.position();
        Vec3 to = current.getEntityPosAtNode(body, Math.min(current.getNextNodeIndex(), current.getNodeCount() - 1));
        PathTerrainDependencies reads = new PathTerrainDependencies();
        reads.observeConnection(from.add(0.0, -DeckTraversal.step(mob) - 1.0, 0.0), to.add(0.0, DeckTraversal.step(mob) + 1.0, 0.0), body.getBbWidth() + 2.0F, body.getBbHeight());
        AABB bounds = reads.queriedBounds(from).inflate(1.0D);
        probe.failure = new ExhaustedPathResult(level, bounds, (int) Math.ceil(body.getBbWidth()), BlockPos.containing(from), List.of(unit), reads);
        probe.failure.ownedBy(unit);
        probe.failure.retainUntilChanged();
        probe.failure.finish(false);
        probe.failureObstacles = probe.search.failureObstacleState();
        probe.rescueJoinFailed = true;
        probe.rescueJoinBounds = bounds;
        probe.rescueJoinObstacles = rescueJoinObstacles(bounds);
        probe.rescueJoinOrigin = from;
        route.close();
        return true;
    }

    /**
     * Snapshot of everything that could block a rescue join inside the bounds: living
     * non-spectator entities other than shared-vehicle passengers and galleys, ships whose precise
     * bounds intersect along with their frames and the frames of connected ships, gate obstacles
     * and panels at their current progress, pavise boxes that block this mob, and predicted
     * follower teleport boxes relative to the body. Sets make the comparison ignore order.
     */
    private Object rescueJoinObstacles(AABB bounds) {
        Entity body = DeckTraversal.body(mob);
        Set<AABB> entities = mob.level().getEntities(body, bounds, other -> other.isAlive() && !other.isSpectator()
                        && !other.isPassengerOfSameVehicle(body) && !(other instanceof AbstractGalleyEntity)).stream()
                .map(Entity::getBoundingBox).collect(Collectors.toSet());
        // The index is queried 17 blocks wider than the bounds so ships whose precise bounds still
        // reach in are not missed.
        Set<List<Object>> ships = NavyIndex.query(mob.level(), bounds.inflate(17.0D)).stream()
                .filter(ship -> NavyCollision.preciseBounds(ship).intersects(bounds))
                .map(ship -> List.<Object>of(ship.getUUID(), ship.getNavyFrame(), ship.getNavyConnections().stream()
                        .map(edge -> {
                            AbstractGalleyEntity other = NavyIndex.get(mob.level(), edge.to());
                            return List.<Object>of(edge.topologyKey(), other == null ? NavyFrame.WORLD : other.getNavyFrame());
                        }).toList()))
                .collect(Collectors.toSet());
        HashSet<AABB> gates = new HashSet<>(GateIndex.pathObstacles(mob, bounds, false));
        for (CastleGateEntity gate : GateIndex.query(mob.level(), bounds)) {
            gates.add(gate.geometry().panel(gate.getProgress()));
        }
        Set<List<AABB>> shields = PaviseObstacleIndex.snapshot(mob.level(), bounds).stream()
                .filter(shield -> !shield.allowsPassage(mob)).map(PaviseBounds::collisionBoxes).collect(Collectors.toSet());
        List<FollowEntityGoal.TeleportBody> placements = FollowEntityGoal.predictTeleportBodies(body, body.position());
        Object family = placements == null ? List.of() : placements.stream()
                .map(member -> List.of(member.entity().getUUID(), member.targetBox().move(body.position().scale(-1.0D))))
                .toList();
        return List.of(entities, ships, gates, shields, family);
    }

    /**
     * The failure applies only while the body stays within four blocks horizontally (squared under
     * 16) and half a block vertically of where it failed, or of the probe's origin when no join
     * failure was recorded.
     */
    private boolean sameRescueFailureOrigin(Probe probe) {
        Vec3 from = probe.rescueJoinOrigin != null ? probe.rescueJoinOrigin : probe.origin.world(mob.level());
        Vec3 current = DeckTraversal.body(mob).position();
        return from != null && from.subtract(current).horizontalDistanceSqr() < 16.0D
                && Math.abs(from.y - current.y) < 0.5D;
    }

    private Boolean ready(NavyHybridPath route, NavyAnchor origin, boolean policy) {
        return ready(route, origin, policy, null);
    }

    private Boolean ready(NavyHybridPath route, NavyAnchor origin, boolean policy, @Nullable NavyAnchor searchedOrigin) {
        return ready(route, origin, policy, searchedOrigin, false);
    }

    /**
     * Tri-state: true ready, false rejected, null undecided. Outside rescue mode the route must
     * first prove true. A rescue route in water with a ground current leg needs a water join to
     * that leg's next node. A ground leg from a world origin counts as ready without more checks
     * when it is the installed path the host is following, or when the origin is the one searched
     * from. Otherwise route evidence decides, memoised per tick; mobs that are not combat units
     * get false.
     */
    private Boolean ready(NavyHybridPath route, NavyAnchor origin, boolean policy, @Nullable NavyAnchor searchedOrigin, boolean rescueProof) {
        if (!rescueProof) {
            Boolean result = route.prove();
            if (!Boolean.TRUE.equals(result)) {
                return result;
            }
        }
        Entity body = DeckTraversal.body(mob);
        if (rescueProof && origin.isWorld() && body.isInWater() && route.current() != null && !(route.current() instanceof DeckPath) && route.current().getNodeCount() > 0) {
            Path current = route.current();
            return NavyRescueWaterJoin.connected(mob, body,
                    current.getEntityPosAtNode(body, Math.min(current.getNextNodeIndex(), current.getNodeCount() - 1)));
        }
        if (!(route.current() instanceof DeckPath) && origin.isWorld()
                && ((route == deck.hybridPath() && (host.getPath() == route.current())) || origin.equals(searchedOrigin))) {
            return true;
        }
        if (mob instanceof BaseCombatEntity unit && route.current() != null) {
            long now = mob.level().getGameTime();
            Vec3 feet = DeckTraversal.body(mob).position();
            Connection previous = connections.get(route);
            if (previous != null && previous.tick == now && previous.revision == route.proofRevision()
                    && previous.origin.equals(origin) && previous.feet.equals(feet)
                    && previous.current == route.current() && previous.cursor == route.current().getNextNodeIndex()
                    && previous.policy == policy) {
                return previous.ready;
            }
            Boolean connected = NavyRouteEvidence.connect(unit, route.current(), origin, policy);
            connections.put(route, new Connection(now, route.proofRevision(), origin, feet,
                    route.current(), route.current().getNextNodeIndex(), policy, connected));
            return connected;
        }
        return false;
    }

    private static boolean same(NavyAnchor a, NavyAnchor b) {
        // Same surface and local positions within 0.05 blocks (0.0025 is 0.05 squared).
        return sameSurface(a, b) && a.local().distanceToSqr(b.local()) < 0.0025D;
    }

    /**
     * Null never matches; world anchors match each other, ship anchors only on the same ship.
     */
    private static boolean sameSurface(NavyAnchor a, NavyAnchor b) {
        return a != null && b != null && a.surface().equals(b.surface())
                && (a.isWorld() && b.isWorld() || a.ship().equals(b.ship()));
    }

    /**
     * The route and every deck leg in it must share the policy, since the fall limit baked into
     * each leg depends on it.
     */
    private static boolean samePolicy(NavyHybridPath route, boolean policy) {
        if (route.returnable() != policy) {
            return false;
        }
        for (Path leg : route.legs()) {
            if (leg instanceof DeckPath path && path.returnable() != policy) {
                return false;
            }
        }
        return true;
    }

    /**
     * For a deck leg, the node before the cursor and the node at it are checked, so next index 5
     * checks nodes 4 and 5 and next index 0 checks only node 0. A non-deck leg is on the world, so
     * the origin must be a world anchor.
     */
    private static boolean currentSurface(@Nullable Path route, NavyAnchor origin) {
        if (route == null) {
            return false;
        }
        if (route instanceof DeckPath deck) {
            int next = Math.min(route.getNextNodeIndex(), route.getNodeCount() - 1);
            for (int i = Math.max(0, next - 1); i <= next; i++) {
                if (sameSurface(deck.anchor(i), origin)) {
                    return true;
                }
            }
            return false;
        }
        return origin.isWorld();
    }
}
