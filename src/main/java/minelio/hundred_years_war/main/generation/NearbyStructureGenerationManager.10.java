/*
 * Drives each naturally generated structure from a chosen candidate through placement probing,
 * full-chunk loading, world construction and client lighting acknowledgement, until it completes,
 * fails or its building is removed. An ActiveGeneration is advanced by calling tickPrepared with
 * the current tick. A call returns early whenever a wait is unmet (template load, async probe,
 * player approach, full chunks, task progress, client acknowledgements), and a later tick resumes
 * from the saved fields. Placement is kept both as entrance and bounds fields and as a saved
 * probe-result tag it can be rebuilt from. Region-phase and simulated-building records are
 * upserted at each stage.
 */
package minelio.hundred_years_war.main.generation;

import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import minelio.hundred_years_war.main.army.ArmyManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.HywNaturalGenerationLightCompletePacket;
import minelio.hundred_years_war.main.simulation.building.BuildingLifecycle;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.BuildTemplateService;
import minelio.hundred_years_war.main.template.BuildingTask;
import minelio.hundred_years_war.main.template.BuildingTaskManager;
import minelio.hundred_years_war.main.template.CertifiedTerrainAdmission;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateMetadata;
import minelio.hundred_years_war.main.utils.FreecamViewTracker;

/**
 * Final holder of per-structure generation state; the shown code does all its work in the nested
 * ActiveGeneration.
 */
