/*
 * Builds a bounded window of chunk data that detached world generation reads instead of the live
 * level. `prepare` gathers each uninspected position in two phases. First, chunks already loaded
 * are encoded to NBT in small server-thread steps through `StructurePreparationBudget.submit`.
 * Second, the remaining positions are scanned from disk and passed through the data fixer. The
 * resulting tags go into `saved`, every visited position goes into `inspected`, and `existing`
 * lazily turns a tag into a transient `ProtoChunk`. `saved`, `existing` and `isOldChunkAround`
 * throw for positions not yet prepared, and `clear` must empty the window before it would grow
 * past `limit`.
 */
package minelio.hundred_years_war.main.generation.probe;

import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectToTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.ChunkScanAccess;
import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.ticks.ProtoChunkTicks;

import minelio.hundred_years_war.main.generation.StructurePreparationBudget;

/**
 * Copies of saved or loaded chunks, decoded into detached proto chunks for transient world generation.
 */
final class TransientTerrainInputs {
    /**
     * Wall time of the server-thread copy phase, measured around the whole await, so it includes
     * queueing and polling as well as copying.
     */
    private final LongAdder mainInputNanos = new LongAdder();
    /**
     * Wall time of the disk scan phase, from submitting the scans until all of them finish or the
     * wait fails.
     */
    private final LongAdder diskInputNanos = new LongAdder();
    /**
     * Passed to every `submit` call; the `main*` accessors read their counters back from it.
     */
    private final StructurePreparationBudget.QueueTimings mainTimings =
        new StructurePreparationBudget.QueueTimings();
    /**
     * Counts chunks taken from memory rather than disk; a chunk that is neither loaded nor saved
     * adds nothing here.
     */
    private final LongAdder loadedCopies = new LongAdder();

    long mainQueueNanos() {
        return mainTimings.queueNanos();
    }

    long mainExecutionNanos() {
        return mainTimings.executionNanos();
    }

    long mainJobs() {
        return mainTimings.jobs();
    }

    long mainSteps() {
        return mainTimings.steps();
    }

    long loadedCopies() {
        return loadedCopies.sum();
    }

    /**
     * Includes every decode routed through `decode`, both cached ones from `existing` and direct
     * calls.
     */
    private final LongAdder decodeNanos = new LongAdder();

    long decodeNanos() {
        return decodeNanos.sum();
    }

    long mainInputNanos() {
        return mainInputNanos.sum();
    }

    long diskInputNanos() {
        return diskInputNanos.sum();
    }

    /**
     * Uses the block state palette format with air as the default, and is used for both encoding
     * and decoding, so sections copied from memory decode back with the same codec.
     */
    private static final Codec<PalettedContainer<BlockState>> STATES =
        PalettedContainer.codecRW(Block.BLOCK_STATE_REGISTRY, BlockState.CODEC,
            PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final ChunkScanAccess scanner;
    private final DataFixer fixer;
    private final Registry<Biome> biomes;
    private final Registry<Structure> structures;
    /**
     * Built per instance because it depends on this level's biome registry; plains is the fallback
     * value.
     */
    private final Codec<PalettedContainerRO<Holder<Biome>>> biomeCodec;
    private final StructurePieceSerializationContext structureContext;
    private final LevelHeightAccessor heights;
    private final LevelData levelData;
    /**
     * A separate border given the level's settings once in the constructor; later changes to the
     * live border are not seen here.
     */
    private final WorldBorder border = new WorldBorder();
    /**
     * Upper bound on the size of `inspected`; `prepareMissing` refuses any batch that would exceed
     * it.
     */
    private final int limit;
    /**
     * Every prepared position, including those where no chunk data was found.
     */
    private final Set<Long> inspected = new HashSet<>();
    /**
     * Holds only positions that had data, so a key that is inspected but absent here means there
     * is no chunk there.
     */
    private final Map<Long, CompoundTag> saved = new HashMap<>();
    /**
     * Cache of decoded chunks, so repeated lookups return the same mutable `ProtoChunk`.
     */
    private final Map<Long, ProtoChunk> existing = new HashMap<>();

    TransientTerrainInputs(ServerLevel level, int limit) {
        this.level = level;
        this.limit = limit;
        generator = level.getChunkSource().getGenerator();
        scanner = level.getChunkSource().chunkScanner();
        fixer = level.getServer().getFixerUpper();
        biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        biomeCodec = PalettedContainer.codecRO(biomes.asHolderIdMap(), biomes.holderByNameCodec(),
            PalettedContainer.Strategy.SECTION_BIOMES, biomes.getHolderOrThrow(Biomes.PLAINS));
        structureContext = StructurePieceSerializationContext.fromLevel(level);
        heights = LevelHeightAccessor.create(level.getMinBuildHeight(), level.getHeight());
        // Copy of the level data taken at construction.
        levelData = TransientWorldGenRegion.copyLevelData(level.getLevelData());
        border.applySettings(level.getWorldBorder().createSettings());
    }

    /**
     * Reports without changing any state whether a square of side 2·radius+1 would push the window
     * past `limit`. For example, radius 2 covers 25 positions; with 10 already inspected and 20 of
     * the 25 new, 30 > a limit of 28 gives true.
     */
    boolean needsReset(ChunkPos center, int radius) {
        int additional = 0;
        for (int z = center.z - radius; z <= center.z + radius; z++) {
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                if (!inspected.contains(ChunkPos.asLong(x, z))) {
                    additional++;
                }
            }
        }
        return inspected.size() + additional > limit;
    }

