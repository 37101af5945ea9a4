/*
 * Finds registered structures whose pieces overlap a planned building footprint, in two phases.
 * The prepare phase runs on the server thread, either all at once or one chunk per budget step. It
 * copies structure starts from chunks already loaded within eight chunks of the placement and
 * records the keys of chunks that are not loaded. The complete phase reads saved data for those
 * keys, decodes starts only from fully generated chunks, and for the rest runs the world
 * generator's structure start step on a detached proto-chunk. All candidates are deduplicated,
 * intersected with the placement box and optionally with the template's non-air blocks, and the
 * resulting conflicts can be saved to and loaded from NBT.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.ticks.ProtoChunkTicks;

import minelio.hundred_years_war.main.config.ServerModConfig;
import minelio.hundred_years_war.main.generation.StructurePreparationBudget;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingPlacement;
import minelio.hundred_years_war.main.simulation.building.SimulatedBuildingStates;
import minelio.hundred_years_war.main.template.HywStructureTemplate;
import minelio.hundred_years_war.main.template.TemplateManager;
import minelio.hundred_years_war.main.template.TemplateOccupancy;

/**
 * Detects vanilla structures that intersect an exact planned HYW placement.
 *
 * <p>Starts are read from loaded chunks or from fully generated saved chunks.
 * Ungenerated chunks are evaluated against the server's installed structure
 * placements using an in-memory proto-chunk probe.</p>
 */
public class VanillaStructureConflictService {
    /** Chunk radius around the placement that is searched for structure starts. */
    static final int STRUCTURE_START_SEARCH_RADIUS_CHUNKS = 8;

    /**
     * Pairs the field collector handed to the chunk scanner with the future of that scan; the
     * collector's result is read only after the future has completed.
     */
    private record SavedChunkScan(
            CollectFields collector,
            CompletableFuture<?> future
    ) {
    }

    /** Immutable facts about a structure start. */
    public record StructureCandidate(
            String structureId,
            long startChunkKey,
            BoundingBox overallBox,
            List<BoundingBox> pieceBoxes,
            TerrainSamplingService.TerrainMode terrainMode
    ) {
        /** Convenience constructor without a known start chunk key. */
        public StructureCandidate(
                String structureId,
                BoundingBox overallBox,
                List<BoundingBox> pieceBoxes,
                TerrainSamplingService.TerrainMode terrainMode
        ) {
            // Uses Long.MIN_VALUE as the start chunk key, so every candidate built this way for
            // one structure id shares the same deduplication key and only the first of them is
            // kept.
            this(structureId, Long.MIN_VALUE, overallBox, pieceBoxes, terrainMode);
        }

        /**
         * Normalizes inputs: a null id becomes an empty string and a null terrain mode becomes
         * NOISE_SIMULATED. Boxes are copied into new BoundingBox objects with null piece boxes
         * dropped, so changes to the caller's boxes do not reach the record. overallBox itself may
         * still be null.
         */
        public StructureCandidate {
            structureId = structureId == null ? "" : structureId;
            overallBox = copyBox(overallBox);
            pieceBoxes = freezeBoxes(pieceBoxes);
            terrainMode = terrainMode == null
                    ? TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                    : terrainMode;
        }

        /**
         * Identifies a start by structure id plus packed start chunk; addCandidate keeps only the
         * first candidate per key, so one start seen through several sources is counted once.
         */
        String deduplicationKey() {
            return structureId + "@" + startChunkKey;
        }
    }

    /**
     * Immutable inputs for completing a conflict scan.
     */
    public record PreparedConflictScan(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context,
            HywStructureTemplate template,
            float currentPlayerYaw,
            StructurePieceSerializationContext serializationContext,
            List<StructureCandidate> realCandidates,
            List<Long> unresolvedStartChunkKeys
    ) {
        /**
         * Null lists become empty and given lists are copied, so later changes to the builder's
         * lists do not affect the scan; the serialization context may be null, in which case
         * loadSavedStarts yields no saved starts.
         */
        public PreparedConflictScan {
            realCandidates = realCandidates == null ? List.of() : List.copyOf(realCandidates);
            unresolvedStartChunkKeys = unresolvedStartChunkKeys == null
                    ? List.of()
                    : List.copyOf(unresolvedStartChunkKeys);
        }
    }

