/*
 * Drives the generation of one nearby natural structure across repeated ticks. The template is
 * loaded off-thread, a terrain sampling session is opened, and a natural entrance position is
 * computed. An asynchronous probe then builds a terrain snapshot, which is validated on the
 * polling thread against simulated and placed buildings. Each poll method returns at once while
 * its future is pending, so callers keep polling until it reports readiness. Outcomes go into the
 * position registry, the simulated building registry and the region manager, which are
 * checkpointed together; terrain sessions are finished once a decision is made, or closed when
 * pending work is cancelled.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;
import minelio.hundred_years_war.main.generation.probe.PlacementValidationService;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeContextFactory;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {
    
    /**
     * Shared by every ActiveGeneration for terrain cleanup and checkpoint warnings.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);

    // Per-structure generation state: template loading, terrain and probe checks, and record upkeep.
    private static final class ActiveGeneration {
        /**
         * Key of this structure's slot in StructurePositionGenerationRegistry; used to record the
         * attempted placement and to mark a permanent failure.
         */
        private final long gridKey;
        private final Candidate candidate;
        /**
         * Stays null until pollTemplateLoad joins a non-null result; the probe stages read it once
         * it is set.
         */
        private HywStructureTemplate template;
        /**
         * Non-null only while a load is in flight; it is cleared on every outcome, so
         * startTemplateLoad can run again after a cancel.
         */
        private CompletableFuture<HywStructureTemplate> templateLoadFuture;
        /**
         * Identifies both the region record in HYWGenerationRegionManager and the terrain
         * operation that NaturalTerrainCaptureService finishes when no session was opened.
         */
        private final UUID regionId;
        private final long createdAt;
        /**
         * When null, simulated-record upserts are no-ops and collectSimulatedConflicts excludes no
         * record as this structure's own.
         */
        private UUID simulationBuildingId;
        private UUID realBuildingId;
        private UUID buildingTaskId;
        private boolean finished;
        private boolean waitForPlayerApproach;
        private boolean success;
        private BlockPos entrancePos;
        /**
         * When null, a rebuilt simulated record keeps the previous lastProbeResult instead of
         * replacing it.
         */
        private CompoundTagHolder probeResultHolder;
        /**
         * When set, its entrance and placement are reused as they are, and no new natural position
         * is computed.
         */
        private SimulatedBuildingPlacement placementAwaitingRecertification;
        private CompletableFuture<AsyncProbeComputation> asyncProbeFuture;
        private CompletableFuture<BlockPos> naturalPositionFuture;
        /**
         * Open from pollNaturalProbePreparation until releaseTerrainDecision finishes it or
         * cancelPendingWork closes it; both then clear it.
         */
        private TerrainSamplingService.NaturalProbeSession terrainSession;
        /**
         * Ensures the three registries are checkpointed once before the first terrain session
         * opens, not on every retry.
         */
        private boolean terrainIdentityCheckpointed;
        /**
         * Once a decision checkpoint succeeds, later calls skip the checkpoint and only retry the
         * release.
         */
        private boolean terrainDecisionCheckpointed;
        /**
         * Non-null means release has already started, which makes releaseTerrainDecision
         * idempotent.
         */
        private CompletableFuture<Void> terrainCleanup;
        /**
         * Long.MIN_VALUE marks that no warning has been logged yet.
         */
        private long terrainFailureLogTick = Long.MIN_VALUE;
        private final FlowTimings flowTimings;
        /**
         * Last values written by upsertRegionRecord, compared to skip writes that would change
         * nothing.
         */
        private RegionPhase lastRegionPhase;
        private UUID lastRegionRealBuildingId;
        private UUID lastRegionBuildingTaskId;
        /**
         * Starts true so the first upsertRegionRecord call always writes a record.
         */
        private boolean regionRecordDirty = true;
        
        /**
         * Outcome of one probe poll; placement is null whenever the probe failed before a
         * placement existed.
         */
        private record ProbeEvaluation(
                ProbeResult result,
                SimulatedBuildingPlacement placement,
                boolean chunksReady
        ) {
            /**
             * Wraps a failure reason as an INVALID_PLACEMENT result with no placement and no
             * details.
             */
            private static ProbeEvaluation fail(String reason, boolean chunksReady) {
                return new ProbeEvaluation(
                        ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT, reason, null, null, null),
                        null,
                        chunksReady
                );
            }
        }

        /**
         * The slot is marked failed and checkpointed first, then the region and simulated building
         * are removed, all records are checkpointed and the terrain decision is released. If any
         * step throws, finished stays false and the warning is rate-limited, so a later call can
         * retry the whole sequence.
         */
        private void finishFailure(ServerLevel level, String reason, long now) {
            try {
                StructurePositionGenerationRegistry slots = StructurePositionGenerationRegistry.get(level);
                slots.markFailedPermanent(gridKey, reason, now);
                slots.checkpoint(level);
                HYWGenerationRegionManager.get(level).remove(regionId);
                if (simulationBuildingId != null) {
                    SimulatedBuildingRegistry.get(level).remove(simulationBuildingId);
                }
                checkpointTerrainRecords(level);
                releaseTerrainDecision(level);
                finished = true;
                success = false;
                logFlowTimings("FAILED_PERMANENT", reason, now);
            } catch (RuntimeException failure) {
                logTerrainFailure(now, failure);
            }
        }

        /**
         * Checkpoints the simulated building registry, the position registry and the region
         * manager, in that order.
         */
        private void checkpointTerrainRecords(ServerLevel level) {
            SimulatedBuildingRegistry.get(level).checkpoint(level);
            StructurePositionGenerationRegistry.get(level).checkpoint(level);
            HYWGenerationRegionManager.get(level).checkpoint(level);
        }

        /**
         * Returns false on failure so the caller can retry on a later tick; a thrown checkpoint
         * leaves the flag unset, so the retry checkpoints again.
         */
        private boolean checkpointTerrainDecision(ServerLevel level, long now) {
            try {
                if (!terrainDecisionCheckpointed) {
                    checkpointTerrainRecords(level);
                    terrainDecisionCheckpointed = true;
                }
                releaseTerrainDecision(level);
                return true;
            } catch (RuntimeException failure) {
                logTerrainFailure(now, failure);
                return false;
            }
        }

        /**
         * If a session was never opened, the operation is finished through
         * NaturalTerrainCaptureService by regionId; otherwise the session itself is finished. A
         * cleanup failure is only logged and does not change the generation outcome.
         */
        private void releaseTerrainDecision(ServerLevel level) {
            if (terrainCleanup != null) {
                return;
            }
            terrainCleanup = terrainSession == null
                    ? NaturalTerrainCaptureService.finishOperation(level, regionId)
                    : terrainSession.finish();
            // Cleared so that cancelPendingWork will not close a session that has already been
            // finished.
            terrainSession = null;
            terrainCleanup.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    LOGGER.warn("Terrain inputs retained after cleanup failure for {}", regionId, failure);
                }
            });
        }

        /**
         * Logs at most once every 200 ticks: a failure at tick 1000 logs, one at 1100 is
         * suppressed, one at 1200 logs. The sentinel check comes first because subtracting
         * Long.MIN_VALUE from now would overflow.
         */
        private void logTerrainFailure(long now, RuntimeException failure) {
            if (terrainFailureLogTick == Long.MIN_VALUE || now - terrainFailureLogTick >= 200L) {
                terrainFailureLogTick = now;
                LOGGER.warn("Natural structure {} waits for its terrain operation checkpoint", regionId, failure);
            }
        }
        
        /**
         * Idempotent; it does nothing while a template exists or a load is already running.
         */
        private void startTemplateLoad() {
            if (template != null || templateLoadFuture != null) {
                return;
            }

            String templateId = candidate.position().getTemplateId();
            templateLoadFuture = CompletableFuture.supplyAsync(() -> {
                HywStructureTemplate loaded = TemplateManager.getInstance().loadTemplate(templateId);
                // Warms the template profile for this rotation on the worker, so later probe
                // context creation finds it ready.
                StructureProbeContextFactory.warmTemplateProfile(loaded, candidate.position().getRotation());
                return loaded;
            }, ASYNC_PROBE_EXECUTOR);
        }

        /**
         * Returns true only once a template is held. A thrown load or a null result calls fail and
         * returns false; otherwise false means the load is still pending.
         */
        private boolean pollTemplateLoad(ServerLevel level, long now) {
            if (template != null) {
                return true;
            }
            startTemplateLoad();
            if (templateLoadFuture != null && templateLoadFuture.isDone()) {
                try {
                    template = templateLoadFuture.join();
                } catch (CompletionException ex) {
                    // Cleared before fail runs, so a failed future is never joined twice.
                    templateLoadFuture = null;
                    fail(level, "模板加载异常: " + unwrapAsyncFailureMessage(ex), now);
                    return false;
                }
                templateLoadFuture = null;
                if (template == null) {
                    fail(level, "模板加载失败", now);
                    return false;
                }
                return true;
            }
            return false;
        }

        private void cancelTemplateLoad() {
            if (templateLoadFuture != null) {
                templateLoadFuture.cancel(true);
                templateLoadFuture = null;
            }
        }
        
        /**
         * Closes the session instead of finishing it, unlike the decision path, and cancels the
         * futures before the session goes away.
         */
        private void cancelPendingWork() {
            cancelAsyncProbe();
            cancelTemplateLoad();
            if (terrainSession != null) {
                terrainSession.close();
                terrainSession = null;
            }
        }
        
        /**
         * Returns null while no probe is scheduled or it is still running. A thrown computation
         * becomes a failure with chunksReady false; a computation that reports failure keeps its
         * own reason and chunk readiness. The completion time is marked on both of these paths.
         */
        private ProbeEvaluation pollAsyncProbe(ServerLevel level, StructureProbeManager structureProbeManager) {
            if (asyncProbeFuture == null || !asyncProbeFuture.isDone()) {
                return null;
            }
            AsyncProbeComputation computation;
            try {
                computation = asyncProbeFuture.join();
            } catch (CompletionException ex) {
                asyncProbeFuture = null;
                if (flowTimings != null) {
                    flowTimings.markAsyncProbeCompleted();
                }
                return ProbeEvaluation.fail("建筑判定异常: " + unwrapAsyncFailureMessage(ex), false);
            }
            asyncProbeFuture = null;
            if (flowTimings != null) {
                flowTimings.markAsyncProbeCompleted();
            }
            if (computation.failed()) {
                return ProbeEvaluation.fail(computation.failureReason(), computation.chunksReady());
            }
            if (flowTimings != null) {
                flowTimings.addComputePlacementNanos(computation.computePlacementNanos());
                flowTimings.addCreateProbeContextNanos(computation.createProbeContextNanos());
                flowTimings.addSnapshotTimings(computation.snapshotTimings());
            }

            // Conflict collection and validation run on the polling thread because they read the
            // level's registries.
            long stepStartedAt = System.nanoTime();
            // Both conflict lists are gathered over the placement's bounding box, and this
            // structure's own simulated record is left out.
            List<SimulatedBuildingRecord> simulatedConflicts = collectSimulatedConflicts(level, computation.placement());
            List<PlacedBuilding> placedConflicts = collectPlacedConflicts(level, computation.placement());
            if (flowTimings != null) {
                flowTimings.addPreciseBuildingCollisionCollectionNanos(System.nanoTime() - stepStartedAt);
            }

            PlacementValidationService.ValidationOutcome validationOutcome = structureProbeManager.validateProfiled(
                    computation.context(),
                    computation.terrainSnapshot(),
                    computation.structureConflicts(),
                    simulatedConflicts,
                    placedConflicts
            );
            if (flowTimings != null) {
                flowTimings.addValidationTimings(validationOutcome.timings());
            }
            return new ProbeEvaluation(validationOutcome.result(), computation.placement(), computation.chunksReady());
        }
        
        /**
         * Staged across polls: checkpoint records, open a session, wait until it is ready for
         * probing, compute an entrance, then start the async probe. It returns true only on the
         * call that sets asyncProbeFuture; every earlier stage returns false.
         */
        private boolean pollNaturalProbePreparation(ServerLevel level, StructureProbeManager structureProbeManager) {
            try {
                if (terrainSession == null) {
                    if (!terrainIdentityCheckpointed) {
                        checkpointTerrainRecords(level);
                        terrainIdentityCheckpointed = true;
                    }
                    // If the structure waits for a player and activation for a nearby player
                    // fails, a transient session is opened. Otherwise a materialization session is
                    // opened under regionId over sampling chunks derived from the required chunks
                    // and the candidate position.
                    terrainSession = waitForPlayerApproach
                            && !activateForNearbyPlayer(level, level.getGameTime())
                            ? TerrainSamplingService.openTransientSession(level)
                            : TerrainSamplingService.openMaterializationSession(level, regionId,
                                    TerrainSamplingService.naturalSamplingChunks(
                                            toChunkKeySet(candidate.requiredChunks()),
                                            candidate.position().getPosition()
                                    ));
                }
                if (!terrainSession.readyForProbe()) {
                    return false;
                }
            } catch (RuntimeException failure) {
                // A session failure here is reported through fail, not retried.
                fail(level, "地形认证操作/IO失败: " + unwrapAsyncFailureMessage(failure), level.getGameTime());
                return false;
            }

            // The first call only starts the future and returns false; its completion is checked
            // on later polls. Under recertification the stored entrance is wrapped in an already
            // completed future.
            if (naturalPositionFuture == null) {
                naturalPositionFuture = placementAwaitingRecertification != null
                        ? CompletableFuture.completedFuture(placementAwaitingRecertification.entrancePos())
                        : TerrainSamplingService.computeNaturalPlacementPositionAsync(
                                level,
                                candidate.position().getPosition(),
                                candidate.metadata(),
                                candidate.position().getGenerationSeed(),
                                terrainSession
                        );
                return false;
            }
            if (!naturalPositionFuture.isDone()) {
                return false;
            }

            try {
                BlockPos entrance = naturalPositionFuture.join();
                // Every probe-related chunk is marked NOISE_SIMULATED. Insertion order is kept,
                // and the immutable copy is what the worker threads receive.
                Map<Long, TerrainSamplingService.TerrainMode> modes = new LinkedHashMap<>();
                for (ChunkPos chunk : probeRelatedChunks()) {
                    modes.put(chunk.toLong(), TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
                }
                asyncProbeFuture = startAsyncNaturalProbe(
                        level,
                        structureProbeManager,
                        Map.copyOf(modes),
                        entrance
                );
            } catch (CompletionException ex) {
                // A failed position lookup becomes an already completed failed computation, so the
                // next pollAsyncProbe reports it like any other probe failure.
                asyncProbeFuture = CompletableFuture.completedFuture(
                        AsyncProbeComputation.failure("无法读取种子地形: " + unwrapAsyncFailureMessage(ex), false)
                );
            } finally {
                // Cleared on every path, so a finished position future is never joined again.
                naturalPositionFuture = null;
            }
            return true;
        }

        /**
         * Deduplicates by packed chunk key, keeping required chunks in order before the anchor and
         * skipping nulls. For example, required A, B with anchor A gives [A, B].
         */
        private List<ChunkPos> probeRelatedChunks() {
            LinkedHashMap<Long, ChunkPos> chunks = new LinkedHashMap<>();
            for (ChunkPos chunkPos : candidate.requiredChunks()) {
                if (chunkPos != null) {
                    chunks.put(chunkPos.toLong(), chunkPos);
                }
            }
            ChunkPos anchor = candidate.anchorChunk();
            if (anchor != null) {
                chunks.put(anchor.toLong(), anchor);
            }
            return List.copyOf(chunks.values());
        }
        
        /**
         * Chunk readiness and the placement are computed synchronously, and the placement is
         * recorded as attempted before any async work starts. Fields are copied into locals so the
         * worker stages never read this object's mutable state. Context creation, snapshot
         * preparation and snapshot completion all run on ASYNC_PROBE_EXECUTOR.
         */
        private CompletableFuture<AsyncProbeComputation> startAsyncNaturalProbe(
                ServerLevel level,
                StructureProbeManager structureProbeManager,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes,
                BlockPos entrance
        ) {
            boolean chunksReady = areAllRequiredChunksFull(level, candidate.materializationChunks());
            if (flowTimings != null) {
                flowTimings.markAsyncProbeScheduled(chunkModes);
            }
            long stepStartedAt = System.nanoTime();
            SimulatedBuildingPlacement placement = placementAwaitingRecertification != null
                    ? placementAwaitingRecertification
                    : placementAt(entrance);
            // A missing entrance or bounds ends the probe with an already completed failure;
            // nothing is scheduled.
            if (placement == null) {
                return CompletableFuture.completedFuture(
                        AsyncProbeComputation.failure("无法计算建筑放置位置或建筑边界", chunksReady)
                );
            }
            // Covers only the placement computation, not the registry write that follows.
            long computePlacementNanos = System.nanoTime() - stepStartedAt;
            StructurePositionGenerationRegistry.get(level)
                    .recordAttemptedPlacement(gridKey, placement, level.getGameTime());

            TerrainSamplingService.NaturalProbeSession session = terrainSession;
            HywStructureTemplate probeTemplate = template;
            TemplateMetadata metadata = candidate.metadata();
            String templateId = candidate.position().getTemplateId();
            return CompletableFuture.supplyAsync(() -> {
                // Checked before the context is built and again after the snapshot, so a session
                // closed meanwhile aborts the chain with an exception.
                session.checkOpen();
                long started = System.nanoTime();
                ProbeContext context = StructureProbeContextFactory.create(
                        templateId,
                        level.dimension(),
                        placement,
                        SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                        ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE,
                        metadata,
                        probeTemplate,
                        chunkModes
                );
                return new TimedProbeContext(context, System.nanoTime() - started);
            }, ASYNC_PROBE_EXECUTOR).thenComposeAsync(prepared -> structureProbeManager.prepareNaturalSnapshotAsync(
                    level,
                    prepared.context(),
                    probeTemplate,
                    session
            ).thenApplyAsync(snapshot -> {
                session.checkOpen();
                return buildAsyncLoadedProbe(
                        structureProbeManager, prepared.context(), placement,
                        snapshot, computePlacementNanos, prepared.nanos(), chunksReady
                );
            }, ASYNC_PROBE_EXECUTOR), ASYNC_PROBE_EXECUTOR);
        }

        /**
         * Carries the context together with its creation time into the later stages.
         */
        private record TimedProbeContext(ProbeContext context, long nanos) {}
        
        /**
         * Finishes the prepared snapshot on the worker and packages it with the timings measured
         * earlier. If the context, placement or prepared snapshot is null, it returns a failure
         * with the given chunk readiness.
         */
        private AsyncProbeComputation buildAsyncLoadedProbe(
                StructureProbeManager structureProbeManager,
                ProbeContext context,
                SimulatedBuildingPlacement placement,
                StructureProbeManager.PreparedLoadedSnapshot preparedSnapshot,
                long computePlacementNanos,
                long createProbeContextNanos,
                boolean chunksReady
        ) {
            if (context == null || placement == null || preparedSnapshot == null) {
                return AsyncProbeComputation.failure("无法准备建筑判定快照", chunksReady);
            }
            StructureProbeManager.CompletedLoadedSnapshot completedSnapshot =
                    structureProbeManager.completeLoadedSnapshotProfiled(context, preparedSnapshot);
            return AsyncProbeComputation.success(
                    context,
                    placement,
                    completedSnapshot.terrainSnapshot(),
                    completedSnapshot.structureConflicts(),
                    completedSnapshot.timings(),
                    computePlacementNanos,
                    createProbeContextNanos,
                    chunksReady
            );
        }
        
        /**
         * Same as the full overload, with timing recording turned on.
         */
        private ProbeContext createProbeContext(
                ServerLevel level,
                SimulatedBuildingPlacement placement,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes
        ) {
            return createProbeContext(level, placement, chunkModes, true);
        }

        /**
         * Synchronous counterpart of the async context creation; it reads the template field
         * directly and adds the elapsed time to flowTimings only when asked and when timings
         * exist.
         */
        private ProbeContext createProbeContext(
                ServerLevel level,
                SimulatedBuildingPlacement placement,
                Map<Long, TerrainSamplingService.TerrainMode> chunkModes,
                boolean recordTimings
        ) {
            long startedAt = System.nanoTime();
            ProbeContext context = StructureProbeContextFactory.create(
                    candidate.position().getTemplateId(),
                    level.dimension(),
                    placement,
                    SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM,
                    ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE,
                    candidate.metadata(),
                    template,
                    chunkModes
            );
            if (recordTimings && flowTimings != null) {
                flowTimings.addCreateProbeContextNanos(System.nanoTime() - startedAt);
            }
            return context;
        }
        
        /**
         * Returns null for a null entrance or when no bounds can be computed for this rotation and
         * template; startAsyncNaturalProbe turns that into a failure.
         */
        private SimulatedBuildingPlacement placementAt(BlockPos entrance) {
            if (entrance == null) {
                return null;
            }
            StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(
                    entrance,
                    candidate.position().getRotation(),
                    template
            );
            return bounds == null ? null : new SimulatedBuildingPlacement(
                    entrance,
                    candidate.position().getRotation(),
                    bounds.minPos(),
                    bounds.maxPos(),
                    candidate.anchorChunk(),
                    toChunkKeySet(candidate.materializationChunks())
            );
        }
        
        /**
         * Skips records without an id and this structure's own record, so a structure never
         * conflicts with itself on recertification.
         */
        private List<SimulatedBuildingRecord> collectSimulatedConflicts(
                ServerLevel level,
                SimulatedBuildingPlacement placement
        ) {
            List<SimulatedBuildingRecord> simulatedConflicts = new ArrayList<>();
            for (SimulatedBuildingRecord record : SimulatedBuildingRegistry.get(level)
                    .findIntersecting(placement.minPos(), placement.maxPos())) {
                if (record == null || record.simulationBuildingId() == null) {
                    continue;
                }
                if (record.simulationBuildingId().equals(simulationBuildingId)) {
                    continue;
                }
                simulatedConflicts.add(record);
            }
            return simulatedConflicts;
        }
        
        private List<PlacedBuilding> collectPlacedConflicts(ServerLevel level, SimulatedBuildingPlacement placement) {
            return PlacedBuildingRegistry.get(level).checkCollisions(placement.minPos(), placement.maxPos());
        }
        
        /**
         * Skips the write when nothing is dirty and phase, real building id and task id all match
         * the last write. The progress written is always 1.0F.
         */
        private void upsertRegionRecord(ServerLevel level, long now, RegionPhase phase) {
            if (!regionRecordDirty
                    && phase == lastRegionPhase
                    && Objects.equals(realBuildingId, lastRegionRealBuildingId)
                    && Objects.equals(buildingTaskId, lastRegionBuildingTaskId)) {
                return;
            }
            SimulatedBuildingPlacement placement = buildPlacement();
            HYWGenerationRegionManager.get(level).upsert(
                    new HYWGenerationRegionRecord(
                            regionId,
                            simulationBuildingId,
                            level.dimension(),
                            phase,
                            placement,
                            toChunkKeySet(candidate.visibilityChunks()),
                            1.0F,
                            realBuildingId,
                            buildingTaskId,
                            createdAt,
                            now
                    )
            );
            lastRegionPhase = phase;
            lastRegionRealBuildingId = realBuildingId;
            lastRegionBuildingTaskId = buildingTaskId;
            regionRecordDirty = false;
        }
        
        /**
         * A no-op when there is no simulation id or the registry no longer holds the record.
         */
        private void upsertProbePassedRecord(ServerLevel level, long now) {
            if (simulationBuildingId == null) {
                return;
            }
            SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
            SimulatedBuildingRecord previous = registry.get(simulationBuildingId);
            if (previous == null) {
                return;
            }
            registry.upsert(NearbyStructureSimulationRecordFactory.markProbePassed(
                    previous, buildPlacement(), probeResultHolder == null ? null : probeResultHolder.tag(), now
            ));
        }
        
        /**
         * The first time the state is BUILDING with a real building and the previous record has no
         * active world task, that task is bound to the record. Otherwise the record is rebuilt as
         * PROBE_PASSED with the given states, using materializedProgress for both progress fields.
         * It drops the building task id once MATERIALIZED.
         */
        private void upsertSimulatedRecord(
                ServerLevel level,
                long now,
                float materializedProgress,
                SimulatedBuildingStates.MaterializationState materializationState,
                SimulatedBuildingStates.BuildState buildState,
                SimulatedBuildingStates.ProgressAuthority progressAuthority
        ) {
            if (simulationBuildingId == null) {
                return;
            }
            SimulatedBuildingRegistry registry = SimulatedBuildingRegistry.get(level);
            SimulatedBuildingRecord previous = registry.get(simulationBuildingId);
            if (previous == null) {
                return;
            }
            SimulatedBuildingRecord nextRecord;
            if (realBuildingId != null
                    && buildState == SimulatedBuildingStates.BuildState.BUILDING
                    && previous.activeWorldTaskId() == null) {
                nextRecord = NearbyStructureSimulationRecordFactory.bindWorldTask(
                        previous,
                        buildPlacement(),
                        realBuildingId,
                        buildingTaskId,
                        probeResultHolder == null ? null : probeResultHolder.tag(),
                        now
                );
            } else {
                nextRecord = new SimulatedBuildingRecord(
                        previous.simulationBuildingId(),
                        previous.templateId(),
                        previous.dimension(),
                        buildPlacement(),
                        previous.placementSource(),
                        SimulatedBuildingStates.ProbeState.PROBE_PASSED,
                        materializationState,
                        buildState,
                        progressAuthority,
                        1.0F,
                        materializedProgress,
                        materializedProgress,
                        1.0F,
                        realBuildingId,
                        materializationState == SimulatedBuildingStates.MaterializationState.MATERIALIZED ? null : buildingTaskId,
                        probeResultHolder == null ? previous.lastProbeResult() : probeResultHolder.tag(),
                        previous.createdAt(),
                        now
                );
            }
            registry.upsert(nextRecord);
        }

        /**
         * Clears both futures so that the next preparation restarts from the natural position
         * stage.
         */
        private void cancelAsyncProbe() {
            if (naturalPositionFuture != null) {
                naturalPositionFuture.cancel(true);
                naturalPositionFuture = null;
            }
            if (asyncProbeFuture != null) {
                asyncProbeFuture.cancel(true);
                asyncProbeFuture = null;
            }
        }
    }
}
