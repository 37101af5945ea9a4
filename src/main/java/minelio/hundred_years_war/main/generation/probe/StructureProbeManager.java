/*
 * Decides whether a structure template can be placed by gathering two kinds of evidence, vanilla
 * structure conflicts and a terrain snapshot, and handing them to the placement validation service
 * together with simulated and already placed buildings. There are three snapshot paths. The noise
 * path samples terrain at once. The loaded and hybrid paths capture a probe view and a partial
 * conflict scan that completeLoadedSnapshotProfiled finishes later. The natural path handles
 * seed-baseline contexts and can run asynchronously. Every path checks structure conflicts first
 * and substitutes a placeholder terrain snapshot when they block, and each step is timed with
 * System.nanoTime. A separate in-memory registry holds probe tasks by id and replaces each entry
 * as the task changes state.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingRecord;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.PlacedBuilding;

public class StructureProbeManager {
    /**
     * Each field is a nanosecond duration for one step, and a step that a path never runs is
     * recorded as 0. For example, the noise path has no capture step, so snapshotCaptureNanos is
     * always 0 there.
     */
    public record SnapshotTimings(long snapshotCaptureNanos, long terrainSamplingNanos, long structureConflictNanos) {
        public static final SnapshotTimings EMPTY = new SnapshotTimings(0L, 0L, 0L);
    }

    /**
     * Holds fully computed inputs that can go straight to validation.
     */
    public record NoiseProbeSnapshot(
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts
    ) {
    }

    public record PreparedNoiseSnapshot(
            NoiseProbeSnapshot snapshot,
            SnapshotTimings timings
    ) {
    }

    /**
     * Holds unfinished inputs: the probe view has not been sampled and the conflict scan has not
     * been completed. Both are finished by completeLoadedSnapshotProfiled.
     */
    public record LoadedProbeSnapshot(
            TerrainSamplingService.TerrainProbeView probeView,
            VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts
    ) {
    }

    public record PreparedLoadedSnapshot(
            LoadedProbeSnapshot snapshot,
            SnapshotTimings timings
    ) {
    }

    /**
     * Holds the result of finishing a LoadedProbeSnapshot, with the prepare-step timings carried
     * over.
     */
    public record CompletedLoadedSnapshot(
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts,
            SnapshotTimings timings
    ) {
    }

    public record ProfiledProbeResult(
            ProbeResult result,
            SnapshotTimings snapshotTimings,
            PlacementValidationService.ValidationTimings validationTimings
    ) {
    }

    /**
     * The LinkedHashMap keeps creation order for getTasks, and replacing an existing key with put
     * does not move it.
     */
    private final Map<UUID, StructureProbeTask> tasksById = new LinkedHashMap<>();
    private final TerrainSamplingService terrainSamplingService;
    private final VanillaStructureConflictService structureConflictService;
    private final PlacementValidationService placementValidationService;

    /**
     * Builds its own fresh service instances. The other constructor lets callers share or
     * substitute them.
     */
    public StructureProbeManager() {
        this(
                new TerrainSamplingService(),
                new VanillaStructureConflictService(),
                new PlacementValidationService()
        );
    }

    public StructureProbeManager(
            TerrainSamplingService terrainSamplingService,
            VanillaStructureConflictService structureConflictService,
            PlacementValidationService placementValidationService
    ) {
        this.terrainSamplingService = terrainSamplingService;
        this.structureConflictService = structureConflictService;
        this.placementValidationService = placementValidationService;
    }

    public StructureProbeTask createProbeOnlyTask(
            UUID simulationBuildingId,
            ProbeContext context,
            long now
    ) {
        // Differs from createProbeThenMaterializeTask only in the ProbeKind written into the
        // stored context.
        return createTask(simulationBuildingId, context, ProbeContext.ProbeKind.PROBE_ONLY, now);
    }

    public StructureProbeTask createProbeThenMaterializeTask(
            UUID simulationBuildingId,
            ProbeContext context,
            long now
    ) {
        return createTask(simulationBuildingId, context, ProbeContext.ProbeKind.PROBE_THEN_MATERIALIZE, now);
    }

    public StructureProbeTask getTask(UUID taskId) {
        // A null id returns null without a lookup.
        return taskId == null ? null : this.tasksById.get(taskId);
    }

    public List<StructureProbeTask> getTasks() {
        // Returns a copy, so tasks added or replaced later do not appear in a list already
        // returned.
        return List.copyOf(this.tasksById.values());
    }

    public ProbeResult probe(ServerLevel level, ProbeContext context) {
        // Validates with no simulated or placed buildings to conflict against.
        return probe(level, context, List.of(), List.of());
    }

    public ProbeResult probe(
            ServerLevel level,
            ProbeContext context,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts
    ) {
        // Drops the timings and keeps only the validation result.
        return probeProfiled(level, context, simulatedConflicts, placedConflicts).result();
    }

    public ProbeResult probeNoise(
            ServerLevel level,
            ProbeContext context,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts
    ) {
        // Runs without a template. The null is passed on to the conflict search.
        return probeNoise(level, context, simulatedConflicts, placedConflicts, null);
    }

    public ProbeResult probeNoise(
            ServerLevel level,
            ProbeContext context,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts,
            HywStructureTemplate template
    ) {
        // The noise snapshot is built and then validated immediately, and both sets of timings are
        // discarded.
        PreparedNoiseSnapshot snapshot = prepareNoiseSnapshotProfiled(level, context, template);
        return validateProfiled(
                context,
                snapshot.snapshot().terrainSnapshot(),
                snapshot.snapshot().structureConflicts(),
                simulatedConflicts,
                placedConflicts
        ).result();
    }

    public NoiseProbeSnapshot prepareNoiseSnapshot(ServerLevel level, ProbeContext context) {
        return prepareNoiseSnapshotProfiled(level, context).snapshot();
    }

    public PreparedNoiseSnapshot prepareNoiseSnapshotProfiled(ServerLevel level, ProbeContext context) {
        return prepareNoiseSnapshotProfiled(level, context, null);
    }

    public PreparedNoiseSnapshot prepareNoiseSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template
    ) {
        // Conflicts are found before terrain is touched so that a blocked placement never pays for
        // sampling.
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts = this.structureConflictService.findConflicts(
                level,
                context.placement(),
                context,
                template
        );
        long structureConflictNanos = System.nanoTime() - stepStartedAt;
        // When conflicts block this placement source, a placeholder snapshot stands in for
        // terrain: context chunk modes, two 0.0 values and true. Its sampling time stays 0.
        if (structureConflicts.hasBlockingConflicts(context.placementSource())) {
            return new PreparedNoiseSnapshot(new NoiseProbeSnapshot(
                    new TerrainSamplingService.TerrainSnapshot(
                            context.chunkModes(),
                            0.0D,
                            0.0D,
                            true
                    ),
                    structureConflicts
            ), new SnapshotTimings(0L, 0L, structureConflictNanos));
        }

        stepStartedAt = System.nanoTime();
        // Sampling happens only when no blocking conflict was found.
        TerrainSamplingService.TerrainSnapshot terrainSnapshot = this.terrainSamplingService.sampleNoise(level, context);
        long terrainSamplingNanos = System.nanoTime() - stepStartedAt;
        return new PreparedNoiseSnapshot(
                new NoiseProbeSnapshot(terrainSnapshot, structureConflicts),
                new SnapshotTimings(0L, terrainSamplingNanos, structureConflictNanos)
        );
    }

    public PreparedLoadedSnapshot prepareNaturalSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template) {
        return prepareNaturalSnapshotProfiled(level, context, template, null);
    }

    public PreparedLoadedSnapshot prepareNaturalSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template,
            TerrainSamplingService.NaturalProbeSession session) {
        // Only seed-baseline contexts are accepted. The loaded and hybrid methods route such
        // contexts here instead.
        if (context.terrainBasis() != ProbeContext.TerrainBasis.SEED_BASELINE)
            throw new IllegalArgumentException("Natural snapshot requires seed-baseline context");
        long startedAt = System.nanoTime();
        // Only prepares the scan. The blocking decision is deferred to
        // completeLoadedSnapshotProfiled.
        VanillaStructureConflictService.PreparedConflictScan conflicts =
                this.structureConflictService.prepareConflictScan(level, context.placement(), context, template);
        long conflictNanos = System.nanoTime() - startedAt;
        // Without a session, the view is prepared through the session-free overload.
        TerrainSamplingService.PreparedLoadedProbeView terrain = session == null
                ? this.terrainSamplingService.prepareNaturalProbeView(level, context)
                : this.terrainSamplingService.prepareNaturalProbeView(level, context, session);
        return new PreparedLoadedSnapshot(
                new LoadedProbeSnapshot(terrain.probeView(), conflicts),
                new SnapshotTimings(terrain.captureNanos(), 0L, conflictNanos));
    }

    public CompletableFuture<PreparedLoadedSnapshot> prepareNaturalSnapshotAsync(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template,
            TerrainSamplingService.NaturalProbeSession session) {
        // The session must be non-null and pass checkOpen before any work starts. It is also
        // handed to the async scan as a check callback.
        session.checkOpen();
        if (context.terrainBasis() != ProbeContext.TerrainBasis.SEED_BASELINE)
            throw new IllegalArgumentException("Natural snapshot requires seed-baseline context");
        long started = System.nanoTime();
        // The conflict scan runs first, and the terrain view is prepared only inside the
        // continuation once the scan result exists.
        return this.structureConflictService.prepareConflictScanAsync(
                level, context.placement(), context, template, session::checkOpen).thenApply(conflicts -> {
                    // Re-checked after the scan, because the session may no longer pass the check
                    // by then. An exception here completes the returned future exceptionally.
                    session.checkOpen();
                    // Measured from before the async call, so this includes any waiting time as
                    // well as the scan work itself.
                    long conflictNanos = System.nanoTime() - started;
                    TerrainSamplingService.PreparedLoadedProbeView terrain =
                            this.terrainSamplingService.prepareNaturalProbeView(level, context, session);
                    return new PreparedLoadedSnapshot(
                            new LoadedProbeSnapshot(terrain.probeView(), conflicts),
                            new SnapshotTimings(terrain.captureNanos(), 0L, conflictNanos));
                });
    }

    public PreparedLoadedSnapshot prepareLoadedSnapshotProfiled(ServerLevel level, ProbeContext context) {
        return prepareLoadedSnapshotProfiled(level, context, null);
    }

    public PreparedLoadedSnapshot prepareLoadedSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template
    ) {
        // Seed-baseline contexts take the natural path without a session.
        if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE)
            return prepareNaturalSnapshotProfiled(level, context, template);
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts =
                this.structureConflictService.prepareConflictScan(level, context.placement(), context, template);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        TerrainSamplingService.PreparedLoadedProbeView preparedProbeView =
                this.terrainSamplingService.prepareLoadedProbeView(level, context);
        // Capture time here is measured around prepareLoadedProbeView, whereas the natural path
        // uses the view's own figure.
        long snapshotCaptureNanos = System.nanoTime() - stepStartedAt;
        return new PreparedLoadedSnapshot(
                new LoadedProbeSnapshot(preparedProbeView.probeView(), preparedStructureConflicts),
                new SnapshotTimings(snapshotCaptureNanos, 0L, structureConflictNanos)
        );
    }

    public PreparedLoadedSnapshot prepareHybridSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template
    ) {
        // Uses no pre-supplied probe chunks.
        return prepareHybridSnapshotProfiled(level, context, template, Map.of());
    }

    public PreparedLoadedSnapshot prepareHybridSnapshotProfiled(
            ServerLevel level,
            ProbeContext context,
            HywStructureTemplate template,
            Map<Long, ? extends ChunkAccess> probeChunks
    ) {
        // As in prepareLoadedSnapshotProfiled, seed-baseline contexts ignore probeChunks and take
        // the natural path.
        if (context.terrainBasis() == ProbeContext.TerrainBasis.SEED_BASELINE)
            return prepareNaturalSnapshotProfiled(level, context, template);
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.PreparedConflictScan preparedStructureConflicts =
            this.structureConflictService.prepareConflictScan(level, context.placement(), context, template);
        long structureConflictNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        TerrainSamplingService.PreparedLoadedProbeView preparedProbeView =
            this.terrainSamplingService.prepareHybridProbeView(level, context, probeChunks);
        long snapshotCaptureNanos = System.nanoTime() - stepStartedAt;
        return new PreparedLoadedSnapshot(
            new LoadedProbeSnapshot(preparedProbeView.probeView(), preparedStructureConflicts),
            new SnapshotTimings(snapshotCaptureNanos, 0L, structureConflictNanos)
        );
    }

    public CompletedLoadedSnapshot completeLoadedSnapshotProfiled(
            ProbeContext context,
            PreparedLoadedSnapshot preparedSnapshot
    ) {
        // A null prepared snapshot and a null inner snapshot both end in the same
        // IllegalStateException.
        LoadedProbeSnapshot snapshot = preparedSnapshot == null ? null : preparedSnapshot.snapshot();
        if (snapshot == null)
            throw new IllegalStateException("Missing prepared terrain snapshot");
        // Timings may be null. Every use below falls back to 0 for each field.
        SnapshotTimings baseTimings = preparedSnapshot.timings();
        long structureStepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts =
                this.structureConflictService.completeConflictScan(snapshot.preparedStructureConflicts());
        // Adds the prepare-step scan time to the completion time. For example, 2 ms to prepare
        // plus 1 ms to complete gives 3 ms.
        long structureConflictNanos = (baseTimings == null ? 0L : baseTimings.structureConflictNanos())
                + (System.nanoTime() - structureStepStartedAt);
        // Checked before the probe view, so a blocked placement needs no view and skips sampling.
        if (structureConflicts.hasBlockingConflicts(context.placementSource()))
            return new CompletedLoadedSnapshot(
                    new TerrainSamplingService.TerrainSnapshot(context.chunkModes(), 0.0, 0.0, true),
                    structureConflicts,
                    new SnapshotTimings(baseTimings == null ? 0L : baseTimings.snapshotCaptureNanos(),
                            0L, structureConflictNanos));
        if (snapshot.probeView() == null)
            throw new IllegalStateException("Missing prepared terrain probe view");

        long stepStartedAt = System.nanoTime();
        // Samples from the captured view rather than from the level, which is why no level is
        // needed in this method.
        TerrainSamplingService.TerrainSnapshot terrainSnapshot =
                this.terrainSamplingService.sample(context, snapshot.probeView());
        long terrainSamplingNanos = System.nanoTime() - stepStartedAt;
        return new CompletedLoadedSnapshot(
                terrainSnapshot,
                structureConflicts,
                new SnapshotTimings(
                        baseTimings == null ? 0L : baseTimings.snapshotCaptureNanos(),
                        terrainSamplingNanos,
                        structureConflictNanos
                )
        );
    }

    /**
     * The synchronous all-in-one path. It uses the template-less conflict search and samples
     * terrain from the level directly.
     */
    public ProfiledProbeResult probeProfiled(
            ServerLevel level,
            ProbeContext context,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts
    ) {
        long stepStartedAt = System.nanoTime();
        VanillaStructureConflictService.StructureConflictResult structureConflicts = this.structureConflictService.findConflicts(
                level,
                context.placement(),
                context
        );
        long structureConflictNanos = System.nanoTime() - stepStartedAt;

        stepStartedAt = System.nanoTime();
        // The same blocking test as the noise path, but inline. Blocked placements receive the
        // placeholder snapshot.
        TerrainSamplingService.TerrainSnapshot terrainSnapshot = structureConflicts.hasBlockingConflicts(context.placementSource())
                ? new TerrainSamplingService.TerrainSnapshot(
                        context.chunkModes(),
                        0.0D,
                        0.0D,
                        true
                )
                : this.terrainSamplingService.sample(level, context);
        // The blocking test is repeated here so that a blocked placement records 0 rather than the
        // time taken to build the placeholder.
        long terrainSamplingNanos = structureConflicts.hasBlockingConflicts(context.placementSource())
                ? 0L
                : System.nanoTime() - stepStartedAt;

        PlacementValidationService.ValidationOutcome validationOutcome = this.placementValidationService.validateProfiled(
                context,
                terrainSnapshot,
                structureConflicts,
                simulatedConflicts,
                placedConflicts
        );
        // Capture time is 0 because this path takes no separate snapshot.
        return new ProfiledProbeResult(
                validationOutcome.result(),
                new SnapshotTimings(0L, terrainSamplingNanos, structureConflictNanos),
                validationOutcome.timings()
        );
    }

    public PlacementValidationService.ValidationOutcome validateProfiled(
            ProbeContext context,
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts
    ) {
        return this.placementValidationService.validateProfiled(
                context,
                terrainSnapshot,
                structureConflicts,
                simulatedConflicts,
                placedConflicts
        );
    }

    /**
     * Validates inputs that are already computed, calling validate rather than validateProfiled,
     * so no timings are produced.
     */
    public ProbeResult probe(
            ProbeContext context,
            TerrainSamplingService.TerrainSnapshot terrainSnapshot,
            VanillaStructureConflictService.StructureConflictResult structureConflicts,
            List<SimulatedBuildingRecord> simulatedConflicts,
            List<PlacedBuilding> placedConflicts
    ) {
        return this.placementValidationService.validate(
                context,
                terrainSnapshot,
                structureConflicts,
                simulatedConflicts,
                placedConflicts
        );
    }

    public StructureProbeTask markRunning(UUID taskId, long now) {
        // An unknown id returns null and leaves the registry untouched.
        StructureProbeTask task = this.tasksById.get(taskId);
        if (task == null) {
            return null;
        }
        // The task is not changed in place. markRunning returns a new instance, which replaces the
        // old entry under the same id.
        StructureProbeTask updated = task.markRunning(now);
        this.tasksById.put(taskId, updated);
        return updated;
    }

    public StructureProbeTask complete(UUID taskId, ProbeResult result, long now) {
        StructureProbeTask task = this.tasksById.get(taskId);
        if (task == null) {
            return null;
        }
        // Like markRunning, this stores the returned task in place of the old one.
        StructureProbeTask updated = task.complete(result, now);
        this.tasksById.put(taskId, updated);
        return updated;
    }

    private StructureProbeTask createTask(
            UUID simulationBuildingId,
            ProbeContext context,
            ProbeContext.ProbeKind probeKind,
            long now
    ) {
        // A missing context is replaced by ProbeContext.load(null) rather than rejected.
        if (context == null) {
            context = ProbeContext.load(null);
        }

        // Copies every field unchanged except the probe kind, so the stored context always carries
        // the kind of the method that created the task.
        ProbeContext normalizedContext = new ProbeContext(
                context.templateId(),
                context.dimension(),
                context.placement(),
                context.placementSource(),
                probeKind,
                context.terrainCheck(),
                context.validateWaterSurface(),
                context.minBurialRate(),
                context.maxBurialRate(),
                context.supportMaxDepth(),
                context.burialCheckPositions(),
                context.waterSurfaceCheckPositions(),
                context.supportColumnCheckPositions(),
                context.chunkModes(),
                context.templateAttributes(),
                context.terrainBasis()
        );
        StructureProbeTask task = StructureProbeTask.create(simulationBuildingId, normalizedContext, now);
        // Stored under the id that create assigned. An existing entry with the same id would be
        // overwritten.
        this.tasksById.put(task.taskId(), task);
        return task;
    }
}
