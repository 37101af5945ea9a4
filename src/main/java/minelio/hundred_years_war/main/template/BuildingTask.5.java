/*
 * Holds one structure placement request: the template, anchor position, rotation and option flags.
 * It turns the blocks to place into the chunks and sections the build needs, then requests
 * persistent chunk tickets from HywChunkManager in capped, budgeted batches and waits until every
 * chunk is loaded. Afterwards it gives the tickets back, either all at once or in budgeted steps.
 * Pending placements are ordered bottom-up and feed two optional pre-checks (water surface and
 * burial), each kept as a position list plus a cursor index. A non-null certified admission
 * replaces local terrain and burial checks. Failures are recorded in failed/failureReason rather
 * than thrown.
 */
package minelio.hundred_years_war.main.template;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import minelio.hundred_years_war.main.chunk.HywChunkManager;

public class BuildingTask {
    private String templateId;
    private final BlockPos position;
    private final int rotation;
    private final float currentPlayerYaw;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    /**
     * When non-null the task is in certified mode: this object validates the request, bounds and
     * chunk list, and local terrain and burial checks are switched off.
     */
    private final CertifiedTerrainAdmission certifiedTerrainAdmission;
    /**
     * Becomes true only after a successful validate call with a real level, so
     * ensureRequiredChunksLoaded repeats certified validation until that has happened once.
     */
    private boolean certifiedWorldBoundsValidated;
    private final TemplatePlacementRules placementRules;
    private HywStructureTemplate template;
    /**
     * Sorted bottom-up by sortPendingPlacements; both the water-surface and the burial position
     * lists are built from it.
     */
    private List<BlockPlacement> pendingPlacements;

    private PreparedPlacementData preparedPlacementData;
    private boolean failed = false;
    private String failureReason = null;

    /**
     * Only placements at exactly this Y become water-surface anchors.
     */
    private int connectionLayerBaseY;
    private final boolean templateRequestsWaterSurfaceValidation;
    private List<BlockPos> waterSurfaceCheckPositions = Collections.emptyList();
    private int waterSurfaceCheckIndex = 0;
    /**
     * False while water-surface positions remain to be checked; the empty and not-requested cases
     * set it true straight away.
     */
    private boolean waterSurfaceValidationReady = true;
    private boolean waterSurfaceValidationFailed = false;
    private boolean waterSurfaceValidationInitialized = false;

    /**
     * Together with maxBurialRate this forms a band; any band narrower than about [0, 1] makes
     * burial validation required outside certified mode.
     */
    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;
    private boolean burialValidationReady = true;
    private boolean burialValidationFailed = false;
    private List<BlockPos> burialCheckPositions = Collections.emptyList();
    private int burialCheckIndex = 0;
    /**
     * Counts occupied positions found so far; reset together with burialCheckIndex whenever the
     * burial list is rebuilt.
     */
    private int burialOccupiedPositions = 0;

    /**
     * Bounding box of the build; while either corner is null, calculateRequiredChunks yields an
     * empty list.
     */
    private BlockPos minPos = null;
    private BlockPos maxPos = null;

    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    /**
     * Packed SectionPos keys, de-duplicated and sorted ascending by
     * calculateRequiredChunksFromPreparedData.
     */
    private long[] requiredSnapshotSections = new long[0];
    private boolean chunkTicketsHeld = false;
    /**
     * Number of entries of requiredChunksForBuilding whose tickets have been requested; the
     * release methods free only this many, so it must not be reset before releasing.
     */
    private int chunkTicketRequestIndex = 0;
    /**
     * Cursor for the load check; it goes back to 0 whenever one chunk is found unloaded, so a
     * later call rescans the whole list.
     */
    private int chunkLoadCheckIndex = 0;
    /**
     * Cursor for releasing, so a release that runs out of budget resumes without releasing a chunk
     * twice.
     */
    private int chunkTicketReleaseIndex = 0;
    /**
     * -1 means waiting has not started; the first ensureRequiredChunksLoaded call stores
     * System.nanoTime() here for the ready log.
     */
    private long requiredChunksWaitStartedAtNanos = -1L;
    /**
     * Makes the required_chunks_ready phase log at most once per task.
     */
    private boolean requiredChunksReadyLogged = false;

