/*
 * Finds naturally generated structure candidates near a set of trigger grids and decides whether
 * each one is accepted or rejected. The candidate for each affected position grid is resolved and
 * cached. Candidates inside the server spawn protection zone, or clashing with structures already
 * recorded in the registry, are filtered out. Each remaining candidate's region is reserved and
 * hidden. Biome checks and saved-chunk checks then run in the background for one focus candidate
 * at a time. All results are written back on the server thread into maps keyed by grid key. While
 * work is unfinished the trigger grids wait in a pending set, and the coordinator slot held under
 * `discoveryOperation` is released only once no scans are in flight.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

/**
 * All mutable state below is keyed by a position grid key and is read and written on the server
 * thread. Background futures hand their results back through `level.getServer().execute`.
 */
public final class NearbyStructureGenerationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);
    /**
     * Uses the processor count minus two, clamped to between one and four. For example, 8
     * processors give min(4, 6) = 4, and 2 processors give max(1, 0) = 1.
     */
    private static final int MAX_CONCURRENT_BIOME_SCANS = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 2));

    /**
     * In this code it is only read in the release loop, where a candidate with an active
     * generation keeps its hidden reservation.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    /**
     * Filled by getOrBuildCandidate. Lookups use the packed position grid key.
     */
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    /**
     * Negative cache of grid keys that produced no candidate, so the resolver is not asked about
     * them again.
     */
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Trigger grids whose candidates all ended blocked or accepted. needsTriggerGridScan consults
     * this set, together with scannedTriggerGridKeys, to skip repeat work.
     */
    private final Set<Long> resolvedTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> scannedTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Grid keys already accepted. They are never re-chosen as focus and keep their reservation.
     */
    private final Set<Long> acceptedCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Cached biome verdicts. A false entry may come from a real rejection or from a failed scan,
     * and candidateBiomeScanFailures tells the two apart.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    /**
     * At most MAX_CONCURRENT_BIOME_SCANS futures are kept here. While any are present, new
     * requests are only queued as pending.
     */
    private final Map<Long, CompletableFuture<Boolean>> candidateBiomeScans = new LinkedHashMap<>();
    /**
     * Grid keys whose biome scan threw. These get a false verdict but are not permanently failed
     * in the final pass.
     */
    private final Set<Long> candidateBiomeScanFailures = new HashSet<>();
    /**
     * True means none of the candidate's materialization chunks already held saved terrain, apart
     * from natural trigger chunks.
     */
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    /**
     * Several grid keys can map to one shared batch future.
     */
    private final Map<Long, CompletableFuture<Map<Long, Boolean>>> candidateEligibilityScans = new LinkedHashMap<>();
    private final Set<Long> candidateEligibilityScanFailures = new HashSet<>();
    /**
     * Fixed identity this manager uses to check, acquire and release its slot in
     * StructurePreparationCoordinator.
     */
    private final UUID discoveryOperation = UUID.randomUUID();
    /**
     * Focus candidate of the current round. It is passed to selectDiscoveryCandidate and reset to
     * null after every completed round.
     */
    private Long discoveryFocusGridKey;
    /**
     * Cleared once a round leaves no unresolved candidates.
     */
    private Long discoveryWorkTriggerGridKey;
    /**
     * Trigger grids whose request was deferred because of a busy coordinator, running scans or
     * unfinished checks.
     */
    private final Set<Long> pendingEligibilityTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Chunks that do not count as existing terrain in the saved-chunk check.
     */
    private final Set<Long> naturalTriggerChunkKeys = new LinkedHashSet<>();
    /**
     * Reservation region id per candidate. The region is hidden when the entry is first added, and
     * shown again when the entry is removed for a candidate that was not accepted.
     */
    private final Map<Long, UUID> reservationRegionIds = new LinkedHashMap<>();
    /**
     * Holds each in-flight future until its completion callback has run on the server thread.
     */
    private final Set<CompletableFuture<?>> backgroundOperations = ConcurrentHashMap.newKeySet();
    private StructurePositionResolver positionResolver;
    /**
     * Passed to collectInfluencingPositionGridKeys as the search radius.
     */
    private int triggerGridRadius = -1;
    /**
     * Each scan captures this value when it starts, and its result is dropped if the epoch has
     * changed by completion time.
     */
    private long discoveryEpoch;

    /**
     * In this code, requiredChunks is the chunk set recorded for permanent failures.
     * materializationChunks is scanned for saved terrain and recorded for existing-terrain
     * rejections.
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

    // Resolves the candidates influencing the given trigger grids, reserves their regions, and runs
    // biome and existing-terrain eligibility checks before accepting them.
    private void requestTriggerGridScans(ServerLevel level, Collection<Long> triggerGridKeys, boolean certifyVisibility) {
        // Returns silently when any input is missing, when the set is empty, or before a resolver
        // is set.
        if (level == null || triggerGridKeys == null || triggerGridKeys.isEmpty() || positionResolver == null) {
            return;
        }
        trimDiscoveryCaches(level);
        // Without visibility certification, discovery runs only when no scans are in flight and
        // the coordinator slot is free. Otherwise the whole request is queued for later.
        if (!certifyVisibility && (!candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || !StructurePreparationCoordinator.isAvailable(level, discoveryOperation))) {
            pendingEligibilityTriggerGridKeys.addAll(triggerGridKeys);
            return;
        }
        Set<Long> desired = new LinkedHashSet<>();
        for (Long triggerGridKey : triggerGridKeys) {
            if (triggerGridKey == null) {
                continue;
            }
            // Whether a grid needs work depends on the certify flag and on whether it was already
            // scanned or resolved.
            if (!needsTriggerGridScan(
                    certifyVisibility,
                    scannedTriggerGridKeys.contains(triggerGridKey),
                    resolvedTriggerGridKeys.contains(triggerGridKey)
            )) {
                continue;
            }
            desired.add(triggerGridKey);
        }
        if (desired.isEmpty()) {
            return;
        }
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        List<Candidate> candidates = new ArrayList<>();
        // Widens the requested trigger grids to every position grid within triggerGridRadius that
        // can influence them. Each key packs grid X and Z the same way as ChunkPos.
        for (long triggerGridKey : collectInfluencingPositionGridKeys(desired, triggerGridRadius)) {
            int gridX = ChunkPos.getX(triggerGridKey);
            int gridZ = ChunkPos.getZ(triggerGridKey);
            long positionGridKey = toPositionGridKey(gridX, gridZ);
            // Blocked grids already have a final outcome in the registry and are skipped before
            // any resolving.
            if (slotRegistry.isBlocked(positionGridKey)) {
                continue;
            }
            Candidate candidate = candidateCache.get(positionGridKey);
            try {
                // The resolver is asked only for grids that are neither cached nor known to be
                // empty. mayHaveStructureAt filters first, so getOrBuildCandidate runs only where
                // a structure is possible.
                if (candidate == null && !missingCandidateGridKeys.contains(positionGridKey)) {
                    if (positionResolver.mayHaveStructureAt(gridX, gridZ)) {
                        candidate = getOrBuildCandidate(level, gridX, gridZ);
                    }
                }
            } catch (RuntimeException ex) {
                // A resolver error aborts the whole request before any reservation is made and
                // before any grid is marked scanned or pending.
                LOGGER.warn(
                        "Failed to resolve deterministic structure anchor ({}, {})",
                        gridX,
                        gridZ,
                        ex
                );
                return;
            }
            if (candidate == null) {
                // Records the miss both when mayHaveStructureAt said no and when no candidate
                // could be built.
                missingCandidateGridKeys.add(positionGridKey);
                continue;
            }
            candidates.add(candidate);
        }
        boolean rawReservationsChanged = false;
        boolean spawnReservationsChanged = false;
        // Candidates overlapping the server spawn protection zone are failed permanently, removed
        // from the index and dropped. If one had a reservation, the visibility obstacles must be
        // refreshed.
        Iterator<Candidate> spawnFilter = candidates.iterator();
        while (spawnFilter.hasNext()) {
            Candidate candidate = spawnFilter.next();
            if (slotRegistry.isBlocked(candidate.gridKey())
                    || !intersectsServerSpawnExclusion(level, candidate)) {
                continue;
            }
            slotRegistry.markFailedPermanent(
                    candidate.gridKey(),
                    candidate.position(),
                    toChunkKeySet(candidate.requiredChunks()),
                    "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u670d\u52a1\u5668\u51fa\u751f\u4fdd\u62a4\u533a\u91cd\u53e0",
                    level.getGameTime()
            );
            spawnReservationsChanged |= reservationRegionIds.containsKey(candidate.gridKey());
            unindexCandidate(level, candidate.gridKey());
            spawnFilter.remove();
        }
        Iterator<Candidate> persistedSpatialFilter = candidates.iterator();
        while (persistedSpatialFilter.hasNext()) {
            Candidate candidate = persistedSpatialFilter.next();
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            // Repeat distance to recorded structures of the same id is tested before overlap with
            // recorded building bounds, so the first matching reason is the one stored.
            String rejectionReason = violatesPersistedRepeatDistance(slotRegistry, candidate)
                    ? "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684\u540c ID \u5efa\u7b51\u8ddd\u79bb\u8fc7\u8fd1"
                    : violatesPersistedBuildingBounds(slotRegistry, candidate)
                    ? "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684 HYW \u5efa\u7b51\u5b8c\u6574\u5916\u6846\u91cd\u53e0"
                    : null;
            if (rejectionReason == null) {
                continue;
            }
            markSpatiallyRejected(slotRegistry, candidate, rejectionReason, level.getGameTime());
            spawnReservationsChanged |= reservationRegionIds.containsKey(candidate.gridKey());
            unindexCandidate(level, candidate.gridKey());
            persistedSpatialFilter.remove();
        }
        // Every surviving candidate gets a reservation. computeIfAbsent keeps an existing id
        // stable, so a region is hidden only the first time it is reserved.
        for (Candidate candidate : candidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            UUID previousReservation = reservationRegionIds.get(candidate.gridKey());
            UUID reservationId = reservationRegionIds.computeIfAbsent(
                    candidate.gridKey(),
                    ignored -> reservationRegionId(level, candidate.gridKey())
            );
            if (previousReservation == null) {
                hideCandidateReservation(level, reservationId, candidate);
            }
            rawReservationsChanged |= previousReservation == null;
        }
        // The certify path marks its grids scanned here, because it returns before the eligibility
        // stage.
        if (certifyVisibility) {
            scannedTriggerGridKeys.addAll(desired);
        }
        if (rawReservationsChanged || spawnReservationsChanged) {
            ChunkVisibilityManager.get(level).markObstacleSourcesChangedDeferred();
        }
        // Visibility certification stops after reserving. The eligibility checks are queued for a
        // later non-certifying call.
        if (certifyVisibility) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        // The coordinator slot is taken here. It is not released on any of the waiting returns
        // below while scans remain in flight.
        if (!candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || !StructurePreparationCoordinator.tryAcquire(level, discoveryOperation)) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        List<Candidate> discoveredCandidates = candidates;
        // Chooses one candidate that is neither blocked nor accepted, using the previous focus key
        // and compareDiscoveryCandidates. Only this candidate can be accepted in this round.
        Candidate focus = selectDiscoveryCandidate(
                discoveredCandidates,
                discoveryFocusGridKey,
                Candidate::gridKey,
                candidate -> !slotRegistry.isBlocked(candidate.gridKey())
                        && !acceptedCandidateGridKeys.contains(candidate.gridKey()),
                (left, right) -> compareDiscoveryCandidates(level, left, right)
        );
        discoveryFocusGridKey = focus == null ? null : focus.gridKey();
        // candidates now holds at most one element, the focus. discoveredCandidates still holds
        // the full list for the check on unresolved work.
        candidates = focus == null ? new ArrayList<>() : new ArrayList<>(List.of(focus));
        // Scans cover the focus plus the extra candidates returned for repeat-distance resolution.
        // Only the primary (focus) keys are failed in the registry or lose their reservation.
        List<Candidate> resolutionCandidates = collectRepeatResolutionCandidates(level, candidates);
        Set<Long> primaryCandidateKeys = new HashSet<>();
        for (Candidate candidate : candidates) {
            primaryCandidateKeys.add(candidate.gridKey());
        }
        candidates.sort((left, right) -> Long.compareUnsigned(candidatePriority(left), candidatePriority(right)));
        boolean waitingForBiome = false;
        // Snapshot compared inside each completion callback to drop results from an older epoch.
        long scanEpoch = discoveryEpoch;
        for (Candidate candidate : resolutionCandidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            if (candidateBiomeEligibility.containsKey(candidate.gridKey())) {
                continue;
            }
            // A non-null immediate answer settles the biome check without a background scan. A
            // false answer on the focus fails it permanently and releases its reservation at once.
            Boolean immediateEligibility = immediateFootprintBiomeEligibility(candidate);
            if (immediateEligibility != null) {
                candidateBiomeEligibility.put(candidate.gridKey(), immediateEligibility);
                if (!immediateEligibility && primaryCandidateKeys.contains(candidate.gridKey())) {
                    slotRegistry.markFailedPermanent(
                            candidate.gridKey(),
                            candidate.position(),
                            toChunkKeySet(candidate.requiredChunks()),
                            "\u6a21\u677f\u7f3a\u5c11\u6709\u6548\u7684\u6c34\u5e73\u5360\u7528\u6216\u7fa4\u7cfb\u5360\u6bd4\u914d\u7f6e",
                            level.getGameTime()
                    );
                    releaseDiscoveryReservation(level, candidate.gridKey());
                }
                continue;
            }
            CompletableFuture<Boolean> scan = candidateBiomeScans.get(candidate.gridKey());
            if (scan == null) {
                // When the cap is reached, this candidate waits for a later call instead of
                // starting a scan.
                if (candidateBiomeScans.size() >= MAX_CONCURRENT_BIOME_SCANS) {
                    waitingForBiome = true;
                    continue;
                }
                CompletableFuture<Boolean> newScan = CompletableFuture.supplyAsync(
                        () -> passesFootprintBiomeRules(level, candidate),
                        ASYNC_DISCOVERY_EXECUTOR
                );
                candidateBiomeScans.put(candidate.gridKey(), newScan);
                backgroundOperations.add(newScan);
                Candidate scannedCandidate = candidate;
                // The callback runs on the server thread. It first removes the future from the
                // tracking sets, so stale epochs and blocked grids still free their scan slot.
                newScan.whenComplete((passed, error) -> level.getServer().execute(() -> {
                    backgroundOperations.remove(newScan);
                    // The two-argument remove drops the entry only while it still maps to this
                    // exact future.
                    candidateBiomeScans.remove(scannedCandidate.gridKey(), newScan);
                    if (discoveryEpoch != scanEpoch) {
                        return;
                    }
                    if (slotRegistry.isBlocked(scannedCandidate.gridKey())) {
                        return;
                    }
                    // A scan error is cached as false and marked as a failure. For the focus this
                    // only releases the reservation and does not fail the slot permanently.
                    if (error != null) {
                        LOGGER.warn(
                                "\u65e0\u6cd5\u786e\u8ba4\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u7fa4\u7cfb\u89c4\u5219: template={}, grid={}",
                                scannedCandidate.position().getTemplateId(),
                                formatGrid(scannedCandidate.gridKey()),
                                error
                        );
                        candidateBiomeEligibility.put(scannedCandidate.gridKey(), false);
                        candidateBiomeScanFailures.add(scannedCandidate.gridKey());
                    } else {
                        candidateBiomeEligibility.put(scannedCandidate.gridKey(), Boolean.TRUE.equals(passed));
                        candidateBiomeScanFailures.remove(scannedCandidate.gridKey());
                    }
                    if (!Boolean.TRUE.equals(passed) && primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                        if (error == null) {
                            slotRegistry.markFailedPermanent(
                                    scannedCandidate.gridKey(),
                                    scannedCandidate.position(),
                                    toChunkKeySet(scannedCandidate.requiredChunks()),
                                    "\u7fa4\u7cfb\u9ed1\u540d\u5355\u6216\u7fa4\u7cfb\u5360\u6bd4\u5224\u5b9a\u672a\u901a\u8fc7",
                                    level.getGameTime()
                            );
                        }
                        releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                    }
                }));
            }
            // Reached both when a scan was just started and when one is already running for this
            // candidate.
            waitingForBiome = true;
        }
        // Any unsettled biome check delays the whole request. The saved-chunk stage only sees
        // candidates with cached biome results.
        if (waitingForBiome) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        boolean waitingForEligibility = false;
        // Only one saved-chunk batch may be in flight at a time. While one runs, every candidate
        // without a verdict waits.
        boolean eligibilityScanInProgress = !candidateEligibilityScans.isEmpty();
        List<Candidate> newEligibilityCandidates = new ArrayList<>();
        LinkedHashMap<Long, ChunkPos> newEligibilityChunks = new LinkedHashMap<>();
        int newEligibilityChunkInputs = 0;
        for (Candidate candidate : resolutionCandidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))) {
                continue;
            }
            if (candidateNaturalEligibility.containsKey(candidate.gridKey())) {
                continue;
            }
            if (candidateEligibilityScans.containsKey(candidate.gridKey())) {
                waitingForEligibility = true;
                continue;
            }
            if (eligibilityScanInProgress) {
                waitingForEligibility = true;
                continue;
            }
            // Batch size is capped both by candidate count and by the total number of
            // materialization chunks requested.
            if (!hasEligibilityBatchCapacity(
                    newEligibilityCandidates.size(),
                    newEligibilityChunkInputs,
                    candidate.materializationChunks().size()
            )) {
                waitingForEligibility = true;
                continue;
            }
            newEligibilityCandidates.add(candidate);
            newEligibilityChunkInputs += candidate.materializationChunks().size();
            for (ChunkPos chunk : candidate.materializationChunks()) {
                if (chunk != null) {
                    // Chunks shared between candidates are deduplicated by packed key, keeping
                    // first-seen order.
                    newEligibilityChunks.put(chunk.toLong(), chunk);
                }
            }
        }
        if (!newEligibilityCandidates.isEmpty()) {
            // One batch future covers all new candidates, and each of their grid keys points to
            // it.
            CompletableFuture<Map<Long, Boolean>> newScan = StructurePositionProbeStrategy.scanSavedGeneratedChunks(
                    level, newEligibilityChunks.values()
            );
            for (Candidate candidate : newEligibilityCandidates) {
                candidateEligibilityScans.put(candidate.gridKey(), newScan);
            }
            backgroundOperations.add(newScan);
            newScan.whenComplete((generated, error) -> level.getServer().execute(() -> {
                backgroundOperations.remove(newScan);
                for (Candidate scannedCandidate : newEligibilityCandidates) {
                    candidateEligibilityScans.remove(scannedCandidate.gridKey(), newScan);
                }
                // Tracking entries are removed before the epoch check, so a stale batch never
                // leaves grids looking busy.
                if (discoveryEpoch != scanEpoch) {
                    return;
                }
                // A failed batch is logged once, and then every candidate in it is handled
                // individually.
                if (error != null) {
                    LOGGER.warn(
                            "\u65e0\u6cd5\u6279\u91cf\u786e\u8ba4 {} \u4e2a\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u65e7\u533a\u5757\u72b6\u6001",
                            newEligibilityCandidates.size(),
                            error
                    );
                }
                for (Candidate scannedCandidate : newEligibilityCandidates) {
                    if (slotRegistry.isBlocked(scannedCandidate.gridKey())) {
                        continue;
                    }
                    // As with biome errors, a failed batch gives a false verdict without an
                    // existing-terrain mark, and only the focus loses its reservation.
                    if (error != null) {
                        candidateNaturalEligibility.put(scannedCandidate.gridKey(), false);
                        candidateEligibilityScanFailures.add(scannedCandidate.gridKey());
                        if (primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                            releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                        }
                        continue;
                    }
                    // Terrain counts as existing when any materialization chunk is reported as
                    // generated and is not a natural trigger chunk. For example, chunks A and B
                    // with result {A: true} mean existing terrain, unless A is in
                    // naturalTriggerChunkKeys.
                    boolean hasExistingTerrain = generated != null
                            && scannedCandidate.materializationChunks().stream()
                            .filter(Objects::nonNull)
                            .mapToLong(ChunkPos::toLong)
                            .anyMatch(chunkKey -> Boolean.TRUE.equals(generated.get(chunkKey))
                                    && !naturalTriggerChunkKeys.contains(chunkKey));
                    candidateNaturalEligibility.put(scannedCandidate.gridKey(), !hasExistingTerrain);
                    candidateEligibilityScanFailures.remove(scannedCandidate.gridKey());
                    if (hasExistingTerrain && primaryCandidateKeys.contains(scannedCandidate.gridKey())) {
                        slotRegistry.markIgnoredExistingTerrain(
                                scannedCandidate.gridKey(),
                                scannedCandidate.position(),
                                toChunkKeySet(scannedCandidate.materializationChunks()),
                                "\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u5b9e\u9645\u5f71\u54cd\u533a\u5757\u5df2\u5b58\u5728",
                                level.getGameTime()
                        );
                        releaseDiscoveryReservation(level, scannedCandidate.gridKey());
                    }
                }
            }));
            waitingForEligibility = true;
        }
        // Any candidate still without a saved-chunk verdict sends the request back to pending.
        if (waitingForEligibility) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
            return;
        }
        // Final pass over the focus. Negative verdicts become registry marks, but verdicts caused
        // by scan errors are skipped, so those failures are not recorded permanently.
        for (Candidate candidate : candidates) {
            if (slotRegistry.isBlocked(candidate.gridKey())) {
                continue;
            }
            if (!Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))) {
                if (!candidateBiomeScanFailures.contains(candidate.gridKey())) {
                    slotRegistry.markFailedPermanent(
                            candidate.gridKey(),
                            candidate.position(),
                            toChunkKeySet(candidate.requiredChunks()),
                            "\u7fa4\u7cfb\u9ed1\u540d\u5355\u6216\u7fa4\u7cfb\u5360\u6bd4\u5224\u5b9a\u672a\u901a\u8fc7",
                            level.getGameTime()
                    );
                }
                continue;
            }
            if (!Boolean.TRUE.equals(candidateNaturalEligibility.get(candidate.gridKey()))
                    && !candidateEligibilityScanFailures.contains(candidate.gridKey())) {
                slotRegistry.markIgnoredExistingTerrain(
                        candidate.gridKey(),
                        candidate.position(),
                        toChunkKeySet(candidate.materializationChunks()),
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u7684\u5b9e\u9645\u5f71\u54cd\u533a\u5757\u5df2\u5b58\u5728",
                        level.getGameTime()
                );
            }
        }
        // Acceptance requires both verdicts to be true. Repeat-distance resolution against the
        // other resolution candidates runs first, followed by the same persisted checks as
        // earlier, now done again against the current registry.
        boolean obstaclesChanged = false;
        for (Candidate candidate : candidates) {
            if (acceptedCandidateGridKeys.contains(candidate.gridKey())
                    || slotRegistry.isBlocked(candidate.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(candidate.gridKey()))
                    || !Boolean.TRUE.equals(candidateNaturalEligibility.get(candidate.gridKey()))) {
                continue;
            }
            if (hasPreferredRepeatCandidate(slotRegistry, candidate, resolutionCandidates)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u5728\u540c ID \u6700\u5c0f\u91cd\u590d\u8ddd\u79bb\u6d88\u89e3\u4e2d\u843d\u8d25",
                        level.getGameTime()
                );
                continue;
            }
            if (violatesPersistedRepeatDistance(slotRegistry, candidate)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684\u540c ID \u5efa\u7b51\u8ddd\u79bb\u8fc7\u8fd1",
                        level.getGameTime()
                );
                continue;
            }
            if (violatesPersistedBuildingBounds(slotRegistry, candidate)) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "\u81ea\u7136\u751f\u6210\u5019\u9009\u4e0e\u5df2\u786e\u8ba4\u7684 HYW \u5efa\u7b51\u5b8c\u6574\u5916\u6846\u91cd\u53e0",
                        level.getGameTime()
                );
                continue;
            }
            // acceptCandidate returns whether the accepted candidate changed the visibility
            // obstacle sources.
            obstaclesChanged |= acceptCandidate(level, slotRegistry, candidate);
        }
        // Any candidate that was not accepted and has no active generation gets its hidden region
        // shown again.
        for (Candidate candidate : candidates) {
            if (acceptedCandidateGridKeys.contains(candidate.gridKey())
                    || activeGenerations.containsKey(candidate.gridKey())) {
                continue;
            }
            UUID reservationId = reservationRegionIds.remove(candidate.gridKey());
            if (reservationId != null) {
                ChunkVisibilityManager.get(level).showRegionDeferred(reservationId);
                obstaclesChanged = true;
            }
        }
        // The round is unresolved if any discovered candidate other than the current focus is
        // still neither blocked nor accepted. With a null focus, every such candidate counts.
        boolean unresolved = discoveredCandidates.stream().anyMatch(candidate -> !slotRegistry.isBlocked(candidate.gridKey())
                && !acceptedCandidateGridKeys.contains(candidate.gridKey())
                && (discoveryFocusGridKey == null || candidate.gridKey() != discoveryFocusGridKey));
        discoveryFocusGridKey = null;
        // Unresolved grids return to pending so a later call can choose the next focus.
        if (unresolved) {
            pendingEligibilityTriggerGridKeys.addAll(desired);
        } else {
            resolvedTriggerGridKeys.addAll(desired);
            discoveryWorkTriggerGridKey = null;
        }
        // The coordinator slot is released only when no biome or saved-chunk scan is still
        // running.
        if (candidateBiomeScans.isEmpty() && candidateEligibilityScans.isEmpty()) {
            StructurePreparationCoordinator.release(level, discoveryOperation);
        }
        if (certifyVisibility) {
            scannedTriggerGridKeys.addAll(desired);
        }
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        // The visibility refresh is deferred and is requested only when a reservation was shown or
        // a candidate changed the obstacles.
        if (obstaclesChanged) {
            visibilityManager.markObstacleSourcesChangedDeferred();
        }
    }

}
