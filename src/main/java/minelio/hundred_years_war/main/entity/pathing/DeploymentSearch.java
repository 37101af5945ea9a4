/*
 * Explores, a bounded number of nodes at a time, the loaded terrain that a whole group of units
 * can stand on and walk between. An area search grows outward from an origin in discovery order,
 * and a targeted search heads for a target using a weighted A* score. step moves a state machine
 * from LOADING through SEARCHING to READY, LIMITED or NO_GROUND. Along the way it fills the
 * reached nodes, parent links and frontier that the route, containment and site queries later
 * read. Every terrain read is recorded as a dependency, and the static block and chunk callbacks
 * flag registered searches invalid when watched terrain changes, so callers must check valid() and
 * rebuild. Each instance registers with its level on construction and must be closed to
 * unregister.
 */
package minelio.hundred_years_war.main.entity.pathing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.utils.CavalryMountToggleable;

/** Incremental, footprint-aware deployment search over loaded terrain. */
public final class DeploymentSearch implements AutoCloseable {
    // WeakHashMap avoids retaining unloaded server levels.
    private static final java.util.Map<net.minecraft.server.level.ServerLevel, java.util.Set<DeploymentSearch>> WATCHERS = new java.util.WeakHashMap<>();
    private final net.minecraft.server.level.ServerLevel level;
    private final List<BaseCombatEntity> members;
    private MarchTraversalProfile reuseProfile;
    /**
     * True while at least one search is registered for the level, because close removes the
     * level's key once its set is empty.
     */
    static boolean watching(net.minecraft.server.level.ServerLevel level) { return WATCHERS.containsKey(level); }

    /**
     * LOADING lasts until the region and seed exist. SEARCHING lasts while the frontier drains.
     * READY means an area frontier is exhausted or the target surface was reached. LIMITED means
     * the region could not be built, a targeted search ran dry, or 40000 nodes were expanded.
     * NO_GROUND means no seed was found. The last three states make step() do nothing.
     */
    public enum State { LOADING, SEARCHING, READY, LIMITED, NO_GROUND }

    private final Vec3 origin;
    private final Vec3 target;
    private final int width;
    private final int height;
    /**
     * Inclusive anchor bounds enforced by allowed(); minY and maxY are also clamped so the full
     * footprint height stays inside the build limits.
     */
    private final int minX;
    private final int maxX;
    private final int minZ;
    private final int maxZ;
    private final int minY;
    private final int maxY;
    /**
     * Every accepted node, keyed by its anchor; a cell is added once, so it is queued once, except
     * when resumeSiteDiscovery re-queues everything.
     */
    private final Map<BlockPos, Node> reached = new HashMap<>();
    /**
     * Costs are fixed when an entry is queued; in area searches each entry gets a fresh sequence
     * number, so the order is first-in first-out.
     */
    private final PriorityQueue<Entry> open = new PriorityQueue<>(Comparator.comparingDouble(Entry::cost));
    /**
     * Anchors already popped; its size is what step charges against the shared budget and what the
     * 40000-node cap counts.
     */
    private final Set<BlockPos> expanded = new HashSet<>();
    /**
     * Scratch array filled by the evaluator on every call, which is why neighbors() copies the
     * used part out.
     */
    private final Node[] neighborBuffer = new Node[32];
    /**
     * Neighbor lists cached per anchor; they are only valid for the current evaluator and are
     * cleared whenever it finishes.
     */
    private final Map<BlockPos, Node[]> adjacency = new HashMap<>();
    private MarchPathSearch.Evaluator evaluator;
    private State state = State.LOADING;
    private boolean invalidated;
    private boolean closed;
    private boolean siteGround;
    private boolean allowGateBreach;
    private java.util.function.BiPredicate<Vec3, Vec3> connectionFilter;
    /**
     * Reached anchor closest to the target, kept only for targeted searches by recordNearest.
     */
    private BlockPos nearestReached;
    private double nearestReachedDistance = Double.POSITIVE_INFINITY;
    /**
     * Monotonic counter used as the frontier score in area searches.
     */
    private long sequence;
    private boolean siteDiscovery;
    // Cached footprint answer for a reached position; reused only when the answer was marked cacheable.
    private record GroundAnswer(boolean cacheable, boolean standable) {}
    private final Map<BlockPos, GroundAnswer> siteGroundCache = new HashMap<>();
    private long groundHits, groundMisses;
    private String invalidationReason = "";
    private BlockPos invalidatedBlock;
    private String invalidatedStates = "";
    /**
     * Cells and chunks read by this search; blockChanged and chunkChanged consult it to decide
     * whether an edit concerns this search.
     */
    private final PathTerrainDependencies terrainDependencies = new PathTerrainDependencies();
    /**
     * Expanded anchors on the 4-block grid, queued for pollSiteCenters in expansion order.
     */
    private final Deque<BlockPos> discoveredCenters = new ArrayDeque<>();
    /**
     * Expanded columns packed as BlockPos longs with y fixed at 0, so every height of one x,z
     * column shares an entry.
     */
    private final Set<Long> discoveredColumns = new HashSet<>();
    /**
     * Chunks that loaded() found present; if one drops below FULL, chunkChanged invalidates the
     * search.
     */
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet observedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /**
     * Center of the seed cell. Once non-null, a later LOADING step only rebuilds the evaluator and
     * does not seed again.
     */
    private Vec3 root;
    /**
     * Iterator over reached nodes that are re-queued one per budget unit after
     * resumeSiteDiscovery.
     */
    private Iterator<Node> reopening;
    private boolean unavailableTerrain;
    // Vertical range of the seed probe for site-ground searches.
    private int seedVerticalRange = 48;
    private boolean initialPlacementPlan;
    /**
     * Expanded anchor on the target's surface; it is set only when a targeted search turns READY,
     * and routeFrom requires it.
     */
    private BlockPos reachedTarget;