public final class NearbyStructureGenerationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);

    /** Holds a compound tag, copying it on the way in and on the way out. */
    private record CompoundTagHolder(CompoundTag tag) {
        /**
         * Copies on construction so later changes by the caller to the passed tag never reach the
         * stored one; a null tag stays null.
         */
        private CompoundTagHolder {
            tag = tag == null ? null : tag.copy();
        }

        /**
         * Returns a fresh copy on every call, so a caller that edits the result cannot change the
         * saved probe result.
         */
        public CompoundTag tag() {
            return tag == null ? null : tag.copy();
        }
    }

    /**
     * Mutable state for one in-progress generation, identified by its position grid key and
     * generation region id; all its steps run inside tickPrepared and the helpers it calls.
     */
    private static final class ActiveGeneration {
        private final long gridKey;
        private final Candidate candidate;
        private HywStructureTemplate template;
        private final UUID regionId;
        /**
         * Logical building id, used to look up registry records, removal status and the link back
         * from the world task.
         */
        private UUID simulationBuildingId;
        /**
         * Set when this generation creates the world task, or adopted from the logical record; a
         * non-null task id switches tickPrepared to task monitoring only.
         */
        private UUID realBuildingId;
        private UUID buildingTaskId;
        /**
         * Once true, tickPrepared returns immediately and blocksPlayerProbeQueue reports false.
         */
        private boolean finished;
        /**
         * Keeps the missing-task warning to a single log line however many ticks the task stays
         * missing.
         */
        private boolean missingWorldDriverLogged;
        /**
         * While set, tickPrepared does nothing and the generation never blocks the player probe
         * queue.
         */
        private boolean worldDriverRecoveryConflict;
        /**
         * While true, activation waits until a player's view window reaches the candidate or a
         * world army is near its bounds; once cleared it is never set again here.
         */
        private boolean waitForPlayerApproach;
        private boolean success;
        /**
         * Counts consecutive ticks with no task status; it resets to zero whenever a status
         * appears.
         */
        private int missingStatusTicks;
        private BlockPos entrancePos;
        private StructurePlacementHelper.PlacementBounds placementBounds;
        /**
         * Saved probe result, used both to rebuild a lost placement and to build the terrain
         * admission for the world task.
         */
        private CompoundTagHolder probeResultHolder;
        /**
         * While non-null, the probe path runs again even if a placement is already resolved; a
         * passed probe clears it.
         */
        private SimulatedBuildingPlacement placementAwaitingRecertification;

        /**
         * Null means no probe has been prepared yet; while null the tick only runs probe
         * preparation.
         */
        private CompletableFuture<AsyncProbeComputation> asyncProbeFuture;
        /**
         * Holds the reason given to fail, so each later tick calls finishFailure again before
         * doing anything else.
         */
        private String pendingFailure;

        private final FlowTimings flowTimings;
        /**
         * Starts true and is set again by every applyPlacement call.
         */
        private boolean regionRecordDirty = true;
        private boolean clientLightReadyWaitStarted;
        /**
         * Players whose view reached the visibility chunks; insertion order fixes the send order,
         * and entries are only ever added.
         */
        private final Set<UUID> clientLightReadyTargets = new LinkedHashSet<>();
        private final Set<UUID> clientLightReadyAcknowledgements = new HashSet<>();
        private final Map<UUID, Long> clientLightReadyLastSentTicks = new HashMap<>();
        /**
         * Long.MIN_VALUE marks that the post-acknowledgement delay has not started.
         */
        private long clientLightReadyDelayStartedAt = Long.MIN_VALUE;
        /**
         * Section count that sets the extra lighting delay: the template's chunk count, or an
         * estimate from metadata size.
         */
        private int clientLightSectionCount;
        /**
         * Outcome of one async probe; chunksReady false makes the tick stop at WAITING_FULL right
         * after certification.
         */
        private record ProbeEvaluation(
                ProbeResult result,
                SimulatedBuildingPlacement placement,
                boolean chunksReady
        ) {
            /**
             * Wraps a reason as an INVALID_PLACEMENT failure with no placement attached.
             */
            private static ProbeEvaluation fail(String reason, boolean chunksReady) {
                return new ProbeEvaluation(
                        ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT,
                                reason, null, null, null),
                        null,
                        chunksReady);
            }
        }

        /**
         * Runs one step per call, in a fixed order: retry a pending failure, handle world removal,
         * adopt or monitor an existing task, wait for a player if already certified, load the
         * template, check chunk conflicts, probe, wait for full chunks, then create the world
         * task. Every wait returns and is resumed on a later tick.
         */
        private void tickPrepared(
                ServerLevel level,
                long now,
                StructureProbeManager structureProbeManager
        ) {
            if (finished || level == null || worldDriverRecoveryConflict) {
                return;
            }

            /* Retry a failure recorded on an earlier tick. */
            if (pendingFailure != null) {
                finishFailure(level, pendingFailure, now);
                return;
            }

            // A world-removed building that is not yet durably removed is only waited on;
            // finishRemoved runs once removal is durable.
            SimulatedBuildingRegistry logical = SimulatedBuildingRegistry.get(level);
            if (logical.worldRemoved(simulationBuildingId, realBuildingId)) {
                if (logical.durablyRemoved(simulationBuildingId, realBuildingId)) {
                    finishRemoved(level, now);
                }
                return;
            }
            SimulatedBuildingRecord latest = logical.get(simulationBuildingId);
            // Adopts the world building and task that the logical record already names, so a
            // generation that did not create them goes straight to monitoring.
            if (realBuildingId == null && latest != null && latest.realBuildingId() != null) {
                realBuildingId = latest.realBuildingId();
                buildingTaskId = latest.activeWorldTaskId();
            }
            /* A world building whose task is missing is left waiting; the problem is logged once. */
            if (realBuildingId != null && buildingTaskId == null) {
                BuildingTask existing = BuildingTaskManager.get(level)
                        .getTaskByBuildingId(realBuildingId);
                if (existing == null) {
                    if (!missingWorldDriverLogged) {
                        missingWorldDriverLogged = true;
                        LOGGER.warn(
                                "Natural building retains world authority but its construction task is missing: {}",
                                realBuildingId);
                    }
                    return;
                }
                // Adopts the existing task so the next check takes the monitoring path.
                buildingTaskId = existing.getTaskId();
            }
            // With a known task, only monitoring runs; the probe and construction steps below are
            // skipped on this and every later tick.
            if (buildingTaskId != null) {
                checkpointTerrainDecision(level, now);
                trackClientLightReadyTargets(level);
                monitorTask(level, now);
                return;
            }

            // Rebuilds entrance and bounds from the saved probe tag, if present, before deciding
            // whether a fresh probe is needed.
            restorePlacementFromProbeResult();
            // Already certified: the terrain checkpoint must succeed, then the phase stays
            // CERTIFIED_WAITING until a player or army is close.
            if (hasResolvedPlacement()
                    && placementAwaitingRecertification == null) {
                if (!checkpointTerrainDecision(level, now)) {
                    return;
                }
                if (!activateForNearbyPlayer(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                    return;
                }
            }

            if (candidate.metadata() == null) {
                fail(level, "模板元数据缺失", now);
                return;
            }
            // Returns false while the template is still loading; the tick resumes here on a later
            // call.
            if (!pollTemplateLoad(level, now)) {
                return;
            }

            // The footprint conflict check applies only before a placement exists; its time is
            // recorded on both the failing and the passing branch.
            long stepStartedAt = System.nanoTime();
            if (!hasResolvedPlacement()
                    && hasChunkFootprintConflict(level, candidate.requiredChunks(),
                    simulationBuildingId, regionId)) {
                if (flowTimings != null) {
                    flowTimings.addChunkFootprintConflictNanos(
                            System.nanoTime() - stepStartedAt);
                }
                fail(level, "与已存在建筑相关区块重叠", now);
                return;
            }
            if (flowTimings != null) {
                flowTimings.addChunkFootprintConflictNanos(
                        System.nanoTime() - stepStartedAt);
            }

            restorePlacementFromProbeResult();
            if (!hasResolvedPlacement()
                    || placementAwaitingRecertification != null) {
                // The first pass only records PROBING_HIDDEN and runs preparation; both outcomes
                // return, so the probe result is read on a later tick.
                if (asyncProbeFuture == null) {
                    upsertRegionRecord(level, now, RegionPhase.PROBING_HIDDEN);
                    if (!pollNaturalProbePreparation(level, structureProbeManager)) {
                        return;
                    }
                    return;
                }
                // Null means the async probe has not produced a result yet.
                ProbeEvaluation probeEvaluation = pollAsyncProbe(level, structureProbeManager);
                if (probeEvaluation == null) {
                    return;
                }
                if (probeEvaluation.result().failed()) {
                    fail(level, probeEvaluation.result().details(), now);
                    return;
                }

                // The placement is applied and then checked, because a passed probe may still
                // carry an incomplete placement.
                applyPlacement(probeEvaluation.placement());
                if (!hasResolvedPlacement()) {
                    fail(level, "探测通过但未返回有效放置结果", now);
                    return;
                }
                // Saves the passed probe so placement and admission survive later calls, and ends
                // any pending recertification.
                probeResultHolder = new CompoundTagHolder(probeEvaluation.result().save());
                placementAwaitingRecertification = null;
                if (flowTimings != null) {
                    flowTimings.markProbePassed();
                }
                upsertProbePassedRecord(level, now);
                if (!checkpointTerrainDecision(level, now)) {
                    return;
                }
                if (!activateForNearbyPlayer(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                    return;
                }
                // Chunks not ready at probe time: stop here, and the next tick reaches the
                // full-chunk request below; otherwise the same tick continues.
                if (!probeEvaluation.chunksReady()) {
                    if (flowTimings != null) {
                        flowTimings.beginWaitFull();
                    }
                    upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
                    return;
                }
            }

            // Full status for the materialization chunks is requested again on every tick until
            // all of them are full.
            upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
            HywChunkManager.get(level).requestGenerationRegionFull(regionId, candidate.materializationChunks());
            if (!areAllRequiredChunksFull(level, candidate.materializationChunks())) {
                if (flowTimings != null) {
                    flowTimings.beginWaitFull();
                }
                upsertRegionRecord(level, now, RegionPhase.WAITING_FULL);
                return;
            }
            if (flowTimings != null) {
                flowTimings.endWaitFull();
                String readyLine = flowTimings.fullChunksReadyLine(now);
                if (readyLine != null) {
                    LOGGER.info(readyLine);
                }
            }

            if (!ensurePlacementResolved(level)) {
                fail(level, "无法恢复建筑放置位置或建筑边界", now);
                return;
            }
            // The admission is built from the saved probe tag; an IllegalArgumentException means
            // the proof is invalid and the generation fails.
            final CertifiedTerrainAdmission admission;
            try {
                admission = CertifiedTerrainAdmission.fromProbe(
                        candidate.position().getTemplateId(),
                        ProbeResult.load(probeResultHolder == null ? null
                                : probeResultHolder.tag()));
            } catch (IllegalArgumentException invalidProof) {
                fail(level, "建筑认证无效: " + invalidProof.getMessage(), now);
                return;
            }

            // Both are zero here, and the same skipPercent later goes into the simulated record.
            float skipPercent = 0.0f;
            long buildTimeSeconds = 0L;
            stepStartedAt = System.nanoTime();
            // The connection-layer flag is true only when the template's connection layer depth is
            // above zero.
            BuildTemplateService.BuildResult result =
                    BuildTemplateService.createPrevalidatedBuildingTaskWithResult(
                            level,
                            template,
                            candidate.position().getTemplateId(),
                            entrancePos,
                            candidate.position().getRotation(),
                            skipPercent,
                            buildTimeSeconds,
                            "SYSTEM",
                            template.getConnectionLayerDepth() > 0,
                            false,
                            false,
                            false,
                            false,
                            admission);
            if (flowTimings != null) {
                flowTimings.addWorldTaskCreationNanos(System.nanoTime() - stepStartedAt);
            }
            // Falls back to the failure enum name when details are null or empty.
            if (!result.isSuccess()) {
                fail(level, result.details == null || result.details.isEmpty()
                        ? result.failureReason.name() : result.details, now);
                return;
            }

            // From here on buildingTaskId is non-null, so every later tick takes the monitoring
            // path.
            realBuildingId = result.buildingId;
            buildingTaskId = result.taskId;
            // Links the world task back to the logical building when the task is found.
            BuildingTask logicalTask = BuildingTaskManager.get(level).getTask(buildingTaskId);
            if (logicalTask != null) {
                logicalTask.setSimulationBuildingId(simulationBuildingId);
            }
            // Uses the loaded template's chunk count, or the size-based estimate when no template
            // is held.
            clientLightSectionCount = template == null
                    ? estimateTemplateSectionCount(candidate.metadata())
                    : template.getChunks().size();
            trackClientLightReadyTargets(level);
            if (flowTimings != null) {
                flowTimings.markWorldTaskStarted();
            }
            // Records the world building and task against this grid key.
            StructurePositionGenerationRegistry.get(level).bindWorldDriver(
                    gridKey, realBuildingId, buildingTaskId, now);
            upsertSimulatedRecord(level, now, skipPercent,
                    SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                    SimulatedBuildingStates.BuildState.BUILDING,
                    SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
            upsertRegionRecord(level, now, RegionPhase.CATCHING_UP);
            // A false return or a lifecycle exception is only logged; the ids are already set, so
            // monitoring continues on later ticks.
            try {
                if (BuildingLifecycle.bindWorldBuilding(level,
                        simulationBuildingId, realBuildingId)) {
                    return;
                }
                LOGGER.warn("Natural building waits for its logical/world records: {}",
                        realBuildingId);
            } catch (UncheckedIOException
                    | IllegalStateException lifecycleFailure) {
                LOGGER.warn("Natural building waits for lifecycle checkpoint: {}",
                        realBuildingId, lifecycleFailure);
            }
        }

        /**
         * Returns true at once when no approach wait is needed. Otherwise it needs near-structure
         * generation enabled and natural generation allowed. A player counts when their view
         * window of view distance plus one chunks (10 gives 11, never below 0) reaches the
         * visibility chunks. A world army within 64 of the placement bounds also counts. Either
         * match clears the wait and records PLANNED under SIMULATION authority.
         */
        private boolean activateForNearbyPlayer(ServerLevel level, long now) {
            if (!waitForPlayerApproach) {
                return true;
            }
            if (!ServerModConfig.INSTANCE.isEnableNearStructureGeneration()
                    || !shouldGenerateNaturalStructures(level)) {
                return false;
            }
            for (ServerPlayer player : level.players()) {
                ChunkPos view = FreecamViewTracker.getClientViewCenter(player);
                int radius = Math.max(0,
                        FreecamViewTracker.getClientViewDistance(player) + 1);
                if (distanceToCandidateWindow(view, radius, candidate.visibilityChunks()) >= 0) {
                    waitForPlayerApproach = false;
                    upsertSimulatedRecord(level, now, 0.0F,
                            SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                            SimulatedBuildingStates.BuildState.PLANNED,
                            SimulatedBuildingStates.ProgressAuthority.SIMULATION);
                    return true;
                }
            }
            if (placementBounds != null && ArmyManager.get(level.getServer())
                    .hasWorldArmyNear(level, placementBounds.minPos(),
                            placementBounds.maxPos(), 64)) {
                waitForPlayerApproach = false;
                upsertSimulatedRecord(level, now, 0.0F,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.PLANNED,
                        SimulatedBuildingStates.ProgressAuthority.SIMULATION);
                return true;
            }
            return false;
        }

        boolean isFinished() {
            return finished;
        }

        /**
         * True only for an unfinished generation with no world building or task that still needs
         * probing, is awaiting recertification, or has been activated; a certified placement still
         * waiting for a player does not block.
         */
        boolean blocksPlayerProbeQueue() {
            return !finished
                    && !worldDriverRecoveryConflict
                    && buildingTaskId == null
                    && realBuildingId == null
                    && (!hasResolvedPlacement()
                    || placementAwaitingRecertification != null
                    || !waitForPlayerApproach);
        }

        /**
         * An incomplete placement clears both entrance and bounds, so hasResolvedPlacement turns
         * false instead of keeping stale values.
         */
        private void applyPlacement(SimulatedBuildingPlacement placement) {
            regionRecordDirty = true;
            if (!hasCompletePlacement(placement)) {
                entrancePos = null;
                placementBounds = null;
                return;
            }
            entrancePos = placement.entrancePos();
            placementBounds = new StructurePlacementHelper.PlacementBounds(
                    placement.minPos(),
                    placement.maxPos());
        }

        /**
         * Needs the entrance, the bounds and both bounds corners to be non-null.
         */
        private boolean hasResolvedPlacement() {
            return entrancePos != null
                    && placementBounds != null
                    && placementBounds.minPos() != null
                    && placementBounds.maxPos() != null;
        }

        /**
         * Returns true if a placement is already resolved or the saved probe tag holds a complete
         * passed placement; otherwise nothing changes.
         */
        private boolean restorePlacementFromProbeResult() {
            if (hasResolvedPlacement()) {
                return true;
            }
            SimulatedBuildingPlacement savedPlacement = extractPassedPlacement(
                    probeResultHolder == null ? null : probeResultHolder.tag());
            if (!hasCompletePlacement(savedPlacement)) {
                return false;
            }
            applyPlacement(savedPlacement);
            return true;
        }

        /**
         * Gives the same result as restorePlacementFromProbeResult, which checks for a resolved
         * placement first.
         */
        private boolean ensurePlacementResolved(ServerLevel level) {
            return hasResolvedPlacement() || restorePlacementFromProbeResult();
        }

        /**
         * Fails after more than 200 consecutive ticks without a status, so the 201st missing tick
         * fails. Progress is clamped to 0..1, and a failure flag wins over completion. Unfinished
         * tasks record BUILDING with live progress. A completed task then waits for client
         * lighting before recording MATERIALIZED, marking the grid key completed and removing the
         * region.
         */
        private void monitorTask(ServerLevel level, long now) {
            BuildingTaskManager tasks = BuildingTaskManager.get(level);
            BuildingTaskManager.BuildingTaskStatus status = tasks.getTaskStatus(buildingTaskId);
            if (status == null) {
                missingStatusTicks++;
                if (missingStatusTicks > 200) {
                    fail(level, "建造任务状态缺失", now);
                }
                return;
            }
            missingStatusTicks = 0;
            float progress = Mth.clamp(status.progress, 0.0F, 1.0F);
            if (status.failed) {
                fail(level, status.failureReason == null ? "建造任务失败" : status.failureReason, now);
                return;
            }
            if (!status.completed) {
                upsertSimulatedRecord(level, now, progress,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.BUILDING,
                        SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
                return;
            }

            // Set up once, on the first tick that sees the task completed; a section count still
            // zero falls back to the metadata estimate.
            if (!clientLightReadyWaitStarted) {
                clientLightReadyWaitStarted = true;
                if (clientLightSectionCount <= 0) {
                    clientLightSectionCount = estimateTemplateSectionCount(candidate.metadata());
                }
                if (flowTimings != null) {
                    flowTimings.endWorldTask();
                    flowTimings.beginClientReadyWait();
                    LOGGER.info(flowTimings.clientReadyWaitStartLine(
                            clientLightSectionCount,
                            clientLightReadyDelayTicks(clientLightSectionCount),
                            now));
                }
            }
            // While clients have not confirmed lighting, progress stays at 1.0 but the state is
            // still BUILDING.
            if (!waitForClientLightReady(level, now)) {
                upsertSimulatedRecord(level, now, 1.0F,
                        SimulatedBuildingStates.MaterializationState.HYW_GENERATING,
                        SimulatedBuildingStates.BuildState.BUILDING,
                        SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_CATCHING_UP);
                return;
            }
            if (flowTimings != null) {
                flowTimings.endClientReadyWait();
            }
            upsertSimulatedRecord(level, now, 1.0F,
                    SimulatedBuildingStates.MaterializationState.MATERIALIZED,
                    SimulatedBuildingStates.BuildState.COMPLETED,
                    SimulatedBuildingStates.ProgressAuthority.WORLD_TASK_LIVE);
            StructurePositionGenerationRegistry.get(level).markCompleted(gridKey, now);
            HYWGenerationRegionManager.get(level).remove(regionId);
            finished = true;
            success = true;
            logFlowTimings("COMPLETED", "", now);
        }

        /**
         * Sends the light-complete packet to each unacknowledged target online in this level, at
         * most once per 40 ticks; a first send happens at once because of the Long.MIN_VALUE
         * sentinel. Targets offline or in another level get no packet but still need an
         * acknowledgement.
         */
        private boolean waitForClientLightReady(ServerLevel level, long now) {
            trackClientLightReadyTargets(level);

            ChunkBounds bounds = ChunkBounds.of(candidate.visibilityChunks());
            /* Re-send the light-complete packet to players that have not acknowledged yet, at most every 40 ticks. */
            for (UUID playerId : clientLightReadyTargets) {
                if (clientLightReadyAcknowledgements.contains(playerId)) {
                    continue;
                }
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                if (player == null || player.serverLevel() != level) {
                    continue;
                }
                long lastSent = clientLightReadyLastSentTicks.getOrDefault(playerId, Long.MIN_VALUE);
                if (lastSent != Long.MIN_VALUE && now - lastSent < 40L) {
                    continue;
                }
                ServerPacketHandler.sendHywNaturalGenerationLightComplete(player,
                        new HywNaturalGenerationLightCompletePacket(level.dimension(), regionId,
                                bounds.minChunkX(), bounds.maxChunkX(),
                                bounds.minChunkZ(), bounds.maxChunkZ()));
                clientLightReadyLastSentTicks.put(playerId, now);
            }

            // Any missing acknowledgement restarts the delay, so it counts from the tick the last
            // acknowledgement was first seen complete.
            if (!clientLightReadyAcknowledgements.containsAll(clientLightReadyTargets)) {
                clientLightReadyDelayStartedAt = Long.MIN_VALUE;
                return false;
            }
            if (clientLightReadyDelayStartedAt == Long.MIN_VALUE) {
                clientLightReadyDelayStartedAt = now;
            }
            // For example, 250 sections give 0.6 times 250 over 100, or 1.5 seconds, which is 30
            // ticks; this returns true once 30 ticks have passed since the delay started.
            return now - clientLightReadyDelayStartedAt >= clientLightReadyDelayTicks(clientLightSectionCount);
        }

        /**
         * Adds every player in the level whose view window, view distance plus one chunks, reaches
         * the visibility chunks; players already listed stay listed.
         */
        private void trackClientLightReadyTargets(ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                ChunkPos center = FreecamViewTracker.getClientViewCenter(player);
                int radius = Math.max(0,
                        FreecamViewTracker.getClientViewDistance(player) + 1);
                if (distanceToCandidateWindow(center, radius, candidate.visibilityChunks()) >= 0) {
                    clientLightReadyTargets.add(player.getUUID());
                }
            }
        }

        /**
         * Acknowledgements that arrive before the wait starts, or from non-targets, are dropped.
         */
        private void acknowledgeClientLightReady(UUID playerId) {
            if (clientLightReadyWaitStarted && clientLightReadyTargets.contains(playerId)) {
                clientLightReadyAcknowledgements.add(playerId);
            }
        }

        /**
         * Counts 16-block sections per axis by rounding up, with at least one per axis; negative
         * sizes count as one. For example, a size of 40 by 20 by 33 gives 3 times 2 times 3, or 18
         * sections. Null metadata or size gives 0, and the product is capped at Integer.MAX_VALUE.
         */
        private static int estimateTemplateSectionCount(TemplateMetadata metadata) {
            BlockPos size = metadata == null ? null : metadata.getSize();
            if (size == null) {
                return 0;
            }
            long sectionsX = Math.max(1L, (Math.max(0, size.getX()) + 15L) / 16L);
            long sectionsY = Math.max(1L, (Math.max(0, size.getY()) + 15L) / 16L);
            long sectionsZ = Math.max(1L, (Math.max(0, size.getZ()) + 15L) / 16L);
            return (int) Math.min(Integer.MAX_VALUE, sectionsX * sectionsY * sectionsZ);
        }

        /* Extra wait after all acknowledgements: 0.6 seconds per 100 sections, in ticks. */
        private static long clientLightReadyDelayTicks(int sectionCount) {
            // For example, 18 sections give 0.108 seconds, so 2.16 ticks, rounded up to 3.
            double seconds = Math.max(0, sectionCount) * 0.6D / 100.0D;
            return (long) Math.ceil(seconds * 20.0D);
        }

        /**
         * Cancels pending work, discards the removed building's tasks, drops the region and marks
         * the grid key completed. If the terrain checkpoint fails, finished stays false and a
         * later tick repeats these steps through the durable-removal branch. Removal counts as
         * success.
         */
        private void finishRemoved(ServerLevel level, long now) {
            cancelAsyncProbe();
            cancelTemplateLoad();
            if (realBuildingId != null) {
                BuildingTaskManager.get(level).discardTasksForRemovedBuilding(
                        level, realBuildingId);
            }
            HYWGenerationRegionManager.get(level).remove(regionId);
            StructurePositionGenerationRegistry.get(level).markCompleted(gridKey, now);
            if (!checkpointTerrainDecision(level, now)) {
                return;
            }
            finished = true;
            success = true;
            logFlowTimings("WORLD_REMOVED", "", now);
        }

        /**
         * The reason is stored before anything else, so if this call does not finish the
         * generation, each later tick retries finishFailure through pendingFailure.
         */
        private void fail(ServerLevel level, String reason, long now) {
            pendingFailure = reason;
            cancelAsyncProbe();
            cancelTemplateLoad();
            finishFailure(level, reason, now);
        }
    }
}
