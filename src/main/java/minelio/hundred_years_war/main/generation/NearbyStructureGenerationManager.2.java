/*
 * Tracks, for one server level, which structure trigger grids near players have been scanned, and
 * answers requests to locate a structure template. getVisibilityDiscovery turns the player's view
 * window into grid indices and grows the previous discovery to cover it. It then asks for scans of
 * unscanned grids within a per-tick budget and reports as resolved only those grids whose key is
 * in scannedTriggerGridKeys. onPlayerTriggeredChunk only queues trigger grid keys. locate first
 * answers from certified or completed buildings; otherwise it queues a LocateSearch and returns
 * that search's future, which callers can query or cancel by owner. The repeat-distance helpers
 * reject a candidate that is too close to a persisted structure of the same template, or that
 * loses on priority to a nearby eligible rival.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityBounds;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityDiscovery;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {
    /**
     * Grid keys counted as scanned; expansion never requests these again, and
     * getVisibilityDiscovery uses membership here to decide which grids it reports as resolved.
     */
    private final Set<Long> scannedTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Per-grid biome eligibility; hasPreferredRepeatCandidate treats only Boolean.TRUE as
     * eligible, so a missing entry excludes a rival the same way false does.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    /**
     * Being a set, repeated triggers in the same grid collapse into a single pending key.
     */
    private final Set<Long> pendingFullTriggerGridKeys = new LinkedHashSet<>();
    /**
     * Searches are appended at the tail; cancelLocate walks from the head, so the oldest
     * unfinished search of an owner is cancelled first.
     */
    private final Deque<LocateSearch> locateSearches = new ArrayDeque<>();

    /**
     * Bundles a grid's chosen position and template metadata with the chunk lists derived for it,
     * so eligibility and repeat checks can work from one value.
     */
    private record Candidate(long gridKey, StructurePosition position,
                             TemplateMetadata metadata, ChunkPos anchorChunk,
                             List<ChunkPos> requiredChunks, List<ChunkPos> occupiedChunks,
                             List<ChunkPos> materializationChunks, List<ChunkPos> visibilityChunks) {
    }

    /**
     * Minimum Chebyshev distance from the center chunk to any of the given chunks, or -1 when there
     * is none within the radius.
     */
    private static int distanceToCandidateWindow(ChunkPos center, int radius, Collection<ChunkPos> chunks) {
        // A null center, or no chunks at all, gives the same -1 as "nothing within radius".
        if (center == null || chunks == null || chunks.isEmpty()) {
            return -1;
        }
        long nearest = Long.MAX_VALUE;
        for (ChunkPos chunkPos : chunks) {
            if (chunkPos == null) {
                continue;
            }
            // Coordinates are widened to long before subtracting so extreme chunk coordinates
            // cannot overflow. Example: center (0,0) and chunk (3,-5) give max(3,5) = 5.
            long distance = Math.max(
                    Math.abs((long) chunkPos.x - center.x),
                    Math.abs((long) chunkPos.z - center.z)
            );
            nearest = Math.min(nearest, distance);
        }
        // With radius 4 that 5 yields -1; with radius 5 it yields 5. If every entry was null,
        // nearest stays Long.MAX_VALUE and the result is -1.
        return nearest <= radius ? (int) nearest : -1;
    }

    /**
     * Starts at Long.MIN_VALUE so the first call in any tick always resets the budget.
     */
    private long visibilityScanTick = Long.MIN_VALUE;
    private int visibilityScanBudget;
    /**
     * Grids that visibility expansion may request per game tick, shared by every call in that
     * tick.
     */
    private static final int VISIBILITY_EXPANSION_GRIDS_PER_TICK = 8;
    private CompletableFuture<Set<UUID>> pendingTerrainCleanupSnapshot;

    /**
     * View distance plus one plus two chunks, never below 1. Example: view distance 10 gives 13;
     * view distance -5 gives 1.
     */
    public static int visibilityDiscoveryRadius(int viewDistance) {
        return Math.max(1, viewDistance + 1 + 2);
    }

    public ChunkVisibilityDiscovery getVisibilityDiscovery(ServerLevel level, ChunkPos playerChunk,
                                                           int viewDistance,
                                                           ChunkVisibilityDiscovery previousDiscovery,
                                                           ChunkVisibilityBounds visibilityBounds) {
        if (level == null || playerChunk == null
                || !ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                || !shouldGenerateNaturalStructures(level)) {
            // With generation off, discovery puts no bounds on visibility.
            return ChunkVisibilityDiscovery.UNBOUNDED;
        }
        ensureRuntime(level);
        // Converts the block grid size into chunks, floored at 1. Example: a 256-block grid spans
        // 16 chunks; a grid under 16 blocks counts as 1 chunk.
        int gridChunkSize = Math.max(1, StructureLocationGenerator.getGridSize() / 16);
        int radius = visibilityDiscoveryRadius(viewDistance);
        // floorDiv keeps negative chunks in the right grid: chunk -1 with a 16-chunk grid maps to
        // grid -1, not 0.
        int minGridX = Math.floorDiv(playerChunk.x - radius, gridChunkSize);
        int maxGridX = Math.floorDiv(playerChunk.x + radius, gridChunkSize);
        int minGridZ = Math.floorDiv(playerChunk.z - radius, gridChunkSize);
        int maxGridZ = Math.floorDiv(playerChunk.z + radius, gridChunkSize);

        // The window only widens to the supplied bounds when all four edges are present.
        if (visibilityBounds != null
                && visibilityBounds.westInclusive() != null
                && visibilityBounds.eastExclusive() != null
                && visibilityBounds.northInclusive() != null
                && visibilityBounds.southExclusive() != null) {
            minGridX = Math.min(minGridX, Math.floorDiv(visibilityBounds.westInclusive(), gridChunkSize));
            // Exclusive edges are stepped back by one to reach the last included chunk. Example:
            // eastExclusive 32 with grid size 16 gives grid 1, not 2.
            maxGridX = Math.max(maxGridX, Math.floorDiv(visibilityBounds.eastExclusive() - 1, gridChunkSize));
            minGridZ = Math.min(minGridZ, Math.floorDiv(visibilityBounds.northInclusive(), gridChunkSize));
            maxGridZ = Math.max(maxGridZ, Math.floorDiv(visibilityBounds.southExclusive() - 1, gridChunkSize));
        }

        // Grow the previous discovery window to cover the new bounds; newly uncovered grids are
        // scanned against a per-tick budget.
        ChunkVisibilityBounds previousBounds = previousDiscovery == null ? null : previousDiscovery.bounds();
        boolean hadBounds = previousBounds != null
                && previousBounds.westInclusive() != null && previousBounds.eastExclusive() != null
                && previousBounds.northInclusive() != null && previousBounds.southExclusive() != null;
        // Without previous bounds these defaults form an empty range, and the if below leaves the
        // window untouched.
        int previousMinGridX = hadBounds ? Math.floorDiv(previousBounds.westInclusive(), gridChunkSize) : 0;
        int previousMaxGridX = hadBounds ? Math.floorDiv(previousBounds.eastExclusive() - 1, gridChunkSize) : -1;
        int previousMinGridZ = hadBounds ? Math.floorDiv(previousBounds.northInclusive(), gridChunkSize) : 0;
        int previousMaxGridZ = hadBounds ? Math.floorDiv(previousBounds.southExclusive() - 1, gridChunkSize) : -1;
        if (hadBounds) {
            minGridX = Math.min(minGridX, previousMinGridX);
            maxGridX = Math.max(maxGridX, previousMaxGridX);
            minGridZ = Math.min(minGridZ, previousMinGridZ);
            maxGridZ = Math.max(maxGridZ, previousMaxGridZ);
        }

        // The budget refills once per game time value; several calls in one tick (for example, for
        // several players) draw from the same pool.
        if (visibilityScanTick != level.getGameTime()) {
            visibilityScanTick = level.getGameTime();
            visibilityScanBudget = VISIBILITY_EXPANSION_GRIDS_PER_TICK;
        }
        // The first discovery for a player has no previous window, so it is not limited by the
        // tick budget.
        int expansionBudget = hadBounds ? visibilityScanBudget : Integer.MAX_VALUE;
        // Grid indices go back to chunk coordinates aligned to grid edges. Example: grids -1..2
        // with size 16 give west -16 and east 48.
        ChunkVisibilityBounds expanded = new ChunkVisibilityBounds(
                minGridX * gridChunkSize, (maxGridX + 1) * gridChunkSize,
                minGridZ * gridChunkSize, (maxGridZ + 1) * gridChunkSize);
        ChunkVisibilityDiscovery currentDiscovery = hadBounds
                ? previousDiscovery.expandTo(expanded)
                : ChunkVisibilityDiscovery.unexplored(expanded);
        // Expansion inspects at most 128 pending grids per call; a first discovery inspects all of
        // them.
        List<Long> inspectedKeys = currentDiscovery.pendingGridKeys(gridChunkSize, hadBounds ? 128 : Integer.MAX_VALUE);
        Set<Long> requestedKeys = new LinkedHashSet<>();
        // Already-scanned keys are skipped, and requests stop once the budget is used up; the
        // remaining keys stay unscanned and are picked up on a later call.
        for (long key : inspectedKeys) {
            if (!scannedTriggerGridKeys.contains(key) && requestedKeys.size() < expansionBudget) {
                requestedKeys.add(key);
            }
        }
        requestTriggerGridScans(level, requestedKeys, true);
        // The first discovery is a baseline and is not charged against the budget; only later
        // expansion is.
        if (hadBounds) {
            visibilityScanBudget -= requestedKeys.size();
        }
        return currentDiscovery.resolveGrids(gridChunkSize, inspectedKeys, scannedTriggerGridKeys::contains);
    }

    /**
     * Checks only persisted records of the same template that are IN_PROGRESS or COMPLETED,
     * skipping the candidate's own grid. Distances use anchor X/Z only.
     */
    private static boolean violatesPersistedRepeatDistance(StructurePositionGenerationRegistry registry,
                                                           Candidate candidate) {
        TemplateMetadata metadata = candidate.metadata();
        int minRepeatDistance = metadata == null ? 0 : metadata.getMinRepeatDistance();
        if (minRepeatDistance <= 0) return false;
        // Squared in long to avoid int overflow; the strict less-than below allows a structure at
        // exactly the minimum distance. Example: minimum 100, dx 60, dz 80 gives 10000, which is
        // not below 10000.
        long minDistanceSq = (long) minRepeatDistance * minRepeatDistance;
        for (StructurePositionGenerationRecord existing : registry.getAllRecords()) {
            if (existing == null || existing.gridKey() == candidate.gridKey()) {
                continue;
            }
            if (existing.state() != StructurePositionGenerationState.IN_PROGRESS
                    && existing.state() != StructurePositionGenerationState.COMPLETED) {
                continue;
            }
            if (existing.position() == null
                    || !candidate.position().getTemplateId().equals(existing.position().getTemplateId())) {
                continue;
            }
            long dx = (long) candidate.position().getAnchorX() - existing.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ() - existing.position().getAnchorZ();
            if (dx * dx + dz * dz < minDistanceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when another candidate of the same template, which is not blocked and is marked
     * eligible in both maps, lies within the larger of the two repeat distances and has a smaller
     * unsigned priority value. Example: minimums 50 and 80 apply 80. With equal priorities,
     * neither candidate is preferred by this check.
     */
    private boolean hasPreferredRepeatCandidate(StructurePositionGenerationRegistry registry,
                                                Candidate candidate,
                                                Collection<Candidate> candidates) {
        int minRepeatDistance = candidate.metadata() == null ? 0 : candidate.metadata().getMinRepeatDistance();
        if (minRepeatDistance <= 0 || candidates == null || candidates.isEmpty()) return false;
        for (Candidate other : candidates) {
            if (other == null || other.gridKey() == candidate.gridKey()
                    || !candidate.position().getTemplateId().equals(other.position().getTemplateId())
                    || registry.isBlocked(other.gridKey())
                    || !Boolean.TRUE.equals(candidateBiomeEligibility.get(other.gridKey()))
                    || !Boolean.TRUE.equals(candidateNaturalEligibility.get(other.gridKey()))) {
                continue;
            }
            int requiredDistance = Math.max(minRepeatDistance,
                    other.metadata() == null ? 0 : other.metadata().getMinRepeatDistance());
            long dx = (long) candidate.position().getAnchorX() - other.position().getAnchorX();
            long dz = (long) candidate.position().getAnchorZ() - other.position().getAnchorZ();
            if (requiredDistance <= 0 || dx * dx + dz * dz >= (long) requiredDistance * requiredDistance) {
                continue;
            }
            int priorityCompare = Long.compareUnsigned(candidatePriority(other), candidatePriority(candidate));
            if (priorityCompare < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only records the grid containing the chunk; the game time argument is not used here.
     */
    public void onPlayerTriggeredChunk(ServerLevel level, ChunkPos triggerChunk, long gameTime) {
        if (level == null || triggerChunk == null
                || !GenerationScope.shouldAffectWorldChunk(level, triggerChunk)) {
            return;
        }

        pendingFullTriggerGridKeys.add(toTriggerGridKey(triggerChunk));
    }

    /**
     * One progress report from a locate; timings keep the insertion order of the map they were
     * given.
     */
    public record LocateAttempt(String templateId, BlockPos position, long elapsedNanos,
                                boolean passed, String reason, boolean groupMember,
                                Map<String, Long> timings) {
        public LocateAttempt {
            // The map is copied into an unmodifiable view, so later changes to the caller's map do
            // not show here; a null map fails at construction.
            timings = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
        }

        /**
         * Shorter constructors default to empty timings and groupMember false.
         */
        public LocateAttempt(String templateId, BlockPos position, long elapsedNanos,
                             boolean passed, String reason, boolean groupMember) {
            this(templateId, position, elapsedNanos, passed, reason, groupMember, Map.of());
        }

        public LocateAttempt(String templateId, BlockPos position, long elapsedNanos,
                             boolean passed, String reason) {
            this(templateId, position, elapsedNanos, passed, reason, false);
        }
    }

    /**
     * Locate with no owner and a progress consumer that ignores reports.
     */
    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin,
                                              int maxGridRadius) {
        return locate(level, templateId, origin, maxGridRadius, null, ignored -> {});
    }

    public CompletableFuture<BlockPos> locate(ServerLevel level, String templateId, BlockPos origin,
                                              int maxGridRadius, String owner, Consumer<LocateAttempt> progress) {
        long started = System.nanoTime();
        // Each of these cases yields an already-completed future holding null, not a failure.
        if (!GenerationScope.isGenerationLevel(level) || templateId == null || origin == null
                || !ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                || !shouldGenerateNaturalStructures(level)) {
            return CompletableFuture.completedFuture(null);
        }
        // The id is normalized before the metadata lookup and before any comparison, so every
        // later check sees the same form.
        templateId = TemplateManager.normalizeTemplateId(templateId);
        if (TemplateManager.getInstance().getMetadata(templateId) == null) {
            return CompletableFuture.completedFuture(null);
        }
        // A negative radius is clamped to 0, which limits known-building matches to the origin's
        // own grid distance.
        int radius = Math.max(0, maxGridRadius);

        BlockPos existing = findKnownBuildingPosition(level, templateId, origin, radius);
        if (existing != null) {
            // A hit from known buildings is checkpointed and reported as passed at once, with no
            // search queued.
            checkpointLocateRecords(level);
            progress.accept(new LocateAttempt(templateId, existing, System.nanoTime() - started, true, ""));
            return CompletableFuture.completedFuture(existing);
        }

        // When the template belongs to a group that can generate naturally, the search looks for
        // the group's anchor while still carrying the requested id.
        String locateTemplateId = locateCandidateTemplate(templateId, StructureGroupConfig.all());
        LocateSearch search = new LocateSearch(level, templateId, locateTemplateId, origin, radius, owner, progress);
        this.locateSearches.addLast(search);
        // The queued search owns this future; nothing in this method completes it.
        return search.result;
    }

    /**
     * Only unfinished searches count. Owners are compared with Objects.equals, so a null owner
     * matches searches started through the short overload.
     */
    public boolean hasLocate(String owner) {
        return this.locateSearches.stream()
                .anyMatch(search -> Objects.equals(search.owner, owner) && !search.result.isDone());
    }

    public boolean cancelLocate(String owner) {
        Iterator<LocateSearch> iterator = this.locateSearches.iterator();
        while (iterator.hasNext()) {
            LocateSearch search = iterator.next();
            // Finished searches left in the deque are skipped rather than removed.
            if (!Objects.equals(search.owner, owner) || search.result.isDone()) continue;
            iterator.remove();
            // The search is closed before its future is cancelled; cancel(false) does not
            // interrupt a running thread.
            search.close();
            search.result.cancel(false);
            return true;
        }
        return false;
    }

    /**
     * Starts from the group manager's certified position, then considers records that no group
     * owns and whose building is not removed from the world. Each must fall within maxGridRadius
     * grids of the origin on both X and Z. Example: radius 2 with a 256-block grid allows 512
     * blocks per axis. The nearest is chosen by squared distance, including Y.
     */
    private static BlockPos findKnownBuildingPosition(ServerLevel level, String templateId,
                                                      BlockPos origin, int maxGridRadius) {
        StructureGroupManager groupManager = StructureGroupManager.get(level);
        BlockPos groupPosition = groupManager.findCertifiedPosition(level, templateId, origin, maxGridRadius);
        BlockPos best = groupPosition;
        double bestDistance = best == null ? Double.MAX_VALUE : best.distSqr(origin);
        long maxDelta = (long) maxGridRadius * StructureLocationGenerator.getGridSize();
        for (StructurePositionGenerationRecord record
                : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            if (groupManager.ownsGrid(record.gridKey())) continue;
            BlockPos candidate = certifiedLocatePosition(level, record, templateId);
            if (candidate == null
                    || BuildingLifecycle.worldRemoved(level, record.simulationBuildingId(), record.realBuildingId())
                    || Math.abs((long) candidate.getX() - origin.getX()) > maxDelta
                    || Math.abs((long) candidate.getZ() - origin.getZ()) > maxDelta) {
                continue;
            }
            double distance = candidate.distSqr(origin);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * The first definition, in list order, that contains the template and can generate naturally
     * wins; otherwise the requested id itself is used.
     */
    static String locateCandidateTemplate(String requestedTemplateId,
                                          List<StructureGroupDefinition> definitions) {
        for (StructureGroupDefinition definition : definitions) {
            if (definition.templates().contains(requestedTemplateId)
                    && StructureGroupConfig.canGenerateNaturally(definition)) {
                return definition.anchor();
            }
        }
        return requestedTemplateId;
    }

    /**
     * Sources are tried in order: group certification, then a null result for any grid a group
     * owns, then the placed building of a completed record, then a passed simulation.
     */
    private static BlockPos certifiedLocatePosition(
            ServerLevel level, StructurePositionGenerationRecord record, String templateId) {
        if (record == null) return null;
        BlockPos groupPosition = StructureGroupManager.get(level)
                .certifiedPosition(level, record.gridKey(), templateId);
        if (groupPosition != null) {
            return groupPosition;
        }
        if (StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
            return null;
        }
        if (record.state() == StructurePositionGenerationState.COMPLETED) {
            return completedLocatePosition(record,
                    record.realBuildingId() == null ? null
                            : PlacedBuildingRegistry.get(level).getBuilding(record.realBuildingId()),
                    templateId);
        }
        SimulatedBuildingRecord simulation = record.simulationBuildingId() == null ? null
                : SimulatedBuildingRegistry.get(level).get(record.simulationBuildingId());
        return passedLocatePosition(record, simulation, templateId);
    }

    private static void checkpointLocateRecords(ServerLevel level) {
        // Simulation, grid and region stores are checkpointed in this order.
        SimulatedBuildingRegistry.get(level).checkpoint(level);
        StructurePositionGenerationRegistry.get(level).checkpoint(level);
        HYWGenerationRegionManager.get(level).checkpoint(level);
    }

    /**
     * A position is given only for an in-progress record whose matching simulation has the same
     * template, a passed probe, a current certificate that authorizes natural placement, and is
     * neither removed nor destroyed. Even then, the placement taken from the probe result must be
     * complete and equal to the simulation's stored placement before its entrance is returned.
     */
    static BlockPos passedLocatePosition(StructurePositionGenerationRecord record,
                                         SimulatedBuildingRecord simulation,
                                         String templateId) {
        if (record == null
                || record.state() != StructurePositionGenerationState.IN_PROGRESS
                || simulation == null
                || !simulation.simulationBuildingId().equals(record.simulationBuildingId())
                || !templateId.equals(simulation.templateId())
                || simulation.probeState() != SimulatedBuildingStates.ProbeState.PROBE_PASSED
                || !ProbeResult.isCurrentCertificate(simulation.lastProbeResult())
                || !ProbeResult.load(simulation.lastProbeResult())
                .authorizesNaturalPlacement(templateId)
                || simulation.materializationState() == SimulatedBuildingStates.MaterializationState.WORLD_REMOVED
                || simulation.buildState() == SimulatedBuildingStates.BuildState.DESTROYED) {
            return null;
        }
        SimulatedBuildingPlacement placement =
                extractPassedPlacement(simulation.lastProbeResult());
        return hasCompletePlacement(placement) && placement.equals(simulation.placement())
                ? placement.entrancePos()
                : null;
    }

    /**
     * The placed building must carry both the record's real building id and the requested
     * template.
     */
    static BlockPos completedLocatePosition(StructurePositionGenerationRecord record,
                                            PlacedBuilding building, String templateId) {
        if (record == null
                || record.state() != StructurePositionGenerationState.COMPLETED
                || building == null
                || !building.getBuildingId().equals(record.realBuildingId())
                || !templateId.equals(building.getTemplateId())) {
            return null;
        }
        return building.getEntrancePos();
    }

    /**
     * Waits for the work until the deadline; returns false if it is still running by then.
     */
    static boolean awaitLocateWork(CompletableFuture<?> work, long deadlineNanos) {
        // A finished future is joined so that a stored failure surfaces as a CompletionException.
        if (work.isDone()) {
            work.join();
            return true;
        }
        long remainingNanos = deadlineNanos - System.nanoTime();
        // A deadline that has already passed returns false without blocking.
        if (remainingNanos <= 0L) {
            return false;
        }
        try {
            work.get(remainingNanos, TimeUnit.NANOSECONDS);
            return true;
        } catch (TimeoutException pending) {
            return false;
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored before the interruption is wrapped, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new CompletionException(interrupted);
        } catch (ExecutionException failed) {
            // The cause is unwrapped so failures arrive in the same CompletionException form that
            // join produces.
            throw new CompletionException(failed.getCause());
        }
    }
}