    /** Keeps the search alive across terrain and gate changes; only cached ground answers are dropped. */
    public void useInitialPlacementPlan() { initialPlacementPlan = true; }
    /** Limits the seed probe to one block above and below the requested anchor. */
    public void useLocalSeedHeight() { seedVerticalRange = 1; }
    /** Restricts accepted search edges; must be set before the search starts. */
    public void restrictConnections(java.util.function.BiPredicate<Vec3, Vec3> filter) {
        // root is assigned by the first seeding step, so a non-null root means edges may already
        // have been accepted without the filter.
        if (root != null) throw new IllegalStateException("Connection policy must be set before search");
        this.connectionFilter = filter;
    }
    public void captureReuseProfile() { reuseProfile = MarchPathSearch.traversalProfile(members); }
    /**
     * Recomputes the profile and the footprint with the constructor's formulas, so a changed mount
     * state or clearance on any member makes the search no longer match.
     */
    public boolean matchesCurrentProfile() {
        return reuseProfile != null && reuseProfile.equals(MarchPathSearch.traversalProfile(members))
                && width == members.stream().mapToInt(e -> Math.max(GroupPathingManager.resolveClearanceWidth(e), mounted(e) ? 2 : 1)).max().orElse(1)
                && height == members.stream().mapToInt(e -> Math.max(GroupPathingManager.resolveClearanceHeight(e), mounted(e) ? 4 : 1)).max().orElse(2);
    }
    /**
     * Unlike contains, this does not require READY, so it also answers for cells reached during
     * SEARCHING.
     */
    public boolean reachesSurface(Vec3 position) { return valid() && root != null && reachedPosition(position) != null; }

    /**
     * 60 is also the minimum usable sample count of a site, so a finished area with fewer reached
     * cells cannot hold one.
     */
    public boolean tooSmallForSite() { return state == State.READY && reached.size() < 60; }

    // Parent links used to reconstruct routes between reached nodes.
    private final Map<BlockPos, BlockPos> parents = new HashMap<>();
    private List<AABB> gateObstacles = List.of();

    private record Entry(Node node, double cost) {}

