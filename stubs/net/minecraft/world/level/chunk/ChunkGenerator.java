// Stand-in for net.minecraft.world.level.chunk.ChunkGenerator: terrain generation; the stand-in fills new chunks with flat layers (see FlatLevelSource) and does nothing else.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource = new BiomeSource();

    /** Fills a newly created level chunk. */
    public abstract void fillChunk(ChunkAccess chunk);

    public BiomeSource getBiomeSource() { return biomeSource; }

    public int getSeaLevel() { return 63; }

    /**
     * This and the sea level and depth beside it are fixed values for every generator here, while
     * in Minecraft each generator supplies its own.
     */
    public int getMinY() { return -64; }

    public int getGenDepth() { return 384; }

    /**
     * Every column gets the minimum Y here, whereas Minecraft's generators compute it from their
     * terrain.
     */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) { return getMinY(); }

    /** The column the generator would produce at x/z; empty (air) here. */
    public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        net.minecraft.world.level.block.state.BlockState[] states = new net.minecraft.world.level.block.state.BlockState[level.getHeight()];
        java.util.Arrays.fill(states, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        return new net.minecraft.world.level.NoiseColumn(level.getMinBuildHeight(), states);
    }

    public String getTypeNameForDataFixer() { return "minecraft:flat"; }

    /**
     * This and createReferences do nothing here; Minecraft's generator places structure starts and
     * references in them.
     */
    public void createStructures(Object registryAccess, Object structureState, Object structureManager, ChunkAccess chunk, Object templateManager) {}

    public void createReferences(WorldGenRegion region, StructureManager structureManager, ChunkAccess chunk) {}

    /**
     * Returns the chunk with its biomes unchanged, while Minecraft fills them from the biome
     * source.
     */
    public CompletableFuture<ChunkAccess> createBiomes(RandomState random, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
        return CompletableFuture.completedFuture(chunk);
    }

    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structureManager, ChunkAccess chunk) {
        fillChunk(chunk);
        return CompletableFuture.completedFuture(chunk);
    }

    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState random, ChunkAccess chunk) {}

}
