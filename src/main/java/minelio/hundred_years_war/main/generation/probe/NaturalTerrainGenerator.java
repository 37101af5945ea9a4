/*
 * Replays the vanilla generation steps from structure starts through surface on detached proto
 * chunks that never enter the live world, then freezes the centre chunk into a
 * NaturalTerrainSnapshot. Worker threads call prepareBatch or generate, both serialised by one
 * lock: TransientTerrainInputs supplies saved chunk data and world context, and advance walks each
 * stage, recursively advancing neighbours to the status the generation pyramid demands. Replayed
 * chunks accumulate in a session map capped at 1024 entries, which is cleared when the inputs ask
 * for a reset or on close. Atomic adders collect counts and timings for the snapshot methods.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.ReentrantLock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Replays early generation stages up to the surface on detached proto chunks. */
final class NaturalTerrainGenerator implements AutoCloseable {
    /**
     * Caps both the replayed chunks held in generated and the session size handed to
     * TransientTerrainInputs; reaching it makes advance throw instead of growing further.
     */
    private static final int MAX_SESSION_CHUNKS = 1024;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkGeneratorStructureState structureState;
    private final StructureTemplateManager templates;
    private final RandomState randomState;
    private final Registry<Biome> biomes;
    private final LevelHeightAccessor heights;
    private final WorldOptions options;
    private final TransientTerrainInputs inputs;
    /**
     * Replayed chunks by packed chunk key, including neighbours advanced only partway; guarded by
     * work and emptied by release.
     */
    private final Map<Long, ProtoChunk> generated = new HashMap<>();
    /**
     * Serialises every replay and preparation, so the HashMap and the generator state are only
     * touched by one worker at a time.
     */
    private final ReentrantLock work = new ReentrantLock();
    /**
     * Volatile so close on another thread is seen by checkOpen inside a running replay, which then
     * aborts with a CancellationException.
     */
    private volatile boolean closed;
    private final LongAdder lockNanos = new LongAdder();
    private final LongAdder inputNanos = new LongAdder();
    private final LongAdder replayNanos = new LongAdder();
    private final LongAdder captureNanos = new LongAdder();
    private final LongAdder requests = new LongAdder();
    private final LongAdder resets = new LongAdder();
    private final ConcurrentHashMap<ChunkStatus, LongAdder> stageCounts =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<ChunkStatus, LongAdder> stageNanos =
            new ConcurrentHashMap<>();

    /**
     * Keys come out in insertion order; per-stage times are measured around the generator call
     * only, after neighbours are built, so nested dependency stages are credited to their own
     * stage rather than double counted.
     */
    Map<String, Long> laneTimingSnapshot() {
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("inputs", inputNanos.sum());
        result.put("replay", replayNanos.sum());
        long stages = 0L;
        for (ChunkStatus stage : List.of(
                ChunkStatus.STRUCTURE_STARTS,
                ChunkStatus.STRUCTURE_REFERENCES,
                ChunkStatus.BIOMES,
                ChunkStatus.NOISE,
                ChunkStatus.SURFACE)) {
            LongAdder value = stageNanos.get(stage);
            long nanos = value == null ? 0L : value.sum();
            String name = stage == ChunkStatus.STRUCTURE_STARTS
                ? "starts"
                : stage == ChunkStatus.STRUCTURE_REFERENCES
                    ? "references"
                    : stage == ChunkStatus.BIOMES
                        ? "biomes"
                        : stage == ChunkStatus.NOISE ? "noise" : "surface";
            result.put(name, nanos);
            stages += nanos;
        }
        // Remainder of replay time not spent inside a stage call, such as building regions and
        // looking up chunks, clamped so it never reports a negative value.
        result.put("other", Math.max(0L, replayNanos.sum() - stages));
        result.put("decode", inputs.decodeNanos());
        return result;
    }

    /**
     * Structure references are counted in stageCounts but not listed here; stages never run report
     * zero because their adder is absent.
     */
    Map<String, Long> countSnapshot() {
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("requests", requests.sum());
        for (ChunkStatus stage : List.of(
                ChunkStatus.STRUCTURE_STARTS,
                ChunkStatus.BIOMES,
                ChunkStatus.NOISE,
                ChunkStatus.SURFACE)) {
            LongAdder count = stageCounts.get(stage);
            String name = stage == ChunkStatus.STRUCTURE_STARTS
                ? "starts"
                : stage == ChunkStatus.BIOMES
                    ? "biomes"
                    : stage == ChunkStatus.NOISE ? "noise" : "surface";
            result.put(name, count == null ? 0L : count.sum());
        }
        result.put("resets", resets.sum());
        result.put("jobs", inputs.mainJobs());
        result.put("steps", inputs.mainSteps());
        result.put("copies", inputs.loadedCopies());
        return result;
    }

