// Stand-in for net.minecraft.world.level.LevelReader: chunk, height, biome and liquid queries over a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter, CollisionGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSkyDarken();

    BiomeManager getBiomeManager();

    boolean isClientSide();

    int getSeaLevel();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    default <T> net.minecraft.core.HolderLookup<T> holderLookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }

    default Holder<Biome> getBiome(BlockPos pos) { return getBiomeManager().getBiome(pos); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean containsAnyLiquid(AABB box) {
        int x0 = Mth.floor(box.minX), x1 = Mth.ceil(box.maxX), y0 = Mth.floor(box.minY), y1 = Mth.ceil(box.maxY), z0 = Mth.floor(box.minZ), z1 = Mth.ceil(box.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            if (!getBlockState(pos.set(x, y, z)).getFluidState().isEmpty()) return true;
        }
        return false;
    }

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }

    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }

    @Override
    default BlockGetter getChunkForCollisions(int x, int z) { return getChunk(x, z, ChunkStatus.EMPTY, false); }

    @Deprecated
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    @Deprecated
    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    @Deprecated
    default boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ()); }

    @Deprecated
    default boolean hasChunksAt(int x0, int y0, int z0, int x1, int y1, int z1) {
        if (y1 < getMinBuildHeight() || y0 >= getMaxBuildHeight()) return false;
        return hasChunksAt(x0, z0, x1, z1);
    }

    @Deprecated
    default boolean hasChunksAt(int x0, int z0, int x1, int z1) {
        for (int cx = x0 >> 4; cx <= x1 >> 4; cx++) for (int cz = z0 >> 4; cz <= z1 >> 4; cz++) if (!hasChunk(cx, cz)) return false;
        return true;
    }

    /**
     * Ignores pos and stored light, as if every block had full light 15, whereas Minecraft reads
     * the light engine at pos. For example, darkening 4 gives 11 and darkening 20 clamps to 0.
     */
    default int getRawBrightness(BlockPos pos, int darkening) { return Math.max(0, 15 - darkening); }
}
