/*
 * Plans naturally generated structures around players by turning grid cells into cached
 * candidates, filtering them by spawn distance, persisted buildings and footprint biomes, and
 * settling overlaps between them. Candidates come from the position resolver and are cached,
 * including misses, so a cell is resolved at most once. Accepted candidates are indexed by the
 * chunks they require, and each holds a hidden visibility region until it is released or becomes
 * an active generation. Discovery work runs one trigger grid at a time through the shared
 * preparation coordinator, and the candidate nearest to any player's view is preferred. All of
 * this state lives in one manager instance, and insertion-ordered collections keep iteration order
 * repeatable.
 */
package minelio.hundred_years_war.main.generation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupLayout;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * Holds mutable, unsynchronized collections, apart from the biome cache, so its other instance
 * methods are expected to run on one thread.
 */
public final class NearbyStructureGenerationManager {
    /**
     * Keyed by candidate grid key; an entry here makes that candidate win every spatial conflict
     * and keeps its reservation region hidden.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    /**
     * Negative cache: grid keys whose cell yielded no position or no buildable candidate, so
     * getOrBuildCandidate does not ask the resolver again.
     */
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    /**
     * Reverse index from a required chunk key to the grid keys of accepted candidates that need
     * that chunk; acceptCandidate reads it to find footprint overlaps.
     */
    private final Map<Long, Set<Long>> candidateGridKeysByChunkKey = new LinkedHashMap<>();
    private final Set<Long> acceptedCandidateGridKeys = new LinkedHashSet<>();
    private final Set<Long> observedChunkKeys = new LinkedHashSet<>();
    private final Map<Long, CompletableFuture<Boolean>> candidateBiomeScans = new LinkedHashMap<>();
    private final Map<Long, CompletableFuture<Map<Long, Boolean>>> candidateEligibilityScans =
            new LinkedHashMap<>();
    /**
     * Caches the noise biome per chunk key, including empty results for unregistered biomes, so
     * repeated footprint checks skip sampling.
     */
    private final Map<Long, Optional<ResourceLocation>> biomeIdByChunkKey = new ConcurrentHashMap<>();
    /**
     * Random per-instance id under which this manager asks the preparation coordinator whether
     * discovery work may run.
     */
    private final UUID discoveryOperation = UUID.randomUUID();
    /**
     * Trigger grid currently being worked on; retries keep returning to it while it is still
     * pending, so discovery finishes one area before starting another.
     */
    private Long discoveryWorkTriggerGridKey;
    private final Set<Long> pendingEligibilityTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Grid key of an accepted candidate mapped to the id of the visibility region hidden for it.
     */
    private final Map<Long, UUID> reservationRegionIds = new LinkedHashMap<>();

    private StructurePositionResolver positionResolver;

    /**
     * requiredChunks drive overlap detection, registry records and the group spawn check,
     * occupiedChunks are the biome samples, and visibilityChunks are hidden while reserved.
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
     * Returns the pinned candidate as soon as it is met, if it is still unresolved; otherwise the
     * unresolved candidate that orders lowest under priority. Resolved entries are never returned,
     * ties keep the earlier one because the comparison is strict, and the result is null when
     * nothing is unresolved.
     */
    static <T> T selectDiscoveryCandidate(
            Collection<T> candidates,
            Long pinnedKey,
            ToLongFunction<T> key,
            Predicate<T> unresolved,
            Comparator<T> priority
    ) {
        T best = null;
        for (T candidate : candidates) {
            if (!unresolved.test(candidate)) continue;
            if (pinnedKey != null && key.applyAsLong(candidate) == pinnedKey) return candidate;
            if (best == null || priority.compare(candidate, best) < 0) best = candidate;
        }
        return best;
    }

    /**
     * Orders by squared chunk distance to the nearest player view, then by the unsigned hashed
     * priority. With no players both distances are Long.MAX_VALUE, so the hash alone decides.
     */
    private static int compareDiscoveryCandidates(
            ServerLevel level,
            Candidate first,
            Candidate second
    ) {
        int distance = Long.compare(
                discoveryPlayerDistance(level, first),
                discoveryPlayerDistance(level, second)
        );
        return distance != 0
                ? distance
                : Long.compareUnsigned(candidatePriority(first), candidatePriority(second));
    }