    /** One concrete piece-box colliding with the HYW placement. */
    public record StructureConflict(
            String structureId,
            BoundingBox pieceBox,
            TerrainSamplingService.TerrainMode terrainMode
    ) {
        /**
         * Same normalization as StructureCandidate: an empty id for null, a copied box, and
         * NOISE_SIMULATED for a missing terrain mode.
         */
        public StructureConflict {
            structureId = structureId == null ? "" : structureId;
            pieceBox = copyBox(pieceBox);
            terrainMode = terrainMode == null
                    ? TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                    : terrainMode;
        }

        /**
         * Stores the terrain mode by enum name so load can map it back through readTerrainMode.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("structureId", structureId);
            tag.putString("terrainMode", terrainMode.name());
            tag.put("pieceBox", saveBox(pieceBox));
            return tag;
        }

        /**
         * A null tag loads as a conflict with an empty id and a one-block box at the origin.
         * Missing keys in a non-null tag read as empty strings and zeros, and an unknown mode name
         * falls back to NOISE_SIMULATED.
         */
        public static StructureConflict load(CompoundTag tag) {
            if (tag == null) {
                return new StructureConflict(
                        "",
                        new BoundingBox(0, 0, 0, 0, 0, 0),
                        TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                );
            }
            return new StructureConflict(
                    tag.getString("structureId"),
                    loadBox(tag.getCompound("pieceBox")),
                    readTerrainMode(tag.getString("terrainMode"))
            );
        }
    }

    /** Immutable conflict snapshot. */
    public record StructureConflictResult(List<StructureConflict> conflicts) {
        /**
         * Copies the list so the result cannot change after construction; a null list means no
         * conflicts.
         */
        public StructureConflictResult {
            conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        }

        public static StructureConflictResult none() {
            return new StructureConflictResult(List.of());
        }

        public boolean hasConflicts() {
            return !conflicts.isEmpty();
        }

        /**
         * Returns the conflicts that block placement, or none when the
         * placement source allows structure overlap.
         */
        public List<StructureConflict> blockingConflicts(
                SimulatedBuildingStates.PlacementSource placementSource
        ) {
            // When the config allows overlap for this source, nothing blocks, even if conflicts
            // were recorded.
            if (allowsStructureOverlap(placementSource)) {
                return List.of();
            }
            // Keeps only conflicts whose id blocks placement per blocksHywtPlacement, so overlaps
            // with most minecraft structures stay listed in conflicts but never block.
            return conflicts.stream()
                    .filter(conflict -> blocksHywtPlacement(conflict.structureId()))
                    .toList();
        }

        /**
         * Same rule as blockingConflicts, stopping at the first blocking conflict instead of
         * building a list.
         */
        public boolean hasBlockingConflicts(
                SimulatedBuildingStates.PlacementSource placementSource
        ) {
            if (allowsStructureOverlap(placementSource)) {
                return false;
            }
            return conflicts.stream().anyMatch(
                    conflict -> blocksHywtPlacement(conflict.structureId())
            );
        }

        /**
         * Conflicts are written in list order under the key that load reads back.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            ListTag conflictList = new ListTag();
            for (StructureConflict conflict : conflicts) {
                conflictList.add(conflict.save());
            }
            tag.put("conflicts", conflictList);
            return tag;
        }

        /**
         * A null tag loads as an empty result; each entry goes through StructureConflict.load, so
         * entries missing keys still yield conflicts with default values.
         */
        public static StructureConflictResult load(CompoundTag tag) {
            if (tag == null) {
                return none();
            }
            List<StructureConflict> conflicts = new ArrayList<>();
            ListTag conflictList = tag.getList("conflicts", Tag.TAG_COMPOUND);
            for (int i = 0; i < conflictList.size(); i++) {
                conflicts.add(StructureConflict.load(conflictList.getCompound(i)));
            }
            return new StructureConflictResult(conflicts);
        }
    }

