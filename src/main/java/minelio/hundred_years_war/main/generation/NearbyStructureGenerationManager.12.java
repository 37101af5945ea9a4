/*
 * Holds the per-candidate state and static helpers for placing a generated structure near existing
 * content. ActiveGeneration carries one candidate through an attempt, and its mutable template,
 * entrance, bounds and probe-result fields are filled in as the flow advances. buildPlacement
 * turns those fields into a SimulatedBuildingPlacement, falling back step by step when some are
 * still missing. Other helpers check that the required chunks are loaded and not already claimed
 * by structure groups, placed buildings, simulated buildings or active generation regions. Two
 * records carry probe outcomes, and the file-level helpers build chunk key sets, format grid keys
 * and unwrap async failures for logging.
 */
package minelio.hundred_years_war.main.generation;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import minelio.hundred_years_war.main.generation.group.StructureGroupManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionManager;
import minelio.hundred_years_war.main.generation.materialization.HYWGenerationRegionRecord;
import minelio.hundred_years_war.main.generation.probe.ProbeContext;
import minelio.hundred_years_war.main.generation.probe.ProbeResult;
import minelio.hundred_years_war.main.generation.probe.StructureProbeManager;
import minelio.hundred_years_war.main.generation.probe.TerrainSamplingService;
import minelio.hundred_years_war.main.generation.probe.VanillaStructureConflictService;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRegistry;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuildingRegistry;