    /**
     * Uses each player's client view center rather than the player's own position. The long
     * arithmetic keeps the squared distance from overflowing on far coordinates.
     */
    private static long discoveryPlayerDistance(
            ServerLevel level,
            Candidate candidate
    ) {
        long nearest = Long.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
            long dx = (long) candidate.anchorChunk().x - center.x;
            long dz = (long) candidate.anchorChunk().z - center.z;
            nearest = Math.min(nearest, dx * dx + dz * dz);
        }
        return nearest;
    }

    private void retryPendingDiscoveryScans(ServerLevel level) {
        // Runs only when the coordinator admits this operation, no biome or eligibility scan is in
        // flight and some trigger grid is still waiting, so at most one scan batch is outstanding
        // at a time.
        if (level == null
                || !StructurePreparationCoordinator.isAvailable(level, discoveryOperation)
                || !candidateBiomeScans.isEmpty()
                || !candidateEligibilityScans.isEmpty()
                || pendingEligibilityTriggerGridKeys.isEmpty()) {
            return;
        }
        long grid = discoveryWorkTriggerGridKey != null
                && pendingEligibilityTriggerGridKeys.contains(discoveryWorkTriggerGridKey)
                ? discoveryWorkTriggerGridKey
                : pendingEligibilityTriggerGridKeys.iterator().next();
        discoveryWorkTriggerGridKey = grid;
        // The grid is taken off the pending set before the request, so an unchanged pending entry
        // is not picked again on the next retry.
        pendingEligibilityTriggerGridKeys.remove(grid);
        Set<Long> triggerGridKeys = Set.of(grid);
        requestTriggerGridScans(level, triggerGridKeys, false);
    }

    /**
     * In visibility-certifying mode the cheap scan is enough; otherwise the grid needs a scan
     * until it is fully resolved.
     */
    static boolean needsTriggerGridScan(
            boolean certifyVisibility,
            boolean cheapScanCompleted,
            boolean fullyResolved
    ) {
        return certifyVisibility ? !cheapScanCompleted : !fullyResolved;
    }

    static boolean hasEligibilityBatchCapacity(
            int currentCandidates,
            int currentChunkInputs,
            int nextCandidateChunks
    ) {
        // An empty batch always accepts the next candidate, however many chunks it brings.
        if (currentCandidates <= 0) return true;
        return currentCandidates < 1
                && (long) Math.max(0, currentChunkInputs) + Math.max(0, nextCandidateChunks) <= 2048L;
    }

    /**
     * Expands each trigger grid into the (2r+1)×(2r+1) square of grid keys around it and merges
     * duplicates; radius 1 around one trigger gives 9 keys. A negative radius counts as 0, and
     * null keys are skipped.
     */
    static Set<Long> collectInfluencingPositionGridKeys(
            Collection<Long> triggerGridKeys,
            int radius
    ) {
        Set<Long> result = new LinkedHashSet<>();
        if (triggerGridKeys == null || triggerGridKeys.isEmpty()) return result;
        int safeRadius = Math.max(0, radius);
        for (Long triggerGridKey : triggerGridKeys) {
            if (triggerGridKey == null) continue;
            int baseGridX = ChunkPos.getX(triggerGridKey);
            int baseGridZ = ChunkPos.getZ(triggerGridKey);
            for (int gridX = baseGridX - safeRadius; gridX <= baseGridX + safeRadius; gridX++) {
                for (int gridZ = baseGridZ - safeRadius; gridZ <= baseGridZ + safeRadius; gridZ++) {
                    result.add(ChunkPos.asLong(gridX, gridZ));
                }
            }
        }
        return result;
    }

    /**
     * False for null or empty input on either side; otherwise true as soon as one non-null chunk's
     * key is in the observed set.
     */
    static boolean intersectsObservedChunks(
            Collection<ChunkPos> chunks,
            Set<Long> observedChunkKeys
    ) {
        if (chunks == null || chunks.isEmpty()
                || observedChunkKeys == null || observedChunkKeys.isEmpty()) {
            return false;
        }
        for (ChunkPos chunk : chunks) {
            if (chunk != null && observedChunkKeys.contains(chunk.toLong())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the unblocked primaries plus every cached or newly built candidate of the same
     * template that lies within its repeat-distance reach, keyed by grid key so each appears once.
     */
    private List<Candidate> collectRepeatResolutionCandidates(
            ServerLevel level,
            Collection<Candidate> primaryCandidates
    ) {
        LinkedHashMap<Long, Candidate> result = new LinkedHashMap<>();
        if (primaryCandidates == null || primaryCandidates.isEmpty()) return List.of();

        Map<String, Set<Long>> visitedRawGridKeysByTemplate = new HashMap<>();
        // Clamped to at least 1 so the radius division below cannot divide by zero.
        int gridSize = Math.max(1, StructureLocationGenerator.getGridSize());
        for (Candidate primary : primaryCandidates) {
            if (primary == null
                    || StructurePositionGenerationRegistry.get(level).isBlocked(primary.gridKey())) {
                continue;
            }
            result.put(primary.gridKey(), primary);
            int distance = primary.metadata() == null
                    ? 0
                    : primary.metadata().getMinRepeatDistance();
            if (distance <= 0) continue;

            // Rounds the repeat distance up to whole grid cells and adds one cell of margin; a
            // distance of 100 with grid size 32 gives (100+31)/32 = 4, plus 1 = 5, so an 11×11
            // block of cells is scanned.
            int radius = (int) (((long) distance + gridSize - 1L) / gridSize + 1L);
            // Turns the key's coordinates into the raw grid coordinates that getOrBuildCandidate
            // takes by XOR with fixed masks.
            int centerGridX = ChunkPos.getX(primary.gridKey()) ^ 0x4859_5733;
            int centerGridZ = ChunkPos.getZ(primary.gridKey()) ^ 0x4752_4945;
            // Visited cells are tracked per template, so primaries of the same template that share
            // a neighbourhood build each cell only once, while other templates still scan it.
            Set<Long> visitedRawGridKeys = visitedRawGridKeysByTemplate
                    .computeIfAbsent(
                            primary.position().getTemplateId(),
                            ignored -> new LongOpenHashSet()
                    );
            for (int gridX = centerGridX - radius; gridX <= centerGridX + radius; gridX++) {
                for (int gridZ = centerGridZ - radius; gridZ <= centerGridZ + radius; gridZ++) {
                    long rawGridKey = ChunkPos.asLong(gridX, gridZ);
                    if (!visitedRawGridKeys.add(rawGridKey)) continue;
                    Candidate other = getOrBuildCandidate(level, gridX, gridZ);
                    if (other == null
                            || !primary.position().getTemplateId()
                            .equals(other.position().getTemplateId())) {
                        continue;
                    }
                    result.put(other.gridKey(), other);
                }
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Shows the reservation region of every reserved candidate that is not actively generating and
     * reports whether any was shown; the id map itself is left as it is.
     */
    private boolean clearDiscoveryReservations(ServerLevel level) {
        if (level == null || reservationRegionIds.isEmpty()) return false;
        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        boolean changed = false;
        for (Map.Entry<Long, UUID> entry : reservationRegionIds.entrySet()) {
            if (!activeGenerations.containsKey(entry.getKey())) {
                visibilityManager.showRegionDeferred(entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Only required chunks are indexed, so overlap between candidates is judged on that footprint
     * alone.
     */
    private void indexCandidate(Candidate candidate) {
        if (candidate == null) return;
        for (ChunkPos chunkPos : candidate.requiredChunks()) {
            if (chunkPos == null) continue;
            candidateGridKeysByChunkKey
                    .computeIfAbsent(chunkPos.toLong(), ignored -> new LinkedHashSet<>())
                    .add(candidate.gridKey());
        }
    }

    /**
     * Returns false and rejects the candidate if it loses any conflict; otherwise it rejects every
     * conflicting candidate, then accepts, indexes and reserves this one.
     */
    private boolean acceptCandidate(
            ServerLevel level,
            StructurePositionGenerationRegistry slotRegistry,
            Candidate candidate
    ) {
        // Conflicts are candidates already indexed on any required chunk; the candidate's own key
        // may appear here and is skipped below.
        LinkedHashSet<Long> conflicts = new LinkedHashSet<>();
        for (ChunkPos chunk : candidate.requiredChunks()) {
            Set<Long> occupying = candidateGridKeysByChunkKey.get(chunk.toLong());
            if (occupying != null) conflicts.addAll(occupying);
        }

        int minRepeatDistance = candidate.metadata() == null
                ? 0
                : candidate.metadata().getMinRepeatDistance();
        // Only same-template pairs are checked for spacing, and the larger of the two minimum
        // distances applies; with 64, dx 30 and dz 50 give 900 + 2500 = 3400 < 4096, so the pair
        // conflicts.
        for (long acceptedKey : acceptedCandidateGridKeys) {
            Candidate accepted = candidateCache.get(acceptedKey);
            if (accepted == null
                    || !candidate.position().getTemplateId()
                    .equals(accepted.position().getTemplateId())) {
                continue;
            }
            int acceptedMinDistance = accepted.metadata() == null
                    ? 0
                    : accepted.metadata().getMinRepeatDistance();
            int effectiveMinDistance = Math.max(minRepeatDistance, acceptedMinDistance);
            if (effectiveMinDistance <= 0) continue;
            long minDistanceSquared = (long) effectiveMinDistance * effectiveMinDistance;
            long dx = (long) candidate.position().getAnchorX()
                    - accepted.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ()
                    - accepted.position().getAnchorZ();
            if (dx * dx + dz * dz < minDistanceSquared) {
                conflicts.add(acceptedKey);
            }
        }

        // Every conflict is checked before anything is changed, so a losing candidate leaves all
        // others in place.
        for (long otherKey : conflicts) {
            if (otherKey == candidate.gridKey()) continue;
            Candidate other = candidateCache.get(otherKey);
            if (candidateLosesSpatialConflict(
                    activeGenerations.containsKey(otherKey),
                    other == null ? null : candidatePriority(other),
                    candidatePriority(candidate)
            )) {
                markSpatiallyRejected(
                        slotRegistry,
                        candidate,
                        "自然生成候选在完整外框重叠消解中落败",
                        level.getGameTime()
                );
                return false;
            }
        }

        // Reached only when the candidate beats every conflict; the losers are blocked permanently
        // and lose their index entries and reservations.
        for (long otherKey : conflicts) {
            if (otherKey == candidate.gridKey()) continue;
            Candidate other = candidateCache.get(otherKey);
            if (other != null) {
                markSpatiallyRejected(
                        slotRegistry,
                        other,
                        "自然生成候选在完整外框重叠消解中落败",
                        level.getGameTime()
                );
            }
            unindexCandidate(level, otherKey);
        }
        acceptedCandidateGridKeys.add(candidate.gridKey());
        indexCandidate(candidate);
        // Reuses an existing region id for this grid key, so accepting again hides the same region
        // instead of creating a second one.
        UUID reservationId = reservationRegionIds.computeIfAbsent(
                candidate.gridKey(),
                ignored -> reservationRegionId(level, candidate.gridKey())
        );
        hideCandidateReservation(level, reservationId, candidate);
        return true;
    }

    /**
     * An active generation always wins; otherwise the lower unsigned priority wins and ties go to
     * the other candidate. A null priority, for an uncached other, never wins unless active.
     */
    static boolean candidateLosesSpatialConflict(
            boolean otherActive,
            Long otherPriority,
            long candidatePriority
    ) {
        return otherActive
                || otherPriority != null
                && Long.compareUnsigned(otherPriority, candidatePriority) <= 0;
    }

    private static void markSpatiallyRejected(
            StructurePositionGenerationRegistry registry,
            Candidate candidate,
            String reason,
            long now
    ) {
        // Keys the registry already blocks are left untouched, so an earlier failure record is not
        // overwritten.
        if (registry == null
                || candidate == null
                || registry.isBlocked(candidate.gridKey())) {
            return;
        }
        registry.markFailedPermanent(
                candidate.gridKey(),
                candidate.position(),
                toChunkKeySet(candidate.requiredChunks()),
                reason,
                now
        );
    }

    /**
     * True when any other registry record that is in progress or completed shares a chunk with
     * this candidate's required chunks.
     */
    private static boolean violatesPersistedBuildingBounds(
            StructurePositionGenerationRegistry registry,
            Candidate candidate
    ) {
        if (registry == null || candidate == null) return false;
        Set<Long> candidateChunks = toChunkKeySet(candidate.requiredChunks());
        for (StructurePositionGenerationRecord record : registry.getAllRecords()) {
            if (record == null
                    || record.gridKey() == candidate.gridKey()
                    || record.state() != StructurePositionGenerationState.IN_PROGRESS
                    && record.state() != StructurePositionGenerationState.COMPLETED) {
                continue;
            }
            if (!Collections.disjoint(candidateChunks, record.relatedChunks())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the whole chunk index, dropping sets that become empty. The reservation is shown again
     * only when the key is not actively generating, since an active generation keeps its region
     * hidden.
     */
    private void unindexCandidate(ServerLevel level, long gridKey) {
        acceptedCandidateGridKeys.remove(gridKey);
        Iterator<Map.Entry<Long, Set<Long>>> iterator = candidateGridKeysByChunkKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Set<Long> values = iterator.next().getValue();
            values.remove(gridKey);
            if (values.isEmpty()) {
                iterator.remove();
            }
        }
        UUID reservationId = reservationRegionIds.remove(gridKey);
        if (reservationId != null && !activeGenerations.containsKey(gridKey)) {
            ChunkVisibilityManager.get(level).showRegionDeferred(reservationId);
        }
    }

    /**
     * Obstacle sources are flagged as changed only when a reservation actually existed, which
     * avoids needless visibility updates.
     */
    private void releaseDiscoveryReservation(ServerLevel level, long gridKey) {
        boolean hadReservation = reservationRegionIds.containsKey(gridKey);
        unindexCandidate(level, gridKey);
        if (hadReservation) ChunkVisibilityManager.get(level).markObstacleSourcesChangedDeferred();
    }

    /**
     * Plain templates hide their visibility chunks; group anchors hide the planned member parts,
     * laid out relative to the shared spawn chunk.
     */
    private static void hideCandidateReservation(
            ServerLevel level,
            UUID regionId,
            Candidate candidate
    ) {
        StructureGroupDefinition group = StructureGroupConfig.anchor(
                candidate.position().getTemplateId()
        );
        if (group == null) {
            ChunkVisibilityManager.get(level).hideRegionDeferred(
                    regionId,
                    candidate.visibilityChunks()
            );
            return;
        }
        ChunkVisibilityManager.get(level).hideMemberPartsDeferred(
                regionId,
                StructureGroupLayout.planningVisibilityMembers(
                        group,
                        candidate.position(),
                        new ChunkPos(level.getSharedSpawnPos()),
                        0,
                        0
                )
        );
    }

    /**
     * Mixes the generation seed with the grid key through xor-shift and multiply steps, so
     * neighbouring cells get unrelated priorities; callers compare the result unsigned.
     */
    private static long candidatePriority(Candidate candidate) {
        long value = candidate.position().getGenerationSeed()
                ^ candidate.gridKey()
                ^ 0x9e3779b97f4a7c15L;
        value ^= value >>> 30;
        value *= 0xbf58476d1ce4e5b9L;
        value ^= value >>> 27;
        value *= 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Group templates are tested on required chunks widened by their terrain transition padding,
     * rounded up by 16 (20 gives (20+15)>>4 = 2); other templates use visibility chunks with no
     * padding. An empty visibility list always passes.
     */
    private static boolean intersectsServerSpawnExclusion(
            ServerLevel level,
            Candidate candidate
    ) {
        if (level == null || candidate == null || candidate.visibilityChunks().isEmpty()) {
            return false;
        }
        ChunkPos spawnChunk = new ChunkPos(level.getSharedSpawnPos());
        boolean group = StructureGroupConfig.anchor(
                candidate.position().getTemplateId()
        ) != null;
        int padding = group
                ? (Math.max(0, candidate.metadata().getTerrainTransitionChunkPadding()) + 15) >> 4
                : 0;
        return intersectsSpawnExclusion(
                group ? candidate.requiredChunks() : candidate.visibilityChunks(),
                spawnChunk,
                padding
        );
    }

    /**
     * Tests a square, not a circle, of half-width 10 plus padding chunks around spawn; with
     * padding 2, a chunk offset by (12, -5) is inside and one offset by (13, 0) is outside.
     */
    static boolean intersectsSpawnExclusion(
            Collection<ChunkPos> footprint,
            ChunkPos spawnChunk,
            int paddingChunks
    ) {
        long radius = 10L + Math.max(0, paddingChunks);
        for (ChunkPos chunk : footprint) {
            if (chunk != null
                    && Math.abs((long) chunk.x - spawnChunk.x) <= radius
                    && Math.abs((long) chunk.z - spawnChunk.z) <= radius) {
                return true;
            }
        }
        return false;
    }

    private boolean passesFootprintBiomeRules(
            ServerLevel level,
            Candidate candidate
    ) {
        // Candidates without horizontal occupancy or with invalid proportions fail outright,
        // matching the FALSE case of immediateFootprintBiomeEligibility.
        if (level == null
                || candidate == null
                || candidate.metadata() == null
                || !candidate.metadata().hasHorizontalOccupancy()
                || !candidate.metadata().hasValidBiomeProportions()) {
            return false;
        }
        List<ChunkPos> biomeChunks = candidate.occupiedChunks();
        if (biomeChunks.isEmpty()) return false;
        Set<ResourceLocation> blacklist = candidate.metadata().getBiomeBlacklist();
        Map<ResourceLocation, Double> required = candidate.metadata().getBiomeProportions();
        // Samples at sea level clamped into the build range, at each chunk's middle block, using
        // the generator's biome source rather than loaded chunks.
        int sampleY = Mth.clamp(
                level.getSeaLevel(),
                level.getMinBuildHeight(),
                level.getMaxBuildHeight() - 1
        );
        return passesBiomeSamples(biomeChunks, blacklist, required, chunk ->
                biomeIdByChunkKey.computeIfAbsent(chunk.toLong(), ignored -> {
                    Holder<Biome> holder = level.getChunkSource().getGenerator().getBiomeSource()
                            .getNoiseBiome(
                                    QuartPos.fromBlock(chunk.getMiddleBlockX()),
                                    QuartPos.fromBlock(sampleY),
                                    QuartPos.fromBlock(chunk.getMiddleBlockZ()),
                                    level.getChunkSource().randomState().sampler()
                            );
                    // Unregistered biomes map to an empty Optional, which becomes null and so
                    // counts as neither blacklisted nor required.
                    return holder.unwrapKey().map(key -> key.location());
                }).orElse(null));
    }

    /**
     * Fails on an empty sample list, on any blacklisted sample, or when some required share can no
     * longer be met. Null samples still count toward the total.
     */
    static <T, K> boolean passesBiomeSamples(
            List<T> samples,
            Set<K> blacklist,
            Map<K, Double> required,
            Function<T, K> sampler
    ) {
        if (samples.isEmpty()) return false;
        Map<K, Integer> counts = new HashMap<>();
        int total = samples.size();
        int remaining = total;
        for (T sample : samples) {
            K biome = sampler.apply(sample);
            remaining--;
            if (biome != null && blacklist.contains(biome)) return false;
            if (biome != null) counts.merge(biome, 1, Integer::sum);
            // Stop early once a required proportion can no longer be reached with the remaining samples
            for (Map.Entry<K, Double> entry : required.entrySet()) {
                // The small epsilon absorbs floating error such as 0.3 × 10 = 3.0000000000000004.
                // With 10 samples and a required share of 0.5, one match after seven samples
                // leaves 1 + 3 < 5, so it stops early.
                if (counts.getOrDefault(entry.getKey(), 0) + remaining + 1e-9
                        < entry.getValue() * total) return false;
            }
        }
        return true;
    }

    /**
     * Tri-state result: FALSE when the rules can never pass, TRUE when there are no biome rules to
     * sample, and null when a biome scan is needed.
     */
    private static Boolean immediateFootprintBiomeEligibility(Candidate candidate) {
        if (candidate == null
                || candidate.metadata() == null
                || !candidate.metadata().hasHorizontalOccupancy()
                || !candidate.metadata().hasValidBiomeProportions()) {
            return Boolean.FALSE;
        }
        return candidate.metadata().getBiomeBlacklist().isEmpty()
                && candidate.metadata().getBiomeProportions().isEmpty()
                ? Boolean.TRUE
                : null;
    }

    /**
     * Caches hits and misses separately, so each grid cell reaches the resolver at most once.
     * positionResolver must be assigned before the first call that misses both caches.
     */
    private Candidate getOrBuildCandidate(ServerLevel level, int gridX, int gridZ) {
        long gridKey = toPositionGridKey(gridX, gridZ);
        Candidate cached = candidateCache.get(gridKey);
        if (cached != null) {
            return cached;
        }
        if (missingCandidateGridKeys.contains(gridKey)) {
            return null;
        }

        StructurePosition position = positionResolver.getStructureAt(gridX, gridZ);
        if (position == null) {
            missingCandidateGridKeys.add(gridKey);
            return null;
        }

        Candidate candidate = buildCandidate(gridKey, position);
        if (candidate == null) {
            missingCandidateGridKeys.add(gridKey);
            return null;
        }
        candidateCache.put(gridKey, candidate);
        return candidate;
    }

}
