/*
 * Plans where armies may be placed by running incremental DeploymentSearch jobs that tick()
 * advances under a shared node budget and a wall-clock deadline. Callers get a search through
 * request(), which reuses the keyed Job while its roster profile, dimension, origin and target
 * stay close, and rebuilds it otherwise; jobs nobody touches for 100 ticks are closed. Initial
 * placement either validates fixed bases one area and one link route at a time (InitialPlan) or
 * walks seed points around an origin, probing candidate site centers until each army has a
 * separated site (DiscoveryPlan). Accepted searches are kept per army in initialAreas,
 * initialRoutes and the per-tick permits, which the landing checks consult. Planning calls return
 * null while work is pending, an empty list when they give up, and the sites once done.
 */
package minelio.hundred_years_war.main.army;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.pathing.DeploymentSearch;
import minelio.hundred_years_war.main.simulation.SimulationClock;
import minelio.hundred_years_war.main.utils.HywLogger;

/** Shared staged search owner for initial deployment, deployment and reinforcement. */
final class ArmyDeploymentPlanner {
    /**
     * A position in the pending list handed to scheduleSlices, paired with the number of search
     * nodes that job may expand this tick.
     */
    record SearchSlice(int index, int budget) {
    }

    /** Spreads the per-tick search budget over at most three jobs, admitting at most one loading job. */
    static List<SearchSlice> scheduleSlices(List<Boolean> loading, int cursor) {
        // An empty list returns at once, which also keeps the floorMod below from dividing by
        // zero.
        if (loading.isEmpty()) {
            return List.of();
        }
        List<Integer> selected = new ArrayList<>(MAX_JOBS_PER_TICK);
        boolean startsLoading = false;
        // floorMod keeps a stale or negative cursor inside the list; for example, cursor 5 over
        // four jobs starts at index 1.
        int start = Math.floorMod(cursor, loading.size());
        // Walks the list once in round-robin order from start, so each job is seen at most once
        // and the walk stops after three picks.
        for (int offset = 0; offset < loading.size() && selected.size() < MAX_JOBS_PER_TICK; offset++) {
            int index = (start + offset) % loading.size();
            if (!loading.get(index)) {
                selected.add(index);
            } else if (!startsLoading) {
                // Only the first LOADING job met is admitted, and later LOADING jobs wait for
                // another tick. With loading = [true, true, false, false] and start 1, the picks
                // are indices 1, 2 and 3.
                selected.add(index);
                startsLoading = true;
            }
        }
        List<SearchSlice> slices = new ArrayList<>(selected.size());
        for (int i = 0; i < selected.size(); i++) {
            // The 192-node budget is split evenly, and any remainder goes one node each to the
            // first picks: three picks get 64 each, two get 96 each, and one gets all 192.
            slices.add(new SearchSlice(selected.get(i),
                    SEARCH_BUDGET / selected.size() + (i < SEARCH_BUDGET % selected.size() ? 1 : 0)));
        }
        return slices;
    }

    /**
     * One keyed search request: the roster snapshot and geometry it was built for, the live
     * search, and the bookkeeping that tick() and request() use to expire, retry or rebuild it.
     */
    private static final class Job {
        final String key;
        final String dimension;
        final String profile;
        /**
         * One representative entity per distinct unit key, as built by representatives() or passed
         * in from a DiscoveryPlan.
         */
        final List<BaseCombatEntity> members;
        final Set<UUID> armies;
        final Vec3 origin;
        /**
         * Null for area searches. Route searches carry a target, and tick() may retry those with
         * the wider MARGINS.
         */
        final Vec3 target;
        final int radius;
        /**
         * Replaced by create(); stays null if create() bailed out before building a search.
         */
        DeploymentSearch search;
        /**
         * Index into MARGINS for retried targeted searches.
         */
        int attempt;
        /**
         * Tick of the last request or touch; tick() closes the job once more than 100 ticks pass
         * without one.
         */
        long touched;
        /**
         * Tick from which request() rebuilds a failed job instead of returning it unchanged.
         */
        long retryAt;
        boolean failed;
        /**
         * Set once fitsSite passed for a fixed base, so the check is not repeated on later calls.
         */
        boolean siteChecked;
        /**
         * True when the seed came from the local grid of deploymentSeeds; the search is then
         * switched to the local seed height.
         */
        boolean localSeedHeight;
        /**
         * Per-attempt counters reset by create(); expandedWork is compared with the node limit in
         * tick().
         */
        long allocatedSearchBudget;
        long expandedWork;
        long lastStepNanos;
        int lastStepNodes;
        String failureReason = "";

        Job(String key, String dimension, String profile, List<BaseCombatEntity> members,
            Set<UUID> armies, Vec3 origin, Vec3 target, int radius, long now) {
            this.key = key;
            this.dimension = dimension;
            this.profile = profile;
            this.members = members;
            // The army set is copied, so later changes to the caller's set do not change which
            // armies forget() matches.
            this.armies = Set.copyOf(armies);
            this.origin = origin;
            this.target = target;
            this.radius = radius;
            this.touched = now;
        }
    }

    private final ArmyManager manager;
    /**
     * Insertion-ordered, so the pending list in tick() and its round-robin cursor see jobs in a
     * stable order.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Area searches accepted for each army's initial placement; tick() drops them once they become
     * invalid.
     */
    private final Map<UUID, DeploymentSearch> initialAreas = new HashMap<>();
    /**
     * Fixed-base plans per caller key.
     */
    private final Map<String, InitialPlan> initialPlans = new HashMap<>();
    /**
     * Discovery plans per caller key; insertion order fixes which plan gets the site-sampling turn
     * in a tick.
     */
    private final Map<String, DiscoveryPlan> discoveryPlans = new LinkedHashMap<>();
    /**
     * Tick for which siteSamples and siteDeadline were last refilled; the minimum value forces a
     * refill on the first sampling call.
     */
    private long siteBudgetTick = Long.MIN_VALUE;
    private long siteDeadline;
    private int siteSamples;
    /**
     * Route searches checked by initialLanding; for discovered sites the route is the area search
     * itself.
     */
    private final Map<UUID, DeploymentSearch> initialRoutes = new HashMap<>();
    /**
     * Ready searches granted by prepareDeployment or prepareReinforcements; every tick() clears
     * them.
     */
    private final Map<UUID, DeploymentSearch> permits = new HashMap<>();
    /**
     * Search margins for attempts 0, 1 and 2 of a targeted search whose key does not start with
     * initial:.
     */
    private static final int[] MARGINS = {32, 80, 160};
    private static final int SEARCH_BUDGET = 192;
    /**
     * Probe samples shared by all discovery plans within one tick.
     */
    private static final int SITE_SAMPLE_BUDGET = 256;
    /**
     * The most site candidates examined per sampling call, and the most site centers polled at
     * once.
     */
    private static final int SITE_CANDIDATE_BUDGET = 64;
    private static final int MAX_JOBS_PER_TICK = 3;
    /**
     * Chunk radii of the square window loaded around a discovery origin, widened step by step;
     * radius 2 means a 5 by 5 chunk window.
     */
    private static final int[] INITIAL_WINDOW_RADII = {2, 4, 6, 10};
    /**
     * Pending-list index at which the next tick's scheduling starts.
     */
    private int searchCursor;