    public StructureConflictResult findConflicts(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context
    ) {
        // The template is looked up only when the context names a non-empty template id; without
        // one the bounding-box test alone decides conflicts.
        HywStructureTemplate template = context == null || context.templateId().isEmpty()
                ? null
                : TemplateManager.getInstance().loadTemplate(context.templateId());
        return findConflicts(level, placement, context, template);
    }

    public StructureConflictResult findConflicts(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context,
            HywStructureTemplate template
    ) {
        // Off the server thread the prepare phase is submitted to the server and the caller blocks
        // on join until it has run; a null level skips this and yields an empty scan.
        PreparedConflictScan prepared = level == null || level.getServer().isSameThread()
                ? prepareConflictScan(level, placement, context, template)
                : level.getServer().submit(
                        () -> prepareConflictScan(level, placement, context, template)
                ).join();
        // The completion phase, including the saved-chunk reads and generator probes, runs on the
        // calling thread.
        return completeConflictScan(prepared);
    }

    public PreparedConflictScan prepareConflictScan(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context,
            HywStructureTemplate template
    ) {
        // Uses a yaw of zero, which later feeds TemplateOccupancy when the template rotation is
        // resolved.
        return prepareConflictScan(level, placement, context, template, 0.0F);
    }

    /**
     * Main-thread phase: copies starts of loaded chunks and the serialization
     * context required by structure decoding. Absent chunks are returned as
     * keys for later scanning.
     */
    public PreparedConflictScan prepareConflictScan(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context,
            HywStructureTemplate template,
            float currentPlayerYaw
    ) {
        // A missing level or placement yields a scan with no candidates, no unresolved keys and no
        // serialization context; completeConflictScan then returns no conflicts.
        if (level == null || placement == null) {
            return new PreparedConflictScan(
                    level,
                    placement,
                    context,
                    template,
                    currentPlayerYaw,
                    null,
                    List.of(),
                    List.of()
            );
        }
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // Keyed by deduplicationKey in insertion order, keeping the first candidate per key.
        LinkedHashMap<String, StructureCandidate> realCandidates = new LinkedHashMap<>();
        List<Long> unresolvedStartChunkKeys = new ArrayList<>();

        // Covers the placement's chunk span widened by eight chunks on each side, so structures
        // starting outside the footprint can still be found if their pieces reach into it.
        for (long chunkKey : expandedStartChunkKeys(placement)) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            // getChunkNow returns only chunks that are already loaded and does not load or
            // generate them; a null result defers the chunk to completeConflictScan.
            ChunkAccess realChunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (realChunk == null) {
                unresolvedStartChunkKeys.add(chunkKey);
                continue;
            }
            // Null or invalid starts become null candidates in toCandidate and are dropped by
            // addCandidate.
            for (StructureStart start : realChunk.getAllStarts().values()) {
                addCandidate(realCandidates, toCandidate(
                        registry,
                        level.getServer().getStructureManager(),
                        start,
                        resolveTerrainMode(context, placement, start == null ? null : start.getBoundingBox())
                ));
            }
        }

