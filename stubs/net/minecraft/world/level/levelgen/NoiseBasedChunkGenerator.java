// Stand-in for net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator: the noise terrain generator (generates nothing here).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    @Override
    public void fillChunk(ChunkAccess chunk) {}

    @Override
    public String getTypeNameForDataFixer() { return "minecraft:noise"; }
}
