// Stand-in for net.minecraft.server.level.WorldGenRegion: a level view over the chunks of one generation step.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public class WorldGenRegion implements LevelAccessor {
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkAccess center;
    private final ServerLevel level;
    private final ChunkStep generatingStep;
    private final RandomSource random;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ChunkAccess center) {
        this.level = level; this.cache = cache; this.generatingStep = step; this.center = center;
        // The random is seeded by the world seed alone, so each region starts the same sequence;
        // the game also seeds it from the center chunk's position.
        this.random = RandomSource.create(level.getSeed());
    }

    public ChunkPos getCenter() { return center.getPos(); }

    public ServerLevel getLevel() { return level; }

    public long getSeed() { return level.getSeed(); }

    public boolean isOldChunkAround(ChunkPos pos, int range) { return false; }

    @Override
    public ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.EMPTY); }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        GenerationChunkHolder holder = cache.contains(x, z) ? cache.get(x, z) : null;
        ChunkAccess chunk = holder == null ? null : holder.getChunkIfPresentUnchecked(status);
        if (chunk == null && create) throw new IllegalStateException("Requested chunk unavailable during world generation: " + new ChunkPos(x, z));
        return chunk;
    }

    @Override
    public boolean hasChunk(int x, int z) { return cache.contains(x, z); }

    protected boolean ensureCanWrite(BlockPos pos) {
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        // Any chunk in the cache can be written here; the game also limits writes to the
        // generating step's radius around the center chunk.
        return hasChunk(cx, cz) && !isOutsideBuildHeight(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getChunk(pos).getFluidState(pos); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntity(pos); }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!ensureCanWrite(pos)) return false;
        getChunk(pos).setBlockState(pos, state, false);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        // The drop flag and the entity are ignored, so nothing drops; the game drops the block's
        // resources when drop is set.
        return !state.isAir() && setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, recursionLeft);
    }

    /**
     * Entities are always refused here; the game adds the entity to its chunk and returns true.
     */
    @Override
    public boolean addFreshEntity(Entity entity) { return false; }

    @Override public int getHeight() { return level.getHeight(); }

    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }

    @Override public int getSkyDarken() { return 0; }

    @Override public BiomeManager getBiomeManager() { return level.getBiomeManager(); }

    @Override public boolean isClientSide() { return false; }

    @Override public int getSeaLevel() { return level.getSeaLevel(); }

    @Override public DimensionType dimensionType() { return level.dimensionType(); }

    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }

    @Override public LevelData getLevelData() { return level.getLevelData(); }

    @Override public ChunkSource getChunkSource() { return level.getChunkSource(); }

    @Override public MinecraftServer getServer() { return level.getServer(); }

    @Override public RandomSource getRandom() { return random; }

    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }

    @Override public WorldBorder getWorldBorder() { return level.getWorldBorder(); }

    @Override public List<Entity> getEntities(Entity except, AABB box, java.util.function.Predicate<? super Entity> predicate) { return List.of(); }

    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, java.util.function.Predicate<? super T> predicate) { return List.of(); }

    @Override public List<? extends Player> players() { return List.of(); }

    @Override public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override public void levelEvent(Player player, int type, BlockPos pos, int data) {}
}
