/*
 * Plans and follows routes for ships that float on the water surface, on top of the game's
 * PathNavigation. A move request records the target and queues a Search on a per-level Scheduler.
 * Each tick, tickWorld lets pump spend a shared node budget on queued searches: first a
 * straight-line probe, then a best-first search over eight-direction surface steps that
 * SurfaceQuery checks against water height, block collision, world border and other ships.
 * Finished routes are joined to the ship's live position, installed as a SurfacePath and cached
 * per level, so ships with the same profile and route group can reuse them; block and chunk
 * changes evict cached routes and flag nearby searches. tick() steers toward the next node, runs a
 * short local PathFinder search as a fallback while a long search is pending, and starts
 * continuation searches when a partial route runs low; caller-owned approach and column-step
 * constraints veto segments and force replanning.
 */
package minelio.hundred_years_war.main.entity.navigation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;
import net.minecraft.world.level.pathfinder.Target;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.navy.AbstractGalleyEntity;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyBlockCollisionQuery;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConnections;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyConvoy;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyShipMotion;
import minelio.hundred_years_war.main.entity.pathing.ExhaustedPathResult;
import minelio.hundred_years_war.main.entity.pathing.PathSearchFootprint;
import minelio.hundred_years_war.main.entity.pathing.PathSearchPolicy;
import minelio.hundred_years_war.main.entity.pathing.PathSearchTrace;
import minelio.hundred_years_war.main.entity.pathing.PathTerrainDependencies;
import minelio.hundred_years_war.main.entity.pathing.PathingBudget;
import minelio.hundred_years_war.main.utils.HywLogger;

