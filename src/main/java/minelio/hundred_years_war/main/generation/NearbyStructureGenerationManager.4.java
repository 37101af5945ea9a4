/*
 * Finds where a structure template will be placed near a position for a locate request, doing the
 * work in time-limited steps. A LocateSearch owns one request: its constructor gathers stored
 * group targets and stored in-progress singles, and nextScannedCandidate then takes grid cells
 * from a cursor around the origin in small batches. For each cell it resolves the planned
 * structure, caches it in a private NearbyStructureGenerationManager instance and checks footprint
 * biome rules on ASYNC_LOCATE_EXECUTOR. Each attempt is reported to a progress consumer as a
 * LocateAttempt, and finish or close releases every probe, session, future and cache the search
 * holds.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateHorizontalOccupancy;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {

    /**
     * Resolved candidates keyed by position grid key; within a search this lets a revisited or
     * re-checked cell skip the resolver and buildCandidate.
     */
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    /**
     * Grid keys whose resolver returned no structure, remembered so the resolver is not asked
     * again for the same cell.
     */
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Per-candidate eligibility caches; LocateSearch.clearCandidate empties both whenever it moves
     * on to another candidate.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    /**
     * Concurrent because the biome check that may fill it runs on the locate executor while the
     * search thread clears it in clearCandidate and close.
     */
    private final Map<Long, Optional<ResourceLocation>> biomeIdByChunkKey = new ConcurrentHashMap<>();

    private StructurePositionResolver positionResolver;
    /**
     * Stays -1 until a LocateSearch assigns it from computeTriggerGridRadius.
     */
    private int triggerGridRadius = -1;

    /**
     * Progress report for one tried position: the elapsed time, whether it passed, a reason string
     * (left empty on success by finish), whether it came from a group, and named timings.
     */
    public record LocateAttempt(
            String templateId,
            BlockPos position,
            long elapsedNanos,
            boolean passed,
            String reason,
            boolean groupMember,
            Map<String, Long> timings
    ) {
        public LocateAttempt {
            // Copies the timings into an unmodifiable LinkedHashMap, so later changes to the
            // caller's map, such as attemptTimings being cleared for the next attempt, do not
            // alter a report already sent, and insertion order is kept. A null map fails here.
            timings = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
        }

        public LocateAttempt(
                String templateId,
                BlockPos position,
                long elapsedNanos,
                boolean passed,
                String reason,
                boolean groupMember
        ) {
            // Shorthand for a report with no timings.
            this(templateId, position, elapsedNanos, passed, reason, groupMember, Map.of());
        }

        public LocateAttempt(
                String templateId,
                BlockPos position,
                long elapsedNanos,
                boolean passed,
                String reason
        ) {
            // Shorthand for a report that is not a group member.
            this(templateId, position, elapsedNanos, passed, reason, false);
        }
    }

    /**
     * A resolved structure for one grid cell, together with the chunk lists its checks use;
     * occupiedChunks is also captured into LocateBiomeResult to tell whether a cached biome result
     * still applies.
     */
    private record Candidate(
            long gridKey,
            StructurePosition position,
            TemplateMetadata metadata,
            ChunkPos anchorChunk,
            List<ChunkPos> requiredChunks,
            List<ChunkPos> occupiedChunks,
            List<ChunkPos> materializationChunks,
            List<ChunkPos> visibilityChunks
    ) {
    }

    /**
     * State of one locate request. It is driven by repeated calls with a deadline and ends when
     * finish completes result, which may be completed with null.
     */
    private static final class LocateSearch implements AutoCloseable {
        private final ServerLevel level;
        private final String templateId;
        private final String candidateTemplateId;
        private final StructureLocateCursor cursor;
        private final Deque<LocateScanEntry> scannedCandidates = new ArrayDeque<>();
        private CompletableFuture<List<LocateScanEntry>> scanFuture;
        private boolean scanExhausted;
        /**
         * Volatile because the biome batch running on the executor reads it between entries to
         * stop early after close.
         */
        private volatile boolean closed;
        private final CompletableFuture<BlockPos> result = new CompletableFuture<>();
        /**
         * A private manager instance, so each search has its own caches and resolver, and close
         * can clear them without affecting other searches.
         */
        private final NearbyStructureGenerationManager discovery = new NearbyStructureGenerationManager();
        private final Map<Long, LocateBiomeResult> biomeResults = new ConcurrentHashMap<>();
        private final Deque<StructureGroupManager.LocateTarget> storedGroups;
        private final Deque<StructurePositionGenerationRecord> storedSingles = new ArrayDeque<>();
        private final Set<UUID> visitedGroups = new HashSet<>();
        private final Set<Long> visitedGrids = new HashSet<>();
        private TerrainSamplingService.NaturalProbeSession terrainSession;
        private Candidate candidate;
        private SimulatedBuildingRecord fixedRecord;
        private LocateEligibility eligibility;
        private CompletableFuture<HywStructureTemplate> templateLoading;
        private StructureLocateProbe probe;
        private StructureGroupManager.LocatePreview groupPreview;
        private final Consumer<LocateAttempt> progress;
        private final String owner;
        private BlockPos attemptPosition;
        private long attemptStarted;

        private LocateSearch(
                ServerLevel level,
                String templateId,
                String candidateTemplateId,
                BlockPos origin,
                int radius,
                String owner,
                Consumer<LocateAttempt> progress
        ) {
            this.progress = progress;
            this.owner = owner;
            this.level = level;
            this.templateId = templateId;
            this.candidateTemplateId = candidateTemplateId;
            // floorDiv rounds toward negative infinity, so with a grid size of 256 an origin X of
            // -1 falls in grid column -1 rather than 0.
            int gridSize = StructureLocationGenerator.getGridSize();
            this.cursor = new StructureLocateCursor(
                    Math.floorDiv(origin.getX(), gridSize),
                    Math.floorDiv(origin.getZ(), gridSize),
                    radius
            );
            discovery.positionResolver = new StructurePositionResolver(level);
            discovery.triggerGridRadius = NearbyStructureGenerationManager.computeTriggerGridRadius();
            this.storedGroups = new ArrayDeque<>(StructureGroupManager.get(level)
                    .locateTargets(templateId, origin, radius));
            // Half-width of the square search box in blocks, computed as a long so a large radius
            // times the grid size cannot overflow int; with radius 4 and grid size 256 it is 1024.
            long limit = (long) radius * gridSize;
            // Collect stored, probe-passed singles of this template that are not yet built, within the search box
            List<StructurePositionGenerationRecord> singles = new ArrayList<>();
            for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
                // Only in-progress records of this template are kept, and grids owned by a group
                // are skipped because storedGroups already covers them.
                if (record.state() != StructurePositionGenerationState.IN_PROGRESS
                        || !templateId.equals(record.position().getTemplateId())
                        || StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
                    continue;
                }
                SimulatedBuildingRecord fixed = record.simulationBuildingId() == null ? null : SimulatedBuildingRegistry.get(level)
                        .get(record.simulationBuildingId());
                // The linked simulated building must have passed its probe, must not be
                // terminated, and neither it nor the record may already have a real building or an
                // active world task.
                if (fixed == null || fixed.probeState() != SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        || NearbyStructureGenerationManager.locateRecordTerminated(fixed)
                        || fixed.realBuildingId() != null || fixed.activeWorldTaskId() != null
                        || record.realBuildingId() != null || record.activeWorldTaskId() != null) {
                    continue;
                }
                HYWGenerationRegionRecord region = record.regionId() == null ? null : HYWGenerationRegionManager
                        .get(level).get(record.regionId());
                if (region != null && (region.realBuildingId() != null || region.activeWorldTaskId() != null)) {
                    continue;
                }
                BlockPos pos = fixed.placement().entrancePos();
                // The box test uses the building's entrance position and long subtraction; records
                // outside the box are dropped before sorting.
                if (Math.abs((long) pos.getX() - origin.getX()) <= limit
                        && Math.abs((long) pos.getZ() - origin.getZ()) <= limit) {
                    singles.add(record);
                }
            }
            // Nearest first, by squared distance from the origin to the record's stored structure
            // position, which can differ from the entrance used in the box test.
            singles.sort(Comparator.comparingDouble(record -> record.position().getPosition().distSqr(origin)));
            this.storedSingles.addAll(singles);
        }

        // Walks grid cells on the calling thread, then checks footprint biomes for the batch on the locate executor.
        private LocateScanEntry nextScannedCandidate(long deadline) {
            // Entries left over from a finished batch are handed out one per call before any new
            // work starts.
            if (!scannedCandidates.isEmpty()) { return scannedCandidates.removeFirst(); }
            if (scanFuture != null) {
                // When the wait reports not done, null is returned and scanFuture is kept, so the
                // next call waits on the same batch instead of rescanning.
                if (!NearbyStructureGenerationManager.awaitLocateWork(scanFuture, deadline)) { return null; }
                scannedCandidates.addAll(scanFuture.join());
                scanFuture = null;
                if (!scannedCandidates.isEmpty()) { return scannedCandidates.removeFirst(); }
            }
            // Once the cursor has run out and no batch or buffered entry remains, every call
            // returns null.
            if (scanExhausted) { return null; }

            List<LocateScanEntry> pending = new ArrayList<>();
            // A batch stops after 32 entries or 16,384 visited cells. The deadline is tested only
            // from the second cell on, so each call advances the cursor by at least one cell even
            // when time has already run out.
            for (int work = 0; work < 16_384 && pending.size() < 32
                    && (work == 0 || System.nanoTime() < deadline); work++) {
                ChunkPos grid = cursor.next();
                if (grid == null) { scanExhausted = true; break; }
                long key = NearbyStructureGenerationManager.toPositionGridKey(grid.x, grid.z);
                // A cell already visited by this search is skipped.
                if (!visitedGrids.add(key)) { continue; }
                StructurePositionGenerationRecord stored = StructurePositionGenerationRegistry.get(level).get(key);
                StructureGroupManager.LocateTarget group = StructureGroupManager.get(level).locateTarget(key);
                if (stored != null || group != null) {
                    // Cells with a stored record or a group target go out as entries with no
                    // candidate and no biome result, which the async step passes through
                    // unchanged.
                    pending.add(new LocateScanEntry(key, null, null, 0L));
                    continue;
                }
                Candidate candidate = discovery.candidateCache.get(key);
                if (candidate == null) {
                    // A cell is recorded as missing only when the resolver finds nothing; cells
                    // whose structure belongs to another template are skipped each time they are
                    // reached.
                    if (discovery.missingCandidateGridKeys.contains(key)) { continue; }
                    StructurePosition position = discovery.positionResolver.getStructureAt(grid.x, grid.z);
                    if (position == null) { discovery.missingCandidateGridKeys.add(key); continue; }
                    if (!candidateTemplateId.equals(position.getTemplateId())) { continue; }
                    candidate = NearbyStructureGenerationManager.buildCandidate(key, position);
                    if (candidate == null) { continue; }
                    discovery.candidateCache.put(key, candidate);
                }
                // Checked again because a candidate taken from the cache was built without the
                // template test above.
                if (!candidateTemplateId.equals(candidate.position().getTemplateId())) {
                    continue;
                }
                LocateEligibility eligibility = new LocateEligibility(level, this, candidate);
                // Only candidates with no initial failure get a biome rule snapshot with passed
                // false; ineligible ones carry a null biome and are not checked asynchronously.
                boolean eligible = eligibility.initialFailure(StructurePositionGenerationRegistry.get(level), candidate) == null;
                pending.add(new LocateScanEntry(key, candidate,
                        eligible ? new LocateBiomeResult(candidate, false) : null, 0L));
            }
            if (pending.isEmpty()) { return null; }
            // The batch is copied into an immutable list before being handed to the executor
            // thread.
            List<LocateScanEntry> batch = List.copyOf(pending);
            scanFuture = CompletableFuture.supplyAsync(() -> {
                List<LocateScanEntry> completed = new ArrayList<>();
                for (LocateScanEntry entry : batch) {
                    // Throwing makes the future complete exceptionally, so a closed search stops
                    // after the current entry rather than finishing the batch.
                    if (closed) { throw new CancellationException("Locate stopped"); }
                    if (entry.candidate() == null || entry.biome() == null) {
                        completed.add(entry);
                        continue;
                    }
                    long started = System.nanoTime();
                    LocateBiomeResult cached = biomeResults.get(entry.grid());
                    // A cached result is reused only when its rule snapshot still matches the
                    // candidate; otherwise the footprint biome rules are evaluated again.
                    boolean passed = cached != null && cached.matches(entry.candidate())
                            ? cached.passed
                            : discovery.passesFootprintBiomeRules(level, entry.candidate());
                    completed.add(new LocateScanEntry(entry.grid(), entry.candidate(),
                            new LocateBiomeResult(entry.biome(), passed), System.nanoTime() - started));
                }
                return List.copyOf(completed);
            }, NearbyStructureGenerationManager.ASYNC_LOCATE_EXECUTOR);
            if (!NearbyStructureGenerationManager.awaitLocateWork(scanFuture, deadline)) { return null; }
            scannedCandidates.addAll(scanFuture.join());
            scanFuture = null;
            // Null here does not always mean the search is over: a batch of placeholders can be
            // consumed later, and scanExhausted tells the cases apart.
            return scannedCandidates.isEmpty() ? null : scannedCandidates.removeFirst();
        }

        /**
         * Opens the terrain session on first use and reuses it until close, so searches that never
         * sample terrain never open one.
         */
        private TerrainSamplingService.NaturalProbeSession session() {
            if (terrainSession == null) {
                terrainSession = TerrainSamplingService.openTransientSession(level);
            }
            return terrainSession;
        }

        private final Map<String, Long> attemptTimings = new LinkedHashMap<>();
        private long templateLoadStarted;
        /**
         * Starts timing an attempt and discards timings left from the previous one.
         */
        private void beginAttempt(BlockPos position) { attemptTimings.clear(); this.attemptPosition = position; this.attemptStarted = System.nanoTime(); }
        private void reportAttempt(boolean passed, String reason) {
            // Each beginAttempt produces at most one report, because attemptPosition is cleared
            // here, and nothing is reported once the result is complete.
            if (attemptPosition == null || result.isDone()) { return; }
            BlockPos position = attemptPosition;
            attemptPosition = null;
            // Probe timings are merged in last, so they replace attempt timings that use the same
            // names.
            if (probe != null) { attemptTimings.putAll(probe.timings()); }
            progress.accept(new LocateAttempt(templateId, position, System.nanoTime() - attemptStarted,
                    passed, reason, false, attemptTimings));
        }

        /**
         * Releases everything tied to the current candidate: it closes the eligibility, probe and
         * group preview and cancels template loading, then resets the fields so the next candidate
         * starts fresh.
         */
        private void clearCandidate() {
            if (eligibility != null) { eligibility.close(); }
            if (templateLoading != null) {
                templateLoading.cancel(true);
            }
            if (probe != null) { probe.close(); }
            if (groupPreview != null) { groupPreview.close(); }
            eligibility = null; templateLoading = null; probe = null; groupPreview = null;
            candidate = null; fixedRecord = null;
            discovery.candidateBiomeEligibility.clear();
            discovery.candidateNaturalEligibility.clear();
            // Caches are bounded by clearing them wholesale once they pass a size, 16,384 entries
            // for per-grid maps and 262,144 for chunk biomes, rather than by evicting single
            // entries.
            if (biomeResults.size() > 16_384) { biomeResults.clear(); }
            if (discovery.candidateCache.size() > 16_384) { discovery.candidateCache.clear(); }
            if (discovery.missingCandidateGridKeys.size() > 16_384) { discovery.missingCandidateGridKeys.clear(); }
            if (discovery.biomeIdByChunkKey.size() > 262_144) { discovery.biomeIdByChunkKey.clear(); }
        }

        /**
         * A non-null position is reported as a passed attempt. close runs before result completes,
         * so resources are released before a waiting caller sees the position; a null result means
         * nothing was found.
         */
        private void finish(BlockPos position) {
            if (position != null) { reportAttempt(true, ""); }
            close();
            result.complete(position);
        }

        @Override
        public void close() {
            // Set first so that a running biome batch stops at its next entry even though
            // cancelling the future does not interrupt it.
            closed = true;
            if (scanFuture != null) { scanFuture.cancel(true); scanFuture = null; }
            scannedCandidates.clear();
            clearCandidate();
            if (terrainSession != null) {
                terrainSession.close();
                terrainSession = null;
            }
            storedGroups.clear();
            storedSingles.clear();
            biomeResults.clear();
            // Releases whatever the preparation coordinator holds for this search, keyed by this
            // instance.
            StructurePreparationCoordinator.release(level, this);
            discovery.candidateCache.clear();
            discovery.missingCandidateGridKeys.clear();
            discovery.biomeIdByChunkKey.clear();
        }
    }

    /**
     * One scanned cell: candidate is null for stored or group cells, biome is null when the
     * candidate was not eligible, and elapsedNanos is the time of its biome check.
     */
    private record LocateScanEntry(
            long grid,
            Candidate candidate,
            LocateBiomeResult biome,
            long elapsedNanos
    ) { }

    /**
     * Snapshot of a candidate's biome rules together with the outcome; the snapshot lets a cached
     * outcome be trusted only while those rules are unchanged.
     */
    private static final class LocateBiomeResult {
        final TemplateMetadata metadata;
        final TemplateHorizontalOccupancy occupancy;
        final List<ChunkPos> occupiedChunks;
        final boolean validProportions;
        final Set<ResourceLocation> blacklist;
        final Map<ResourceLocation, Double> proportions;
        final boolean passed;

        LocateBiomeResult(Candidate candidate, boolean passed) {
            this.metadata = candidate.metadata();
            this.occupancy = metadata.getHorizontalOccupancy();
            // Lists, sets and maps are copied, so later changes to the candidate or metadata
            // cannot alter the snapshot.
            this.occupiedChunks = List.copyOf(candidate.occupiedChunks());
            this.validProportions = metadata.hasValidBiomeProportions();
            this.blacklist = Set.copyOf(metadata.getBiomeBlacklist());
            this.proportions = Map.copyOf(metadata.getBiomeProportions());
            this.passed = passed;
        }

        /**
         * Keeps an existing rule snapshot and attaches a new outcome; this is how the async batch
         * turns a pending snapshot with passed false into the real result.
         */
        LocateBiomeResult(LocateBiomeResult rules, boolean passed) {
            this.metadata = rules.metadata;
            this.occupancy = rules.occupancy;
            this.occupiedChunks = rules.occupiedChunks;
            this.validProportions = rules.validProportions;
            this.blacklist = rules.blacklist;
            this.proportions = rules.proportions;
            this.passed = passed;
        }

        boolean matches(Candidate candidate) {
            TemplateMetadata current = candidate.metadata();
            // Metadata and occupancy are compared by identity and the rest by value, so replacing
            // the metadata object invalidates the result even when its contents are equal.
            return metadata == current
                    && occupancy == current.getHorizontalOccupancy()
                    && occupiedChunks.equals(candidate.occupiedChunks())
                    && validProportions == current.hasValidBiomeProportions()
                    && blacklist.equals(current.getBiomeBlacklist())
                    && proportions.equals(current.getBiomeProportions());
        }
    }

    /**
     * Runs a dependency scan for the target to completion and returns its result.
     */
    static <T> List<T> locateDependencies(List<T> candidates, T target, Comparator<T> priority, BiPredicate<T, T> conflicts) {
        // Advances the scan with an unlimited budget until it reports completion, then returns its
        // result; the empty loop body relies on advance doing all the work.
        LocateDependencyScan<T> scan = new LocateDependencyScan<>(candidates, target, priority, conflicts);
        while (!scan.advance(Integer.MAX_VALUE)) { }
        return scan.result();
    }

    /**
     * Per-candidate check state for a search; clearCandidate closes it when the search moves on.
     */
    private static final class LocateEligibility implements AutoCloseable {
        private final ServerLevel level;
        private final LocateSearch search;
        private final Candidate target;
        private List<Candidate> candidates;
        private List<Candidate> decisionOrder;
        private boolean competitorsPrepared;
        private LocateCompetitionScan competitionScan;
        private final Map<Long, PendingCheck> checks = new LinkedHashMap<>();
        private int next;
        private boolean allowed;
        /**
         * Failure message key reported when no more specific reason has been set.
         */
        private String failureReason = "command.hundred_years_war.structure.locate.reason.candidate";

        private LocateEligibility(ServerLevel level, LocateSearch search, Candidate target) {
            this.level = level;
            this.search = search;
            this.target = target;
            // The target starts as the only candidate in a mutable list, and the decision order
            // starts as just the target.
            this.candidates = new ArrayList<>(List.of(target));
            this.decisionOrder = List.of(target);
        }

        private boolean prepareCompetitors(long deadline) {
            // The competition scan is created on the first call and kept, so later calls with new
            // deadlines continue it instead of restarting.
            if (competitionScan == null) { competitionScan = new LocateCompetitionScan(); }
            return competitionScan.advance(deadline);
        }
    }

}
