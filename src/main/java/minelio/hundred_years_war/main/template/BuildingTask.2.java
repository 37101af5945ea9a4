/*
 * Holds the state and helper types for a task that writes a template's blocks into a server level.
 * The fields track the chunks and sections the build needs, chunk ticket progress and the timing
 * of waits. SnapshotCapture works out a sorted list of section keys, and AsyncWorldSnapshot then
 * answers block reads from stored section containers instead of the live level. VirtualWorld
 * layers pending writes over such a snapshot and turns them into per-section SectionChangeBatch
 * lists. SectionMutationContext caches the chunk, section and heightmaps when writes touch the
 * same section or column one after another. All of these share one layout for the 4096 blocks of a
 * section, local index (y << 8) | (z << 4) | x, except the batch arrays, which repack it.
 */
package minelio.hundred_years_war.main.template;

import it.unimi.dsi.fastutil.longs.AbstractLongSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

public class BuildingTask {
    private final BlockPos position;
    private boolean placementDebug;
    private final boolean generateConnectionLayer;
    private final boolean terrainCheck;
    private LongOpenHashSet terrainTransitionFootprintColumns = new LongOpenHashSet();

    private int connectionLayerBaseY;

    private final boolean templateRequestsWaterSurfaceValidation;

    private final double minBurialRate;
    private final double maxBurialRate;
    private boolean burialValidationRequired = false;
    private List<ChunkPos> requiredChunksForBuilding = Collections.emptyList();
    private long[] requiredSnapshotSections = new long[0];
    private boolean chunkTicketsHeld = false;
    private int chunkTicketRequestIndex = 0;
    private int chunkLoadCheckIndex = 0;
    private int chunkTicketReleaseIndex = 0;
    /**
     * -1 is the starting value, set before any wait has been timed.
     */
    private long requiredChunksWaitStartedAtNanos = -1L;
    private boolean requiredChunksReadyLogged = false;
    /**
     * Uses the same -1 starting value as requiredChunksWaitStartedAtNanos.
     */
    private long snapshotCaptureStartedAtNanos = -1L;

    /**
     * One block write: a world position, the state, optional tile data, and two flags. The shorter
     * constructors chain down to the full one and set the missing flags to false.
     */
    private static class BlockPlacement {
        final BlockPos worldPos;
        final BlockState state;
        final CompoundTag tileData;
        final boolean isConnectionLayer;
        final boolean isPlaceholderClear;

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData) {
            this(worldPos, state, tileData, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer) {
            this(worldPos, state, tileData, isConnectionLayer, false);
        }

        BlockPlacement(BlockPos worldPos, BlockState state, CompoundTag tileData, boolean isConnectionLayer, boolean isPlaceholderClear) {
            this.worldPos = worldPos;
            this.state = state;
            this.tileData = tileData;
            this.isConnectionLayer = isConnectionLayer;
            this.isPlaceholderClear = isPlaceholderClear;
        }
    }

    /**
     * Parallel arrays for the placements in one section, sized up front to the exact count.
     * writeIndex is the next free slot and must stay below size(). tileData is null when
     * hasTileData was false, so readers must check it before indexing. Bit i of placeholderClears
     * belongs to entry i.
     */
    private static final class PreparedPlacementSection {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;
        final CompoundTag[] tileData;
        final BitSet placeholderClears;
        int writeIndex;

        PreparedPlacementSection(long sectionKey, int size, boolean hasTileData) {
            this.sectionKey = sectionKey;
            this.relativePositions = new short[size];
            this.states = new BlockState[size];
            this.tileData = hasTileData ? new CompoundTag[size] : null;
            this.placeholderClears = new BitSet(size);
        }

        /**
         * Returns the capacity fixed at construction, not how many slots have been filled;
         * writeIndex gives the filled count.
         */
        int size() {
            return relativePositions.length;
        }
    }

    /**
     * isEmpty uses the totalPlacements given to the constructor, not the sections list, so the two
     * must agree when the object is built.
     */
    private static final class PreparedPlacementData {
        final List<PreparedPlacementSection> sections;
        final int totalPlacements;