    /**
     * Delegates batch planning, passing the current inspected set and limit so the plan lists only
     * positions still missing.
     */
    TerrainInputBatch.Plan planBatch(List<Long> targets, int radius) {
        return TerrainInputBatch.plan(targets, inspected, radius, limit);
    }

    /**
     * Loops in `long` so edge positions near the int range cannot wrap around; an out-of-range
     * coordinate throws instead of being clamped.
     */
    void prepare(ChunkPos center, int radius, Runnable checkOpen) {
        List<Long> missing = new ArrayList<>();
        for (long z = (long) center.z - radius; z <= (long) center.z + radius; z++) {
            for (long x = (long) center.x - radius; x <= (long) center.x + radius; x++) {
                if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                    || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Terrain dependency coordinates overflow");
                }
                long key = ChunkPos.asLong((int) x, (int) z);
                if (!inspected.contains(key)) {
                    missing.add(key);
                }
            }
        }
        prepareMissing(missing, checkOpen);
    }

    void prepare(TerrainInputBatch.Plan plan, Runnable checkOpen) {
        // Copies into a fresh list because the copy step indexes into it and the plan's list may
        // not allow that.
        prepareMissing(new ArrayList<>(plan.missing()), checkOpen);
    }

    private void prepareMissing(List<Long> missing, Runnable checkOpen) {
        // Checked before any work, so a batch that would overflow the window leaves every field
        // untouched; callers are expected to consult `needsReset` and `clear` first.
        if (inspected.size() + missing.size() > limit) {
            throw new IllegalStateException(
                "Transient terrain input window exceeds " + limit + " chunks");
        }
        if (missing.isEmpty()) return;

        // Loaded chunks are copied on the server thread one step at a time; the rest is read from disk.
        Map<Long, CompoundTag> loaded = new HashMap<>();
        long inputStarted = System.nanoTime();
        // A one-element array so the step lambda can move a cursor that survives from one step to
        // the next.
        int[] next = {0};
        CompletableFuture<Void> copying = StructurePreparationBudget.submit(
            level.getServer(),
            () -> {
                // Runs at the start of every step so a shutdown aborts the copy between chunks.
                checkOpen.run();
                // Returns immediately once the cursor is past the end, in case a step runs after
                // the last key.
                if (next[0] >= missing.size()) {
                    return true;
                }
                long key = missing.get(next[0]++);
                // `getChunkNow` returns null for unloaded chunks; those are left for the disk
                // phase.
                ChunkAccess chunk = level.getChunkSource().getChunkNow(
                    ChunkPos.getX(key), ChunkPos.getZ(key));
                if (chunk != null) {
                    loaded.put(key, encodeLoaded(chunk));
                    loadedCopies.increment();
                }
                // Each step handles one key; with 3 keys, steps at cursor 0, 1 and 2 run and the
                // third returns true.
                return next[0] >= missing.size();
            },
            mainTimings);
        try {
            await(copying, checkOpen);
        } finally {
            // When `await` throws, the job may still be queued; it is cancelled without
            // interrupting a step that is already running.
            if (!copying.isDone()) {
                copying.cancel(false);
            }
            mainInputNanos.add(System.nanoTime() - inputStarted);
        }

        // Insertion order matches `missing`, so entries are stored, and failures reported, in the
        // same order as the positions.
        Map<Long, CollectToTag> scans = new LinkedHashMap<>();
        List<CompletableFuture<Void>> futures =
            new ArrayList<>();
        inputStarted = System.nanoTime();
        try {
            for (long key : missing) {
                // An in-memory copy takes priority, and its position is never read from disk.
                if (loaded.containsKey(key)) continue;
                CollectToTag collector = new CollectToTag();
                scans.put(key, collector);
                // Each scan streams the saved chunk into its own collector; a position with
                // nothing on disk leaves the collector's result null.
                futures.add(scanner.scanChunk(
                    new ChunkPos(key), collector));
            }
            // All scans are awaited together, polling `checkOpen` while waiting.
            await(CompletableFuture.allOf(
                futures.toArray(CompletableFuture[]::new)), checkOpen);
        } finally {
            diskInputNanos.add(System.nanoTime() - inputStarted);
        }
        // Checked once more before committing, so a shutdown during the scans leaves `saved` and
        // `inspected` unchanged.
        checkOpen.run();
        // Copies of loaded chunks already carry the current data version, so they skip `upgrade`.
        saved.putAll(loaded);
        for (var entry : scans.entrySet()) {
            var result = entry.getValue().getResult();
            // A null result means no saved chunk; any other non-compound result is rejected.
            if (result != null && !(result instanceof CompoundTag)) {
                throw new IllegalStateException("Invalid saved terrain input at "
                    + new ChunkPos(entry.getKey()));
            }
            if (result instanceof CompoundTag tag) {
                saved.put(entry.getKey(), upgrade(tag));
            }
        }
        // Marks every position, including those with no data, so `saved(key)` returns null for
        // them instead of throwing and later batches skip them.
        inspected.addAll(missing);
    }

    /**
     * Tells an unprepared position (an exception) apart from a prepared position with no chunk
     * (null).
     */
    CompoundTag saved(long key) {
        if (!inspected.contains(key)) {
            throw new IllegalStateException(
                "World generation requested an unprepared input at " + new ChunkPos(key));
        }
        return saved.get(key);
    }

    /**
     * True if any chunk in the square carries a compound `blending_data` entry; throws if any
     * position in the square was not prepared.
     */
    boolean isOldChunkAround(ChunkPos center, int radius) {
        for (int z = center.z - radius; z <= center.z + radius; z++) {
            for (int x = center.x - radius; x <= center.x + radius; x++) {
                CompoundTag tag = saved(ChunkPos.asLong(x, z));
                if (tag != null && tag.contains("blending_data", Tag.TAG_COMPOUND)) {
                    return true;
                }
            }
        }
        return false;
    }

    ProtoChunk existing(long key) {
        CompoundTag tag = saved(key);
        // Positions without data return null and are never cached; others are decoded once, then
        // served from `existing`.
        return tag == null ? null : existing.computeIfAbsent(key, ignored -> decode(key, tag));
    }

    /**
     * Returns a tag at the current data version. It rejects tags newer than the running game and
     * versions below 1493, and it works on a copy so the scanned tag is never modified.
     */
    private CompoundTag upgrade(CompoundTag original) {
        int version = ChunkStorage.getVersion(original);
        int current = SharedConstants.getCurrentVersion().getDataVersion().getVersion();
        if (version > current) {
            throw new IllegalStateException("Terrain input uses a newer Minecraft data version");
        }
        if (version < 1493) {
            throw new IllegalStateException(
                "Legacy pre-1.13 terrain requires ordinary world upgrade before probing");
        }

        CompoundTag tag = original.copy();
        if (version < current) {
            // The fixer needs the dimension and generator context inside the tag, so it is
            // injected before fixing.
            ChunkStorage.injectDatafixingContext(tag, level.dimension(), generator.getTypeNameForDataFixer());
            tag = DataFixTypes.CHUNK.updateToCurrentVersion(fixer, tag, version);
            // The injected context is removed afterwards, and `DataVersion` is set explicitly so
            // the tag matches the version it was fixed to.
            tag.remove("__context");
            tag.putInt("DataVersion", current);
        }
        return tag;
    }

    /**
     * Wraps `decodeInput` with timing; the finally block records the time even when decoding
     * throws.
     */
    ProtoChunk decode(long key, CompoundTag tag) {
        long started = System.nanoTime();
        try {
            return decodeInput(key, tag);
        } finally {
            decodeNanos.add(System.nanoTime() - started);
        }
    }

    private ProtoChunk decodeInput(long key, CompoundTag tag) {
        ChunkPos pos = new ChunkPos(key);
        // Guards against a tag stored under the wrong key, which would otherwise place terrain at
        // the wrong position.
        if (tag.getInt("xPos") != pos.x || tag.getInt("zPos") != pos.z) {
            throw new IllegalStateException("Saved terrain input has mismatched coordinates at " + pos);
        }
        ChunkStatus status = ChunkStatus.byName(tag.getString("Status"));
        if (status == null) {
            throw new IllegalStateException("Unknown saved terrain stage at " + pos);
        }

        LevelChunkSection[] sections = new LevelChunkSection[heights.getSectionsCount()];
        ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag section = list.getCompound(i);
            // Converts the section Y to an array index; sections outside this level's height range
            // are dropped, and positions without a section stay null.
            int y = heights.getSectionIndexFromSectionY(section.getByte("Y"));
            if (y < 0 || y >= sections.length) continue;
            // A missing palette falls back to all air for blocks and to plains for biomes.
            PalettedContainer<BlockState> states = section.contains("block_states", Tag.TAG_COMPOUND)
                ? decode(STATES, section.getCompound("block_states"), "block palette")
                : new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY,
                    Blocks.AIR.defaultBlockState(), PalettedContainer.Strategy.SECTION_STATES);
            PalettedContainerRO<Holder<Biome>> biomes = section.contains("biomes", Tag.TAG_COMPOUND)
                ? decode(biomeCodec, section.getCompound("biomes"), "biome palette")
                : new PalettedContainer<>(this.biomes.asHolderIdMap(), this.biomes.getHolderOrThrow(Biomes.PLAINS),
                    PalettedContainer.Strategy.SECTION_BIOMES);
            sections[y] = new LevelChunkSection(states, biomes);
        }
        BlendingData blending = tag.contains("blending_data", Tag.TAG_COMPOUND)
            ? decode(BlendingData.CODEC, tag.getCompound("blending_data"), "blending data") : null;
        UpgradeData upgrade = tag.contains("UpgradeData", Tag.TAG_COMPOUND)
            ? new UpgradeData(tag.getCompound("UpgradeData"), heights) : UpgradeData.EMPTY;
        ProtoChunk chunk = new ProtoChunk(pos, upgrade, sections, new ProtoChunkTicks(),
            new ProtoChunkTicks(), heights, biomes, blending);
        // Marks the chunk as transient before any more state is set on it.
        NaturalTerrainCaptureService.markTransient(chunk);
        chunk.setInhabitedTime(tag.getLong("InhabitedTime"));
        if (tag.contains("below_zero_retrogen", Tag.TAG_COMPOUND)) {
            chunk.setBelowZeroRetrogen(decode(BelowZeroRetrogen.CODEC,
                tag.getCompound("below_zero_retrogen"), "retrogen data"));
        }
        // Restores the saved status read and validated at the top of this method.
        chunk.setPersistedStatus(status);

        CompoundTag starts = tag.getCompound("structures").getCompound("starts");
        Map<Structure, StructureStart> decodedStarts = new HashMap<>();
        // An unknown structure id fails the whole decode rather than silently dropping the start.
        for (String id : starts.getAllKeys()) {
            Structure structure = structures.get(ResourceLocation.tryParse(id));
            if (structure == null) {
                throw new IllegalStateException("Unknown saved structure " + id);
            }
            StructureStart start = StructureStart.loadStaticStart(structureContext,
                starts.getCompound(id), level.getSeed());
            if (start == null) {
                throw new IllegalStateException("Cannot decode saved structure " + id);
            }
            decodedStarts.put(structure, start);
        }
        chunk.setAllStarts(decodedStarts);

        CompoundTag references = tag.getCompound("structures").getCompound("References");
        for (String id : references.getAllKeys()) {
            Structure structure = structures.get(ResourceLocation.tryParse(id));
            if (structure == null) {
                throw new IllegalStateException("Unknown saved structure reference " + id);
            }
            // The set removes duplicate references before they are added.
            LongOpenHashSet keys = new LongOpenHashSet(references.getLongArray(id));
            for (long referenced : keys) {
                // Rejects references more than 8 chunks away by chessboard distance; for example,
                // a reference to (10, 3) from chunk (0, 0) has distance 10 and throws.
                if (new ChunkPos(referenced).getChessboardDistance(pos) > 8) {
                    throw new IllegalStateException("Out-of-range saved structure reference at " + pos);
                }
                chunk.addReferenceForStructure(structure, referenced);
            }
        }

        CompoundTag maps = tag.getCompound("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            // Only heightmaps stored as long arrays (NBT type 12) are restored; others are left
            // for the chunk to compute.
            if (maps.contains(type.getSerializationKey(), 12)) {
                chunk.setHeightmap(type, maps.getLongArray(type.getSerializationKey()));
            }
        }
        return chunk;
    }

    /**
     * Writes the same keys that `decodeInput` reads, stamped with the current data version, so
     * loaded and saved chunks take the same decode path.
     */
    private CompoundTag encodeLoaded(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        tag.putInt("xPos", chunk.getPos().x);
        tag.putInt("zPos", chunk.getPos().z);
        tag.putLong("InhabitedTime", chunk.getInhabitedTime());
        if (!chunk.getUpgradeData().isEmpty()) {
            tag.put("UpgradeData", chunk.getUpgradeData().write());
        }
        tag.putString("Status", chunk.getPersistedStatus().toString());

        ListTag sections = new ListTag();
        LevelChunkSection[] source = chunk.getSections();
        for (int i = 0; i < source.length; i++) {
            // Null sections are skipped, so after decoding they stay null.
            if (source[i] == null) continue;
            CompoundTag section = new CompoundTag();
            // Converts the index back to a section Y, the inverse of `getSectionIndexFromSectionY`
            // in `decodeInput`.
            section.putByte("Y", (byte) chunk.getSectionYFromSectionIndex(i));
            section.put("block_states", encode(STATES, source[i].getStates(), "block palette"));
            section.put("biomes", encode(biomeCodec, source[i].getBiomes(), "biome palette"));
            sections.add(section);
        }
        tag.put("sections", sections);

        CompoundTag maps = new CompoundTag();
        for (var entry : chunk.getHeightmaps()) {
            // The raw heightmap array is cloned, so later changes to the live chunk do not alter
            // the copy.
            maps.putLongArray(entry.getKey().getSerializationKey(), entry.getValue().getRawData().clone());
        }
        tag.put("Heightmaps", maps);

        if (chunk.getBlendingData() != null) {
            tag.put("blending_data", encode(BlendingData.CODEC, chunk.getBlendingData(), "blending data"));
        }
        if (chunk.getBelowZeroRetrogen() != null) {
            tag.put("below_zero_retrogen", encode(BelowZeroRetrogen.CODEC,
                chunk.getBelowZeroRetrogen(), "retrogen data"));
        }

        CompoundTag structureTag = new CompoundTag();
        CompoundTag starts = new CompoundTag();
        // Starts are keyed by registry id, which `decodeInput` resolves back through the same
        // registry.
        chunk.getAllStarts().forEach((structure, start) -> starts.put(
            structures.getKey(structure).toString(), start.createTag(structureContext, chunk.getPos())));
        structureTag.put("starts", starts);

        CompoundTag references = new CompoundTag();
        chunk.getAllReferences().forEach((structure, keys) -> references.putLongArray(
            structures.getKey(structure).toString(), keys.toLongArray()));
        structureTag.put("References", references);
        tag.put("structures", structureTag);
        return tag;
    }

    /**
     * Any codec error becomes an `IllegalStateException` that names the part being decoded; the
     * codec's own message is dropped.
     */
    private static <T> T decode(Codec<T> codec, Tag tag, String what) {
        return codec.parse(NbtOps.INSTANCE, tag).result().orElseThrow(
            () -> new IllegalStateException("Cannot decode transient " + what));
    }

    private static <T> Tag encode(Codec<T> codec, T value, String what) {
        return codec.encodeStart(NbtOps.INSTANCE, value).result().orElseThrow(
            () -> new IllegalStateException("Cannot copy transient " + what));
    }

    /**
     * Waits in 100 ms slices and runs `checkOpen` before each one, so a shutdown is noticed within
     * about one slice. An interrupt restores the thread's flag and is rethrown, and a failed
     * future rethrows its cause wrapped in `CompletionException`.
     */
    static <T> T await(CompletableFuture<T> future, Runnable checkOpen) {
        while (true) {
            checkOpen.run();
            try {
                return future.get(100L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            } catch (ExecutionException failed) {
                throw new CompletionException(failed.getCause());
            }
        }
    }

    LevelData levelData() {
        return levelData;
    }

    WorldBorder worldBorder() {
        return border;
    }

    /**
     * Resets only the chunk window; timing counters, the border and the level data snapshot are
     * kept.
     */
    void clear() {
        inspected.clear();
        saved.clear();
        existing.clear();
    }
}
