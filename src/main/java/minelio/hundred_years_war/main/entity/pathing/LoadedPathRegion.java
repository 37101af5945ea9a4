/*
 * Serves path searches with block, fluid and block-entity reads from the chunks that were already
 * loaded when the region was created, and never loads new ones. create checks the origin chunk,
 * the constructor records every loaded chunk column between min and max in the available set, and
 * each read then goes through loadedChunk, which uses a one-entry shortcut and a
 * least-recently-used cache of chunk references. Reads outside the available set return barrier
 * blocks, so unloaded terrain looks solid to the search. Optional observers see every read
 * position and every miss, and after recordSharedTerrain the reads also mark 8-block cells whose
 * contents cannot be shared.
 */
package minelio.hundred_years_war.main.entity.pathing;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public final class LoadedPathRegion extends PathNavigationRegion {
    private final ServerLevel serverLevel;
    /**
     * Chunk keys of columns that were loaded at construction; membership is fixed after the
     * constructor, so a chunk loaded later is still treated as missing.
     */
    private final LongOpenHashSet available = new LongOpenHashSet();
    /**
     * Insertion-ordered map used as a least-recently-used cache: hits move to the end, and the
     * first entry is evicted once cacheLimit is reached.
     */
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> cached = new Long2ObjectLinkedOpenHashMap<>();
    private long lastChunkKey;
    private LevelChunk lastChunk;
    private final int cacheLimit;
    private Consumer<BlockPos> readObserver;
    private Runnable unavailableObserver;
    private boolean recordingSharedTerrain;
    /**
     * Keys of 8-block cells (block coordinates shifted right by 3) in which a recorded read saw
     * something that makes the cell unshareable.
     */
    private final LongOpenHashSet unshareableCells = new LongOpenHashSet();

    void recordSharedTerrain() {
        this.recordingSharedTerrain = true;
    }

    private void checkShareable(BlockPos pos, BlockState state, boolean loaded) {
        if (!this.recordingSharedTerrain) {
            return;
        }
        // A cell is unshareable if the read hit an unloaded chunk, a block entity, a dynamic-shape
        // block, rails, powder snow, any fluid, or a block outside the minecraft namespace.
        if (!loaded || state.hasBlockEntity() || state.getBlock().hasDynamicShape() || state.is(BlockTags.RAILS) ||
                state.is(Blocks.POWDER_SNOW) || !state.getFluidState().isEmpty() ||
                !"minecraft".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace())) {
            this.unshareableCells.add(BlockPos.asLong(pos.getX() >> 3, pos.getY() >> 3, pos.getZ() >> 3));
        }
    }

    boolean canShareReads(long[] cells) {
        for (long cell : cells) {
            // Cells are 8 blocks wide, so halving a cell coordinate gives the chunk coordinate;
            // cell x 5 covers blocks 40 to 47, which lie in chunk 2.
            int x = BlockPos.getX(cell) >> 1;
            int z = BlockPos.getZ(cell) >> 1;
            // Besides the recorded marks, the chunk must still be loaded now, since available only
            // reflects the state at construction.
            if (this.unshareableCells.contains(cell) || !this.available.contains(ChunkPos.asLong(x, z)) ||
                    this.serverLevel.getChunkSource().getChunkNow(x, z) == null) {
                return false;
            }
        }
        return true;
    }

    boolean canReadCells(long[] cells) {
        for (long cell : cells) {
            int x = BlockPos.getX(cell) >> 1;
            int z = BlockPos.getZ(cell) >> 1;
            // Same chunk test as canShareReads, without the unshareable marks.
            if (!this.available.contains(ChunkPos.asLong(x, z)) ||
                    this.serverLevel.getChunkSource().getChunkNow(x, z) == null) {
                return false;
            }
        }
        return true;
    }

    void observeReads(Consumer<BlockPos> readObserver, Runnable unavailableObserver) {
        this.readObserver = readObserver;
        this.unavailableObserver = unavailableObserver;
    }

    public static LoadedPathRegion create(ServerLevel level, BlockPos min, BlockPos max, BlockPos origin) {
        // Integer.MAX_VALUE as the limit means the chunk cache never evicts.
        return create(level, min, max, origin, Integer.MAX_VALUE);
    }

    static LoadedPathRegion create(ServerLevel level, BlockPos min, BlockPos max, BlockPos origin, int cacheLimit) {
        // Returns null when the origin chunk is not loaded, so callers must handle a missing
        // region.
        if (level.getChunkSource().getChunkNow(origin.getX() >> 4, origin.getZ() >> 4) == null) {
            return null;
        }
        return new LoadedPathRegion(level, min, max, origin, cacheLimit);
    }

    private LoadedPathRegion(ServerLevel level, BlockPos min, BlockPos max, BlockPos origin, int cacheLimit) {
        // The superclass only gets the origin as both corners; all reads are answered by the
        // overrides below instead.
        super(level, origin, origin);
        this.serverLevel = level;
        // A limit below 1 is raised to 1 so the cache can always hold the chunk being read.
        this.cacheLimit = Math.max(1, cacheLimit);
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) != null) {
                    this.available.add(ChunkPos.asLong(x, z));
                }
            }
        }
    }

    @Nullable
    private LevelChunk loadedChunk(BlockPos pos) {
        // The observer is told of every read, including those answered by the shortcut or refused.
        if (this.readObserver != null) {
            this.readObserver.accept(pos);
        }
        long key = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        // Shortcut for consecutive reads in one chunk column; it is skipped when the last lookup
        // returned null, so a chunk that went missing is looked up again.
        if (this.lastChunk != null && key == this.lastChunkKey) {
            return this.lastChunk;
        }
        if (!this.available.contains(key)) {
            if (this.unavailableObserver != null) {
                this.unavailableObserver.run();
            }
            return null;
        }
        LevelChunk chunk = this.cached.getAndMoveToLast(key);
        if (chunk == null) {
            // A chunk listed as available may have been unloaded since; then nothing is cached and
            // the miss observer runs below.
            chunk = this.serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk != null) {
                if (this.cached.size() >= this.cacheLimit) {
                    this.cached.removeFirst();
                }
                this.cached.put(key, chunk);
            }
        }
        this.lastChunkKey = key;
        this.lastChunk = chunk;
        if (chunk == null && this.unavailableObserver != null) {
            this.unavailableObserver.run();
        }
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (this.isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunk chunk = this.loadedChunk(pos);
        // Reads from missing chunks return a barrier so the search treats them as solid rather
        // than passable.
        BlockState state = chunk == null ? Blocks.BARRIER.defaultBlockState() : chunk.getBlockState(pos);
        this.checkShareable(pos, state, chunk != null);
        return state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        LevelChunk chunk = this.isOutsideBuildHeight(pos) ? null : this.loadedChunk(pos);
        // While recording, fluid reads also mark cells, judged by the block state at the same
        // position.
        if (this.recordingSharedTerrain && !this.isOutsideBuildHeight(pos)) {
            this.checkShareable(pos, chunk == null ? Blocks.BARRIER.defaultBlockState() :
                    chunk.getBlockState(pos), chunk != null);
        }
        return chunk == null ? Fluids.EMPTY.defaultFluidState() : chunk.getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = this.loadedChunk(pos);
        if (this.recordingSharedTerrain) {
            this.checkShareable(pos, chunk == null ? Blocks.BARRIER.defaultBlockState() :
                    chunk.getBlockState(pos), chunk != null);
        }
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public BlockGetter getChunkForCollisions(int chunkX, int chunkZ) {
        // Returns this region for every chunk column, so collision lookups that ask for a
        // per-chunk getter still read through the overrides above.
        return this;
    }

    boolean containsFootprint(BlockPos min, int width) {
        // Checks that every chunk column under a square footprint is available; for min x 30 and
        // width 4 the columns run from 30>>4 = 1 to 33>>4 = 2.
        for (int x = min.getX() >> 4; x <= (min.getX() + width - 1) >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= (min.getZ() + width - 1) >> 4; z++) {
                if (this.readObserver != null) {
                    // Reports one read per column, clamped to the footprint's corner so the
                    // position lies inside the footprint.
                    this.readObserver.accept(new BlockPos(
                            Math.max(min.getX(), x << 4), min.getY(), Math.max(min.getZ(), z << 4)));
                }
                if (!this.available.contains(ChunkPos.asLong(x, z))) {
                    if (this.unavailableObserver != null) {
                        this.unavailableObserver.run();
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns two corners per available chunk column, clipped to the inclusive min and max and
     * made exclusive by adding 1; for min x 20 and max x 40, chunk 1 gives x corners 20 and 32.
     */
    List<BlockPos> debugBounds(BlockPos min, BlockPos max, int y) {
        List<BlockPos> bounds = new ArrayList<>();
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++) {
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++) {
                if (this.available.contains(ChunkPos.asLong(x, z))) {
                    bounds.add(new BlockPos(Math.max(min.getX(), x * 16), y, Math.max(min.getZ(), z * 16)));
                    bounds.add(new BlockPos(Math.min(max.getX() + 1, x * 16 + 16), y,
                            Math.min(max.getZ() + 1, z * 16 + 16)));
                }
            }
        }
        return bounds;
    }
}
