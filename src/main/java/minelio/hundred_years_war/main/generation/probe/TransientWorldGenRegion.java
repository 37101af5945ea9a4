/*
 * Runs chunk generation steps over a caller-supplied square of chunks without touching the live
 * chunk map. The static holders helper turns the flat list into a StaticCache2D of
 * GenerationChunkHolder wrappers around the center. The constructor hands that cache to super
 * before storing its own fields, then sets ready so getLevel stops delegating. Block writes go
 * straight into the wrapped chunks and biome lookups straight to the generator's biome source.
 * Every route back to the live server, level, chunk source, light engine, entities or block
 * entities throws, and copyLevelData builds the fixed LevelData snapshot that getLevelData hands
 * out.
 */
package minelio.hundred_years_war.main.generation.probe;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;

/**
 * WorldGenRegion built from a fixed square list of chunks.
 *
 * <p>Access to the live level, server, chunk source, light engine, entities and block
 * entities is refused; level data and world border come from detached copies.</p>
 */
final class TransientWorldGenRegion extends WorldGenRegion {
    private final ChunkGenerator generator;
    private final RandomState randomState;
    /**
     * Answers isOldChunkAround; the center position and range are passed through unchanged, so the
     * caller decides what counts as an old chunk.
     */
    private final BiPredicate<ChunkPos, Integer> oldChunkInputs;
    private final LevelData detachedLevelData;
    private final WorldBorder detachedBorder;
    // false while the super constructor runs, so getLevel still reaches the real level then
    private boolean ready;

    TransientWorldGenRegion(ServerLevel level, List<ChunkAccess> chunks, ChunkStep step, ChunkAccess center,
            ChunkGenerator generator, RandomState randomState,
            BiPredicate<ChunkPos, Integer> oldChunkInputs, LevelData levelData, WorldBorder border) {
        // holders must be static because it runs before the instance exists; until this call
        // returns, generator, randomState and the detached copies are still null.
        super(level, holders(chunks, center.getPos()), step, center);
        this.generator = generator;
        this.randomState = randomState;
        this.oldChunkInputs = oldChunkInputs;
        this.detachedLevelData = levelData;
        this.detachedBorder = border;
        this.ready = true;
    }