    public DeploymentSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 origin, Vec3 target, int margin) {
        this(level, members, origin, target, margin, false);
    }

    /**
     * The footprint is the largest member clearance, raised to 2 wide and 4 tall for mounted
     * units; an empty member list yields 1 wide and 2 tall. The horizontal bounds box both anchors
     * plus margin: an origin anchor at x=10, a target at x=30 and margin 8 give minX=2 and
     * maxX=38.
     */
    public DeploymentSearch(ServerLevel level, List<BaseCombatEntity> members, Vec3 origin, Vec3 target, int margin, boolean siteGround) {
        this.siteGround = siteGround;
        this.level = level;
        this.members = List.copyOf(members);
        this.origin = origin; this.target = target;
        width = members.stream().mapToInt(e -> Math.max(GroupPathingManager.resolveClearanceWidth(e), mounted(e) ? 2 : 1)).max().orElse(1);
        height = members.stream().mapToInt(e -> Math.max(GroupPathingManager.resolveClearanceHeight(e), mounted(e) ? 4 : 1)).max().orElse(2);
        BlockPos from = anchor(origin);
        BlockPos to = target == null ? from : anchor(target);
        minX = Math.min(from.getX(), to.getX()) - margin; maxX = Math.max(from.getX(), to.getX()) + margin;
        minZ = Math.min(from.getZ(), to.getZ()) - margin; maxZ = Math.max(from.getZ(), to.getZ()) + margin;
        // Vertical reach is 48 for site-ground searches, 6 for other area searches and 24 for
        // targeted ones.
        int vertical = siteGround ? 48 : target == null ? 6 : 24;
        minY = Math.max(level.getMinBuildHeight() + 1, Math.min(from.getY(), to.getY()) - vertical);
        // Subtracting height + 1 keeps a footprint placed at maxY below the top of the world.
        maxY = Math.min(level.getMaxBuildHeight() - height - 1, Math.max(from.getY(), to.getY()) + vertical);
        // Registration happens immediately, so every constructed search must be closed even if it
        // is never stepped.
        WATCHERS.computeIfAbsent(level, ignored -> new java.util.HashSet<>()).add(this);
    }
    private static boolean mounted(BaseCombatEntity entity) { return entity instanceof CavalryMountToggleable c && c.isHorseEnabled(); }

    /** Standability test for a single unit using its mounted-aware clearance. */
    public static boolean isLoadedStandableNode(ServerLevel level, BaseCombatEntity unit, BlockPos point) {
        // Same footprint formula as the constructor, applied to one unit.
        int width = Math.max(GroupPathingManager.resolveClearanceWidth(unit), mounted(unit) ? 2 : 1);
        int height = Math.max(GroupPathingManager.resolveClearanceHeight(unit), mounted(unit) ? 4 : 1);
        return GroupPathingManager.isLoadedStandable(level, unit, point, width, height);
    }

    public static void blockChanged(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState before, net.minecraft.world.level.block.state.BlockState after) {
        java.util.Set<DeploymentSearch> searches = WATCHERS.get(level);
        if (searches == null) return;
        // Only searches that have a seed or have left LOADING are flagged; affectsNavigation is
        // evaluated lazily, at most once per call, and its answer is shared by every watching
        // search.
        Boolean changed = null;
        for (DeploymentSearch search : searches) if (search.valid() && (search.state != State.LOADING || search.root != null) && search.terrainDependencies.watches(pos)) {
            if (changed == null) changed = PathTerrainChange.affectsNavigation(level, pos, before, after);
            if (changed) {
                if (search.initialPlacementPlan) {
                    // Initial placement plans survive terrain edits; only cached ground answers are dropped.
                    search.siteGroundCache.clear();
                    continue;
                }
                search.invalidated = true; search.invalidationReason = "block_changed";
                search.invalidatedBlock = pos.immutable(); search.invalidatedStates = before + " -> " + after;
            }
        }
    }
    public static void chunkChanged(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.ChunkPos pos, net.minecraft.server.level.FullChunkStatus status) {
        java.util.Set<DeploymentSearch> searches = WATCHERS.get(level);
        if (searches == null) return;
        // A chunk reaching FULL only concerns NO_GROUND searches that depend on it but never saw
        // it loaded; they are invalidated so the caller builds a new search. Any lower status
        // invalidates every search that observed the chunk or depends on it.
        if (status.isOrAfter(net.minecraft.server.level.FullChunkStatus.FULL)) {
            // A watched chunk that finished loading after a failed seed probe may now provide ground.
            for (DeploymentSearch search : searches) if (search.valid() && search.state == State.NO_GROUND
                    && !search.observedChunks.contains(pos.toLong()) && search.terrainDependencies.watchesChunk(pos.toLong())) {
                search.invalidated = true; search.invalidationReason = "seed_chunk_available";
            }
            return;
        }
        for (DeploymentSearch search : searches) if (search.valid() && (search.observedChunks.contains(pos.toLong())
                || search.terrainDependencies.watchesChunk(pos.toLong()))) {
            search.invalidated = true; search.invalidationReason = "chunk_unloaded";
        }
    }
    private List<AABB> currentGateObstacles() {
        // Covers all anchor bounds plus one footprint, so obstacles touching a footprint at any
        // allowed anchor are included; obstacles reported by several members are kept once.
        AABB region = new AABB(minX, minY, minZ, maxX + width, maxY + height, maxZ + width);
        return members.stream().flatMap(member -> GateIndex.pathObstacles(member, region, allowGateBreach).stream()).distinct().toList();
    }

    /** Re-reads gate obstacles and reacts only when the set of obstacles changed. */
    public void refreshObstacles() {
        // Before seeding, the LOADING step reads obstacles fresh anyway, so there is nothing to
        // compare against.
        if (state == State.LOADING && root == null || !valid()) return;
        List<AABB> current = currentGateObstacles();
        // Compared as sets so obstacle order does not matter.
        if (new HashSet<>(gateObstacles).equals(new HashSet<>(current))) return;
        if (initialPlacementPlan) {
            gateObstacles = current;
            siteGroundCache.clear();
        } else { invalidated = true; invalidationReason = "gate_changed"; }
    }
    private boolean gateBlocks(Node from, Node to) {
        // The box spans both footprints and the space between them. For example, moving from
        // (0,64,0) to (1,65,0) with width 2 and height 4 tests x 0..3, y 64..69 and z 0..2.
        AABB swept = new AABB(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x) + width, Math.max(from.y, to.y) + height, Math.max(from.z, to.z) + width);
        return gateObstacles.stream().anyMatch(swept::intersects);
    }

    public void allowGateBreach() { allowGateBreach = true; }

    /** Records explored columns and grid-aligned site centers while searching; ground-area searches only. */
    public void enableSiteDiscovery() { if (target != null || !siteGround) throw new IllegalStateException("Site discovery requires a ground-area search"); siteDiscovery = true; }
    public int discoveredCount() { return reached.size(); }
    public int expandedCount() { return expanded.size(); }
    public int frontierSize() { return open.size(); }
    public long groundCacheHits() { return groundHits; }
    public long groundCacheMisses() { return groundMisses; }
    /**
     * The invalidation reason takes precedence; otherwise the state name is returned, prefixed
     * after close, for example closed_READY.
     */
    public String statusReason() { return invalidated ? invalidationReason : (closed ? "closed_" : "") + state.name(); }
    public BlockPos invalidatedBlock() { return invalidatedBlock; }
    public String invalidatedStates() { return invalidatedStates; }
    public int watchedTerrainChunks() { return terrainDependencies.size(); }
    public int watchedTerrainCells() { return terrainDependencies.cellCount(); }
    public boolean hasUnavailableTerrain() { return unavailableTerrain; }
    public boolean exploredColumn(BlockPos column) { return discoveredColumns.contains(BlockPos.asLong(column.getX(), 0, column.getZ())); }
    /** Returns up to limit discovered site centers that are still loaded. */
    public List<Vec3> pollSiteCenters(int limit) {
        List<Vec3> result = new ArrayList<>();
        // Centers whose chunks are no longer loaded are discarded for good rather than put back in
        // the queue.
        while (result.size() < limit && !discoveredCenters.isEmpty()) {
            BlockPos point = discoveredCenters.removeFirst();
            if (loaded(point)) result.add(center(point));
        }
        return result;
    }
    public boolean hasSiteCenters() { return !discoveredCenters.isEmpty(); }

    /** Stops discovery and marks the search ready, keeping the reached nodes. */
    public boolean freezeSiteDiscovery() {
        if (!siteDiscovery || !valid() || root == null || state != State.SEARCHING && state != State.READY) return false;
        // Only the frontier and queued centers are dropped; reached nodes and parents remain, so
        // route and standability queries keep working.
        state = State.READY;
        open.clear(); discoveredCenters.clear(); siteGroundCache.clear();
        finishEvaluator();
        return true;
    }

    /** Re-queues all reached nodes so discovery continues from the existing graph. */
    public void resumeSiteDiscovery() {
        if (!siteDiscovery || !valid() || state != State.READY || root == null) return;
        // Going back to LOADING makes the next step rebuild the region, gate obstacles and
        // evaluator while skipping seeding, since root is set. Clearing expanded lets every
        // reached node expand again, and neighbors that are already reached are still skipped, so
        // parent links are not rewritten.
        finishEvaluator();
        expanded.clear(); open.clear();
        reopening = reached.values().iterator();
        siteGroundCache.clear();
        unavailableTerrain = false;
        state = State.LOADING;
    }

    /** One exact footprint answer for a loaded node; cacheable only when all touched environments are stable. */
    private boolean discoveredStandable(Vec3 position) {
        // Unlike standable(), this also answers while SEARCHING, so site probes can run during
        // discovery.
        if (!valid() || state != State.SEARCHING && state != State.READY) return false;
        BlockPos pos = reachedPosition(position);
        if (pos == null || !loaded(pos)) return false;
        GroundAnswer cached = siteGroundCache.get(pos);
        // An entry is reused only if it was cacheable; an uncacheable entry stays in the map and
        // forces a recomputation, counted as a miss, on every call.
        if (cached != null && cached.cacheable()) { groundHits++; return cached.standable(); }
        groundMisses++;
        // An uncacheable first answer is kept as is, so later calls recompute it.
        boolean cacheable = cached == null && SharedPathTerrainCache.stableDeploymentVolume(level, pos, width, height);
        boolean standable = hasDryGround(level, pos, width, height) && members.stream().allMatch(e -> GroupPathingManager.isLoadedStandable(level, e, pos, width, height));
        if (cached == null) siteGroundCache.put(pos, new GroundAnswer(cacheable, standable));
        return standable;
    }

    /** Starts an incremental coverage probe around a candidate site. */
    public SiteProbe probeSite(Vec3 position) { return new SiteProbe(position); }

    /**
     * Tallies a 9x9 grid in row-major cursor order. Indices 4..8 form the upper half on each axis,
     * so the quadrants hold 4x4, 5x4, 4x5 and 5x5 samples, which are the QUADRANT_TOTALS.
     */
    static final class SiteCoverage {
        private static final int[] QUADRANT_TOTALS = {16, 20, 20, 25};
        final int[] usableByQuadrant = new int[4];
        final int[] checkedByQuadrant = new int[4];
        int cursor, usable;
        void sample(boolean clear) {
            int x = cursor % 9, z = cursor / 9;
            int quadrant = (x >= 4 ? 1 : 0) + (z >= 4 ? 2 : 0);
            checkedByQuadrant[quadrant]++;
            if (clear) { usable++; usableByQuadrant[quadrant]++; }
            cursor++;
        }
        boolean accepted() { return usable >= 60 && usableByQuadrant[0] >= 8 && usableByQuadrant[1] >= 8 && usableByQuadrant[2] >= 8 && usableByQuadrant[3] >= 8; }
        /**
         * Gives up early once the remaining samples cannot meet a threshold. For example, 5 usable
         * after 30 samples leaves at most 5 + 51 = 56, which is below 60.
         */
        boolean impossible() {
            if (usable + 81 - cursor < 60) return true;
            for (int i = 0; i < 4; i++) if (usableByQuadrant[i] + QUADRANT_TOTALS[i] - checkedByQuadrant[i] < 8) return true;
            return false;
        }
    }

    /** Samples a 9x9 grid; needs 60 usable samples and at least 8 in each quadrant. */
    public final class SiteProbe {
        private final Vec3 position;
        private final SiteCoverage coverage = new SiteCoverage();
        /**
         * Reached-node count at the probe's first step; -1 until then.
         */
        private int startedNodes = -1;
        private boolean done, accepted;
        private SiteProbe(Vec3 position) { this.position = position; }
        public Vec3 position() { return position; }
        public int checkedSamples() { return coverage.cursor; }
        public int usableSamples() { return coverage.usable; }
        public boolean done() { return done; }
        public boolean accepted() { return done && accepted && DeploymentSearch.this.valid(); }
        /**
         * True when the search has reached more cells since this probe first stepped.
         */
        public boolean frontierAdvanced() { return startedNodes >= 0 && DeploymentSearch.this.reached.size() > startedNodes; }

        /**
         * Checks up to samples grid points before the deadline and returns how many were checked
         * in this call. The cursor maps to x and z offsets -8..8 in steps of two, and heights are
         * tried in the order 0,-1,1,-2,2,-3,3 until one is standable.
         */
        public int step(int samples, long deadline) {
            if (done) return 0;
            if (startedNodes < 0) startedNodes = DeploymentSearch.this.reached.size();
            // The center is rechecked on every call; if it is not standable the probe ends
            // rejected.
            if (!DeploymentSearch.this.valid() || !DeploymentSearch.this.discoveredStandable(position)) { done = true; return 0; }
            int before = coverage.cursor;
            while (coverage.cursor - before < samples && coverage.cursor < 81 && System.nanoTime() < deadline) {
                int x = coverage.cursor % 9 * 2 - 8, z = coverage.cursor / 9 * 2 - 8;
                boolean found = false;
                for (int offset = 0; offset < 7 && !found; offset++) {
                    int dy = offset == 0 ? 0 : offset % 2 == 1 ? -(offset + 1) / 2 : offset / 2;
                    found = DeploymentSearch.this.discoveredStandable(position.add(x, dy, z));
                }
                coverage.sample(found);
                // The probe ends as soon as the outcome is settled, so acceptance can come before
                // all 81 samples.
                if (coverage.accepted() || coverage.impossible() || coverage.cursor == 81) {
                    done = true; accepted = coverage.accepted(); break;
                }
            }
            return coverage.cursor - before;
        }
    }

    public State state() { return state; }
    public boolean valid() { return !closed && !invalidated; }
    public void appendReadDependencies(PathTerrainDependencies destination) { destination.include(terrainDependencies); }

    /** Watches the terrain inside the given bounds as a dependency of this search. */
    public void observeProofBounds(AABB bounds) {
        // Zero width and height register just the bounds themselves, with no extra footprint
        // clearance.
        terrainDependencies.observeConnection(new Vec3(bounds.minX, bounds.minY, bounds.minZ),
                new Vec3(bounds.maxX, bounds.maxY, bounds.maxZ), 0.0, 0.0);
    }
    public boolean area() { return target == null; }
    public Vec3 origin() { return origin; }
    public Vec3 root() { return root; }
    public Vec3 target() { return target; }
    public BlockPos anchor(Vec3 position) { return MarchPathSearch.anchor(position, width); }
    /**
     * Records the footprint as read, then returns its horizontal middle at floor height; anchor
     * (10,64,20) with width 2 gives x 11 and z 21.
     */
    public Vec3 center(BlockPos position) {
        terrainDependencies.observeFootprint(position, width, height);
        return new Vec3(position.getX() + width * .5, PathNodeSurfaceHelper.getFloorLevel(level, position, width), position.getZ() + width * .5);
    }

    /** Reports whether the target may be acceptable; cases with unloaded terrain pass. */
    public boolean targetMayPass(java.util.function.Predicate<Vec3> accepts) {
        if (target == null) return true;
        BlockPos goal = anchor(target);
        if (!loaded(goal)) return true;
        // Tries the goal, then one below, then one above. Out-of-bounds candidates are skipped,
        // and unloaded ones count as passing.
        for (int dy : new int[]{0, -1, 1}) {
            BlockPos point = goal.offset(0, dy, 0);
            if (!allowed(point)) continue;
            if (!loaded(point)) return true;
            if (sameSurface(point, goal) && accepts.test(center(point))) return true;
        }
        return false;
    }

    /**
     * Reading centers also records each loaded footprint as a dependency.
     */
    public List<Vec3> points() { return reached.keySet().stream().filter(this::loaded).map(this::center).toList(); }

    /** Route to the reached target; empty unless the search is valid and ready. */
    public List<Vec3> route() { return root == null ? List.of() : routeFrom(root); }
    public List<Vec3> routeFrom(Vec3 position) {
        // The start may be any reached cell on the same surface as position; the route follows the
        // recorded parent links toward reachedTarget.
        if (!valid() || state != State.READY || reachedTarget == null) return List.of();
        BlockPos start = reachedPosition(position); if (start == null) return List.of();
        return verifiedRoute(start, reachedTarget);
    }

    /** Route from the root to a reached position. */
    public List<Vec3> routeTo(Vec3 position) {
        // This works in any state once seeded, but it only uses the links recorded so far.
        if (!valid() || root == null || position == null) return List.of();
        BlockPos destination = reachedPosition(position);
        BlockPos start = reachedPosition(root);
        return start == null || destination == null ? List.of() : verifiedRoute(start, destination);
    }

    /** Route to the reached cell nearest to desired; equal distances are broken by position order. */
    public List<Vec3> closestVerifiedRoute(Vec3 desired) {
        if (!valid() || root == null || desired == null) return List.of();
        BlockPos start = reachedPosition(root), nearest = null;
        if (start == null) return List.of();
        // For the search's own target, the running nearest kept by recordNearest is used instead
        // of a full scan.
        if (target != null && target.equals(desired)) return nearestReached == null ? List.of() : verifiedRoute(start, nearestReached);
        double distance = Double.POSITIVE_INFINITY;
        for (BlockPos point : reached.keySet()) {
            if (!loaded(point)) continue;
            double candidate = center(point).distanceToSqr(desired);
            // Breaking ties by BlockPos order keeps the choice independent of hash iteration
            // order.
            if (candidate < distance || candidate == distance && (nearest == null || point.compareTo(nearest) < 0)) {
                distance = candidate; nearest = point;
            }
        }
        return nearest == null ? List.of() : verifiedRoute(start, nearest);
    }

    private List<Vec3> verifiedRoute(BlockPos start, BlockPos destination) {
        List<Vec3> result = new ArrayList<>();
        for (BlockPos node : routeNodes(parents, start, destination)) {
            // An unloaded node on the route invalidates the search.
            if (!loaded(node)) { invalidated = true; invalidationReason = "chunk_unloaded"; return List.of(); }
            result.add(center(node));
        }
        return result;
    }

    /** Joins closed-parent paths at their first meeting and rejects malformed cycles atomically. */
    static <T> List<T> routeNodes(Map<T, T> parents, T start, T target) {
        List<T> fromStart = new ArrayList<>(), fromTarget = new ArrayList<>();
        Map<T, Integer> ancestors = new HashMap<>();
        for (T node = start; node != null; node = parents.get(node)) {
            if (ancestors.putIfAbsent(node, fromStart.size()) != null) return List.of();
            fromStart.add(node);
        }
        Set<T> seen = new HashSet<>();
        for (T node = target; node != null; node = parents.get(node)) {
            if (!seen.add(node)) return List.of();
            Integer common = ancestors.get(node);
            if (common != null) {
                List<T> route = new ArrayList<>(fromStart.subList(0, common + 1));
                java.util.Collections.reverse(fromTarget);
                route.addAll(fromTarget);
                return route;
            }
            fromTarget.add(node);
        }
        return List.of();
    }
    /**
     * Accepts the exact anchor, then the cell above, then the cell below when it lies on the same
     * surface; otherwise it returns null.
     */
    private BlockPos reachedPosition(Vec3 position) {
        BlockPos pos = anchor(position);
        if (reached.containsKey(pos) && loaded(pos)) return pos;
        if (reached.containsKey(pos.above()) && sameSurface(pos, pos.above())) return pos.above();
        if (reached.containsKey(pos.below()) && sameSurface(pos, pos.below())) return pos.below();
        return null;
    }
    public boolean contains(Vec3 position) { return valid() && state == State.READY && reachedPosition(position) != null; }
    public boolean standable(Vec3 position) {
        if (!valid() || state != State.READY) return false;
        BlockPos pos = reachedPosition(position); return pos != null && loaded(pos) && hasDryGround(level, pos, width, height)
                && members.stream().allMatch(e -> GroupPathingManager.isLoadedStandable(level, e, pos, width, height));
    }

    /**
     * Requires support under the whole footprint and no fluid in any cell of the
     * width x width x height volume above it.
     */
    static boolean hasDryGround(BlockGetter terrain, BlockPos pos, int width, int height) {
        if (!PathSurfaceSupport.hasFootprintSupport(terrain, pos, width)) return false;
        for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) for (int y = 0; y < height; y++) if (!terrain.getFluidState(pos.offset(x, y, z)).isEmpty()) return false;
        return true;
    }

    /**
     * Checks a 9x9 grid around the center (two-block spacing, up to three blocks up or down):
     * at least 60 usable samples, at least 8 per quadrant, and a standable center.
     */
    public boolean fitsSite(Vec3 center) {
        int usable = 0;
        int[] quadrants = new int[4];
        for (int z = -8; z <= 8; z += 2) for (int x = -8; x <= 8; x += 2) {
            boolean found = false;
            for (int dy = -3; dy <= 3 && !found; dy++) found = standable(center.add(x, dy, z));
            if (found) {
                usable++;
                quadrants[(x >= 0 ? 1 : 0) + (z >= 0 ? 2 : 0)]++;
            }
        }
        // Same thresholds as SiteCoverage, with offset x>=0 matching grid index 4 or more, but
        // evaluated in one pass through standable(), so it can be true only for READY searches.
        return usable >= 60 && Arrays.stream(quadrants).allMatch(count -> count >= 8) && standable(center);
    }

    /** Alternating height offsets: 0, -1, 1, -2, 2, ... */
    static int seedHeightOffset(int index) { return index == 0 ? 0 : index % 2 == 1 ? -(index + 1) / 2 : index / 2; }
    private boolean sourceSeedConnected(BaseCombatEntity member, Vec3 seed) {
        // The world connection is checked only for actual-world sources; the naval connection must
        // hold in every case.
        return sourceSeedConnected(NavyGroundClearance.actualWorldSource(member, origin), () -> {
            // Connection is checked with this member's own traversal profile.
            MarchTraversalProfile profile = MarchPathSearch.traversalProfile(List.of(member));
            terrainDependencies.observeConnection(origin, seed, profile.physicalWidth(), profile.physicalHeight());
            return MarchStartConnection.connects(level, List.of(member), origin, seed,
                    profile.physicalWidth(), profile.physicalHeight(), profile.stepHeight(), profile.fallDistance());
        }, () -> NavyGroundClearance.sourceConnection(member, origin, seed));
    }

    static boolean sourceSeedConnected(boolean actualWorld, BooleanSupplier world, BooleanSupplier naval) {
        // The world check short-circuits, so the naval supplier runs only when the world check
        // passes or is skipped.
        return (!actualWorld || world.getAsBoolean()) && naval.getAsBoolean();
    }

    /**
     * Wraps one increment in the shared march budget. At least one node is charged even when
     * nothing was expanded, so loading and seeding steps still consume budget.
     */
    public void step(int budget, long deadline) {
        if (!valid() || state == State.READY || state == State.LIMITED || state == State.NO_GROUND) return;
        try (PathingBudget.Scope shared = PathingBudget.open(level, PathingBudget.Lane.MARCH)) {
            long cost = PathSearchPolicy.nodeCost(width, height); if (!shared.available()) return;
            int before = expanded.size();
            // Both the node count and the deadline are capped by what the shared scope allows.
            try { stepBudgeted(Math.min(budget, shared.capacity(cost)), Math.min(deadline, shared.deadline())); }
            finally { shared.charge(Math.max(1, expanded.size() - before), cost); }
        }
    }
    private void stepBudgeted(int budget, long deadline) {
        if (!valid() || state == State.READY || state == State.LIMITED || state == State.NO_GROUND) return;
        if (state == State.LOADING) {
            BlockPos source = anchor(origin);
            // The region is padded 16 blocks horizontally beyond the footprint bounds, and its
            // node limit is 1024.
            LoadedPathRegion region = LoadedPathRegion.create(level, new BlockPos(minX - 16, minY, minZ - 16),
                    new BlockPos(maxX + width + 16, maxY, maxZ + width + 16), source, 1024);
            // Without a loadable region the search stops as LIMITED; it is not retried.
            if (region == null) { state = State.LIMITED; return; }
            region.observeReads(terrainDependencies::observe, () -> unavailableTerrain = true);
            gateObstacles = currentGateObstacles();
            evaluator = new MarchPathSearch.Evaluator(level, members, width, height, width, Set.of());
            evaluator.observeTerrain(terrainDependencies);
            evaluator.setAllowGateBreach(allowGateBreach);
            // members.get(0) requires at least one member at this point.
            evaluator.prepare(region, members.get(0));
            if (root == null) {
                BlockPos requested = anchor(origin), seed = null; double distance = Double.MAX_VALUE;
                // Site-ground searches probe only the anchor's own column across seedVerticalRange
                // heights. Other searches accept the anchor or an adjacent cell, since distSqr of
                // at most 1 leaves only the anchor and its six face neighbours.
                int horizontal = siteGround ? 0 : 2, vertical = siteGround ? seedVerticalRange : 2;
                for (int x = -horizontal; x <= horizontal; x++) for (int z = -horizontal; z <= horizontal; z++) for (int offset = 0; offset <= vertical * 2; offset++) {
                    int y = seedHeightOffset(offset);
                    BlockPos candidate = requested.offset(x, y, z); double d = candidate.distSqr(requested);
                    // A seed must be in bounds and loaded, standable for every member, and
                    // connected to each member's source; site-ground seeds also need dry ground.
                    if ((siteGround ? x == 0 && z == 0 : d <= 1.0) && d < distance && allowed(candidate) && loaded(candidate) && (!siteGround || hasDryGround(level, candidate, width, height)) && members.stream().allMatch(e -> GroupPathingManager.isLoadedStandable(level, e, candidate, width, height)
                            && sourceSeedConnected(e, center(candidate)))) {
                        seed = candidate; distance = d;
                        // Offsets alternate outward, so the first hit in the column is the
                        // nearest; ties in other searches keep the first candidate found because
                        // the comparison is strict.
                        if (siteGround) break;
                    }
                }
                if (seed == null) {
                    // The chunkChanged callback can later revive a NO_GROUND search when a watched
                    // chunk finishes loading.
                    state = State.NO_GROUND;
                    finishEvaluator();
                    return;
                }
                root = center(seed);
                Node node = evaluator.seed(seed);
                reached.put(seed, node); recordNearest(seed);
                open.add(new Entry(node, score(node)));
            }
            state = State.SEARCHING;
        }

        // Each loop pass uses one budget unit, whether it re-queues a node, skips a duplicate or
        // expands one.
        for (int n = 0; n < budget && System.nanoTime() < deadline; n++) {
            if (reopening != null) {
                if (!reopening.hasNext()) reopening = null;
                else { Node node = reopening.next(); open.add(new Entry(node, score(node))); continue; }
            }
            if (open.isEmpty()) {
                // An empty frontier completes an area search but means the target is unreachable
                // within bounds.
                state = target == null ? State.READY : State.LIMITED;
                finishEvaluator();
                return;
            }
            Node current = open.remove().node();
            // Re-queued nodes can appear more than once; only the first pop is expanded.
            if (!expanded.add(current.asBlockPos())) continue;
            if (siteDiscovery) {
                BlockPos point = current.asBlockPos();
                discoveredColumns.add(BlockPos.asLong(point.getX(), 0, point.getZ()));
                // Every fourth column in x and z becomes a candidate site center.
                if (Math.floorMod(point.getX(), 4) == 0 && Math.floorMod(point.getZ(), 4) == 0) discoveredCenters.addLast(point);
            }
            // The target counts as reached when the popped cell is on the same surface as the
            // target anchor, not only when it is equal to it.
            if (target != null && sameSurface(current.asBlockPos(), anchor(target))) { reachedTarget = current.asBlockPos(); state = State.READY; finishEvaluator(); return; }
            if (expanded.size() >= 40000) {
                state = State.LIMITED;
                finishEvaluator();
                return;
            }
            for (Node next : neighbors(current)) {
                // Skips cells out of bounds or already reached, and edges whose swept footprint
                // touches a gate obstacle.
                if (next == null || !allowed(next.asBlockPos()) || reached.containsKey(next.asBlockPos()) || gateBlocks(current, next)) continue;
                // The evaluator can emit one-way drops; only edges that can be walked back are accepted.
                boolean returns = false;
                for (Node back : neighbors(next)) if (back != null && sameSurface(back.asBlockPos(), current.asBlockPos())) { returns = true; break; }
                if (!returns) continue;
                if (connectionFilter != null && !connectionFilter.test(center(current.asBlockPos()), center(next.asBlockPos()))) continue;
                reached.put(next.asBlockPos(), next);
                recordNearest(next.asBlockPos());
                parents.put(next.asBlockPos(), current.asBlockPos());
                // g is the parent's g plus the step length plus any positive cost malus; negative
                // maluses are ignored.
                next.g = current.g + current.distanceTo(next) + Math.max(0F, next.costMalus);
                open.add(new Entry(next, score(next)));
            }
        }
    }

    private boolean loaded(BlockPos pos) {
        terrainDependencies.observeFootprint(pos, width, height);
        // Chunks are checked from one block before the anchor to one past the footprint. For x=15
        // with width 2 that is x 14..17, which is chunks 0 and 1.
        for (int x = pos.getX() - 1 >> 4; x <= pos.getX() + width >> 4; x++) for (int z = pos.getZ() - 1 >> 4; z <= pos.getZ() + width >> 4; z++) {
            // Any missing chunk marks terrain as unavailable and aborts the check.
            if (level.getChunkSource().getChunkNow(x, z) == null) { unavailableTerrain = true; return false; }
            observedChunks.add(ChunkPos.asLong(x, z));
        }
        return true;
    }
    /**
     * Both cells must be loaded before the surface comparison is attempted.
     */
    private boolean sameSurface(BlockPos first, BlockPos second) { return loaded(first) && loaded(second) && (first.equals(second) || PathNodeSurfaceHelper.sameSurface(level, first, second, width)); }

    private Node[] neighbors(Node node) {
        terrainDependencies.observeFootprint(node.asBlockPos(), width, height);
        // The cached array is a copy sized to the count, so later calls that reuse neighborBuffer
        // cannot change it.
        return adjacency.computeIfAbsent(node.asBlockPos(), ignored -> {
            int count = evaluator.getNeighbors(neighborBuffer, node);
            return Arrays.copyOf(neighborBuffer, count);
        });
    }

    private void recordNearest(BlockPos point) {
        if (target == null) return;
        double distance = center(point).distanceToSqr(target);
        // Ties go to the smaller BlockPos, the same rule closestVerifiedRoute uses.
        if (distance < nearestReachedDistance || distance == nearestReachedDistance && (nearestReached == null || point.compareTo(nearestReached) < 0)) {
            nearestReached = point; nearestReachedDistance = distance;
        }
    }

    /** Area searches expand in discovery order; targeted searches use a weighted A* score. */
    private double score(Node node) {
        // The distance is weighted by 1.25, trading optimality for speed; for example, g 10 with 8
        // blocks left scores 20.
        return target == null ? sequence++ : node.g + center(node.asBlockPos()).distanceTo(target) * 1.25;
    }

    /**
     * The world border is checked too, so cells inside the bounds but outside the border are never
     * reached.
     */
    private boolean allowed(BlockPos pos) { return pos.getX() >= minX && pos.getX() <= maxX && pos.getZ() >= minZ && pos.getZ() <= maxZ && pos.getY() >= minY && pos.getY() <= maxY && level.getWorldBorder().isWithinBounds(pos); }
    /**
     * Clearing adjacency is needed because cached neighbors belong to the evaluator being
     * released.
     */
    private void finishEvaluator() { if (evaluator != null) { evaluator.done(); evaluator = null; } adjacency.clear(); }
    @Override public void close() {
        // Safe to call twice; the second call returns at once. The level entry is dropped when its
        // last search unregisters.
        if (closed) return; closed = true; finishEvaluator(); siteGroundCache.clear();
        var set = WATCHERS.get(level); if (set != null) { set.remove(this); if (set.isEmpty()) WATCHERS.remove(level); }
    }
}