    /**
     * One world block write; the shorter constructors default the connection-layer and
     * placeholder-clear flags to false.
     */
    private static class BlockPlacement {

        final BlockPos worldPos;

        final BlockState state;

        final CompoundTag tileData;

        final boolean isConnectionLayer;

        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                       boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData,
                       boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * Placements of one chunk section stored as parallel arrays indexed by entry; writeIndex is
     * the fill cursor.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            // Null when the section has no tile data, so readers must check before indexing.
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        /**
         * Returns the capacity fixed at construction, not how many entries writeIndex has filled.
         */
        int size() {
            return relativePositions.length;
        }
    }

    /**
     * Covers the bounding box widened on all sides by the transition padding in blocks. Example:
     * minPos x = -5, maxPos x = 20, padding 8 gives floorDiv(-13, 16) = -1 and floorDiv(28, 16) =
     * 1, so chunk columns -1 to 1.
     */
    private void calculateRequiredChunks() {
        if (minPos == null || maxPos == null) {
            this.requiredChunksForBuilding = Collections.emptyList();
            return;
        }
        int padding = placementRules != null ? placementRules.getTerrainTransitionChunkPadding() : 0;
        // floorDiv rounds toward negative infinity, so block -13 maps to chunk -1; plain division
        // would give 0 and miss a chunk.
        int minChunkX = Math.floorDiv(minPos.getX() - padding, 16);
        int maxChunkX = Math.floorDiv(maxPos.getX() + padding, 16);
        int minChunkZ = Math.floorDiv(minPos.getZ() - padding, 16);
        int maxChunkZ = Math.floorDiv(maxPos.getZ() + padding, 16);

        // Exact rectangle size, so the list never grows; chunks are added x-major, then z.
        int capacity = (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        List<ChunkPos> chunks = new ArrayList<>(capacity);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                chunks.add(new ChunkPos(x, z));
            }
        }
        // In certified mode the admission sees both the bounds and the final chunk list before the
        // list is stored.
        if (usesCertifiedTerrainAdmission()) {
            certifiedTerrainAdmission.validatePreparedBounds(minPos, maxPos);
            certifiedTerrainAdmission.validateRequiredChunks(chunks);
        }
        this.requiredChunksForBuilding = chunks;
    }

    /**
     * Builds the chunk list only from sections that really hold placements, plus a ring of
     * neighbours, instead of the full bounding box; it also gathers the sections to snapshot.
     * Empty or missing prepared data clears both results.
     */
    private void calculateRequiredChunksFromPreparedData() {
        if (preparedPlacementData == null || preparedPlacementData.isEmpty()) {
            this.requiredChunksForBuilding = Collections.emptyList();
            this.requiredSnapshotSections = new long[0];
            return;
        }

        LongOpenHashSet touchedChunks = new LongOpenHashSet();
        LongOpenHashSet snapshotSections = new LongOpenHashSet();
        // Depth below the build that must be covered: the template's connection layer depth, or 10
        // without a template, at least 1, and 0 when there is no connection layer, terrain check
        // or certified admission.
        int connectionDepth = generateConnectionLayer || terrainCheck || usesCertifiedTerrainAdmission()
            ? Math.max(1, template != null ? template.getConnectionLayerDepth() : 10)
                : 0;
        // Rounds the depth up to whole sections: depth 10 gives 25 >> 4 = 1, depth 17 gives 2.
        // With padding 1 the sections kept are Y+1, Y, Y-1 and Y-2.
        int lowerSectionPadding = (connectionDepth + 15) >> 4;
        for (PreparedPlacementSection section : preparedPlacementData.sections) {
            int sectionX = SectionPos.x(section.sectionKey);
            int sectionY = SectionPos.y(section.sectionKey);
            int sectionZ = SectionPos.z(section.sectionKey);
            // The set removes duplicates when several vertical sections share one chunk column.
            touchedChunks.add(ChunkPos.asLong(sectionX, sectionZ));

            snapshotSections.add(section.sectionKey);

            // The section directly above and directly below are always snapshotted, even when
            // connectionDepth is 0.
            snapshotSections.add(SectionPos.asLong(sectionX, sectionY + 1, sectionZ));

            snapshotSections.add(SectionPos.asLong(sectionX, sectionY - 1, sectionZ));
            for (int below = 2; below <= lowerSectionPadding + 1; below++) {
                snapshotSections.add(SectionPos.asLong(sectionX, sectionY - below, sectionZ));
            }
        }

        int transitionPadding = placementRules == null ? 0 : placementRules.getTerrainTransitionChunkPadding();
        // Block padding rounded up to a chunk radius: padding 8 gives 23 >> 4 = 1, so a 3x3 block
        // of chunks around each touched chunk; padding 0 keeps only the touched chunks.
        int transitionChunkRadius = (transitionPadding + 15) >> 4;
        LongOpenHashSet requiredChunks = new LongOpenHashSet();
        LongIterator touchedIterator = touchedChunks.iterator();
        while (touchedIterator.hasNext()) {
            long chunkKey = touchedIterator.nextLong();
            int chunkX = ChunkPos.getX(chunkKey);
            int chunkZ = ChunkPos.getZ(chunkKey);
            for (int dx = -transitionChunkRadius; dx <= transitionChunkRadius; dx++) {
                for (int dz = -transitionChunkRadius; dz <= transitionChunkRadius; dz++) {
                    requiredChunks.add(ChunkPos.asLong(chunkX + dx, chunkZ + dz));
                }
            }
        }

        List<ChunkPos> chunks = new ArrayList<>(requiredChunks.size());
        LongIterator chunkIterator = requiredChunks.iterator();
        while (chunkIterator.hasNext()) {
            long chunkKey = chunkIterator.nextLong();
            chunks.add(new ChunkPos(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey)));
        }
        // Hash set iteration order is arbitrary; sorting by x then z gives a fixed order, which
        // the index-based request and release cursors rely on.
        chunks.sort(Comparator.comparingInt((ChunkPos chunk) -> chunk.x)
                .thenComparingInt(chunk -> chunk.z));
        if (usesCertifiedTerrainAdmission()) {
            certifiedTerrainAdmission.validatePreparedBounds(minPos, maxPos);
            certifiedTerrainAdmission.validateRequiredChunks(chunks);
        }
        this.requiredChunksForBuilding = chunks;
        this.requiredSnapshotSections = snapshotSections.toLongArray();
        Arrays.sort(this.requiredSnapshotSections);
    }

    /**
     * Returns a new list of the template's chunks ordered by y, then x, then z, so lower template
     * layers come first; the list is empty when there is no template or no chunks.
     */
    private List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> getOrderedTemplateChunks() {
        if (template == null) {
            return Collections.emptyList();
        }

        Map<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk> chunks = template.getChunks();
        if (chunks == null || chunks.isEmpty()) {
            return Collections.emptyList();
        }

        List<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>> entries =
                new ArrayList<>(chunks.size());
        entries.addAll(chunks.entrySet());
        entries.sort(Comparator.<Map.Entry<HywStructureTemplate.ChunkPos, HywStructureTemplate.TemplateChunk>>comparingInt(
                        entry -> entry.getKey().y)
                .thenComparingInt(entry -> entry.getKey().x)
                .thenComparingInt(entry -> entry.getKey().z));
        return entries;
    }

    /**
     * Called repeatedly and returns true only once every required chunk is loaded. In order it
     * runs certified validation once, starts the wait timer, and builds the chunk list from the
     * bounding box if none exists. It then requests tickets in capped batches and finally checks
     * loading without blocking.
     */
    private boolean ensureRequiredChunksLoaded(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null) {
            return false;
        }
        // A failed certified validation has already set failed and failureReason; this call only
        // logs it.
        if (!certifiedWorldBoundsValidated && !validateCertifiedRequest(level)) {
            logTaskFailed();
            return false;
        }
        if (requiredChunksWaitStartedAtNanos < 0L) {
            requiredChunksWaitStartedAtNanos = System.nanoTime();
        }

        // Falls back to the bounding-box chunk list when prepared data did not supply one.
        if ((requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) && minPos != null && maxPos != null) {
            calculateRequiredChunks();
        }

        if (requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            logRequiredChunksReady();
            return true;
        }

        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedThisTick = 0;
        // At most 24 requests per call; a null budget removes the operation limit but keeps the
        // cap of 24.
        while (chunkTicketRequestIndex < requiredChunksForBuilding.size()
            && requestedThisTick < 24
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketRequestIndex++);
            chunkManager.requestPersistentChunk(chunkPos.x, chunkPos.z);
            // Marks that tickets exist, so the task owns releases from here on.
            chunkTicketsHeld = true;
            requestedThisTick++;
        }

        // Loading is not checked until every ticket has been requested, so a half-requested list
        // is never reported ready.
        if (chunkTicketRequestIndex < requiredChunksForBuilding.size()) {
            return false;
        }

        // Load checks are not capped at 24, only by the budget; getChunkNow returns null for a
        // chunk that is not loaded yet.
        while (chunkLoadCheckIndex < requiredChunksForBuilding.size()
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkLoadCheckIndex++);
            if (level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) {
                // 未完成加载: 重置索引, 下次调用从头重新验证
                chunkLoadCheckIndex = 0;
                return false;
            }
        }
        // False when the budget ran out part-way through the scan; the cursor is kept so the next
        // call continues from there.
        boolean ready = chunkLoadCheckIndex >= requiredChunksForBuilding.size();
        if (ready) {
            logRequiredChunksReady();
        }
        return ready;
    }

    /**
     * Logs once, and only if the wait actually started; the elapsed time is measured from
     * requiredChunksWaitStartedAtNanos, and a null list reports 0 chunks.
     */
    private void logRequiredChunksReady() {
        if (requiredChunksReadyLogged || requiredChunksWaitStartedAtNanos < 0L) {
            return;
        }
        requiredChunksReadyLogged = true;
        int chunkCount = requiredChunksForBuilding == null ? 0 : requiredChunksForBuilding.size();
        logNaturalGenerationPhase(
                "required_chunks_ready",
                requiredChunksWaitStartedAtNanos,
                "required_chunks=" + chunkCount
        );
    }

    /**
     * Releases every ticket still held in one pass, with no budget or per-call cap. It starts from
     * chunkTicketReleaseIndex, so chunks already freed by releaseChunkTicketsStep are skipped.
     */
    void releaseChunkTickets(ServerLevel level) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return;
        }
        HywChunkManager chunkManager = HywChunkManager.get(level);
        // Only the first chunkTicketRequestIndex chunks ever had tickets requested, so only those
        // are released.
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        while (chunkTicketReleaseIndex < requestedCount) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(chunkPos.x, chunkPos.z);
        }
        resetChunkTicketProgress();
    }

    /**
     * Budgeted form of releaseChunkTickets, at most 24 releases per call; it returns true once
     * everything requested has been released and the counters are reset.
     */
    private boolean releaseChunkTicketsStep(ServerLevel level, BuildingWorkBudget workBudget) {
        if (level == null || requiredChunksForBuilding == null || requiredChunksForBuilding.isEmpty()) {
            resetChunkTicketProgress();
            return true;
        }
        HywChunkManager chunkManager = HywChunkManager.get(level);
        int requestedCount = Math.min(chunkTicketRequestIndex, requiredChunksForBuilding.size());
        int releasedThisTick = 0;
        while (chunkTicketReleaseIndex < requestedCount
            && releasedThisTick < 24
            && (workBudget == null || workBudget.tryAcquireOperation())) {
            ChunkPos chunkPos = requiredChunksForBuilding.get(chunkTicketReleaseIndex++);
            chunkManager.releasePersistentChunk(chunkPos.x, chunkPos.z);
            releasedThisTick++;
        }
        if (chunkTicketReleaseIndex < requestedCount) {
            return false;
        }
        resetChunkTicketProgress();
        return true;
    }

    /**
     * Must run only after releasing, because the release count comes from chunkTicketRequestIndex;
     * once it is zeroed, the next load call requests every ticket again.
     */
    private void resetChunkTicketProgress() {
        chunkTicketsHeld = false;
        chunkTicketRequestIndex = 0;
        chunkLoadCheckIndex = 0;
        chunkTicketReleaseIndex = 0;
    }

    /**
     * 按 Y 坐标排序待放置方块，下层优先，相同 Y 内按 X、Z 排序。
     * 先按 Y 分桶, 桶内再按 x, z 排序.
     */
    private void sortPendingPlacements() {
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            return;
        }
        pendingPlacements = sortPlacementsByY(pendingPlacements);
    }

    /** 将方块按 y 升序排序, 同 y 内按 x, z 排; 非空时返回新 list, 不修改入参. */
    private static List<BlockPlacement> sortPlacementsByY(List<BlockPlacement> placements) {
        // Bucket sort on Y: one list per Y between min and max, then each bucket is sorted by x
        // and z. Example: Y values 60, 62, 60 give three buckets, with the middle one empty.
        // Memory grows with the Y span, not with the number of blocks.
        if (placements == null || placements.isEmpty()) {
            return placements;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPlacement p : placements) {
            int y = p.worldPos.getY();
            if (y < minY) minY = y;
            if (y > maxY) maxY = y;
        }
        @SuppressWarnings("unchecked")
        List<BlockPlacement>[] buckets = new List[maxY - minY + 1];
        for (BlockPlacement p : placements) {
            int idx = p.worldPos.getY() - minY;
            List<BlockPlacement> bucket = buckets[idx];
            if (bucket == null) {
                buckets[idx] = bucket = new ArrayList<>();
            }
            bucket.add(p);
        }
        List<BlockPlacement> merged = new ArrayList<>(placements.size());
        for (List<BlockPlacement> bucket : buckets) {
            if (bucket == null) {
                continue;
            }
            // List.sort is stable, so entries with equal x and z keep their input order.
            if (bucket.size() > 1) {
                bucket.sort(Comparator.<BlockPlacement>comparingInt(placement -> placement.worldPos.getX())
                        .thenComparingInt(placement -> placement.worldPos.getZ()));
            }
            merged.addAll(bucket);
        }
        return merged;
    }

    /**
     * Marks the task failed with a certified-specific prefix and logs it.
     */
    private void failCertifiedConstruction(String reason) {
        failed = true;
        failureReason = "Certified construction failed: " + reason;
        logTaskFailed();
    }

    private boolean usesCertifiedTerrainAdmission() {
        return certifiedTerrainAdmission != null;
    }

    /**
     * Local terrain checks run only when terrainCheck is on and no certified admission is present.
     */
    private boolean requiresLocalTerrainChecks() {
        return !usesCertifiedTerrainAdmission() && terrainCheck;
    }

    /**
     * With no level, only the request parameters are checked and world bounds are not marked as
     * validated. With a level, the full check runs and sets certifiedWorldBoundsValidated. Only
     * IllegalArgumentException becomes a recorded failure; other exceptions propagate.
     */
    private boolean validateCertifiedRequest(ServerLevel level) {
        if (!usesCertifiedTerrainAdmission()) {
            return true;
        }
        try {
            if (level == null) {
                certifiedTerrainAdmission.validateRequest(
                        template,
                        templateId,
                        position,
                        rotation,
                        currentPlayerYaw
                );
            } else {
                certifiedTerrainAdmission.validate(
                        level,
                        template,
                        templateId,
                        position,
                        rotation,
                        currentPlayerYaw
                );
                certifiedWorldBoundsValidated = true;
            }
            return true;
        } catch (IllegalArgumentException ex) {
            failed = true;
            failureReason = "Invalid terrain admission: " + ex.getMessage();
            return false;
        }
    }

    private void resetBurialValidationState() {
        // Tolerances of 1e-06 treat a band of about [0, 1] as unrestricted. Example: rates 0 and 1
        // with terrainCheck off mean no validation, so burialValidationReady is true at once.
        burialValidationRequired = !usesCertifiedTerrainAdmission()
                && (terrainCheck
                || minBurialRate > 1e-06
                || maxBurialRate < 0.999999);
        burialValidationReady = !burialValidationRequired;
        burialValidationFailed = false;
        burialCheckPositions = Collections.emptyList();
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
    }

    /**
     * Builds one anchor for each non-placeholder placement on the connection layer base, moved to
     * the anchor Y of position, for the water-surface check. When the template does not request
     * it, or there is nothing to check, the state is marked ready and initialized at once.
     */
    private void prepareWaterSurfaceValidationState() {
        if (!templateRequestsWaterSurfaceValidation) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }
        if (position == null || pendingPlacements == null || pendingPlacements.isEmpty()) {
            waterSurfaceCheckPositions = Collections.emptyList();
            waterSurfaceCheckIndex = 0;
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            waterSurfaceValidationFailed = false;
            return;
        }

        int anchorY = position.getY();
        List<BlockPos> anchors = new ArrayList<>();
        for (BlockPlacement placement : pendingPlacements) {
            if (isValidationPlaceholder(placement.state, placement.isPlaceholderClear)
                    || placement.worldPos.getY() != connectionLayerBaseY) {
                continue;
            }
            anchors.add(new BlockPos(placement.worldPos.getX(), anchorY, placement.worldPos.getZ()));
        }
        waterSurfaceCheckPositions = anchors;
        waterSurfaceCheckIndex = 0;
        waterSurfaceValidationFailed = false;
        if (anchors.isEmpty()) {
            waterSurfaceValidationReady = true;
            waterSurfaceValidationInitialized = true;
            return;
        }
        // Checks are outstanding, so the task is neither ready nor initialized until they are
        // processed.
        waterSurfaceValidationReady = false;
        waterSurfaceValidationInitialized = false;
    }

    /**
     * Collects every non-placeholder placement outside the connection layer as a burial check
     * position and resets the occupied counter. When validation is not required or there are no
     * placements, the state is ready immediately.
     */
    private void prepareBurialValidationState() {
        if (!burialValidationRequired) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }
        if (pendingPlacements == null || pendingPlacements.isEmpty()) {
            burialValidationReady = true;
            burialCheckPositions = Collections.emptyList();
            burialCheckIndex = 0;
            burialOccupiedPositions = 0;
            return;
        }

        List<BlockPos> positions = new ArrayList<>(pendingPlacements.size());
        for (BlockPlacement placement : pendingPlacements) {
            if (placement.isConnectionLayer || isValidationPlaceholder(placement.state, placement.isPlaceholderClear)) {
                continue;
            }
            positions.add(placement.worldPos);
        }
        burialCheckPositions = positions;
        burialCheckIndex = 0;
        burialOccupiedPositions = 0;
        burialValidationFailed = false;
        // Ready at once only when every placement was skipped and no position is left to check.
        burialValidationReady = positions.isEmpty();
    }

}