    Map<String, Long> timingSnapshot() {
        Map<String, Long> result = new LinkedHashMap<>();
        result.put("terrain_lock", lockNanos.sum());
        result.put("terrain_inputs", inputNanos.sum());
        result.put("terrain_main", inputs.mainInputNanos());
        result.put("terrain_main_queue", inputs.mainQueueNanos());
        result.put("terrain_main_execute", inputs.mainExecutionNanos());
        result.put("terrain_disk", inputs.diskInputNanos());
        result.put("terrain_replay", replayNanos.sum());
        result.put("terrain_capture", captureNanos.sum());
        return result;
    }

    /**
     * Must be built on the server thread, where reading the chunk source, registries and world
     * options is done once; all later work happens on workers.
     */
    NaturalTerrainGenerator(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Prepare transient world generation on the server thread");
        }
        this.level = level;
        this.generator = level.getChunkSource().getGenerator();
        this.structureState = level.getChunkSource().getGeneratorState();
        this.templates = level.getServer().getStructureManager();
        this.randomState = level.getChunkSource().randomState();
        this.biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        // Height accessor copied from the level so fresh proto chunks get the same section count
        // and minimum Y as the real world.
        this.heights = LevelHeightAccessor.create(
            level.getMinBuildHeight(),
            level.getHeight());
        this.options = level.getServer().getWorldData().worldGenOptions();
        this.inputs = new TransientTerrainInputs(
            level,
            MAX_SESSION_CHUNKS);
    }

    /** Prepares terrain inputs for a batch of target chunks on a worker thread. */
    int prepareBatch(List<Long> targets) {
        // The opposite thread rule from the constructor: preparing inputs may block on the server
        // thread, so running it there is refused.
        if (level.getServer().isSameThread()) {
            throw new IllegalStateException("Prepare terrain inputs on a worker");
        }
        long lockStarted = System.nanoTime();
        work.lock();
        lockNanos.add(System.nanoTime() - lockStarted);
        try {
            checkOpen();
            if (targets.isEmpty()) {
                return 0;
            }
            // A plan with zero targets means the session cannot fit the request on top of what it
            // already holds; one reset empties everything and the plan is retried once.
            TerrainInputBatch.Plan plan =
                inputs.planBatch(targets, dependencyRadius());
            if (plan.targets() == 0) {
                resets.increment();
                release();
                plan = inputs.planBatch(targets, dependencyRadius());
            }
            // Still zero after a full reset means a single dependency window alone exceeds
            // MAX_SESSION_CHUNKS, so retrying cannot help.
            if (plan.targets() == 0) {
                throw new IllegalStateException("Terrain dependency window exceeds session limit");
            }
            long started = System.nanoTime();
            try {
                inputs.prepare(plan, this::checkOpen);
            } finally {
                inputNanos.add(System.nanoTime() - started);
            }
            return plan.targets();
        } finally {
            // If close ran while this thread held the lock, its tryLock failed, so the holder
            // frees the session on the way out.
            if (closed) {
                release();
            }
            work.unlock();
            if (closed) {
                close();
            }
        }
    }

    NaturalTerrainSnapshot generate(long chunkKey) {
        if (level.getServer().isSameThread()) {
            throw new IllegalStateException(
                "Transient world generation must run on a probe worker");
        }
        long lockStarted = System.nanoTime();
        work.lock();
        lockNanos.add(System.nanoTime() - lockStarted);
        try {
            checkOpen();
            requests.increment();
            ChunkPos center = new ChunkPos(chunkKey);
            // Dropping the whole session when the inputs say the window around this chunk no
            // longer fits keeps generated and the inputs in step.
            if (inputs.needsReset(center, dependencyRadius())) {
                resets.increment();
                release();
            }
            long started = System.nanoTime();
            try {
                inputs.prepare(center, dependencyRadius(), this::checkOpen);
            } finally {
                inputNanos.add(System.nanoTime() - started);
            }
            started = System.nanoTime();
            ProtoChunk result;
            try {
                // Advances the requested chunk to SURFACE, which recursively advances every
                // neighbour the pyramid requires first.
                result = advance(chunkKey, ChunkStatus.SURFACE);
            } finally {
                replayNanos.add(System.nanoTime() - started);
            }
            // Checked again because a close during replay would otherwise let a snapshot be
            // captured from a session about to be cleared.
            checkOpen();
            started = System.nanoTime();
            try {
                return NaturalTerrainSnapshot.capture(result);
            } finally {
                captureNanos.add(System.nanoTime() - started);
            }
        } finally {
            if (closed) {
                release();
            }
            work.unlock();
            if (closed) {
                close();
            }
        }
    }

    /**
     * Chebyshev radius, in chunks, of the area that must reach STRUCTURE_STARTS before the centre
     * can reach SURFACE; used to size the input window.
     */
    private static int dependencyRadius() {
        return ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.SURFACE)
            .getAccumulatedRadiusOf(ChunkStatus.STRUCTURE_STARTS);
    }

    /**
     * Returns the session chunk for key at wanted or later, creating it on first use and running
     * each missing stage in status order; neighbours are advanced through dependencies, so calls
     * recurse but each chunk only moves forward.
     */
    private ProtoChunk advance(long key, ChunkStatus wanted) {
        checkOpen();
        ProtoChunk chunk = generated.get(key);
        if (chunk == null) {
            if (generated.size() >= MAX_SESSION_CHUNKS) {
                throw new IllegalStateException("Transient terrain dependency limit exceeded");
            }
            chunk = createReplayChunk(key);
            generated.put(key, chunk);
        }
        if (chunk.getPersistedStatus().isOrAfter(wanted)) {
            return chunk;
        }
        // Walks the global status list, skipping EMPTY and stages already done, and stops at the
        // first stage after wanted, so asking for NOISE leaves SURFACE untouched.
        for (ChunkStatus stage : ChunkStatus.getStatusList()) {
            if (stage == ChunkStatus.EMPTY
                || chunk.getPersistedStatus().isOrAfter(stage)) {
                continue;
            }
            if (!wanted.isOrAfter(stage)) {
                break;
            }
            checkOpen();
            // Built before the stage timer starts, so any recursive neighbour replay triggered
            // here is not charged to this stage.
            List<ChunkAccess> dependencies = dependencies(chunk, stage);
            TransientWorldGenRegion region = new TransientWorldGenRegion(
                level,
                dependencies,
                ChunkPyramid.GENERATION_PYRAMID.getStepTo(stage),
                chunk,
                generator,
                randomState,
                inputs::isOldChunkAround,
                inputs.levelData(),
                inputs.worldBorder());
            StructureManager structures = new StructureManager(
                region,
                options,
                null);
            long stageStarted = System.nanoTime();
            try {
                if (stage == ChunkStatus.STRUCTURE_STARTS) {
                    // With structures disabled the stage still counts as done, leaving the chunk
                    // with no starts so later steps proceed normally.
                    if (options.generateStructures()) {
                        generator.createStructures(
                            level.registryAccess(),
                            structureState,
                            structures,
                            chunk,
                            templates);
                    }
                } else if (stage == ChunkStatus.STRUCTURE_REFERENCES) {
                    generator.createReferences(region, structures, chunk);
                } else if (stage == ChunkStatus.BIOMES) {
                    // The generator returns a future; await blocks while polling checkOpen, and
                    // the result must be this same proto chunk or the work would be lost from the
                    // session.
                    requireSameChunk(chunk, TransientTerrainInputs.await(
                        generator.createBiomes(
                            randomState,
                            Blender.of(region),
                            structures,
                            chunk),
                        this::checkOpen));
                } else if (stage == ChunkStatus.NOISE) {
                    requireSameChunk(chunk, TransientTerrainInputs.await(
                        generator.fillFromNoise(
                            Blender.of(region),
                            randomState,
                            structures,
                            chunk),
                        this::checkOpen));
                    // Chunks decoded from older saves may carry below-zero retrogen data; its
                    // bedrock replacement and masking run here, straight after noise fills the
                    // column.
                    BelowZeroRetrogen retrogen =
                        chunk.getBelowZeroRetrogen();
                    if (retrogen != null) {
                        BelowZeroRetrogen.replaceOldBedrock(chunk);
                        if (retrogen.hasBedrockHoles()) {
                            retrogen.applyBedrockMask(chunk);
                        }
                    }
                } else if (stage == ChunkStatus.SURFACE) {
                    generator.buildSurface(
                        region,
                        structures,
                        randomState,
                        chunk);
                } else {
                    throw new IllegalStateException(
                        "Unexpected transient generation stage " + stage);
                }
            } finally {
                stageNanos.computeIfAbsent(stage, ignored -> new LongAdder())
                    .add(System.nanoTime() - stageStarted);
            }
            // Status is only set after the stage finishes without error, so a failed stage is
            // retried in full by the next advance.
            chunk.setPersistedStatus(stage);
            stageCounts.computeIfAbsent(stage, ignored -> new LongAdder())
                .increment();
        }
        return chunk;
    }

    /**
     * Saved data is reused when its status is SURFACE or earlier; a chunk saved past SURFACE
     * already has later changes in its blocks, so only its structure starts are kept on a fresh
     * chunk, which then replays references, biomes, noise and surface.
     */
    private ProtoChunk createReplayChunk(long key) {
        CompoundTag saved = inputs.saved(key);
        if (saved != null) {
            ProtoChunk copy = inputs.decode(key, saved);
            if (copy.getPersistedStatus().isOrAfter(ChunkStatus.SURFACE)
                && copy.getPersistedStatus() != ChunkStatus.SURFACE) {
                // Blending or below-zero retrogen data on such a chunk cannot be rebuilt from
                // structure starts alone, so replay refuses rather than produce terrain that
                // differs from the saved world.
                if (copy.getBlendingData() != null
                    || copy.getBelowZeroRetrogen() != null) {
                    throw new IllegalStateException(
                        "Historical upgraded terrain has no recoverable early-stage input at "
                            + new ChunkPos(key));
                }
                ProtoChunk fresh = fresh(key);
                fresh.setAllStarts(copy.getAllStarts());
                fresh.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
                return fresh;
            }
            return copy;
        }
        return fresh(key);
    }

    /**
     * Empty chunk with no upgrade data, tagged so the capture service can tell it apart from
     * chunks in the live world.
     */
    private ProtoChunk fresh(long key) {
        ProtoChunk chunk = new ProtoChunk(
            new ChunkPos(key),
            UpgradeData.EMPTY,
            heights,
            biomes,
            null);
        NaturalTerrainCaptureService.markTransient(chunk);
        return chunk;
    }

    /**
     * Lists the (2r+1) squared chunks around center for one stage, rows by z then columns by x,
     * with the center itself at Chebyshev distance 0; for radius 1 that is 9 entries, the center
     * at index 4. Each neighbour is brought to the status the step demands at its distance.
     */
    private List<ChunkAccess> dependencies(
            ProtoChunk center,
            ChunkStatus stage) {
        ChunkStep step =
            ChunkPyramid.GENERATION_PYRAMID.getStepTo(stage);
        // Clamped at zero so a step without dependencies yields a list holding only the center.
        int radius = Math.max(0, step.directDependencies().getRadius());
        ChunkPos pos = center.getPos();
        List<ChunkAccess> result = new ArrayList<>(
            (radius * 2 + 1) * (radius * 2 + 1));
        for (int z = pos.z - radius; z <= pos.z + radius; z++) {
            for (int x = pos.x - radius; x <= pos.x + radius; x++) {
                int distance = Math.max(Math.abs(x - pos.x),
                    Math.abs(z - pos.z));
                if (distance == 0) {
                    result.add(center);
                } else {
                    ChunkStatus required =
                        step.directDependencies().get(distance);
                    result.add(dependency(ChunkPos.asLong(x, z), required));
                }
            }
        }
        return result;
    }

    /**
     * Prefers a chunk the inputs already hold when it is far enough along; otherwise the neighbour
     * is replayed in the session, which counts toward the chunk cap.
     */
    private ChunkAccess dependency(long key, ChunkStatus required) {
        ProtoChunk existing = inputs.existing(key);
        if (existing != null
            && existing.getPersistedStatus().isOrAfter(required)) {
            return existing;
        }
        return advance(key, required);
    }

    private static void requireSameChunk(
            ProtoChunk expected,
            ChunkAccess actual) {
        if (actual != expected) {
            throw new IllegalStateException(
                "Generator replaced the detached chunk; unsupported early-stage hook");
        }
    }

    /**
     * Cancellation covers three cases: this generator closed, the worker thread interrupted, or
     * the server stopped.
     */
    private void checkOpen() {
        if (closed
            || Thread.currentThread().isInterrupted()
            || level.getServer().isStopped()) {
            throw new CancellationException("Transient terrain operation closed");
        }
    }

    /**
     * Only frees state when the lock is free; a busy worker sees closed and releases in its own
     * finally block instead.
     */
    @Override
    public void close() {
        closed = true;
        if (work.tryLock()) {
            try {
                release();
            } finally {
                work.unlock();
            }
        }
    }

    private void release() {
        generated.clear();
        inputs.clear();
    }
}
