/*
 * Turns candidate structure positions on a block grid into tracked natural-generation jobs and
 * drives each job tick by tick. buildCandidate derives the chunk sets a position needs from its
 * template metadata, and ActiveGeneration.create records the job in three shared stores: the slot
 * registry keyed by grid key, the simulated-building registry keyed by a fresh simulation id, and
 * the region manager keyed by a per-cell region id. ActiveGeneration.recover rebuilds the same job
 * from those durable records after a reload. ActiveGeneration.tick then gates work through
 * StructurePreparationCoordinator and a wait for a nearby player before handing off to
 * tickPrepared.
 */
package minelio.hundred_years_war.main.generation;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.generation.group.StructureGroupConfig;
import minelio.hundred_years_war.main.generation.group.StructureGroupDefinition;
import minelio.hundred_years_war.main.generation.group.StructureGroupLayout;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.materialization.RegionPhase;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class NearbyStructureGenerationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);

    /**
     * Copies the tag when built and again on every read, so edits to the tag passed in or to any
     * returned tag never reach the stored copy.
     */
    private record CompoundTagHolder(CompoundTag tag) {
        private CompoundTagHolder {
            tag = tag == null ? null : tag.copy();
        }

        @Override
        public CompoundTag tag() {
            return tag == null ? null : tag.copy();
        }
    }

    /**
     * Returns null when the position is null, its template has no metadata, or
     * StructureGroupConfig.generates rejects the template. Otherwise it computes four chunk lists
     * from the position, rotation and metadata.
     */
    private static Candidate buildCandidate(long gridKey, StructurePosition position) {
        if (position == null) {
            return null;
        }
        TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(position.getTemplateId());
        if (metadata == null || !StructureGroupConfig.generates(metadata)) {
            return null;
        }

        // The anchor chunk is the chunk holding the structure's origin block, and it is kept on
        // the candidate.
        ChunkPos anchorChunk = new ChunkPos(position.getPosition());
        // Keyed by packed chunk long so duplicate coverage entries collapse, while the
        // LinkedHashSet keeps the helper's order.
        Set<Long> uniqueChunkKeys = new LinkedHashSet<>();
        for (ChunkPos chunkPos : StructurePlacementHelper.computeBoundingChunkCoverage(
                position.getPosition().getX(),
                position.getPosition().getZ(),
                position.getRotation(),
                metadata,
                null
        )) {
            if (chunkPos != null) {
                uniqueChunkKeys.add(chunkPos.toLong());
            }
        }
        // Falls back to the anchor chunk, so requiredChunks is never empty even if the coverage
        // helper yields nothing usable.
        if (uniqueChunkKeys.isEmpty()) {
            uniqueChunkKeys.add(anchorChunk.toLong());
        }
        List<ChunkPos> requiredChunks = new ArrayList<>(uniqueChunkKeys.size());
        for (long chunkKey : uniqueChunkKeys) {
            requiredChunks.add(new ChunkPos(chunkKey));
        }
        List<ChunkPos> occupiedChunks = StructurePlacementHelper.computeOccupiedChunkCoverage(
                position.getPosition().getX(),
                position.getPosition().getZ(),
                position.getRotation(),
                metadata
        );
        // An empty footprint falls back to the bounding coverage, so materialization below always
        // starts from at least one chunk.
        if (occupiedChunks.isEmpty()) {
            occupiedChunks = requiredChunks;
        }
        // Grouped anchors take visibility from the group layout. Lone templates widen their
        // required chunks by the template's terrain-transition padding.
        StructureGroupDefinition group = StructureGroupConfig.anchor(position.getTemplateId());
        List<ChunkPos> visibilityChunks = group == null
                ? StructurePlacementHelper.expandChunkCoverage(requiredChunks, metadata.getTerrainTransitionChunkPadding())
                : StructureGroupLayout.planningVisibilityChunks(group, position);
        // Materialization starts from the occupied footprint rather than the bounding coverage,
        // widened by the same padding.
        List<ChunkPos> materializationChunks = StructurePlacementHelper.expandChunkCoverage(occupiedChunks, metadata.getTerrainTransitionChunkPadding());
        // List.copyOf stores unmodifiable lists, so callers cannot change a candidate's chunk sets
        // after it is built.
        return new Candidate(
                gridKey,
                position,
                metadata,
                anchorChunk,
                List.copyOf(requiredChunks),
                List.copyOf(occupiedChunks),
                List.copyOf(materializationChunks),
                List.copyOf(visibilityChunks)
        );
    }

    /**
     * Finds the widest horizontal extent in blocks among generating templates and naturally
     * generating groups, then converts it to grid cells, rounding up and adding one cell. Example:
     * a widest extent of 40 blocks with a grid size of 32 gives (40 + 31) / 32 = 2, plus 1, for a
     * radius of 3.
     */
    private static int computeTriggerGridRadius() {
        // Starts at 16 blocks, so the radius is at least one cell's worth even if no template
        // qualifies.
        int maxHorizontalSize = 16;
        for (TemplateMetadata metadata : TemplateManager.getInstance().getAllMetadata()) {
            if (metadata == null || !StructureGroupConfig.generates(metadata) || metadata.getSize() == null) {
                continue;
            }
            int visibilityPadding = metadata.getTerrainTransitionChunkPadding();
            // A template's extent counts its larger horizontal side plus padding on both sides,
            // for example a 20 by 30 template with padding 2 gives 30 + 4 = 34.
            int visibilitySize = Math.max(metadata.getSize().getX(), metadata.getSize().getZ()) + visibilityPadding * 2;
            maxHorizontalSize = Math.max(maxHorizontalSize, visibilitySize);
        }
        for (StructureGroupDefinition definition : StructureGroupConfig.all()) {
            if (StructureGroupConfig.canGenerateNaturally(definition)) {
                maxHorizontalSize = Math.max(maxHorizontalSize, StructureGroupLayout.discoveryRadiusBlocks(definition));
            }
        }
        // Using at least 1 keeps the ceiling division below from dividing by zero or a negative
        // size.
        int gridSize = Math.max(1, StructureLocationGenerator.getGridSize());
        int computedRadius = Math.max(1, (maxHorizontalSize + gridSize - 1) / gridSize + 1);
        return clampTriggerGridRadius(computedRadius);
    }

    /**
     * Keeps the radius between 1 and 16 cells: 0 or 1 give 1, 5 stays 5, and 20 becomes 16.
     */
    static int clampTriggerGridRadius(int computedRadius) {
        if (computedRadius <= 1) {
            return 1;
        }

        return Math.min(computedRadius, 16);
    }

    /**
     * Maps a chunk to the grid cell holding its minimum corner block. floorDiv keeps negative
     * coordinates in the right cell: with grid size 32, chunk -1 starts at block -16 and lands in
     * cell -1, where plain division would give 0.
     */
    static long toTriggerGridKey(ChunkPos chunkPos) {
        int gridX = Math.floorDiv(chunkPos.getMinBlockX(), StructureLocationGenerator.getGridSize());
        int gridZ = Math.floorDiv(chunkPos.getMinBlockZ(), StructureLocationGenerator.getGridSize());
        // ChunkPos.asLong is used only to pack the two cell indices into one long; the values are
        // grid cells, not chunk coordinates.
        return ChunkPos.asLong(gridX, gridZ);
    }

    // Salts the grid coordinates so position keys stay distinct from trigger grid keys.
    private static long toPositionGridKey(int gridX, int gridZ) {
        return ChunkPos.asLong(gridX ^ 0x48595733, gridZ ^ 0x47524945);
    }

    /**
     * Builds a name-based UUID from the dimension id and the grid key, so the same cell in the
     * same dimension always maps to the same region id, including after a restart. A null level
     * falls back to the text "unknown".
     */
    public static UUID reservationRegionId(ServerLevel level, long gridKey) {
        String dimension = level == null ? "unknown" : level.dimension().location().toString();
        // Long.toUnsignedString writes negative grid keys as unsigned text, so each distinct key
        // still yields a distinct name.
        return UUID.nameUUIDFromBytes(("hyw_visibility_reservation:"
                + dimension + ":" + Long.toUnsignedString(gridKey)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * requiredChunks is the bounding coverage, occupiedChunks the footprint, materializationChunks
     * the padded footprint, and visibilityChunks the chunks recorded as hidden in the region
     * record.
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

    private record ChunkBounds(int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        /**
         * Takes the min and max chunk x and z over the non-null entries. Example: chunks (2,5) and
         * (-1,3) give x -1..2 and z 3..5. A null, empty or all-null collection yields (0,0,0,0),
         * which looks the same as a single chunk at the origin.
         */
        private static ChunkBounds of(Collection<ChunkPos> chunks) {
            int minChunkX = Integer.MAX_VALUE;
            int maxChunkX = Integer.MIN_VALUE;
            int minChunkZ = Integer.MAX_VALUE;
            int maxChunkZ = Integer.MIN_VALUE;
            if (chunks != null) {
                for (ChunkPos chunk : chunks) {
                    if (chunk == null) {
                        continue;
                    }
                    minChunkX = Math.min(minChunkX, chunk.x);
                    maxChunkX = Math.max(maxChunkX, chunk.x);
                    minChunkZ = Math.min(minChunkZ, chunk.z);
                    maxChunkZ = Math.max(maxChunkZ, chunk.z);
                }
            }
            return minChunkX == Integer.MAX_VALUE
                    ? new ChunkBounds(0, 0, 0, 0)
                    : new ChunkBounds(minChunkX, maxChunkX, minChunkZ, maxChunkZ);
        }
    }

    record RecoveredWorldDriverIdentity(
            UUID buildingId,
            UUID taskId,
            boolean conflicting
    ) {
    }

    /**
     * Merges the world-side ids stored on the three records, in the order simulation record, slot,
     * region. The first non-null value wins. All three records must be non-null, and the record's
     * dimension must be non-null.
     */
    static RecoveredWorldDriverIdentity recoverWorldDriverIdentity(
            StructurePositionGenerationRecord slot,
            SimulatedBuildingRecord record,
            HYWGenerationRegionRecord region
    ) {
        Set<UUID> buildings = new LinkedHashSet<>();
        Set<UUID> tasks = new LinkedHashSet<>();
        for (UUID id : new UUID[]{record.realBuildingId(), slot.realBuildingId(), region.realBuildingId()}) {
            if (id != null) buildings.add(id);
        }
        for (UUID id : new UUID[]{record.activeWorldTaskId(), slot.activeWorldTaskId(), region.activeWorldTaskId()}) {
            if (id != null) tasks.add(id);
        }
        // Reports a conflict when two different building ids or two different task ids appear,
        // when the slot's or region's simulation id differs from the record's, or when the
        // dimensions differ. A null simulation id on the slot or region is not a conflict.
        // Example: building ids A, A, B give the set {A, B}, so the result is conflicting, with A
        // returned.
        boolean conflicting = buildings.size() > 1
                || tasks.size() > 1
                || slot.simulationBuildingId() != null && !slot.simulationBuildingId().equals(record.simulationBuildingId())
                || region.simulationBuildingId() != null && !region.simulationBuildingId().equals(record.simulationBuildingId())
                || !record.dimension().equals(region.dimension());
        return new RecoveredWorldDriverIdentity(
                buildings.isEmpty() ? null : buildings.iterator().next(),
                tasks.isEmpty() ? null : tasks.iterator().next(),
                conflicting
        );
    }

    /**
     * Mutable state for one grid cell's generation, shared between creation or recovery and the
     * per-tick steps.
     */
    private static final class ActiveGeneration {
        private final long gridKey;
        private final Candidate candidate;
        /**
         * Starts null in both create and recover, so the template is obtained later.
         */
        private HywStructureTemplate template;
        private CompletableFuture<HywStructureTemplate> templateLoadFuture;
        private final UUID regionId;
        private final long createdAt;
        private UUID simulationBuildingId;
        private UUID realBuildingId;
        private UUID buildingTaskId;
        private boolean finished;
        private boolean missingWorldDriverLogged;
        private boolean worldDriverRecoveryConflict;
        private boolean waitForPlayerApproach;
        private boolean success;
        private int missingStatusTicks;
        private BlockPos entrancePos;
        private StructurePlacementHelper.PlacementBounds placementBounds;
        private CompoundTagHolder probeResultHolder;
        private SimulatedBuildingPlacement placementAwaitingRecertification;
        private CompletableFuture<AsyncProbeComputation> asyncProbeFuture;
        private CompletableFuture<BlockPos> naturalPositionFuture;
        private TerrainSamplingService.NaturalProbeSession terrainSession;
        private boolean terrainIdentityCheckpointed;
        private boolean terrainDecisionCheckpointed;
        private CompletableFuture<Void> terrainCleanup;
        /**
         * Long.MIN_VALUE is a starting value no real tick reaches.
         */
        private long terrainFailureLogTick = Long.MIN_VALUE;
        private String pendingFailure;
        private final FlowTimings flowTimings;
        private RegionPhase lastRegionPhase;
        private UUID lastRegionRealBuildingId;
        private UUID lastRegionBuildingTaskId;
        private boolean regionRecordDirty = true;
        private boolean clientLightReadyWaitStarted;
        private final Set<UUID> clientLightReadyTargets = new LinkedHashSet<>();
        private final Set<UUID> clientLightReadyAcknowledgements = new HashSet<>();
        private final Map<UUID, Long> clientLightReadyLastSentTicks = new HashMap<>();
        /**
         * Long.MIN_VALUE marks that no light-ready delay has started.
         */
        private long clientLightReadyDelayStartedAt = Long.MIN_VALUE;
        private int clientLightSectionCount;

        private ActiveGeneration(
                long gridKey,
                Candidate candidate,
                HywStructureTemplate template,
                UUID regionId,
                long createdAt,
                FlowTimings flowTimings
        ) {
            this.gridKey = gridKey;
            this.candidate = candidate;
            this.template = template;
            this.regionId = regionId;
            this.createdAt = createdAt;
            this.flowTimings = flowTimings;
        }

        /**
         * Writes in a fixed order: it marks the slot in progress under a new random simulation id,
         * then upserts the simulation record, then upserts the region record in PROBING_HIDDEN
         * with the visibility chunks as its hidden set. A null level or candidate returns null
         * before any store is touched. slotRegistry must be non-null.
         */
        static ActiveGeneration create(
                ServerLevel level,
                StructurePositionGenerationRegistry slotRegistry,
                Candidate candidate,
                UUID reservationRegionId,
                long now,
                boolean waitForPlayer
        ) {
            if (level == null || candidate == null) {
                return null;
            }

            // A supplied reservation id is reused so the region record matches an earlier
            // reservation. Otherwise the id is derived from the grid key the same way
            // reservationRegionId always does.
            UUID regionId = reservationRegionId == null
                    ? NearbyStructureGenerationManager.reservationRegionId(level, candidate.gridKey())
                    : reservationRegionId;
            UUID simulationBuildingId = UUID.randomUUID();
            slotRegistry.markInProgress(
                    candidate.gridKey(),
                    candidate.position(),
                    toChunkKeySet(candidate.requiredChunks()),
                    simulationBuildingId,
                    regionId,
                    now
            );
            // The same provisional placement goes into both the simulation record and the region
            // record, so the two agree until probing replaces it.
            SimulatedBuildingPlacement provisionalPlacement = buildProvisionalPlacement(
                    candidate.position().getPosition(),
                    candidate.anchorChunk(),
                    candidate.requiredChunks(),
                    candidate.materializationChunks(),
                    candidate.position().getRotation()
            );
            SimulatedBuildingRegistry.get(level).upsert(
                    NearbyStructureSimulationRecordFactory.createInitialRecord(
                            simulationBuildingId,
                            candidate.position().getTemplateId(),
                            level.dimension(),
                            provisionalPlacement,
                            now,
                            waitForPlayer
                    )
            );
            HYWGenerationRegionManager.get(level).upsert(new HYWGenerationRegionRecord(
                    regionId,
                    simulationBuildingId,
                    level.dimension(),
                    RegionPhase.PROBING_HIDDEN,
                    provisionalPlacement,
                    toChunkKeySet(candidate.visibilityChunks()),
                    1.0F,
                    null,
                    null,
                    now,
                    now
            ));
            // Timings are kept only when natural-generation logging is on; otherwise flowTimings
            // stays null.
            FlowTimings flowTimings = shouldLogNaturalGeneration()
                    ? FlowTimings.started(
                    candidate.position().getTemplateId(),
                    candidate.position().getPosition(),
                    level.dimension().location().toString(),
                    candidate.gridKey(),
                    candidate.requiredChunks().size(),
                    candidate.materializationChunks().size(),
                    candidate.visibilityChunks().size(),
                    now,
                    false
            )
                    : null;
            ActiveGeneration generation = new ActiveGeneration(
                    candidate.gridKey(),
                    candidate,
                    null,
                    regionId,
                    now,
                    flowTimings
            );
            // The simulation id is not a constructor argument, so it is assigned here. It must
            // match the id already written to the slot and the records.
            generation.simulationBuildingId = simulationBuildingId;
            generation.waitForPlayerApproach = waitForPlayer;
            generation.logFlowStart("START", now);
            return generation;
        }

        /**
         * Rebuilds a job from its three persisted records, returning null if any of them is
         * missing. Unlike create, it writes nothing to the stores.
         */
        static ActiveGeneration recover(
                StructurePositionGenerationRecord slotRecord,
                SimulatedBuildingRecord record,
                HYWGenerationRegionRecord regionRecord
        ) {
            if (slotRecord == null || record == null || regionRecord == null) {
                return null;
            }

            List<ChunkPos> requiredChunks = new ArrayList<>();
            // Chunk keys come from the slot's related chunks, or from the region's hidden chunks
            // when the slot has none, and finally from the placement's anchor chunk when both are
            // empty.
            Set<Long> chunkKeys = slotRecord.relatedChunks().isEmpty() ? regionRecord.hiddenChunks() : slotRecord.relatedChunks();
            for (long chunkKey : chunkKeys) {
                requiredChunks.add(new ChunkPos(chunkKey));
            }
            if (requiredChunks.isEmpty()) {
                requiredChunks.add(record.placement().anchorChunk());
            }
            TemplateMetadata metadata = TemplateManager.getInstance().getMetadata(record.templateId());
            Candidate rebuiltCandidate = buildCandidate(slotRecord.gridKey(), slotRecord.position());
            // A freshly rebuilt candidate is preferred. If the template no longer generates or has
            // no metadata, the fallback uses the recovered chunk list for all four coverage sets,
            // and its metadata may be null.
            Candidate candidate = rebuiltCandidate != null ? rebuiltCandidate : new Candidate(
                    slotRecord.gridKey(),
                    slotRecord.position(),
                    metadata,
                    record.placement().anchorChunk(),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks),
                    List.copyOf(requiredChunks)
            );
            FlowTimings flowTimings = shouldLogNaturalGeneration()
                    ? FlowTimings.started(
                    record.templateId(),
                    record.placement().entrancePos(),
                    record.dimension().location().toString(),
                    slotRecord.gridKey(),
                    candidate.requiredChunks().size(),
                    candidate.materializationChunks().size(),
                    candidate.visibilityChunks().size(),
                    slotRecord.createdAt(),
                    true
            )
                    : null;
            ActiveGeneration generation = new ActiveGeneration(
                    slotRecord.gridKey(),
                    candidate,
                    null,
                    regionRecord.regionId(),
                    slotRecord.createdAt(),
                    flowTimings
            );
            generation.logFlowStart("RECOVERED", slotRecord.createdAt());
            generation.simulationBuildingId = record.simulationBuildingId();
            // Player-wait is restored from the durable materialization state rather than from any
            // stored flag.
            generation.waitForPlayerApproach = record.materializationState()
                    == SimulatedBuildingStates.MaterializationState.WAITING_PLAYER_TRIGGER;
            RecoveredWorldDriverIdentity driver = recoverWorldDriverIdentity(
                    slotRecord, record, regionRecord);
            generation.realBuildingId = driver.buildingId();
            generation.buildingTaskId = driver.taskId();
            generation.worldDriverRecoveryConflict = driver.conflicting();
            // A conflict leaves preparing false in tick, so tick still runs tickPrepared but takes
            // no coordinator permit, and the finally block releases the region.
            if (driver.conflicting()) {
                LOGGER.warn(
                        "Natural building recovery paused due to conflicting durable world identities: simulation={} | slot={} | region={}",
                        record.simulationBuildingId(), slotRecord.gridKey(), regionRecord.regionId()
                );
            }
            CompoundTag lastProbeResult = record.lastProbeResult();
            if (lastProbeResult != null) {
                generation.probeResultHolder = new CompoundTagHolder(lastProbeResult);
            }
            // Either recovered id alone means world work had already begun.
            boolean worldStarted = generation.realBuildingId != null || generation.buildingTaskId != null;
            // After a passed probe, or once world work has begun, the stored placement is applied
            // again. Before world work begins, the certificate must be current, must authorize
            // this template, and must name this exact placement. Otherwise the placement is held
            // for recertification. Once world work has begun, these checks are skipped.
            if (record.probeState() == SimulatedBuildingStates.ProbeState.PROBE_PASSED || worldStarted) {
                generation.applyPlacement(record.placement());
                ProbeResult certificate = ProbeResult.load(lastProbeResult);
                if (!worldStarted && (!ProbeResult.isCurrentCertificate(lastProbeResult)
                        || !certificate.authorizesNaturalPlacement(record.templateId())
                        || !record.placement().equals(certificate.placement()))) {
                    generation.placementAwaitingRecertification = record.placement();
                } else if (flowTimings != null) {
                    flowTimings.markProbePassed();
                }
            }
            return generation;
        }

        /**
         * preparing means the job is unfinished, conflict-free and has no world task or building
         * yet. A preparing job must win a coordinator permit each tick before tickPrepared runs.
         * Jobs that are not preparing skip the permit and go straight to tickPrepared.
         */
        void tick(ServerLevel level, long now, StructureProbeManager structureProbeManager) {
            boolean preparing = !finished && !worldDriverRecoveryConflict
                    && buildingTaskId == null && realBuildingId == null;
            // A certified placement waits here until a player comes near.
            if (preparing && hasResolvedPlacement() && placementAwaitingRecertification == null
                    && waitForPlayerApproach && !activateForNearbyPlayer(level, now)) {
                // The waiting phase is written to the region record only when
                // checkpointTerrainDecision returns true.
                if (checkpointTerrainDecision(level, now)) {
                    upsertRegionRecord(level, now, RegionPhase.CERTIFIED_WAITING);
                }
                // A waiting job gives up its permit every tick, so it never holds a preparation
                // slot while no player is near.
                StructurePreparationCoordinator.release(level, regionId);
                return;
            }
            if (preparing && !StructurePreparationCoordinator.tryAcquire(level, regionId)) {
                return;
            }
            try {
                tickPrepared(level, now, structureProbeManager);
            } finally {
                // Because && binds tighter than ||, the last three conditions form one case: a
                // certified placement that waits for a player. A preparing job that is still
                // probing keeps its permit across ticks. The permit is released once the job
                // finishes, conflicts, starts world work, or reaches that waiting state.
                if (finished || worldDriverRecoveryConflict || buildingTaskId != null
                        || realBuildingId != null
                        || hasResolvedPlacement() && placementAwaitingRecertification == null
                        && waitForPlayerApproach) {
                    StructurePreparationCoordinator.release(level, regionId);
                }
            }
        }

    }
}