        // The serialization context is captured here so the completion phase can decode saved
        // starts.
        return new PreparedConflictScan(
                level,
                placement,
                context,
                template,
                currentPlayerYaw,
                StructurePieceSerializationContext.fromLevel(level),
                List.copyOf(realCandidates.values()),
                unresolvedStartChunkKeys
        );
    }

    /** Copies loaded chunk starts one chunk per step through the structure preparation budget. */
    public CompletableFuture<PreparedConflictScan> prepareConflictScanAsync(
            ServerLevel level,
            SimulatedBuildingPlacement placement,
            ProbeContext context,
            HywStructureTemplate template,
            Runnable checkOpen
    ) {
        // Copies the key set into a list so the step function can walk it by index.
        List<Long> keys = new ArrayList<>(expandedStartChunkKeys(placement));
        LinkedHashMap<String, StructureCandidate> candidates = new LinkedHashMap<>();
        List<Long> unresolved = new ArrayList<>();
        // One-element arrays hold the serialization context and the next index because the step
        // lambda can only capture effectively final locals, yet must update them between steps.
        StructurePieceSerializationContext[] serialization = new StructurePieceSerializationContext[1];
        int[] next = new int[1];
        // Each step first runs checkOpen and then handles at most one chunk key; the serialization
        // context is created on the first step. The step reports true once every key is handled,
        // on the very first step when the key list is empty.
        CompletableFuture<Void> copying = StructurePreparationBudget.submit(level.getServer(), () -> {
            checkOpen.run();
            if (serialization[0] == null) serialization[0] = StructurePieceSerializationContext.fromLevel(level);
            if (next[0] >= keys.size()) return true;
            long key = keys.get(next[0]++);
            ChunkPos pos = new ChunkPos(key);
            ChunkAccess chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) unresolved.add(key);
            else {
                Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
                for (StructureStart start : chunk.getAllStarts().values()) {
                    addCandidate(candidates, toCandidate(registry, level.getServer().getStructureManager(),
                            start, resolveTerrainMode(context, placement, start == null ? null
                                    : start.getBoundingBox())));
                }
            }
            return next[0] >= keys.size();
        });
        // After the last step the gathered candidates and unresolved keys become the prepared
        // scan; the yaw is fixed at zero here.
        return copying.thenApply(ignored -> new PreparedConflictScan(level, placement, context, template,
                0.0F, serialization[0], List.copyOf(candidates.values()), unresolved));
    }

    /**
     * Resolves unloaded chunks from saved chunk data or a structure start
     * probe, then intersects all candidates with the placement.
     */
    public StructureConflictResult completeConflictScan(PreparedConflictScan prepared) {
        // Without a level or placement there is nothing to scan.
        if (prepared == null || prepared.level() == null || prepared.placement() == null) {
            return StructureConflictResult.none();
        }
        ServerLevel level = prepared.level();
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        LinkedHashMap<String, StructureCandidate> candidates = new LinkedHashMap<>();
        // Loaded-chunk candidates go in first, so when a saved or probed start has the same key
        // the loaded-chunk copy is kept.
        for (StructureCandidate candidate : prepared.realCandidates()) {
            addCandidate(candidates, candidate);
        }

        LinkedHashMap<Long, SavedChunkScan> savedScans = new LinkedHashMap<>();
        // Each unresolved chunk gets its own collector that keeps only the Status string and the
        // structures compound from the saved chunk data, and all scans are started before any is
        // awaited.
        for (long chunkKey : prepared.unresolvedStartChunkKeys()) {
            ChunkPos chunkPos = new ChunkPos(chunkKey);
            CollectFields collector = new CollectFields(
                    new FieldSelector(StringTag.TYPE, "Status"),
                    new FieldSelector(CompoundTag.TYPE, "structures")
            );
            savedScans.put(
                    chunkKey,
                    new SavedChunkScan(collector, level.getChunkSource().chunkScanner().scanChunk(chunkPos, collector))
            );
        }
        // Blocks until every saved-chunk read has finished; if any read fails, join throws and the
        // whole scan ends with that exception.
        CompletableFuture.allOf(savedScans.values().stream()
                .map(SavedChunkScan::future)
                .toArray(CompletableFuture[]::new)).join();

        StructurePieceSerializationContext serializationContext = prepared.serializationContext();
        for (Map.Entry<Long, SavedChunkScan> entry : savedScans.entrySet()) {
            // A chunk with no saved data leaves the collector without a compound result, becomes
            // null here, and is treated as not generated.
            CompoundTag savedChunk = entry.getValue().collector().getResult() instanceof CompoundTag tag
                    ? tag
                    : null;
            // Only starts from chunks saved at full status are decoded and marked GENERATED_REAL;
            // any other status, or no saved data, goes to the generator probe.
            if (isSavedFullChunk(savedChunk)) {
                for (StructureStart start : loadSavedStarts(savedChunk, serializationContext, level.getSeed())) {
                    addCandidate(candidates, toCandidate(
                            registry,
                            level.getServer().getStructureManager(),
                            start,
                            TerrainSamplingService.TerrainMode.GENERATED_REAL
                    ));
                }
            } else {
                ChunkPos chunkPos = new ChunkPos(entry.getKey());
                // Skips building a probe chunk when no structure set's placement can start a
                // structure in this chunk.
                if (!mayStartAnyStructure(level, chunkPos)) {
                    continue;
                }
                // Probed starts are marked NOISE_SIMULATED since they come from generator
                // placement rules rather than from saved or loaded world data.
                ProtoChunk probeChunk = createStructureStartProbeChunk(level, chunkPos);
                for (StructureStart start : probeChunk.getAllStarts().values()) {
                    addCandidate(candidates, toCandidate(
                            registry,
                            level.getServer().getStructureManager(),
                            start,
                            TerrainSamplingService.TerrainMode.NOISE_SIMULATED
                    ));
                }
            }
        }

        // All three sources feed one intersection pass, with the template and yaw carried over
        // from the prepare phase.
        return findConflicts(
                prepared.placement(),
                candidates.values(),
                prepared.template(),
                prepared.currentPlayerYaw()
        );
    }

    /** Intersects the given candidates with the placement bounds. */
    public StructureConflictResult findConflicts(
            SimulatedBuildingPlacement placement,
            Iterable<StructureCandidate> candidates
    ) {
        // Without a template, the test uses piece bounding boxes alone.
        return findConflicts(placement, candidates, null, 0.0F);
    }

    private StructureConflictResult findConflicts(
            SimulatedBuildingPlacement placement,
            Iterable<StructureCandidate> candidates,
            HywStructureTemplate template,
            float currentPlayerYaw
    ) {
        if (placement == null || candidates == null) {
            return StructureConflictResult.none();
        }
        // fromCorners takes the per-axis minimum and maximum, so minPos and maxPos may be given in
        // either order.
        BoundingBox placementBox = BoundingBox.fromCorners(
                placement.minPos(),
                placement.maxPos()
        );
        // Resolved once per call, since it depends on the template, placement rotation and yaw but
        // not on the candidate.
        int totalRotation = template == null
                ? 0
                : TemplateOccupancy.resolveTotalRotation(
                        template,
                        placement.rotation(),
                        currentPlayerYaw
                );
        List<StructureConflict> conflicts = new ArrayList<>();
        for (StructureCandidate candidate : candidates) {
            // The overall box is a quick reject before the individual piece boxes are tested.
            if (candidate == null || candidate.overallBox() == null
                    || !candidate.overallBox().intersects(placementBox)) {
                continue;
            }
            // A candidate without piece boxes is tested with its overall box; a candidate with
            // several intersecting pieces yields one conflict per piece.
            List<BoundingBox> collisionBoxes = candidate.pieceBoxes().isEmpty()
                    ? List.of(candidate.overallBox())
                    : candidate.pieceBoxes();
            for (BoundingBox pieceBox : collisionBoxes) {
                // With a template, a bounding-box hit counts only where the
                // template has non-air blocks inside the piece box.
                if (pieceBox != null
                        && pieceBox.intersects(placementBox)
                        && (template == null || TemplateOccupancy.intersectsNonAir(
                        template,
                        placement.entrancePos(),
                        totalRotation,
                        pieceBox
                ))) {
                    conflicts.add(new StructureConflict(
                            candidate.structureId(),
                            pieceBox,
                            candidate.terrainMode()
                    ));
                }
            }
        }
        return new StructureConflictResult(conflicts);
    }

    /** Expands the placement's chunk bounds by the structure start search radius. */
    static Set<Long> expandedStartChunkKeys(SimulatedBuildingPlacement placement) {
        if (placement == null) {
            return Set.of();
        }
        // floorDiv rounds toward negative infinity, so negative block coordinates map to the right
        // chunk. Example: x from -5 to 40 gives chunks -1 and 2, widened by eight to -9..10, which
        // is 20 chunk columns.
        int minChunkX = Math.floorDiv(
                Math.min(placement.minPos().getX(), placement.maxPos().getX()),
                16
        ) - STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int maxChunkX = Math.floorDiv(
                Math.max(placement.minPos().getX(), placement.maxPos().getX()),
                16
        ) + STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int minChunkZ = Math.floorDiv(
                Math.min(placement.minPos().getZ(), placement.maxPos().getZ()),
                16
        ) - STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        int maxChunkZ = Math.floorDiv(
                Math.max(placement.minPos().getZ(), placement.maxPos().getZ()),
                16
        ) + STRUCTURE_START_SEARCH_RADIUS_CHUNKS;
        // Presized to the key count, e.g. 20 by 20 = 400 keys when the z span matches the x
        // example; keys are added with x in the outer loop and z in the inner loop.
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>(
                (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1)
        );
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                chunkKeys.add(ChunkPos.asLong(chunkX, chunkZ));
            }
        }
        return Collections.unmodifiableSet(chunkKeys);
    }

    /**
     * Runs vanilla's structure start creation for one empty detached chunk.
     * Feature and density callbacks are not invoked.
     */
    private static ProtoChunk createStructureStartProbeChunk(ServerLevel level, ChunkPos chunkPos) {
        Registry<Biome> biomeRegistry = level.registryAccess().registryOrThrow(Registries.BIOME);
        // One empty section for every section of the level, all built from the biome registry, so
        // the probe has the level's full height but holds no blocks.
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(biomeRegistry);
        }
        // Built with empty upgrade data and fresh tick containers, the chunk receives only the
        // starts that the generator places in it.
        ProtoChunk probeChunk = new ProtoChunk(
                chunkPos,
                UpgradeData.EMPTY,
                sections,
                new ProtoChunkTicks(),
                new ProtoChunkTicks(),
                level,
                biomeRegistry,
                null
        );
        // Runs the generator's structure start step with the level's structure state and managers,
        // storing any starts chosen for this chunk position on probeChunk.
        level.getChunkSource().getGenerator().createStructures(
                level.registryAccess(),
                level.getChunkSource().getGeneratorState(),
                level.structureManager(),
                probeChunk,
                level.getServer().getStructureManager()
        );
        return probeChunk;
    }

    /**
     * Returns whether any installed structure set's placement can start a
     * structure in the chunk.
     */
    private static boolean mayStartAnyStructure(ServerLevel level, ChunkPos chunkPos) {
        // isStructureChunk tests only each set's placement rule for this chunk, so a true result
        // may still produce no start once createStructures applies its other checks.
        ChunkGeneratorStructureState structureState = level.getChunkSource().getGeneratorState();
        for (Holder<StructureSet> structureSet : structureState.possibleStructureSets()) {
            if (structureSet.value().placement().isStructureChunk(
                    structureState,
                    chunkPos.x,
                    chunkPos.z
            )) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSavedFullChunk(CompoundTag chunkTag) {
        if (chunkTag == null) {
            return false;
        }
        // Accepts both the namespaced and the bare status name; a missing Status reads as an empty
        // string and does not count as full.
        String status = chunkTag.getString("Status");
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    private static List<StructureStart> loadSavedStarts(
            CompoundTag chunkTag,
            StructurePieceSerializationContext serializationContext,
            long worldSeed
    ) {
        if (chunkTag == null || serializationContext == null) {
            return List.of();
        }
        // A missing structures or starts compound reads as empty, so the chunk contributes no
        // starts.
        CompoundTag startsTag = chunkTag.getCompound("structures").getCompound("starts");
        if (startsTag.isEmpty()) {
            return List.of();
        }
        List<StructureStart> starts = new ArrayList<>(startsTag.size());
        // Each key of the starts compound is decoded separately; a null or invalid start is
        // dropped.
        for (String structureId : startsTag.getAllKeys()) {
            try {
                StructureStart start = StructureStart.loadStaticStart(
                        serializationContext,
                        startsTag.getCompound(structureId),
                        worldSeed
                );
                if (start != null && start.isValid()) {
                    starts.add(start);
                }
            } catch (RuntimeException ex) {
                // A decoding failure is rethrown with the offending key, aborting the whole
                // completion phase rather than skipping that start.
                throw new IllegalStateException(
                        "Unable to decode saved structure start " + structureId,
                        ex
                );
            }
        }
        return List.copyOf(starts);
    }

    private static StructureCandidate toCandidate(
            Registry<Structure> registry,
            StructureTemplateManager templates,
            StructureStart start,
            TerrainSamplingService.TerrainMode terrainMode
    ) {
        if (start == null || !start.isValid()) {
            return null;
        }
        // Structures without a registry key fall back to the structure's toString as their id.
        String structureId = registry.getResourceKey(start.getStructure())
                .map(key -> key.location().toString())
                .orElseGet(() -> start.getStructure().toString());
        List<BoundingBox> pieceBoxes = new ArrayList<>();
        // Piece boxes come from collisionBox, and the overall box encloses those boxes rather than
        // using the start's own bounding box.
        for (StructurePiece piece : start.getPieces()) {
            if (piece != null) {
                pieceBoxes.add(collisionBox(piece, templates));
            }
        }
        // A start without a chunk position gets Long.MIN_VALUE as its key, as in the short
        // constructor.
        ChunkPos startChunk = start.getChunkPos();
        return new StructureCandidate(
                structureId,
                startChunk == null ? Long.MIN_VALUE : startChunk.toLong(),
                BoundingBox.encapsulatingBoxes(pieceBoxes).orElseThrow(),
                pieceBoxes,
                terrainMode
        );
    }

    /**
     * Plain jigsaw pieces use their element's bounds at the piece's position
     * and rotation; all other pieces use their own bounding box.
     */
    static BoundingBox collisionBox(StructurePiece piece, StructureTemplateManager templates) {
        // The exact class check sends subclasses of PoolElementStructurePiece to their own
        // bounding box; only plain jigsaw pieces are remeasured from their pool element.
        if (piece instanceof PoolElementStructurePiece poolPiece
                && piece.getClass() == PoolElementStructurePiece.class) {
            return copyBox(poolPiece.getElement().getBoundingBox(
                    templates,
                    poolPiece.getPosition(),
                    poolPiece.getRotation()
            ));
        }
        // Copied, so later changes to the piece's box do not reach the candidate.
        return copyBox(piece.getBoundingBox());
    }

    public static boolean allowsStructureOverlap(
            SimulatedBuildingStates.PlacementSource placementSource
    ) {
        // Only MANUAL_PLAYER uses the manual flag; every other source, null included, uses the
        // natural flag.
        return placementSource == SimulatedBuildingStates.PlacementSource.MANUAL_PLAYER
                ? ServerModConfig.INSTANCE.allowManualStructureOverlap
                : ServerModConfig.INSTANCE.allowNaturalStructureOverlap;
    }

    /**
     * Example: "minecraft:village_desert" blocks, "minecraft:stronghold" does not, a non-minecraft
     * id blocks, and a null id blocks.
     */
    static boolean blocksHywtPlacement(String structureId) {
        // Among vanilla structures only villages block placement; non-vanilla
        // structures always block.
        return structureId == null
                || !structureId.startsWith("minecraft:")
                || switch (structureId) {
                    case "minecraft:village_plains",
                            "minecraft:village_desert",
                            "minecraft:village_savanna",
                            "minecraft:village_snowy",
                            "minecraft:village_taiga" -> true;
                    default -> false;
                };
    }

    private static void addCandidate(
            Map<String, StructureCandidate> candidates,
            StructureCandidate candidate
    ) {
        if (candidate == null) {
            return;
        }
        // putIfAbsent keeps the first candidate stored for a key and ignores later ones.
        candidates.putIfAbsent(candidate.deduplicationKey(), candidate);
    }

    private static Set<Long> relatedChunkKeys(
            SimulatedBuildingPlacement placement,
            ProbeContext context
    ) {
        // With a context, its related chunk keys decide which chunks contribute a terrain mode.
        if (context != null) {
            return context.relatedChunkKeys();
        }
        LinkedHashSet<Long> chunkKeys = new LinkedHashSet<>();
        chunkKeys.add(placement.anchorChunk().toLong());
        chunkKeys.addAll(placement.requiredChunks());
        return Collections.unmodifiableSet(chunkKeys);
    }

    private static TerrainSamplingService.TerrainMode resolveTerrainMode(
            ProbeContext context,
            SimulatedBuildingPlacement placement,
            BoundingBox structureBox
    ) {
        // Without a context or box, the start is treated as generated real terrain.
        if (context == null || structureBox == null) {
            return TerrainSamplingService.TerrainMode.GENERATED_REAL;
        }
        TerrainSamplingService.TerrainMode selected = null;
        Set<Long> relatedChunkKeys = relatedChunkKeys(placement, context);
        // The shift by 4 floors to chunk coordinates, also for negative values: block -1 is in
        // chunk -1 and block 17 is in chunk 1.
        int minChunkX = structureBox.minX() >> 4;
        int maxChunkX = structureBox.maxX() >> 4;
        int minChunkZ = structureBox.minZ() >> 4;
        int maxChunkZ = structureBox.maxZ() >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                // Only covered chunks that the context lists as related are combined through
                // stricterOf, starting from null; if none match, the result is GENERATED_REAL.
                if (relatedChunkKeys.contains(chunkKey)) {
                    selected = TerrainSamplingService.TerrainMode.stricterOf(
                            selected,
                            context.chunkMode(chunkKey)
                    );
                }
            }
        }
        return selected == null ? TerrainSamplingService.TerrainMode.GENERATED_REAL : selected;
    }

    private static CompoundTag saveBox(BoundingBox box) {
        CompoundTag tag = new CompoundTag();
        // A null box saves as an empty tag, which loadBox reads back as a zero box because missing
        // ints read as 0.
        if (box == null) {
            return tag;
        }
        tag.putInt("minX", box.minX());
        tag.putInt("minY", box.minY());
        tag.putInt("minZ", box.minZ());
        tag.putInt("maxX", box.maxX());
        tag.putInt("maxY", box.maxY());
        tag.putInt("maxZ", box.maxZ());
        return tag;
    }

    private static BoundingBox loadBox(CompoundTag tag) {
        if (tag == null) {
            // A null tag loads as a one-block box at the origin, the same box
            // StructureConflict.load uses for a null tag.
            return new BoundingBox(0, 0, 0, 0, 0, 0);
        }
        return new BoundingBox(
                tag.getInt("minX"),
                tag.getInt("minY"),
                tag.getInt("minZ"),
                tag.getInt("maxX"),
                tag.getInt("maxY"),
                tag.getInt("maxZ")
        );
    }

    private static List<BoundingBox> freezeBoxes(List<BoundingBox> boxes) {
        // Null entries are dropped, so the result may be shorter than the input; null or empty
        // input gives an empty list.
        if (boxes == null || boxes.isEmpty()) {
            return List.of();
        }
        List<BoundingBox> frozen = new ArrayList<>(boxes.size());
        for (BoundingBox box : boxes) {
            if (box != null) {
                frozen.add(copyBox(box));
            }
        }
        return List.copyOf(frozen);
    }

    /**
     * Returns a fresh instance with the same corners, so the stored box does not share state with
     * its source.
     */
    private static BoundingBox copyBox(BoundingBox box) {
        if (box == null) {
            return null;
        }
        return new BoundingBox(
                box.minX(),
                box.minY(),
                box.minZ(),
                box.maxX(),
                box.maxY(),
                box.maxZ()
        );
    }

    /**
     * Blank or unknown names fall back to NOISE_SIMULATED instead of throwing, so a saved conflict
     * with a mode name the enum lacks still loads.
     */
    private static TerrainSamplingService.TerrainMode readTerrainMode(String modeName) {
        if (modeName == null || modeName.isEmpty()) {
            return TerrainSamplingService.TerrainMode.NOISE_SIMULATED;
        }
        try {
            return TerrainSamplingService.TerrainMode.valueOf(modeName);
        } catch (IllegalArgumentException ex) {
            return TerrainSamplingService.TerrainMode.NOISE_SIMULATED;
        }
    }
}