public final class NearbyStructureGenerationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NearbyStructureGenerationManager.class);

    /**
     * State for one generation attempt; only candidate and flowTimings are fixed, and the other
     * fields stay null or false until the flow fills them, which buildPlacement must tolerate.
     */
    private static final class ActiveGeneration {
        private final Candidate candidate;
        private HywStructureTemplate template;
        private boolean success;
        private BlockPos entrancePos;
        private StructurePlacementHelper.PlacementBounds placementBounds;
        private CompoundTagHolder probeResultHolder;
        private final FlowTimings flowTimings;

        /**
         * Does nothing when no timings were collected; a null or empty reason adds no suffix,
         * while "blocked" appends " | reason=blocked" to the summary line before the phase and
         * probe lines.
         */
        private void logFlowTimings(String outcome, String reason, long now) {
            if (this.flowTimings == null) return;
            String safeReason = reason == null || reason.isEmpty() ? "" : " | reason=" + reason;
            LOGGER.info(this.flowTimings.summaryLine(outcome, safeReason, now));
            LOGGER.info(this.flowTimings.phaseLine());
            LOGGER.info(this.flowTimings.probeLine());
        }

        private void logFlowStart(String outcome, long now) {
            if (this.flowTimings == null) return;
            LOGGER.info(this.flowTimings.startLine(outcome, now));
        }

        /**
         * Resolves the entrance and bounds in priority order: the live fields, then a complete
         * placement saved in the probe result tag, then the candidate position for the entrance,
         * then bounds computed from the template, and finally a zero-size box at the entrance.
         */
        private SimulatedBuildingPlacement buildPlacement() {
            StructurePlacementHelper.PlacementBounds bounds = this.placementBounds;
            BlockPos actualEntrancePos = this.entrancePos;
            // The saved placement is read only when something is missing, and each value is filled
            // separately so a known entrance or known bounds is never overwritten.
            if (actualEntrancePos == null || bounds == null) {
                SimulatedBuildingPlacement savedPlacement = extractPassedPlacement(this.probeResultHolder == null
                    ? null
                    : this.probeResultHolder.tag());
                if (hasCompletePlacement(savedPlacement)) {
                    if (actualEntrancePos == null) {
                        actualEntrancePos = savedPlacement.entrancePos();
                    }
                    if (bounds == null) {
                        bounds = new StructurePlacementHelper.PlacementBounds(savedPlacement.minPos(), savedPlacement.maxPos());
                    }
                }
            }
            if (actualEntrancePos == null) {
                actualEntrancePos = this.candidate.position().getPosition();
            }
            // Computing bounds needs the template and uses the candidate's rotation around the
            // already resolved entrance.
            if (bounds == null && this.template != null) {
                bounds = StructurePlacementHelper.computePlacementBounds(
                    actualEntrancePos,
                    this.candidate.position().getRotation(),
                    this.template
                );
            }
            BlockPos minPos = bounds == null ? actualEntrancePos : bounds.minPos();
            BlockPos maxPos = bounds == null ? actualEntrancePos : bounds.maxPos();
            // Required chunks always come from the candidate, whichever source supplied the
            // entrance and bounds.
            Set<Long> requiredChunkKeys = toChunkKeySet(this.candidate.materializationChunks());
            return new SimulatedBuildingPlacement(
                actualEntrancePos,
                this.candidate.position().getRotation(),
                minPos,
                maxPos,
                this.candidate.anchorChunk(),
                requiredChunkKeys
            );
        }

        /**
         * Builds a chunk-aligned box that is flat at the anchor's Y and covers the anchor chunk
         * plus every bounds chunk; null entries are skipped. For anchor chunk (2,3) and a bounds
         * chunk (4,1), the box runs from block (32,y,16) to (79,y,63).
         */
        private static SimulatedBuildingPlacement buildProvisionalPlacement(
            BlockPos anchorPos,
            ChunkPos anchorChunk,
            List<ChunkPos> boundsChunks,
            List<ChunkPos> requiredChunks,
            int rotation
        ) {
            Set<Long> requiredChunkKeys = toChunkKeySet(requiredChunks);
            // Seeding the range with the anchor chunk keeps the anchor inside the box even when
            // boundsChunks holds only nulls or nothing.
            int minChunkX = anchorChunk.x;
            int maxChunkX = anchorChunk.x;
            int minChunkZ = anchorChunk.z;
            int maxChunkZ = anchorChunk.z;
            for (ChunkPos chunkPos : boundsChunks) {
                if (chunkPos == null) continue;
                minChunkX = Math.min(minChunkX, chunkPos.x);
                maxChunkX = Math.max(maxChunkX, chunkPos.x);
                minChunkZ = Math.min(minChunkZ, chunkPos.z);
                maxChunkZ = Math.max(maxChunkZ, chunkPos.z);
            }
            BlockPos minPos = new BlockPos(minChunkX << 4, anchorPos.getY(), minChunkZ << 4);
            // Shifting by 4 gives a chunk's first block, so the first block of the next chunk
            // minus one is the last block of the maximum chunk.
            BlockPos maxPos = new BlockPos(((maxChunkX + 1) << 4) - 1, anchorPos.getY(), ((maxChunkZ + 1) << 4) - 1);
            return new SimulatedBuildingPlacement(
                anchorPos,
                rotation,
                minPos,
                maxPos,
                anchorChunk,
                requiredChunkKeys
            );
        }

        /**
         * Null or empty input counts as ready. getChunkNow only reports chunks that are already
         * loaded and does not load them, so a chunk that is not yet loaded makes this false.
         */
        private static boolean areAllRequiredChunksFull(ServerLevel level, Collection<ChunkPos> requiredChunks) {
            if (requiredChunks == null || requiredChunks.isEmpty()) return true;
            for (ChunkPos chunkPos : requiredChunks) {
                // A null entry counts as a chunk that is not loaded
                if (chunkPos == null || level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) return false;
            }
            return true;
        }

        /**
         * Returns false for a null level or no chunks; otherwise a structure-group conflict wins
         * at once, then each chunk key is tested against the placed buildings, simulated buildings
         * and generation regions.
         */
        private static boolean hasChunkFootprintConflict(
            ServerLevel level,
            Collection<ChunkPos> requiredChunks,
            UUID ignoredSimulationBuildingId,
            UUID ignoredRegionId
        ) {
            if (level == null || requiredChunks == null || requiredChunks.isEmpty()) return false;
            if (StructureGroupManager.get(level).conflicts(requiredChunks, null)) return true;
            PlacedBuildingRegistry placedBuildingRegistry = PlacedBuildingRegistry.get(level);
            SimulatedBuildingRegistry simulatedBuildingRegistry = SimulatedBuildingRegistry.get(level);

            // The registries are fetched once here so the per-chunk predicate below reuses them
            // instead of looking them up for every key.
            HYWGenerationRegionManager regionManager = HYWGenerationRegionManager.get(level);
            return StructureFootprintConflictDetector.intersectsAny(requiredChunks, chunkKey -> {
                ChunkPos chunkPos = new ChunkPos(chunkKey);
                if (!placedBuildingRegistry.getBuildingsInChunk(chunkPos).isEmpty()) return true;
                for (SimulatedBuildingRecord record : simulatedBuildingRegistry.getByChunk(chunkKey)) {
                    if (record == null) continue;
                    // Records of the building being re-evaluated are skipped so it does not
                    // conflict with itself; with a null ignored id, every record counts as a
                    // conflict.
                    if (!record.simulationBuildingId().equals(ignoredSimulationBuildingId)) return true;
                }
                for (HYWGenerationRegionRecord regionRecord : regionManager.getActiveRegions()) {
                    if (regionRecord == null) continue;
                    // Only regions with an id, in this level's dimension and other than the
                    // ignored one count, and a hidden chunk of such a region blocks placement; the
                    // full region list is scanned for each chunk key.
                    if (regionRecord.regionId() == null || !level.dimension().equals(regionRecord.dimension())) continue;
                    if (regionRecord.regionId().equals(ignoredRegionId)) continue;
                    if (regionRecord.hiddenChunks().contains(chunkKey)) return true;
                }
                return false;
            });
        }
        /**
         * fail always reports INVALID_PLACEMENT with no placement but keeps the caller's
         * chunksReady flag, so a rejection can still say whether the chunks were loaded.
         */
        private record ProbeEvaluation(ProbeResult result, SimulatedBuildingPlacement placement, boolean chunksReady) {
            private static ProbeEvaluation fail(String reason, boolean chunksReady) {
                return new ProbeEvaluation(
                    ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT, reason, null, null, null),
                    null,
                    chunksReady
                );
            }
        }

        /**
         * Success and failure differ only by failureReason: success always stores "", failure
         * stores the given text, and failed() tests just that field.
         */
        private record AsyncProbeComputation(
            ProbeContext context,
            SimulatedBuildingPlacement placement,
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts,
            StructureProbeManager.SnapshotTimings snapshotTimings,
            long computePlacementNanos,
            long createProbeContextNanos,
            boolean chunksReady,
            String failureReason
        ) {
            private static AsyncProbeComputation success(
                ProbeContext context,
                SimulatedBuildingPlacement placement,
                TerrainSamplingService.TerrainSnapshot terrainSnapshot,
                VanillaStructureConflictService.StructureConflictResult structureConflicts,
                StructureProbeManager.SnapshotTimings snapshotTimings,
                long computePlacementNanos,
                long createProbeContextNanos,
                boolean chunksReady
            ) {
                return new AsyncProbeComputation(
                    context,
                    placement,
                    terrainSnapshot,
                    structureConflicts,
                    snapshotTimings == null ? StructureProbeManager.SnapshotTimings.EMPTY : snapshotTimings,
                    computePlacementNanos,
                    createProbeContextNanos,
                    chunksReady,
                    ""
                );
            }

            private static AsyncProbeComputation failure(String failureReason, boolean chunksReady) {
                return new AsyncProbeComputation(
                    null,
                    null,
                    null,
                    VanillaStructureConflictService.StructureConflictResult.none(),
                    StructureProbeManager.SnapshotTimings.EMPTY,
                    0L,
                    0L,
                    chunksReady,
                    failureReason == null ? "" : failureReason
                );
            }

            private boolean failed() {
                return !this.failureReason.isEmpty();
            }
        }
    }

    /**
     * LinkedHashSet drops duplicate chunks while keeping first-seen order; a null collection
     * yields an empty set, and null entries are skipped.
     */
    private static Set<Long> toChunkKeySet(Collection<ChunkPos> requiredChunks) {
        Set<Long> requiredChunkKeys = new LinkedHashSet<>();
        if (requiredChunks == null) return requiredChunkKeys;
        for (ChunkPos chunkPos : requiredChunks) {
            if (chunkPos == null) continue;
            requiredChunkKeys.add(chunkPos.toLong());
        }
        return requiredChunkKeys;
    }

    /**
     * Unpacks the key with ChunkPos.getX and getZ, then prints it under Locale.ROOT so digits stay
     * ASCII whatever the default locale is; for example, raw (5,-7) prints "(5,-7)".
     */
    private static String formatGrid(long gridKey) {
        int rawX = ChunkPos.getX(gridKey);
        int rawZ = ChunkPos.getZ(gridKey);
        // Keys with small coordinates are plain; larger ones are XOR-masked per axis
        boolean legacyKey = Math.abs((long) rawX) <= 1_000_000L && Math.abs((long) rawZ) <= 1_000_000L;
        return String.format(
            Locale.ROOT,
            "(%d,%d)",
            legacyKey ? rawX : (rawX ^ 0x48595733),
            legacyKey ? rawZ : (rawZ ^ 0x47524945)
        );
    }

    /**
     * Strips nested CompletionException layers while a cause exists, so the real error is
     * reported; for example, a wrapped IllegalStateException("no chunk") gives "no chunk".
     */
    private static String unwrapAsyncFailureMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException completionException && completionException.getCause() != null) {
            current = completionException.getCause();
        }
        String message = current.getMessage();
        // A null or empty message falls back to the class name, so a bare NullPointerException
        // logs as "NullPointerException".
        return message == null || message.isEmpty() ? current.getClass().getSimpleName() : message;
    }
}
