// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the noise terrain generator (generates nothing here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    @Override
    public void fillChunk(ChunkAccess chunk) {}

    /**
     * Vanilla applies surface rules to the chunk here; this body does nothing.
     */
    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState random, net.minecraft.world.level.StructureManager structures,
                             net.minecraft.world.level.biome.BiomeManager biomes, net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> biomeRegistry,
                             net.minecraft.world.level.levelgen.blending.Blender blender) {}

    @Override
    public String getTypeNameForDataFixer() { return "minecraft:noise"; }
}
