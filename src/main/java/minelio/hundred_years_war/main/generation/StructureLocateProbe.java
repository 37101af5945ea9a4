/*
 * Runs one structure placement check as a state machine advanced by repeated non-blocking tick
 * calls. First it resolves an entrance position, either from a fixed reservation or from
 * asynchronous natural placement. On the tick where that position is ready, it rejects the
 * placement on height range, anchor biome, build height, world border or changed reserved bounds.
 * Otherwise it collects colliding simulated and placed buildings and launches an asynchronous
 * chain on the executor: build the probe context, prepare the natural snapshot, complete terrain
 * sampling, then run the probe. Worker threads record each stage's duration, and close cancels
 * whichever futures exist.
 */
package minelio.hundred_years_war.main.generation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;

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
import minelio.hundred_years_war.main.template.TemplateMetadata;

public final class StructureLocateProbe implements AutoCloseable {
    private final ServerLevel level;
    private final String templateId;
    private final BlockPos anchor;
    private final int rotation;
    private final long seed;
    private final TemplateMetadata metadata;
    private final HywStructureTemplate template;
    /**
     * Each chunk in this set is forced to NOISE_SIMULATED terrain mode, and the set becomes the
     * chunk set of a newly built placement.
     */
    private final Set<Long> chunks;
    /**
     * When non-null, its entrance position replaces natural placement, and its stored bounds must
     * still equal the bounds recomputed from the template.
     */
    private final SimulatedBuildingPlacement fixed;
    private final Set<UUID> ignoredSimulations;
    private final Set<UUID> ignoredBuildings;
    private final TerrainSamplingService.NaturalProbeSession session;
    private final Executor executor;
    /**
     * Created on the first tick and never replaced, so position resolution starts only once per
     * probe.
     */
    private CompletableFuture<BlockPos> positionFuture;
    private CompletableFuture<ProbeResult> probeFuture;
    /**
     * Once non-null, tick returns true immediately and no further work is scheduled.
     */
    private ProbeResult result;
    /**
     * Concurrent because the asynchronous stages write durations from executor threads while the
     * tick thread may read them.
     */
    private final Map<String, Long> timings = new ConcurrentHashMap<>();
    /**
     * Baseline of the session's counters taken at construction, so timings reports only what
     * accrued during this probe.
     */
    private final Map<String, Long> terrainStarted;
    private long positionStarted;
    /**
     * Probe stages appear in a fixed order and only if recorded. Session stages are added as
     * deltas from the baseline, e.g. a counter at 500 at construction and 1200 now reports 700.
     */
    public Map<String, Long> timings() {
        Map<String, Long> result = new LinkedHashMap<>();
        for (String stage : List.of("position", "prepare", "context", "handoff", "queue", "conflicts", "sampling", "validation")) {
            if (timings.containsKey(stage)) result.put(stage, timings.get(stage));
        }
        // Clamped at zero so a counter that is lower than its baseline never yields a negative
        // duration.
        session.timingSnapshot().forEach((stage, value) -> result.put(stage, Math.max(0L, value - terrainStarted.getOrDefault(stage, 0L))));
        return Collections.unmodifiableMap(result);
    }
    public StructureLocateProbe(ServerLevel level, String templateId, BlockPos anchor, int rotation, long seed,
            TemplateMetadata metadata, HywStructureTemplate template, Set<Long> chunks, SimulatedBuildingPlacement fixed,
            Set<UUID> ignoredSimulations, Set<UUID> ignoredBuildings,
            TerrainSamplingService.NaturalProbeSession session, Executor executor) {
        this.level = level; this.templateId = templateId; this.anchor = anchor; this.rotation = rotation;
        // Set.copyOf rejects null sets and null elements, so callers must pass empty sets rather
        // than null.
        this.seed = seed; this.metadata = metadata; this.template = template; this.chunks = Set.copyOf(chunks);
        this.fixed = fixed; this.ignoredSimulations = Set.copyOf(ignoredSimulations);
        this.ignoredBuildings = Set.copyOf(ignoredBuildings); this.session = session;
        this.terrainStarted = session.timingSnapshot();
        this.executor = executor;
    }
    /**
     * Returns true only once result holds a value; callers must keep ticking until then. Each call
     * either polls a pending future or advances one step without blocking.
     */
    public boolean tick() {
        if (result != null) return true;
        if (probeFuture != null) {
            if (!probeFuture.isDone()) return false;
            // The future is already done, so join does not wait, but an exceptional completion
            // surfaces here as a CompletionException.
            result = probeFuture.join(); return true;
        }
        if (positionFuture == null) {
            positionStarted = System.nanoTime();
            positionFuture = fixed == null
                ? TerrainSamplingService.computeNaturalPlacementPositionAsync(level, anchor, metadata, seed, session)
                : CompletableFuture.completedFuture(fixed.entrancePos());
        }
        if (!positionFuture.isDone()) return false;
        // The same tick that sees the position ready either sets result or starts probeFuture, so
        // this measurement runs at most once.
        timings.putIfAbsent("position", System.nanoTime() - positionStarted);
        BlockPos position = positionFuture.join();
        if (position == null) { result = invalid("No natural placement position found", fixed); return true; }
        // Both template height limits are inclusive; e.g. with a range of [60, 120], a Y of 120
        // passes and 121 fails.
        if (position.getY() < metadata.getMinGenerationHeight() || position.getY() > metadata.getMaxGenerationHeight()) {
            result = invalid("Height " + position.getY() + " outside template range [" + metadata.getMinGenerationHeight() + ", " + metadata.getMaxGenerationHeight() + "]", fixed); return true;
        }
        // The biome is sampled at the candidate's real Y, unlike the grid generator, which samples
        // at sea level.
        Holder<Biome> candidateBiome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
            QuartPos.fromBlock(position.getX()), QuartPos.fromBlock(position.getY()), QuartPos.fromBlock(position.getZ()),
            level.getChunkSource().randomState().sampler());
        ResourceLocation candidateBiomeId = candidateBiome.unwrapKey().map(key -> key.location()).orElse(null);
        if (!metadata.matchesAnchorBiome(candidateBiomeId)) { result = invalid("Anchor biome does not match template rules", fixed); return true; }
        long prepareStarted = System.nanoTime(); StructurePlacementHelper.PlacementBounds bounds = StructurePlacementHelper.computePlacementBounds(position, rotation, template);
        if (bounds == null) { result = invalid("Template placement bounds are missing", fixed); return true; }
        // maxPos must lie strictly below the maximum build height, while minPos may equal the
        // minimum.
        if (bounds.minPos().getY() < level.getMinBuildHeight() || bounds.maxPos().getY() >= level.getMaxBuildHeight()) {
            result = invalid("Template extends beyond world build height", fixed); return true;
        }
        if (!level.getWorldBorder().isWithinBounds(bounds.minPos())
                || !level.getWorldBorder().isWithinBounds(bounds.maxPos())) {
            result = invalid("Template extends beyond the world border", fixed); return true;
        }
        // A new placement takes its owning chunk from the entrance position, not from the bounds
        // corner.
        SimulatedBuildingPlacement placement = fixed == null
            ? new SimulatedBuildingPlacement(position, rotation, bounds.minPos(), bounds.maxPos(), new ChunkPos(position), chunks)
            : fixed;
        // A reservation made against an older template shape is rejected instead of being probed
        // with stale bounds.
        if (fixed != null && (!fixed.minPos().equals(bounds.minPos()) || !fixed.maxPos().equals(bounds.maxPos()))) {
            result = invalid("Reserved layout no longer matches the template", fixed); return true;
        }
        Map<Long, TerrainSamplingService.TerrainMode> modes = new LinkedHashMap<>();
        for (long chunk : chunks) modes.put(chunk, TerrainSamplingService.TerrainMode.NOISE_SIMULATED);
        // Collision lookups run on the tick thread before the handoff, and buildings whose IDs the
        // caller listed as ignored are filtered out.
        List<SimulatedBuildingRecord> simulations = SimulatedBuildingRegistry.get(level)
            .findIntersecting(placement.minPos(), placement.maxPos()).stream()
            .filter(record -> !ignoredSimulations.contains(record.simulationBuildingId())).toList();
        List<PlacedBuilding> buildings = PlacedBuildingRegistry.get(level)
            .checkCollisions(placement.minPos(), placement.maxPos()).stream()
            .filter(building -> !ignoredBuildings.contains(building.getBuildingId())).toList();
        // "prepare" spans bounds computation through both collision queries.
        StructureProbeManager probes = new StructureProbeManager(); timings.put("prepare", System.nanoTime() - prepareStarted);
        long queued = System.nanoTime();
        // "queue" first records how long the context task waited for an executor thread; checkOpen
        // runs before any work in this stage.
        probeFuture = CompletableFuture.supplyAsync(() -> {
            session.checkOpen(); timings.put("queue", System.nanoTime() - queued); long started = System.nanoTime();
            try { return StructureProbeContextFactory.create(templateId, level.dimension(), placement,
                SimulatedBuildingStates.PlacementSource.AUTO_SYSTEM, ProbeContext.ProbeKind.PROBE_ONLY, metadata, template, modes); }
            finally { timings.put("context", System.nanoTime() - started); }
        }, executor).thenComposeAsync(context -> {
            long handoff = System.nanoTime();
            // "handoff" measures the time from context ready until the snapshot preparation
            // completes.
            return probes.prepareNaturalSnapshotAsync(level, context, template, session).thenCompose(snapshot -> {
                timings.put("handoff", System.nanoTime() - handoff); long ready = System.nanoTime();
                return CompletableFuture.supplyAsync(() -> {
                    // The second executor wait is added to the first, so "queue" is the total time
                    // spent waiting for threads.
                    session.checkOpen(); timings.merge("queue", System.nanoTime() - ready, Long::sum);
                    StructureProbeManager.CompletedLoadedSnapshot completed = probes.completeLoadedSnapshotProfiled(context, snapshot);
                    // Only the conflict time added by completion is kept, by subtracting what the
                    // prepared snapshot already reported.
                    timings.put("conflicts", Math.max(0L, completed.timings().structureConflictNanos() - snapshot.timings().structureConflictNanos()));
                    timings.put("sampling", completed.timings().terrainSamplingNanos()); long started = System.nanoTime();
                    try { return probes.probe(context, completed.terrainSnapshot(), completed.structureConflicts(), simulations, buildings); }
                    finally { timings.put("validation", System.nanoTime() - started); }
                }, executor);
            });
        }, executor);
        // The chain has only been started; a later tick collects its result.
        return false;
    }
    public ProbeResult result() { return result; }
    /**
     * Every early rejection uses INVALID_PLACEMENT and carries the fixed reservation, which is
     * null for natural placement.
     */
    private static ProbeResult invalid(String reason, SimulatedBuildingPlacement placement) {
        return ProbeResult.fail(ProbeResult.FailureReason.INVALID_PLACEMENT, reason, placement, null, null);
    }
    /**
     * Cancelling a CompletableFuture does not interrupt a task already running, and cancelling the
     * final stage does not cancel earlier stages of the chain.
     */
    @Override public void close() {
        if (positionFuture != null) positionFuture.cancel(true);
        if (probeFuture != null) probeFuture.cancel(true);
    }
}