        PreparedPlacementData(List<PreparedPlacementSection> sections, int totalPlacements) {
            this.sections = sections;
            this.totalPlacements = totalPlacements;
        }

        boolean isEmpty() {
            return totalPlacements == 0;
        }
    }

    private static final class EntityPlacementContext {
        final BlockPos size;
        final BlockPos offset;
        final int totalRotation;
        final Rotation rotationValue;

        private EntityPlacementContext(BlockPos size, BlockPos offset, int totalRotation, Rotation rotationValue) {
            this.size = size;
            this.offset = offset;
            this.totalRotation = totalRotation;
            this.rotationValue = rotationValue;
        }
    }

    /**
     * Holds per-column progress. All flags start false and processedDepth starts at 0, so a new
     * column has done no work yet; maxDepth is fixed when the column is created.
     */
    private static class ConnectionColumn {
        final BlockPos basePos;
        final BlockState blockState;
        final int maxDepth;
        boolean initialChecked = false;
        boolean needsConnection = false;
        boolean counted = false;
        boolean done = false;
        int processedDepth = 0;
        boolean reachedMaxDepth = false;
        boolean supportCounted = false;

        ConnectionColumn(BlockPos basePos, BlockState blockState, int maxDepth) {
            this.basePos = basePos;
            this.blockState = blockState;
            this.maxDepth = maxDepth;
        }
    }

    /** Long set of packed block positions, stored as one bit set per chunk section. */
    private static final class CompactSectionPositionSet extends AbstractLongSet {
        /**
         * Keys are SectionPos longs. Each BitSet covers the 4096 blocks of one section, and size
         * counts set bits across all of them, so contains and add cost one map lookup plus one bit
         * test.
         */
        private final Long2ObjectOpenHashMap<BitSet> sections = new Long2ObjectOpenHashMap<>();
        private int size;

        @Override
        public boolean add(long packedPos) {
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // The shifts are arithmetic and the masks keep the low four bits, so negative
            // coordinates fall into the right section. Example: (17, -3, 5) gives section (1, -1,
            // 0) and local x=1, y=13, z=5, so the index is (13<<8)|(5<<4)|1 = 3409.
            int relativeIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            // A section's bit set is created on the first add to it. The shown code never clears
            // bits, so the set and size only grow.
            BitSet positions = sections.computeIfAbsent(sectionKey, ignored -> new BitSet(16 * 16 * 16));
            // A duplicate leaves size unchanged and returns false, as the Set contract requires.
            if (positions.get(relativeIndex)) {
                return false;
            }
            positions.set(relativeIndex);
            size++;
            return true;
        }

        @Override
        public boolean contains(long packedPos) {
            int x = BlockPos.getX(packedPos);
            int y = BlockPos.getY(packedPos);
            int z = BlockPos.getZ(packedPos);
            // Uses get rather than computeIfAbsent, so a lookup in a section that has never been
            // seen allocates nothing.
            BitSet positions = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            int relativeIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            return positions != null && positions.get(relativeIndex);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public LongIterator iterator() {
            return new LongIterator() {
                // Order follows the hash map's section order, then ascending local index within
                // each section, so the positions are not globally sorted.
                private final Iterator<Long2ObjectMap.Entry<BitSet>> sectionIterator = sections.long2ObjectEntrySet().iterator();
                private Long2ObjectMap.Entry<BitSet> currentSection;
                // -1 means no bit is pending. hasNext moves on to the next section until
                // nextSetBit finds a bit or the sections run out.
                private int nextRelativeIndex = -1;

                @Override
                public boolean hasNext() {
                    while (nextRelativeIndex < 0 && sectionIterator.hasNext()) {
                        currentSection = sectionIterator.next();
                        nextRelativeIndex = currentSection.getValue().nextSetBit(0);
                    }
                    return nextRelativeIndex >= 0;
                }

                @Override
                public long nextLong() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    int relativeIndex = nextRelativeIndex;
                    // Looks ahead to the next bit now, so hasNext can answer without rescanning.
                    nextRelativeIndex = currentSection.getValue().nextSetBit(relativeIndex + 1);
                    long sectionKey = currentSection.getLongKey();
                    // Reverses the packing in add. For example, index 3409 in section (1, -1, 0)
                    // gives x = 16 + 1, y = -16 + 13 and z = 0 + 5, which is (17, -3, 5).
                    int x = (SectionPos.x(sectionKey) << 4) + (relativeIndex & 15);
                    int y = (SectionPos.y(sectionKey) << 4) + ((relativeIndex >>> 8) & 15);
                    int z = (SectionPos.z(sectionKey) << 4) + ((relativeIndex >>> 4) & 15);
                    return BlockPos.asLong(x, y, z);
                }
            };
        }
    }

