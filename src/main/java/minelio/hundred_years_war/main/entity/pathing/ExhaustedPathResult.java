/*
 * Caches the outcome of a group path search over a box and watches the world for changes that
 * would make that outcome stale. Each instance joins a per-level watcher set when built. The
 * static hooks blockChanged and chunkChanged receive world events and invalidate matching
 * instances, while valid and validFor recheck the world border, gates, pavises and naval ground
 * state only when asked. A search calls observe while it runs and then finish, which moves the
 * result into a per-level completed set capped by count and estimated bytes. close takes an
 * instance out of both sets and drops its data; both maps are weak on the level.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongPredicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import minelio.hundred_years_war.main.entity.entities.BaseCombatEntity;
import minelio.hundred_years_war.main.entity.entities.gate.GateIndex;
import minelio.hundred_years_war.main.entity.entities.navy.collision.NavyGroundClearance;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseBounds;
import minelio.hundred_years_war.main.entity.entities.pavise.PaviseObstacleIndex;
import minelio.hundred_years_war.main.utils.HywLogger;
import minelio.hundred_years_war.main.utils.SableEntityRotationCompat;

public final class ExhaustedPathResult implements AutoCloseable {
    /**
     * Every open result per level, finished or not; only these receive block and chunk events.
     */
    private static final Map<ServerLevel, Set<ExhaustedPathResult>> WATCHERS = new WeakHashMap<>();

    static boolean watching(ServerLevel level) {
        return WATCHERS.containsKey(level);
    }
    /**
     * Finished results that were still valid, in insertion order, so iteration starts at the
     * oldest when evicting.
     */
    private static final Map<ServerLevel, LinkedHashSet<ExhaustedPathResult>> COMPLETED =
            new WeakHashMap<>();

    private final WeakReference<ServerLevel> level;
    /**
     * Packed chunk keys recorded by observe when there is no dependency index; a relevant block
     * change in any of them invalidates.
     */
    private LongOpenHashSet blockChunks;
    private PathTerrainDependencies terrainDependencies;
    /**
     * Set by retainUntilChanged; such results are compacted instead of closed when evicted, and
     * releaseCache leaves them open.
     */
    private boolean retainedByOwner;
    /**
     * After compaction, block changes are matched against the bounds inflated by width + 4 instead
     * of per-chunk or per-cell tracking.
     */
    private boolean coarse;
    private WeakReference<Entity> owner;
    /**
     * Chunks last seen as loaded; chunkChanged compares against this to detect a load or unload
     * transition.
     */
    private final LongOpenHashSet fullChunks = new LongOpenHashSet();
    private final AABB bounds;
    private final int width;
    private final BlockPos origin;
    private Set<AABB> gates;
    private Set<AABB> pavises;
    private NavyGroundClearance.FailureStamp groundShips;
    private AABB groundShipBounds;
    private boolean exhausted;
    private boolean completed;
    /**
     * Consulted only before finish; when it accepts a changed block, a repair request is counted
     * instead of invalidating.
     */
    private Predicate<BlockPos> repairHandler;
    private int repairRequests;
    /**
     * Set by deferChunkArrivals; the second flag records that an arrival was skipped because of
     * it.
     */
    private boolean deferChunkArrivals;
    private boolean deferredChunkArrivals;

    void repairWith(Predicate<BlockPos> handler) { repairHandler = handler; }
    int repairRequests() { return repairRequests; }
    void deferChunkArrivals() { deferChunkArrivals = true; }
    boolean hasDeferredChunkArrivals() { return deferredChunkArrivals; }
    /**
     * World border snapshot taken at construction and compared in validFor.
     */
    private final double borderMinX;
    private final double borderMaxX;
    private final double borderMinZ;
    private final double borderMaxZ;
    private boolean invalidated;

    /**
     * Diagnostics of the first invalidation only, since invalidate ignores later calls; block and
     * states may also be set by a change that was repaired.
     */
    private String invalidationReason = "";
    private BlockPos invalidatedBlock;
    private ChunkPos invalidatedChunk;
    private BlockState invalidatedBefore;
    private BlockState invalidatedAfter;

    public ExhaustedPathResult(ServerLevel level, AABB bounds, int width, BlockPos origin,
                               List<BaseCombatEntity> members) {
        this(level, bounds, width, origin, members, null);
    }

    public ExhaustedPathResult(ServerLevel level, AABB bounds, int width, BlockPos origin,
                               List<BaseCombatEntity> members, PathTerrainDependencies terrainDependencies) {
        this.level = new WeakReference<>(level);
        this.blockChunks = new LongOpenHashSet();
        this.terrainDependencies = terrainDependencies;
        this.bounds = bounds;
        this.width = width;
        this.origin = origin;
        this.gates = gateObstacles(members, bounds);
        this.pavises = paviseObstacles(level, members, bounds);
        this.borderMinX = level.getWorldBorder().getMinX();
        this.borderMaxX = level.getWorldBorder().getMaxX();
        this.borderMinZ = level.getWorldBorder().getMinZ();
        this.borderMaxZ = level.getWorldBorder().getMaxZ();
        // Chunk range is the bounds padded by 16 blocks on each side, with the shift acting as
        // floor division by 16 for negatives too. Example: minX 5.0 gives floor(-11) >> 4 = -1 and
        // maxX 20.0 gives 36 >> 4 = 2, so chunks -1 to 2; watchesChunk uses the same range.
        int minimumX = (int) Math.floor(bounds.minX - 16.0) >> 4;
        int maximumX = (int) Math.floor(bounds.maxX + 16.0) >> 4;
        int minimumZ = (int) Math.floor(bounds.minZ - 16.0) >> 4;
        int maximumZ = (int) Math.floor(bounds.maxZ + 16.0) >> 4;
        for (int x = minimumX; x <= maximumX; x++) {
            for (int z = minimumZ; z <= maximumZ; z++) {
                // Only chunks loaded right now count as full, so a later load of another chunk in
                // range shows up as a transition.
                if (level.getChunkSource().getChunkNow(x, z) != null) fullChunks.add(ChunkPos.asLong(x, z));
            }
        }
        // Adds loaded chunks listed by the dependency index, which may lie outside the padded
        // bounds.
        registerReadChunks();
        WATCHERS.computeIfAbsent(level, ignored -> new HashSet<>()).add(this);

    }

    /**
     * Rough estimate: 512 fixed, 32 per chunk key, 128 per obstacle box, plus what the index and
     * stamp report. Example: 10 chunk keys and 2 gates give 512 + 320 + 256 = 1088.
     */
    public long retainedBytes() {
        return 512L + 32L * (blockChunks.size() + fullChunks.size())
                + 128L * (gates.size() + pavises.size())
                + (terrainDependencies == null ? 0L : terrainDependencies.retainedBytes())
                + (groundShips == null ? 0L : groundShips.retainedBytes());
    }

    /**
     * The naval check runs only after watchGroundShips stored a stamp; a fresh stamp over the same
     * bounds must be equal. A collected level also makes the result invalid.
     */
    public boolean valid() {
        ServerLevel level = this.level.get();
        if (!invalidated && level != null && groundShips != null
                && !groundShips.equals(NavyGroundClearance.failureStamp(level, groundShipBounds))) {
            invalidate("naval_ground_geometry");
        }
        return !invalidated && level != null;
    }

    public void watchGroundShips() {
        ServerLevel level = this.level.get();
        // The stamp is taken once; later calls, or calls after invalidation, do nothing.
        if (!invalidated && level != null && groundShips == null) {
            groundShipBounds = groundObstacleBounds(bounds, terrainDependencies, origin);
            groundShips = NavyGroundClearance.failureStamp(level, groundShipBounds);
        }
    }

    static AABB groundObstacleBounds(AABB original, PathTerrainDependencies reads, BlockPos origin) {
        // With dependencies, the box is widened to everything the search queried around the
        // origin's bottom center.
        return reads == null ? original : original.minmax(reads.queriedBounds(Vec3.atBottomCenterOf(origin)));
    }

    String invalidationReason() { return invalidationReason; }
    BlockPos invalidatedBlock() { return invalidatedBlock; }
    ChunkPos invalidatedChunk() { return invalidatedChunk; }
    String invalidatedStates() {
        return invalidatedBefore == null ? "" : invalidatedBefore + " -> " + invalidatedAfter;
    }
    int watchedCells() { return terrainDependencies == null ? 0 : terrainDependencies.cellCount(); }
    int watchedChunks() {
        return terrainDependencies == null ? blockChunks.size() : terrainDependencies.size();
    }
    /**
     * Runs at construction and again in finish, because the index gains chunks as the search
     * observes nodes.
     */
    void registerReadChunks() {
        ServerLevel level = this.level.get();
        if (terrainDependencies == null || level == null) return;
        terrainDependencies.forEachChunk(chunk -> {
            ChunkPos pos = new ChunkPos(chunk);
            if (level.getChunkSource().getChunkNow(pos.x, pos.z) != null) fullChunks.add(chunk);
        });
    }

    public boolean validFor(List<BaseCombatEntity> members) {
        ServerLevel level = this.level.get();
        // Checks run in order and the first mismatch supplies the reason. Gate and pavise sets are
        // rebuilt for the given members and compared box by box with the sets taken at
        // construction, so a different member list can invalidate even when the world did not
        // change.
        if (!valid() || level == null) return false;
        if (level.getWorldBorder().getMinX() != borderMinX
                || level.getWorldBorder().getMaxX() != borderMaxX
                || level.getWorldBorder().getMinZ() != borderMinZ
                || level.getWorldBorder().getMaxZ() != borderMaxZ) invalidate("world_border");
        else if (!gates.equals(gateObstacles(members, bounds)))
            invalidate("gate_geometry_or_permission");
        else if (!pavises.equals(paviseObstacles(level, members, bounds)))
            invalidate("pavise_geometry_or_permission");
        return !invalidated;
    }

    static Set<AABB> gateObstacles(List<BaseCombatEntity> members, AABB bounds) {
        Set<AABB> result = new HashSet<>();
        // Union of every member's gate obstacles inside the bounds.
        for (BaseCombatEntity member : members) result.addAll(GateIndex.pathObstacles(member, bounds, true));
        return result;
    }

    static Set<AABB> paviseObstacles(ServerLevel level, List<BaseCombatEntity> members, AABB bounds) {
        Set<AABB> result = new HashSet<>();
        // The snapshot is taken 32 blocks beyond the bounds; a pavise counts when any member may
        // not pass it.
        for (PaviseBounds pavise : PaviseObstacleIndex.snapshot(level, bounds.inflate(32.0)))
            if (members.stream().anyMatch(member -> !pavise.allowsPassage(member)))
                result.addAll(pavise.collisionBoxes());
        return result;
    }

    public void finish(boolean exhausted) {
        // Registering chunks again and setting completed come first: completed ends repair
        // handling and widens block matching for non-exhausted results. An invalid result is not
        // added to the completed set but stays a watcher until closed.
        registerReadChunks();
        completed = true;
        repairHandler = null;
        if (terrainDependencies != null) terrainDependencies.releaseReaders();
        this.exhausted = exhausted;
        ServerLevel level = this.level.get();
        if (!valid() || level == null) return;
        LinkedHashSet<ExhaustedPathResult> results =
                COMPLETED.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
        // Iterates a copy because close removes entries from this set.
        for (ExhaustedPathResult result : new ArrayList<>(results))
            if (!result.valid()) result.close();
        // Fetched again because close drops the level's set from the map once it empties, which
        // would leave the old reference detached.
        results = COMPLETED.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
        results.add(this);
        long bytes = results.stream().mapToLong(ExhaustedPathResult::retainedBytes).sum();
        // Evict the oldest results beyond 256 entries or 8 MiB; owner-retained ones are compacted instead of closed.
        while (results.size() > 256 || bytes > 8_388_608L) {
            // The first element in insertion order is the oldest and may be this result itself.
            // Each pass removes one entry, through compaction and removal or through close, so the
            // loop ends; a compacted result leaves this set but keeps watching.
            ExhaustedPathResult oldest = results.iterator().next();
            bytes -= oldest.retainedBytes();
            if (oldest.retainedByOwner) {
                oldest.compact();
                results.remove(oldest);
            } else {
                oldest.close();
            }
        }
    }
    public void retainUntilChanged() { retainedByOwner = true; }
    public void ownedBy(Entity entity) { owner = new WeakReference<>(entity); }

    /**
     * Owner-retained results stay open and keep receiving events.
     */
    void releaseCache() {
        if (!retainedByOwner) close();
    }

    /**
     * Drops per-cell and per-chunk tracking and keeps only full chunks inside the padded bounds;
     * block changes are then matched by the inflated bounds.
     */
    private void compact() {
        coarse = true;
        if (terrainDependencies != null) terrainDependencies.clear();
        terrainDependencies = null;
        blockChunks.clear();
        // The cast picks fastutil's primitive removeIf overload.
        fullChunks.removeIf((LongPredicate) chunk -> !watchesChunk(bounds, new ChunkPos(chunk)));
    }

    /**
     * Closes results whose owner entity was collected or removed; results without an owner are
     * skipped. Iterates a copy because close edits the set.
     */
    static void pruneOwners(ServerLevel level) {
        Set<ExhaustedPathResult> results = WATCHERS.get(level);
        if (results == null) return;
        for (ExhaustedPathResult result : new ArrayList<>(results)) {
            if (result.owner == null) continue;
            Entity entity = result.owner.get();
            if (entity == null || entity.isRemoved()) result.close();
        }
    }

    ExhaustedPathResult copyFor(BaseCombatEntity entity) {
        ServerLevel level = this.level.get();
        // Returns null for an invalid source. The copy takes its origin from the entity's
        // long-distance pathing position and uses that entity as its only member, so its gate and
        // pavise sets are rebuilt for it.
        if (level == null || !valid()) return null;
        ExhaustedPathResult copy = new ExhaustedPathResult(level, bounds, width,
                BlockPos.containing(SableEntityRotationCompat.getLongDistancePathingPosition(entity)),
                List.of(entity), terrainDependencies == null ? null : terrainDependencies.copy());
        // Coarse when the source lacks an index, since observed chunks are not carried over.
        copy.coarse = coarse || terrainDependencies == null;
        // The source's ground stamp is reused, not retaken.
        copy.groundShips = groundShips;
        copy.groundShipBounds = groundShipBounds;
        copy.ownedBy(entity);
        copy.retainUntilChanged();
        // finish puts the copy in the completed set, which may evict other results.
        copy.finish(exhausted);
        return copy;
    }

    public boolean hasNewOrigin(BlockPos start) {
        // Squared distance of 16 means 4 blocks apart; an offset of (3, 0, 3) gives 18 and counts
        // as new.
        return origin.distSqr(start) >= 16.0;
    }
    public boolean matchesOrigin(BlockPos start) { return valid() && origin.equals(start); }

    public void observe(BlockPos node) {
        if (terrainDependencies != null) {
            terrainDependencies.observe(node);
            return;
        }
        // Without an index, every chunk within width + 4 blocks horizontally is marked. Example: x
        // = 30 and width 1 give radius 5 and chunk x from 25 >> 4 = 1 to 35 >> 4 = 2.
        int radius = width + 4;
        for (int x = (node.getX() - radius) >> 4; x <= (node.getX() + radius) >> 4; x++)
            for (int z = (node.getZ() - radius) >> 4; z <= (node.getZ() + radius) >> 4; z++)
                blockChunks.add(ChunkPos.asLong(x, z));
    }

    static void blockChanged(ServerLevel level, BlockPos position, BlockState before, BlockState after) {
        Set<ExhaustedPathResult> results = WATCHERS.get(level);
        if (results == null) return;
        long chunk = ChunkPos.asLong(position.getX() >> 4, position.getZ() >> 4);
        // Computed at most once per event, and only after some result matches; then shared by all
        // results.
        Boolean affectsNavigation = null;
        for (ExhaustedPathResult result : results) {
            if (result.invalidated) continue;
            // Coarse results match by the inflated bounds. Without an index, a result matches by
            // observed chunk, or after a non-exhausted finish by any chunk in the padded bounds.
            // Otherwise the index decides.
            boolean affected = result.coarse
                    ? result.bounds.inflate(result.width + 4).contains(Vec3.atCenterOf(position))
                    : result.terrainDependencies == null
                            ? result.blockChunks.contains(chunk)
                                    || result.completed && !result.exhausted
                                    && watchesChunk(result.bounds, new ChunkPos(position))
                            : result.terrainDependencies.watches(position);
            if (!affected) continue;
            if (affectsNavigation == null)
                affectsNavigation = PathTerrainChange.affectsNavigation(level, position, before, after);
            if (!affectsNavigation) continue;
            result.invalidatedBlock = position.immutable();
            result.invalidatedBefore = before;
            result.invalidatedAfter = after;
            // Repair applies only while the search is still running.
            if (!result.completed && result.repairHandler != null && result.repairHandler.test(position))
                result.repairRequests++;
            else result.invalidate("block");
        }
    }

    static boolean watchesChunk(AABB bounds, ChunkPos chunk) {
        int minimumX = (int) Math.floor(bounds.minX - 16.0) >> 4;
        int maximumX = (int) Math.floor(bounds.maxX + 16.0) >> 4;
        int minimumZ = (int) Math.floor(bounds.minZ - 16.0) >> 4;
        int maximumZ = (int) Math.floor(bounds.maxZ + 16.0) >> 4;
        return chunk.x >= minimumX && chunk.x <= maximumX
                && chunk.z >= minimumZ && chunk.z <= maximumZ;
    }

    /** A chunk leaving full status always invalidates; a chunk arriving is only deferred
     * while a search that asked for deferral has not completed yet. */
    static boolean invalidatesChunkTransition(boolean wasFull, boolean nowFull,
                                              boolean deferArrivals, boolean completed) {
        // Example: a chunk arriving (false to true) with deferral asked and the search not yet
        // complete returns false, so it is deferred.
        return wasFull != nowFull && (!nowFull || !deferArrivals || completed);
    }

    static void chunkChanged(ServerLevel level, ChunkPos chunk, FullChunkStatus status) {
        Set<ExhaustedPathResult> results = WATCHERS.get(level);
        if (results == null) return;
        boolean nowFull = status.isOrAfter(FullChunkStatus.FULL);
        long key = chunk.toLong();
        for (ExhaustedPathResult result : results) {
            // A chunk is relevant if the index lists it or the padded bounds contain it.
            boolean indexed = result.terrainDependencies != null
                    && result.terrainDependencies.watchesChunk(key);
            if (result.invalidated || !indexed && !watchesChunk(result.bounds, chunk)) continue;
            boolean wasFull = result.fullChunks.contains(key);
            // fullChunks is updated even when nothing is invalidated, so a later unload of a
            // deferred arrival is still seen as a transition.
            if (nowFull) result.fullChunks.add(key);
            else result.fullChunks.remove(key);
            // Arrivals count for any relevant chunk; an unload counts only without an index or
            // when the index lists the chunk.
            if (wasFull != nowFull && (nowFull
                    || result.terrainDependencies == null || indexed)) {
                if (!invalidatesChunkTransition(wasFull, nowFull,
                        result.deferChunkArrivals, result.completed)) {
                    result.deferredChunkArrivals = true; continue;
                }
                result.invalidatedChunk = chunk;
                result.invalidate("chunk_availability");
            }
        }
    }

    private void invalidate(String reason) {
        if (invalidated) return;
        invalidated = true;
        invalidationReason = reason;
        // Debug logging is keyed on the level, which may already be collected.
        if (MarchSearchDebug.isEnabled(level.get()))
            HywLogger.LOGGER.info("GroupPath | failure_cache_invalidated reason={} bytes={}", reason, retainedBytes());
    }

    @Override
    public void close() {
        invalidated = true;
        repairHandler = null;
        blockChunks = new LongOpenHashSet();
        if (terrainDependencies != null) terrainDependencies.clear();
        fullChunks.clear();
        gates = Set.of(); pavises = Set.of(); groundShips = null; groundShipBounds = null;
        ServerLevel level = this.level.get();
        Set<ExhaustedPathResult> completed = level == null ? null : COMPLETED.get(level);
        if (completed != null) {
            completed.remove(this);
            if (completed.isEmpty()) COMPLETED.remove(level);
        }
        Set<ExhaustedPathResult> results = level == null ? null : WATCHERS.get(level);
        if (results == null) return;
        results.remove(this);
        if (results.isEmpty()) WATCHERS.remove(level);
    }
}