public final class SurfaceShipNavigation
extends PathNavigation {
    /**
     * Largest rise or drop allowed between neighbouring surface samples.
     */
    public static final double STEP_HEIGHT = 1.001;
    /**
     * Node cap of a fresh search (Search.limit).
     */
    private static final int SEARCH_LIMIT = 8192;
    /**
     * Horizontal radius of a fresh search around its start (Search.radius); invalidateArea uses it
     * to decide which pending searches a block change touches.
     */
    private static final int SEARCH_RADIUS = 192;
    /**
     * Per-ship step slice; pump uses it so that no single ship can use more than 16 steps per turn
     * in the queue.
     */
    private static final int SLICE = 16;
    private static final int LOCAL_DISTANCE = 12;
    private static final int CACHE_LIMIT = 32;
    /**
     * Length of the straight-line probe for normal searches (advanceSearch).
     */
    private static final int SEGMENT_DISTANCE = 80;
    private static final int DETOUR_SEGMENT_DISTANCE = 32;
    private static final double WAYPOINT_DISTANCE = 0.0001;
    /**
     * One Scheduler per level. Weak keys let the scheduler of an unloaded level be collected, and
     * clearAll empties the map.
     */
    private static final Map<Level, Scheduler> SCHEDULERS = new WeakHashMap<Level, Scheduler>();
    /**
     * Four axis steps followed by four diagonals. The order matters: surfaceStart takes the first
     * neighbour that connects, and neighbour expansion offers candidates in this order.
     */
    private static final int[][] DIRECTIONS = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * Block target of the current request. It is null after stop, and most planning paths return
     * early while it is null.
     */
    private BlockPos shipTarget;
    /**
     * Follow target that arrived while a non-strict search was running. It is applied when the
     * search finishes or when tick sees that nothing is pending.
     */
    private BlockPos queuedFollowTarget;
    /**
     * Ships that share a group may reuse each other's cached routes to targets within 16 blocks,
     * and may wait on a search that another ship in the group started earlier (see hasProducer).
     */
    private UUID routeGroup;
    /**
     * Optional veto on each steering target. Only the owner that installed it can clear it, and
     * the check uses object identity.
     */
    private Predicate<Vec3> columnStepConstraint;
    private Object columnStepOwner;
    /**
     * Caller-owned constraint on every segment from one point to the next. While it is active,
     * route caching and reuse are disabled.
     */
    private final SurfaceApproachConstraint<Vec3> approach = new SurfaceApproachConstraint();
    /**
     * Set when the approach constraint changes while a target is being installed; tick then
     * enqueues a fresh search from the current position.
     */
    private boolean approachReplanPending;
    /**
     * Earliest game tick for the next cache lookup in advanceSearch, throttled to one lookup every
     * 10 ticks.
     */
    private long nextReuse;

    public void setApproachConstraint(Object owner, Object revisionToken, BiPredicate<Vec3, Vec3> permits) {
        // Two-argument form: the revision token also serves as the environment key.
        this.setApproachConstraint(owner, revisionToken, revisionToken, permits);
    }

    /**
     * A changed constraint forces a full replan. A change of environment only lifts a failure
     * pause and allows an immediate retry.
     */
    public void setApproachConstraint(Object owner, Object revisionToken, Object environmentKey, BiPredicate<Vec3, Vec3> permits) {
        if (permits == null) {
            this.clearApproachConstraint(owner);
            return;
        }
        // Read before update, because update stores the new key and a later comparison would
        // always report no change.
        boolean environmentChanged = !this.approach.sameEnvironment(environmentKey);
        // update returns true when the constraint itself changed; that drops the current search
        // and route.
        if (this.approach.update(owner, revisionToken, environmentKey, permits)) {
            this.resetApproachPlanning(true);
        } else if (environmentChanged) {
            boolean paused = this.failure != null;
            this.clearFailure();
            this.retryAfter = 0L;
            this.nextLocalSearch = 0L;
            // A search that had stopped on a failure and left nothing pending must be restarted by
            // tick, since clearing the failure alone does not queue work.
            if (paused && this.pending == null && this.shipTarget != null && this.installWhenReady) {
                this.approachReplanPending = true;
                this.localFallback = !this.strict && (this.path == null || this.path.isDone());
            }
        }
    }

    public void clearApproachConstraint(Object owner) {
        // clear reports whether it removed anything for this owner; planning is reset only then,
        // and the current route is kept.
        if (this.approach.clear(owner)) {
            this.resetApproachPlanning(false);
        }
    }

    private boolean permitsApproach(Vec3 from, Vec3 to) {
        return this.approach.permits(from, to);
    }

    /**
     * checkShips decides whether NavyShipMotion clearance against other vessels is part of each
     * connection. The approach predicate is attached only while a constraint is active.
     */
    private SurfaceQuery routeQuery(boolean checkShips) {
        SurfaceQuery query = new SurfaceQuery(this.level, this.mob, checkShips);
        if (this.approach.active()) {
            query.approach = this::permitsApproach;
        }
        return query;
    }

    private boolean approachRouteValid(Path route) {
        // With no constraint, no route or a finished route, there is nothing to veto.
        if (!this.approach.active() || route == null || route.isDone()) {
            return true;
        }
        // Walks the remaining hops starting from the ship itself, so the first leg from the ship
        // to the next node is checked too.
        Vec3 previous = this.mob.position();
        for (int i = route.getNextNodeIndex(); i < route.getNodeCount(); ++i) {
            Vec3 next = this.nodeCenter(route, i);
            if (!this.permitsApproach(previous, next)) {
                return false;
            }
            previous = next;
        }
        return true;
    }

    private void resetApproachPlanning(boolean discardRoute) {
        // cancelSearch clears installWhenReady and completion, so both are saved here and restored
        // after it.
        boolean installing = this.installWhenReady;
        Runnable callback = this.completion;
        this.clearFailure();
        this.cancelSearch();
        this.installWhenReady = installing;
        this.completion = callback;
        this.retryAfter = 0L;
        this.nextLocalSearch = 0L;
        this.nextLookAhead = 0L;
        // Discarding the route also parks the ship: the wanted position becomes its own position
        // at speed 0, and forward input is zeroed.
        if (discardRoute) {
            this.generatedPath = null;
            this.path = null;
            this.debugRoute = List.of();
            this.mob.getMoveControl().setWantedPosition(this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.0);
            this.mob.setSpeed(0.0f);
            this.mob.setZza(0.0f);
        }
        // Local fallback is allowed again only for non-strict requests that have no live route
        // left to follow.
        this.localFallback = !this.strict && (this.path == null || this.path.isDone());
        // tick turns this flag into a new search once nothing is pending.
        this.approachReplanPending = this.shipTarget != null && installing;
    }

    public void setColumnStepConstraint(Object owner, Predicate<Vec3> constraint) {
        // A null constraint acts as a clear for this owner.
        if (constraint == null) {
            this.clearColumnStepConstraint(owner);
            return;
        }
        // A later owner replaces an earlier one without notice; the owner must not be null.
        this.columnStepOwner = Objects.requireNonNull(owner);
        this.columnStepConstraint = constraint;
    }

    public void clearColumnStepConstraint(Object owner) {
        // Identity comparison: only the exact owner object that installed the constraint can
        // remove it.
        if (this.columnStepOwner == owner) {
            this.columnStepOwner = null;
            this.columnStepConstraint = null;
        }
    }
    /**
     * Cached routes whose connector search failed. tryReuse skips them until the next target
     * change. The set uses identity, because records compare by content.
     */
    private final Set<CachedRoute> rejectedRoutes = Collections.newSetFromMap(new IdentityHashMap());
    /**
     * Last route that planning produced. moveTo(Path) installs a proposed path directly only when
     * it is this same object.
     */
    private Path generatedPath;
    /**
     * Whole polyline of the current plan, including any continuation prefix. Debug rendering draws
     * it, and a new continuation search captures it as its prefix.
     */
    private List<Vec3> debugRoute = List.of();
    private Search pending;
    /**
     * Learns how long searches take (observe) and turns planning speed into the remaining distance
     * at which a continuation search should start.
     */
    private final SurfaceRouteReserve reserve = new SurfaceRouteReserve();
    /**
     * Whether results of finished searches become the live path. cancelSearch clears it, so
     * callers set it again after cancelling.
     */
    private boolean installWhenReady;
    /**
     * Require-reach mode. Strict results are installed only when they reach the target, and strict
     * mode also disables local fallback, windowed partial results, cache reuse and preview
     * publishing.
     */
    private boolean strict;
    /**
     * Run exactly once, when the pending search finishes or fails. cancelSearch drops it without
     * running it.
     */
    private Runnable completion;
    /**
     * Earliest game tick at which a new search for the same target may start.
     */
    private long retryAfter;
    private long nextStateLog;
    private long nextMotionLog;
    private long nextLookAhead;
    /**
     * Counts consecutive blocked moves; the fifth one drops the route (see movementBlocked).
     */
    private int terrainBlockedTicks;
    /**
     * While true, a short local PathFinder route drives the ship while the long search is still
     * running.
     */
    private boolean localFallback;
    private long nextLocalSearch;
    /**
     * Failure watch of a search that ended without reaching its target. While it stays valid,
     * searches for the same target and profile are paused.
     */
    private ExhaustedPathResult failure;
    private BlockPos failedTarget;
    private Profile failedProfile;
    /**
     * Where the ship stood when the failed search started, so that a later move away from there
     * can lift the pause.
     */
    private Vec3 failedExecutionOrigin;
    private long failureCheck;

    private boolean searchPaused() {
        boolean nextOriginChanged;
        // Returns true only while a recorded failure still applies. The checks run in order: a new
        // origin, then a changed target or profile, then revalidation at most every 20 ticks.
        if (this.failure == null || this.shipTarget == null) {
            return false;
        }
        // A new search would start at the end of the live route, or at the ship when there is no
        // live route; the failure watch decides whether that position is new.
        Vec3 nextOrigin = this.path == null || this.path.isDone() ? this.mob.position() : this.nodeCenter(this.path.getNodeCount() - 1);
        nextOriginChanged = PathSearchPolicy.newOrigin(this.failedExecutionOrigin, this.mob.position());
        // Leaving the failed origin lifts the pause and also removes the retry delay, so a search
        // can start on this tick.
        if (nextOriginChanged && this.failure.hasNewOrigin(BlockPos.containing(nextOrigin))) {
            this.clearFailure();
            this.retryAfter = 0L;
            return false;
        }
        // A different target or ship profile makes the old failure irrelevant.
        if (!Objects.equals(this.failedTarget, this.shipTarget) || !Objects.equals(this.failedProfile, this.profile())) {
            this.clearFailure();
            return false;
        }
        if (!this.failure.valid() || this.level.getGameTime() >= this.failureCheck) {
            // Revalidation is throttled to once per 20 ticks, unless the watch already reports
            // itself invalid.
            this.failureCheck = this.level.getGameTime() + 20L;
            List requesters = this.mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of();
            if (!this.failure.validFor(requesters)) {
                this.clearFailure();
                this.retryAfter = 0L;
                return false;
            }
        }
        return true;
    }

    private void clearFailure() {
        // The watch is closed before it is dropped, so its resources are released before the
        // references go.
        if (this.failure != null) {
            this.failure.close();
        }
        this.failure = null;
        this.failedTarget = null;
        this.failedProfile = null;
    }

    public SurfaceShipNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    protected PathFinder createPathFinder(int count) {
        // Vanilla pathfinder on a swim evaluator with breaching disabled. The surface searches in
        // this class use their own frontier and LocalEvaluator instead.
        this.nodeEvaluator = new SwimNodeEvaluator(false);
        return new PathFinder(this.nodeEvaluator, count);
    }

    public static double surface(Level level, double x, double feetY, double z) {
        // Surface within one step (1.001) of the feet height at this column, or NaN.
        return SurfaceShipNavigation.surfaceNear(level, x, feetY, z, STEP_HEIGHT);
    }

    // Top of the water column closest to feetY within range, or NaN if none or the chunk is not loaded.
    private static double surfaceNear(Level level, double x, double feetY, double z, double range) {
        // Returns the top of the water column closest to feetY within range, or NaN if there is
        // none or the chunk is not loaded. Only a chunk that is already loaded is read; nothing
        // here loads chunks.
        int bx = Mth.floor(x);
        int bz = Mth.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) {
            return Double.NaN;
        }
        double best = Double.NaN;
        double distance = Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans downward from floor(feetY + range) to one block below floor(feetY - range). For
        // example, feetY 62.0 with range 1.001 scans y = 63, 62, 61 and 60.
        for (int y = Mth.floor(feetY + range); y >= Mth.floor(feetY - range) - 1; --y) {
            pos.set(bx, y, bz);
            FluidState fluid = chunk.getFluidState(pos);
            // Only the topmost water block of a column counts; a block with water above it is not
            // the surface.
            if (!fluid.is(FluidTags.WATER) || chunk.getFluidState(pos.above()).is(FluidTags.WATER)) continue;
            // Surface height is the block's y plus the fluid's height within it. A source block
            // reports close to a full block, so it sits near y + 1.
            double height = (double)y + (double)fluid.getHeight(level, pos);
            double delta = Math.abs(height - feetY);
            // The comparison is strict, so on a tie the higher surface, which the downward scan
            // finds first, wins.
            if (delta > range || !(delta < distance)) continue;
            best = height;
            distance = delta;
        }
        return best;
    }

    public static double surface(Level level, Mob ship, double x, double feetY, double z) {
        // The ship argument plays no part here; the result is the same as the plain surface
        // lookup.
        return SurfaceShipNavigation.surface(level, x, feetY, z);
    }

    public static boolean fits(Level level, Mob ship, double x, double feetY, double z) {
        // Uses a query that also checks other ships, so a galley only fits where block collision
        // and vessel clearance both allow it.
        return Double.isFinite(new SurfaceQuery(level, ship).height(x, feetY, z));
    }

    public Vec3 commandTargetPosition(BlockPos target) {
        // Centres the target on the ship's node grid. Ships whose ceil(width) is odd sit on block
        // centres (offset 0.5), and even ones sit on block corners (offset 0). For example, width
        // 3.0 gives offset 0.5 and width 1.4 gives offset 0.
        return new Vec3(target.getX() + this.nodeOffset(), target.getY(), target.getZ() + this.nodeOffset());
    }

    public BlockPos resolveCommandTarget(BlockPos target) {
        if (target == null) {
            return null;
        }
        // The target's Y is replaced by the floor of the surface height found near the ship's
        // current Y at that column. When no surface is found, the ship's own Y is used instead.
        Vec3 water = this.placementQuery().position(target, this.mob.getY());
        double representativeFeet = water == null ? this.mob.getY() : water.y;
        return new BlockPos(target.getX(), Mth.floor(representativeFeet), target.getZ());
    }

    public Vec3 currentCommandIntentPoint() {
        // Exact position of the next node, or null when there is no active route.
        return this.path == null || this.path.isDone() ? null : this.nodeCenter(this.path.getNextNodeIndex());
    }

    public PlacementQuery placementQuery() {
        // Each call builds a new query with empty caches and no ship clearance check.
        return new PlacementQuery(this.level, this.mob);
    }

    public PlacementQuery placementQuery(PathTerrainDependencies reads) {
        PlacementQuery result = this.placementQuery();
        // Attaches a recorder, so every height lookup also notes the terrain it depended on.
        result.query.reads = reads;
        return result;
    }

    /**
     * Answers placement questions on the same node grid and with the same surface rules as route
     * planning, but without checks against other ships.
     */
    public static final class PlacementQuery {
        private final SurfaceQuery query;
        private final double offset;

        private PlacementQuery(Level level, Mob ship) {
            this.query = new SurfaceQuery(level, ship, false);
            // Same parity rule as nodeOffset: half a block for odd rounded widths, otherwise zero.
            this.offset = (double)(Mth.ceil(ship.getBbWidth()) & 1) * 0.5;
        }

        public boolean loaded(BlockPos target) {
            // Every chunk under the ship's footprint at the target must be loaded. The boxes
            // shrink by 1e-7 so that an edge lying exactly on a chunk border does not pull in the
            // neighbouring chunk.
            double x = target.getX() + this.offset;
            double z = target.getZ() + this.offset;
            double radius = this.query.ship.getBbWidth() * 0.5 - 1.0E-7;
            AABB support = new AABB(x - radius, 0.0, z - radius, x + radius, 1.0, z + radius);
            AABB body = this.query.ship.getDimensions(this.query.ship.getPose()).makeBoundingBox(x, 0.0, z).deflate(1.0E-7);
            return NavyBlockCollisionQuery.hasLoadedChunks(this.query.level, body.minmax(support));
        }

        public boolean loaded(Vec3 from, BlockPos target) {
            double x = target.getX() + this.offset;
            double z = target.getZ() + this.offset;
            double radius = this.query.ship.getBbWidth() * 0.5;
            // Swept variant: covers the ship's footprint along the whole move from `from` to the
            // target cell.
            AABB support = new AABB(Math.min(from.x, x) - radius, 0.0, Math.min(from.z, z) - radius, Math.max(from.x, x) + radius, 1.0, Math.max(from.z, z) + radius);
            AABB body = this.query.ship.getDimensions(this.query.ship.getPose()).makeBoundingBox(from.x, 0.0, from.z).minmax(this.query.ship.getDimensions(this.query.ship.getPose()).makeBoundingBox(x, 0.0, z));
            return NavyBlockCollisionQuery.hasLoadedChunks(this.query.level, body.minmax(support));
        }

        @Nullable
        public Vec3 position(BlockPos target, double referenceY) {
            // Feet position on the surface at the target cell near referenceY, or null where the
            // ship cannot float there.
            double x = target.getX() + this.offset;
            double z = target.getZ() + this.offset;
            double y = this.query.height(x, referenceY, z);
            return Double.isFinite(y) ? new Vec3(x, y, z) : null;
        }

        @Nullable
        public Vec3 connect(Vec3 from, BlockPos target) {
            return this.query.connection(from, new Vec3(target.getX() + this.offset, from.y, target.getZ() + this.offset));
        }

        @Nullable
        public Vec3 connect(Vec3 from, BlockPos target, PathingBudget.Scope work) {
            return this.query.connection(from, new Vec3(target.getX() + this.offset, from.y, target.getZ() + this.offset), work);
        }
    }

    public static double supportHeight(Level level, Mob ship, double x, double referenceY, double z) {
        // Same as the cached form below, but without a column cache.
        return SurfaceShipNavigation.supportHeight(level, ship, x, referenceY, z, null);
    }

    // Highest water surface under the ship's footprint; NaN if any column is dry or neighbouring columns differ by more than a step.
    private static double supportHeight(Level level, Mob ship, double x, double referenceY, double z, @Nullable Map<WaterColumn, Double> columns) {
        // Returns the highest water surface under the ship's footprint, or NaN if any column is
        // dry or two neighbouring columns differ by more than a step. The radius shrinks by 1e-7
        // so that an edge on a block border takes no extra column. For example, width 2 at x =
        // 10.0 covers columns 9 and 10, not 9 to 11.
        double radius = ship.getBbWidth() * 0.5 - 1.0E-7;
        int x0 = Mth.floor(x - radius);
        int x1 = Mth.floor(x + radius);
        int z0 = Mth.floor(z - radius);
        int z1 = Mth.floor(z + radius);
        int nz = z1 - z0 + 1;
        double[] heights = new double[(x1 - x0 + 1) * nz];
        double high = Double.NEGATIVE_INFINITY;
        // Each column searches a window widened by the ship's width, so one column may lie further
        // from referenceY than a step; the final check below still demands that the highest one be
        // within a step.
        double range = STEP_HEIGHT + Math.ceil(ship.getBbWidth());
        for (int bx = x0; bx <= x1; ++bx) {
            for (int bz = z0; bz <= z1; ++bz) {
                Double cached;
                // The key includes referenceY because surfaceNear picks the surface closest to it,
                // so different reference heights can give different answers.
                WaterColumn key = columns == null ? null : new WaterColumn(bx, bz, Double.doubleToLongBits(referenceY));
                // Each column is sampled at its block centre, and a cached NaN also counts as a
                // hit.
                double water = (cached = columns == null ? null : columns.get(key)) != null ? cached.doubleValue() : SurfaceShipNavigation.surfaceNear(level, bx + 0.5, referenceY, bz + 0.5, range);
                if (columns != null && cached == null) {
                    columns.put(key, water);
                }
                if (!Double.isFinite(water)) {
                    return Double.NaN;
                }
                // Row-major index: the neighbour along x is nz entries back, and the neighbour
                // along z is one entry back.
                int index = (bx - x0) * nz + bz - z0;
                // Neighbouring columns in either axis may differ by at most a step; otherwise the
                // ship would span a sudden change of level.
                if (bx > x0 && Math.abs(water - heights[index - nz]) > STEP_HEIGHT || bz > z0 && Math.abs(water - heights[index - 1]) > STEP_HEIGHT) {
                    return Double.NaN;
                }
                heights[index] = water;
                high = Math.max(high, water);
            }
        }
        // The ship rides on the highest column, and that column must be within a step of the
        // reference height.
        return Math.abs(high - referenceY) <= STEP_HEIGHT ? high : Double.NaN;
    }

    /**
     * Cache key for one column sampled at one exact reference height; the height is kept as its
     * raw bits.
     */
    private record WaterColumn(int x, int z, long referenceY) {
    }

    /**
     * Caches of short lifetime shared by all lookups of one planning pass. advance builds a new
     * one each game tick and invalidateArea discards it, so cached answers do not outlive terrain
     * changes for long.
     */
    private static final class SurfaceQuery {
        final Level level;
        final Mob ship;
        final NavyBlockCollisionQuery collisions;
        final Map<WaterColumn, Double> columns = new HashMap<WaterColumn, Double>();
        private record Sample(double x, double y, double z) {}

        /**
         * Heights without the vessel check, keyed by the exact sample point.
         */
        final Map<Sample, Double> clearHeights = new HashMap<Sample, Double>();
        /**
         * Block collision results by box; AABB equality is by coordinates, so identical sweeps are
         * only computed once.
         */
        final Map<AABB, Boolean> clearBoxes = new HashMap<AABB, Boolean>();
        final boolean checkShips;
        /**
         * Optional veto on a whole segment; it is set only when the navigation has an active
         * approach constraint.
         */
        BiPredicate<Vec3, Vec3> approach;
        /**
         * Optional recorder of terrain reads. When it is set, every uncached height lookup reports
         * the span it depended on.
         */
        PathTerrainDependencies reads;

        boolean clear(AABB box) {
            return this.clearBoxes.computeIfAbsent(box, this.collisions::noCollision);
        }

        SurfaceQuery(Level level, Mob ship) {
            this(level, ship, true);
        }

        SurfaceQuery(Level level, Mob ship, boolean checkShips) {
            this.level = level;
            this.ship = ship;
            this.checkShips = checkShips;
            this.collisions = new NavyBlockCollisionQuery(level, ship);
        }

        double height(double x, double referenceY, double z) {
            return this.height(x, referenceY, z, this.checkShips);
        }

        double height(double x, double referenceY, double z, boolean vessels) {
            // Only answers without the vessel check are cached, because ship positions change
            // between lookups while terrain is assumed fixed within a pass.
            if (!vessels) {
                Sample key = new Sample(x, referenceY, z);
                Double cached = this.clearHeights.get(key);
                if (cached != null) {
                    return cached;
                }
                double answer = this.uncachedHeight(x, referenceY, z, false);
                this.clearHeights.put(key, answer);
                return answer;
            }
            return this.uncachedHeight(x, referenceY, z, true);
        }

        private double uncachedHeight(double x, double referenceY, double z, boolean vessels) {
            if (this.reads != null) {
                // Records a vertical span from below the lowest accepted surface to a step above
                // the reference height, at the ship's size, so later terrain changes there can
                // invalidate the result.
                this.reads.observeConnection(new Vec3(x, referenceY - STEP_HEIGHT - 2.0, z), new Vec3(x, referenceY + STEP_HEIGHT, z), this.ship.getBbWidth(), this.ship.getBbHeight());
            }
            double high = SurfaceShipNavigation.supportHeight(this.level, this.ship, x, referenceY, z, this.columns);
            if (!Double.isFinite(high)) {
                return Double.NaN;
            }
            // The body is placed on the surface and shrunk by 1e-7, so touching a neighbouring
            // block face does not count as a collision.
            AABB body = this.ship.getDimensions(this.ship.getPose()).makeBoundingBox(x, high, z).deflate(1.0E-7);
            // The body must lie inside the world border and be free of block collisions. When
            // vessels are checked and the ship is a galley, NavyShipMotion must also clear that
            // spot.
            return this.level.getWorldBorder().isWithinBounds(body) && this.clear(body) && (!vessels || !(this.ship instanceof AbstractGalleyEntity galley) || NavyShipMotion.clearAt(galley, new Vec3(x, high, z))) ? high : Double.NaN;
        }

        Vec3 connection(Vec3 from, Vec3 to) {
            return this.connection(from, to, null);
        }

        // Walks the straight segment in quarter-block steps along the water surface; returns the reached point or null if blocked.
        @Nullable
        Vec3 connection(Vec3 from, Vec3 to, @Nullable PathingBudget.Scope work) {
            // Walks the straight segment in quarter-block steps along the water surface and
            // returns the point reached, or null if blocked. The approach veto is tested first on
            // the whole intended segment.
            if (this.approach != null && !this.approach.test(from, to)) {
                return null;
            }
            // Quarter-block sampling. A 3-block move takes 12 samples and a one-block diagonal
            // takes ceil(1.414 × 4) = 6. Segments needing more than 32 samples, longer than 8
            // blocks, are rejected outright.
            int steps = Math.max(1, Mth.ceil(Math.hypot(to.x - from.x, to.z - from.z) * 4.0));
            if (steps > 32) {
                return null;
            }
            Vec3 previous = from;
            for (int i = 1; i <= steps; ++i) {
                double y;
                // Each sample charges 2 units of budget; running out returns null, exactly as a
                // blockage would.
                if (work != null && !work.take(2L)) {
                    return null;
                }
                double t = (double)i / (double)steps;
                double x = Mth.lerp(t, from.x, to.x);
                double z = Mth.lerp(t, from.z, to.z);
                // Each sample looks for the surface relative to the previous sample's height, so a
                // segment can follow the water up or down by at most one step per sample.
                if (!Double.isFinite(y = this.height(x, previous.y, z, false)) || Math.abs(y - previous.y) > STEP_HEIGHT) {
                    return null;
                }
                // Sweeps the body from the previous sample to this one at the higher of the two
                // heights, so the ship cannot slip under an overhang while it changes level.
                double top = Math.max(previous.y, y);
                AABB before = this.ship.getDimensions(this.ship.getPose()).makeBoundingBox(previous.x, top, previous.z);
                AABB after = this.ship.getDimensions(this.ship.getPose()).makeBoundingBox(x, top, z);
                if (!this.clear(before.minmax(after).deflate(1.0E-7))) {
                    return null;
                }
                previous = new Vec3(x, y, z);
            }
            // The last sample's y is the surface height found there and may differ from to.y, so
            // the veto is checked again against the point actually reached.
            if (this.approach != null && !previous.equals(to) && !this.approach.test(from, previous)) {
                return null;
            }
            // When vessels are checked on a galley, the whole segment must also be clear of other
            // ships.
            return this.checkShips && this.ship instanceof AbstractGalleyEntity && !NavyShipMotion.clearSegment((AbstractGalleyEntity)this.ship, from, previous) ? null : previous;
        }
    }

    public boolean canSailBetween(Vec3 from, Vec3 to) {
        // Unlike resolveMove, this also demands clearance from other vessels.
        return this.routeQuery(true).connection(from, to) != null;
    }

    @Nullable
    public Vec3 waterClearanceAt(Vec3 point) {
        // Zero-length connection: one sample at the same point. The result is that point lifted to
        // its surface height, or null if the ship does not fit there.
        return new SurfaceQuery(this.level, this.mob, false).connection(point, point);
    }

    @Nullable
    private Vec3 surfaceStart(SurfaceQuery query, Vec3 origin) {
        // Snaps the origin to the nearest node on the grid. With offset 0.5, x = 10.2 becomes
        // 10.5; with offset 0, x = 10.6 becomes 11.0.
        double offset = this.nodeOffset();
        double x = Mth.floor(origin.x - offset + 0.5) + offset;
        double z = Mth.floor(origin.z - offset + 0.5) + offset;
        double y = query.height(x, origin.y, z);
        Vec3 point = new Vec3(x, y, z);
        // The snapped point is used only if the ship can also sail from its exact position onto
        // it.
        Vec3 seed = Double.isFinite(y) && query.connection(origin, point) != null ? point : null;
        // Only with an active approach constraint does the start fall back to the first of the
        // eight neighbouring cells the ship can reach; otherwise a failed snap means no start.
        if (seed == null && this.approach.active()) {
            for (int[] direction : DIRECTIONS) {
                seed = query.connection(origin, new Vec3(x + direction[0], origin.y, z + direction[1]));
                if (seed == null) continue;
                return seed;
            }
            return null;
        }
        return seed;
    }

    private Path findLocalPath() {
        // Short vanilla PathFinder run over surface nodes that gives the ship something to follow
        // while the long search is queued. Strict requests, a paused failure and the 20-tick
        // throttle all skip it.
        if (this.strict || this.shipTarget == null || this.searchPaused() || this.level.getGameTime() < this.nextLocalSearch) {
            return null;
        }
        // Draws on the LOCAL lane of the shared budget; the scope is closed when the block ends.
        try (PathingBudget.Scope work = PathingBudget.open(this.level, PathingBudget.Lane.LOCAL);){
            if (!work.takeLocalCall()) {
                return null;
            }
            // The throttle is set before any early return, so a failed attempt still waits 20
            // ticks; budget exhaustion below shortens that to 5.
            this.nextLocalSearch = this.level.getGameTime() + 20L;
            BlockPos origin = this.mob.blockPosition();
            if (this.level.getChunkSource().getChunkNow(origin.getX() >> 4, origin.getZ() >> 4) == null) {
                return null;
            }
            LocalEvaluator evaluator = new LocalEvaluator(this.routeQuery(false), work);
            // Node cap between 2 and 256, scaled to how many 2-unit expansions the budget still
            // allows.
            int limit = Math.max(2, Math.min(256, work.capacity(2L)));
            Path raw;
            try {
                // The region covers only the origin block, but LocalEvaluator reads terrain
                // through its SurfaceQuery on the live level; the search range is 32 blocks.
                raw = new PathFinder(evaluator, limit).findPath(new PathNavigationRegion(this.level, origin, origin), this.mob, Set.of(this.shipTarget), 32.0f, 0, 1.0f);
            } finally {
                // done must run even if the search throws; it does nothing unless prepare ran.
                evaluator.done();
            }
            if (raw == null || raw.getNodeCount() < 2) {
                // A run that stopped for lack of budget is retried after 5 ticks instead of 20.
                if (!work.available()) {
                    this.nextLocalSearch = this.level.getGameTime() + 5L;
                }
                return null;
            }
            ArrayList<Vec3> points = new ArrayList<Vec3>();
            points.add(this.mob.position());
            for (int i = 0; i < raw.getNodeCount(); ++i) {
                // Vanilla nodes carry only block coordinates; the evaluator's map turns each back
                // into the exact surface point that was reached.
                Vec3 point = evaluator.positions.get(raw.getNode(i).asBlockPos());
                if (point == null) {
                    return null;
                }
                // Points closer than 1e-4 blocks to the previous one are skipped, so the route has
                // no zero-length legs.
                if (!(points.get(points.size() - 1).distanceToSqr(point) > 1.0E-8)) continue;
                points.add(point);
            }
            Vec3 end = points.get(points.size() - 1);
            // Counts as reached only when the last point lies horizontally on the centred command
            // target.
            boolean reached = SurfaceShipNavigation.horizontalDistanceSqr(end, this.commandTargetPosition(this.shipTarget)) < 1.0E-8;
            // Trims the route to where the ship is now and adds a connecting entry point when one
            // is needed.
            SurfacePath local = this.joinLive(new SurfacePath(points, this.shipTarget, reached), this.routeQuery(false));
            if (local == null) {
                return null;
            }
            if (!this.approachRouteValid(local)) {
                return null;
            }
            this.generatedPath = local;
            // Short routes that do not reach the target are refreshed after 5 ticks, because they
            // run out quickly.
            if (!reached && points.size() < 6) {
                this.nextLocalSearch = this.level.getGameTime() + 5L;
            }
            this.debugRoute = List.copyOf(points);
            this.debugState("vanilla-local-ready");
            return this.generatedPath;
        }
    }

    /**
     * Node evaluator for the local search. Nodes are keyed by the block that contains each exact
     * surface point, and neighbours are found with SurfaceQuery one-block connections from those
     * exact points.
     */
    private final class LocalEvaluator
    extends SwimNodeEvaluator {
        private final SurfaceQuery query;
        private final PathingBudget.Scope work;
        /**
         * Exact surface point for each node block; a later point in the same block replaces the
         * earlier one.
         */
        private final Map<BlockPos, Vec3> positions = new HashMap<BlockPos, Vec3>();
        private final Map<BlockPos, Node> surfaceNodes = new HashMap<BlockPos, Node>();
        /**
         * Guards done so that super.done only runs after a matching prepare.
         */
        private boolean prepared;

        LocalEvaluator(SurfaceQuery query, PathingBudget.Scope work) {
            super(false);
            this.query = query;
            this.work = work;
        }

        public void prepare(PathNavigationRegion region, Mob mob) {
            super.prepare(region, mob);
            this.prepared = true;
        }

        public void done() {
            if (!this.prepared) {
                return;
            }
            this.prepared = false;
            super.done();
        }

        private Node at(Vec3 point) {
            // The same block always maps to the same Node instance, which the path finder needs to
            // track open and closed state and costs.
            BlockPos key = BlockPos.containing(point);
            this.positions.put(key, point);
            return this.surfaceNodes.computeIfAbsent(key, pos -> new Node(pos.getX(), pos.getY(), pos.getZ()));
        }

        public Node getStart() {
            // Starts from the snapped surface point near the ship, or returns no start node when
            // the ship cannot be placed on the grid.
            Vec3 point = SurfaceShipNavigation.this.surfaceStart(this.query, SurfaceShipNavigation.this.mob.position());
            return point == null ? null : this.at(point);
        }

        public Target getTarget(double x, double y, double z) {
            return new Target(new Node(Mth.floor(x), Mth.floor(y), Mth.floor(z)));
        }

        public int getNeighbors(Node[] neighbors, Node current) {
            // Each expansion charges 2 units. When the budget is spent, the node reports no
            // neighbours and the search runs dry.
            if (!this.work.take(2L)) {
                return 0;
            }
            Vec3 from = this.positions.get(current.asBlockPos());
            int count = 0;
            for (int[] direction : DIRECTIONS) {
                if (!this.work.available()) break;
                // One-block steps from the exact position in all eight directions; a step may end
                // on a different surface level.
                Vec3 next = this.query.connection(from, from.add(direction[0], 0.0, direction[1]));
                if (next == null) continue;
                Node node = this.at(next);
                // Nodes the path finder has already closed are not offered again.
                if (node.closed) continue;
                neighbors[count++] = node;
            }
            return count;
        }
    }

    public boolean hasLoadedMovementArea(Vec3 from, Vec3 to) {
        // Every chunk under the swept body, widened by a step, must be loaded. On a server the
        // destination must also be entity-ticking, since otherwise the ship would stall there.
        AABB area = this.mob.getDimensions(this.mob.getPose()).makeBoundingBox(from).minmax(this.mob.getDimensions(this.mob.getPose()).makeBoundingBox(to)).inflate(STEP_HEIGHT);
        for (int x = Mth.floor(area.minX) >> 4; x <= Mth.floor(area.maxX) >> 4; ++x) {
            for (int z = Mth.floor(area.minZ) >> 4; z <= Mth.floor(area.maxZ) >> 4; ++z) {
                if (this.level.getChunkSource().getChunkNow(x, z) != null) continue;
                return false;
            }
        }
        return !(this.level instanceof ServerLevel) || ((ServerLevel)this.level).isPositionEntityTicking(BlockPos.containing(to));
    }

    @Nullable
    public Vec3 resolveMove(Vec3 from, Vec3 horizontal) {
        // Checks block terrain and the approach veto only, not other ships.
        return this.routeQuery(false).connection(from, from.add(horizontal));
    }

    public static void tickWorld(Level level) {
        // Call once per level tick. pump ignores repeated calls within the same game tick.
        Scheduler scheduler = SCHEDULERS.get(level);
        if (scheduler != null) {
            scheduler.pump(level);
        }
    }

    public static void invalidateBlock(Level level, BlockPos pos) {
        // Widened by one block, so that neighbouring columns whose surface checks read this block
        // are covered.
        SurfaceShipNavigation.invalidateArea(level, new AABB(pos).inflate(1.0));
    }

    public static void invalidateBlock(Level level, BlockPos pos, BlockState before, BlockState after) {
        // A change that keeps the fluid the same and leaves both states open water cannot alter
        // surface routes, so nothing is invalidated.
        if (before.getFluidState().equals(after.getFluidState()) && NavyBlockCollisionQuery.isOpenWater(before) && NavyBlockCollisionQuery.isOpenWater(after)) {
            return;
        }
        SurfaceShipNavigation.invalidateBlock(level, pos);
    }

    public static void invalidateChunk(Level level, ChunkPos pos) {
        // The full height of the chunk column from the minimum to the maximum build height.
        SurfaceShipNavigation.invalidateArea(level, new AABB(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMinBlockX() + 16, level.getMaxBuildHeight(), pos.getMinBlockZ() + 16));
    }

    private static void invalidateArea(Level level, AABB area) {
        // Drops cached routes whose bounds intersect the area. Pending searches whose 192-block
        // search square, widened by the ship's width, overlaps the area are marked as
        // terrain-changed, and their per-tick query is discarded.
        Scheduler scheduler = SCHEDULERS.get(level);
        if (scheduler == null) {
            return;
        }
        scheduler.routes.removeIf(route -> route.bounds.intersects(area));
        for (WeakReference weakReference : scheduler.queue) {
            Search search;
            SurfaceShipNavigation nav = (SurfaceShipNavigation)weakReference.get();
            if (nav == null || (search = nav.pending) == null || !(area.maxX >= search.origin.x - SEARCH_RADIUS - nav.mob.getBbWidth()) || !(area.minX <= search.origin.x + SEARCH_RADIUS + nav.mob.getBbWidth()) || !(area.maxZ >= search.origin.z - SEARCH_RADIUS - nav.mob.getBbWidth()) || !(area.minZ <= search.origin.z + SEARCH_RADIUS + nav.mob.getBbWidth())) continue;
            // A terrain-changed search still finishes, but its result is neither cached nor
            // published as a preview.
            search.terrainChanged = true;
            search.tickQuery = null;
        }
    }

    public static void clearAll() {
        // Drops every level's scheduler together with its queue and cached routes.
        SCHEDULERS.clear();
    }

    public void registerRouteGroup(UUID group) {
        this.routeGroup = group;
    }

    public static void unregisterRouteGroup(Level level, UUID group, UUID entity) {
        // Clears the group only when it still matches, so a newer group set on the same ship
        // survives.
        Scheduler scheduler = SCHEDULERS.get(level);
        if (scheduler == null) {
            return;
        }
        for (SurfaceShipNavigation nav : scheduler.navigations) {
            if (!nav.mob.getUUID().equals(entity) || !Objects.equals(nav.routeGroup, group)) continue;
            nav.routeGroup = null;
        }
    }

    /**
     * Routes are shared only between ships with identical width, height, entity type and owner.
     */
    private record Profile(float width, float height, Object type, UUID owner) {
    }

    /**
     * Cached route with the creation tick used for its 600-tick expiry, and bounds covering the
     * ship's footprint, used for terrain invalidation.
     */
    private record CachedRoute(Profile profile, UUID group, BlockPos target, List<Vec3> points, boolean reached, long created, AABB bounds) {
    }

    private Profile profile() {
        // Ships without a BaseCombatEntity owner share a profile with a null owner.
        return new Profile(this.mob.getBbWidth(), this.mob.getBbHeight(), this.mob.getType(), this.mob instanceof BaseCombatEntity unit ? unit.getOwnerUUID() : null);
    }

    /**
     * Round-robin over ships with pending searches. Each turn runs a slice of steps, and the ship
     * goes back to the queue tail while the same search is still pending.
     */
    private static final class Scheduler {
        /**
         * May hold stale or duplicate references; pump skips any ship with no pending search, and
         * cancelSearch removes a ship's entries.
         */
        final ArrayDeque<WeakReference<SurfaceShipNavigation>> queue = new ArrayDeque();
        /**
         * Every ship that ever queued a search on this level, held weakly for debug drawing and
         * group unregistering.
         */
        final Set<SurfaceShipNavigation> navigations = Collections.newSetFromMap(new WeakHashMap());
        /**
         * Newest first; store trims from the back.
         */
        final ArrayDeque<CachedRoute> routes = new ArrayDeque();
        /**
         * Last game tick pumped, so several calls within one tick run only once.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Bumped on every store, so tryReuse restarts its candidate rotation when the cache
         * changes.
         */
        long cacheVersion;

        void pump(Level level) {
            if (this.tick == level.getGameTime() || this.queue.isEmpty()) {
                return;
            }
            this.tick = level.getGameTime();
            try (PathingBudget.Scope work = PathingBudget.open(level, PathingBudget.Lane.SURFACE);){
                // Steps allowed this tick come from server config and are also bounded by the
                // SURFACE lane of the shared budget.
                int remaining = ServerModConfig.INSTANCE.getGroupPathfindingStepsPerTick();
                while (remaining > 0 && !this.queue.isEmpty() && work.available()) {
                    int used;
                    SurfaceShipNavigation nav = this.queue.removeFirst().get();
                    if (nav == null || nav.pending == null || !nav.mob.isAlive() || nav.mob.isRemoved() || nav.level != level) continue;
                    Search active = nav.pending;
                    long nodeCost = 2L;
                    try {
                        // A slice is at most 16 steps, limited further by the remaining steps and
                        // by how many 2-unit steps the budget can pay for. At least one step is
                        // charged, so a slice that returns 0 still uses up the budget and the loop
                        // ends.
                        used = Math.max(1, nav.advance(Math.min(SLICE, Math.min(remaining, (int)work.capacity(nodeCost))), work.deadline()));
                    }
                    catch (RuntimeException | LinkageError error) {
                        HywLogger.LOGGER.warn("NavyNavigation | search failed ship={}", (Object)nav.mob.getId(), (Object)error);
                        Runnable callback = nav.completion;
                        nav.cancelSearch();
                        nav.retryAfter = level.getGameTime() + 40L;
                        if (callback != null) {
                            callback.run();
                        }
                        used = 1;
                    }
                    work.charge(used, nodeCost);
                    remaining -= used;
                    // Only the same search goes back into the queue. finish clears pending;
                    // tryReuse and restartAfterReuse replace it and queue the ship themselves.
                    if (nav.pending == null || nav.pending != active) continue;
                    this.queue.addLast(new WeakReference<SurfaceShipNavigation>(nav));
                }
            }
        }

        void store(SurfaceShipNavigation nav, SurfacePath route) {
            // Nothing is cached while an approach constraint is active, or for routes with fewer
            // than 2 or more than 4096 points.
            if (nav.approach.active() || route.points.size() < 2 || route.points.size() > 4096) {
                return;
            }
            long now = nav.level.getGameTime();
            // Expires entries older than 600 ticks, and replaces an entry with the same profile,
            // group and target whose start lies within one block of this route's start.
            this.routes.removeIf(old -> now - old.created > 600L || old.profile.equals(nav.profile()) && Objects.equals(old.group, nav.routeGroup) && old.target.equals(route.getTarget()) && old.points.get(0).distanceToSqr(route.points.get(0)) < 1.0);
            AABB bounds = new AABB(route.points.get(0), route.points.get(0));
            for (Vec3 point : route.points) {
                bounds = bounds.minmax(new AABB(point, point));
            }
            // Bounds are widened by half the ship's width plus one block horizontally, and by its
            // height plus two vertically, so terrain changes beside or above the route evict it.
            bounds = bounds.inflate(nav.mob.getBbWidth() * 0.5 + 1.0, nav.mob.getBbHeight() + 2.0f, nav.mob.getBbWidth() * 0.5 + 1.0);
            ++this.cacheVersion;
            this.routes.addFirst(new CachedRoute(nav.profile(), nav.routeGroup, route.getTarget(), route.points, route.canReach(), now, bounds));
            // Keeps at most 32 routes and 8192 points in total, dropping the oldest first.
            while (this.routes.size() > CACHE_LIMIT || this.routes.stream().mapToInt(r -> r.points.size()).sum() > 8192) {
                this.routes.removeLast();
            }
        }

        // True if an older search of the same route group and profile heading to a nearby target is already queued.
        boolean hasProducer(SurfaceShipNavigation nav) {
            // Returns true if an older search of the same route group and profile heading to a
            // nearby target is already queued. Ships with an approach constraint or no group
            // always search for themselves.
            if (nav.approach.active() || nav.routeGroup == null) {
                return false;
            }
            for (WeakReference<SurfaceShipNavigation> reference : this.queue) {
                SurfaceShipNavigation other = reference.get();
                // Only an older search counts; when two searches started on the same tick, the
                // lower entity id wins. Dead, removed or idle ships are ignored.
                if (other == null || other == nav || other.approach.active() || other.pending == null || !other.mob.isAlive() || other.mob.isRemoved() || !(other.pending.started <= nav.pending.started) || other.pending.started == nav.pending.started && !(other.mob.getId() <= nav.mob.getId())) continue;
                // The producer must share group and profile, aim within 16 blocks of this target,
                // and be within 64 blocks of this ship (4096 is 64 squared).
                if (!Objects.equals(nav.routeGroup, other.routeGroup) || !nav.profile().equals(other.profile()) || !(SurfaceShipNavigation.distance(nav.shipTarget, other.shipTarget) <= 16.0) || !(nav.mob.distanceToSqr(other.mob) < 4096.0)) continue;
                return true;
            }
            return false;
        }
    }

    /**
     * Path whose nodes are the floored block positions while the exact surface points are kept
     * beside them; getEntityPosAtNode returns the exact point no matter which entity asks.
     */
    static final class SurfacePath
    extends Path {
        final List<Vec3> points;

        SurfacePath(List<Vec3> points, BlockPos target, boolean reached) {
            // The superclass gets a mutable node list of its own; the exact points are stored as
            // an unmodifiable copy.
            super(new ArrayList(points.stream().map(p -> new Node(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z))).toList()), target, reached);
            this.points = List.copyOf(points);
        }

        public Vec3 getEntityPosAtNode(Entity entity, int index) {
            return this.points.get(index);
        }
    }

    /**
     * State of one route search for this navigation. With reuse set, it is a connector search
     * toward a point on a cached route, with a smaller radius (64) and node cap (1600) than a
     * fresh search.
     */
    private final class Search
    extends SurfaceSearchFrontier {
        final BlockPos target;
        final int reach;
        final long started;
        final Vec3 origin;
        final Vec3 executionOrigin;
        /**
         * Live route being extended. Results are spliced after whatever part of it the ship has
         * not yet passed.
         */
        final Path continuation;
        /**
         * Full polyline captured from debugRoute when the search was created; it is empty for
         * fresh searches.
         */
        final List<Vec3> prefix;
        /**
         * Terrain reads made by this search, shared with the failure watch so that later changes
         * can invalidate a recorded failure.
         */
        final PathTerrainDependencies reads;
        /**
         * Failure watch for a 16×8×16 area around the origin, created only on a server level.
         */
        final ExhaustedPathResult watch;
        CachedRoute reuse;
        /**
         * Index on the cached route that the connector aims for.
         */
        int reuseIndex;

        int radius() {
            return this.reuse == null ? SEARCH_RADIUS : 64;
        }

        int limit() {
            return this.reuse == null ? SEARCH_LIMIT : 1600;
        }

        @Override
        BlockPos goal() {
            // A connector targets the block of its chosen cached point rather than the command
            // target.
            return this.reuse == null ? this.target : BlockPos.containing(this.reuse.points.get(this.reuseIndex));
        }

        Vec3 goalPoint(double offset) {
            // Without reuse, the target is centred on the node grid at the origin's height.
            return this.reuse == null ? new Vec3(this.target.getX() + offset, this.origin.y, this.target.getZ() + offset) : this.reuse.points.get(this.reuseIndex);
        }

        /**
         * Still running the straight-line probe; cleared at the first blocked step.
         */
        boolean direct = true;
        /**
         * A preview of this search has been installed as the live path.
         */
        boolean provisional;
        boolean terrainChanged;
        /**
         * Set when the approach constraint blocked joining a result; finish then resets planning
         * instead of installing the result.
         */
        boolean approachStale;
        /**
         * Query rebuilt once per game tick, so its caches never span ticks.
         */
        SurfaceQuery tickQuery;
        long queryTick = Long.MIN_VALUE;
        int reuseCursor;
        int reuseWork;
        long lastPublicationAttempt;
        /**
         * Last preview installed from this search; connectResult accepts either it or the
         * continuation as the live path.
         */
        Path published;
        /**
         * Number of leading nodes of the published preview that came from the live prefix, so the
         * next splice knows where the old prefix ends.
         */
        int publishedPrefixNodes;
        final PathSearchTrace trace;
        long reuseVersion = -1L;
        Vec3 directStart;
        Vec3 directEnd;
        /**
         * Number of probe steps taken so far; together with directSteps it tells whether the probe
         * has finished.
         */
        int directStep;
        int directSteps;
        /**
         * Walks back through directPoints to find a point from which to seed the frontier.
         */
        int directSeedCursor;
        final List<Vec3> directPoints = new ArrayList<Vec3>();

        Search(BlockPos target, int reach, long started, Vec3 origin, @Nullable Path continuation) {
            super(target, SurfaceShipNavigation.this.nodeOffset());
            this.target = target;
            this.reach = reach;
            this.started = started;
            // executionOrigin is where the ship is now, while origin may be the end of a route
            // being continued.
            this.executionOrigin = SurfaceShipNavigation.this.mob.position();
            this.origin = origin;
            this.continuation = continuation;
            this.prefix = continuation == null ? List.of() : SurfaceShipNavigation.this.debugRoute;
            this.lastPublicationAttempt = started;
            this.reads = new PathTerrainDependencies();
            // The watch is opened only on a server level; its requester list holds the ship when
            // it is a BaseCombatEntity.
            this.watch = SurfaceShipNavigation.this.level instanceof ServerLevel server ? new ExhaustedPathResult(server, new AABB(origin, origin).inflate(16.0, 8.0, 16.0), Mth.ceil(SurfaceShipNavigation.this.mob.getBbWidth()), BlockPos.containing(origin), SurfaceShipNavigation.this.mob instanceof BaseCombatEntity unit ? List.of(unit) : List.of(), this.reads) : null;
            if (this.watch != null) {
                this.watch.ownedBy(SurfaceShipNavigation.this.mob);
            }
            // The trace reads bounds and footprint lazily, so they reflect the radius in force at
            // the time they are read.
            this.trace = new PathSearchTrace(SurfaceShipNavigation.this.level, SurfaceShipNavigation.this.mob.getUUID(), "surface", origin, SurfaceShipNavigation.this.commandTargetPosition(target), () -> SurfaceShipNavigation.this.searchBounds(origin, this.radius()), () -> PathSearchFootprint.centered(SurfaceShipNavigation.this.mob.getBbWidth(), SurfaceShipNavigation.this.nodeOffset()));
        }
    }

    private int advance(int budget, long deadline) {
        // Runs one slice of the pending search and returns the steps used; it must only be called
        // while pending is set.
        Search search = this.pending;
        // A new query per game tick, carrying this search's read recorder.
        if (search.tickQuery == null || search.queryTick != this.level.getGameTime()) {
            search.tickQuery = this.routeQuery(false);
            search.tickQuery.reads = search.reads;
            search.queryTick = this.level.getGameTime();
        }
        SurfaceQuery query = search.tickQuery;
        // On a trace sync, re-reports only frontier entries whose cost still matches the best
        // recorded cost; superseded duplicates in the queue are skipped.
        if (search.trace.sync()) {
            for (SurfaceSearchFrontier.Step step : search.open) {
                if (step.cost() != search.costs.getOrDefault(step.pos(), Double.POSITIVE_INFINITY)) continue;
                search.trace.queue(step.pos(), true);
            }
        }
        try {
            // A preview can be published before and after the slice, and the second attempt
            // catches progress made during the slice.
            this.publishIfDue(search, query, deadline);
            if (System.nanoTime() >= deadline) {
                return 0;
            }
            return this.advanceSearch(budget, deadline, query);
        }
        finally {
            // The search may have finished or been replaced during the slice; only a still-current
            // search reports its status.
            if (this.pending == search) {
                search.trace.status("running", search.visited + search.directStep, search.open.size());
                this.publishIfDue(search, query, deadline);
            }
        }
    }

    private void publishIfDue(Search search, SurfaceQuery query, long deadline) {
        // Previews apply only to non-strict continuation searches that are not using the cache.
        // SurfaceRouteReserve decides from the ticks since the last attempt, provisional state,
        // remaining route and planning speed.
        if (this.strict || search.continuation == null || search.reuse != null || System.nanoTime() >= deadline || !SurfaceRouteReserve.publicationDue(this.level.getGameTime(), search.lastPublicationAttempt, search.provisional, this.remainingRouteDistance(192.0), this.planningSpeed())) {
            return;
        }
        // The candidate is the straight probe while it is still running, otherwise the path to the
        // best node found so far.
        Path candidate = search.direct && search.directPoints.size() > 1 ? this.pathFromPoints(search.directPoints, search.target, false) : (search.best == null ? null : this.build(search, search.best, false));
        if (candidate == null) {
            return;
        }
        // The attempt is timestamped even when publishPreview rejects the candidate, so rejections
        // are also throttled.
        search.lastPublicationAttempt = this.level.getGameTime();
        this.publishPreview(search, candidate, query);
    }

    // Tries a straight line first, then seeds the frontier from the straight prefix and continues with a best-first search.
    private int advanceSearch(int budget, long deadline, SurfaceQuery query) {
        // Tries a straight line first, then seeds the frontier from the straight prefix and
        // continues with a best-first search. A cached route that has been evicted while a
        // connector was running makes the connector restart as a normal search.
        Search search = this.pending;
        Scheduler scheduler = SCHEDULERS.get(this.level);
        if (search.reuse != null && !scheduler.routes.contains(search.reuse)) {
            this.restartAfterReuse(search);
            return 1;
        }
        // Cache lookups happen only for fresh, non-strict searches without an approach constraint,
        // at most every 10 ticks.
        if (!this.approach.active() && !this.strict && search.reuse == null && search.continuation == null && this.level.getGameTime() >= this.nextReuse) {
            this.nextReuse = this.level.getGameTime() + 10L;
            if (this.tryReuse(scheduler, query, deadline)) {
                return Math.max(1, search.reuseWork);
            }
            // Failed lookups still report their attempts as used steps, so the slice is charged
            // for them.
            if (search.reuseWork > 0) {
                return search.reuseWork;
            }
        }
        // The search waits, returning 1, only while the ship has something to follow (a preview,
        // or an active local fallback route), an older search in its group is running, the search
        // is younger than 80 ticks and the ship is not running short of route. Strict, connector
        // and continuation searches never wait.
        if (!search.provisional && (!this.localFallback || super.isDone()) || search.reuse != null || search.continuation != null || this.strict || this.needsUrgentProgress() || this.level.getGameTime() - search.started >= 80L || !scheduler.hasProducer(this)) {
            int used;
            // First step: seed the frontier and set up the straight probe toward the goal.
            if (search.start == null) {
                double offset = this.nodeOffset();
                Vec3 seed = this.surfaceStart(query, search.origin);
                if (seed == null) {
                    this.finish(null, "invalid-start");
                    return 1;
                }
                search.seed(BlockPos.containing(seed), seed.y);
                search.trace.queue(search.start, true);
                search.directStart = search.origin;
                Vec3 goal = search.goalPoint(offset);
                Vec3 delta = new Vec3(goal.x - search.origin.x, 0.0, goal.z - search.origin.z);
                double length = delta.length();
                // The probe covers at most 80 blocks, or the search radius for strict and
                // connector searches.
                double segment = this.strict || search.reuse != null ? (double)search.radius() : SEGMENT_DISTANCE;
                // For example, origin x 0 and goal x 200 along one axis: length 200 exceeds 80, so
                // the probe ends at x 80 with 80 steps of about one block each.
                search.directEnd = search.origin.add(delta.scale(length > segment ? segment / length : 1.0));
                search.directSteps = Mth.ceil(Math.min(length, segment));
                search.directPoints.add(search.origin);
            }
            for (used = 0; search.direct && used < budget && System.nanoTime() < deadline; ++used) {
                double t;
                Vec3 candidate;
                // All probe steps succeeded. The result counts as reached only when the probe's
                // end coincides horizontally with the goal, otherwise it is a partial window.
                if (search.directStep == search.directSteps) {
                    boolean reached = SurfaceShipNavigation.horizontalDistanceSqr(search.directEnd, search.goalPoint(this.nodeOffset())) < 1.0E-8;
                    this.finish(this.pathFromPoints(search.directPoints, search.target, reached), reached ? "direct-reached" : "direct-window");
                    return Math.max(1, used);
                }
                t = (double)(search.directStep + 1) / (double)search.directSteps;
                Vec3 previous = (Vec3)search.directPoints.get(search.directPoints.size() - 1);
                // Each probe step connects from the last point reached to the next interpolated
                // point, at that point's height.
                if ((candidate = query.connection(previous, new Vec3(Mth.lerp(t, search.directStart.x, search.directEnd.x), previous.y, Mth.lerp(t, search.directStart.z, search.directEnd.z)))) == null) {
                    // A blocked probe switches to the frontier, seeding backward from the last
                    // probe point.
                    search.direct = false;
                    search.directSeedCursor = search.directPoints.size() - 1;
                    continue;
                }
                search.directPoints.add(candidate);
                ++search.directStep;
                double offset = this.nodeOffset();
                search.trace.record(new BlockPos(Mth.floor(candidate.x - offset + 0.5), Mth.floor(candidate.y), Mth.floor(candidate.z - offset + 0.5)));
            }
            if (search.direct) {
                return used;
            }
            // Walks back along the probe and snaps each point to the grid. The first point that
            // connects, lies within the radius and is accepted by seedDirect seeds the frontier,
            // with the probe up to there as its prefix.
            while (search.directSeedCursor > 0 && used < budget && System.nanoTime() < deadline) {
                int index = search.directSeedCursor--;
                Vec3 end = search.directPoints.get(index);
                double offset = this.nodeOffset();
                Vec3 snapped = new Vec3((double)Mth.floor(end.x - offset + 0.5) + offset, end.y, (double)Mth.floor(end.z - offset + 0.5) + offset);
                Vec3 candidate = query.connection(end, snapped);
                ++used;
                if (candidate == null || !(SurfaceShipNavigation.distance(BlockPos.containing(candidate), search.start) <= search.radius()) || !search.seedDirect(search.directPoints.subList(0, index + 1), candidate)) continue;
                search.trace.queue(BlockPos.containing(candidate), true);
                search.directSeedCursor = 0;
            }
            // Seeding may span several slices; the frontier starts only after it is done.
            if (search.directSeedCursor > 0) {
                return used;
            }
            while (used < budget && !search.open.isEmpty() && System.nanoTime() < deadline) {
                SurfaceSearchFrontier.Step next = search.poll();
                ++used;
                if (next == null) continue;
                search.trace.queue(next.pos(), false);
                search.trace.record(next.pos());
                // Reached within reach blocks of the goal, and at least within one block.
                boolean reached = SurfaceShipNavigation.distance(next.pos(), search.goal()) <= Math.max(1, search.reach);
                // Fresh non-strict searches stop early at a window: a node at least min(32, radius
                // − 1) blocks from the start that is closer to the goal than the start. The
                // partial route is extended later by a continuation search.
                boolean window = !this.strict && search.reuse == null && SurfaceShipNavigation.distance(next.pos(), search.start) >= Math.min(32, search.radius() - 1) && SurfaceShipNavigation.distance(next.pos(), search.goal()) < SurfaceShipNavigation.distance(search.start, search.goal());
                // The node cap counts probe steps as well as frontier visits.
                if (reached || window || search.visited + search.directStep >= search.limit()) {
                    // On the node cap the route ends at the best node found so far instead of at
                    // the node just polled.
                    this.finish(this.build(search, reached || window ? next.pos() : search.best, reached), reached ? "reached" : (window ? "window" : "node-limit"));
                    return used;
                }
                for (int[] direction : DIRECTIONS) {
                    Vec3 candidate;
                    BlockPos key;
                    double cost;
                    int x = next.pos().getX() + direction[0];
                    int z = next.pos().getZ() + direction[1];
                    // Neighbours outside a circle of the search radius around the start are never
                    // offered.
                    if (Math.hypot(x - search.start.getX(), z - search.start.getZ()) > search.radius()) continue;
                    double offset = this.nodeOffset();
                    Vec3 from = new Vec3(next.pos().getX() + offset, next.height(), next.pos().getZ() + offset);
                    // The step goes from this node's exact surface height and may end on a
                    // different level. The edge cost comes from the frontier, and the trace
                    // records only candidates the frontier accepts.
                    if ((candidate = query.connection(from, new Vec3(x + offset, next.height(), z + offset))) == null || !search.offer(key = BlockPos.containing(candidate), candidate.y, cost = next.cost() + SurfaceSearchFrontier.edgeCost(from, candidate), next.pos())) continue;
                    search.trace.queue(key, true);
                }
            }
            // An empty frontier ends the search with the best partial route.
            if (search.open.isEmpty()) {
                this.finish(this.build(search, search.best, false), "exhausted");
            }
            return used;
        }
        return 1;
    }

    private Path build(Search search, BlockPos end, boolean reached) {
        // No route when the search never left its start cell without reaching the goal.
        if (end.equals(search.start) && !reached) {
            return null;
        }
        return this.pathFromPoints(search.pathTo(end), search.target, reached);
    }

    // Drops interior points that lie on a short straight, level run between their neighbours.
    private Path pathFromPoints(List<Vec3> source, BlockPos target, boolean reached) {
        // Drops interior points that lie on a short straight, level run between their neighbours.
        // Works from the end backward on a copy, so indices below i stay valid; points 0 and 1 and
        // the last point are always kept.
        ArrayList<Vec3> points = new ArrayList<Vec3>(source);
        for (int i = points.size() - 2; i > 1; --i) {
            Vec3 a = points.get(i - 1);
            Vec3 b = points.get(i);
            Vec3 c = points.get(i + 1);
            Vec3 ab = b.subtract(a);
            Vec3 bc = c.subtract(b);
            double cross = ab.x * bc.z - ab.z * bc.x;
            // A point is removed only when its neighbours are within 4 blocks of each other, both
            // legs are level, the legs run the same way, and they are collinear within a relative
            // tolerance; an active approach constraint must also allow the shortcut. For example,
            // (0.5, 62, 0.5), (1.5, 62, 0.5), (2.5, 62, 0.5) loses the middle point.
            if (!(a.distanceToSqr(c) <= 16.0) || !(Math.abs(ab.y) < 1.0E-7) || !(Math.abs(bc.y) < 1.0E-7) || !(ab.dot(bc) > 0.0) || !(cross * cross <= 1.0E-12 * ab.horizontalDistanceSqr() * bc.horizontalDistanceSqr()) || this.approach.active() && !this.permitsApproach(a, c)) continue;
            points.remove(i);
        }
        return new SurfacePath(points, target, reached);
    }

    private SurfacePath withContinuation(Search search, SurfacePath candidate) {
        // Builds the full polyline for display and progress checks: the captured prefix, or the
        // old route's node centres when no prefix was captured, followed by the candidate without
        // repeated points.
        if (search.continuation == null) {
            return candidate;
        }
        ArrayList<Vec3> points = new ArrayList<Vec3>(search.prefix);
        if (points.isEmpty()) {
            for (int i = 0; i < search.continuation.getNodeCount(); ++i) {
                points.add(this.nodeCenter(search.continuation, i));
            }
        }
        for (Vec3 point : candidate.points) {
            if (!points.isEmpty() && !(points.get(points.size() - 1).distanceToSqr(point) > 1.0E-8)) continue;
            points.add(point);
        }
        return new SurfacePath(points, candidate.getTarget(), candidate.canReach());
    }

    private boolean publishPreview(Search search, Path candidate, SurfaceQuery query) {
        // Previews are installed only when results are wanted and the candidate carries exact
        // surface points.
        if (!this.installWhenReady || !(candidate instanceof SurfacePath)) return false;
        SurfacePath surface = (SurfacePath)candidate;
        if (search.terrainChanged) {
            return false;
        }
        // The live path must still be the route being continued or this search's last preview;
        // anything else means the ship has moved on to another plan.
        if (search.continuation != null && this.path != search.continuation && this.path != search.published) {
            return false;
        }
        SurfacePath full = this.withContinuation(search, surface);
        Vec3 goal = this.commandTargetPosition(search.target);
        Vec3 end = full.points.get(full.points.size() - 1);
        Vec3 previousEnd = this.path == null || this.path.getNodeCount() == 0 ? this.mob.position() : this.nodeCenter(this.path, this.path.getNodeCount() - 1);
        // The new end must be closer to the goal in squared distance by more than 0.25. For
        // example, with the current end 10 blocks away (100), the new end must be under 99.75.
        if (SurfaceShipNavigation.horizontalDistanceSqr(end, goal) + 0.25 >= SurfaceShipNavigation.horizontalDistanceSqr(previousEnd, goal)) {
            return false;
        }
        SurfacePath connected = this.connectResult(search, surface, query);
        if (connected == null) return false;
        // A connected route needs at least two nodes, otherwise there is nothing to steer along.
        if (connected.getNodeCount() < 2) {
            return false;
        }
        search.published = connected;
        this.generatedPath = connected;
        this.path = connected;
        this.debugRoute = full.points;
        search.provisional = true;
        this.debugState("local-ready");
        return true;
    }

    private SurfacePath connectResult(Search search, SurfacePath candidate, SurfaceQuery query) {
        // Cleared first; the splice or joinLive sets it again when the approach constraint blocks
        // entry.
        search.approachStale = false;
        if (search.continuation != null) {
            // A superseded live path means this result no longer fits; null tells the caller not
            // to install it.
            if (this.path != search.continuation && this.path != search.published) {
                return null;
            }
            // On the first publish the whole continued path is prefix; afterwards only the prefix
            // nodes recorded at the last splice are.
            int prefixEnd = this.path == search.continuation ? this.path.getNodeCount() : search.publishedPrefixNodes;
            // While the ship is still on the prefix, the unvisited part of the prefix is kept in
            // front of the new candidate.
            if (this.path.getNextNodeIndex() < prefixEnd) {
                SurfaceRouteReserve.Splice joined = SurfaceRouteReserve.prependRemaining(this.path.getNextNodeIndex(), prefixEnd, this::nodeCenter, candidate.points);
                search.publishedPrefixNodes = joined.prefixNodes();
                SurfacePath result = new SurfacePath(joined.points(), candidate.getTarget(), candidate.canReach());
                if (!this.approachRouteValid(result)) {
                    search.approachStale = true;
                    return null;
                }
                return result;
            }
        }
        // Once the ship has passed the old prefix, the candidate is joined directly to the ship's
        // position.
        search.publishedPrefixNodes = 0;
        return this.joinLive(candidate, query);
    }

    private SurfacePath joinLive(SurfacePath route, SurfaceQuery query) {
        // Uses the query's block and approach checks to test whether the ship can reach its entry
        // point.
        return this.joinLive(route, query::connection);
    }

    // Attaches the route to the ship's current position at the nearest reachable point on its segments.
    SurfacePath joinLive(SurfacePath route, BiFunction<Vec3, Vec3, Vec3> connection) {
        // Attaches the route to the ship's current position at the nearest reachable point on its
        // segments. An empty route cannot be joined.
        if (route.points.isEmpty()) {
            return null;
        }
        Vec3 here = this.mob.position();
        int best = -1;
        Vec3 entry = null;
        // Only segments within 8 blocks of the ship (64 squared) are considered.
        double nearest = 64.0;
        boolean deniedEntry = false;
        for (int i = 1; i < route.points.size(); ++i) {
            Vec3 a = route.points.get(i - 1);
            Vec3 b = route.points.get(i);
            Vec3 delta = b.subtract(a);
            double length = delta.horizontalDistanceSqr();
            // Projects the ship onto each segment horizontally, clamped to the segment; a
            // zero-length segment uses its end.
            double t = length < 1.0E-10 ? 1.0 : Mth.clamp(((here.x - a.x) * delta.x + (here.z - a.z) * delta.z) / length, 0.0, 1.0);
            // Sloped segments are only entered at their upper end point, never partway along the
            // step.
            if (Math.abs(delta.y) > 1.0E-7) {
                t = 1.0;
            }
            Vec3 projected = a.add(delta.scale(t));
            double d = here.distanceToSqr(projected);
            if (!(d <= nearest)) continue;
            // A segment whose entry the constraint forbids is skipped, and the skip is remembered
            // so the search can be flagged as stale.
            if (this.approach.active() && !this.permitsApproach(here, projected)) {
                deniedEntry = true;
                continue;
            }
            nearest = d;
            best = i;
            entry = projected;
        }
        if (best < 0) {
            // With no segment in reach, only a single-point route within one block of the ship can
            // still be joined.
            if (route.points.size() != 1 || here.distanceToSqr(route.points.get(0)) > 1.0) {
                if (deniedEntry && this.pending != null) {
                    this.pending.approachStale = true;
                }
                return null;
            }
            best = 0;
            entry = route.points.get(0);
            if (!this.permitsApproach(here, entry)) {
                if (this.pending != null) {
                    this.pending.approachStale = true;
                }
                return null;
            }
        }
        Vec3 connected = connection.apply(here, entry);
        // The ship must be able to sail to the entry and arrive within 0.1 of its height.
        if (connected == null || Math.abs(connected.y - entry.y) > 0.1) {
            return null;
        }
        // The projected entry becomes the first waypoint unless the ship already stands on it.
        boolean retainEntry = here.distanceToSqr(entry) > 1.0E-8;
        // Skips route points the ship is already on, within about 0.35 blocks and at the same
        // level, whenever the next one can be reached directly.
        while (best + 1 < route.points.size() && SurfaceShipNavigation.nearEntry(here, route.points.get(best)) && this.forwardConnection(here, route.points.get(best + 1), connection)) {
            ++best;
            retainEntry = false;
        }
        if (retainEntry && SurfaceShipNavigation.nearEntry(here, entry) && this.forwardConnection(here, route.points.get(best), connection)) {
            retainEntry = false;
        }
        ArrayList<Vec3> points = new ArrayList<Vec3>();
        if (retainEntry) {
            points.add(entry);
        }
        for (int i = best; i < route.points.size(); ++i) {
            // Repeated points closer than 1e-4 blocks to the previous one are skipped.
            if (!points.isEmpty() && !(points.get(points.size() - 1).distanceToSqr(route.points.get(i)) > 1.0E-8)) continue;
            points.add(route.points.get(i));
        }
        if (points.isEmpty()) {
            return null;
        }
        SurfacePath result = new SurfacePath(points, route.getTarget(), route.canReach());
        // The joined route must pass the approach constraint from the ship onward; a failure marks
        // the pending search as stale.
        if (!this.approachRouteValid(result)) {
            if (this.pending != null) {
                this.pending.approachStale = true;
            }
            return null;
        }
        return result;
    }

    private static boolean nearEntry(Vec3 from, Vec3 point) {
        // 0.1225 is 0.35 squared, so a point counts as near within 0.35 blocks horizontally and
        // 0.01 vertically.
        return SurfaceShipNavigation.horizontalDistanceSqr(from, point) <= 0.12249999999999998 && Math.abs(from.y - point.y) <= 0.01;
    }

    private boolean forwardConnection(Vec3 from, Vec3 to, BiFunction<Vec3, Vec3, Vec3> connection) {
        // Only level moves that the approach constraint allows, and that the query confirms end at
        // the target's height, count as direct.
        if (Math.abs(from.y - to.y) > 0.01 || !this.permitsApproach(from, to)) {
            return false;
        }
        Vec3 connected = connection.apply(from, to);
        return connected != null && Math.abs(connected.y - to.y) <= 0.01;
    }

    // Looks for a cached route of the same profile to this target (or a nearby target of the same group) and joins or connects to it.
    private boolean tryReuse(Scheduler scheduler, SurfaceQuery query, long deadline) {
        // Looks for a cached route of the same profile to this target, or to a nearby target of
        // the same group, and joins or connects to it. Never used under an approach constraint.
        if (this.approach.active()) {
            return false;
        }
        Profile own = this.profile();
        // Counts lookups made in this call, so advanceSearch can charge them as steps.
        this.pending.reuseWork = 0;
        if (scheduler.routes.isEmpty()) {
            return false;
        }
        // A changed cache restarts the rotation from the first candidate.
        if (this.pending.reuseVersion != scheduler.cacheVersion) {
            this.pending.reuseVersion = scheduler.cacheVersion;
            this.pending.reuseCursor = 0;
        }
        // Candidates share the ship's profile, are not rejected or expired, and either go to the
        // same target or belong to the same group with a target within 16 blocks.
        List<CachedRoute> candidates = scheduler.routes.stream().filter(route -> own.equals(route.profile) && !this.rejectedRoutes.contains(route) && !(this.level.getGameTime() - route.created > 600L) && (route.target.equals(this.shipTarget) || this.routeGroup != null && Objects.equals(this.routeGroup, route.group) && !(SurfaceShipNavigation.distance(route.target, this.shipTarget) > 16.0))).toList();
        // At most two candidates per call; the cursor rotates through the list across calls.
        int attempts = Math.min(2, candidates.size());
        for (int attempt = 0; attempt < attempts && System.nanoTime() < deadline; ++attempt) {
            CachedRoute cached = candidates.get(Math.floorMod(this.pending.reuseCursor++, candidates.size()));
            ++this.pending.reuseWork;
            if (this.level.getGameTime() - cached.created > 600L || !own.equals(cached.profile) || this.rejectedRoutes.contains(cached)) continue;
            boolean exact = cached.target.equals(this.shipTarget);
            if (!exact && (!Objects.equals(this.routeGroup, cached.group) || this.routeGroup == null || SurfaceShipNavigation.distance(cached.target, this.shipTarget) > 16.0)) continue;
            Vec3 end = cached.points.get(cached.points.size() - 1);
            Vec3 goal = new Vec3(this.shipTarget.getX() + this.nodeOffset(), end.y, this.shipTarget.getZ() + this.nodeOffset());
            // A route to another target must end much closer to the goal than the ship is: its
            // squared end distance plus 64 must still be less than the ship's. For example, a ship
            // 20 blocks away (400) needs a route ending under about 18.3 blocks away (336).
            if (!exact && SurfaceShipNavigation.horizontalDistanceSqr(end, goal) + 64.0 >= SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), goal)) continue;
            // Only an exact-target route that reached its target keeps the reached flag.
            SurfacePath candidate = new SurfacePath(cached.points, this.shipTarget, exact && cached.reached);
            SurfacePath connected = this.joinLive(candidate, query);
            // When the route cannot be joined from here, the nearest route point within 48 blocks
            // (2304 squared) becomes a goal for a connector search. That point must have a
            // following point, and the ship must be at least 12 blocks from the route's end.
            if (connected == null) {
                int index = -1;
                double nearest = 2304.0;
                for (int i = 0; i < cached.points.size() && System.nanoTime() < deadline; ++i) {
                    double d = this.mob.position().distanceToSqr(cached.points.get(i));
                    if (!(d < nearest)) continue;
                    nearest = d;
                    index = i;
                }
                if (index < 0 || index + 1 >= cached.points.size() || !(SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), end) >= 144.0)) continue;
                // The connector replaces the current search; finish later appends the cached route
                // from the chosen index.
                Search connector = new Search(this.shipTarget, 0, this.level.getGameTime(), this.mob.position(), null);
                connector.reuse = cached;
                connector.reuseIndex = index;
                this.pending.trace.finish("cancelled", this.pending.visited, this.pending.open.size());
                if (this.pending.watch != null) {
                    this.pending.watch.close();
                }
                this.pending = connector;
                scheduler.queue.addLast(new WeakReference<SurfaceShipNavigation>(this));
                this.debugState("shared-connect");
                return true;
            }
            if (connected.getNodeCount() < 2) continue;
            // A partial route that ends within 12 blocks of the ship gains too little to take.
            if (!connected.canReach() && SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), end) < 144.0) continue;
            this.finishReused(connected);
            return true;
        }
        return false;
    }

    private void finishReused(SurfacePath route) {
        // Completes the request with a cached route instead of a search result; the callback and
        // the follow-up handling are the same as in finish.
        if (this.pending != null) {
            this.pending.trace.finish("merged", this.pending.visited, this.pending.open.size());
            if (this.pending.watch != null) {
                this.pending.watch.close();
            }
        }
        this.pending = null;
        this.generatedPath = route;
        if (this.installWhenReady) {
            this.path = route;
            this.debugRoute = route.points;
            this.localFallback = false;
        }
        // Retry is allowed at once, so the reserve logic can extend this route on the next tick.
        this.retryAfter = this.level.getGameTime();
        this.debugState("shared-route");
        Runnable callback = this.completion;
        this.completion = null;
        if (callback != null) {
            callback.run();
        }
        // A queued follow target takes priority; otherwise the route's reserve is checked right
        // away.
        if (!this.applyQueuedFollowTarget()) {
            this.maintainRouteReserve();
        }
    }

    private void restartAfterReuse(Search previous) {
        // Abandons a connector: its cached route is rejected for this target, and a fresh full
        // search starts from the ship's current position.
        previous.trace.finish("cancelled", previous.visited, previous.open.size());
        if (previous.watch != null) {
            previous.watch.close();
        }
        if (previous.reuse != null) {
            this.rejectedRoutes.add(previous.reuse);
        }
        this.pending = new Search(this.shipTarget, previous.reach, this.level.getGameTime(), this.mob.position(), null);
        SCHEDULERS.get(this.level).queue.addLast(new WeakReference<SurfaceShipNavigation>(this));
        this.debugState("shared-connect-fallback");
    }

    private void finish(@Nullable Path result, String reason) {
        // Central completion of a search. Connector results are extended along their cached route.
        // A result is dropped if the live path has moved away from the continuation it was
        // extending. Otherwise the result is joined to the ship, stale approach state is handled,
        // the route is cached, non-improving partial routes are rejected, failure pauses and retry
        // delays are recorded, and the result is installed before callbacks run.
        boolean progressed;
        boolean terminal;
        SurfacePath full;
        Search completed = this.pending;
        if (completed.reuse != null) {
            Vec3 entry;
            CachedRoute cached = completed.reuse;
            // A connector must reach its goal, and its cached route must still be in the cache;
            // otherwise the cache entry is rejected and a full search starts.
            if (!(result instanceof SurfacePath connector) || !result.canReach() || !SCHEDULERS.get(this.level).routes.contains(cached)) {
                this.restartAfterReuse(completed);
                return;
            }
            ArrayList<Vec3> joined = new ArrayList<Vec3>(connector.points);
            entry = cached.points.get(completed.reuseIndex);
            // The connector's end must connect to the cached entry point within 0.1 of its height.
            Vec3 connection = this.routeQuery(false).connection(joined.get(joined.size() - 1), entry);
            if (connection == null || Math.abs(connection.y - entry.y) > 0.1) {
                this.restartAfterReuse(completed);
                return;
            }
            for (int i = completed.reuseIndex; i < cached.points.size(); ++i) {
                if (!(joined.get(joined.size() - 1).distanceToSqr(cached.points.get(i)) > 1.0E-8)) continue;
                joined.add(cached.points.get(i));
            }
            // Counts as reached only when the cached route reached its target and that target is
            // this ship's.
            result = this.pathFromPoints(joined, this.shipTarget, cached.reached && cached.target.equals(this.shipTarget));
            reason = "shared-connected";
        }
        boolean extending = completed != null && completed.continuation != null;
        // A continuation whose route has been replaced is dropped silently: no callback runs and
        // no retry delay is set.
        if (extending && this.path != completed.continuation && this.path != completed.published) {
            completed.trace.finish("cancelled", completed.visited, completed.open.size());
            if (completed.watch != null) {
                completed.watch.close();
            }
            this.pending = null;
            return;
        }
        SurfacePath unjoined = result instanceof SurfacePath ? (SurfacePath)result : null;
        full = unjoined == null ? null : this.withContinuation(completed, unjoined);
        if (unjoined != null) {
            result = this.connectResult(completed, unjoined, this.routeQuery(false));
        }
        // A blocked approach replans everything; the live route is discarded only if it breaks the
        // constraint too.
        if (completed.approachStale) {
            this.resetApproachPlanning(!this.approachRouteValid(this.path));
            this.debugState("approach-replan");
            return;
        }
        // Only joined results of searches that completed normally on unchanged terrain are cached;
        // node-limit and exhausted results are not.
        if (unjoined != null && result != null && !completed.terrainChanged && !reason.equals("node-limit") && !reason.equals("exhausted")) {
            SCHEDULERS.get(this.level).store(this, unjoined);
        }
        // While the local fallback is driving the ship, a partial result must end closer to the
        // goal than the current route's end by the same 0.25 margin, or it is dropped.
        if (result != null && this.localFallback && !result.canReach()) {
            Vec3 goal = this.commandTargetPosition(this.shipTarget);
            Vec3 previousEnd = this.path == null || this.path.isDone() ? this.mob.position() : this.nodeCenter(this.path, this.path.getNodeCount() - 1);
            if (SurfaceShipNavigation.horizontalDistanceSqr(this.nodeCenter(result, result.getNodeCount() - 1), goal) + 0.25 >= SurfaceShipNavigation.horizontalDistanceSqr(previousEnd, goal)) {
                result = null;
            }
        }
        completed.trace.finish(result != null && result.canReach() ? "target" : (reason.equals("invalid-start") ? "invalid_start" : (reason.equals("exhausted") ? "exhausted" : (reason.equals("node-limit") ? "node_limit" : "caller_limit"))), completed.visited + completed.directStep, completed.open.size());
        this.reserve.observe(this.level.getGameTime() - completed.started);
        // Progress means the result ends closer to the target than the search origin by the 0.25
        // margin.
        progressed = result != null && unjoined != null && SurfaceShipNavigation.horizontalDistanceSqr(unjoined.points.get(unjoined.points.size() - 1), this.commandTargetPosition(completed.target)) + 0.25 < SurfaceShipNavigation.horizontalDistanceSqr(completed.origin, this.commandTargetPosition(completed.target));
        // Terminal outcomes keep their failure watch as a pause for this target and profile, as
        // long as the watch is still valid.
        terminal = reason.equals("node-limit") || reason.equals("exhausted") || reason.equals("invalid-start");
        if (terminal && completed.watch != null && completed.watch.valid()) {
            this.clearFailure();
            this.failure = completed.watch;
            this.failedTarget = completed.target;
            this.failedProfile = this.profile();
            this.failedExecutionOrigin = completed.executionOrigin;
            this.failure.retainUntilChanged();
            this.failure.finish(reason.equals("exhausted"));
            this.localFallback = false;
        } else if (completed.watch != null) {
            completed.watch.close();
        }
        this.pending = null;
        // With no new result, generatedPath keeps pointing at the route still being followed.
        this.generatedPath = result == null && this.path != null && !this.path.isDone() ? this.path : result;
        // Without progress the next search waits 40 ticks plus (entity id mod 20), which spreads
        // ships over time. For example, id 57 waits 57 ticks.
        this.retryAfter = this.level.getGameTime() + (long)(progressed ? 0 : 40 + Math.floorMod(this.mob.getId(), 20));
        // Installs only when results are wanted; strict requests install only routes that reach.
        if (this.installWhenReady && result != null && (!this.strict || result.canReach())) {
            this.path = result;
            if (full != null) {
                this.debugRoute = full.points;
            }
            this.localFallback = false;
        }
        // With nothing left to follow, the route is cleared and the ship is stopped.
        if (result == null && this.generatedPath == null) {
            this.path = null;
            this.mob.setSpeed(0.0f);
            this.mob.setZza(0.0f);
        }
        if (HywLogger.ENABLE_NAVY_DEBUG) {
            HywLogger.LOGGER.info("[NavyNavigation] result ship={} reason={} waitTicks={} visited={} nodes={} installed={} width={} directSteps={} seededPrefix={} continuation={}", this.mob.getId(), reason, completed == null ? 0L : this.level.getGameTime() - completed.started, completed == null ? 0 : completed.visited, result == null ? 0 : result.getNodeCount(), result != null && this.path == result, Float.valueOf(this.mob.getBbWidth()), completed == null ? 0 : completed.directStep, completed.directPrefixSize(), extending);
        }
        // The callback is cleared before it runs, so a callback that issues a new request gets a
        // clean slot.
        Runnable callback = this.completion;
        this.completion = null;
        if (callback != null) {
            callback.run();
        }
        if (!this.applyQueuedFollowTarget()) {
            this.maintainRouteReserve();
        }
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    private boolean movementPaused() {
        return this.mob instanceof AbstractGalleyEntity ship && NavyConvoy.movementLocked(ship);
    }

    @Override
    @Nullable
    protected Path createPath(Set<BlockPos> targets, int padding, boolean above, int reach, float range) {
        // A convoy-locked ship plans nothing unless NavyConnections reports it retracting.
        if (this.mob instanceof AbstractGalleyEntity ship && NavyConvoy.movementLocked(ship) && !NavyConnections.retractingOwned(ship)) {
            return null;
        }
        if (targets.isEmpty()) {
            return null;
        }
        // Of several targets, only the one nearest the ship is planned for; padding, above and
        // range play no part.
        BlockPos requested = targets.stream().min(Comparator.comparingDouble(p -> p.distSqr(this.mob.blockPosition()))).orElseThrow();
        return this.createSurfacePath(requested, reach, false);
    }

    @Nullable
    private Path createSurfacePath(BlockPos requested, int reach, boolean retainRoute) {
        // Returns a route to follow now, reusing running or recent work where possible, otherwise
        // starts a new search. A paused failure for this same target returns the live route
        // without searching.
        if (this.failure != null && Objects.equals(this.failedTarget, requested)) {
            this.shipTarget = requested;
            if (this.searchPaused()) {
                return this.path != null && !this.path.isDone() ? this.path : null;
            }
        } else if (this.failure != null) {
            // A failure for a different target has no bearing on this request.
            this.clearFailure();
        }
        if (requested.equals(this.shipTarget)) {
            if (this.pending != null) {
                // A search for this target is already running: keep the live route, or fall back
                // to a local route.
                return this.path != null && !this.path.isDone() ? this.path : (this.localFallback ? this.findLocalPath() : null);
            }
            if (this.path == this.generatedPath && this.path != null && !this.path.isDone()) {
                return this.path;
            }
            // Within the retry delay, the last generated route is returned again instead of
            // searching.
            if (this.level.getGameTime() < this.retryAfter) {
                return this.generatedPath != null && !this.generatedPath.isDone() ? this.generatedPath : null;
            }
        }
        if (!requested.equals(this.shipTarget)) {
            // The reserve's learned timing starts over for each new target.
            this.reserve.reset();
        }
        // Follow requests keep driving the old route while the new search runs; strict requests
        // never do.
        Path retained = retainRoute && !this.strict && this.path != null && !this.path.isDone() ? this.path : null;
        this.cancelSearch();
        this.shipTarget = requested.immutable();
        this.generatedPath = retained;
        this.path = retained;
        if (retained == null) {
            this.debugRoute = List.of();
        }
        this.nextReuse = 0L;
        // Routes rejected for the old target get a new chance for this one.
        this.rejectedRoutes.clear();
        this.localFallback = !this.strict && retained == null;
        this.nextLocalSearch = 0L;
        this.enqueueSearch(reach, this.mob.position(), null);
        // The retained route, else an immediate local route, else null while the search runs.
        return retained != null ? retained : (this.localFallback ? this.findLocalPath() : null);
    }

    private void enqueueSearch(int reach, Vec3 origin, @Nullable Path continuation) {
        // A search now covers the approach replan, so the pending flag is cleared.
        this.approachReplanPending = false;
        this.pending = new Search(this.shipTarget, reach, this.level.getGameTime(), origin, continuation);
        // The scheduler is created lazily, and the ship is registered in its weak set for debug
        // drawing and group unregistering.
        Scheduler scheduler = SCHEDULERS.computeIfAbsent(this.level, ignored -> new Scheduler());
        scheduler.navigations.add(this);
        scheduler.queue.addLast(new WeakReference<SurfaceShipNavigation>(this));
        this.debugState(continuation == null ? "request" : "continue");
    }

    public boolean isSearchPending() {
        return this.pending != null;
    }

    public void requestMoveTo(BlockPos target, double speed, boolean requireReach, @Nullable Runnable callback) {
        if (this.movementPaused()) {
            return;
        }
        this.queuedFollowTarget = null;
        // An explicit move discards any deferred follow target.
        this.requestMoveTo(target, speed, requireReach, callback, false);
    }

    public void requestFollowTarget(BlockPos target, double speed) {
        if (this.movementPaused()) {
            return;
        }
        this.speedModifier = speed;
        this.installWhenReady = true;
        // While a non-strict search runs, only the newest target is remembered (none if it matches
        // the current one) and applied when the search finishes.
        if (this.pending != null && !this.strict) {
            this.queuedFollowTarget = target.equals(this.shipTarget) ? null : target.immutable();
            return;
        }
        this.queuedFollowTarget = null;
        this.requestMoveTo(target, speed, false, null, true);
    }

    private boolean applyQueuedFollowTarget() {
        // Returns true when a deferred target was turned into a new request, so callers skip the
        // reserve check this time.
        if (this.queuedFollowTarget == null || this.movementPaused()) {
            return false;
        }
        BlockPos target = this.queuedFollowTarget;
        this.queuedFollowTarget = null;
        this.requestMoveTo(target, this.speedModifier, false, null, true);
        return true;
    }

    private void requestMoveTo(BlockPos target, double speed, boolean requireReach, @Nullable Runnable callback, boolean retainRoute) {
        if (this.movementPaused()) {
            return;
        }
        // Switching between strict and non-strict drops the failure, search, route and retry
        // delay, because results planned under the other mode do not apply.
        if (this.strict != requireReach) {
            this.clearFailure();
            this.cancelSearch();
            this.generatedPath = null;
            this.path = null;
            this.retryAfter = 0L;
        }
        this.strict = requireReach;
        // Reach is always one block. createSurfacePath may cancel the search, which clears
        // installWhenReady, so the flags are set after it.
        Path ready = this.createSurfacePath(target, 1, retainRoute);
        this.speedModifier = speed;
        this.installWhenReady = true;
        if (this.pending != null) {
            if (ready != null && !this.strict) {
                this.path = ready;
            }
            // A callback that is already waiting is kept; a newer one is dropped while the same
            // search runs.
            if (this.completion == null) {
                this.completion = callback;
            }
        } else {
            // Nothing was queued, so the result is final: install it if allowed, stop a strict
            // ship with no reaching route, and run the callback now.
            if (ready != null && (!this.strict || ready.canReach())) {
                this.path = ready;
            } else if (this.strict) {
                this.path = null;
                this.mob.setSpeed(0.0f);
                this.mob.setZza(0.0f);
            }
            if (callback != null) {
                callback.run();
            }
        }
    }

    @Override
    public boolean moveTo(double x, double y, double z, double speed) {
        // Reports success while a search is pending or a route is active.
        this.requestMoveTo(BlockPos.containing(x, y, z), speed, false, null);
        return this.pending != null || !super.isDone();
    }

    @Override
    public boolean moveTo(Entity target, double speed) {
        this.requestMoveTo(target.blockPosition(), speed, false, null);
        return this.pending != null || !super.isDone();
    }

    @Override
    public boolean moveTo(@Nullable Path proposed, double speed) {
        // Only a path that is exactly the last generated route installs directly; any other path
        // becomes a new request for its target.
        if (this.movementPaused()) {
            return false;
        }
        this.queuedFollowTarget = null;
        this.speedModifier = speed;
        this.installWhenReady = true;
        this.strict = false;
        if (proposed == null) {
            return this.pending != null || !super.isDone();
        }
        if (proposed != this.generatedPath) {
            this.requestMoveTo(proposed.getTarget(), speed, false, null);
            return true;
        }
        if (proposed.isDone()) {
            return false;
        }
        this.path = proposed;
        // The target follows the installed path, keeping later same-target checks consistent.
        this.shipTarget = proposed.getTarget();
        return true;
    }

    public void tick() {
        // Per tick, in order: approach check, deferred follow target, approach replan, resume
        // after a lifted failure, local fallback, reserve check, then steering.
        if (this.movementPaused()) {
            return;
        }
        // If the next leg now breaks the approach constraint, the route is dropped and replanned.
        if (this.approach.active() && this.path != null && !this.path.isDone() && !this.permitsApproach(this.mob.position(), this.nodeCenter(this.path.getNextNodeIndex()))) {
            this.resetApproachPlanning(true);
        }
        if (this.pending == null) {
            this.applyQueuedFollowTarget();
        }
        if (this.approachReplanPending && this.pending == null && this.shipTarget != null && this.installWhenReady) {
            this.enqueueSearch(1, this.mob.position(), null);
        }
        boolean wasPaused = this.failure != null;
        boolean paused = this.searchPaused();
        // A failure pause that just lifted while no route is left starts a new search at once.
        if (wasPaused && !paused && this.failure == null && this.installWhenReady && this.shipTarget != null && this.pending == null && (this.path == null || this.path.isDone())) {
            this.localFallback = !this.strict;
            this.nextLocalSearch = 0L;
            this.enqueueSearch(1, this.mob.position(), null);
        }
        if (this.installWhenReady && this.localFallback && !this.strict && this.shipTarget != null && !paused) {
            Path local;
            // A local route is fetched when there is no route or fewer than 4 blocks of route
            // remain.
            if ((super.isDone() || this.brakingDistance() < 4.0) && (local = this.findLocalPath()) != null) {
                this.path = local;
            }
            // While following a local route that does not reach, a full search is retried whenever
            // the delay allows.
            if (this.pending == null && this.level.getGameTime() >= this.retryAfter && (this.path == null || !this.path.canReach())) {
                this.enqueueSearch(1, this.mob.position(), null);
            }
        }
        if (HywLogger.ENABLE_NAVY_DEBUG && this.level.getGameTime() >= this.nextStateLog && (this.pending != null || !super.isDone())) {
            this.nextStateLog = this.level.getGameTime() + 40L;
            this.debugState(this.localFallback && !super.isDone() ? "following-vanilla" : (this.pending == null ? "following" : (this.pending.reuse != null ? "connecting-shared" : (this.pending.provisional ? "following-local" : "waiting"))));
        }
        // Runs even while steering is skipped below, so continuation searches still start.
        this.maintainRouteReserve();
        if (super.isDone() || this.mob instanceof AbstractGalleyEntity && !((AbstractGalleyEntity)this.mob).isSailingEnabled()) {
            return;
        }
        // The supplier delays building a query until the look-ahead needs one.
        Vec3 target = this.nextSteeringTarget(this.level.getGameTime(), () -> this.routeQuery(false)::connection);
        if (target == null) {
            return;
        }
        if (!this.permitsApproach(this.mob.position(), target)) {
            this.resetApproachPlanning(true);
            this.debugState("approach-replan");
            return;
        }
        // A veto by the column step constraint stops the ship outright instead of replanning.
        if (this.columnStepConstraint != null && !this.columnStepConstraint.test(target)) {
            this.mob.getMoveControl().setWantedPosition(this.mob.getX(), this.mob.getY(), this.mob.getZ(), 0.0);
            this.stop();
            return;
        }
        this.mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, this.speedModifier);
    }

    // Skips reached nodes and, every few ticks, jumps ahead to the farthest nearby node on the same level that can be sailed to directly.
    @Nullable
    Vec3 nextSteeringTarget(long now, Supplier<BiFunction<Vec3, Vec3, Vec3>> connections) {
        // Skips reached nodes and, every few ticks, jumps ahead to the farthest nearby node on the
        // same level that can be sailed to directly.
        if (super.isDone()) {
            return null;
        }
        Vec3 target = this.nodeCenter(this.path.getNextNodeIndex());
        // Nodes the ship already stands on, within 1e-4 horizontally, are consumed; finishing the
        // route stops the ship.
        while (SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), target) < 1.0E-8) {
            this.path.advance();
            if (this.path.isDone()) {
                this.mob.setSpeed(0.0f);
                this.mob.setZza(0.0f);
                return null;
            }
            target = this.nodeCenter(this.path.getNextNodeIndex());
        }
        // Every 5 ticks the ship looks up to six nodes ahead. Each must be within 6 blocks, on the
        // next node's level, with the ship at that level within 0.1, and directly reachable; the
        // first failure ends the look-ahead.
        if (now >= this.nextLookAhead) {
            this.nextLookAhead = now + 5L;
            BiFunction<Vec3, Vec3, Vec3> connection = connections.get();
            int first = this.path.getNextNodeIndex();
            int last = first;
            for (int i = first + 1; i < Math.min(this.path.getNodeCount(), first + 7); ++i) {
                Vec3 candidate = this.nodeCenter(i);
                if (Math.abs(candidate.y - target.y) > 0.01 || Math.abs(target.y - this.mob.getY()) > 0.1 || SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), candidate) > 36.0 || connection.apply(this.mob.position(), candidate) == null) break;
                last = i;
            }
            this.path.setNextNodeIndex(last);
            target = this.nodeCenter(last);
        }
        return target;
    }

    private double planningSpeed() {
        // Galleys plan with their maximum speed scaled by the speed modifier clamped to 0–1; other
        // mobs use their current speed.
        double cruise = this.mob instanceof AbstractGalleyEntity ship ? ship.getMaximumSailingSpeed() * Math.min(1.0, Math.max(0.0, this.speedModifier)) : Math.max(0.0f, this.mob.getSpeed());
        // The current horizontal velocity is a floor, so a fast-drifting ship plans as at least
        // that fast.
        return Math.max(cruise, Math.sqrt(this.mob.getDeltaMovement().horizontalDistanceSqr()));
    }

    private boolean needsUrgentProgress() {
        // Urgent when less route remains than SurfaceRouteReserve requires at the planning speed;
        // urgent ships skip waiting on a group producer.
        double threshold = SurfaceRouteReserve.urgentDistance(this.planningSpeed());
        return this.remainingRouteDistance(threshold) <= threshold;
    }

    // Starts a continuation search from the end of a partial route once the remaining distance drops below the reserve.
    private void maintainRouteReserve() {
        // Starts a continuation search from the end of a partial route once the remaining distance
        // drops below the reserve. Only live, non-strict, non-fallback partial routes qualify, and
        // only while sailing, outside failure pauses and retry delays.
        if (this.searchPaused() || this.pending != null || this.localFallback || this.strict || !this.installWhenReady || this.shipTarget == null || this.path == null || this.path.getNodeCount() == 0 || this.path.canReach() || this.level.getGameTime() < this.retryAfter || this.mob instanceof AbstractGalleyEntity ship && !ship.isSailingEnabled()) {
            return;
        }
        double threshold = this.reserve.distance(this.planningSpeed());
        if (this.remainingRouteDistance(threshold) <= threshold) {
            // The continuation starts at the route's last node and is spliced after the unvisited
            // part.
            this.enqueueSearch(1, this.nodeCenter(this.path.getNodeCount() - 1), this.path);
        }
    }

    private double remainingRouteDistance(double limit) {
        // Without a live route there is nothing left to sail.
        if (super.isDone()) {
            return 0.0;
        }
        // The limit lets SurfaceRouteReserve stop summing once the answer is known to exceed it.
        return SurfaceRouteReserve.remainingDistance(this.mob.position(), this.path.getNextNodeIndex(), this.path.getNodeCount(), this::nodeCenter, limit);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        return (a.x - b.x) * (a.x - b.x) + (a.z - b.z) * (a.z - b.z);
    }

    private double nodeOffset() {
        // Half a block when ceil(width) is odd, else zero. Width 0.9 gives 1, so 0.5; width 2.0
        // gives 2, so 0.
        return (double)(Mth.ceil(this.mob.getBbWidth()) & 1) * 0.5;
    }

    private Vec3 nodeCenter(int index) {
        return this.nodeCenter(this.path, index);
    }

    private Vec3 nodeCenter(Path route, int index) {
        // Surface paths return their exact points. Other paths get the grid centre at node y +
        // 0.9.
        if (route instanceof SurfacePath) {
            return route.getEntityPosAtNode(this.mob, index);
        }
        Node n = route.getNode(index);
        double offset = this.nodeOffset();
        return new Vec3(n.x + offset, n.y + 0.9, n.z + offset);
    }

    public void advanceAfterMove(Vec3 propulsionEnd) {
        if (super.isDone()) {
            return;
        }
        Vec3 target = this.nodeCenter(this.path.getNextNodeIndex());
        // Advances when propulsion ended on the node and the ship is within about 0.35 blocks of
        // it.
        if (SurfaceShipNavigation.horizontalDistanceSqr(propulsionEnd, target) < 1.0E-8 && SurfaceShipNavigation.horizontalDistanceSqr(this.mob.position(), target) < 0.12249999999999998) {
            this.path.advance();
        }
    }

    // Advances the path if the convoy move swept past the next node.
    public void advanceAfterConvoyMove(Vec3 before) {
        // Advances the path if the convoy move swept past the next node. Moves that are tiny,
        // longer than two blocks, or change height by more than a step are ignored.
        if (before == null || super.isDone()) {
            return;
        }
        Vec3 after = this.mob.position();
        double dx = after.x - before.x;
        double dz = after.z - before.z;
        double lengthSquared = dx * dx + dz * dz;
        if (!Double.isFinite(lengthSquared) || lengthSquared <= 1.0E-10 || lengthSquared > 4.0 || Math.abs(after.y - before.y) > STEP_HEIGHT) {
            return;
        }
        Vec3 target = this.nodeCenter(this.path.getNextNodeIndex());
        // The node must be at the ship's level within 0.1.
        if (Math.abs(target.y - after.y) > 0.1) {
            return;
        }
        // Projects the node onto the move. Nodes behind the start are ignored, and the projection
        // is clamped to the end. For example, a move from (0, 0) to (1, 0) with the node at (0.8,
        // 0.2) projects to 0.8; the distance squared is 0.04, under 0.1225, so the path advances.
        double projection = ((target.x - before.x) * dx + (target.z - before.z) * dz) / lengthSquared;
        if (!Double.isFinite(projection) || projection < 0.0) {
            return;
        }
        double t = Math.min(1.0, projection);
        double x = before.x + dx * t - target.x;
        double z = before.z + dz * t - target.z;
        if (x * x + z * z <= 0.12249999999999998) {
            this.path.advance();
        }
    }

    public double brakingDistance() {
        // Remaining route up to 32 blocks; tick treats less than 4 as near the end.
        return this.remainingRouteDistance(32.0);
    }

    public void movementSucceeded() {
        // Any successful move resets the blocked counter.
        this.terrainBlockedTicks = 0;
    }

    public void trafficBlocked() {
        // Blocking by other ships is not terrain, so the counter resets instead of growing.
        this.terrainBlockedTicks = 0;
        if (this.level.getGameTime() >= this.nextMotionLog) {
            this.debugState("traffic-hold");
            this.nextMotionLog = this.level.getGameTime() + 40L;
        }
    }

    public void movementBlocked() {
        // Five blocked moves in a row drop the route and the cached routes of this profile to this
        // target.
        if (++this.terrainBlockedTicks < 5) {
            return;
        }
        this.terrainBlockedTicks = 0;
        this.debugState("blocked");
        Scheduler scheduler = SCHEDULERS.get(this.level);
        if (scheduler != null) {
            scheduler.routes.removeIf(route -> route.profile.equals(this.profile()) && route.target.equals(this.shipTarget));
        }
        this.cancelSearch();
        this.generatedPath = null;
        this.path = null;
        // Retry after 20 ticks plus (entity id mod 10), so blocked ships do not replan together.
        this.retryAfter = this.level.getGameTime() + 20L + Math.floorMod(this.mob.getId(), 10);
        this.mob.setSpeed(0.0f);
        this.mob.setZza(0.0f);
    }

    private void cancelSearch() {
        // Closes the trace and watch. The completion is dropped without running, installWhenReady
        // is cleared, and every queue entry for this ship or for a collected ship is removed.
        if (this.pending != null) {
            this.pending.trace.finish("cancelled", this.pending.visited, this.pending.open.size());
            if (this.pending.watch != null) {
                this.pending.watch.close();
            }
        }
        this.pending = null;
        this.completion = null;
        this.installWhenReady = false;
        Scheduler scheduler = SCHEDULERS.get(this.level);
        if (scheduler != null) {
            scheduler.queue.removeIf(ref -> ref.get() == null || ref.get() == this);
        }
    }

    @Override
    public boolean isDone() {
        // A pending search counts as not done even when no route exists yet.
        return this.pending == null && super.isDone();
    }

    @Override
    public void stop() {
        // Drops every caller-owned constraint, the route, the search and the retry state, and
        // stops the ship. A failure pause is cleared only when an approach constraint was active.
        this.queuedFollowTarget = null;
        this.columnStepOwner = null;
        this.columnStepConstraint = null;
        if (this.approach.active()) {
            this.clearFailure();
        }
        this.approach.reset();
        this.approachReplanPending = false;
        if (this.pending != null || !super.isDone()) {
            this.debugState("stop");
        }
        super.stop();
        this.cancelSearch();
        this.shipTarget = null;
        this.generatedPath = null;
        this.retryAfter = 0L;
        this.rejectedRoutes.clear();
        this.terrainBlockedTicks = 0;
        this.nextLookAhead = 0L;
        this.debugRoute = List.of();
        this.localFallback = false;
        this.nextLocalSearch = 0L;
        this.reserve.reset();
        this.mob.setSpeed(0.0f);
        this.mob.setZza(0.0f);
    }

    public void recomputePath() {
        // Repeats the current request with the same speed and strictness; without a target it does
        // nothing.
        if (this.shipTarget != null) {
            this.requestMoveTo(this.shipTarget, this.speedModifier, this.strict, null);
        }
    }

    @Override
    @Nullable
    public BlockPos getTargetPos() {
        // Returns the planned target, not a target the superclass may hold.
        return this.shipTarget;
    }

    protected Vec3 getTempMobPos() {
        return this.mob.position();
    }

    protected boolean canUpdatePath() {
        // Vanilla path updates are allowed only while the ship floats on a surface within a step
        // of its feet.
        return Double.isFinite(SurfaceShipNavigation.surface(this.level, this.mob.getX(), this.mob.getY(), this.mob.getZ()));
    }

    protected boolean canMoveDirectly(Vec3 from, Vec3 to) {
        // Direct moves include clearance from other ships.
        return this.canSailBetween(from, to);
    }

    public boolean isStableDestination(BlockPos p) {
        double offset = this.nodeOffset();
        // Tests the ship's fit at the grid-centred cell with feet at the block's y + 0.9.
        return SurfaceShipNavigation.fits(this.level, this.mob, p.getX() + offset, p.getY() + 0.9, p.getZ() + offset);
    }

    private void debugState(String event) {
        // Logs only with navy debugging enabled; the message covers search, route, reserve and
        // budget state.
        if (!HywLogger.ENABLE_NAVY_DEBUG) {
            return;
        }
        HywLogger.LOGGER.info("[NavyNavigation] {} ship={} pos={} target={} yaw={} speed={} sailing={} pending={} waitTicks={} visited={} node={}/{} waypoint={} routeRemaining={} reserveTarget={} urgent={} budget={}", event, this.mob.getId(), this.mob.position(), this.shipTarget, Float.valueOf(this.mob.getYRot()), Float.valueOf(this.mob.getSpeed()), !(this.mob instanceof AbstractGalleyEntity) || ((AbstractGalleyEntity)this.mob).isSailingEnabled(), this.pending != null, this.pending == null ? 0L : this.level.getGameTime() - this.pending.started, this.pending == null ? 0 : this.pending.visited, this.path == null ? -1 : this.path.getNextNodeIndex(), this.path == null ? 0 : this.path.getNodeCount(), super.isDone() ? null : this.nodeCenter(this.path.getNextNodeIndex()), this.remainingRouteDistance(192.0), this.reserve.distance(this.planningSpeed()), this.needsUrgentProgress(), PathingBudget.debugSummary(this.level));
    }

    public void debugMotion(float speed, Vec3 requested, Vec3 actual) {
        // Throttled to one message per 40 ticks, and quiet when idle with no requested motion.
        if (!HywLogger.ENABLE_NAVY_DEBUG || this.level.getGameTime() < this.nextMotionLog) {
            return;
        }
        if (this.pending == null && super.isDone() && requested.horizontalDistanceSqr() < 1.0E-10) {
            return;
        }
        this.nextMotionLog = this.level.getGameTime() + 40L;
        HywLogger.LOGGER.info("[NavyNavigation] motion ship={} yaw={} speed={} requested={} actual={}", this.mob.getId(), Float.valueOf(this.mob.getYRot()), Float.valueOf(speed), requested, actual);
    }

    /**
     * For each loaded chunk touching the square of the given radius around the origin, adds the
     * two opposite corners of that chunk's part of the square, at the origin's block height.
     */
    private List<BlockPos> searchBounds(Vec3 origin, int radius) {
        ArrayList<BlockPos> bounds = new ArrayList<BlockPos>();
        int x0 = Mth.floor(origin.x) - radius;
        int x1 = Mth.floor(origin.x) + radius;
        int z0 = Mth.floor(origin.z) - radius;
        int z1 = Mth.floor(origin.z) + radius;
        for (int x = x0 >> 4; x <= x1 >> 4; ++x) {
            for (int z = z0 >> 4; z <= z1 >> 4; ++z) {
                if (this.level.getChunkSource().getChunkNow(x, z) == null) continue;
                bounds.add(new BlockPos(Math.max(x0, x * 16), Mth.floor(origin.y), Math.max(z0, z * 16)));
                bounds.add(new BlockPos(Math.min(x1 + 1, x * 16 + 16), Mth.floor(origin.y), Math.min(z1 + 1, z * 16 + 16)));
            }
        }
        return bounds;
    }

    /**
     * Collects the blocks under each ship's debug route. Each leg is sampled every quarter block,
     * up to 768 samples, and every block under the ship's footprint at the interpolated height is
     * added once, using the shared seen set.
     */
    public static void appendDebugPositions(Level level, LongOpenHashSet seen, List<BlockPos> out) {
        Scheduler scheduler = SCHEDULERS.get(level);
        if (scheduler == null) {
            return;
        }
        for (SurfaceShipNavigation nav : scheduler.navigations) {
            if (!nav.mob.isAlive() || nav.mob.isRemoved() || nav.level != level || nav.debugRoute.isEmpty()) continue;
            Vec3 previous = nav.debugRoute.get(0);
            for (Vec3 next : nav.debugRoute) {
                double t;
                int samples = Math.min(768, Math.max(1, Mth.ceil(Math.sqrt(SurfaceShipNavigation.horizontalDistanceSqr(previous, next)) * 4.0)));
                for (int j = 0; j <= samples; ++j) {
                    t = (double)j / (double)samples;
                    double x = Mth.lerp(t, previous.x, next.x);
                    double z = Mth.lerp(t, previous.z, next.z);
                    int y = Mth.floor(Mth.lerp(t, previous.y, next.y));
                    double radius = nav.mob.getBbWidth() * 0.5 - 1.0E-7;
                    for (int bx = Mth.floor(x - radius); bx <= Mth.floor(x + radius); ++bx) {
                        for (int bz = Mth.floor(z - radius); bz <= Mth.floor(z + radius); ++bz) {
                            BlockPos p = new BlockPos(bx, y, bz);
                            if (!seen.add(p.asLong())) continue;
                            out.add(p);
                        }
                    }
                }
                previous = next;
            }
        }
    }
}