    private static net.minecraft.util.StaticCache2D<GenerationChunkHolder> holders(
            List<ChunkAccess> chunks, ChunkPos center) {
        // The list length must be a perfect square: 25 chunks give width 5 and radius 2, a 5 by 5
        // block around the center chunk, while 24 chunks give width 4, and 16 is not 24, so
        // construction fails.
        int width = (int)Math.sqrt(chunks.size());
        int radius = width / 2;
        if (width * width != chunks.size()) throw new IllegalStateException("Non-square transient dependencies");
        // Each grid coordinate maps to a list index by its offset from the center: with center
        // (10, -3) and radius 2, chunk (11, -4) gives 1 + 2 + (-1 + 2) * 5 = 8.
        return net.minecraft.util.StaticCache2D.create(center.x, center.z, radius, (x, z) -> {
            // chunks are stored row by row, z major, starting at the north-west corner
            ChunkAccess chunk = chunks.get(x - center.x + radius + (z - center.z + radius) * width);
            // Each wrapper reports Integer.MAX_VALUE for ticket and queue level and reads every
            // status from the wrapped chunk's persisted status, so latest and persisted status
            // never differ.
            return new GenerationChunkHolder(chunk.getPos()) {
                @Override public int getTicketLevel() { return Integer.MAX_VALUE; }
                @Override public int getQueueLevel() { return Integer.MAX_VALUE; }
                public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
                    // A chunk that has only reached NOISE yields null when SURFACE is requested,
                    // and yields itself for NOISE or any earlier status.
                    return chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
                }
                public ChunkAccess getChunkIfPresent(ChunkStatus status) {
                    return getChunkIfPresentUnchecked(status);
                }
                public ChunkAccess getLatestChunk() { return chunk; }
                public ChunkStatus getPersistedStatus() { return chunk.getPersistedStatus(); }
                public ChunkStatus getLatestStatus() { return chunk.getPersistedStatus(); }
            };
        });
    }

    public boolean isOldChunkAround(ChunkPos center, int range) { return oldChunkInputs.test(center, range); }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getUncachedNoiseBiome(
            int x, int y, int z) {
        // Samples the generator's biome source on every call with the captured RandomState's
        // sampler; nothing is cached here.
        return generator.getBiomeSource().getNoiseBiome(x, y, z, randomState.sampler());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursion) {
        // Positions that ensureCanWrite rejects are refused with false before any chunk is
        // touched; flags and recursion are never read.
        if (!ensureCanWrite(pos)) return false;
        ChunkAccess chunk = getChunk(pos);
        BlockState old = chunk.setBlockState(pos, state, false);
        // A state that needs a block entity gets only a tag written into the chunk's pending block
        // entity data, holding the position and the id DUMMY.
        if (state.hasBlockEntity()) {
            // placeholder tag instead of a real block entity
            CompoundTag tag = new CompoundTag();
            tag.putInt("x", pos.getX()); tag.putInt("y", pos.getY()); tag.putInt("z", pos.getZ());
            tag.putString("id", "DUMMY");
            chunk.setBlockEntityNbt(tag);
        } else if (old != null && old.hasBlockEntity()) chunk.removeBlockEntity(pos);
        if (state.hasPostProcess(this, pos)) chunk.markPosForPostprocessing(pos);
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drops, Entity entity, int recursion) {
        // Positions that are already air return false without a write; otherwise air goes through
        // setBlock, so the same write check applies, and drops and entity are ignored.
        return !getBlockState(pos).isAir() && setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3, recursion);
    }

    public boolean addFreshEntity(Entity entity) { throw unsupported("spawn entities before SURFACE"); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { throw unsupported("access block entities before SURFACE"); }
    /**
     * Before ready is set at the end of the constructor this delegates to the real level; for
     * every later caller it throws like the other refused accessors.
     */
    @Override public ServerLevel getLevel() { if (!ready) return super.getLevel(); throw unsupported("escape WorldGenRegion through getLevel"); }
    public MinecraftServer getServer() { throw unsupported("escape WorldGenRegion through getServer"); }
    public ChunkSource getChunkSource() { throw unsupported("access the real chunk source"); }
    public LevelLightEngine getLightEngine() { throw unsupported("access the real light engine before SURFACE"); }
    public LevelData getLevelData() { return detachedLevelData; }
    public WorldBorder getWorldBorder() { return detachedBorder; }

    private static IllegalStateException unsupported(String action) {
        return new IllegalStateException("Early world-generator hook attempted to " + action);
    }

    /**
     * Reads every value once, at call time, so later changes to the source, including weather and
     * time, are not seen through the returned object.
     */
    static LevelData copyLevelData(LevelData source) {
        var spawn = source.getSpawnPos().immutable();
        float angle = source.getSpawnAngle();
        long game = source.getGameTime(), day = source.getDayTime();
        boolean thundering = source.isThundering(), raining = source.isRaining();
        boolean hardcore = source.isHardcore(), locked = source.isDifficultyLocked();
        var difficulty = source.getDifficulty();
        var rules = source.getGameRules().copy();
        return new LevelData() {
            @Override public net.minecraft.core.BlockPos getSpawnPos() { return spawn; }
            @Override public float getSpawnAngle() { return angle; }
            @Override public long getGameTime() { return game; }
            @Override public long getDayTime() { return day; }
            @Override public boolean isThundering() { return thundering; }
            @Override public boolean isRaining() { return raining; }
            public void setRaining(boolean value) { throw unsupported("change level weather"); }
            @Override public boolean isHardcore() { return hardcore; }
            @Override public net.minecraft.world.level.GameRules getGameRules() { return rules; }
            @Override public net.minecraft.world.Difficulty getDifficulty() { return difficulty; }
            @Override public boolean isDifficultyLocked() { return locked; }
        };
    }
}
