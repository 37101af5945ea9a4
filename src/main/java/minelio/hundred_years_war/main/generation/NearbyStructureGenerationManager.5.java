/*
 * Tracks structure candidates resolved from a position grid and decides, in deadline-bounded
 * steps, whether one located target candidate may generate. Resolved candidates, grid keys with no
 * structure, and per-candidate biome and saved-chunk verdicts are cached on the manager, so locate
 * searches and discovery scans share them. LocateEligibility checks the target asynchronously
 * first, then gathers competitors from a nearby trigger window and from repeat-distance windows,
 * orders them by priority, and walks that order greedily until the target is accepted or rejected.
 * cancelBackgroundOperations tears down locate searches, discovery scans, tracked futures and
 * pending generation work.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {
    /**
     * Clamps the processor count into 1..8, so 4 cores give 4 and 16 cores give 8. Caps how many
     * PendingChecks run at once, and queueDirect uses it to size each batch of queued candidates.
     */
    private static final int LOCATE_PARALLEL_CHECKS = Math.max(
            1,
            Math.min(8, Runtime.getRuntime().availableProcessors())
    );
    private final Map<Long, ActiveGeneration> activeGenerations = new java.util.LinkedHashMap<>();
    /**
     * Filled by resolve with built candidates keyed by position grid key. A hit skips both the
     * resolver and buildCandidate.
     */
    private final Map<Long, Candidate> candidateCache = new java.util.LinkedHashMap<>();
    /**
     * Negative cache: grid keys where the resolver returned null. resolve returns null for these
     * without asking again.
     */
    private final Set<Long> missingCandidateGridKeys = new java.util.LinkedHashSet<>();
    /**
     * Per grid key: true or false once the biome check is decided, absent while undecided.
     * restartChecks clears it entirely.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new java.util.LinkedHashMap<>();
    private final Map<Long, CompletableFuture<Boolean>> candidateBiomeScans = new java.util.LinkedHashMap<>();
    /**
     * True when biome passed and no materialization chunk is already saved as generated, unless
     * that chunk is listed in naturalTriggerChunkKeys. Absent means undecided.
     */
    private final Map<Long, Boolean> candidateNaturalEligibility = new java.util.LinkedHashMap<>();
    /**
     * Futures in this map and in candidateBiomeScans are cancelled and cleared together by
     * cancelDiscoveryScans.
     */
    private final Map<Long, CompletableFuture<Map<Long, Boolean>>> candidateEligibilityScans = new java.util.LinkedHashMap<>();
    /**
     * Random per manager instance. Identifies this manager's work to
     * StructurePreparationCoordinator, which is released on cancel.
     */
    private final UUID discoveryOperation = UUID.randomUUID();
    private Long discoveryFocusGridKey;
    private Long discoveryWorkTriggerGridKey;
    private final Set<Long> pendingFullTriggerGridKeys = new java.util.LinkedHashSet<>();
    private final Set<Long> naturalTriggerChunkKeys = new java.util.LinkedHashSet<>();
    /**
     * Backed by ConcurrentHashMap, so the cancel loop can iterate while other threads add or
     * remove futures without ConcurrentModificationException.
     */
    private final Set<CompletableFuture<?>> backgroundOperations = ConcurrentHashMap.newKeySet();
    private StructurePositionResolver positionResolver;
    /**
     * -1 until assigned; LocateCompetitionScan reads it as the radius of the nearby window.
     */
    private int triggerGridRadius = -1;
    /**
     * Incremented on every cancelDiscoveryScans call.
     */
    private long discoveryEpoch;

    /**
     * Resolved structure position with derived metadata and chunk sets.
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
     * Decides incrementally whether a located target candidate may generate, checking the
     * target first and competing candidates afterwards.
     */
    private static final class LocateEligibility implements AutoCloseable {
        private final ServerLevel level;
        private final LocateSearch search;
        private final Candidate target;
        /**
         * Candidates in check order. Entries from index next onward have not yet been started by
         * tick; it starts as the target alone and is rebuilt once competitors are prepared.
         */
        private List<Candidate> candidates;
        /**
         * Final order used by the greedy acceptance pass in tick. It holds only the target until
         * the dependency scan finishes.
         */
        private List<Candidate> decisionOrder;
        private boolean competitorsPrepared;
        /** Scanning state for the candidates competing with the target. */
        private final class LocateCompetitionScan {
            /**
             * Every candidate found in the trigger-grid window, in window order, including blocked
             * ones. Blocked ones are skipped later when choosing primaries.
             */
            final List<Candidate> nearby = new ArrayList<>();
            /**
             * Non-blocked nearby candidates plus same-template candidates found in their repeat
             * windows. This becomes the input of the dependency scan.
             */
            final Map<Long, Candidate> universe = new LinkedHashMap<>();
            /**
             * Per template, the grid cells already resolved from repeat windows, so overlapping
             * windows of several primaries resolve each cell once.
             */
            final Map<String, Set<Long>> visited = new HashMap<>();
            /**
             * Seeded with the target's key so queueDirect never adds the target to candidates a
             * second time.
             */
            final Set<Long> queued = new HashSet<>(Set.of(target.gridKey()));
            /**
             * Local memo of raw resolver results. It is cleared when 16384 entries are reached,
             * which bounds memory during wide scans.
             */
            final Map<Long, StructurePosition> positions = new HashMap<>();
            final StructureGridWindowCursor nearbyWindow;
            StructureLocateCursor directWindow;
            StructureGridWindowCursor repeatWindow;
            Candidate primary;
            int primaryIndex;
            boolean nearbyDone;
            LocateDependencyScan<Candidate> dependencies;

            LocateCompetitionScan() {
                // The nearby window is centred on the trigger grid cell of the target's anchor
                // chunk, with the manager's trigger radius.
                long center = toTriggerGridKey(target.anchorChunk());
                int radius = search.discovery.triggerGridRadius;
                int centerX = ChunkPos.getX(center);
                int centerZ = ChunkPos.getZ(center);
                this.nearbyWindow = new StructureGridWindowCursor(centerX, centerZ, radius);

                // Grid coordinates pass through the same fixed XOR transform that is used for
                // every repeat window. A direct window exists only when the target has a positive
                // repeat distance and the transformed coordinates lie within radius of the window
                // centre.
                int targetX = ChunkPos.getX(target.gridKey()) ^ 0x48595733;
                int targetZ = ChunkPos.getZ(target.gridKey()) ^ 0x47524945;
                int distance = target.metadata().getMinRepeatDistance();
                if (distance > 0 && Math.abs((long) targetX - centerX) <= radius
                        && Math.abs((long) targetZ - centerZ) <= radius) {
                    this.directWindow = new StructureLocateCursor(targetX, targetZ, repeatRadius(distance));
                }
            }

            /**
             * Ceiling of distance over grid size, plus one cell of margin. With distance 100 and
             * grid size 32: (100 + 31) / 32 = 4, then 5. The grid size is floored at 1 so the
             * division cannot be by zero.
             */
            private int repeatRadius(int distance) {
                int size = Math.max(1, StructureLocationGenerator.getGridSize());
                return (int) (((long) distance + size - 1L) / size + 1L);
            }

            /**
             * Lookup order: shared cache, negative cache, local memo, then the resolver. A null
             * template accepts any template. A template mismatch returns null but is not recorded
             * as missing, because the cell still holds a structure for other queries.
             */
            private Candidate resolve(ChunkPos grid, String template) {
                long key = toPositionGridKey(grid.x, grid.z);
                Candidate cached = search.discovery.candidateCache.get(key);
                if (cached != null) {
                    return template == null || template.equals(cached.position().getTemplateId()) ? cached : null;
                }
                if (search.discovery.missingCandidateGridKeys.contains(key)) {
                    return null;
                }
                StructurePosition position = positions.get(key);
                if (position == null) {
                    position = search.discovery.positionResolver.getStructureAt(grid.x, grid.z);
                    if (position == null) {
                        search.discovery.missingCandidateGridKeys.add(key);
                        return null;
                    }
                    if (positions.size() >= 16384) {
                        positions.clear();
                    }
                    positions.put(key, position);
                }
                if (template != null && !template.equals(position.getTemplateId())) {
                    return null;
                }
                Candidate candidate = buildCandidate(key, position);
                // A null from buildCandidate is not cached, so a later resolve of that cell builds
                // again.
                if (candidate != null) {
                    search.discovery.candidateCache.put(key, candidate);
                }
                return candidate;
            }

            /**
             * Queues a candidate only if it is a same-template, higher-priority repeat rival of
             * the target not yet queued. Returns true once the unstarted queue can fill the free
             * parallel slots. With 8 slots and 3 checks running, it returns true when 5 candidates
             * wait past next.
             */
            private boolean queueDirect(Candidate candidate) {
                if (candidate == null || !preferredRepeat(candidate) || !queued.add(candidate.gridKey())) {
                    return false;
                }
                candidates.add(candidate);
                return candidates.size() - next >= Math.max(
                        1,
                        LOCATE_PARALLEL_CHECKS - checks.size()
                );
            }

            /**
             * Phases run in a fixed order: direct window, nearby window, each primary's repeat
             * window, building the dependency scan, then stepping it. Work stops after 16384 steps
             * or at the deadline. It returns true only when competitors are fully ordered. A false
             * return after queueDirect lets tick start checks before scanning further.
             */
            boolean advance(long deadline) {
                StructurePositionGenerationRegistry records = StructurePositionGenerationRegistry.get(level);
                for (int work = 0; work < 16384
                        && System.nanoTime() < deadline; work++) {
                    if (directWindow != null) {
                        ChunkPos grid = directWindow.next();
                        if (grid == null) {
                            directWindow = null;
                            continue;
                        }
                        if (queueDirect(resolve(grid, target.position().getTemplateId()))) {
                            return false;
                        }
                        continue;
                    }
                    if (!nearbyDone) {
                        ChunkPos grid = nearbyWindow.next();
                        if (grid == null) {
                            nearbyDone = true;
                            continue;
                        }
                        Candidate candidate = resolve(grid, null);
                        if (candidate != null) {
                            nearby.add(candidate);
                        }
                        // Blocked candidates stay in nearby for bookkeeping but are never queued
                        // for checks.
                        if (candidate != null && !records.isBlocked(candidate.gridKey())
                                && queueDirect(candidate)) {
                            return false;
                        }
                        continue;
                    }
                    if (primary != null) {
                        ChunkPos grid = repeatWindow.next();
                        if (grid == null) {
                            primary = null;
                            repeatWindow = null;
                            continue;
                        }
                        String template = primary.position().getTemplateId();
                        // Set.add returns false for a cell this template already visited, so the
                        // cell is skipped.
                        if (!visited.computeIfAbsent(template, value -> new HashSet<>()).add(grid.toLong())) {
                            continue;
                        }
                        Candidate candidate = resolve(grid, template);
                        if (candidate != null) {
                            universe.put(candidate.gridKey(), candidate);
                        }
                        if (queueDirect(candidate)) {
                            return false;
                        }
                        continue;
                    }
                    if (primaryIndex < nearby.size()) {
                        Candidate candidate = nearby.get(primaryIndex++);
                        // Blocked candidates join neither the universe nor the repeat-window
                        // expansion.
                        if (records.isBlocked(candidate.gridKey())) {
                            continue;
                        }
                        universe.put(candidate.gridKey(), candidate);
                        int distance = candidate.metadata().getMinRepeatDistance();
                        // Only templates with a positive repeat distance open a repeat window.
                        // Others contribute just themselves to the universe.
                        if (distance > 0) {
                            primary = candidate;
                            repeatWindow = new StructureGridWindowCursor(
                                    ChunkPos.getX(candidate.gridKey()) ^ 0x48595733,
                                    ChunkPos.getZ(candidate.gridKey()) ^ 0x47524945,
                                    repeatRadius(distance)
                            );
                        }
                        continue;
                    }
                    if (dependencies == null) {
                        // Orders the universe with the target by unsigned candidatePriority and
                        // links candidates that overlap or break repeat distance. The lower value
                        // sorts first.
                        dependencies = new LocateDependencyScan<>(
                                new ArrayList<>(universe.values()), target,
                                (left, right) -> Long.compareUnsigned(
                                        candidatePriority(left), candidatePriority(right)),
                                LocateEligibility::overlapsOrRepeats
                        );
                        continue;
                    }
                    // Advances one unit per loop turn, so the work and deadline bounds still apply
                    // between units.
                    if (!dependencies.advance(1)) {
                        continue;
                    }
                    // The list is not rebuilt while checks are in flight or candidates still wait
                    // to start, so no queued check is lost.
                    if (!checks.isEmpty() || next < candidates.size()) {
                        return false;
                    }
                    decisionOrder = dependencies.result();
                    // Rebuilt as the target first, then its preferred repeat rivals, then every
                    // other candidate in decision order. next resets to 0, but tick skips
                    // candidates whose verdicts are already stored.
                    candidates = new ArrayList<>();
                    candidates.add(target);
                    for (Candidate candidate : decisionOrder) {
                        if (preferredRepeat(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                    for (Candidate candidate : decisionOrder) {
                        if (candidate.gridKey() != target.gridKey() && !preferredRepeat(candidate)) {
                            candidates.add(candidate);
                        }
                    }
                    next = 0;
                    competitorsPrepared = true;
                    return true;
                }
                return false;
            }
        }

        private LocateCompetitionScan competitionScan;
        /**
         * In-flight checks keyed by grid key, in insertion order. close cancels all of them.
         */
        private final Map<Long, PendingCheck> checks = new LinkedHashMap<>();
        private int next;
        private boolean allowed;
        /**
         * Reported when tick ends without a more specific reason for the target.
         */
        private String failureReason = "command.hundred_years_war.structure.locate.reason.candidate";

        /** Checks the rejection reasons that depend on the candidate alone. */
        private String initialFailure(StructurePositionGenerationRegistry records, Candidate candidate) {
            String prefix = "command.hundred_years_war.structure.locate.reason.";
            if (records.isBlocked(candidate.gridKey())) {
                return prefix + "reserved";
            }
            if (intersectsServerSpawnExclusion(level, candidate)) {
                return prefix + "spawn";
            }
            if (violatesPersistedRepeatDistance(records, candidate)) {
                return prefix + "repeat";
            }
            if (violatesPersistedBuildingBounds(records, candidate)) {
                return prefix + "overlap";
            }
            for (ChunkPos chunk : candidate.materializationChunks()) {
                // Each materialization chunk must be in generation scope and inside the world
                // border at both its origin and its far corner, 15 blocks along x and z, so the
                // whole 16×16 chunk is covered.
                if (!GenerationScope.shouldAffectWorldChunk(level, chunk)
                        || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition())
                        || !level.getWorldBorder().isWithinBounds(chunk.getWorldPosition().offset(15, 0, 15))) {
                    return prefix + "border";
                }
            }
            return null;
        }

        /**
         * True when other is a different candidate of the same template, the target has a positive
         * repeat distance, other's unsigned priority value is strictly smaller, and the anchors
         * are closer than the larger repeat distance. With distances 40 and 64 and dx 30, dz 40:
         * 2500 < 4096, so true.
         */
        private boolean preferredRepeat(Candidate other) {
            if (other.gridKey() == target.gridKey() || target.metadata().getMinRepeatDistance() <= 0
                    || !target.position().getTemplateId().equals(other.position().getTemplateId())
                    || Long.compareUnsigned(candidatePriority(other), candidatePriority(target)) >= 0) {
                return false;
            }
            long distance = Math.max(target.metadata().getMinRepeatDistance(),
                    other.metadata().getMinRepeatDistance());
            long dx = (long) target.position().getAnchorX() - other.position().getAnchorX();
            long dz = (long) target.position().getAnchorZ() - other.position().getAnchorZ();
            return dx * dx + dz * dz < distance * distance;
        }

        /**
         * Early exit used between async steps. It rejects as soon as a verdict is certain: the
         * target fails initial checks, its biome or natural verdict is false, or a preferred rival
         * has already passed everything. Undecided verdicts never reject. On rejection it stores
         * failureReason and returns true.
         */
        private boolean rejectKnownFailure(StructurePositionGenerationRegistry records) {
            String prefix = "command.hundred_years_war.structure.locate.reason.";
            String reason = initialFailure(records, target);
            if (reason == null && Boolean.FALSE.equals(search.discovery.candidateBiomeEligibility.get(target.gridKey()))) {
                reason = prefix + "biome";
            }
            if (reason == null && Boolean.FALSE.equals(search.discovery.candidateNaturalEligibility
                    .get(target.gridKey()))) {
                reason = prefix + "generated";
            }
            if (reason == null) {
                for (Candidate other : candidates) {
                    if (preferredRepeat(other)
                            && Boolean.TRUE.equals(search.discovery.candidateBiomeEligibility.get(other.gridKey()))
                            && Boolean.TRUE.equals(search.discovery.candidateNaturalEligibility.get(other.gridKey()))
                            && initialFailure(records, other) == null) {
                        reason = prefix + "priority";
                        break;
                    }
                }
            }
            if (reason == null) {
                return false;
            }
            failureReason = reason;
            return true;
        }

        /**
         * Called when biome rules for some candidate no longer match a stored result. Cancels all
         * checks, resets to the target alone, drops that candidate's cached biome result, and
         * clears every shared eligibility verdict, which also discards verdicts discovery scans
         * had stored.
         */
        private void restartChecks(long changedGrid) {
            close();
            next = 0;
            candidates = new ArrayList<>(List.of(target));
            decisionOrder = List.of(target);
            competitorsPrepared = false;
            competitionScan = null;
            search.biomeResults.remove(changedGrid);
            search.discovery.candidateBiomeEligibility.clear();
            search.discovery.candidateNaturalEligibility.clear();
        }

        /**
         * biome is the footprint verdict; saved maps chunk longs to whether a chunk is saved as
         * generated, and is empty when biome failed.
         */
        private record CheckedCandidate(boolean biome, Map<Long, Boolean> saved) {
        }

        /**
         * Asynchronous biome check of one candidate, followed by a scan of its saved generated
         * chunks once the biome check has passed.
         */
        private final class PendingCheck {
            final Candidate candidate;
            final LocateBiomeResult rules;
            final CompletableFuture<Boolean> biome;
            volatile CompletableFuture<Map<Long, Boolean>> disk;
            final CompletableFuture<CheckedCandidate> result;
            volatile boolean cancelled;

            PendingCheck(Candidate candidate) {
                this.candidate = candidate;
                // Snapshot of the rules at creation. tick compares it with the candidate later to
                // detect that the result is stale.
                this.rules = new LocateBiomeResult(candidate, false);
                LocateBiomeResult cached = search.biomeResults.get(candidate.gridKey());
                // A cached biome result is reused only if it still matches the candidate.
                // Otherwise the footprint check runs on ASYNC_LOCATE_EXECUTOR.
                this.biome = cached != null && cached.matches(candidate)
                        ? CompletableFuture.completedFuture(cached.passed)
                        : CompletableFuture.supplyAsync(
                        () -> search.discovery.passesFootprintBiomeRules(level, candidate),
                        ASYNC_LOCATE_EXECUTOR);
                // The disk scan starts only after biome passes. cancelled is checked before and
                // after the scan is created, and disk is volatile. A cancel that races with the
                // start therefore still reaches the scan from either side.
                this.result = biome.thenCompose(passed -> {
                    if (cancelled) {
                        return CompletableFuture.failedFuture(
                                new java.util.concurrent.CancellationException("Locate stopped"));
                    }
                    if (!passed) {
                        return CompletableFuture.completedFuture(new CheckedCandidate(false, Map.of()));
                    }
                    CompletableFuture<Map<Long, Boolean>> scan =
                            StructurePositionProbeStrategy.scanSavedGeneratedChunks(
                                    level, candidate.materializationChunks());
                    disk = scan;
                    if (cancelled) {
                        scan.cancel(true);
                    }
                    return scan.thenApply(saved -> new CheckedCandidate(true, saved));
                });
            }

            /**
             * Cancelling result alone would leave an already started disk scan running, so the
             * scan is cancelled separately.
             */
            void cancel() {
                cancelled = true;
                biome.cancel(true);
                result.cancel(true);
                CompletableFuture<Map<Long, Boolean>> scan = disk;
                if (scan != null) {
                    scan.cancel(true);
                }
            }
        }

        /**
         * Returns true once the decision is final, with allowed or failureReason set. Returns
         * false when more time is needed or the checks were restarted; the caller calls again.
         */
        private boolean tick(long deadline) {
            StructurePositionGenerationRegistry records = StructurePositionGenerationRegistry.get(level);
            // If a verdict exists but the cached rules no longer match its candidate, everything
            // decided so far may be stale, so the checks restart.
            for (Candidate candidate : candidates) {
                LocateBiomeResult cached = search.biomeResults.get(candidate.gridKey());
                if (search.discovery.candidateBiomeEligibility.containsKey(candidate.gridKey())
                        && cached != null && !cached.matches(candidate)) {
                    restartChecks(candidate.gridKey());
                    return false;
                }
            }
            // Each round collects finished checks, starts new ones within the limits, and waits
            // for one to finish. The round cap bounds the loop even if the deadline is never
            // reached.
            for (int round = 0; round < 16384; round++) {
                if (rejectKnownFailure(records)) {
                    return true;
                }
                for (var iterator = checks.entrySet().iterator(); iterator.hasNext();) {
                    PendingCheck check = iterator.next().getValue();
                    if (!check.result.isDone()) {
                        continue;
                    }
                    CheckedCandidate completed = check.result.join();
                    // The rules changed while the check ran, so its verdict is discarded and the
                    // checks restart.
                    if (!check.rules.matches(check.candidate)) {
                        restartChecks(check.candidate.gridKey());
                        return false;
                    }
                    iterator.remove();
                    long grid = check.candidate.gridKey();
                    search.biomeResults.put(grid, new LocateBiomeResult(check.rules, completed.biome));
                    search.discovery.candidateBiomeEligibility.put(grid, completed.biome);
                    // A chunk saved as generated disqualifies the candidate unless it is a natural
                    // trigger chunk, so structures are not placed into terrain that already
                    // exists.
                    boolean fresh = completed.biome && check.candidate.materializationChunks().stream()
                            .noneMatch(chunk -> Boolean.TRUE.equals(completed.saved.get(chunk.toLong()))
                                    && !get(level).naturalTriggerChunkKeys.contains(chunk.toLong()));
                    search.discovery.candidateNaturalEligibility.put(grid, fresh);
                    if (rejectKnownFailure(records)) {
                        return true;
                    }
                }
                if (System.nanoTime() >= deadline) {
                    return false;
                }
                boolean targetReady = Boolean.TRUE.equals(
                        search.discovery.candidateBiomeEligibility.get(target.gridKey()))
                        && Boolean.TRUE.equals(search.discovery.candidateNaturalEligibility.get(target.gridKey()));
                // Competitor scanning starts only after the target passed both checks, nothing
                // waits to start, and a slot is free. A target that fails never pays for the wider
                // scan.
                if (!competitorsPrepared && targetReady && next >= candidates.size()
                        && checks.size() < LOCATE_PARALLEL_CHECKS) {
                    prepareCompetitors(deadline);
                }
                // Total materialization chunks across running checks. New checks stop once 16384
                // would be exceeded, but one check always starts when none run, however large.
                long chunkInputs = checks.values().stream()
                        .mapToLong(check -> check.candidate.materializationChunks().size())
                        .sum();
                while (next < candidates.size() && checks.size() < LOCATE_PARALLEL_CHECKS
                        && System.nanoTime() < deadline) {
                    Candidate candidate = candidates.get(next);
                    if (search.discovery.candidateBiomeEligibility.containsKey(candidate.gridKey())
                            && search.discovery.candidateNaturalEligibility.containsKey(candidate.gridKey())) {
                        next++;
                        continue;
                    }
                    // A candidate that fails initial checks is marked false for both verdicts
                    // without any async work.
                    if (initialFailure(records, candidate) != null) {
                        search.discovery.candidateBiomeEligibility.put(candidate.gridKey(), false);
                        search.discovery.candidateNaturalEligibility.put(candidate.gridKey(), false);
                        next++;
                        continue;
                    }
                    int chunks = candidate.materializationChunks().size();
                    if (!checks.isEmpty() && chunkInputs + chunks > 16384L) {
                        break;
                    }
                    checks.put(candidate.gridKey(), new PendingCheck(candidate));
                    chunkInputs += chunks;
                    next++;
                }
                if (rejectKnownFailure(records)) {
                    return true;
                }
                // Everything prepared, started and collected: leave the loop for the final pass.
                if (competitorsPrepared && next >= candidates.size() && checks.isEmpty()) {
                    break;
                }
                if (!checks.isEmpty()) {
                    // Waits until any check finishes or the deadline passes. A false return means
                    // time ran out.
                    CompletableFuture<?> ready = CompletableFuture.anyOf(checks.values().stream()
                            .map(check -> check.result).toArray(CompletableFuture[]::new));
                    if (!awaitLocateWork(ready, deadline)) {
                        return false;
                    }
                } else if (System.nanoTime() >= deadline) {
                    return false;
                }
            }
            // The round cap was reached before all work finished, so the caller must tick again.
            if (!competitorsPrepared || next < candidates.size() || !checks.isEmpty()) {
                return false;
            }

            // Greedy pass in decision order. A candidate is accepted if it passes every check and
            // neither overlaps nor repeats an already accepted one. The pass stops at the target.
            // If the target is rejected, its reason is kept and allowed stays false.
            List<Candidate> accepted = new ArrayList<>();
            for (Candidate candidate : decisionOrder) {
                String reason = initialFailure(records, candidate);
                String prefix = "command.hundred_years_war.structure.locate.reason.";
                if (reason == null && !Boolean.TRUE.equals(
                        search.discovery.candidateBiomeEligibility.get(candidate.gridKey()))) {
                    reason = prefix + "biome";
                }
                if (reason == null && !Boolean.TRUE.equals(
                        search.discovery.candidateNaturalEligibility.get(candidate.gridKey()))) {
                    reason = prefix + "generated";
                }
                if (reason == null && search.discovery.hasPreferredRepeatCandidate(
                        records, candidate, candidates)) {
                    reason = prefix + "priority";
                }
                if (reason == null && accepted.stream().anyMatch(other ->
                        overlapsOrRepeats(other, candidate))) {
                    reason = prefix + "overlap";
                }
                if (reason != null) {
                    if (candidate.gridKey() == target.gridKey()) {
                        failureReason = reason;
                    }
                    continue;
                }
                accepted.add(candidate);
                if (candidate.gridKey() == target.gridKey()) {
                    allowed = true;
                    return true;
                }
            }
            return true;
        }

        /**
         * Symmetric conflict test: any shared required chunk, or the same template with anchors
         * closer than the larger repeat distance. With distance 50 and dx 30, dz 30: 1800 < 2500,
         * so they conflict. With a distance of 0, only shared chunks count.
         */
        private static boolean overlapsOrRepeats(Candidate first, Candidate second) {
            if (!Collections.disjoint(first.requiredChunks(), second.requiredChunks())) {
                return true;
            }
            if (!first.position().getTemplateId().equals(second.position().getTemplateId())) {
                return false;
            }
            int distance = Math.max(first.metadata().getMinRepeatDistance(),
                    second.metadata().getMinRepeatDistance());
            long dx = (long) first.position().getAnchorX() - second.position().getAnchorX();
            long dz = (long) first.position().getAnchorZ() - second.position().getAnchorZ();
            return distance > 0 && dx * dx + dz * dz < (long) distance * distance;
        }

        @Override
        public void close() {
            for (PendingCheck check : checks.values()) {
                check.cancel();
            }
            checks.clear();
        }
    }

    /** Cancels locate searches, discovery scans, background operations and pending generation work. */
    private void cancelBackgroundOperations() {
        cancelLocateSearches();
        cancelDiscoveryScans();
        for (CompletableFuture<?> future : backgroundOperations) {
            future.cancel(true);
        }
        backgroundOperations.clear();
        for (ActiveGeneration generation : activeGenerations.values()) {
            generation.cancelPendingWork();
        }
    }

    /** Stops eligibility scanning and releases the discovery operation. */
    private void cancelDiscoveryScans() {
        discoveryFocusGridKey = null;
        discoveryWorkTriggerGridKey = null;
        StructurePreparationCoordinator.release(discoveryOperation);
        pendingFullTriggerGridKeys.clear();
        ++discoveryEpoch;
        // Identity-based set, so a future stored under both maps is cancelled and removed only
        // once, whatever its equals does.
        var scans = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<CompletableFuture<?>, Boolean>());
        scans.addAll(candidateBiomeScans.values());
        scans.addAll(candidateEligibilityScans.values());
        for (CompletableFuture<?> scan : scans) {
            scan.cancel(true);
            // Removed from backgroundOperations here so the later cancel loop in
            // cancelBackgroundOperations does not cancel it again.
            backgroundOperations.remove(scan);
        }
        candidateBiomeScans.clear();
        candidateEligibilityScans.clear();
    }
}
