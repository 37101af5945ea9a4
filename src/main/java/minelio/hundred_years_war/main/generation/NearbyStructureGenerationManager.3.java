/*
 * Locates a position for a structure template and commits the position it finds as a certified
 * placement that waits for a player to come near. Searches wait in a queue, and each server tick
 * advances only the search at the head, within a shared preparation budget and deadline. A search
 * first tries stored group targets, then stored single slots, then freshly scanned grid
 * candidates. Each attempt moves through biome eligibility, an asynchronous template load, and
 * then either a probe or a group preview. A passed probe goes to persistLocateCertification, which
 * re-checks occupancy and reservation and then writes the generation's probe, simulation, terrain
 * and region records.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);

    /**
     * In-memory generation drivers keyed by grid key. The map keeps insertion order. A
     * fixed-record locate reuses the entry for its grid, or recovers one and puts it here.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    /**
     * Biome eligibility per grid key, true when the candidate's biome check passed.
     */
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    /**
     * FIFO of pending locate searches. Only the head is driven each tick, and finished searches
     * are popped from the front.
     */
    private final Deque<LocateSearch> locateSearches = new ArrayDeque<>();

    /**
     * One scanned grid. The candidate and the biome result may be null. elapsedNanos is the scan
     * time already spent, which is later subtracted from the attempt's start time.
     */
    private record LocateScanEntry(long grid, Candidate candidate, LocateBiomeResult biome, long elapsedNanos) {
    }

    /**
     * Advances the head locate search by up to 16,384 steps within one tick's deadline. Each step
     * either polls a pending async stage (group preview, probe, eligibility, template load) or
     * picks the next candidate. A stage that is not ready yet breaks out, and the work resumes on
     * a later tick.
     */
    private void tickLocateSearches(ServerLevel level) {
        // Searches that completed, were cancelled or failed are closed and dropped. This lets a
        // search that failed in the catch below leave the queue on the next tick.
        while (!locateSearches.isEmpty() && locateSearches.peekFirst().result.isDone()) {
            locateSearches.removeFirst().close();
        }
        if (locateSearches.isEmpty()) {
            return;
        }
        LocateSearch search = locateSearches.peekFirst();
        // When the coordinator does not grant this search a turn, nothing runs and no budget is
        // charged this tick.
        if (!StructurePreparationCoordinator.tryAcquire(level, search)) {
            return;
        }
        // The finally block charges time measured from here, so early returns and exceptions still
        // count against the budget.
        long budgetStarted = System.nanoTime();
        try {
            // When near-structure generation is off or natural structures are disabled, the search
            // completes with a null position instead of failing.
            if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration() || !shouldGenerateNaturalStructures(level)) {
                search.finish(null);
                return;
            }
            long deadline = StructurePreparationBudget.deadline(level.getServer());
            for (int step = 0; step < 16_384 && !search.result.isDone(); step++) {
                // The deadline is checked only after step 0, so every granted tick makes at least
                // one step of progress even when it is already over time.
                if (step > 0 && System.nanoTime() >= deadline) {
                    break;
                }

                // A pending group preview is polled before anything else. tick() returning false
                // means it has not finished, so the loop yields the rest of the tick.
                if (search.groupPreview != null) {
                    if (!search.groupPreview.tick()) {
                        break;
                    }
                    BlockPos position = search.groupPreview.result();
                    String reason = search.groupPreview.failureReason();
                    // The group's certification is persisted only on success, and before close()
                    // releases the preview.
                    if (position != null) {
                        search.groupPreview.persistCertification();
                    }
                    search.groupPreview.close();
                    search.groupPreview = null;
                    if (position != null) {
                        search.finish(position);
                        return;
                    }
                    // A failed group preview counts as a failed attempt. The candidate state is
                    // cleared and the loop picks the next source.
                    search.reportAttempt(false, reason);
                    search.clearCandidate();
                    continue;
                }
                if (search.probe != null) {
                    if (!search.probe.tick()) {
                        break;
                    }
                    // Probe timings are merged into the attempt timings before close() discards
                    // the probe.
                    ProbeResult checked = search.probe.result();
                    search.attemptTimings.putAll(search.probe.timings());
                    search.probe.close();
                    search.probe = null;
                    // persistLocateCertification can throw if the world changed while probing. The
                    // catch below then fails the whole search rather than returning a position
                    // that was never committed.
                    if (checked.passed()) {
                        persistLocateCertification(level, search, checked);
                        search.finish(checked.placement().entrancePos());
                        return;
                    }
                    search.reportAttempt(false, checked.failureReason() + ": " + checked.details());
                    search.clearCandidate();
                    continue;
                }
                // With no candidate in hand, sources are taken in a fixed order: stored group
                // targets, then stored single slots, then the scanner.
                if (search.candidate == null) {
                    if (!search.storedGroups.isEmpty()) {
                        StructureGroupManager.LocateTarget target = search.storedGroups.removeFirst();
                        search.visitedGroups.add(target.groupId());
                        BlockPos certified = StructureGroupManager.get(level)
                                .certifiedPosition(level, target.grid(), search.templateId);
                        // A position that is already certified finishes the search at once,
                        // without probing. Locate records are checkpointed first.
                        if (certified != null) {
                            checkpointLocateRecords(level);
                            search.beginAttempt(certified);
                            search.finish(certified);
                            return;
                        }
                        search.beginAttempt(target.anchor().getPosition());
                        search.groupPreview = StructureGroupManager.get(level)
                                .previewLocate(level, target, search.templateId, search.session())
                                .withProgress(search.progress);
                        continue;
                    }
                    if (!search.storedSingles.isEmpty()) {
                        StructurePositionGenerationRecord stored = search.storedSingles.removeFirst();
                        search.visitedGrids.add(stored.gridKey());
                        BlockPos certified = certifiedLocatePosition(
                                level, StructurePositionGenerationRegistry.get(level).get(stored.gridKey()),
                                search.templateId);
                        if (certified != null) {
                            checkpointLocateRecords(level);
                            search.beginAttempt(certified);
                            search.finish(certified);
                            return;
                        }
                        search.beginAttempt(stored.position().getPosition());
                        // A stored single slot can only be retried through its simulated building
                        // record. With no simulation id, or with a record that is missing or
                        // terminated, the attempt fails with the identity reason.
                        search.fixedRecord = stored.simulationBuildingId() == null
                                ? null
                                : SimulatedBuildingRegistry.get(level).get(stored.simulationBuildingId());
                        if (search.fixedRecord == null || locateRecordTerminated(search.fixedRecord)) {
                            search.reportAttempt(false, "command.hundred_years_war.structure.locate.reason.identity");
                            search.clearCandidate();
                            continue;
                        }
                        search.candidate = buildCandidate(stored.gridKey(), stored.position());
                        if (search.candidate == null) {
                            search.reportAttempt(false, "command.hundred_years_war.structure.locate.reason.candidate");
                            search.clearCandidate();
                            continue;
                        }
                    } else {
                        // The scanner hands out ready entries up to the deadline. A null entry
                        // means nothing is ready yet. The search finishes empty only when the scan
                        // is exhausted, no scan future is running and no buffered entries remain;
                        // otherwise it waits for a later tick.
                        LocateScanEntry entry = search.nextScannedCandidate(deadline);
                        if (entry == null) {
                            if (search.scanExhausted && search.scanFuture == null
                                    && search.scannedCandidates.isEmpty()) {
                                search.finish(null);
                            }
                            return;
                        }
                        long key = entry.grid();
                        StructurePositionGenerationRecord stored = StructurePositionGenerationRegistry.get(level)
                                .get(key);
                        StructureGroupManager.LocateTarget group = StructureGroupManager.get(level)
                                .locateTarget(key);
                        // A grid owned by a group is never probed as a single. Its certified
                        // position wins; otherwise the group is previewed once, and only when its
                        // definition includes the searched template.
                        if (group != null) {
                            BlockPos certified = StructureGroupManager.get(level)
                                    .certifiedPosition(level, key, search.templateId);
                            if (certified != null) {
                                checkpointLocateRecords(level);
                                search.beginAttempt(certified);
                                search.finish(certified);
                                return;
                            }
                            if (search.visitedGroups.add(group.groupId())
                                    && group.definition().templates().contains(search.templateId)) {
                                search.beginAttempt(group.anchor().getPosition());
                                search.groupPreview = StructureGroupManager.get(level)
                                        .previewLocate(level, group, search.templateId, search.session())
                                        .withProgress(search.progress);
                            }
                            continue;
                        }
                        // A stored slot for a different template is skipped without counting as an
                        // attempt.
                        if (stored != null) {
                            if (search.candidateTemplateId.equals(stored.position().getTemplateId())) {
                                // An already stored slot for this template counts as a failed attempt.
                                search.beginAttempt(stored.position().getPosition());
                                search.reportAttempt(
                                        false,
                                        stored.state() + ": " + stored.failureReason());
                            }
                            continue;
                        }
                        Candidate candidate = entry.candidate();
                        if (candidate == null) {
                            continue;
                        }
                        search.beginAttempt(candidate.position().getPosition());
                        // Include the scan time already spent on this entry in the attempt's duration.
                        search.attemptStarted -= entry.elapsedNanos();
                        search.candidate = candidate;
                        // The scanned biome result is reused only when it matches this exact
                        // candidate. It is then cached both per search and in the discovery
                        // eligibility map.
                        if (entry.biome() != null && entry.biome().matches(candidate)) {
                            search.biomeResults.put(key, entry.biome());
                            search.discovery.candidateBiomeEligibility.put(key, entry.biome().passed);
                        }
                        // Eligibility is evaluated in the candidate block below during this same
                        // step. Clearing it to null there marks it as done.
                        search.eligibility = new LocateEligibility(level, search, candidate);
                    }
                }
                if (search.candidate != null) {
                    if (search.eligibility != null) {
                        // tick(deadline) returns false while the check is still running, so the
                        // loop yields and polls it again next tick.
                        if (!search.eligibility.tick(deadline)) {
                            break;
                        }
                        boolean allowed = search.eligibility.allowed;
                        String reason = search.eligibility.failureReason;
                        search.eligibility.close();
                        search.eligibility = null;
                        if (!allowed) {
                            search.reportAttempt(false, reason);
                            search.clearCandidate();
                            continue;
                        }
                    }
                    Candidate candidate = search.candidate;
                    // A template that anchors a structure group goes through a group preview
                    // instead of a single-structure probe.
                    StructureGroupDefinition definition = StructureGroupConfig.anchor(
                            candidate.position().getTemplateId());
                    if (definition != null) {
                        search.groupPreview = StructureGroupManager.get(level)
                                .previewLocate(
                                        level,
                                        new StructureGroupManager.LocateTarget(
                                                null,
                                                definition,
                                                candidate.position(),
                                                candidate.gridKey(),
                                                true),
                                        search.templateId,
                                        search.session())
                                .withProgress(search.progress);
                        continue;
                    }
                    // The template is loaded and its profile warmed on the probe executor. The
                    // loop breaks right after submitting, so completion is observed on a later
                    // step or tick.
                    if (search.templateLoading == null) {
                        String id = candidate.position().getTemplateId();
                        int rotation = candidate.position().getRotation();
                        search.templateLoadStarted = System.nanoTime();
                        search.templateLoading = CompletableFuture.supplyAsync(() -> {
                            HywStructureTemplate loadedTemplate = TemplateManager.getInstance()
                                    .loadTemplate(id);
                            if (loadedTemplate == null || loadedTemplate.getTotalBlocks() == 0) {
                                // A missing or zero-block template fails the future. join() then
                                // throws a CompletionException, which the catch below turns into a
                                // failed search.
                                throw new IllegalArgumentException("Missing/empty template: " + id);
                            }
                            StructureProbeContextFactory.warmTemplateProfile(loadedTemplate, rotation);
                            return loadedTemplate;
                        }, ASYNC_PROBE_EXECUTOR);
                        break;
                    }
                    if (!search.templateLoading.isDone()) {
                        break;
                    }
                    // The measured time runs from submission to the step that observed completion,
                    // so it includes the ticks spent waiting.
                    search.attemptTimings.put("template", System.nanoTime() - search.templateLoadStarted);
                    HywStructureTemplate template = search.templateLoading.join();
                    search.templateLoading = null;
                    // A fixed record ignores its own simulation and building and probes its stored chunks.
                    SimulatedBuildingRecord fixed = search.fixedRecord;
                    Set<UUID> ignoredSimulations = fixed == null
                            ? Set.of()
                            : Set.of(fixed.simulationBuildingId());
                    Set<UUID> ignoredBuildings = fixed == null || fixed.realBuildingId() == null
                            ? Set.of()
                            : Set.of(fixed.realBuildingId());
                    // A fresh candidate is probed over its materialization chunks. A fixed record
                    // is probed over its stored placement's required chunks and passes that
                    // placement along as well.
                    search.probe = new StructureLocateProbe(
                            level,
                            candidate.position().getTemplateId(),
                            candidate.position().getPosition(),
                            candidate.position().getRotation(),
                            candidate.position().getGenerationSeed(),
                            candidate.metadata(),
                            template,
                            fixed == null
                                    ? toChunkKeySet(candidate.materializationChunks())
                                    : fixed.placement()
                                    .requiredChunks(),
                            fixed == null ? null : fixed.placement(),
                            ignoredSimulations,
                            ignoredBuildings,
                            search.session(),
                            ASYNC_PROBE_EXECUTOR);
                    continue;
                }
            }
        } catch (RuntimeException exception) {
            search.reportAttempt(false, exception.toString());
            search.close();
            search.result.completeExceptionally(exception);
        } finally {
            // Time is charged whether the tick finished, yielded or threw.
            StructurePreparationBudget.charge(level.getServer(), budgetStarted);
        }
    }

    /** Commits a passed locate probe as a certified placement waiting for a player to approach. */
    private void persistLocateCertification(
            ServerLevel level,
            LocateSearch search,
            ProbeResult checked) {
        Candidate candidate = search.candidate;
        // The certificate must authorize natural placement of exactly the candidate's template.
        // Otherwise nothing is written.
        if (!checked.authorizesNaturalPlacement(candidate.position().getTemplateId())) {
            throw new IllegalStateException("Locate returned an invalid natural certificate");
        }
        StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
        StructurePositionGenerationRecord stored = slots.get(candidate.gridKey());
        SimulatedBuildingPlacement placement = checked.placement();
        UUID ownSimulation = search.fixedRecord == null
                ? null
                : search.fixedRecord.simulationBuildingId();
        // Occupancy is re-checked against the placed box at commit time. Any placed building
        // blocks the commit. A simulated record blocks it only when it has passed its probe, is
        // not terminated and is not this search's own fixed simulation, so a fixed record never
        // collides with itself.
        if (!PlacedBuildingRegistry.get(level).checkCollisions(placement.minPos(), placement.maxPos()).isEmpty()
                || SimulatedBuildingRegistry.get(level).findIntersecting(placement.minPos(), placement.maxPos())
                .stream()
                .anyMatch(record -> !record.simulationBuildingId().equals(ownSimulation)
                        && record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        && !locateRecordTerminated(record))) {
            throw new IllegalStateException("Locate placement occupied before certificate commit: "
                    + placement.entrancePos());
        }
        ActiveGeneration generation;
        // A fresh reservation requires that the grid still has no stored slot, is not owned by a
        // group, respects the persisted repeat distance and has no chunk-footprint conflict. Only
        // then is a new generation created and registered under the grid key.
        if (search.fixedRecord == null) {
            if (stored != null
                    || StructureGroupManager.get(level).ownsGrid(candidate.gridKey())
                    || violatesPersistedRepeatDistance(slots, candidate)
                    || ActiveGeneration.hasChunkFootprintConflict(
                    level, candidate.requiredChunks(), null, null)) {
                throw new IllegalStateException("Locate reservation changed before certificate commit: "
                        + candidate.gridKey());
            }
            generation = ActiveGeneration.create(
                    level,
                    slots,
                    candidate,
                    reservationRegionId(level, candidate.gridKey()),
                    level.getGameTime(),
                    true);
            activeGenerations.put(candidate.gridKey(), generation);
        } else {
            // A fixed commit requires that the stored slot is still IN_PROGRESS for the same
            // simulation, and that the simulated record equals the one captured earlier, is not
            // terminated, and has no real building or active world task.
            SimulatedBuildingRecord current = SimulatedBuildingRegistry.get(level)
                    .get(search.fixedRecord.simulationBuildingId());
            if (stored == null
                    || stored.state() != StructurePositionGenerationState.IN_PROGRESS
                    || !Objects.equals(stored.simulationBuildingId(), ownSimulation)
                    || current == null
                    || !current.equals(search.fixedRecord)
                    || locateRecordTerminated(current)
                    || current.realBuildingId() != null
                    || current.activeWorldTaskId() != null) {
                throw new IllegalStateException("Locate fixed identity changed before certificate commit");
            }
            // The in-memory driver is reused. If it is absent, it is rebuilt from the stored slot,
            // the current record and the slot's region record. Failing to rebuild it aborts the
            // commit.
            generation = activeGenerations.get(candidate.gridKey());
            if (generation == null) {
                generation = ActiveGeneration.recover(
                        stored,
                        current,
                        HYWGenerationRegionManager.get(level).get(stored.regionId()));
                if (generation == null) {
                    throw new IllegalStateException("Locate fixed driver missing");
                }
                activeGenerations.put(candidate.gridKey(), generation);
            }
            // The certificate may not overwrite a driver that is already tied to world
            // construction, through a recovery conflict, a building task or a real building.
            if (generation.worldDriverRecoveryConflict
                    || generation.buildingTaskId != null
                    || generation.realBuildingId != null) {
                throw new IllegalStateException("Locate cannot replace a world construction identity");
            }
        }
        // The driver takes the new placement and a copy of the saved probe result. Any pending
        // recertification is dropped, and the driver is set to wait for a player to approach
        // before materializing.
        generation.applyPlacement(checked.placement());
        generation.probeResultHolder =
                new CompoundTagHolder(checked.save());
        generation.placementAwaitingRecertification = null;
        generation.waitForPlayerApproach = true;
        // The probe-passed record is written first, then the simulated record at zero progress as
        // PLANNED and waiting for a player trigger, with progress driven by the simulation.
        generation.upsertProbePassedRecord(level, level.getGameTime());
        generation.upsertSimulatedRecord(
                level,
                level.getGameTime(),
                0.0F,
                SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER,
                SimulatedBuildingStates.BuildState.PLANNED,
                SimulatedBuildingStates.ProgressAuthority.SIMULATION);
        // Terrain records are checkpointed both before and after the region record is written.
        generation.checkpointTerrainRecords(level);
        generation.upsertRegionRecord(
                level,
                level.getGameTime(),
                RegionPhase.CERTIFIED_WAITING);
        generation.checkpointTerrainRecords(level);
        // Set only after both terrain checkpoints and the region write have succeeded.
        generation.terrainDecisionCheckpointed = true;
        // The committed grid is removed from the candidate index so it is not offered again as a
        // fresh candidate.
        unindexCandidate(level, candidate.gridKey());
        LOGGER.info(
                "Locate certificate committed: template={} grid={} simulation={} entrance={}",
                candidate.position().getTemplateId(),
                candidate.gridKey(),
                generation.simulationBuildingId,
                checked.placement().entrancePos());
    }

    /**
     * A record counts as terminated when either it has been removed from the world or its building
     * is destroyed.
     */
    private static boolean locateRecordTerminated(SimulatedBuildingRecord record) {
        return record.materializationState() == SimulatedBuildingStates.MaterializationState.WORLD_REMOVED
                || record.buildState() == SimulatedBuildingStates.BuildState.DESTROYED;
    }

    /**
     * cancel(false) does not interrupt running work. Each search is closed before the whole queue
     * is cleared.
     */
    private void cancelLocateSearches() {
        for (LocateSearch search : locateSearches) {
            search.result.cancel(false);
            search.close();
        }
        locateSearches.clear();
    }

    /**
     * A fresh placement slot. requiredChunks is used for the footprint-conflict check at commit,
     * and materializationChunks is the chunk set a non-fixed probe uses.
     */
    private record Candidate(
            long gridKey,
            StructurePosition position,
            TemplateMetadata metadata,
            ChunkPos anchorChunk,
            List<ChunkPos> requiredChunks,
            List<ChunkPos> occupiedChunks,
            List<ChunkPos> materializationChunks,
            List<ChunkPos> visibilityChunks) {
    }

    /** Holds a tag, copying it on the way in and on every read. */
    private record CompoundTagHolder(CompoundTag tag) {
        private CompoundTagHolder {
            // A null tag stays null, so the holder can represent a missing probe result.
            tag = tag == null ? null : tag.copy();
        }

        public CompoundTag tag() {
            return tag == null ? null : tag.copy();
        }
    }
}