    /**
     * Note that relativePositions here are packed as (x << 8) | (z << 4) | y, not in the local
     * index layout used elsewhere. Entry i of states goes with entry i of relativePositions.
     */
    private static final class SectionChangeBatch {
        final long sectionKey;
        final short[] relativePositions;
        final BlockState[] states;

        SectionChangeBatch(long sectionKey, short[] relativePositions, BlockState[] states) {
            this.sectionKey = sectionKey;
            this.relativePositions = relativePositions;
            this.states = states;
        }

        int size() {
            return relativePositions.length;
        }
    }

    /**
     * Long.MIN_VALUE means nothing has been cached, so the first resolve always loads.
     */
    private static final class SectionMutationContext {
        long sectionKey = Long.MIN_VALUE;
        long chunkKey = Long.MIN_VALUE;
        LevelChunk chunk;
        LevelChunkSection section;
        Heightmap motionBlocking;
        Heightmap motionBlockingNoLeaves;
        Heightmap oceanFloor;
        Heightmap worldSurface;

        void resolve(ServerLevel level, BlockPos pos) {
            long requestedSectionKey = SectionPos.asLong(pos);
            // Same section as the last call: the cached chunk, section and heightmaps are reused
            // unchanged.
            if (requestedSectionKey == sectionKey) {
                return;
            }
            sectionKey = requestedSectionKey;
            long requestedChunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            // The chunk and heightmaps are reloaded only when the column changes. A vertical move
            // within one chunk keeps them and re-reads only the section.
            if (requestedChunkKey != chunkKey) {
                chunkKey = requestedChunkKey;
                // getChunkNow does not load chunks. When the chunk is not ready it is null, and so
                // are the heightmaps and the section, so callers must check for null before
                // writing.
                chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                if (chunk != null) {
                    motionBlocking = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING);
                    motionBlockingNoLeaves = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                    oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR);
                    worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE);
                } else {
                    motionBlocking = null;
                    motionBlockingNoLeaves = null;
                    oceanFloor = null;
                    worldSurface = null;
                }
            }
            section = chunk == null ? null : chunk.getSection(chunk.getSectionIndex(pos.getY()));
        }
    }

    /**
     * Answers block reads from captured section containers. Any y outside the build height, and
     * any section with no container, reads as air.
     */
    private static final class AsyncWorldSnapshot {
        final int minBuildHeight;
        final int maxBuildHeight;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections;
        final LongOpenHashSet capturedSections;

        AsyncWorldSnapshot(int minBuildHeight, int maxBuildHeight, Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections, LongOpenHashSet capturedSections) {
            this.minBuildHeight = minBuildHeight;
            this.maxBuildHeight = maxBuildHeight;
            this.sections = sections;
            this.capturedSections = capturedSections;
        }

        BlockState getBlockState(BlockPos pos) {
            return getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < minBuildHeight || y >= maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            PalettedContainer<BlockState> container = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            // A missing container reads as air, so this method cannot tell an uncaptured section
            // from an empty one; contains answers that from capturedSections.
            if (container == null) {
                return Blocks.AIR.defaultBlockState();
            }
            return container.get(x & 15, y & 15, z & 15);
        }

        boolean contains(int x, int y, int z) {
            return y >= minBuildHeight && y < maxBuildHeight && capturedSections.contains(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
        }
    }

    /**
     * Pending writes layered over a snapshot. Untouched sections read through to the snapshot, and
     * touched ones keep a full-size array of changes together with a bit set of which local
     * indices differ from the original. totalChanges counts those differing positions.
     */
    private static final class VirtualWorld {
        private final AsyncWorldSnapshot snapshot;
        private final boolean certifiedConstruction;
        private final Long2ObjectOpenHashMap<VirtualSection> sections = new Long2ObjectOpenHashMap<>();
        private int totalChanges;
        /**
         * Positions added by preserveSupport: a write there of a state for which isSolidSupport is
         * false is refused in setBlockState.
         */
        private final LongOpenHashSet certifiedSupportPositions = new LongOpenHashSet();

        void preserveSupport(BlockPos pos) {
            certifiedSupportPositions.add(pos.asLong());
        }

        private static final class VirtualSection {
            final long sectionKey;
            final PalettedContainer<BlockState> original;
            final BlockState[] changedStates = new BlockState[16 * 16 * 16];
            final BitSet changed = new BitSet(16 * 16 * 16);

            VirtualSection(long sectionKey, PalettedContainer<BlockState> original) {
                this.sectionKey = sectionKey;
                this.original = original;
            }

            /**
             * A null original means the snapshot held no container for this section, so its blocks
             * count as air.
             */
            BlockState originalState(int localIndex) {
                if (original == null) {
                    return Blocks.AIR.defaultBlockState();
                }
                return original.get(localIndex & 15, (localIndex >>> 8) & 15, (localIndex >>> 4) & 15);
            }

            BlockState state(int localIndex) {
                return changed.get(localIndex) ? changedStates[localIndex] : originalState(localIndex);
            }
        }

        VirtualWorld(AsyncWorldSnapshot snapshot, boolean certifiedConstruction) {
            this.snapshot = snapshot;
            this.certifiedConstruction = certifiedConstruction;
        }

        BlockState getBlockState(BlockPos pos) {
            return getBlockState(pos.getX(), pos.getY(), pos.getZ());
        }

        BlockState getBlockState(int x, int y, int z) {
            if (y < snapshot.minBuildHeight || y >= snapshot.maxBuildHeight) {
                return Blocks.AIR.defaultBlockState();
            }
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            VirtualSection section = sections.get(sectionKey);
            if (section == null) {
                return snapshot.getBlockState(x, y, z);
            }
            return section.state(((y & 15) << 8) | ((z & 15) << 4) | (x & 15));
        }

        boolean setBlockState(BlockPos pos, BlockState state) {
            // In certified mode, a null state or a position outside the captured sections throws.
            // So does replacing a block whose destroy speed is -1, the value the game gives
            // unbreakable blocks, unless the new state is equal to it.
            if (certifiedConstruction) {
                if (state == null || !snapshot.contains(pos.getX(), pos.getY(), pos.getZ())) {
                    throw new IllegalStateException("Certified construction write outside snapshot at " + pos);
                }
                BlockState current = getBlockState(pos);
                if (!current.equals(state) && current.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) == -1.0F) {
                    throw new IllegalStateException("Certified construction blocked by indestructible block at " + pos + ": " + current);
                }
            }
            // This check runs before any overlay section is created. A refused write returns
            // false, as a no-op write does.
            if (certifiedSupportPositions.contains(pos.asLong()) && !isSolidSupport(state)) {
                return false;
            }
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();
            long sectionKey = SectionPos.asLong(x >> 4, y >> 4, z >> 4);
            // The overlay is created lazily on the first write to a section, with the snapshot's
            // container, possibly null, as its original.
            VirtualSection section = sections.computeIfAbsent(sectionKey, key -> new VirtualSection(key, snapshot.sections.get(key)));
            int localIndex = ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
            BlockState current = section.state(localIndex);
            // This is an identity test. A write that leaves the visible state unchanged returns
            // false and is not counted.
            if (current == state) {
                return false;
            }
            BlockState original = section.originalState(localIndex);
            boolean wasChanged = section.changed.get(localIndex);
            // Writing the original state back drops the recorded change
            if (state == original || state.equals(original)) {
                section.changed.clear(localIndex);
                section.changedStates[localIndex] = null;
                // Example: writing stone over original air adds 1, writing dirt there leaves the
                // count at 1, and writing air back drops it to 0.
                if (wasChanged) {
                    totalChanges--;
                }
            } else {
                section.changed.set(localIndex);
                section.changedStates[localIndex] = state;
                if (!wasChanged) {
                    totalChanges++;
                }
            }
            // true means the visible state at pos changed.
            return true;
        }

        int getMinBuildHeight() {
            return snapshot.minBuildHeight;
        }

        int getMaxBuildHeight() {
            return snapshot.maxBuildHeight;
        }

        int getTotalChanges() {
            return totalChanges;
        }

        /**
         * Sections whose changes were all reverted stay in the map but are skipped here, so empty
         * batches are never produced.
         */
        List<SectionChangeBatch> createSectionBatches(boolean sectionOrdered) {
            List<VirtualSection> changedSections = new ArrayList<>();
            for (VirtualSection section : sections.values()) {
                if (!section.changed.isEmpty()) {
                    changedSections.add(section);
                }
            }
            Comparator<VirtualSection> comparator;
            // In section order, x then z then y keeps each chunk column's sections next to each
            // other. Otherwise the sort is by y first, giving whole horizontal layers from the
            // bottom up.
            if (sectionOrdered) {
                comparator = Comparator
                        .comparingInt((VirtualSection section) -> SectionPos.x(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.z(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.y(section.sectionKey));
            } else {
                comparator = Comparator
                        .comparingInt((VirtualSection section) -> SectionPos.y(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.x(section.sectionKey))
                        .thenComparingInt(section -> SectionPos.z(section.sectionKey));
            }
            changedSections.sort(comparator);
            List<SectionChangeBatch> batches = new ArrayList<>(changedSections.size());
            for (VirtualSection section : changedSections) {
                // cardinality sizes both arrays exactly to the number of changed positions.
                int size = section.changed.cardinality();
                short[] relativePositions = new short[size];
                BlockState[] states = new BlockState[size];
                int outputIndex = 0;
                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    // Local indices come in ascending order, so the entries run y, then z, then x.
                    // Example: index 3409 (x 1, y 13, z 5) becomes (1<<8)|(5<<4)|13 = 349.
                    int x = localIndex & 15;
                    int y = (localIndex >>> 8) & 15;
                    int z = (localIndex >>> 4) & 15;
                    // Packed as x, z, y nibbles
                    relativePositions[outputIndex] = (short) ((x << 8) | (z << 4) | y);
                    states[outputIndex] = section.changedStates[localIndex];
                    outputIndex++;
                }
                batches.add(new SectionChangeBatch(section.sectionKey, relativePositions, states));
            }
            return batches;
        }

        /**
         * Collects the world positions whose pending state is not air. Reverted positions are
         * already cleared from changed, so they never appear. totalChanges is an upper bound and
         * is only used as the initial capacity.
         */
        LongSet collectNonAirChanges() {
            LongOpenHashSet positions = new LongOpenHashSet(totalChanges);
            for (VirtualSection section : sections.values()) {
                int baseX = SectionPos.x(section.sectionKey) << 4;
                int baseY = SectionPos.y(section.sectionKey) << 4;
                int baseZ = SectionPos.z(section.sectionKey) << 4;
                for (int localIndex = section.changed.nextSetBit(0); localIndex >= 0; localIndex = section.changed.nextSetBit(localIndex + 1)) {
                    BlockState state = section.changedStates[localIndex];
                    if (state != null && !state.isAir()) {
                        positions.add(BlockPos.asLong(baseX + (localIndex & 15), baseY + ((localIndex >>> 8) & 15), baseZ + ((localIndex >>> 4) & 15)));
                    }
                }
            }
            return positions;
        }
    }

    /**
     * Gathers everything a build pass reads. The primitive values are fixed when the object is
     * built, while the snapshot, the placements and the column set are held by reference.
     */
    private static final class AsyncBuildInput {
        final AsyncWorldSnapshot snapshot;
        final PreparedPlacementData basePlacements;
        final BlockPos position;
        final int connectionLayerBaseY;
        final boolean generateConnectionLayer;
        final boolean terrainCheck;
        final boolean certifiedAdmission;
        final boolean placementDebug;
        final int connectionLayerDepth;
        final boolean templateRequestsWaterSurfaceValidation;
        final boolean burialValidationRequired;
        final double minBurialRate;
        final double maxBurialRate;
        final LongOpenHashSet terrainTransitionFootprintColumns;

        AsyncBuildInput(AsyncWorldSnapshot snapshot,
            PreparedPlacementData basePlacements,
            BlockPos position,
            int connectionLayerBaseY,
            boolean generateConnectionLayer,
            boolean terrainCheck,
            boolean certifiedAdmission,
            boolean placementDebug,
            int connectionLayerDepth,
            boolean templateRequestsWaterSurfaceValidation,
            boolean burialValidationRequired,
            double minBurialRate,
            double maxBurialRate,
            LongOpenHashSet terrainTransitionFootprintColumns) {
            this.snapshot = snapshot;
            this.basePlacements = basePlacements;
            this.position = position;
            this.connectionLayerBaseY = connectionLayerBaseY;
            this.generateConnectionLayer = generateConnectionLayer;
            this.terrainCheck = terrainCheck;
            this.certifiedAdmission = certifiedAdmission;
            this.placementDebug = placementDebug;
            this.connectionLayerDepth = connectionLayerDepth;
            this.templateRequestsWaterSurfaceValidation = templateRequestsWaterSurfaceValidation;
            this.burialValidationRequired = burialValidationRequired;
            this.minBurialRate = minBurialRate;
            this.maxBurialRate = maxBurialRate;
            this.terrainTransitionFootprintColumns = terrainTransitionFootprintColumns;
        }
    }

    /**
     * Works out which section keys to capture, using the level's build limits. The sections map
     * and capturedSections start empty and sectionIndex starts at 0.
     */
    private static final class SnapshotCapture {
        final int minBuildHeight;
        final int maxBuildHeight;
        final long[] sectionsToCapture;
        final Long2ObjectOpenHashMap<PalettedContainer<BlockState>> sections = new Long2ObjectOpenHashMap<>();
        final LongOpenHashSet capturedSections = new LongOpenHashSet();
        int sectionIndex;

        SnapshotCapture(ServerLevel level, long[] requestedSections, List<ChunkPos> requiredChunks, boolean captureWholeChunks, int wholeChunkMinBlockY) {
            this.minBuildHeight = level.getMinBuildHeight();
            this.maxBuildHeight = level.getMaxBuildHeight();
            // Without whole chunks, the requested array is used as given, unsorted and without
            // removing duplicates; null becomes an empty array.
            if (!captureWholeChunks) {
                this.sectionsToCapture = requestedSections == null ? new long[0] : requestedSections;
                return;
            }
            // The set removes overlap between the requested sections and the sections of whole
            // chunks.
            LongOpenHashSet sectionKeys = new LongOpenHashSet();
            if (requestedSections != null) {
                for (long sectionKey : requestedSections) {
                    sectionKeys.add(sectionKey);
                }
            }
            if (requiredChunks != null) {
                // Every section of each required chunk from wholeChunkMinBlockY up to the build limit
                int minSection = Math.max(level.getMinSection(), SectionPos.blockToSectionCoord(wholeChunkMinBlockY));
                // Example: with a minimum section of -4 and 24 sections, maxSection is 20. If
                // wholeChunkMinBlockY is 10, minSection is 0, so 20 sections are added per chunk.
                int maxSection = level.getMinSection() + level.getSectionsCount();
                for (ChunkPos chunk : requiredChunks) {
                    for (int sectionY = minSection; sectionY < maxSection; sectionY++) {
                        sectionKeys.add(SectionPos.asLong(chunk.x, sectionY, chunk.z));
                    }
                }
            }
            this.sectionsToCapture = sectionKeys.toLongArray();
            // The hash set's order is arbitrary, so sorting gives the same capture order for the
            // same set of keys.
            Arrays.sort(this.sectionsToCapture);
        }
    }

}
