/*
 * Drives structure generation for one server level each tick, keeping in-memory work in step with
 * the persisted slot, simulated-building and region registries. Each tick reconciles building
 * lifecycles, then, on generation levels only, rebuilds discovery caches when the template index
 * revision changes and runs throttled maintenance. That maintenance prunes finished slots and
 * re-creates an ActiveGeneration for every IN_PROGRESS slot that no structure group owns. It then
 * advances active generations, retiring finished ones and revealing their regions. Slot records
 * keyed by grid key are the shared source of truth, and the grid- and chunk-keyed caches below are
 * always wiped together.
 */
package minelio.hundred_years_war.main.generation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.chunk.ChunkVisibilityManager;
import minelio.hundred_years_war.main.chunk.HywChunkManager;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.NaturalTerrainCaptureService;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.network.ServerPacketHandler;
import minelio.hundred_years_war.main.network.packets.StructureAttemptDebugPacket;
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
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);
    /**
     * Maintenance runs at most once per this many game ticks once the first recovery pass has
     * happened.
     */
    private static final int RUNTIME_MAINTENANCE_INTERVAL_TICKS = 20;
    /**
     * IN_PROGRESS slots being worked on in memory, keyed by grid key; insertion order fixes the
     * order in which they are ticked.
     */
    private final Map<Long, ActiveGeneration> activeGenerations = new LinkedHashMap<>();
    private final Map<UUID, Long> playerProbeGenerationKeys = new LinkedHashMap<>();
    private final Map<Long, Candidate> candidateCache = new LinkedHashMap<>();
    private final Set<Long> missingCandidateGridKeys = new LinkedHashSet<>();
    private final Map<Long, Set<Long>> candidateGridKeysByChunkKey = new LinkedHashMap<>();
    private final Set<Long> resolvedTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> scannedTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> acceptedCandidateGridKeys = new LinkedHashSet<>();
    private final Map<Long, Boolean> candidateBiomeEligibility = new LinkedHashMap<>();
    private final Set<Long> candidateBiomeScanFailures = new HashSet<>();
    private final Map<Long, Boolean> candidateNaturalEligibility = new LinkedHashMap<>();
    private final Set<Long> candidateEligibilityScanFailures = new HashSet<>();
    /**
     * The only concurrent map among these caches; it is emptied when it grows past its size limit
     * or when the runtime is rebuilt.
     */
    private final Map<Long, Optional<ResourceLocation>> biomeIdByChunkKey = new ConcurrentHashMap<>();
    private final Set<Long> pendingFullTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> pendingEligibilityTriggerGridKeys = new LinkedHashSet<>();
    private final Set<Long> naturalTriggerChunkKeys = new LinkedHashSet<>();
    private final Set<UUID> structureAttemptDebugViewers = new LinkedHashSet<>();
    /**
     * Registry revision last pushed to debug viewers; the minimum value never equals a real
     * revision read later, so the first sync after a viewer joins sends.
     */
    private long lastStructureAttemptDebugRevision = Long.MIN_VALUE;
    private final Map<Long, UUID> reservationRegionIds = new LinkedHashMap<>();
    private final StructureProbeManager structureProbeManager = new StructureProbeManager();
    private StructurePositionResolver positionResolver;
    /**
     * Stays -1 until ensureRuntime computes it alongside a new resolver.
     */
    private int triggerGridRadius = -1;
    /**
     * Paired with positionResolver: a mismatch with the template manager's current revision forces
     * a full discovery rebuild.
     */
    private long templateIndexRevision = Long.MIN_VALUE;
    /**
     * False until the first maintenance pass, so that pass runs regardless of the tick interval.
     */
    private boolean runtimeRecovered;
    private long lastMaintenanceTick = Long.MIN_VALUE;
    /**
     * In-flight request for the terrain-capture operations still pending; kept across passes until
     * it completes normally.
     */
    private CompletableFuture<Set<UUID>> pendingTerrainCleanupSnapshot;

    /**
     * Order matters: the runtime is rebuilt before anything reads the caches, and maintenance
     * recovers persisted generations before tickActiveGenerations so they advance in the same
     * tick. BuildingLifecycle.reconcile runs for every level, even those outside the generation
     * scope.
     */
    public void tick(ServerLevel level) {
        BuildingLifecycle.reconcile(level);
        if (!GenerationScope.isGenerationLevel(level)) {
            return;
        }
        ensureRuntime(level);
        StructureGroupManager.get(level).tick(level);
        HywChunkManager.get(level).tickGenerationRegionTickets();
        runRuntimeMaintenance(level, level.getGameTime());
        // Full trigger requests queued since the last tick are demoted to the eligibility queue,
        // so each one is retried through the eligibility path on this tick's scan.
        pendingEligibilityTriggerGridKeys.addAll(pendingFullTriggerGridKeys);
        pendingFullTriggerGridKeys.clear();
        retryPendingDiscoveryScans(level);
        schedulePlayerPrioritizedGenerations(level, level.getGameTime());
        tickActiveGenerations(level);
        tickLocateSearches(level);
        syncStructureAttemptDebugViewers(level);
    }

    /**
     * Sends snapshots only when the slot registry revision has moved since the last send, so idle
     * ticks cost one revision read and a player scan.
     */
    private void syncStructureAttemptDebugViewers(ServerLevel level) {
        if (level == null || structureAttemptDebugViewers.isEmpty()) {
            return;
        }
        StructurePositionGenerationRegistry registry = StructurePositionGenerationRegistry.get(level);
        long revision = registry.getRevision();
        // Only players in this level count, so a viewer who changes dimension is dropped as well.
        Set<UUID> online = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            online.add(player.getUUID());
        }
        // Viewers who left the level stop receiving debug snapshots.
        structureAttemptDebugViewers.retainAll(online);
        if (structureAttemptDebugViewers.isEmpty() || revision == lastStructureAttemptDebugRevision) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (structureAttemptDebugViewers.contains(player.getUUID())) {
                sendStructureAttemptDebug(player, true);
            }
        }
        // Recorded only after every remaining viewer has been sent the new revision.
        lastStructureAttemptDebugRevision = revision;
    }

    /**
     * With enabled false an empty attempt list is sent, which lets the client clear its overlay
     * without building a snapshot.
     */
    private void sendStructureAttemptDebug(ServerPlayer player, boolean enabled) {
        List<StructureAttemptDebugPacket.AttemptBounds> attempts = enabled
                ? buildStructureAttemptDebugSnapshot(player.serverLevel())
                : List.of();
        ServerPacketHandler.sendStructureAttemptDebug(player, new StructureAttemptDebugPacket(
                enabled,
                player.serverLevel().dimension().location(),
                attempts));
        // Also advances the shared revision, so the next sync loop does not resend the same state
        // to this player.
        if (enabled) {
            lastStructureAttemptDebugRevision = StructurePositionGenerationRegistry.get(player.serverLevel()).getRevision();
        }
    }

    /**
     * Builds one bounds entry per slot record that has usable bounds from any source; records with
     * none are left out instead of sent as empty boxes.
     */
    private static List<StructureAttemptDebugPacket.AttemptBounds> buildStructureAttemptDebugSnapshot(ServerLevel level) {
        List<StructureAttemptDebugPacket.AttemptBounds> attempts = new ArrayList<>();
        SimulatedBuildingRegistry simulatedRegistry = SimulatedBuildingRegistry.get(level);
        PlacedBuildingRegistry placedRegistry = PlacedBuildingRegistry.get(level);
        for (StructurePositionGenerationRecord record : StructurePositionGenerationRegistry.get(level).getAllRecords()) {
            if (record == null) {
                continue;
            }
            // Prefer the real building's bounds, then a passed simulation, then the attempted placement.
            StructurePlacementHelper.PlacementBounds placement = null;
            if (record.realBuildingId() != null) {
                PlacedBuilding building = placedRegistry.getBuilding(record.realBuildingId());
                if (building != null) {
                    placement = new StructurePlacementHelper.PlacementBounds(building.getMinPos(), building.getMaxPos());
                }
            }
            if (placement == null && record.simulationBuildingId() != null) {
                SimulatedBuildingRecord simulated = simulatedRegistry.get(record.simulationBuildingId());
                // A simulation counts only after its probe passed; failed or pending probes fall
                // through to the attempted placement.
                if (simulated != null
                        && simulated.placement() != null
                        && simulated.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED) {
                    placement = new StructurePlacementHelper.PlacementBounds(simulated.placement().minPos(),
                            simulated.placement().maxPos());
                }
            }
            if (placement == null && hasCompletePlacement(record.attemptedPlacement())) {
                placement = new StructurePlacementHelper.PlacementBounds(record.attemptedPlacement().minPos(),
                        record.attemptedPlacement().maxPos());
            }
            if (placement == null) {
                continue;
            }
            BlockPos min = placement.minPos();
            BlockPos max = placement.maxPos();
            // The packet takes X range, then Z range, then Y range, not X/Y/Z order.
            attempts.add(new StructureAttemptDebugPacket.AttemptBounds(min.getX(), max.getX(), min.getZ(), max.getZ(),
                    min.getY(), max.getY()));
        }
        return attempts;
    }

    /**
     * Returns how many IN_PROGRESS slots were marked failed; slots owned by a structure group are
     * left untouched and not counted. Every active generation is still cancelled and released, and
     * the registries are not checkpointed here.
     */
    public int clearAllGenerationStateForDebug(ServerLevel level, long now) {
        if (level == null) {
            return 0;
        }
        cancelLocateSearches();
        int clearedSlots = 0;
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);
        for (StructurePositionGenerationRecord record : slotRegistry.getAllRecords()) {
            if (record == null || record.state() != StructurePositionGenerationState.IN_PROGRESS) {
                continue;
            }
            if (StructureGroupManager.get(level).ownsGrid(record.gridKey())) {
                continue;
            }
            if (record.regionId() != null) {
                regionManager.remove(record.regionId());
            }
            if (record.simulationBuildingId() != null) {
                simulatedBuildingRegistry.remove(record.simulationBuildingId());
            }
            // Marking the slot terminal first means the pruneTerminalSlotState call below treats
            // it as finished and can queue terrain cleanup for its region.
            slotRegistry.markFailedPermanent(record.gridKey(),
                    "debug_clear",
                    now);
            clearedSlots++;
        }
        for (ActiveGeneration generation : activeGenerations.values()) {
            generation.cancelPendingWork();
            // Releases the preparation claim on the generation's region so that region can be
            // prepared again later.
            StructurePreparationCoordinator.release(level, generation.regionId);
        }
        activeGenerations.clear();
        pruneTerminalSlotState(level);
        playerProbeGenerationKeys.clear();
        return clearedSlots;
    }

    /**
     * Rebuilds the discovery runtime on the first tick (no resolver yet) or whenever the template
     * index revision changes. Active generations and the pending full-trigger queue survive the
     * rebuild; every discovery cache and reservation map is emptied.
     */
    private void ensureRuntime(ServerLevel level) {
        long currentRevision = TemplateManager.getInstance().getTemplateIndexRevision();
        if (positionResolver == null || templateIndexRevision != currentRevision) {
            // Locate searches are cancelled only when a previous resolver exists to have started
            // them.
            if (positionResolver != null) {
                cancelLocateSearches();
            }
            cancelDiscoveryScans();
            // Reservations are cleared before the maps that track them, and obstacle sources are
            // flagged only after the rebuild if clearing actually changed visibility.
            boolean visibilityChanged = clearDiscoveryReservations(level);
            positionResolver = new StructurePositionResolver(level);
            triggerGridRadius = computeTriggerGridRadius();
            candidateCache.clear();
            missingCandidateGridKeys.clear();
            candidateGridKeysByChunkKey.clear();
            resolvedTriggerGridKeys.clear();
            scannedTriggerGridKeys.clear();
            acceptedCandidateGridKeys.clear();
            candidateBiomeEligibility.clear();
            candidateBiomeScanFailures.clear();
            candidateNaturalEligibility.clear();
            candidateEligibilityScanFailures.clear();
            biomeIdByChunkKey.clear();
            pendingEligibilityTriggerGridKeys.clear();
            naturalTriggerChunkKeys.clear();
            reservationRegionIds.clear();
            playerProbeGenerationKeys.clear();
            templateIndexRevision = currentRevision;
            if (visibilityChanged) {
                ChunkVisibilityManager.get(level).markObstacleSourcesChanged();
            }
        }
    }

    private void runRuntimeMaintenance(ServerLevel level, long now) {
        if (level == null) {
            return;
        }
        // Example: with lastMaintenanceTick 100, tick 119 is skipped (19 < 20) and tick 120 runs.
        if (runtimeRecovered && now - lastMaintenanceTick < RUNTIME_MAINTENANCE_INTERVAL_TICKS) {
            return;
        }
        // Pruning runs before recovery so slots that just turned terminal give up their regions
        // before live work is rebuilt.
        pruneTerminalSlotState(level);
        recoverActiveGenerations(level, now);
        runtimeRecovered = true;
        lastMaintenanceTick = now;
    }

    /**
     * Re-creates in-memory generations for persisted IN_PROGRESS slots, skipping group-owned grids
     * and those already active. Each slot ends up completed, permanently failed, or added to
     * activeGenerations, except a world-removed building that is not yet durably removed, which
     * stays IN_PROGRESS and is checked again next pass.
     */
    private void recoverActiveGenerations(ServerLevel level, long now) {
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        for (StructurePositionGenerationRecord slotRecord : slotRegistry.getAllRecords()) {
            if (slotRecord == null
                    || slotRecord.state() != StructurePositionGenerationState.IN_PROGRESS
                    || StructureGroupManager.get(level).ownsGrid(slotRecord.gridKey())
                    || activeGenerations.containsKey(slotRecord.gridKey())) {
                continue;
            }
            if (simulatedBuildingRegistry.worldRemoved(slotRecord.simulationBuildingId(), slotRecord.realBuildingId())) {
                // Only a durable removal completes the slot and reveals its hidden region; until
                // then nothing is changed.
                if (simulatedBuildingRegistry.durablyRemoved(slotRecord.simulationBuildingId(), slotRecord.realBuildingId())) {
                    if (slotRecord.regionId() != null) {
                        regionManager.remove(slotRecord.regionId());
                        ChunkVisibilityManager.get(level).showRegion(slotRecord.regionId());
                    }
                    slotRegistry.markCompleted(slotRecord.gridKey(), now);
                }
                continue;
            }
            SimulatedBuildingRecord simulatedRecord = slotRecord.simulationBuildingId() == null
                    ? null
                    : simulatedBuildingRegistry.get(slotRecord.simulationBuildingId());
            if (simulatedRecord == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "缺少模拟建筑记录", now);
                continue;
            }
            // Once materialized or fully built there is nothing left to drive, so the slot
            // completes without an active generation.
            if (simulatedRecord.materializationState() == SimulatedBuildingStates.MaterializationState.MATERIALIZED
                    || simulatedRecord.buildState() == SimulatedBuildingStates.BuildState.COMPLETED) {
                slotRegistry.markCompleted(slotRecord.gridKey(), now);
                continue;
            }

            HYWGenerationRegionRecord regionRecord = ensureRecoverableRegion(level, slotRecord, simulatedRecord, now);
            if (regionRecord == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "缺少 HYW 区域记录", now);
                continue;
            }
            // recover can still reject the combination of slot, simulation and region, and that
            // also ends the slot as a permanent failure.
            ActiveGeneration recovered = ActiveGeneration.recover(slotRecord, simulatedRecord, regionRecord);
            if (recovered == null) {
                failRecovery(level, slotRegistry, regionManager, simulatedBuildingRegistry, slotRecord, "无法恢复活动生成", now);
                continue;
            }
            activeGenerations.put(slotRecord.gridKey(), recovered);
        }
    }

    /**
     * Per-region future from finishOperation; an exceptionally completed entry lets a later prune
     * pass queue the same operation again.
     */
    private final Map<UUID, CompletableFuture<Void>> terminalTerrainCleanup = new HashMap<>();

    /**
     * For every non-IN_PROGRESS slot this removes its region and, for permanent failures, its
     * simulated building. Regions still listed as pending terrain-capture operations are queued
     * for finishing. Those cleanups start only after all three registries checkpoint.
     */
    private void pruneTerminalSlotState(ServerLevel level) {
        StructurePositionGenerationRegistry slotRegistry = StructurePositionGenerationRegistry.get(level);
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);

        // The pending-operation snapshot is fetched asynchronously and only consumed once it has completed normally.
        if (pendingTerrainCleanupSnapshot == null) {
            pendingTerrainCleanupSnapshot = NaturalTerrainCaptureService.pendingOperations(level);
        }
        // Until the snapshot has completed normally the set stays empty, so no cleanup is queued
        // this pass although region removal still proceeds.
        Set<UUID> pendingOperations = Set.of();
        if (pendingTerrainCleanupSnapshot.isDone() && !pendingTerrainCleanupSnapshot.isCompletedExceptionally()) {
            pendingOperations = pendingTerrainCleanupSnapshot.getNow(Set.of());
            pendingTerrainCleanupSnapshot = null;
        }
        List<UUID> cleanup = new ArrayList<>();

        for (StructurePositionGenerationRecord slotRecord : slotRegistry.getAllRecords()) {
            if (slotRecord == null || slotRecord.state() == StructurePositionGenerationState.IN_PROGRESS) {
                continue;
            }
            UUID operation = slotRecord.regionId();
            if (operation != null) {
                regionManager.remove(operation);
                CompletableFuture<Void> previous = terminalTerrainCleanup.get(operation);
                // Example: a pending operation with no future, or one whose earlier finish failed,
                // is queued; one with a running or successful future is not.
                if (pendingOperations.contains(operation) && (previous == null || previous.isCompletedExceptionally())) {
                    cleanup.add(operation);
                }
            }
            if (slotRecord.state() == StructurePositionGenerationState.FAILED_PERMANENT
                    && slotRecord.simulationBuildingId() != null) {
                simulatedBuildingRegistry.remove(slotRecord.simulationBuildingId());
            }
        }
        // With nothing to finish, no checkpoint is written.
        if (cleanup.isEmpty()) {
            return;
        }
        // The removals are checkpointed first so they are durable before terrain inputs are
        // released; if any checkpoint throws, no operation is finished and each remains pending
        // for the next pass.
        try {
            slotRegistry.checkpoint(level);
            simulatedBuildingRegistry.checkpoint(level);
            regionManager.checkpoint(level);
            for (UUID operation : cleanup) {
                CompletableFuture<Void> future = NaturalTerrainCaptureService.finishOperation(level, operation);
                terminalTerrainCleanup.put(operation, future);
                // Failures are only logged; the failed future stays in the map, which re-qualifies
                // the operation when it next appears as pending.
                future.whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        LOGGER.warn("Terminal terrain operation {} retains its inputs for retry", operation, failure);
                    }
                });
            }
        } catch (RuntimeException failure) {
            LOGGER.warn("Terminal terrain inputs retained because their checkpoint failed", failure);
        }
    }

    /**
     * Returns the slot's stored region if it still exists, otherwise rebuilds one from the slot
     * and simulation and upserts it. The caller treats a null result as a recovery failure.
     */
    private HYWGenerationRegionRecord ensureRecoverableRegion(ServerLevel level,
                                                              StructurePositionGenerationRecord slotRecord,
                                                              SimulatedBuildingRecord simulatedRecord,
                                                              long now) {
        HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
        if (slotRecord.regionId() != null) {
            HYWGenerationRegionRecord existing = regionManager.get(slotRecord.regionId());
            if (existing != null) {
                return existing;
            }
        }

        // Chunk sets come from the recomputed candidate when one can be built. Without one they
        // fall back to the slot's related chunks, then the placement's required chunks.
        Candidate deterministicCandidate = buildCandidate(slotRecord.gridKey(), slotRecord.position());
        Set<Long> hiddenChunks = deterministicCandidate == null
                ? (slotRecord.relatedChunks().isEmpty() ? simulatedRecord.placement().requiredChunks() : slotRecord.relatedChunks())
                : toChunkKeySet(deterministicCandidate.visibilityChunks());
        // Last fallback: a region always hides at least its anchor chunk.
        if (hiddenChunks.isEmpty()) {
            hiddenChunks = Set.of(simulatedRecord.placement().anchorChunk().toLong());
        }
        RegionPhase phase;
        // With no world task and no real building the region is still before building: a building
        // waiting for player trigger is CERTIFIED_WAITING only if a passed locate position exists,
        // otherwise PROBING_HIDDEN; other buildings are WAITING_FULL after a passed probe, else
        // PROBING_HIDDEN. Any task or real building means CATCHING_UP.
        if (simulatedRecord.activeWorldTaskId() == null && simulatedRecord.realBuildingId() == null) {
            if (simulatedRecord.materializationState() == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER) {
                phase = passedLocatePosition(slotRecord, simulatedRecord, simulatedRecord.templateId()) == null
                        ? RegionPhase.PROBING_HIDDEN : RegionPhase.CERTIFIED_WAITING;
            } else {
                phase = simulatedRecord.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED
                        ? RegionPhase.WAITING_FULL : RegionPhase.PROBING_HIDDEN;
            }
        } else {
            phase = RegionPhase.CATCHING_UP;
        }
        // Reusing the slot's region id keeps the slot's reference valid; a fresh random id is used
        // only when the slot never had one.
        UUID regionId = slotRecord.regionId() == null ? UUID.randomUUID() : slotRecord.regionId();
        SimulatedBuildingPlacement savedPlacement = simulatedRecord.placement();
        // A recomputed candidate replaces only the materialization chunk set; entrance, rotation,
        // bounds and anchor keep their saved values.
        SimulatedBuildingPlacement recoveredPlacement = deterministicCandidate == null
                ? savedPlacement
                : new SimulatedBuildingPlacement(
                savedPlacement.entrancePos(),
                savedPlacement.rotation(),
                savedPlacement.minPos(),
                savedPlacement.maxPos(),
                savedPlacement.anchorChunk(),
                toChunkKeySet(deterministicCandidate.materializationChunks()));
        HYWGenerationRegionRecord rebuilt = new HYWGenerationRegionRecord(
                regionId,
                slotRecord.simulationBuildingId(),
                level.dimension(),
                phase,
                recoveredPlacement,
                hiddenChunks,
                1.0f,
                simulatedRecord.realBuildingId(),
                simulatedRecord.activeWorldTaskId(),
                slotRecord.createdAt(),
                now);
        regionManager.upsert(rebuilt);
        // Reads back what the manager stored rather than returning the built record.
        return regionManager.get(regionId);
    }

    /**
     * Drops the slot's region and simulated building, then marks the grid permanently failed with
     * the given reason behind a fixed prefix.
     */
    private void failRecovery(ServerLevel level,
                              StructurePositionGenerationRegistry slotRegistry,
                              HYWGenerationRegionManager regionManager,
                              SimulatedBuildingRegistry simulatedBuildingRegistry,
                              StructurePositionGenerationRecord slotRecord,
                              String reason,
                              long now) {
        if (slotRecord.regionId() != null) {
            regionManager.remove(slotRecord.regionId());
        }
        if (slotRecord.simulationBuildingId() != null) {
            simulatedBuildingRegistry.remove(slotRecord.simulationBuildingId());
        }
        slotRegistry.markFailedPermanent(slotRecord.gridKey(), "恢复失败: " + reason, now);
    }

    /**
     * Finished keys are collected while ticking and removed afterwards, since removing during the
     * entry iteration would break it.
     */
    private void tickActiveGenerations(ServerLevel level) {
        if (activeGenerations.isEmpty()) {
            return;
        }

        long now = level.getGameTime();
        List<Long> finishedKeys = new ArrayList<>();
        for (Map.Entry<Long, ActiveGeneration> entry : activeGenerations.entrySet()) {
            ActiveGeneration generation = entry.getValue();
            generation.tick(level, now, structureProbeManager);
            if (generation.isFinished()) {
                finishedKeys.add(entry.getKey());
            }
        }

        ChunkVisibilityManager visibilityManager = ChunkVisibilityManager.get(level);
        for (Long gridKey : finishedKeys) {
            ActiveGeneration finishedGeneration = activeGenerations.remove(gridKey);
            // The candidate index for the grid is dropped even if the map no longer held a
            // generation for it.
            unindexCandidate(level, gridKey);
            if (finishedGeneration != null) {
                // Revealing is deferred, and obstacle sources are flagged once per tick rather
                // than once per finished generation.
                visibilityManager.showRegionDeferred(finishedGeneration.regionId);
            }
        }
        if (!finishedKeys.isEmpty()) {
            visibilityManager.markObstacleSourcesChanged();
        }
    }

    /**
     * Size caps: the biome map is emptied above 262,144 entries, and candidate trimming starts
     * when either the candidate cache or the missing set exceeds 16,384, for example 16,385
     * candidates with an empty missing set.
     */
    private void trimDiscoveryCaches(ServerLevel level) {
        if (biomeIdByChunkKey.size() > 262_144) {
            biomeIdByChunkKey.clear();
        }
        if (candidateCache.size() <= 16_384 && missingCandidateGridKeys.size() <= 16_384) {
            return;
        }
        missingCandidateGridKeys.clear();
        // Candidates still reserved, accepted or under active generation are kept.
        candidateCache.entrySet().removeIf(entry -> !reservationRegionIds.containsKey(entry.getKey())
                && !acceptedCandidateGridKeys.contains(entry.getKey())
                && !activeGenerations.containsKey(entry.getKey()));
        // The biome map is emptied again on this path even when it was below its own limit.
        biomeIdByChunkKey.clear();
    }

    /**
     * Resolved placement for one grid slot; visibilityChunks supply a recovered region's hidden
     * chunks and materializationChunks its placement chunk set.
     */
    private record Candidate(long gridKey, StructurePosition position, TemplateMetadata metadata, ChunkPos anchorChunk,
                             List<ChunkPos> requiredChunks, List<ChunkPos> occupiedChunks,
                             List<ChunkPos> materializationChunks, List<ChunkPos> visibilityChunks) {
    }
}