    ArmyDeploymentPlanner(ArmyManager manager) {
        this.manager = manager;
    }

    private long now() {
        return SimulationClock.now(manager.server);
    }

    /**
     * Drops stale state, then advances pending searches once; request() and the site methods read
     * the results on later calls.
     */
    void tick() {
        long now = now();
        // Armies that the world simulation no longer materializes lose all their plans, permits
        // and jobs first.
        for (ArmyData.Army army : manager.data.armies.values()) {
            if (!manager.worldSimulation.shouldMaterialize(army)) {
                forget(army);
            }
        }
        // Jobs untouched for more than 100 ticks are closed and removed, so callers must keep
        // requesting a job to keep it alive.
        jobs.values().removeIf(job -> {
            if (now - job.touched <= 100) {
                return false;
            }
            close(job);
            return true;
        });
        // Invalid accepted searches are dropped, so initialLanding fails for those armies until
        // planning accepts new ones.
        initialAreas.values().removeIf(area -> !area.valid());
        initialRoutes.values().removeIf(area -> !area.valid());
        // A discovery plan survives only while its area job is still registered; a plan with no
        // area is kept. Failed-seed searches owned by a removed plan are closed first.
        discoveryPlans.values().removeIf(plan -> {
            if (plan.area == null || jobs.containsKey(plan.area.key)) {
                return false;
            }
            plan.closeFailures();
            return true;
        });
        // A fixed plan is dropped once any of its area jobs has expired, so the next call builds a
        // new plan with a new 4800-tick timeout.
        initialPlans.values().removeIf(plan -> Arrays.stream(plan.areas)
                .filter(Objects::nonNull).anyMatch(area -> !jobs.containsKey(area.key)));
        // Permits last a single tick; prepareDeployment or prepareReinforcements must grant them
        // again before the landing checks succeed.
        permits.clear();
        List<Job> pending = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (!job.failed && job.search != null) {
                // Obstacles are refreshed before validity is read, so a search invalidated by
                // world changes drops out of the pending list.
                job.search.refreshObstacles();
                if (job.search.valid()
                        && job.search.state() != DeploymentSearch.State.READY) {
                    pending.add(job);
                }
            }
        }
        // With nothing pending the cursor restarts at zero, because an index into an earlier list
        // no longer points at the same job.
        if (pending.isEmpty()) {
            searchCursor = 0;
            return;
        }
        List<SearchSlice> slices = scheduleSlices(pending.stream()
                .map(job -> job.search.state() == DeploymentSearch.State.LOADING).toList(), searchCursor);
        // All steps this tick share a 2 ms wall-clock deadline. Slices not reached before it are
        // skipped, and the next tick resumes after the last job stepped.
        long deadline = System.nanoTime() + 2_000_000L;
        for (SearchSlice slice : slices) {
            if (System.nanoTime() >= deadline) {
                break;
            }
            Job job = pending.get(slice.index());
            searchCursor = (slice.index() + 1) % pending.size();
            try {
                job.allocatedSearchBudget += slice.budget();
                // Nodes expanded in this step are taken from expandedCount before and after the
                // step; max keeps the count from going negative.
                int before = job.search.expandedCount();
                long started = System.nanoTime();
                job.search.step(slice.budget(), deadline);
                job.lastStepNanos = System.nanoTime() - started;
                job.lastStepNodes = Math.max(0, job.search.expandedCount() - before);
                job.expandedWork += job.lastStepNodes;
            } catch (RuntimeException exception) {
                job.failureReason = "exception_" + exception.getClass().getSimpleName();
                job.search.close();
                job.failed = true;
                job.retryAt = now + 200;
                HywLogger.LOGGER.warn("Deployment search {} deferred", job.key, exception);
                continue;
            }
            // Node limit: keys starting initial: other than initial:explore: get 200 × 192 =
            // 38,400 expanded nodes, and every other key gets 1,200 × 192 = 230,400.
            long limit = (job.key.startsWith("initial:")
                    && !job.key.startsWith("initial:explore:") ? 200L : 1200L)
                    * SEARCH_BUDGET;
            // A search keeps going unless it reports LIMITED or NO_GROUND or has gone past its
            // node limit.
            if (job.search.state() != DeploymentSearch.State.LIMITED
                    && job.search.state() != DeploymentSearch.State.NO_GROUND && job.expandedWork <= limit) {
                continue;
            }
            job.failureReason = job.expandedWork > limit ? "expanded_node_limit" : job.search.state().name();
            if (!job.key.startsWith("initial:explore:")
                    || job.search.state() != DeploymentSearch.State.NO_GROUND) {
                // Keep learned negative facts only when expansion for that seed is complete.
                job.search.close();
            }
            // Only targeted searches outside initial: keys are retried, each time with the next
            // MARGINS entry: attempts 1 and 2 use 80 and 160. After that, and for all other keys,
            // the job fails and waits 200 ticks.
            if (!job.key.startsWith("initial:") && job.target != null && ++job.attempt < MARGINS.length) {
                create(job);
            } else {
                job.failed = true;
                job.retryAt = now + 200;
            }
        }
    }

    /**
     * Builds a fresh search for the job's current attempt and clears the per-attempt counters. A
     * missing dimension or an empty roster instead marks the job failed for 200 ticks.
     */
    private void create(Job job) {
        ServerLevel level = manager.level(job.dimension);
        job.allocatedSearchBudget = 0;
        job.expandedWork = 0;
        job.lastStepNanos = 0;
        job.lastStepNodes = 0;
        job.failureReason = "";
        if (level == null || job.members.isEmpty()) {
            job.failed = true;
            job.retryAt = now() + 200;
            return;
        }
        // The size argument is a margin for targeted searches (32 for initial: keys, otherwise
        // MARGINS[attempt]) and the job radius for area searches. The flag is set only for
        // initial: area searches.
        job.search = new DeploymentSearch(level, job.members, job.origin, job.target,
                job.target != null ? (job.key.startsWith("initial:") ? 32 : MARGINS[job.attempt]) : job.radius,
                job.key.startsWith("initial:") && job.target == null);
        // Exploration searches also look for site centers and use the initial placement plan.
        if (job.key.startsWith("initial:explore:")) {
            job.search.enableSiteDiscovery();
            job.search.useInitialPlacementPlan();
        }
    }

    /**
     * Builds a roster signature from the distinct unit keys, sorted, each with a leading
     * semicolon; keys b and a give ";a;b". request() rebuilds a job when this changes.
     */
    private String profile(List<ArmyData.Army> armies, boolean includeStoredReserves) {
        return armies.stream().flatMap(a -> manager.members(a).stream())
                .filter(unit -> contributesDeploymentProfile(unit, includeStoredReserves))
                .map(ArmyReinforcements::key).distinct().sorted()
                .reduce("", (a, b) -> a + ";" + b);
    }

    /** Reserves count only when stored reserves are included or when they are in the world. */
    static boolean contributesDeploymentProfile(ArmyData.Unit unit, boolean includeStoredReserves) {
        return includeStoredReserves
                || unit.role != ArmyData.Role.RESERVE
                || unit.presence == ArmyData.Presence.WORLD
                || unit.presence == ArmyData.Presence.POSSESSED;
    }

    /**
     * Takes one entity per distinct unit key, the first found in army then member order. Stored
     * units without a live entity are instantiated for the check, and units that yield no entity
     * are left out.
     */
    private List<BaseCombatEntity> representatives(List<ArmyData.Army> armies, boolean includeStoredReserves) {
        Map<String, BaseCombatEntity> result = new LinkedHashMap<>();
        for (ArmyData.Army army : armies) {
            for (ArmyData.Unit unit : manager.members(army)) {
                if (!contributesDeploymentProfile(unit, includeStoredReserves)) {
                    continue;
                }
                String key = ArmyReinforcements.key(unit);
                if (result.containsKey(key)) {
                    continue;
                }
                BaseCombatEntity entity = manager.entity(unit);
                if (entity == null && unit.presence == ArmyData.Presence.STORED) {
                    entity = ArmyEntityStorage.instantiate(unit, manager.level(army.dimension));
                }
                if (entity != null) {
                    result.put(key, entity);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Returns the job for key. The job is rebuilt when the roster profile or dimension changed,
     * the target appeared, vanished or moved more than 2 blocks, the start moved too far, the
     * search went invalid without failing, or a failed job reached its retry tick. Every call
     * touches the job.
     */
    private Job request(String key, List<ArmyData.Army> armies, Vec3 origin, Vec3 target, int radius) {
        // Only reserve-area: requests count stored reserves in the roster.
        boolean includeStoredReserves = key.startsWith("reserve-area:");
        // armies must not be empty; the first army's dimension stands for all of them.
        String profile = profile(armies, includeStoredReserves), dimension = armies.get(0).dimension;
        Job job = jobs.get(key);
        boolean targetMoved = job != null && ((job.target == null) != (target == null)
                || target != null && job.target != null && job.target.distanceToSqr(target) > 4);
        // A start move of more than 4 blocks counts only if it is also over 64 blocks, or a ready
        // search no longer contains the new origin; smaller moves inside a ready area keep the
        // search.
        boolean startMoved = job != null && job.origin.distanceToSqr(origin) > 16
                && (job.origin.distanceToSqr(origin) > 64 * 64
                || job.search != null
                && job.search.state() == DeploymentSearch.State.READY
                && !job.search.contains(origin));
        if (job != null && (!job.profile.equals(profile) || !job.dimension.equals(dimension)
                || targetMoved || startMoved
                || job.search != null && !job.search.valid() && !job.failed
                || job.failed && now() >= job.retryAt)) {
            if (job.search != null) {
                job.search.close();
            }
            jobs.remove(key);
            job = null;
        }
        // Before its retry tick a failed job is returned as it is and stays failed. A new job
        // starts its search here, and tick() advances it.
        if (job == null) {
            job = new Job(key, dimension, profile, representatives(armies, includeStoredReserves),
                    armies.stream().map(a -> a.id).collect(Collectors.toSet()),
                    origin, target, radius, now());
            jobs.put(key, job);
            create(job);
        }
        job.touched = now();
        return job;
    }

    /**
     * A job is usable only when it has not failed and its search exists, is valid and has finished
     * in READY.
     */
    private static boolean ready(Job job) {
        return !job.failed && job.search != null && job.search.valid()
                && job.search.state() == DeploymentSearch.State.READY;
    }

    /**
     * Fixed-base plan: base positions captured at creation, and one area job and one link job per
     * army index. Index 0 never gets a link.
     */
    private static final class InitialPlan {
        final List<UUID> armies;
        final List<Vec3> bases;
        final long started;
        final Job[] areas;
        final Job[] routes;
        /**
         * Debug throttle state for reportFixedSites.
         */
        long nextDebugAt;
        boolean debugReadyReported;

        InitialPlan(List<ArmyData.Army> armies, long now) {
            this.armies = armies.stream().map(a -> a.id).toList();
            this.bases = armies.stream().map(a -> a.position).toList();
            this.started = now;
            this.areas = new Job[armies.size()];
            this.routes = new Job[armies.size()];
        }
    }

    // Site point to probe once the search has discovered afterNodes nodes.
    private record SiteCandidate(Vec3 position, int afterNodes) {
    }

    /**
     * Seed point; localHeight marks seeds from the local grid. Equality covers both fields, so the
     * origin appears twice as distinct seeds.
     */
    record SeedCandidate(Vec3 position, boolean localHeight) {
    }

    /**
     * State of a seed-by-seed site discovery for one key: the ordered seeds, the current area job
     * and site probe, queued candidates, chosen and qualified sites, and the counters
     * reportDiscovery logs.
     */
    private static final class DiscoveryPlan {
        final List<UUID> armies;
        final List<SeedCandidate> seeds;
        final List<BaseCombatEntity> members;
        final String dimension;
        final String profile;
        final long started;
        /**
         * Block columns of seeds already covered by a searched component; cleared when the window
         * widens.
         */
        final Set<BlockPos> excludedSeeds = new HashSet<>();
        // Completed failed searches per seed; a seed is skipped while its search stays valid.
        final Map<SeedCandidate, DeploymentSearch> failedSeeds = new HashMap<>();
        /**
         * Index into INITIAL_WINDOW_RADII.
         */
        int windowStep;
        /**
         * Set when the window widened while an area job was open, so site discovery resumes once
         * the wider window has loaded.
         */
        boolean expanding;
        long reusedFailedSeeds;
        final Map<String, Integer> restartReasons = new TreeMap<>();
        String lastInvalidatedStates = "";
        /**
         * Closes and drops every kept failed-seed search; called whenever the plan is removed or
         * completes.
         */
        void closeFailures() {
            failedSeeds.values().forEach(DeploymentSearch::close);
            failedSeeds.clear();
        }
        final Vec3 origin;
        /**
         * Accepted sites in acceptance order; initialSites returns a copy once there is one site
         * per army.
         */
        final List<Vec3> chosen = new ArrayList<>();
        // Accepted sites collect briefly before one of them is picked at random.
        final List<Vec3> qualified = new ArrayList<>();
        /**
         * Seeded from the first army's UUID, so the same army group draws the same sequence of
         * choices.
         */
        final Random siteRandom;
        /**
         * Tick at which qualified last went from empty to non-empty.
         */
        long qualifiedAt;
        final Deque<SiteCandidate> candidates = new ArrayDeque<>();
        Job area;
        DeploymentSearch.SiteProbe probe;
        /**
         * Index of the next seed to try. A restart does not reset it; only widening the window
         * does.
         */
        int nextSeed;
        boolean complete;
        /**
         * Label of the last step reached, used in logs and by initialPlanningWorking.
         */
        String stage = "created";
        String lastFailure = "";
        BlockPos lastInvalidatedBlock;
        int probesStarted;
        int probesRejected;
        int restarts;
        long samplesChecked;
        long nextDebugAt;
        long lastSiteNanos;
        DiscoveryPlan(List<ArmyData.Army> armies, Vec3 origin, List<BaseCombatEntity> members,
                      String profile, long now) {
            this.armies = armies.stream().map(army -> army.id).toList();
            this.dimension = armies.get(0).dimension;
            this.members = List.copyOf(members);
            this.profile = profile;
            this.origin = origin;
            this.seeds = deploymentSeeds(origin);
            UUID identity = armies.get(0).id;
            this.siteRandom = new Random(identity.getMostSignificantBits() ^ identity.getLeastSignificantBits());
            this.started = now;
        }
    }

    /** Seed points on an 8-block grid within 64 blocks of the origin, nearest first. */
    static List<Vec3> discoverySeeds(Vec3 origin) {
        List<Vec3> seeds = new ArrayList<>();
        for (int z = -64; z <= 64; z += 8) {
            for (int x = -64; x <= 64; x += 8) {
                // The test x² + z² ≤ 4096 keeps a circle of radius 64. The sort below is stable,
                // so equally distant points keep their z-then-x order.
                if (x * x + z * z <= 4096) {
                    seeds.add(origin.add(x, 0, z));
                }
            }
        }
        seeds.sort(Comparator.comparingDouble(origin::distanceToSqr));
        return List.copyOf(seeds);
    }

    /**
     * Local seeds on a 4-block grid within 12 blocks of the origin, using the
     * local surface height, followed by the wider discovery seeds.
     */
    static List<SeedCandidate> deploymentSeeds(Vec3 origin) {
        List<Vec3> local = new ArrayList<>();
        for (int z = -12; z <= 12; z += 4) {
            for (int x = -12; x <= 12; x += 4) {
                // Within 12 blocks means x² + z² ≤ 144, so points such as (12, 12) or (4, 12) are
                // left out.
                if (x * x + z * z <= 12 * 12) {
                    local.add(origin.add(x, 0, z));
                }
            }
        }
        local.sort(Comparator.comparingDouble(origin::distanceToSqr));
        List<SeedCandidate> result = new ArrayList<>();
        for (Vec3 point : local) {
            result.add(new SeedCandidate(point, true));
        }
        // The wider grid follows, so the origin appears once as a local seed and again with
        // localHeight false.
        for (Vec3 point : discoverySeeds(origin)) {
            result.add(new SeedCandidate(point, false));
        }
        return List.copyOf(result);
    }

    /**
     * True when position lies at least 16 blocks horizontally from every chosen site (squared
     * distance 256); an empty list always passes. Sites 10 and 12 blocks apart on the two axes
     * give 244 and fail.
     */
    static boolean separatedSite(List<Vec3> chosen, Vec3 position) {
        return chosen.stream().noneMatch(site ->
                ArmyManager.horizontalDistanceSquared(site, position) < 256);
    }

    /**
     * Closes the job's search but removes the job only if the map still holds this exact job under
     * its key, so a newer job with the same key is kept. A null job is ignored.
     */
    private void discard(Job job) {
        if (job == null) return;
        close(job);
        jobs.remove(job.key, job);
    }

    private static void close(Job job) {
        if (job.search != null) {
            job.search.close();
        }
    }

    /**
     * Discovery mode: sites are searched around origin rather than taken from the army positions.
     */
    List<Vec3> initialSites(String key, List<ArmyData.Army> armies, Vec3 origin) {
        return initialSites(key, armies, origin, false);
    }

    /**
     * Returns null while planning is in progress, an empty list once it gave up, or one site per
     * army.
     */
    List<Vec3> initialSites(String key, List<ArmyData.Army> armies, Vec3 origin, boolean fixedBases) {
        DiscoveryPlan discovery = discoveryPlans.get(key);
        if (fixedBases) {
            // Keep the area around each fixed base loaded.
            for (ArmyData.Army army : armies) {
                manager.tickets.requestArea(army.dimension, BlockPos.containing(army.position), 10);
            }
        }
        // A completed discovery is reused while its search stays valid. With fixed bases, it must
        // also have chosen exactly the army positions, in order.
        if (discovery != null && discovery.complete && discovery.area.search.valid()
                && (!fixedBases || armies.stream().map(a -> a.position)
                .toList().equals(discovery.chosen))) {
            discovery.area.touched = now();
            return List.copyOf(discovery.chosen);
        }
        // Without fixed bases the discovery plan runs; it logs at most every 100 ticks unless it
        // just succeeded.
        if (!fixedBases) {
            List<Vec3> result = discoverInitialSites(key, armies, origin);
            reportDiscovery(key, discoveryPlans.get(key), result != null);
            return result;
        }
        // Switching to fixed bases drops any discovery plan for the key, together with its jobs
        // and failed-seed searches.
        if (discovery != null) {
            if (HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG) {
                HywLogger.LOGGER.info("ArmyDeploymentReuse | group={} reason={} changedBlock={} changedStates={}",
                        key, discovery.area == null ? "no_search" : discovery.area.search.statusReason(),
                        discovery.area == null ? null : discovery.area.search.invalidatedBlock(),
                        discovery.area == null ? "" : discovery.area.search.invalidatedStates());
            }
            discovery.closeFailures();
            discard(discovery.area);
            discoveryPlans.remove(key);
        }
        List<Vec3> result = fixedInitialSites(key, armies);
        reportFixedSites(key, initialPlans.get(key), result);
        return result;
    }

    /**
     * Validates each army's fixed base in index order, starting at most one new job per call and
     * returning null until that job is ready. A base must fit its area search, allow a landing and
     * lie apart from earlier bases. Bases after the first also need a link route to the first base
     * that contains them. Any failure or invalid search gives an empty list.
     */
    private List<Vec3> fixedInitialSites(String key, List<ArmyData.Army> armies) {
        InitialPlan plan = initialPlans.computeIfAbsent(key,
                ignored -> new InitialPlan(armies, now()));
        // After 4800 ticks the plan returns empty from then on; once its untouched jobs expire,
        // tick() drops the plan.
        if (now() - plan.started > 4800) {
            return List.of();
        }
        // Touching every job created so far keeps it from expiring while later indices wait.
        for (int i = 0; i < armies.size(); i++) {
            if (plan.areas[i] != null) {
                plan.areas[i].touched = now();
            }
            if (plan.routes[i] != null) {
                plan.routes[i].touched = now();
            }
        }
        List<Vec3> chosen = new ArrayList<>();
        for (int i = 0; i < armies.size(); i++) {
            Job area = plan.areas[i];
            Job route = plan.routes[i];
            if (area != null && (area.failed || !area.search.valid())
                    || route != null && (route.failed || !route.search.valid())) {
                return List.of();
            }
            if (area == null) {
                // Area search of radius 10 around the base, with no target.
                plan.areas[i] = request(key + ":fixed:" + i, armies, plan.bases.get(i), null, 10);
                return null;
            }
            if (!ready(area)) {
                return null;
            }
            Vec3 site = plan.bases.get(i);
            ServerLevel level = manager.level(area.dimension);
            // fitsSite runs once per area job, while the landing and separation checks are
            // repeated on every call.
            if (!area.siteChecked && !area.search.fitsSite(site)
                    || !landingAllowed(armies, area.members, level, site)
                    || !separatedSite(chosen, site)) {
                return List.of();
            }
            area.siteChecked = true;
            if (i > 0) {
                if (route == null) {
                    // Route from this base to the first chosen base. The radius argument goes
                    // unused because a target is given.
                    plan.routes[i] = request(key + ":fixed-link:" + i, armies, site, chosen.get(0), 0);
                    return null;
                }
                if (!ready(route)) {
                    return null;
                }
                if (!route.search.contains(site)) {
                    return List.of();
                }
            }
            chosen.add(site);
            initialAreas.put(armies.get(i).id, area.search);
            // Index 0 serves as its own route.
            initialRoutes.put(armies.get(i).id, i == 0 ? area.search : route.search);
        }
        return List.copyOf(chosen);
    }

    /**
     * Landing is checked against the representatives only when some army is an NPC campaign army
     * or is not materialized. Otherwise any position passes as long as the level exists.
     */
    private boolean landingAllowed(List<ArmyData.Army> armies, List<BaseCombatEntity> members,
                                   ServerLevel level, Vec3 position) {
        return level != null && (armies.stream().noneMatch(a -> a.npcCampaign
                || a.worldPhase != ArmyData.WorldPhase.MATERIALIZED)
                || members.stream().allMatch(entity -> ArmyEntityStorage
                .campaignLandingAllowed(level, entity, position)));
    }

    /** Searches seed by seed for separated sites; null while work is still in progress. */
    private List<Vec3> discoverInitialSites(String key, List<ArmyData.Army> armies, Vec3 origin) {
        // The plan is built on the first call with the roster at that moment, and later roster
        // changes do not rebuild it.
        DiscoveryPlan plan = discoveryPlans.computeIfAbsent(key, ignored -> new DiscoveryPlan(
                armies, origin, representatives(armies, false), profile(armies, false), now()));
        if (plan.members.isEmpty()) {
            plan.stage = "empty_roster";
            return List.of();
        }
        ServerLevel level = manager.level(plan.dimension);
        if (level == null) {
            plan.stage = "missing_dimension";
            return List.of();
        }
        // Keep the current window loaded around the origin.
        int windowRadius = INITIAL_WINDOW_RADII[plan.windowStep];
        manager.tickets.requestArea(plan.dimension, BlockPos.containing(plan.origin), windowRadius);
        // The window radius is in chunks, and the whole square window around the origin must be
        // loaded before any seed work.
        if (!initialWindowReady(level, plan.origin, windowRadius)) {
            if (plan.area != null) plan.area.touched = now();
            plan.stage = "waiting_initial_window";
            return null;
        }
        // Once a widened window has loaded, the kept search resumes site discovery.
        if (plan.expanding && plan.area != null && plan.area.search.valid()) {
            plan.area.search.resumeSiteDiscovery();
            plan.expanding = false;
        }
        if (plan.area != null) {
            plan.area.touched = now();
            // A failed or invalidated area counts as a restart, and its reason is recorded and
            // tallied.
            if (plan.area.failed || !plan.area.search.valid()) {
                plan.restarts++;
                plan.lastFailure = plan.area.failed ? plan.area.failureReason : plan.area.search.statusReason();
                plan.lastInvalidatedBlock = plan.area.search == null ? null : plan.area.search.invalidatedBlock();
                plan.lastInvalidatedStates = plan.area.search == null ? "" : plan.area.search.invalidatedStates();
                plan.restartReasons.merge(plan.lastFailure, 1, Integer::sum);
                // Keep a search that found no ground so its seed is not searched again.
                if (plan.area.search != null && plan.area.search.valid()
                        && plan.area.search.state() == DeploymentSearch.State.NO_GROUND) {
                    // Stored under its seed so that the seed loop skips it while the search stays
                    // valid; an older search for the same seed is closed. The job leaves the map
                    // without its search being closed.
                    DeploymentSearch previous = plan.failedSeeds.put(new SeedCandidate(
                            plan.area.origin, plan.area.localSeedHeight), plan.area.search);
                    if (previous != null) {
                        previous.close();
                    }
                    jobs.remove(plan.area.key, plan.area);
                    plan.area = null;
                }
                // An invalidated search that has not failed keeps its job.
                if (plan.area != null && !plan.area.failed) {
                    // An invalid job that has not failed yields an empty list for this call, and
                    // the job is kept.
                    plan.stage = "planning_world_unavailable";
                    return List.of();
                }
                // Start over with a fresh seed.
                discard(plan.area);
                plan.expanding = false;
                plan.area = null;
                plan.probe = null;
                plan.chosen.clear();
                plan.qualified.clear();
                plan.candidates.clear();
                // nextSeed is left as it is, so seeding continues with the following seed.
                plan.complete = false;
            }
        }
        if (plan.area == null) {
            // No seed is tried until the origin's own chunk is loaded.
            if (level.getChunkSource().getChunkNow(BlockPos.containing(origin).getX() >> 4,
                    BlockPos.containing(origin).getZ() >> 4) == null) {
                plan.stage = "waiting_origin_chunk";
                return null;
            }
            // At most one seed job starts per call. A seed is skipped when its column is excluded,
            // its failed search is still valid, or its chunk is not loaded.
            while (plan.nextSeed < plan.seeds.size()) {
                SeedCandidate candidate = plan.seeds.get(plan.nextSeed++);
                Vec3 seed = candidate.position();
                BlockPos column = BlockPos.containing(seed);
                if (plan.excludedSeeds.contains(column)) {
                    continue;
                }
                DeploymentSearch failedSeed = plan.failedSeeds.get(candidate);
                if (failedSeed != null) {
                    // Skip seeds whose failed search is still valid.
                    failedSeed.refreshObstacles();
                    if (failedSeed.valid()) {
                        plan.reusedFailedSeeds++;
                        continue;
                    }
                    // A failed search that has gone invalid is closed, and its seed is tried
                    // again.
                    failedSeed.close();
                    plan.failedSeeds.remove(candidate);
                }
                if (level.getChunkSource().getChunkNow(column.getX() >> 4, column.getZ() >> 4) == null) {
                    continue;
                }
                // The initial:explore: prefix gives the search site discovery in create() and its
                // own node limit and NO_GROUND handling in tick().
                String jobKey = "initial:explore:" + key + ":" + plan.nextSeed;
                // Exploration areas use radius 96 and no target.
                Job job = new Job(jobKey, plan.dimension, plan.profile, plan.members,
                        new HashSet<>(plan.armies), seed, null, 96, now());
                job.localSeedHeight = candidate.localHeight();
                jobs.put(jobKey, job);
                create(job);
                plan.area = job;
                if (job.localSeedHeight) {
                    job.search.useLocalSeedHeight();
                }
                plan.stage = "seed_loading";
                return null;
            }
            // With every seed used, the window widens and seeding restarts from the nearest seed;
            // at the largest radius discovery gives up.
            if (expandInitialWindow(plan)) {
                return null;
            }
            plan.stage = "seed_columns_exhausted";
            return List.of();
        }
        DeploymentSearch search = plan.area.search;
        // While the seed's search is still loading there is nothing to sample.
        if (search.state() == DeploymentSearch.State.LOADING) {
            plan.stage = "seed_loading";
            return null;
        }
        // A component too small to hold a site is abandoned and its seeds are excluded, unless
        // unloaded terrain could still extend it.
        if (search.tooSmallForSite() && !search.hasUnavailableTerrain()) {
            excludeComponentSeeds(plan, search);
            discard(plan.area);
            plan.area = null;
            plan.probe = null;
            plan.chosen.clear();
            plan.qualified.clear();
            plan.candidates.clear();
            plan.stage = "component_too_small";
            return null;
        }
        // Site centers are only candidates; each one is probed before it is accepted.
        for (Vec3 point : search.pollSiteCenters(SITE_CANDIDATE_BUDGET)) {
            // Each new center waits until 128 more nodes have been discovered, so it is probed
            // against a larger explored area.
            plan.candidates.addLast(new SiteCandidate(point, search.discoveredCount() + 128));
        }
        // Only one eligible plan samples per tick, chosen by the tick number modulo the number of
        // eligible plans; with three eligible plans, tick 7 picks the second.
        List<DiscoveryPlan> pending = discoveryPlans.values().stream().filter(p ->
                !p.complete && p.area != null && !p.area.failed && p.area.search != null
                        && p.area.search.valid()
                        && p.area.search.state() != DeploymentSearch.State.LOADING
                        && (p.probe != null || !p.qualified.isEmpty() || !p.candidates.isEmpty()
                        || p.area.search.hasSiteCenters()
                        || p.area.search.state() == DeploymentSearch.State.READY)).toList();
        if (pending.isEmpty() || pending.get(Math.floorMod(now(), pending.size())) != plan) {
            plan.stage = "waiting_site_turn";
            return null;
        }
        // The sample budget and 1 ms deadline are refilled once per tick and shared by every plan
        // that samples in that tick.
        if (siteBudgetTick != now()) {
            siteBudgetTick = now();
            siteSamples = SITE_SAMPLE_BUDGET;
            siteDeadline = System.nanoTime() + 1_000_000L;
        }
        int examined = 0;
        long started = System.nanoTime();
        plan.stage = "sampling";
        // Sampling stops on an empty budget, after 64 examined candidates, at the deadline, or
        // once there is one site per army.
        while (siteSamples > 0 && examined < SITE_CANDIDATE_BUDGET && System.nanoTime() < siteDeadline
                && plan.chosen.size() < armies.size()) {
            // Without a running probe, queued candidates are scanned. Those whose node gate is not
            // yet reached rotate to the back unless the search is READY. Those too close to a
            // chosen site or failing the landing check are dropped.
            if (plan.probe == null) {
                int queued = Math.min(plan.candidates.size(), SITE_CANDIDATE_BUDGET - examined);
                for (int i = 0; i < queued && System.nanoTime() < siteDeadline; i++) {
                    SiteCandidate candidate = plan.candidates.removeFirst();
                    examined++;
                    if (candidate.afterNodes > search.discoveredCount()
                            && search.state() != DeploymentSearch.State.READY) {
                        plan.candidates.addLast(candidate);
                    } else if (separatedSite(plan.chosen, candidate.position)
                            && landingAllowed(armies, plan.members, level, candidate.position)) {
                        plan.probe = search.probeSite(candidate.position);
                        plan.probesStarted++;
                        break;
                    }
                }
                // No probe could start, so sampling waits for the frontier to grow or for new
                // candidates.
                if (plan.probe == null) {
                    plan.stage = "waiting_frontier_or_candidate";
                    break;
                }
            }
            // The probe consumes samples from the shared budget, and an unfinished probe is kept
            // for this plan's next turn.
            int processed = plan.probe.step(siteSamples, siteDeadline);
            siteSamples -= processed;
            plan.samplesChecked += processed;
            if (!plan.probe.done()) {
                break;
            }
            Vec3 site = plan.probe.position();
            // An accepted site is rechecked for landing, added once to qualified and offered to
            // chooseQualifiedSite.
            if (plan.probe.accepted() && landingAllowed(armies, plan.members, level, site)) {
                if (plan.qualified.isEmpty()) {
                    plan.qualifiedAt = now();
                }
                if (!plan.qualified.contains(site)) {
                    plan.qualified.add(site);
                }
                chooseQualifiedSite(key, plan, armies, level, false);
            } else {
                plan.probesRejected++;
                // A rejected site is retried after 256 more discovered nodes if the search is
                // still growing or the probe advanced the frontier; otherwise it is dropped.
                if (search.state() == DeploymentSearch.State.SEARCHING || plan.probe.frontierAdvanced()) {
                    plan.candidates.addLast(new SiteCandidate(site, search.discoveredCount() + 256));
                }
            }
            plan.probe = null;
        }
        plan.lastSiteNanos = System.nanoTime() - started;
        // Exhausted means the search is READY with no probe, candidate or center left, which lets
        // a lone qualified site be chosen at once.
        chooseQualifiedSite(key, plan, armies, level, search.state() == DeploymentSearch.State.READY
                && plan.probe == null && plan.candidates.isEmpty() && !search.hasSiteCenters());
        if (plan.chosen.size() == armies.size()) {
            // Sites become final only after the search freezes its discovery; until that succeeds,
            // the call returns null and tries again later.
            if (!search.freezeSiteDiscovery()) {
                return null;
            }
            plan.complete = true;
            plan.closeFailures();
            plan.stage = "sites_ready";
            // Every army shares the one area search as both its area and its route.
            for (ArmyData.Army army : armies) {
                initialAreas.put(army.id, search);
                initialRoutes.put(army.id, search);
            }
            return List.copyOf(plan.chosen);
        }
        // The component has nothing left to offer.
        if (search.state() == DeploymentSearch.State.READY && plan.probe == null
                && plan.candidates.isEmpty() && !search.hasSiteCenters()) {
            // Terrain cut off by unloaded chunks is no proof that the component is small.
            if (search.hasUnavailableTerrain() && expandInitialWindow(plan)) {
                return null;
            }
            // Its seeds are excluded and the area is dropped, so the next call starts the
            // following seed.
            excludeComponentSeeds(plan, search);
            plan.stage = "component_too_small";
            reportDiscovery(key, plan, false);
            discard(plan.area);
            plan.area = null;
            plan.chosen.clear();
            plan.qualified.clear();
        }
        return null;
    }

    /** Excludes every seed that lies on the searched component. */
    private static void excludeComponentSeeds(DiscoveryPlan plan, DeploymentSearch search) {
        // A seed counts as on the component when the search reaches its surface.
        for (SeedCandidate seed : plan.seeds) {
            if (search.reachesSurface(seed.position())) {
                plan.excludedSeeds.add(BlockPos.containing(seed.position()));
            }
        }
    }

    /** Choose once two sites qualify, four ticks have passed since the first, or the search is exhausted. */
    static boolean qualifiedChoiceReady(int count, long waited, boolean exhausted) {
        // One site that has waited 3 ticks without exhaustion gives false; at 4 ticks it gives
        // true.
        return count > 0 && (count >= 2 || waited >= 4 || exhausted);
    }

    private void chooseQualifiedSite(String key, DiscoveryPlan plan, List<ArmyData.Army> armies,
                                     ServerLevel level, boolean exhausted) {
        if (!qualifiedChoiceReady(plan.qualified.size(), now() - plan.qualifiedAt, exhausted)) {
            return;
        }
        // Qualified sites that now clash with a chosen site or fail the landing check are dropped
        // before the draw.
        plan.qualified.removeIf(site -> !separatedSite(plan.chosen, site)
                || !landingAllowed(armies, plan.members, level, site));
        if (plan.qualified.isEmpty()) {
            return;
        }
        // The draw uses the plan's seeded random.
        Vec3 selected = plan.qualified.get(plan.siteRandom.nextInt(plan.qualified.size()));
        plan.chosen.add(selected);
        // Remaining separated alternatives go to the front of the queue with a gate equal to the
        // current count, so they are probed next without waiting.
        for (Vec3 alternative : plan.qualified) {
            if (separatedSite(plan.chosen, alternative)) {
                plan.candidates.addFirst(new SiteCandidate(alternative, plan.area.search.discoveredCount()));
            }
        }
        plan.qualified.clear();
        plan.stage = "site_accepted";
        reportDiscovery(key, plan, true);
    }

    /**
     * True only when every chunk in the square of side 2 × radius + 1 around the origin's chunk is
     * already loaded; getChunkNow does not load chunks.
     */
    private static boolean initialWindowReady(ServerLevel level, Vec3 origin, int radius) {
        BlockPos center = BlockPos.containing(origin);
        // Shifting right by 4 turns a block coordinate into its chunk coordinate, rounding toward
        // negative infinity.
        int chunkX = center.getX() >> 4;
        int chunkZ = center.getZ() >> 4;
        for (int x = chunkX - radius; x <= chunkX + radius; x++) {
            for (int z = chunkZ - radius; z <= chunkZ + radius; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Widens the loaded window; returns false once the largest radius is in use. */
    private boolean expandInitialWindow(DiscoveryPlan plan) {
        if (plan.windowStep + 1 >= INITIAL_WINDOW_RADII.length) {
            return false;
        }
        plan.windowStep++;
        // expanding records whether an area job is open, so discoverInitialSites resumes that
        // job's site discovery once the wider window has loaded.
        plan.expanding = plan.area != null;
        plan.nextSeed = 0;
        // Seeding restarts from the nearest seed, and exclusions are cleared.
        plan.excludedSeeds.clear();
        plan.stage = "expanding_initial_window";
        manager.tickets.requestArea(plan.dimension, BlockPos.containing(plan.origin),
                INITIAL_WINDOW_RADII[plan.windowStep]);
        return true;
    }

    /**
     * Logs at most every 100 ticks, except that the first ready result is logged at once.
     */
    private void reportFixedSites(String key, InitialPlan plan, List<Vec3> result) {
        if (!HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG || plan == null) {
            return;
        }
        long now = now();
        boolean ready = result != null && !result.isEmpty();
        if (now < plan.nextDebugAt && (!ready || plan.debugReadyReported)) {
            return;
        }
        plan.nextDebugAt = now + 100;
        plan.debugReadyReported |= ready;
        // Job status: pending before the job exists, the failure reason once failed, otherwise the
        // search's status.
        Function<Job, String> status = job -> job == null ? "pending"
                : job.failed ? job.failureReason
                : job.search == null ? "no_search" : job.search.statusReason();
        HywLogger.LOGGER.info(
                "ArmyDeploymentFixed | group={} elapsedTicks={} ready={} anchors={} areas={} links={}",
                key, now - plan.started, ready, plan.bases,
                Arrays.stream(plan.areas).map(status).toList(),
                IntStream.range(0, plan.routes.length)
                        .mapToObj(index -> index == 0 ? "root" : status.apply(plan.routes[index]))
                        .toList());
    }

    /**
     * Logs at most every 100 ticks unless force is set.
     */
    private void reportDiscovery(String key, DiscoveryPlan plan, boolean force) {
        if (!HywLogger.ENABLE_ARMY_DEPLOYMENT_DEBUG || plan == null) {
            return;
        }
        long now = now();
        if (!force && now < plan.nextDebugAt) {
            return;
        }
        plan.nextDebugAt = now + 100;
        Job job = plan.area;
        DeploymentSearch search = job == null ? null : job.search;
        HywLogger.LOGGER.info("ArmyDeployment | group={} stage={} elapsedTicks={} sites={}/{} seed={}/{} origin={} state={} reached={} expanded={} frontier={} candidates={} probesStarted={} rejected={} samples={} probeSamples={} siteUs={} searchUs={} searchNodes={} groundCache={}/{} restarts={} lastFailure={} changedBlock={} changedStates={} restartReasons={} watchedChunks={} watchedCells={} failedSeedHits={} windowRadius={} seedMode={} qualified={}",
                key, plan.stage, now - plan.started, plan.chosen.size(), plan.armies.size(),
                plan.nextSeed, plan.seeds.size(), job == null ? null : job.origin,
                search == null ? "none" : search.statusReason(),
                search == null ? 0 : search.discoveredCount(),
                search == null ? 0 : search.expandedCount(),
                search == null ? 0 : search.frontierSize(),
                plan.candidates.size(), plan.probesStarted, plan.probesRejected,
                plan.samplesChecked, plan.probe == null ? 0 : plan.probe.checkedSamples(),
                plan.lastSiteNanos / 1000L, job == null ? 0L : job.lastStepNanos / 1000L,
                job == null ? 0 : job.lastStepNodes,
                search == null ? 0L : search.groundCacheHits(),
                search == null ? 0L : search.groundCacheMisses(),
                plan.restarts, plan.lastFailure, plan.lastInvalidatedBlock,
                plan.lastInvalidatedStates, plan.restartReasons,
                search == null ? 0 : search.watchedTerrainChunks(),
                search == null ? 0 : search.watchedTerrainCells(), plan.reusedFailedSeeds,
                INITIAL_WINDOW_RADII[plan.windowStep], job == null ? "none"
                        : job.localSeedHeight ? "local_layer" : "vertical_fallback",
                plan.qualified.size());
    }

    /** True while the discovery search for the key is past its loading stage. */
    boolean initialPlanningWorking(String key) {
        DiscoveryPlan plan = discoveryPlans.get(key);
        // False while the window is still loading or the seed search is in LOADING.
        return plan != null
                && !plan.stage.equals("waiting_initial_window")
                && plan.area != null && plan.area.search != null
                && plan.area.search.state() != DeploymentSearch.State.LOADING;
    }

    /** Checks a landing against the army's initial area and the route to that area's root. */
    boolean initialLanding(ArmyData.Army army, Vec3 position) {
        DeploymentSearch area = initialAreas.get(army.id);
        DeploymentSearch route = initialRoutes.get(army.id);
        // Both maps must hold a search for the army; tick() removes entries whose search became
        // invalid.
        return area != null && route != null && route.contains(area.root()) && area.standable(position);
    }

    /** Autonomous armies need a ready search containing the origin before deploying. */
    boolean prepareDeployment(ArmyData.Army army, Vec3 origin) {
        if (!army.autonomous) {
            return true;
        }
        // A radius-20 area search around origin, keyed per army and touched on each call so that
        // it stays alive.
        Job area = request("deploy-area:" + army.id, List.of(army), origin, null, 20);
        if (ready(area) && area.search.contains(origin)) {
            // The permit lasts until the next tick() clears permits.
            permits.put(army.id, area.search);
            return true;
        }
        return false;
    }

    /** Autonomous armies need a ready search containing their position before reinforcing. */
    boolean prepareReinforcements(ArmyData.Army army) {
        if (!army.autonomous) {
            return true;
        }
        // The reserve-area: key makes stored reserves count in the roster, so their
        // representatives shape the search.
        Job area = request("reserve-area:" + army.id, List.of(army), army.position, null, 20);
        if (ready(area) && area.search.contains(army.position)) {
            permits.put(army.id, area.search);
            return true;
        }
        return false;
    }

    /**
     * Passes only after a prepare call granted a permit since the last tick() and the permit's
     * search is still valid.
     */
    boolean deploymentLanding(ArmyData.Army army, Vec3 landing) {
        DeploymentSearch area = permits.get(army.id);
        return area != null && area.valid() && area.standable(landing);
    }

    boolean reinforcementLanding(ArmyData.Army army, Vec3 landing) {
        DeploymentSearch area = permits.get(army.id);
        // Both the army's current position and the landing must be standable in the permit's
        // search.
        return area != null && area.valid() && area.standable(army.position)
                && area.standable(landing);
    }

    /**
     * Drops every plan, accepted search, permit and job that includes the army; jobs shared with
     * other armies are closed too.
     */
    void forget(ArmyData.Army army) {
        initialPlans.values().removeIf(plan -> plan.armies.contains(army.id));
        discoveryPlans.values().removeIf(plan -> {
            if (plan.armies.contains(army.id)) {
                plan.closeFailures();
                return true;
            }
            return false;
        });
        initialRoutes.remove(army.id);
        initialAreas.remove(army.id);
        permits.remove(army.id);
        jobs.values().removeIf(job -> {
            if (!job.armies.contains(army.id)) {
                return false;
            }
            close(job);
            return true;
        });
    }

    /**
     * Closes every open search, including kept failed-seed searches, then empties all state.
     */
    void close() {
        jobs.values().forEach(ArmyDeploymentPlanner::close);
        discoveryPlans.values().forEach(DiscoveryPlan::closeFailures);
        jobs.clear();
        initialPlans.clear();
        discoveryPlans.clear();
        initialRoutes.clear();
        initialAreas.clear();
        permits.clear();
    }
}
